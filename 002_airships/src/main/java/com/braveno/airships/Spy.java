package com.braveno.airships;

import com.braveno.catengine.util.Utils;

/** A spy in the strategic campaign. */
public strictfp class Spy {
	public int infiltrationTimeout;
	public City location;

	public Spy(City location) {
		this.location = location;
	}

	/** What a spy can do in a city. */
	public strictfp enum CitySpyAction {
		INCITE_REVOLT, SABOTAGE_PRODUCTION;

		public boolean available(Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public int cost(Spy spy, Empire e, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public Utils.Pair<String,String> failure(Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public String getName() {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public Utils.Pair<String,String> success(Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public int successChance(Spy spy, Empire e, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}

	/** What a spy can do to a ship. */
	public strictfp enum ShipSpyAction {
		DESTROY;

		public boolean available(Airship ship, Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public int cost(Airship ship, Spy spy, Empire e, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public Utils.Pair<String,String> failure(Airship ship, Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public String getName() {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public Utils.Pair<String,String> success(Airship ship, Spy spy, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public int successChance(Airship ship, Spy spy, Empire e, City city, WorldMap worldMap) {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}
}
