/*
 * Records one strategic battle: the combat, the attacking fleet, an optional defending fleet and
 * location, setup and post-combat flags, and the AI quality. The first constructor derives a value
 * per side for the AI. toJSON stores fleets and the location by id, and the JSON constructor
 * resolves them through the WorldMap, so the map must already hold them. Owners are looked up from
 * the map on each call and never stored.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public strictfp class CombatInfo {
	public int attackerAIValue;
	public int defenderAIValue;
	public Combat combat;
	public Fleet attackingFleet;
	public Fleet defendingFleet;
	public MapLocation defendingLoc;
	public boolean setupComplete;
	public AIQuality aiQuality;
	public boolean immediatePostCombatDone;
	
	public CombatInfo(Combat combat, Fleet attackingFleet, Fleet defendingFleet, MapLocation defendingLoc, int playerCombatSideIndex, boolean setupComplete, AIQuality aiQuality) {
		this.combat = combat;
		this.attackingFleet = attackingFleet;
		this.defendingFleet = defendingFleet;
		this.defendingLoc = defendingLoc;
		this.setupComplete = setupComplete;
		this.aiQuality = aiQuality;
		// Each side starts at 100 and adds ship costs, with defences counted at 60%. Because += on
		// an int truncates, a 333-cost building adds 199, not 199.8; two ships costing 300 and 200
		// give 600.
		attackerAIValue = 100;
		for (Airship s : attackingFleet.getAllShips()) {
			attackerAIValue += s.getCost();
		}
		defenderAIValue = 100;
		if (defendingFleet != null) {
			for (Airship s : defendingFleet.getAllShips()) {
				defenderAIValue += s.getCost();
			}
		}
		if (defendingLoc != null) {
			for (Airship b : defendingLoc.getDefences()) {
				defenderAIValue += b.getCost() * 0.6;
			}
		}
	}
	
	public String attackerName(WorldMap map) {
		FleetOwner o = attacker(map);
		return o == null ? "?" : o.getName();
	}
	
	public String defenderName(WorldMap map) {
		FleetOwner o = defender(map);
		return o == null ? "?" : o.getName();
	}
	
	public FleetOwner attacker(WorldMap map) {
		return map.owner(attackingFleet);
	}
	
	public FleetOwner defender(WorldMap map) {
		// When a location is defended, the map's defender of that location counts, not the owner
		// of the defending fleet.
		return defendingLoc == null ? map.owner(defendingFleet) : map.defender(defendingLoc);
	}
	
	public int playerCombatSideIndex(CampaignWorld cw) {
		if (cw.player == attacker(cw.map)) { return 0; }
		if (cw.player == defender(cw.map)) { return 1; }
		// Returns -1 when the player is on neither side.
		return -1;
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		o.put("attackerAIValue", attackerAIValue);
		o.put("defenderAIValue", defenderAIValue);
		o.put("combat", combat.toJSON());
		o.put("attackingFleet", attackingFleet.id);
		if (defendingFleet != null) {
			o.put("defendingFleet", defendingFleet.id);
		}
		if (defendingLoc != null) {
			o.put("defendingLoc", defendingLoc.id);
		}
		o.put("setupComplete", setupComplete);
		o.put("aiQuality", aiQuality.name());
		o.put("immediatePostCombatDone", immediatePostCombatDone);
		return o;
	}

	public CombatInfo(JSONObject o, AirshipGame g, WorldMap map) throws IOException {
		attackerAIValue = o.getInt("attackerAIValue");
		defenderAIValue = o.getInt("defenderAIValue");
		combat = new Combat(g, o.getJSONObject("combat"));
		attackingFleet = map.getFleet(o.getInt("attackingFleet"));
		// An unknown attacking fleet aborts loading, while an unresolved defending fleet or
		// location just stays null.
		if (attackingFleet == null) { throw new IOException("Unknown attacking fleet: " + o.getInt("attackingFleet")); }
		if (o.has("defendingFleet")) {
			defendingFleet = map.getFleet(o.getInt("defendingFleet"));
		}
		if (o.has("defendingLoc")) {
			defendingLoc = map.getMapLocation(o.getInt("defendingLoc"));
		}
		setupComplete = o.getBoolean("setupComplete");
		aiQuality = AIQuality.valueOf(o.getString("aiQuality"));
		// Defaults to false when the key is absent.
		immediatePostCombatDone = o.optBoolean("immediatePostCombatDone", false);
	}
	
	public boolean isUncontested() {
		// The battle is uncontested when the attacker has no ships, or when the defence has
		// neither fleet ships nor location defences.
		if (attackingFleet.getAllShips().isEmpty()) { return true; }
		boolean noDefendingFleet = defendingFleet == null || defendingFleet.getAllShips().isEmpty();
		boolean noDefenses = defendingLoc == null || defendingLoc.getDefences().isEmpty();
		if (noDefendingFleet && noDefenses) { return true; }
		return false;
	}
}
