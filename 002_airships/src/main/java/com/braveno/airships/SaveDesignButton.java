/*
 * Offers a save button, with hotkey "V", on single-ship screens other than challenge ship editing.
 * Clicking it opens a save-mode file screen for the current ship's type. SaveShipMission receives
 * the chosen path, renames the ship after the file and writes its JSON as UTF-8 with four-space
 * indentation. It restores the screen it came from whether the save succeeds, fails or is
 * cancelled.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

public strictfp class SaveDesignButton extends UniScreen.Button {
	@Override
	public boolean visible(UniScreen us) {
		return us.intent instanceof SingleShipIntent && !(us.intent instanceof ChallengeEditShipIntent);
	}
	
	@Override
	public String text(UniScreen us) {
		return Lang._t("Save_design");
	}
	
	@Override
	public void click(Input in, final UniScreen us) {
		// The file listing backend and the preview widget are both built from the intent's ship
		// type, and the backend is also handed the widget.
		ShipHelperWidget shw = ShipHelperWidget.get(((SingleShipIntent) us.intent).type(us), us.g.getBestCOA(), Tech.getStandardBonuses(), null, 0);
		ConstructionBackend cbe = ShipEditorUtils.shipsList(((SingleShipIntent) us.intent).type(us), shw);
		us.g.s = new FileScreen(
			cbe,
			new SaveShipMission(us.g, us, cbe),
			shw,
			new PriceInlineInfo(shw, null),
			((SingleShipIntent) us.intent).type(us).name());
	}

	@Override
	public String hotkey(UniScreen us) {
		return "V";
	}
	
	private static strictfp class SaveShipMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		private final ConstructionBackend backend;

		public SaveShipMission(AirshipGame g, UniScreen us, ConstructionBackend backend) {
			this.g = g;
			this.us = us;
			this.backend = backend;
		}
				
		public FileScreen.Mode mode() {
			return FileScreen.Mode.SAVE;
		}

		public String text() {
			return Lang._t("Save_");
		}
		
		public String fileSelectionText() {
			return Lang._t("Save");
		}
		
		public String initialInput() {
			return AGame.makeFileSafe(ship().getName());
		}

		private Airship ship() {
			return ((SingleShipIntent) us.intent).getShip(us);
		}
		
		public void fileSelected(String path) {
			// Switching back before the try means the previous screen is restored even when the
			// write throws.
			g.s = us;
			try {
				// The ship is renamed from the chosen path before serialising, so the JSON holds
				// the new name.
				ship().setName(FileScreen.getDefaultDisplayName(path, backend));
				FileUtils.write(backend.getFile(FileScreen.splitPath(path)), ship().toJSON(null).toString(4), "UTF-8");
				((SingleShipIntent) us.intent).justSaved(us);
				Analytics.shipSave(ship().type);
			} catch (Exception e) {
				long space = -1;
				try {
					// Free space is only probed after a failure, with a 3000 ms timeout; any probe
					// error leaves space at -1.
					space = FileSystemUtils.freeSpaceKb(backend.getFile(FileScreen.splitPath(path)).getAbsolutePath(), 3000);
				} catch (Exception e0) {}
				// Under 10 * 1024 KB the failure is put down to disk space: 8000 KB shows the
				// space message, while -1 or 50000 KB reports the caught exception.
				if (space != -1 && space < 10 * 1024) {
					g.showError(Lang._t("Insufficient_space_on_disk"));
				} else {
					g.reportError(Lang._t("Unable_to_save_ship_or_building"), e, null, false);
				}
			}
		}

		public void cancelled() {
			g.s = us;
		}
	}
}
