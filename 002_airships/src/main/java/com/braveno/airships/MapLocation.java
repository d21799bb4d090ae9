package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.util.Utils;
import org.json.*;

/**
 * A place on the strategic map where battles happen: a city or a monster nest. It has its own
 * landscape (ground and floating rocks), its stationary defences, the constructions under way and the
 * messages about it from the last world tick. Its land is stored through the out pipe under "land" + id, with
 * landscapeVersion as the version, so an unchanged landscape is not written again.
 */
public abstract strictfp class MapLocation {
	public ArrayList<MapLocation.ConstructionEntry> constructing = new ArrayList<>();
	public int constructionProgress;
	public Airship constructionTarget;
	public ArrayList<LandFormation> floaters = new ArrayList<>();
	public LandFormation ground;
	public int id;
	public int landscapeVersion;
	public int roadDistanceToEnemy;
	public int x;
	public int y;
	public ArrayList<Airship> defences = new ArrayList<>();
	public transient ArrayList<MapLocation.Message> messages = new ArrayList<>();

	protected MapLocation(int id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}

	protected MapLocation(JSONObject o, HashMap<Integer, LandBlockType>[] mappingRef, InPipe ip) throws IOException {
		id = o.getInt("id");
		x = o.getInt("x");
		y = o.getInt("y");
		landscapeVersion = o.optInt("landscapeVersion", 0);
		JSONObject land = ip == null ? o.optJSONObject("land") : ip.read("land" + id);
		if (land != null && land.has("ground")) {
			ground = new LandFormation(land.getJSONObject("ground"), mappingRef);
			JSONArray fa = land.getJSONArray("floaters");
			for (int i = 0; i < fa.length(); i++) {
				floaters.add(new LandFormation(fa.getJSONObject(i), mappingRef));
			}
		}
		JSONArray a = o.getJSONArray("defences");
		for (int i = 0; i < a.length(); i++) {
			defences.add(new Airship(a.getJSONObject(i)));
		}
		a = o.getJSONArray("constructing");
		for (int i = 0; i < a.length(); i++) {
			constructing.add(new ConstructionEntry(a.getJSONObject(i)));
		}
		constructionProgress = o.optInt("constructionProgress", 0);
		constructionTarget = o.has("constructionTarget") ? new Airship(o.getJSONObject("constructionTarget")) : null;
	}

	/**
	 * Adds a message about this location. onlyFor (null for everybody) limits who sees it; altTexts
	 * gives some empires another wording.
	 */
	public void addMessage(Empire onlyFor, MessageType type, String text) {
		addMessage(onlyFor, type, text, new HashMap<Empire, String>());
	}

	public void addMessage(Empire onlyFor, MessageType type, String text, HashMap<Empire, String> altTexts) {
		Message m = new Message(onlyFor == null ? -1 : onlyFor.id, type, text);
		for (Map.Entry<Empire, String> e : altTexts.entrySet()) {
			m.altTexts.put(e.getKey().id, e.getValue());
		}
		messages.add(m);
	}

	/** Drops the messages of the last tick; the campaign world has passed them on to the screen by now. */
	public void tickMessages() {
		messages.clear();
	}

	public ArrayList<Airship> getDefences() {
		return defences;
	}

	public abstract String getDisplayName();

	/** Puts the ships of a fleet stationed here in a row above the ground, facing left, as the city view shows them. */
	public void layoutGarrison(Fleet fleet) {
		if (ground == null) { return; }
		int x = 2800;
		for (Airship s : fleet.actives) {
			s.setFlipped(true, null);
			x -= s.getWidth() * 16 + 64;
			s.setX(x);
			if (s.type.onGround) {
				s.setY(ground.getVerticalPosition(s, x, true, false));
			} else {
				s.setY(ground.getY() - s.getHeight() * 16 - 240);
			}
		}
	}

	public void removeDefence(Airship ship) {
		defences.remove(ship);
	}

	public void addDefence(Airship ship) {
		defences.add(ship);
	}

	public void clearDefences() {
		defences.clear();
	}

	public Airship getConstructionTarget() {
		return constructionTarget;
	}

	public void setConstructionTarget(Airship ship) {
		constructionTarget = ship;
	}

	public JSONObject toJSON(OutPipe op) {
		JSONObject o = new JSONObject();
		o.put("id", id).put("x", x).put("y", y).put("landscapeVersion", landscapeVersion);
		if (ground != null) {
			final JSONObject land = new JSONObject().put("ground", ground.toJSON());
			JSONArray fa = new JSONArray();
			for (LandFormation lf : floaters) { fa.put(lf.toJSON()); }
			land.put("floaters", fa);
			if (op == null) {
				o.put("land", land);
			} else {
				op.register(new OutPipe.Writer() { public JSONObject write(String key) { return land; } }, "land" + id, landscapeVersion);
			}
		}
		JSONArray a = new JSONArray();
		for (Airship s : defences) { a.put(s.toJSON(null)); }
		o.put("defences", a);
		a = new JSONArray();
		for (ConstructionEntry ce : constructing) { a.put(ce.toJSON()); }
		o.put("constructing", a);
		o.put("constructionProgress", constructionProgress);
		if (constructionTarget != null) { o.put("constructionTarget", constructionTarget.toJSON(null)); }
		return o;
	}

	/** New land of a landscape type that fits the map background here. */
	public void generateLand(Random r, CombatBackgroundFlavor cbf) {
		generateLand(r, cbf.getLandscapeType(r));
	}

	public void generateLand(Random r, LandscapeType lt) {
		Utils.Pair<LandFormation, List<LandFormation>> p = LandFormation.generate(r, false, lt);
		ground = p.a;
		floaters = new ArrayList<LandFormation>(p.b);
		landscapeVersion++;
	}

	/**
	 * Places a stationary ship on the ground at the first spot from the right where it fits between the
	 * other defences, landscaping as needed; the garrison's ships are kept clear of. False if none.
	 */
	public boolean placeShip(Airship ship, Fleet fleet) {
		if (ground == null) { return false; }
		ArrayList<Airship> others = new ArrayList<Airship>(defences);
		if (fleet != null) { others.addAll(fleet.getAllShips()); }
		for (int x = 2800 - (ship.getWidth() * 16) - 64; x >= 112; x -= 32) {
			int y = ground.getVerticalPosition(ship, x, ship.flipped, false);
			PlaceShipTool.Placement pl = PlaceShipTool.getPlacement(ship, x, y, ship.flipped, ground, new ShipArrayList(others), false, 1);
			if (pl.succeeded && pl.landscapeGY >= 0 && clearOf(ship, x, others, 32)) {
				ship.setX(x);
				ship.setY(pl.y);
				ship.version++;
				ground.doLandscapingForBuilding(ship, pl.x, pl.landscapeGY, pl.flipped);
				landscapeVersion++;
				return true;
			}
		}
		return false;
	}

	/** Whether a ship at x, margin px wide on either side, keeps off every ship of others that stands on the ground. */
	static boolean clearOf(Airship ship, int x, List<Airship> others, int margin) {
		for (Airship o : others) {
			if (o == ship || !o.type.onGround) { continue; }
			if (x - margin < o.getX() + o.getWidth() * 16 && o.getX() < x + ship.getWidth() * 16 + margin) {
				return false;
			}
		}
		return true;
	}

	/** A ship being built, refitted or repaired at a location; the money paid is kept for refunds. */
	public static strictfp class ConstructionEntry {
		public int id;
		public Airship ship;
		/** The ship refitted or repaired, null for a new one. */
		public Airship original;
		public MapLocation.ConstructionEntry.Type type;
		public int cost;

		public ConstructionEntry(Airship ship, int cost, int id) {
			this(ship, null, cost, Type.BUILD, id);
		}

		public ConstructionEntry(Airship ship, Airship original, int cost, Type type, int id) {
			this.ship = ship;
			this.original = original;
			this.cost = cost;
			this.type = type;
			this.id = id;
		}

		public ConstructionEntry(JSONObject o) {
			id = o.getInt("id");
			ship = new Airship(o.getJSONObject("ship"));
			original = o.has("original") ? new Airship(o.getJSONObject("original")) : null;
			type = Type.valueOf(o.getString("type"));
			cost = o.getInt("cost");
		}

		public JSONObject toJSON() {
			JSONObject o = new JSONObject().put("id", id).put("ship", ship.toJSON(null)).put("type", type.name()).put("cost", cost);
			if (original != null) { o.put("original", original.toJSON(null)); }
			return o;
		}

		/** What kind of construction the entry is. */
		public strictfp enum Type {
			BUILD, REFIT, REPAIR
		}
	}

	/** A message about a location, from the last world tick. */
	public static strictfp class Message {
		/** The id of the only empire that sees it, -1 for all. */
		public final int onlyFor;
		public final MessageType type;
		public final String text;
		/** Other wordings, by empire id. */
		public final TreeMap<Integer, String> altTexts = new TreeMap<Integer, String>();

		public Message(int onlyFor, MessageType type, String text) {
			this.onlyFor = onlyFor;
			this.type = type;
			this.text = text;
		}

		/** The text e sees, or null if the message is not for e. */
		public String textFor(Empire e) {
			if (onlyFor != -1 && (e == null || e.id != onlyFor)) { return null; }
			return e != null && altTexts.containsKey(e.id) ? altTexts.get(e.id) : text;
		}
	}

	/** The kind of a location message. */
	public strictfp enum MessageType {
		CONQUEST, MONSTER_OCCUPATION, RAID, REPEL, CLEAR_NEST, REVOLT;
	}
}
