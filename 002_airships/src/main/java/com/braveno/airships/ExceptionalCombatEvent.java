/*
 * Records one notable combat occurrence: a message, the side involved, a position, and optionally
 * the victim crew type, the ship it happened in and the weapon used. toString joins whichever
 * fields are set into one log line.
 */
package com.braveno.airships;

public strictfp class ExceptionalCombatEvent {
	public final String info;
	public final Combat.Side side;
	public final double x;
	public final double y;
	public final CrewType victimType;
	public final Airship withinShip;
	public final ModuleType weapon;

	public ExceptionalCombatEvent(String info, Combat.Side side, double x, double y, CrewType victimType,
			Airship withinShip, ModuleType weapon) {
		this.info = info;
		this.side = side;
		this.x = x;
		this.y = y;
		this.victimType = victimType;
		this.withinShip = withinShip;
		// This constructor calls isFlipped on the weapon, so the weapon must not be null. A module
		// that reports itself flipped is replaced by the value from getFlippedIfAvailable.
		this.weapon = weapon.isFlipped() ? weapon.getFlippedIfAvailable() : weapon;
	}
	
	public ExceptionalCombatEvent(String info, Combat.Side side, double x, double y, CrewType victimType, Airship withinShip) {
		this.info = info;
		this.side = side;
		this.x = x;
		this.y = y;
		this.victimType = victimType;
		this.withinShip = withinShip;
		// Events without a weapon leave it null, and toString checks for that before appending it.
		this.weapon = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(info).append(" x=").append(x).append(" y=").append(y)
				.append(" side=").append(side.getName());
		// info, x, y and side are always written, so side must be non-null. victimType, withinShip
		// and weapon are each appended only when set.
		if (victimType != null) {
			sb.append(" victim=").append(victimType.name);
		}
		if (withinShip != null) {
			sb.append(" ship=").append(withinShip.getName());
		}
		if (weapon != null) {
			sb.append(" weapon=").append(weapon.getName());
		}
		return sb.toString();
	}
}
