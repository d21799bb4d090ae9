/*
 * File-open mission that loads a saved conquest game and hands its world and game data to the
 * lobby screen mls, which then becomes the current screen; cancelling also returns there.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import org.json.JSONObject;

public strictfp class ResumeConquestMission implements FileScreen.Mission {
	private final AirshipGame g;
	private final FileScreen.Backend backend;
	private final MetaLobbyScreen mls;
	
	public ResumeConquestMission(AirshipGame g, FileScreen.Backend backend, MetaLobbyScreen mls) {
		this.g = g;
		this.backend = backend;
		this.mls =  mls;
	}

	public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
	public String text() { return Lang._t("Open_save_"); }

	@Override
	public String fileSelectionText() {
		return Lang._t("Open");
	}

	@Override
	public String initialInput() {
		return "";
	}
	
	private void setup(JSONObject world, JSONObject gameData) {
		mls.prepareForResumingConquestGame(world, gameData);
		g.s = mls;
	}

	/**
	 * Each failed attempt prints the stack trace and tries again; after four failures (retry 0 to
	 * 3) the error is shown and the multiplayer menu opens. A save whose version is not in
	 * READABLE_VERSIONS goes to that menu without retrying, and a missing version counts as 0.
	 */
	public void fileSelected(String path) {
		int retry = 0;
		while (true) {
			try {
				Utils.Pair<JSONObject, InPipe> p = OpenGameMission.load(backend.getFile(FileScreen.splitPath(path)));
				int version = p.a.optInt("version", 0);
				if (!CampaignWorld.READABLE_VERSIONS.contains(version)) {
					g.showError(Lang._t("Save_out_of_date"));
					g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
					return;
				}
				// The game data comes from the packed JSON pipe, from the directory converted to
				// packed JSON, or, for any other pipe, from the world object itself.
				if (p.b instanceof PackedJSONInPipe) {
					setup(p.a, ((PackedJSONInPipe) p.b).o);
				} else if (p.b instanceof IODirectory) {
					setup(p.a, ((IODirectory) p.b).toPackedJSON());
				} else {
					setup(p.a, p.a);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				if (retry++ >= 3) {
					g.showError(Lang._t("Unable_to_load_game"));
					g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
					return;
				}
			}
		}
	}
	
	public void cancelled() {
		g.s = mls;
	}
}
