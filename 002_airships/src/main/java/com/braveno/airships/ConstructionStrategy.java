package com.braveno.airships;

import java.util.*;
import java.io.*;
import org.apache.commons.io.FileUtils;
import org.json.*;

/**
 * How an AI empire chooses what to build and research, loaded from the data files. Keys: name,
 * charges (Charge names whose arms suit it; none: any arms), difficulties (DifficultyLevel names it is
 * used at; none: all), techs (Tech.Choice names, most wanted first), ships, landships and buildings
 * (tiers of design names, weakest tier first) and shipUpgradeSequences, landshipUpgradeSequences and
 * buildingUpgradeSequences (lists of design names, each a later one better). The designs are the
 * game's default designs (default_ships, default_landships, default_buildings) or a mod's player
 * designs; reload() reads them anew.
 */
public strictfp class ConstructionStrategy extends Loadable {
	public ArrayList<ArrayList<String>> buildingUpgradeSequences = new ArrayList<>();
	public ArrayList<ArrayList<String>> landshipUpgradeSequences = new ArrayList<>();
	public ArrayList<ArrayList<String>> shipUpgradeSequences = new ArrayList<>();
	public ArrayList<Tech.Choice> techs = new ArrayList<>();
	private final ArrayList<String> charges = new ArrayList<String>();
	private final ArrayList<String> difficulties = new ArrayList<String>();
	private final EnumMap<ShipType, ArrayList<ArrayList<String>>> tierNames = new EnumMap<ShipType, ArrayList<ArrayList<String>>>(ShipType.class);
	private transient EnumMap<ShipType, ArrayList<ArrayList<Airship>>> tiers;

	public ConstructionStrategy(JSONObject o) {
		super(o.getString("name"));
		strings(o.optJSONArray("charges"), charges);
		strings(o.optJSONArray("difficulties"), difficulties);
		JSONArray a = o.getJSONArray("techs");
		for (int i = 0; i < a.length(); i++) { techs.add(Empire.choice(a.getString(i))); }
		for (ShipType st : ShipType.values()) {
			tierNames.put(st, lists(o.optJSONArray(st.dirName)));
		}
		shipUpgradeSequences = lists(o.optJSONArray("shipUpgradeSequences"));
		landshipUpgradeSequences = lists(o.optJSONArray("landshipUpgradeSequences"));
		buildingUpgradeSequences = lists(o.optJSONArray("buildingUpgradeSequences"));
	}

	private static void strings(JSONArray a, ArrayList<String> l) {
		for (int i = 0; a != null && i < a.length(); i++) { l.add(a.getString(i)); }
	}

	private static ArrayList<ArrayList<String>> lists(JSONArray a) {
		ArrayList<ArrayList<String>> l = new ArrayList<ArrayList<String>>();
		for (int i = 0; a != null && i < a.length(); i++) {
			ArrayList<String> l2 = new ArrayList<String>();
			strings(a.getJSONArray(i), l2);
			l.add(l2);
		}
		return l;
	}

	public static ConstructionStrategy ofName(String s) {
		return Loadable.ofName(ConstructionStrategy.class, s);
	}

	/**
	 * The strategies for arms with that charge at that difficulty: those naming the charge, else those
	 * that name none.
	 */
	public static ArrayList<ConstructionStrategy> forCharge(Charge charge, DifficultyLevel difficulty) {
		ArrayList<ConstructionStrategy> named = new ArrayList<ConstructionStrategy>(), any = new ArrayList<ConstructionStrategy>();
		for (ConstructionStrategy cs : Loadable.all(ConstructionStrategy.class)) {
			if (!cs.difficulties.isEmpty() && !cs.difficulties.contains(difficulty.name)) { continue; }
			if (cs.charges.isEmpty()) {
				any.add(cs);
			} else if (charge != null && cs.charges.contains(charge.name)) {
				named.add(cs);
			}
		}
		return named.isEmpty() ? any : named;
	}

	/**
	 * The designs of the best tier of that type of which the bonuses allow at least one, with those
	 * they allow; empty if none.
	 */
	public ArrayList<Airship> getBestAvailableDesignTier(ShipType shipType, BonusSet bonuses) {
		if (tiers == null) { loadDesigns(); }
		ArrayList<ArrayList<Airship>> ts = tiers.get(shipType);
		for (int t = ts.size() - 1; t >= 0; t--) {
			ArrayList<Airship> l = new ArrayList<Airship>();
			for (Airship s : ts.get(t)) {
				if (allows(bonuses, s.getRequiredBonuses())) {
					Airship c = s.clone();
					c.setBaseBonuses(bonuses);
					c.isBonusConstruction = !s.getRequiredBonuses().list().isEmpty();
					l.add(c);
				}
			}
			if (!l.isEmpty()) { return l; }
		}
		return new ArrayList<Airship>();
	}

	private static boolean allows(BonusSet have, BonusSet need) {
		for (Bonus b : need.list()) {
			if (!have.contains[b.ordinal()]) { return false; }
		}
		return true;
	}

	/** Reads the designs of every strategy anew. */
	public static void reload() {
		for (ConstructionStrategy cs : Loadable.all(ConstructionStrategy.class)) {
			cs.loadDesigns();
		}
	}

	private void loadDesigns() {
		tiers = new EnumMap<ShipType, ArrayList<ArrayList<Airship>>>(ShipType.class);
		for (ShipType st : ShipType.values()) {
			ArrayList<ArrayList<Airship>> ts = new ArrayList<ArrayList<Airship>>();
			for (ArrayList<String> names : tierNames.get(st)) {
				ArrayList<Airship> l = new ArrayList<Airship>();
				for (String n : names) { l.add(design(st, n)); }
				ts.add(l);
			}
			tiers.put(st, ts);
		}
	}

	/** A design by type and file name (without .json), from the default designs or an enabled mod's player designs. */
	static Airship design(ShipType st, String name) {
		File f = new File(new File(AGame.getStaticGameDirectory(), "default_" + st.dirName), name + ".json");
		for (Iterator<Mod> it = Mod.getEnabledMods().iterator(); !f.exists() && it.hasNext();) {
			f = new File(new File(it.next().dir, "player" + st.dirName), name + ".json");
		}
		try {
			Airship s = new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8")), true);
			s.designName = name;
			s.setBaseBonuses(new BonusSet());
			return s;
		} catch (IOException e) {
			throw new Loadable.NotFoundException("No " + st.dirName + " design named " + name);
		}
	}
}
