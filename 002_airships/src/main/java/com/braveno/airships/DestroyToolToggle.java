/*
 * Adds a cheat toggle that switches between the destroy tool and navigation. It is shown only
 * during combat in campaign or single battles, and only with cheats enabled.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.Button;
import com.braveno.catengine.Input;

public strictfp class DestroyToolToggle extends Button {
  public DestroyToolToggle() {}

  @Override
  public boolean visible(UniScreen us) { return us.combat != null && SimplePref.CHEATS.get() && (us.intent instanceof CampaignCombatIntent || us.intent instanceof SingleCombatIntent); }

  @Override
  public String text(UniScreen us) { return _t("Destroy_Cheat"); }

  @Override
  public void click(Input in, UniScreen us) {
    // Clicking while the destroy tool is active restores navigation; otherwise a fresh destroy
    // tool replaces whatever tool was active.
    us.tool = us.tool instanceof DestroyTool ? UniScreen.NAVIGATE : new DestroyTool();
  }

  @Override public boolean isToggle() { return true; }
  @Override public boolean selected(UniScreen us) { return us.tool instanceof DestroyTool; }
}
