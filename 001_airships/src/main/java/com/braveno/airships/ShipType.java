/*
 * Fixes the three kinds of ship, each with ground/mobility flags, its data folder name, its
 * published-item type, and multipliers for cost, maintenance, jitter and drag; buildings are the
 * only kind that is not mobile and have the lowest cost and maintenance multipliers.
 */
package com.braveno.airships;

public enum ShipType {
	AIRSHIP(false, true, "ships", PublishedItemsManager.Type.AIRSHIP, 1, 1, 1, 90),
	LANDSHIP(true, true, "landships", PublishedItemsManager.Type.LANDSHIP, 1, 1, 0.75, 145),
	BUILDING(true, false, "buildings", PublishedItemsManager.Type.BUILDING, 0.6, 0.6, 0.5, 200);
	
	public final boolean onGround;
	public final boolean mobile;
	public final String dirName;
	public final PublishedItemsManager.Type publishedItemType;
	public final double costMult;
	public final double maintenanceMult;
	public final double jitterMult;
	public final int dragMult;

	private ShipType(boolean onGround, boolean mobile, String dirName, PublishedItemsManager.Type publishedItemType, double costMult, double maintenanceMult, double jitterMult, int dragMult) {
		this.onGround = onGround;
		this.mobile = mobile;
		this.dirName = dirName;
		this.publishedItemType = publishedItemType;
		this.costMult = costMult;
		this.maintenanceMult = maintenanceMult;
		this.jitterMult = jitterMult;
		this.dragMult = dragMult;
	}
}
