package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Tool that places a whole ship in the combat area. */
public strictfp class PlaceShipTool extends UniScreen.Tool {
	public boolean flipped;
	public LandFormation landscapedGround;
	public boolean multiPlace;
	public Airship shipToPlace;

	public PlaceShipTool(Airship ship, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public PlaceShipTool(Airship ship, Object obj1, Object obj2, Object obj3) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public PlaceShipTool(Airship ship, boolean b1, Object obj, int i, boolean b2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static boolean canPlace(Airship ship, double v1, double v2, boolean b1, int i1, UniScreen us, boolean b2, Object obj, int i2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static PlaceShipTool.Placement getPlacement(Airship ship, double v1, double v2, boolean b1, UniScreen us, boolean b2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static PlaceShipTool.Placement getPlacement(Airship ship, double v1, double v2, boolean b1, LandFormation lf, ShipArrayList shipArrayList, boolean b2, int i) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean click(Input in, Pt cursor, ScreenMode sm, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public String getLabel() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean rightClick(Input in, Pt cursor, ScreenMode sm, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void tick(Input in, int i, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** Where a ship would be placed, and whether it fits. */
	public static strictfp class Placement {
		public boolean flipped;
		public int landscapeCost;
		public int landscapeGY;
		public LandFormationTool.LFTarget landscapeTarget;
		public boolean succeeded;
		public double x;
		public double y;
	}
}
