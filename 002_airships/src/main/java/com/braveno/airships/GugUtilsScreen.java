/*
 * Gives players a screen for converting saved games between the binary GUG format and readable
 * JSON, one file at a time or as whole folders. Work is split over two threads: a button or key
 * calls doSwing, which switches the game out of fullscreen and posts a file-chooser runnable to
 * the Swing event thread. That runnable stores sourceF and targetF and then sets mode. input() on
 * the game loop polls mode, runs the matching conversion, and restores the display. The volatile
 * fields carry this hand-off; mode is written last so the game thread sees the chosen files once
 * it sees the new mode.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStream;

public strictfp class GugUtilsScreen implements Screen {
	final AirshipGame g;
	
	/**
	 * CHOOSING means a dialog is still open. ABORT means the user cancelled. Each of the other
	 * values names which conversion input() should run next.
	 */
	strictfp enum Mode {
		CHOOSING, GUG_JSON, JSON_GUG, GUG_JSON_DIR, JSON_GUG_DIR, ABORT
	}
	
	/**
	 * Null means the screen is idle. Only doSwing moves it away from null, and only input() puts
	 * it back, so just one dialog sequence can run at a time.
	 */
	volatile Mode mode = null;
	volatile File sourceF, targetF;
	/**
	 * Fullscreen mode saved by doSwing, or null if the game was already windowed; input() restores
	 * it after the dialogs finish.
	 */
	ScreenMode sm;
	boolean cursorVisible;
	
	public GugUtilsScreen(AirshipGame g) { this.g = g; }
	
	@Override public ArrayList<String> music() { return AGame.NO_MUSIC; }
	@Override public String appearancePostfix() { return ""; }
	@Override public boolean alwaysUseAppearancePostfix() { return false; }

	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// A pending mode means the Swing thread is busy or has finished choosing; in either case
		// the usual key handling below is skipped for this frame.
		if (mode != null) {
			ArrayList<String> failedFileNames = new ArrayList<>();
			switch (mode) {
			case CHOOSING:
				// Returning here leaves the display settings as they are until the dialog thread
				// sets a final mode.
				return;
			case GUG_JSON:
				try {
					gugToJSON(sourceF, targetF);
				} catch (Exception e) {
					g.showError("Unable to convert file: " + e.getMessage());
				}
				break;
			case JSON_GUG:
				try {
					jsonToGUG(sourceF, targetF);
				} catch (Exception e) {
					g.showError("Unable to convert file: " + e.getMessage());
				}
				break;
			case GUG_JSON_DIR:
				if (!gugToJSONRecursive(sourceF, targetF, failedFileNames)) {
					StringBuilder sb = new StringBuilder("Conversion of the following files failed:");
					for (String s : failedFileNames) { sb.append("\n").append(s); }
					g.showError(sb.toString());
				}
				break;
			case JSON_GUG_DIR:
				// If the chosen target lacks a ".json" suffix and a sibling with ".json" appended
				// does not exist, the target becomes that sibling; for example "mysave" becomes
				// "mysave.json".
				if (!targetF.getName().endsWith(".json")) {
					File newTargetF = new File(targetF.getParentFile(), targetF.getName() + ".json");
					if (!newTargetF.exists()) {
						targetF = newTargetF;
					}
				}
				
				if (!jsonToGUGRecursive(sourceF, targetF, failedFileNames)) {
					StringBuilder sb = new StringBuilder("Conversion of the following files failed:");
					for (String s : failedFileNames) { sb.append("\n").append(s); }
					g.showError(sb.toString());
				}
				break;
			case ABORT:
				sourceF = null;
				targetF = null;
			}
			// This runs after any result, ABORT included, so the fullscreen mode and cursor state
			// captured by doSwing are always put back before mode returns to null.
			if (sm != null) {
				in.setMode(sm);
			}
			in.setCursorVisible(cursorVisible);
			mode = null;
			return;
		}
		if (in.keyPressed("ESCAPE")) {
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
			return;
		}
		// These keys call the same methods as the buttons drawn in render().
		if (in.keyPressed("G")) { gugToJSON(in); }
		if (in.keyPressed("J")) { jsonToGUG(in); }
		if (in.keyPressed("S")) { gugToJSONSave(in); }
		if (in.keyPressed("V")) { jsonToGUGSave(in); }
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.drawTopBar(sm);
		int bw = d.bw("Leave");
		int x = sm.width - MyDraw.SIDE_CLEARANCE - bw;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, "Leave", new Runnable() { public void run() { g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO); } });
		
		// All four action buttons share the widest label's width, and the width of "Leave" is the
		// lower bound.
		bw = Math.max(bw, d.bw("GUG File -> JSON File", "G"));
		bw = Math.max(bw, d.bw("JSON File -> GUG File", "J"));
		bw = Math.max(bw, d.bw("GUG Save Folder -> Folder of JSON Files", "S"));
		bw = Math.max(bw, d.bw("Folder of JSON Files -> GUG Save Folder", "V"));
		
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		x = MyDraw.SIDE_CLEARANCE + bw + MyDraw.UI_SPACING;
		// The line width is capped by the width of a fixed sample string, and is smaller still on
		// narrow screens so that the text stays clear of the right edge.
		d.text("GUG is a binary file format that stores JSON data efficiently. It's used for storing saved games. With these utilities, you can convert between GUG and JSON files, to inspect and edit save games easily. You can convert individual files or whole save game folders. Caveat emptor.",
			AGame.FOUNT, x, y, Math.min((int) d.textSize("WWWWWWWWWWWWWWWWWWWWWWWWWxxxxxxxxxxxxxxxxxxxx", AGame.FOUNT).x, sm.width - x - MyDraw.SIDE_CLEARANCE));
		
		x = MyDraw.SIDE_CLEARANCE;
		
		d.button(x, y, bw, "GUG File -> JSON File", "G", new InputRunnable() { public void run(Input in) { gugToJSON(in); } });
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		d.button(x, y, bw, "JSON File -> GUG File", "J", new InputRunnable() { public void run(Input in) { jsonToGUG(in); } });
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		d.button(x, y, bw, "GUG Save Folder -> Folder of JSON Files", "S", new InputRunnable() { public void run(Input in) { gugToJSONSave(in); } });
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		d.button(x, y, bw, "Folder of JSON Files -> GUG Save Folder", "V", new InputRunnable() { public void run(Input in) { jsonToGUGSave(in); } });
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
	}
	
	/**
	 * Does nothing if a dialog sequence is already under way. Otherwise it records the cursor
	 * state, drops fullscreen or fullscreen-window mode for an 800x600 window, and hands r to the
	 * Swing thread.
	 */
	void doSwing(Input in, Runnable r) {
		if (mode != null) {
			return;
		}
		sm = null;
		if (in.mode().fullscreen || in.mode().fullscreenWindow) {
			sm = in.mode();
			in.setMode(new ScreenMode(800, 600, false));
		}
		cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);
		mode = Mode.CHOOSING;
		SwingUtilities.invokeLater(r);
	}	
	
	/**
	 * Opens a chooser for one .gug file, starting in the game's saves folder if it exists. A
	 * second chooser then asks where to save the JSON, starting on the user's Desktop. Cancelling
	 * either chooser sets ABORT.
	 */
	void gugToJSON(Input in) {
		doSwing(in, new Runnable() { public void run() {
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Choose GUG file to convert");
			jfc.setApproveButtonText("Convert");
			jfc.setFileFilter(new FileNameExtensionFilter("GUG Files", "gug"));
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			{
				File savesF = new File(AGame.getGameDirectory(), "saves");
				if (savesF.exists()) {
					jfc.setCurrentDirectory(savesF);
				}
			}
			if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			sourceF = jfc.getSelectedFile();
			jfc = new JFileChooser();
			{
				File desktopF = new File(System.getProperty("user.home") + "/Desktop");
				if (desktopF.exists()) {
					jfc.setCurrentDirectory(desktopF);
				}
			}
			jfc.setDialogTitle("Save converted JSON file");
			jfc.setFileFilter(new FileNameExtensionFilter("JSON Files", "json"));
			// The suggested output name swaps ".gug" for ".json", so "world.gug" is offered as
			// "world.json".
			jfc.setSelectedFile(new File(jfc.getCurrentDirectory(), sourceF.getName().replace(".gug", ".json")));
			if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			targetF = jfc.getSelectedFile();
			mode = Mode.GUG_JSON;
		}});
	}
	
	/**
	 * Mirrors gugToJSON(Input): it picks a JSON source from the Desktop and suggests a .gug target
	 * in the saves folder.
	 */
	void jsonToGUG(Input in) {
		doSwing(in, new Runnable() { public void run() {
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Choose JSON file to convert");
			jfc.setApproveButtonText("Convert");
			jfc.setFileFilter(new FileNameExtensionFilter("JSON Files", "json"));
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			{
				File desktopF = new File(System.getProperty("user.home") + "/Desktop");
				if (desktopF.exists()) {
					jfc.setCurrentDirectory(desktopF);
				}
			}
			if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			sourceF = jfc.getSelectedFile();
			jfc = new JFileChooser();
			{
				File savesF = new File(AGame.getGameDirectory(), "saves");
				if (savesF.exists()) {
					jfc.setCurrentDirectory(savesF);
				}
			}
			jfc.setDialogTitle("Save converted GUG file");
			jfc.setFileFilter(new FileNameExtensionFilter("GUG Files", "gug"));
			jfc.setSelectedFile(new File(jfc.getCurrentDirectory(), sourceF.getName().replace(".json", ".gug")));
			if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			targetF = jfc.getSelectedFile();
			mode = Mode.JSON_GUG;
		}});
	}
	
	/**
	 * Folder version: both choosers select directories. The result mode, GUG_JSON_DIR, makes
	 * input() walk the tree with gugToJSONRecursive.
	 */
	void gugToJSONSave(Input in) {
		doSwing(in, new Runnable() { public void run() {
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Choose save folder to convert");
			jfc.setApproveButtonText("Convert");
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			{
				File savesF = new File(AGame.getGameDirectory(), "saves");
				if (savesF.exists()) {
					jfc.setCurrentDirectory(savesF);
				}
			}
			if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			sourceF = jfc.getSelectedFile();
			jfc = new JFileChooser();
			{
				File desktopF = new File(System.getProperty("user.home") + "/Desktop");
				if (desktopF.exists()) {
					jfc.setCurrentDirectory(desktopF);
				}
			}
			jfc.setDialogTitle("Save converted folder of JSON files");
			jfc.setSelectedFile(new File(jfc.getCurrentDirectory(), sourceF.getName().replace(".json", "")));
			if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			targetF = jfc.getSelectedFile();
			mode = Mode.GUG_JSON_DIR;
		}});
	}
	
	/**
	 * Picks a folder of JSON files, then a target folder in saves. The suggested target name is
	 * the source name with ".json" appended.
	 */
	void jsonToGUGSave(Input in) {
		doSwing(in, new Runnable() { public void run() {
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Choose folder of JSON files to convert");
			jfc.setApproveButtonText("Convert");
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			{
				File desktopF = new File(System.getProperty("user.home") + "/Desktop");
				if (desktopF.exists()) {
					jfc.setCurrentDirectory(desktopF);
				}
			}
			if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			sourceF = jfc.getSelectedFile();
			jfc = new JFileChooser();
			{
				File savesF = new File(AGame.getGameDirectory(), "saves");
				if (savesF.exists()) {
					jfc.setCurrentDirectory(savesF);
				}
			}
			jfc.setDialogTitle("Save converted GUG save folder");
			jfc.setSelectedFile(new File(jfc.getCurrentDirectory(), sourceF.getName() + ".json"));
			if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				mode = Mode.ABORT;
				return;
			}
			targetF = jfc.getSelectedFile();
			mode = Mode.JSON_GUG_DIR;
		}});
	}
	
	/**
	 * Mirrors src into trg, converting each .gug file to a .json file. Files that fail are only
	 * named in failedFileNames, and the walk continues. Returns false if any file under src
	 * failed.
	 */
	boolean gugToJSONRecursive(File src, File trg, ArrayList<String> failedFileNames) {
		boolean fullSuccess = true;
		// Any existing target, whether file or directory, is removed first, so stale output from
		// an earlier run does not remain.
		if (trg.exists()) {
			FileUtils.deleteQuietly(trg);
		}
		if (src.isDirectory()) {
			trg.mkdirs();
			for (File f : src.listFiles()) {
				// Files without a .gug suffix are skipped and are not reported as failures.
				if (f.isDirectory() || f.getName().endsWith(".gug")) {
					// The recursive call comes before && so that it still runs after an earlier
					// failure; with the operands swapped, short-circuiting would skip the
					// remaining files.
					fullSuccess = gugToJSONRecursive(f, new File(trg, f.getName().replace(".gug", ".json")), failedFileNames) && fullSuccess;
				}
			}
		} else {
			try {
				gugToJSON(src, trg);
			} catch (Exception e) {
				// Only the bare file name is recorded, so files with the same name in different
				// subfolders look alike in the error list.
				failedFileNames.add(src.getName());
				fullSuccess = false;
			}
		}
		return fullSuccess;
	}
	
	/**
	 * Reads the whole file into memory and decodes it with JSONStream, then pretty-prints it with
	 * a 4-space indent as UTF-8 text.
	 */
	void gugToJSON(File src, File trg) throws IOException {
		Object o = JSONStream.read(new ByteArrayInputStream(FileUtils.readFileToByteArray(src)));
		String data = null;
		if (o instanceof JSONObject) {
			data = ((JSONObject) o).toString(4);
		}
		if (o instanceof JSONArray) {
			data = ((JSONArray) o).toString(4);
		}
		// A top-level value that is neither an object nor an array is rejected here instead of
		// being written.
		if (data == null) {
			throw new RuntimeException("Unknown file contents. Does not appear to be an object or array.");
		}
		FileUtils.write(trg, data, "UTF-8");
	}
	
	/**
	 * Same walk as gugToJSONRecursive, in the opposite direction: .json files become .gug files,
	 * and other files are skipped.
	 */
	boolean jsonToGUGRecursive(File src, File trg, ArrayList<String> failedFileNames) {
		boolean fullSuccess = true;
		if (trg.exists()) {
			FileUtils.deleteQuietly(trg);
		}
		if (src.isDirectory()) {
			trg.mkdirs();
			for (File f : src.listFiles()) {
				if (f.isDirectory() || f.getName().endsWith(".json")) {
					fullSuccess = jsonToGUGRecursive(f, new File(trg, f.getName().replace(".json", ".gug")), failedFileNames) && fullSuccess;
				}
			}
		} else {
			try {
				jsonToGUG(src, trg);
			} catch (Exception e) {
				failedFileNames.add(src.getName());
				fullSuccess = false;
			}
		}
		return fullSuccess;
	}
	
	/**
	 * The first character decides between object and array parsing. Leading whitespace is not
	 * skipped, so such a file ends up in the exception branch.
	 */
	void jsonToGUG(File src, File trg) throws IOException {
		String s = FileUtils.readFileToString(src, "UTF-8");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (s.startsWith("{")) {
			JSONStream.toStream(new JSONObject(s), bos);
		} else if (s.startsWith("[")) {
			JSONStream.toStream(new JSONArray(s), bos);
		} else {
			throw new RuntimeException("File does not start with curly or square brackets. Is this a JSON file?");
		}
		FileUtils.writeByteArrayToFile(trg, bos.toByteArray());
	}
}
