/*
 * Button on the unified screen that saves the current combat as a JSON file under the "combats"
 * folder of the game directory. Clicking opens a FileScreen in save mode. Once a path is chosen,
 * the combat, any setup details and the list of enabled mods are written. The screen then returns
 * to us, whether saving succeeded, failed or was cancelled.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.File;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SaveCombatButton extends UniScreen.Button {

	@Override
	public boolean visible(final UniScreen us) {
		// Shown only when a combat exists, the game is not a demo, and the intent is none of the
		// playback, editing, mission, challenge or multiplayer types listed.
		return
			us.combat != null &&
			!AGame.isDemo() &&
			!(us.intent instanceof PlaybackIntent) &&
			!(us.intent instanceof EditMissionIntent) &&
			!(us.intent instanceof MissionCombatIntent) &&
			!(us.intent instanceof MultiplayerCombatIntent) &&
			!(us.intent instanceof MultiplayerSetupIntent) &&
			!(us.intent instanceof ChallengeCombatIntent) &&
			!(us.intent instanceof MultiplayerCampaignCombatIntent) &&
			!(us.intent instanceof MultiplayerCampaignCombatSetupIntent);
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Save");
	}

	@Override
	public void click(Input in, final UniScreen us) {
		final JSONFileBackend jfb = new JSONFileBackend(new File(AGame.getGameDirectory(), "combats"));
		us.g.s = new FileScreen(jfb, new FileScreen.Mission() {
			public FileScreen.Mode mode() { return FileScreen.Mode.SAVE; }
			public String text() { return Lang._t("Save_combat"); }

			@Override
			public String initialInput() {
				// The default file name is built from the first two sides: "Ships" for an empty
				// side, one name, two names joined by " + ", or the first name plus " etc." for
				// three or more, e.g. "Alpha + Beta vs Gamma etc.".
				String side0 = "Ships";
				if (us.combat.sides.get(0).ships.size() == 1) {
					side0 = us.combat.sides.get(0).ships.get(0).getName();
				} else if (us.combat.sides.get(0).ships.size() == 2) {
					side0 = us.combat.sides.get(0).ships.get(0).getName() + " + " + us.combat.sides.get(0).ships.get(1).getName();
				} else if (us.combat.sides.get(0).ships.size() > 0) {
					side0 = us.combat.sides.get(0).ships.get(0).getName() + " etc.";
				}

				String side1 = "Ships";
				if (us.combat.sides.get(1).ships.size() == 1) {
					side1 = us.combat.sides.get(1).ships.get(0).getName();
				} else if (us.combat.sides.get(1).ships.size() == 2) {
					side1 = us.combat.sides.get(1).ships.get(0).getName() + " + " + us.combat.sides.get(1).ships.get(1).getName();
				} else if (us.combat.sides.get(1).ships.size() > 0) {
					side1 = us.combat.sides.get(1).ships.get(0).getName() + " etc.";
				}
				
				return side0 + " vs " + side1;
			}

			@Override
			public String fileSelectionText() {
				return Lang._t("Save");
			}

			public void fileSelected(String path) {
				File f = jfb.getFile(FileScreen.splitPath(path));
				// Parent folders are created first so that a path in a new subfolder can be
				// written.
				f.getParentFile().mkdirs();
				try {
					JSONObject combatJSON = us.combat.toJSON();
					// A combat still in single-combat setup is marked as such, along with the name
					// of its AI quality.
					if (us.intent instanceof SingleCombatSetupIntent) {
						combatJSON.put("_setup_inSetup", true);
						combatJSON.put("_setup_aiQuality", ((SingleCombatSetupIntent) us.intent).ai.name());
					}
					JSONArray mods = new JSONArray();
					for (Mod m : Mod.getEnabledMods()) {
						mods.put(new JSONObject().put("id", m.id).put("name", m.getName()));
					}
					combatJSON.put("mods", mods);
					// Written as UTF-8 with four-space indentation.
					FileUtils.writeStringToFile(f, combatJSON.toString(4), "UTF-8");
				} catch (Exception e) {
					// On failure, free space is queried with a 3000 ms timeout; below 10240 KB the
					// disk-space message is shown, and if the query itself fails (space stays -1)
					// the generic message is used.
					long space = -1;
					try {
						space = FileSystemUtils.freeSpaceKb(f.getAbsolutePath(), 3000);
					} catch (Exception ex) {}
					if (space != -1 && space < 10240) {
						us.g.showError(Lang._t("Insufficient_space_on_disk"));
					} else {
						us.g.showError(Lang._t("Unable_to_save_combat"));
					}
				}
				us.g.s = us;
			}
			public void cancelled() {
				us.g.s = us;
			}
		}, null, new FileScreen.NoInfo(jfb), "combats");
	}
}
