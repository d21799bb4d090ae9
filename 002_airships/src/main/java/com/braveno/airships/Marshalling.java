/*
 * Lays out a list of coats of arms as a quadtree and draws it as nested quarters. marshal inserts
 * the arms one by one through Field.addArms, then draws from the root, and every empty quarter
 * borrows a sibling's arms. The render methods and main draw debug images in which each filled
 * leaf gets a random colour. main writes those images as PNGs for 2 to 29 random city arms.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public strictfp class Marshalling {
	/**
	 * A quadtree node: a leaf holding arms, a node with four children, or an empty leaf when both
	 * fields are null.
	 */
	private static class Field {
		public Field[] subdivision = null;
		public CoatOfArms filled = null;
		
		/**
		 * A node is full if it holds arms, or if its four children all have the same depth and
		 * each child is full. An empty leaf is never full.
		 */
		public strictfp boolean allFilled() {
			if (filled != null) return true;
			if (subdivision == null) return false;
			int minDepth = 100000, maxDepth = 0;
			for (Field sub : subdivision) {
				minDepth = StrictMath.min(minDepth, sub.depth());
				maxDepth = StrictMath.max(maxDepth, sub.depth());
			}
			if (minDepth != maxDepth) return false;
			for (Field sub : subdivision) {
				if (!sub.allFilled()) return false;
			}
			return true;
		}
		
		/**
		 * A leaf counts as 1, and any other node counts as 1 plus its deepest child.
		 */
		public strictfp int depth() {
			if (subdivision == null) return 1;
			int d = 1;
			for (Field sub : subdivision) {
				d = StrictMath.max(d, 1 + sub.depth());
			}
			return d;
		}
		
		/**
		 * An empty leaf takes the arms. A filled leaf splits so that its old arms go to slot 0,
		 * the new arms to slot 1, and slots 2 and 3 stay empty.
		 */
		public strictfp void addArms(CoatOfArms arms) {
			if (filled == null && subdivision == null) {
				filled = arms;
				return;
			}
			if (filled != null && subdivision == null) {
				subdivision = new Field[] { new Field(), new Field(), new Field(), new Field() };
				subdivision[0].filled = filled;
				subdivision[1].filled = arms;
				filled = null;
				return;
			}
			// Searches from slot 3 down, so with [A,B,_,_] the third arms go to slot 3 and the
			// fourth to slot 2.
			for (int i = 3; i >= 0; i--) {
				Field sub = subdivision[i];
				if (!sub.allFilled()) {
					sub.addArms(arms);
					return;
				}
			}
			// When all four children are full, the shallowest one is split further. Because of the
			// <= test, ties go to the highest slot, so the fifth arms split slot 3.
			Field leastDeepSub = null;
			int leastDepth = 0;
			for (Field sub : subdivision) {
				int d = sub.depth();
				if (leastDeepSub == null || d <= leastDepth) {
					leastDeepSub = sub;
					leastDepth = d;
				}
			}
			leastDeepSub.addArms(arms);
		}
	}
	
	static BufferedImage render(Field f) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		render(g, f);
		return img;
	}
	
	static void render(Graphics2D g, Field f) {
		if (f.subdivision != null) {
			// At half scale each child draws a full 64-unit square, which lands as a 32-pixel
			// quarter. The four translations cancel out, and scale(2, 2) undoes the halving, so
			// the caller's transform is restored.
			g.scale(0.5, 0.5);
			render(g, f.subdivision[0]);
			g.translate(64, 0);
			render(g, f.subdivision[1]);
			g.translate(-64, 64);
			render(g, f.subdivision[2]);
			g.translate(64, 0);
			render(g, f.subdivision[3]);
			g.translate(-64, -64);
			g.scale(2, 2);
		} else {
			if (f.filled != null) {
				// A filled leaf gets a random colour and an empty leaf gets dark grey.
				g.setColor(new Color(AGame.ANIM_R.nextInt(255), AGame.ANIM_R.nextInt(255), AGame.ANIM_R.nextInt(255)));
			} else {
				g.setColor(Color.DARK_GRAY);
			}
			g.fillRect(0, 0, 64, 64);
		}
	}
	
	/**
	 * Loads game data first, because the arms are picked through a named heraldic style. A failed
	 * write is printed and the loop moves on to the next count.
	 */
	public static void main(String[] args) {
		Loadable.load();
		for (int i = 2; i < 30; i++) {
			Field f = new Field();
			for (int j = 0; j < i; j++) {
				f.addArms(CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("city")));
			}
			try {
				ImageIO.write(render(f), "PNG", new File("/home/user/Desktop/marsh/" + i + ".png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void marshal(List<CoatOfArms> arms, MyDraw d, int x, int y, int sz, Clr borderColor) {
		// Without this return an empty root would reach the sibling lookup in draw with a null
		// parent.
		if (arms.isEmpty()) return;
		Field f = new Field();
		for (CoatOfArms coa : arms) {
			f.addArms(coa);
		}
		draw(f, null, d, x, y, sz, borderColor, false);
	}
	
	private static void draw(Field f, Field parent, MyDraw d, int x, int y, int sz, Clr borderColor, boolean odd) {
		if (f.filled != null) {
			f.filled.draw(d, x, y, sz);
		} else if (f.subdivision == null) {
			// Slot 2 borrows slot 1's arms, and any other empty slot borrows slot 0's. So two arms
			// A and B draw as A B on top and B A below.
			CoatOfArms coa = parent.subdivision[2] == f ? parent.subdivision[1].filled : parent.subdivision[0].filled;
			coa.draw(d, x, y, sz);
		} else {
			// The four quarters are drawn at half size, top-left, top-right, bottom-left and
			// bottom-right, and odd flips at each level.
			draw(f.subdivision[0], f, d, x, y, sz / 2, borderColor, !odd);
			draw(f.subdivision[1], f, d, x + sz/2, y, sz / 2, borderColor, !odd);
			draw(f.subdivision[2], f, d, x, y + sz/2, sz / 2, borderColor, !odd);
			draw(f.subdivision[3], f, d, x + sz/2, y + sz/2, sz / 2, borderColor, !odd);
			// The dividing cross is drawn after the quarters so it sits on top. On odd levels it
			// shifts one pixel left and up.
			if (borderColor != null) {
				d.rect(borderColor, x + sz/2 - (odd ? 1 : 0), y, 1, sz);
				d.rect(borderColor, x, y + sz/2 - (odd ? 1 : 0), sz, 1);
			}
		}
	}
}
