/*
 * A background layer of drifting floaties. It is filled on its first tick outside blueprint views,
 * animated only while time moves, and drawn with the current time of day's lighting. Blueprint
 * views skip both tick and draw.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public strictfp class FloatieVisualLayer implements UniScreen.VisualLayer {
	public ArrayList<BackgroundFloatie> floaties = new ArrayList<>();
	public static final int N_FLOATIES = 4;

	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent.drawAsBlueprint()) {
			return;
		}
		// This runs only while the list is empty, so floaties are created once rather than on
		// every tick.
		if (floaties.isEmpty()) {
			for (int i = 0; i < N_FLOATIES; i++) {
				// Makes a weighted pick: the roll is reduced by each type's weight until it goes
				// negative. For example, with weights 3 and 1, a roll of 3 picks the second type.
				int roll = AGame.ANIM_R.nextInt(BackgroundFloatie.totalWeights());
				for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) {
					roll -= t.weight;
					if (roll < 0) {
						floaties.add(new BackgroundFloatie(t, false));
						break;
					}
				}
			}
		}
		
		if (!us.isTimeMoving()) {
			return;
		}
		for (int i = 0; i < floaties.size(); i++) {
			floaties.get(i).tick(ms);
		}
	}

	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) {
			return;
		}
		TimeOfDay tod = us.getTimeOfDay();
		for (int i = 0; i < floaties.size(); i++) {
			floaties.get(i).draw(d, us.lightingMap, tod.lightStrength, tod.backdropAmbient, tod.backdropAmbientSaturation);
		}
	}
}
