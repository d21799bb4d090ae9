/*
 * Toggle button that lets the local player surrender in multiplayer combat or setup, shown only
 * when the player has a side. Clicking it opens a confirm dialog. Only OK sends the "surrender"
 * command with this player's side index, the command type the setup intent's execCommand handles.
 * hasSurrendered then keeps the button selected and disabled, and nothing here resets it.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public class MultiplayerSurrenderButton extends UniScreen.Button{
  public boolean hasSurrendered;

  @Override
  public strictfp boolean visible(UniScreen us) {
    return (us.intent instanceof MultiplayerCombatIntent ||
            us.intent instanceof MultiplayerCampaignCombatIntent ||
            us.intent instanceof MultiplayerCampaignCombatSetupIntent) && us.mySide != null;
  }

  @Override
  public strictfp boolean enabled(UniScreen us) {
    return !hasSurrendered;
  }

  @Override
  public strictfp boolean isToggle() {
    return true;
  }

  @Override
  public strictfp boolean selected(UniScreen us) {
    return hasSurrendered;
  }

  @Override
  public strictfp String text(UniScreen us) {
    return Lang._t("Surrender");
  }

  private strictfp void doSurrender(UniScreen us) {
    // The flag is set before the command goes out, and the side index comes from the position of
    // mySide in the combat's list.
    hasSurrendered = true;
    us.combat.giveCommand(Client.msg("surrender").put("side", us.combat.sides.indexOf(us.mySide)));
  }

  @Override
  public strictfp void click(Input in, final UniScreen us) {
    us.confirmDialog = new ConfirmDialog() {
      public String text() { return Lang._t("Exit_combat_"); }
      public String okText() { return Lang._t("OK"); }
      public String cancelText() { return Lang._t("Cancel"); }
      public void ok(UniScreen us) {
        MultiplayerSurrenderButton.this.doSurrender(us);
        us.confirmDialog = null;
      }
      public void cancel(UniScreen us) {
        us.confirmDialog = null;
      }
    };
  }
}
