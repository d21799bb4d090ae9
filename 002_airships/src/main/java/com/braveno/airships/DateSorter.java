/*
 * Orders file-list entries by last-modified time for the file screen's sort choices. Asc and Desc
 * follow the same rules apart from the direction of the time comparison. Names ending in ".." sort
 * first, and entries with no file get -1 and sort after every dated entry. Each comparator caches
 * each name's time, so one sort asks the backend at most once per name.
 */
package com.braveno.airships;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public class DateSorter implements FileScreen.Sorter {
	private final FileScreen.Backend backend;
	
	public DateSorter(FileScreen.Backend backend) {
		this.backend = backend;
	}

	@Override
	public strictfp String getNameKey() {
		return "Date";
	}
	
	/**
	 * Oldest first.
	 */
	private class Asc implements Comparator<String> {
		private final HashMap<String, Long> nameToModified = new HashMap<>();
		
		/**
		 * A value of -1 stands for no file. It is cached too, so a missing file is looked up only
		 * once per comparator.
		 */
		private strictfp long getModified(String name) {
			if (nameToModified.containsKey(name)) {
				return nameToModified.get(name);
			}
			File f = backend.getFile(FileScreen.splitPath(name));
			long modified = (f != null && f.exists()) ? f.lastModified() : -1;
			nameToModified.put(name, modified);
			return modified;
		}

		@Override
		public strictfp int compare(String o1, String o2) {
			// Puts the parent-directory entry ahead of everything else.
			if (o1.endsWith("..")) { return -1; }
			if (o2.endsWith("..")) { return 1; }
			long m1 = getModified(o1);
			long m2 = getModified(o2);
			// Example: m1=500 and m2=-1 give -1, so the dated entry comes first in either
			// direction.
			if (m1 != -1) {
				if (m2 != -1) {
					return Long.compare(m1, m2);
				}
				return -1;
			}
			if (m2 != -1) { return 1; }
			return 0;
		}
	}
	
	private class Desc implements Comparator<String> {
		private final HashMap<String, Long> nameToModified = new HashMap<>();
		
		private strictfp long getModified(String name) {
			if (nameToModified.containsKey(name)) {
				return nameToModified.get(name);
			}
			File f = backend.getFile(FileScreen.splitPath(name));
			long modified = (f != null && f.exists()) ? f.lastModified() : -1;
			nameToModified.put(name, modified);
			return modified;
		}

		@Override
		public strictfp int compare(String o1, String o2) {
			if (o1.endsWith("..")) { return -1; }
			if (o2.endsWith("..")) { return 1; }
			long m1 = getModified(o1);
			long m2 = getModified(o2);
			if (m1 != -1) {
				if (m2 != -1) {
					// The arguments are swapped so newer comes first, but the -1 branches are not
					// swapped, so undated entries still go last.
					return Long.compare(m2, m1);
				}
				return -1;
			}
			if (m2 != -1) { return 1; }
			return 0;
		}
	}

	@Override
	public strictfp Comparator<String> ascending() {
		// A new instance is made per call, so each sort starts with an empty cache and reads
		// current times.
		return new Asc();
	}

	@Override
	public strictfp Comparator<String> descending() {
		return new Desc();
	}

	@Override
	public strictfp boolean popUpdateNeeded() {
		return false;
	}
}
