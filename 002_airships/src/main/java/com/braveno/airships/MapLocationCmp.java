/*
 * Orders map locations by ascending id, using the difference of their ids.
 */
package com.braveno.airships;

import java.util.Comparator;

public class MapLocationCmp implements Comparator<MapLocation> {
	public strictfp int compare(MapLocation o1, MapLocation o2) {
		return o1.id - o2.id;
	}
	
}
