package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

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
 * The ship designer in a window, from the main menu: an airship built with the editor's own tools, a module found
 * with the palette's search, saved under its own name with Save design's key V, the editor left and opened again
 * with Open design; and the editor's refusals on the way. A save that ends while the design list's loader reads the
 * file still gets its reload.
 */
public class EditorTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static AirshipGame g;
	private static GameScript script;
	private static String built, opened, savedFile;
	private static ArrayList<String> emptyErrors, unfinishedErrors, finishedErrors;
	private static boolean overlapPlaced, outsideArmoured, changedByRefusals;
	private static ModuleType searchPick;

	@BeforeClass public static void play() throws Exception {
		script = new GameScript(tmp, 2000, false);
		g = script.g;
		script.steps.add(script.click("Start", () -> g.s instanceof MainMenu));
		script.steps.add(script.click("Design and Fight", () -> script.hook("Design airship") != null));
		script.steps.add(script.click("Design airship", () -> g.s instanceof UniScreen));
		script.steps.add(in -> {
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
		// ENTER opens the palette's search, "coal" is typed, ENTER picks the first module found.
		script.steps.add(in -> GameScript.key(in, org.newdawn.slick.Input.KEY_RETURN, '\r'));
		script.steps.add(in -> GameScript.key(in, 0, 'c') && GameScript.key(in, 0, 'o') && GameScript.key(in, 0, 'a') && GameScript.key(in, 0, 'l'));
		script.steps.add(in -> GameScript.key(in, org.newdawn.slick.Input.KEY_RETURN, '\r'));
		script.steps.add(in -> {
			searchPick = ((UniScreen) g.s).panel(EditPalettePanel.class).modSel((UniScreen) g.s);
			return true;
		});
		// V (Save design) opens the Save dialog; its letter is used up and does not reach the name.
		script.steps.add(in -> GameScript.key(in, org.newdawn.slick.Input.KEY_V, 'v'));
		script.steps.add(in -> g.s instanceof FileScreen);
		script.steps.add(script.click("Save", () -> g.s instanceof UniScreen));
		script.steps.add(script.click("Leave", () -> g.s instanceof MainMenu));
		script.steps.add(script.click("Design airship", () -> g.s instanceof UniScreen));
		script.steps.add(script.click("Open design", () -> g.s instanceof FileScreen));
		script.steps.add(in -> {
			((FileScreen) g.s).mission.fileSelected(savedFile);
			opened = parts(((UniScreen) g.s).standaloneEditShip);
			return true;
		});
		script.steps.add(script.click("Leave", () -> g.s instanceof MainMenu));
		script.steps.add(in -> { in.quit(); return false; });
		script.run();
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

	@Test public void aDesignBuiltWithTheToolsIsSavedAndOpensAgainUnchanged() throws Exception {
		assertNull(script.failure);
		assertTrue(built, built.contains("PROPELLER") && built.contains("STONE_WALL"));
		assertEquals(built, opened);
		JSONObject file = new JSONObject(FileUtils.readFileToString(new File(new File(AGame.getGameDirectory(), "ships"), savedFile), "UTF-8"));
		assertEquals(8, file.getJSONArray("modules").length());
		assertEquals("[" + Lang._t("error_no_modules") + "]", emptyErrors.toString());
		assertTrue(unfinishedErrors.toString(), unfinishedErrors.contains(Lang._t("error_no_propulsion")));
		assertEquals("[]", finishedErrors.toString());
	}

	@Test public void aModuleNameTypedIntoThePaletteSearchPicksThatModule() {
		assertNull(script.failure);
		assertEquals(ModuleType.ofName("COAL_STORE"), searchPick);
	}

	@Test public void theEditorRefusesAModuleOnAnotherAndArmourOffTheShip() {
		assertNull(script.failure);
		assertFalse(overlapPlaced);
		assertFalse(outsideArmoured);
		assertFalse(changedByRefusals);
	}

	/** The loader reads the file while it is still empty, and the save's clearCacheFor comes before that load ends. */
	@Test public void aDesignSavedWhileTheLoaderReadsItIsLoadedAgain() throws Exception {
		assertNull(script.failure);
		ShipHelperWidget.clearAllCaches();
		final ShipHelperWidget shw = ShipHelperWidget.get(ShipType.AIRSHIP, g.getBestCOA(), Tech.getStandardBonuses(), null, 0, 0);
		final List<String> path = FileScreen.splitPath(savedFile);
		final File stillEmpty = tmp.newFile();
		new ConstructionBackend(ShipType.AIRSHIP, shw) {
			private boolean saving = true;
			@Override public File getFile(List<String> p) {
				if (saving && p.equals(path)) {
					saving = false;
					shw.clearCacheFor(path);
					return stillEmpty;
				}
				return super.getFile(p);
			}
		};
		shw.clearCacheFor(path);
		for (int i = 0; i < 200 && (shw.getInfo(savedFile) == null || !shw.getInfo(savedFile).loadable); i++) {
			synchronized (shw) { shw.notifyAll(); }
			Thread.sleep(50);
		}
		assertTrue(shw.getInfo(savedFile).loadable);
	}
}
