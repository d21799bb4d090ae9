/*
 * Loads 3x3 removal patterns from removeables.txt when the class initialises. Each pattern is
 * expanded into its rotations and mirrored rotations, with duplicates dropped, and all of them are
 * kept in RMS. canRemove compares a tile's eight neighbours against every stored pattern. It then
 * tries four extra diagonal-edge shapes that a 3x3 window cannot express.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Skeletoniser {
	public static void main(String[] argh) {
	
	}
	
	// Rotates a removal map by a quarter turn.
	static boolean[][] rotate(boolean[][] a) {
		// Row r of the result is column 2-r of the input, so result[r][c] = a[c][2-r]; the old
		// top-right cell becomes the new top-left.
		return new boolean[][] {
			{ a[0][2], a[1][2], a[2][2] },
			{ a[0][1], a[1][1], a[2][1] },
			{ a[0][0], a[1][0], a[2][0] }
		};
	}
	
	// Mirrors a removal map
	static boolean[][] mirror(boolean[][] a) {
		// Reverses each row, so result[r][c] = a[r][2-c], a left-right flip.
		return new boolean[][] {
			{ a[0][2], a[0][1], a[0][0] },
			{ a[1][2], a[1][1], a[1][0] },
			{ a[2][2], a[2][1], a[2][0] }
		};
	}
	
	// Removal map patterns loaded from file.
	static final ArrayList<boolean[][]> RMS = new ArrayList<boolean[][]>();
	static {
		// The file holds three-line patterns, each ended by a "---" line; in each line the first
		// three characters mark a cell as true with "x". A final pattern with no trailing "---" is
		// never added.
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(MainMenu.class.getResourceAsStream("removeables.txt")));
			boolean[][] a = { {false, false, false }, {false, false, false }, {false, false, false } };
			int y = 0;
			String l = null;
			while ((l = r.readLine()) != null) {
				if (l.equals("---")) {
					add(a);
					// After four quarter turns a is back in its first orientation, so mirroring it
					// and turning three more times gives the reflected set. Because add skips
					// repeats, symmetric patterns store fewer than eight variants.
					a = rotate(a); add(a);
					a = rotate(a); add(a);
					a = rotate(a); add(a);
					a = rotate(a);
					a = mirror(a);
					add(a);
					a = rotate(a); add(a);
					a = rotate(a); add(a);
					a = rotate(a); add(a);
					// A fresh array is needed because the earlier ones are now held in RMS by
					// reference.
					a = new boolean[][] { {false, false, false }, {false, false, false }, {false, false, false } };
					y = 0;
					continue;
				}
				a[y][0] = l.substring(0, 1).equals("x");
				a[y][1] = l.substring(1, 2).equals("x");
				a[y][2] = l.substring(2, 3).equals("x");
				y++;
			}
		} catch (Exception e) {
			// Any failure (missing resource, a line shorter than three characters, or more than
			// three rows before "---") fails class initialisation.
			throw new RuntimeException("Could not load removables.txt game data!");
		} finally {
			// r is still null if opening the stream failed; the resulting exception on close is
			// swallowed here.
			try { r.close(); } catch (Exception e) {}
		}			
	}
	
	// Can the tile at position (x, y) in map map be removed?
	public static boolean canRemove(int x, int y, boolean[][] map) {
		// map is indexed [row][column]. The centre a[1][1] is never compared, so the tile's own
		// state does not matter. x and y must be at least one cell in from every edge, or the
		// neighbour reads go out of bounds.
		for (int i = 0; i < RMS.size(); i++) {
			boolean[][] a = RMS.get(i);
			if (
				a[0][0] == map[y - 1][x - 1] &&
				a[0][1] == map[y - 1][x] &&
				a[0][2] == map[y - 1][x + 1] &&
				a[1][0] == map[y][x - 1] &&
				a[1][2] == map[y][x + 1] &&
				a[2][0] == map[y + 1][x - 1] &&
				a[2][1] == map[y + 1][x] &&
				a[2][2] == map[y + 1][x + 1]
				) 
			{
				return true;
			}
		}
		// Hypotenuse coping.
		if (x > 1 && y < map.length - 2 && map[y - 1][x - 1] && !map[y - 1][x + 1] && map[y][x - 2] &&
				map[y + 1][x - 1] && map[y + 1][x + 1] && map[y + 2][x]) {
			return true;
		}
		if (x < map[0].length - 2 && y < map.length - 2 && map[y - 1][x + 1] && !map[y - 1][x - 1] && map[y][x + 2] &&
				map[y + 1][x + 1] && map[y + 1][x - 1] && map[y + 2][x]) {
			return true;
		}
		if (x > 1 && y > 1 && map[y + 1][x - 1] && !map[y + 1][x + 1] && map[y][x - 2] &&
				map[y - 1][x - 1] && map[y - 1][x + 1] && map[y - 2][x]) {
			return true;
		}
		if (x < map[0].length - 2 && y > 1 && map[y + 1][x + 1] && !map[y + 1][x - 1] && map[y][x + 2] &&
				map[y - 1][x + 1] && map[y - 1][x - 1] && map[y - 2][x]) {
			return true;
		}
		return false;
	}
		
	/**
	 * Compares all nine cells, the centre included, and stores a only when no existing entry
	 * matches it cell for cell; a is stored by reference.
	 */
	static void add(boolean[][] a) {
		for (boolean[][] b : RMS) {
			if (
				a[0][0] == b[0][0] &&
				a[0][1] == b[0][1] &&
				a[0][2] == b[0][2] &&
				a[1][0] == b[1][0] &&
				a[1][1] == b[1][1] &&
				a[1][2] == b[1][2] &&
				a[2][0] == b[2][0] &&
				a[2][1] == b[2][1] &&
				a[2][2] == b[2][2]
			) {
				return;
			}
		}
		RMS.add(a);
	}
}
