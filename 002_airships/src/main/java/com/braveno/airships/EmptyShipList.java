/*
 * Shared, stateless ShipList with no elements: size is 0 and every get throws.
 */
package com.braveno.airships;

public strictfp class EmptyShipList implements ShipList {
	public static final EmptyShipList INSTANCE = new EmptyShipList();
	
	private EmptyShipList() {}
	
	public int size() {
		return 0;
	}

	public Airship get(int index) {
		throw new ArrayIndexOutOfBoundsException(index);
	}
}
