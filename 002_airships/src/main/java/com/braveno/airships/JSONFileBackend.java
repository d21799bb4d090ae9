/*
 * Serves a file-browser screen over a directory tree rooted at dir, where each path is a list of
 * segments resolved under dir. list walks the sorted listing twice. The first pass collects every
 * visible subdirectory and the second collects every visible name ending in .json. isDirectory
 * relies only on the filesystem's own directory check. Name and date sorters are registered at
 * construction, and filters starts empty.
 */
package com.braveno.airships;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public strictfp class JSONFileBackend implements FileScreen.Backend {
	public final File dir;
	public ArrayList<FileScreen.Sorter> sorters = new ArrayList();
	public ArrayList<FileScreen.SettableFilter> filters = new ArrayList();
	public final NameSorter nameSorter;
	public final DateSorter dateSorter;
	
	public JSONFileBackend(File dir) {
		this.dir = dir;
		// Creates the root so that listing the empty path finds it. The result is ignored.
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
		// An absent folder throws UnknownDirectoryException instead of returning nothing.
		if (!listDir.exists()) {
			throw new UnknownDirectoryException(dirPath);
		}
		String namePrefix = FileScreen.joinPath(dirPath);
		if (!namePrefix.isEmpty()) {
			namePrefix += "/";
		}
		File[] fs = listDir.listFiles();
		if (fs != null) {
			// Sorts in descending name order (o2 compared to o1), and each pass keeps that order.
			Arrays.sort(fs, new Comparator<File>() {
				public strictfp int compare(File o1, File o2) {
					return o2.getName().compareTo(o1.getName());
				}
			});
			// Only non-root listings get "..", placed ahead of every other entry.
			if (!dirPath.isEmpty()) {
				l.add("..");
			}
			for (File f : fs) {
				if (!f.getName().startsWith(".") && f.isDirectory()) {
					l.add(namePrefix + f.getName());
				}
			}
			for (File f : fs) {
				// Any non-hidden name ending in .json qualifies here, whether it is a file or a
				// directory.
				if (!f.getName().startsWith(".") && f.getName().endsWith(".json")) {
					l.add(namePrefix + f.getName());
				}
			}
		}
		return l;
	}

	public boolean isValidName(String name) {
		// Requires a non-empty name that AGame.makeFileSafe leaves unchanged.
		return !name.isEmpty() && AGame.makeFileSafe(name).equals(name);
	}

	public void delete(List<String> path) {
		// isLocked is constant false in this class, so deletion always proceeds to the existence
		// check.
		if (isLocked(path)) {
			return;
		}
		File f = getFile(path);
		if (f != null && f.exists()) {
			AGame.deleteDir(f);
			return;
		}
	}

	public boolean isLocked(List<String> path) {
		return false;
	}

	public File getFile(List<String> path) {
		// A null path gives null, and callers here test for that.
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
		return f != null && f.isDirectory();
	}

	public File getRawFile(List<String> path) {
		return getFile(path);
	}
}
