/*
 * Runs a polled state machine that syncs Steam Workshop content: each tick() call does one step
 * and returns a Progress for display. The first phase pages through the user's own published items
 * and registers each known type with PublishedItemsManager. The second phase sends detail queries
 * for every subscribed item, then handles them one at a time: it compares the item's update time
 * with a cached value and, if needed, downloads the file and unzips mods and missions. Steam
 * callbacks write failure, numFetchedPublisheds and downloadQueryResponded, which later tick()
 * calls read. A final cleanup deletes local entries for items no longer subscribed.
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
   * Set by any query completion whose result is not a success; the next tick() then ends the whole
   * process with an unavailable message.
   */
  private SteamResult failure;

	@Override
	public void onFileShareResult(SteamUGCHandle handle, String fileName, SteamResult result) {

	}



	@Override
	public void onSubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {

	}

	@Override
	public void onUnsubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {

	}

	@Override
	public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {

	}

	@Override
	public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {
		// Only OK and AdministratorOK count as success. Because ugcCallback stays pointed at this
		// object, subscription detail queries are reported here as well.
		switch (result) {
			case OK:
			case AdministratorOK:
				break;
			default:
				System.err.println("Steam failure: " + result.name());
				failure = result;
		}
		// -1 means no answer has arrived yet, so only the first completion after tick() resets the
		// field is recorded.
		if (numFetchedPublisheds == -1) {
			numFetchedPublisheds = numResultsReturned;
		}
	}

	@Override
	public void onDownloadUGCResult(SteamUGCHandle handle, SteamResult result) {
		// The result is not checked here; doDownload later reads whatever ugcRead returns.
		// Clearing the callback stops further storage events from reaching this object.
		downloadQueryResponded = true;
		SteamBackend.remoteStorageCallback = null;
	}

	@Override
	public void onPublishFileResult(SteamPublishedFileID publishedFileID, boolean userNeedsToAcceptWorkshopLegalAgreement, SteamResult result) {

	}

	@Override
	public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileID, boolean userNeedsToAcceptWorkshopLegalAgreement, SteamResult result) {

	}

	public void onCreateItem(SteamPublishedFileID publishedFileID, boolean userNeedsToAcceptWorkshopLegalAgreement, SteamResult result) {

	}

	public void onSubmitItemUpdate(boolean userNeedsToAcceptWorkshopLegalAgreement, SteamResult result) {

	}

	public void onStartPlaytimeTracking(SteamResult result) {}
	public void onStopPlaytimeTracking(SteamResult result) {}
	public void onStopPlaytimeTrackingForAllItems(SteamResult result) {}

	@Override
	public void onDownloadItemResult(int appID, SteamPublishedFileID publishedFileID, SteamResult result) {

	}

	public void onUserFavoriteItemsListChanged(SteamPublishedFileID publishedFileID, boolean wasAddRequest, SteamResult result) {

	}

	public void onSetUserItemVote(SteamPublishedFileID publishedFileID, boolean voteUp, SteamResult result) {

	}

	public void onGetUserItemVote(SteamPublishedFileID publishedFileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {

	}

	/**
	 * Immutable snapshot that tick() returns. When done is true the process is finished, and
	 * progress out of total gives the bar's fill.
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
  /**
   * One-based page number for the next published-items request, advanced right after each request
   * is sent.
   */
  private int publishedsPage = 1;
  /**
   * Page result count, or -1 while the current page's query is unanswered.
   */
  private int numFetchedPublisheds = -1;
  private SteamPublishedFileID[] ids;
  private SteamUGCQuery[] queries;
  /**
   * Index into ids of the subscription currently being checked or downloaded.
   */
  private int steamSubIndex;
  private SteamUGCQuery suq = null;
  private SteamUGCDetails details = null;
  private boolean downloadNeeded = false;
  private boolean downloadQuerySent = false;
  private boolean downloadQueryResponded = false;

  /**
   * Local base names of every subscription seen this run; doCleanup keeps only entries with these
   * names.
   */
  private final HashSet<String> existingUGCBases = new HashSet<String>();
  private boolean cleanedUp = false;

  /**
   * Builds the local name from the type prefix before the first "-", the owner account ID and the
   * title. Slashes and backslashes are replaced so a title cannot create subdirectories: file
   * "MOD-x.zip", owner 123 and title "A/B" give "MOD-123-A-B".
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
   * Returns true when there is no cache file, when its first line differs from the item's update
   * time, or when reading or parsing it fails. A failure forces a fresh download rather than
   * skipping the item.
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
      // If opening failed, br is null and the resulting exception is swallowed here.
      try { br.close(); } catch (Exception e) {}
    }
  }

  /**
   * Deletes every entry in ugc, updateTimes, mods and missions whose name was not recorded for a current
   * subscription, so unsubscribed items go away.
   */
  private void doCleanup() {
    File ugcF = new File(new File(AGame.getGameDirectory(), "steam"), "ugc");
    File modDateCacheF = new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes");
    File modsF = new File(new File(AGame.getGameDirectory(), "steam"), "mods");
    File missionsF = new File(new File(AGame.getGameDirectory(), "steam"), "missions");
    // listFiles returns null when the directory does not exist, hence the null checks.
    File[] fs = ugcF.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!existingUGCBases.contains(f.getName())) {
          AGame.deleteDir(f);
        }
      }
    }
    fs = modDateCacheF.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!existingUGCBases.contains(f.getName())) {
          AGame.deleteDir(f);
        }
      }
    }
    fs = missionsF.listFiles();
    if (fs != null) {
      for (File f : fs) {
        if (!existingUGCBases.contains(f.getName())) {
          AGame.deleteDir(f);
        }
      }
    }
    if (modsF.exists()) {
      fs = modsF.listFiles();
      if (fs != null) {
        for (File f : fs) {
          if (!existingUGCBases.contains(f.getName())) {
            AGame.deleteDir(f);
          }
        }
      }
    }
  }

  /**
   * Deletes everything stored for the current item, including its update-time cache. With no cache
   * file, checkDownloadNeeded reports true on the next run, so the item is tried again.
   */
  private void removeDownloads() {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDateCacheF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes"), fileName());
    File modF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "mods"), fileName());
    ugcF.delete();
    modDateCacheF.delete();
    if (modF.exists()) { AGame.deleteDir(modF); }
    File missionF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "missions"), fileName());
    if (missionF.exists()) { AGame.deleteDir(missionF); }
  }

  private void startDownload() {
    // Registered before the request is sent so that onDownloadUGCResult is delivered to this
    // object.
    SteamBackend.remoteStorageCallback = this;
    SteamBackend.storage.ugcDownload(details.getFileHandle(), 0);
  }

  /**
   * Copies the downloaded content into steam/ugc in 4096-byte chunks at a growing offset, stopping
   * when ugcRead returns 0 or less. It then writes the update time to the cache file.
   */
  private void doDownload() throws Exception {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDateCacheF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "updateTimes"), fileName());
    ugcF.getParentFile().mkdirs();
    modDateCacheF.getParentFile().mkdirs();
    int chunk = 4096;
    ByteBuffer bb = ByteBuffer.allocateDirect(chunk);
    byte[] array = new byte[chunk];
    SteamUGCHandle h = details.getFileHandle();
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
      fos = new FileOutputStream(ugcF);
      int offset = 0;
      int read;
      while ((read = SteamBackend.storage.ugcRead(h, bb, chunk, offset, SteamRemoteStorage.UGCReadAction.ContinueReading)) > 0) {
        offset += read;
        // Resets the position to 0 so get copies from the start of the buffer; only the first read
        // bytes are written out.
        bb.rewind();
        bb.get(array);
        fos.write(array, 0, read);
      }
      fos.flush();
      // The cache is written only after the content, so an interrupted copy leaves no cache and
      // the item is downloaded again later.
      pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(modDateCacheF), "UTF-8"));
      pw.println(details.getTimeUpdated());
    } catch (Exception e) {
      ugcF.delete();
      modDateCacheF.delete();
      throw e;
    } finally {
      bb.rewind();
      // Close is sent on every path, including failure, to release the handle.
      SteamBackend.storage.ugcRead(h, bb, 0, 0, SteamRemoteStorage.UGCReadAction.Close);
      try { fos.close(); } catch (Exception e) {}
      try { pw.close(); } catch (Exception e) {}
      // A missing or empty download also removes the cache file, so an empty result is never
      // treated as up to date.
      if (!ugcF.exists() || FileUtils.sizeOf(ugcF) == 0) {
        ugcF.delete();
        modDateCacheF.delete();
      }
    }
  }

  public void unzipMod() throws IOException {
    File ugcF = new File(new File(new File(AGame.getGameDirectory(), "steam"), "ugc"), fileName());
    File modDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "mods"), fileName());
    // The old directory is removed first, so files dropped by an update do not linger.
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
   * Resolves a "/"-separated path under base and skips empty segments: "a//b/" gives base/a/b.
   */
  public static File getEntryFile(File base, String path) {
		File f = base;
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				f = new File(f, s);
			}
		}
		return f;
	}

  public Progress tick() {
    try {
      // Checked first on every call, so a failure reported by any callback ends the process at the
      // next tick.
      if (failure != null) {
        return new Progress(true, 1, 1, Lang._t("steam_workshop_unavailable", failure.name()));
      }
      // The first call only reports the starting state; querying begins on the second call.
      if (!inited) {
        inited = true;
        return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
      }
      if (!startedFetchingPublisheds) {
        startedFetchingPublisheds = true;
        suq = SteamBackend.ugc.createQueryUserUGCRequest(
            SteamBackend.getAccountID(),
            SteamUGC.UserUGCList.Published,
            SteamUGC.MatchingUGCType.UsableInGame,
            SteamUGC.UserUGCListSortOrder.CreationOrderAsc,
            SteamBackend.APP_ID, SteamBackend.APP_ID, publishedsPage);
        publishedsPage++;
        // Set before sending so the completion reaches onUGCQueryCompleted.
        SteamBackend.ugcCallback = this;
        SteamBackend.ugc.sendQueryUGCRequest(suq);

        return new Progress(false, 0, 20, Lang._t("Checking_published_items"));
      }
      if (waitingForPublisheds) {
        if (numFetchedPublisheds != -1) {
          // One details object is reused for every result on the page.
          details = new SteamUGCDetails();
          for (int i = 0; i < numFetchedPublisheds; i++) {
            SteamBackend.ugc.getQueryUGCResult(suq, i, details);
            // The file-name prefix before the first "-" must name a PublishedItemsManager.Type
            // constant; items with an unknown prefix are logged and skipped.
            String typeKey = details.getFileName().split("-")[0];
						PublishedItemsManager.Type type = null;
						try {
							type = PublishedItemsManager.Type.valueOf(typeKey);
						} catch (Exception e) {
							System.out.println("Unknown type for " + details.getTitle() + " / " + details.getFileName());
							System.err.println("Unknown type for " + details.getTitle() + " / " + details.getFileName());
						}
						if (type != null) {
              PublishedItemsManager.put(type, details.getTitle(), details.getDescription(), new ArrayList<String>(), details.getTimeUpdated(), details.getPublishedFileID(), details.getFileName());
            }
          }
          SteamBackend.ugc.releaseQueryUserUGCRequest(suq);
          suq = null;
          // An empty page ends paging. Otherwise both flags are reset so the next tick requests
          // the following page.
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
      // All detail queries are sent together the first time this point is reached; their results
      // are collected in order, one item per tick.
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
      // Progress uses 2 * ids.length + 2 as total: checking item i shows 2i+1 and downloading it
      // shows 2i+2. With 3 subscriptions the total is 8, the second item shows 3 and then 4, and
      // done shows 8.
      while (steamSubIndex < ids.length) {
        // A download takes at least three ticks: send the request, wait for the callback, then
        // read and unzip.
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
            if (isMod()) {
              unzipMod();
            }
            if (isMission()) {
              unzipMission();
            }
          } catch (Exception e) {
            System.err.println("Unable to download UGC " + details.getTitle());
            e.printStackTrace();
            // A failed item is cleared so it is retried on a later run, and the loop moves on to
            // the next subscription.
            removeDownloads();
          }
          details = null;
          downloadNeeded = false;
          downloadQuerySent = false;
          downloadQueryResponded = false;
          steamSubIndex++;
          if (steamSubIndex == ids.length) { break; }
        }
        if (queries[steamSubIndex] != null) {
          details = new SteamUGCDetails();
          // A false return is treated as not ready yet, and the same item is polled again on the
          // next tick.
          if (!SteamBackend.ugc.getQueryUGCResult(queries[steamSubIndex], 0, details)) {
            return new Progress(false, steamSubIndex * 2 + 1, ids.length * 2 + 2, Lang._t("Checking_Steam_subscription_x", steamSubIndex + 1));
          }
          SteamBackend.ugc.releaseQueryUserUGCRequest(queries[steamSubIndex]);
          queries[steamSubIndex] = null;
          // The name is recorded before the update check, so cleanup also keeps items that are
          // already up to date.
          existingUGCBases.add(fileName());
          downloadNeeded = checkDownloadNeeded();
          if (downloadNeeded) {
            return new Progress(false, steamSubIndex * 2 + 2, ids.length * 2 + 2, Lang._t("Downloading_Steam_subscription_x", details.getTitle()));
          }
          steamSubIndex++;
          details = null;
        } else {
          // A null query is skipped without fetching details.
          steamSubIndex++;
        }
        if (steamSubIndex == ids.length) { break; }
      }
      if (steamSubIndex < ids.length) {
        return new Progress(false, steamSubIndex * 2 + 1, ids.length * 2 + 2, Lang._t("Checking_Steam_subscription_x", steamSubIndex + 1));
      }
      // The flag keeps cleanup to a single run even if tick() is called again after finishing.
      if (!cleanedUp) {
        cleanedUp = true;
        doCleanup();
      }
      return new Progress(true, ids.length * 2 + 2, ids.length * 2 + 2, Lang._t("Done"));
    } catch (Exception e) {
      e.printStackTrace();
      AirshipGame.instance.reportError("Steam subs load failed", e, null, false, true);
      return new Progress(true, 1, 1, Lang._t("mod_loading_failed"));
    }
  }
}
