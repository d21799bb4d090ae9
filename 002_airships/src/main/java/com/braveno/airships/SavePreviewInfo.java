/*
 * Compact preview of a campaign save, split into a fixed part (map size, land and city outlines)
 * and a variable part (age, empires, player). The static toJSON methods build these two objects
 * from a CampaignWorld, and the constructor reads them back. The constructor links each empire to
 * city outlines by their position in the fixed "cities" list.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.newdawn.slick.Color;

public strictfp class SavePreviewInfo {
	public static strictfp class Area {
		public ArrayList<ShapeUtils.P> points = new ArrayList<ShapeUtils.P>();
		public ShapeUtils.TrianglesArea polygon;
		public int cx;
		public int cy;
		
		/**
		 * The array starts with the centre cx, cy, followed by x, y pairs; e.g. [5, 7, 0.0, 1.0,
		 * 2.0, 3.0] gives centre (5, 7) and two points.
		 */
		public Area(JSONArray coords) {
			cx = coords.getInt(0);
			cy = coords.getInt(1);
			for (int i = 2; i < coords.length(); i += 2) {
				points.add(new ShapeUtils.P(coords.getDouble(i), coords.getDouble(i + 1)));
			}
		}
	}
	
	public static strictfp class EmpireEntry {
		public Color c;
		public String name;
		public JSONObject coa;
		public ArrayList<Area> cities = new ArrayList<Area>();

		/**
		 * Each entry in "cities" is a position in the areas list, not a city object.
		 */
		public EmpireEntry(JSONObject o, ArrayList<Area> areas) {
			name = o.getString("name");
			c = new Color(o.getInt("r"), o.getInt("g"), o.getInt("b"));
			coa = o.getJSONObject("coa");
			JSONArray cityIndexes = o.getJSONArray("cities");
			for (int i = 0; i < cityIndexes.length(); i++) {
				cities.add(areas.get(cityIndexes.getInt(i)));
			}
		}
	}
	
	public ArrayList<Area> land = new ArrayList<Area>();
	public ArrayList<EmpireEntry> empires = new ArrayList<EmpireEntry>();
	public EmpireEntry player;
	public int mapSize;
	public int age;
	
	public SavePreviewInfo(JSONObject fixed, JSONObject variable) {
		JSONArray landArr = fixed.getJSONArray("land");
		for (int i = 0; i < landArr.length(); i++) { land.add(new Area(landArr.getJSONArray(i))); }
		JSONArray citiesArr = fixed.getJSONArray("cities");
		ArrayList<Area> cities = new ArrayList<Area>();
		for (int i = 0; i < citiesArr.length(); i++) { cities.add(new Area(citiesArr.getJSONArray(i))); }
		mapSize = fixed.getInt("mapSize");
		age = variable.getInt("age");
		JSONArray empiresArr = variable.getJSONArray("empires");
		for (int i = 0; i < empiresArr.length(); i++) { empires.add(new EmpireEntry(empiresArr.getJSONObject(i), cities)); }
		// A missing "player", or a value of -1, means no player; any other value is an index into
		// empires.
		player = variable.optInt("player", -1) != -1 ? empires.get(variable.getInt("player")) : null;
	}
	
	public static JSONObject toJSONFixed(CampaignWorld cw) {
		JSONObject o = new JSONObject();
		// mapSize is the length of the map's water array.
		o.put("mapSize", cw.map.water.length);
		JSONArray areas = new JSONArray();
		o.put("land", areas);
		for (ShapeUtils.Area area : cw.map.landBoundaries) {
			JSONArray a = new JSONArray();
			areas.put(a);
			// A placeholder centre of 0, 0 keeps land entries in the layout that Area expects.
			a.put(0).put(0);
			for (ShapeUtils.P p : area.points) {
				a.put(p.x);
				a.put(p.y);
			}
		}
		
		areas = new JSONArray();
		o.put("cities", areas);
		for (ShapeUtils.Area area : cw.map.cityOwnershipAreas) {
			JSONArray a = new JSONArray();
			areas.put(a);
			// City areas use the city's position as their centre, with the city looked up by the
			// area's identifier.
			a.put(cw.map.getCity(area.identifier).x);
			a.put(cw.map.getCity(area.identifier).y);
			for (ShapeUtils.P p : area.points) {
				a.put(p.x);
				a.put(p.y);
			}
		}
		
		return o;
	}
	
	public static JSONObject toJSONVariable(CampaignWorld cw) {
		JSONObject o = new JSONObject();
		o.put("age", cw.map.age);
		if (cw.player != null) {
			// Stored as the player's index in the empire list, which the constructor uses to pick
			// the same entry.
			o.put("player", cw.map.empires.indexOf(cw.player));
		}
		JSONArray a = new JSONArray();
		o.put("empires", a);
		for (Empire e : cw.map.empires) {
			// The map colour is the mixed colour of the arms, stored as separate r, g and b
			// components.
			Color mapC = e.arms.getMixedColor();
			JSONArray eCities = new JSONArray();
			// City ids are written here, and the constructor reads them as positions in the fixed
			// "cities" list.
			for (City c : e.cities) { eCities.put(c.id); }
			a.put(new JSONObject().
					put("name", e.name).
					put("coa", e.arms.toJSON()).
					put("r", mapC.getRed()).
					put("g", mapC.getGreen()).
					put("b", mapC.getBlue()).
					put("cities", eCities));
		}
		return o;
	}
}
