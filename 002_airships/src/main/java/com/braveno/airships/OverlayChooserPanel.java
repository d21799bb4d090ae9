/*
 * Info panel that lists the editor overlay types for the edited ship's type as a column of toggle
 * buttons at the right edge, below the top bar. Clicking a button or pressing its number key
 * selects that type on the shared EditorOverlay and sets needForced. draw also records left and
 * bottom so other layout can avoid the panel. Both are reset first, so a hidden panel reports left
 * 100000 and a bottom just under the top bar.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class OverlayChooserPanel implements UniScreen.InfoPanel {
  public int left = 100000, bottom = 0;

  public void draw(final MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    left = 100000;
    bottom = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
    if (us.hideUI) { return; }
    if (!(us.intent instanceof EditShipIntent)) { return; }
    final EditorOverlay eo = us.shipOverlay(EditorOverlay.class);
    if (!eo.active) { return; }
    int w = 100;
    // Width is the widest overlay name, with a minimum of 100.
    for (EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
      w = StrictMath.max(w, d.tw(eot.name()));
    }
    int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
    final int x = sm.width - w - MyDraw.SIDE_CLEARANCE;
    left = x;
    int hotkey = 1;
    final boolean tio = us.textInputOccurring();
    for (final EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
      // Only the first nine buttons show a hotkey label, and none show one while text is being
      // typed.
      d.toggle(
          x, y, w, eot.name(), (hotkey < 10 && !tio) ? ("" + hotkey) : null,
          new InputRunnable() {
            public void run(Input in) { eo.eot = eot; eo.needForced = true; }
          },
          eo.eot == eot, true);
      hotkey++;
      d.tooltip(x, y, w, MyDraw.BUTTON_H, eot.explanation());
      y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
    }
    bottom = y + MyDraw.UI_SPACING;
  }

  public void tick(Input in, int ms, UniScreen us) {
    if (us.hideUI) { return; }
    if (!(us.intent instanceof EditShipIntent)) { return; }
    EditorOverlay eo = us.shipOverlay(EditorOverlay.class);
    if (!eo.active) { return; }
    if (us.textInputOccurring()) { return; }
    int hotkey = 1;
    // Uses the same order and numbering as draw, so key 1 selects the top button; numbering
    // carries on past 9 here, though draw shows no label for those.
    for (EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
      if (in.keyPressed("" + hotkey)) {
        eo.eot = eot;
        eo.needForced = true;
      }
      hotkey++;
    }
  }

  public boolean chatEnabled(UniScreen us) {
    return false;
  }

  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return false;
  }

  public boolean arrowKeysInUse(UniScreen us) {
    return false;
  }
}
