package com.braveno.airships;

/** A season of the strategic campaign: a quarter of the calendar year, starting with winter. */
public strictfp enum Season {
	WINTER, SPRING, SUMMER, AUTUMN;

	/** The season at a campaign age in ms, by the calendar of EmpireStat (see WorldMap.date). */
	public static Season getSeason(int age) {
		BonusSet b = BonusSet.empty();
		int msPerMonth = WorldMap.MS_PER_DAY * EmpireStat.DAYS_PER_MONTH.get(b);
		int months = EmpireStat.MONTHS.get(b).size();
		int month = (age + EmpireStat.STARTING_DAY.get(b) * WorldMap.MS_PER_DAY) % (msPerMonth * months) / msPerMonth;
		return values()[month * 4 / months];
	}
}
