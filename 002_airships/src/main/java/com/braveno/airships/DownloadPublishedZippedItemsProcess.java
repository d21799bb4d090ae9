/*
 * Downloads published Steam Workshop items one at a time, unzips each one and installs the folder
 * that holds the item type's header file into the game directory. The caller polls tick. The first
 * call only reports the starting progress. Later calls start a download for the current entry and
 * register this object as the Steam UGC callback. onDownloadItemResult then installs that entry,
 * appends any failure to errors and advances dlIndex, so the next tick starts the next entry. Once
 * dlIndex passes the last entry, tick returns a done Progress.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public strictfp class DownloadPublishedZippedItemsProcess implements SteamUGCCallback {
  /**
   * Processed in list order; dlIndex points at the entry whose download is in flight or next to
   * start.
   */
  private final ArrayList<PublishedItemsManager.Entry> entries;
  
  /**
   * A snapshot for display: progress counts entries already handled out of total, and desc is
   * localized text.
   */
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

  @Override
  public void onDownloadItemResult(int appID, SteamPublishedFileID publishedFileID, SteamResult result) {
    System.out.println("downloadItemResult " + result.name());
    // Clearing this lets the next tick issue the download for the following entry.
    downloadStarted = false;
    PublishedItemsManager.Entry e = entries.get(dlIndex);
    // Scratch folder at game directory/steam/tmp/<fileName>, used only while this entry is being
    // installed.
    File tmpDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "tmp"), e.fileName);
    System.out.println(e.fileName);
    SteamUGC.ItemInstallInfo iis = new SteamUGC.ItemInstallInfo();
    SteamBackend.ugc.getItemInstallInfo(publishedFileID, iis);
    File f = new File(iis.getFolder());
    System.out.println(iis.getFolder() + " exists=" + f.exists());
    if (f.exists()) {
      try {
        // The install path is read as the bytes of one zip file, not listed as a directory.
        byte[] data = FileUtils.readFileToByteArray(new File(iis.getFolder()));
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // Clears leftovers from an earlier attempt so the unzip starts from an empty folder.
        AGame.deleteDir(tmpDir);
        System.out.println("data len=" + data.length);
        ZipUtils.unzip(bis, tmpDir);
        System.out.println("unzipped");
        boolean moved = false;
        // Move the first extracted folder that contains the item's header file into place.
        for (File subDir : tmpDir.listFiles()) {
          System.out.println("subDir " + subDir);
          if (subDir.isDirectory() && new File(subDir, e.type.headerFileName).exists()) {
            File target = new File(new File(AGame.getGameDirectory(), e.type.dirName), subDir.getName());
            // Commons IO moveDirectory fails when the destination exists, so an installed copy is
            // deleted first and replaced.
            if (target.exists()) {
              FileUtils.deleteDirectory(target);
            }
            FileUtils.moveDirectory(subDir, target);          
            moved = true;
            break;
          }
        }
        System.out.println("moved=" + moved);
        // A zip with no top-level folder holding the header file counts as a failed download.
        if (!moved) {
          errors += Lang._t("Cannot_download_x", e.title) + ": " + result.name() + "\n";
        }
      } catch (Exception ex) {
        System.out.println("failed");
        ex.printStackTrace();
        errors += Lang._t("Cannot_download_x", e.title) + ": " + ex.getMessage() + "\n";
      } finally {
        // Runs on success and failure alike, so the scratch folder never outlives the entry.
        AGame.deleteDir(tmpDir); 
      }
    } else {
      errors += Lang._t("Cannot_download_x", e.title) + ": " + result.name() + "\n";
    }
    // Advances even after a failure, so one bad item cannot stall the remaining downloads.
    dlIndex++;
  }

  public void onUserFavoriteItemsListChanged(SteamPublishedFileID publishedFileID, boolean wasAddRequest, SteamResult result) {} 

  public void onSetUserItemVote(SteamPublishedFileID publishedFileID, boolean voteUp, SteamResult result) {}

  public void onGetUserItemVote(SteamPublishedFileID publishedFileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}
  
  public DownloadPublishedZippedItemsProcess(ArrayList<PublishedItemsManager.Entry> entries) {
    this.entries = entries;
  }
  
  private boolean inited = false;
  private int dlIndex = 0;
  /**
   * Gathers one localized line per failed entry; an empty string means every entry installed.
   */
  public String errors = "";
  private boolean downloadStarted;
  
  public Progress tick() {
    if (!inited) {
      inited = true;
      // With an empty list the first call falls through to the done branch below. With 3 entries,
      // call 1 reports 0/3 without downloading, and call 2 starts entry 0.
      if (!entries.isEmpty()) {
        return new Progress(false, 0, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
      }
    }
    if (dlIndex < entries.size()) {
      PublishedItemsManager.Entry e = entries.get(dlIndex);
      if (!downloadStarted) {
        downloadStarted = true;
        // Re-registered before each download so that Steam's result is routed to this object.
        SteamBackend.ugcCallback = this;
        SteamBackend.ugc.downloadItem(e.fileID, true);
      }
      return new Progress(false, dlIndex, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
    } else {
      return new Progress(true, entries.size(), entries.size(), Lang._t("Done"));
    }
  }
}
