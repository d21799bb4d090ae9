/*
 * Adds a ship editor button, hidden during challenge editing, that opens a file browser to load a
 * saved design into the current session. With no player empire, designs are priced with the game's
 * best COA, standard bonuses, zero money and zero shipyard level, and filtered only by whether
 * they can be loaded. With an empire, they are priced with its arms, bonuses, money and the city's
 * shipyard level, and filtered by affordability. The nested mission then parses the chosen file
 * and swaps it in as the edited ship.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class OpenDesignButton extends UniScreen.Button {
	@Override public boolean visible(final UniScreen us) {
		return (us.intent instanceof EditShipIntent) && !(us.intent instanceof ChallengeEditShipIntent);
	}
	
	@Override public String text(UniScreen us) { return Lang._t("Open_design"); }
	
	@Override public void click(Input in, UniScreen us) {
		final EditShipIntent esi = ((EditShipIntent) us.intent);
		Empire e = esi.getPlayerEmpire();
		if (e == null) {
			ShipHelperWidget shw = ShipHelperWidget.get(
					esi.type(us),
					us.g.getBestCOA(),
					Tech.getStandardBonuses(),
					esi.getIgnoredOriginalShip(us),
					0,
					0);
			ConstructionBackend cbe = ShipEditorUtils.shipsList(
					esi.type(us),
					shw);
			FileScreen fs = new FileScreen(
					cbe,
					new OpenShipMission(us.g, us, cbe),
					shw,
					new PriceInlineInfo(shw, esi.getIgnoredOriginalShip(us)),
					esi.type(us).name()
			);
			us.g.s = fs;
			fs.enabledFilter = new LoadableFilter(shw);
		} else {
			ShipHelperWidget shw = ShipHelperWidget.get(
					esi.type(us),
					e.arms,
					e.bonuses(),
					esi.getIgnoredOriginalShip(us),
					e.getMoney(),
					us.city == null ? 0 : us.city.shipyardLevel);
			ConstructionBackend cbe = ShipEditorUtils.shipsList(esi.type(us), shw);
			FileScreen fs = new FileScreen(
					cbe,
					new OpenShipMission(us.g, us, cbe),
					shw,
					new PriceInlineInfo(shw, esi.getIgnoredOriginalShip(us)),
					esi.type(us).name()
			);
			fs.enabledFilter = new AffordableFilter(
					e.getMoney(), shw, esi.getIgnoredOriginalShip(us));
			// Entries rejected by the affordability filter can still be selected.
			fs.allowOpeningDisabledItems = true;
			us.g.s = fs;
		}
	}
	
	@Override public String hotkey(UniScreen us) { return "O"; }
	
	private static strictfp class OpenShipMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		private final ConstructionBackend backend;
		public OpenShipMission(AirshipGame g, UniScreen us, ConstructionBackend backend) {
			this.g = g; this.us = us; this.backend = backend;
		}
		@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
		@Override public String text() { return Lang._t("Open_"); }
		@Override public String fileSelectionText() { return Lang._t("Open"); }
		@Override public String initialInput() { return ""; }
		@Override public void fileSelected(String path) {
			// The editor is restored before parsing, so any failure below leaves the user in the
			// editor with an error dialog.
			g.s = us;
			EditShipIntent esi = ((EditShipIntent) us.intent);
			try {
				Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(
						backend.getFile(FileScreen.splitPath(path)), "UTF-8")), true);
				// Bonuses come from the player empire when there is one, otherwise from the
				// standard set, which matches the bonuses the browser used for pricing.
				BonusSet bonuses = Tech.getStandardBonuses();
				if (esi.getPlayerEmpire() != null) {
					bonuses = esi.getPlayerEmpire().bonuses();
				}
				ship.setBaseBonuses(bonuses);
				ship.repair();
				Airship prevShip = esi.getShip(us);
				// Only X is carried over from the previous ship. A ground type gets its Y from
				// PlaceShipTool's placement at that X. An air type keeps the old Y but is clamped
				// so Y is never below 512 minus its service ceiling; for example, a ceiling of 300
				// and an old Y of 100 gives 212.
				ship.setX(prevShip.getX());
				if (ship.type.onGround) {
					ship.setY(PlaceShipTool.getPlacement(
							ship, ship.getX(), ship.getY(), ship.flipped, us, false).y);
				} else {
					ship.setY(prevShip.getY());
					if (ship.getY() < 512 - ship.serviceCeiling()) {
						ship.setY(512 - ship.serviceCeiling());
					}
				}
				ship.resetTentacles();
				esi.setShip(us, ship);
				esi.centerShip(us);
				esi.justSaved = true;
			} catch (Loadable.NotFoundException e) {
				g.showError(e.getMessage());
			} catch (Exception e) {
				g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, null, false);
			}
		}
		@Override public void cancelled() { g.s = us; }
	}
}
