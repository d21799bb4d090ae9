/*
 * Holds one campaign battle: its Combat, the attacking fleet, an optional defending fleet and an
 * optional defended location. It derives AI values from ship costs. Owners are not stored but
 * resolved through the WorldMap on each call. toJSON records fleets, cities and nests as list
 * indices. Restoring takes two steps: the JSON constructor rebuilds the combat and flags, then
 * finish must be called with the same object once the map's empires and nests exist.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class CombatInfo {
	public Combat combat;
	public Fleet attackingFleet;
	public Fleet defendingFleet;
	public MapLocation defendingLoc;
	public boolean setupComplete;
	public AIQuality aiQuality;
	
	public int attackerAIValue;
	public int defenderAIValue;
	public boolean immediatePostCombatDone;
	
	public CombatInfo(Combat combat, Fleet attackingFleet, Fleet defendingFleet, MapLocation defendingLoc, int playerCombatSideIndex, boolean setupComplete, AIQuality aiQuality) {
		this.combat = combat;
		this.attackingFleet = attackingFleet;
		this.defendingFleet = defendingFleet;
		this.defendingLoc = defendingLoc;
		this.setupComplete = setupComplete;
		this.aiQuality = aiQuality;
		computeAIValues();
	}
	
	/**
	 * Each side starts at 100 plus the full cost of its ships, and location defences add 60% of
	 * their cost, truncated per defence. For example, ships costing 200 plus a defence costing 45
	 * give 100 + 200 + 27 = 327.
	 */
	private void computeAIValues() {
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
		// A defended location takes precedence over the defending fleet when choosing the
		// defender.
		return defendingLoc == null ? map.owner(defendingFleet) : map.defender(defendingLoc);
	}
	
	/**
	 * Sides are matched by identity against the resolved owners: 0 for attacker, 1 for defender,
	 * and -1 when the player is neither.
	 */
	public int playerCombatSideIndex(CampaignWorld cw) {
		if (cw.player == attacker(cw.map)) {
			return 0;
		}
		if (cw.player == defender(cw.map)) {
			return 1;
		}
		return -1;
	}
	
	public JSONObject toJSON(CampaignWorld w) {
		JSONObject o = new JSONObject()
			.put("combat", combat.toJSON())
			.put("setupComplete", setupComplete)
			.put("immediatePostCombatDone", immediatePostCombatDone);
		if (aiQuality != null) {
			o.put("aiQuality", aiQuality.name());
		}
		
		o.put("attackingFleetOwnerIndex", w.map.empires.indexOf(w.map.owner(attackingFleet)));
		// The attacker is saved as an index into map.empires plus an index into that owner's
		// fleets. finish looks the owner up only in map.empires.
		o.put("attackingFleetIndex", w.map.owner(attackingFleet).getFleets().indexOf(attackingFleet));
		
		if (defendingFleet != null) {
			// The owner key depends on whether the owner is an Empire or a MonsterNest. finish
			// reads the shared defendingFleetIndex under whichever key exists.
			if (w.map.owner(defendingFleet) instanceof Empire) {
				o.put("defendingFleetOwnerIndex", w.map.empires.indexOf(w.map.owner(defendingFleet)));				
			} else if (w.map.owner(defendingFleet) instanceof MonsterNest) {
				o.put("defendingFleetNestIndex", w.map.nests.indexOf(w.map.owner(defendingFleet)));
			}
			o.put("defendingFleetIndex", w.map.owner(defendingFleet).getFleets().indexOf(defendingFleet));
		}
		
		if (defendingLoc != null) {
			if (defendingLoc instanceof City) {
				City defendingCity = (City) defendingLoc;
				o.put("defendingCityOwnerIndex", w.map.empires.indexOf(w.map.owner(defendingCity)));
				o.put("defendingCityIndex", w.map.owner(defendingCity).cities.indexOf(defendingCity));
			} else if (defendingLoc instanceof MonsterNest) {
				o.put("defendingNestIndex", w.map.nests.indexOf(defendingLoc));
			}
		}
		
		return o;
	}
	
	/**
	 * Restores only the combat, flags and AI quality. Fleets and location stay null until finish() is called
	 * with the same JSON once the map exists.
	 */
	public CombatInfo(JSONObject o, CampaignWorld w, AirshipGame g) {
		// Only the combat, flags and AI quality are restored here. The participant fields and AI
		// values wait for finish.
		combat = new Combat(g, o.getJSONObject("combat"));
		setupComplete = o.getBoolean("setupComplete");
		immediatePostCombatDone = o.optBoolean("immediatePostCombatDone", false);
		aiQuality = o.has("aiQuality") ? AIQuality.valueOf(o.getString("aiQuality")) : null;
	}
	
	public void finish(JSONObject o, CampaignWorld w) {
		attackingFleet = w.map.empires.get(o.getInt("attackingFleetOwnerIndex")).getFleets().get(o.getInt("attackingFleetIndex"));
		
		if (o.has("defendingFleetOwnerIndex")) {
			defendingFleet = w.map.empires.get(o.getInt("defendingFleetOwnerIndex")).getFleets().get(o.getInt("defendingFleetIndex"));
		}
		
		if (o.has("defendingFleetNestIndex")) {
			defendingFleet = w.map.nests.get(o.getInt("defendingFleetNestIndex")).getFleets().get(o.getInt("defendingFleetIndex"));
		}
		
		if (o.has("defendingCityOwnerIndex")) {
			defendingLoc = w.map.empires.get(o.getInt("defendingCityOwnerIndex")).cities.get(o.getInt("defendingCityIndex"));
		}
		
		if (o.has("defendingNestIndex")) {
			defendingLoc = w.map.nests.get(o.getInt("defendingNestIndex"));
		}
		
		// AI values are recomputed here because the JSON constructor never computed them. This
		// needs the attacking fleet restored above.
		computeAIValues();
	}
	
	public boolean isUncontested() {
		// A battle counts as uncontested if the attacker has no ships, or if there is neither a
		// defending ship nor a location defence.
		if (attackingFleet.getAllShips().isEmpty()) { return true; }
		boolean noDefendingFleet = defendingFleet == null || defendingFleet.getAllShips().isEmpty();
		boolean noDefenses = defendingLoc == null || defendingLoc.getDefences().isEmpty();
		if (noDefendingFleet && noDefenses) { return true; }
		return false;
	}
}
