/*
 * Lets implementing types hand out their StrategicScreen.
 */
package com.braveno.airships;

public interface HasStrategicScreen {
	public StrategicScreen getStrategicScreen();
}
