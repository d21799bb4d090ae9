/*
 * A debug-only combat button that switches the screen's tool between a new DamageTool and
 * UniScreen.NAVIGATE, showing as selected while a DamageTool is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DamageToolToggle extends UniScreen.Button {

	@Override
	public boolean visible(UniScreen us) {
		return us.combat != null && AGame.isDebug();
	}

	@Override
	public String text(UniScreen us) {
		return "Damage";
	}

	@Override
	public void click(Input in, UniScreen us) {
		us.tool = us.tool instanceof DamageTool ? UniScreen.NAVIGATE : new DamageTool();
	}
	
	@Override
	public boolean isToggle() { return true; }

	@Override
	public boolean selected(UniScreen us) {
		return us.tool instanceof DamageTool;
	}
	
}
