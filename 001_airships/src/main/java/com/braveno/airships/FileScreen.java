/*
 * Runs a file picker that opens or saves through a pluggable Backend and reports the chosen path,
 * or a cancel, to a Mission. Each input tick first lets a background task and the helper widget
 * run, loads the listing on the first tick, and reloads it when flagged. It then re-applies search
 * and filters, saves sort and filter state, and routes keys to whichever dialog or mode is active.
 * Listing has two stages: baseList fetches, filters and sorts backend entries into baseL, and
 * reFilterList narrows them by search text and enabledFilter into displayedL, which `selected`
 * indexes. render draws the toolbar, the list through FileAdapter, the action row and any modal
 * window, clearing hooks so only the window is clickable. Paths are lists of segments joined with
 * "/".
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileScreen implements Screen {
	/**
	 * OPEN acts on the selected existing entry; SAVE builds a path from the typed name plus the
	 * backend's save suffix in the current directory.
	 */
	public strictfp enum Mode {
		OPEN,
		SAVE
	}
	
	/**
	 * Icons for the per-row file-management buttons, each cut from the "ui" image.
	 */
	public static final Img MOVE = new Img("ui", 0, 416, 16, 16, false), RENAME = new Img("ui", 416, 416, 16, 16, false),
	  MOVE_TO = new Img("ui", 16, 416, 16, 16, false), ADD_TO_MOVE_SET = new Img("ui", 0, 416, 16, 16, false);
	/**
	 * Folder icons are not final, so they can be reassigned; FOLDER's srcWidth also sets the text
	 * indent of directory and ".." rows.
	 */
	public static Img FOLDER = new Img("ui", 112, 947, 15, 13, false);
	public static Img SMALL_FOLDER = new Img("ui", 112, 947, 15, 13, false);
	public static Img MEDIUM_FOLDER = new Img("ui", 112, 947, 15, 13, false);
	public static Img LARGE_FOLDER = new Img("ui", 112, 947, 15, 13, false);
	/**
	 * Icons for the per-sorter ascending and descending toggles in the toolbar.
	 */
	public static final Img ASCENDING = new Img("ui", 16 * 13, 512, 16, 16, false);
	public static final Img DESCENDING = new Img("ui", 16 * 12, 512, 16, 16, false);
	
	/**
	 * All storage access goes through this interface, with paths as segment lists. list may throw
	 * UnknownDirectoryException, which baseList and canDoAction catch. getFile is used for
	 * overwrite checks; getRawFile is used for delete, rename, move, folder creation and the
	 * game-directory check.
	 */
	public interface Backend {
		public File getFile(List<String> path);
		public File getRawFile(List<String> path);
		public List<String> list(List<String> dirPath);
		public boolean isValidName(String filename);
		public boolean isLocked(List<String> path);
		public void delete(List<String> path);
		public boolean isDirectory(List<String> path);
		public ArrayList<Sorter> sorters();
		public ArrayList<SettableFilter> filters();
		public String saveSuffix();
		public boolean canCreateDirs();
	}
	
	public final Backend backend;
	public final Mission mission;
	public final HelperWidget helper;

	/**
	 * text is the title, initialInput seeds the save-name field, and fileSelectionText labels the
	 * OK button. fileSelected and cancelled are called at most once per screen, guarded by
	 * calledBack.
	 */
	public interface Mission {
		public Mode mode();
		public String text();
		public String initialInput();
		public String fileSelectionText();
		public void fileSelected(String file);
		public void cancelled();
	}
	
	/**
	 * Key into both statePrefs and rememberedDirPaths, so screens built with the same name share
	 * sorting, filter settings and the current directory.
	 */
	public final String statePrefName;
	
	/**
	 * UNKNOWN never matches the YES or NO tests in baseList, so the entry is kept for now and
	 * reloadRequired is set so it is checked again on the next tick.
	 */
	public strictfp static enum FilterCheckResult { YES, NO, UNKNOWN };
	/**
	 * ALLOWED skips the check, REQUIRED drops entries that check NO, and FORBIDDEN drops entries
	 * that check YES. A filter missing from filterStates behaves as ALLOWED.
	 */
	public strictfp static enum FilterState { ALLOWED, REQUIRED, FORBIDDEN };
	
	/**
	 * Entries failing enabledFilter are greyed, are hidden when showDisabledEntries is off, and
	 * are blocked from the action by canDoAction.
	 */
	public interface Filter {
		public boolean retain(String filename);
	}
	
	/**
	 * The name key is both a Lang key for the label and the key stored in SortAndFilterState.
	 */
	public interface SettableFilter {
		public String getNameKey();
		public FilterCheckResult check(String filename);
	}
	
	/**
	 * width is in characters and is multiplied by FOUNT.displayWidth to right-align the info text
	 * of file rows.
	 */
	public interface InlineInfo {
		public int width();
		public String info(String filename);
		public String displayName(String filename);
	}
	
	/**
	 * FileAdapter calls this without a null check on every file and directory row, so it must be
	 * set before rows are drawn.
	 */
	public InlineInfo inlineInfo;
	
	/**
	 * Extra toolbar buttons supplied by the helper; each is drawn only while visible returns true.
	 */
	public interface Button {
		public boolean visible(FileScreen fs);
		public String text(FileScreen fs);
		public void click(FileScreen fs, Input in);
	}
	
	/**
	 * Shows no inline info and uses the default display name, which is the last segment with the
	 * save suffix stripped.
	 */
	public strictfp static class NoInfo implements InlineInfo {
		private final Backend backend;
		
		public NoInfo(Backend backend) {
			this.backend = backend;
		}
		
		public int width() { return 0; }
		public String info(String filename) { return ""; }
		public String displayName(String path) {
			 return getDefaultDisplayName(path, backend);
		}
	}
	
	/**
	 * Default enabledFilter, which keeps every entry.
	 */
	public static final Filter EVERYTHING = new Filter() { public boolean retain(String filename) { return true; } };

	/**
	 * Side panel beside the list. tick receives the live dirPath; blocking makes input return
	 * right after tick and makes render clear hooks and skip the dialogs; popUpdateNeeded is
	 * polled each tick to force a reload.
	 */
	public interface HelperWidget {
		public void setSelectedFile(List<String> filename);
		public void clearCacheFor(List<String> filename); // Called when cache is to be cleared for a particular file
        public void tick(Input in, MyDraw.State mouse, Pt size, Pt offset, int ms, ArrayList<String> dirPath);
        public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt size, int x, int y, int w, int h);
        public void close();
        public boolean blocking();
        public boolean popUpdateNeeded();
		public List<Button> getButtons();
    }
	
	/**
	 * Placeholder helper that frames a box and prints the last segment of the selected path.
	 */
	public strictfp static class DummyHW implements HelperWidget {
		/**
		 * A null or empty path shows "?", and so does the constructor's setSelectedFile(null)
		 * call.
		 */
		@Override public void setSelectedFile(List<String> path) { name = path == null || path.isEmpty() ? "?" : path.get(path.size() - 1); }
		private String name = null;

		@Override public void tick(Input in, MyDraw.State mouse, Pt size, Pt offset, int ms, ArrayList<String> dirPath) {}
		@Override public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt size, int x, int y, int w, int h) {
			d.rect(Clr.WHITE, x, y, w, h);
			d.rect(Clr.BLACK, x + 2, y + 2, w - 4, h - 4);
			d.text("Helper Widget: " + name, AGame.FOUNT, x, y);
		}
		@Override public void close() {}
		@Override public void clearCacheFor(List<String> p) {}
		@Override public boolean blocking() { return false; }
		@Override public boolean popUpdateNeeded() { return false; }
		@Override public List<Button> getButtons() { return Collections.emptyList(); }
	}
	
	/**
	 * Comparators act on full path strings. popUpdateNeeded is polled every input tick on the
	 * current sorter and forces a reload when true.
	 */
	public interface Sorter {
		public String getNameKey();
		public Comparator<String> ascending();
		public Comparator<String> descending();
		public boolean popUpdateNeeded();
	}
	
	/**
	 * Puts "/" only between segments: ["a","b"] gives "a/b", an empty list gives "", and null
	 * gives null.
	 */
	public strictfp static String joinPath(List<String> path) {
		if (path == null) { return null; }
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			joined.append(path.get(i));
			if (i != path.size() - 1) {
				joined.append("/");
			}
		}
		return joined.toString();
	}
	
	/**
	 * Every segment is followed by "/": ["a","b"] with "c" gives "a/b/c", and an empty list gives
	 * just "c". A null path is not handled.
	 */
	public strictfp static String joinPath(List<String> path, String finalElement) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			joined.append(path.get(i)).append("/");
		}
		joined.append(finalElement);
		return joined.toString();
	}
	
	/**
	 * Copies dirPath before appending, so the shared directory list is not changed.
	 */
	public strictfp static ArrayList<String> namePath(List<String> dirPath, String name) {
		ArrayList<String> path = new ArrayList<String>(dirPath);
		path.add(name);
		return path;
	}
	
	/**
	 * Arrays.asList returns a fixed-size list, so callers that add or remove segments copy it
	 * first, as canRename and reloadList's callers do.
	 */
	public strictfp static List<String> splitPath(String path) {
		if (path == null) { return null; }
		return Arrays.asList(path.split("[/]"));
	}
	
	/**
	 * Last "/" segment, e.g. "a/b" gives "b"; the search filter matches only against this part.
	 */
	public strictfp static String pathName(String path) {
		if (path == null) { return null; }
		String[] bits = path.split("[/]");
		return bits[bits.length - 1];
	}
	
	/**
	 * Strips the save suffix from the last segment; with a suffix of ".sav", "dir/ship.sav" gives
	 * "ship", and "dir/notes" stays "notes".
	 */
	public strictfp static String getDefaultDisplayName(String path, Backend backend) {
		if (path == null) { return null; }
		String[] bits = path.split("[/]");
		String name = bits[bits.length - 1];
		if (name.endsWith(backend.saveSuffix())) {
			return name.substring(0, name.length() - backend.saveSuffix().length());
		}
		return name;
	}
	
	/**
	 * When backgroundTick returns true, the whole input tick is skipped. When showNotice is true,
	 * the notice is drawn right of the list and shrinks the side panel beneath it.
	 */
	public interface BackgroundTask {
		public boolean backgroundTick(int ticks);
		public boolean showNotice();
		public int noticeHeight(MyDraw d, int w);
		public void renderNotice(MyDraw d, ScreenMode sm, Hooks hs, Pt size, int x, int y, int w, int h);
	}
	
	/**
	 * Uses the first sorter in ascending order, unless stored state overrides it.
	 */
	public FileScreen(Backend backend, Mission mission, HelperWidget helper, InlineInfo inlineInfo, String statePrefName) {
		this(backend, mission, helper, inlineInfo, statePrefName, 0, false);
	}
	
	/**
	 * A preferred sorter index past the end falls back to 0. Stored state for statePrefName then
	 * overrides the sorter and filters. dirPath is the list held in rememberedDirPaths, so
	 * navigation edits it in place and the next screen with this name opens in the same folder.
	 */
	public FileScreen(Backend backend, Mission mission, HelperWidget helper, InlineInfo inlineInfo, String statePrefName, int preferredSorterIndex, boolean preferredSorterDescending) {
		this.backend = backend;
		this.mission = mission;
		this.helper = helper;
		this.inlineInfo = inlineInfo;
		this.statePrefName = statePrefName;
		currentSorter = backend.sorters().get(preferredSorterIndex < backend.sorters().size() ? preferredSorterIndex : 0);
		sorterDescending = preferredSorterDescending;
		if (helper != null) {
			helper.setSelectedFile(null);
		}
		if (statePrefs.containsKey(statePrefName)) {
			setSortAndFilterState(statePrefs.get(statePrefName));
		}
		if (!rememberedDirPaths.containsKey(statePrefName)) {
			rememberedDirPaths.put(statePrefName, new ArrayList<String>());
		}
		dirPath = rememberedDirPaths.get(statePrefName);
	}

	/**
	 * Stays null until the first input tick loads it, which is how input detects first use.
	 */
	private List<String> baseL;
	/**
	 * Reused and refilled by reFilterList each tick; selected and the row hooks index into it.
	 */
	private List<String> displayedL;
	/**
	 * Shared with rememberedDirPaths; every navigation step mutates this same list.
	 */
	private final ArrayList<String> dirPath;
	/**
	 * Throttles held UP/DOWN keys to one step per 150 ms.
	 */
	private int msSinceKeyScroll = 0;
	/**
	 * Reset on each row click; a second click on the same row within 450 ms counts as a
	 * double-click.
	 */
	private int msSinceClickSelect = 0;
	/**
	 * Index into displayedL, or -1 for no selection.
	 */
	private int selected = -1;
	/**
	 * Ensures the Mission gets at most one callback.
	 */
	private boolean calledBack = false;
	/**
	 * Set by action() and turned into a Mission callback at the end of the same or the next input
	 * tick.
	 */
	private String actionPath = null;
	private boolean cancelled = false;
	/**
	 * Non-null while the overwrite dialog is open; holds the name shown in the dialog.
	 */
	private String overwriteConfirm = null;
	/**
	 * Path awaiting delete confirmation; non-null shows the delete dialog.
	 */
	private String deleteConfirm = null;
	/**
	 * Path being renamed; non-null shows the rename window and routes keys to renameInput.
	 */
	private String toRename;
	/**
	 * True while the create-folder window is open.
	 */
	private boolean createDir;
	/**
	 * Joined paths chosen for moving. While non-empty, the screen is in move mode: the title, row
	 * buttons and action row change, and row click hooks are not attached.
	 */
	private final ArrayList<String> toMove = new ArrayList<String>();
	public Filter enabledFilter = FileScreen.EVERYTHING;
	public boolean allowOpeningDisabledItems = false;
	public Sorter currentSorter;
	public boolean sorterDescending;
	/**
	 * Static, so the toggle applies to every FileScreen; showFileManagement below is static for
	 * the same reason.
	 */
	public static boolean showDisabledEntries = true;
	/**
	 * Count of entries dropped by settable filters in the last baseList; render shows it as an
	 * extra list row when above 0.
	 */
	private int numFilteredItems = 0;
	public static boolean showFileManagement = false;
	public boolean showFilterSettings;
	public ScrollBar filterScrollBar = new ScrollBar();
	public HashMap<SettableFilter, FilterState> filterStates = new HashMap<SettableFilter, FilterState>();
	/**
	 * Read at the next input tick, which clears it and reloads. While it is set, FileAdapter draws
	 * no rows.
	 */
	public boolean reloadRequired = false;
	/**
	 * One-shot flag that reloadList consumes: when set, the first entry is selected instead of
	 * restoring the old selection.
	 */
	public boolean selectFirstElementOnReload = true;
	private final FilterAdapter filterAdapter = new FilterAdapter();
	public BackgroundTask backgroundTask = null;
	private final ScrollBar fileScrollBar = new ScrollBar();
	private final TextField input = new TextField();
	private final TextField search = new TextField();
	private final TextField renameInput = new TextField();
	private final TextField dirNameInput = new TextField();
	/**
	 * Written every input tick, so the latest sort and filter choices carry over to the next
	 * screen with the same statePrefName.
	 */
	public static HashMap<String, SortAndFilterState> statePrefs = new HashMap<String, SortAndFilterState>();
	public static HashMap<String, ArrayList<String>> rememberedDirPaths = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Holds name keys rather than Sorter or SettableFilter objects, so it can be matched against
	 * fresh backend objects in setSortAndFilterState.
	 */
	public strictfp static class SortAndFilterState {
		public String currentSorterName;
		public boolean sorterDescending;
		public HashMap<String, FilterState> filterStates;
		
		public SortAndFilterState(String currentSorterName, boolean sorterDescending, HashMap<String, FilterState> filterStates) {
			this.currentSorterName = currentSorterName;
			this.sorterDescending = sorterDescending;
			this.filterStates = filterStates;
		}
	}
	
	/**
	 * Converts the filter map from objects to their name keys for storage.
	 */
	private strictfp SortAndFilterState getSortAndFilterState() {
		HashMap<String, FilterState> fs = new HashMap<String, FileScreen.FilterState>();
		for (Map.Entry<SettableFilter, FilterState> e : filterStates.entrySet()) {
			fs.put(e.getKey().getNameKey(), e.getValue());
		}
		return new SortAndFilterState(currentSorter.getNameKey(), sorterDescending, fs);
	}
	
	/**
	 * An unknown sorter name leaves the current sorter and direction unchanged. Filters are
	 * matched by name key, and filters with no stored entry keep their current state.
	 */
	private strictfp void setSortAndFilterState(SortAndFilterState safs) {
		for (Sorter s : backend.sorters()) {
			if (s.getNameKey().equals(safs.currentSorterName)) {
				currentSorter = s;
				sorterDescending = safs.sorterDescending;
			}
		}
		for (SettableFilter sf : backend.filters()) {
			if (safs.filterStates.containsKey(sf.getNameKey())) {
				filterStates.put(sf, safs.filterStates.get(sf.getNameKey()));
			}
		}
	}
	
	/**
	 * An index of -1, as produced by indexOf on a miss, and an empty list are both ignored,
	 * leaving the old selection. Otherwise the name field is filled with the entry's display name
	 * and the helper is told.
	 */
	private strictfp void setSelected(int index) {
		if (index == -1) { return; }
		if (displayedL.isEmpty()) { return; }
		selected = index;
		input.setText(getDefaultDisplayName(displayedL.get(index), backend));
		if (helper != null) {
			helper.setSelectedFile(splitPath(displayedL.get(index)));
		}
	}
	
	/**
	 * OPEN takes the selected entry, if any. SAVE takes dirPath plus the typed name plus the
	 * suffix, but only if the name is valid. The Mission is called later, at the end of input.
	 */
	private strictfp void action() {
		switch (mission.mode()) {
		case OPEN:
			if (selected != -1) {
				actionPath = displayedL.get(selected);
			}
			break;
		case SAVE:
			if (backend.isValidName(input.getText())) {
				actionPath = joinPath(dirPath, input.getText() + backend.saveSuffix());
			}
			break;
		}
	}
	
	/**
	 * Only sets a flag; mission.cancelled() is called at the end of the input tick.
	 */
	private strictfp void cancel() {
		cancelled = true;
	}
	
	/**
	 * Refuses paths starting with ".." and any whose raw file is not under the game directory.
	 * After deleting, it reloads. Then, for example, deleting the last of five entries with
	 * selected at 4 leaves a four-entry list, and the decrement moves the selection to 3.
	 */
	private strictfp void delete(String path) {
		if (path.startsWith("..")) { return; }
		File f = backend.getRawFile(splitPath(path));
		if (!checkWithinGameDir(f)) { return; }
		backend.delete(splitPath(path));
		if (helper != null) {
			helper.clearCacheFor(splitPath(path));
		}
		reloadList();
		if (selected >= displayedL.size()) {
			selected--;
		}
	}
	
	/**
	 * True only when path is strictly longer and starts with every segment of couldBeInside:
	 * ["a","b"] inside ["a"] is true, and ["a"] inside ["a"] is false.
	 */
	public strictfp static boolean inside(List<String> path, List<String> couldBeInside) {
		if (path.size() <= couldBeInside.size()) { return false; }
		for (int i = 0; i < couldBeInside.size(); i++) {
			if (!path.get(i).equals(couldBeInside.get(i))) { return false; }
		}
		return true;
	}
	
	/**
	 * Rejects locked or empty paths, missing files, anything nested with an existing member in
	 * either direction, and a raw name equal to a member's. All members are moved into one folder
	 * by raw name, so two equal names would collide.
	 */
	public strictfp boolean canAddToMoveSet(List<String> path) {
		if (backend.isLocked(path) || path.isEmpty()) { return false; }
		File rawF = backend.getRawFile(path);
		if (rawF == null || !rawF.exists()) { return false; }
		String realName = rawF.getName();
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			if (inside(path, msmPath) || inside(msmPath, path)) { return false; }
			File msRawF = backend.getRawFile(msmPath);
			if (msRawF != null && msRawF.exists() && msRawF.getName().equals(realName)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Moves each existing member into the target's raw folder under its own raw name. It then
	 * empties the set and flags a reload.
	 */
	public strictfp void doMoveTo(List<String> path) {
		if (!canMoveTo(path)) { return; }
		File rawF = backend.getRawFile(path);
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			File msRawF = backend.getRawFile(msmPath);
			if (msRawF != null && msRawF.exists()) {
				File targetF = new File(rawF, msRawF.getName());
				msRawF.renameTo(targetF);
			}
		}
		toMove.clear();
		reloadRequired = true;
	}
	
	/**
	 * The target must be an unlocked, existing directory, must not lie inside any member (which
	 * stops a folder being moved into itself or a subfolder), and must not already contain a file
	 * with a member's raw name.
	 */
	public strictfp boolean canMoveTo(List<String> path) {
		if (!backend.isDirectory(path)) { return false; }
		if (backend.isLocked(path)) { return false; }
		File rawF = backend.getRawFile(path);
		if (rawF == null || !rawF.exists()) { return false; }
		File[] fs = rawF.listFiles();
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			if (inside(path, msmPath)) { return false; }
			File msRawF = backend.getRawFile(msmPath);
			if (msRawF != null && msRawF.exists()) {
				String msRawName = msRawF.getName();
				for (File f : fs) {
					if (f.getName().equals(msRawName)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Walks up from the absolute path through its parents. For example, with a game directory of
	 * /g, /g/saves/x passes at /g. Matching uses File.equals on the pathnames as given.
	 */
	private strictfp boolean checkWithinGameDir(File f) {
		if (f == null) { return false; }
		f = f.getAbsoluteFile();
		if (f == null) { return false; }
		File gameDir = AGame.getGameDirectory();
		do {
			if (gameDir.equals(f)) { return true; }
		} while ((f = f.getParentFile()) != null);
		return false;
	}
	
	/**
	 * True with no selection, when the selected entry passes enabledFilter, or, with
	 * allowOpeningDisabledItems, when the backend listing has a non-null item at that index. A
	 * missing directory gives false.
	 */
	private strictfp boolean canDoAction() {
		try {
			return selected == -1 || enabledFilter.retain(displayedL.get(selected)) ||
				(allowOpeningDisabledItems && backend.list(dirPath).get(selected) != null);
		} catch (UnknownDirectoryException e) {
			return false;
		}
	}
	
	/**
	 * Lists dirPath. On UnknownDirectoryException it drops the last segment and retries,
	 * rethrowing only at the root. Because dirPath is shared, this walk-up persists. Directories
	 * and ".." bypass the settable filters. The survivors are sorted by the current sorter and
	 * direction.
	 */
	public strictfp List<String> baseList() {
		numFilteredItems = 0;
		ArrayList<String> list = new ArrayList<String>();
		while (true) {
			List<String> listed;
			try {
				listed = backend.list(dirPath);
			} catch (UnknownDirectoryException e) {
				// Walk up until an existing directory is found.
				if (!dirPath.isEmpty()) {
					dirPath.remove(dirPath.size() - 1);
				} else {
					throw e;
				}
				continue;
			}
			// The label lets a failing filter skip straight to the next entry without adding it.
			entries: for (String path : listed) {
				if (!path.equals("..") && !backend.isDirectory(splitPath(path))) {
					for (SettableFilter sf : filterStates.keySet()) {
						FilterState fs = filterStates.get(sf);
						if (fs == FilterState.ALLOWED) {
							continue;
						}
						FilterCheckResult fcr = sf.check(path);
						if (fcr == FilterCheckResult.UNKNOWN) {
							reloadRequired = true;
						}
						// For example, FORBIDDEN with YES drops the entry, while REQUIRED with
						// UNKNOWN keeps it.
						if ((fs == FilterState.FORBIDDEN && fcr == FilterCheckResult.YES) ||
								(fs == FilterState.REQUIRED && fcr == FilterCheckResult.NO)) {
							numFilteredItems++;
							continue entries;
						}
					}
				}
				list.add(path);
			}
			Collections.sort(list, sorterDescending ? currentSorter.descending() : currentSorter.ascending());
			return list;
		}
	}
	
	/**
	 * Remembers the selected path before rebuilding, then reselects it by path, because indices
	 * shift after sorting or filtering. If the path is gone, setSelected(-1) leaves the index as
	 * it was.
	 */
	private strictfp void reloadList() {
		String sel = null;
		// Guards the get below against a selection left past the end of a list that has shrunk.
		if (displayedL != null && selected >= displayedL.size()) {
			selected = -1;
		}
		if (displayedL != null && selected != -1) {
			sel = displayedL.get(selected);
		}
		baseL = baseList();
		reFilterList();
		if (selectFirstElementOnReload && !displayedL.isEmpty()) {
			setSelected(0);
		} else {
			setSelected(displayedL.indexOf(sel));
		}
		selectFirstElementOnReload = false;
	}
	
	/**
	 * Search is a case-insensitive substring match on the last segment, using Lang.currentLocale;
	 * "sh" keeps "d/ship" but not "..". With disabled entries hidden, files failing enabledFilter
	 * are also dropped, but ".." and directories stay.
	 */
	private strictfp void reFilterList() {
		if (displayedL == null) {
			displayedL = new ArrayList<String>();
		} else {
			displayedL.clear();
		}
		if (showDisabledEntries) {
			if (search.getText().isEmpty()) {
				displayedL.addAll(baseL);
			} else {
				for (String path : baseL) {
					if (pathName(path).toLowerCase(Lang.currentLocale).contains(search.getText().toLowerCase(Lang.currentLocale))) {
						displayedL.add(path);
					}
				}
			}
		} else {
			for (String path : baseL) {
				if (search.getText().isEmpty() || pathName(path).toLowerCase(Lang.currentLocale).contains(search.getText().toLowerCase(Lang.currentLocale))) {
					if (path.equals("..") || backend.isDirectory(splitPath(path)) || enabledFilter.retain(path)) {
						displayedL.add(path);
					}
				}
			}			
		}
	}
	
	private strictfp boolean notNullAndExists(File f) {
		return f != null && f.exists();
	}

	/**
	 * Builds the new path in the same folder and re-adds the save suffix if the old name had it:
	 * "d/a" plus the suffix with input "b" becomes "d/b" plus the suffix. The old file must exist,
	 * the new one must not, and both must be under the game directory.
	 */
	private strictfp boolean canRename() {
		if (toRename == null || renameInput.getText().isEmpty() || !backend.isValidName(renameInput.getText())) { return false; }
		ArrayList<String> newPath = new ArrayList<String>(splitPath(toRename));
		newPath.remove(newPath.size() - 1);
		String newName = renameInput.getText();
		if (toRename.endsWith(backend.saveSuffix())) { newName += backend.saveSuffix(); }
		newPath.add(newName);
		File oldF = backend.getRawFile(splitPath(toRename));
		File newF = backend.getRawFile(newPath);
		return notNullAndExists(oldF) && !notNullAndExists(newF) && checkWithinGameDir(oldF) && checkWithinGameDir(newF);
	}
	
	/**
	 * Repeats canRename's path construction. On success it closes the window and flags a reload;
	 * if the checks fail, the window stays open.
	 */
	private strictfp void doRename() {
		if (toRename == null || renameInput.getText().isEmpty() || !backend.isValidName(renameInput.getText())) { return; }
		ArrayList<String> newPath = new ArrayList<String>(splitPath(toRename));
		newPath.remove(newPath.size() - 1);
		String newName = renameInput.getText();
		if (toRename.endsWith(backend.saveSuffix())) { newName += backend.saveSuffix(); }
		newPath.add(newName);
		File oldF = backend.getRawFile(splitPath(toRename));
		File newF = backend.getRawFile(newPath);
		if (!notNullAndExists(oldF) || newF == null || newF.exists()) { return; }
		oldF.renameTo(newF);
		toRename = null;
		reloadRequired = true;
	}
	
	/**
	 * mkdirs also creates any missing parent folders, then closes the window and flags a reload.
	 */
	private strictfp void doCreateDir() {
		if (!canCreateDir()) { return; }
		File f = backend.getRawFile(splitPath(joinPath(dirPath, dirNameInput.getText())));
		f.mkdirs();
		reloadRequired = true;
		createDir = false;
	}
	
	/**
	 * The current folder and the new path must be unlocked, the name must be non-empty, and the
	 * target must not exist yet and must lie under the game directory.
	 */
	private strictfp boolean canCreateDir() {
		if (backend.isLocked(dirPath)) { return false; }
		if (dirNameInput.getText().isEmpty()) { return false; }
		if (backend.isLocked(splitPath(joinPath(dirPath, dirNameInput.getText())))) { return false; }
		File f = backend.getRawFile(splitPath(joinPath(dirPath, dirNameInput.getText())));
		return f != null && !f.exists() && checkWithinGameDir(f);
	}
	
	@Override public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// A busy background task consumes the whole tick, including the Mission callback check.
		if (backgroundTask != null && backgroundTask.backgroundTick(ms)) { return; }
		// The helper always ticks first; while it is blocking, no list, key or callback handling
		// runs.
		if (helper != null) { helper.tick(in, drawState, cursor, click, ms, dirPath); if (helper.blocking()) { return; } }
		if (baseL == null) {
			// Default to selecting first element for 'open'.
			selectFirstElementOnReload = mission.mode() == Mode.OPEN;
			reloadList();
			reFilterList();
			// Preselects an existing file whose name matches the initial save name.
			if (mission.mode() == Mode.SAVE) {
				input.setText(AGame.makeFileSafe(mission.initialInput()));
				if (displayedL.contains(joinPath(dirPath, input.getText() + backend.saveSuffix()))) { setSelected(displayedL.indexOf(joinPath(dirPath, input.getText() + backend.saveSuffix()))); }
			}
		}
		// The non-short-circuit | evaluates both popUpdateNeeded calls every tick, even when an
		// earlier operand is already true.
		if (currentSorter.popUpdateNeeded() | (helper != null && helper.popUpdateNeeded()) | reloadRequired) { reloadRequired = false; reloadList(); }
		// Runs every tick so search text edits take effect right away.
		reFilterList();
		statePrefs.put(statePrefName, getSortAndFilterState());
		ScreenMode sm = in.mode();
		// Without a helper or filter panel the list takes the middle half of the screen, e.g. width
		// 800 gives x 200, w 400; otherwise it takes half the width left after clearances.
		int x = (helper == null && !showFilterSettings) ? sm.width / 4 : MyDraw.SIDE_CLEARANCE;
		int w = (helper == null && !showFilterSettings) ? sm.width / 2 : (sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2;
		// Same list geometry as render, so the scroll bar receives input over the area it is drawn
		// in.
		int y = MyDraw.SIDE_CLEARANCE + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		int h = sm.height - MyDraw.SIDE_CLEARANCE * 2 - AGame.BIG_FOUNT.height - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING - MyDraw.UI_SPACING * 2 - MyDraw.BUTTON_H;
		fileScrollBar.tick(in, x, y, w, h);
		if (showFilterSettings) { filterScrollBar.tick(in, x + w + MyDraw.UI_SPACING, y, w, h); }
		msSinceKeyScroll += ms;
		msSinceClickSelect += ms;
		// Only one mode handles keys per tick, in this priority: overwrite confirm, delete
		// confirm, create folder, rename, move set, then normal browsing.
		if (overwriteConfirm != null) {
			if (in.keyPressed("ENTER") && drawState.canClick() && canDoAction()) {
				action();
				drawState.hasClicked();
			}
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				overwriteConfirm = null;
				drawState.hasClicked();
			}
		} else if (deleteConfirm != null) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				deleteConfirm = null;
				drawState.hasClicked();
			}
			
		} else if (createDir) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				createDir = false;
				drawState.hasClicked();
			}
			// The text field takes the keystrokes before Enter is checked, so the final typed name
			// is used.
			dirNameInput.input(in, cursor, click, ms);
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				doCreateDir();
				drawState.hasClicked();
			}
		} else if (toRename != null) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				toRename = null;
				drawState.hasClicked();
			}
			renameInput.input(in, cursor, click, ms);
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				doRename();
				drawState.hasClicked();
			}
		} else if (!toMove.isEmpty()) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				toMove.clear();
				drawState.hasClicked();
			}
		} else {
			// SAVE edits the file name; OPEN edits the search box, since its name field only
			// mirrors the selection.
			if (mission.mode() == Mode.SAVE) {
				input.input(in, cursor, click, ms);
			} else {
				search.input(in, cursor, click, ms);
			}
			// While a key is held, the selection moves at most one row per 150 ms. From no
			// selection, DOWN selects the first row and UP selects the last.
			if (msSinceKeyScroll >= 150) {
				if (in.keyDown("DOWN") && !displayedL.isEmpty()) {
					if (selected == -1) { setSelected(0); }
					else if (selected < displayedL.size() - 1) { setSelected(selected + 1); }
					msSinceKeyScroll = 0;
				}
				if (in.keyDown("UP") && !displayedL.isEmpty()) {
					if (selected == -1) { setSelected(displayedL.size() - 1); }
					else if (selected > 0) { setSelected(selected - 1); }
					msSinceKeyScroll = 0;
				}
			}
			// Goes up one level; the return skips the callback check for this tick.
			if (in.keyPressed("LEFT") && drawState.canClick() && !dirPath.isEmpty()) {
				dirPath.remove(dirPath.size() - 1);
				reloadRequired = true;
				selectFirstElementOnReload = true;
				return;
			}
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				// In OPEN with a selection, the candidate is the selected entry's full path;
				// otherwise it is dirPath plus the typed text.
				ArrayList<String> path = namePath(dirPath, input.getText());
				if (mission.mode() == Mode.OPEN && selected != -1) { path.clear(); path.addAll(splitPath(displayedL.get(selected))); }
				if (input.getText().equals("..")) {
					if (!dirPath.isEmpty()) { dirPath.remove(dirPath.size() - 1); reloadRequired = true; selectFirstElementOnReload = true; }
					return;
				} else if (backend.isDirectory(path)) {
					dirPath.add(input.getText());
					reloadRequired = true;
					selectFirstElementOnReload = true;
					return;
				} else if (canDoAction() && (mission.mode() == Mode.OPEN || backend.isValidName(input.getText()) && !backend.isLocked(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
					// An existing target opens the overwrite dialog instead of saving straight
					// away.
					if (mission.mode() == Mode.SAVE && notNullAndExists(backend.getFile(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
						overwriteConfirm = input.getText();
					} else {
						action();
					}
					drawState.hasClicked();
					return;
				}
			}
			// RIGHT only navigates: it goes up for "..", or enters the folder named in the field,
			// and never acts on files.
			if (in.keyPressed("RIGHT") && drawState.canClick()) {
				if (input.getText().equals("..")) {
					if (!dirPath.isEmpty()) { dirPath.remove(dirPath.size() - 1); reloadRequired = true; selectFirstElementOnReload = true; }
				} else if (backend.isDirectory(namePath(dirPath, input.getText()))) {
					dirPath.add(input.getText());
					reloadRequired = true;
					selectFirstElementOnReload = true;
					return;
				}
			}
			if (in.keyPressed("ESCAPE") && drawState.canClick()) { drawState.hasClicked(); cancel(); }
		}
		// Reached only when no earlier return fired this tick; calledBack keeps it to one
		// callback.
		if (!calledBack) {
			if (cancelled) {
				calledBack = true;
				mission.cancelled();
			} else if (actionPath != null) {
				// A save target outside the game directory is dropped without a callback, so the
				// screen stays open.
				if (mission.mode() == Mode.SAVE && !checkWithinGameDir(backend.getRawFile(splitPath(actionPath)))) { actionPath = null; return; }
				calledBack = true;
				mission.fileSelected(actionPath);
				// The helper cache for the saved path is cleared, since the file's contents have
				// just changed.
				if (mission.mode() == Mode.SAVE && helper != null) { helper.clearCacheFor(splitPath(actionPath)); }
			}
		}
	}
	
	private static final Img REMOVE = new Img("ui", 144, 416, 16, 16, false);
	
	/**
	 * Draws one fixed-height row per entry. Click hooks capture the row index, and a second click
	 * on the same row within 450 ms of the last one acts as a double-click.
	 */
	private class FileAdapter implements ScrollBar.ScrollElementAdapter<String> {
		@Override public strictfp int getHeight(String fileName, MyDraw d, int availableWidth) {
			return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
		}
		@Override public strictfp void draw(String path, MyDraw d, int x, int y, int w) {
			// No rows are drawn while a reload is pending, so no hooks attach to entries that are
			// about to change.
			if (reloadRequired) { return; }
			// Marker row added by render; for example, "///numFilteredItems/3" shows the
			// translated count of 3 filtered items.
			if (path.startsWith("///numFilteredItems/")) {
				String n = path.substring("///numFilteredItems/".length());
				d.text(Lang._t("x_filtered_items", n), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + 5);
				return;
			}
			if (!displayedL.contains(path)) { return; } // Might no longer be displayed.
			int index = displayedL.indexOf(path);
			String clr = "";
			if (index == selected) { clr = MyDraw.SELECTED_C; }
			
			
			// Double-clicking ".." goes up one level; a single click only selects it.
			if (path.equals("..")) {
				d.blit(FOLDER, x + MyDraw.PANEL_INSET, y + 5);
				d.text(clr + "..", AGame.FOUNT, x + MyDraw.PANEL_INSET * 2 + FOLDER.srcWidth, y + 5);
				d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
					if (d.state.canClick()) {
						if (selected == index && msSinceClickSelect <= 450) {
							dirPath.remove(dirPath.size() - 1);
							reloadRequired = true;
							selectFirstElementOnReload = true;
						} else {
							setSelected(index);
						}
						msSinceClickSelect = 0;
						d.state.hasClicked();
					}
				}});
			} else if (backend.isDirectory(splitPath(path))) {
				d.blit(FOLDER, x + MyDraw.PANEL_INSET, y + 5);
				d.text(clr + inlineInfo.displayName(displayedL.get(index)), AGame.FOUNT, x + MyDraw.PANEL_INSET * 2 + FOLDER.srcWidth, y + 5);
				d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
					if (d.state.canClick()) {
						if (selected == index && msSinceClickSelect <= 450) {
							dirPath.clear();
							dirPath.addAll(splitPath(path));
							reloadRequired = true;
							selectFirstElementOnReload = true;
						} else {
							setSelected(index);
						}
						msSinceClickSelect = 0;
						d.state.hasClicked();
					}
				}});
			} else {
				// Files failing enabledFilter are drawn with a grey colour prefix but remain
				// listed.
				if (!enabledFilter.retain(path)) { clr = "[aaaaaa]"; }
				d.text(clr + inlineInfo.displayName(displayedL.get(index)), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + 5);
				if (toMove.isEmpty()) {
					// A double-click on a permitted file acts at once in OPEN. In SAVE it opens
					// the overwrite dialog, unless the target is locked.
					d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
						if (d.state.canClick()) {
							if (selected == index && msSinceClickSelect <= 450 && canDoAction()) {
								input.setText(getDefaultDisplayName(displayedL.get(index), backend));
								if (mission.mode() == Mode.OPEN) {
									action();
								} else {
									if (!backend.isLocked(namePath(dirPath, input.getText() + backend.saveSuffix()))) {
										overwriteConfirm = input.getText();
									}
								}
							} else {
								setSelected(index);
							}
							msSinceClickSelect = 0;
							d.state.hasClicked();
						}
					}});
				}
				
				// Info text is right-aligned. Its x is x + w minus room for three icon buttons
				// when file management is shown, minus inlineInfo.width() characters.
				int fileManagementButtonSpace = 0;
				if (showFileManagement) { fileManagementButtonSpace = MyDraw.BUTTON_H * 3 + MyDraw.BUTTON_SPACING * 3; }
				d.text(clr + inlineInfo.info(displayedL.get(index)),
				  AGame.FOUNT, x + w - fileManagementButtonSpace - inlineInfo.width() * AGame.FOUNT.displayWidth, y + 5);
			}
			
			// For ".." this is the parent folder's path; for other rows it is the entry's own
			// path. The lock check below uses it.
			ArrayList<String> pathL = new ArrayList<>();
			if (path.equals("..")) {
				pathL.addAll(dirPath);
				pathL.remove(pathL.size() - 1);
			} else {
				pathL.addAll(splitPath(displayedL.get(index)));
			}
			if (!backend.isLocked(pathL)) {
				if (!path.equals("..") && showFileManagement) {
				int xx = x + w - MyDraw.BUTTON_H;
				// Remove, Move and Rename are laid out right to left, each BUTTON_H plus spacing
				// apart; root-level empty paths get none.
				if (toMove.isEmpty()) {
					if (!pathL.isEmpty()) {
						d.iconButton(xx, y, REMOVE, new Runnable() { @Override public void run() {
							// Only opens the confirm dialog; render's dialog performs the delete.
							deleteConfirm = displayedL.get(index);
						}}, !pathL.isEmpty() && !path.equals(".."));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Remove"));
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, MOVE, new Runnable() { @Override public void run() {
							toMove.add(displayedL.get(index));
						}}, canAddToMoveSet(pathL));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move"));
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, RENAME, new Runnable() { @Override public void run() {
							toRename = displayedL.get(index); renameInput.setText(getDefaultDisplayName(toRename, backend));
						}}, !pathL.isEmpty());
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Rename"));
					}
				} else {
					// In move mode, membership is toggled by joined path. The toggle stays enabled
					// for current members so they can always be removed.
					d.iconToggle(xx, y, ADD_TO_MOVE_SET, new Runnable() { @Override public void run() {
						if (toMove.contains(joinPath(pathL))) { toMove.remove(joinPath(pathL)); } else { toMove.add(joinPath(pathL)); }
					}}, toMove.contains(joinPath(pathL)), toMove.contains(joinPath(pathL)) || canAddToMoveSet(pathL));
					d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move"));
					// Directories also offer a Move Into target for the whole set.
					if (backend.isDirectory(pathL)) {
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, MOVE_TO, new Runnable() { @Override public void run() {
							doMoveTo(pathL);
						}}, canMoveTo(pathL));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move_Into"));
					}
				}
				}
			}
		}
	}
		
	private final FileAdapter fileAdapter = new FileAdapter();
	
	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hooks, Pt cursor) {
        d.drawBG(MyDraw.SCREEN_BG, sm);
        // Before the first input tick loads the list, only the background is drawn.
        if (displayedL == null) { return; }
        // Clamps the selection after the list shrinks; an empty list gives -1.
        selected = StrictMath.min(selected, displayedL.size() - 1);
        
        int x = (helper == null && !showFilterSettings) ? (sm.width / 4) : MyDraw.SIDE_CLEARANCE;
        int w = (helper == null && !showFilterSettings) ? (sm.width / 2) : ((sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2);
        int y = MyDraw.SIDE_CLEARANCE;
        
		// Title
        d.text(toMove.isEmpty() ? mission.text() : Lang._t("Move_"), AGame.BIG_FOUNT, x, y);
        y += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
        
        // Sort buttons
        int sx = x;
        // Each sorter gets a label and two toggles; picking one reloads at once so the new order
        // shows this frame.
        for (final Sorter s : backend.sorters()) {
            d.text(Lang._t(s.getNameKey()), AGame.FOUNT, sx, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.height / 2);
            sx += d.textSize(Lang._t(s.getNameKey()), AGame.FOUNT).x + MyDraw.UI_SPACING;
            d.iconToggle(sx, y, ASCENDING, new Runnable() { @Override public void run() {
                currentSorter = s;
                sorterDescending = false;
                reloadList();
            } }, currentSorter == s && !sorterDescending, true);
            sx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
            d.iconToggle(sx, y, DESCENDING, new Runnable() { @Override public void run() {
                currentSorter = s;
                sorterDescending = true;
                reloadList();
            } }, currentSorter == s && sorterDescending, true);
            sx += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
        }
        
        // The Filter toggle and Clear button appear only if the backend has settable filters.
        if (!backend.filters().isEmpty()) {
            int tw = d.tw(Lang._t("Filter"));
            d.toggle(sx, y, tw, Lang._t("Filter"), null, new InputRunnable() {
                @Override public void run(Input in) { showFilterSettings = !showFilterSettings; } }, showFilterSettings, true);
            sx += tw + MyDraw.UI_SPACING;
            
            if (showFilterSettings) {
                tw = d.tw(Lang._t("Clear_Filter"));
                d.button(sx, y, tw, Lang._t("Clear_Filter"), null, new InputRunnable() { @Override public void run(Input in) {
                    // Emptying the map returns every filter to ALLOWED.
                    filterStates.clear();
                    reloadList();
                } });
                sx += tw + MyDraw.UI_SPACING;
            }
        }
        
        // This toggle changes static state, so it affects all FileScreens, and reloads so the list
        // updates.
        d.toggle(sx, y, d.tw(Lang._t("Show_disabled_entries")), Lang._t("Show_disabled_entries"), null, new InputRunnable() {
            @Override public void run(Input in) { showDisabledEntries = !showDisabledEntries; reloadList(); } }, showDisabledEntries, true);
        sx += d.tw(Lang._t("Show_disabled_entries")) + MyDraw.UI_SPACING;
        
        d.toggle(sx, y, d.tw(Lang._t("File_management")), Lang._t("File_management"), null, new InputRunnable() {
            @Override public void run(Input in) { showFileManagement = !showFileManagement; } }, showFileManagement, true);
        sx += d.tw(Lang._t("File_management")) + MyDraw.UI_SPACING;
        
        if (helper != null) {
            final FileScreen fs = this;
            for (final Button b : helper.getButtons()) {
                if (!b.visible(this)) { continue; }
                int bw = d.bw(b.text(this));
                d.button(sx, y, bw, b.text(this), new InputRunnable() { @Override public void run(Input in) {
                    b.click(fs, in);
                } });
                sx += bw + MyDraw.BUTTON_SPACING;
            }
        }
        
        y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
        
        // Same height formula as input, keeping the drawn list and its input area aligned.
        int h = sm.height - MyDraw.SIDE_CLEARANCE * 2 - AGame.BIG_FOUNT.height - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING - MyDraw.UI_SPACING * 2 - MyDraw.BUTTON_H;
        int bottom = y + h;
        
        // Filelist
        ArrayList<String> list = new ArrayList<>();
        list.addAll(displayedL);
        if (numFilteredItems > 0) {
            list.add("///numFilteredItems/" + numFilteredItems);
        }
        fileScrollBar.draw(d, x, y, w, h, list, fileAdapter);
        
        int actionBW = 0;
        int cancelBW = 0;
        if (toMove.isEmpty()) {
            // Built the same way as the Enter handling, so the button offers what Enter would do.
            final ArrayList<String> path = namePath(dirPath, input.getText());
            if (mission.mode() == Mode.OPEN && selected != -1) {
                path.clear();
                path.addAll(splitPath(displayedL.get(selected)));
            }

            // Shows Open Folder when the path is a directory or when ".." has a parent; otherwise
            // it shows the Mission's OK button.
            if ((input.getText().equals("..") && !dirPath.isEmpty()) || backend.isDirectory(path)) {
                // OPEN FOLDER
                String btxt = Lang._t(input.getText().equals("..") ? "Open_Enclosing_Folder": "Open_Folder");
                actionBW = d.bw(btxt);
                d.button(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, btxt, null, new Runnable() { @Override public void run() {
                    if (input.getText().equals("..")) {
                        if (!dirPath.isEmpty()) {
                            dirPath.remove(dirPath.size() - 1);
                        }
                    } else {
                        dirPath.clear();
                        // Replaces dirPath with the candidate path, which in SAVE mode is dirPath
                        // plus the typed name.
                        dirPath.addAll(path);
                    }
                    reloadRequired = true;
                    selectFirstElementOnReload = true;
                } });
            } else {
                // OK
                actionBW = d.bw(mission.fileSelectionText());
                d.goldbutton(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, mission.fileSelectionText(), null, new InputRunnable() { @Override public void run(Input in) {
                    // An existing save target opens the overwrite dialog; the enabled condition
                    // below mirrors the Enter key's checks.
                    if (mission.mode() == Mode.SAVE && notNullAndExists(backend.getFile(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
                        overwriteConfirm = input.getText() + backend.saveSuffix();
                    } else {
                        action();
                    }
                } }, (mission.mode() == Mode.OPEN || backend.isValidName(input.getText())) && canDoAction() && (mission.mode() == Mode.OPEN || !backend.isLocked(namePath(dirPath, input.getText() + backend.saveSuffix()))));
            }
        
            // Cancel
            cancelBW = d.bw(Lang._t("Cancel"));
            d.button(x + w - actionBW - MyDraw.BUTTON_SPACING - cancelBW, bottom + MyDraw.BUTTON_SPACING, cancelBW, Lang._t("Cancel"), new Runnable() { @Override public void run() {
                cancel();
            } } );
        } else {
            // OK
            actionBW = d.bw(Lang._t("Move_Here"));
            // In move mode, the action row moves the set into the current folder or, via Cancel,
            // empties the set.
            d.button(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, Lang._t("Move_Here"), null, new Runnable() { @Override public void run() {
                doMoveTo(dirPath);
            } }, canMoveTo(dirPath));
            
            // Cancel
            cancelBW = d.bw(Lang._t("Cancel"));
            d.button(x + w - actionBW - MyDraw.BUTTON_SPACING - cancelBW, bottom + MyDraw.BUTTON_SPACING, cancelBW, Lang._t("Cancel"), new Runnable() { @Override public void run() {
                toMove.clear();
            }});
        }
        
        // File management buttons
        int cdW = 0;
        // cdW includes its trailing spacing, so the text field below shrinks by the button and its
        // gap.
        if (backend.canCreateDirs() && showFileManagement) {
            cdW = d.bw(Lang._t("Create_Folder"));
            d.button(x + w - actionBW - cancelBW - MyDraw.BUTTON_SPACING * 2 - cdW, bottom + MyDraw.BUTTON_SPACING, cdW, Lang._t("Create_Folder"), null, new Runnable() { @Override public void run() {
                createDir = true;
            }}, canMoveTo(dirPath));
            cdW += MyDraw.BUTTON_SPACING;
        }
        
        if (mission.mode() == Mode.SAVE) {
            input.showValid = backend.isValidName(input.getText());
            // The text field takes whatever width is left: w minus the action, cancel and
            // create-folder widths and three spacings.
            input.render(x, bottom + MyDraw.BUTTON_SPACING, w - actionBW - cancelBW - cdW - MyDraw.BUTTON_SPACING * 3, d, sm, hooks, cursor);
        } else {
            search.help = Lang._t("Search");
            search.render(x, bottom + MyDraw.BUTTON_SPACING, w - actionBW - cancelBW - cdW - MyDraw.BUTTON_SPACING * 3, d, sm, hooks, cursor);
        }
        
        if (backgroundTask != null && backgroundTask.showNotice()) {
            // Without a helper, the notice fills the width to the right margin; with one, it
            // matches the list width.
            int noticeW = helper == null ? (sm.width - x - w - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE) : w;
            int noticeH = backgroundTask.noticeHeight(d, noticeW);
            backgroundTask.renderNotice(d, sm, hooks, cursor, x + w + MyDraw.UI_SPACING, y, noticeW, noticeH);
            y += noticeH + MyDraw.UI_SPACING;
            h -= noticeH + MyDraw.UI_SPACING;
        }
        
        // Inline info/helper
        if (showFilterSettings) {
            filterScrollBar.draw(d, x + w + MyDraw.UI_SPACING, y, w, h, backend.filters(), filterAdapter);
        } else if (helper != null) {
            if (helper.blocking()) {
                hooks.list.clear();
            }
            helper.render(d, sm, hooks, cursor, x + w + MyDraw.UI_SPACING, y, w, h);
            if (helper.blocking()) {
                return;
            }
        }
        
        // Rename widget
        if (toRename != null) {
            // Clearing the hooks leaves only this centred, third-width window clickable; its
            // buttons are placed right to left from the inner right edge.
            hooks.list.clear();
            w = sm.width / 3;
            h = MyDraw.WINDOW_INSET * 2 + MyDraw.textFieldH() + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
            x = sm.width / 2 - w / 2;
            y = sm.height / 2 - h / 2;
            d.drawWindow(x, y, w, h);
            x += MyDraw.WINDOW_INSET;
            y += MyDraw.WINDOW_INSET;
            w -= MyDraw.WINDOW_INSET * 2;
            renameInput.render(x, y, w, d, sm, hooks, cursor);
            y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
            x += w;
            int bw = d.bw(Lang._t("Rename"));
            x -= bw;
            d.button(x, y, bw, Lang._t("Rename"), null, new Runnable() { @Override public void run() { doRename(); }}, canRename());
            bw = d.bw(Lang._t("Cancel"));
            x -= bw + MyDraw.BUTTON_SPACING;
            d.button(x, y, bw, Lang._t("Cancel"), null, new Runnable() { @Override public void run() { toRename = null; }} );
        }
            
        // Create dir widget
        if (createDir) {
            // Same layout as the rename window, for the new folder name.
            hooks.list.clear();
            w = sm.width / 3;
            h = MyDraw.WINDOW_INSET * 2 + MyDraw.textFieldH() + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
            x = sm.width / 2 - w / 2;
            y = sm.height / 2 - h / 2;
            d.drawWindow(x, y, w, h);
            x += MyDraw.WINDOW_INSET;
            y += MyDraw.WINDOW_INSET;
            w -= MyDraw.WINDOW_INSET * 2;
            dirNameInput.render(x, y, w, d, sm, hooks, cursor);
            y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
            x += w;
            int bw = d.bw(Lang._t("Create_Folder"));
            x -= bw;
            d.button(x, y, bw, Lang._t("Create_Folder"), null, new Runnable() { @Override public void run() { doCreateDir(); }}, canCreateDir());
            bw = d.bw(Lang._t("Cancel"));
            x -= bw + MyDraw.BUTTON_SPACING;
            d.button(x, y, bw, Lang._t("Cancel"), null, new Runnable() { @Override public void run() { createDir = false; }} );
        }
        
        // Overwrite
        if (overwriteConfirm != null) {
            // Confirming clears the dialog and calls action(). The width uses w, which the rename
            // or create-folder window may have reassigned earlier in this method.
            hooks.list.clear();
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150, w + 40,
                            Lang._t("Overwrite_x", overwriteConfirm),
                            new Runnable() { @Override public void run() { overwriteConfirm = null;
                            action(); } },
                            new Runnable() { @Override public void run() { overwriteConfirm = null; } });
        }
        
        // Delete
        if (deleteConfirm != null) {
            hooks.list.clear();
			// Confirming deletes the pending path and then closes the dialog.
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150, w + 40,
                            Lang._t("Delete_x", getDefaultDisplayName(deleteConfirm, backend)),
                            new Runnable() { @Override public void run() {
                                delete(deleteConfirm); deleteConfirm = null; } },
                            new Runnable() { @Override public void run() { deleteConfirm = null; } });
        }
	}

    @Override
    public strictfp ArrayList<String> music() { return null; }
    
    /**
     * Each settable filter row has two right-aligned toggles that reload on change. REQUIRED flips
     * between REQUIRED and ALLOWED and is disabled while FORBIDDEN. ALLOWED shows as on unless
     * FORBIDDEN and flips between FORBIDDEN and ALLOWED.
     */
    class FilterAdapter implements ScrollBar.ScrollElementAdapter<SettableFilter> {
        @Override
        public strictfp int getHeight(SettableFilter t, MyDraw d, int availableWidth) {
            return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
        }
        
        @Override
        public strictfp void draw(final SettableFilter sf, MyDraw d, int x, int y, int width) {
            d.drawWoodGrain(x, y, width, AGame.FOUNT.height + MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING + MyDraw.UI_SPACING);
            d.text(Lang._t(sf.getNameKey()), AGame.FOUNT, x, y);
            x += width;
            
            final FilterState currentFS;
            if (filterStates.containsKey(sf)) {
                currentFS = filterStates.get(sf);
            } else {
                currentFS = FilterState.ALLOWED;
            }
            // Button width is the label's text width plus two BUTTON_H.
            int bw = (int) d.textSize(Lang._t(FilterState.REQUIRED.name()), AGame.FOUNT).x + MyDraw.BUTTON_H * 2;
            x -= bw;
            d.toggle(x, y, bw, Lang._t(FilterState.REQUIRED.name()), null, new InputRunnable() {
                @Override public void run(Input in) { filterStates.put(sf, (currentFS == FilterState.REQUIRED) ? FilterState.ALLOWED : FilterState.REQUIRED); reloadList(); } },
                    currentFS == FilterState.REQUIRED, currentFS != FilterState.FORBIDDEN);
            bw = (int) d.textSize(Lang._t(FilterState.ALLOWED.name()), AGame.FOUNT).x + MyDraw.BUTTON_H * 2;
            x -= bw + MyDraw.BUTTON_SPACING;
            d.toggle(x, y, bw, Lang._t(FilterState.ALLOWED.name()), null, new InputRunnable() {
                @Override public void run(Input in) { filterStates.put(sf, (currentFS == FilterState.FORBIDDEN) ? FilterState.ALLOWED : FilterState.FORBIDDEN); reloadList(); } },
                    currentFS != FilterState.FORBIDDEN, true);
        }
    }
    
    @Override public strictfp String appearancePostfix() { return "DAY"; }
    @Override public strictfp boolean alwaysUseAppearancePostfix() { return true; }
}
