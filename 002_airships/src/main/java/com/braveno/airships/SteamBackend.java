/*
 * Wraps the Steamworks Java bindings in static methods for the game, and does nothing unless the
 * JVM property steam is "true". tick must be called repeatedly: it tries SteamAPI.init once, pumps
 * callbacks, and on the first enabled tick creates the user, friends, stats, remote storage and
 * UGC interfaces with the single private instance as their callback. That instance logs events and
 * forwards remote storage and UGC results to the replaceable remoteStorageCallback and ugcCallback
 * fields, which is how sub hears back. The achievement, nickname and file helpers use the
 * interfaces created in tick.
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
import com.codedisaster.steamworks.SteamNativeHandle;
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

public class SteamBackend implements SteamUserCallback, SteamFriendsCallback, SteamUserStatsCallback, SteamRemoteStorageCallback, SteamUGCCallback {
	public static final int APP_ID = 342560;
	/**
	 * Read once at class load from the steam system property. Any value other than the exact
	 * string true leaves Steam off.
	 */
	public static boolean switchedOn = System.getProperty("steam", "false").equals("true");

	/**
	 * init sets this before attempting SteamAPI.init, so a failed attempt is never retried.
	 */
	private static boolean loadTried = false;
	private static boolean loadFailed = false;
	/**
	 * These stay null until the first tick on which isEnabled holds, so the helpers that check
	 * them return their fallbacks before then.
	 */
	private static SteamUser user = null;
	public static SteamFriends friends = null;
	private static SteamUserStats stats = null;
	public static SteamRemoteStorage storage = null;
	/**
	 * Listener that onFileShareResult, onDownloadUGCResult, onPublishFileResult and
	 * onUpdatePublishedFileResult forward to when it is set.
	 */
	public static SteamRemoteStorageCallback remoteStorageCallback = null;
	public static SteamUGC ugc = null;
	/**
	 * Listener for forwarded UGC results. sub overwrites it, so only the latest subscriber hears
	 * forwarded events.
	 */
	public static SteamUGCCallback ugcCallback = null;

	/**
	 * The one instance, registered as the callback of each interface created in tick.
	 */
	private static final SteamBackend instance = new SteamBackend();
	
	private SteamBackend() {}

	public static strictfp boolean isSwitchedOn() {
		return switchedOn;
	}

	public static strictfp boolean hasBrokenSteam() {
		// True only when Steam was requested and the single init attempt failed, either by
		// returning false or by throwing.
		return switchedOn && loadFailed;
	}

	private static strictfp void init() {
		// Returns at once when Steam is off or init has already run, so calling this on every tick
		// costs little.
		if (!switchedOn || loadTried) { return; }
		loadTried = true;
		try {
			loadFailed = !SteamAPI.init();
		} catch (SteamException e) {
			loadFailed = true;
		}
		System.out.println("loadFailed " + loadFailed);
	}

	public static strictfp void tick() {
		init();
		// runCallbacks delivers pending events to the registered callbacks. The interfaces are
		// created only once Steam is confirmed up.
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
	 * Subscribes to the published item with this id and installs a UGC listener. When the
	 * subscription succeeds the listener opens a LoadingScreen for the given mod id; otherwise it
	 * shows the result name as an error. Needs ugc, which tick creates.
	 */
	public static strictfp void sub(long id, final String modID) {
		final SteamPublishedFileID spfi = new SteamPublishedFileID(id);
		ugc.subscribeItem(spfi);
		ugcCallback = new SteamUGCCallback() {
			@Override public void onUGCQueryCompleted(SteamUGCQuery steamUGCQuery, int i, int i2, boolean b, SteamResult steamResult) {
				System.out.println("sub onUGCQueryCompleted " + steamResult.name());
			}

			@Override public void onSubscribeItem(SteamPublishedFileID spfid, SteamResult sr) {
				if (sr.equals(SteamResult.OK)) {
					AirshipGame.instance.s = new LoadingScreen(AirshipGame.instance, modID);
				} else {
					AirshipGame.instance.showError(sr.name());
				}
			}

			@Override public void onUnsubscribeItem(SteamPublishedFileID spfid, SteamResult sr) {}
			@Override public void onRequestUGCDetails(SteamUGCDetails steamUGCDetails, SteamResult steamResult) {}
			public void onCreateItem(SteamPublishedFileID spfi, boolean hasAcceptedLegalAgreement, SteamResult sr) {}
			public void onSubmitItemUpdate(boolean hasAcceptedLegalAgreement, SteamResult sr) {}
			@Override public void onDownloadItemResult(int appId, SteamPublishedFileID spfi, SteamResult sr) {
				System.out.println("sub onDownloadItemResult");
			}

			public void onUserFavoriteItemsListChanged(SteamPublishedFileID fileId, boolean wasAddRequest, SteamResult result) {}
			public void onSetUserItemVote(SteamPublishedFileID spfid, boolean wasVoteUp, SteamResult sr) {}
			public void onGetUserItemVote(SteamPublishedFileID spfid, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult sr) {}
			@Override public void onStartPlaytimeTracking(SteamResult sr) {}
			@Override public void onStopPlaytimeTracking(SteamResult sr) {}
			@Override public void onStopPlaytimeTrackingForAllItems(SteamResult sr) {}
		};
	}

	public static strictfp boolean isEnabled() {
		// Also requires that init has run and succeeded, and asks the Steam API on each call
		// whether Steam is running.
		return switchedOn && loadTried && !loadFailed && SteamAPI.isSteamRunning(true);
	}

	/**
	 * Cached persona name, fetched on the first call after friends exists and reused from then on.
	 */
	private static String nick;
	public static strictfp String getSteamNickname() {
		if (nick == null && friends != null) {
			nick = friends.getPersonaName();
		}
		return nick;
	}

	public static strictfp String getSteamNickDisplayName() {
		// Square and curly brackets in the name are shown as round ones, so [x] displays as (x).
		return getSteamNickname().replace("[", "(").replace("]", ")").replace("{", "(").replace("}", ")");
	}

	public static strictfp boolean hasRealNickname() {
		// Reports only whether getSteamNickname has fetched and cached a name.
		return nick != null;
	}

	public static strictfp long getUserID() {
		// -1 until tick has created the user interface. Otherwise this is the full native Steam ID
		// handle, while getAccountID returns just the account part.
		return user == null ? -1 : SteamNativeHandle.getNativeHandle(user.getSteamID());
	}

	public static strictfp int getAccountID() {
		return user == null ? -1 : user.getSteamID().getAccountID();
	}


	/**
	 * Returns false when stats is not ready or the achievement is already set. Otherwise it sets
	 * the achievement, stores stats and returns true. A thrown exception is reported and the
	 * method still returns true.
	 */
	public static strictfp boolean _achieve(String name) {
		if (stats == null) { return false; }
		try {
			if (stats.isAchieved(name, false)) {
				return false;
			}
			stats.setAchievement(name);
			stats.storeStats();
			return true;
		} catch (Exception e) {
			AirshipGame.instance.reportError("Can't achieve " + name, e, "", false, true);
			return true;
		}
	}

	/**
	 * Mirror of _achieve: returns false when stats is missing or the achievement is not set, and
	 * otherwise clears it and stores stats.
	 */
	public static strictfp boolean _unAchieve(String name) {
		if (stats == null) { return false; }
		try {
			if (!stats.isAchieved(name, false)) {
				return false;
			}
			stats.clearAchievement(name);
			stats.storeStats();
			return true;
		} catch (Exception e) {
			AirshipGame.instance.reportError("Can't achieve " + name, e, "", false, true);
			return true;
		}
	}

	public static strictfp boolean _isAchieved(String name) {
		if (stats == null) { return false; }
		return stats.isAchieved(name, false);
	}

	public static strictfp void writeFile(String name, byte[] data) throws Exception {
		// The data is copied into a direct buffer and rewound to position 0, so the whole array is
		// written from the start.
		ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
		bb.put(data);
		bb.rewind();
		try {
			System.out.println("datalength = " + data.length);
			System.out.println("filename = " + name);
			
			// A false result from fileWrite becomes a RuntimeException with a translated message,
			// and the buffer is cleared in either case.
			if (!storage.fileWrite(name, bb, data.length)) {
				throw new RuntimeException(Lang._t("unable_to_write_steam_file"));
			}
		} finally {
			bb.clear();
		}
	}

	public static strictfp byte[] readFile(String name) throws SteamException {
		// Both the direct buffer and the returned array are sized from the stored file size, and
		// the buffer's contents are then copied into the array.
		int sz = storage.getFileSize(name);
		ByteBuffer bb = ByteBuffer.allocateDirect(sz);
		storage.fileRead(name, bb, sz);
		byte[] data = new byte[sz];
		bb.get(data);
		return data;
	}


	/**
	 * The handlers in this group only log the event name.
	 */
	public strictfp void onValidateAuthTicket(SteamID steamID, SteamAuth.AuthSessionResponse authSessionResponse, SteamID steamID2) {
		System.out.println("onValidateAuthTicket");
	}

	public strictfp void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange personaChange) {
		System.out.println("onPersonaStateChange");
	}

	public strictfp void onGameOverlayActivated(boolean b) {
		System.out.println("onGameOverlayActivated");
	}

	public strictfp void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {
		System.out.println("onGameLobbyJoinRequested");
	}

	public strictfp void onAvatarImageLoaded(SteamID steamID, int i, int i2, int i3) {
		System.out.println("onAvatarImageLoaded");
	}

	public strictfp void onUserStatsReceived(long l, SteamID steamID, SteamResult steamResult) {
		System.out.println("onUserStatsReceived");
	}

	public strictfp void onUserStatsStored(long l, SteamResult steamResult) {
		System.out.println("onUserStatsStored");
	}

	public strictfp void onUserStatsUnloaded(SteamID steamID) {
		System.out.println("onUserStatsUnloaded");
	}

	public strictfp void onUserAchievementStored(long l, boolean b, String s, int i, int i2) {
		System.out.println("onUserAchievementStored");
	}

	public strictfp void onLeaderboardFindResult(SteamLeaderboardHandle steamLeaderboardHandle, boolean b) {
		System.out.println("onLeaderboardFindResult");
	}

	public strictfp void onLeaderboardScoresDownloaded(SteamLeaderboardHandle steamLeaderboardHandle, SteamLeaderboardEntriesHandle steamLeaderboardEntriesHandle, int i) {
		System.out.println("onLeaderboardScoresDownloaded");
	}

	public strictfp void onLeaderboardScoreUploaded(boolean b, SteamLeaderboardHandle steamLeaderboardHandle, int i, boolean b2, int i2, int i3) {
		System.out.println("onLeaderboardScoreUploaded");
	}

	@Override public strictfp void onFileShareResult(SteamUGCHandle sugch, String string, SteamResult sr) {
		System.out.println("onFileShareResult");
		// Each remote storage event is logged and then passed on to remoteStorageCallback if one
		// is set.
		if (remoteStorageCallback != null) { remoteStorageCallback.onFileShareResult(sugch, string, sr); }
	}

	@Override public strictfp void onDownloadUGCResult(SteamUGCHandle sugch, SteamResult sr) {
		System.out.println("onDownloadUGCResult");
		if (remoteStorageCallback != null) { remoteStorageCallback.onDownloadUGCResult(sugch, sr); }
	}

	@Override public strictfp void onPublishFileResult(SteamPublishedFileID spfid, boolean bln, SteamResult sr) {
		System.out.println("onPublishFileResult");
		if (remoteStorageCallback != null) { remoteStorageCallback.onPublishFileResult(spfid, bln, sr); }
	}

	@Override public strictfp void onUpdatePublishedFileResult(SteamPublishedFileID spfid, boolean bln, SteamResult sr) {
		System.out.println("onUpdatePublishedFileResult");
		if (remoteStorageCallback != null) { remoteStorageCallback.onUpdatePublishedFileResult(spfid, bln, sr); }
	}


	@Override public strictfp void onUGCQueryCompleted(SteamUGCQuery steamUGCQuery, int i, int i2, boolean b, SteamResult steamResult) {
		System.out.println("onUGCQueryCompleted");
		// UGC events are also logged and passed on to ugcCallback, which is how sub learns the
		// subscription result.
		if (ugcCallback != null) { ugcCallback.onUGCQueryCompleted(steamUGCQuery, i, i2, b, steamResult); }
	}

	@Override public strictfp void onSubscribeItem(SteamPublishedFileID spfid, SteamResult sr) {
		System.out.println("onSubscribeItem");
		if (ugcCallback != null) { ugcCallback.onSubscribeItem(spfid, sr); }
	}

	@Override public strictfp void onUnsubscribeItem(SteamPublishedFileID spfid, SteamResult sr) {
		System.out.println("onUnsubscribeItem");
		if (ugcCallback != null) { ugcCallback.onUnsubscribeItem(spfid, sr); }
	}

	@Override public strictfp void onRequestUGCDetails(SteamUGCDetails steamUGCDetails, SteamResult steamResult) {
		System.out.println("onRequestUGCDetails");
		if (ugcCallback != null) { ugcCallback.onRequestUGCDetails(steamUGCDetails, steamResult); }
	}

	/**
	 * Handlers with empty bodies ignore their events and forward nothing.
	 */
	public strictfp void onCreateItem(SteamPublishedFileID spfi, boolean hasAcceptedLegalAgreement, SteamResult sr ) {}

	public strictfp void onSubmitItemUpdate(boolean hasAcceptedLegalAgreement, SteamResult sr) {}

	@Override public strictfp void onDownloadItemResult(int appId, SteamPublishedFileID spfi, SteamResult sr) {
		// Unlike the other forwarded UGC events, this one is passed on without being logged.
		if (ugcCallback != null) { ugcCallback.onDownloadItemResult(appId, spfi, sr); }
	}

	public strictfp void onUserFavoriteItemsListChanged(SteamPublishedFileID fileId, boolean wasAddRequest, SteamResult result ) {}

	public strictfp void onSetUserItemVote(SteamPublishedFileID spfid, boolean wasVoteUp, SteamResult sr) {}

	public strictfp void onGetUserItemVote(SteamPublishedFileID spfid, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult sr) {}

	@Override public strictfp void onMicroTxnAuthorization(int appID, long orderID, boolean authorized) {}

	@Override public strictfp void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {}

	@Override public strictfp void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {}

	@Override public strictfp void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {}

	@Override public strictfp void onGlobalStatsReceived(long gameId, SteamResult result) {}

	@Override public strictfp void onStartPlaytimeTracking(SteamResult result) {}

	@Override public strictfp void onStopPlaytimeTracking(SteamResult result) {}

	@Override public strictfp void onStopPlaytimeTrackingForAllItems(SteamResult result) {}
}
