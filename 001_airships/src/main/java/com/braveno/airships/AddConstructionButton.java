/*
 * Button that adds a ship, landship or building design to the fleet while setting up a single
 * combat, a mission edit or a mission. Clicking opens a FileScreen that lists designs of this
 * type, priced and filtered through a ShipHelperWidget. The AddMission callback then loads the
 * chosen file, prepares the ship and switches the UniScreen to a PlaceShipTool. AddMission is
 * shared with AddMultiplayerConstructionButton.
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

	@Override
	public boolean visible(UniScreen us) {
		// During mission setup, only mobile types can be added.
		if (us.intent instanceof MissionSetupIntent && !type.mobile) {
			return false;
		}
		return (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) && us.tool == UniScreen.NAVIGATE;
	}

	@Override
	public String text(UniScreen us) {
		if (us.tool instanceof PlaceShipTool) {
			return Lang._t("Cancel");
		}
		return Lang._t("Add_" + type.name());
	}

	@Override
	public String hotkey(UniScreen us) {
		switch (type) {
			case AIRSHIP: return "I";
			case LANDSHIP: return "N";
			case BUILDING: return "B";
			default: return null;
		}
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
	 * Highlights the button while side 0 or side 1 has no ships yet.
	 */
	@Override
	public boolean gold(UniScreen us) {
		if (!((us.intent instanceof SingleCombatSetupIntent) || (us.intent instanceof EditMissionIntent) || (us.intent instanceof MissionSetupIntent))) {
			return false;
		}
		return us.combat.sides.get(0).ships.isEmpty() || us.combat.sides.get(1).ships.isEmpty();
	}
	
	/**
	 * Outside mission setup, side stays null and sideIndex stays -1, and the widget uses side 0's
	 * arms. In mission setup, both the side and the arms come from the player's side.
	 */
	private void addShip(UniScreen us) {
		int sideIndex = -1;
		int sideIndexForSHWArms = 0;
		Combat.Side side = null;
		if (us.intent instanceof MissionSetupIntent) {
			sideIndex = ((MissionSetupIntent) us.intent).mission.playerSideIndex;
			sideIndexForSHWArms = sideIndex;
			side = us.combat.sides.get(sideIndex);
		}
		ShipHelperWidget shw = ShipHelperWidget.get(type, us.combat.sides.get(
				sideIndexForSHWArms).arms, Tech.getStandardBonuses(), null, 0, 0);
		ConstructionBackend cbe = ShipEditorUtils.shipsList(type, shw);
		FileScreen fs = new FileScreen(
				cbe,
				new AddMission(us.g, us, !type.mobile, side, sideIndex, type, cbe),
				shw,
				new PriceInlineInfo(shw, null),
				type.name());
		// Mission setup allows only designs that fit the remaining budget. Other setups allow any
		// buildable design.
		if (us.intent instanceof MissionSetupIntent) {
			fs.enabledFilter = new AffordableFilter(((MissionSetupIntent) us.intent).getBudgetLeft(us), shw, null);
		} else {
			fs.enabledFilter = new BuildableFilter(shw);
		}
		us.g.s = fs;
	}
	
	/**
	 * FileScreen callback that loads a design from JSON and hands it to a PlaceShipTool for
	 * placing.
	 */
	public static strictfp class AddMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		/**
		 * AddConstructionButton passes !type.mobile here, so immobile constructions are placed
		 * flipped.
		 */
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
			// Returns to the setup screen before loading, so both the placing tool and any error
			// dialog appear there.
			g.s = us;
			try {
				Airship shipToPlace = new Airship(new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8")));
				// Every added ship gets standard tech bonuses and is fully repaired before it is
				// serialised again.
				shipToPlace.setFlipped(flipped, null);
				shipToPlace.flipTo = flipped;
				shipToPlace.currentBonuses = Tech.getStandardBonuses();
				shipToPlace.constructionBonuses = Tech.getStandardBonuses();
				shipToPlace.repair();
				// Round-trip
				shipToPlace = new Airship(shipToPlace.toJSON(null));
				PlaceShipTool pst = new PlaceShipTool(shipToPlace, false, side, sideIndex);
				// multiPlace lets the same design be placed more than once.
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
