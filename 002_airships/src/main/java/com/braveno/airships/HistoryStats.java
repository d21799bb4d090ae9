/*
 * Keeps a time series of per-empire statistics for a campaign map, sampled at a fixed interval of
 * map time. tick() is called with elapsed milliseconds and calls record() when the countdown runs
 * out. record() adds one Record snapshot to the Emp entry for each empire and creates that entry
 * on first sight. getRecordForAge and maxAge read the series back for replay and charts, and
 * toJSON and the JSON constructors save and load it. City references are stored as ids and
 * resolved through the WorldMap on load.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class HistoryStats {
	public final ArrayList<Emp> empires = new ArrayList<>();
	/**
	 * Starts at 0, so the first tick records at once.
	 */
	public int msUntilNextRecording = 0;
	public boolean finalRecorded = false;
	public static final int RECORD_EVERY = 5600;
	
	public HistoryStats() { }
	
	public void tick(WorldMap m, int ms) {
		if (msUntilNextRecording <= 0) {
			record(m);
			// Adding the interval instead of resetting keeps overshoot: a countdown of -100
			// becomes 5500, so samples stay on a 5600 ms grid.
			msUntilNextRecording += RECORD_EVERY;
		}
		msUntilNextRecording -= ms;
	}
	
	/**
	 * Latest mapAge across all empires, but never below 1. Each Emp is expected to hold at least
	 * one record; those created by record() always do.
	 */
	public int maxAge() {
		int maxAge = 1;
		for (Emp e : empires) {
			maxAge = Math.max(e.records.get(e.records.size() - 1).mapAge, maxAge);
		}
		return maxAge;
	}
	
	public void finalRecording(WorldMap m) {
		record(m);
		finalRecorded = true;
	}
	
	public void record(WorldMap m) {
		nextEmpire:
		for (Empire e : m.empires) {
			for (Emp eRecord : empires) {
				if (e.id == eRecord.id) {
					eRecord.records.add(new Emp.Record(e, m));
					continue nextEmpire;
				}
			}
			Emp eRecord = new Emp(e);
			eRecord.records.add(new Emp.Record(e, m));
			empires.add(eRecord);
		}
	}
	
	/**
	 * Marks only the latest record of empire from, so earlier samples still show it as
	 * independent. An unknown id or an empty record list leaves everything unchanged.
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
			for (Record r : records) {
				a.put(r.toJSON());
			}
			return o;
		}
		
		/**
		 * Returns the record whose interval [mapAge, next mapAge) contains replayTime. The last
		 * record stays valid for one more RECORD_EVERY. For example, with records at 0 and 5600, a
		 * time of 6000 gives the second record and 11200 gives null.
		 */
		public Record getRecordForAge(int replayTime) {
			for (int i = 0; i < records.size() - 1; i++) {
				Record start = records.get(i);
				Record end = records.get(i + 1);
				if (replayTime >= start.mapAge && replayTime < end.mapAge) {
					return records.get(i);
				}
			}
			if (replayTime < records.get(records.size() - 1).mapAge + RECORD_EVERY) { return records.get(records.size() - 1); }
			return null;
		}
		
		public strictfp static class Record {
			public int mapAge;
			public String name;
			public CoatOfArms arms;
			public ArrayList<City> territory;
			public int fleetStrength;
			public int money;
			public int income;
			public int tech;
			public int deaths;
			/**
			 * -1 means the empire had not been merged into another when this snapshot was taken.
			 */
			public int mergedInto = -1;
			
			public int get(CampaignStatsDisplay.Mode mode) {
				switch (mode) {
				case DEATHS:         return deaths;
				case FLEET_STRENGTH: return fleetStrength;
				case MONEY:          return money;
				case INCOME:         return income;
				case TECH:           return tech;
				case TERRITORY:      {
					int t = 0;
					for (City c : territory) {
						// Towns count 1 and other cities count 3, so two towns and one city give
						// 5.
						t += c.isTown ? 1 : 3;
					}
					return t;
				}
				default: return 0;
				}
			}
			
			public Record(Empire e, WorldMap m) {
				mapAge = m.age;
				name = e.name;
				arms = e.arms;
				// Copies the list so that later changes to the empire's cities do not alter this
				// snapshot.
				territory = new ArrayList<>(e.cities);
				for (Fleet f : e.getFleets()) {
					fleetStrength += f.totalCost();
				}
				money = e.getMoney();
				for (Tech.Choice c : e.techs) {
					// Tech is measured as the total base cost of every chosen tech, with no
					// bonuses applied.
					tech += c.tech.cost(BonusSet.empty());
				}
				deaths = e.deaths;
				income = e.incomeBalance(m);
			}
			
			public JSONObject toJSON() {
				JSONObject o = new JSONObject()
					.put("name", name)
					.put("arms", arms.toJSON())
					.put("fleetStrength", fleetStrength)
					.put("money", money)
					.put("tech", tech)
					.put("income", income)
					.put("deaths", deaths)
					.put("mapAge", mapAge)
					.put("mergedInto", mergedInto);
				JSONArray a = new JSONArray();
				for (City c : territory) {
					// Only city ids are stored; the loading constructor resolves them against the
					// map.
					a.put(c.id);
				}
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
				// Optional on load, defaulting to -1 (not merged).
				mergedInto = o.optInt("mergedInto", -1);
				JSONArray a = o.getJSONArray("territory");
				territory = new ArrayList<>();
				for (int i = 0; i < a.length(); i++) {
					// The map's cities must already be loaded when this runs, because each id is
					// looked up through m.getCity.
					territory.add(m.getCity(a.getInt(i)));
				}
			}
		}
	}
	
	public HistoryStats(JSONObject o, WorldMap m) {
		msUntilNextRecording = o.getInt("msUntilNextRecording");
		finalRecorded = o.getBoolean("finalRecorded");
		JSONArray a = o.getJSONArray("empires");
		for (int i = 0; i < a.length(); i++) {
			empires.add(new Emp(a.getJSONObject(i), m));
		}
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject()
			.put("msUntilNextRecording", msUntilNextRecording)
			.put("finalRecorded", finalRecorded);
		JSONArray a = new JSONArray();
		o.put("empires", a);
		for (Emp e : empires) {
			a.put(e.toJSON());
		}
		return o;
	}
}
