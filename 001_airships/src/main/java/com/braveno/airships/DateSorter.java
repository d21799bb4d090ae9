/*
 * Supplies ascending and descending comparators that order file-screen entries by modification
 * time, found through the backend. Each comparator caches a name's time on first lookup, so only a
 * fresh comparator from ascending() or descending() sees later changes. Names ending in ".." come
 * first in both orders, and entries with no file come after all dated ones.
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
    
    @Override public strictfp String getNameKey() {
        return "Date";
    }
    
    private class Asc implements Comparator<String> {
        private final HashMap<String, Long> nameToModified = new HashMap<>();
        private strictfp long getModified(String name) {
            if (nameToModified.containsKey(name)) {
                return nameToModified.get(name);
            }
            File f = backend.getFile(FileScreen.splitPath(name));
            // -1 marks a null or missing file and is cached too, so repeated misses do not query
            // the backend again.
            long modified = f == null || !f.exists() ? -1 : f.lastModified();
            nameToModified.put(name, modified);
            return modified;
        }
        @Override public strictfp int compare(String o1, String o2) {
            // The parent entry is placed ahead of any other name, whichever argument holds it.
            if (o1.endsWith("..")) { return -1; }
            if (o2.endsWith("..")) { return 1; }
            long m1 = getModified(o1);
            long m2 = getModified(o2);
            // Dated entries come before undated ones, and two undated entries tie. For example, m1
            // = 500 and m2 = -1 returns -1, so o1 comes first.
            if (m1 != -1) {
                if (m2 != -1) { return Long.compare(m1, m2); }
                return -1;
            } else {
                if (m2 != -1) { return 1; }
                return 0;
            }
        }        
    }
    
    private class Desc implements Comparator<String> {
        private final HashMap<String, Long> nameToModified = new HashMap<>();
        private strictfp long getModified(String name) {
            if (nameToModified.containsKey(name)) {
                return nameToModified.get(name);
            }
            File f = backend.getFile(FileScreen.splitPath(name));
            long modified = f == null || !f.exists() ? -1 : f.lastModified();
            nameToModified.put(name, modified);
            return modified;
        }
        @Override public strictfp int compare(String o1, String o2) {
            if (o1.endsWith("..")) { return -1; }
            if (o2.endsWith("..")) { return 1; }
            long m1 = getModified(o1);
            long m2 = getModified(o2);
            if (m1 != -1) {
                // Swapping the arguments puts newer files first, while the -1 branches still send
                // undated entries last, as in Asc.
                if (m2 != -1) { return Long.compare(m2, m1); }
                return -1;
            } else {
                if (m2 != -1) { return 1; }
                return 0;
            }
        }        
    }
    
    @Override public strictfp Comparator<String> ascending() {
        return new Asc();
    }

    @Override public strictfp Comparator<String> descending() {
        return new Desc();
    }
    
    @Override public strictfp boolean popUpdateNeeded() { return false; }
}
