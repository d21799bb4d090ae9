package com.braveno.airships;

/** What a player chose when setting up a campaign: empire name, arms and settings. */
public strictfp class StrategicSetupInfo {
	public int empireName;
	public String playerName;
	public StrategicPlayerInfo strategicPlayerInfo;

	public StrategicSetupInfo(String s, CoatOfArms arms, Object obj1, Object obj2) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CoatOfArms getArms() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
