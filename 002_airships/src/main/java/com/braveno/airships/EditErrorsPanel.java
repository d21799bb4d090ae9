/*
 * Draws the list of build errors and warnings for the ship being edited, right-aligned below the
 * challenge float and the overlay chooser, and records how far down it drew in bottom. Errors are
 * checked against a budget that depends on the kind of edit intent. If there are more than seven
 * entries, the list is cut to six followed by an ellipsis line.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public strictfp class EditErrorsPanel implements UniScreen.InfoPanel {
  public final Img FIXER = new Img("ui", 480, 416, 16, 16, false);
  public final Img FIXER_BG = new Img("ui", 496, 416, 16, 16, false);

  /**
   * Screen y of the last drawn row's lower edge, without the trailing spacing; it is updated on
   * each draw.
   */
  public int bottom;

  @Override
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.hideUI) { return; }
    if (!(us.intent instanceof EditShipIntent)) {
      return;
    }
    Airship ship = ((SingleShipIntent) us.intent).getShip(us);
    ArrayList<String> errList;
    // This test must come before the StrategicEditShipIntent one, because EditFromDefencesIntent
    // extends that class and would otherwise take the strategic branch.
    if (us.intent instanceof EditFromDefencesIntent) {
      Empire owner = us.wm.owner(us.city);
      Airship original = us.intent instanceof RefitFromDefencesIntent ? ((RefitFromDefencesIntent) us.intent).getIgnoredOriginalShip(us) : null;
      errList = ShipEditorUtils.shipErrors(ship, true, true, owner.getMoney(), owner.bonuses(), original, us);
    } else if (us.intent instanceof StrategicEditShipIntent) {
      Empire owner = ((StrategicEditShipIntent) us.intent).ss.w.player;
      Airship original = us.intent instanceof RefitFromStrategicIntent ? ((RefitFromStrategicIntent) us.intent).ignoredOriginal : null;
      errList = ShipEditorUtils.shipErrors(ship, true, true, owner.getMoney(), owner.bonuses(), original, us);
    } else if (us.intent instanceof ChallengeEditShipIntent) {
      Challenge challenge = ((ChallengeEditShipIntent) us.intent).challenge;
      // A budget of 0 turns off the cost check for challenges.
      errList = ShipEditorUtils.shipErrors(ship, challenge.budget != 0, false, challenge.budget, null, null, us);
    } else {
      errList = ShipEditorUtils.shipErrors(ship, false, false, 0, null, null, us);
    }
    ArrayList<String> warnList = ShipEditorUtils.shipWarnings(ship);
    // Warnings are dropped from the end before any errors. For example, 5 errors and 4 warnings
    // make 9 entries, so 3 warnings are removed, leaving 6 rows plus "...".
    boolean dotDotDot = errList.size() + warnList.size() > 7;
    if (dotDotDot) {
      while (errList.size() + warnList.size() > 6) {
        if (warnList.isEmpty()) {
          errList.remove(errList.size() - 1);
        } else {
          warnList.remove(warnList.size() - 1);
        }
      }
    }
    // Starts below whichever of the two elements reaches lower.
    int y = StrictMath.max(us.findFloat(ChallengeInfoFloat.class).maxY + MyDraw.UI_SPACING, us.panel(OverlayChooserPanel.class).bottom);
    int w = 0;
    for (String s : errList) {
      w = StrictMath.max(w, (int) d.textSize(s, AGame.FOUNT).x);
    }
    for (String s : warnList) {
      w = StrictMath.max(w, (int) d.textSize(s, AGame.FOUNT).x);
    }
    w = StrictMath.min(400, w);
    // Right-aligns the block: a 16-pixel icon, the button spacing, then text up to 400 pixels
    // wide.
    int x = sm.width - MyDraw.SIDE_CLEARANCE - w - MyDraw.BUTTON_SPACING - 16;
    for (String s : errList) {
      // Errors get a reddish tint behind the icon; warnings below reuse the icon without the tint.
      d.blit(FIXER_BG, new Clr(0xbb, 0x42, 0x1d), x, y);
      d.blit(FIXER, x, y);
      d.text(s, AGame.FOUNT, x + 16 + MyDraw.BUTTON_SPACING, y, w);
      // Each row is at least as tall as the 16-pixel icon, and taller when the text wraps within
      // w.
      y += StrictMath.max(16, (int) d.textSize(s, AGame.FOUNT, 0, 0, w).height) + MyDraw.BUTTON_SPACING;
    }
    for (String s : warnList) {
      d.blit(FIXER, x, y);
      d.text(s, AGame.FOUNT, x + 16 + MyDraw.BUTTON_SPACING, y, w);
      y += StrictMath.max(16, (int) d.textSize(s, AGame.FOUNT, 0, 0, w).height) + MyDraw.BUTTON_SPACING;
    }
    if (dotDotDot) {
      d.text("...", AGame.FOUNT, x + 16 + MyDraw.BUTTON_SPACING, y, w);
      y += StrictMath.max(16, AGame.FOUNT.lineHeight) + MyDraw.BUTTON_SPACING;
    }
    bottom = y - MyDraw.BUTTON_SPACING;
  }

  @Override
  public void tick(Input in, int ms, UniScreen us) {
  }

  @Override
  public boolean chatEnabled(UniScreen us) {
    return false;
  }

  @Override
  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return false;
  }

  @Override
  public boolean arrowKeysInUse(UniScreen us) {
    return false;
  }
}
