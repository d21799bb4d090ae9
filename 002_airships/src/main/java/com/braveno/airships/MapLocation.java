package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.Img;
import org.json.*;

/** A place on the strategic map that holds fleets: a city or a monster nest. */
public abstract strictfp class MapLocation implements FleetOwner {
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

	protected MapLocation(int id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}

	protected MapLocation(JSONObject o, HashMap<Integer, LandBlockType>[] mappingRef, InPipe ip) throws IOException {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void addMessage(Object obj1, Object obj2, Object obj3) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void addMessage(Object obj1, Object obj2, String s, HashMap<Empire,String> hashMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<Airship> getDefences() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public abstract String getDisplayName();

	public void layoutGarrison(Fleet fleet) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void removeDefence(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setConstructionTarget(Object obj) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject toJSON() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject toJSON(OutPipe outPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void addDefence(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void generateLand(Random r, CombatBackgroundFlavor cbf) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void generateLand(Random r, LandscapeType lt) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean placeShip(Airship ship, Fleet fleet) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void clearDefences() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void tickMessages() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** A ship being built, refitted or repaired at a location. */
	public static strictfp class ConstructionEntry {
		public Object id;
		public Airship ship;
		public MapLocation.ConstructionEntry.Type type;
		public int cost;

		public ConstructionEntry(Airship ship, int i1, int i2) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public ConstructionEntry(Airship ship1, Airship ship2, int i1, Object obj, int i2) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		/** What kind of construction the entry is. */
		public strictfp enum Type {
			REFIT, REPAIR;

			public boolean reverseIterationOrderIfFlipped;
			public Img shot;

			public WeaponAppearance weaponAppearance(BonusSet bonuses) {
				throw new UnsupportedOperationException("missing: campaign");
			}
		}
	}

	/** The kind of a location message. */
	public strictfp enum MessageType {
		CONQUEST, MONSTER_OCCUPATION, RAID, REPEL;

		public static MonsterNest CLEAR_NEST;
	}
}
