/*
 * Holds a mod's fixed ID and checksum, plus mutable chunk list, chunk count and availability and
 * request flags.
 */
package com.braveno.airships;

import java.util.ArrayList;

public strictfp class ModInfo {
	public final String id;
	public final long checksum;
	public ArrayList<String> chunks;
	public int numChunks;
	public boolean isAvailable;
	public boolean isRequested;

	public ModInfo(String id, long checksum) {
		this.id = id;
		this.checksum = checksum;
	}
}
