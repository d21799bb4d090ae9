package com.braveno.airships;

/** The bounding box of something in the combat physics. */
public strictfp interface PhysicsRect {
	double getBBHeight();
	double getBBWidth();
	double getX();
	double getY();
}
