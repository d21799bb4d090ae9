/*
 * Downloads published ship items one at a time through Steam UGC and copies each installed file
 * into the type's directory as <title>.json. The caller polls tick. The first call reports the
 * start. Later calls start the current entry's download and register this object as the UGC
 * callback. onDownloadItemResult copies the file, appends any failure to errors and advances
 * dlIndex. An empty list reports done at once.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public strictfp class DownloadShipsProcess implements SteamUGCCallback {
  private final ArrayList<PublishedItemsManager.Entry> entries;
  
  public strictfp static class Progress {
    public final boolean done;
    public final int progress;
    public final int total;
    public final String desc;

    public Progress(boolean done, int progress, int total, String desc) {
      this.done = done;
      this.progress = progress;
      this.total = total;
      this.desc = desc;
    }
  }
  
  @Override
  public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {}

  @Override
  public void onSubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {}

  @Override
  public void onUnsubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {}

  @Override
  public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {}

  public void onCreateItem(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult result) {}

  public void onSubmitItemUpdate(boolean needsToAcceptWLA, SteamResult result) {}
  public void onStartPlaytimeTracking(SteamResult result) {}
  public void onStopPlaytimeTracking(SteamResult result) {}
  public void onStopPlaytimeTrackingForAllItems(SteamResult result) {}

  @Override
  public void onDownloadItemResult(int appID, SteamPublishedFileID publishedFileID, SteamResult result) {
    System.out.println("downloadItemResult " + result.name());
    // Lets the next tick start the following entry's download.
    downloadStarted = false;
    PublishedItemsManager.Entry e = entries.get(dlIndex);
    System.out.println(e.fileName);
    SteamUGC.ItemInstallInfo iis = new SteamUGC.ItemInstallInfo();
    SteamBackend.ugc.getItemInstallInfo(publishedFileID, iis);
    File f = new File(iis.getFolder());
    System.out.println(iis.getFolder() + " exists=" + f.exists());
    if (f.exists()) {
      File dstDir = new File(AGame.getGameDirectory(), e.type.dirName);
      // The file name comes from the item title, so a title holding separators or .. could resolve
      // outside dstDir. isInside rejects such a name, and the entry is recorded as an error.
      File dstF = new File(dstDir, e.title + ".json");
      try {
        if (!isInside(dstDir, dstF)) {
          throw new IOException("Invalid file name: " + e.title);
        }
        // The install path is copied as a single file, overwriting any ship of the same title.
        FileUtils.copyFile(f, dstF);
      } catch (Exception ex) {
        ex.printStackTrace();
        errors = errors + Lang._t("Cannot_download_x", e.title) + ": " + ex.getMessage() + "\n";
      }
    } else {
      errors = errors + Lang._t("Cannot_download_x", e.title) + ": " + result.name() + "\n";
    }
    // Advances whether or not the copy succeeded, so later entries still download.
    dlIndex++;
  }

  public void onUserFavoriteItemsListChanged(SteamPublishedFileID publishedFileID, boolean wasAddRequest, SteamResult result) {} 

  public void onSetUserItemVote(SteamPublishedFileID publishedFileID, boolean voteUp, SteamResult result) {}

  public void onGetUserItemVote(SteamPublishedFileID publishedFileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}
  
  public DownloadShipsProcess(ArrayList<PublishedItemsManager.Entry> entries) {
    this.entries = entries;
  }

  /**
   * Canonical paths resolve .. and symbolic links before comparing. The appended separator keeps a
   * sibling from matching: with base /g/ships, the file /g/ships2/a.json fails because the prefix
   * is /g/ships/.
   */
  private static boolean isInside(File base, File f) throws IOException {
    String basePath = base.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return f.getCanonicalPath().startsWith(prefix);
  }
  
  private boolean inited = false;
  private int dlIndex = 0;
  /**
   * One localized line per failed entry; it stays empty when every ship was copied.
   */
  public String errors = "";
  private boolean downloadStarted;
  
  public Progress tick() {
    if (entries.isEmpty()) {
      // An empty list reports 1 of 1 rather than 0 of 0, and it never sets inited.
      return new Progress(true, 1, 1, Lang._t("Done"));
    } else if (!inited) {
      inited = true;
      // The first call only reports the starting state; the download for entry 0 starts on the
      // next call.
      return new Progress(false, 0, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
    } else if (dlIndex < entries.size()) {
      PublishedItemsManager.Entry e = entries.get(dlIndex);
      if (!downloadStarted) {
        downloadStarted = true;
        // Registered before each download so that Steam's result reaches this object's
        // onDownloadItemResult.
        SteamBackend.ugcCallback = this;
        SteamBackend.ugc.downloadItem(e.fileID, true);
      }
      return new Progress(false, dlIndex, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
    } else {
      return new Progress(true, entries.size(), entries.size(), Lang._t("Done"));
    }
  }
}
