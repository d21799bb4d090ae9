package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import org.json.*;

/** Screen to host or join a multiplayer campaign. */
public strictfp class HostOrJoinStrategicScreen implements Screen {
	public HostOrJoinStrategicScreen(boolean b, AirshipGame g, JSONObject o1, JSONObject o2) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void input(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public ArrayList<String> music() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public String appearancePostfix() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean alwaysUseAppearancePostfix() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}
}
