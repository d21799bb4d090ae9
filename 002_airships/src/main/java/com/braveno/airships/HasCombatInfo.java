package com.braveno.airships;

/** Something that holds the information of a combat to fight. */
public strictfp interface HasCombatInfo {
	CombatInfo getCombatInfo();
	StrategicScreen getStrategicScreen();
}
