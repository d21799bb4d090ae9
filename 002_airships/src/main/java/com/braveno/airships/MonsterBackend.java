/*
 * Offers monster JSON files as a flat, read-only list for the file screen. Files come from the
 * game's data/monsters directory and from each enabled mod's monsters directory. getFile looks in
 * the base directory first and then in the mods in order. Saving is not supported: locking,
 * deleting and directory creation all refuse or do nothing.
 */
package com.braveno.airships;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MonsterBackend implements FileScreen.Backend {
	private final ArrayList<FileScreen.Sorter> sorters = new ArrayList<>();
	private final File baseDir;
	
	public MonsterBackend() {
		baseDir = new File(new File(AGame.getStaticGameDirectory(), "data"), "monsters");
		sorters.add(new NameSorter(this));
	}

	@Override
	public File getFile(List<String> path) {
		if (path == null) { return null; }
		if (path.size() != 1) { return null; }
		File f = new File(baseDir, path.get(0));
		if (f.exists()) { return f; }
		for (Mod m : Mod.getEnabledMods()) {
			f = new File(new File(m.dir, "monsters"), path.get(0));
			if (f.exists()) { return f; }
		}
		return null;
	}

	@Override
	public boolean canCreateDirs() {
		return false;
	}

	@Override
	public String saveSuffix() {
		return ".json";
	}

	@Override
	public List<String> list(List<String> dirPath) {
		ArrayList<String> l = new ArrayList<>();
		File[] fs = baseDir.listFiles();
		if (fs != null) {
			for (File f : fs) {
				if (!f.getName().startsWith(".") && f.getName().endsWith(".json") && !f.isDirectory()) { l.add(f.getName()); }
			}
		}
		for (Mod m : Mod.getEnabledMods()) {
			fs = new File(m.dir, "monsters").listFiles();
			if (fs != null) {
				for (File f : fs) {
					if (!f.getName().startsWith(".") && f.getName().endsWith(".json") && !f.isDirectory()) { l.add(f.getName()); }
				}
			}
		}
		return l;
	}

	@Override
	public File getRawFile(List<String> path) {
		return getFile(path);
	}

	@Override
	public boolean isLocked(List<String> path) {
		return true;
	}

	@Override
	public void delete(List<String> path) {
		// Noop
	}

	@Override
	public boolean isDirectory(List<String> path) {
		// The empty path is the root of the listing.
		if (path.isEmpty()) { return true; }
		File f = getFile(path);
		return f != null && f.isDirectory();
	}

	@Override
	public boolean isValidName(String name) {
		// A name is valid only if it is non-empty and makeFileSafe leaves it unchanged.
		return !name.isEmpty() && AGame.makeFileSafe(name).equals(name);
	}

	@Override
	public ArrayList<FileScreen.Sorter> sorters() {
		return sorters;
	}

	@Override
	public ArrayList<FileScreen.SettableFilter> filters() {
		return new ArrayList<>();
	}
}
