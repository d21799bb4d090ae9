package com.braveno.airships;

import java.util.*;

/** The layers a ship is drawn in. */
public strictfp class ShipLayers {
	public static ArrayList getTrackSegments(Airship ship, Module m) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** A curved segment of a ship layer. */
	public static strictfp class CurvedSegment {
		public double endAngle;
		public double startAngle;
		public Wheel w;
	}

	/** A straight segment of a ship layer. */
	public static strictfp class StraightSegment {
		public double endX;
		public double endY;
		public double startX;
		public double startY;
	}
}
