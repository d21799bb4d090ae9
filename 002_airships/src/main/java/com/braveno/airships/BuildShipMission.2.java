/*
 * File-screen mission that loads the chosen design, flips it, repairs it and passes it to the
 * strategic screen's build. Both selection and cancel return to the strategic screen.
 */
package com.braveno.airships;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class BuildShipMission implements FileScreen.Mission {
	private final AirshipGame g;
	private final StrategicScreen ss;
	private final ShipType st;
	private final ConstructionBackend backend;
	
	public BuildShipMission(AirshipGame g, StrategicScreen ss, ShipType st, ConstructionBackend backend) {
		this.g = g;
		this.ss = ss;
		this.st = st;
		this.backend = backend;
	}

	@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }

	@Override public String text() { return Lang._t("Select_ship_design_to_build"); }

	@Override public String fileSelectionText() { return Lang._t("Build"); }

	@Override public String initialInput() { return ""; }

	@Override public void fileSelected(String path) {
		// Restored first, so load failures are shown over the strategic screen.
		g.s = ss;
		try {
			JSONObject json = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
			Airship ship = new Airship(json, true);
			// Unlike the defence placement path, no empire bonuses are applied before building.
			ship.setFlipped(true, null);
			ship.repair();
			ss.build(ship);
		} catch (Loadable.NotFoundException e) {
			g.showError(e.getMessage());
		} catch (Exception e) {
			// Reported with a null path, unlike the defence placement loader.
			g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, null, false);
		}
	}

	@Override public void cancelled() {
		g.s = ss;
	}
}
