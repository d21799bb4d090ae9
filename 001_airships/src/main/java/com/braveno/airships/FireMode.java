/*
 * Each fire mode carries two constant factors, one for reloading and one for inaccuracy; NORMAL
 * uses 1 for both.
 */
package com.braveno.airships;

public strictfp enum FireMode {
	HOLD(1, 0.5), AIMED(1.5, 0.5), NORMAL(1, 1), RAPID(0.75, 2);

	public final double reloadFactor;
	public final double inaccuracyFactor;
	
	private FireMode(double reloadFactor, double inaccuracyFactor) {
		this.reloadFactor = reloadFactor;
		this.inaccuracyFactor = inaccuracyFactor;
	}
}
