/*
 * Serves a file browser from a root folder on disk. Paths are lists of name segments resolved
 * below that root, and listings put folders first, then .json entries. A folder whose name ends in
 * .json and holds index.gug or index2.gug counts as one save entry, not as a folder. The
 * constructor creates the root and registers a name sorter and a date sorter, each given this
 * backend; the filter list starts empty.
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

public strictfp class JSONFileAndIODirBackend implements Backend {
	public ArrayList<Sorter> sorters = new ArrayList<Sorter>();
	public ArrayList<SettableFilter> filters = new ArrayList<SettableFilter>();
	public final File dir;
	public final NameSorter nameSorter;
	public final DateSorter dateSorter;
		
	public JSONFileAndIODirBackend(File dir) {
		this.dir = dir;
		dir.mkdirs();
		sorters.add(nameSorter = new NameSorter(this));
		sorters.add(dateSorter = new DateSorter(this));
	}

	public String saveSuffix() { return ".json"; }
	
	public boolean canCreateDirs() { return true; }
	
	public ArrayList<Sorter> sorters() { return sorters; }
	
	public ArrayList<SettableFilter> filters() { return filters; }
		
	public List<String> list(List<String> dirPath) {
		ArrayList<String> l = new ArrayList<String>();
		File listDir = dir;
		// Each segment is appended below the root, so an empty path lists the root itself.
		for (int i = 0; i < dirPath.size(); i++) listDir = new File(listDir, dirPath.get(i));
		if (!listDir.exists()) throw new UnknownDirectoryException(dirPath);
		String namePrefix = FileScreen.joinPath(dirPath);
		if (!namePrefix.isEmpty()) namePrefix += "/";
		File[] fs = listDir.listFiles();
		// Sorts by name in descending order, because o2 is compared to o1; both loops below keep
		// this order.
		if (fs != null) Arrays.sort(fs, new Comparator<File>() { public strictfp int compare(File o1, File o2) {
			return o2.getName().compareTo(o1.getName());
		} } );
		if (fs != null) {
			// ".." comes first except at the root; if listFiles returned null, nothing is added,
			// not even "..".
			if (!dirPath.isEmpty()) l.add("..");
			for (File f : fs) {
				if (f.getName().startsWith(".")) continue;
				if (!f.isDirectory()) continue;
				// Bundled saves are skipped here and picked up by the second loop instead.
				if (f.getName().endsWith(".json") && (new File(f, "index.gug").exists() || new File(f, "index2.gug").exists())) continue;
				l.add(namePrefix + f.getName());
			}
			for (File f : fs) {
				if (f.getName().startsWith(".")) continue;
				if (!f.getName().endsWith(".json")) continue;
				// Keeps plain .json files and bundled .json folders, so a .json folder without an
				// index appears only in the first loop, never twice.
				if (f.isDirectory() && !(new File(f, "index.gug").exists() || new File(f, "index2.gug").exists())) continue;
				l.add(namePrefix + f.getName());
			}
		}
		return l;
	}
	
	public boolean isValidName(String name) {
		return !name.isEmpty() && AGame.makeFileSafe(name).equals(name);
	}
	
	public void delete(List<String> path) {
		if (isLocked(path)) return;
		File f = getFile(path);
		if (f == null || !f.exists()) return;
		AGame.deleteDir(f);
	}
	
	public boolean isLocked(List<String> path) { return false; }
	
	public File getFile(List<String> path) {
		// A null path yields null, which delete and isDirectory treat as absent.
		if (path == null) return null;
		File f = dir;
		for (String s : path) f = new File(f, s);
		return f;
	}
	
	public boolean isDirectory(List<String> path) {
		File f = getFile(path);
		if (f == null || !f.isDirectory()) return false;
		if (f.getName().endsWith(".json") && (new File(f, "index.gug").exists() || new File(f, "index2.gug").exists())) return false;
		return true;
	}
	
	public File getRawFile(List<String> path) { return getFile(path); }
}
