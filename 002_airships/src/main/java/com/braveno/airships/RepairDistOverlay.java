package com.braveno.airships;

/** Editor overlay of how far each module is from repair supplies. */
public strictfp class RepairDistOverlay extends ResourceDistOverlay {
	protected String key() { return "Repair_dist"; }
	protected boolean stores(ModuleType mt, BonusSet bs) { return mt.getRepair(bs) > 0; }
	protected boolean uses(ModuleType mt, BonusSet bs) { return true; }
}
