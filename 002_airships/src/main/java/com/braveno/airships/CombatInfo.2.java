/*
 * Holds one battle on the campaign map: the combat, the attacking fleet, an optional defending
 * fleet and location, and an AI value per side. It saves to JSON with fleets and the location
 * stored as ids, and the JSON constructor looks those ids up in a WorldMap, so that map must
 * already hold them. Helpers find each side's owner, the player's side index and whether there is
 * anything to fight.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public strictfp class CombatInfo {
	public int attackerAIValue, defenderAIValue;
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

		// Each AI value starts at 100 and adds the cost of every ship on that side.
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
				// Defences count at 60%, and the compound assignment truncates the sum to int;
				// e.g. 100 plus a 45-cost defence gives 127.
				defenderAIValue += b.getCost() * 0.6;
			}
		}
	}

	public String attackerName(WorldMap map) { FleetOwner o = attacker(map); return o == null ? "?" : o.getName(); }
	public String defenderName(WorldMap map) { FleetOwner o = defender(map); return o == null ? "?" : o.getName(); }

	public FleetOwner attacker(WorldMap map) { return map.owner(attackingFleet); }
	/**
	 * When a location is defended, its defender comes from the map rather than from the defending
	 * fleet's owner.
	 */
	public FleetOwner defender(WorldMap map) { return defendingLoc == null ? map.owner(defendingFleet) : map.defender(defendingLoc); }

	public int playerCombatSideIndex(CampaignWorld cw) {
		if (cw.player == attacker(cw.map)) { return 0; }
		if (cw.player == defender(cw.map)) { return 1; }
		// -1 means the player is on neither side.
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
	
	public CombatInfo(JSONObject o, AirshipGame g, WorldMap m) throws IOException {
		attackerAIValue = o.getInt("attackerAIValue");
		defenderAIValue = o.getInt("defenderAIValue");
		combat = new Combat(g, o.getJSONObject("combat"));
		attackingFleet = m.getFleet(o.getInt("attackingFleet"));
		// A missing attacking fleet fails the load; the defending fleet and location are optional
		// keys.
		if (attackingFleet == null) {
			throw new IOException("Unknown attacking fleet: " + o.getInt("attackingFleet"));
		}
		if (o.has("defendingFleet")) {
			defendingFleet = m.getFleet(o.getInt("defendingFleet"));
		}
		if (o.has("defendingLoc")) {
			defendingLoc = m.getMapLocation(o.getInt("defendingLoc"));
		}
		setupComplete = o.getBoolean("setupComplete");
		aiQuality = AIQuality.valueOf(o.getString("aiQuality"));
		// Saves without this key load as false.
		immediatePostCombatDone = o.optBoolean("immediatePostCombatDone", false);
	}

	public boolean isUncontested() {
		// An empty attacking fleet, or no defending ships and no defences, counts as uncontested.
		if (attackingFleet.getAllShips().isEmpty()) { return true; }
		boolean noDefendingFleet = defendingFleet == null || defendingFleet.getAllShips().isEmpty();
		boolean noDefenses = defendingLoc == null || defendingLoc.getDefences().isEmpty();
		if (noDefendingFleet && noDefenses) { return true; }
		return false;
	}
}
