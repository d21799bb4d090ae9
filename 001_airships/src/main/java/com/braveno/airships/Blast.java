/*
 * A screen shake and flash centred on a world point, both decaying on every tick. tick returns
 * true once both have dropped below 2. The contribution methods scale each effect by how far the
 * point is from the screen centre, measured in screen widths.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

public strictfp class Blast {
	public double x, y, vibrate, flash;
	public double vibrateDecay;
	
	public Blast(double x, double y, double vibrate, double flash) {
		this(x, y, vibrate, flash, .8);
	}
	
	public Blast(double x, double y, double vibrate, double flash, double vibrateDecay) {
		this.x = x;
		this.y = y;
		// This preference multiplies the shake by 150 and raises the decay to at least .95, so the
		// shake is far stronger and lasts longer.
		if (SimplePref.VLAMBEER_MODE.get()) {
			this.vibrate = vibrate * 150;
			this.vibrateDecay = Math.max(vibrateDecay, .95);
		} else {
			this.vibrate = vibrate;
			this.vibrateDecay = vibrateDecay;
		}
		this.flash = flash;
	}
	
	public boolean tick(int ms) {
		vibrate *= vibrateDecay;
		flash *= .9;
		// For example, vibrate 10 at decay .8 falls below 2 after 8 ticks (10, 8, 6.4, … 1.68),
		// provided flash has also dropped below 2.
		return vibrate < 2 && flash < 2;
	}
	
	public double getVibrateContribution(UniScreen us, ScreenMode sm) {
		double screenCenterX = us.screenToWorldX(sm.width / 2);
		double screenCenterY = us.screenToWorldY(sm.height / 2);
		double screenSize = sm.width / us.zoom;
		// This is the Manhattan distance divided by the screen width in world units. Within one
		// screen width there is no falloff. For example, at 1600 px and zoom 2 the screen spans
		// 800 world units, so a blast 1600 away contributes half.
		double distInScreenSizes = (StrictMath.abs(screenCenterX - x) + StrictMath.abs(screenCenterY - y)) / screenSize;
		return vibrate / StrictMath.max(1, distInScreenSizes);
	}
	public double getFlashContribution(UniScreen us, ScreenMode sm) {
		double screenCenterX = us.screenToWorldX(sm.width / 2);
		double screenCenterY = us.screenToWorldY(sm.height / 2);
		double screenSize = sm.width / us.zoom;
		double distInScreenSizes = (StrictMath.abs(screenCenterX - x) + StrictMath.abs(screenCenterY - y)) / screenSize;
		// The flash is also scaled by zoom squared, capped at 1, so zoomed-out views see less.
		// Results under 20 count as no flash.
		double fl = (flash / StrictMath.max(1, distInScreenSizes)) * StrictMath.min(1, us.zoom * us.zoom);
		return fl < 20 ? 0 : fl;
	}
}
