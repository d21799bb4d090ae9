/*
 * Mirrors the player's Steam Workshop content into folders under the game directory's steam
 * folder, driven by repeated calls to tick, each of which advances one step and returns a Progress
 * for display. It first pages through the user's own published items and registers them with
 * PublishedItemsManager. It then queries details for every subscribed item, downloads those whose
 * stored update time differs from Steam's, and unpacks mods and mission sequences. The Steam
 * callback methods only set flags and counters that the next tick reads. After the last
 * subscription, entries whose names match no current subscription are deleted once.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.codedisaster.steamworks.SteamUGCQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public strictfp class DownloadSteamSubsProcess implements SteamRemoteStorageCallback, SteamUGCCallback {
  /**
   * Snapshot returned by tick: done tells the caller to stop polling, progress out of total gives
   * the fraction to show, and desc is already localized text.
   */
  public static strictfp class Progress {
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

  private boolean inited;
  private boolean startedFetchingPublisheds = false;
  private boolean waitingForPublisheds = true;
  private int publishedsPage = 1;
  /**
   * Stays -1 until the callback reports how many results the current published-items page
   * returned; 0 marks the empty page that ends paging.
   */
  private int numFetchedPublisheds = -1;
  private SteamPublishedFileID[] ids;
  private SteamUGCQuery[] queries;
  /**
   * Position in ids of the subscription being checked or downloaded; it only moves forward.
   */
  private int steamSubIndex;
  private SteamUGCQuery suq = null;
  private SteamResult failure;
  private SteamUGCDetails details = null;
  /**
   * Download sub-state for the current details: needed, request sent, then response seen, each
   * reset together once the item is finished.
   */
  private boolean downloadNeeded = false;
  private boolean downloadQuerySent = false;
  private boolean downloadQueryResponded = false;
  /**
   * Local base names of every subscription checked in this run; doCleanup deletes anything not
   * listed here.
   */
  private final HashSet<String> existingUGCBases = new HashSet<>();
  private boolean cleanedUp = false;

  /**
   * Builds the local base name from the text before the first dash in the Steam file name, the
   * owner's account ID and the title with slashes and backslashes turned into dashes. For example,
   * file name "MOD-x.zip", owner 123 and title "A/B" give "MOD-123-A-B".
   */
  private String fileName() {
    return details.getFileName().split("-")[0] + "-" + details.getOwnerID().getAccountID() + "-" + details.getTitle().replaceAll("/", "-").replaceAll("\\\\", "-");
  }

  private boolean isMod() {
    return details.getFileName().startsWith("MOD-");
  }

  private boolean isMission() {
    return details.getFileName().startsWith("MISSIONSEQ-");
  }

  /**
   * The cache file holds the item's update time as a single line; a download is needed when that
   * file is missing, cannot be read or parsed, or holds a different time.
   */
  private boolean checkDownloadNeeded() {
    File modDateCacheF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes"), fileName());
    if (!modDateCacheF.exists()) return true;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(modDateCacheF), "UTF-8"));
      return Integer.parseInt(br.readLine()) != details.getTimeUpdated();
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    } finally {
      try {
        br.close();
      } catch (Exception e) {}
    }
  }

  /**
   * Removes entries under ugc, updateTimes, mods and missions whose name is not in existingUGCBases.
   */
  private void doCleanup() {
    File ugcF = new File(new File(AGame.getGameDirectory(), "steam"), "ugc");
    File modDateCacheF = new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes");
    File modsF = new File(new File(AGame.getGameDirectory(), "steam"), "mods");
    File missionsF = new File(new File(AGame.getGameDirectory(), "steam"), "missions");
    File[] fs = ugcF.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!existingUGCBases.contains(f.getName())) AGame.deleteDir(f);
      }
    }
    fs = modDateCacheF.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!existingUGCBases.contains(f.getName())) AGame.deleteDir(f);
      }
    }
    if (modsF.exists()) {
      fs = modsF.listFiles();
      if (fs != null) {
        for (File f : fs) {
          if (!existingUGCBases.contains(f.getName())) AGame.deleteDir(f);
        }
      }
    }
    if (missionsF.exists()) {
      fs = missionsF.listFiles();
      if (fs != null) {
        for (File f : fs) {
          if (!existingUGCBases.contains(f.getName())) AGame.deleteDir(f);
        }
      }
    }
  }

  /**
   * Called after a failed download or unpack, so the item is neither cached as current nor left
   * half-extracted; the next run will try it again.
   */
  private void removeDownloads() {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDateCacheF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes"), fileName());
    File modF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "mods"), fileName());
    ugcF.delete();
    modDateCacheF.delete();
    if (modF.exists()) AGame.deleteDir(modF);
    File missionF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "missions"), fileName());
    if (missionF.exists()) AGame.deleteDir(missionF);
  }

  private void startDownload() {
    // The callback must be registered before the request so that onDownloadUGCResult can mark the
    // response that tick waits for.
    SteamBackend.remoteStorageCallback = this;
    SteamBackend.storage.ugcDownload(details.getFileHandle(), 0);
  }

  /**
   * Runs once the download response has arrived. Reads the Steam handle in 4 KiB chunks at a
   * growing offset until ugcRead returns 0 or less; a 10,000 byte item reads as 4096, 4096 and
   * 1808 bytes.
   */
  private void doDownload() throws Exception {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDateCacheF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes"), fileName());
    ugcF.getParentFile().mkdirs();
    modDateCacheF.getParentFile().mkdirs();
    int chunk = 4 * 1024;
    ByteBuffer bb = ByteBuffer.allocateDirect(4 * 1024);
    byte[] array = new byte[4 * 1024];
    SteamUGCHandle h = details.getFileHandle();
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
      fos = new FileOutputStream(ugcF);
      int offset = 0;
      int read;
      while ((read = SteamBackend.storage.ugcRead(h, bb, chunk, offset, SteamRemoteStorage.UGCReadAction.ContinueReading)) > 0) {
        offset += read;
        // The direct buffer has to be rewound before copying into the array; only the first read
        // bytes of the array are written out.
        bb.rewind();
        bb.get(array);
        fos.write(array, 0, read);
      }
      fos.flush();
      // The update time is written only after the whole content is flushed, so a cache entry never
      // stands for a partial file.
      pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(modDateCacheF), "UTF-8"));
      pw.println(details.getTimeUpdated());
    } catch (Exception e) {
      // On error both files are removed and the exception goes up to tick, which then calls
      // removeDownloads.
      ugcF.delete();
      modDateCacheF.delete();
      throw e;
    } finally {
      bb.rewind();
      // Closes the Steam read on every path, including failure.
      SteamBackend.storage.ugcRead(h, bb, 0, 0, SteamRemoteStorage.UGCReadAction.Close);
      try {
        fos.close();
      } catch (Exception e) {}
      try {
        pw.close();
      } catch (Exception e) {}
      // An empty or missing download also drops the cache entry, so the item is downloaded again
      // on the next run rather than being treated as current.
      if (!ugcF.exists() || FileUtils.sizeOf(ugcF) == 0) {
        ugcF.delete();
        modDateCacheF.delete();
      }
    }
  }

  /**
   * The old mod folder is deleted first so that files from an earlier version do not outlive the
   * update.
   */
  public void unzipMod() throws IOException {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "mods"), fileName());
    FileUtils.deleteDirectory(modDir);
    ZipUtils.unzip(new FileInputStream(ugcF), modDir);
  }

  public void unzipMission() throws IOException {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File missionDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "missions"), fileName());
    FileUtils.deleteDirectory(missionDir);
    ZipUtils.unzip(new FileInputStream(ugcF), missionDir);
  }

  /**
   * Joins the slash-separated zip entry path onto base, skipping empty segments, then compares
   * canonical paths. Any entry that resolves outside base throws IllegalArgumentException. For
   * base /g/mods/X, "../Y/a" resolves to /g/mods/Y/a and is rejected. The added separator keeps
   * /g/mods/X2 from matching the prefix /g/mods/X.
   */
  public static File getEntryFile(File base, String path) {
    File f = base;
    for (String s : path.split("/")) {
      if (!s.isEmpty()) f = new File(f, s);
    }
    try {
      String basePath = base.getCanonicalPath();
      String entryPath = f.getCanonicalPath();
      if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
        throw new IllegalArgumentException("Zip entry outside of target directory: " + path);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to resolve zip entry: " + path, e);
    }
    return f;
  }

  /**
   * Call repeatedly until the result has done set. Each call performs at most one blocking step
   * and returns early while a Steam reply is pending. A stored failure or an exception also ends
   * the process with done set.
   */
  public Progress tick() {
    try {
      if (failure != null) {
        return new Progress(true, 1, 1, Lang._t("steam_workshop_unavailable", failure.name()));
      }
      if (!inited) {
        inited = true;
        return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
      }
      if (!startedFetchingPublisheds) {
        startedFetchingPublisheds = true;
        // Requests one page of the user's published items, starting at page 1; each later round
        // asks for the next page.
        suq = SteamBackend.ugc.createQueryUserUGCRequest(
            SteamBackend.getAccountID(), SteamUGC.UserUGCList.Published, SteamUGC.MatchingUGCType.UsableInGame,
            SteamUGC.UserUGCListSortOrder.CreationOrderAsc,
            342560, 342560, publishedsPage);
        publishedsPage++;
        // The same callback also receives the subscription detail queries sent later.
        SteamBackend.ugcCallback = this;
        SteamBackend.ugc.sendQueryUGCRequest(suq);
        return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
      }
      if (waitingForPublisheds) {
        // The page result has arrived. Each item whose file-name prefix names a
        // PublishedItemsManager type is registered; an unknown prefix is logged and skipped.
        if (numFetchedPublisheds != -1) {
          details = new SteamUGCDetails();
          for (int i = 0; i < numFetchedPublisheds; i++) {
            SteamBackend.ugc.getQueryUGCResult(suq, i, details);
            String typeKey = details.getFileName().split("-")[0];
            PublishedItemsManager.Type type = null;
            try {
              type = PublishedItemsManager.Type.valueOf(typeKey);
            } catch (Exception e) {
              System.out.println("Unknown type for " + details.getTitle() + " / " + details.getFileName());
              System.err.println("Unknown type for " + details.getTitle() + " / " + details.getFileName());
            }
            if (type != null) {
              PublishedItemsManager.put(type,
                  details.getTitle(), details.getDescription(), new ArrayList<>(), details.getTimeUpdated(),
                  details.getPublishedFileID(),
                  details.getFileName());
            }
          }
          SteamBackend.ugc.releaseQueryUserUGCRequest(suq);
          suq = null;
          // An empty page ends paging; otherwise the flags reset so the next tick asks for the
          // following page.
          if (numFetchedPublisheds == 0) {
            waitingForPublisheds = false;
            return new Progress(false, 0, 20, Lang._t("Checking_Steam_subscriptions"));
          }
          startedFetchingPublisheds = false;
          numFetchedPublisheds = -1;
          return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
        }
        return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
      }
      // On the first subscription tick, all detail queries are sent at once and then polled in
      // order, one slot per subscription.
      if (ids == null) {
        int n = SteamBackend.ugc.getNumSubscribedItems();
        ids = new SteamPublishedFileID[n];
        SteamBackend.ugc.getSubscribedItems(ids);
        queries = new SteamUGCQuery[n];
        for (int i = 0; i < n; i++) {
          queries[i] = SteamBackend.ugc.createQueryUGCDetailsRequest(ids[i]);
          SteamBackend.ugc.sendQueryUGCRequest(queries[i]);
        }
      }
      // Several up-to-date subscriptions can be passed in one tick; the loop returns only to wait
      // for a query or a download. Progress gives each item two steps, checking at 2i+1 and
      // downloading at 2i+2, out of 2n+2. With 3 items the total is 8, and the second item shows 3
      // and then 4.
      while (steamSubIndex < ids.length) {
        if (downloadNeeded) {
          if (!downloadQuerySent) {
            startDownload();
            downloadQuerySent = true;
            downloadQueryResponded = false;
            return new Progress(false, steamSubIndex * 2 + 2, ids.length * 2 + 2, Lang._t("Downloading_Steam_subscription_x", details.getTitle()));
          }
          if (!downloadQueryResponded) {
            return new Progress(false, steamSubIndex * 2 + 2, ids.length * 2 + 2, Lang._t("Downloading_Steam_subscription_x", details.getTitle()));
          }
          try {
            doDownload();
            if (isMod()) unzipMod();
            if (isMission()) unzipMission();
          } catch (Exception e) {
            System.err.println("Unable to download UGC " + details.getTitle());
            e.printStackTrace();
            removeDownloads();
          }
          details = null;
          downloadNeeded = false;
          downloadQuerySent = false;
          downloadQueryResponded = false;
          steamSubIndex++;
          if (steamSubIndex == ids.length) break;
        }
        if (queries[steamSubIndex] != null) {
          details = new SteamUGCDetails();
          // A false result means the query has not completed yet, so the same slot is tried again
          // on the next tick.
          if (!SteamBackend.ugc.getQueryUGCResult(queries[steamSubIndex], 0, details)) {
            // Wait for query to complete.
            return new Progress(false, steamSubIndex * 2 + 1, ids.length * 2 + 2, Lang._t("Checking_Steam_subscription_x", steamSubIndex + 1));
          }
          SteamBackend.ugc.releaseQueryUserUGCRequest(queries[steamSubIndex]);
          queries[steamSubIndex] = null;
          // The name is recorded before the update check so that items already current also
          // survive cleanup.
          existingUGCBases.add(fileName());
          downloadNeeded = checkDownloadNeeded();
          if (downloadNeeded) {
            // Returning here lets the next tick reach the downloadNeeded branch above, which
            // starts the download.
            return new Progress(false, steamSubIndex * 2 + 2, ids.length * 2 + 2, Lang._t("Downloading_Steam_subscription_x", details.getTitle()));
          }
          steamSubIndex++;
          details = null;
        } else {
          // A null query slot is skipped without any details.
          steamSubIndex++;
        }
        if (steamSubIndex == ids.length) break;
      }


      if (steamSubIndex < ids.length) {
        return new Progress(false, steamSubIndex * 2 + 1, ids.length * 2 + 2, Lang._t("Checking_Steam_subscription_x", steamSubIndex + 1));
      }

      // Guarded so that later calls after completion keep returning done without deleting again.
      if (!cleanedUp) {
        cleanedUp = true;
        doCleanup();
      }

      return new Progress(true, ids.length * 2 + 2, ids.length * 2 + 2, Lang._t("Done"));
    } catch (Exception e) {
      e.printStackTrace();
      // Any unexpected error is reported and ends the process with done set, so the caller stops
      // polling.
      AirshipGame.instance.reportError("Steam subs load failed", e, null, false, true);
      return new Progress(true, 1, 1, Lang._t("mod_loading_failed"));
    }
  }

  @Override
  public void onFileShareResult(SteamUGCHandle handle, String string, SteamResult result) {}

  @Override
  public void onDownloadUGCResult(SteamUGCHandle handle, SteamResult result) {
    downloadQueryResponded = true;
    SteamBackend.remoteStorageCallback = null;
  }
  
  @Override
  public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {
    switch (result) {
      case OK:
      case AdministratorOK:
        break;
      default:
        System.err.println("Steam failure: " + result.name());
        failure = result;
        break;
    }
    if (numFetchedPublisheds == -1) {    
      numFetchedPublisheds = numResultsReturned;
    }
  }

  @Override
  public void onPublishFileResult(SteamPublishedFileID fileId, boolean needsWorkshopLegalAgreementAcceptance, SteamResult result) {}
  @Override
  public void onUpdatePublishedFileResult(SteamPublishedFileID fileId, boolean needsWorkshopLegalAgreementAcceptance, SteamResult result) {}

  @Override
  public void onSubscribeItem(SteamPublishedFileID fileId, SteamResult result) {}
  @Override
  public void onUnsubscribeItem(SteamPublishedFileID fileId, SteamResult result) {}
  @Override
  public void onRequestUGCDetails(SteamUGCDetails ugcDetails, SteamResult result) {}
  public void onCreateItem(SteamPublishedFileID fileId, boolean needsWorkshopLegalAgreementAcceptance, SteamResult result) {}
  public void onSubmitItemUpdate(boolean needsWorkshopLegalAgreementAcceptance, SteamResult result) {}
  @Override
  public void onDownloadItemResult(int appID, SteamPublishedFileID fileId, SteamResult result) {}
  public void onUserFavoriteItemsListChanged(SteamPublishedFileID fileId, boolean wasAddRequest, SteamResult result) {}
  public void onSetUserItemVote(SteamPublishedFileID fileId, boolean voteUp, SteamResult result) {}
  public void onGetUserItemVote(SteamPublishedFileID fileId, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}
}
