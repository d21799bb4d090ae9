package com.braveno.airships;

/**
 * What a player chose when setting up a campaign: empire name and arms, and in multiplayer the
 * player's name and lobby entry (null in single player).
 */
public strictfp class StrategicSetupInfo {
	public final String empireName;
	public final String playerName;
	public final StrategicPlayerInfo strategicPlayerInfo;
	private final CoatOfArms arms;

	public StrategicSetupInfo(String empireName, CoatOfArms arms, String playerName, StrategicPlayerInfo strategicPlayerInfo) {
		this.empireName = empireName;
		this.arms = arms;
		this.playerName = playerName;
		this.strategicPlayerInfo = strategicPlayerInfo;
	}

	public CoatOfArms getArms() {
		return arms;
	}
}
