/*
 * Keeps the host's state for a multiplayer strategic game lobby: the game settings, the players in
 * the channel, and counts of game and mod data chunks sent. processMessage reads channel messages
 * that add or remove players, change settings, claim empires and mark players ready. After any
 * change it broadcasts the whole state once through doSendUpdate. When a saved game is being
 * resumed, slots are assigned from the saved empires, preferring a name match. For a new game,
 * slots come from the map size.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class StrategicSetupHoster {
  private AirshipGame g;
  private DifficultyLevel difficulty = DifficultyLevel.ofName("NORMAL");
  private MapSize size = MapSize.ofName("SMALL");
  private SeaLevelSetting seaLevelSetting = SeaLevelSetting.ofName("MIXED");
  private MonsterSetting monsterity = MonsterSetting.ofName("DEFAULT");
  private TechSpeedSetting techSpeed = TechSpeedSetting.ofName("NORMAL");
  private int startingTechTier = 0;
  private boolean strategicRapidCommands;
  /**
   * Keyed by player id. Entries are added through processHello and removed when a frame no longer
   * lists the player.
   */
  public HashMap<Integer, StrategicPlayerInfo> channelPlayers = new HashMap<Integer, StrategicPlayerInfo>();
  /**
   * Counts chunks sent for each mod id. A missing key counts as 0.
   */
  private final HashMap<String, Integer> modChunksSent = new HashMap<String, Integer>();
  public CampaignWorld loadedGame;
  public int gameDataChunksSent;

  public StrategicSetupHoster(AirshipGame g, CampaignWorld loadedGame) {
    this.g = g;
    this.loadedGame = loadedGame;
  }

  public int getModChunksSent(String id) {
    return modChunksSent.containsKey(id) ? modChunksSent.get(id) : 0;
  }

  /**
   * An absent id goes to 1, and 1 goes to 2.
   */
  public void incrementModChunksSent(String id) {
    modChunksSent.put(id, getModChunksSent(id) + 1);
  }

  public void resetModChunksSent(String id) {
    modChunksSent.remove(id);
  }

  public void resetAllModChunksSent() {
    modChunksSent.clear();
  }

  /**
   * Sends a full snapshot each time, not changes. Players appear in HashMap iteration order.
   */
  public void doSendUpdate() {
    JSONArray players = new JSONArray();
    for (StrategicPlayerInfo spi : channelPlayers.values()) {
      players.put(new JSONObject().put("id", spi.id).put("name", spi.name).put("empireName", spi.empireName).put("arms", spi.armsJSON).put("ready", spi.ready).put("claimedEmpireIndex", spi.claimedEmpireIndex));
    }
    g.sendMessage(Client.msg("hosterUpdate").put("players", players).put("difficulty", difficulty.name).put("size", size.name).put("seaLevelSetting", seaLevelSetting.name).put("monsterity", monsterity.name).put("techSpeed", techSpeed.name).put("startingTechTier", startingTechTier).put("strategicRapidCommands", strategicRapidCommands));
  }

  /**
   * A hello from an id already present is ignored, so repeated hellos keep existing claims.
   * empireName defaults to the player name, and arms default to spectator arms.
   */
  private void processHello(JSONObject fm) {
    if (!channelPlayers.containsKey(fm.getInt("id"))) {
      StrategicPlayerInfo pi = new StrategicPlayerInfo(fm.getInt("id"), fm.getString("name"), fm.optString("empireName", fm.getString("name")), fm.has("arms") ? fm.getJSONObject("arms") : CoatOfArms.spectatorArms().toJSON());
      if (loadedGame != null) {
        // First pass: take the first saved empire whose playerName equals this player's name and
        // that no one else has claimed.
        for (int possibleFreeIndex = 0; possibleFreeIndex < loadedGame.map.empires.size(); possibleFreeIndex++) {
          if (pi.name.equals(loadedGame.map.empires.get(possibleFreeIndex).playerName)) {
            boolean collision = false;
            for (StrategicPlayerInfo spi2 : channelPlayers.values()) {
              if (spi2.claimedEmpireIndex == possibleFreeIndex) {
                collision = true;
                break;
              }
            }
            if (!collision) {
              pi.claimedEmpireIndex = possibleFreeIndex;
              break;
            }
          }
        }
        // Second pass: take the first unclaimed saved slot. If every slot is taken, the claim
        // stays -1.
        if (pi.claimedEmpireIndex == -1) {
          for (int possibleFreeIndex = 0; possibleFreeIndex < loadedGame.map.empires.size(); possibleFreeIndex++) {
            boolean collision = false;
            for (StrategicPlayerInfo spi2 : channelPlayers.values()) {
              if (spi2.claimedEmpireIndex == possibleFreeIndex) {
                collision = true;
                break;
              }
            }
            if (!collision) {
              pi.claimedEmpireIndex = possibleFreeIndex;
              break;
            }
          }
        }
      } else {
        // For a new game, take the lowest unclaimed index below size.empires. With 0 and 1 taken
        // and 4 empires, the player gets 2.
        for (int possibleFreeIndex = 0; possibleFreeIndex < size.empires; possibleFreeIndex++) {
          boolean collision = false;
          for (StrategicPlayerInfo spi2 : channelPlayers.values()) {
            if (spi2.claimedEmpireIndex == possibleFreeIndex) {
              collision = true;
              break;
            }
          }
          if (!collision) {
            pi.claimedEmpireIndex = possibleFreeIndex;
            break;
          }
        }
      }
      // A player placed in a saved empire shows that empire's arms and name. Their own arms are
      // kept in originalArmsJSON.
      if (pi.claimedEmpireIndex != -1 && loadedGame != null) {
        pi.originalArmsJSON = pi.armsJSON;
        pi.armsJSON = loadedGame.map.empires.get(pi.claimedEmpireIndex).arms.toJSON();
        pi.empireName = loadedGame.map.empires.get(pi.claimedEmpireIndex).name;
      }
      channelPlayers.put(pi.id, pi);
      // Both chunk counters reset when anyone other than the local player joins.
      if (pi.id != g.playerID()) {
        gameDataChunksSent = 0;
        modChunksSent.clear();
      }
    }
  }
    
  public void processMessage(JSONObject msg) {
    // Collects changes so that at most one update goes out per message.
    boolean sendUpdate = false;
    if (msg.getString("type").equals("welcome")) {
      sendUpdate = true;
    }

    if (msg.getString("type").equals("frame")) {
      JSONArray frameMembers = msg.getJSONArray("members");
      // Iterating over a copy of the keys allows removing from channelPlayers inside the loop.
      // Sorting fixes the order.
      ArrayList<Integer> playerIDs = new ArrayList<Integer>(channelPlayers.keySet());
      Collections.sort(playerIDs);
      for (int id : playerIDs) {
        boolean found = false;
        for (int i = 0; i < frameMembers.length(); i++) {
          if (frameMembers.getInt(i) == id) {
            found = true;
            break;
          }
        }
        if (!found) {
          channelPlayers.remove(id);
          sendUpdate = true;
        }
      }
      JSONArray frameMessages = msg.getJSONArray("messages");
      for (int i = 0; i < frameMessages.length(); i++) {
        JSONObject fm = frameMessages.getJSONObject(i);
        if (fm.getString("type").equals("helloStrategic")) {
          processHello(fm);
          sendUpdate = true;
        }
        // After a settings change, claims at or above the new size.empires are dropped. With 4
        // empires, a claim of 5 becomes -1.
        if (fm.getString("type").equals("strategicSizeAndDifficulty")) {
          difficulty = DifficultyLevel.ofName(fm.getString("difficulty"));
          size = MapSize.ofName(fm.getString("size"));
          seaLevelSetting = SeaLevelSetting.ofName(fm.getString("seaLevelSetting"));
          monsterity = MonsterSetting.ofName(fm.getString("monsterity"));
          techSpeed = TechSpeedSetting.ofName(fm.getString("techSpeed"));
          startingTechTier = fm.getInt("startingTechTier");
          strategicRapidCommands = fm.getBoolean("strategicRapidCommands");
          for (StrategicPlayerInfo spi : channelPlayers.values()) {
            if (spi.claimedEmpireIndex >= size.empires) {
              spi.claimedEmpireIndex = -1;
            }
          }
          sendUpdate = true;
        }
        // Only known players are changed, but an update is sent either way.
        if (fm.getString("type").equals("strategicEmpireAndArms")) {
          StrategicPlayerInfo pi = channelPlayers.get(fm.getInt("id"));
          if (pi != null) {
            pi.armsJSON = fm.getJSONObject("arms");
            pi.empireName = fm.getString("empireName");
          }
          sendUpdate = true;
        }
        if (fm.getString("type").equals("claimEmpire")) {
          // An unknown id is first registered with processHello from this same message, so pi is
          // set below.
          StrategicPlayerInfo pi = channelPlayers.get(fm.getInt("id"));
          if (pi == null) {
            processHello(fm);
          }
          pi = channelPlayers.get(fm.getInt("id"));
          int targetIndex = fm.getInt("empireIndex");
          // An index of -1 releases the claim and restores the player's original arms.
          if (targetIndex == -1) {
            pi.empireName = null;
            pi.claimedEmpireIndex = -1;
            pi.armsJSON = pi.originalArmsJSON;
          } else {
            // Claiming an index takes it away from any other player who held it.
            for (StrategicPlayerInfo spi : channelPlayers.values()) {
              if (spi != pi && spi.claimedEmpireIndex == targetIndex) {
                spi.claimedEmpireIndex = -1;
              }
            }
            pi.empireName = fm.getString("empireName");
            pi.claimedEmpireIndex = targetIndex;
            pi.armsJSON = fm.getJSONObject("arms");
          }
          sendUpdate = true;
        }
        if (fm.getString("type").equals("strategicResumeReady")) {
          StrategicPlayerInfo pi = channelPlayers.get(fm.getInt("id"));
          if (pi != null) {
            pi.name = fm.getString("name");
            pi.ready = true;
          }
          sendUpdate = true;
        }
        if (fm.getString("type").equals("strategicReady")) {
          // A new player gets arms from processHello. A known player's arms are replaced. Both
          // then take the message's name and empireName and become ready.
          StrategicPlayerInfo pi = channelPlayers.get(fm.getInt("id"));
          if (pi == null) {
            processHello(fm);
          } else {
            pi.armsJSON = fm.getJSONObject("arms");
          }
          pi = channelPlayers.get(fm.getInt("id"));
          pi.empireName = fm.getString("empireName");
          pi.name = fm.getString("name");
          pi.ready = true;
          sendUpdate = true;
        }
      }
    }

    if (sendUpdate) {
      doSendUpdate();
    }
  }
}
