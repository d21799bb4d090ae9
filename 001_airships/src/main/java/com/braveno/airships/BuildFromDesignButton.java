/*
 * A defences-screen button that opens a file browser of saved designs of one ship type, filtered
 * by what the empire can afford. Picking a file loads the design, applies the empire's current
 * bonuses, repairs it and hands it to a placement tool. Cancelling, or any failure, returns to the
 * original screen.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class BuildFromDesignButton extends UniScreen.Button {
	public ShipType type;
	
	public BuildFromDesignButton(ShipType type) {
		this.type = type;
	}
	
	public boolean visible(UniScreen us) { return us.intent instanceof DefencesIntent; }
	public boolean enabled(UniScreen us) {
		// Towns may only place buildings.
		if (us.city != null && us.city.isTown && type != ShipType.BUILDING) { return false; }
		return true;
	}
	public String text(UniScreen us) { return Lang._t("Build_" + type.name()); }
	public void click(Input in, UniScreen us) { buildFromTemplate(us, type); }
	
	/**
	 * Types not listed get no hotkey.
	 */
	public String hotkey(UniScreen us) {
		switch (type) {
			case AIRSHIP: return "I";
			case BUILDING: return "B";
			case LANDSHIP: return "N";
		}
		return null;
	}
	
	private void buildFromTemplate(final UniScreen us, ShipType shipType) {
		Empire empire = us.wm.owner(us.city);
		// One helper, built from the empire's arms, bonuses, money and shipyard level, is shared
		// by the file list, the price info and the affordability filter.
		final ShipHelperWidget helper = ShipHelperWidget.get(shipType, empire.arms, empire.bonuses(), null, empire.money, us.city.shipyardLevel);
		ConstructionBackend backend = ShipEditorUtils.shipsList(shipType, helper);
		FileScreen fileScreen = 
			new FileScreen(
				backend,
				new OpenMission(us.g, us, shipType, empire, backend),
				helper,
				new PriceInlineInfo(helper, null),
				type.name());
		fileScreen.enabledFilter = new AffordableFilter(empire.money, helper, null);
		// The cast relies on the intent being a DefencesIntent, which is the same condition
		// visible checks.
		fileScreen.backgroundTask = ((DefencesIntent) us.intent).ss;
		us.g.s = fileScreen;
	}
	
	private static class OpenMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		private final ShipType type;
		private final Empire empire;
		private final ConstructionBackend backend;
	
		public OpenMission(AirshipGame g, UniScreen us, ShipType type, Empire empire, ConstructionBackend backend) {
			this.g = g;
			this.us = us;
			this.type = type;
			this.empire = empire;
			this.backend = backend;
		}
		public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }	
		public String text() { return Lang._t("Open_"); }
		public String fileSelectionText() { return Lang._t("Open"); }
		public String initialInput() { return ""; }
		/**
		 * The original screen is restored first, so it is back even when loading fails.
		 */
		public void fileSelected(String path) {
			g.s = us;
			try {
				Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8")));
				// Both bonus fields are set before repair() and updateOriginalDesign() run, so
				// those calls see the ship as the empire would build it now.
				ship.constructionBonuses = empire.bonuses();
				ship.currentBonuses = empire.bonuses();
				ship.repair();
				ship.updateOriginalDesign();
				us.tool = new PlaceShipTool(ship, false, null, 1, true);
			} catch (Loadable.NotFoundException e) {
				g.showError(e.getMessage());
			} catch (Exception e) {
				g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, path, false);
			}
		}
		public void cancelled() {
			g.s = us;
		}
	}
}
