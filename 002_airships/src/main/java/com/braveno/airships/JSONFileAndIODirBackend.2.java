/*
 * Serves a file-browser screen over a directory tree rooted at dir, where a path is a list of name
 * segments resolved one by one under dir. A directory whose name ends in .json and that holds
 * index.gug or index2.gug counts as a saved entry, not a folder. list and isDirectory both apply
 * this rule. list returns names prefixed by the joined path, with folders first and entries after.
 * A name sorter and a date sorter are registered at construction, and filters starts empty.
 */
package com.braveno.airships;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public strictfp class JSONFileAndIODirBackend implements FileScreen.Backend {
	public final File dir;
	public ArrayList<FileScreen.Sorter> sorters = new ArrayList();
	public ArrayList<FileScreen.SettableFilter> filters = new ArrayList();
	public final NameSorter nameSorter;
	public final DateSorter dateSorter;
	
	public JSONFileAndIODirBackend(File dir) {
		this.dir = dir;
		// Creates the root up front so that list on an empty path finds it. The boolean result is
		// ignored.
		dir.mkdirs();
		sorters.add(nameSorter = new NameSorter(this));
		sorters.add(dateSorter = new DateSorter(this));
	}
	
	public String saveSuffix() {
		return ".json";
	}
	
	public boolean canCreateDirs() {
		return true;
	}
	
	public ArrayList<FileScreen.Sorter> sorters() {
		return sorters;
	}
	
	public ArrayList<FileScreen.SettableFilter> filters() {
		return filters;
	}

	public List<String> list(List<String> dirPath) {
		ArrayList<String> l = new ArrayList();
		File listDir = dir;
		for (int i = 0; i < dirPath.size(); i++) {
			listDir = new File(listDir, dirPath.get(i));
		}
		// A missing folder throws UnknownDirectoryException rather than giving an empty list.
		if (!listDir.exists()) {
			throw new UnknownDirectoryException(dirPath);
		}
		String namePrefix = FileScreen.joinPath(dirPath);
		// An empty joined path leaves the names bare. Otherwise a "/" separates the path from each
		// entry name.
		if (!namePrefix.isEmpty()) {
			namePrefix += "/";
		}
		// java.io returns null here on an I/O error or when the path is not a directory, and the
		// result is then an empty list without "..".
		File[] fs = listDir.listFiles();
		if (fs != null) {
			// Sorts names in descending order, so "b.json" comes before "a.json" within both
			// passes below.
			Arrays.sort(fs, new Comparator<File>() {
				public strictfp int compare(File o1, File o2) {
					return o2.getName().compareTo(o1.getName());
				}
			});
			// The ".." entry is added only below the root and always comes first.
			if (!dirPath.isEmpty()) {
				l.add("..");
			}
			// A .json directory holding an index file is a saved entry, not a folder.
			for (File f : fs) {
				if (!f.getName().startsWith(".") && f.isDirectory() && !(f.getName().endsWith(".json") && (new File(f, "index.gug").exists() || new File(f, "index2.gug").exists()))) {
					l.add(namePrefix + f.getName());
				}
			}
			for (File f : fs) {
				// The second pass takes plain .json files and .json directories holding an index
				// file. A .json directory without an index was already listed as a folder, so each
				// name appears once.
				if (!f.getName().startsWith(".") && f.getName().endsWith(".json") && (!f.isDirectory() || new File(f, "index.gug").exists() || new File(f, "index2.gug").exists())) {
					l.add(namePrefix + f.getName());
				}
			}
		}
		return l;
	}

	public boolean isValidName(String name) {
		// A name is valid only if it is non-empty and AGame.makeFileSafe returns it unchanged.
		return !name.isEmpty() && AGame.makeFileSafe(name).equals(name);
	}

	public void delete(List<String> path) {
		// isLocked always returns false here, so this guard never blocks a delete.
		if (isLocked(path)) {
			return;
		}
		File f = getFile(path);
		if (f != null && f.exists()) {
			// Files and directories alike go to AGame.deleteDir.
			AGame.deleteDir(f);
			return;
		}
	}

	public boolean isLocked(List<String> path) {
		return false;
	}

	public File getFile(List<String> path) {
		// A null path yields null, which delete and isDirectory both check for.
		if (path == null) {
			return null;
		}
		File f = dir;
		for (String s : path) {
			f = new File(f, s);
		}
		return f;
	}
	
	public boolean isDirectory(List<String> path) {
		File f = getFile(path);
		// This applies the same index-file rule as list, so a saved .json directory reports false.
		return f != null && f.isDirectory() && !(f.getName().endsWith(".json") && (new File(f, "index.gug").exists() || new File(f, "index2.gug").exists()));
	}

	public File getRawFile(List<String> path) {
		return getFile(path);
	}
}
