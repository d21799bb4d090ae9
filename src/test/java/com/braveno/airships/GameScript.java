package com.braveno.airships;

import com.braveno.catengine.Engine;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Game;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

/**
 * One run of the game in a window as main() starts it, on a first start in a fresh folder, driven by a script: one
 * step before each input step of the game, a few frames apart so that each screen is drawn, each repeated until it
 * holds; a second player's game may run beside it (multiplayer). The first error or a step that makes no progress
 * ends the run, in failure.
 */
final class GameScript implements Game {
	/** One step of the script: true when done. */
	interface Tick { boolean run(Input in) throws Exception; }

	final AirshipGame g;
	/** A second player's game on the same machine, each frame after g, or null. */
	AirshipGame b;
	/** The hooks of b as last drawn (b draws into the frame after g). */
	private List<Utils.Pair<Rect, Hook>> bHooks = new ArrayList<>();
	final List<Tick> steps = new ArrayList<>();
	/** What went wrong first, or null. */
	String failure;
	private final int maxFrames;
	private final boolean fastFights;
	private int i, frames;

	/** A game set up in tmp; a step may take up to maxFrames frames; fights run 8 times faster if fastFights. */
	GameScript(TemporaryFolder tmp, int maxFrames, boolean fastFights) throws IOException {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userPrefs").getAbsolutePath());
		g = AirshipGame.setUp();
		this.maxFrames = maxFrames;
		this.fastFights = fastFights;
	}

	/** Plays the script to its end (its last step quits), and saves the prefs as main() does after the window. */
	void run() {
		Engine.run(this, "Airships", AirshipGame.startMode());
		AirshipGame.PREFS.save();
	}

	/** Starts the second player's game, b, as main() starts a game. */
	AirshipGame second() {
		return b = AirshipGame.setUp();
	}

	/** The hook of the widget with this label as last drawn, or null. */
	Hook hook(String label) {
		return hook(g, label);
	}

	/** The hook of the widget with this label as last drawn in game x, or null. */
	Hook hook(AirshipGame x, String label) {
		List<Utils.Pair<Rect, Hook>> l = x == b ? bHooks : x.hs == null ? new ArrayList<Utils.Pair<Rect, Hook>>() : x.hs.list;
		for (Utils.Pair<Rect, Hook> p : new ArrayList<>(l)) {
			if (p.b.toString().startsWith("Hook(" + label + ", ")) { return p.b; }
		}
		return null;
	}

	/** Clicks the widget with this label (when drawn) until the condition holds. */
	Tick click(String label, BooleanSupplier until) {
		return click(g, label, until);
	}

	/** Clicks the widget with this label in game x (when drawn) until the condition holds. */
	Tick click(AirshipGame x, String label, BooleanSupplier until) {
		boolean[] clicked = { false };
		return in -> {
			if (clicked[0] && until.getAsBoolean()) { return true; }
			Hook h = hook(x, label);
			if (h != null) {
				h.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED);
				clicked[0] = true;
			}
			return false;
		};
	}

	/** Selects the listed file whose path contains name, as a click on its row would. */
	static boolean select(FileScreen fs, String name) {
		try {
			java.lang.reflect.Field f = FileScreen.class.getDeclaredField("displayedL");
			f.setAccessible(true);
			List<?> l = (List<?>) f.get(fs);
			for (int i = 0; l != null && i < l.size(); i++) {
				if (String.valueOf(l.get(i)).contains(name)) {
					java.lang.reflect.Method m = FileScreen.class.getDeclaredMethod("setSelected", int.class);
					m.setAccessible(true);
					m.invoke(fs, i);
					return true;
				}
			}
			return false;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key going down as the window reports it, taken in at the game's next step. */
	static boolean key(Input in, int code, char c) throws ReflectiveOperationException {
		java.lang.reflect.Method m = Input.class.getDeclaredMethod("keyEvent", int.class, char.class);
		m.setAccessible(true);
		m.invoke(in, code, c);
		return true;
	}

	@Override public void input(Input in, int ms) {
		for (AirshipGame x : new AirshipGame[] { g, b }) {
			if (x != null && x.error != null && failure == null) { failure = "step " + i + ": " + x.error; }
		}
		if (failure != null || ++frames > maxFrames) {
			if (failure == null) { failure = "step " + i + " made no progress on " + g.s.getClass().getSimpleName(); }
			in.quit();
			return;
		}
		if (frames % 5 == 0 && i < steps.size()) {
			try {
				if (steps.get(i).run(in)) {
					i++;
					frames = 0;
				}
			} catch (Throwable t) {
				failure = "step " + i + ": " + t;
			}
		}
		g.input(in, fastFights && g.s instanceof UniScreen && ((UniScreen) g.s).intent instanceof CombatIntent ? ms * 8 : ms);
		if (b != null) { b.input(in, ms); }
	}

	@Override public void render(Frame f) {
		g.render(f);
		if (b != null) {
			List<Utils.Pair<Rect, Hook>> gHooks = new ArrayList<>(f.hooks().list);
			b.render(f);
			bHooks = new ArrayList<>(f.hooks().list);
			bHooks.removeAll(gHooks);
			f.hooks().list.clear();
			f.hooks().list.addAll(gHooks);
		}
	}
}
