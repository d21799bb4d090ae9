/*
 * Holds one participant's strategic-game setup: fixed id, names, coat-of-arms JSON, readiness,
 * claimed empire slot and world-generation status.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class StrategicPlayerInfo implements GenericPlayerInfo {
	public final int id;
	public String name;
	public String empireName;
	public JSONObject originalArmsJSON;
	/**
	 * Starts as the same object as originalArmsJSON and can later be reassigned.
	 */
	public JSONObject armsJSON;
	public boolean ready;
	public Empire empire;
	/**
	 * -1 means no empire slot has been claimed.
	 */
	public int claimedEmpireIndex = -1;
	public boolean worldgenComplete;

	public StrategicPlayerInfo(int id, String name, String empireName, JSONObject armsJSON) {
		this.id = id;
		this.name = name;
		this.empireName = empireName;
		this.originalArmsJSON = armsJSON;
		this.armsJSON = armsJSON;
	}

	@Override
	public String name() { return name; }

	@Override
	public CoatOfArms getArms() { return new CoatOfArms(armsJSON); }
}
