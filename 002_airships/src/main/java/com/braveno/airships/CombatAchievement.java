package com.braveno.airships;

import java.util.*;

/**
 * The progress of one achievement through a combat, for the player's side: each tick it looks at the combat and
 * awards the achievement once its condition holds (Achievement lists them; those that a fight earns are here).
 */
public strictfp class CombatAchievement {
	public final Achievement achievement;
	/** Per enemy ship, the collision damage it had taken at the last look. */
	private final HashMap<Airship, Integer> collisionDamage = new HashMap<>();

	public CombatAchievement(Achievement achievement) {
		this.achievement = achievement;
	}

	/** The achievements a combat can still earn. */
	public static ArrayList<CombatAchievement> get() {
		ArrayList<CombatAchievement> l = new ArrayList<>();
		for (Achievement a : new Achievement[] { Achievement.RAMMING, Achievement.FORCE_DOWN, Achievement.LAND_ROCK, Achievement.BOARDING, Achievement.EVADE_BOARDERS, Achievement.BROADSIDE }) {
			if (!Achievement.isAchieved(a)) { l.add(new CombatAchievement(a)); }
		}
		return l;
	}

	public void tick(Combat combat, Combat.Side side) {
		if (Achievement.isAchieved(achievement) || side == null) { return; }
		if (holds(combat, side, combat.otherSide(side))) { Achievement.achieve(achievement); }
	}

	private boolean holds(Combat c, Combat.Side mine, Combat.Side enemy) {
		switch (achievement) {
			case RAMMING:
				boolean rammed = false;
				for (Airship e : enemy.ships) {
					int before = collisionDamage.containsKey(e) ? collisionDamage.get(e) : 0;
					collisionDamage.put(e, e.getStat("collisionDamage"));
					boolean intact = false;
					for (Module m : e.modules) { intact |= m.hp > 0; }
					if (intact || e.getStat("collisionDamage") <= before) { continue; }
					for (Airship s : mine.ships) {
						rammed |= Rect2D.intersects(s.getX() - 8, s.getY() - 8, s.getBBWidth() + 16, s.getBBHeight() + 16, e.getX(), e.getY(), e.getBBWidth(), e.getBBHeight());
					}
				}
				return rammed;
			case FORCE_DOWN:
				for (Airship e : enemy.ships) {
					if (e.type == ShipType.AIRSHIP && !e.canFly() && e.grounded()) { return true; }
				}
				return false;
			case LAND_ROCK:
				for (Airship s : mine.ships) {
					if (s.type == ShipType.AIRSHIP && s.sitting && s.grounded() && s.lastGrounded instanceof LandFormation && !s.lastGrounded.isImmobile()) { return true; }
				}
				return false;
			case BOARDING:
				for (Airship s : mine.ships) {
					if (s.captured && enemy.originalComposition.contains(s)) { return true; }
				}
				return false;
			case EVADE_BOARDERS:
				return enemy.getStat("crewFallen") > 0;
			case BROADSIDE:
				int n = 0;
				for (Airship s : mine.ships) {
					for (Module m : s.modules) {
						if (m.fired && m.type.isGun()) { n++; }
					}
				}
				return n >= 10;
			default:
				return false;
		}
	}
}
