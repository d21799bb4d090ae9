/*
 * Button shown while placing defences that opens a file screen of saved designs for one ship type.
 * Picking a design loads it, applies the empire's bonuses, repairs it, and hands it to a placement
 * tool on the same screen; cancelling just returns there.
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
	
	@Override public boolean visible(UniScreen us) { return us.intent instanceof DefencesIntent; }
	
	/**
	 * Towns may only build buildings; other cities, or no city, allow every type.
	 */
	@Override public boolean enabled(UniScreen us) { return ((us.city == null) || !us.city.isTown || (type == ShipType.BUILDING)); }
	
	@Override public String text(UniScreen us) { return Lang._t("Build_" + type.name()); }
	
	@Override public void click(Input in, UniScreen us) {
		buildFromTemplate(us, type);
	}
	
	/**
	 * Types without a case get no hotkey.
	 */
	@Override public String hotkey(UniScreen us) {
		switch (type) {
			case AIRSHIP: return "I";
			case BUILDING: return "B";
			case LANDSHIP: return "N";
			default: return null;
		}
	}
	
	/**
	 * Collects the owning empire's arms, bonuses and money and the city's shipyard level into a
	 * helper, which lists the designs, prices them and, through the filter, disables those the
	 * empire cannot afford. The cast to DefencesIntent relies on visible() showing the button only
	 * under that intent.
	 */
	private void buildFromTemplate(UniScreen us, ShipType st) {
		Empire empire = us.wm.owner(us.city);
		ShipHelperWidget shw = ShipHelperWidget.get(st, empire.arms, empire.bonuses(), null, empire.getMoney(), us.city.shipyardLevel);
		ConstructionBackend cbe = ShipEditorUtils.shipsList(st, shw);
		FileScreen fs = new FileScreen(
			cbe,
			new OpenMission(us.g, us, st, empire, cbe),
			shw,
			new PriceInlineInfo(shw, null),
			type.name());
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

		@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }

		@Override public String text() { return Lang._t("Open_"); }

		@Override public String fileSelectionText() { return Lang._t("Open"); }

		@Override public String initialInput() { return ""; }

		/**
		 * The screen is restored before loading, so a failed load leaves the player back where
		 * they started; missing files show a plain error, other failures are reported with the
		 * path.
		 */
		@Override public void fileSelected(String path) {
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

		/**
		 * Cancelling only swaps the screen back; no tool is set.
		 */
		@Override public void cancelled() {
			g.s = us;
		}
	}
}
