package com.braveno.airships;

/** A charge (heraldic figure) on a coat of arms. */
public strictfp class Charge {
	public Appearance app;
	public Bonus bonus;
	public Tech tech;

	public static Charge bonusGiver(Bonus bonus) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getBonusOrTechDesc() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ScreenModeEntry getPlural() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
