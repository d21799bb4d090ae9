/*
 * Plays a new conquest in a window through GameScript. It opens the player's first city's
 * defences, designs a building with two modules through the module tool, builds it, and then
 * shift-selects the city's ships. All play happens once in @BeforeClass: steps record what they
 * see into static fields, and both tests only assert on those fields after the script has run.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A city's defences in a window, in a new conquest: a building designed there through its buttons, in view where it
 * stands as its modules are placed, and built goes into the city's construction, paid for, and shows there as under
 * construction.
 */
public class CityDefencesTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static GameScript script;
	private static City city;
	private static Airship designed;
	/**
	 * These fields are written by the script steps and read by the tests.
	 */
	private static int moneyBefore, moneyAfter, defencesBefore, defencesAfter, shiftSelected, shiftSelectedKept;
	private static boolean designerOnTheNewShip, buildingInView, constructionShown;

	@BeforeClass public static void play() throws Exception {
		script = new GameScript(tmp, 4000, false);
		final AirshipGame g = script.g;
		script.steps.add(script.click("Start", () -> g.s instanceof MainMenu));
		script.steps.add(script.click("Conquest", () -> script.hook("New Game") != null));
		script.steps.add(script.click("New Game", () -> g.s instanceof GameSetupScreen));
		script.steps.add(script.click("Small", () -> true));
		script.steps.add(script.click("Start game", () -> g.s instanceof StrategicScreen));
		script.steps.add(in -> {
			StrategicScreen ss = (StrategicScreen) g.s;
			city = ss.w.player.cities.get(0);
			// The city is set on the strategic screen directly, so the Defences click that follows
			// acts on it.
			ss.menuCity = city;
			return true;
		});
		script.steps.add(script.click("Defences", () -> g.s instanceof UniScreen && ((UniScreen) g.s).intent instanceof DefencesIntent));
		script.steps.add(in -> {
			moneyBefore = ((UniScreen) g.s).wm.owner(city).getMoney();
			defencesBefore = city.getDefences().size();
			return true;
		});
		script.steps.add(script.click(Lang._t("Design_BUILDING"), () -> ((UniScreen) g.s).intent instanceof DesignFromDefencesIntent));
		script.steps.add(in -> {
			UniScreen us = (UniScreen) g.s;
			// The player places modules once the designer has turned to the new building.
			if (((EditShipIntent) us.intent).pleaseZoomToShip) { return false; }
			designed = us.standaloneEditShip;
			// The designer counts as on the new building only if that ship is already among the
			// city's defences.
			designerOnTheNewShip = designed != null && city.getDefences().contains(designed);
			place(in, us, "BRIDGE", 0, 0);
			place(in, us, "QUARTERS", 0, 16);
			return true;
		});
		script.steps.add(in -> {
			UniScreen us = (UniScreen) g.s;
			double x = us.worldToScreenX(designed.getX()), y = us.worldToScreenY(designed.getY());
			// The building is in view when its bounding box, scaled by zoom from its top-left
			// screen point, fits within the display mode's width and height.
			buildingInView = x >= 0 && y >= 0 && x + designed.getBBWidth() * us.zoom <= in.mode().width && y + designed.getBBHeight() * us.zoom <= in.mode().height;
			return true;
		});
		script.steps.add(script.click("Build", () -> ((UniScreen) g.s).intent instanceof DefencesIntent));
		script.steps.add(in -> {
			moneyAfter = ((UniScreen) g.s).wm.owner(city).getMoney();
			defencesAfter = city.getDefences().size();
			// A Cancel hook on screen is taken as the sign that the construction is shown.
			constructionShown = script.hook("Cancel") != null;
			// The player shift-clicks the city's ships: in the defences the player has no combat side.
			UniScreen us = (UniScreen) g.s;
			// The primary selection is cleared, and then every defence and the garrison's active
			// ships are added to the multi-selection.
			us.selectedShip = null;
			us.selectedShips.addAll(city.getDefences());
			Fleet fl = us.wm.getGarrison(city);
			if (fl != null) { us.selectedShips.addAll(fl.actives); }
			shiftSelected = us.selectedShips.size();
			return true;
		});
		script.steps.add(in -> {
			// One step later, the size is read again to check that the selection was kept.
			shiftSelectedKept = ((UniScreen) g.s).selectedShips.size();
			in.quit();
			return false;
		});
		script.run();
	}

	/** Clicks with the module tool at the design's point x, y (4 in from a tile's top left). */
	private static void place(Input in, UniScreen us, String type, double x, double y) {
		us.tool = new PlaceModuleTool(ModuleType.ofName(type));
		// The 4 px offset puts the click inside the tile whose top left is x, y. At 16 px a tile,
		// QUARTERS at 0,16 lands one tile below the bridge.
		us.tool.click(in, new Pt(us.worldToScreenX(designed.getX() + x + 4), us.worldToScreenY(designed.getY() + y + 4)), in.mode(), us);
	}

	@Test public void aBuildingDesignedFromTheDefencesIsBuiltThereAndShownUnderConstruction() {
		assertNull(script.failure);
		assertTrue("the designer works on the new building, placed in the city", designerOnTheNewShip);
		assertTrue("the designer shows the building where it stands", buildingInView);
		assertEquals(1, city.constructing.size());
		Airship s = city.constructing.get(0).ship;
		assertEquals(ShipType.BUILDING, s.type);
		assertEquals(2, s.modules.size());
		// Building charges the owner exactly the building's cost, and the design itself is not
		// left among the defences.
		assertEquals(moneyBefore - s.getCost(), moneyAfter);
		assertEquals("the design itself leaves the city", defencesBefore, defencesAfter);
		assertTrue(constructionShown);
	}

	@Test public void shipsShiftSelectedInTheDefencesStaySelected() {
		assertNull(script.failure);
		assertTrue(shiftSelected > 1);
		assertEquals(shiftSelected, shiftSelectedKept);
	}
}
