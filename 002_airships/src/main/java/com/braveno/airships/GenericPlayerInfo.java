/*
 * Player view that exposes a name and a coat of arms.
 */
package com.braveno.airships;

public interface GenericPlayerInfo {
	String name();	
	CoatOfArms getArms();
}
