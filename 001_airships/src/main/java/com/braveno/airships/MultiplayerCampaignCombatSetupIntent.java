/*
 * Runs the ship-placement phase of a multiplayer campaign battle, before any fighting. Each frame,
 * update leaves for the main menu if the connection is gone. It then counts down a 30-second timer
 * and, when the timer runs out, sends this player's single combatReady command. Finally it either
 * ends the battle, if any side has surrendered, or hands over to a MultiplayerCampaignCombatIntent
 * once every player-controlled side is ready. execCommand applies incoming commands to the shared
 * combat sides, and update's checks read the flags and lists it changes. Side index 0 is the
 * attacker and index 1 the defender throughout.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

import org.json.JSONObject;

public strictfp class MultiplayerCampaignCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, HasCombatInfo, HasStrategicScreen {
  public StrategicScreen ss;
  public CombatInfo ci;
  public boolean spectate;
  /**
   * Stays true until the first tick has zoomed the view to fit. start passes it on, so the combat
   * intent learns whether that zoom has happened yet.
   */
  public boolean first = true;
  public static final int COUNTDOWN_LENGTH = 30000;
  /**
   * Milliseconds left before this player is automatically marked ready. It is clamped at zero and
   * never reset here.
   */
  public int countdownLeft = COUNTDOWN_LENGTH;
  /**
   * Counts the milliseconds that pass after the countdown reaches zero, including the overshoot of
   * the frame that reached it.
   */
  public int countdownOverdue = 0;
  public boolean readySent;
  /**
   * Index 0 is the attacker and index 1 the defender. Entries are set only by combatReady
   * commands.
   */
  public boolean[] sideHasSentReady = new boolean[2];
  
  public MultiplayerCampaignCombatSetupIntent(StrategicScreen ss, CombatInfo ci, boolean spectate) {
    this.ss = ss;
    this.ci = ci;
    this.spectate = spectate;
  }
  
  /**
   * Only player-controlled empires must report ready; AI empires and owners that are not Empires
   * never block. For example, a player attacking a neutral owner can start as soon as index 0 is
   * set.
   */
  private boolean canStart() {
    FleetOwner attacker = ci.attacker(ss.w.map);
    if (attacker instanceof Empire && ((Empire) attacker).playerControlled) {
      if (!sideHasSentReady[0]) { return false; }
    }
    FleetOwner defender = ci.defender(ss.w.map);
    if (defender instanceof Empire && ((Empire) defender).playerControlled) {
      if (!sideHasSentReady[1]) { return false; }
    }
    return true;
  }

  public void tick(Input in, int ms, UniScreen us) {
    if (first) {
      // Done once, on the first tick only, so later ticks leave the player's own zoom alone.
      ZoomToFitButton.zoomToFit(in, us, 1d);
      first = false;
    }
    ss.w.tick(ms);
  }
  
  public void update(int ms) {
    // On disconnect the campaign is saved and the player is returned to the multiplayer menu. The
    // early return skips all setup logic for this frame.
    if (ss.w.isMultiplayer() && !ss.g.isConnected()) {
      ss.emergencySave("disconnected");
      ss.g.showError(Lang._t("Connection_lost"));
      ss.g.s = new MainMenu(ss.g, MainMenu.Submenu.MULTIPLAYER);
      return;
    }
    UniScreen us = ss.combatUniScreen;
    // Drop queued sounds while the combat screen is not shown
    if (us.g.s != us) {
      us.combat.sounds.clear();
    }
    // For example, with 100 ms left and a 250 ms frame, countdownLeft becomes 0 and
    // countdownOverdue gains 250 in that same frame.
    countdownLeft = StrictMath.max(0, countdownLeft - ms);
    if (countdownLeft == 0) {
      countdownOverdue += ms;
    }
    // readySent makes sure the ready command goes out once. Spectators never send one.
    if (!spectate && countdownLeft == 0 && !readySent) {
      us.combat.giveCommand(Client.msg("combatReady").put("combatID", us.combat.conquestID).put("side", us.combat.sides.indexOf(us.mySide)));
      readySent = true;
    }
    // Surrender is checked before start, so a surrender that arrives in the same frame as the last
    // ready flag ends the battle instead of starting it.
    if (canLeave(us)) {
      leave(us);
      return;
    }
    if (canStart()) {
      start(us);
      return;
    }
  }
  
  /**
   * Command types not tested here are ignored. Ready flags with a side index outside 0..1 are
   * dropped rather than throwing.
   */
  public void execCommand(JSONObject cmd) {
    String type = cmd.getString("type");
    if (type.equals("combatReady")) {
      int sideIndex = cmd.getInt("side");
      if (sideIndex >= 0 && sideIndex < sideHasSentReady.length) {
        sideHasSentReady[sideIndex] = true;
      }
    }
    if (type.equals("surrender")) {
      Combat.Side side = commandSide(cmd);
      if (side != null) {
        side.surrendered = true;
      }
    }
    if (type.equals("placeShip")) {
      Combat.Side side = commandSide(cmd);
      Airship ship = side == null ? null : side.getShip(cmd.getString("ship"));
      if (ship != null) {
        // Placing a ship from reserve moves it into the active list. A ship that is already active
        // is just given the new position.
        if (side.reserve.contains(ship)) {
          side.reserve.remove(ship);
          side.ships.add(ship);
        }
        ship.setX(cmd.getDouble("x"));
        ship.setY(cmd.getDouble("y"));
        // moveTo, flipTo and lastPlaced are all set to the new pose, so the stored targets agree
        // with where the ship was just placed.
        ship.moveTo = new Pt(ship.getX(), ship.getY());
        ship.setFlipped(cmd.getBoolean("flipped"), ci.combat);
        ship.flipTo = cmd.getBoolean("flipped");
        ship.lastPlaced = new Pt(ship.getX(), ship.getY());
        ship.lastPlacedFlipped = ship.flipped;
        ship.resetWeaponBarrels();
        ship.resetTentaclesForFlipped();
      }
    }
    if (type.equals("reserveShip")) {
      Combat.Side side = commandSide(cmd);
      Airship ship = side == null ? null : side.getShip(cmd.getString("ship"));
      // The move happens only if the ship is currently active, so a repeated reserve command
      // changes nothing.
      if (ship != null && side.ships.contains(ship)) {
        side.ships.remove(ship);
        side.reserve.add(ship);
      }
    }
  }
  
  /**
   * Returns null for an index outside the combat's side list. Callers then skip the command.
   */
  private Combat.Side commandSide(JSONObject cmd) {
    int sideIndex = cmd.getInt("side");
    if (sideIndex < 0 || sideIndex >= ci.combat.sides.size()) { return null; }
    return ci.combat.sides.get(sideIndex);
  }
  
  private boolean canLeave(UniScreen us) {
    for (Combat.Side s : us.combat.sides) {
      if (s.surrendered) { return true; }
    }
    return false;
  }
  
  /**
   * Clears the setup intent from the world. It switches the display back to the strategic screen
   * only if the combat screen is currently shown, then runs post-combat processing.
   */
  public void leave(UniScreen us) {
    ss.w.multiplayerCampaignCombatSetupIntent = null;
    if (us.g.s == ss.combatUniScreen) {
      us.g.s = ss;
    }
    ss.w.immediatePostCombat();
    ss.postCombat();
  }
  
  /**
   * Swaps the setup intent for a new combat intent on both the world and the screen, and resets
   * the frame accumulator. It then gives AI control to every side that is not a player-controlled
   * empire.
   */
  public void start(UniScreen us) {
    ss.w.multiplayerCampaignCombatSetupIntent = null;
    ss.w.frameAccumulatedMs = 0;
    ss.w.multiplayerCampaignCombatIntent = new MultiplayerCampaignCombatIntent(ss, ci, spectate);
    ss.w.multiplayerCampaignCombatIntent.first = first;
    us.intent = ss.w.multiplayerCampaignCombatIntent;

    FleetOwner attacker = ci.attacker(ss.w.map);
    // An AI attacker may surrender only if it is an Empire and a location is being defended.
    if (!(attacker instanceof Empire) || !((Empire) attacker).playerControlled) {
      us.combat.sides.get(0).usingAI = true;
      boolean doesSurrender = attacker instanceof Empire && ci.defendingLoc != null;
      for (Airship as : us.combat.sides.get(0).ships) {
        as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(0), us.combat.sides.get(1));
        as.ai.quality = ss.w.map.difficulty.enemyAI;
        as.ai.doesSurrender = doesSurrender;
      }
    }
    
    FleetOwner defender = ci.defender(ss.w.map);
    if (!(defender instanceof Empire) || !((Empire) defender).playerControlled) {
      us.combat.sides.get(1).usingAI = true;
      boolean doesSurrender = false;
      // The factor is 8 when the defending empire owns more than one city and the location is not
      // a city, or is only a town. It is 60 otherwise, for example when defending a non-town city.
      // Non-Empire defenders keep 8 but never surrender.
      int surrenderFactor = 8;
      if (defender instanceof Empire) {
        Empire de = (Empire) defender;
        doesSurrender = true;
        surrenderFactor = (de.cities.size() > 1 && (
            !(ci.defendingLoc instanceof City) ||
            ((City) ci.defendingLoc).isTown
        )) ? 8 : 60;
      }
      for (Airship as : us.combat.sides.get(1).ships) {
        as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(1), us.combat.sides.get(0));
        as.ai.quality = ss.w.map.difficulty.enemyAI;
        as.ai.doesSurrender = doesSurrender;
        as.ai.baseSurrenderFactor = surrenderFactor;
      }
    }
    
    us.tool = UniScreen.NAVIGATE;
    us.combat.partiallyRepairAllShips(false, false);
    us.combat.initWheelsLegsTentaclesAndBarrels();
    // Physics is cleared and an InitCombatProcess is attached next. The cast to CombatIntent works
    // only because us.intent was set to the new combat intent above.
    us.combat.physics = null;
    ((CombatIntent) us.intent).initCombatProcess = new InitCombatProcess(us.combat);
  }

  /**
   * The attacker places ships in the left area and the defender in the right. Any other index gets
   * null.
   */
  @Override public Rect2D placementLimits(int sideIndex, UniScreen us) {
    switch (sideIndex) {
      case 0: return SingleCombatSetupIntent.LEFT_RECT;
      case 1: return SingleCombatSetupIntent.RIGHT_RECT;
      default: return null;
    }
  }

  @Override public boolean showOutside() { return false; }

  @Override public boolean showDecals() { return true; }

  public boolean drawAsBlueprint() { return false; }

  @Override public boolean allowMultiSelect() { return true; }

  public CombatInfo getCombatInfo() { return ci; }
  public StrategicScreen getStrategicScreen() { return ss; }
}
