/*
 * Command-line tool that loads a ship from a JSON file (first argument) and writes a PNG preview
 * (second argument). drawShip paints on a sky-coloured canvas in layers, from back to front:
 * external module attachments, armour tiles, weapon barrels, then module bodies. Each layer copies
 * the first frame of the matching appearance from the day spritesheet. Grid coordinates map to 16
 * pixels per cell.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ShipDrawer {
	public static final int BORDER = 80;

	public static void main(String[] args) throws IOException {
		// Loads the game data with an empty mod list, so only base content is used to resolve the
		// ship's parts.
		Mod.overrideModsToLoad(new ArrayList<String>(), null);
		Loadable.load();
		Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(new File(args[0]), "UTF-8")));
		ImageIO.write(drawShip(ship), "PNG", new File(args[1]));
	}

	public static BufferedImage drawShip(Airship ship) {
		// The canvas is 16 pixels per cell plus BORDER on each side. For example, a ship 10 cells
		// wide gives 10*16 + 160 = 320 pixels.
		BufferedImage img = new BufferedImage(ship.getWidth() * 16 + 2 * BORDER, ship.getHeight() * 16 + 2 * BORDER, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(AGame.SKY.r, AGame.SKY.g, AGame.SKY.b));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.translate(BORDER, BORDER);

		BufferedImage ss = SpriteUtils.loadBufferedImage("spritesheetDAY");

		for (Module m : ship.modules) {
			// External attachments are drawn first, so module bodies painted later cover any
			// overlap.
			for (ExternalApp ea : m.type.getExternalApps(ship.currentBonuses, false, false)) {
				int ix = ea.app.frames.get(0).srcX;
				int iy = ea.app.frames.get(0).srcY;
				int iw = ea.app.frames.get(0).srcWidth;
				int ih = ea.app.frames.get(0).srcHeight;
				int mx = (m.x + ea.dx) * 16;
				int my = (m.y + ea.dy) * 16;
				// Copies the source rectangle of frame 0 unscaled to the destination, offset by
				// the attachment's dx and dy cells.
				g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
			}
		}

		// A semi-transparent near-black, with alpha 180 of 255, is laid over each drawn tile to
		// darken the armour.
		g.setColor(new Color(17, 15, 13, 180));

		for (Tile t : ship.tiles) {
			Appearance app = null;
			// Window tiles use the window appearance, and other tiles use the first damaged
			// appearance if there is one. Tiles with neither draw nothing, not even the dark
			// overlay.
			if (t.armour.window) {
				app = t.armour.type.windowApp.get(ship.currentBonuses);
			} else if (!t.armour.type.damagedApps.get(ship.currentBonuses).isEmpty()) {
				app = t.armour.type.damagedApps.get(ship.currentBonuses).get(0);
			}
			if (app != null) {
				int ix = app.frames.get(0).srcX;
				int iy = app.frames.get(0).srcY;
				int iw = app.frames.get(0).srcWidth;
				int ih = app.frames.get(0).srcHeight;
				int tx = t.x * 16;
				int ty = t.y * 16;
				g.drawImage(ss, tx, ty, tx + iw, ty + ih, ix, iy, ix + iw, iy + ih, null);
				g.fillRect(tx, ty, 16, 16);
			}
		}

		for (Module m : ship.modules) {
			WeaponAppearance wa = m.type.weaponAppearance(ship.currentBonuses);
			if (wa != null && wa.barrel != null) {
				Img bi = wa.barrel;
				int ix = bi.srcX;
				int iy = bi.srcY;
				int iw = bi.srcWidth;
				int ih = bi.srcHeight;
				// Barrel offsets are in pixels, not cells, so they are added after the *16 scaling
				// and truncated to int.
				int mx = m.x * 16 + (int) wa.barrelOffset.x;
				int my = m.y * 16 + (int) wa.barrelOffset.y;
				g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
			}
		}

		for (Module m : ship.modules) {
			Appearance app = m.type.getApp(ship.currentBonuses, m.visibleResourceLevel());
			int ix = app.frames.get(0).srcX;
			int iy = app.frames.get(0).srcY;
			int iw = app.frames.get(0).srcWidth;
			int ih = app.frames.get(0).srcHeight;
			int mx = m.x * 16;
			int my = m.y * 16;
			g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
		}

		return img;
	}
}
