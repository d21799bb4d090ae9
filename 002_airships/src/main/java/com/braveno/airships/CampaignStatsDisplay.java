package com.braveno.airships;

/** The statistics display of the strategic campaign. */
public strictfp class CampaignStatsDisplay {
	/** Which statistic the display shows. */
	public strictfp enum Mode {
		DEATHS, FLEET_STRENGTH, INCOME, MONEY, TECH, TERRITORY;
	}
}
