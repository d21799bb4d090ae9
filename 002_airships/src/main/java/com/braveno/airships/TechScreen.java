package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Screen that shows the technology tree of the strategic campaign. */
public strictfp class TechScreen implements Screen {
	public static Clr AVAILABLE_TECH;
	public static int LARGE_TECH_LANE_DIST;
	public static int LARGE_TECH_ROW_GAP;
	public static int LARGE_TECH_TIER_GAP;
	public static int LARGE_TECH_TIER_GAP_ZOOMED_OUT;
	public static int MEDIUM_TECH_LANE_DIST;
	public static int MEDIUM_TECH_ROW_GAP;
	public static int MEDIUM_TECH_TIER_GAP;
	public static int MEDIUM_TECH_TIER_GAP_ZOOMED_OUT;
	public static Clr SELECTED_TECH;
	public static String SELECTED_TECH_C;
	public static int SMALL_TECH_LANE_DIST;
	public static int SMALL_TECH_ROW_GAP;
	public static int SMALL_TECH_TIER_GAP;
	public static int SMALL_TECH_TIER_GAP_ZOOMED_OUT;
	public static Img TECH_ICON;
	public static Img TECH_ICON_ACTIVE;
	public static int TECH_ICON_SIZE;
	public static int TECH_LANE_DIST;
	public static int TECH_ROW_GAP;
	public static int TECH_TIER_GAP;
	public static int TECH_TIER_GAP_ZOOMED_OUT;
	public static Clr UNAVAILABLE_TECH;
	public static String UNAVAILABLE_TECH_C;
	public static RotatingShader reToneShader;
	public boolean zoomedOut;

	public TechScreen(StrategicScreen ss) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static void loadShader() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static void reToneBlit(MyDraw d, int i1, int i2, Img img, Clr clr, Object obj) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void input(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<String> music() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String appearancePostfix() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean alwaysUseAppearancePostfix() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
