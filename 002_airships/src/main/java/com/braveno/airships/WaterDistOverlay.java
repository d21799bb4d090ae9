package com.braveno.airships;

/** Editor overlay of how far each module is from water to put out its fires. */
public strictfp class WaterDistOverlay extends ResourceDistOverlay {
	protected String key() { return "Water_dist"; }
	protected boolean stores(ModuleType mt, BonusSet bs) { return mt.getWater(bs) > 0; }
	protected boolean uses(ModuleType mt, BonusSet bs) { return true; }
}
