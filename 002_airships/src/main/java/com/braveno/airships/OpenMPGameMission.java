/*
 * Opens a campaign save as the base of a hosted multiplayer game, using OpenGameMission.load and
 * the same version check, then shows a HostOrJoinStrategicScreen in host mode. Failures and
 * cancelling return to the multiplayer menu.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import org.json.JSONObject;

public strictfp class OpenMPGameMission implements FileScreen.Mission {
	private final AirshipGame g;
	private final FileScreen.Backend backend;
	
	public OpenMPGameMission(AirshipGame g, FileScreen.Backend backend) {
		this.g = g;
		this.backend = backend;
	}
	
	@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }

	@Override public String text() { return Lang._t("Open_save_"); }

	@Override public String fileSelectionText() { return Lang._t("Open"); }

	@Override public String initialInput() { return ""; }
	
	private void setup(JSONObject world, JSONObject gameData) {
		g.s = new HostOrJoinStrategicScreen(true, g, world, gameData);
	}

	@Override public void fileSelected(final String path) {
		int retry = 0;
		while (true) {
			try {
				Utils.Pair<JSONObject, InPipe> p = OpenGameMission.load(backend.getFile(FileScreen.splitPath(path)));
				int version = p.a.optInt("version", 0);
				if (!CampaignWorld.READABLE_VERSIONS.contains(version)) {
					g.showError(Lang._t("Save_out_of_date"));
					g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER); return;
				}
				// The host screen gets the save as one JSON object. A packed save passes its whole
				// packed object, a directory save is converted to packed JSON, and a plain save
				// passes the world object itself.
				if (p.b instanceof PackedJSONInPipe) {
					setup(p.a, ((PackedJSONInPipe) p.b).o);
				} else if (p.b instanceof IODirectory) {
    				setup(p.a, ((IODirectory) p.b).toPackedJSON());
				} else {
					setup(p.a, p.a);
				}
				return;
			} catch (Exception e) {
				// As in the single-player loader, the load is attempted four times before the
				// error is shown.
				if (retry++ < 3) { continue; }
				g.showError(Lang._t("Unable_to_load_game"));
				g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER); return;
			}
		}
	}

	@Override public void cancelled() {
		g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
	}
}
