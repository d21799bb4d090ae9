/*
 * Benchmark that gives every ship a fresh, initialised TacticalAI, runs 1000 ticks of 16 ms (16
 * simulated seconds) and returns the wall-clock milliseconds taken.
 */
package com.braveno.airships;

public class CombatRunner {
	public static long runAndMeasure(Combat c) {
		for (Combat.Side s : c.sides) {
			for (Airship ship : s.ships) {
				ship.ai = new TacticalAI(ship, c, s, c.otherSide(s));
				ship.ai.init();
			}
		}
		long t = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			c.tick(16, c.sides.get(0), false, 1);
		}
		return System.currentTimeMillis() - t;
	}
}
