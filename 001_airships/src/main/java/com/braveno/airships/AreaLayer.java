/*
 * Draws the outlines of the two deployment areas and the labels above them, except under a combat
 * intent. Lines are drawn in world coordinates. The transforms are then reset so text is placed in
 * screen pixels. Zoom and scroll are reapplied at the end so later layers draw in world
 * coordinates again.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.ScreenMode;

public strictfp class AreaLayer implements UniScreen.VisualLayer {
	@Override
	public void tick(Input in, int ms, UniScreen us) {}
	public static final Clr HAZE = new Clr(255, 255, 255, 31);
	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent instanceof CombatIntent) { return; }
		ScreenMode sm = d.frame().mode();
		double w = 2 / us.zoom;
		if (us.combat != null || us.setupFleet != null && us.intent instanceof MultiplayerSetupIntent) {
			// The left area spans x = -2800 (-3200 + 300 + 100) to -100 and the right one 100 to
			// 2800, both from y = -1088. Each gets a top edge and two side edges 1760 - 2w tall.
			d.rect(Clr.WHITE, -3200 + 300 + 100, -1088, 2700, w);
			d.rect(Clr.WHITE, -3200 + 300 + 100, -1088 + w, w, 1600 - w * 2 + 160);
			d.rect(Clr.WHITE, -100 - w, -1088 + w, w, 1600 - w * 2 + 160);
			d.rect(Clr.WHITE, 100, -1088, 2700, w);
			d.rect(Clr.WHITE, 100, -1088 + w, w, 1600 - w * 2 + 160);
			d.rect(Clr.WHITE, 3200 - 300 - 100 - w, -1088 + w, w, 1600 - w * 2 + 160);
		} else if (us.city != null) {
			// With a city but no combat or multiplayer setup, only the right area is outlined.
			d.rect(Clr.WHITE, 100, -1088, 2700, w);
			d.rect(Clr.WHITE, 100, -1088 + w, w, 1600 - w * 2 + 160);
			d.rect(Clr.WHITE, 3200 - 300 - 100 - w, -1088 + w, w, 1600 - w * 2 + 160);
		}
		d.resetTransforms();
		if (us.city != null) {
			// The name starts just right of world x = 3200, beyond the right area, and is centred
			// vertically on the screen.
			int cityX = (int) us.worldToScreenX(3200) + MyDraw.WINDOW_INSET;
			d.borderedText(us.city.name, AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, cityX, sm.height / 2 - AGame.BIG_FOUNT.height / 2);
		}
		if (us.combat != null) {
			int textX = (int) us.worldToScreenX(100) + MyDraw.UI_SPACING;
			int textY = (int) us.worldToScreenY(-1088) + MyDraw.WINDOW_INSET;
			// The setup and mission-editing intents append each side's cost after a colon.
			if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) {
				d.borderedText(us.combat.sides.get(1).getName() + ": " + us.combat.sides.get(1).getCost(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			} else {
				d.borderedText(us.combat.sides.get(1).getName(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			}
			if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) {
				// Side 0's label is right-aligned to the left area's right edge by subtracting its
				// measured width.
				textX = (int) (us.worldToScreenX(-100) - MyDraw.UI_SPACING - d.textSize(us.combat.sides.get(0).getName() + ": " + us.combat.sides.get(0).getCost(), AGame.BIG_FOUNT).x);
				d.borderedText(us.combat.sides.get(0).getName() + ": " + us.combat.sides.get(0).getCost(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			} else {
				textX = (int) (us.worldToScreenX(-100) - MyDraw.UI_SPACING - d.textSize(us.combat.sides.get(0).getName(), AGame.BIG_FOUNT).x);
				d.borderedText(us.combat.sides.get(0).getName(), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			}
		} else if (us.setupFleet != null && us.intent instanceof MultiplayerSetupIntent) {
			// When flipped, the player's label goes over the right area; otherwise it goes over
			// the left one with an extra window inset.
			if (((MultiplayerSetupIntent) us.intent).flipped) {
				int textX = (int) us.worldToScreenX(100) + MyDraw.UI_SPACING;
				int textY = (int) us.worldToScreenY(-1088) + MyDraw.WINDOW_INSET;
				d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			} else {
				int textX = (int) (us.worldToScreenX(-100) - MyDraw.UI_SPACING - MyDraw.WINDOW_INSET - d.textSize(Lang._t("Your_Side"), AGame.BIG_FOUNT).x);
				int textY = (int) us.worldToScreenY(-1088) + MyDraw.WINDOW_INSET;
				d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
			}
		} else if (us.intent instanceof DefencesIntent) {
			int textX = (int) us.worldToScreenX(100) + MyDraw.UI_SPACING;
			int textY = (int) us.worldToScreenY(-1088) + MyDraw.WINDOW_INSET;
			d.borderedText(Lang._t("Your_Side"), AGame.BIG_FOUNT, Clr.BLACK, Clr.WHITE, textX, textY);
		}
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
	}
	
}
