/*
 * A toolbar button, hidden for challenge intents, plus static helpers that set a UniScreen's zoom
 * and scroll. zoomToFit builds a box around the relevant ships, padding each by 100 with sizes
 * taken as getWidth and getHeight times 16. It clamps the box, picks the zoom that fits it on
 * screen, and blends the result with the current view by mixFactor. zoomToEditShip does the same
 * for one edited ship, leaving room for a side panel.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.ScreenMode;

public strictfp class ZoomToFitButton extends UniScreen.Button {
	@Override public String hotkey(UniScreen us) { return null; }
	@Override public boolean visible(UniScreen us) {
		return !(us.intent instanceof ChallengeEditShipIntent || us.intent instanceof ChallengeCombatIntent);
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Zoom_to_fit");
	}

	@Override
	public void click(Input in, UniScreen us) {
		zoomToFit(in, us, 1);
	}

	public static void zoomOut(Input in, UniScreen us) {
		// For a 1920x1080 screen the terms are 0.6125, 0.2909 and 0.6, so the minimum is 0.2909
		// and the maximum gives 0.6125.
		us.zoom = StrictMath.max(0.49 * in.mode().width / 1536, StrictMath.min(0.00015151515151515152 * in.mode().width, 0.0005555555555555556 * in.mode().height));
		us.scrollX = 0;
		us.scrollY = 0;
	}
	public static void zoomOutToDefences(Input in, UniScreen us) {
		us.zoom = StrictMath.max(0.49 * in.mode().width / 1536, StrictMath.min(0.00015151515151515152 * in.mode().width, 0.0005555555555555556 * in.mode().height));
		// The scroll is divided by zoom, so at a zoom of 0.6125 the view moves to about -5224.
		us.scrollX = (int) (-3200.0 / us.zoom);
		us.scrollY = 0;
	}
	public static void zoomToFit(Input in, UniScreen us, double mixFactor) {
		// The box starts inverted, so the first ship included replaces all four bounds.
		int left = 10000;
		int right = -10000;
		int top = 10000;
		int bottom = -10000;
		boolean hasShips = false;
		if (us.combat != null) {
			for (Combat.Side s : us.combat.sides) {
				for (Airship ship : s.ships) {
					// Ships in combat or with flyers come first. The second loop below frames
					// every ship only when none qualify.
					if (ship.inCombat(us.combat) || ship.hasFlyers()) {
						hasShips = true;
						left = StrictMath.min(ship.getIntX() - 100, left);
						right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, right);
						top = StrictMath.min(ship.getIntY() - 100, top);
						bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, bottom);
					}
				}
			}
			if (!hasShips) {
				for (Combat.Side s : us.combat.sides) {
					for (Airship ship : s.ships) {
						hasShips = true;
						left = StrictMath.min(ship.getIntX() - 100, left);
						right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, right);
						top = StrictMath.min(ship.getIntY() - 100, top);
						bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, bottom);
					}
				}
			}
		} else if (us.city != null) {
			for (Airship ship : us.city.getDefences()) {
				hasShips = true;
				left = StrictMath.min(ship.getIntX() - 100, left);
				right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, right);
				top = StrictMath.min(ship.getIntY() - 100, top);
				bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, bottom);
			}
			Fleet fl = us.wm.getGarrison(us.city);
			if (fl != null) {
				for (Airship ship : fl.actives) {
					hasShips = true;
					left = StrictMath.min(ship.getIntX() - 100, left);
					right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, right);
					top = StrictMath.min(ship.getIntY() - 100, top);
					bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, bottom);
				}
			}
		} else if (us.standaloneEditShip != null && !us.standaloneEditShip.modules.isEmpty()) {
			Airship ship = us.standaloneEditShip;
			hasShips = true;
			left = StrictMath.min(ship.getIntX() - 100, left);
			right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, right);
			top = StrictMath.min(ship.getIntY() - 100, top);
			bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, bottom);
		}
		// With no ships found the view stays as it was.
		if (!hasShips) return;
		ScreenMode sm = in.mode();
		// Left and right are clamped to plus or minus 3199 and bottom to 832, while top is left
		// unclamped.
		left = StrictMath.max(left, -3199);
		right = StrictMath.min(right, 3199);
		bottom = StrictMath.min(bottom, 832);
		int w = right - left;
		double wZoom = 1.0 / w * sm.width;
		int h = bottom - top;
		double hZoom = 1.0 / h * sm.height;
		// The smaller ratio keeps both axes on screen. For example, a 2000x800 box on 1920x1080
		// gives 0.96 and 1.35, so 0.96 is used.
		double zoom = StrictMath.min(wZoom, hZoom);
		// The scroll is the negated box centre, and w/2 and h/2 use integer division.
		double scrollX = -left - w / 2;
		double scrollY = -top - h / 2;
		// A mixFactor of 1, as click uses, replaces the view. Smaller values move only that
		// fraction of the way, so 0.1 covers a tenth per call.
		us.zoom = us.zoom * (1 - mixFactor) + zoom * mixFactor;
		us.scrollX = (int) (us.scrollX * (1 - mixFactor) + scrollX * mixFactor);
		us.scrollY = (int) (us.scrollY * (1 - mixFactor) + scrollY * mixFactor);
		if (us.intent instanceof ChallengeCombatIntent) {
			// This factor applies after the blend, to the blended zoom.
			us.zoom *= 0.65;
		}
	}
	public static void zoomToEditShip(Input in, UniScreen us) {
		if (!(us.intent instanceof EditShipIntent)) return;
		// The panel takes 30 percent of the screen width, at least 320, so 576 on a 1920-wide
		// screen.
		int panelW = StrictMath.max(320, (int) (in.mode().width * 0.3));
		Airship ship = ((EditShipIntent) us.intent).getShip(us);
		int left = StrictMath.min(ship.getIntX() - 100, 10000);
		int right = StrictMath.max(ship.getIntX() + ship.getWidth() * 16 + 100, -10000);
		int top = StrictMath.min(ship.getIntY() - 100, 10000);
		int bottom = StrictMath.max(ship.getIntY() + ship.getHeight() * 16 + 100, -10000);
		ScreenMode sm = in.mode();
		int w = right - left;
		double wZoom = 1.0 / w * (sm.width - panelW);
		int h = bottom - top;
		double hZoom = 1.0 / h * sm.height;
		us.zoom = StrictMath.min(wZoom, hZoom);
		// Half the panel width, converted to world units by dividing by zoom, shifts the ship's
		// centre into the area the panel leaves free.
		us.scrollX = -left - w / 2 + (int) (panelW / 2 / us.zoom);
		us.scrollY = -top - h / 2;
		if (us.intent instanceof ChallengeEditShipIntent) {
			// The extra scroll equals 100 screen pixels at the new zoom.
			us.scrollY += 100 / us.zoom;
		}
	}
}
