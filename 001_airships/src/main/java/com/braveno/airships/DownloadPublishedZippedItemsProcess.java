/*
 * Downloads a list of published Steam UGC items one at a time and installs each one into the game
 * directory. A caller polls tick(), which starts at most one download per entry and registers this
 * object as SteamBackend.ugcCallback. Steam then calls onDownloadItemResult, which unzips the item
 * into a scratch folder, moves the folder holding the entry type's header file into place, and
 * adds a line to errors on failure. It then advances dlIndex, so the next tick starts the next
 * entry. Polling continues until a Progress with done set is returned.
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
    private final ArrayList<PublishedItemsManager.Entry> entries;
    /**
     * Holds one localized line per failed entry and is appended to across the whole run, so it
     * stays empty when every item installs.
     */
    public String errors = "";

    /**
     * These callbacks, like the other empty ones below, do nothing; only the download result moves
     * the process forward.
     */
    @Override public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {}
    @Override public void onSubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {}
    @Override public void onUnsubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {}
    @Override public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {}
    public void onCreateItem(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult result) {}
    public void onSubmitItemUpdate(boolean needsToAcceptWLA, SteamResult result) {}
    public void onStartPlaytimeTracking(SteamResult result) {}
    public void onStopPlaytimeTracking(SteamResult result) {}
    public void onStopPlaytimeTrackingForAllItems(SteamResult result) {}
    
    @Override
    public void onDownloadItemResult(int appID, SteamPublishedFileID publishedFileID, SteamResult result) {
        System.out.println("downloadItemResult " + result.name());
        
        // Clearing the flag lets the next tick request the next entry. dlIndex still names the
        // entry just requested, because tick issues only one request at a time.
        downloadStarted = false;
        PublishedItemsManager.Entry e = entries.get(dlIndex);
        // The scratch folder is steam/tmp/<fileName> under the game directory. It is emptied
        // before unzipping and deleted again in the finally block.
        File tmpDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "tmp"), e.fileName);
        
        System.out.println(e.fileName);
        SteamUGC.ItemInstallInfo iis = new SteamUGC.ItemInstallInfo();
        SteamBackend.ugc.getItemInstallInfo(publishedFileID, iis);
        File f = new File(iis.getFolder());
        System.out.println(iis.getFolder() + " exists=" + f.exists());
        // The install location is read as the bytes of a single zip archive and unzipped from
        // memory.
        if (f.exists()) {
            try {
                byte[] data = FileUtils.readFileToByteArray(new File(iis.getFolder()));
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                AGame.deleteDir(tmpDir);
                System.out.println("data len=" + data.length);
                ZipUtils.unzip(bis, tmpDir);
                System.out.println("unzipped");
                boolean moved = false;
                // Only the first top-level directory that contains the type's header file is
                // installed, and it replaces any same-named directory under the type's dirName.
                // For example, an archive holding MyShip/<headerFileName> ends up at
                // <game>/<dirName>/MyShip.
                possibleDirLoop:
                for (File subDir : tmpDir.listFiles()) {
                    System.out.println("subDir " + subDir);
                    if (subDir.isDirectory()) {
                        if (new File(subDir, e.type.headerFileName).exists()) {
                            File target = new File(new File(AGame.getGameDirectory(), e.type.dirName), subDir.getName());
                            if (target.exists()) {
                                FileUtils.deleteDirectory(target);
                            }
                            FileUtils.moveDirectory(subDir, target);
                            moved = true;
                            break possibleDirLoop;
                        }
                    }
                }
                System.out.println("moved=" + moved);
                // With no qualifying directory the entry counts as failed, and the message carries
                // Steam's result name.
                if (!moved) {
                    errors += Lang._t("Cannot_download_x", e.title) + ": " + result.name() + "\n";
                }
            } catch (Exception ex) {
                System.out.println("failed");
                ex.printStackTrace();
                errors += Lang._t("Cannot_download_x", e.title) + ": " + ex.getMessage() + "\n";
            } finally {
                AGame.deleteDir(tmpDir);
            }
        } else {
            errors += Lang._t("Cannot_download_x", e.title) + ": " + result.name() + "\n";
        }
        // The index advances whether the entry succeeded or failed, so one bad item does not stop
        // the rest.
        dlIndex++;
    }
    
    public void onUserFavoriteItemsListChanged(SteamPublishedFileID publishedFileID, boolean isFavorite, SteamResult result) {}
    public void onSetUserItemVote(SteamPublishedFileID publishedFileID, boolean voteUp, SteamResult result) {}
    public void onGetUserItemVote(SteamPublishedFileID publishedFileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}

    /**
     * An immutable snapshot returned by each tick. It holds whether the run is finished, how many
     * entries are handled out of the total, and a localized description.
     */
    public static strictfp class Progress {
        public final boolean done;
        public final int progress, total;
        public final String desc;
        
        public Progress(boolean done, int progress, int total, String desc) {
            this.done = done;
            this.progress = progress;
            this.total = total;
            this.desc = desc;
        }               
    }
    
    public DownloadPublishedZippedItemsProcess(ArrayList<PublishedItemsManager.Entry> entries) {
        this.entries = entries;
    }
    
    private boolean inited = false;
    private int dlIndex = 0;
    private boolean downloadStarted;
        
    /**
     * The first call only reports 0 of N and starts nothing, and it reads entries.get(0), so the
     * list must not be empty. With 3 entries the ticks report 0/3 while the first download is
     * pending, then 1/3, 2/3, and finally done at 3/3.
     */
    public Progress tick() {
        if (!inited) {
            inited = true;
            return new Progress(false, 0, entries.size(), Lang._t("Downloading_x", this.entries.get(dlIndex).title));
        }
        
        if (dlIndex < entries.size()) {
            PublishedItemsManager.Entry e = entries.get(dlIndex);
            // The flag makes downloadItem run once per entry; later ticks only report progress
            // until the callback clears it.
            if (!downloadStarted) {
                downloadStarted = true;
                // The callback is registered before the request so that the result reaches
                // onDownloadItemResult.
                SteamBackend.ugcCallback = this;
                
                SteamBackend.ugc.downloadItem(e.fileID, true);
            }
            
            return new Progress(false, dlIndex, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
        }
        
        return new Progress(true, entries.size(), entries.size(), Lang._t("Done"));
    }
}
