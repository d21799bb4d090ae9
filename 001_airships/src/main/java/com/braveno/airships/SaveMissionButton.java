/*
 * A toolbar button that is shown only while a mission is being edited. Clicking it records whether
 * the mission currently reports no problem as the sequence's playable flag, then replaces the
 * current screen with a file screen in save mode. The file screen gets a helper widget that
 * previews the highlighted file's metadata, and a mission object that writes the sequence. Both
 * saving and cancelling go through returnToEditing, which rebuilds an editing screen and carries
 * forward whether the mission has been saved.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileSystemUtils;

public class SaveMissionButton extends UniScreen.Button {

	@Override
	public boolean visible(UniScreen us) {
		return us.intent instanceof EditMissionIntent;
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Save");
	}

	@Override
	public boolean enabled(UniScreen us) {
		return true;
	}

	@Override
	public void click(Input in, UniScreen us) {
		EditMissionIntent emi = (EditMissionIntent) us.intent;
		MissionSequence seq = emi.missionSequence;
		MissionSequence.Mission m = emi.mission;
		// This is computed when the button is clicked, before the file screen opens, so it
		// reflects the mission as it stood at that moment.
		seq.playableHeader = MissionEditorPanel.getProblem(seq, m) == null;
		// One backend instance is shared by the file screen, the save mission and the helper
		// widget, so all three resolve paths the same way.
		MissionBackend backend = new MissionBackend(us.g, true);
		us.g.s = new FileScreen(backend, new SaveMissionMission(us.g, seq, m, emi.justSaved, backend), new MissionHelperWidget(backend), new MissionInlineInfo(), "mission");
	}
	
	private static strictfp class MissionHelperWidget implements FileScreen.HelperWidget {
		/**
		 * Keys are joined paths. A missing file is stored as a null value, and containsKey still
		 * counts it as cached, so it is not checked again until the cache is cleared.
		 */
		private final HashMap<String, MissionSequence> cache = new HashMap<>();
		private final MissionBackend backend;
		private String selected;
		private MissionSequence selectedSeq;

		public MissionHelperWidget(MissionBackend backend) {
			this.backend = backend;
		}

		@Override
		public void setSelectedFile(List<String> path) {
			if (path == null) {
				selectedSeq = null;
				selected = null;
				return;
			}
			selected = FileScreen.joinPath(path);
			if (!cache.containsKey(selected)) {
				File f = backend.getFile(path);
				if (f != null && f.exists()) {
					MissionSequence seq = new MissionSequence(backend.isLocal(path), f);
					seq.loadMetadata();
					cache.put(selected, seq);
				} else {
					cache.put(selected, null);
				}
			}
			selectedSeq = cache.get(selected);
		}

		@Override
		public void clearCacheFor(List<String> path) {
			// The path argument is ignored and the whole cache is emptied, so every file is loaded
			// again the next time it is selected.
			cache.clear();
		}

		@Override
		public void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
			// Nothing to do.
		}

		@Override
		public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
			if (selected == null) { return; }
			// When no metadata could be loaded, the joined path is shown as the title instead.
			String name = selectedSeq != null && selectedSeq.loaded ? selectedSeq.getName() : selected;
			d.text(MyDraw.TITLE_C + name, AGame.BIGGER_FOUNT, x, y, w);
			// The title's measured height places the description just below it.
			int titleH = (int) d.textSize(name, AGame.BIGGER_FOUNT, x, y, w).height;
			y += titleH + MyDraw.UI_SPACING;
			if (selectedSeq != null && selectedSeq.loaded) {
				d.text(selectedSeq.getDescriptionAndMods(), AGame.FOUNT, x, y, w);
			}
		}

		@Override
		public void close() {
			// Nothing to do.
		}

		@Override
		public boolean blocking() {
			return false;
		}

		@Override
		public boolean popUpdateNeeded() {
			return false;
		}

		@Override
		public List<FileScreen.Button> getButtons() {
			return Collections.emptyList();
		}
		
	}
	
	private static strictfp class SaveMissionMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final MissionSequence seq;
		private final MissionSequence.Mission m;
		private final boolean savedAlready;
		private final MissionBackend backend;

		public SaveMissionMission(AirshipGame g, MissionSequence seq, MissionSequence.Mission m, boolean savedAlready, MissionBackend backend) {
			this.g = g;
			this.seq = seq;
			this.m = m;
			this.savedAlready = savedAlready;
			this.backend = backend;
		}

		@Override
		public FileScreen.Mode mode() {
			return FileScreen.Mode.SAVE;
		}

		@Override
		public String text() {
			return Lang._t("Save_Mission_");
		}

		@Override
		public String initialInput() {
			return AGame.makeFileSafe(seq.getIdeallyEnglishName());
		}

		@Override
		public String fileSelectionText() {
			return Lang._t("Save");
		}

		@Override
		public void fileSelected(String path) {
			// This starts from the earlier state, so a failed save does not clear a save that
			// already happened.
			boolean saved = savedAlready;
			try {
				seq.saveTo(backend.getRawFile(FileScreen.splitPath(path)));
				saved = true;
				Analytics.missionSave();
			} catch (IOException e) {
				// -1 means the free space is unknown, for example when the query throws.
				long space = -1;
				try {
					// Commons IO reports free space in kilobytes; the second argument is a timeout
					// of 3000 ms.
					space = FileSystemUtils.freeSpaceKb(backend.getRawFile(FileScreen.splitPath(path)).getAbsolutePath(), 3000);
				} catch (Exception e2) {
					// Free space unknown; report the generic error below.
				}
				// 10240 KB is 10 MB. Only a known amount below that shows the disk-space message;
				// an unknown amount falls through to the generic error report.
				if (space != -1 && space < 10240) {
					g.showError(Lang._t("Insufficient_space_on_disk"));
				} else {
					g.reportError(Lang._t("Unable_to_save_mission"), e, null, false);
				}
			}
			// This runs after a successful save and after an IOException alike, so the editor
			// comes back either way.
			returnToEditing(saved);
		}

		@Override
		public void cancelled() {
			returnToEditing(savedAlready);
		}

		/**
		 * A fresh UniScreen is built from a new intent, and its combat and player side are
		 * restored from the mission.
		 */
		private void returnToEditing(boolean justSaved) {
			EditMissionIntent emi = new EditMissionIntent(seq, m);
			emi.justSaved = justSaved;
			UniScreen us2 = new UniScreen(g, emi);
			us2.combat = m.combat;
			us2.mySide = m.combat.sides.get(m.playerSideIndex);
			g.s = us2;
		}
		
	}

}
