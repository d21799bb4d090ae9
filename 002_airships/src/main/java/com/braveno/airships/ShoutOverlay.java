/*
 * Draws speech bubbles over living crew, boarders and troops of the player's own side during
 * combat, skipping any whose text would overlap another shout. The public draw walks the sides and
 * passes each shouting crewman to the private draw. That method recomputes the bubble's screen
 * position on every call, measures its width once, then tests it against every crewman on every
 * side. Position and size are kept on the Crewman itself (shoutX, shoutY, shoutW, shoutH), so each
 * test compares against boxes left by earlier draws. shoutW also holds state: zero means not yet
 * measured, positive means shown, and negative counts up toward zero while hidden.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public class ShoutOverlay implements UniScreen.InfoPanel {
  /**
   * Left and right end caps placed on either side of the filled text box; the left cap's source
   * height also sets every shout's height.
   */
  public static Img SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
  public static Img SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
  public static Img SMALL_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
  public static Img SMALL_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
  public static Img MEDIUM_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
  public static Img MEDIUM_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
  public static Img LARGE_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
  public static Img LARGE_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
  /**
   * Fill colour for the bubble body between the two caps.
   */
  public static Clr SHOUT_BUBBLE_C = Clr.fromHex("f5edb5");
  /**
   * Prepended to each shout's text when it is drawn.
   */
  public static String SHOUT_TEXT_C = "[333333]";

  /**
   * No per-tick work here: all bubble state is updated inside draw.
   */
  @Override
  public strictfp void tick(Input in, int ms, UniScreen us) {}
  
  @Override
  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    // Nothing is drawn while the UI is hidden or when there is no combat.
    if (us.hideUI || us.combat == null) { return; }
    
    int sidesz = us.combat.sides.size();
    for (int sidei = 0; sidei < sidesz; sidei++) {
      Combat.Side side = us.combat.sides.get(sidei);
      // Only the player's side shows bubbles, though the overlap test in the private draw looks at
      // every side.
      if (side != us.mySide) { continue; }
      int ssz = side.ships.size();
      for (int si = 0; si < ssz; si++) {
        Airship ship = side.ships.get(si);
        int csz = ship.crew.size();
        for (int ci = 0; ci < csz; ci++) {
          Crewman cm = ship.crew.get(ci);
          // Dead crewmen and those without a shout are skipped.
          if (cm.shout == null || !cm.alive()) { continue; }
          draw(d, sm, us, cm);
        }
        int bsz = ship.boarders.size();
        for (int bi = 0; bi < bsz; bi++) {
          Crewman cm = ship.boarders.get(bi);
          if (cm.shout == null || !cm.alive()) { continue; }
          draw(d, sm, us, cm);
        }
      }
      int tsz = side.troops.size();
      for (int ti = 0; ti < tsz; ti++) {
        Crewman cm = side.troops.get(ti);
        if (cm.shout == null || !cm.alive()) { continue; }
        draw(d, sm, us, cm);
      }
    }
  }
  
  private strictfp void draw(MyDraw d, ScreenMode sm, UniScreen us, Crewman cm) {
    cm.shoutX = (int) us.worldToScreenX(cm.shoutOriginX);
    // The bubble is offset from its origin by (1800 - shoutMs) * 0.05 world units: with shoutMs at
    // 1800 it sits on the origin, and at 800 its Y is 50 units less.
    cm.shoutY = (int) us.worldToScreenY(cm.shoutOriginY - (1800 - cm.shoutMs) * 0.05);
    // Position is refreshed before this check. A hidden shout's negative width rises by one per
    // call, so the -100 set below keeps it hidden for 100 draws; at zero it is measured again.
    if (cm.shoutW < 0) { cm.shoutW++; return; } // Where a shout has led to overlap with another, it gets
    // hidden for a bit.
    if (cm.shoutW == 0) { cm.shoutW = (int) d.textSize(cm.shout, AGame.FOUNT).x; cm.shoutH = SHOUT_BUBBLE_LEFT.srcHeight; }
    // Measure the shout size on first draw.
    
    // Is this text going to overlap with anything else?
    int sidesz = us.combat.sides.size();
    // Any other crewman with a positive width counts, whatever its side. The first intersection
    // found hides this shout and returns before anything is drawn.
    for (int sidei = 0; sidei < sidesz; sidei++) {
      Combat.Side side = us.combat.sides.get(sidei);
      int ssz = side.ships.size();
      for (int si = 0; si < ssz; si++) {
        Airship ship = side.ships.get(si);
        int csz = ship.crew.size();
        for (int ci = 0; ci < csz; ci++) {
          Crewman cm2 = ship.crew.get(ci);
          if (cm == cm2 || cm2.shoutW <= 0) { continue; }
          if (Rect2D.intersects(cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
            cm.shoutW = -100;
            return;
          }
        }
        int bsz = ship.boarders.size();
        for (int bi = 0; bi < bsz; bi++) {
          Crewman cm2 = ship.boarders.get(bi);
          if (cm == cm2 || cm2.shoutW <= 0) { continue; }
          if (Rect2D.intersects(cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
            cm.shoutW = -100;
            return;
          }
        }
      }
      int tsz = side.troops.size();
      for (int ti = 0; ti < tsz; ti++) {
        Crewman cm2 = side.troops.get(ti);
        if (cm == cm2 || cm2.shoutW <= 0) { continue; }
        if (Rect2D.intersects(cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
          cm.shoutW = -100;
          return;
        }
      }
    }
    
    // The caps go just outside the text box and the fill covers the box. The text is drawn last,
    // one pixel down, so it sits on top.
    d.blit(SHOUT_BUBBLE_LEFT, cm.shoutX - SHOUT_BUBBLE_LEFT.srcWidth, cm.shoutY);
    d.blit(SHOUT_BUBBLE_RIGHT, cm.shoutX + cm.shoutW, cm.shoutY);
    d.rect(SHOUT_BUBBLE_C, cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH);
    d.text(SHOUT_TEXT_C + cm.shout, AGame.FOUNT, cm.shoutX, cm.shoutY + 1);
  }  

  @Override
  public strictfp boolean chatEnabled(UniScreen us) { return false; }

  @Override
  public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }

  @Override
  public strictfp boolean arrowKeysInUse(UniScreen us) { return false; }
}
