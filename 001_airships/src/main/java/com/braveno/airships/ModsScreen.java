/*
 * Lets the player review every mod in Mod.mods, stage which ones should be enabled, and then
 * apply, reload, install, delete, export, publish or download mods. The staged choice lives in
 * toBeEnabled, and canApply compares it with Mod.getEnabledMods(); apply writes it to each mod's
 * permanent flag and then reloads through a ModReloadProgressDialog with success and failure
 * callbacks. input and render run every frame and check the same modal states in the same order:
 * reload dialog, upload, download, pending reload, then the error, delete and leave dialogs, and
 * finally the normal list. Long-running work is held in fields and advanced by tick calls until it
 * reports done.
 */
package com.braveno.airships;

import com.braveno.airships.MainMenu.Submenu;
import com.braveno.airships.MyDraw.State;
import com.braveno.airships.PublishedItemsManager.Entry;
import com.braveno.airships.PublishedItemsManager.Type;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FileUtils;
import org.newdawn.slick.Graphics;

public class ModsScreen implements Screen {
	public final AirshipGame g;
	public final ScrollBar modsSB = new ScrollBar();
	public final ScrollBar descSB = new ScrollBar();
	/**
	 * Mod waiting for delete confirmation; while it is non-null a confirm dialog is drawn and
	 * ENTER or ESCAPE in input decides.
	 */
	private Mod deleteConfirm = null;
	/**
	 * Mod shown in the detail pane; after reloads and deletes, the callbacks move it to the first
	 * mod, or to null if it is no longer in Mod.mods.
	 */
	private Mod selected = null;
	/**
	 * Set by doDelete so the reload starts on the next input call rather than inside the delete
	 * handler.
	 */
	private boolean doReload;
	/**
	 * Message shown in a dialog until dismissed; install failures and export failures both use it.
	 */
	private String installError = null;
	/**
	 * While non-null, input only ticks this dialog and render only draws it.
	 */
	public ModReloadProgressDialog mrpd = null;
	public UploadModProcess ump = null;
	public UploadModProcess.Progress umpp = null;
	/**
	 * Milliseconds counted after an upload reports done, so its final status stays visible for two
	 * seconds before the dialog closes.
	 */
	public int umpCompleteWait = 0;
	public DownloadPublishedZippedItemsProcess dmp = null;
	public DownloadPublishedZippedItemsProcess.Progress dmpp = null;
	/**
	 * Set when the overlay page for the agreement could not be opened, so a manual-instructions
	 * dialog is shown instead.
	 */
	private boolean needsManualWLA = false;
	
	/**
	 * Staged set of mods the player wants enabled; it only takes effect when apply runs.
	 */
	private ArrayList<Mod> toBeEnabled = new ArrayList<Mod>();
	
	/**
	 * When true, leaving with unapplied changes shows an apply-or-leave confirmation instead of
	 * leaving.
	 */
	private boolean leaveCheck;
	private static final Img REMOVE = new Img("ui", 144, 416, 16, 16, false);

	public ModsScreen(AirshipGame g) {
		this.g = g;
		// Starts on the first mod, or on nothing when no mods exist.
		this.selected = Mod.mods.isEmpty() ? null : Mod.mods.get(0);
		resetToBeEnabled();
	}
	
	/**
	 * Discards staged changes by copying the currently enabled list.
	 */
	private strictfp void resetToBeEnabled() {
		toBeEnabled.clear();
		toBeEnabled.addAll(Mod.getEnabledMods());
	}

	/**
	 * True when the two lists differ as sets, so order and duplicates are ignored: staged [A,B]
	 * against enabled [B,A] gives false, while staged [A] against enabled [A,B] gives true.
	 */
	private strictfp boolean canApply() {
		return !toBeEnabled.containsAll(Mod.getEnabledMods()) || !Mod.getEnabledMods().containsAll(toBeEnabled);
	}
	
	/**
	 * Only empties the staged list; the mods stay enabled until apply runs.
	 */
	private strictfp void disableAll() {
		toBeEnabled.clear();
	}
	
