package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/** A technology that can be researched in the strategic campaign, loaded from the data files. */
public strictfp class Tech extends Loadable {
	public ArrayList<Tech.Choice> choices = new ArrayList<>();
	public ArrayList<Tech> dependencies = new ArrayList<>();
	public static Tech[][] layout;
	public EditMode requiresBonus;
	public int tier;

	public Tech(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean available(Empire e) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int cost(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static Tech.Choice findProvider(Bonus bonus) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static BonusSet getBonusesForTier(int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static int getMaxTier() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static int getMinTier() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static BonusSet getStandardBonuses() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean visible(Empire e) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** One choice of a technology. */
	public static strictfp class Choice {
		public BonusSet bonuses;
		public Img img;
		public String name;
		public Tech tech;

		public ArrayList<Tech.Choice> getAllDependenciesIncludingThis() {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public ArrayList<Tech.Choice> getAllPrerequisitesIncludingThis() {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}
}
