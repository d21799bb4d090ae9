package com.braveno.airships;

/** Editor overlay of how far each gun is from ammunition. */
public strictfp class AmmoDistOverlay extends ResourceDistOverlay {
	protected String key() { return "Ammo_dist"; }
	protected boolean stores(ModuleType mt, BonusSet bs) { return mt.getAmmo(bs) > 0; }
	protected boolean uses(ModuleType mt, BonusSet bs) { return mt.isGun(); }
}