	/**
	 * Writes the staged flags to every available mod and reloads. The success callback calls
	 * canApply again: if the reloaded enabled list still differs from toBeEnabled, the attempt
	 * counts as failed and failRunnable runs.
	 */
	private strictfp void apply(final boolean leaveOnSuccess) {
		// Captured before any flag changes so failRunnable can restore the previous set.
		final ArrayList<Mod> oldList = Mod.getEnabledMods();
		for (Mod m : Mod.getAvailableMods()) {
			m.setPermanentlyEnabled(toBeEnabled.contains(m));
		}
		
		// Restores each mod's flag from oldList and reloads again. If that second reload succeeds,
		// an error is shown but the screen stays open; if it fails, the game returns to the main
		// menu with an error.
		final Runnable failRunnable = new Runnable() { @Override public void run() {
			for (Mod m : Mod.mods) {
				m.setPermanentlyEnabled(oldList.contains(m));
			}
			mrpd = new ModReloadProgressDialog(new Runnable() { @Override public void run() {
				// Giving up, with previous version.
				g.showError(Lang._t("unable_to_load_mp_mods"));
				if (!Mod.mods.contains(selected)) {
					selected = Mod.mods.isEmpty() ? null : Mod.mods.get(0);
				}
			} }, new Runnable() { @Override public void run() {
				// Returning to previous version fails.
				g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
				g.showError(Lang._t("Unable_to_reload_mods"));
			} });
		} };
		
		mrpd = new ModReloadProgressDialog(new Runnable() { @Override public void run() {
			// First trying, with selected version.
			if (canApply()) {
				failRunnable.run();
			} else if (leaveOnSuccess) {
				g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
			} else {
				if (!Mod.mods.contains(selected)) {
					selected = Mod.mods.isEmpty() ? null : Mod.mods.get(0);
				}
			}
		} }, failRunnable);
	}
	
	/**
	 * Leaves at once when nothing is staged; otherwise it raises the confirmation handled in input
	 * and render.
	 */
	private strictfp void leave() {
		if (canApply()) {
			leaveCheck = true;
		} else {
			g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
		}
	}
	
	/**
	 * After a successful reload, fixes the selection and resets the staged list to what actually
	 * loaded. A failed reload leaves this screen.
	 */
	private strictfp void reload() {
		mrpd = new ModReloadProgressDialog(new Runnable() { @Override public void run() {
			if (!Mod.mods.contains(selected)) {
				selected = Mod.mods.isEmpty() ? null : Mod.mods.get(0);
			}
			resetToBeEnabled();
		} }, new Runnable() { @Override public void run() {
			g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
			g.showError(Lang._t("Unable_to_reload_mods"));
		} });
	}
	
	/**
	 * Deletes the mod's directory right away, then moves the selection to the previous mod with
	 * wrap-around: with 3 mods and index 0, (0 + 3 - 1) % 3 = 2, the last mod. With a single mod
	 * the same mod comes back, so the selection becomes null. The deleted Mod stays in Mod.mods
	 * until the scheduled reload runs.
	 */
	private strictfp void doDelete() {
		AGame.deleteDir(deleteConfirm.dir);
		if (deleteConfirm == selected) {
			Mod old = selected;
			selected = Mod.mods.get((((Mod.mods.indexOf(selected) + Mod.mods.size()) - 1) % Mod.mods.size()));
			if (selected == old) {
				selected = null;
			}
		}
		doReload = true;
		deleteConfirm = null;
	}
	
	/**
	 * 16×16 chooser icon: a yellow square with a black border and a black plus sign.
	 */
	private class ModIcon implements Icon {
		@Override
		public strictfp void paintIcon(Component cmpnt, java.awt.Graphics g, int x, int y) {
			g.setColor(Color.BLACK);
			g.fillRect(x, y, 16, 16);
			g.setColor(Color.YELLOW);
			g.fillRect(x + 1, y + 1, 14, 14);
			g.setColor(Color.BLACK);
			g.fillRect(x + 7, y + 2, 2, 12);
			g.fillRect(x + 2, y + 7, 12, 2);
		}

		@Override
		public strictfp int getIconWidth() {
			return 16;
		}

		@Override
		public strictfp int getIconHeight() {
			return 16;
		}
	};
	/**
	 * Gives mod directories (those holding info.json) and .amod files the mod icon, and marks mod
	 * directories as not traversable, so the chooser selects them as items instead of opening
	 * them.
	 */
	private class ModFileView extends FileView {
		@Override
		public strictfp Icon getIcon(File f) {
			if ((f.isDirectory() && new File(f, "info.json").exists()) || f.getName().endsWith(".amod")) {
				return new ModIcon();
			}
			return super.getIcon(f);
		}
		
