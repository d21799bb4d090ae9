/*
 * Holds one list of decorative birds, fills it from the current background flavour when it is
 * empty, moves the birds only while game time runs, and draws them lit by the time of day.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public strictfp class BirdsVisualLayer implements UniScreen.VisualLayer {
	public ArrayList<Bird> birds = new ArrayList<Bird>();
	
	/**
	 * Prefers the combat background, then the world map's background at the city, then the setup
	 * background.
	 */
	public static CombatBackgroundFlavor getCBF(UniScreen us) {
		if (us.combat != null) { return us.combat.backgroundFlavor; }
		return 
			us.wm != null ? us.wm.getBackground(us.city.x, us.city.y) :
			us.setupBG;
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Refills only while the list is empty; a one-in-three chance adds geese over a wider
		// horizontal range.
		if (birds.isEmpty() && getCBF(us) != null) {
			getCBF(us).birds.spawn(birds, -800, -800, 800, 300);
			
			if (AGame.ANIM_R.nextInt(3) == 0) {
				BirdType.ofName("goose").spawn(birds, -2000, -800, 2000, 300);
			}
		}
		
		// Spawning still happens while time is paused; only movement stops.
		if (!us.isTimeMoving()) { return; }
		
		for (Bird b : birds) {
			b.tick(ms, birds);
		}
	}
	
	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) { return; }
		
		TimeOfDay tod = us.getTimeOfDay();
		for (Bird b : birds) {
			b.draw(d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
		}
	}

}
