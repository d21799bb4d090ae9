package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Utils;

/**
 * Outlines of areas of a map grid, as polygons along the edges of its cells (corner coordinates,
 * clockwise on screen), for the map previews of saved games.
 */
public strictfp class ShapeUtils {
	/**
	 * The outlines of the land (every closed outline of cells that are not water) and of each city's
	 * territory (the outer outline of the cells owned by each id, in order of id).
	 */
	public static Utils.Pair<ArrayList<ShapeUtils.Area>,ArrayList<ShapeUtils.Area>> allAreas(boolean[][] water, int[][] ownership) {
		int h = water.length, w = water[0].length;
		boolean[][] land = new boolean[h][w];
		int maxID = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				land[y][x] = !water[y][x];
				maxID = StrictMath.max(maxID, ownership[y][x]);
			}
		}
		ArrayList<Area> landAreas = new ArrayList<Area>();
		for (ArrayList<P> loop : outlines(land)) {
			Area a = new Area();
			a.points = loop;
			landAreas.add(a);
		}
		ArrayList<Area> cityAreas = new ArrayList<Area>();
		for (int id = 0; id <= maxID; id++) {
			boolean[][] mask = new boolean[h][w];
			boolean any = false;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					mask[y][x] = ownership[y][x] == id;
					any |= mask[y][x];
				}
			}
			if (!any) { continue; }
			ArrayList<P> outer = null;
			long outerArea = -1;
			for (ArrayList<P> loop : outlines(mask)) {
				long ar = StrictMath.abs(area(loop));
				if (ar > outerArea) {
					outer = loop;
					outerArea = ar;
				}
			}
			Area a = new Area();
			a.identifier = id;
			a.points = outer;
			cityAreas.add(a);
		}
		return new Utils.Pair<ArrayList<Area>, ArrayList<Area>>(landAreas, cityAreas);
	}

	/** Twice the signed area of a polygon. */
	static long area(ArrayList<P> ps) {
		long a = 0;
		for (int i = 0; i < ps.size(); i++) {
			P p = ps.get(i), q = ps.get((i + 1) % ps.size());
			a += p.x * q.y - q.x * p.y;
		}
		return a;
	}

	/**
	 * Every closed outline of the cells set in mask: the cell edges between a set and an unset cell
	 * (outside the grid counts as unset), joined end to start, keeping only the corners.
	 */
	static ArrayList<ArrayList<P>> outlines(boolean[][] mask) {
		int h = mask.length, w = mask[0].length;
		// Edges by start corner: each edge keeps its set cell on its right when going along it.
		HashMap<Long, ArrayList<int[]>> byStart = new HashMap<Long, ArrayList<int[]>>();
		ArrayList<int[]> edges = new ArrayList<int[]>();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!mask[y][x]) { continue; }
				if (y == 0 || !mask[y - 1][x]) { edges.add(new int[] { x, y, x + 1, y }); }
				if (x == w - 1 || !mask[y][x + 1]) { edges.add(new int[] { x + 1, y, x + 1, y + 1 }); }
				if (y == h - 1 || !mask[y + 1][x]) { edges.add(new int[] { x + 1, y + 1, x, y + 1 }); }
				if (x == 0 || !mask[y][x - 1]) { edges.add(new int[] { x, y + 1, x, y }); }
			}
		}
		for (int[] e : edges) {
			long k = key(e[0], e[1]);
			if (!byStart.containsKey(k)) { byStart.put(k, new ArrayList<int[]>()); }
			byStart.get(k).add(e);
		}
		HashSet<int[]> used = new HashSet<int[]>();
		ArrayList<ArrayList<P>> loops = new ArrayList<ArrayList<P>>();
		for (int[] first : edges) {
			if (used.contains(first)) { continue; }
			ArrayList<P> loop = new ArrayList<P>();
			int[] e = first;
			while (e != null && !used.contains(e)) {
				used.add(e);
				int[] next = null;
				for (int[] c : byStart.get(key(e[2], e[3]))) {
					if (used.contains(c) && c != first) { continue; }
					// Where two outlines touch at a corner, turn right to stay on this one.
					if (next == null || turn(e, c) > turn(e, next)) { next = c; }
				}
				if (next == null || dir(e) != dir(next)) { loop.add(new P(e[2], e[3])); }
				e = next;
			}
			loops.add(loop);
		}
		return loops;
	}

	private static long key(int x, int y) {
		return ((long) x << 32) | (y & 0xffffffffL);
	}

	private static int dir(int[] e) {
		return (e[2] - e[0]) * 3 + (e[3] - e[1]);
	}

	/** Right turn 1, straight 0, left turn -1. */
	private static int turn(int[] a, int[] b) {
		return Integer.signum((a[2] - a[0]) * (b[3] - b[1]) - (a[3] - a[1]) * (b[2] - b[0]));
	}

	/** An outline; identifier is the city id for a territory. */
	public static strictfp class Area {
		public int identifier;
		public ArrayList<ShapeUtils.P> points = new ArrayList<>();
	}

	/** A point of an outline. */
	public static strictfp class P {
		public long x;
		public long y;

		public P(double x, double y) {
			this.x = (long) x;
			this.y = (long) y;
		}
	}

	/** An outline cut into triangles for drawing; not needed while outlines are drawn as polygons. */
	public static strictfp class TrianglesArea {
	}
}
