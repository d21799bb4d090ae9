package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Utils;

/** Geometry helpers for shapes. */
public strictfp class ShapeUtils {
	public static Utils.Pair<ArrayList<ShapeUtils.Area>,ArrayList<ShapeUtils.Area>> allAreas(boolean[][] bs, int[][] is) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void smoothRoads(ArrayList<Road> arrayList) {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** Class Area of ShapeUtils. */
	public static strictfp class Area {
		public int identifier;
		public ArrayList<ShapeUtils.P> points = new ArrayList<>();
	}

	/** Class P of ShapeUtils. */
	public static strictfp class P {
		public long x;
		public long y;

		public P(double v1, double v2) {
			throw new UnsupportedOperationException("missing: combat");
		}
	}

	/** Class TrianglesArea of ShapeUtils. */
	public static strictfp class TrianglesArea {
	}
}
