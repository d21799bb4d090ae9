/*
 * Lists the three kinds of craft and the fixed per-kind values set in the constructor: ground
 * placement, mobility, storage directory name, published-item category, and multipliers for cost,
 * maintenance, jitter and drag.
 */
package com.braveno.airships;

public enum ShipType {
	/**
	 * Only LANDSHIP and BUILDING are onGround, and only BUILDING is immobile. Buildings have the
	 * lowest cost multiplier (0.6) and the highest drag value (200).
	 */
	AIRSHIP(false, true, "ships", PublishedItemsManager.Type.AIRSHIP, 1, 1, 1, 90),
	LANDSHIP(true, true, "landships", PublishedItemsManager.Type.LANDSHIP, 0.75, 0.75, 0.75, 145),
	BUILDING(true, false, "buildings", PublishedItemsManager.Type.BUILDING, 0.6, 0.6, 0.5, 200);

	public final boolean onGround;
	public final boolean mobile;
	public final String dirName;
	public final PublishedItemsManager.Type publishedItemType;
	public final double costMult, maintenanceMult, jitterMult;
	public final int dragMult;

	ShipType(boolean onGround, boolean mobile, String dirName, PublishedItemsManager.Type publishedItemType, double costMult, double maintenanceMult, double jitterMult, int dragMult) {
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
