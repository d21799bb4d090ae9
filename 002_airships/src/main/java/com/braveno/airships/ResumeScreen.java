/*
 * Rebuilds a multiplayer game after a reconnect or resync by moving the local player into a fresh
 * hidden channel, agreeing on state with the other rejoining players and then handing over to a
 * newly built screen. A constructor snapshots the current state (a Conquest world, a combat, a
 * combat setup or a strategic lobby) into a SavedStateOutPipe and hashes it. Each input call then
 * advances a fixed sequence: connect, wait for an assigned ID, join the channel, exchange resume
 * infos and acks, remap old player IDs to new ones, elect a sync leader, stream compressed chunks
 * of the differing state, and wait for everyone's syncReady. The InfoPhase enum reads the same
 * fields to report progress, and render draws the old screen behind a progress window with a
 * delayed Leave button. Most failures report an error and switch to the main menu, while a lost
 * connection starts a fresh ResumeScreen if attempts remain.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen that adapts an old combat, MultiplayerCombatIntent or Conquest to
 * the new network ID system. Used for both "resume" and "leave and rejoin" situations.
 */
public class ResumeScreen implements Screen {
	/**
	 * Any phase listed here freezes input as soon as every phase before it is done, whether or not
	 * the listed phase is done itself, so the resume can be held at a chosen step; the set starts
	 * empty, so nothing stalls by default.
	 */
	public static EnumSet<InfoPhase> DEBUG_STALL_PHASES = EnumSet.noneOf(InfoPhase.class);
	
