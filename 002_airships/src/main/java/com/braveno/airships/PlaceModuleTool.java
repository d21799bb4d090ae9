package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Ship-editor tool that places modules. */
public strictfp class PlaceModuleTool extends PlaceTool {
	public static Img REMOVE;
	public int ms;
	public ModuleType mt;

	public boolean noOverlapsOrObstructions(Airship ship, UniScreen us, ModuleType mt, int i1, int i2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void scaledDraw(MyDraw d, double v1, double v2, int i1, int i2, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean click(Input in, Pt cursor, ScreenMode sm, UniScreen us) {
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
}
