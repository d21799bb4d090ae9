/*
 * A toggle, available in combat other than challenges. While it is on, each tick zooms the camera
 * to fit the action and sets overrideCamera.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class FollowActionButton extends UniScreen.Button {
	public boolean follow;
	
	public boolean visible(UniScreen us) {
		return us.intent instanceof CombatIntent && !(us.intent instanceof ChallengeCombatIntent);
	}
	
	public boolean isToggle() { return true; }
	public boolean selected(UniScreen us) { return follow; }
	public String text(UniScreen us) { return Lang._t("Follow_action"); }

	public void click(Input in, UniScreen us) {
		follow = !follow;
	}

	public void tick(Input in, UniScreen us) {
		if (follow) { ZoomToFitButton.zoomToFit(in, us, 0.1); }
		// overrideCamera is written on every tick, so turning follow off clears it on the next
		// tick.
		us.overrideCamera = follow;
	}
}
