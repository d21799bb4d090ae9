/*
 * Draws arena walls and side labels over the world view, except while a CombatIntent is active.
 * The walls are drawn in world units with a thickness of 2/zoom, which keeps them about two pixels
 * wide on screen. resetTransforms then switches to screen coordinates, and the labels are placed
 * by mapping world edges through worldToScreenX/Y. The zoom and scroll transforms are applied
 * again at the end, so the call leaves world coordinates in place.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.ScreenMode;

public strictfp class AreaLayer implements UniScreen.VisualLayer {
  public void tick(Input in, int ms, UniScreen us) {}

  public static final Clr HAZE = new Clr(255, 255, 255, 31);
  
  public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
    if (us.intent instanceof CombatIntent) { return; }
    ScreenMode sm = d.frame().mode();
    
    // At zoom 0.5, w is 4 world units, which is 2 screen pixels.
    double w = 2.0 / us.zoom;
    
    // The left box spans x -2800 to -100 and the right box 100 to 2800, leaving a 200-unit gap
    // between them.
    if (us.combat != null || (us.setupFleet != null && us.intent instanceof MultiplayerSetupIntent)) {
      // Walls
      d.rect(Clr.WHITE, -2800.0, -1088.0, 2700.0, w);
      // Each side wall starts just below the top wall and is 1760 - 2w tall.
      d.rect(Clr.WHITE, -2800.0, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
      d.rect(Clr.WHITE, -100.0 - w, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
      
      d.rect(Clr.WHITE, 100.0, -1088.0, 2700.0, w);
      d.rect(Clr.WHITE, 100.0, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
      d.rect(Clr.WHITE, 3200.0 - w - 400.0, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
    } else if (us.city != null) {
      // With a city but no combat, only the right box is drawn.
      d.rect(Clr.WHITE, 100.0, -1088.0, 2700.0, w);
      d.rect(Clr.WHITE, 100.0, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
      d.rect(Clr.WHITE, 3200.0 - w - 400.0, -1088.0 + w, w, 1600.0 - w * 2 + 160.0);
    }
    d.resetTransforms();
        
    if (us.city != null) {
      // The city name sits just right of the right box's outer edge and is centred vertically on
      // the screen.
      int cityNameX = (int) us.worldToScreenX(3200.0) + MyDraw.WINDOW_INSET;
      d.borderedText(us.city.name, AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, cityNameX, sm.height / 2 - AGame.BIG_FOUNT.height / 2);
    }
    
    if (us.combat != null) {
      int x = (int) us.worldToScreenX(100.0) + MyDraw.UI_SPACING;
      int y = (int) us.worldToScreenY(-1088.0) + MyDraw.WINDOW_INSET;
      
      // During setup intents the label also shows the side's cost.
      if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) {
        // Side 1 is labelled at the inner left edge of the right box.
        d.borderedText(us.combat.sides.get(1).getName() + ": " + us.combat.sides.get(1).getCost(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      } else {
        d.borderedText(us.combat.sides.get(1).getName(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      }
      
      if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) {
        // Side 0 is right-aligned: its text width is subtracted, so the text ends UI_SPACING left
        // of x = -100.
        x = (int) (us.worldToScreenX(-100.0) - MyDraw.UI_SPACING - d.textSize(us.combat.sides.get(0).getName() + ": " + us.combat.sides.get(0).getCost(), AGame.BIG_FOUNT).x);
        d.borderedText(us.combat.sides.get(0).getName() + ": " + us.combat.sides.get(0).getCost(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      } else {
        x = (int) (us.worldToScreenX(-100.0) - MyDraw.UI_SPACING - d.textSize(us.combat.sides.get(0).getName(), AGame.BIG_FOUNT).x);
        d.borderedText(us.combat.sides.get(0).getName(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      }
    } else if (us.setupFleet != null && us.intent instanceof MultiplayerSetupIntent) {
      // When flipped, the player's label goes over the right box; otherwise it goes over the left
      // box with an extra WINDOW_INSET of margin.
      if (((MultiplayerSetupIntent) us.intent).flipped) {
        int x = (int) us.worldToScreenX(100.0) + MyDraw.UI_SPACING;
        int y = (int) us.worldToScreenY(-1088.0) + MyDraw.WINDOW_INSET;
        d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      } else {
        int x = (int) (us.worldToScreenX(-100.0) - MyDraw.UI_SPACING - MyDraw.WINDOW_INSET - d.textSize(Lang._t("Your_Side"), AGame.BIG_FOUNT).x);
        int y = (int) us.worldToScreenY(-1088.0) + MyDraw.WINDOW_INSET;
        d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
      }
    } else if (us.intent instanceof DefencesIntent) {
      int x = (int) us.worldToScreenX(100.0) + MyDraw.UI_SPACING;
      int y = (int) us.worldToScreenY(-1088.0) + MyDraw.WINDOW_INSET;
      d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, x, y);
    }
    
    // Restores world coordinates after the screen-space text.
    d.scale(us.zoom, us.zoom);
    d.shift(us.adjScrollX, us.adjScrollY);
  }
}