	/**
	 * Builds a newline-separated report of this screen's state for reportDebug; object fields are
	 * reported only as present or absent, while the maps and sets are listed entry by entry so the
	 * ID bookkeeping can be read back from a report.
	 */
	public strictfp String dumpInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("g.playerID ").append(g.playerID()).append("\n");
		sb.append("StrategicLobbyScreen ").append(sls != null).append("\n");
		sb.append("strategicOldScreen ").append(strategicOldScreen != null).append("\n");
		sb.append("oldWorld ").append(oldWorld != null).append("\n");
		sb.append("newWorld ").append(newWorld != null).append("\n");
		sb.append("UniScreen ").append(us != null).append("\n");
		sb.append("MultiplayerSetupIntent ").append(msi != null).append("\n");
		sb.append("readyForNewScreen ").append(readyForNewScreen).append("\n");
		sb.append("MultiplayerCombatIntent ").append(mci != null).append("\n");
		sb.append("oldCombat ").append(oldCombat != null).append("\n");
		sb.append("newCombat ").append(newCombat != null).append("\n");
		sb.append("joinID ").append(joinID).append("\n");
		sb.append("SavedStateOutPipe ").append(op != null).append("\n");
		sb.append("reconnectAttemptNumber ").append(reconnectAttemptNumber).append("\n");
		sb.append("fromDeadServer ").append(fromDeadServer).append("\n");
		sb.append("waitForIDAssign ").append(waitForIDAssign).append("\n");
		sb.append("myOldPlayerID ").append(myOldPlayerID).append("\n");
		sb.append("myHash ").append(myHash).append("\n");
		sb.append("wasConnected ").append(wasConnected).append("\n");
		sb.append("resumeInfoSent ").append(resumeInfoSent).append("\n");
		sb.append("infoAckSent ").append(infoAckSent).append("\n");
		sb.append("inCorrectChannel ").append(inCorrectChannel).append("\n");
		sb.append("checkWeAreNotTooLate ").append(checkWeAreNotTooLate).append("\n");
		sb.append("rejoinersShouldHaveArrived ").append(rejoinersShouldHaveArrived).append("\n");
		sb.append("mostRecentFrameNumber ").append(mostRecentFrameNumber).append("\n");
		sb.append("syncChunks ").append(syncChunks != null).append("\n");
		sb.append("syncChunksSent ").append(syncChunksSent).append("\n");
		sb.append("numSyncChunks ").append(numSyncChunks).append("\n");
		sb.append("time ").append(time).append("\n");
		sb.append("waitingForConnectingT ").append(waitingForConnectingT).append("\n");
		sb.append("waitingForLoginT ").append(waitingForLoginT).append("\n");
		sb.append("waitingForJoinChannelT ").append(waitingForJoinChannelT).append("\n");
		sb.append("waitingForSyncChunksT ").append(waitingForSyncChunksT).append("\n");
		sb.append("waitingForOtherPlayersT ").append(waitingForOtherPlayersT).append("\n");
		if (oldWorld != null) {
			sb.append("PlayerSummary").append(oldWorld.getPlayerSummary()).append("\n");
		}
		if (resumeInfos != null) {
			sb.append("ResumeInfos:\n");
			for (Map.Entry<Integer, JSONObject> e : resumeInfos.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue().toString()).append("\n");
			}
		}
		if (infoAckReceived != null) {
			sb.append("InfoAckReceived: ");
			for (int iar : infoAckReceived) {
				sb.append(iar).append(" ");
			}
			sb.append("\n");
		}
		if (readyReceived != null) {
			sb.append("ReadyReceived: ");
			for (int rr : readyReceived) {
				sb.append(rr).append(" ");
			}
			sb.append("\n");
		}
		if (oldToNewID != null) {
			sb.append("OldToNewID:\n");
			for (Map.Entry<Integer, Integer> e : oldToNewID.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
			}
		}
		return sb.toString();
	}
	
	public AirshipGame g;
	public StrategicLobbyScreen sls;
	/**
	 * Holds the screen that was on top of the strategic screen, and only when it is one of the
	 * rebuildable kinds; render draws it instead of the strategic screen, and waitForAllReady uses
	 * it to decide which screen to recreate after a Conquest resume.
	 */
	public Screen strategicOldScreen; // only if one of these
	public StrategicScreen ss;
	public CampaignWorld oldWorld, newWorld;
	public UniScreen us;
	public MultiplayerSetupIntent msi;
	/**
	 * Used instead of building a world or combat when resuming a combat setup or lobby; it marks
	 * the state as reconstructed so SEND_OR_RECEIVE_SYNC_CHUNKS counts as done and later calls
	 * move on to waiting for readiness.
	 */
	public boolean readyForNewScreen;
	public MultiplayerCombatIntent mci;
	public Combat oldCombat, newCombat;
	public String gameName = "Resumed Game";
	public String joinID;
	/**
	 * Holds the serialized state entries, each with an id, a hash and its JSON object; they are
	 * hashed into myHash, compared against other players' hashes, packed into sync chunks by the
	 * leader and patched by followers.
	 */
	public SavedStateOutPipe op;
	/**
	 * myOldPlayerID is this client's ID in the channel being left and is sent as oldID so others
	 * can bind it to the new ID; myHash is the total hash of op, sent as ___totalHash and used to
	 * elect the sync leader.
	 */
	public int reconnectAttemptNumber, myOldPlayerID, myHash;
	public boolean fromDeadServer, waitForIDAssign, wasConnected;
	/**
	 * Wall-clock milliseconds of the last resumeInfo and infoAck broadcasts; because both start at
	 * 0, the first send happens on the first eligible call, and SENDING_RESUME_INFO counts as done
	 * once resumeInfoSent is nonzero.
	 */
	public long resumeInfoSent, infoAckSent;
	/**
	 * inCorrectChannel turns true when a welcome names our joinID. checkWeAreNotTooLate is raised
	 * by each welcome and cleared by the next frame handled, so only that first frame is tested
	 * against REJOINERS_SHOULD_HAVE_ARRIVED.
	 */
	public boolean inCorrectChannel, checkWeAreNotTooLate;
	/**
	 * Set once a frame number reaches REJOINERS_SHOULD_HAVE_ARRIVED; from then on the info
	 * exchange stops waiting for missing players, and frames trigger membership updates that prune
	 * players who are absent from the channel.
	 */
	public boolean rejoinersShouldHaveArrived = false;
	public int mostRecentFrameNumber;
	/**
	 * Resume infos received so far, keyed by player ID; the keys change from old to new IDs when
	 * the remap runs and this map is replaced.
	 */
	public TreeMap<Integer, JSONObject> resumeInfos = new TreeMap<Integer, JSONObject>();
	public TreeSet<Integer> infoAckReceived = new TreeSet<Integer>();
	public TreeSet<Integer> readyReceived = new TreeSet<Integer>();
	/**
	 * Binds each sender's old ID to its new ID as resumeInfo messages arrive. It is set to null
	 * after the remap, and isSyncLeader, undoIDMapping and the info handlers test that null to
	 * tell the stage before the remap from the stage after it.
	 */
	public TreeMap<Integer, Integer> oldToNewID = new TreeMap<Integer, Integer>();
	/**
	 * Null until the leader builds the chunk list or a follower receives its first syncChunk;
	 * CREATE_OR_WAIT_SYNC_CHUNKS counts as done as soon as it is non-null.
	 */
	public ArrayList<String> syncChunks = null;
	public int syncChunksSent = 0, numSyncChunks = 0;
	/**
	 * Total milliseconds spent on this screen, summed from the ms passed to input; render enables
	 * the Leave button and fills its progress bar from it.
	 */
	public int time;
	/**
	 * Per-stage waits in milliseconds; each is compared with WAIT_TIME to give up on its own stage
	 * and shown as a countdown by the matching InfoPhase.
	 */
	public int waitingForConnectingT = 0;
	public int waitingForLoginT = 0;
	public int waitingForJoinChannelT = 0;
	public int waitingForSyncChunksT = 0;
	public int waitingForOtherPlayersT = 0;
	public int waitingForReconnectT = 0;

	/**
	 * 60000 ms, which the countdowns display as 60 seconds after dividing by 1000.
	 */
	public static final int WAIT_TIME = 60000;
	public static final int REJOINERS_SHOULD_HAVE_ARRIVED = 937;

	/**
	 * Resumes a strategic lobby. Its state is a single blank entry, so every lobby member reports
	 * the same hash, and leadership goes to the initiator regardless. fromDeadServer and
	 * waitForIDAssign are always true here, so this path first waits for a freshly assigned ID.
	 */
	public ResumeScreen(AirshipGame g, StrategicLobbyScreen sls, int myOldPlayerID, int reconnectAttemptNumber, String gameName) {
		this.g = g;
		this.gameName = gameName;
		this.myOldPlayerID = myOldPlayerID;
		this.waitForIDAssign = true;
		this.fromDeadServer = true;
		this.reconnectAttemptNumber = reconnectAttemptNumber;
		this.sls = sls;
		// Force the worldID to be nonidentical
		sls.worldID = sls.worldID + "r";
		// joinID names the channel to create or join; it is sent in the channel info and later
		// matched against the joinID in the welcome to decide whether we reached the right
		// channel.
		joinID = sls.worldID;
		
		op = new SavedStateOutPipe();
		op.registerWithoutVersion(new OutPipe.Writer() {
			public JSONObject write(String writeID) {
				return new JSONObject();
			}
		}, "blank");
		
		// Hashing has to come after every writer is registered, since op.entries and the total
		// hash are what all later steps read.
		myHash = op.compileAndGetHash();
		
		g.reportDebug("Resuming from StrategicLobbyScreen\n" + dumpInfo());
	}
	
	/**
	 * Resumes a combat or a combat setup from its UniScreen; any other intent throws before any
	 * network work starts.
	 */
	public ResumeScreen(AirshipGame g, UniScreen us, int myOldPlayerID, boolean fromDeadServer, int reconnectAttemptNumber, String gameName) {
		this.g = g;
		this.gameName = gameName;
		this.us = us;
		this.myOldPlayerID = myOldPlayerID;
		this.waitForIDAssign = fromDeadServer;
		this.fromDeadServer = fromDeadServer;
		this.reconnectAttemptNumber = reconnectAttemptNumber;
		
		// For a combat, the whole combat JSON is the single 'combat' entry, so players whose
		// combats have drifted apart report different hashes and the leader will send its combat.
		if (us.intent instanceof MultiplayerCombatIntent) {
			oldCombat = us.combat;		
			mci = (MultiplayerCombatIntent) us.intent;
			if (!fromDeadServer) {
				// Force the combatID to be nonidentical
				oldCombat.combatID = oldCombat.combatID + "r";
			}
			joinID = oldCombat.combatID;
			op = new SavedStateOutPipe();
			final JSONObject o = oldCombat.toJSON();
			op.registerWithoutVersion(new OutPipe.Writer() {
				public JSONObject write(String writeID) {
					return o;
				}
			}, "combat");
			myHash = op.compileAndGetHash();
			
			System.out.println("initial combat players size: " + oldCombat.idToPlayer.size());
			System.out.println("combatID " + oldCombat.combatID);
		} else if (us.intent instanceof MultiplayerSetupIntent) {
			this.msi = (MultiplayerSetupIntent) us.intent;
			// Force the combatID to be nonidentical
			msi.combatID = msi.combatID + "r";
			joinID = msi.combatID;
			op = new SavedStateOutPipe();
			op.registerWithoutVersion(new OutPipe.Writer() {
				public JSONObject write(String writeID) {
					return new JSONObject();
				}
			}, "blank");
			myHash = op.compileAndGetHash();
			
			System.out.println("initial setup players size: " + msi.channelPlayers.size());
			System.out.println("combatID " + msi.combatID);
		} else {
			throw new RuntimeException("Unknown resume intent: " + us.intent.getClass().getSimpleName());
		}
		
		g.reportDebug("Resuming from " + us.intent.getClass().getSimpleName() + "\n" + dumpInfo());
	}
	
	/**
	 * Resumes a Conquest game from the strategic screen, serializing the map and any running
	 * combat, and keeping the screen that was showing when it can be rebuilt after the resume.
	 */
	public ResumeScreen(AirshipGame g, CampaignWorld cw, StrategicScreen ss, Screen strategicOldScreen, int myOldPlayerID, boolean fromDeadServer, int reconnectAttemptNumber, String gameName) {
		this.g = g;
		this.gameName = gameName;
		this.oldWorld = cw;
		this.ss = ss;
		this.myOldPlayerID = myOldPlayerID;
		this.waitForIDAssign = fromDeadServer;
		this.fromDeadServer = fromDeadServer;
		this.reconnectAttemptNumber = reconnectAttemptNumber;
		
		// Any other screen over the strategic screen is not kept, so the resume returns to the
		// strategic screen itself.
		if (strategicOldScreen instanceof UniScreen) {
			UniScreen us = (UniScreen) strategicOldScreen;
			if (
				(us.intent instanceof ViewCityIntent)
				|| (us.intent instanceof DefencesIntent)
				|| (us.intent instanceof EspionageIntent)
				|| (us.intent instanceof StrategicEditShipIntent)
				|| (us.intent instanceof MultiplayerCampaignCombatIntent)
			) {
				this.strategicOldScreen = strategicOldScreen;
			}
		}
		
		if (strategicOldScreen instanceof TechScreen) {
			this.strategicOldScreen = strategicOldScreen;
		}
		
		if (!fromDeadServer) {
			// Force the worldID to be nonidentical
			cw.map.worldID = cw.map.worldID + "r";
		}
		joinID = cw.map.worldID;
		// Two entries are registered, 'map' and 'combatInfo', so the leader can send only the one
		// whose hash differs from a player's.
		op = new SavedStateOutPipe();
		final JSONObject o = cw.map.toJSON(op);
		op.registerWithoutVersion(new OutPipe.Writer() {
			public JSONObject write(String writeID) {
				return o;
			}
		}, "map");
		// Combat info is stored only while a combat is running: combat info present, not waiting
		// for combat setup, a campaign combat intent and an open combat screen. Otherwise an
		// object with noCombat true is stored, which the rebuild checks before creating a
		// CombatInfo.
		final JSONObject combatInfoO = (cw.combatInfo != null && !cw.waitingForCombatSetup && cw.multiplayerCampaignCombatIntent != null && ss.combatUniScreen != null)
					? cw.combatInfo.toJSON()
					: new JSONObject().put("noCombat", true);
		op.registerWithoutVersion(new OutPipe.Writer() {
			public JSONObject write(String writeID) {
				return combatInfoO;
			}
		}, "combatInfo");

		myHash = op.compileAndGetHash();
		
		System.out.println("initial channel players size: " + oldWorld.channelPlayers.size());
		System.out.println("worldID " + cw.map.worldID);
		
		g.reportDebug("Resuming from Conquest\n" + dumpInfo());
	}
	
	// In a lobby, the initiator is the sync leader. Otherwise it is whoever has the
	// most common ResumeInfo hash, with the lowest playerID breaking ties.
	private strictfp boolean isSyncLeader() {
		// In a lobby, the initiator ID is compared with our old ID while the remap is pending and
		// with our current ID after it, because the remap also rewrites sls.initiatorID to the new
		// ID.
		if (sls != null) {
			if (oldToNewID != null) {
				return sls.initiatorID == myOldPlayerID;
			} else {
				return sls.initiatorID == g.playerID();
			}
		}
		// 1. Count how many hashes are equal to ours.
		int numMyHashOccurences = 0;
		// Example: infos {3: A, 5: B, 7: A} with our hash A give our hash a count of 2. If our ID
		// is 7, player 3 has an equal count and a lower ID, so we are not leader. If our ID is 3,
		// player 5's hash occurs only once and player 7 ties with a higher ID, so we lead.
		for (JSONObject o : resumeInfos.values()) {
			if (o.getInt("___totalHash") == myHash) {
				numMyHashOccurences++;
			}
		}
		// 2. Compare with the hashes of others.
		for (int id : resumeInfos.keySet()) {
			// 2a. Compute how many times this player's hash occurs.
			int theirHash = resumeInfos.get(id).getInt("___totalHash");
			int numHashOccurences = 0;
			for (JSONObject o : resumeInfos.values()) {
				if (o.getInt("___totalHash") == theirHash) {
					numHashOccurences++;
				}
			}
			// 2b. If this hash occurs more than our hash, we cannot be sync leader.
			if (numHashOccurences > numMyHashOccurences) { return false; }
			// 2c. If this hash has an equal occurence but the player who has this hash has a lower ID than us, we are not sync leader.
			if (numHashOccurences == numMyHashOccurences && id < g.playerID()) { return false; }
		}
		
		// OK, we are the sync leader.
		return true;
	}
	
	/**
	 * Applies a channel member list from a frame. For Conquest it defers to the world and clears
	 * needResync; for the other states it drops every player who is not in the frame's members
	 * array.
	 */
	private strictfp void membershipUpdate(JSONObject frame) {
		if (oldWorld != null) {
			oldWorld.needResync = false;
			oldWorld.membershipUpdate(frame);
		} else {
			// Remove players that are no longer in the channel's member list.
			JSONArray members = frame.getJSONArray("members");
			// Iterates over a sorted copy because removePlayerID removes entries from the very map
			// whose live key set playerIDs returns.
			ArrayList<Integer> playerIDs = new ArrayList<Integer>(playerIDs());
			Collections.sort(playerIDs);
			for (int playerID : playerIDs) {
				boolean isPresent = false;
				for (int i = 0; i < members.length(); i++) {
					if (members.getInt(i) == playerID) { isPresent = true; }
				}
				if (!isPresent) {
					removePlayerID(playerID);
				}
			}
		}
	}

	/**
	 * Removes the ID from whichever player map belongs to the state being resumed, checking world,
	 * combat, setup and lobby in that order, the same order playerIDs uses.
	 */
	private strictfp void removePlayerID(int id) {
		if (oldWorld != null) {
			oldWorld.channelPlayers.remove(id);
		} else if (oldCombat != null) {
			oldCombat.idToPlayer.remove(id);
		} else if (msi != null) {
			msi.channelPlayers.remove(id);
		} else if (sls != null) {
			sls.channelPlayers.remove(id);
		} else throw new RuntimeException("We are resuming from some unknown state.");
	}

	/**
	 * Returns the live key set of that map rather than a copy, so the checks built on it see the
	 * new IDs once the remap has swapped in the rebuilt map.
	 */
	private strictfp Set<Integer> playerIDs() {
		if (oldWorld != null) {
			return oldWorld.channelPlayers.keySet();
		} else if (oldCombat != null) {
			return oldCombat.idToPlayer.keySet();
		} else if (msi != null) {
			return msi.channelPlayers.keySet();
		} else if (sls != null) {
			return sls.channelPlayers.keySet();
		} else throw new RuntimeException("We are resuming from some unknown state.");
	}

	/**
	 * True when an infoAck has arrived from every current player; with no players at all,
	 * containsAll over an empty set is true.
	 */
	private strictfp boolean allInfoAcksReceived() {
		return infoAckReceived.containsAll(playerIDs());
	}
	
	private strictfp boolean allInfosReceived() {
		return resumeInfos.keySet().containsAll(playerIDs());
	}

	/**
	 * Puts back the player maps saved by the remap before a reconnect restarts the resume, so the
	 * new screen snapshots the old IDs again. It returns early while oldToNewID is non-null,
	 * because nothing has been remapped yet and the saved fields are still unset.
	 */
	private strictfp void undoIDMapping() {
		if (oldToNewID != null) { return; }
		if (oldWorld != null) {
			oldWorld.channelPlayers = oldWorldOriginalChannelPlayers;
			oldWorld.speedVoters = oldWorldOriginalSpeedVoters;
		} else if (oldCombat != null) {
			oldCombat.idToPlayer = oldCombatOriginalIDToPlayer;
			oldCombat.speedVoters = oldCombatOriginalSpeedVoters;
		} else if (msi != null) {
			msi.channelPlayers = msiOldChannelPlayers;
			msi.chat = msiOldChat;
		} else if (sls != null) {
			sls.channelPlayers = slsOldChannelPlayers;
			sls.initiatorID = slsOldInitiatorID;
			if (sls.hoster != null) {
				sls.hoster.channelPlayers = slsOldHosterChannelPlayers;
			}
		}
	}

	/**
	 * Originals swapped out by the remap, kept only so undoIDMapping can restore them.
	 */
	private HashMap<Integer, StrategicPlayerInfo> oldWorldOriginalChannelPlayers;
	private HashMap<Integer, CampaignWorld.Speed> oldWorldOriginalSpeedVoters;
	private HashMap<Integer, PlayerInfo> oldCombatOriginalIDToPlayer;
	private HashMap<Integer, CombatSpeed> oldCombatOriginalSpeedVoters;
	private HashMap<Integer, PlayerInfo> msiOldChannelPlayers;
	private ArrayList<ChatMsg> msiOldChat;
	private HashMap<Integer, StrategicPlayerInfo> slsOldChannelPlayers;
	private int slsOldInitiatorID;
	private HashMap<Integer, StrategicPlayerInfo> slsOldHosterChannelPlayers;

	/**
	 * Runs one step of the resume per call; how far the resume has got decides which block runs,
	 * and most blocks return early until their condition holds, so the stages play out over many
	 * frames.
	 */
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		boolean prevDone = true;
		for (InfoPhase p : InfoPhase.values()) {
			if (prevDone && DEBUG_STALL_PHASES.contains(p)) {
				return;
			}
			prevDone = prevDone && p.done(this);
		}
		
		time += ms;
			
		if (g.isReconnecting()) {
			waitingForReconnectT += ms;
		}
			
		// While not connected: before the first successful connection we wait up to WAIT_TIME and
		// then give up; a drop after having been connected, or an explicit disconnect, leads to a
		// reconnect attempt instead.
		if (!g.isConnected()) {
			if (!g.isDisconnected() && !wasConnected) {
				waitingForConnectingT += ms;
				if (waitingForConnectingT >= WAIT_TIME) {
					g.reportError("Cannot connect", null, null, false, true);
					g.showError(Lang._t("cannot_rejoin_cannot_connect"));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
				}
			} else {
				// A reconnect starts a fresh ResumeScreen with fromDeadServer true and the attempt
				// number raised by one. The original player maps are restored first so the new
				// screen hashes and sends the old IDs again; once attempts run out, the player
				// goes to the main menu.
				if (reconnectAttemptNumber < LaunchSettings.maxResumeAttempts && g.completelyReconnectClient()) {
					undoIDMapping();
					if (oldWorld != null) {
						g.s = new ResumeScreen(g, oldWorld, ss, strategicOldScreen, myOldPlayerID, true, reconnectAttemptNumber + 1, gameName);
					} else if (sls != null) {
						g.s = new ResumeScreen(g, sls, myOldPlayerID, reconnectAttemptNumber + 1, gameName);
					} else {
						g.s = new ResumeScreen(g, us, myOldPlayerID, true, reconnectAttemptNumber + 1, gameName);
					}
				} else {
					g.reportError("Connection lost", null, null, false, true);
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
					g.showError(Lang._t("Connection_lost"));
				}
			}
			// If we are dead, do not attempt to process any set-up data
			return;
		}
		// Set on the first connected call, so a later loss of connection is treated as a dropped
		// connection rather than a slow first connect.
		wasConnected = true;
			
		// Until assignID arrives, only serverReject and assignID are acted on; any other message
		// polled in this loop is dropped.
		if (waitForIDAssign) {
			JSONObject msg = null;
			while (waitForIDAssign && ((msg = g.pollMessage()) != null)) {
				if (msg.getString("type").equals("serverReject")) {
					g.reportError("Server rejected: " + msg.getString("reason"), null, null, false, true);
					g.showError(Lang._t("server_rejected_" + msg.getString("reason")));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
					return;
				}
				if (msg.getString("type").equals("assignID")) {
					// Stores the new ID in g.lanID and ends the wait; the loop condition then
					// stops polling at once, so messages after assignID stay queued for the next
					// stage.
					g.lanID = msg.getInt("playerID");
					waitForIDAssign = false;
					System.out.println("OldID " + myOldPlayerID);
					System.out.println("NewID " + g.lanID);
				}
			}
			// The login timer advances even on the call that receives the ID, but the timeout only
			// fires while we are still waiting.
			waitingForLoginT += ms;
			if (waitForIDAssign && waitingForLoginT >= WAIT_TIME) {
				g.reportError("Login timeout", null, null, false, true);
				g.showError(Lang._t("cannot_rejoin_cannot_login"));
				g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			}
			return;
		}
		
		long t = System.currentTimeMillis();
		// Re-sends the channel join and our resume info once a second until every player has
		// acknowledged; for example, a send at t = 5000 allows the next one only when t passes
		// 6000.
		if (!allInfoAcksReceived() && (resumeInfoSent + 1000 < t)) {
			resumeInfoSent = t;
			// Join the correct channel
			JSONObject coj = Client.msg("createOrJoinChannel")
				.put("numPlayers", 0)
				.put("sealed", oldWorld != null || oldCombat != null)
				.put("hidden", true)
				.put("flipped", msi != null && msi.flipped)
				.put("numPlayers", (msi != null) ? 2 : 0)
			;
			// Channel info: mode is 'conquest' for a lobby, 'combat' for a setup and 'resume'
			// otherwise, and a Conquest resume reports the map's worldID while everything else
			// reports joinID. numPlayers was put twice above, and the later put replaces the
			// first, giving 2 for a setup and 0 otherwise.
			JSONObject info = new JSONObject()
				.put("name", gameName)
				.put("mode", (sls != null) ? "conquest" : ((msi != null) ? "combat" : "resume"))
				.put("lang", Lang.currentLocale)
				.put("worldID", (oldWorld != null) ? oldWorld.map.worldID : joinID)
				.put("joinID", joinID)
				.put("isResumeFromLoaded", sls != null && sls.isResumeFromLoaded)
				.put("version", 102304)
			;
			// A setup also carries its rules so the channel is created with them, with ship types
			// sent by enum name.
			if (msi != null) {
				JSONArray typesA = new JSONArray();
				for (ShipType st : msi.shipTypes) {
					typesA.put(st.name());
				}
				info
					.put("costLimit", msi.costLimit)
					.put("oneShipOnly", msi.oneShipOnly)
					.put("shipTypes", typesA)
					.put("techTier", msi.techTier)
					.put("instantCommandRegeneration", msi.instantCommandRegeneration)
					.put("combatID", msi.combatID)
				;
			}
			if (sls != null) {
				info.put("initiatorID", sls.initiatorID);
			}
			coj.put("info", info);
			
			// The seed comes from the setup or the lobby; a Conquest or combat resume sends 0.
			if (msi != null) {
				coj.put("seed", msi.seed);
			} else if (sls != null) {
				coj.put("seed", sls.seed);
			} else coj.put("seed", 0);
			
			g.sendMessage(coj);
			// Wait for everyone to be here
			JSONObject resumeInfo = new JSONObject();
			// Our resume info lists the hash of each state entry by its id plus the total hash, so
			// the leader can tell which entries each player differs on.
			for (SavedStateOutPipe.HashEntry e : op.entries.values()) {
				resumeInfo.put(e.id, e.hash);
			}
			resumeInfo.put("___totalHash", myHash);
			// Send our current ID as "myID" and our previous ID as "oldID", along with our state hashes.
			g.sendMessage(Client.msg("resumeInfo")
				.put("myID", g.playerID())
				.put("oldID", myOldPlayerID)
				.put("info", resumeInfo)
			);
		}
		// Once every player's info is in, we send an infoAck once a second until all acks have
		// arrived.
		if (!allInfoAcksReceived() && allInfosReceived() && (infoAckSent + 1000 < t)) {
			infoAckSent = t;
			// Send our current ID as "myID" and our previous ID as "oldID".
			g.sendMessage(Client.msg("infoAck")
				.put("myID", g.playerID())
				.put("oldID", myOldPlayerID)
			);
		}
		
		// Collect info messages
		JSONObject msg = null;
		// Reads messages until all acks are in or the frame cutoff is reached; the condition is
		// checked between messages, so anything after that point stays queued for the sync stage.
		while (!allInfoAcksReceived() && !rejoinersShouldHaveArrived && ((msg = g.pollMessage()) != null)) {
			if (msg.getString("type").equals("welcome")) {
				// A welcome for any other channel sets inCorrectChannel false, and frames are then
				// ignored until the welcome for our joinID arrives.
				inCorrectChannel = msg.getJSONObject("info").optString("joinID", "?").equals(joinID);
				checkWeAreNotTooLate = true;
				// The setup keeps the new channel's ID so the rebuilt setup intent talks to this
				// channel.
				if (msi != null) { msi.channelID = msg.getInt("channelID"); }
				continue;
			}
			if (inCorrectChannel) {
				if (msg.getString("type").equals("frame")) {
					mostRecentFrameNumber = msg.getInt("frameNumber");
					// If the first frame after our welcome is already at the cutoff, the channel
					// has stopped waiting for rejoiners, so joining now is too late and we leave.
					if (mostRecentFrameNumber >= REJOINERS_SHOULD_HAVE_ARRIVED) {
						System.out.println("frameNumber " + mostRecentFrameNumber + " >= " + REJOINERS_SHOULD_HAVE_ARRIVED + " id " + msg.getInt("channelID"));
						rejoinersShouldHaveArrived = true;
						if (checkWeAreNotTooLate) {
							g.reportError("Too late, rejoiners should have arrived already", null, null, false, true);
							g.showError(Lang._t("cannot_rejoin_too_late"));
							g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
							return;
						}
					}
					checkWeAreNotTooLate = false;
					
					JSONArray frameMessages = msg.getJSONArray("messages");
					for (int i = 0; i < frameMessages.length(); i++) {
						JSONObject frameMsg = frameMessages.getJSONObject(i);
						String frameMsgType = frameMsg.getString("type");
						if (frameMsgType.equals("resumeInfo")) {
							// While the old-to-new ID mapping is pending, register the ResumeInfo by the sender's old ID ("oldID"),
							// otherwise by the sender's current ID ("myID").
							resumeInfos.put(frameMsg.getInt((oldToNewID == null) ? "myID" : "oldID"), frameMsg.getJSONObject("info"));
							// Always register the oldToNewID binding
							oldToNewID.put(frameMsg.getInt("oldID"), frameMsg.getInt("myID"));
						} else if (frameMsgType.equals("infoAck")) {
							// While the old-to-new ID mapping is pending, register the InfoAck by the sender's old ID ("oldID"),
							// otherwise by the sender's current ID ("myID").
							infoAckReceived.add(frameMsg.getInt((oldToNewID == null) ? "myID" : "oldID"));
						} else if (frameMsgType.equals("goAway")) {
							// A goAway naming our current ID means the channel has turned us away,
							// so we leave to the main menu.
							if (frameMsg.getInt("id") == g.playerID()) {
								g.reportError("Too late, go away", null, null, false, true);
								g.showError(Lang._t("cannot_rejoin_too_late"));
								g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
								return;
							}
						} else if (frameMsgType.equals("ping")) {
						} else if (frameMsgType.equals("syncChunk") || frameMsgType.equals("syncReady")) {
							// Sync traffic while we are still collecting infos means the others
							// have moved past the exchange without us.
							g.reportError("Got " + frameMsgType + " when looking for resume infos, exiting.", null, null, false, true);
							g.showError(Lang._t("cannot_rejoin_too_late"));
							g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
							return;
						} else {
							g.reportError("Unknown frame message during resume info exchange: " + frameMsg, null, null, false, true);
							System.out.println("Unknown frame message during resume info exchange: " + frameMsg);
						}
					}
				}
			} else {
				// OK, we're in the wrong channel still
				if (msg.getString("type").equals("ack")) {
					// Ignore
				} else if (inCorrectChannel) {
					g.reportError("Unknown frame message during resume info exchange: " + msg, null, null, false, true);
					System.out.println("Unknown message during resume info exchange: " + msg);
				}
			}
		}
		
		// Do nothing if we don't have everyone's info
		if (!allInfoAcksReceived() && !rejoinersShouldHaveArrived) {
			// The join timer only runs while the welcome for our channel is missing; once inside,
			// waiting for others is bounded by the frame cutoff instead.
			if (!inCorrectChannel) {
				waitingForJoinChannelT += ms;
				if (waitingForJoinChannelT >= WAIT_TIME) {
					g.reportError("Server timed out", null, null, false, true);
					g.showError(Lang._t("cannot_rejoin_server_timed_out"));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
				}
			}
			return; 
		}
		
		// Switch our players over to that of the new channel
		if (oldToNewID != null) {
			// Remap: every player map is rebuilt keyed by new IDs, and the player objects' id
			// fields are rewritten in place. Players with no entry in oldToNewID, meaning no
			// resumeInfo arrived from them, are left out of the rebuilt maps.
			TreeMap<Integer, JSONObject> resumeInfos2 = new TreeMap<Integer, JSONObject>();
			TreeSet<Integer> infoAckReceived2 = new TreeSet<Integer>();
			HashMap<Integer, StrategicPlayerInfo> channelPlayers2 = new HashMap<Integer, StrategicPlayerInfo>();
			HashMap<Integer, CampaignWorld.Speed> worldSpeedVoters2 = new HashMap<Integer, CampaignWorld.Speed>();
			HashMap<Integer, PlayerInfo> idToPlayer2 = new HashMap<Integer, PlayerInfo>();
			HashMap<Integer, CombatSpeed> combatSpeedVoters2 = new HashMap<Integer, CombatSpeed>();
			HashMap<Integer, StrategicPlayerInfo> hosterChannelPlayers2 = new HashMap<Integer, StrategicPlayerInfo>();
			
			System.out.println("infoAckReceived size " + infoAckReceived.size());
			
			// Example: a binding 4 -> 11 moves resumeInfos[4] to key 11, turns an ack from 4 into
			// an ack from 11, and sets the matching player object's id to 11 before storing it
			// under 11.
			for (int oldID : oldToNewID.keySet()) {
				// Rewrite ID in resumeInfos
				if (resumeInfos.containsKey(oldID)) {
					resumeInfos2.put(oldToNewID.get(oldID), resumeInfos.get(oldID));
					System.out.println("ResumeInfo ID " + oldID + " -> " + oldToNewID.get(oldID));
				} else {
					System.out.println("Missing ID " + oldID + " from resumeInfos");
				}
				
				// Rewrite ID in infoAckReceived
				if (infoAckReceived.contains(oldID)) {
					infoAckReceived2.add(oldToNewID.get(oldID));
					System.out.println("InfoAckReceived ID " + oldID + " -> " + oldToNewID.get(oldID));
				} else {
					System.out.println("Missing ID " + oldID + " from infoAckReceived");
				}
				
				if (oldWorld != null) {
					// Rewrite ID in channelPlayers
					if (oldWorld.channelPlayers.containsKey(oldID)) {
						StrategicPlayerInfo spi = oldWorld.channelPlayers.get(oldID);
						spi.id = oldToNewID.get(oldID);
						channelPlayers2.put(oldToNewID.get(oldID), spi);
						System.out.println("ChannelPlayers ID " + oldID + " -> " + oldToNewID.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from channelPlayers");
					}
					
					// Rewrite ID in speedVoters
					if (oldWorld.speedVoters.containsKey(oldID)) {
						worldSpeedVoters2.put(oldToNewID.get(oldID), oldWorld.speedVoters.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from speedVoters");
					}
				} else if (oldCombat != null) {
					// Rewrite ID in idToPlayer
					if (oldCombat.idToPlayer.containsKey(oldID)) {
						PlayerInfo pi = oldCombat.idToPlayer.get(oldID);
						pi.id = oldToNewID.get(oldID);
						idToPlayer2.put(oldToNewID.get(oldID), pi);
						System.out.println("IdToPlayer ID " + oldID + " -> " + oldToNewID.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from idToPlayer");
					}
					
					// Rewrite ID in combatSpeedVoters
					if (oldCombat.speedVoters.containsKey(oldID)) {
						combatSpeedVoters2.put(oldToNewID.get(oldID), oldCombat.speedVoters.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from combatSpeedVoters");
					}
				} else if (msi != null) {
					if (msi.channelPlayers.containsKey(oldID)) {
						PlayerInfo pi = msi.channelPlayers.get(oldID);
						pi.id = oldToNewID.get(oldID);
						idToPlayer2.put(oldToNewID.get(oldID), pi);
						System.out.println("combat setup channelPlayers ID " + oldID + " -> " + oldToNewID.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from combat setup channelPlayers");
					}
				} else if (sls != null) {
					if (sls.channelPlayers.containsKey(oldID)) {
						StrategicPlayerInfo spi = sls.channelPlayers.get(oldID);
						spi.id = oldToNewID.get(oldID);
						// Lobby players come out of the remap marked not ready.
						spi.ready = false;
						channelPlayers2.put(oldToNewID.get(oldID), spi);
						System.out.println("ChannelPlayers ID " + oldID + " -> " + oldToNewID.get(oldID));
					} else {
						System.out.println("Missing ID " + oldID + " from strategic setup channelPlayers");
					}
					if (sls.hoster != null) {
						if (sls.hoster.channelPlayers.containsKey(oldID)) {
							StrategicPlayerInfo spi = sls.hoster.channelPlayers.get(oldID);
							spi.id = oldToNewID.get(oldID);
							hosterChannelPlayers2.put(oldToNewID.get(oldID), spi);
							System.out.println("Hoster ChannelPlayers ID " + oldID + " -> " + oldToNewID.get(oldID));
						} else {
							System.out.println("Missing ID " + oldID + " from strategic setup hoster channelPlayers");
						}
					}
				}
			}
			
			resumeInfos = resumeInfos2;
			infoAckReceived = infoAckReceived2;
			
			// The old maps are saved before being replaced, which undoIDMapping relies on if a
			// reconnect follows.
			if (oldWorld != null) {
				oldWorldOriginalChannelPlayers = oldWorld.channelPlayers;
				oldWorldOriginalSpeedVoters = oldWorld.speedVoters;
				oldWorld.channelPlayers = channelPlayers2;
				oldWorld.speedVoters = worldSpeedVoters2;
			} else if (oldCombat != null) {
				oldCombatOriginalIDToPlayer = oldCombat.idToPlayer;
				oldCombatOriginalSpeedVoters = oldCombat.speedVoters;
				oldCombat.idToPlayer = idToPlayer2;
				oldCombat.speedVoters = combatSpeedVoters2;
			} else if (msi != null) {
				msiOldChannelPlayers = msi.channelPlayers;
				msiOldChat = msi.chat;
				msi.channelPlayers = idToPlayer2;
				// Chat is rebuilt so each message whose player object was kept in the new map
				// becomes a fresh ChatMsg with the same player, text and time; messages from
				// dropped players are copied unchanged.
				msi.chat = new ArrayList<ChatMsg>();
				for (ChatMsg cm : msiOldChat) {
					if (idToPlayer2.get(cm.pi.id) == cm.pi) {
						msi.chat.add(new ChatMsg(cm.pi, cm.msg, cm.timestamp));
					} else {
						msi.chat.add(cm);
					}
				}
			} else if (sls != null) {
				slsOldChannelPlayers = sls.channelPlayers;
				slsOldInitiatorID = sls.initiatorID;
				sls.channelPlayers = channelPlayers2;
				// The lobby cannot go on without its initiator, because the initiator's new ID is
				// needed both for leadership and for the update sent to the server.
				if (!oldToNewID.containsKey(sls.initiatorID)) {
					g.reportError("Host missing", null, null, false, true);
					g.showError(Lang._t("cannot_rejoin_host_missing"));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
					return;
				}
				sls.initiatorID = oldToNewID.get(sls.initiatorID);
				if (sls.hoster != null) {
					slsOldHosterChannelPlayers = sls.hoster.channelPlayers;
					sls.hoster.channelPlayers = hosterChannelPlayers2;
				}
				// Tells the server the initiator's new ID.
				g.sendMessage(Client.msg("updateChannelInitiatorID").put("id", sls.initiatorID));
			}
			// Marks the remap as done; from here isSyncLeader compares with current IDs,
			// undoIDMapping is allowed to restore, and later infos and acks are keyed by myID.
			oldToNewID = null;
		}
		
		// A resume with no players left, or a combat with fewer than two, is abandoned.
		if (playerIDs().isEmpty() || (oldCombat != null && playerIDs().size() < 2)) {
			g.reportError("Too few players", null, null, false, true);
			g.showError(Lang._t("cannot_rejoin_too_few_players"));
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			return;
		}
			
		// If we are the sync leader, send our state
		if (isSyncLeader()) {
			// The leader works over successive calls in three steps: build the chunks, send them
			// one by one, then rebuild its own state and wait for everyone's syncReady.
			if (syncChunks == null) {
				// collect and compress stuff
				JSONObject syncPackage = new JSONObject();
				for (SavedStateOutPipe.HashEntry e : op.entries.values()) {
					for (Map.Entry<Integer, JSONObject> resumeInfo : resumeInfos.entrySet()) {
						// An entry goes into the package if any player reported a different hash
						// for it or none at all, since optInt then gives -1; entries all players
						// agree on are not sent.
						if (resumeInfo.getValue().optInt(e.id, -1) != e.hash) {
							syncPackage.put(e.id, e.o);
							System.out.println("Desynced " + e.id);
							break;
						}
					}
				}
				String syncString = Compression.compressToString(syncPackage.toString());
				syncChunks = new ArrayList<String>();
				// Splits the compressed string into 2048-character chunks; a 5000-character string
				// gives chunks of 2048, 2048 and 904 characters.
				for (int n = 0; n < syncString.length(); n += 2048) {
					syncChunks.add(syncString.substring(n, StrictMath.min(n + 2048, syncString.length())));
				}
				numSyncChunks = syncChunks.size();
			} else {
				// Incoming messages are drained while sending so the queue does not grow; only
				// goAway for us and unknown messages are acted on, though frames past the cutoff
				// also update membership.
				if (syncChunksSent < syncChunks.size()) {
					while ((msg = g.pollMessage()) != null) {
						if (msg.getString("type").equals("frame")) {
							mostRecentFrameNumber = msg.getInt("frameNumber");
							if (msg.getInt("frameNumber") >= REJOINERS_SHOULD_HAVE_ARRIVED) {
								rejoinersShouldHaveArrived = true;
							}
							if (rejoinersShouldHaveArrived) { membershipUpdate(msg); }
							JSONArray frameMessages = msg.getJSONArray("messages");
							for (int i = 0; i < frameMessages.length(); i++) {
								JSONObject frameMsg = frameMessages.getJSONObject(i);
								String frameMsgType = frameMsg.getString("type");
								if (frameMsgType.equals("syncChunk")) {
									// Ignore
								} else if (frameMsgType.equals("goAway")) {
									if (frameMsg.getInt("id") == g.playerID()) {
										g.reportError("Too late", null, null, false, true);
										g.showError(Lang._t("cannot_rejoin_too_late"));
										g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
										return;
									}
								} else if (frameMsgType.equals("ping")) {
								} else if (frameMsgType.equals("resumeInfo")) {
								} else if (frameMsgType.equals("infoAck")) {
								} else if (frameMsgType.equals("addPlayer")) {
								} else if (frameMsgType.equals("removePlayer")) {
								} else {
									g.reportError("Unknown frame message during resume sync chunk send: " + frameMsg, null, null, false, true);
									System.out.println("Unknown frame message during resume sync chunk send: " + frameMsg);
								}
							}
						} else if (msg.getString("type").equals("welcome")) {
							// Ignore
						} else if (msg.getString("type").equals("ack")) {
							// Ignore
						} else {
							g.reportError("Unknown message during resume sync chunk send: " + msg, null, null, false, true);
							System.out.println("Unknown message during resume sync chunk send: " + msg);
						}
					}
					// At most one chunk goes out per call, and only while fewer than 8 messages
					// wait in the outgoing queue.
					if (g.outQueueSize() < 8) {
						g.sendMessage(Client.msg("syncChunk")
							.put("index", syncChunksSent)
							.put("total", numSyncChunks)
							.put("data", syncChunks.get(syncChunksSent))
						);
						syncChunksSent++;
					}
				} else {
					// All sent
					if (newWorld == null && newCombat == null && !readyForNewScreen) {
						// The leader rebuilds from its own entries without a patch, since its
						// state is the one being sent.
						if (oldWorld != null) {
							JSONObject gameData = new JSONObject();
							for (SavedStateOutPipe.HashEntry e : op.entries.values()) {
								gameData.put(e.id, e.o);
							}
							JSONObjectInPipe ip = new JSONObjectInPipe(gameData);
							try {
								WorldMap wm = new WorldMap(ip.read("map"), g, ip);
								newWorld = new CampaignWorld(wm, (oldWorld.player != null) ? wm.getEmpire(oldWorld.player.id) : null, g);
								// The noCombat marker skips creating a CombatInfo; a failure there
								// is only logged, leaving the world without combat info, while a
								// failure reading the map abandons the resume.
								if (!gameData.getJSONObject("combatInfo").optBoolean("noCombat", false)) {
									try {
										newWorld.combatInfo = new CombatInfo(gameData.getJSONObject("combatInfo"), g, wm);
									} catch (IOException e) {
										System.out.println("combatInfo: " + e);
									}
								}
							} catch (IOException e) {
								g.reportError("Cannot recreate game", e, null, false, true);
								g.showError(Lang._t("cannot_recreate_game"));
								g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
								return;
							}
						} else if (oldCombat != null) {
							newCombat = new Combat(g, op.entries.get("combat").o);
							newCombat.recording.expectDivergence = true;
							newCombat.initWheelsLegsTentaclesAndBarrels();
						} else if (msi != null || sls != null) {
							// Setups and lobbies have no game state to rebuild; the flag alone
							// moves the phase on.
							readyForNewScreen = true;
						}
						// syncReady is sent once, on the call that rebuilds; because the state is
						// then non-null, later calls go to waitForAllReady.
						g.sendMessage(Client.msg("syncReady").put("myID", g.playerID()));
					} else {
						waitForAllReady(ms);
					}
				}
			}
		} else {
			// Reconstruct state and send sync ready message
			if (syncChunks != null && syncChunks.size() >= numSyncChunks) {
				// A follower rebuilds once as many chunks as the announced total have arrived,
				// joining them in arrival order.
				if (newWorld == null && newCombat == null && !readyForNewScreen) {
					StringBuilder sb = new StringBuilder(syncChunks.size() * 2048);
					for (String chunk : syncChunks) { sb.append(chunk); }
					String decompressed = Compression.decompressFromString(sb.toString()); sb = null;
					// The patch holds only the entries that differed; they are laid over our own
					// entries in sorted key order before the world is read back.
					JSONObject patch = new JSONObject(decompressed); decompressed = null;
					if (oldWorld != null) {
						JSONObject gameData = new JSONObject();
						for (SavedStateOutPipe.HashEntry e : op.entries.values()) {
							gameData.put(e.id, e.o);
						}
						ArrayList<String> keys = new ArrayList<String>();
						for (Object o : patch.keySet()) { keys.add((String) o); }
						Collections.sort(keys);
						for (String k : keys) {
							gameData.put(k, patch.getJSONObject(k));
						}
						JSONObjectInPipe ip = new JSONObjectInPipe(gameData);
						try {
							WorldMap wm = new WorldMap(ip.read("map"), g, ip);
							newWorld = new CampaignWorld(wm, (oldWorld.player != null) ? wm.getEmpire(oldWorld.player.id) : null, g);
							if (!gameData.getJSONObject("combatInfo").optBoolean("noCombat", false)) {
								try {
									newWorld.combatInfo = new CombatInfo(gameData.getJSONObject("combatInfo"), g, wm);
								} catch (IOException e) {
									System.out.println("combatInfo: " + e);
								}
							}
						} catch (IOException e) {
							g.reportError("Cannot recreate game", e, null, false, true);
							g.showError(Lang._t("cannot_recreate_game"));
							g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
							g.disconnectClient();
							return;
						}
					} else if (oldCombat != null) {
						// Uses the leader's combat if it was sent, otherwise our own, whose hash
						// matched the others.
						newCombat = new Combat(g, patch.has("combat") ? patch.getJSONObject("combat") : op.entries.get("combat").o);
						newCombat.recording.expectDivergence = true;
						newCombat.initWheelsLegsTentaclesAndBarrels();
					} else if (msi != null || sls != null) {
						readyForNewScreen = true;
					}
					g.sendMessage(Client.msg("syncReady").put("myID", g.playerID()));
				} else {
					waitForAllReady(ms);
				}
			} else {
				// Until all chunks arrive, frames are read for chunks and early syncReady
				// messages; each chunk resets the sync timer, so WAIT_TIME bounds the gap between
				// chunks rather than the whole transfer.
				while ((msg = g.pollMessage()) != null) {
					if (msg.getString("type").equals("frame")) {
						mostRecentFrameNumber = msg.getInt("frameNumber");
						if (msg.getInt("frameNumber") >= REJOINERS_SHOULD_HAVE_ARRIVED) {
							rejoinersShouldHaveArrived = true;
						}
						if (rejoinersShouldHaveArrived) { membershipUpdate(msg); }
						
						JSONArray frameMessages = msg.getJSONArray("messages");
						for (int i = 0; i < frameMessages.length(); i++) {
							JSONObject frameMsg = frameMessages.getJSONObject(i);
							String frameMsgType = frameMsg.getString("type");
							if (frameMsgType.equals("syncChunk")) {
								waitingForSyncChunksT = 0;
								// Every chunk carries the total, so numSyncChunks is known from
								// the first chunk on.
								numSyncChunks = frameMsg.getInt("total");
								if (syncChunks == null) {
									syncChunks = new ArrayList<String>();
								}
								syncChunks.add(frameMsg.getString("data"));
							} else if (frameMsgType.equals("syncReady")) {
								// syncReady may arrive before we finish rebuilding; recording it
								// here lets waitForAllReady count it.
								readyReceived.add(frameMsg.getInt("myID"));
							} else if (frameMsgType.equals("goAway")) {
								if (frameMsg.getInt("id") == g.playerID()) {
									g.reportError("Cannot rejoin, too late", null, null, false, true);
									g.showError(Lang._t("cannot_rejoin_too_late"));
									g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
									return;
								}
							} else if (frameMsgType.equals("ping")) {
							} else if (frameMsgType.equals("resumeInfo")) {
							} else if (frameMsgType.equals("infoAck")) {
							} else if (frameMsgType.equals("addPlayer")) {
							} else if (frameMsgType.equals("removePlayer")) {
							} else {
								g.reportError("Unknown frame message during resume sync chunk receive: " + frameMsg, null, null, false, true);
							}
						}
					} else if (msg.getString("type").equals("welcome")) {
						// Ignore
					} else if (msg.getString("type").equals("ack")) {
						// Ignore
					} else {
						g.reportError("Unknown message during resume sync chunk receive: " + msg, null, null, false, true);
					}
				}
				waitingForSyncChunksT += ms;
				if (waitingForSyncChunksT >= WAIT_TIME) {
					g.reportError("Cannot rejoin, server timed out", null, null, false, true);
					g.showError(Lang._t("cannot_rejoin_server_timed_out"));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
				}
			}
		}
	}
	
	/**
	 * Collects syncReady from every current player, then reveals the channel and swaps in the
	 * rebuilt screen. It is called each frame after our own syncReady was sent and does nothing
	 * more while any player is missing.
	 */
	private strictfp void waitForAllReady(int ms) {
		// OK, got everything out
		waitingForOtherPlayersT += ms;
		JSONObject msg = null;
		// Polling stops as soon as everyone is ready, so later messages stay queued.
		while (!readyReceived.containsAll(playerIDs()) && ((msg = g.pollMessage()) != null)) {
			if (msg.getString("type").equals("frame")) {
				mostRecentFrameNumber = msg.getInt("frameNumber");
				if (msg.getInt("frameNumber") >= REJOINERS_SHOULD_HAVE_ARRIVED) {
					rejoinersShouldHaveArrived = true;
				}
				// After the cutoff, membership updates can remove players who never arrived, which
				// lets the readiness check complete without them.
				if (rejoinersShouldHaveArrived) { membershipUpdate(msg); }
				JSONArray frameMessages = msg.getJSONArray("messages");
				for (int i = 0; i < frameMessages.length(); i++) {
					JSONObject frameMsg = frameMessages.getJSONObject(i);
					if (frameMsg.getString("type").equals("syncReady")) {
						readyReceived.add(frameMsg.getInt("myID"));
					} else if (frameMsg.getString("type").equals("goAway")) {
						if (frameMsg.getInt("id") == g.playerID()) {
							g.showError(Lang._t("cannot_rejoin_too_late"));
							g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
							return;
						}
					} else if (frameMsg.getString("type").equals("ping")) {
					} else if (frameMsg.getString("type").equals("syncChunk")) {
					} else if (frameMsg.getString("type").equals("resumeInfo")) {
					} else if (frameMsg.getString("type").equals("infoAck")) {
					} else {
						g.reportError("Unknown frame message during sync ready wait: " + frameMsg, null, null, false, true);
					}
				}
			} else if (msg.getString("type").equals("welcome")) {
				// Ignore
			} else if (msg.getString("type").equals("ack")) {
				// Ignore
			} else {
				g.reportError("Unknown message during resume during sync ready wait: " + msg, null, null, false, true);
			}
		}
		
		if (readyReceived.containsAll(playerIDs())) {
			// revealChannel is sent before any of the new screens is built.
			g.sendMessage(Client.msg("revealChannel"));
			
			if (oldWorld != null) {
				newWorld.channelPlayers = oldWorld.channelPlayers;
				newWorld.chatMessages = oldWorld.chatMessages;
				// Player control is recomputed: every empire is cleared first, then set again for
				// each channel player's empire.
				for (Empire e : newWorld.map.empires) {
					e.playerControlled = false;
				}
				// Each channel player's empire reference is replaced by the empire with the same
				// ID in the new map; if none is found, it stays null.
				for (StrategicPlayerInfo spi : newWorld.channelPlayers.values()) {
					System.out.println("channelPlayer " + spi.id);
					if (spi.empire != null) {
						spi.empire = newWorld.map.getEmpire(spi.empire.id);
						if (spi.empire != null) {
							spi.empire.playerControlled = true;
						}
					}
				}
				// Network links come from the live client, preferring the LAN client, while the
				// server handle, speed votes and speed carry over from the old world.
				newWorld.mpClient = (g.lanClient == null) ? g.client : g.lanClient;
				newWorld.mpServer = oldWorld.mpServer;
				newWorld.speedVoters = oldWorld.speedVoters;
				newWorld.speed = oldWorld.speed;
				newWorld.updateSpeedVote();
				
				// Now we attempt to recreate the old state: the strategic screen
				StrategicScreen ss2 = new StrategicScreen(g, newWorld);
				g.s = ss2;
				ss2.returnTo = ss.returnTo;
				
				// Before we attach the Conquest info, rebuild the combat information
				if (newWorld.combatInfo != null) {
					// Each ship in the rebuilt combat is put into the map in place of the ship
					// with the same ID and has its version raised.
					newWorld.combatInfo.combat.campaignWorld = newWorld;
					for (Combat.Side s : newWorld.combatInfo.combat.sides) {
						for (Airship ship : s.getAllShips()) {
							newWorld.map.replaceShipByID(ship);
							ship.version++;
						}
					}
					// The defending location takes its terrain from the combat's land formations:
					// the first becomes the ground and the rest become floaters.
					if (newWorld.combatInfo.defendingLoc != null) {
						newWorld.combatInfo.defendingLoc.ground = newWorld.combatInfo.combat.landFormations.get(0);
						newWorld.combatInfo.defendingLoc.floaters.clear();
						newWorld.combatInfo.defendingLoc.floaters.addAll(newWorld.combatInfo.combat.landFormations.subList(1, newWorld.combatInfo.combat.landFormations.size()));
						newWorld.combatInfo.defendingLoc.landscapeVersion++;
					}
					// Recreate combat intent
					MultiplayerCampaignCombatIntent newCombatIntent = new MultiplayerCampaignCombatIntent(ss2, newWorld.combatInfo,
						(newWorld.combatInfo.attacker(newWorld.map) != newWorld.player && newWorld.combatInfo.defender(newWorld.map) != newWorld.player)
					);
					// The intent's third argument is true when our player is neither the attacker
					// nor the defender.
					newWorld.multiplayerCampaignCombatIntent = newCombatIntent;
					// Re-create combat screen
					UniScreen us2 = new UniScreen(g, newCombatIntent);
					ss2.combatUniScreen = us2;
					us2.combat = newWorld.combatInfo.combat;
					us2.cw = newWorld;
					// Recreate side... but only if it's for us
					if (newWorld.combatInfo.attacker(newWorld.map) == newWorld.player) {
						// mySide is side 0 for the attacker and side 1 for the defender; a player
						// on neither side gets none here.
						us2.mySide = us2.combat.sides.get(0);
					}
					if (newWorld.combatInfo.defender(newWorld.map) == newWorld.player) {
						us2.mySide = us2.combat.sides.get(1);
					}
					// Attach speed voters
					HashMap<Integer, CombatSpeed> speedVoters = new HashMap<Integer, CombatSpeed>();
					for (StrategicPlayerInfo spi : newWorld.channelPlayers.values()) {
						if (spi.empire == newWorld.combatInfo.attacker(newWorld.map) || spi.empire == newWorld.combatInfo.defender(newWorld.map)) {
							speedVoters.put(spi.id, CombatSpeed.NORMAL);
						}
					}
					if (speedVoters.size() > 1) {
						newWorld.combatInfo.combat.speedVoters = speedVoters;
					}
					// Transfer information if fleets are the same
					if (oldWorld.combatInfo != null && ss.combatUniScreen != null
							&& sameFleetOwner(oldWorld.combatInfo.attacker(oldWorld.map), newWorld.combatInfo.attacker(newWorld.map))
							&& sameFleetOwner(oldWorld.combatInfo.defender(oldWorld.map), newWorld.combatInfo.defender(newWorld.map))
							&& sameMapLoc(oldWorld.combatInfo.defendingLoc, newWorld.combatInfo.defendingLoc)
					) {
						// With the same attacker, defender and location as before, effects, view,
						// side, selection, selection groups and the current tool carry over; ships
						// are matched by networkID and sides by index.
						UniScreen oldCombatUS = ss.combatUniScreen;
						Combat newConquestCombat = newWorld.combatInfo.combat;
						Combat oldConquestCombat = oldWorld.combatInfo.combat;
						newConquestCombat.particles = oldConquestCombat.particles;
						newConquestCombat.blasts = oldConquestCombat.blasts;
						newConquestCombat.fragments = oldConquestCombat.fragments;
						newConquestCombat.trails = oldConquestCombat.trails;
						us2.combat = newConquestCombat;
						us2.scrollX = oldCombatUS.scrollX;
						us2.scrollY = oldCombatUS.scrollY;
						us2.zoom = oldCombatUS.zoom;
						us2.mySide = oldCombatUS.mySide != null ? newConquestCombat.sides.get(oldConquestCombat.sides.indexOf(oldCombatUS.mySide)) : null;
						// Transfer selection
						if (oldCombatUS.selectedShip != null) {
							us2.selectedShip = newConquestCombat.getShip(oldCombatUS.selectedShip.networkID);
						} else {
							for (Airship s : oldCombatUS.selectedShips) {
								Airship s2 = newConquestCombat.getShip(s.networkID);
								if (s2 != null){
									us2.selectedShips.add(s2);
								}
							}
							// If only one ship of a multi-selection is found in the new combat, it
							// becomes the single selection.
							if (us2.selectedShips.size() == 1) {
								us2.selectedShip = us2.selectedShips.get(0);
								us2.selectedShips.clear();
							}
						}
						// Transfer selection groups
						SelectionGroupsFloat sgf = oldCombatUS.getFloat(SelectionGroupsFloat.class);
						SelectionGroupsFloat sgf2 = us2.getFloat(SelectionGroupsFloat.class);
						for (int i = 0; i < sgf.selectionGroups.size(); i++) {
							ArrayList<Airship> sg = sgf.selectionGroups.get(i);
							ArrayList<Airship> sg2 = sgf2.selectionGroups.get(i);
							for (Airship s : sg) {
								Airship s2 = newConquestCombat.getShip(s.networkID);
								if (s2 != null) {
									sg2.add(s2);
								}
							}
						}
						// Transfer tool
						if (
							(oldCombatUS.tool instanceof BoardCommandTool)
							|| (oldCombatUS.tool instanceof MoveCommandTool)
							|| (oldCombatUS.tool instanceof MoveTroopsTool)
							|| (oldCombatUS.tool instanceof TargetCommandTool)
							|| (oldCombatUS.tool instanceof DamageTool)
						) {
							// Only the command tools listed above carry over; any other tool
							// leaves the new screen's own.
							us2.tool = oldCombatUS.tool;
						}
					} else {
						System.out.println("wrong combat, cannot copy info");
						// The combat has changed, so zoom to fit the new one instead
						newCombatIntent.doZoomToFit = true;
					}
					// If the combat screen was the one on top, it takes over from the strategic
					// screen.
					if (strategicOldScreen != null && strategicOldScreen == ss.combatUniScreen) {
						g.s = us2;
					}
				}
				
				// Transfer infobox scroll position and tech screen
				ss2.techScreenScrollX = ss.techScreenScrollX;
				ss2.techScreenScrollY = ss.techScreenScrollY;
				ss2.scrollX = ss.scrollX;
				ss2.scrollY = ss.scrollY;
				ss2.zoom = ss.zoom;
				ss2.showEmpireDetails = ss.showEmpireDetails;
				ss2.empireDetailsMode = ss.empireDetailsMode;
				ss2.time = ss.time;
				// Transfer infobox, if there is anything and it is for our player
				if (ss.menuCity != null && newWorld.player != null
					&& (
						newWorld.player.getSpyFor(newWorld.map.getCity(ss.menuCity.id)) != null
						|| newWorld.player.cities.contains(newWorld.map.getCity(ss.menuCity.id))
					)
				) {
					// The city panel stays open only if our player owns the city or has a spy in
					// it.
					ss2.menuCity = newWorld.map.getCity(ss.menuCity.id);
				}
				// The fleet selection is kept only for a fleet our player owns, filtered to ships
				// that still belong to it in the new map.
				if (
					ss.selectedFleet != null
					&& ss.getFleetSelection() != null
					&& newWorld.player != null
					&& newWorld.player.getFleets().contains(newWorld.map.getFleet(ss.selectedFleet.id))
				) {
					ss2.selectedFleet = newWorld.map.getFleet(ss.selectedFleet.id);
					ArrayList<Airship> fs = new ArrayList<Airship>();
					for (Airship oldShip : ss.getFleetSelection()) {
						Airship newShip = newWorld.map.getShip(oldShip.networkID);
						if (newShip != null && ss2.selectedFleet.getAllShips().contains(newShip)) {
							fs.add(newShip);
						}
					}
					ss2.setFleetSelection(fs);
				}
				// Transfer help message
				ss2.helpMsg = ss.helpMsg;
				// Transfer backdrops
				ss2.backdrops = ss.backdrops;
				if (strategicOldScreen instanceof UniScreen) {
					UniScreen us = (UniScreen) strategicOldScreen;
					// Potential new uniscreen based on info found in the strategic screen
					UniScreen us2 = null;
					
					// View city: always make
					if (us.intent instanceof ViewCityIntent) {
						// The city view is rebuilt for any player; each rebuilt intent has first
						// set to false.
						ViewCityIntent vci2 = new ViewCityIntent(ss2);
						vci2.first = false;
						us2 = new UniScreen(g, vci2);
						us2.city = newWorld.map.getCity(us.city.id);
					}
					
					// Espionage if we are that player
					if (us.intent instanceof EspionageIntent && newWorld.player != null
						&& newWorld.player.getSpyFor(newWorld.map.getCity(us.city.id)) != null
					) {
						// Espionage and defences screens are rebuilt only when our player has a
						// spy in, or owns, that city; otherwise the strategic screen stays
						// current.
						EspionageIntent ei2 = new EspionageIntent(ss2);
						ei2.first = false;
						us2 = new UniScreen(g, ei2);
						us2.city = newWorld.map.getCity(us.city.id);
					}
					
					// Defences if we are that player
					if (us.intent instanceof DefencesIntent && newWorld.player != null
						&& newWorld.player.cities.contains(newWorld.map.getCity(us.city.id))
					) {
						DefencesIntent di2 = new DefencesIntent(ss2);
						di2.first = false;
						us2 = new UniScreen(g, di2);
						us2.city = newWorld.map.getCity(us.city.id);
					}
					
					if (us2 != null) {
						us2.cw = newWorld;
						us2.wm = newWorld.map;
						us2.scrollX = us.scrollX;
						us2.scrollY = us.scrollY;
						us2.zoom = us.zoom;
						g.s = us2;
					}
					
					// Edit ship intent for strategic screen. Make sure we transfer the return point.
					if (us.intent instanceof StrategicEditShipIntent) {
						// returnTo points at the old edit screen only for the recreate call and is
						// cleared again right after.
						ss2.returnTo = us;
						((StrategicEditShipIntent) us.intent).recreate(ss2);
						ss2.returnTo = null;
					}
				}
				
				if (strategicOldScreen instanceof TechScreen) {
					TechScreen ts2 = new TechScreen(ss2);
					ts2.zoomedOut = ((TechScreen) strategicOldScreen).zoomedOut;
					g.s = ts2;
				}
				
				System.out.println("Post resume speed is " + ss2.w.speed);
				
				g.reportDebug("Resuming Conquest successful\n" + dumpInfo());
			} else if (oldCombat != null) {
				// Side maps are rebuilt by index: each old side maps to the new side at the same
				// position, with the same player on both.
				newCombat.idToPlayer = oldCombat.idToPlayer;
				for (Combat.Side s : oldCombat.sideToPlayer.keySet()) {
					newCombat.sideToPlayer.put(newCombat.sides.get(oldCombat.sides.indexOf(s)), oldCombat.sideToPlayer.get(s));
					newCombat.playerToSide.put(oldCombat.sideToPlayer.get(s), newCombat.sides.get(oldCombat.sides.indexOf(s)));
				}
				newCombat.speedVoters = oldCombat.speedVoters;
				newCombat.mpClient = (g.lanClient == null) ? g.client : g.lanClient;
				newCombat.mpServer = oldCombat.mpServer;
				newCombat.speed = oldCombat.speed;
				newCombat.speedVoters = oldCombat.speedVoters;
				newCombat.particles = oldCombat.particles;
				newCombat.blasts = oldCombat.blasts;
				newCombat.fragments = oldCombat.fragments;
				newCombat.trails = oldCombat.trails;
				newCombat.chatMessages = oldCombat.chatMessages;
				
				// The new UniScreen gets view, side, selection, groups and tool the same way as
				// the Conquest combat transfer above.
				MultiplayerCombatIntent newMCI = new MultiplayerCombatIntent(mci.returnToMetaLobbyScreen);
				UniScreen us2 = new UniScreen(g, newMCI);
				us2.combat = newCombat;
				us2.scrollX = us.scrollX;
				us2.scrollY = us.scrollY;
				us2.zoom = us.zoom;
				us2.mySide = us.mySide != null ? newCombat.sides.get(oldCombat.sides.indexOf(us.mySide)) : null;
				
				// Transfer selection
				if (us.selectedShip != null) {
					us2.selectedShip = newCombat.getShip(us.selectedShip.networkID);
				} else {
					for (Airship s : us.selectedShips) {
						Airship s2 = newCombat.getShip(s.networkID);
						if (s2 != null) {
							us2.selectedShips.add(s2);
						}
					}
					if (us2.selectedShips.size() == 1) {
						us2.selectedShip = us2.selectedShips.get(0);
						us2.selectedShips.clear();
					}
				}
				
				// Transfer selection groups
				SelectionGroupsFloat sgf = us.getFloat(SelectionGroupsFloat.class);
				SelectionGroupsFloat sgf2 = us2.getFloat(SelectionGroupsFloat.class);
				for (int i = 0; i < sgf.selectionGroups.size(); i++) {
					ArrayList<Airship> sg = sgf.selectionGroups.get(i);
					ArrayList<Airship> sg2 = sgf2.selectionGroups.get(i);
					for (Airship s : sg) {
						Airship s2 = newCombat.getShip(s.networkID);
						if (s2 != null) {
							sg2.add(s2);
						}
					}
				}
				
				// Transfer tool
				if (
					(us.tool instanceof BoardCommandTool)
					|| (us.tool instanceof MoveCommandTool)
					|| (us.tool instanceof MoveTroopsTool)
					|| (us.tool instanceof TargetCommandTool)
					|| (us.tool instanceof DamageTool)
				) {
					us2.tool = us.tool;
				}
				
				us.g.s = us2;
				
				g.reportDebug("Resuming Combat successful\n" + dumpInfo());
			} else if (msi != null) {
				// The setup is recreated with the same rules and combatID, marked as welcomed, and
				// given the remapped players and chat; mod chunk sending starts again.
				MultiplayerSetupIntent msi2 = new MultiplayerSetupIntent(msi.flipped, g, null, msi.costLimit, msi.oneShipOnly, msi.shipTypes, msi.techTier, msi.instantCommandRegeneration, msi.fromMetaLobby, msi.combatID);
				msi2.welcomeReceived = true;
				msi2.readySent = msi.readySent;
				msi2.seed = msi.seed;
				msi2.channelPlayers = msi.channelPlayers;
				msi2.channelID = msi.channelID;
				msi2.chat = msi.chat;
				msi2.channelName = msi.channelName;
				msi2.modInfos = msi.modInfos;
				msi2.resetAllModChunksSent();
				UniScreen us2 = new UniScreen(g, msi2);
				us2.scrollX = us.scrollX;
				us2.scrollY = us.scrollY;
				us2.zoom = us.zoom;
				us2.setupFleet = us.setupFleet;
				// Ground is generated only if the old setup had one, and mods are then treated as
				// loaded.
				if (us.setupGround != null) {
					msi2.genGround(us2);
					msi2.modsLoaded = true;
				}
				us.g.s = us2;
				
				g.reportDebug("Resuming MultiplayerSetupIntent successful\n" + dumpInfo());
			} else if (sls != null) {
				try {
					// The lobby screen is rebuilt from its data and settings; any exception while
					// doing so sends the player back to the main menu.
					StrategicLobbyScreen sls2 = new StrategicLobbyScreen(g, (g.lanClient != null) ? g.lanClient : g.client, null, sls.loadGameData);
					sls2.armsJSON = sls.armsJSON;
					sls2.empireNameField.setText(sls.empireNameField.getText());
					sls2.chat = sls.chat;
					sls2.worldID = sls.worldID;
					sls2.initiatorID = sls.initiatorID;
					sls2.isResumeFromLoaded = sls.isResumeFromLoaded;
					sls2.seed = sls.seed;
					sls2.welcomeReceived = true;
					sls2.lang = sls.lang;
					sls2.hoster = sls.hoster;
					sls2.showSettingsTab = sls.showSettingsTab;
					sls2.chatScrollBar.offset = sls.chatScrollBar.offset;
					sls2.playerScrollBar.offset = sls.playerScrollBar.offset;
					sls2.empiresScrollBar.offset = sls.empiresScrollBar.offset;
					sls2.gameName = sls.gameName;
					sls2.modInfos = sls.modInfos;
					// The hoster restarts sending game data and mods from the first chunk, so the
					// new channel receives them all.
					if (sls2.hoster != null) {
						sls2.hoster.gameDataChunksSent = 0;
						sls2.hoster.doSendUpdate();
						sls2.hoster.resetAllModChunksSent();
					}
					
					sls.g.s = sls2;
					
					g.reportDebug("Resuming StrategicLobbyScreen successful\n" + dumpInfo());
				} catch (Exception e) {
					g.reportError("Cannot rejoin game: game data load error.", e, null, false, true);
					g.showError(Lang._t("cannot_recreate_game"));
					g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
					return;
				}
			}
		}
	}

	/**
	 * Compares two owners by ID; a is tested only for Empire, and any other a is cast to
	 * MonsterNest.
	 */
	private static strictfp boolean sameFleetOwner(FleetOwner a, FleetOwner b) {
		if (a instanceof Empire) {
			return b instanceof Empire && (((Empire) a).id == ((Empire) b).id);
		} else {
			return b instanceof MonsterNest && (((MonsterNest) a).id == ((MonsterNest) b).id);
		}
	}
	
	/**
	 * Two absent locations match; otherwise both must exist and have equal IDs.
	 */
	private strictfp boolean sameMapLoc(MapLocation a, MapLocation b) {
		return (a == null && b == null) || (a != null && b != null && a.id == b.id);
	}
	
	/**
	 * Progress stages in the order input advances them; each done test reads the screen's fields,
	 * and desc adds a countdown only for the stage in progress. Callers evaluate done only after
	 * all earlier stages are done, and the guarded desc checks rely on that too.
	 */
	public static enum InfoPhase {
		CONNECTING {
			boolean done(ResumeScreen s) { return s.g.isConnected(); }
			
			strictfp String desc(ResumeScreen s) {
				if (done(s)) {
					return super.desc(s);
				} else {
					// Example: after 15000 ms of waiting, (60000 - 15000) / 1000 shows 45s;
					// Math.max keeps the value from going below 0.
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForConnectingT) / 1000));
					return super.desc(s) + " (" + timeLeft + "s)";
				}
			}
		},
		/**
		 * Done once assignID arrives; the countdown appears only after connecting.
		 */
		LOGGING_IN {
			boolean done(ResumeScreen s) { return !s.waitForIDAssign; }
			
			strictfp String desc(ResumeScreen s) {
				if (!CONNECTING.done(s) || done(s)) {
					return super.desc(s);
				} else {
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForLoginT) / 1000));
					return super.desc(s) + " (" + timeLeft + "s)";
				}
			}
		},
		/**
		 * Done once a welcome matched our joinID.
		 */
		JOINING_CHANNEL {
			boolean done(ResumeScreen s) { return s.inCorrectChannel; }
			
			strictfp String desc(ResumeScreen s) {
				if (!LOGGING_IN.done(s) || done(s)) {
					return super.desc(s);
				} else {
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForJoinChannelT) / 1000));
					return super.desc(s) + " (" + timeLeft + "s)";
				}
			}
		},
		/**
		 * Done once the first resume info was sent, since resumeInfoSent starts at 0.
		 */
		SENDING_RESUME_INFO {
			boolean done(ResumeScreen s) { return s.resumeInfoSent != 0; }
		},
		/**
		 * Done only when every player's info and every player's ack are both in.
		 */
		WAITING_FOR_RESUME_INFO {
			boolean done(ResumeScreen s) { return s.allInfosReceived() && s.allInfoAcksReceived(); }
			
			strictfp String desc(ResumeScreen s) {
				if (!SENDING_RESUME_INFO.done(s) || !JOINING_CHANNEL.done(s) || done(s)) {
					return super.desc(s);
				} else {
					// Counts down frames to REJOINERS_SHOULD_HAVE_ARRIVED: at frame 0 it shows 937
					// * 64 / 1000 = 59s, and at frame 900 it shows 37 * 64 / 1000 = 2s.
					int timeLeft = ((REJOINERS_SHOULD_HAVE_ARRIVED - s.mostRecentFrameNumber) * 64 / 1000);
					return super.desc(s) + " (" + timeLeft + "s)";
				}
			}
		},
		/**
		 * The leader shows creating; other players show waiting, with a countdown until their
		 * first chunk arrives.
		 */
		CREATE_OR_WAIT_SYNC_CHUNKS {
			boolean done(ResumeScreen s) { return s.syncChunks != null; }
			
			strictfp String desc(ResumeScreen s) {
				if (!WAITING_FOR_RESUME_INFO.done(s)) {
					return super.desc(s);
				} else if (s.isSyncLeader()) {
					return Lang._t("resync_CREATE_SYNC_CHUNKS");
				} else if (done(s)) {
					return Lang._t("resync_WAIT_SYNC_CHUNKS");
				} else {
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForSyncChunksT) / 1000));
					return Lang._t("resync_WAIT_SYNC_CHUNKS") + (" (" + timeLeft + "s)");
				}
			}
		},
		SEND_OR_RECEIVE_SYNC_CHUNKS {
			boolean done(ResumeScreen s) {
				if (s.isSyncLeader()) {
					// For the leader, done once every chunk is sent; syncChunks is non-null here
					// because this test is only reached after CREATE_OR_WAIT_SYNC_CHUNKS is done.
					return s.syncChunksSent == s.syncChunks.size();
				} else {
					return s.newWorld != null || s.newCombat != null || s.readyForNewScreen;
				}
			}
			
			strictfp String desc(ResumeScreen s) {
				if (!CREATE_OR_WAIT_SYNC_CHUNKS.done(s)) {
					return super.desc(s);
				} else if (s.isSyncLeader()) {
					return Lang._t("resync_SEND_SYNC_CHUNKS") + " (" + s.syncChunksSent + "/" + s.syncChunks.size() + ")";
				} else {
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForSyncChunksT) / 1000));
					// timeLeft never exceeds 60, so the countdown shows while receiving and the
					// chunk count appears only once the rebuild is done.
					if (timeLeft <= 60 && !done(s)) {
						return Lang._t("resync_RECEIVE_SYNC_CHUNKS") + (" (" + timeLeft + "s)");
					} else {
						return Lang._t("resync_RECEIVE_SYNC_CHUNKS") + " (" + s.syncChunks.size() + "/" + s.numSyncChunks + ")";
					}
				}
			}
		},
		/**
		 * Never done: only leaving this screen ends it, so it remains the current stage once all
		 * others are done.
		 */
		WAITING_FOR_OTHER_PLAYERS {
			boolean done(ResumeScreen s) { return false; }
			
			strictfp String desc(ResumeScreen s) {
				if (!CREATE_OR_WAIT_SYNC_CHUNKS.done(s) || !SEND_OR_RECEIVE_SYNC_CHUNKS.done(s) || done(s)) {
					return super.desc(s);
				} else {
					int timeLeft = Math.max(0, ((WAIT_TIME - s.waitingForOtherPlayersT) / 1000));
					return super.desc(s) + (" (" + timeLeft + "s)");
				}
			}
		};
		
		abstract boolean done(ResumeScreen s);
		strictfp String desc(ResumeScreen s) { return Lang._t("resync_" + name()); }
	}
		
	/**
	 * Draws the screen being resumed underneath, then dims it and draws the progress window on
	 * top.
	 */
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		if (ss != null) {
			if (strategicOldScreen != null) {
				strategicOldScreen.render(d, sm, hs, cursor);
			} else {
				ss.render(d, sm, hs, cursor);
			}
		}
		if (us != null) {	
			us.render(d, sm, hs, cursor);
		}
		if (sls != null) {
			sls.render(d, sm, hs, cursor);
		}
		
		// Clearing hooks keeps clicks from reaching the screen drawn beneath.
		hs.list.clear();
		d.state.removeIntersectingGlowRects(0, 0, sm.width, sm.height);
		d.rect(new Clr(0, 0, 0, 32), 0, 0, sm.width, sm.height);
		
		StringBuilder sb = new StringBuilder();
		if (reconnectAttemptNumber > 1) {
			sb.append(Lang._t("reconnect_attempt_x_of_y", reconnectAttemptNumber, LaunchSettings.maxResumeAttempts));
		}
		boolean prevDone = true;
		// The window width is the widest of the title and each stage name padded with a '
		// (1234/1234)' placeholder, so the window keeps its size as the counters change.
		int w = (int) d.textSize(Lang._t(fromDeadServer ? "reconnect_title" : "resync_title"), AGame.BIGGER_FOUNT).x;
		if (g.isReconnecting()) {
			if (sb.length() != 0) { sb.append("\n"); }
			sb.append(Lang._t("resync_RECONNECTING"));
			w = Math.max(w, (int) d.textSize(Lang._t("resync_RECONNECTING"), AGame.FOUNT).x);
		} else {
			// '+' marks done stages, '>' the first unfinished one, and '-' the stages after it.
			for (InfoPhase p : InfoPhase.values()) {
				if (sb.length() != 0) { sb.append("\n"); }
				boolean isDone = prevDone && p.done(this);
				if (isDone) {
					sb.append(MyDraw.TITLE_C).append("+ ");
				} else if (!isDone && prevDone) {
					sb.append("[]> ");
				} else {
					sb.append("[]- ");
				}
				sb.append(p.desc(this));
				prevDone = isDone;
				w = Math.max(w, (int) d.textSize(Lang._t("resync_" + p.name()) + " (1234/1234)", AGame.FOUNT).x);
			}
		}
		
		w += MyDraw.WINDOW_INSET * 2;
		int h = AGame.BIGGER_FOUNT.lineHeight
			+ (int) d.textSize(sb.toString(), AGame.FOUNT).y
			+ MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2;

		// Leaves room for the Leave button and the 2-pixel progress bar beneath it.
		h += MyDraw.UI_SPACING + MyDraw.BUTTON_H + 4;
		
		// Centred horizontally and placed about a third of the way down the screen.
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 3 - h / 2;
		
		d.drawWindow(x, y, w, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		
		d.text(MyDraw.TITLE_C + Lang._t(fromDeadServer ? "reconnect_title" : "resync_title"), AGame.BIGGER_FOUNT, x, y);
		
		y += MyDraw.UI_SPACING + AGame.BIGGER_FOUNT.lineHeight;

		d.text(sb.toString(), AGame.FOUNT, x, y);

		// Moves y to the bottom of the window content, where the button goes.
		y += h - MyDraw.UI_SPACING - AGame.BIGGER_FOUNT.lineHeight - MyDraw.BUTTON_H - MyDraw.WINDOW_INSET * 2;
		
		// Leave only opens a confirmation; the button is enabled once more than 30000 ms have
		// passed on this screen.
		d.button(x, y, w - MyDraw.WINDOW_INSET * 2, Lang._t("Leave"), null, new Runnable() { public void run() {
			showLeaveConfirmDialog = true;
		}}, time > 30000);

		// The bar grows with time: for a 300-pixel button and 15000 ms elapsed it is 150 pixels
		// wide, and full from 30000 ms on.
		d.rect(MyDraw.SELECTED, x, y + MyDraw.BUTTON_H + 2, (w - MyDraw.WINDOW_INSET * 2) * Math.min(time, 30000) / 30000, 2);
		
		if (time < 30000) {
			d.tooltip(x, y, w - MyDraw.WINDOW_INSET * 2, MyDraw.BUTTON_H + 6, Lang._t("leave_disabled_tooltip"));
		}
		
		// The dialog clears all hooks and glows so only its buttons respond; confirming reports
		// the exit and goes to the main menu, cancelling just closes it.
		if (showLeaveConfirmDialog) {
			hs.list.clear();
			d.getHooks().list.clear();
			d.state.glowRects.clear();
			d.confirmDialog(sm.width / 2 - 200, sm.height / 2 - 150, 400, Lang._t("mp_reconnect_leave_warning"), new Runnable() { public void run() {
				g.reportError("Cannot rejoin game: user exited.", null, null, false, true);
				g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			}}, new Runnable() { public void run() {
				showLeaveConfirmDialog = false;
			}});
		}
	}
	
	public boolean showLeaveConfirmDialog = false;
	
	/**
	 * No music while resuming, and the fixed DAY postfix is always used for appearance.
	 */
	public strictfp ArrayList<String> music() { return null; }
	public strictfp String appearancePostfix() { return "DAY"; }
	public strictfp boolean alwaysUseAppearancePostfix() { return true; }
}
