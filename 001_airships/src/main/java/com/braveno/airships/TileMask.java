/*
 * Represents the solid pixels of a 16 by 16 tile as a boolean grid indexed [y][x] and answers
 * overlap queries against other tiles, solid blocks and rectangles. Each mask also precomputes a
 * rectangle cover of its solid cells, the centre of its largest solid square, and a horizontally
 * mirrored twin whose flipped field points back to it. The shared FULL and EMPTY instances are
 * their own twins and are recognised by identity, so the overlap tests can skip the per-cell scan
 * for them. fromImage hands out FULL and EMPTY for fully opaque or fully transparent regions.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public final class TileMask {
	/**
	 * FULL is one 16 by 16 rectangle with centre (8, 8); EMPTY has no rectangles and, with no
	 * solid cell, a centre of (0, 0).
	 */
	public final static TileMask FULL;
	public final static TileMask EMPTY = new TileMask(new boolean[16][16], new ArrayList<Rect>());
	
	static {
		boolean[][] mask = new boolean[16][16];
		for (int y = 0; y < mask.length; y++) {
			for (int x = 0; x < mask[0].length; x++) {
				mask[y][x] = true;
			}
		}
		ArrayList<Rect> rs = new ArrayList<>();
		rs.add(new Rect(0, 0, 16, 16));
		FULL = new TileMask(mask, rs);
	}	
	
	public final boolean[][] mask;
	public final TileMask flipped;
	public final ArrayList<Rect> rects;
	public final int solidCenterX;
	public final int solidCenterY;

	public static class Rect {
		public final int x, y, w, h, minSide;
			
		public Rect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			minSide = Math.min(w, h);
		}
	}
	
	/**
	 * Greedily covers the solid cells with rectangles, working row by row on a copy so the
	 * caller's grid is left as it was. From each start cell a rectangle spans to the right edge
	 * and shrinks from the bottom until every cell in it is solid; only if it falls to one row
	 * does the width shrink from the right. Covered cells are cleared so later starts skip them.
	 * Example: rows 0 to 3 fully solid give Rect(0, 0, 16, 4), and the scan resumes at row 4.
	 */
	private static ArrayList<Rect> genRects(boolean[][] origMask) {
		boolean[][] mask = new boolean[origMask.length][origMask[0].length];
		for (int y = 0; y < mask.length; y++) {
			System.arraycopy(origMask[y], 0, mask[y], 0, origMask[y].length);
		}
		ArrayList<Rect> l = new ArrayList<Rect>();
		for (int startY = 0; startY < mask.length; startY++) {
			for (int startX = 0; startX < mask[0].length; startX++) {
				int w = mask[0].length - startX;
				int h = mask.length - startY;
				l2: while (h > 1) {
					for (int checkY = startY + h - 1; checkY >= startY; checkY--) {
						for (int checkX = startX; checkX < startX + w; checkX++) {
							if (!mask[checkY][checkX]) {
								h--;
								continue l2;
							}
						}
					}
					break;
				}
				if (h == 1) {
					l3: while (w > 0) {
						for (int checkX = startX + w - 1; checkX >= startX; checkX--) {
							if (!mask[startY][checkX]) {
								w--;
								continue l3;
							}
						}
						break;
					}
				}
				if (w > 0 && h > 0) {
					l.add(new Rect(startX, startY, w, h));
					for (int yy = startY; yy < startY + h; yy++) {
						for (int xx = startX; xx < startX + w; xx++) {
							mask[yy][xx] = false;
						}
					}
					if (w == mask[0].length && h > 1) {
						startY += h - 1;
						break;
					}
					// Skips past the rectangle just added; the loop increment supplies the last
					// step.
					startX += w - 1;
				}
			}
		}
		return l;
	}
	
	/**
	 * Tries square sizes from 16 down to 1, each scanned top to bottom and left to right, and
	 * returns the middle of the first all-solid square: a 4 by 4 square at (2, 3) gives (4, 5). A
	 * mask with no solid cell gives (0, 0).
	 */
	private Utils.Pair<Integer, Integer> getSolidCenter() {
		for (int sz = 16; sz > 0; --sz) {
			for (int y = 0; y <= 16 - sz; ++y) {
				l1: for (int x = 0; x <= 16 - sz; ++x) {
					for (int yy = y; yy < y + sz; ++yy) {
						for (int xx = x; xx < x + sz; ++xx) {
							if (!mask[yy][xx]) {
								continue l1;
							}
						}
					}
					return new Utils.Pair<>(x + sz / 2, y + sz / 2);
				}
			}
		}
		return new Utils.Pair<>(0, 0);
	}
	
	public TileMask(boolean[][] mask) {
		this.mask = mask;
		// The twin gets a back-reference, so t.flipped.flipped is t; the grid is stored as given,
		// so rects and centre reflect its contents at construction.
		flipped = new TileMask(flip(mask), this);
		rects = genRects(mask);
		Utils.Pair<Integer, Integer> sc = getSolidCenter();
		solidCenterX = sc.a;
		solidCenterY = sc.b;
	}

	private TileMask(boolean[][] mask, TileMask flipped) {
		this.mask = mask;
		this.flipped = flipped;
		rects = genRects(mask);
		Utils.Pair<Integer, Integer> sc = getSolidCenter();
		solidCenterX = sc.a;
		solidCenterY = sc.b;
	}

	private TileMask(boolean[][] mask, ArrayList<Rect> rects) {
		this.mask = mask;
		this.flipped = this;
		this.rects = rects;
		Utils.Pair<Integer, Integer> sc = getSolidCenter();
		solidCenterX = sc.a;
		solidCenterY = sc.b;
	}
	
	public static TileMask fromImage(BufferedImage img, int imgX, int imgY) {
		boolean full = true;
		boolean empty = true;
		boolean[][] mask = new boolean[16][16];
		for (int y = 0; y < mask.length; ++y) {
			for (int x = 0; x < mask[0].length; ++x) {
				// A pixel counts as solid when its alpha sample is nonzero, so the image needs an
				// alpha channel and a full 16 by 16 region at imgX, imgY.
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
				// Column x moves to column 15 minus x; rows keep their place.
				m2[y][mask[0].length - x - 1] = mask[y][x];
			}
		}
		return m2;
	}
	
	public boolean intersects(int myX, int myY, boolean myFlipped, TileMask t2, int t2X, int t2Y, boolean t2Flipped) {
		if (this == EMPTY || t2 == EMPTY) {
			return false;
		}
		if (this == FULL) {
			if (t2 == FULL) {
				return myX + 16 > t2X && myY + 16 > t2Y && t2X + 16 > myX && t2Y + 16 > myY;
			} else {
				// The partial mask is tested against a solid block, with the positions swapped and
				// its own flip flag.
				return t2.intersectsBlock(t2X, t2Y, t2Flipped, myX, myY);
			}
		}
		if (t2 == FULL) {
			return intersectsBlock(myX, myY, myFlipped, t2X, t2Y);
		}
		
		TileMask t1 = myFlipped ? flipped : this;
		t2 = t2Flipped ? t2.flipped : t2;
		
		// Positions are top-left pixel coordinates, and this tile's cell (x, y) lies over t2's
		// cell (x + dx, y + dy); the loop bounds keep both inside 0 to 15. Example: myX 10 and t2X
		// 4 give dx 6, so x runs 0 to 9 against t2 columns 6 to 15. An offset of 16 or more leaves
		// an empty loop and returns false.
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
	 * Checks only this tile's cells against a completely solid 16 by 16 block at (bx, by), so any
	 * set cell inside the overlap is a hit.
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
		if (this == EMPTY) {
			return false;
		}
		if (this == FULL) {
			return myX + 16 > rx && myY + 16 > ry && rx + rw > myX && ry + rh > myY;
		}
		
		TileMask t1 = myFlipped ? flipped : this;
		
		int dx = myX - rx;
		int dy = myY - ry;
		
		int xLoopStart = StrictMath.max(0, -dx);
		int yLoopStart = StrictMath.max(0, -dy);
		
		// Keep x + dx and y + dy inside the rect.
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
}
