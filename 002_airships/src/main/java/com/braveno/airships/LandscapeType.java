/*
 * Reads one landscape definition into public fields. Each block slot names a LandBlockType, and
 * the two special lists collect named block types. Each density or probability is a double. Names
 * are resolved to block types when the landscape is constructed, not later. A missing slot key
 * leaves its field null, so code that reads a landscape has to cope with a null slot.
 */
package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A kind of landscape (terrain of a combat background), loaded from the data files. Keys: name, the
 * LandBlockType names of its parts (soil, grass, rock, bush, tree and floater parts,
 * suspendiumOre), the lists specialGrasses and specialFloaterTops, and the numbers hills,
 * bushDensity, treeDensity, largeTreeP, specialGrassDensity, specialFloaterTopDensity (default 0).
 */
public strictfp class LandscapeType extends Loadable {
	public LandBlockType bush;
	public double bushDensity;
	public LandBlockType floaterBottom;
	public LandBlockType floaterDown;
	public LandBlockType floaterDowner;
	public LandBlockType floaterDownerRock;
	public LandBlockType floaterDownerSuspendium;
	public LandBlockType floaterMiddle;
	public LandBlockType floaterTop;
	public LandBlockType floaterUp;
	public LandBlockType grass;
	public double hills;
	public LandBlockType largeTreeCrown;
	public double largeTreeP;
	public LandBlockType largeTreeRoot;
	public LandBlockType largeTreeTrunk;
	public LandBlockType rock;
	public LandBlockType smallTreeCrown;
	public LandBlockType smallTreeRoot;
	public LandBlockType smallTreeTrunk;
	public LandBlockType soil;
	public double specialFloaterTopDensity;
	/**
	 * Filled in the order of the data file; a name listed twice is added twice.
	 */
	public ArrayList<LandBlockType> specialFloaterTops = new ArrayList<>();
	public double specialGrassDensity;
	public ArrayList<LandBlockType> specialGrasses = new ArrayList<>();
	public LandBlockType suspendiumOre;
	public double treeDensity;

	public LandscapeType(JSONObject o) {
		super(o.getString("name"));
		// Every slot goes through lbt, so this constructor requires none of them.
		bush = lbt(o, "bush");
		floaterBottom = lbt(o, "floaterBottom");
		floaterDown = lbt(o, "floaterDown");
		floaterDowner = lbt(o, "floaterDowner");
		floaterDownerRock = lbt(o, "floaterDownerRock");
		floaterDownerSuspendium = lbt(o, "floaterDownerSuspendium");
		floaterMiddle = lbt(o, "floaterMiddle");
		floaterTop = lbt(o, "floaterTop");
		floaterUp = lbt(o, "floaterUp");
		grass = lbt(o, "grass");
		largeTreeCrown = lbt(o, "largeTreeCrown");
		largeTreeRoot = lbt(o, "largeTreeRoot");
		largeTreeTrunk = lbt(o, "largeTreeTrunk");
		rock = lbt(o, "rock");
		smallTreeCrown = lbt(o, "smallTreeCrown");
		smallTreeRoot = lbt(o, "smallTreeRoot");
		smallTreeTrunk = lbt(o, "smallTreeTrunk");
		soil = lbt(o, "soil");
		suspendiumOre = lbt(o, "suspendiumOre");
		// A missing number reads as 0.
		bushDensity = o.optDouble("bushDensity", 0);
		hills = o.optDouble("hills", 0);
		largeTreeP = o.optDouble("largeTreeP", 0);
		specialFloaterTopDensity = o.optDouble("specialFloaterTopDensity", 0);
		specialGrassDensity = o.optDouble("specialGrassDensity", 0);
		treeDensity = o.optDouble("treeDensity", 0);
		JSONArray specialFloaterTopsA = o.optJSONArray("specialFloaterTops");
		// The null test sits in the loop condition, so an absent list leaves specialFloaterTops
		// empty instead of throwing, just as an empty array does.
		for (int i = 0; specialFloaterTopsA != null && i < specialFloaterTopsA.length(); i++) {
			specialFloaterTops.add(LandBlockType.ofName(specialFloaterTopsA.getString(i)));
		}
		JSONArray specialGrassesA = o.optJSONArray("specialGrasses");
		for (int i = 0; specialGrassesA != null && i < specialGrassesA.length(); i++) {
			specialGrasses.add(LandBlockType.ofName(specialGrassesA.getString(i)));
		}
	}

	/**
	 * Only the key's presence is tested: a missing key gives null, but a present key whose value
	 * is not a string makes getString throw.
	 */
	private static LandBlockType lbt(JSONObject o, String key) {
		return o.has(key) ? LandBlockType.ofName(o.getString(key)) : null;
	}

	/**
	 * Delegates to Loadable.ofName keyed by this class, so it returns only landscapes of this
	 * type.
	 */
	public static LandscapeType ofName(String s) {
		return Loadable.ofName(LandscapeType.class, s);
	}
}
