/*
 * Supplies the file list's date column: the last-modified time of each path's file in the locale's
 * format, or an empty string when the backend finds no such file.
 */
package com.braveno.airships;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public strictfp class DateInfo implements FileScreen.InlineInfo {
	private final FileScreen.Backend backend;
	
	public DateInfo(FileScreen.Backend backend) {
		this.backend = backend;
	}
	
	@Override public int width() {
		// The column width is the length of a formatted sample date plus two characters of
		// padding, so it follows the locale's date format.
		return (new Date(88, Calendar.DECEMBER, 28)).toLocaleString().length() + 2;
	}

	@Override public String info(String path) {
		File f = backend.getFile(FileScreen.splitPath(path));
		return (f != null && f.exists()) ? new Date(f.lastModified()).toLocaleString() : "";
	}

	@Override public String displayName(String path) {
		return FileScreen.getDefaultDisplayName(path, backend);
	}
}
