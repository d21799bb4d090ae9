package com.braveno.airships;

import org.json.JSONObject;

/**
 * A charge (heraldic figure) on a coat of arms, loaded from the data files. Keys: name, app (its
 * picture, an Appearance), and either bonus (a Bonus name: what an empire with these arms has) or
 * tech (the name of a tech choice: one an empire with these arms starts with); neither gives nothing.
 */
public strictfp class Charge extends Loadable {
	public final Appearance app;
	public final Bonus bonus;
	public final Tech.Choice tech;

	public Charge(JSONObject o) {
		super(o.getString("name"));
		app = new Appearance(o.getJSONObject("app"));
		bonus = Bonus.ofName(o.optString("bonus", "NO_BONUS"));
		tech = o.has("tech") ? techChoice(o.getString("tech")) : null;
	}

	private static Tech.Choice techChoice(String name) {
		for (Tech t : Loadable.all(Tech.class)) {
			for (Tech.Choice c : t.choices) {
				if (c.name.equals(name)) { return c; }
			}
		}
		throw new NotFoundException("No tech choice named " + name);
	}

	public static Charge ofName(String name) {
		return Loadable.ofName(Charge.class, name);
	}

	/** The first charge (in load order) that gives the bonus, or null. */
	public static Charge bonusGiver(Bonus bonus) {
		for (Charge c : Loadable.all(Charge.class)) {
			if (c.bonus == bonus) { return c; }
		}
		return null;
	}

	/** What the charge gives, in the current language. */
	public String getBonusOrTechDesc() {
		return tech != null ? Lang._t("charge_tech_x", Lang._t("tech_" + tech.name)) : bonus.getDesc();
	}

	public String getName() {
		return Lang._t("charge_" + name);
	}

	public String getPlural() {
		return Lang._t("charge_" + name + "_plural");
	}
}
