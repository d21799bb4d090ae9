/*
 * Connects a ship-editing intent to a strategic screen, whose world supplies the player's arms and
 * empire. In multiplayer games, each tick also advances the strategic simulation in the
 * background. If combat starts against the city being edited, it hands the game over to the combat
 * screen and records this screen as the one to return to. The ship under edit is stored on the
 * UniScreen, not on the intent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public abstract strictfp class StrategicEditShipIntent extends EditShipIntent implements HasStrategicScreen {
  public final StrategicScreen ss;

  public StrategicEditShipIntent(StrategicScreen ss) {
    this.ss = ss;
  }

  @Override
  public void tick(Input in, int ms, UniScreen us) {
    super.tick(in, ms, us);
    if (ss.w.isMultiplayer()) {
      // A true result from backgroundTick ends this tick before the combat check runs.
      if (ss.backgroundTick(ms)) {
        return;
      }
      // The city match is by reference, and the pull also needs a combat screen to exist. autosave
      // runs before g.s is switched, and returnTo is set last.
      if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
        autosave(us);
        ss.g.s = ss.combatUniScreen;
        ss.combatUniScreen.forciblyPulled = true;
        ss.returnTo = us;
      }
    }
  }

  public abstract boolean recreate(StrategicScreen ss);
  
  public CoatOfArms getArms(UniScreen us) {
    return ss.w.player.arms;
  }
  
  public Empire getPlayerEmpire() {
    return ss.w.player;
  }
  
  public Airship getShip(UniScreen us) { return us.standaloneEditShip; }
  public void doSetShip(UniScreen us, Airship ship) { us.standaloneEditShip = ship; }
  /**
   * No original ship is ever ignored here, so this always returns null.
   */
  public Airship getIgnoredOriginalShip(UniScreen us) { return null; }
  
  public StrategicScreen getStrategicScreen() {
    return ss;
  }
  
  public static strictfp class LeaveDialog implements ConfirmDialog {
    public final Runnable ok;
    
    public LeaveDialog(Runnable ok) {
      this.ok = ok;
    }

    @Override
    public String text() {
      return Lang._t("Leave_without_saving");
    }

    @Override
    public String okText() {
      return Lang._t("Leave");
    }

    @Override
    public String cancelText() {
      return Lang._t("Cancel");
    }

    /**
     * The dialog is cleared before the callback runs, so a dialog the callback sets is not wiped
     * out afterwards.
     */
    @Override
    public void ok(UniScreen us) {
      us.confirmDialog = null;
      ok.run();
    }

    @Override
    public void cancel(UniScreen us) {
      us.confirmDialog = null;
    }
  }
}
