/*
 * Orders file-screen paths by their last segment, ignoring case, and can give ascending and
 * descending comparators. Directories get a "." prefix before comparing, so in ascending order
 * they come ahead of names starting with letters or digits. Any path ending in ".." is placed
 * first by both comparators.
 */
package com.braveno.airships;

import java.util.Comparator;
import java.util.List;

public class NameSorter implements FileScreen.Sorter {
  private final FileScreen.Backend backend;
  
  public NameSorter(FileScreen.Backend backend) {
    this.backend = backend;
  }

  public strictfp String getNameKey() {
    return "Name";
  }

  /**
   * For example, a directory "saves/old" yields ".old" and a file "b.json" yields "b.json", so the
   * directory sorts first.
   */
  private strictfp String sortName(String path) {
    List<String> bits = FileScreen.splitPath(path);
    String name = bits.get(bits.size() - 1);
    if (backend.isDirectory(bits)) {
      return "." + name;
    }
    return name;
  }

  Comparator<String> asc = new Comparator<String>() {
    public int compare(String o1, String o2) {
      // The ".." check runs before any reversal, so the parent entry stays on top in both orders.
      if (o1.endsWith("..")) { return -1; }
      if (o2.endsWith("..")) { return 1; }
      return sortName(o1).compareToIgnoreCase(sortName(o2));
    }
  };

  public strictfp Comparator<String> ascending() {
    return asc;
  }

  Comparator<String> desc = new Comparator<String>() {
    public int compare(String o1, String o2) {
      if (o1.endsWith("..")) { return -1; }
      if (o2.endsWith("..")) { return 1; }
     return sortName(o2).compareToIgnoreCase(sortName(o1));
    }
  };

  public strictfp Comparator<String> descending() {
    return desc;
  }

  @Override
  public strictfp boolean popUpdateNeeded() {
    return false;
  }
}