		@Override
		public strictfp Boolean isTraversable(File f) {
			if (f.isDirectory() && new File(f, "info.json").exists()) {
				return Boolean.FALSE;
			}
			return super.isTraversable(f);
		}
		
		@Override
		public strictfp String getName(File f) {
			return f.getName();
		}
	}
	private class ModFileFilter extends FileFilter {
		@Override
		public strictfp boolean accept(File f) {
			// Directories stay visible so the user can still navigate; .amod and .zip are the
			// archive types doInstall unzips.
			return f.isDirectory() || f.getName().endsWith(".amod") || f.getName().endsWith(".zip");
		}

		@Override
		public strictfp String getDescription() {
			return Lang._t("Mods") + " & ZIPs";
		}
	}
	
	/**
	 * Switches to an 800×600 window and shows the cursor so the Swing dialog can be used, runs the
	 * chooser, then restores the previous mode and cursor visibility.
	 */
	private strictfp void promptInstall(Input in) {
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_mod_to_install"));
		jfc.setApproveButtonText(Lang._t("Install"));
		jfc.setFileView(new ModFileView());
		jfc.setFileFilter(new ModFileFilter());
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		// Opens in the user's Desktop folder when one exists; otherwise the chooser's default
		// directory is used.
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
		}
		// showOpenDialog blocks until the dialog closes, so the game loop pauses during selection.
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			doInstall(jfc.getSelectedFile(), in);
		}
		
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
	
	private strictfp void doInstall(File f, Input in) {
		if (f == null || !f.exists()) {
			return;
		}
		
		File dst = null;
		if (!f.isDirectory()) {
			File tmpDst = new File(new File(new File(AGame.getGameDirectory(), "steam"), "tmp"), f.getName());
			FileInputStream fis = null;
			try {
				// Clears leftovers from an earlier unzip of a file with the same name, so old
				// files don't mix into the new install.
				AGame.deleteDir(tmpDst);
				fis = new FileInputStream(f);
				ZipUtils.unzip(fis, tmpDst);
				boolean success = false;
				File[] fs = tmpDst.listFiles();
				if (fs != null) {
					// Only immediate subfolders are checked, so an archive with info.json at its
					// root matches none and ends with unable_to_install_mod.
					for (File subDir : fs) {
						if (new File(subDir, "info.json").exists()) {
							dst = new File(new File(AGame.getGameDirectory(), "mods"), subDir.getName());
							if (dst.exists()) {
								installError = Lang._t("mod_already_installed");
								return;
							}
							// Moving rather than copying empties the temporary folder of the
							// installed part.
							FileUtils.moveDirectory(subDir, dst);
							success = true;
							break;
						}
					}
				}
				if (!success) {
					installError = Lang._t("unable_to_install_mod");
					return;
				}
			} catch (Exception e) {				
				installError = Lang._t("unable_to_install_mod");
				return;
			}
		} else {
			dst = new File(new File(AGame.getGameDirectory(), "mods"), f.getName());
			if (dst.exists()) {
				installError = Lang._t("mod_already_installed");
				return;
			}
			try {
				FileUtils.copyDirectory(f, dst);
			} catch (Exception e) {
				installError = Lang._t("unable_to_copy_mod");
				return;
			}
		}
		reload();
		// Reload once more if the installed mod loaded its info but isn't permanently enabled.
		for (Mod m : Mod.mods) {
			if (m.dir.equals(dst) && m.loadInfoFailed == false && !m.isPermanentlyEnabled()) {
				reload();
				break;
			}
		}
	}
	
	/**
	 * Uses the same window and cursor switch as promptInstall. The default target is <id>.amod on
	 * the Desktop; an existing file is deleted first, and on failure the partial file is deleted
	 * and the exception text is shown through clean.
	 */
	private strictfp void exportCurrentMod(Input in) {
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
			jfc.setSelectedFile(new File(desktopF, selected.id + ".amod"));
		}
		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				ZipUtils.enzip(selected.dir, fos);
				fos.flush();
			} catch (Exception e) {
				f.delete();
				installError = clean(e.toString());
			} finally {
				try {
					// If the stream was never opened, fos is still null here; the empty catch
					// absorbs that exception as well as close errors.
					fos.close();
				} catch (Exception e) {}
			}
		}

		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
	
	/**
	 * Queues a download of the published entry whose title matches the selected mod's English
	 * name. The button that calls it is only drawn when such an entry exists.
	 */
	private strictfp void syncCurrentMod() {
		Entry e = PublishedItemsManager.get(Type.MOD, selected.getIdeallyEnglishName());
		ArrayList<Entry> downloadList = new ArrayList<Entry>();
		downloadList.add(e);
		dmp = new DownloadPublishedZippedItemsProcess(downloadList);
	}
	
	/**
	 * True if any published mod entry has no local mod with the same title;
	 * downloadMissingPublisheds collects exactly those entries.
	 */
	private strictfp boolean missingPublisheds() {
		for (Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type == Type.MOD && !Mod.isLocalPresentWithName(e.title)) {
				return true;
			}
		}
		return false;
	}
	
	private strictfp void downloadMissingPublisheds() {
		ArrayList<Entry> downloadList = new ArrayList<Entry>();
		for (Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type == Type.MOD && !Mod.isLocalPresentWithName(e.title)) {
				downloadList.add(e);
			}
		}
		// No process is started for an empty list, so dmp stays null and the normal screen keeps
		// showing.
		if (!downloadList.isEmpty()) {
			dmp = new DownloadPublishedZippedItemsProcess(downloadList);
		}
	}

	@Override
	public strictfp void input(Input in, State drawState, Pt cursor, Pt click, int ms) {
		// Modal states take priority in this order, and each returns, so keys below are ignored
		// while one is active.
		if (mrpd != null) {
			// Callbacks run inside tick can install a new dialog, as apply's failure path does.
			// The field is cleared only if it still holds the dialog that just finished, so the
			// new one survives.
			ModReloadProgressDialog myMrpd = mrpd;
			if (mrpd.tick(in) && myMrpd == mrpd) {
				mrpd = null;
			}
			return;
		}
		if (ump != null) {
			// The upload is ticked until it reports done. If it then needs the agreement signed,
			// it stays here until render's dialog clears ump.
			if (umpp == null || !umpp.done) {
				umpp = ump.tick(in);
			}
			if (umpp.done && !ump.needsWLA) {
				umpCompleteWait += ms;
				if (umpCompleteWait >= 2000) {
					Analytics.modUpload(!umpp.failed);
					ump = null;
					umpp = null;
					umpCompleteWait = 0;
				}
			}
			return;
		}
		if (dmp != null) {
			// When the download finishes, a reload picks up the newly written mod folders.
			dmpp = dmp.tick();
			if (dmpp.done) {
				dmp = null;
				reload();
			}
			return;
		}
		if (doReload) {
			reload();
			doReload = false;
			return;
		}
		// ENTER or ESCAPE dismisses the error without returning, so the rest of input still runs
		// in this call.
		if (installError != null) {
			if (in.keyPressed("ENTER") || in.keyPressed("ESCAPE")) {
				installError = null;
			}
		} else {
			if (deleteConfirm != null) {
				if (in.keyPressed("ENTER")) {
					doDelete();
				}
				if (in.keyPressed("ESCAPE")) {
					deleteConfirm = null;
				}
				return;
			}
			// ENTER applies and leaves only if the reload succeeds; ESCAPE leaves and drops the
			// staged changes.
			if (leaveCheck) {
				if (in.keyPressed("ENTER")) {
					apply(true);
				} else if (in.keyPressed("ESCAPE")) {
					g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
				}
				return;
			}
		}
		if (in.keyPressed(Keys.get("leave", "L")) || in.keyPressed("ESCAPE")) {
			leave();
			return;
		}
		if (in.keyPressed(Keys.get("mods_reload", "R"))) {
			reload();
			return;
		}
		if (in.keyPressed(Keys.get("mods_install", "I"))) {
			promptInstall(in);
			return;
		}
		if (canApply() && in.keyPressed("ENTER")) {
			apply(false);
			return;
		}
		// Moves up with wrap-around: index 0 of 4 gives (0 + 4 - 1) % 4 = 3. A missing selection
		// jumps to the last mod.
		if (in.keyPressed("UP")) {
			if (selected != null && Mod.mods.contains(selected)) {
				selected = Mod.mods.get((((Mod.mods.indexOf(selected) + Mod.mods.size()) - 1) % Mod.mods.size()));
			} else {
				selected = Mod.mods.isEmpty() ? null : Mod.mods.get(Mod.mods.size() - 1);
			}
		}
		if (in.keyPressed("DOWN")) {
			if (selected != null && Mod.mods.contains(selected)) {
				// Moves down with wrap-around: index 3 of 4 gives (3 + 1) % 4 = 0.
				selected = Mod.mods.get(((Mod.mods.indexOf(selected) + 1) % Mod.mods.size()));
			} else {
				selected = Mod.mods.isEmpty() ? null : Mod.mods.get(0);
			}
		}
		// Gives the scroll bars their input areas: the list fills the left half of the screen, and
		// the description sits to its right, below a 300-pixel block plus window insets.
		ScreenMode sm = in.mode();
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int x = MyDraw.SIDE_CLEARANCE;
		int w = (int) (sm.width * 0.5);
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		modsSB.tick(in, x, y, w, h);
		x += w + MyDraw.UI_SPACING;
		y += 300 + MyDraw.WINDOW_INSET * 2 + MyDraw.UI_SPACING;
		h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		w = sm.width - x - MyDraw.SIDE_CLEARANCE;
		descSB.tick(in, x, y, w, h);
	}
	
	/**
	 * Each row is one big-font line plus one normal line, plus spacing. The logo square is innerH
	 * wide, and the rest of the row holds the name, status and controls.
	 */
	ScrollBar.ScrollElementAdapter<Mod> modAdapter = new ScrollBar.ScrollElementAdapter<Mod>() {
		@Override
		public int getHeight(Mod t, MyDraw d, int availableWidth) {
			return AGame.BIG_FOUNT.height + AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
		}

		@Override
		public void draw(final Mod mod, final MyDraw d, int x, int y, int width) {
			final int H = AGame.BIG_FOUNT.height + AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
			final int innerH = AGame.BIG_FOUNT.height + AGame.FOUNT.height;
			if (mod.logo != null) {
				((Graphics) d.frame().nativeRenderer()).drawImage(mod.logo, x + 1, y + 1, x + innerH - 1, y + innerH - 1, 0, 0, 512, 512);
				d.drawPanelBorder(x, y, innerH, innerH);
			} else {
				d.drawPanel(x, y, innerH, innerH);
			}
			// Clicking anywhere on the row makes this mod the selected one.
			d.hook(x, y, width, H, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) { @Override public void run(Input in, Pt p, Hook.Type type) { selected = mod; } });
			x += innerH + MyDraw.UI_SPACING;
			width -= innerH + MyDraw.UI_SPACING;
			
			String mn = mod.getName();
			// The selected colour takes precedence over the grey used for disabled mods.
			if (mod == selected) {
				mn = MyDraw.SELECTED_C + mn;
			} else if (!mod.isCurrentlyEnabled()) {
				mn = "[bbbbbb]" + mn;
			}
			if (mod.isLocal && PublishedItemsManager.get(Type.MOD, mod.getIdeallyEnglishName()) != null) {
				mn += " [65c0f9]" + Lang._t("Published");
			}
			if (!mod.isLocal) {
				mn += " [65c0f9]Steam";
			}
			// The name's width leaves room for the delete button and the Enabled toggle at the
			// right edge.
			d.text(mn, AGame.BIG_FOUNT, x, y, width - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING - d.tw(Lang._t("Enabled")) - MyDraw.UI_SPACING, AGame.BIG_FOUNT.height, 0, true);

			// A preempted or failed mod shows only its error line, so it gets no toggle and no
			// delete button.
			if (mod.preemptedBy != null) {
				d.text("[bb421d]" + Lang._t("mod_preempted", mod.preemptedBy.getName()), AGame.FOUNT, x, y + AGame.BIG_FOUNT.height);
			} else if (mod.loadFailed) {
				d.text("[bb421d]" + Lang._t("mod_loading_failed"), AGame.FOUNT, x, y + AGame.BIG_FOUNT.height);
			} else {
				if (mod.isCurrentlyEnabled()) {
					d.text(Lang._t("Enabled"), AGame.FOUNT, x, y + AGame.BIG_FOUNT.height);
				}
				if (mod.isLocal) {
					d.iconButton(x + width - MyDraw.BUTTON_H, y, REMOVE, new Runnable() { @Override public void run() { deleteConfirm = mod; } }, true);
					d.tooltip(x + width - MyDraw.BUTTON_H, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Delete_Mod"));
				}
				// The toggle only changes staged membership, and its state shows the staged choice
				// rather than what is currently loaded.
				d.toggle(x + width - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING - d.tw(Lang._t("Enabled")), y, d.tw(Lang._t("Enabled")), Lang._t("Enabled"), null, new InputRunnable() { @Override public void run(Input in) {
					if (toBeEnabled.contains(mod)) {
						toBeEnabled.remove(mod);
					} else {
						toBeEnabled.add(mod);
					}
				} }, toBeEnabled.contains(mod), true);
			}
		}
	};
	
	private final StringAdapter descAdapter = new StringAdapter(true);
	
	/**
	 * Replaces brace and bracket characters with parentheses so free text does not clash with the
	 * [rrggbb] colour prefixes used here; for example "a[1]" becomes "a(1)".
	 */
	public static strictfp String clean(String s) {
		return s.replace("{", "(").replace("}", ")").replace("[", "(").replace("]", ")");
	}

	/**
	 * Drawing follows the same priority as input, so the active modal is the only thing drawn over
	 * the background.
	 */
	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.drawTopBar(sm);
		if (mrpd != null) {
			mrpd.render(d, sm, hs, cursor);
			return;
		}
		if (ump != null && umpp != null && umpp.done && ump.needsWLA) {
			// Discards hooks registered so far this frame, so only this dialog's controls respond.
			hs.list.clear();
			d.messageDialog(sm.width / 2 - 150, sm.height / 3,
					300,
					Lang._t("Sign_WLA_message"),
					new Runnable() { @Override public void run() {
						// The upload is cleared before the overlay is opened; if opening it
						// throws, the manual-instructions dialog takes over.
						UploadModProcess finishedUmp = ump;
						ump = null;
						umpp = null;
						try {
							SteamBackend.friends.activateGameOverlayToWebPage("steam://url/CommunityFilePage/" + finishedUmp.needsWLAId);
						} catch (Throwable t) {
							needsManualWLA = true;
						}
					} });
			return;
		}
		if (needsManualWLA) {
			hs.list.clear();
			d.messageDialog(sm.width / 2 - 250, sm.height / 3,
					500,
					Lang._t("Manual_WLA_message"),
					new Runnable() { @Override public void run() { needsManualWLA = false; } });
			return;
		}
		if (ump != null) {
			hs.list.clear();
			int w = 300 + MyDraw.WINDOW_INSET * 2;
			int h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2;
			int x = sm.width / 2 - w / 2;
			int y = sm.height / 2 - h / 2;
			d.drawShadowedPanel(x,
					y,
					w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			if (umpp != null) {
				d.text(umpp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			// Dividing by max(1, total) keeps the bar at 0 when total is 0 instead of dividing by
			// zero; progress 3 of total 12 fills a quarter.
			d.progressBar(x, y, 300, umpp == null ? 0 : ((double) umpp.progress) / StrictMath.max(1, umpp.total));
			return;
		}
		if (dmp != null) {
			hs.list.clear();
			int w = 300 + MyDraw.WINDOW_INSET * 2;
			int h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2;
			int x = sm.width / 2 - w / 2;
			int y = sm.height / 2 - h / 2;
			d.drawShadowedPanel(x,
					y,
					w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			if (dmpp != null) {
				d.text(dmpp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			d.progressBar(x, y, 300, dmpp == null ? 0 : ((double) dmpp.progress) / StrictMath.max(1, dmpp.total));
			return;
		}
		// Top-bar buttons are placed right to left: each one moves x left by its own width plus
		// spacing.
		int bw = d.bw(Lang._t("Leave"));
		int x = sm.width - MyDraw.SIDE_CLEARANCE - bw;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() { @Override public void run() { leave(); } });
		bw = d.bw("Apply", "ENTER");
		x -= bw + MyDraw.BUTTON_SPACING;
		d.goldbutton(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Apply"), "ENTER", new InputRunnable() { @Override public void run(Input in) { apply(false); } }, canApply());
		bw = d.bw(Lang._t("Reset"));
		x -= bw + MyDraw.BUTTON_SPACING;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Reset"), new InputRunnable() { @Override public void run(Input in) { resetToBeEnabled(); } });
		bw = d.bw(Lang._t("Disable_All"));
		x -= bw + MyDraw.BUTTON_SPACING;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Disable_All"), null, new InputRunnable() { @Override public void run(Input in) { disableAll(); } });
		bw = d.bw(Lang._t("Reload"));
		x -= bw + MyDraw.BUTTON_SPACING;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Reload"), Keys.get("mods_reload", "R"), new InputRunnable() { @Override public void run(Input in) { reload(); } });
		bw = d.bw(Lang._t("Install_Mod"));
		x -= bw + MyDraw.BUTTON_SPACING;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Install_Mod"), Keys.get("mods_install", "I"), new InputRunnable() { @Override public void run(Input in) { promptInstall(in); } });
		bw = d.bw("Nexus Mods");
		x -= bw + MyDraw.BUTTON_SPACING;
		// After opening the page in the browser, analytics are flushed and the game exits. Any
		// exception, such as unsupported browsing, is ignored and the game keeps running.
		d.button(x, MyDraw.TOP_BAR_INSET, bw, "Nexus Mods", null, new InputRunnable() { @Override public void run(Input in) {
			try {
				Desktop.getDesktop().browse(new URI("https://www.nexusmods.com/airshipsconquertheskies"));
				Analytics.flushSync(new Runnable() {
					@Override
					public void run() {
						in.quit();
						System.exit(0);
					}
				});
			} catch (Exception e) {}
		}});
		bw = d.bw(Lang._t("Download_published_items"));
		// x moves left even when the download button is hidden, so its place stays empty.
		x -= bw + MyDraw.BUTTON_SPACING;
		if (SteamBackend.isEnabled() && missingPublisheds()) {
			d.button(x, MyDraw.TOP_BAR_INSET, bw, Lang._t("Download_published_items"), new Runnable() { @Override public void run() { downloadMissingPublisheds(); } });
		}
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING * 3;
		x = MyDraw.SIDE_CLEARANCE;
		int w = (int) (sm.width * 0.5);
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		// The hint appears when no mods are available, with a link to the store workshop if Steam
		// is enabled and to Nexus Mods otherwise.
		if (Mod.getAvailableMods().isEmpty()) {
			String t = SteamBackend.isEnabled() ? Lang._t("no_mods_hint_steam") : Lang._t("no_mods_hint");
			d.text(t, AGame.FOUNT, sm.width / 2 - (int) d.textSize(t, AGame.FOUNT).x / 2, y, 10000);
			if (SteamBackend.isEnabled()) {
				bw = d.bw(Lang._t("Link"));
				d.button(sm.width / 2 - bw / 2, y + AGame.FOUNT.lineHeight + MyDraw.UI_SPACING, bw, Lang._t("Link"), new InputRunnable() { @Override public void run(Input in) {
					try {
						Desktop.getDesktop().browse(new URI("https://steamcommunity.com/app/342560/workshop/"));
						Analytics.flushSync(new Runnable() {
							@Override
							public void run() {
								in.quit();
								System.exit(0);
							}
						});
					} catch (Exception e) {}
				} });
			} else {
				bw = d.bw(Lang._t("Nexus Mods"));
				d.button(sm.width / 2 - bw / 2, y + AGame.FOUNT.lineHeight + MyDraw.UI_SPACING, bw, "Nexus Mods", new InputRunnable() { @Override public void run(Input in) {
					try {
						Desktop.getDesktop().browse(new URI("https://www.nexusmods.com/airshipsconquertheskies"));
						Analytics.flushSync(new Runnable() {
							@Override
							public void run() {
								in.quit();
								System.exit(0);
							}
						});
					} catch (Exception e) {}
				} });
			}
		} else {
			modsSB.draw(d, x, y, w, h, Mod.mods, modAdapter);
		}
		if (selected == null) {
			return;
		}
		x += w + MyDraw.UI_SPACING;
		// Screens shorter than 1000 pixels get a 256-pixel logo frame instead of 512.
		int frameSize = (sm.height < 1000) ? 256 : 512;
		d.drawWindow(x, y,
				frameSize + MyDraw.WINDOW_INSET * 2,
				frameSize + MyDraw.WINDOW_INSET * 2);
		if (selected.logo != null) {
			((Graphics) d.frame().nativeRenderer()).drawImage(selected.logo, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, x + MyDraw.WINDOW_INSET + frameSize, y + MyDraw.WINDOW_INSET + frameSize, 0, 0, 512, 512);
		}
		y += frameSize + MyDraw.WINDOW_INSET * 2 + MyDraw.UI_SPACING;
		bw = d.bw(Lang._t("Export_to_file"));
		d.button(x, y, bw, Lang._t("Export_to_file"), null, new InputRunnable() { @Override public void run(Input in) { exportCurrentMod(in); } });
		int x2 = x + bw + MyDraw.BUTTON_SPACING;
		// Publishing is only offered for local mods: one without a published entry gets Publish,
		// and one with an entry gets Update and Sync.
		if (SteamBackend.isEnabled() && selected.isLocal) {
			Entry e = PublishedItemsManager.get(Type.MOD, selected.getIdeallyEnglishName());
			if (e == null) {
				bw = d.bw(Lang._t("Publish_to_Steam"));
				d.button(x2, y, bw, Lang._t("Publish_to_Steam"), null, new InputRunnable() { @Override public void run(Input in) { ump = new UploadModProcess(selected, null); } });
				x2 += bw + MyDraw.BUTTON_SPACING;
			} else {
				bw = d.bw(Lang._t("Update_on_Steam"));
				d.button(x2, y, bw, Lang._t("Update_on_Steam"), null, new InputRunnable() { @Override public void run(Input in) { ump = new UploadModProcess(selected, e); } });
				x2 += bw + MyDraw.BUTTON_SPACING;
				bw = d.bw(Lang._t("Sync_from_Steam"));
				d.button(x2, y, bw, Lang._t("Sync_from_Steam"), new Runnable() { @Override public void run() { syncCurrentMod(); } });
				x2 += bw + MyDraw.BUTTON_SPACING;
			}
		}
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		w = sm.width - x - MyDraw.SIDE_CLEARANCE;
		// The description pane shows, in order: the build log, only with editor tools on and red
		// if the build failed; the description in the current language, falling back to English;
		// red load logs after a failure; and the warnings, which are always shown.
		ArrayList<String> info = new ArrayList<String>();
		if (selected.buildLog != null && SimplePref.EDITOR_TOOLS.get()) {
			info.add((selected.buildFailed ? "[bb421d]" : "") + clean(selected.buildLog));
		}
		if (selected.description.containsKey(Lang.currentLocale)) {
			info.add(clean(selected.description.get(Lang.currentLocale)));
		} else if (selected.description.containsKey(Locale.ENGLISH)) {
			info.add(clean(selected.description.get(Locale.ENGLISH)));
		}
		if (selected.loadInfoFailed || selected.loadFailed) {
			if (selected.infoLog != null) {
				info.add("[bb421d]" + clean(selected.infoLog));
			}
			if (selected.loadLog != null) {
				info.add("[bb421d]" + clean(selected.loadLog));
			}
		}
		info.add("[bb421d]" + clean(selected.getWarnings()));
		descSB.draw(d, x, y, w, h, info, descAdapter);
		// Dialogs are drawn last, over the detail pane, and at most one shows, with errors first,
		// then delete, then leave.
		if (installError != null) {
			hs.list.clear();
			d.messageDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150,
					w + 40,
					installError,
					new Runnable() { @Override public void run() { installError = null; } });
		} else if (deleteConfirm != null) {
			hs.list.clear();
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150,
					w + 40,
					Lang._t("Delete_mod_x", deleteConfirm.getName()),
					new Runnable() { @Override public void run() { doDelete(); } },
					new Runnable() { @Override public void run() { deleteConfirm = null; } });
		} else if (leaveCheck) {
			hs.list.clear();
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150,
					w + 40,
					Lang._t("Apply_changes_before_leaving_"),
					Lang._t("Apply"),
					Lang._t("Leave"),
					new Runnable() { @Override public void run() { apply(true); } },
					new Runnable() { @Override public void run() { g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO); } });
		}
	}

	@Override
	public strictfp ArrayList<String> music() {
		// No music plays on this screen, and the day appearance is requested without being forced.
		return AGame.NO_MUSIC;
	}

	@Override
	public strictfp String appearancePostfix() {
		return "DAY";
	}

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() {
		return false;
	}
	

}
