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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The ship designer in a window, from the main menu: an airship built with the editor's own tools, saved with Save
 * design, the editor left and opened again with Open design; and the editor's refusals on the way.
 */
public class EditorTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static AirshipGame g;
	private static final List<Tick> steps = new ArrayList<>();
	private static String failure;
	private static String built, opened, savedFile;
	private static ArrayList<String> emptyErrors, unfinishedErrors, finishedErrors;
	private static boolean overlapPlaced, outsideArmoured, changedByRefusals;

	private interface Tick { boolean run(Input in) throws Exception; }

	@BeforeClass public static void play() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userPrefs").getAbsolutePath());
		g = AirshipGame.setUp();
		steps.add(click("Start", () -> g.s instanceof MainMenu));
		steps.add(click("Design and Fight", () -> hook("Design airship") != null));
		steps.add(click("Design airship", () -> g.s instanceof UniScreen));
		steps.add(in -> {
			UniScreen us = (UniScreen) g.s;
			Airship s = us.standaloneEditShip;
			emptyErrors = ShipEditorUtils.shipErrors(s, false, false, 0, null, null, us);
			place(in, us, "SUSPENDIUM_CHAMBER", 80, 0);
			place(in, us, "BRIDGE", 80, 32);
			place(in, us, "QUARTERS", 112, 0);
			place(in, us, "QUARTERS", 112, 32);
			place(in, us, "CANNON", 144, 0);
			place(in, us, "AMMO", 112, 16);
			place(in, us, "COAL_STORE", 128, 16);
			unfinishedErrors = ShipEditorUtils.shipErrors(s, false, false, 0, null, null, us);
			place(in, us, "PROPELLER", 64, 0);
			us.tool = new PlaceArmourTool(ArmourType.ofName("STONE_WALL"));
			us.tool.click(in, screen(us, 84, 4), in.mode(), us);
			String before = parts(s);
			overlapPlaced = place(in, us, "QUARTERS", 84, 20);
			us.tool = new PlaceArmourTool(ArmourType.ofName("LT_WOOD"));
			outsideArmoured = us.tool.click(in, screen(us, 84, 100), in.mode(), us);
			changedByRefusals = !parts(s).equals(before);
			finishedErrors = ShipEditorUtils.shipErrors(s, false, false, 0, null, null, us);
			built = parts(s);
			savedFile = AGame.makeFileSafe(s.getName()) + ".json";
			return true;
		});
		steps.add(click("Save design", () -> g.s instanceof FileScreen));
		steps.add(click("Save", () -> g.s instanceof UniScreen));
		steps.add(click("Leave", () -> g.s instanceof MainMenu));
		steps.add(click("Design airship", () -> g.s instanceof UniScreen));
		steps.add(click("Open design", () -> g.s instanceof FileScreen));
		steps.add(in -> {
			((FileScreen) g.s).mission.fileSelected(savedFile);
			opened = parts(((UniScreen) g.s).standaloneEditShip);
			return true;
		});
		steps.add(click("Leave", () -> g.s instanceof MainMenu));
		steps.add(in -> { in.quit(); return false; });
		Engine.run(new Driver(), "Airships", AirshipGame.startMode());
	}

	private static Pt screen(UniScreen us, double wx, double wy) {
		return new Pt(us.worldToScreenX(wx), us.worldToScreenY(wy));
	}

	/** Picks the module tool and clicks with it at the world point where the module's top left tile should go (4 in). */
	private static boolean place(Input in, UniScreen us, String type, double wx, double wy) {
		us.tool = new PlaceModuleTool(ModuleType.ofName(type));
		return us.tool.click(in, screen(us, wx + 4, wy + 4), in.mode(), us);
	}

	private static String parts(Airship s) {
		StringBuilder b = new StringBuilder();
		for (Module m : s.modules) { b.append(m.type.name).append(m.x).append(',').append(m.y).append(' '); }
		for (Tile t : s.tiles) { b.append(t.x).append(',').append(t.y).append(t.armour.type.name).append(t.armour.paint).append(' '); }
		return b.toString();
	}

	/** The hook of the widget with this label as last drawn, or null. */
	private static Hook hook(String label) {
		for (Utils.Pair<Rect, Hook> p : g.hs == null ? new ArrayList<Utils.Pair<Rect, Hook>>() : new ArrayList<>(g.hs.list)) {
			if (p.b.toString().startsWith("Hook(" + label + ", ")) { return p.b; }
		}
		return null;
	}

	/** Clicks the widget with this label (when drawn) until the condition holds. */
	private static Tick click(String label, java.util.function.BooleanSupplier until) {
		boolean[] clicked = { false };
		return in -> {
			if (clicked[0] && until.getAsBoolean()) { return true; }
			Hook h = hook(label);
			if (h != null) {
				h.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED);
				clicked[0] = true;
			}
			return false;
		};
	}

	/** Runs one step before each input step of the game, a few frames apart so that each screen is drawn. */
	private static final class Driver implements Game {
		private int i, frames;

		@Override public void input(Input in, int ms) {
			if (g.error != null && failure == null) { failure = "step " + i + ": " + g.error; }
			if (failure != null || ++frames > 2000) {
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
			g.input(in, ms);
		}

		@Override public void render(Frame f) {
			g.render(f);
		}
	}

	@Test public void aDesignBuiltWithTheToolsIsSavedAndOpensAgainUnchanged() throws Exception {
		assertNull(failure);
		assertTrue(built, built.contains("PROPELLER") && built.contains("STONE_WALL"));
		assertEquals(built, opened);
		JSONObject file = new JSONObject(FileUtils.readFileToString(new File(new File(AGame.getGameDirectory(), "ships"), savedFile), "UTF-8"));
		assertEquals(8, file.getJSONArray("modules").length());
		assertEquals("[" + Lang._t("error_no_modules") + "]", emptyErrors.toString());
		assertTrue(unfinishedErrors.toString(), unfinishedErrors.contains(Lang._t("error_no_propulsion")));
		assertEquals("[]", finishedErrors.toString());
	}

	@Test public void theEditorRefusesAModuleOnAnotherAndArmourOffTheShip() {
		assertNull(failure);
		assertFalse(overlapPlaced);
		assertFalse(outsideArmoured);
		assertFalse(changedByRefusals);
	}
}
