/*
 * Saves the mission being edited, with the button shown only under EditMissionIntent. Clicking it
 * records whether the mission has a problem, then opens a save-mode file screen over a
 * MissionBackend. MissionHelperWidget previews the highlighted file by loading and caching its
 * metadata. SaveMissionMission writes the sequence to the chosen raw file. After a save, a failure
 * or a cancel, it builds a fresh UniScreen for the same sequence and mission, whose just-saved
 * flag is true only after a successful write.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
		// The header counts as playable only when the editor finds no problem with this mission;
		// the flag is set on the sequence before the file screen opens.
		seq.playableHeader = MissionEditorPanel.getProblem(seq, m) == null;
		MissionBackend backend = new MissionBackend(us.g, true);
		us.g.s = new FileScreen(
			backend,
			new SaveMissionMission(us.g, seq, m, emi.justSaved, backend),
			new MissionHelperWidget(backend),
			new MissionInlineInfo(),
			"mission");
	}
	
	private static strictfp class MissionHelperWidget implements FileScreen.HelperWidget {
		/**
		 * Maps a joined path to its loaded sequence, or to null when no file exists there, so a
		 * missing file is not checked again on later selections.
		 */
		private final HashMap<String, MissionSequence> cache = new HashMap<String, MissionSequence>();
		private final MissionBackend backend;		
		private String selected;
		private MissionSequence selectedSeq;
		
		public MissionHelperWidget(MissionBackend backend) {
			this.backend = backend;
		}
		
		public void setSelectedFile(List<String> path) {
			if (path == null) {
				selectedSeq = null;
				selected = null;
				return;
			}
			selected = FileScreen.joinPath(path);
			// Each path is read from disk at most once until clearCacheFor empties the cache.
			if (!cache.containsKey(selected)) {
				File f = backend.getFile(path);
				if (f == null || !f.exists()) {
					cache.put(selected, null);
				} else {
					// Only loadMetadata is called, not a full load; render checks the loaded flag
					// before using the name or description.
					MissionSequence seq = new MissionSequence(backend.isLocal(path), f);
					seq.loadMetadata();
					cache.put(selected, seq);
				}
			}
			selectedSeq = cache.get(selected);
		}

		public void clearCacheFor(List<String> path) {
			// Drops every cached entry, not just the given path, so each preview is read again on
			// its next selection.
			cache.clear();
		}

		public void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> path) {}

		public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
			if (selected == null) {
				return;
			}

			// Falls back to the joined path when the file is missing or its metadata did not load.
			String name = (selectedSeq != null && selectedSeq.loaded) ? selectedSeq.getName() : selected;
			d.text(MyDraw.TITLE_C + name, AGame.BIGGER_FOUNT, x, y, w);
			// The measured title height, plus UI_SPACING, moves the description below the title.
			int titleH = (int) d.textSize(name, AGame.BIGGER_FOUNT, x, y, w).height;
			y += titleH + MyDraw.UI_SPACING;

			if (selectedSeq != null && selectedSeq.loaded) {
				d.text(selectedSeq.getDescriptionAndMods(), AGame.FOUNT, x, y, w);
			}
		}
		
		public void close() {}

		public boolean blocking() { return false; }
		public boolean popUpdateNeeded() { return false; }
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
		
		public FileScreen.Mode mode() {
			return FileScreen.Mode.SAVE;
		}

		public String text() {
			return Lang._t("Save_Mission_");
		}
		
		public String initialInput() {
			return AGame.makeFileSafe(seq.getIdeallyEnglishName());
		}
		
		public String fileSelectionText() {
			return Lang._t("Save");
		}
		
		/**
		 * Only IOException is caught. Success returns to editing marked as just saved; failure
		 * keeps the saved state the editor had before.
		 */
		public void fileSelected(String path) {
			try {
				seq.saveTo(backend.getRawFile(FileScreen.splitPath(path)));
				Analytics.missionSave();
			} catch (IOException e) {
				long space = -1;
				try {
					// Free space is probed only after the write fails, with a 3000 ms timeout; -1
					// means the probe itself failed and sends the error to the generic report.
					space = FileSystemUtils.freeSpaceKb(backend.getRawFile(FileScreen.splitPath(path)).getAbsolutePath(), 3000);
				} catch (Exception e0) {}
				// For example, 8000 KB is below 10240 KB and shows the disk-space message, while
				// 50000 KB reports the IOException.
				if (space != -1 && space < 10 * 1024) {
					g.showError(Lang._t("Insufficient_space_on_disk"));
				} else {
					g.reportError(Lang._t("Unable_to_save_mission"), e, null, false);
				}
				returnToEditing(savedAlready);
				return;
			}
			returnToEditing(true);
		}

		public void cancelled() {
			returnToEditing(savedAlready);
		}
		
		private void returnToEditing(boolean justSaved) {
			// A new intent and screen are built rather than reusing the old ones; combat comes
			// from the mission, and the player's side is picked by playerSideIndex from its sides.
			EditMissionIntent emi = new EditMissionIntent(seq, m);
			emi.justSaved = justSaved;
			UniScreen us2 = new UniScreen(g, emi);
			us2.combat = m.combat;
			us2.mySide = m.combat.sides.get(m.playerSideIndex);
			g.s = us2;	
		}
	}
}
