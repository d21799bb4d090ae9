package com.braveno.airships;

/**
 * How an empire takes over a conquered city (strategic campaign); each empire gets one at random
 * when the world is made and the AI uses it, the player picks one per city. Until takeoverAmount has
 * reached TAKEOVER_AMOUNT the city pays nothing; speed is the progress per ms, costPerDay the money it
 * takes a day, and economicDamage what it leaves the city with.
 */
public strictfp enum TakeoverMethod {
	OCCUPATION(1, 0, 0),
	BRIBERY(3, 6, 0),
	SUPPRESSION(3, 0, 2);

	/** 40 days at speed 1. */
	public static final int TAKEOVER_AMOUNT = 40 * WorldMap.MS_PER_DAY;

	public final int speed;
	public final int costPerDay;
	public final int economicDamage;

	TakeoverMethod(int speed, int costPerDay, int economicDamage) {
		this.speed = speed;
		this.costPerDay = costPerDay;
		this.economicDamage = economicDamage;
	}

	public String getName() { return Lang._t("takeover_" + name()); }
	public String getDesc() { return Lang._t("takeover_desc_" + name()); }
}
