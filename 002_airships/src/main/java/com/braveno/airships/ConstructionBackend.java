/*
 * Maps FileScreen paths, which are lists of name segments, onto ship design files for one ship
 * type. The empty path is the type's folder in the game directory, and a first segment ending in
 * ":" selects either the steam/ugc folder or an enabled mod's player folder. Later segments
 * descend into subfolders. list and getFile apply the same path rules, and the colon roots are
 * locked against deletion. When a ShipHelperWidget is given, it is linked back to this backend and
 * supplies the per-design info that the cost sorter and the module and armour filters read.
 */
package com.braveno.airships;

/**
 * The backend that powers the FileScreen when browsing ship designs.
 * This backend is also used by the ShipHelperWidget.
 */
public strictfp class ConstructionBackend implements com.braveno.airships.FileScreen.Backend {
	private final com.braveno.airships.ShipType st;
	
	/**
	 * Root for the empty path and for any first segment without a colon.
	 */
	private final java.io.File normalF;
	/**
	 * Shared by all ship types, so entries here are told apart only by prefix.
	 */
	private final java.io.File ugcF;
	
	/**
	 * May be null, in which case only the name and date sorters exist and filters stays empty.
	 */
	public com.braveno.airships.ShipHelperWidget shw;
	
	/**
	 * Type name plus a dash; used to pick this type's entries out of ugcF.
	 */
	private final java.lang.String prefix;
	
	public java.util.ArrayList<com.braveno.airships.FileScreen.Sorter> sorters = new java.util.ArrayList();
	public java.util.ArrayList<com.braveno.airships.FileScreen.SettableFilter> filters = new java.util.ArrayList();
	
	/**
	 * shw.backend is set before updateFilters runs, and updateFilters reads shw.bonuses, so a
	 * non-null widget must already have bonuses.
	 */
	public ConstructionBackend(com.braveno.airships.ShipType st, com.braveno.airships.ShipHelperWidget shw) {
		this.shw = shw;
		this.st = st;
		normalF = new java.io.File(com.braveno.airships.AGame.getGameDirectory(), st.dirName);
		ugcF = new java.io.File(new java.io.File(com.braveno.airships.AGame.getGameDirectory(), "steam"), "ugc");
		prefix = st.name() + "-";
		
		sorters.add(new com.braveno.airships.NameSorter(this));
		sorters.add(new com.braveno.airships.DateSorter(this));
		if (shw != null) {
			this.shw.backend = this;
			sorters.add(new com.braveno.airships.ConstructionBackend.CostSorter());
			
			updateFilters();
		}
	}
	
	public java.lang.String saveSuffix() {
		return ".json";
	}
	
	public boolean canCreateDirs() {
		return true;
	}
	
	/**
	 * A missing or unreadable dir gives a null listing and so false; dot-names are ignored.
	 */
	private boolean hasJSONFile(java.io.File dir) {
		java.io.File[] fs = dir.listFiles();
		if (fs != null) {
			for (java.io.File f : fs) {
				if (!f.getName().startsWith(".") && f.getName().endsWith(".json")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike hasJSONFile, this neither skips dot-names nor requires a .json ending.
	 */
	private boolean hasFileWithPrefix(java.io.File dir) {
		java.io.File[] fs = dir.listFiles();
		if (fs != null) {
			for (java.io.File f : fs) {
				if (f.getName().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The empty path and a lone colon root count as folders without touching the disk.
	 */
	public boolean isDirectory(java.util.List<java.lang.String> path) {
		if (path.isEmpty()) {
			return true;
		}
		if (path.size() == 1 && path.get(0).contains(":")) {
			return true;
		}
		java.io.File f = getFile(path);
		return (f != null && f.isDirectory());
	}
	
	/**
	 * Returns null for a null path or an unknown mod id, but never checks that the file exists.
	 * For example, ["Steam:", "x"] gives ugcF/x, and ["m:", "a.json"] gives m's
	 * folder/player<dirName>/a.json.
	 */
	public java.io.File getFile(java.util.List<java.lang.String> path) {
		if (path == null) {
			return null;
		}
		if (path.isEmpty()) {
			return normalF;
		}
		java.io.File f;
		// A first element of "Steam:" selects workshop items, "<modID>:" the player ships of an enabled mod.
		if (path.get(0).equals("Steam:")) {
			f = ugcF;
		} else if (path.get(0).endsWith(":")) {
			// Drops the trailing colon, so "m:" gives the id "m".
			String modID = path.get(0).substring(0, path.get(0).length() - 1);
			com.braveno.airships.Mod inMod = null;
			for (com.braveno.airships.Mod m : com.braveno.airships.Mod.getEnabledMods()) {
				if (m.id.equals(modID)) {
					inMod = m;
					break;
				}
			}
			if (inMod == null) {
				return null;
			}
			f = new java.io.File(inMod.dir, "player" + st.dirName);
		} else {
			f = new java.io.File(normalF, path.get(0));
		}
		for (int i = 1; i < path.size(); i++) {
			f = new java.io.File(f, path.get(i));
		}
		return f;
	}
	
	public java.io.File getRawFile(java.util.List<java.lang.String> path) {
		return getFile(path);
	}
	
	/**
	 * Only the root listing offers the colon roots, and each one appears only if it has matching
	 * content. Every other listing starts with "..". Throws UnknownDirectoryException for an
	 * unknown mod, a path deeper than "Steam:", or a folder that does not exist, including normalF
	 * at the root.
	 */
	public java.util.List<java.lang.String> list(java.util.List<java.lang.String> dirPath) {
		java.util.ArrayList<java.lang.String> l = new java.util.ArrayList();
		java.io.File listDir = normalF;
		if (dirPath.isEmpty()) {
			if (hasFileWithPrefix(ugcF)) {
				l.add("Steam:");
			}
			for (com.braveno.airships.Mod m : com.braveno.airships.Mod.getEnabledMods()) {
				if (hasJSONFile(new java.io.File(m.dir, "player" + st.dirName))) {
					l.add(m.id + ":");
				}
			}
		} else if (dirPath.get(0).equals("Steam:")) {
			l.add("..");
			listDir = ugcF;
			// The steam root is flat: entries come back as "Steam:/" plus the raw file name, with
			// no .json or dot-name filtering.
			if (dirPath.size() > 1) {
				throw new com.braveno.airships.UnknownDirectoryException(dirPath);
			}
			java.io.File[] fs = listDir.listFiles();
			if (fs != null) {
				for (java.io.File f : fs) {
					if (f.getName().startsWith(prefix)) {
						l.add("Steam:/" + f.getName());
					}
				}
			}
			return l;
		} else if (dirPath.get(0).endsWith(":")) {
			l.add("..");
			String modID = dirPath.get(0).substring(0, dirPath.get(0).length() - 1);
			com.braveno.airships.Mod inMod = null;
			for (com.braveno.airships.Mod m : com.braveno.airships.Mod.getEnabledMods()) {
				if (m.id.equals(modID)) {
					inMod = m;
					break;
				}
			}
			if (inMod == null) {
				throw new com.braveno.airships.UnknownDirectoryException(dirPath);
			}
			listDir = new java.io.File(inMod.dir, "player" + st.dirName);
		} else {
			l.add("..");
			listDir = new java.io.File(normalF, dirPath.get(0));
		}
		for (int i = 1; i < dirPath.size(); i++) {
			listDir = new java.io.File(listDir, dirPath.get(i));
		}
		if (!listDir.exists()) {
			throw new com.braveno.airships.UnknownDirectoryException(dirPath);
		}
		// Each entry is returned as a full path, and at the root the prefix stays empty, so names
		// are bare.
		String namePrefix = com.braveno.airships.FileScreen.joinPath(dirPath);
		if (!namePrefix.isEmpty()) {
			namePrefix += "/";
		}
		java.io.File[] fs = listDir.listFiles();
		if (fs != null) {
			
			// Folders are listed before designs, each group in listFiles order; a folder whose
			// name ends in .json appears in neither group.
			for (java.io.File f : fs) {
				if (!f.getName().startsWith(".") && f.isDirectory() && !f.getName().endsWith(".json")) {
					l.add(namePrefix + f.getName());
				}
			}
			for (java.io.File f : fs) {
				if (!f.getName().startsWith(".") && !f.isDirectory() && f.getName().endsWith(".json")) {
					l.add(namePrefix + f.getName());
				}
			}
		}
		return l;
	}
	
	/**
	 * A name is accepted only if it is non-empty and makeFileSafe returns it unchanged.
	 */
	public boolean isValidName(java.lang.String name) {
		return !name.isEmpty() && com.braveno.airships.AGame.makeFileSafe(name).equals(name);
	}
	
	public boolean isLocked(java.util.List<java.lang.String> path) {
		return !path.isEmpty() && path.get(0).contains(":");
	}
	
	/**
	 * Locked paths and missing files are ignored silently; deleteDir is used for both files and
	 * folders.
	 */
	public void delete(java.util.List<java.lang.String> path) {
		if (isLocked(path)) { return; }
		java.io.File f = getFile(path);
		if (f != null && f.exists()) {
			com.braveno.airships.AGame.deleteDir(f);
		}
	}
	
	public java.util.ArrayList<com.braveno.airships.FileScreen.Sorter> sorters() {
		return sorters;
	}

	/**
	 * The bonus set that the current filters were built from, or null before the first build.
	 */
	private com.braveno.airships.BonusSet filterBonuses;
	
	/**
	 * The list is rebuilt only when shw.bonuses no longer equals the stored clone, so filters()
	 * called each frame stays cheap.
	 */
	private void updateFilters() {
		if (shw == null) {
			filters.clear();
			return;
		}
		if (filterBonuses == null || !filterBonuses.equals(shw.bonuses)) {
			filterBonuses = shw.bonuses.clone();
			filters.clear();
			java.util.HashSet<com.braveno.airships.ModuleType> alreadyAdded = new java.util.HashSet();
			for (com.braveno.airships.ModuleCategory cat : com.braveno.airships.Loadable.all(com.braveno.airships.ModuleCategory.class)) {
				for (com.braveno.airships.ModuleType mt : cat.getContents()) {
					// A module type can sit in several categories, so alreadyAdded prevents
					// duplicates. Flipped types get no filter of their own because
					// ModuleTypeFilter also matches the flipped form.
					if (!mt.hidden() && mt.availableFor(st) && !alreadyAdded.contains(mt) && (mt.getRequired() == null || shw.bonuses.contains[mt.getRequired().ordinal()]) && !mt.isFlipped()) {
						filters.add(new com.braveno.airships.ConstructionBackend.ModuleTypeFilter(mt));
						alreadyAdded.add(mt);
					}
				}
			}
			for (com.braveno.airships.ArmourType at : com.braveno.airships.Loadable.all(com.braveno.airships.ArmourType.class)) {
				if (!at.name.equals("NONE") && !at.hidden && (at.required == null || shw.bonuses.contains[at.required.ordinal()])) {
					filters.add(new com.braveno.airships.ConstructionBackend.ArmourTypeFilter(at));
				}
			}
		}
	}
	
	/**
	 * Refreshes first, so a change in the widget's bonuses shows up in the list that is returned.
	 */
	public java.util.ArrayList<com.braveno.airships.FileScreen.SettableFilter> filters() {
		updateFilters();
		return filters;
	}
	
	/**
	 * Added only when shw is non-null, since every cost lookup goes through it.
	 */
	strictfp class CostSorter implements com.braveno.airships.FileScreen.Sorter {
		public java.lang.String getNameKey() { return "Cost"; }
		private strictfp class Asc implements java.util.Comparator<java.lang.String> {
			/**
			 * -1 marks designs with no info yet or that cannot be loaded.
			 */
			private strictfp int getCost(String name) {
				com.braveno.airships.ShipHelperWidget.ShipInfo si = shw.getInfo(name);
				return (si != null && si.loadable) ? si.cost : -1;
			}
			/**
			 * Designs with a known cost always sort before unknown ones. For example, 50 against
			 * -1 gives -1, and two unknowns compare equal.
			 */
			public int compare(String o1, String o2) {
				int c1 = getCost(o1);
				int c2 = getCost(o2);
				if (c1 != -1) {
					if (c2 != -1) {
						return c1 - c2;
					}
					return -1;
				}
				return (c2 != -1) ? 1 : 0;
			}
		}
		private strictfp class Desc implements java.util.Comparator<java.lang.String> {
			private strictfp int getCost(String name) {
				com.braveno.airships.ShipHelperWidget.ShipInfo si = shw.getInfo(name);
				return (si != null && si.loadable) ? si.cost : -1;
			}
			/**
			 * Only known costs are reversed, and unknown costs still go last. For example, 30
			 * against 50 gives 20, so 50 comes first.
			 */
			public int compare(String o1, String o2) {
				int c1 = getCost(o1);
				int c2 = getCost(o2);
				if (c1 != -1) {
					if (c2 != -1) {
						return c2 - c1;
					}
					return -1;
				}
				return (c2 != -1) ? 1 : 0;
			}
		}
		public java.util.Comparator<java.lang.String> ascending() { return new com.braveno.airships.ConstructionBackend.CostSorter.Asc(); }
		public java.util.Comparator<java.lang.String> descending() { return new com.braveno.airships.ConstructionBackend.CostSorter.Desc(); }
		
		/**
		 * The widget's cache size as seen at the last poll.
		 */
		int oldShwCacheSize = 0;
		
		/**
		 * Returns true once for each change in the widget's cache size, so a re-sort can follow
		 * newly loaded info. The first poll is true if the cache is already non-empty.
		 */
		public boolean popUpdateNeeded() {
			int newCacheSize = shw.cacheSize();
			int oldCacheSize = oldShwCacheSize;
			oldShwCacheSize = newCacheSize;
			return newCacheSize != oldCacheSize;
		}
	}
	
	strictfp class ModuleTypeFilter implements com.braveno.airships.FileScreen.SettableFilter {
		public ModuleTypeFilter(com.braveno.airships.ModuleType type) {
			this.type = type;
		}
		
		final com.braveno.airships.ModuleType type;
		
		public java.lang.String getNameKey() {
			return "mod_" + type.name;
		}
		
		/**
		 * UNKNOWN while the widget has no info for the design, NO if the design cannot be loaded,
		 * and YES if it holds this type or its flipped form.
		 */
		public com.braveno.airships.FileScreen.FilterCheckResult check(String name) {
			com.braveno.airships.ShipHelperWidget.ShipInfo si = shw.getInfo(name);
			if (si == null) { return com.braveno.airships.FileScreen.FilterCheckResult.UNKNOWN; }
			if (!si.loadable) { return com.braveno.airships.FileScreen.FilterCheckResult.NO; }
			if (si.moduleTypes.contains(type) || si.moduleTypes.contains(type.getFlippedIfAvailable())) {
				return com.braveno.airships.FileScreen.FilterCheckResult.YES;
			}
			return com.braveno.airships.FileScreen.FilterCheckResult.NO;
		}
	}
	
	strictfp class ArmourTypeFilter implements com.braveno.airships.FileScreen.SettableFilter {
		public ArmourTypeFilter(com.braveno.airships.ArmourType type) {
			this.type = type;
		}
		
		final com.braveno.airships.ArmourType type;
		
		public java.lang.String getNameKey() {
			return "armour_" + type.name;
		}
		
		/**
		 * Same three-way result as ModuleTypeFilter, matched against the design's armour types.
		 */
		public com.braveno.airships.FileScreen.FilterCheckResult check(String name) {
			com.braveno.airships.ShipHelperWidget.ShipInfo si = shw.getInfo(name);
			if (si == null) { return com.braveno.airships.FileScreen.FilterCheckResult.UNKNOWN; }
			if (!si.loadable) { return com.braveno.airships.FileScreen.FilterCheckResult.NO; }
			return si.armourTypes.contains(type) ? com.braveno.airships.FileScreen.FilterCheckResult.YES : com.braveno.airships.FileScreen.FilterCheckResult.NO;
		}
	}
}
