package com.braveno.airships;

/** File-screen filter that only lets through ship designs the player can afford: their cost, or refit cost from refitFrom, within budget. */
public strictfp class AffordableFilter implements FileScreen.Filter {
	private final int budget;
	private final ShipHelperWidget shw;
	private final Airship refitFrom;

	public AffordableFilter(int budget, ShipHelperWidget shw, Airship refitFrom) {
		this.budget = budget;
		this.shw = shw;
		this.refitFrom = refitFrom;
	}

	/** A design not yet read, or that cannot be read, is not let through. */
	public boolean retain(String s) {
		ShipHelperWidget.ShipInfo si = shw.getInfo(s);
		if (si == null || !si.loadable) { return false; }
		return (refitFrom != null && si.refitCostFrom == refitFrom ? si.refitCost : si.cost) <= budget;
	}
}
