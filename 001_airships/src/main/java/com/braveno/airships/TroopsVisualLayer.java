/*
 * Draws combat troops in three stages: selection outlines, sprites, then grappling hooks and
 * ropes. The outlines mark troops attached to the selected ship or land formation and are omitted
 * when the UI is hidden. Sprites are drawn with the shader locked on the base spritesheet, and the
 * first pass hands `additionalSSBs` to each animation's draw. Each bundle that ends up in that set
 * gets its own further locked pass over all troops. Hooks and ropes are drawn last, over the
 * sprites.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.HashSet;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public strictfp class TroopsVisualLayer implements UniScreen.VisualLayer {
	@Override public void tick(Input in, int ms, UniScreen us) {}
	public static final Color ROPE_C = new Color(217, 203, 177);
	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();
	/**
	 * Per-side heraldic colour rows reused across draws: the side's three tinctures, then its
	 * first colour and first metal, refreshed before that side's troops are drawn.
	 */
	private final float[][] coaColors = new float[5][3];

	@Override public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.combat == null) { return; }
		TimeOfDay tod = us.getTimeOfDay();
		int ssz = us.combat.sides.size();
		// Selection bgs
		if (!us.hideUI) {
			for (int si = 0; si < ssz; si++) {
				Combat.Side side = us.combat.sides.get(si);
				int tsz = side.troops.size();
				for (int ti = 0; ti < tsz; ti++) {
					Crewman t = side.troops.get(ti);
					// The null checks stop troops with no attachment from matching when nothing is
					// selected.
					if ((t.attachedTo == us.selectedShip && us.selectedShip != null) || (t.attachedTo == us.selectedLF && us.selectedLF != null)) {
						// Width is divided by zoom, so it shrinks in world units as zoom grows;
						// e.g. zoom 2 gives a 1-unit outer band and a 0.5-unit inner band.
						double border = 2 / us.zoom;
						d.rect(SelectionVisualLayer.SHIP_SELECT2, t.getX() - border, t.getY() - border, t.getBBWidth() + border * 2, border);
						d.rect(SelectionVisualLayer.SHIP_SELECT2, t.getX() - border, t.getY() + t.getBBHeight(), t.getBBWidth() + border * 2, border);
						d.rect(SelectionVisualLayer.SHIP_SELECT2, t.getX() - border, t.getY() - border, border, t.getBBHeight() + border * 2);
						d.rect(SelectionVisualLayer.SHIP_SELECT2, t.getX() + t.getBBWidth(), t.getY() - border, border, t.getBBHeight() + border * 2);
						border /= 2;
						// The inner band starts at the same box edge but is half as wide, so it
						// covers the inner half of the outer band and leaves a two-tone outline.
						d.rect(SelectionVisualLayer.SHIP_SELECT, t.getX() - border, t.getY() - border, t.getBBWidth() + border * 2, border);
						d.rect(SelectionVisualLayer.SHIP_SELECT, t.getX() - border, t.getY() + t.getBBHeight(), t.getBBWidth() + border * 2, border);
						d.rect(SelectionVisualLayer.SHIP_SELECT, t.getX() - border, t.getY() - border, border, t.getBBHeight() + border * 2);
						d.rect(SelectionVisualLayer.SHIP_SELECT, t.getX() + t.getBBWidth(), t.getY() - border, border, t.getBBHeight() + border * 2);
					}
				}
			}
		}
		
		SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
		// Emptied each frame so only bundles gathered in this frame's base pass get an extra pass.
		additionalSSBs.clear();
		RotatingColoringShader.lockShader(baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
		for (int si = 0; si < ssz; si++) {
			Combat.Side side = us.combat.sides.get(si);
			coaColors[0] = side.arms.getTincture(0).replacementValue;
			coaColors[1] = side.arms.getTincture(1).replacementValue;
			coaColors[2] = side.arms.getTincture(2).replacementValue;
			coaColors[3] = side.arms.getFirstColour().replacementValue;
			coaColors[4] = side.arms.getFirstMetal().replacementValue;
			int tsz = side.troops.size();
			for (int ti = 0; ti < tsz; ti++) {
				Crewman t = side.troops.get(ti);
				t.anim.draw(d, t.getX(), t.getY(), false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint, baseSSB, additionalSSBs, coaColors, false);
			}
		}
		// Every lock is paired with an unlock before the next bundle is locked.
		RotatingColoringShader.unlockShader();
		for (SpritesheetBundle ssb : additionalSSBs) {
			RotatingColoringShader.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			for (int si = 0; si < ssz; si++) {
				Combat.Side side = us.combat.sides.get(si);
				coaColors[0] = side.arms.getTincture(0).replacementValue;
				coaColors[1] = side.arms.getTincture(1).replacementValue;
				coaColors[2] = side.arms.getTincture(2).replacementValue;
				coaColors[3] = side.arms.getFirstColour().replacementValue;
				coaColors[4] = side.arms.getFirstMetal().replacementValue;
				int tsz = side.troops.size();
				for (int ti = 0; ti < tsz; ti++) {
					Crewman t = side.troops.get(ti);
					t.anim.draw(d, t.getX(), t.getY(), false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint, ssb, null, coaColors, false);
				}
			}
			RotatingColoringShader.unlockShader();
		}
		// Hooks
		for (int si = 0; si < ssz; si++) {
			Combat.Side side = us.combat.sides.get(si);
			int tsz = side.troops.size();
			for (int ti = 0; ti < tsz; ti++) {
				Crewman t = side.troops.get(ti);
				if (t.hookLaunched) {
					double sX = t.hookSource.x;
					double sY = t.hookSource.y;
					double tX = t.hookTarget.x;
					double tY = t.hookTarget.y;
					// While the hook is in flight its head is interpolated along source to target;
					// e.g. progress 30 of distance 120 puts it a quarter of the way.
					double hX = sX + (tX - sX) * t.hookProgress / t.hookDist;
					double hY = sY + (tY - sY) * t.hookProgress / t.hookDist;
					if (t.hookedGR != null) {
						// Rope --- go directly from person!
						sX = t.getX();
						sY = t.getY();
						// Map the hook point to world coordinates
						tX += t.hookTargetBody.getX() + t.hookedGR.gridX * 16;
						tY += t.hookTargetBody.getY() + t.hookedGR.gridY * 16;
						// And put the hook right on the hookedGR
						hX = tX;
						hY = tY;
					}
					// Draw the thing that looks like a hook
					if (t.type.hookImg.machineImgCache != null) {
						// So that it can rotate without getting all dithery.
						((Image) t.type.hookImg.machineImgCache).setFilter(Image.FILTER_NEAREST);
					}
					// Rotation follows source-to-target, which for a hooked rope runs from the
					// troop's top-left corner to the hook.
					d.blit(t.type.hookImg, hX - t.type.hookImg.srcWidth / 2, hY - t.type.hookImg.srcHeight / 2, StrictMath.atan2(tY - sY, tX - sX));
					Graphics g = (Graphics) d.frame().nativeRenderer();
					g.setColor(ROPE_C);
					// Rope width scales with zoom but never drops below one pixel; the line width
					// is reset to 1 afterwards so later drawing with this renderer is unaffected.
					float lw = StrictMath.max(1f, (float) (t.type.hookRopeWidth * us.zoom));
					g.setLineWidth(lw);
					g.drawLine((float) (t.getX() + t.getBBWidth() / 2.0), (float) (t.getY() + t.getBBHeight() / 2.0), (float) hX, (float) hY);
					g.setLineWidth(1);
				}
			}
		}
	}
}
