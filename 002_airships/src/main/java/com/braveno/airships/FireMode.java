package com.braveno.airships;

public strictfp enum FireMode {
	HOLD(1, .5), // 1x reloadFactor, 1/2 inaccuracy
	AIMED(1.5, .5), // 1.5x reloadFactor, 1/2 inaccuracy
	NORMAL(1, 1), // 1x reloadFactor, 1x inaccuracy
	RAPID(.75, 2); // .75x reloadFactor, 2x inaccuracy
	
	/**
	 * HOLD and AIMED share the halved inaccuracy and differ only in reloadFactor.
	 */
	public final double reloadFactor;
	public final double inaccuracyFactor;

	FireMode(double reloadFactor, double inaccuracyFactor) {
		this.reloadFactor = reloadFactor;
		this.inaccuracyFactor = inaccuracyFactor;
	}	
}
