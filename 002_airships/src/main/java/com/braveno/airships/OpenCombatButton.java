/*
 * Debug-only button, shown in single-combat setup or play, that opens a file picker on the combats
 * folder. Picking a file loads it as a Combat and switches to a new screen with that combat paused
 * and its first side as the player's. Cancelling or a failed load returns to the current screen.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class OpenCombatButton extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		// Only available in debug mode.
		if (!AGame.isDebug()) { return false; }
		return (us.intent instanceof SingleCombatSetupIntent) || (us.intent instanceof SingleCombatIntent);
	}
	
	@Override public String text(UniScreen us) { return Lang._t("Open"); }
	
	@Override
	public void click(final Input in, final UniScreen us) {
		us.g.s = new FileScreen(new JSONFileBackend(new File(AGame.getGameDirectory(), "combats")),
			new FileScreen.Mission() {
				@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
				@Override public String text() { return Lang._t("Open_combat"); }
				@Override public String initialInput() { return ""; }
				@Override public String fileSelectionText() { return Lang._t("Open"); }
				
				@Override
				public void fileSelected(String name) {
					File f = new File(new File(AGame.getGameDirectory(), "combats"), name);
					// Creates the selected file's parent folder if needed before reading.
					f.getParentFile().mkdirs();
					try {
						// The whole UTF-8 file must parse as one JSON object.
						Combat c = new Combat(us.g, new JSONObject(FileUtils.readFileToString(f, "UTF-8")));
						SingleCombatIntent sci = new SingleCombatIntent();
						c.speed = CombatSpeed.STOP;
						UniScreen us2 = new UniScreen(us.g, sci);
						// The combat starts stopped and keeps its stored move targets, because
						// resetMoveTos is false.
						c.resetMoveTos = false;
						us2.combat = c;
						us2.mySide = c.sides.get(0);
						us.g.s = us2;
						ZoomToFitButton.zoomToFit(in, us2, 1.0);
					} catch (Exception e) {
						e.printStackTrace();
						us.g.showError(Lang._t("Unable_to_open_combat"));
						us.g.s = us;
					}
				}
				
				@Override public void cancelled() {
					us.g.s = us;
				}
		}, null, new FileScreen.InlineInfo() {
			@Override public int width() { return 0; }
			@Override public String info(String filename) { return ""; }
			@Override public String displayName(String filename) { return filename; }
		}, "combats");
	}
}
