/*
 * Lets the player choose an enemy ship as a tether target. Drawing highlights the enemy ship under
 * the cursor and swaps the cursor image. Clicking that ship sends tetherAt commands from the
 * current selection and returns to the navigate tool. Right-click and Escape cancel straight back
 * to navigation.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class TetherCommandTool extends UniScreen.Tool {
  public String getLabel() { return Lang._t("Launch_tether_at_"); }
  
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
    double x = us.screenToWorldX(cursor.x);
    double y = us.screenToWorldY(cursor.y);
    
    Airship hs = hoverShip(us, x, y);
    
    if (hs != null) {
      d.state.setCursor("FULL_TARGET", null);
      d.scale(us.zoom, us.zoom);
      d.shift(us.adjScrollX, us.adjScrollY);
      SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, hs, SelectionVisualLayer.SHIP_TARGET, SelectionVisualLayer.SHIP_TARGET2);
      d.resetTransforms();
    } else {
      d.state.setCursor("EMPTY_TARGET", null);
    }
  }

  /**
   * Picks the first ship on the other side whose bounding box contains the world point, so the
   * order of the enemy ship list decides overlaps. Returns null when no box contains it.
   */
  public static Airship hoverShip(UniScreen us, double x, double y) {
    Combat.Side enemy = us.combat.otherSide(us.mySide);
    Airship hs = null;
    for (Airship as : enemy.ships) {
      if (Rect2D.contains(as.getX(), as.getY(), as.getBBWidth(), as.getBBHeight(), x, y)) {
        hs = as;
        break;
      }
    }
    return hs;
  }
  
  public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
    CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
    if (us.intent instanceof CombatIntent) {
      // During combat, a click over the command buttons panel returns false without acting.
      if (click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) {
        return false;
      }
    }
    double x = us.screenToWorldX(click.x);
    double y = us.screenToWorldY(click.y);
    
    Airship hs = hoverShip(us, x, y);
    
    if (hs != null) {
      // A single selected ship that is ready is sent the command without a canShoot check.
      // Otherwise each selected ship that is ready and can shoot is sent one.
      if (us.selectedShip != null && us.selectedShip.readyForCommand()) {
        us.combat.giveCommand(
                      Client.msg("tetherAt")
                      .put("id", us.combat.getShipID(us.selectedShip))
                      .put("target", us.combat.getShipID(hs))
                    );
      } else {
        for (Airship s : us.selectedShips) {
          if (s.readyForCommand() && s.canShoot()) {
            us.combat.giveCommand(
                          Client.msg("tetherAt")
                          .put("id", us.combat.getShipID(s))
                          .put("target", us.combat.getShipID(hs))
                        );
          }
        }
      }
      // The tool reverts once an enemy ship was clicked, even if no ship received a command. A
      // click on empty space keeps the tool active but still returns true.
      us.tool = UniScreen.NAVIGATE;
    }
    return true;
  }
  
  public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
    us.tool = UniScreen.NAVIGATE;
    return true;
  }

  public void tick(Input in, int ms, UniScreen us) {
    if (in.keyPressed("ESCAPE")) {
      us.tool = UniScreen.NAVIGATE;
    }
  }
}
