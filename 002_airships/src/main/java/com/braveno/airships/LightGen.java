/*
 * Command-line tool that writes a square grayscale PNG light cone. Its arguments are the side
 * length in pixels and the output path. main fills the image black and then calls draw with
 * direction 0. draw brightens each pixel by its distance from the center and its angle from the
 * given direction.
 */
package com.braveno.airships;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public strictfp class LightGen {
    public static void main(String[] args) throws IOException {
        int sz = Integer.parseInt(args[0]);
        BufferedImage img = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, sz, sz);
        draw(g, sz, 0.0);
        ImageIO.write(img, "PNG", new File(args[1]));
    }
    
    static void draw(Graphics2D g, int sz, double angle) {
        for (int y = 0; y < sz; y++) {
            for (int x = 0; x < sz; x++) {
                // The center is at the integer sz / 2; for sz = 64, pixel (48, 32) lies 16 pixels
                // from the center.
                double dist = StrictMath.sqrt((x - sz / 2) * (x - sz / 2) + (y - sz / 2) * (y - sz / 2));
                double angleDelta = StrictMath.abs(StrictMath.atan2(y - sz / 2, x - sz / 2) - angle);
                // Radial falloff times angular falloff. For sz = 64 and pixel (48, 32): radial is
                // 1 - 16/32 = 0.5, the angle delta is 0, so the amount is 0.5 and the gray is 127.
                // Pixels 90° or more away from the angle give zero or less and stay black.
                double amount = StrictMath.max(0, 1 - (dist / (sz / 2))) * (1 - (angleDelta / (StrictMath.PI / 2)));
                if (amount > 0) {
                    Color c = new Color((int) (amount * 255), (int) (amount * 255), (int) (amount * 255));
                    g.setColor(c);
                    g.fillRect(x, y, 1, 1);
                }
            }
        }
    }
}
