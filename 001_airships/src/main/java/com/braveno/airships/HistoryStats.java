/*
 * Takes periodic snapshots of every empire's state during a game so the game can replay or chart
 * them later. tick counts down game milliseconds and calls record once per RECORD_EVERY. record
 * matches the map's empires to the per-empire histories by id, appends a Record snapshot, and
 * creates the history the first time an id appears. recordMerger tags an absorbed empire's latest
 * snapshot. toJSON and the JSON constructors round-trip the whole structure, storing territory as
 * city ids that the WorldMap turns back into cities on load.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class HistoryStats {
	/**
	 * Gap between snapshots, in the same milliseconds passed to tick; getRecordForAge also uses it
	 * as how long the last snapshot stays current.
	 */
	public static final int RECORD_EVERY = 5600;
	public final ArrayList<Emp> empires = new ArrayList<>();
	/**
	 * Starts at 0, so the first tick records at once; it may go negative, and the overshoot
	 * carries over.
	 */
	public int msUntilNextRecording = 0;
	public boolean finalRecorded = false;
	
	public HistoryStats() {}
	
	/**
	 * Adding RECORD_EVERY instead of resetting keeps the schedule from drifting. With ms=1000 each
	 * tick the counter runs 0 (record) → 4600, 3600, 2600, 1600, 600, -400 → record → 5200. At
	 * most one snapshot is taken per tick.
	 */
	public void tick(WorldMap m, int ms) {
		if (msUntilNextRecording <= 0) {
			record(m);
			msUntilNextRecording += RECORD_EVERY;
		}
		msUntilNextRecording -= ms;
	}
	
	/**
	 * Returns the largest mapAge among each empire's latest snapshot, never less than 1. Each
	 * history must hold at least one record, which record() ensures for the histories it creates.
	 */
	public int maxAge() {
		int maxAge = 1;
		for (Emp e : empires) {
			maxAge = Math.max(e.records.get(e.records.size() - 1).mapAge, maxAge);
		}
		return maxAge;
	}
	
	/**
	 * Takes an extra snapshot outside the tick schedule and sets the saved finalRecorded flag.
	 */
	public void finalRecording(WorldMap m) {
		record(m);
		finalRecorded = true;
	}
	
	public void record(WorldMap m) {
		// The labelled continue moves to the next empire once a history is found, so only
		// unmatched empires fall through to create a new one. Histories of empires no longer on
		// the map get no new snapshots.
		e: for (Empire e : m.empires) {
			for (Emp eRecord : empires) {
				if (e.id == eRecord.id) {
					eRecord.records.add(new Emp.Record(e, m));
					continue e;
				}
			}
			Emp eRecord = new Emp(e);
			eRecord.records.add(new Emp.Record(e, m));
			empires.add(eRecord);
		}
	}
	
	/**
	 * Marks only the latest snapshot of empire `from`. It does nothing for an unknown id or an
	 * empty history and stops at the first matching id.
	 */
	public void recordMerger(int from, int into) {
		for (Emp eR : empires) {
			if (eR.id == from) {
				if (!eR.records.isEmpty()) {
					eR.records.get(eR.records.size() - 1).mergedInto = into;
				}
				return;
			}
		}
	}
	
	/**
	 * Needs the WorldMap whose cities the saved territory ids refer to.
	 */
	public HistoryStats(JSONObject o, WorldMap m) {
		msUntilNextRecording = o.getInt("msUntilNextRecording");
		finalRecorded = o.getBoolean("finalRecorded");
		JSONArray a = o.getJSONArray("empires");
		for (int i = 0; i < a.length(); i++) {
			empires.add(new Emp(a.getJSONObject(i), m));
		}
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject().put("msUntilNextRecording", msUntilNextRecording).put("finalRecorded", finalRecorded);
		JSONArray a = new JSONArray();
		o.put("empires", a);
		for (Emp e : empires) { a.put(e.toJSON()); }
		return o;
	}
	
	public strictfp static class Emp {
		public int id;
		public ArrayList<Record> records = new ArrayList<>();
		
		public Emp(Empire e) {
			id = e.id;
		}
		
		public Emp(JSONObject o, WorldMap m) {
			id = o.getInt("id");
			JSONArray a = o.getJSONArray("records");
			for (int i = 0; i < a.length(); i++) {
				records.add(new Record(a.getJSONObject(i), m));
			}
		}
		
		public JSONObject toJSON() {
			JSONObject o = new JSONObject().put("id", id);
			JSONArray a = new JSONArray();
			o.put("records", a);
			for (Record r : records) { a.put(r.toJSON()); }
			return o;
		}
		
		/**
		 * Searches consecutive pairs for start.mapAge <= replayTime < next.mapAge, which depends
		 * on records being kept in ascending age order, as appending in time order gives. After
		 * the search, the last snapshot covers RECORD_EVERY more: with the last at 11200, times up
		 * to 16799 return it and 16800 returns null.
		 */
		public Record getRecordForAge(int replayTime) {
			for (int i = 0; i < records.size() - 1; i++) {
				Record start = records.get(i);
				Record end = records.get(i + 1);
				if (replayTime >= start.mapAge && replayTime < end.mapAge) {
					return records.get(i);
				}
			}
			if (replayTime < records.get(records.size() - 1).mapAge + RECORD_EVERY) {
				return records.get(records.size() - 1);
			}
			return null;
		}
		
		public strictfp static class Record {
			public int mapAge;
			public String name;
			public CoatOfArms arms;
			public ArrayList<City> territory;
			public int fleetStrength, money, income, tech, deaths;
			/**
			 * -1 means not merged; JSON without the key also loads as -1.
			 */
			public int mergedInto = -1;
			
			/**
			 * TERRITORY counts a town as 1 and any other city as 3, so 2 towns and 1 city give 5;
			 * unlisted modes give 0.
			 */
			public int get(CampaignStatsDisplay.Mode mode) {
				switch(mode) {
					case DEATHS: return deaths;
					case FLEET_STRENGTH: return fleetStrength;
					case MONEY: return money;
					case INCOME: return income;
					case TECH: return tech;
					case TERRITORY:
						int t = 0;
						for (City c : territory) {
							t += c.isTown ? 1 : 3;
						}
						return t;
				}
				return 0;
			}
			
			/**
			 * The territory list is copied, so later changes to e.cities don't alter the snapshot.
			 * Fleet strength sums each fleet's totalCost, and tech sums each chosen tech's cost
			 * taken with an empty BonusSet.
			 */
			public Record(Empire e, WorldMap m) {
				mapAge = m.age;
				name = e.name;
				arms = e.arms;
				territory = new ArrayList<>(e.cities);
				for (Fleet f : e.getFleets()) {
					fleetStrength += f.totalCost();
				}
				money = e.money;
				for (Tech.Choice c : e.techs) {
					tech += c.tech.cost(BonusSet.empty());
				}
				deaths = e.deaths;
				income = e.incomeBalance(m);
			}
			
			public JSONObject toJSON() {
				JSONObject o = new JSONObject().put("name", name).put("arms", arms.toJSON())
						.put("fleetStrength", fleetStrength).put("money", money).put("tech", tech)
						.put("income", income).put("deaths", deaths).put("mapAge", mapAge)
						.put("mergedInto", mergedInto);
				JSONArray a = new JSONArray();
				// Only city ids are written; the JSON constructor resolves them through m.getCity.
				for (City c : territory) { a.put(c.id); }
				o.put("territory", a);
				return o;
			}
			
			public Record(JSONObject o, WorldMap m) {
				mapAge = o.getInt("mapAge");
				name = o.getString("name");
				arms = new CoatOfArms(o.getJSONObject("arms"));
				fleetStrength = o.getInt("fleetStrength");
				money = o.getInt("money");
				income = o.getInt("income");
				deaths = o.getInt("deaths");
				tech = o.getInt("tech");
				mergedInto = o.optInt("mergedInto", -1);
				JSONArray a = o.getJSONArray("territory");
				territory = new ArrayList<>();
				for (int i = 0; i < a.length(); i++) {
					territory.add(m.getCity(a.getInt(i)));
				}
			}
		}
	}
}
