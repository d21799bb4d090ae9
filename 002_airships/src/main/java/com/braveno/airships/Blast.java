/*
 * Models a transient screen shake and flash at a world point. Each tick decays both values, and
 * the caller can drop the blast once tick returns true. The contributions weaken with distance
 * from the screen centre, measured in screen widths.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

public strictfp class Blast {
	public double x;
	public double y;
	public double vibrate;
	public double flash;
	public double vibrateDecay;

	public Blast(double x, double y, double vibrate, double flash) {
		this(x, y, vibrate, flash, 0.8);
	}
	
	public Blast(double x, double y, double vibrate, double flash, double vibrateDecay) {
		this.x = x;
		this.y = y;
		// This mode multiplies the shake by 150 and keeps the decay at 0.95 or above, so the shake
		// lasts longer.
		if (SimplePref.VLAMBEER_MODE.get()) {
			this.vibrate = vibrate * 150;
			this.vibrateDecay = Math.max(vibrateDecay, 0.95);
		} else {
			this.vibrate = vibrate;
			this.vibrateDecay = vibrateDecay;
		}
		this.flash = flash;
	}

	public boolean tick(int ms) {
		vibrate *= vibrateDecay;
		flash *= 0.9;
		// Decay happens per call, not per millisecond. A flash of 100 falls below 2 after 38
		// calls, since 0.9^38 ≈ 0.018.
		return vibrate < 2 && flash < 2;
	}
	
	public double getVibrateContribution(UniScreen us, ScreenMode sm) {
		double screenCenterX = us.screenToWorldX(sm.width / 2);
		double screenCenterY = us.screenToWorldY(sm.height / 2);
		double screenSize = sm.width / us.zoom;
		// Manhattan distance divided by the visible world width; anything within one width gets
		// full strength, and at three widths it gets a third.
		double distInScreenSizes = (StrictMath.abs(screenCenterX - x) + StrictMath.abs(screenCenterY - y)) / screenSize;
		return vibrate / StrictMath.max(1, distInScreenSizes);
	}

	public double getFlashContribution(UniScreen us, ScreenMode sm) {
		double screenCenterX = us.screenToWorldX(sm.width / 2);
		double screenCenterY = us.screenToWorldY(sm.height / 2);
		double screenSize = sm.width / us.zoom;
		double distInScreenSizes = (StrictMath.abs(screenCenterX - x) + StrictMath.abs(screenCenterY - y)) / screenSize;
		// Zooming out dims the flash by zoom² (zoom 0.5 gives a quarter), and results under 20 are
		// dropped to zero.
		double fl = flash / StrictMath.max(1,  distInScreenSizes) * StrictMath.min(1, us.zoom * us.zoom);
		return fl < 20 ? 0 : fl;
	}

}
