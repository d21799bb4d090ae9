/*
 * Shows details of the recording selected in a file screen and decides which files that screen
 * lists. Each tick reads at most one header, the first JSON line of a file, into headerCache. It
 * prefers the selected file and otherwise takes the first unread file in the current directory.
 * render then draws the selected header with Export and Import buttons. retain hides any file
 * whose cached header is missing, unreadable or of another version, so files appear only after
 * tick has read them. Import copies a file into the recordings folder and raises a one-shot flag
 * that popUpdateNeeded passes to the screen.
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
import java.util.HashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class RecordingHelperWidget implements FileScreen.HelperWidget, FileScreen.Filter {
  public final JSONFileBackend backend;
  public List<String> selectedFile;
  public Recording.Header selectedHeader;
  /**
   * Keys are joined path strings. A null value marks a file that was tried and failed, which is
   * not the same as having no key at all.
   */
  public final HashMap<String, Recording.Header> headerCache = new HashMap<String, Recording.Header>();
  /**
   * Starts true so the first popUpdateNeeded call reports an update.
   */
  private boolean updateNeeded = true;

  public RecordingHelperWidget(JSONFileBackend backend) {
    this.backend = backend;
  }

  @Override
  public strictfp void setSelectedFile(List<String> path) {
    selectedFile = path;
    selectedHeader = null;
    // A miss leaves the header null, which makes the next tick read this file before any other.
    selectedHeader = headerCache.get(FileScreen.joinPath(path));
  }

  @Override
  public strictfp void clearCacheFor(List<String> path) {
    // Removing the key lets tick read the file again on a later call.
    headerCache.remove(FileScreen.joinPath(path));
    if (path.equals(selectedFile)) {
      selectedHeader = null;
    }
  }

  @Override
  public strictfp void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click,
      int ms, ArrayList<String> dirPath) {
    List<String> toRead = null;
    // The selected file takes priority while it has no entry. Once it has any entry, even null,
    // the tick moves on to the first child in dirPath that has no entry and is not a directory.
    if (selectedHeader != null || selectedFile == null ||
        headerCache.containsKey(FileScreen.joinPath(selectedFile))) {
      List<String> children = backend.list(dirPath);
      for (String c : children) {
        if (headerCache.containsKey(c)) {
          continue;
        }
        List<String> cp = FileScreen.splitPath(c);
        if (backend.isDirectory(cp)) {
          continue;
        }
        toRead = cp;
        break;
      }
    }
    else {
      toRead = selectedFile;
    }
    // Nothing is left to read, because every child is cached or is a directory.
    if (toRead == null) {
      return;
    }
    File f = backend.getRawFile(toRead);
    if (f == null || !f.exists()) {
      return;
    }
    BufferedReader r = null;
    try {
      r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
      // Only the first line is parsed as the header JSON. A read or parse failure caches null, so
      // the file stays hidden and is not tried again until its cache entry is cleared.
      Recording.Header h = new Recording.Header(new JSONObject(r.readLine()));
      // Only the selected file's header goes to the panel; headers read during the directory scan
      // only fill the cache.
      if (toRead.equals(selectedFile)) {
        selectedHeader = h;
      }
      headerCache.put(FileScreen.joinPath(toRead), h);
    }
    catch (Exception e) {
      headerCache.put(FileScreen.joinPath(toRead), null);
    }
    finally {
      try { r.close(); } catch (Exception e) {}
    }
  }

  @Override
  public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs,
      Pt cursor, int x, int y, int w, int h) {
    // Nothing is drawn until tick has read a header for the selection.
    if (selectedHeader == null) {
      return;
    }
    d.drawPanel(x, y, w, h);
    // Content is laid out inside the panel border, and top keeps the inner top edge so the buttons
    // can be placed from the bottom.
    x += MyDraw.PANEL_INSET;
    y += MyDraw.PANEL_INSET;
    w -= MyDraw.PANEL_INSET * 2;
    h -= MyDraw.PANEL_INSET * 2;
    int top = y;

    Rect sz = d.textSize(selectedHeader.getName(), AGame.BIGGER_FOUNT, x, y, w);
    d.text(selectedHeader.getName(), AGame.BIGGER_FOUNT, x, y, w);
    y += sz.height + MyDraw.UI_SPACING;

    // A header with any version other than this one gets a warning line; retain hides the same
    // files from the listing.
    if (selectedHeader.version != 101301) {
      sz = d.textSize(Lang._t("Recording_outdated", selectedHeader.gameVersion), AGame.FOUNT, x, y, w);
      d.text(MyDraw.ERROR_C + Lang._t("Recording_outdated", selectedHeader.gameVersion), AGame.FOUNT, x, y, w);
      y += sz.height + MyDraw.UI_SPACING;
    }

    // The Joda style "MS" means medium date with short time, formatted in the current language's
    // locale.
    d.text(
        selectedHeader.timestamp.toString(
            DateTimeFormat.patternForStyle("MS", Lang.currentLocale)),
        AGame.FOUNT, x, y);
    y += AGame.FOUNT.height + MyDraw.UI_SPACING;

    String timeS = Recording.ticksToTime(selectedHeader.numTicks);
    d.text(timeS, AGame.FOUNT, x, y);
    y += AGame.FOUNT.height + MyDraw.UI_SPACING;

    final Recording.Header hdr = selectedHeader;
    // The buttons sit on the bottom row of the inner area, however far the text reached.
    y = top + h - MyDraw.BUTTON_H;
    int bw = d.bw(Lang._t("Export"));
    // The header is captured now, but the file to copy is looked up from selectedFile when the
    // button fires.
    d.button(x, y, bw, Lang._t("Export"), new InputRunnable() { @Override public void run(Input in) {
      doExportRecording(in, backend.getRawFile(selectedFile), hdr);
    }});
    x += bw + MyDraw.BUTTON_SPACING;
    bw = d.bw(Lang._t("Import"));
    d.button(x, y, bw, Lang._t("Import"), new InputRunnable() { @Override public void run(Input in) {
      doImportRecording(in);
    }});
  }

  @Override
  public strictfp void close() {}

  @Override
  public strictfp boolean blocking() {
    return false;
  }

  @Override
  public strictfp boolean popUpdateNeeded() {
    // Returns true once per raise of the flag, at start and after each import, and then resets it.
    if (updateNeeded) {
      updateNeeded = false;
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public strictfp boolean retain(String path) {
    // Unread files and failed reads both give null here, so a file is listed only after tick has
    // parsed a header of version 101301.
    Recording.Header h = headerCache.get(path);
    return h != null && h.version == 101301;
  }

  /**
   * Filter for the import dialog that hides names starting with a dot and shows only directories
   * and .json files.
   */
  private class FF extends FileFilter {
    @Override
    public strictfp boolean accept(File file) {
      return !file.getName().startsWith(".") &&
          (file.isDirectory() || file.getName().endsWith(".json"));
    }

    @Override
    public strictfp String getDescription() {
      return ".json";
    }

  }

  private strictfp void doImportRecording(Input in) {
    ScreenMode sm = in.mode();
    // Switches to an 800x600 mode and shows the cursor while the dialog is open. Both are restored
    // at the end on every path, including cancel and a failed copy.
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
    // 0 is JFileChooser.APPROVE_OPTION, so a cancel or a dialog error skips the copy.
    if (jfc.showOpenDialog(null) == 0) {
      File f = jfc.getSelectedFile();
      try {
        File dst = new File(new File(AGame.getGameDirectory(), "recordings"), f.getName());
        // The copy goes ahead when the target is new or when the user gives any answer but No, so
        // closing the confirm dialog also overwrites.
        if (!dst.exists() ||
            JOptionPane.showConfirmDialog(null, Lang._t("confirm_overwrite_x", f.getName()), Lang._t("confirm_overwrite"), JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {
          FileUtils.copyFile(f, dst);
          // Makes the next popUpdateNeeded return true so the screen refreshes its listing.
          updateNeeded = true;
        }
      }
      catch (Exception e) {
        JOptionPane.showMessageDialog(null, e.toString(), Lang._t("Import"), JOptionPane.ERROR_MESSAGE);
      }
    }
    in.setMode(sm);
    in.setCursorVisible(cursorVisible);
  }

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
      // A suggested name is set only when a Desktop folder exists. It is the file-safe header name
      // plus .json, or the source file's own name when the file-safe name comes out empty.
      String name = AGame.makeFileSafe(srcH.getName());
      if (name.isEmpty()) {
        name = srcF.getName();
      }
      else {
        name += ".json";
      }
      jfc.setSelectedFile(new File(desktopF, name));
    }
    // Unlike import, this does not ask before copying; FileUtils.copyFile replaces any existing
    // file at the chosen path.
    if (jfc.showSaveDialog(null) == 0) {
      File f = jfc.getSelectedFile();
      try {
        // Copy failures are reported in an error dialog.
        FileUtils.copyFile(srcF, f);
      }
      catch (Exception e) {
        JOptionPane.showMessageDialog(null, e.toString(), Lang._t("Export"), JOptionPane.ERROR_MESSAGE);
      }
    }
    in.setMode(sm);
    in.setCursorVisible(cursorVisible);
  }
}
