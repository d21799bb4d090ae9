/*
 * Supplies the file browser with missions from four roots: static game data, the user's missions
 * folder, Steam items and each enabled mod's missions folder. A path is a list of strings whose
 * first element picks the root: "Steam:", "Static:", a mod id ending in ":", or else a folder name
 * under the user's folder. list produces entry names carrying these prefixes, getRawFile resolves
 * such a path to a folder, and getFile then finds the folder that actually holds the mission
 * header. Every prefixed path is locked.
 */
package com.braveno.airships;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public strictfp class MissionBackend implements FileScreen.Backend {
	private final AirshipGame g;
	private final File staticF;
	private final File normalF;
	private final File ugcF;
	private final ArrayList<FileScreen.Sorter> sorters = new ArrayList<>();
	/**
	 * When true, list leaves out Steam items and mod missions, giving only static and user
	 * missions.
	 */
	public final boolean localOnly;

	public MissionBackend(AirshipGame g, boolean localOnly) {
		this.g = g;
		this.staticF = new File(new File(AGame.getStaticGameDirectory(), "data"), "missions");
		this.normalF = new File(AGame.getGameDirectory(), "missions");
		this.ugcF = new File(new File(AGame.getGameDirectory(), "steam"), "missions");
		sorters.add(new NameSorter());
		this.localOnly = localOnly;
	}
	
	@Override public String saveSuffix() {
		return "";
	}

	@Override public boolean canCreateDirs() {
		return false;
	}
	
	/**
	 * Local means the first element has no ":", so only user missions are local; an empty path
	 * counts as local.
	 */
	public boolean isLocal(List<String> path) {
		return path.isEmpty() || !path.get(0).contains(":");
	}
	
	/**
	 * Wrapped missions keep the header in a subfolder, not directly in f; list treats Steam items
	 * this way.
	 */
	public static boolean isMission(File f, boolean expectedToBeWrapped) {
		if (expectedToBeWrapped) {
			return findWrappedMissionDir(f) != null;
		}
		return new File(f, MissionSequence.HEADER_FILE).exists();
	}
	
	/**
	 * Returns the first subfolder in listFiles order that holds the header, or null if none does
	 * or outerDir cannot be listed.
	 */
	public static File findWrappedMissionDir(File outerDir) {
		File[] fs = outerDir.listFiles();
		if (fs != null) {
			for (File sub : fs) {
				if (new File(sub, MissionSequence.HEADER_FILE).exists()) {
					return sub;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rejects names that makeFileSafe would change, rather than renaming them.
	 */
	@Override public boolean isValidName(String n) {
		return !n.isEmpty() && AGame.makeFileSafe(n).equals(n);
	}

	@Override public ArrayList<FileScreen.Sorter> sorters() {
		return sorters;
	}

	@Override public ArrayList<FileScreen.SettableFilter> filters() {
		return new ArrayList<>();
	}

	/**
	 * Returns null for an empty path or a mod id that is not enabled. For example, ["mymod:", "a"]
	 * gives the "missions/a" folder inside that mod's dir. The result need not exist.
	 */
	@Override public File getRawFile(List<String> path) {
		if (path.isEmpty()) { return null; }
		File f = null;
		// The exact Steam and Static matches must come before the generic ":" test, or they would
		// be looked up as mod ids.
		if (path.get(0).equals("Steam:")) {
			f = ugcF;
		} else if (path.get(0).equals("Static:")) {
			f = staticF;
		} else if (path.get(0).endsWith(":")) {
			String modID = path.get(0).substring(0, path.get(0).length() - 1);
			Mod inMod = null;
			for (Mod m : Mod.getEnabledMods()) {
				if (m.id.equals(modID)) {
					inMod = m;
					break;
				}
			}
			if (inMod == null) { return null; }
			f = new File(inMod.dir, "missions");
		} else {
			f = new File(normalF, path.get(0));
		}
		
		for (int i = 1; i < path.size(); i++) {
			f = new File(f, path.get(i));
		}
		return f;
	}
	
	@Override public File getFile(List<String> path) {
		File f = getRawFile(path);
		if (f == null) { return null; }
		// Falls back to one level down, as for wrapped Steam items, which may return null.
		if (new File(f, MissionSequence.HEADER_FILE).exists()) { return f; }
		return findWrappedMissionDir(f);
	}

	/**
	 * dirPath is not used; since only the empty path is a directory, the listing is always the
	 * flat set of missions from every root.
	 */
	@Override public List<String> list(List<String> dirPath) {
		ArrayList<String> l = new ArrayList<>();
		File[] fs = staticF.listFiles();
		if (fs != null) {
			for (File f : fs) {
				if (isMission(f, false)) {
					l.add("Static:/" + f.getName());
				}
			}
		}

		fs = normalF.listFiles();
		if (fs != null) {
			for (File f : fs) {
				if (isMission(f, false)) {
					l.add(f.getName());
				}
			}
		}

		if (!localOnly) {
			fs = ugcF.listFiles();
			if (fs != null) {
				for (File f : fs) {
					if (isMission(f, true)) {
						l.add("Steam:/" + f.getName());
					}
				}
			}

			for (Mod m : Mod.getEnabledMods()) {
				File missionsDir = new File(m.dir, "missions");
				fs = missionsDir.listFiles();
				if (fs != null) {
					for (File f : fs) {
						if (isMission(f, false)) {
							l.add(m.id + ":/" + f.getName());
						}
					}
				}
			}
		}
		return l;
	}
	
	@Override public boolean isLocked(List<String> path) {
		return !path.isEmpty() && path.get(0).endsWith(":");
	}

	/**
	 * Only unlocked user missions can be removed; the whole raw folder is deleted.
	 */
	@Override public void delete(List<String> path) {
		if (isLocked(path)) { return; }
		File f = getRawFile(path);
		if (f == null || !f.exists()) { return; }
		AGame.deleteDir(f);
	}

	@Override public boolean isDirectory(List<String> p) {
		return p.isEmpty();
	}

	
	/**
	 * Compares names case-insensitively as given, since normalizeName returns its input unchanged.
	 */
	private class NameSorter implements FileScreen.Sorter {
		@Override public strictfp String getNameKey() {
			return "Name";
		}

		private strictfp String normalizeName(String filename) {
			return filename;
		}
		private final Comparator<String> asc = new Comparator<String>() {
			@Override public int compare(String t, String t1) {
				return normalizeName(t).compareToIgnoreCase(normalizeName(t1));
			}
		};
		@Override public strictfp Comparator<String> ascending() {
			return asc;
		}
		
		private final Comparator<String> desc = new Comparator<String>() {
			@Override public int compare(String t, String t1) {
				return normalizeName(t1).compareToIgnoreCase(normalizeName(t));
			}
		};
		
		@Override public strictfp Comparator<String> descending() {
			return desc;
		}

		@Override public strictfp boolean popUpdateNeeded() {
			return false;
		}
	}
}
