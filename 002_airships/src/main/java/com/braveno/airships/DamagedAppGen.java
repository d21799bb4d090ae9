/*
 * Builds a damaged look for a sprite sheet by copying it and staining every non-white pixel of the
 * fragment sheet with one fixed colour, then pairs it with a darkened copy of the bump sheet. Each
 * pixel of one fragment colour gets the same alpha, so each fragment reads as one even patch.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Random;

public strictfp class DamagedAppGen {
	public static Utils.Pair<BufferedImage, BufferedImage> generate(String sprites, String bump, String fragments) {
		BufferedImage spritesheet = SpriteUtils.loadBufferedImage(sprites);
		BufferedImage fragsheet = SpriteUtils.loadBufferedImage(fragments);
		// Both sheets are treated as square, with a side equal to the sprite sheet's width. The
		// fragment sheet must cover sz by sz or getRGB throws.
		int sz = spritesheet.getWidth();
		BufferedImage dmgSheet = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dmgSheet.createGraphics();
		g.drawImage(spritesheet, 0, 0, null);
		// The fixed seed means the same fragment sheet yields the same alphas on every run.
		Random r = new Random(223098);
		HashMap<Integer, Integer> alphas = new HashMap<>();
		for (int y = 0; y < sz; y++) {
			for (int x = 0; x < sz; x++) {
				int rgb = fragsheet.getRGB(x, y);
				if (rgb != Color.WHITE.getRGB()) {
					if (!alphas.containsKey(rgb)) {
						// Alpha is drawn once per fragment colour and falls in 100 to 219.
						alphas.put(rgb, 100 + r.nextInt(120));
					}
					g.setColor(new Color(0x61, 0x3F, 0x2D, alphas.get(rgb)));
					g.fillRect(x, y, 1, 1);
				}
			}
		}
		BufferedImage bumpsheet = SpriteUtils.loadBufferedImage(bump);
		
		BufferedImage dmgBump = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
		g = dmgBump.createGraphics();
		g.drawImage(bumpsheet, 0, 0, null);
		// A translucent black fill over the whole bump copy darkens it evenly.
		g.setColor(new Color(0, 0, 0, 80));
		g.fillRect(0, 0, sz, sz);
		
		return new Utils.Pair<>(dmgSheet, dmgBump);
	}
}
