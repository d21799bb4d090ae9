package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** The screen of combat, ship editor and city views: a world view with tools, panels, visual layers and an intent that decides what the screen is for. */
public strictfp class UniScreen implements Screen {
	public static UniScreen.Tool NAVIGATE;
	public double adjScrollX;
	public double adjScrollY;
	public boolean allOutside;
	public City city;
	public Combat combat;
	public ConfirmDialog confirmDialog;
	public CampaignWorld cw;
	public ArrayList<Object> floats = new ArrayList<>();
	public Airship followShip;
	public boolean forciblyPulled;
	public AirshipGame g;
	public GenericProgress genericProgress;
	public boolean hasScrolledWithArrows;
	public boolean hasScrolledWithDrag;
	public boolean hideUI;
	public UniScreen.Intent intent;
	public org.newdawn.slick.Image[] lightingMap;
	public Combat.Side mySide;
	public boolean overrideCamera;
	public int scrollX;
	public int scrollY;
	public LandFormation selectedLF;
	public Airship selectedShip;
	public ArrayList<Airship> selectedShips = new ArrayList<>();
	public CombatBackgroundFlavor setupBG;
	public ArrayList<Airship> setupFleet = new ArrayList<>();
	public ArrayList<LandFormation> setupFloaters = new ArrayList<>();
	public LandFormation setupGround;
	public int sscrollX;
	public int sscrollY;
	public Airship standaloneEditShip;
	public int time;
	public UniScreen.Tool tool;
	public WorldMap wm;
	public double zoom;

	public UniScreen(AirshipGame g, UniScreen.Intent intent) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void clearComponents() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public <T> T findFloat(Class<T> cl) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public CoatOfArms getBestOverallCOA() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public <T> T getFloat(Class<T> cl) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public TimeOfDay getTimeOfDay() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean isTimeMoving() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public LandscapeType landscapeType() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public <T> T panel(Class<T> cl) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void reloadComponents() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double screenToWorldX(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double screenToWorldY(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void setTimeOfDay(TimeOfDay tod) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public <T> T shipOverlay(Class<T> cl) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean textInputOccurring() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double worldToScreenX(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double worldToScreenY(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void input(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public ArrayList<String> music() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public String appearancePostfix() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean alwaysUseAppearancePostfix() {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** A command button of the screen. */
	public static abstract strictfp class Button {
		public abstract void click(Input in, UniScreen us);

		public boolean enabled(UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public boolean gold(UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public String hotkey(UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public boolean isToggle() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public void renderExtra(UniScreen us, MyDraw d, int i1, int i2, int i3, int i4) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public boolean selected(UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract String text(UniScreen us);

		public void tick(Input in, UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public String translatedHotkey(UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract boolean visible(UniScreen us);
	}

	/** A panel or float drawn over the screen. */
	public strictfp interface InfoPanel {
		boolean arrowKeysInUse(UniScreen us);
		boolean chatEnabled(UniScreen us);
		boolean doScroll(UniScreen us, int i, Pt cursor, ScreenMode sm);
		void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us);
		default int getHeight(int i1, MyDraw d, int i2) {
			throw new UnsupportedOperationException("missing: combat");
		}

		void tick(Input in, int i, UniScreen us);
	}

	/** What the screen is used for (a combat, editing a ship, the defences of a city, ...). */
	public strictfp interface Intent {
		boolean allowMultiSelect();
		default boolean canSelectModulesAndDecals() {
			throw new UnsupportedOperationException("missing: combat");
		}

		boolean drawAsBlueprint();
		default boolean showDecals() {
			throw new UnsupportedOperationException("missing: combat");
		}

		default boolean showOutside() {
			throw new UnsupportedOperationException("missing: combat");
		}

		void tick(Input in, int i, UniScreen us);
	}

	/** A button shown for one ship in a ship list. */
	public static abstract strictfp class ShipButton {
		public boolean acceptsTool(UniScreen.Tool tool) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract void click(Input in, Airship ship, Combat.Side side, UniScreen us);

		public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract String text(Airship ship, Combat.Side side, UniScreen us);

		public String tooltip(Airship ship, Combat.Side side, UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract boolean visible(Airship ship, Combat.Side side, UniScreen us);
	}

	/** Drawn around each ship, e.g. its status. */
	public strictfp interface ShipChrome {
		void draw(MyDraw d, Pt cursor, Airship ship, Combat.Side side, int i1, int i2, int i3, int i4, ScreenMode sm, UniScreen us);
		boolean textInputOccurring(UniScreen us);
		void tick(Input in, int i, UniScreen us);
	}

	/** Drawn over a ship. */
	public strictfp interface ShipOverlay {
		void draw(MyDraw d, Airship ship, UniScreen us);
		default boolean drawIfOffScreen() {
			throw new UnsupportedOperationException("missing: combat");
		}
	}

	/** What mouse clicks on the world do. */
	public static abstract strictfp class Tool {
		public abstract boolean click(Input in, Pt cursor, ScreenMode sm, UniScreen us);
		public abstract void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us);
		public abstract String getLabel();

		public boolean mouseDown(Input in, Pt cursor, ScreenMode sm, UniScreen us) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public abstract boolean rightClick(Input in, Pt cursor, ScreenMode sm, UniScreen us);
		public abstract void tick(Input in, int i, UniScreen us);
	}

	/** One drawn layer of the world view. */
	public strictfp interface VisualLayer {
		void draw(MyDraw d, UniScreen us, double v1, double v2, double v3, double v4);
		void tick(Input in, int i, UniScreen us);
	}
}
