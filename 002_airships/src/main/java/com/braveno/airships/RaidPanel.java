package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Panel shown during a raid. */
public strictfp class RaidPanel implements UniScreen.InfoPanel {
	public int h;

	public boolean arrowKeysInUse(UniScreen us) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean chatEnabled(UniScreen us) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean doScroll(UniScreen us, int i, Pt cursor, ScreenMode sm) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void tick(Input in, int i, UniScreen us) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
