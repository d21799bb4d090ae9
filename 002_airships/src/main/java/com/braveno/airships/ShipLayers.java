package com.braveno.airships;

import java.util.*;

/** The parts of a ship drawn in layers of their own: the tracks around a module's wheels. */
public strictfp class ShipLayers {
	/**
	 * The track around a module's wheels, as one loop: along the tops from the leftmost wheel to the rightmost, round
	 * it, back along the bottoms, and round the leftmost wheel. Straight segments are relative to the module's left
	 * and bottom edges; curved ones turn from startAngle to endAngle round their wheel.
	 */
	public static ArrayList getTrackSegments(Airship ship, Module m) {
		ArrayList<Object> segs = new ArrayList<>();
		ArrayList<Wheel> ws = new ArrayList<>(m.wheels);
		ws.sort(Comparator.comparingInt(w -> w.spec.xOffset));
		if (ws.isEmpty()) { return segs; }
		for (int i = 0; i < ws.size() - 1; i++) {
			Wheel a = ws.get(i), b = ws.get(i + 1);
			segs.add(new StraightSegment(a.spec.xOffset * 16, a.yOffset - a.spec.radius, b.spec.xOffset * 16, b.yOffset - b.spec.radius));
		}
		segs.add(new CurvedSegment(ws.get(ws.size() - 1), -StrictMath.PI / 2, StrictMath.PI / 2));
		for (int i = ws.size() - 1; i > 0; i--) {
			Wheel a = ws.get(i), b = ws.get(i - 1);
			segs.add(new StraightSegment(a.spec.xOffset * 16, a.yOffset + a.spec.radius, b.spec.xOffset * 16, b.yOffset + b.spec.radius));
		}
		segs.add(new CurvedSegment(ws.get(0), StrictMath.PI / 2, StrictMath.PI * 3 / 2));
		return segs;
	}

	/** A stretch of track round a wheel. */
	public static strictfp class CurvedSegment {
		public double endAngle;
		public double startAngle;
		public Wheel w;

		public CurvedSegment(Wheel w, double startAngle, double endAngle) {
			this.w = w;
			this.startAngle = startAngle;
			this.endAngle = endAngle;
		}
	}

	/** A straight stretch of track between two wheels. */
	public static strictfp class StraightSegment {
		public double endX;
		public double endY;
		public double startX;
		public double startY;

		public StraightSegment(double startX, double startY, double endX, double endY) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
		}
	}
}
