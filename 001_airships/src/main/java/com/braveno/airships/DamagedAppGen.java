/*
 * Builds a damaged look for a sprite sheet and its bump map. The sprite sheet is copied and every
 * non-white pixel of the fragment sheet gets a brown tint there, with one alpha per fragment
 * colour. The bump sheet is copied and darkened under a translucent black layer. The fixed Random
 * seed makes the alphas the same on every run.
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
        // Both outputs are square at the sprite sheet's width, and the fragment sheet must be at
        // least that size in both axes for getRGB to stay in bounds.
        int sz = spritesheet.getWidth();
        BufferedImage dmgSheet = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dmgSheet.createGraphics();
        g.drawImage(spritesheet, 0, 0, null);
        Random r = new Random(223098L);
        HashMap<Integer, Integer> alphas = new HashMap<>();
        for (int y = 0; y < sz; y++) {
            for (int x = 0; x < sz; x++) {
                int rgb = fragsheet.getRGB(x, y);
                if (rgb != Color.WHITE.getRGB()) {
                    // Each distinct fragment colour draws one alpha in 100..219 when it is first
                    // met in row order, so all pixels of a fragment share the same shade.
                    if (!alphas.containsKey(rgb)) { alphas.put(rgb, 100 + r.nextInt(120)); }
                    g.setColor(new Color(97, 63, 45, alphas.get(rgb)));
                    g.fillRect(x, y, 1, 1);
                }
            }
        }
        BufferedImage bumpsheet = SpriteUtils.loadBufferedImage(bump);
        BufferedImage dmgBump = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
        g = dmgBump.createGraphics();
        g.drawImage(bumpsheet, 0, 0, null);
        g.setColor(new Color(0, 0, 0, 80));
        // Black at alpha 80 over the whole copy darkens every pixel of the bump map evenly.
        g.fillRect(0, 0, sz, sz);
        return new Utils.Pair<>(dmgSheet, dmgBump);
    }
    
}
