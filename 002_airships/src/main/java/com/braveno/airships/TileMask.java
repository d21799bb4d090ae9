/*
 * Turns a 16x16 block of image alpha into a solid/empty grid and answers pixel-level overlap
 * queries against other masks, 16x16 blocks and rectangles. fromImage hands back the shared FULL
 * or EMPTY instance for uniform blocks, and the intersection methods test for those by identity
 * before scanning cells. Every other mask is built together with a horizontally mirrored twin that
 * links back to it, so either orientation can be tested without work at query time. Construction
 * also splits the solid cells into rectangles and picks a center from the largest solid square.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/** Represents the solid/empty mask of the tile. */
public final class TileMask {
	public final boolean[][] mask;
	public final TileMask flipped;
	public final ArrayList<Rect> rects;
	public final int solidCenterX;
	public final int solidCenterY;
	
	/**
	 * Covers solid cells greedily. From each cell, in row-major order, it takes the largest solid
	 * rectangle it can and clears those cells in a private copy, so they are never covered twice
	 * and the caller's grid is untouched.
	 */
	private static ArrayList<Rect> genRects(boolean[][] origMask) {
		boolean[][] mask = new boolean[origMask.length][origMask[0].length];
		for (int y = 0; y < mask.length; y++) {
			System.arraycopy(origMask[y], 0, mask[y], 0, origMask[y].length);
		}
		ArrayList<Rect> found = new ArrayList<Rect>();
		for (int startY = 0; startY < mask.length; startY++) {
			for (int startX = 0; startX < mask[0].length; startX++) {
				int w;
				int h;
				// Shrink to fit
				w = mask[0].length - startX;
				h = mask.length - startY;
				// Drops the bottom row whenever any cell in the current rectangle is empty,
				// keeping the full remaining width. For example, with rows 0 and 1 solid and a gap
				// in row 2, starting at (0, 0) gives h = 2 and w = 16.
				shrinkH: while (h > 1) {
					for (int y = startY + h - 1; y >= startY; y--) {
						for (int x = startX; x < startX + w; x++) {
							if (!mask[y][x]) {
								h--;
								continue shrinkH;
							}
						}
					}
					break;
				}
				// Only a single row is narrowed, from the right, until the cells from startX are
				// solid. An empty start cell drives w to 0 and is skipped.
				if (h == 1) {
					shrinkW: while (w > 0) {
						for (int x = startX + w - 1; x >= startX; x--) {
							if (!mask[startY][x]) {
								w--;
								continue shrinkW;
							}
						}
						break;
					}
				}
				if (w <= 0 || h <= 0) {
					continue;
				}
				
				found.add(new Rect(startX, startY, w, h));
				for (int y = startY; y < startY + h; y++) {
					for (int x = startX; x < startX + w; x++) {
						mask[y][x] = false;
					}
				}
				
				// A rectangle spanning the whole width uses up its rows, so scanning jumps to the
				// next untouched row. Otherwise the column loop's increment steps just past the
				// rectangle.
				if (w == mask[0].length && h > 1) {
					startY += h - 1;
					break;
				} else {
					startX += w - 1;
				}
			}
		}
		return found;
	}
	
	/**
	 * Tries square sizes from 16 down to 1, rows top to bottom, then columns left to right, and
	 * returns the middle of the first fully solid square. A 4-wide square at (2, 3) gives (4, 5);
	 * a mask with no solid cell gives (0, 0).
	 */
	private Utils.Pair<Integer, Integer> getSolidCenter() {
		for (int sz = 16; sz > 0; sz--) {
			for (int y = 0; y <= 16 - sz; y++) {
				scanX:
				for (int x = 0; x <= 16 - sz; x++) {
					for (int yy = y; yy < y + sz; yy++) {
						for (int xx = x; xx < x + sz; xx++) {
							if (!mask[yy][xx]) {
								continue scanX;
							}
						}
					}
					return new Utils.Pair<Integer, Integer>(x + sz / 2, y + sz / 2);
				}
			}
		}
		return new Utils.Pair<Integer, Integer>(0, 0);
	}
	
	public TileMask(boolean[][] mask) {
		this.mask = mask;
		this.flipped = new TileMask(flip(mask), this);
		this.rects = genRects(mask);
		Utils.Pair<Integer, Integer> center = getSolidCenter();
		this.solidCenterX = center.a;
		this.solidCenterY = center.b;
	}
	
	private TileMask(boolean[][] mask, TileMask flipped) {
		this.mask = mask;
		this.flipped = flipped;
		this.rects = genRects(mask);
		Utils.Pair<Integer, Integer> center = getSolidCenter();
		this.solidCenterX = center.a;
		this.solidCenterY = center.b;
	}
	
	/**
	 * Used for FULL and EMPTY. They are symmetric, so each is its own mirror, and each takes its
	 * rectangle list ready-made.
	 */
	private TileMask(boolean[][] mask, ArrayList<Rect> rects) {
		this.mask = mask;
		this.flipped = this;
		this.rects = rects;
		Utils.Pair<Integer, Integer> center = getSolidCenter();
		this.solidCenterX = center.a;
		this.solidCenterY = center.b;
	}
	
