package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Engine;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Game;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The start of the game in a window: one run of the game as main() starts it, driven by a script that
 * clicks widgets by their labels, from the resolution chooser through loading to the main menu, every
 * submenu, the settings and the other screens of the settings menu, and out through Quit.
 */
public class StartTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	/** Only for a frame that never ends (a modal dialog); a step that makes no progress fails after STEP_FRAMES. */
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static final int STEP_FRAMES = 900;
	private static final String OK = "ok";

	private static AirshipGame g;
	/** Step name -> OK or what went wrong; steps not reached are absent. */
	private static final Map<String, String> results = new HashMap<>();
	private static final List<String> errors = new ArrayList<>();
	private static String logText;

	/** One step of the script: true when done. */
	private interface Tick { boolean run(Input in) throws Exception; }

	private static final class Step {
		final String name;
		final Tick tick;
		Step(String name, Tick tick) { this.name = name; this.tick = tick; }
	}

	@BeforeClass public static void play() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		// A first start: no prefs.json, and old preferences (java.util.prefs) to migrate from a fresh place.
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userPrefs").getAbsolutePath());
		g = AirshipGame.setUp();
		Engine.run(new Driver(script()), "Airships", AirshipGame.startMode());
		logText = new String(Files.readAllBytes(AGame.getLogFile().toPath()), StandardCharsets.UTF_8);
	}

	private static List<Step> script() {
		List<Step> s = new ArrayList<>();
		s.add(new Step("boot", click("Start", () -> g.s instanceof MainMenu && ((MainMenu) g.s).afterBoot)));
		String[][] subs = { { "Conquest", "CONQUEST" }, { "Multiplayer", "MULTIPLAYER" }, { "Design and Fight", "DESIGN_AND_FIGHT" },
				{ "Replays", "REPLAY" }, { "Airship Academy", "AIRSHIP_ACADEMY" } };
		for (String[] sub : subs) {
			s.add(new Step(sub[1], click(sub[0], () -> inMenu(sub[1]))));
			s.add(new Step(sub[1], click("Back", () -> inMenu("MAIN"))));
		}
		s.add(new Step("SETTINGS_AND_INFO", click("Settings and Info", () -> inMenu("SETTINGS_AND_INFO"))));

		String[] noClock = new String[1], clock = new String[1];
		s.add(new Step("settings OK", corner(noClock)));
		s.add(new Step("settings OK", click("Settings", () -> g.s instanceof SettingsScreen)));
		s.add(new Step("settings OK", click("Show clock", () -> SimplePref.SHOW_CLOCK.get())));
		s.add(new Step("settings OK", click("OK", () -> inMenu("SETTINGS_AND_INFO"))));
		s.add(new Step("settings OK", corner(clock)));
		s.add(new Step("settings OK", check("settings OK", "the clock shows in the bottom right corner", () -> !clock[0].equals(noClock[0]))));
		s.add(new Step("settings OK", check("settings OK", "prefs.json and the next start have show_clock on",
				() -> prefsFile().contains("\"show_clock\": true") && new AirshipsPrefs().getBoolean("show_clock", false))));

		s.add(new Step("settings Cancel", click("Settings", () -> g.s instanceof SettingsScreen)));
		s.add(new Step("settings Cancel", click("Screen shake", () -> !SimplePref.SCREEN_SHAKE.get())));
		s.add(new Step("settings Cancel", click("Cancel", () -> inMenu("SETTINGS_AND_INFO"))));
		s.add(new Step("settings Cancel", check("settings Cancel", "screen shake is still on, in the game and in prefs.json",
				() -> SimplePref.SCREEN_SHAKE.get() && prefsFile().contains("\"screen_shake\": true"))));

		Object[][] screens = { { "Key Bindings", KeyConfigScreen.class }, { "Mods", ModsScreen.class }, { "Credits", CreditsScreen.class },
				{ "Save File Converter", GugUtilsScreen.class }, { "Animation Viewer", AnimationViewer.class } };
		for (Object[] sc : screens) {
			String label = (String) sc[0];
			s.add(new Step(label, click(label, () -> ((Class<?>) sc[1]).isInstance(g.s))));
			// The credits have no button: they scroll to the end and go back by themselves.
			s.add(new Step(label, click("Leave", () -> inMenu("SETTINGS_AND_INFO"))));
		}
		// The arms job: other arms, leave; the pref (and the next start) holds them, and the editor shows them again.
		CoatEditor[] ed = new CoatEditor[2];
		s.add(new Step("arms", click("Back", () -> inMenu("MAIN"))));
		s.add(new Step("arms", click("Coat of Arms", () -> g.s instanceof CoatEditor && (ed[0] = (CoatEditor) g.s) != null)));
		CoatOfArms[] before = new CoatOfArms[1];
		s.add(new Step("arms", in -> (before[0] = ed[0].coa.copy()) != null));
		s.add(new Step("arms", click("Random", () -> !ed[0].coa.equals(before[0]))));
		s.add(new Step("arms", click("Leave", () -> inMenu("MAIN"))));
		s.add(new Step("arms", check("arms", "the pref read at the next start holds the arms left",
				() -> new CoatOfArms(new org.json.JSONObject(new AirshipsPrefs().get("strategicCoatOfArms", ""))).equals(ed[0].coa))));
		s.add(new Step("arms", click("Coat of Arms", () -> g.s instanceof CoatEditor && (ed[1] = (CoatEditor) g.s) != ed[0])));
		s.add(new Step("arms", check("arms", "the editor shows them again", () -> ed[1].coa.equals(ed[0].coa))));
		s.add(new Step("arms", click("Leave", () -> inMenu("MAIN"))));
		// The single combat job: two saved designs (the default ones a new player gets) placed left and right, AI on both
		// sides, run to its end: one side wins; the combat saved as JSON; leaving saves the recording.
		UniScreen[] sc = new UniScreen[1];
		s.add(new Step("single combat", click("Back", () -> inMenu("MAIN"))));
		s.add(new Step("single combat", click("Design and Fight", () -> inMenu("DESIGN_AND_FIGHT"))));
		s.add(new Step("single combat", click("Single Combat", () -> g.s instanceof UniScreen && (sc[0] = (UniScreen) g.s).intent instanceof SingleCombatSetupIntent)));
		for (int side = 0; side < 2; side++) {
			final int sd = side;
			s.add(new Step("single combat", click("Add airship", () -> g.s instanceof FileScreen)));
			// Left the first design (Gunship), right the Marauder, whose boarders decide the fight either way.
			s.add(new Step("single combat", in -> sd == 0 || GameScript.select((FileScreen) g.s, "Marauder")));
			s.add(new Step("single combat", click("Add", () -> g.s == sc[0] && sc[0].tool instanceof PlaceShipTool)));
			s.add(new Step("single combat", in -> {
				UniScreen us = sc[0];
				// The ground is generated anew each time: the first place free of rocks, close to the middle.
				for (int x = 350; x < 2400 && us.combat.sides.get(sd).ships.isEmpty(); x += 150) {
					us.tool.click(in, new Pt((int) us.worldToScreenX(sd == 0 ? -x - 100 : x), (int) us.worldToScreenY(300)), in.mode(), us);
				}
				us.tool.rightClick(in, new Pt(0, 0), in.mode(), us);
				return us.combat.sides.get(sd).ships.size() == 1 && us.tool == UniScreen.NAVIGATE;
			}));
		}
		s.add(new Step("single combat", click("Start", () -> sc[0].intent instanceof SingleCombatIntent)));
		s.add(new Step("single combat", click("AI control", () -> sc[0].mySide.usingAI)));
		s.add(new Step("single combat", in -> {
			sc[0].combat.speed = CombatSpeed.VERY_FAST;
			return sc[0].combat.isFinished();
		}));
		s.add(new Step("single combat", check("single combat", "one side won",
				() -> sc[0].combat.won(sc[0].combat.sides.get(0)) != sc[0].combat.won(sc[0].combat.sides.get(1)))));
		s.add(new Step("single combat", click("Save", () -> g.s instanceof FileScreen)));
		s.add(new Step("single combat", click("Save", () -> g.s == sc[0])));
		s.add(new Step("single combat", check("single combat", "the saved combat holds the ships of both sides (a captured one on its taker's side)", () -> {
			JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(AGame.getGameDirectory(), "combats").listFiles()[0].toPath()), StandardCharsets.UTF_8));
			int n = 0;
			for (int i = 0; i < 2; i++) {
				int saved = o.getJSONArray("sides").getJSONObject(i).getJSONArray("ships").length();
				if (saved != sc[0].combat.sides.get(i).ships.size()) { return false; }
				n += saved;
			}
			return n > 0;
		})));
		s.add(new Step("single combat", click("OK", () -> inMenu("DESIGN_AND_FIGHT"))));
		s.add(new Step("single combat", check("single combat", "leaving saved the recording",
				() -> new File(AGame.getGameDirectory(), "recordings").list().length == 1)));
		s.add(new Step("quit", click("Back", () -> inMenu("MAIN"))));
		s.add(new Step("quit", click("Quit", () -> g.exit)));
		return s;
	}

	/** Clicks the widget with this label (when drawn) until the condition holds. */
	private static Tick click(String label, BooleanSupplier until) {
		return in -> {
			if (until.getAsBoolean()) { return true; }
			for (Utils.Pair<Rect, Hook> p : g.hs == null ? new ArrayList<Utils.Pair<Rect, Hook>>() : new ArrayList<>(g.hs.list)) {
				if (p.b.toString().startsWith("Hook(" + label + ", ")) {
					p.b.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED);
					return until.getAsBoolean();
				}
			}
			return false;
		};
	}

	private interface Check { boolean holds() throws Exception; }

	/** A check that fails is recorded against the step, and the script goes on. */
	private static Tick check(String name, String what, Check c) {
		return in -> {
			if (!c.holds()) { results.put(name, "failed: " + what); }
			return true;
		};
	}

	/** The pixels of the bottom right corner, where the clock goes, as the next frame drew them; null until read. */
	private static String cornerPixels;
	private static boolean readCorner;

	/** Has the next frame's corner pixels read into into[0]. */
	private static Tick corner(String[] into) {
		return in -> {
			if (cornerPixels == null) {
				readCorner = true;
				return false;
			}
			into[0] = cornerPixels;
			cornerPixels = null;
			return true;
		};
	}

	private static boolean inMenu(String submenu) {
		if (!(g.s instanceof MainMenu)) { return false; }
		try {
			Field f = MainMenu.class.getDeclaredField("submenu");
			f.setAccessible(true);
			return f.get(g.s).toString().equals(submenu);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static String prefsFile() throws Exception {
		return new String(Files.readAllBytes(new File(AGame.getGameDirectory(), "prefs.json").toPath()), StandardCharsets.UTF_8);
	}

	/** Wraps the game: runs the script's current step before each input step of the game. */
	private static final class Driver implements Game {
		private final List<Step> steps;
		private int i, frames;

		Driver(List<Step> steps) { this.steps = steps; }

		@Override public void input(Input in, int ms) {
			if (g.error != null) {
				// The game warns, rightly, when the JVM has less than 1 GB; that is the machine, not a fault.
				boolean smallHeap = Runtime.getRuntime().maxMemory() < 1024L * 1024 * 1024;
				if (smallHeap && g.error.equals(Lang._t("low_memory_warning"))) {
					g.error = null;
				} else {
					errors.add((i < steps.size() ? steps.get(i).name : "after quit") + ": " + g.error);
					in.quit();
					return;
				}
			}
			if (i < steps.size()) {
				Step st = steps.get(i);
				try {
					if (st.tick.run(in)) {
						i++;
						frames = 0;
						if (i == steps.size() || !steps.get(i).name.equals(st.name)) { results.putIfAbsent(st.name, OK); }
					} else if (++frames > STEP_FRAMES) {
						fail(in, st, "no progress in " + STEP_FRAMES + " frames on " + g.s.getClass().getSimpleName() + ", widgets " + labels());
					}
				} catch (Throwable t) {
					fail(in, st, t.toString());
				}
			} else if (++frames > STEP_FRAMES) {
				results.put("quit", "the game did not end after Quit");
				in.quit();
				return;
			}
			// The credits scroll by the time that passes: 50 times faster here; a fight runs 8 times faster.
			g.input(in, g.s instanceof CreditsScreen ? ms * 50 : g.s instanceof UniScreen && ((UniScreen) g.s).intent instanceof CombatIntent ? ms * 8 : ms);
		}

		private void fail(Input in, Step st, String why) {
			results.put(st.name, "step " + i + ": " + why);
			i = steps.size();
			in.quit();
		}

		private String labels() {
			List<String> l = new ArrayList<>();
			for (Utils.Pair<Rect, Hook> p : g.hs.list) { l.add(p.b.toString()); }
			return l.toString();
		}

		@Override public void render(Frame f) {
			g.render(f);
			if (readCorner) {
				readCorner = false;
				org.newdawn.slick.Graphics gr = (org.newdawn.slick.Graphics) f.nativeRenderer();
				StringBuilder px = new StringBuilder();
				for (int x = f.mode().width - 40; x < f.mode().width; x++) {
					for (int y = f.mode().height - 24; y < f.mode().height; y++) {
						px.append(gr.getPixel(x, y));
					}
				}
				cornerPixels = px.toString();
			}
		}
	}

	private static void assertStep(String name) {
		assertEquals(name, OK, results.getOrDefault(name, "not reached; " + results + " " + errors));
	}

	@Test public void resolutionChooserStartsLoadingThatEndsInTheMainMenu() {
		assertStep("boot");
	}

	@Test public void everySubmenuOpens() {
		for (String s : new String[] { "CONQUEST", "MULTIPLAYER", "DESIGN_AND_FIGHT", "REPLAY", "AIRSHIP_ACADEMY", "SETTINGS_AND_INFO" }) {
			assertStep(s);
		}
	}

	@Test public void settingsOkStoresAPrefThatTheNextStartReads() {
		assertStep("settings OK");
	}

	@Test public void settingsCancelDropsTheChange() {
		assertStep("settings Cancel");
	}

	@Test public void settingsMenuScreensOpenAndComeBack() {
		for (String s : new String[] { "Key Bindings", "Mods", "Credits", "Save File Converter", "Animation Viewer" }) {
			assertStep(s);
		}
	}

	@Test public void armsLeftInTheEditorAreKeptAndShownAgain() {
		assertStep("arms");
	}

	@Test public void aSingleCombatBetweenTwoSavedDesignsEndsWithAWinnerAndIsSavedAndRecorded() {
		assertStep("single combat");
	}

	@Test public void quitEndsTheGame() {
		assertStep("quit");
	}

	@Test public void noErrorIsShownOrLogged() {
		assertEquals("errors shown", new ArrayList<String>(), errors);
		List<String> traces = new ArrayList<>();
		String header = null;
		for (String l : logText.split("\n")) {
			if (!l.startsWith("\tat ")) {
				header = l;
			} else if (l.startsWith("\tat com.braveno.airships.") && header != null) {
				traces.add(header + " " + l.trim());
				header = null;
			}
		}
		assertEquals("stack traces in the log", new ArrayList<String>(), traces);
	}
}
