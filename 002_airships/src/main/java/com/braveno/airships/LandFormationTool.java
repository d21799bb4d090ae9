/*
 * Looks up which land formations and grid cells lie under the mouse and hands them to tool
 * subclasses, which do the drawing and click handling. Every draw, click, right-click and
 * mouse-down override first turns the screen point into a list of LFTarget by sampling a
 * size-by-size patch of points around it through ptTarget, then calls the matching abstract
 * overload with that list. Which lists are searched or changed depends on the active scene: combat
 * takes priority over city, and city over setup. createLandFormation and destroyLandFormation use
 * that same order, so a formation is removed from the list it was added to.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public abstract strictfp class LandFormationTool extends UniScreen.Tool {
  public int size = 1;
  
  /**
   * Adds lf to the lists of the active scene, so later ptTarget calls can find it; in combat it is
   * also added to the physics bodies when a physics world exists. If no scene is set, nothing is
   * added.
   */
  public void createLandFormation(UniScreen us, LandFormation lf) {
    if (us.combat != null) {
      us.combat.landFormations.add(lf);
      if (us.combat.physics != null) { us.combat.physics.bodies.add(lf); }
    } else if (us.city != null) {
      us.city.floaters.add(lf);
    } else if (us.setupFloaters != null) {
      us.setupFloaters.add(lf);
    }
  }
  
  public void destroyLandFormation(UniScreen us, LandFormation lf) {
    if (us.combat != null) {
      us.combat.landFormations.remove(lf);
      if (us.combat.physics != null) { us.combat.physics.bodies.remove(lf); }
    } else if (us.city != null) {
      us.city.floaters.remove(lf);
    } else if (us.setupFloaters != null) {
      us.setupFloaters.remove(lf);
    }
  }
  
  /**
   * Samples one point per cell of a size-by-size patch, 16 * zoom screen pixels apart, and keeps
   * each non-null hit; the list is empty when nothing is hit. With size 3 the offsets run -1, 0, 1
   * around p; with size 2 they run -1, 0, so an even patch extends up and left of the cursor.
   */
  public ArrayList<LFTarget> target(UniScreen us, Pt p) {
    ArrayList<LFTarget> l = new ArrayList<LFTarget>();
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        int offset = -size/2;
        LFTarget t = ptTarget(us, new Pt(
            p.x + (x + offset) * 16 * us.zoom, p.y + (y + offset) * 16 * us.zoom
        ));
        if (t != null) { l.add(t); }
      }
    }
    return l;
  }
  
  public static strictfp class LFTarget {
    public final LandFormation lf;
    public final int x, y;

    public LFTarget(LandFormation lf, int x, int y) {
      this.lf = lf;
      this.x = x;
      this.y = y;
    }
  }
  
  /**
   * In combat there is no separate ground, so only the combat formations are searched; in city and
   * setup the floaters are tried before the ground, and the ground is used only when no floater
   * matches.
   */
  public LFTarget ptTarget(UniScreen us, Pt p) {
    LandFormation ground;
    ArrayList<LandFormation> others;
    if (us.combat != null) {
      ground = null;
      others = us.combat.landFormations;
    } else if (us.city != null) {
      ground = us.city.ground;
      others = us.city.floaters;
    } else {
      ground = us.setupGround;
      others = us.setupFloaters;
    }
    
    if (others != null) {
      // Walking from the end gives later entries priority; the visual layer draws these lists in
      // order, so the formation drawn on top wins.
      for (int i = others.size() - 1; i >= 0; i--) {
        LandFormation lf = others.get(i);
        // floor rather than a cast, so points just left of or above the origin get cell -1 and not
        // 0.
        int x = (int) StrictMath.floor((us.screenToWorldX(p.x) - lf.getX()) / 16);
        int y = (int) StrictMath.floor((us.screenToWorldY(p.y) - lf.getY()) / 16);
        // Immobile formations only count when the point lies within their grid.
        if (lf.immobile && (x < 0 || x >= lf.grid[0].length || y >= lf.grid.length)) {
          continue;
        }
        // A point counts as a hit when its cell or any of the four cells next to it holds non-air,
        // so the edge of a formation can still be targeted from one empty cell away.
        if (lf.hasNonAirAt(x, y) || lf.hasNonAirAt(x + 1, y) || lf.hasNonAirAt(x - 1, y) || lf.hasNonAirAt(x, y + 1) || lf.hasNonAirAt(x, y - 1)) {
          return new LFTarget(lf, x, y);
        }
      }
    }
    
    if (ground != null) {
      // The cast truncates toward zero, so an offset of -8 world units gives cell 0, where the
      // floor used above would give -1.
      int x = (int) ((us.screenToWorldX(p.x) - ground.getX()) / 16);
      int y = (int) ((us.screenToWorldY(p.y) - ground.getY()) / 16);
      if (x < 0 || x >= ground.grid[0].length || y >= ground.grid.length) {
        return null;
      }
      if (ground.hasNonAirAt(x, y) || ground.hasNonAirAt(x + 1, y) || ground.hasNonAirAt(x - 1, y) || ground.hasNonAirAt(x, y + 1) || ground.hasNonAirAt(x, y - 1)) {
        return new LFTarget(ground, x, y);
      }
    }
    
    return null;
  }
  
  public abstract void drawScaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor);
  public abstract void drawUnscaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor);
  public abstract boolean click(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click);
  public abstract boolean rightClick(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click);
  public abstract boolean mouseDown(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click);

  /**
   * Targets are computed once from the unscaled cursor. drawScaled runs under the zoom-and-scroll
   * transform, and resetTransforms must come before drawUnscaled so that it draws without zoom or
   * scroll.
   */
  @Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
    ArrayList<LandFormationTool.LFTarget> lfts = target(us, cursor);
    
    d.scale(us.zoom, us.zoom);
    d.shift(us.adjScrollX, us.adjScrollY);
    
    drawScaled(d, us, lfts, cursor);
    
    d.resetTransforms();
    
    drawUnscaled(d, us, lfts, cursor);
  }

  /**
   * These overrides only compute the targets at the click point and pass the subclass's boolean
   * result straight back.
   */
  @Override public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
    return click(in, us, target(us, click), click);
  }

  @Override public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
    return rightClick(in, us, target(us, click), click);
  }

  @Override public boolean mouseDown(Input in, Pt click, ScreenMode sm, UniScreen us) {
    return mouseDown(in, us, target(us, click), click);
  }
}
