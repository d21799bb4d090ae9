/*
 * Four secret police levels, each with a cost multiplier and a spy reduction. Names and
 * descriptions come from Lang keys built from the constant name.
 */
package com.braveno.airships;

public enum SecretPoliceLevel {
	NONE(0, 0),
	LAX(0.3, 10),
	MEDIUM(1, 20),
	SEVERE(2, 40);
	public final double costMult;
	public final int spyReduction;
	SecretPoliceLevel(double costMult, int spyReduction) {
		this.costMult = costMult;
		this.spyReduction = spyReduction;
	}
	public String getName() { return Lang._t("police_" + name()); }
	public String getDesc() { return Lang._t("police_desc_" + name()); }
}
