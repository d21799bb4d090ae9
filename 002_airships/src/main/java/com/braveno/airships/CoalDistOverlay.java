package com.braveno.airships;

/** Editor overlay of how far each engine is from coal. */
public strictfp class CoalDistOverlay extends ResourceDistOverlay {
	protected String key() { return "Coal_dist"; }
	protected boolean stores(ModuleType mt, BonusSet bs) { return mt.getCoal(bs) > 0; }
	protected boolean uses(ModuleType mt, BonusSet bs) { return mt.getCoalReload(bs) > 0; }
}
