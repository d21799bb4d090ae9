package com.braveno.airships;

import com.braveno.catengine.Hooks;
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

	public interface Mission {
		public Mode mode();
		public String text();
		public String initialInput();
		public String fileSelectionText();
		public void fileSelected(String file);
		public void cancelled();
	}
	
	public final String statePrefName;
	
	public strictfp static enum FilterCheckResult { YES, NO, UNKNOWN };
	public strictfp static enum FilterState { ALLOWED, REQUIRED, FORBIDDEN };
	
	public interface Filter {
		public boolean retain(String filename);
	}
	
	public interface SettableFilter {
		public String getNameKey();
		public FilterCheckResult check(String filename);
	}
	
	public interface InlineInfo {
		public int width();
		public String info(String filename);
		public String displayName(String filename);
	}
	
	public InlineInfo inlineInfo;
	
	public interface Button {
		public boolean visible(FileScreen fs);
		public String text(FileScreen fs);
		public void click(FileScreen fs, Input in);
	}
	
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
	
	public static final Filter EVERYTHING = new Filter() { public boolean retain(String filename) { return true; } };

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
	
	public strictfp static class DummyHW implements HelperWidget {
		/**
		 * A null or empty path is shown as "?".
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
	
	public interface Sorter {
		public String getNameKey();
		public Comparator<String> ascending();
		public Comparator<String> descending();
		public boolean popUpdateNeeded();
	}
	
	/**
	 * A null list gives null and an empty list gives "". [a, b] gives "a/b".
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
	 * Every element gets a trailing slash, so [a, b] with "c" gives "a/b/c", and an empty list
	 * gives just "c".
	 */
	public strictfp static String joinPath(List<String> path, String finalElement) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			joined.append(path.get(i)).append("/");
		}
		joined.append(finalElement);
		return joined.toString();
	}
	
	public strictfp static ArrayList<String> namePath(List<String> dirPath, String name) {
		ArrayList<String> path = new ArrayList<String>(dirPath);
		path.add(name);
		return path;
	}
	
	public strictfp static List<String> splitPath(String path) {
		if (path == null) { return null; }
		// Arrays.asList gives a fixed-size list, so callers copy it before adding or removing
		// elements.
		return Arrays.asList(path.split("[/]"));
	}
	
	public strictfp static String pathName(String path) {
		if (path == null) { return null; }
		String[] bits = path.split("[/]");
		// "a/b" gives "b".
		return bits[bits.length - 1];
	}
	
	public strictfp static String getDefaultDisplayName(String path, Backend backend) {
		if (path == null) { return null; }
		String[] bits = path.split("[/]");
		String name = bits[bits.length - 1];
		// The save suffix is removed only when it ends the last segment.
		if (name.endsWith(backend.saveSuffix())) {
			return name.substring(0, name.length() - backend.saveSuffix().length());
		}
		return name;
	}
	
	public interface BackgroundTask {
		public boolean backgroundTick(int ticks);
		public boolean showNotice();
		public int noticeHeight(MyDraw d, int w);
		public void renderNotice(MyDraw d, ScreenMode sm, Hooks hs, Pt size, int x, int y, int w, int h);
	}
	
	public FileScreen(Backend backend, Mission mission, HelperWidget helper, InlineInfo inlineInfo, String statePrefName) {
		this(backend, mission, helper, inlineInfo, statePrefName, 0, false);
	}
	
	public FileScreen(Backend backend, Mission mission, HelperWidget helper, InlineInfo inlineInfo, String statePrefName, int preferredSorterIndex, boolean preferredSorterDescending) {
		this.backend = backend;
		this.mission = mission;
		this.helper = helper;
		this.inlineInfo = inlineInfo;
		this.statePrefName = statePrefName;
		// The preferred index falls back to 0 when it is past the end, so the backend must supply
		// at least one sorter.
		currentSorter = backend.sorters().get(preferredSorterIndex < backend.sorters().size() ? preferredSorterIndex : 0);
		sorterDescending = preferredSorterDescending;
		if (helper != null) {
			helper.setSelectedFile(null);
		}
		// Saved sort and filter state is keyed by statePrefName, so screens sharing that name
		// share their settings.
		if (statePrefs.containsKey(statePrefName)) {
			setSortAndFilterState(statePrefs.get(statePrefName));
		}
		// dirPath is the remembered list itself, not a copy, so navigating here also changes where
		// the next screen with this statePrefName opens.
		if (!rememberedDirPaths.containsKey(statePrefName)) {
			rememberedDirPaths.put(statePrefName, new ArrayList<String>());
		}
		dirPath = rememberedDirPaths.get(statePrefName);
	}

	private List<String> baseL;
	private List<String> displayedL;
	private final ArrayList<String> dirPath;
	private int msSinceKeyScroll = 0;
	private int msSinceClickSelect = 0;
	private int selected = -1;
	private boolean calledBack = false;
	private String actionPath = null;
	private boolean cancelled = false;
	private String overwriteConfirm = null;
	private String deleteConfirm = null;
	private String toRename;
	private boolean createDir;
	private final ArrayList<String> toMove = new ArrayList<String>();
	public Filter enabledFilter = FileScreen.EVERYTHING;
	public boolean allowOpeningDisabledItems = false;
	public Sorter currentSorter;
	public boolean sorterDescending;
	public static boolean showDisabledEntries = true;
	private int numFilteredItems = 0;
	public static boolean showFileManagement = false;
	public boolean showFilterSettings;
	public ScrollBar filterScrollBar = new ScrollBar();
	public HashMap<SettableFilter, FilterState> filterStates = new HashMap<SettableFilter, FilterState>();
	public boolean reloadRequired = false;
	public boolean selectFirstElementOnReload = true;
	private final FilterAdapter filterAdapter = new FilterAdapter();
	public BackgroundTask backgroundTask = null;
	private final ScrollBar fileScrollBar = new ScrollBar();
	public static HashMap<String, SortAndFilterState> statePrefs = new HashMap<String, SortAndFilterState>();
	public static HashMap<String, ArrayList<String>> rememberedDirPaths = new HashMap<String, ArrayList<String>>();
	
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
	 * Filters are stored by name key, so the state can be restored onto the filter objects of a
	 * later backend.
	 */
	private strictfp SortAndFilterState getSortAndFilterState() {
		HashMap<String, FilterState> fs = new HashMap<String, FileScreen.FilterState>();
		for (Map.Entry<SettableFilter, FilterState> e : filterStates.entrySet()) {
			fs.put(e.getKey().getNameKey(), e.getValue());
		}
		return new SortAndFilterState(currentSorter.getNameKey(), sorterDescending, fs);
	}
	
	private strictfp void setSortAndFilterState(SortAndFilterState safs) {
		// A saved sorter name with no match keeps the constructor's sorter and direction.
		for (Sorter s : backend.sorters()) {
			if (s.getNameKey().equals(safs.currentSorterName)) {
				currentSorter = s;
				sorterDescending = safs.sorterDescending;
			}
		}
		for (SettableFilter sf : backend.filters()) {
			// Filters missing from the saved state stay out of filterStates, which baseList treats
			// like ALLOWED.
			if (safs.filterStates.containsKey(sf.getNameKey())) {
				filterStates.put(sf, safs.filterStates.get(sf.getNameKey()));
			}
		}
	}
	
	private strictfp void setSelected(int index) {
		// An index of -1 comes from indexOf on a path that is gone and leaves the current
		// selection unchanged.
		if (index == -1) { return; }
		if (displayedL.isEmpty()) { return; }
		selected = index;
		input.setText(getDefaultDisplayName(displayedL.get(index), backend));
		if (helper != null) {
			helper.setSelectedFile(splitPath(displayedL.get(index)));
		}
	}
	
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
	
	private strictfp void cancel() {
		cancelled = true;
	}
	
	private strictfp void delete(String path) {
		// This skips the ".." parent entry, and any other path starting with "..".
		if (path.startsWith("..")) { return; }
		File f = backend.getRawFile(splitPath(path));
		// Deletion happens only for files whose absolute path has the game directory as an
		// ancestor or equals it.
		if (!checkWithinGameDir(f)) { return; }
		backend.delete(splitPath(path));
		if (helper != null) {
			helper.clearCacheFor(splitPath(path));
		}
		reloadList();
		// This keeps the selection on the list after the last entry is removed; on an empty list
		// it becomes -1.
		if (selected >= displayedL.size()) {
			selected--;
		}
	}
	
	/**
	 * This checks for a strict prefix, so equal paths are not inside each other: [a, b] is inside
	 * [a], but [a] is not inside [a].
	 */
	public strictfp static boolean inside(List<String> path, List<String> couldBeInside) {
		if (path.size() <= couldBeInside.size()) { return false; }
		for (int i = 0; i < couldBeInside.size(); i++) {
			if (!path.get(i).equals(couldBeInside.get(i))) { return false; }
		}
		return true;
	}
	
	public strictfp boolean canAddToMoveSet(List<String> path) {
		if (backend.isLocked(path) || path.isEmpty()) { return false; }
		File rawF = backend.getRawFile(path);
		if (rawF == null || !rawF.exists()) { return false; }
		String realName = rawF.getName();
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			// Members may not nest, because moving a parent already moves its child.
			if (inside(path, msmPath) || inside(msmPath, path)) { return false; }
			File msRawF = backend.getRawFile(msmPath);
			// Members keep their raw names in the target directory, so two members with the same
			// raw name would collide there.
			if (msRawF != null && msRawF.exists() && msRawF.getName().equals(realName)) {
				return false;
			}
		}
		return true;
	}
	
	public strictfp void doMoveTo(List<String> path) {
		if (!canMoveTo(path)) { return; }
		File rawF = backend.getRawFile(path);
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			File msRawF = backend.getRawFile(msmPath);
			if (msRawF != null && msRawF.exists()) {
				// The raw name is kept, and the result of renameTo is not checked.
				File targetF = new File(rawF, msRawF.getName());
				msRawF.renameTo(targetF);
			}
		}
		// The move set is cleared even when a rename did not happen.
		toMove.clear();
		reloadRequired = true;
	}
	
	public strictfp boolean canMoveTo(List<String> path) {
		if (!backend.isDirectory(path)) { return false; }
		if (backend.isLocked(path)) { return false; }
		File rawF = backend.getRawFile(path);
		if (rawF == null || !rawF.exists()) { return false; }
		File[] fs = rawF.listFiles();
		for (String moveSetMember : toMove) {
			List<String> msmPath = splitPath(moveSetMember);
			// This refuses a target that lies within a directory being moved.
			if (inside(path, msmPath)) { return false; }
			File msRawF = backend.getRawFile(msmPath);
			if (msRawF != null && msRawF.exists()) {
				String msRawName = msRawF.getName();
				// Any raw-name clash with an existing entry in the target blocks the whole move.
				for (File f : fs) {
					if (f.getName().equals(msRawName)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private strictfp boolean checkWithinGameDir(File f) {
		if (f == null) { return false; }
		f = f.getAbsoluteFile();
		if (f == null) { return false; }
		File gameDir = AGame.getGameDirectory();
		// This walks the absolute path upwards one parent at a time, comparing with File.equals,
		// which compares path names.
		do {
			if (gameDir.equals(f)) { return true; }
		} while ((f = f.getParentFile()) != null);
		return false;
	}
	
	private strictfp boolean canDoAction() {
		try {
			// With nothing selected the action is allowed, for example saving under a typed name.
			return selected == -1 || enabledFilter.retain(displayedL.get(selected)) ||
				(allowOpeningDisabledItems && backend.list(dirPath).get(selected) != null);
		} catch (UnknownDirectoryException e) {
			return false;
		}
	}
	
	public strictfp List<String> baseList() {
		numFilteredItems = 0;
		ArrayList<String> list = new ArrayList<String>();
		// The loop repeats only after dirPath has been shortened. Because dirPath is the
		// remembered list, the shortened path is kept for later.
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
			entries: for (String path : listed) {
				// The ".." entry and directories are never removed by settable filters.
				if (!path.equals("..") && !backend.isDirectory(splitPath(path))) {
					for (SettableFilter sf : filterStates.keySet()) {
						FilterState fs = filterStates.get(sf);
						// ALLOWED filters are not evaluated at all.
						if (fs == FilterState.ALLOWED) {
							continue;
						}
						FilterCheckResult fcr = sf.check(path);
						// UNKNOWN never excludes an entry. It only schedules another reload so the
						// entry can be checked again later.
						if (fcr == FilterCheckResult.UNKNOWN) {
							reloadRequired = true;
						}
						if ((fs == FilterState.FORBIDDEN && fcr == FilterCheckResult.YES) ||
								(fs == FilterState.REQUIRED && fcr == FilterCheckResult.NO)) {
							// numFilteredItems counts only files removed by settable filters.
							// Search and enabledFilter removals are not counted.
							numFilteredItems++;
							continue entries;
						}
					}
				}
				list.add(path);
			}
			// Sorting happens after filtering, using the current sorter in the chosen direction.
			Collections.sort(list, sorterDescending ? currentSorter.descending() : currentSorter.ascending());
			return list;
		}
	}
	
	private strictfp void reloadList() {
		String sel = null;
		// A stale index from an earlier, longer list is cleared before it is read.
		if (displayedL != null && selected >= displayedL.size()) {
			selected = -1;
		}
		if (displayedL != null && selected != -1) {
			sel = displayedL.get(selected);
		}
		baseL = baseList();
		reFilterList();
		// Only the first reload selects the top entry. Later reloads try to keep the same path
		// selected.
		if (selectFirstElementOnReload && !displayedL.isEmpty()) {
			setSelected(0);
		} else {
			setSelected(displayedL.indexOf(sel));
		}
		// Later reloads keep the selection by path instead.
		selectFirstElementOnReload = false;
	}
	
	private strictfp void reFilterList() {
		if (displayedL == null) {
			displayedL = new ArrayList<String>();
		} else {
			displayedL.clear();
		}
		if (showDisabledEntries) {
			// Search matches, case-insensitively in Lang.currentLocale, against the last path
			// segment only.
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
					// When disabled entries are hidden, ".." and directories are still shown.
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

	private strictfp boolean canRename() {
		if (toRename == null || renameInput.getText().isEmpty() || !backend.isValidName(renameInput.getText())) { return false; }
		// The last segment is replaced and the directory part is kept.
		ArrayList<String> newPath = new ArrayList<String>(splitPath(toRename));
		newPath.remove(newPath.size() - 1);
		String newName = renameInput.getText();
		// The user types the name without the suffix. If the old name ended with the suffix, it is
		// added back, so renaming "a/old" plus the suffix to "new" targets "a/new" plus the
		// suffix.
		if (toRename.endsWith(backend.saveSuffix())) { newName += backend.saveSuffix(); }
		newPath.add(newName);
		File oldF = backend.getRawFile(splitPath(toRename));
		File newF = backend.getRawFile(newPath);
		// The old file must exist, the new one must not, and both must lie inside the game
		// directory.
		return notNullAndExists(oldF) && !notNullAndExists(newF) && checkWithinGameDir(oldF) && checkWithinGameDir(newF);
	}
	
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
		// The rename dialog closes whether or not renameTo succeeded.
		toRename = null;
		reloadRequired = true;
	}
	
	private strictfp void doCreateDir() {
		if (!canCreateDir()) { return; }
		// The name is joined and split again to build the full path list for the backend.
		File f = backend.getRawFile(splitPath(joinPath(dirPath, dirNameInput.getText())));
		// mkdirs also creates any missing parent directories.
		f.mkdirs();
		reloadRequired = true;
		createDir = false;
	}
	
	private strictfp boolean canCreateDir() {
		if (backend.isLocked(dirPath)) { return false; }
		if (dirNameInput.getText().isEmpty()) { return false; }
		if (backend.isLocked(splitPath(joinPath(dirPath, dirNameInput.getText())))) { return false; }
		File f = backend.getRawFile(splitPath(joinPath(dirPath, dirNameInput.getText())));
		return f != null && !f.exists() && checkWithinGameDir(f);
	}
}
