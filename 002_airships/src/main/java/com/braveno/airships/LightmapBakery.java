/*
 * Turns sprite sheets into lit images pixel by pixel. bake tints each colour by the time-of-day
 * ambient and adds top and side light weighted by the matching bump-map pixel. bakeBlueprint makes
 * every pixel white, with an opacity that follows its brightness and alpha. The string overloads
 * load images through SpriteUtils and pass them to the image overload, which calls the per-pixel
 * Color overload and clint.
 */
package com.braveno.airships;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

public strictfp class LightmapBakery {
	public static BufferedImage bakeBlueprint(String name) throws IOException {
		BufferedImage spritesheet = SpriteUtils.loadBufferedImage(name);
		BufferedImage out = new BufferedImage(spritesheet.getWidth(), spritesheet.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < spritesheet.getHeight(); y++) {
			for (int x = 0; x < spritesheet.getWidth(); x++) {
				// new Color(int) discards the source alpha, so alpha is read separately from band
				// 0 of the alpha raster.
				Color originalC = new Color(spritesheet.getRGB(x, y));
				Color newC = blueprintify(originalC, spritesheet.getAlphaRaster().getSample(x, y, 0));
				out.setRGB(x, y, newC.getRGB());
			}
		}
		return out;
	}
	
	public static Color blueprintify(Color c, int alpha) {
		// Adds half of each colour channel and a quarter of alpha, scales by 0.3 and caps at 255;
		// (200,100,50) with alpha 255 gives (100+50+25+63)*0.3 = 71.4, so opacity 71.
		int amt = (int) StrictMath.min(255, (c.getRed() / 2 + c.getGreen() / 2 + c.getBlue() / 2 + alpha / 4) * 0.3);
		return new Color(255, 255, 255, amt);
	}
	
	public static BufferedImage bake(String name, String bumpName, TimeOfDay tod) throws IOException {
		BufferedImage spritesheet = SpriteUtils.loadBufferedImage(name);
		BufferedImage bump = SpriteUtils.loadBufferedImage(bumpName);
		if (spritesheet == null) {
			throw new IOException("Unable to load spritesheet image " + name + ".");			
		}
		if (bump == null) {
			throw new IOException("Unable to load spritesheet bump image " + bumpName + ".");
		}
		return bake(spritesheet, bump, tod);
	}
	public static BufferedImage bake(BufferedImage spritesheet, BufferedImage bump, TimeOfDay tod) {
		BufferedImage out = new BufferedImage(spritesheet.getWidth(), spritesheet.getHeight(), BufferedImage.TYPE_INT_ARGB);
		WritableRaster alpha = spritesheet.getAlphaRaster();
		if (alpha == null) {
			throw new RuntimeException("Unable to process sprite sheet. Check the file is saved as a RGB PNG, and not using indexed colour.");
		}
		for (int y = 0; y < spritesheet.getHeight(); y++) {
			for (int x = 0; x < spritesheet.getWidth(); x++) {
				Color originalC = new Color(spritesheet.getRGB(x, y));
				// bump is read at the sprite sheet's coordinates, so it must be at least as wide
				// and tall or getRGB throws.
				Color bumpC = new Color(bump.getRGB(x, y));
				Color newC = bake(originalC, bumpC, tod);
				// The baked colour is opaque, so the original pixel's alpha from the raster is put
				// back here.
				newC = new Color(newC.getRed(), newC.getGreen(), newC.getBlue(), alpha.getSample(x, y, 0));
				out.setRGB(x, y, newC.getRGB());
			}
		}
		return out;
	}
	
	public static Color bake(Color original, Color bump, TimeOfDay tod) {
		double r = original.getRed() / 255.0 * tod.ambient.r;
		double g = original.getGreen() / 255.0 * tod.ambient.g;
		double b = original.getBlue() / 255.0 * tod.ambient.b;
		double bx = bump.getRed() / 255.0;
		double by = bump.getGreen() / 255.0;
		double bz = bump.getBlue() / 255.0;
		// Bump green above 0.3 lights from the left and below 0.7 from the right, and only the
		// stronger side counts; blue scales both, and red drives the top light. With by 0.9, bz 1
		// and strength 1, leftM is 1.2 and rightM is 0.
		double leftM = StrictMath.max(by - 0.3, 0) * 2 * bz * tod.lightStrength;
		double rightM = StrictMath.max(0.7 - by, 0) * 2 * bz * tod.lightStrength;
		double topM = StrictMath.max(bx - 0.3, 0) * 2 * bz * tod.lightStrength;
		double sideM = StrictMath.max(leftM, rightM);
		double topR = tod.light[1].r * 1;
		double topG = tod.light[1].g * 1;
		double topB = tod.light[1].b * 1;
		// Side colour takes, per channel, the brighter of light[0] and light[2], while light[1] is
		// the top light.
		double sideR = StrictMath.max(tod.light[0].r, tod.light[2].r) * 1;
		double sideG = StrictMath.max(tod.light[0].g, tod.light[2].g) * 1;
		double sideB = StrictMath.max(tod.light[0].b, tod.light[2].b) * 1;
		r += topM * topR + sideM * sideR;
		g += topM * topG + sideM * sideG;
		b += topM * topB + sideM * sideB;
		return new Color(clint(r), clint(g), clint(b));
	}
	
	public static int clint(double x) {
		// Truncates x*255 and clamps it to 0–255; 0.5 gives 127, 1.2 gives 255 and -0.1 gives 0.
		return StrictMath.max(0, StrictMath.min(255, (int) (x * 255)));
	}
}
