/*
 * A setup-screen button that adds a ship of one ShipType to the current combat. Clicking it swaps
 * the game screen for a FileScreen listing saved designs of that type. An AddMission receives the
 * user's choice and hands the result back to the UniScreen. A chosen file becomes a fresh,
 * repaired Airship held by a PlaceShipTool. A second click while that tool is active cancels
 * placement instead.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class AddConstructionButton extends UniScreen.Button {
	public final ShipType type;

	public AddConstructionButton(ShipType type) {
		this.type = type;
	}

	/**
	 * Shown only in single-combat, mission-editing and mission-setup screens while the navigate
	 * tool is active; during mission setup, immobile types such as buildings are hidden as well.
	 */
	@Override
	public boolean visible(UniScreen us) {
		if (us.intent instanceof MissionSetupIntent && !type.mobile) { return false; }
		return (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) && us.tool == UniScreen.NAVIGATE;
	}
	
	@Override
	public String text(UniScreen us) {
		// While a ship is being placed the same button acts as cancel, matching click().
		if (us.tool instanceof PlaceShipTool) {
			return Lang._t("Cancel");
		}
		return Lang._t("Add_" + type.name());
	}

	@Override
	public String hotkey(UniScreen us) {
		switch (type) {
			case AIRSHIP:
				return "I";
			case LANDSHIP:
				return "N";
			case BUILDING:
				return "B";
		}
		// Types without a case get no hotkey.
		return null;
	}
	
	@Override
	public void click(Input in, UniScreen us) {
		if (us.tool instanceof PlaceShipTool) {
			us.tool = UniScreen.NAVIGATE;
		} else {
			addShip(us);
		}
	}
	
	/**
	 * Highlights the button while either of the first two sides still has no ships, prompting the
	 * user to add some.
	 */
	@Override
	public boolean gold(UniScreen us) {
		if (!(us.intent instanceof SingleCombatSetupIntent) && !(us.intent instanceof EditMissionIntent) && !(us.intent instanceof MissionSetupIntent)) { return false; }
		return us.combat.sides.get(0).ships.isEmpty() || us.combat.sides.get(1).ships.isEmpty();
	}

	/**
	 * Outside mission setup, side stays null and sideIndex stays -1, and the helper widget uses
	 * side 0's arms; in mission setup everything follows the player's side.
	 */
	private void addShip(UniScreen us) {
		int sideIndexForSHWArms = 0;
		int sideIndex = -1;
		Combat.Side side = null;
		if (us.intent instanceof MissionSetupIntent) {
			sideIndex = ((MissionSetupIntent) us.intent).mission.playerSideIndex;
			sideIndexForSHWArms = sideIndex;
			side = us.combat.sides.get(sideIndex);
		}
		ShipHelperWidget shw = ShipHelperWidget.get(type, us.combat.sides.get(sideIndexForSHWArms).arms, Tech.getStandardBonuses(), null, 0, 0);
		ConstructionBackend cbe = ShipEditorUtils.shipsList(type, shw);
		// Immobile types are passed as flipped, so buildings are placed facing the other way.
		FileScreen fs = new FileScreen(cbe, new AddMission(us.g, us, !type.mobile, side, sideIndex, type, cbe), shw, new PriceInlineInfo(shw, null), type.name());
		// Mission setup limits the list to designs the remaining budget can pay for; other modes
		// only require that a design be buildable.
		if (us.intent instanceof MissionSetupIntent) {
			fs.enabledFilter = new AffordableFilter(((MissionSetupIntent) us.intent).getBudgetLeft(us), shw, null);
		} else {
			fs.enabledFilter = new BuildableFilter(shw);
		}
		us.g.s = fs;
	}
	
	/**
	 * FileScreen callback that turns a selected design file into a PlaceShipTool on the
	 * originating UniScreen, or simply returns there on cancel.
	 */
	public static strictfp class AddMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		private final boolean flipped;
		private final Combat.Side side;
		private final int sideIndex;
		private final ShipType type;
		private final ConstructionBackend backend;

		public AddMission(AirshipGame g, UniScreen us, boolean flipped, Combat.Side side, int sideIndex, ShipType type, ConstructionBackend backend) {
			this.g = g;
			this.us = us;
			this.flipped = flipped;
			this.side = side;
			this.sideIndex = sideIndex;
			this.type = type;
			this.backend = backend;
		}
		
		@Override
		public FileScreen.Mode mode() {
			return FileScreen.Mode.OPEN;
		}
	
		@Override
		public String text() {
			return Lang._t("Add_" + type.name() + "_to_fleet_");
		}
	
		@Override
		public String fileSelectionText() {
			return Lang._t("Add");
		}
	
		@Override
		public String initialInput() {
			return "";
		}
	
		@Override
		public void fileSelected(String path) {
			// Restores the UniScreen first, so any error below is shown over it rather than over
			// the file list.
			g.s = us;
			try {
				JSONObject ao = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
				Airship shipToPlace = new Airship(ao, true);
				shipToPlace.setFlipped(flipped, null);
				// Sets the flip target as well as the current flip, so the ship does not turn back
				// to its default facing.
				shipToPlace.flipTo = flipped;
				shipToPlace.setBaseBonuses(Tech.getStandardBonuses());
				shipToPlace.repair();
				// Rebuilds the ship from its own JSON so the placed instance starts from the
				// flipped, repaired, standard-bonus state.
				shipToPlace = new Airship(shipToPlace.toJSON(null));
				PlaceShipTool pst = new PlaceShipTool(shipToPlace, false, side, sideIndex);
				// multiPlace lets the user place several copies of this design with one tool.
				pst.multiPlace = true;
				us.tool = pst;
			} catch (Loadable.NotFoundException e) {
				g.showError(e.getMessage());
			} catch (Exception e) {
				g.reportError(Lang._t("Unable_to_load_" + type.name()), e, null, false);
			}
		}
	
		@Override
		public void cancelled() {
			g.s = us;
		}
	}
}
