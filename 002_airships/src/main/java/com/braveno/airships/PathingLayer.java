/*
 * Debug visual layer for combat pathing between bodies. tick refreshes the body pathing data each
 * frame and keeps a selected crew type, which X cycles through all loaded types. draw uses that
 * type's jump distance and hook rope length to link every body pair within reach. It then draws
 * the route from side 0's first ship to side 1's first ship. Last, it writes the crew type's name
 * in screen space and restores the world transform.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public strictfp class PathingLayer implements UniScreen.VisualLayer {
  private CrewType ct = null;

  public void tick(Input in, int ms, UniScreen us) {
    if (us.combat != null) {
      us.combat.bodyPathing.update(us.combat);
    }
    ArrayList<CrewType> cts = Loadable.all(CrewType.class);
    // With no crew types loaded, draw does nothing; a stale or null selection falls back to the
    // first type.
    if (cts.isEmpty()) { ct = null; return; }
    if (!cts.contains(ct)) {
      ct = cts.get(0);
    }
    if (in.keyPressed("X")) {
      ct = cts.get((cts.indexOf(ct) + 1) % cts.size());
    }
  }

  public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
    if (us.combat == null) { return; }
    if (ct == null) { return; }
    int jumpDist = ct.assumedJumpDist;
    // A crew without a hook gets -1, which rules out any hook cost of zero or more.
    int hookDist = ct.hasHook ? ct.hookRopeLength : -1;
    Graphics g = (Graphics) d.frame().nativeRenderer();
    if (us.combat.physics == null) { return; }
    g.setColor(Color.black);
    for (int srcBi = 0, bsz = us.combat.physics.bodies.size(); srcBi < bsz; srcBi++) {
      Body srcB = us.combat.physics.bodies.get(srcBi);
      for (int dstBi = 0, bsz2 = us.combat.physics.bodies.size(); dstBi < bsz2; dstBi++) {
        Body dstB = us.combat.physics.bodies.get(dstBi);
        // Rows and columns follow the order of physics.bodies, and the loop also visits each body
        // paired with itself.
        int jumpAmt = us.combat.bodyPathing.jumpMatrix[srcBi][dstBi];
        int hookAmt = us.combat.bodyPathing.hookMatrix[srcBi][dstBi];
        if (jumpAmt <= jumpDist || hookAmt <= hookDist) {
          g.setColor(Color.black);
          // The start is raised 16 and the end lowered 16, so A→B and B→A draw as separate lines.
          // The thicker first half marks the source end; green means jumpable, yellow hook only.
          int srcX = (int) (srcB.getX() + srcB.getBBWidth() / 2.0);
          int srcY = (int) (srcB.getY() + srcB.getBBHeight() / 2.0) - 16;
          int dstX = (int) (dstB.getX() + dstB.getBBWidth() / 2.0);
          int dstY = (int) (dstB.getY() + dstB.getBBHeight() / 2.0) + 16;
          g.setLineWidth(12);
          // The midpoint halves each coordinate separately, so odd values lose up to a pixel: 3/2
          // + 5/2 gives 3, not 4.
          g.drawLine(srcX, srcY, srcX / 2 + dstX / 2, srcY / 2 + dstY / 2);
          g.setLineWidth(6);
          g.drawLine(srcX / 2 + dstX / 2, srcY / 2 + dstY / 2, dstX, dstY);
          g.setColor(jumpAmt <= jumpDist ? Color.green : Color.yellow);
          g.setLineWidth(6);
          g.drawLine(srcX, srcY, srcX / 2 + dstX / 2, srcY / 2 + dstY / 2);
          g.setLineWidth(3);
          g.drawLine(srcX / 2 + dstX / 2, srcY / 2 + dstY / 2, dstX, dstY);
        }
      }
    }
    if (!us.combat.sides.get(0).ships.isEmpty() && !us.combat.sides.get(1).ships.isEmpty()) {
      boolean needsGrappling = false;
      // Tries a jump-only path first, and only if none exists retries with hooks allowed, drawing
      // that route red instead of blue.
      ArrayList<GridBody> path = us.combat.bodyPathing.getPath(
          us.combat.sides.get(0).ships.get(0), us.combat.sides.get(1).ships.get(0),
          jumpDist, -1, us.combat);
      if (path == null) {
        path = us.combat.bodyPathing.getPath(
            us.combat.sides.get(0).ships.get(0), us.combat.sides.get(1).ships.get(0),
            jumpDist, hookDist, us.combat);
        needsGrappling = true;
      }
      if (path != null) {
        // The start ship is inserted into the returned list so that the first drawn leg begins at
        // it.
        path.add(0, us.combat.sides.get(0).ships.get(0));
        for (int pi = 0; pi < path.size() - 1; pi++) {
          GridBody srcB = path.get(pi);
          GridBody dstB = path.get(pi + 1);
          int srcX = (int) (srcB.getX() + srcB.getBBWidth() / 2.0);
          int srcY = (int) (srcB.getY() + srcB.getBBHeight() / 2.0);
          int dstX = (int) (dstB.getX() + dstB.getBBWidth() / 2.0);
          int dstY = (int) (dstB.getY() + dstB.getBBHeight() / 2.0);
          g.setColor(Color.black);
          g.setLineWidth(6);
          g.drawLine(srcX, srcY, dstX, dstY);
          g.setColor(needsGrappling ? Color.red : Color.blue);
          g.setLineWidth(3);
          g.drawLine(srcX, srcY, dstX, dstY);
        }
      }
    }

    g.setLineWidth(1);
    g.setColor(Color.white);
    // The name is drawn in screen space, after which zoom and scroll are reapplied to restore the
    // world transform.
    d.resetTransforms();
    d.text(ct.getName(), AGame.FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING);
    d.scale(us.zoom, us.zoom);
    d.shift(us.adjScrollX, us.adjScrollY);
  }
}
