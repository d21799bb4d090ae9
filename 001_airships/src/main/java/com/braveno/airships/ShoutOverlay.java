/*
 * Draws speech bubbles above living crewmen on the viewer's own side that currently have a shout.
 * The public draw walks that side's ship crews, boarders and troops and hands each such crewman to
 * the private draw. The private draw places the bubble in screen space and measures it once. It
 * hides the bubble when it overlaps a visible bubble belonging to any crewman on any side. Bubble
 * geometry is kept in the crewman's shout fields and carried across frames, so which of two
 * overlapping bubbles survives depends on the order crewmen are visited.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class ShoutOverlay implements UniScreen.InfoPanel {
	/**
	 * All the left and right cap variants point at the same region of the ui sheet; only the plain
	 * pair is drawn here.
	 */
	public static Img SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
	public static Img SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
	public static Img SMALL_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
	public static Img SMALL_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
	public static Img MEDIUM_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
	public static Img MEDIUM_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
	public static Img LARGE_SHOUT_BUBBLE_LEFT = new Img("ui", 105, 890, 4, 14, false);
	public static Img LARGE_SHOUT_BUBBLE_RIGHT = new Img("ui", 109, 890, 4, 14, false);
	
	public static Clr SHOUT_BUBBLE_C = Clr.fromHex("f5edb5");
	/**
	 * Colour markup placed before the shout text.
	 */
	public static String SHOUT_TEXT_C = "[333333]";
	
	@Override public void tick(Input in, int ms, UniScreen us) {}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI || us.combat == null) { return; }
		for (int sidei = 0, sidesz = us.combat.sides.size(); sidei < sidesz; sidei++) {
			Combat.Side side = us.combat.sides.get(sidei);
			// Only the local side's shouts are drawn, though bubbles of any side can still block
			// them in the overlap check.
			if (side != us.mySide) { continue; }
			for (int si = 0, ssz = side.ships.size(); si < ssz; si++) {
				Airship ship = side.ships.get(si);
				for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
					Crewman cm = ship.crew.get(ci);
					if (cm.shout != null && cm.alive()) { draw(d, sm, us, cm); }
				}
				for (int bi = 0, bsz = ship.boarders.size(); bi < bsz; bi++) {
					Crewman cm = ship.boarders.get(bi);
					if (cm.shout != null && cm.alive()) { draw(d, sm, us, cm); }
				}
			}
			for (int ti = 0, tsz = side.troops.size(); ti < tsz; ti++) {
				Crewman cm = side.troops.get(ti);
				if (cm.shout != null && cm.alive()) { draw(d, sm, us, cm); }
			}
		}
	}

	private void draw(MyDraw d, ScreenMode sm, UniScreen us, Crewman cm) {
		cm.shoutX = (int) us.worldToScreenX(cm.shoutOriginX);
		// The bubble rises as shoutMs falls: shoutMs 1800 gives no lift, and shoutMs 800 lifts it
		// 50 world units.
		cm.shoutY = (int) us.worldToScreenY(cm.shoutOriginY - (1800 - cm.shoutMs) * 0.05);
		// A negative width is a hide countdown: after an overlap it is set to -100 and rises by
		// one per call, so the bubble stays hidden for 100 calls and is then measured again.
		if (cm.shoutW < 0) {
			cm.shoutW++;
			return;				
		}

		// Zero width means unmeasured: the text width is taken once, and the height comes from the
		// cap image.
		if (cm.shoutW == 0) {
			cm.shoutW = (int) d.textSize(cm.shout, AGame.FOUNT).x;
			cm.shoutH = SHOUT_BUBBLE_LEFT.srcHeight;
		}
		// Only bubbles with positive width block, so hidden or unmeasured bubbles never cause
		// another to hide.
		for (int sidei = 0, sidesz = us.combat.sides.size(); sidei < sidesz; sidei++) {
			Combat.Side side = us.combat.sides.get(sidei);
			for (int si = 0, ssz = side.ships.size(); si < ssz; si++) {
				Airship ship = side.ships.get(si);
				for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
					Crewman cm2 = ship.crew.get(ci);
					if (cm != cm2 && cm2.shoutW > 0 && Rect2D.intersects(
							cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
						cm.shoutW = -100; // Timeout at also disappear
						return;
					}
				}
				for (int bi = 0, bsz = ship.boarders.size(); bi < bsz; bi++) {
					Crewman cm2 = ship.boarders.get(bi);
					if (cm != cm2 && cm2.shoutW > 0 && Rect2D.intersects(
							cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
						cm.shoutW = -100; // Timeout at also disappear
						return;
					}
				}
			}
			for (int ti = 0, tsz = side.troops.size(); ti < tsz; ti++) {
				Crewman cm2 = side.troops.get(ti);
				if (cm != cm2 && cm2.shoutW > 0 && Rect2D.intersects(
						cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH, cm2.shoutX, cm2.shoutY, cm2.shoutW, cm2.shoutH)) {
					cm.shoutW = -100; // Timeout at also disappear
					return;
				}
			}
		}

		// The caps sit just outside the text rectangle on each side, and the filled rect spans the
		// text width between them.
		d.blit(SHOUT_BUBBLE_LEFT, cm.shoutX - SHOUT_BUBBLE_LEFT.srcWidth, cm.shoutY);
		d.blit(SHOUT_BUBBLE_RIGHT, cm.shoutX + cm.shoutW, cm.shoutY);
		d.rect(SHOUT_BUBBLE_C, cm.shoutX, cm.shoutY, cm.shoutW, cm.shoutH);
		// The text is drawn one pixel below the bubble top.
		d.text(SHOUT_TEXT_C + cm.shout, AGame.FOUNT, cm.shoutX, cm.shoutY + 1);
		
	}	

	/**
	 * The overlay takes no scroll, chat or arrow-key input.
	 */
	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	@Override public boolean chatEnabled(UniScreen us) { return false; }
	@Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}
