/*
 * Renders a ship as a PNG from the command line: `main` loads the game data, builds an `Airship`
 * from the JSON file named in args[0], and writes the image to args[1]. `drawShip` draws on a
 * sky-filled canvas with an 80-pixel border on every side, one grid cell per 16 pixels, using only
 * the first frame of each appearance from the DAY spritesheet. Layers go from back to front:
 * external module parts, window and damaged armour tiles dimmed by a translucent dark fill, weapon
 * barrels, then module bodies.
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
	public static void main(String[] args) throws IOException {
		// An empty override list is set before `Loadable.load()` so the loaded data does not
		// depend on the user's mod choices.
		Mod.overriddenEnabledModIds = new ArrayList<>();
		Loadable.load();
		Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(new File(args[0]), "UTF-8")));
		ImageIO.write(drawShip(ship), "PNG", new File(args[1]));
	}
	
	public static final int BORDER = 80;
	
	public static BufferedImage drawShip(Airship ship) {
		// Example: a ship 10 cells wide becomes 10*16 + 2*80 = 320 pixels wide.
		BufferedImage img = new BufferedImage(ship.getWidth() * 16 + BORDER * 2 , ship.getHeight() * 16 + BORDER * 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(AGame.SKY.r, AGame.SKY.g, AGame.SKY.b));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.translate(BORDER, BORDER);
		BufferedImage ss = SpriteUtils.loadBufferedImage("spritesheetDAY");
		for (Module m : ship.modules) {
			for (ExternalApp ea : m.type.getExternalApps(ship.currentBonuses, false, false)) {
				int ix = ea.app.frames.get(0).srcX, iy = ea.app.frames.get(0).srcY;
				int iw = ea.app.frames.get(0).srcWidth, ih = ea.app.frames.get(0).srcHeight;
				int mx = (m.x + ea.dx) * 16;
				int my = (m.y + ea.dy) * 16;
				g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
			}
		}
		
		// Semi-transparent dark colour (alpha 180 of 255), filled over each drawn tile cell below
		// to darken it.
		g.setColor(new Color(0x11, 0x0F, 0x0D, 180));
		for (Tile t : ship.tiles) {
			Appearance app = null;
			// Window tiles use their window appearance; other tiles use their first damaged
			// appearance if they have one, and tiles with neither are skipped.
			if (t.armour.window) {
				app = t.armour.type.windowApp.get(ship.currentBonuses);
			} else if (!t.armour.type.damagedApps.get(ship.currentBonuses).isEmpty()) {
				app = t.armour.type.damagedApps.get(ship.currentBonuses).get(0);
			}
			if (app != null) {
				int ix = app.frames.get(0).srcX, iy = app.frames.get(0).srcY;
				int iw = app.frames.get(0).srcWidth, ih = app.frames.get(0).srcHeight;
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
				int ix = bi.srcX, iy = bi.srcY;
				int iw = bi.srcWidth, ih = bi.srcHeight;
				// The barrel is placed from the module's cell origin plus the appearance's offset,
				// truncated to whole pixels.
				int mx = m.x * 16 + (int) wa.barrelOffset.x;
				int my = m.y * 16 + (int) wa.barrelOffset.y;
				g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
			}
		}
		
		for (Module m : ship.modules) {
			Appearance app = m.type.getApp(ship.currentBonuses, m.visibleResourceLevel());
			int ix = app.frames.get(0).srcX, iy = app.frames.get(0).srcY;
			int iw = app.frames.get(0).srcWidth, ih = app.frames.get(0).srcHeight;
			int mx = m.x * 16;
			int my = m.y * 16;
			g.drawImage(ss, mx, my, mx + iw, my + ih, ix, iy, ix + iw, iy + ih, null);
		}
		return img;
	}
}
