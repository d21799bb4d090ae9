/*
 * Save-as mission for the strategic screen: writes the world to an IODirectory at the chosen path
 * and keeps that directory on the screen for later saves.
 */
package com.braveno.airships;

import java.io.File;

import org.json.JSONObject;

public strictfp class SaveGameMission implements FileScreen.Mission {
	private final AirshipGame g;
	private final StrategicScreen ss;
	private final FileScreen.Backend backend;
	
	public SaveGameMission(AirshipGame g, StrategicScreen ss, FileScreen.Backend backend) {
		this.g = g;
		this.ss = ss;
		this.backend = backend;
	}

	public FileScreen.Mode mode() { return FileScreen.Mode.SAVE; }
	public String text() { return Lang._t("Save_game_"); }

	@Override
	public String fileSelectionText() {
		return Lang._t("Save");
	}

	@Override
	public String initialInput() {
		// The default name is the player's name, or the translated "Spectator" when there is no
		// player, made file-safe.
		return AGame.makeFileSafe(ss.w.player == null ? Lang._t("Spectator") : ss.w.player.name);
	}

	public void fileSelected(String path) {
		// The screen is switched back before writing, so it returns to ss even if saving fails.
		g.s = ss;
		File f = backend.getFile(FileScreen.splitPath(path));
		f.getParentFile().mkdirs();
		try {
			System.err.println("save-as");
			IODirectory op = new IODirectory(f, ss.w.map.worldID);
			final JSONObject o = ss.w.toJSON(op);
			// The world JSON built above is registered under "world" without a version.
			op.registerWithoutVersion(new OutPipe.Writer() {
				public JSONObject write(String writeID) { return o; }
			}, "world");
			op.write();
			ss.saveIODir = op;
			ss.menu = false;
		} catch (Exception e) {
			g.reportError(Lang._t("Unable_to_save_game"), e, null, false);
		}
		// A garbage collection is requested after every attempt, whether it succeeded or not.
		Runtime.getRuntime().gc();
	}
	
	public void cancelled() {
		g.s = ss;
	}
}
