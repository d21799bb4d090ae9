package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of landscape (terrain of a combat background), loaded from the data files. */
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
	public ArrayList<LandBlockType> specialFloaterTops = new ArrayList<>();
	public double specialGrassDensity;
	public ArrayList<LandBlockType> specialGrasses = new ArrayList<>();
	public LandBlockType suspendiumOre;
	public double treeDensity;

	public LandscapeType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static LandscapeType ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
