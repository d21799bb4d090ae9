/*
 * A button on the defences screen that lets the player pick a saved airship, landship or building
 * design and place it in the current city. Clicking builds a ShipHelperWidget from the owning
 * empire's arms, bonuses and money and the city's shipyard level, opens a FileScreen over the
 * design list, and makes it the game's current screen. The nested mission reads the chosen JSON
 * design, applies the empire's bonuses and repairs the ship, then hands it to a placement tool;
 * choosing a file or cancelling both return the game to the original screen.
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
	
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof DefencesIntent;
	}
	
	@Override public boolean enabled(UniScreen us) {
		// Towns may only build buildings, so airships and landships are disabled there; with no
		// city at all every type stays enabled.
		if (us.city != null && us.city.isTown && type != ShipType.BUILDING) { return false; }
		return true;
	}
	
	@Override public String text(UniScreen us) {
		return Lang._t("Build_" + type.name());
	}
	
	@Override public void click(Input in, UniScreen us) {
		buildFromTemplate(us, type);
	}
	
	@Override public String hotkey(UniScreen us) {
		switch (type) {
			case AIRSHIP: return "I";
			case LANDSHIP: return "N";
			case BUILDING: return "B";
		}
		// Reached only for a type outside the three cases, which then has no hotkey.
		return null;
	}
	
	/**
	 * Expects us.intent to be a DefencesIntent and us.city to be non-null; otherwise the
	 * shipyardLevel read or the cast further down throws.
	 */
	private void buildFromTemplate(UniScreen us, ShipType st) {
		Empire empire = us.wm.owner(us.city);
		ShipHelperWidget shw = ShipHelperWidget.get(
			st,
			empire.arms,
			empire.bonuses(),
			null,
			empire.getMoney(),
			us.city.shipyardLevel);
		ConstructionBackend cbe = ShipEditorUtils.shipsList(st, shw);
		FileScreen fs = new FileScreen(
			cbe,
			new OpenMission(us.g, us, st, empire, cbe),
			shw,
			new PriceInlineInfo(shw, null),
			type.name());
		// Entry enabling is judged against the money the empire has when the screen opens.
		fs.enabledFilter = new AffordableFilter(empire.getMoney(), shw, null);
		fs.backgroundTask = ((DefencesIntent) us.intent).ss;
		us.g.s = fs;
	}

	private static strictfp class OpenMission implements FileScreen.Mission {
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
		
		@Override
		public FileScreen.Mode mode() {
			return FileScreen.Mode.OPEN;
		}

		@Override
		public String text() {
			return Lang._t("Open_");
		}

		@Override
		public String fileSelectionText() {
			return Lang._t("Open");
		}

		@Override
		public String initialInput() {
			return "";
		}

		@Override
		public void fileSelected(String path) {
			// The caller screen is restored first, so an error dialog or the placement tool shows
			// over it rather than over the file list.
			g.s = us;
			try {
				JSONObject json = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
				Airship ship = new Airship(json, true);
				ship.setBaseBonuses(empire.bonuses());
				ship.repair();
				ship.updateOriginalDesign();
				us.tool = new PlaceShipTool(ship, false, null, 1, true);
			} catch (Loadable.NotFoundException e) {
				g.showError(e.getMessage());
			} catch (Exception e) {
				g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, path, false);
			}
		}

		@Override
		public void cancelled() {
			g.s = us;
		}
	}
}
