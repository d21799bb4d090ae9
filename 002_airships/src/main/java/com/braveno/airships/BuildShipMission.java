/*
 * A file-open mission that lets the strategic screen pick a saved design and queue it for
 * building. On selection it switches back to the strategic screen, loads the JSON design, flips
 * and repairs the ship, and passes it to ss.build; cancelling just returns to the strategic
 * screen.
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
	
	@Override
	public FileScreen.Mode mode() {
		return FileScreen.Mode.OPEN;
	}

	@Override
	public String text() {
		return Lang._t("Select_ship_design_to_build");
	}

	@Override
	public String fileSelectionText() {
		return Lang._t("Build");
	}

	@Override
	public String initialInput() {
		return "";
	}

	@Override
	public void fileSelected(String path) {
		g.s = ss;
		try {
			JSONObject json = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
			Airship ship = new Airship(json, true);
			// The ship is flipped here, while the defences placement path leaves it facing as
			// loaded.
			ship.setFlipped(true, null);
			ship.repair();
			ss.build(ship);
		} catch (Loadable.NotFoundException e) {
			g.showError(e.getMessage());
		} catch (Exception e) {
			// Unlike the not-found case, other load failures are reported without the path.
			g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, null, false);
		}
	}

	@Override
	public void cancelled() {
		g.s = ss;
	}
}
