/*
 * Lists the mission sequences that MissionBackend finds, shows the selected one's details, and
 * lets the player play, edit, create, install from a file, export, delete, or publish and download
 * them through Steam. input() checks one modal state per frame in a fixed order: the mod reload
 * dialog, then the upload, then the download, then the delete confirmation. Only when none of
 * these is active does it handle keys and the scroll bar. render() draws the list and the detail
 * pane, then overlays whichever modal is active, clearing the hooks first so earlier buttons stop
 * taking clicks. Play, edit and create can need a mod reload first. They pass their work as a
 * Runnable to a ModReloadProgressDialog, which input() then ticks until it finishes.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FileUtils;

public class MissionsScreen implements Screen {
	public final AirshipGame g;
	
	/**
	 * Ticked in input() and drawn in render() with the same rectangle: the left two fifths of the
	 * screen below the top bar.
	 */
	public final ScrollBar sequencesSB = new ScrollBar();
	/**
	 * Path waiting for delete confirmation. While it is non-null, input() only reacts to ENTER and
	 * ESCAPE, and render() shows the confirm dialog.
	 */
	private String deleteConfirm = null;
	/**
	 * Path of the highlighted entry. input() resets it to null whenever it is no longer in the
	 * current listing.
	 */
	private String selected = null;
	private static final Img REMOVE = new Img("ui", 144, 416, 16, 16, false);
	
	private final MissionBackend missionBackend;
	
	final MissionInlineInfo mii = new MissionInlineInfo();
	/**
	 * Keyed by listing path. A null value is stored for paths with no existing file, so a missing
	 * file is not looked up again every frame. Entries are removed only on delete.
	 */
	private final HashMap<String, MissionSequence> seqCache = new HashMap<String, MissionSequence>();

	/**
	 * While non-null, input() does nothing but tick this dialog, and render() draws it over
	 * everything below it.
	 */
	private ModReloadProgressDialog mrpd;
	private UploadMissionProcess ump;
	private UploadMissionProcess.Progress umpp;
	private DownloadPublishedZippedItemsProcess dmp;
	private DownloadPublishedZippedItemsProcess.Progress dmpp;
	private boolean needsManualWLA;
	/**
	 * Milliseconds counted since a finished upload needed no agreement step. The upload dialog
	 * stays open until this reaches 2000.
	 */
	private int umpCompleteWait;
		
	/**
	 * Listing used for drawing. It is filled lazily by input() or render() and refreshed after
	 * install, delete and download.
	 */
	private List<String> l;
	private final Img instructor = new Img("instructor300");
	
	public MissionsScreen(AirshipGame g) {
		this.g = g;
		missionBackend = new MissionBackend(g, false);
		// Field initializers run before this body, so dir is already an empty list here and the
		// first root entry is selected.
		selected = missionBackend.list(dir).isEmpty() ? null : missionBackend.list(dir).get(0);
	}
	
	/**
	 * Loads the sequence metadata once per path and caches the result. A sequence can come back
	 * with loaded false, in which case render() shows its loadError.
	 */
	private strictfp MissionSequence getSeq(String filename) {
		if (!seqCache.containsKey(filename)) {
			File seqFile = missionBackend.getFile(FileScreen.splitPath(filename));
			if (seqFile != null && seqFile.exists()) {
				MissionSequence seq = new MissionSequence(missionBackend.isLocal(FileScreen.splitPath(filename)), seqFile);
				seq.loadMetadata();
				seqCache.put(filename, seq);
			} else {
				seqCache.put(filename, null);
			}
		}
		return seqCache.get(filename);
	}
	
	/**
	 * True when any published MISSIONSEQ entry has a title that does not resolve to an existing
	 * file. render() shows the download button only in that case.
	 */
	private strictfp boolean missingPublisheds() {
		for (PublishedItemsManager.Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type == PublishedItemsManager.Type.MISSIONSEQ) {
				File f = missionBackend.getFile(Collections.singletonList(e.title));
				if (f == null || !f.exists()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gathers the same missing entries as missingPublisheds() into one download process. When
	 * nothing is missing, dmp is left untouched.
	 */
	private strictfp void downloadMissingPublisheds() {
		ArrayList<PublishedItemsManager.Entry> downloadList = new ArrayList<PublishedItemsManager.Entry>();
		for (PublishedItemsManager.Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type == PublishedItemsManager.Type.MISSIONSEQ) {
				File f = missionBackend.getFile(Collections.singletonList(e.title));
				if (f == null || !f.exists()) {
					downloadList.add(e);
				}
			}
		}
		if (!downloadList.isEmpty()) {
			dmp = new DownloadPublishedZippedItemsProcess(downloadList);
		}
	}
	
	/**
	 * Looks up the published entry by the selected mission's folder name and downloads it again.
	 * input() refreshes the listing once the download reports done.
	 */
	private strictfp void syncCurrentMission() {
		PublishedItemsManager.Entry e = PublishedItemsManager.get(
				PublishedItemsManager.Type.MISSIONSEQ,
				missionBackend.getFile(FileScreen.splitPath(selected)).getName());
		ArrayList<PublishedItemsManager.Entry> downloadList = new ArrayList<PublishedItemsManager.Entry>();
		downloadList.add(e);
		dmp = new DownloadPublishedZippedItemsProcess(downloadList);
	}
	
	/**
	 * A 16x16 icon: a black square with a yellow inset and a black plus across its middle.
	 */
	private class PI implements Icon {
		@Override public strictfp void paintIcon(Component cmpnt, Graphics g, int x, int y) {
			g.setColor(Color.BLACK);
			g.fillRect(x, y, 16, 16);
			g.setColor(Color.YELLOW);
			g.fillRect(x + 1, y + 1, 14, 14);
			g.setColor(Color.BLACK);
			g.fillRect(x + 7, y + 2, 2, 12);
			g.fillRect(x + 2, y + 7, 12, 2);
		}
		@Override public strictfp int getIconWidth() { return 16; }
		@Override public strictfp int getIconHeight() { return 16; }
	}
	
	/**
	 * Folders that hold the sequence header file, and .amission files, get the plus icon. Header
	 * folders are also reported as not traversable, so the chooser treats them as items to pick
	 * rather than places to enter.
	 */
	private class FV extends FileView {
		@Override public strictfp Icon getIcon(File f) {
			if ((f.isDirectory() && new File(f, MissionSequence.HEADER_FILE).exists()) || f.getName().endsWith(".amission")) {
				return new PI();
			}
			return super.getIcon(f);
		}

		@Override public strictfp Boolean isTraversable(File f) {
			if (f.isDirectory() && new File(f, MissionSequence.HEADER_FILE).exists()) {
				return false;
			}
			return super.isTraversable(f);
		}
		
		@Override public strictfp String getName(File f) { return f.getName(); }
	}
	
	private class FF extends FileFilter {
		/**
		 * Directories stay visible so the user can still navigate down to .amission files.
		 */
		@Override public strictfp boolean accept(File f) { return f.isDirectory() || f.getName().endsWith(".amission"); }
		@Override public strictfp String getDescription() { return Lang._t("Missions"); }
	}
	
	/**
	 * Path inside the backend that gets listed. It is private, and nothing here adds to it, so
	 * every listing is of the root.
	 */
	private final ArrayList<String> dir = new ArrayList<String>();
	
	// Display file chooser.
	private strictfp void promptInstall(Input in) {
		// The dialog runs under an 800x600 windowed mode with the cursor shown. The previous mode
		// and cursor state are restored afterward, whether or not a file was chosen.
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);
		
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_mission_to_add"));
		jfc.setApproveButtonText(Lang._t("Add"));
		jfc.setFileView(new FV());
		jfc.setFileFilter(new FF());
		
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The chooser opens in the user's Desktop folder when one exists; otherwise it keeps its
		// default folder.
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
		}
		
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			String msg = doInstall(jfc.getSelectedFile(), in);
			if (msg != null) {
				g.showError(msg);
			}
		}
		
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
		// Refreshed so a newly added mission appears in the list at once.
		l = missionBackend.list(dir);
	}
	
	// Might return an error message instead.
	private strictfp String doInstall(File f, Input in) {
		if (f == null || !f.exists()) { return Lang._t("file_does_not_exist"); }
		
		File dst = null;
		
		if (!f.isDirectory()) {
			File tmpDst = new File(new File(AGame.getGameDirectory(), "tmp"), f.getName());
			try {
				// Clears anything left under tmp by an earlier archive with the same name, so
				// listFiles only sees this archive's contents.
				AGame.deleteDir(tmpDst);
				FileInputStream fis = new FileInputStream(f);
				ZipUtils.unzip(fis, tmpDst);
				boolean success = false;
				// listFiles returns null when tmpDst is not a directory, which leaves success
				// false.
				File[] fs = tmpDst.listFiles();
				if (fs != null) {
					for (File subDir : fs) {
						if (new File(subDir, MissionSequence.HEADER_FILE).exists()) {
							// String.replace removes every ".amission" occurrence in the name, not
							// only the extension.
							String name = f.getName().replace(".amission", "");
							dst = new File(new File(AGame.getGameDirectory(), "missions"), name);
							// The suffix starts at 2. For example, with missions/Raid already
							// present, Raid.amission installs as "Raid 2", or "Raid 3" if that is
							// taken too.
							int n = 2;
							while (dst.exists()) {
								dst = new File(new File(AGame.getGameDirectory(), "missions"), name + " " + n);
								n++;
							}
							// The archive branch returns from inside this try, so it never reaches
							// the directory copy below.
							FileUtils.moveDirectory(subDir, dst);
							success = true;
							break;
						}
					}
				}
				if (success) {
					return null;
				} else {
					return Lang._t("unable_to_add_mission");
				}
			} catch (Exception e) {
				// Unzip, listing and move failures all collapse into the same generic message.
				e.printStackTrace();
				return Lang._t("unable_to_add_mission");
			}
		} else {
			dst = new File(new File(AGame.getGameDirectory(), "missions"), f.getName());
		}
		
		// Ensure that file does not already exist.
		int n = 2;
		while (dst.exists()) {
			dst = new File(new File(AGame.getGameDirectory(), "missions"), f.getName() + " " + n);
			n++;
		}
		
		try {
			// Copy failures get their own message, distinct from the archive branch.
			FileUtils.copyDirectory(f, dst);
			return null;
		} catch (Exception e) {
			return Lang._t("unable_to_copy_file");
		}
	}
	
	/**
	 * Zips the selected mission's folder into one file the user picks. The default is the folder
	 * name plus .amission on the Desktop. It is only reachable from render()'s export button,
	 * which is drawn only when a local sequence is selected.
	 */
	private strictfp void exportCurrentMission(Input in) {
		String exportName = missionBackend.getFile(FileScreen.splitPath(selected)).getName();
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);
		
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_file_to_export_to"));
		jfc.setApproveButtonText(Lang._t("Export"));
		
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
			jfc.setSelectedFile(new File(desktopF, exportName + ".amission"));
		}
		
		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			// An existing target is deleted first, so the archive never mixes with old content.
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				ZipUtils.enzip(missionBackend.getFile(FileScreen.splitPath(selected)), fos);
				fos.flush();
			} catch (Exception e) {
				g.showError(Lang._t("unable_to_export_mission"));
				// A partly written archive is removed, so a failed export leaves no file behind.
				f.delete();
			} finally {
				try { fos.close(); } catch (Exception e) {}
			}
		}
		
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
	
	/**
	 * Does nothing when no mod override is active. Otherwise it clears the override and reloads
	 * the normal mods, with no follow-up action and only an error on failure.
	 */
	private strictfp void resetModState() {
		if (Mod.overriddenEnabledModIds != null) {
			Mod.overriddenEnabledModIds = null;
			mrpd = new ModReloadProgressDialog(null, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_reset_mods"));
				}
			});
		}
	}
	
	/**
	 * Only the first mission of the sequence is opened. The checks run in order: a selection, a
	 * loaded sequence, first-mission metadata, then mod availability. Each failure either returns
	 * silently or shows an error.
	 */
	private strictfp void editMission() {
		if (selected == null) { return; }
		final MissionSequence seq = getSeq(selected);
		if (seq == null || !seq.loaded) { return; }
		if (!seq.missions.get(0).loadMetadata()) {
			g.showError(Lang._t("Unable_to_load_mission"));
			return;
		}
		
		if (!seq.modsAreAvailable()) {
			g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
			return;
		}
		
		// Runs either at once or after a mod reload. requiresModReload() is checked again because
		// the reload may not have produced the mod set this sequence needs; in that case the
		// override is reverted.
		Runnable editRunnable = new Runnable() {
			@Override public void run() {
				if (seq.requiresModReload()) {
					g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
					resetModState();
				} else if (seq.missions.get(0).loadMetadata() && seq.missions.get(0).loadCombat(g)) {
					// The editor gets the mission's own combat object. Play mode instead works on
					// a clone.
					UniScreen us = new UniScreen(g, new EditMissionIntent(seq, seq.missions.get(0)));
					us.combat = seq.missions.get(0).combat;
					us.mySide = seq.missions.get(0).combat.sides.get(seq.missions.get(0).playerSideIndex);
					us.combat.initWheelsLegsTentaclesAndBarrels();
					g.s = us;						
				} else {
					g.showError(Lang._t("Unable_to_load_mission"));
					resetModState();
				}
			}
		};
		if (seq.requiresModReload()) {
			// Overrides the enabled mods with this sequence's mod list. The dialog then reloads
			// them and runs editRunnable only on success.
			Mod.overriddenEnabledModIds = new ArrayList<String>(seq.modIDs);
			mrpd = new ModReloadProgressDialog(editRunnable, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_load_mods"));
					resetModState();
				}
			});
		} else {
			editRunnable.run();
		}
	}
	
	/**
	 * Follows the same gating and reload path as editMission(). The difference is that it starts a
	 * playable combat from the first mission.
	 */
	private strictfp void playMission(final Input in) {
		if (selected == null) { return; }
		final MissionSequence seq = getSeq(selected);
		if (seq == null || !seq.loaded) { return; }
		if (!seq.missions.get(0).loadMetadata()) {
			g.showError(Lang._t("Unable_to_load_mission"));
			return;
		}
		
		if (!seq.modsAreAvailable()) {
			g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
			return;
		}
		
		Runnable playRunnable = new Runnable() {
			@Override public void run() {
				if (seq.requiresModReload()) {
					g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
					resetModState();
				} else if (seq.missions.get(0).loadMetadata() && seq.missions.get(0).loadCombat(g)) {
					UniScreen.Intent intent;
					// A positive player budget goes through MissionSetupIntent first. A budget of
					// zero or less starts the combat intent directly.
					if (seq.missions.get(0).playerBudget > 0) {
						intent = new MissionSetupIntent(false, seq, seq.missions.get(0));
					} else {
						intent = new PlayMissionCombatIntent(false, seq, seq.missions.get(0));
					}
					UniScreen us = new UniScreen(g, intent);
					// Works on combat.clone(g) rather than the mission's stored combat. Move
					// targets are reset, physics is cleared and every ship is repaired before
					// play.
					us.combat = seq.missions.get(0).combat.clone(g);
					us.combat.resetMoveTos = true;
					us.combat.physics = null;
					us.combat.repairAllShips();
					us.combat.recording.header.placeName = seq.getName();
					us.mySide = us.combat.sides.get(seq.missions.get(0).playerSideIndex);
					// Ships get IDs "s<side>.<ship>", so the third ship of side 1 is "s1.2". Every
					// side other than the player's is AI-driven, using the mission's enemy AI
					// quality.
					int sideI = 0;
					for (Combat.Side side : us.combat.sides) {
						if (side != us.mySide) {
							side.usingAI = true;
						}
						int shipI = 0;
						for (Airship ship : side.ships) {
							ship.networkID = "s" + sideI + "." + (shipI++);
							if (side != us.mySide) {
								ship.ai = new TacticalAI(ship, us.combat, side, us.mySide);
								ship.ai.quality = seq.missions.get(0).enemyAIQuality;
							}
							ship.initWheelsLegsAndTentacles(null, us.combat.landFormations, us.combat);
						}
						sideI++;
					}
					
					ZoomToFitButton.zoomToFit(in, us, 1.0);
					
					g.s = us;						
				} else {
					g.showError(Lang._t("Unable_to_load_mission"));
					resetModState();
				}
			}
		};
		if (seq.requiresModReload()) {
			Mod.overriddenEnabledModIds = new ArrayList<String>(seq.modIDs);
			mrpd = new ModReloadProgressDialog(playRunnable, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_load_mods"));
					resetModState();
				}
			});
		} else {
			playRunnable.run();
		}
	}
	
	/**
	 * Builds a fresh combat and opens it in the editor. The background flavor is picked at random
	 * from all loaded ones, and the landscape, time of day and land formations are randomized.
	 * Side 0 gets the best coat of arms.
	 */
	private strictfp void createMission(final Input in) {
		Runnable doCreateRunnable = new Runnable() {
			@Override public void run() {
				CombatBackgroundFlavor cbf = Loadable.all(CombatBackgroundFlavor.class).get(
						AGame.ANIM_R.nextInt(Loadable.all(CombatBackgroundFlavor.class).size()));
				LandscapeType lt = cbf.getLandscapeType(AGame.ANIM_R);
				TimeOfDay tod = TimeOfDay.getRandom(AGame.ANIM_R, lt, null);
				// Falls back to daytime when lighting is off or simple graphics are on.
				if (!Appearance.useLighting || Appearance.useSimpleGraphics) {
					tod = TimeOfDay.ofName("DAY");
				}
				Combat c = new Combat(g, tod);
				c.backgroundFlavor = cbf;
				Utils.Pair<LandFormation, List<LandFormation>> p = LandFormation.generate(AGame.ANIM_R, false, lt);
				c.landFormations.add(p.a);
				c.landFormations.addAll(p.b);
				c.sides.get(0).arms = g.getBestCOA();
				
				// A local sequence with no folder, marked loaded by hand, wraps the single new
				// mission for the editor.
				MissionSequence seq = new MissionSequence(true, null);
				seq.loaded = true;
				MissionSequence.Mission m = new MissionSequence.Mission();
				m.combat = c;
				m.combatLoaded = true;
				m.metaLoaded = true;
				seq.missions.add(m);

				UniScreen us = new UniScreen(g, new EditMissionIntent(seq, m));
				us.combat = c;
				us.mySide = c.sides.get(0);

				ZoomToFitButton.zoomToFit(in, us, 1.0);

				g.s = us;						
			}
		};
		
		// An active mod override from a played or edited mission is dropped first. The new mission
		// is then created only after the normal mods finish reloading.
		if (Mod.overriddenEnabledModIds != null) {
			Mod.overriddenEnabledModIds = null;
			mrpd = new ModReloadProgressDialog(doCreateRunnable, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_reset_mods"));
				}
			});
		} else {
			doCreateRunnable.run();
		}
	}
	
	@Override public strictfp void input(final Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (l == null) { l = missionBackend.list(dir); }

		if (mrpd != null) {
			// tick() can run a callback that replaces mrpd, as resetModState() does. The dialog is
			// cleared only if it is still the one that was ticked, so a newly started reload is
			// not lost.
			final ModReloadProgressDialog myMrpd = mrpd;
			if (mrpd.tick(in) && myMrpd == mrpd) {
				mrpd = null;
			}
			return;
		}
		if (ump != null) {
			// The process is ticked until done. Afterwards the last progress object is kept so
			// render() can still show it.
			if (umpp == null || !umpp.done) {
				umpp = ump.tick();
			}
			System.out.println(umpp.done);
			if (umpp.done && !ump.needsWLA) {
				// Analytics is sent once, on the first frame after completion, while the wait is
				// still zero. At about 16 ms per frame, the 2000 ms wait lasts roughly 125 frames.
				// Uploads that need the agreement step are not cleared here; render()'s message
				// dialog clears them instead.
				if (umpCompleteWait == 0) {
					Analytics.missionUpload(!umpp.failed);
				}
				umpCompleteWait += ms;
				if (umpCompleteWait >= 2000) {
					ump = null;
					umpp = null;
					umpCompleteWait = 0;
				}
			}
			return;
		}
		if (dmp != null) {
			dmpp = dmp.tick();
			// Once the download finishes, the listing is refreshed so the fetched sequences
			// appear.
			if (dmpp.done) {
				dmp = null;
				l = missionBackend.list(dir);
			}
			return;
		}
		if (deleteConfirm != null) {
			// Keyboard counterpart of the confirm dialog that render() draws: ENTER deletes and
			// ESCAPE cancels.
			if (in.keyPressed("ENTER")) {
				missionBackend.delete(FileScreen.splitPath(deleteConfirm));
				seqCache.remove(deleteConfirm);
				deleteConfirm = null;
				l = missionBackend.list(dir);
			}
			if (in.keyPressed("ESCAPE")) {
				deleteConfirm = null;
			}
			return;
		}
		
		if (in.keyPressed(Keys.get("leave", "L")) || in.keyPressed("ESCAPE")) {
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			return;
		}
		
		// Demo builds get neither installing nor creating, by key or by button.
		if (!AGame.isDemo()) {
			if (in.keyPressed(Keys.get("mission_add_from_file", "I"))) {
				promptInstall(in);
				return;
			}
			if (in.keyPressed(Keys.get("mission_create", "C"))) {
				createMission(in);
				return;
			}
		}
		
		// Navigation uses a fresh listing each frame. UP wraps around: in a list of 5, index 0
		// goes to (0+5-1)%5 = 4. DOWN from 4 goes to (4+1)%5 = 0.
		List<String> l = missionBackend.list(dir);
		if (in.keyPressed("UP")) {
			if (selected != null && l.contains(selected)) {
				selected = l.get((l.indexOf(selected) + l.size() - 1) % l.size());
			} else {
				// Without a valid selection, UP picks the last entry and DOWN picks the first. An
				// empty listing leaves nothing selected.
				selected = l.isEmpty() ? null : l.get(l.size() - 1);
			}
		}
		if (in.keyPressed("DOWN")) {
			if (selected != null && l.contains(selected)) {
				selected = l.get((l.indexOf(selected) + 1) % l.size());
			} else {
				selected = l.isEmpty() ? null : l.get(0);
			}
		}
		// Drops a selection whose entry has vanished, for example after it was deleted or the
		// backend stopped listing it.
		if (!l.contains(selected)) {
			selected = null;
		}
		if (selected != null) {
			MissionSequence seq = getSeq(selected);
			// The play and edit shortcuts only work for a sequence that loaded.
			if (seq != null && seq.loaded) {
				if (in.keyPressed(Keys.get("mission_play", "P"))) {
					playMission(in);
					return;
				}
				if (!AGame.isDemo() && in.keyPressed(Keys.get("mission_edit", "E"))) {
					editMission();
				}
			}
		}

		ScreenMode sm = in.mode();
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int x = MyDraw.SIDE_CLEARANCE;
		// Must match the list rectangle in render(), or the scroll bar would react to the wrong
		// area.
		int w = sm.width * 2/5;
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		sequencesSB.tick(in, x, y, w, h);
	}
	
	/**
	 * Every row has the same height: the larger of the big font and button heights, plus spacing.
	 * A click anywhere on a row selects it. A loaded sequence shows its own name plus a suffix;
	 * otherwise the display name from the path is shown.
	 */
	ScrollBar.ScrollElementAdapter<String> sequenceAdapter = new ScrollBar.ScrollElementAdapter<String>() {
		final int innerH = Math.max(AGame.BIG_FOUNT.height, MyDraw.BUTTON_H);
		final int H = Math.max(AGame.BIG_FOUNT.height, MyDraw.BUTTON_H) + MyDraw.SCROLL_EL_SPACING;
		
		@Override public int getHeight(String t, MyDraw d, int availableWidth) { return H; }

		@Override public void draw(final String path, MyDraw d, int x, int y, int width) {
			d.hook(x, y, width, H, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				@Override public void run(Input in, Pt p, com.braveno.catengine.Hook.Type type) { selected = path; }
			});
			String displayName = mii.displayName(path);
			MissionSequence seq = getSeq(path);
			if (seq != null && seq.loaded) {
				displayName = seq.getName() + mii.getSuffix(path);
			}
			boolean sel = path.equals(selected);
			d.text((sel ? MyDraw.SELECTED_C : "") + displayName, AGame.BIG_FOUNT, x, y);
			// Locked entries, and every entry in demo builds, get no remove button. That button
			// only opens the delete confirmation; it does not delete.
			if (!AGame.isDemo() && !missionBackend.isLocked(FileScreen.splitPath(path))) {
				d.iconButton(
						x + width - MyDraw.BUTTON_H, y, REMOVE,
						new Runnable() { @Override public void run() { deleteConfirm = path; } }, true);
			}
		}
	};
	
	@Override public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		if (l == null) { l = missionBackend.list(dir); }
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.drawTopBar(sm);
		
		d.text(Lang._t("Missions"), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		
		// Top-bar buttons are placed right to left: each one starts at the previous x minus its
		// own width and the spacing.
		int bw = d.bw(Lang._t("Leave"));
		int x = sm.width - MyDraw.SIDE_CLEARANCE - bw;
		
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() {
			@Override public void run() { g.s = new MainMenu(g, MainMenu.Submenu.MAIN); }
		});
		
		bw = d.bw(Lang._t("Add_Mission_from_File"));
		x -= bw + MyDraw.BUTTON_SPACING;
		if (!AGame.isDemo()) {
			d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Add_Mission_from_File"), Keys.get("mission_add_from_file", "I"), new InputRunnable() {
				@Override public void run(Input in) { promptInstall(in); }
			});
			
			bw = d.bw(Lang._t("Create_Mission"));
			x -= bw + MyDraw.BUTTON_SPACING;
			d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Create_Mission"), Keys.get("mission_create", "C"), new InputRunnable() {
				@Override public void run(Input in) { createMission(in); }
			});
			
			bw = d.bw(Lang._t("Download_published_items"));
			// The download button's slot is reserved even when the button is not drawn, because x
			// moves before the check.
			x -= bw + MyDraw.BUTTON_SPACING;
			if (SteamBackend.isEnabled() && missingPublisheds()) {
				d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Download_published_items"), new Runnable() {
					@Override public void run() { downloadMissingPublisheds(); }
				});
			}
		}
		
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		x = MyDraw.SIDE_CLEARANCE;
		int w = sm.width * 2/5;
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		sequencesSB.draw(d, x, y, w, h, l, sequenceAdapter);
		
		if (selected == null) { return; }
		// The detail pane takes the width left after the two side clearances, the list and one
		// spacing.
		x += w + MyDraw.UI_SPACING;
		w = sm.width - MyDraw.SIDE_CLEARANCE*2 - w - MyDraw.UI_SPACING;
		final MissionSequence seq = getSeq(selected);
		if (seq == null) { return; }
		if (!seq.loaded) {
			// A sequence that failed to load shows only its error message, cleaned up, in place of
			// details and buttons.
			d.text(MyDraw.ERROR_C + ModsScreen.clean(seq.loadError.getMessage()), AGame.FOUNT, x, y, w);
			return;
		}
		// The button column fits the wider of two: "Play" padded with "WW" in the bigger font, or
		// the Edit button. infoW is what remains for the description.
		bw = Math.max((int) d.textSize(Lang._t("Play") + "WW", AGame.BIGGER_FOUNT).x + MyDraw.BUTTON_EXTRA_W*2, d.bw(Lang._t("Edit")));
		int infoW = w - bw - MyDraw.UI_SPACING;
		d.text(MyDraw.TITLE_C + seq.getName(), AGame.BIGGER_FOUNT, x, y, w);
		int titleH = (int) d.textSize(seq.getName(), AGame.BIGGER_FOUNT, x, y, w).height;
		y += titleH + MyDraw.UI_SPACING;
		
		d.text(seq.getDescriptionAndMods(), AGame.FOUNT, x, y, infoW);

		// The Play button needs both available mods and a playable header.
		if (seq.modsAreAvailable() && seq.playableHeader) {
			d.bigButton(x + infoW + MyDraw.UI_SPACING, y, bw, Lang._t("Play"), Keys.get("mission_play", "P"), new InputRunnable() {
				@Override public void run(Input in) { playMission(in); } });
		}
		if (!AGame.isDemo()) {
			d.button(x + infoW + MyDraw.UI_SPACING, y + MyDraw.BIG_BUTTON_H + MyDraw.BUTTON_SPACING, bw, Lang._t("Edit"), Keys.get("mission_edit", "E"), new Runnable() {
				@Override public void run() { editMission(); }
			}, seq.modsAreAvailable());
		}

		// Moves below whichever is taller: the description text, or the Play and Edit column.
		y += MyDraw.BUTTON_SPACING + Math.max(StrictMath.ceil(d.textSize(seq.getDescriptionAndMods(), AGame.FOUNT, 0.0, 0.0, infoW).height), MyDraw.BIG_BUTTON_H + MyDraw.UI_SPACING + MyDraw.BUTTON_H);
		int x2 = x;
		
		// Only local sequences can be exported or published.
		if (seq.isLocal && !AGame.isDemo()) {
			bw = d.bw(Lang._t("Export_to_file"));
			d.button(x2, y, bw, Lang._t("Export_to_file"), null, new InputRunnable() {
				@Override public void run(Input in) { exportCurrentMission(in); }
			});
			x2 += bw + MyDraw.BUTTON_SPACING;
		}
		
		if (SteamBackend.isEnabled() && seq.isLocal && !AGame.isDemo()) {
			// A published entry is matched by folder name. Without one, a publish button is
			// offered; with one, update and sync are offered and the entry is passed on to the
			// upload.
			final PublishedItemsManager.Entry e = PublishedItemsManager.get(
					PublishedItemsManager.Type.MISSIONSEQ, seq.dir.getName());
			if (e == null) {
				bw = d.bw(Lang._t("Publish_to_Steam"));
				d.button(x2, y, bw, Lang._t("Publish_to_Steam"), null, new InputRunnable() {
					@Override public void run(Input in) { ump = new UploadMissionProcess(seq, null); }
				});
				x2 += bw + MyDraw.BUTTON_SPACING;
			} else {
				bw = d.bw(Lang._t("Update_on_Steam"));
				d.button(x2, y, bw, Lang._t("Update_on_Steam"), null, new InputRunnable() {
					@Override public void run(Input in) { ump = new UploadMissionProcess(seq, e); }
				});
				x2 += bw + MyDraw.BUTTON_SPACING;
				
				bw = d.bw(Lang._t("Sync_from_Steam"));
				d.button(x2, y, bw, Lang._t("Sync_from_Steam"), new Runnable() {
					@Override public void run() { syncCurrentMission(); }
				});
				x2 += bw + MyDraw.BUTTON_SPACING;
			}
		}
		
		if (AGame.isDemo()) {
			int sideX = 389 + (sm.width - 139 - 250)/2 - 150;
			int sideY = y;
			
			d.blit(instructor, sideX, sideY);
			d.drawPanelBorder(sideX, sideY, 300, 300);
			sideY += 300 + MyDraw.UI_SPACING;
			
			d.text(Lang._t("instructor_menu_MISSIONS"), AGame.FOUNT, sideX, sideY, 300);
		}
		
		// The hook list is cleared before the dialog is drawn, so only the dialog's buttons react.
		if (deleteConfirm != null) {
			hs.list.clear();
			d.confirmDialog(
					sm.width/2 - (w + 40)/2, sm.height/2 - 150, w + 40,
					Lang._t("Delete_mission_x", mii.displayName(deleteConfirm)),
					new Runnable() { @Override public void run() {
						missionBackend.delete(FileScreen.splitPath(deleteConfirm));
						seqCache.remove(deleteConfirm);
						deleteConfirm = null;
						l = missionBackend.list(dir);
					} },
					new Runnable() { @Override public void run() {
						deleteConfirm = null;
					} });
		}

		// The reload dialog covers everything else, and nothing further is drawn this frame.
		if (mrpd != null) {
			hs.list.clear();
			mrpd.render(d, sm, hs, cursor);
			return;
		}
		
		// After a finished upload that still needs the agreement step, this dialog waits for OK.
		// On OK it clears the upload and opens the Steam overlay on the item's page. If opening
		// the overlay throws, the manual-instructions dialog below is shown instead.
		if (ump != null && umpp != null && umpp.done && ump.needsWLA) {
			hs.list.clear();
			d.messageDialog(sm.width / 2 - 150, sm.height/3, 300, Lang._t("Sign_WLA_message"), new Runnable() {
				@Override public void run() {
					// Keep the finished process so its item id is still available after clearing.
					UploadMissionProcess doneUmp = ump;
					ump = null;
					umpp = null;
					try {
						SteamBackend.friends.activateGameOverlayToWebPage("steam://url/CommunityFilePage/" + doneUmp.needsWLAId);
					} catch (Throwable t) {
						needsManualWLA = true;
					}
				}

			});
			return;
		}
		
		if (needsManualWLA) {
			hs.list.clear();
			d.messageDialog(sm.width / 2 - 250, sm.height/3, 500, Lang._t("Manual_WLA_message"), new Runnable() {
				@Override public void run() { needsManualWLA = false; }
			});
			return;
		}
		
		if (ump != null) {
			// Gives the upload process the drawer it uses for this frame.
			ump.d = d;
			hs.list.clear();
			w = 300 + MyDraw.WINDOW_INSET*2;
			h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET*2;
			x = sm.width/2 - w/2;
			y = sm.height/2 - h/2;
			d.drawShadowedPanel(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			if (umpp != null) {
				d.text(umpp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			// The ratio is progress divided by total, with total raised to at least 1. For
			// example, 3 of 4 gives 0.75, and a total of 0 divides by 1 instead of zero.
			d.progressBar(x, y, 300, umpp == null ? 0 : (1.0 * umpp.progress / Math.max(1, umpp.total)));
			return;
		}
		
		// The download progress panel has the same layout as the upload panel above.
		if (dmp != null) {
			hs.list.clear();
			w = 300 + MyDraw.WINDOW_INSET*2;
			h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET*2;
			x = sm.width/2 - w/2;
			y = sm.height/2 - h/2;
			d.drawShadowedPanel(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			if (dmpp != null) {
				d.text(dmpp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			d.progressBar(x, y, 300, dmpp == null ? 0 : (1.0 * dmpp.progress / Math.max(1, dmpp.total)));
			return;
		}
	}
	
	/**
	 * The screen plays no music, and its appearance postfix is "DAY".
	 */
	@Override public strictfp ArrayList<String> music() { return AGame.NO_MUSIC; }
	@Override public strictfp String appearancePostfix() { return "DAY"; }
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }
}
