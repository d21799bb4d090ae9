/*
 * Orders files by their bare name using String.compareTo, so sorting is case-sensitive and ignores
 * parent directories.
 */
package com.braveno.airships;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {
	public strictfp int compare(File o1, File o2) {
		return o1.getName().compareTo(o2.getName());
	}
}
