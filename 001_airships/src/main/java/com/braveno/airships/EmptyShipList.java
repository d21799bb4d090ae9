/*
 * Shared ShipList with no entries: size is 0 and get throws ArrayIndexOutOfBoundsException for any
 * index.
 */
package com.braveno.airships;

public strictfp class EmptyShipList implements ShipList {
	public static final EmptyShipList INSTANCE = new EmptyShipList();

	private EmptyShipList() {}

	@Override
	public int size() { return 0; }

	@Override
	public Airship get(int index) { throw new ArrayIndexOutOfBoundsException(index); }
}
