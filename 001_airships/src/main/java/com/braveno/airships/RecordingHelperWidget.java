/*
 * Supplies the file screen's side panel and filter for recordings. It reads headers one file per
 * tick into headerCache, keyed by joined path, and renders the selected file's header with Export
 * and Import buttons. setSelectedFile and clearCacheFor keep selectedHeader in step with the
 * cache, and retain filters the listing by cached header version. Import and export switch to a
 * small window, run a Swing file dialog and copy the file; a successful import raises a one-shot
 * update flag.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingHelperWidget implements FileScreen.HelperWidget, FileScreen.Filter {
	public final JSONFileBackend backend;

	public RecordingHelperWidget(JSONFileBackend backend) {
		this.backend = backend;
	}

	/**
	 * A present key with a null value marks a file that was tried and could not be read, so tick
	 * does not retry it.
	 */
	public final HashMap<String, Recording.Header> headerCache = new HashMap<String, Recording.Header>();
	public List<String> selectedFile;
	public Recording.Header selectedHeader;

	@Override
	public strictfp void setSelectedFile(List<String> path) {
		selectedFile = path;
		selectedHeader = null;
		// Null until tick has read this path, or when that read failed.
		selectedHeader = headerCache.get(FileScreen.joinPath(path));
	}

	@Override
	public strictfp void clearCacheFor(List<String> path) {
		// Dropping the entry makes a later tick read the file again.
		headerCache.remove(FileScreen.joinPath(path));
		if (path.equals(selectedFile)) {
			selectedHeader = null;
		}
	}
	/**
	 * Identity sentinel cached for a selected directory, which render skips; it keeps the Header
	 * defaults, including the version that retain checks.
	 */
	public static final Recording.Header IS_DIRECTORY = new Recording.Header();

	@Override
	public strictfp void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
		List<String> toRead = null;
		if (selectedHeader != null || selectedFile == null || headerCache.containsKey(FileScreen.joinPath(selectedFile))) {
			List<String> children = backend.list(dirPath);
			for (String c : children) {
				// Only cache unread headers
				if (!headerCache.containsKey(c)) {
					List<String> cp = FileScreen.splitPath(c);
					if (!backend.isDirectory(cp)) {
						toRead = cp;
						break;
					}
				}
			}
		} else {
			toRead = selectedFile;
		}

		if (toRead == null) { return; }

		// A missing file returns without caching, so it is tried again on the next tick.
		File f = backend.getRawFile(toRead);
		if (f == null || !f.exists()) {
			return;
		}

		BufferedReader r = null;
		String cachePath = FileScreen.joinPath(toRead);
		try {
			Recording.Header h;
			if (f.isDirectory()) {
				h = IS_DIRECTORY;
			} else {
				r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				// Only the first line is parsed as header JSON; an empty or malformed first line
				// throws into the catch.
				h = new Recording.Header(new JSONObject(r.readLine()));
			}
			if (toRead.equals(selectedFile)) {
				selectedHeader = h;
			}
			headerCache.put(cachePath, h);
		} catch (Exception e) {
			// In debug runs an unreadable file gets a placeholder header with two one-ship sides;
			// otherwise nothing is cached here and finally stores null.
			if (AGame.isDebug()) {
				JSONArray sides = new JSONArray();
				sides.put(new JSONObject().put("name", "Side").put("shipNames", new JSONArray().put("Ship")));
				sides.put(new JSONObject().put("name", "Side").put("shipNames", new JSONArray().put("Ship")));
				Recording.Header h = new Recording.Header(new JSONObject()
					.put("headerVersion", 1)
					.put("type", "SINGLE_COMBAT")
					.put("numTicks", 0)
					.put("version", 102017)
					.put("gameVersion", "1.0.20.2")
					.put("sides", sides)
					.put("timestamp", LocalDateTime.now().toString())
				);
				if (toRead.equals(selectedFile)) {
					selectedHeader = h;
				}
				headerCache.put(cachePath, h);
			}
		} finally {
			// Gives every attempted path a cache entry so a failed read is not repeated; the close
			// is wrapped because r stays null for directories and failed opens.
			if (!headerCache.containsKey(cachePath)) {
				headerCache.put(cachePath, null);
			}
			try { r.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Starts true so the first poll reports an update.
	 */
	private boolean updateNeeded = true;

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
		if (selectedHeader != null && selectedHeader != IS_DIRECTORY) {
			d.drawPanel(x, y, w, h); x += MyDraw.PANEL_INSET; y += MyDraw.PANEL_INSET;
			w -= MyDraw.PANEL_INSET * 2; h -= MyDraw.PANEL_INSET * 2;
			int top = y;
			Rect sz = d.textSize(selectedHeader.getName(), AGame.BIGGER_FOUNT, x, y, w);
			d.text(selectedHeader.getName(), AGame.BIGGER_FOUNT, x, y, w);
			y += sz.height + MyDraw.UI_SPACING;

			if (selectedHeader.version != 102017) {
				sz = d.textSize(Lang._t("Recording_outdated", selectedHeader.gameVersion), AGame.FOUNT, x, y, w);
				d.text(MyDraw.ERROR_C + Lang._t("Recording_outdated", selectedHeader.gameVersion), AGame.FOUNT, x, y, w);
				y += sz.height + MyDraw.UI_SPACING;
			}

			// Style "MS" is Joda's medium date with short time, in the current locale.
			d.text(selectedHeader.timestamp.toString(DateTimeFormat.patternForStyle("MS", Lang.currentLocale)), AGame.FOUNT, x, y);
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;

			String timeS = Recording.ticksToTime(selectedHeader.numTicks);
			d.text(timeS, AGame.FOUNT, x, y);
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;

			// The Export button uses this snapshot, so the suggested name comes from the header
			// shown when the button was drawn.
			final Recording.Header hdr = selectedHeader;

			y = top + h - MyDraw.BUTTON_H;
			int bw = d.bw(Lang._t("Export"));
			d.button(x, y, bw, Lang._t("Export"), new InputRunnable() { public void run(Input in) { doExportRecording(in, backend.getRawFile(selectedFile), hdr); } });
			x += bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(Lang._t("Import"));
			d.button(x, y, bw, Lang._t("Import"), new InputRunnable() { public void run(Input in) { doImportRecording(in); } });
		}
	}

	@Override
	public strictfp List<FileScreen.Button> getButtons() {
		return Collections.emptyList();
	}

	@Override
	public strictfp void close() {}

	@Override
	public strictfp boolean blocking() {
		return false;
	}

	@Override
	public strictfp boolean popUpdateNeeded() {
		// Reports true once for each time the flag was set, then clears it.
		if (updateNeeded) {
			updateNeeded = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public strictfp boolean retain(String path) {
		// Only cached headers whose version is 102017 pass, so unread, failed and outdated files
		// are hidden; the IS_DIRECTORY sentinel carries that version by default.
		Recording.Header h = headerCache.get(path);
		return h != null && h.version == 102017;
	}

	/**
	 * Switches to an 800x600 window and shows the cursor for the Swing dialog. Both are restored
	 * on every way out, including a declined overwrite. Copy errors are shown in a dialog, and updateNeeded
	 * is set only after a successful copy.
	 */
	private strictfp void doImportRecording(Input in) {
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_recording_to_import"));
		jfc.setApproveButtonText(Lang._t("Import"));
		jfc.setFileFilter(new FF());
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
		}
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			try {
				File dst = new File(new File(AGame.getGameDirectory(), "recordings"), f.getName());
				if (dst.exists()) {
					if (JOptionPane.showConfirmDialog(null, Lang._t("confirm_overwrite_x", f.getName()), Lang._t("confirm_overwrite"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						in.setMode(sm);
						in.setCursorVisible(cursorVisible);
						return;
					}
				}
				// copyFile replaces an existing destination, which is why the confirmation comes
				// first.
				FileUtils.copyFile(f, dst);
				updateNeeded = true;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, e.toString(), Lang._t("Import"), JOptionPane.ERROR_MESSAGE);
			}
		}
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}

	private class FF extends FileFilter {
		@Override
		public strictfp boolean accept(File file) {
			// Accepts directories so the chooser can navigate, and hides names that start with a
			// dot.
			return !file.getName().startsWith(".") && (file.isDirectory() || file.getName().endsWith(".json"));
		}
		@Override
		public strictfp String getDescription() {
			return ".json";
		}
	}

	/**
	 * Handles the window and cursor like import. The suggested name is the file-safe header name
	 * plus ".json", falling back to the source file's name when that is empty, and it is preset
	 * only when the Desktop folder exists.
	 */
	private strictfp void doExportRecording(Input in, File srcF, Recording.Header srcH) {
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
			String name = AGame.makeFileSafe(srcH.getName());
			if (name.isEmpty()) {
				name = srcF.getName();
			} else {
				name = name + ".json";
			}
			jfc.setSelectedFile(new File(desktopF, name));
		}
		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			try {
				FileUtils.copyFile(srcF, f);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, e.toString(), Lang._t("Export"), JOptionPane.ERROR_MESSAGE);
			}
		}
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
}
