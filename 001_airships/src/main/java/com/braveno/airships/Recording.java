/*
 * Holds a replay of a combat: a Header, the starting combat as JSON, command batches kept in
 * order, hashes keyed by int, and a list of strings under tickCombats. The header and the body
 * serialize to separate JSON objects through their own toJSON methods. The two-argument
 * constructor takes them back in that split, building the Header first. Header also derives a
 * display name, and ticksToTime formats a tick count as a clock string at sixty ticks per second.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class Recording implements JSONAble {
	/**
	 * Stays 0 unless the no-argument constructor sets it or formatVersion 1 JSON supplies it;
	 * compatible() is true only when it equals 102017.
	 */
	public int version = 0;
	public JSONObject initialCombat;
	public ArrayList<Utils.Pair<Long, JSONArray>> tickCommands = new ArrayList<Utils.Pair<Long, JSONArray>>();
	public ArrayList<String> tickCombats = new ArrayList<String>();
	/**
	 * Serialized as a flat array that alternates key and value, e.g. {5: 77} becomes [5, 77], and
	 * read back two elements at a time.
	 */
	public HashMap<Integer, Integer> tickHashes = new HashMap<Integer, Integer>();
	public Header header = new Header();
	public boolean usedFractionalSpeed = false;
	public boolean expectDivergence = false;

	public static strictfp class Header {
		public Type type = Type.SINGLE_COMBAT;
		public String customName;
		public String format;
		public String placeName;
		public int numTicks = 0;
		public ArrayList<SideInfo> sides = new ArrayList<SideInfo>();
		public LocalDateTime timestamp = LocalDateTime.now();
		public int version = 102017;
		public String gameVersion = "1.0.20.2";
		public ArrayList<Note> notes = new ArrayList<Note>();

		public Header() {}

		/**
		 * Appends one SideInfo per combat side, with that side's ship names in order; sides is not
		 * cleared first, so a second call duplicates entries.
		 */
		public void extractSideInfo(Combat c) {
			for (Combat.Side s : c.sides) {
				SideInfo si = new SideInfo();
				si.name = s.getName();
				sides.add(si);
				for (Airship as : s.ships) {
					si.shipNames.add(as.getName());
				}
			}
		}

		public Header(JSONObject o) {
			// Only headerVersion 1 is accepted; any other value, including a missing key, throws
			// before any field is read.
			if (o.optInt("headerVersion", -1) != 1) {
				throw new RuntimeException("Unknown recording header version: " + (o.has("version") ? o.getInt("version") : "?"));
			}
			// type, numTicks, timestamp and sides are required and throw when absent, while the
			// opt fields fall back to null, 0 or "?"; an unknown type name makes valueOf throw.
			type = Type.valueOf(o.getString("type"));
			numTicks = o.getInt("numTicks");
			placeName = o.optString("placeName", null);
			timestamp = LocalDateTime.parse(o.getString("timestamp"));
			version = o.optInt("version", 0);
			gameVersion = o.optString("gameVersion", "?");
			customName = o.optString("customName", null);
			format = o.optString("format", null);
			JSONArray sa = o.getJSONArray("sides");
			for (int i = 0; i < sa.length(); i++) {
				JSONObject so = sa.getJSONObject(i);
				SideInfo si = new SideInfo();
				sides.add(si);
				si.name = so.getString("name");
				JSONArray na = so.getJSONArray("shipNames");
				for (int j = 0; j < na.length(); j++) {
					si.shipNames.add(na.getString(j));
				}
			}
			if (o.has("notes")) {
				JSONArray a = o.getJSONArray("notes");
				for (int i = 0; i < a.length(); i++) {
					notes.add(new Note(a.getJSONObject(i)));
				}
			}
		}

		public JSONObject toJSON() {
			JSONArray a = new JSONArray();
			for (Note n : notes) {
				a.put(n.toJSON());
			}
			// notes is always written, even when empty; the three optional strings are written
			// only when non-null, and the reader's optString(..., null) turns their absence back
			// into null.
			JSONObject o = new JSONObject()
				.put("type", type.name())
				.put("numTicks", numTicks)
				.put("headerVersion", 1)
				.put("timestamp", timestamp.toString())
				.put("version", version)
				.put("gameVersion", gameVersion)
				.put("notes", a);
			if (customName != null) {
				o.put("customName", customName);
			}
			if (format != null) {
				o.put("format", format);
			}
			if (placeName != null) {
				o.put("placeName", placeName);
			}
			JSONArray sa = new JSONArray();
			o.put("sides", sa);
			for (SideInfo si : sides) {
				JSONObject so = new JSONObject();
				so.put("name", si.name);
				JSONArray na = new JSONArray();
				so.put("shipNames", na);
				for (String n : si.shipNames) { na.put(n); }
				sa.put(so);
			}

			return o;
		}

		public static strictfp class SideInfo {
			public String name;
			public ArrayList<String> shipNames = new ArrayList<String>();
		}

		public static strictfp enum Type {
			SINGLE_COMBAT, STRATEGIC, MULTIPLAYER, MISSION, TUTORIAL;
		}

		/**
		 * customName wins. With sides "A" and "B": STRATEGIC with placeName "Reef" gives "A vs B,
		 * Reef", any other type with a placeName gives "Reef", MULTIPLAYER without one gives "A vs
		 * B", and the rest name ships; the branches that read sides need two entries or get(1)
		 * throws.
		 */
		public String getName() {
			if (customName != null) { return customName; }
			String n;
			if (type == Type.STRATEGIC && placeName != null) {
				n = sides.get(0).name + " vs " + sides.get(1).name + ", " + placeName;
			} else if (placeName != null) {
				n = placeName;
			} else if (type == Type.MULTIPLAYER) {
				n = sides.get(0).name + " vs " + sides.get(1).name;
			} else {
				// One ship shows its name, two show "x + y", three or more show "x etc.", and none
				// shows "Ships".
				String side0 = "Ships";
				if (sides.get(0).shipNames.size() == 1) {
					side0 = sides.get(0).shipNames.get(0);
				} else if (sides.get(0).shipNames.size() == 2) {
					side0 = sides.get(0).shipNames.get(0) + " + " + sides.get(0).shipNames.get(1);
				} else if (sides.get(0).shipNames.size() > 0) {
					side0 = sides.get(0).shipNames.get(0) + " etc.";
				}
				String side1 = "Ships";
				if (sides.get(1).shipNames.size() == 1) {
					side1 = sides.get(1).shipNames.get(0);
				} else if (sides.get(1).shipNames.size() == 2) {
					side1 = sides.get(1).shipNames.get(0) + " + " + sides.get(1).shipNames.get(1);
				} else if (sides.get(1).shipNames.size() > 0) {
					side1 = sides.get(1).shipNames.get(0) + " etc.";
				}
				n = side0 + " vs " + side1;
			}
			return n;
		}
	}

	/**
	 * A text note tied to a tick, with scroll offsets and a zoom; the JSON constructor requires
	 * all five keys.
	 */
	public static strictfp class Note {
		public String text;
		public int tick;
		public int scrollX;
		public int scrollY;
		public double zoom;

		public Note(String text, int tick, int scrollX, int scrollY, double zoom) {
			this.text = text;
			this.tick = tick;
			this.scrollX = scrollX;
			this.scrollY = scrollY;
			this.zoom = zoom;
		}

		public Note(JSONObject o) {
			text = o.getString("text");
			tick = o.getInt("tick");
			scrollX = o.getInt("scrollX");
			scrollY = o.getInt("scrollY");
			zoom = o.getDouble("zoom");
		}

		public JSONObject toJSON() {
			return new JSONObject()
				.put("text", text)
				.put("tick", tick)
				.put("scrollX", scrollX)
				.put("scrollY", scrollY)
				.put("zoom", zoom);
		}
	}

	public boolean compatible() {
		return version == 102017;
	}

	/**
	 * E.g. 7384 ticks: hours 0, minutes 7384 / 3600 = 2, seconds (7384 % 3600) / 60 = 3 → "03" →
	 * "2:03", padded at length 4 to "02:03"; 220000 ticks gives "1:01:06". The hours part appears
	 * only when nonzero.
	 */
	public static String ticksToTime(int numTicks) {
		int lengthHours = numTicks / 216000;
		int lengthMinutes = (numTicks % 216000) / 3600;
		int lengthSeconds = (numTicks % 3600) / 60;
		String timeS = "" + lengthSeconds;
		if (timeS.length() == 1) { timeS = "0" + timeS; }
		timeS = lengthMinutes + ":" + timeS;
		if (timeS.length() == 4) { timeS = "0" + timeS; }
		if (lengthHours > 0) { timeS = lengthHours + ":" + timeS; }
		return timeS;
	}

	/**
	 * The header is not included here and is written separately; formatVersion 1 is the only value
	 * the JSON constructor loads.
	 */
	public JSONObject toJSON() {
		JSONObject o = new JSONObject()
			.put("formatVersion", 1)
			.put("version", version)
			.put("combat", initialCombat)
			.put("usedFractionalSpeed", usedFractionalSpeed);
		o.put("expectDivergence", expectDivergence);
		JSONArray a = new JSONArray();
		for (Utils.Pair<Long, JSONArray> t : tickCommands) {
			a.put(new JSONObject().put("mid", (Object) t.a).put("commands", (Object) t.b));
		}
		o.put("tickCommands", a);
		JSONArray th = new JSONArray();
		for (Integer key : tickHashes.keySet()) {
			th.put(key.intValue());
			th.put(tickHashes.get(key).longValue());
		}
		o.put("tickHashes", th);
		JSONArray cs = new JSONArray();
		for (String tc : tickCombats) { cs.put(tc); }
		o.put("tickCombats", cs);
		return o;
	}

	public Recording() {
		this.version = 102017;
	}

	public Recording(JSONObject headerO, JSONObject o) {
		this.header = new Header(headerO);

		// With another formatVersion the body stays empty and version stays 0. With formatVersion
		// 1 but another version, only version and the flags load, so compatible() reports false.
		if (o.getInt("formatVersion") == 1) {
			this.version = o.getInt("version");
			this.usedFractionalSpeed = o.optBoolean("usedFractionalSpeed", false);
			this.expectDivergence = o.optBoolean("expectDivergence", false);
			if (this.version == 102017) {
				initialCombat = o.getJSONObject("combat");
				JSONArray a = o.getJSONArray("tickCommands");
				for (int i = 0; i < a.length(); i++) {
					JSONObject entry = a.getJSONObject(i);
					tickCommands.add(new Utils.Pair<Long, JSONArray>(entry.getLong("mid"), entry.getJSONArray("commands")));
				}
				JSONArray th = o.getJSONArray("tickHashes");
				// An odd-length array makes getInt(i + 1) throw.
				for (int i = 0; i < th.length(); i += 2) {
					tickHashes.put(th.getInt(i), th.getInt(i + 1));
				}
				JSONArray cs = o.getJSONArray("tickCombats");
				for (int i = 0; i < cs.length(); i++) {
					tickCombats.add(cs.getString(i));
				}
			}
		}
	}
}
