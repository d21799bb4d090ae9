package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/**
 * A technology that can be researched in the strategic campaign, loaded from the data files. Keys:
 * name, tier, dependencies (names of techs loaded before it), requiresBonus (a Bonus name, optional),
 * choices: [{name, bonuses: [Bonus names], img: {src, x, y, w, h}}]. An empire researches choices; a
 * tech counts as had once any of its choices is researched.
 */
public strictfp class Tech extends Loadable {
	public ArrayList<Tech.Choice> choices = new ArrayList<>();
	public ArrayList<Tech> dependencies = new ArrayList<>();
	/** The techs by column (tier - getMinTier()), each column in load order. */
	public static Tech[][] layout = new Tech[0][];
	public Bonus requiresBonus;
	public int tier;

	public Tech(JSONObject o) {
		super(o.getString("name"));
		tier = o.getInt("tier");
		JSONArray deps = o.optJSONArray("dependencies");
		for (int i = 0; deps != null && i < deps.length(); i++) {
			dependencies.add(Loadable.ofName(Tech.class, deps.getString(i)));
		}
		requiresBonus = o.has("requiresBonus") ? Bonus.ofName(o.getString("requiresBonus")) : null;
		JSONArray cs = o.getJSONArray("choices");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject co = cs.getJSONObject(i);
			Choice c = new Choice();
			c.tech = this;
			c.name = co.getString("name");
			c.bonuses = BonusSet.empty();
			JSONArray bs = co.optJSONArray("bonuses");
			for (int j = 0; bs != null && j < bs.length(); j++) {
				c.bonuses.contains[Bonus.ofName(bs.getString(j)).ordinal()] = true;
			}
			JSONObject io = co.getJSONObject("img");
			c.img = new Img(io.getString("src"), io.getInt("x"), io.getInt("y"), io.getInt("w"), io.getInt("h"), io.optBoolean("flipped", false));
			choices.add(c);
		}
	}

	/** Lays the loaded techs out by tier and sets the standard bonus set; run once all are loaded. */
	static void finish() {
		int min = getMinTier();
		Tech[][] l = new Tech[StrictMath.max(0, getMaxTier() - min + 1)][];
		for (int t = 0; t < l.length; t++) {
			ArrayList<Tech> col = new ArrayList<Tech>();
			for (Tech tech : Loadable.all(Tech.class)) {
				if (tech.tier == t + min) { col.add(tech); }
			}
			l[t] = col.toArray(new Tech[0]);
		}
		layout = l;
		Bonus.standardSet = getStandardBonuses();
	}

	/** Whether e may research a choice of this tech now: it has the required bonus and a choice of every dependency. */
	public boolean available(Empire e) {
		if (!visible(e)) { return false; }
		for (Tech dep : dependencies) {
			boolean had = false;
			for (Choice c : dep.choices) {
				had |= e.techs.contains(c);
			}
			if (!had) { return false; }
		}
		return true;
	}

	/** The research cost: BASE_RESEARCH_COST * (tier + 1) ^ RESEARCH_COST_EXPONENT. */
	public int cost(BonusSet bonuses) {
		return (int) (EmpireStat.BASE_RESEARCH_COST.get(bonuses) * StrictMath.pow(tier + 1, EmpireStat.RESEARCH_COST_EXPONENT.get(bonuses)));
	}

	/** The first choice (in load order) that gives the bonus, or null. */
	public static Tech.Choice findProvider(Bonus bonus) {
		for (Tech t : Loadable.all(Tech.class)) {
			for (Choice c : t.choices) {
				if (c.bonuses.contains[bonus.ordinal()]) { return c; }
			}
		}
		return null;
	}

	/** The bonuses of every choice of the techs up to the tier that need no bonus. */
	public static BonusSet getBonusesForTier(int i) {
		BonusSet s = BonusSet.empty();
		for (Tech t : Loadable.all(Tech.class)) {
			if (t.tier <= i && t.requiresBonus == null) {
				for (Choice c : t.choices) { s.addAll(c.bonuses); }
			}
		}
		return s;
	}

	public static int getMaxTier() {
		int max = 0;
		for (Tech t : Loadable.all(Tech.class)) { max = StrictMath.max(max, t.tier); }
		return max;
	}

	public static int getMinTier() {
		int min = Integer.MAX_VALUE;
		for (Tech t : Loadable.all(Tech.class)) { min = StrictMath.min(min, t.tier); }
		return min == Integer.MAX_VALUE ? 0 : min;
	}

	/** The bonuses used outside the campaign: those of every tech that needs no bonus. */
	public static BonusSet getStandardBonuses() {
		return getBonusesForTier(Integer.MAX_VALUE);
	}

	/** Whether e sees this tech: it needs no bonus, or e has it. */
	public boolean visible(Empire e) {
		return requiresBonus == null || e.hasBonus(requiresBonus);
	}

	/** One choice of a technology. */
	public static strictfp class Choice {
		public BonusSet bonuses;
		public Img img;
		public String name;
		public Tech tech;

		/** This choice and, recursively, the first choice of every tech that depends on its tech. */
		public ArrayList<Tech.Choice> getAllDependenciesIncludingThis() {
			ArrayList<Tech.Choice> l = new ArrayList<Tech.Choice>();
			l.add(this);
			for (int i = 0; i < l.size(); i++) {
				for (Tech t : Loadable.all(Tech.class)) {
					if (t.dependencies.contains(l.get(i).tech) && !t.choices.isEmpty() && !l.contains(t.choices.get(0))) {
						l.add(t.choices.get(0));
					}
				}
			}
			return l;
		}

		/** This choice and, recursively, the first choice of every tech its tech depends on. */
		public ArrayList<Tech.Choice> getAllPrerequisitesIncludingThis() {
			ArrayList<Tech.Choice> l = new ArrayList<Tech.Choice>();
			l.add(this);
			for (int i = 0; i < l.size(); i++) {
				for (Tech dep : l.get(i).tech.dependencies) {
					if (!dep.choices.isEmpty() && !l.contains(dep.choices.get(0))) {
						l.add(dep.choices.get(0));
					}
				}
			}
			return l;
		}
	}
}
