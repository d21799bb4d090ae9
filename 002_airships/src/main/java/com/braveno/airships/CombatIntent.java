/*
 * Runs a live battle inside the unified screen and gives the base class for battle intents. Each
 * tick first runs any pending setup process, passing its progress to the screen, and skips the
 * combat until that process is gone. After setup it creates the achievement trackers and the
 * performance report the first time they are needed, then steps the combat. combatTick turns
 * elapsed milliseconds into fixed-size simulation steps, scaled by the speed's divisor and
 * repeated once per multiplier. leave sends the performance report before handing over to the
 * subclass's doLeave.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.MainMenu.Submenu;
import com.braveno.airships.UniScreen.Intent;
import com.braveno.catengine.Input;

import java.util.ArrayList;

public abstract strictfp class CombatIntent implements Intent, RestrictsShipPlacement {
  public static final Rect2D RECT = new Rect2D(-3200, -1088, 3200, 1728);
  public static final int TICK_LENGTH = 16;
  public CombatSpeed prevSpeed = CombatSpeed.NORMAL;
  public int time = 0;
  public int accumulatedTime = 0;
  
  public ArrayList<CombatAchievement> achievements;
  public PerfReport perfRep;
  
  public boolean isBlocked() { return false; }
  
  public boolean spectate() { return false; }
  public Rect2D placementLimits(int sideIndex, UniScreen us) { return RECT; }

  public InitCombatProcess initCombatProcess;
  
  /**
   * Returns true for every tick on which a process is present, including the tick where it reports
   * done and is cleared, so tick skips combat on that tick too.
   */
  public boolean runInitProcess(UniScreen us) {
    if (initCombatProcess != null) {
      GenericProgress p = initCombatProcess.tick();
      if (!p.done) { us.genericProgress = p; }
      else { initCombatProcess = null; }
      return true;
    } else {
      return false;
    }
  }
  
  public void tick(Input in, int ms, UniScreen us) {
    if (runInitProcess(us)) { return; }
    if (isBlocked()) { return; }
    // The achievement list is fetched on first use, and again on each tick while get returns null.
    if (achievements == null) {
      achievements = CombatAchievement.get();
    }
    // Achievements are not ticked when the screen has no own side or when a cheat command was used
    // in this combat.
    if (achievements != null && us.mySide != null && !us.combat.usedCheatCommand) {
      for (CombatAchievement a : achievements) {
        a.tick(us.combat, us.mySide);
      }
    }
    if (perfRep == null) {
      perfRep = new PerfReport(us.combat, in.mode());
    }
    combatTick(in, ms, us);
  }
  
  public void combatTick(Input in, int ms, UniScreen us) {
    // Advance the combat in fixed-length steps, repeated once per speed multiplier.
    for (int iter = 0; iter < us.combat.speed.mult; iter++) {
      time += ms / us.combat.speed.div;
      accumulatedTime += ms / us.combat.speed.div;

      // With div 1 each step is 16 ms, and ms 40 gives two steps with 8 left over. With div 2 both
      // the added time and the step length are halved.
      while (accumulatedTime >= TICK_LENGTH / us.combat.speed.div) {
        us.combat.tick(TICK_LENGTH / us.combat.speed.div,
            us.mySide, us.getTimeOfDay().effect.lightning, us.combat.speed.mult);
        // Subtracting, rather than zeroing, carries the leftover time into the next frame.
        accumulatedTime -= TICK_LENGTH / us.combat.speed.div;
      }
    }
    
    if (us.combat.connectionLost()) {
      us.g.showError(_t("Connection_lost"));
      us.g.s = new MainMenu(us.g, Submenu.MULTIPLAYER);
    }
  }
  
  public boolean allowMultiSelect() { return true; }
  public boolean drawAsBlueprint() { return false; }
  
  public void leave(UniScreen us) {
    us.g.reportPerformance(perfRep, us.combat.recording);
    doLeave(us);
  }
  
  public abstract void doLeave(UniScreen us);
}
