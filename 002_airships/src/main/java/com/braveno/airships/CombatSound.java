/*
 * Immutable description of one combat sound: the effect, the source position and velocity, the
 * volume, an own flag and a loop key, all set once in the constructor.
 */
package com.braveno.airships;

public strictfp class CombatSound {
	public final SoundEffect effect;
	public final double x;
	public final double y;
	public final double xSpeed;
	public final double ySpeed;
	public final double volume;
	public final boolean own;
	public final String loopKey;

	public CombatSound(SoundEffect effect, double x, double y, double xSpeed, double ySpeed, double volume, boolean own, String loopKey) {
		this.effect = effect;
		this.x = x;
		this.y = y;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;
		this.volume = volume;
		this.own = own;
		this.loopKey = loopKey;
	}
}
