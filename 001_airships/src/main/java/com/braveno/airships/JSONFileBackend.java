/*
 * Implements FileScreen's Backend over a plain directory tree of .json files under dir. A path is
 * a list of segment names that getFile joins beneath dir. list shows subdirectories before .json
 * files, with names prefixed by the joined path. delete removes a file or a whole directory. A
 * name sorter and a date sorter are registered at construction, and no filters are added.
 */
package com.braveno.airships;

import com.braveno.airships.FileScreen.Backend;
import com.braveno.airships.FileScreen.SettableFilter;
import com.braveno.airships.FileScreen.Sorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.braveno.airships.AGame.deleteDir;
import static com.braveno.airships.AGame.makeFileSafe;

public strictfp class JSONFileBackend implements Backend {
	public final File dir;
	public ArrayList<Sorter> sorters = new ArrayList<>();
	public ArrayList<SettableFilter> filters = new ArrayList<>();
	
	public final NameSorter nameSorter;
	public final DateSorter dateSorter;
	
	public JSONFileBackend(File dir) {
		this.dir = dir;
		// Creates the root so that listing the top level works on first use.
		dir.mkdirs();
		sorters.add(nameSorter = new NameSorter(this));
		sorters.add(dateSorter = new DateSorter(this));
	}

	@Override public String saveSuffix() {
		return ".json";
	}

	@Override public boolean canCreateDirs() {
		return true;
	}

	@Override public ArrayList<Sorter> sorters() {
		return sorters;
	}

	@Override public ArrayList<SettableFilter> filters() {
		return filters;
	}

	@Override public List<String> list(List<String> dirPath) {
		ArrayList<String> l = new ArrayList<>();
		File listDir = dir;
		for (int i = 0; i < dirPath.size(); i++) {
			listDir = new File(listDir, dirPath.get(i));
		}
		// A missing path throws UnknownDirectoryException. If the path is a file, listFiles
		// returns null and the list comes back empty.
		if (!listDir.exists()) throw new UnknownDirectoryException(dirPath);
		String namePrefix = FileScreen.joinPath(dirPath);
		if (!namePrefix.isEmpty()) namePrefix = namePrefix + "/";
		File[] fs = listDir.listFiles();
		if (fs != null) {
			// Sorts names in descending order; dot-prefixed entries are skipped. Below the root
			// ".." comes first, so ["a","b"] yields "..", then "a/b/sub", then "a/b/save.json".
			Arrays.sort(fs, new Comparator<File>() {
				@Override public strictfp int compare(File o1, File o2) {
					return o2.getName().compareTo(o1.getName());
				}
			});
			if (!dirPath.isEmpty()) l.add("..");
			for (File f : fs) { if (f.getName().startsWith(".")) {continue;} if (f.isDirectory()) l.add(namePrefix + f.getName()); }
			for (File f : fs) { if (f.getName().startsWith(".")) {continue;} if (f.getName().endsWith(".json")) l.add(namePrefix + f.getName()); }
		}
		return l;
	}

	@Override public boolean isValidName(String name) {
		// A name is valid if it isn't empty and makeFileSafe leaves it unchanged.
		return !name.isEmpty() && makeFileSafe(name).equals(name);
	}

	@Override public void delete(List<String> path) {
		if (isLocked(path)) return;
		File f = getFile(path);
		if (f == null || !f.exists()) return;
		deleteDir(f);
	}

	/**
	 * Nothing is locked, so delete always continues past this check.
	 */
	@Override public boolean isLocked(List<String> path) { return false; }

	@Override public File getFile(List<String> path) {
		// A null path gives null, and an empty path gives dir itself.
		if (path == null) return null;
		File f = dir;
		for (String s : path) {
			f = new File(f, s);
		}
		return f;
	}

	@Override public boolean isDirectory(List<String> path) {
		File f = getFile(path);
		return f != null && f.isDirectory();
	}

	@Override public File getRawFile(List<String> path) {
		return getFile(path);
	}
}
