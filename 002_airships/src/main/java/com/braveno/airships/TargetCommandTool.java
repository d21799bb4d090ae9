package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Combat tool that orders ships to target something. */
public strictfp class TargetCommandTool extends UniScreen.Tool {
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
}
