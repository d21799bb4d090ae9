package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A fleet of ships on the strategic map. */
public strictfp class Fleet {
	public ArrayList<Airship> actives = new ArrayList<>();
	public ArrayList<Object> anchoredIDs = new ArrayList<>();
	public MapLocation destination;
	public boolean fleeDestinationNeeded;
	public int id;
	public Fleet interceptTarget;
	public MapLocation location;
	public int progress;
	public ArrayList<Airship> reserve = new ArrayList<>();
	public Road usingRoad;

	public Fleet(Object obj, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Fleet(JSONObject o, WorldMap worldMap, InPipe inPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void broadcastDestroyed(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean canFly() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean canTravelTo(MapLocation mapLocation, WorldMap worldMap, FleetOwner fleetOwner) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void checkInterceptTargetValid(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void clearPathCache() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public double distanceTo(City city, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void finish(JSONObject o, WorldMap worldMap, BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<Airship> getAllShips() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean groundOnly() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int intX() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int intY() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int realX() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int realY() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int size() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public double speed() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void stopAndAskForHelp(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean tick(int i, MonsterNest monsterNest, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Collection<?> toJSON(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int totalCost() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int transitDistance() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void travelTo(MapLocation mapLocation, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void finish(JSONObject o, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Collection<?> toJSON(WorldMap worldMap, OutPipe outPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int realX(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int realY(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
