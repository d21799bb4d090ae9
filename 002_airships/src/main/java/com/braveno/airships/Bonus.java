package com.braveno.airships;

/** A bonus an empire or ship design can have, e.g. cheap steel or rockets. */
public strictfp enum Bonus {
	NO_BONUS, ARMOURED_TANKS, CHEAP_GUNS, CHEAP_STEEL, CHEAP_WOOD, FLAMETHROWERS, GATLING_GUNS, GRAPPLING_HOOKS, HEAVY_CANNON, HEAVY_STEEL_ARMOUR, HEAVY_WOODEN_ARMOUR, MASSIVE_STONE_WALLS, POWERFUL_EXPLOSIVES, PRECISE_GUNNERY, ROCKETS, SUSPENDIUM_CANNON;

	public static BonusSet standardSet;

	/** The constant's name, as the data files and saves spell it. */
	public final String name = name();

	/** The bonus's name in the current language. */
	public String getName() {
		return Lang._t("bonus_" + name);
	}

	/** What the bonus does, in the current language. */
	public String getDesc() {
		return Lang._t("bonus_" + name + "_desc");
	}

	public static Bonus ofName(String s) {
		return valueOf(s);
	}
}
