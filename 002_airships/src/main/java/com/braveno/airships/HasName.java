package com.braveno.airships;

/** Something with a name. */
public strictfp interface HasName {
	String getName();
}
