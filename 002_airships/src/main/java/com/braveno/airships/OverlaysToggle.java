/*
 * Toolbar toggle bound to U that switches the shared EditorOverlay on or off during ship editing,
 * except challenge editing. Each flip sets needForced, and the button shows as selected while the
 * overlay is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class OverlaysToggle extends UniScreen.Button {

  public boolean visible(UniScreen us) {
    return us.intent instanceof EditShipIntent && !(us.intent instanceof ChallengeEditShipIntent);
  }

  public String text(UniScreen us) {
    return Lang._t("Overlays");
  }

  public void click(Input in, UniScreen us) {
    EditorOverlay eo = us.shipOverlay(EditorOverlay.class);
    eo.active = !eo.active;
    eo.needForced = true;
  }

  public boolean isToggle() { return true; }

  public boolean selected(UniScreen us) {
    return us.shipOverlay(EditorOverlay.class).active;
  }

  public String hotkey(UniScreen us) {
    return "U";
  }
}
