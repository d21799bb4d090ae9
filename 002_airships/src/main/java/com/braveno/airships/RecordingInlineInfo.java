/*
 * Supplies the per-file text that a file screen shows for recordings, using only the headers a
 * RecordingHelperWidget has cached.
 */
package com.braveno.airships;

import org.joda.time.format.DateTimeFormat;

public strictfp class RecordingInlineInfo implements FileScreen.InlineInfo {
  public final RecordingHelperWidget rhw;

  public RecordingInlineInfo(RecordingHelperWidget rhw) {
    this.rhw = rhw;
  }

  @Override
  public int width() {
    return 5;
  }

  @Override
  public String info(String path) {
    Recording.Header h = rhw.headerCache.get(path);
    // Files not yet read, or whose header failed to parse, show no duration.
    if (h == null) {
      return "";
    }
    return Recording.ticksToTime(h.numTicks);
  }

  @Override
  public String displayName(String path) {
    Recording.Header h = rhw.headerCache.get(path);
    if (h == null) {
      // Without a header the screen's default name is used.
      return FileScreen.getDefaultDisplayName(path, rhw.backend);
    }
    else {
      return h.getName() + ", " + h.timestamp.toString(DateTimeFormat.patternForStyle("MS", Lang.currentLocale));

    }
  }
}