	public static TileMask fromImage(BufferedImage img, int imgX, int imgY) {
		boolean full = true;
		boolean empty = true;
		boolean[][] mask = new boolean[16][16];
		for (int y = 0; y < mask.length; y++) {
			for (int x = 0; x < mask[0].length; x++) {
				// Nonzero alpha means solid. The image needs an alpha channel and a full 16x16
				// area starting at (imgX, imgY).
				if (img.getAlphaRaster().getSample(imgX + x, imgY + y, 0) != 0) {
					mask[y][x] = true;
					empty = false;
				} else {
					full = false;
				}
			}
		}
		return full ? FULL : (empty ? EMPTY : new TileMask(mask));
	}
	
	private static boolean[][] flip(boolean[][] mask) {
		boolean[][] m2 = new boolean[mask.length][mask[0].length];
		for (int y = 0; y < mask.length; y++) {
			for (int x = 0; x < mask[0].length; x++) {
				m2[y][mask[0].length - x - 1] = mask[y][x];
			}
		}
		return m2;
	}
	
	/**
	 * Positions are the pixel coordinates of each tile's top-left corner. With dx = myX - t2X,
	 * cell x of this mask overlaps cell x + dx of t2, and the loop bounds keep both indexes in
	 * 0..15. For example, myX = 5 and t2X = 0 test x 0 to 10 against t2 columns 5 to 15; offsets
	 * of 16 or more give an empty range.
	 */
	public boolean intersects(int myX, int myY, boolean myFlipped, TileMask t2, int t2X, int t2Y, boolean t2Flipped) {
		if (this == EMPTY || t2 == EMPTY) { return false; }
		if (this == FULL) {
			if (t2 == FULL) {
				return myX + 16 > t2X && myY + 16 > t2Y && t2X + 16 > myX && t2Y + 16 > myY;
			}
			return t2.intersectsBlock(t2X, t2Y, t2Flipped, myX, myY);
		}
		if (t2 == FULL) {
			return intersectsBlock(myX, myY, myFlipped, t2X, t2Y);
		}
		TileMask t1 = myFlipped ? flipped : this;
		t2 = t2Flipped ? t2.flipped : t2;
		
		int dx = myX - t2X;
		int dy = myY - t2Y;
		int xLoopStart = StrictMath.max(0, -dx);
		int yLoopStart = StrictMath.max(0, -dy);
		int xLoopEnd = 16 - StrictMath.max(0, dx);
		int yLoopEnd = 16 - StrictMath.max(0, dy);
		for (int y = yLoopStart; y < yLoopEnd; y++) {
			for (int x = xLoopStart; x < xLoopEnd; x++) {
				if (t1.mask[y][x] && t2.mask[y + dy][x + dx]) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reports whether any solid cell of this mask, in the chosen orientation, lies inside the
	 * 16x16 block at (bx, by), using the same bounds as intersects.
	 */
	public boolean intersectsBlock(int myX, int myY, boolean myFlipped, int bx, int by) {
		TileMask t1 = myFlipped ? flipped : this;
		int dx = myX - bx;
		int dy = myY - by;
		int xLoopStart = StrictMath.max(0, -dx);
		int yLoopStart = StrictMath.max(0, -dy);
		int xLoopEnd = 16 - StrictMath.max(0, dx);
		int yLoopEnd = 16 - StrictMath.max(0, dy);
		for (int y = yLoopStart; y < yLoopEnd; y++) {
			for (int x = xLoopStart; x < xLoopEnd; x++) {
				if (t1.mask[y][x]) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean intersectsRect(int myX, int myY, boolean myFlipped, int rx, int ry, int rw, int rh) {
		if (this == EMPTY) { return false; }
		if (this == FULL) {
			return myX + 16 > rx && myY + 16 > ry && rx + rw > myX && ry + rh > myY;
		}
		TileMask t1 = myFlipped ? flipped : this;
		
		int dx = myX - rx;
		int dy = myY - ry;
		int xLoopStart = StrictMath.max(0, -dx);
		int yLoopStart = StrictMath.max(0, -dy);
		// The far end is clipped by the rectangle's own edge: myX = 10, rx = 0 and rw = 20 give dx
		// = 10 and columns 0 to 9.
		int xLoopEnd = StrictMath.min(16, rw - dx);
		int yLoopEnd = StrictMath.min(16, rh - dy);
		for (int y = yLoopStart; y < yLoopEnd; y++) {
			for (int x = xLoopStart; x < xLoopEnd; x++) {
				if (t1.mask[y][x]) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static final TileMask EMPTY = new TileMask(new boolean[16][16], new ArrayList<Rect>());
	public static final TileMask FULL;
	
	static {
		boolean[][] mask = new boolean[16][16];
		for (int y = 0; y < mask.length; y++) {
			for (int x = 0; x < mask[0].length; x++) {
				mask[y][x] = true;
			}
		}
		ArrayList<Rect> fullRects = new ArrayList<Rect>();
		fullRects.add(new Rect(0, 0, 16, 16));
		FULL = new TileMask(mask, fullRects);
	}
	
	public static class Rect {
		public final int x;
		public final int y;
		public final int w;
		public final int h;
		public final int minSide;
		public Rect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.minSide = Math.min(w, h);
		}
	}
}
