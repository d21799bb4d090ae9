/*
 * Fills the file list's extra column and display names from RecordingHelperWidget's header cache:
 * info shows a recording's duration, and displayName shows its header name and timestamp.
 * Directories and uncached or failed entries fall back to an empty string or the default name.
 */
package com.braveno.airships;

import org.joda.time.format.DateTimeFormat;

public strictfp class RecordingInlineInfo implements FileScreen.InlineInfo {
	public final RecordingHelperWidget rhw;

	public RecordingInlineInfo(RecordingHelperWidget rhw) {
		this.rhw = rhw;
	}

	@Override
	public strictfp int width() {
		return 5;
	}

	@Override
	public strictfp String info(String path) {
		Recording.Header h = rhw.headerCache.get(path);
		if (h == null) { return ""; }
		return Recording.ticksToTime(h.numTicks);
	}

	@Override
	public strictfp String displayName(String path) {
		if (rhw.backend.isDirectory(FileScreen.splitPath(path))) {
			return FileScreen.getDefaultDisplayName(path, rhw.backend);
		}
		Recording.Header h = rhw.headerCache.get(path);
		if (h == null) { return FileScreen.getDefaultDisplayName(path, rhw.backend); }
		return h.getName() + ", " + (h.timestamp.toString(DateTimeFormat.patternForStyle("MS", Lang.currentLocale)));
	}
}
