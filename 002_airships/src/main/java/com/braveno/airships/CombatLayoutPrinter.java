/*
 * Renders a combat layout JSON file (args[0]) to a PNG (args[1]). Each ship tile from "sides",
 * "ships" and "tiles" is painted as a 16-pixel square in its side's colour, and each ship is
 * labelled with its name and network ID at its origin.
 */
package com.braveno.airships;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class CombatLayoutPrinter {
	public static void main(String[] args) throws IOException {
		JSONObject co = new JSONObject(FileUtils.readFileToString(new File(args[0])));
		
		BufferedImage img = new BufferedImage(6400, 1600, BufferedImage.TYPE_INT_RGB);
		
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		// Moves the origin so that combat x from -3200 to 3200 and y from -400 to 1200 fit on the
		// 6400x1600 canvas.
		g.translate(3200, 400);
		
		JSONArray sides = co.getJSONArray("sides");
		
		for (int i = 0; i < sides.length(); i++) {
			JSONObject side = sides.getJSONObject(i);
			// The side index picks the colour: 0 is translucent green, 1 translucent red and 2
			// solid red, so this array covers only three sides.
			Color sideC = new Color[] {
				new Color(0, 255, 0, 128),
				new Color(255, 0, 0, 128),
				Color.RED
			}[i];
			
			JSONArray ships = side.getJSONArray("ships");
			
			for (int j = 0; j < ships.length(); j++) {
				JSONObject ship = ships.getJSONObject(j);
				double sx = ship.getDouble("x");
				double sy = ship.getDouble("y");
				
				boolean flipped = ship.getBoolean("flipped");
				
				JSONArray tiles = ship.getJSONArray("tiles");
				// The largest tile x must be known first so that flipped ships can be mirrored.
				// For example, tiles at x 0..4 give 4, and a flipped tile at x 1 is then drawn at
				// sx + 48.
				int shipTileW = 0;
				for (int k = 0; k < tiles.length(); k++) {
					JSONObject tile = tiles.getJSONObject(k);
					final int tx = tile.getInt("x");
					shipTileW = StrictMath.max(tx, shipTileW);
				}
				for (int k = 0; k < tiles.length(); k++) {
					JSONObject tile = tiles.getJSONObject(k);
					final int tx = tile.getInt("x");
					final int ty = tile.getInt("y");
					double x = flipped ? sx + ((shipTileW - tx) * 16) : sx + (tx * 16);
					double y = sy + (ty * 16);
					g.setColor(sideC);
					g.fillRect(((int) x), (int) y, 16, 16);
				}
				g.setColor(Color.BLACK);
				g.drawString(ship.getString("name") + " " + ship.getString("networkID"), (int) sx, (int) sy);
			}
		}
		
		ImageIO.write(img, "PNG", new File(args[1]));
	}
}
