package com.braveno.airships;

/** The computer player of a combat. */
public strictfp class TacticalAI {
	public int baseSurrenderFactor;
	public boolean doesSurrender;
	public static boolean fixed;
	public double[][][] grid;
	public static boolean lfs;
	public AIQuality quality;
	public boolean[][] ramZones;

	public TacticalAI(Airship ship, Combat combat, Combat.Side side1, Combat.Side side2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void calculate() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public TacticalAI.MoveTo choose() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double getWorldYFromGridY(int i1, int i2, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void init() {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** Class MoveTo of TacticalAI. */
	public static strictfp class MoveTo {
		public boolean flipped;
		public int gridX;
		public int gridY;
	}
}
