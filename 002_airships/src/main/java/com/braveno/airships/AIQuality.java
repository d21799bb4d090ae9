/*
 * AI quality levels; each constant's display name is looked up in Lang under "ai_" plus the
 * constant's name.
 */
package com.braveno.airships;

public enum AIQuality {
	INACTIVE, STUPID, NORMAL, SMART, ;
	public String getName() { return Lang._t("ai_" + name()); }
}
