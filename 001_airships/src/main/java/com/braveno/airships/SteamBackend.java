/*
 * Wraps the Steamworks bindings in static methods so the game can use achievements, the persona
 * name, cloud files and workshop subscriptions only when Steam was requested and is running.
 * tick() must be called repeatedly. Its first call tries SteamAPI.init() once. After that, while
 * isEnabled() holds, each call pumps SteamAPI.runCallbacks() and, the first time, creates the
 * user, friends, stats, storage and UGC interfaces, all registered with the single private
 * instance. That instance receives every Steam callback: most only log, while remote-storage and
 * UGC results are forwarded to the static remoteStorageCallback and ugcCallback fields. Until
 * tick() has created the interfaces, the guarded getters return -1, false or null.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle;
import com.codedisaster.steamworks.SteamLeaderboardHandle;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.codedisaster.steamworks.SteamUGCQuery;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;
import com.codedisaster.steamworks.SteamUserStats;
import com.codedisaster.steamworks.SteamUserStatsCallback;

import java.nio.ByteBuffer;

public strictfp class SteamBackend implements
    SteamUserCallback, SteamFriendsCallback, SteamUserStatsCallback,
    SteamRemoteStorageCallback, SteamUGCCallback {
  public static final int APP_ID = 342560;
  /**
   * True only when the system property "steam" is exactly "true"; a missing property or any other
   * value leaves Steam off. init() reads it only while loadTried is still false.
   */
  public static boolean switchedOn = System.getProperty("steam", "false").equals("true");
  /**
   * Ensures SteamAPI.init() is attempted at most once; loadFailed keeps that attempt's outcome and
   * feeds both hasBrokenSteam() and isEnabled().
   */
  private static boolean loadTried = false;
  private static boolean loadFailed = false;
  private static SteamUser user = null;
  public static SteamFriends friends = null;
  private static SteamUserStats stats = null;
  public static SteamRemoteStorage storage = null;
  /**
   * Receiver for remote-storage results forwarded by instance; while null, those results are only
   * logged.
   */
  public static SteamRemoteStorageCallback remoteStorageCallback = null;
  public static SteamUGC ugc = null;
  /**
   * Replaced as a whole by sub(), so only the most recently installed listener gets UGC results.
   */
  public static SteamUGCCallback ugcCallback = null;
  /**
   * The one listener passed to every interface constructor in tick(); the private constructor
   * keeps it the only instance.
   */
  private static final SteamBackend instance = new SteamBackend();
  /**
   * Caches the persona name after the first lookup that finds friends ready; hasRealNickname()
   * tests it without triggering a lookup.
   */
  private static String nick;

  private SteamBackend() {}

  public static boolean isSwitchedOn() {
    return switchedOn;
  }

  /**
   * False both when Steam is off and before init() has run, because loadFailed starts false.
   */
  public static boolean hasBrokenSteam() {
    return switchedOn && loadFailed;
  }

  /**
   * Later calls do nothing even after a failed init, so a failed load is not retried in the same
   * run.
   */
  private static void init() {
    if (switchedOn && !loadTried) {
      loadTried = true;
      loadFailed = !SteamAPI.init();
      System.out.println("loadFailed " + loadFailed);
    }
  }

  /**
   * init() runs first so isEnabled() can turn true on the very first call. The user == null test
   * makes the five interfaces be built once, after runCallbacks. If Steam stops running, callbacks
   * stop being pumped but the interfaces stay.
   */
  public static void tick() {
    init();
    if (isEnabled()) {
      SteamAPI.runCallbacks();
      if (user == null) {
        user = new SteamUser(instance);
        friends = new SteamFriends(instance);
        stats = new SteamUserStats(instance);
        storage = new SteamRemoteStorage(instance);
        ugc = new SteamUGC(instance);
      }
    }
  }

  /**
   * Subscribes to the workshop item with this id and installs a fresh ugcCallback. On a successful
   * subscription that callback switches the game's screen to a LoadingScreen for modID; otherwise
   * it shows the result name as an error. The ugc field must already have been created by tick().
   */
  public static void sub(long id, final String modID) {
    SteamPublishedFileID spfi = new SteamPublishedFileID(id);
    ugc.subscribeItem(spfi);

    ugcCallback = new SteamUGCCallback() {
      @Override public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {
          System.out.println("sub onUGCQueryCompleted " + result.name());
      }

      @Override public void onSubscribeItem(SteamPublishedFileID fileID, SteamResult result) {
        // Any result other than OK is reported to the player by its enum name.
        if (result.equals(SteamResult.OK)) {
          AirshipGame.instance.s = new LoadingScreen(AirshipGame.instance, modID);
        } else {
          AirshipGame.instance.showError(result.name());
        }
      }

      @Override public void onUnsubscribeItem(SteamPublishedFileID fileID, SteamResult result) {}

      @Override public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {}

      public void onCreateItem(SteamPublishedFileID fileID, boolean success, SteamResult result) {}

      public void onSubmitItemUpdate(boolean success, SteamResult result) {}

      @Override public void onDownloadItemResult(int appID, SteamPublishedFileID fileID, SteamResult result) {
        System.out.println("sub onDownloadItemResult");
      }

      public void onUserFavoriteItemsListChanged(SteamPublishedFileID fileID, boolean success, SteamResult result) {}

      public void onSetUserItemVote(SteamPublishedFileID fileID, boolean success, SteamResult result) {}

      public void onGetUserItemVote(SteamPublishedFileID fileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}
  };
  }

  public static boolean isEnabled() {
    // loadTried makes this false before the first tick(); isSteamRunning() is checked again on
    // every call.
    return switchedOn && loadTried && !loadFailed && SteamAPI.isSteamRunning();
  }

  /**
   * Returns null until friends exists. Only a fetched name is cached, so early calls do not block
   * later lookups.
   */
  public static String getSteamNickname() {
    if (nick == null && friends != null) {
      nick = friends.getPersonaName();
    }
    return nick;
  }

  /**
   * Replaces square and curly brackets with parentheses, so "[Ace]{1}" becomes "(Ace)(1)". It
   * calls replace directly on the nickname, so the caller needs the nickname to be available.
   */
  public static String getSteamNickDisplayName() {
    return getSteamNickname()
      .replace("[", "(")
      .replace("]", ")")
      .replace("{", "(")
      .replace("}", ")");
  }

  public static boolean hasRealNickname() {
    return nick != null;
  }

  public static long getUserID() {
    // Gives the full native handle of the user's ID, or -1 before tick() has created user.
    return user == null ? -1 : user.getSteamID().getNativeHandle();
  }

  public static int getAccountID() {
    // Gives the int account part of the user's ID, again -1 before user exists.
    return user == null ? -1 : user.getSteamID().getAccountID();
  }

  /**
   * Returns false when stats is not ready or the achievement is already earned. Returns true once
   * it has set the achievement and called storeStats() to commit it. An exception is reported
   * without crashing and still yields true.
   */
  public static boolean _achieve(String name) {
    if (stats == null) { return false; }
    try {
      if (stats.isAchieved(name, false)) { return false; }
      stats.setAchievement(name);
      stats.storeStats();
      return true;
    } catch (Exception e) {
      AirshipGame.instance.reportError("Can't achieve " + name, e, "", false, true);
      return true;
    }
  }

  /**
   * Mirror of _achieve: clears only an achievement that is currently earned, commits with
   * storeStats(), and reports failures under the same message.
   */
  public static boolean _unAchieve(String name) {
    if (stats == null) { return false; }
    try {
      if (!stats.isAchieved(name, false)) { return false; }
      stats.clearAchievement(name);
      stats.storeStats();
      return true;
    } catch (Exception e) {
      AirshipGame.instance.reportError("Can't achieve " + name, e, "", false, true);
      return true;
    }
  }

  public static boolean _isAchieved(String name) {
    // Reports false while stats has not been created, as well as when the achievement is not
    // earned.
    if (stats == null) { return false; }
    return stats.isAchieved(name, false);
  }

  /**
   * Copies data into a direct buffer and rewinds it to position 0 before passing it to the native
   * write. A false return from fileWrite becomes a RuntimeException with a localized message. The
   * finally block resets the buffer's position and limit. storage must already exist.
   */
  public static void writeFile(String name, byte[] data) throws Exception {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
    bb.put(data);
    bb.rewind();
    try {
      System.out.println("datalength = "+data.length);
      System.out.println("filename = "+name);
      if(!storage.fileWrite(name, bb, data.length)) {
        throw new RuntimeException(Lang._t("unable_to_write_steam_file"));
      }
    } finally {
      bb.clear();
    }
  }

  /**
   * Sizes both the buffer and the result from getFileSize, reads that many bytes, then copies them
   * out, so a zero-size file yields an empty array.
   */
  public static byte[] readFile(String name) throws SteamException {
    int sz = storage.getFileSize(name);
    ByteBuffer bb = ByteBuffer.allocateDirect(sz);
    storage.fileRead(name, bb, sz);
    byte[] bytes = new byte[sz];
    bb.get(bytes);
    return bytes;
  }

  /**
   * The user, friends and stats callbacks from here down to the leaderboard ones only log their
   * names and change no state.
   */
  public void onValidateAuthTicketResponse(SteamID steamID, SteamAuth.AuthSessionResponse authResponse, SteamID ownerSteamID) {
    System.out.println("onValidateAuthTicketResponse");
  }

  public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {
    System.out.println("onPersonaStateChange");
  }

  public void onGameOverlayActivated(boolean active) {
    System.out.println("onGameOverlayActivated");
  }

  public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {
    System.out.println("onGameLobbyJoinRequested");
  }

  public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {
    System.out.println("onAvatarImageLoaded");
  }

  public void onUserStatsReceived(long gameId, SteamID steamIDUser, SteamResult result) {
    System.out.println("onUserStatsReceived");
  }

  public void onUserStatsStored(long gameId, SteamResult result) {
    System.out.println("onUserStatsStored");
  }

  public void onUserStatsUnloaded(SteamID steamIDUser) {
    System.out.println("onUserStatsUnloaded");
  }

  public void onUserAchievementStored(long gameId, boolean isGroupAchievement, String achievementName, int curProgress, int maxProgress) {
    System.out.println("onUserAchievementStored");
  }

  public void onLeaderboardFindResult(SteamLeaderboardHandle leaderboard, boolean found) {
    System.out.println("onLeaderboardFindResult");
  }

  public void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leaderboard, SteamLeaderboardEntriesHandle entries, int numEntries) {
    System.out.println("onLeaderboardScoresDownloaded");
  }

  public void onLeaderboardScoreUploaded(boolean success, SteamLeaderboardHandle leaderboard, int score, boolean scoreChanged, int globalRankNew, int globalRankPrevious) {
    System.out.println("onLeaderboardScoreUploaded");
  }

  /**
   * Each remote-storage result is logged, then forwarded only if a receiver is set.
   */
  @Override public void onFileShareResult(SteamUGCHandle file, String name, SteamResult result) {
    System.out.println("onFileShareResult");
    if (remoteStorageCallback != null) { remoteStorageCallback.onFileShareResult(file, name, result);}
  }

  @Override public void onDownloadUGCResult(SteamUGCHandle file, SteamResult result) {
    System.out.println("onDownloadUGCResult");
    if (remoteStorageCallback != null) { remoteStorageCallback.onDownloadUGCResult(file, result);}
  }

  @Override public void onPublishFileResult(SteamPublishedFileID file, boolean needsWorkshopLegalAgreement, SteamResult result) {
    System.out.println("onPublishFileResult");
    if (remoteStorageCallback != null) { remoteStorageCallback.onPublishFileResult(file, needsWorkshopLegalAgreement, result);}
  }

  @Override public void onUpdatePublishedFileResult(SteamPublishedFileID file, boolean needsWorkshopLegalAgreement, SteamResult result) {
    System.out.println("onUpdatePublishedFileResult");
    if (remoteStorageCallback != null) { remoteStorageCallback.onUpdatePublishedFileResult(file, needsWorkshopLegalAgreement, result);}
  }

  /**
   * Each UGC result is logged, then forwarded to the current ugcCallback if one is set.
   */
  @Override public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {
    System.out.println("onUGCQueryCompleted");
    if (ugcCallback != null) { ugcCallback.onUGCQueryCompleted(query, numResultsReturned, totalMatchingResults, isCachedData, result);}
  }

  @Override public void onSubscribeItem(SteamPublishedFileID fileID, SteamResult result) {
    System.out.println("onSubscribeItem");
    if (ugcCallback != null) { ugcCallback.onSubscribeItem(fileID, result);}
  }

  @Override public void onUnsubscribeItem(SteamPublishedFileID fileID, SteamResult result) {
    System.out.println("onUnsubscribeItem");
    if (ugcCallback != null) { ugcCallback.onUnsubscribeItem(fileID, result);}
  }

  @Override public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {
    System.out.println("onRequestUGCDetails");
    if (ugcCallback != null) { ugcCallback.onRequestUGCDetails(details, result);}
  }

  /**
   * Item creation, update, favourite and vote results are accepted but neither logged nor
   * forwarded.
   */
  public void onCreateItem(SteamPublishedFileID publishedFileID, boolean needsWorkshopLegalAgreement, SteamResult result) {}

  public void onSubmitItemUpdate(boolean needsWorkshopLegalAgreement, SteamResult result) {}

  /**
   * Forwarded like the other UGC results but without a log line.
   */
  @Override public void onDownloadItemResult(int appID, SteamPublishedFileID fileID, SteamResult result) {
    if (ugcCallback != null) { ugcCallback.onDownloadItemResult(appID, fileID, result);}
  }

  public void onUserFavoriteItemsListChanged(SteamPublishedFileID fileID, boolean wasAddRequest, SteamResult result) {}

  public void onSetUserItemVote(SteamPublishedFileID fileID, boolean voteUp, SteamResult result) {}

  public void onGetUserItemVote(SteamPublishedFileID fileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {}
}
