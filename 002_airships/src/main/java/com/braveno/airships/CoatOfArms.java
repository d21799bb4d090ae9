package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.util.*;
import org.json.*;

/**
 * A coat of arms of an empire, a city or a player: a layout, a tincture for each part of the field
 * and for each charge, and the charges, each a Charge or a special charge the account service
 * granted (by name). Every slot is kept, also those the layout does not use, so that switching
 * layouts in the editor keeps them; only the used ones make the arms what they are (toJSON, equals).
 * The arms give the bonus or tech of their active charge: a special charge if they show one (then
 * customBonus), else the first charge.
 */
public strictfp class CoatOfArms {
	public Charge[] charge = new Charge[4];
	public Bonus customBonus;
	public ArmsLayout layout = ArmsLayout.PLAIN;
	public String[] specialCharge = new String[4];
	/** By TinctureSlot: the parts of the field, then the charges. */
	private final Tincture[] tinctures = new Tincture[TinctureSlot.values().length];

	/** Plain Argent without a charge. */
	public CoatOfArms() {
		Arrays.fill(tinctures, Tincture.ARGENT);
	}

	/** Reads what toJSON writes. */
	public CoatOfArms(JSONObject o) {
		this();
		layout = ArmsLayout.valueOf(o.getString("layout"));
		JSONArray ts = o.getJSONArray("tinctures");
		for (int i = 0; i < layout.tinctures; i++) {
			tinctures[i] = Tincture.valueOf(ts.getString(i));
		}
		JSONArray cs = o.getJSONArray("charges");
		for (int i = 0; i < layout.charges; i++) {
			JSONObject c = cs.getJSONObject(i);
			tinctures[TinctureSlot.chargeTOf(i).ordinal()] = Tincture.valueOf(c.getString("tincture"));
			charge[i] = c.has("charge") ? Charge.ofName(c.getString("charge")) : null;
			specialCharge[i] = c.optString("special", null);
		}
		customBonus = o.has("customBonus") ? Bonus.ofName(o.getString("customBonus")) : null;
	}

	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		o.put("layout", layout.name());
		JSONArray ts = new JSONArray();
		for (int i = 0; i < layout.tinctures; i++) {
			ts.put(tinctures[i].name());
		}
		o.put("tinctures", ts);
		JSONArray cs = new JSONArray();
		for (int i = 0; i < layout.charges; i++) {
			JSONObject c = new JSONObject();
			c.put("tincture", getTincture(TinctureSlot.chargeTOf(i)).name());
			if (charge[i] != null) {
				c.put("charge", charge[i].name);
			} else if (specialCharge[i] != null) {
				c.put("special", specialCharge[i]);
			}
			cs.put(c);
		}
		o.put("charges", cs);
		if (hasSpecialCharge() && customBonus != null) {
			o.put("customBonus", customBonus.name);
		}
		return o;
	}

	public CoatOfArms copy() {
		CoatOfArms c = new CoatOfArms();
		c.layout = layout;
		c.customBonus = customBonus;
		System.arraycopy(tinctures, 0, c.tinctures, 0, tinctures.length);
		System.arraycopy(charge, 0, c.charge, 0, charge.length);
		System.arraycopy(specialCharge, 0, c.specialCharge, 0, specialCharge.length);
		return c;
	}

	/** Arms are equal when they have the same JSON. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CoatOfArms && toJSON().toString().equals(((CoatOfArms) o).toJSON().toString());
	}

	@Override
	public int hashCode() {
		return toJSON().toString().hashCode();
	}

	/** Random arms in the style that keep the rule of tincture; all slots are filled. */
	public static CoatOfArms getRandom(Random r, HeraldicStyle heraldicStyle) {
		CoatOfArms a = new CoatOfArms();
		a.layout = heraldicStyle.layouts.get(r.nextInt(heraldicStyle.layouts.size()));
		boolean metal = r.nextBoolean();
		// Neighbouring parts of the field alternate between metal and colour.
		for (int i = 0; i < 4; i++) {
			a.tinctures[i] = pick(r, metal ^ (i % 2 == 1), a.tinctures, i);
		}
		Charge c = heraldicStyle.charges.isEmpty() ? null : heraldicStyle.charges.get(r.nextInt(heraldicStyle.charges.size()));
		// One tincture per part of the field for the charges on it, of the other kind.
		Tincture[] onPart = new Tincture[4];
		for (int i = 0; i < 4; i++) {
			int part = i < a.layout.charges ? a.layout.chargeField(i) : 0;
			if (onPart[part] == null) {
				onPart[part] = pick(r, !a.tinctures[part].metal, a.tinctures, 0);
			}
			a.charge[i] = c;
			a.tinctures[TinctureSlot.chargeTOf(i).ordinal()] = onPart[part];
		}
		return a;
	}

	/** A random metal (or colour) not among the first n of used, if there is one. */
	private static Tincture pick(Random r, boolean metal, Tincture[] used, int n) {
		ArrayList<Tincture> l = new ArrayList<Tincture>();
		for (Tincture t : Tincture.values()) {
			if (t.metal == metal && !Arrays.asList(used).subList(0, n).contains(t)) { l.add(t); }
		}
		if (l.isEmpty()) {
			for (Tincture t : Tincture.values()) {
				if (t.metal == metal) { l.add(t); }
			}
		}
		return l.get(r.nextInt(l.size()));
	}

	/**
	 * The arms used where a player's arms cannot be read: the same on every machine and made of
	 * nothing that data or mods can change, giving no bonus. Argent, a cross Gules.
	 */
	public static CoatOfArms getConsistentAndSafe() {
		CoatOfArms a = new CoatOfArms();
		a.layout = ArmsLayout.CROSS;
		a.tinctures[1] = Tincture.GULES;
		return a;
	}

	/** The arms of those who only watch: plain Argent. */
	public static CoatOfArms spectatorArms() {
		return new CoatOfArms();
	}

	public void setLayout(ArmsLayout layout) {
		this.layout = layout;
	}

	public void setTincture(Tincture tincture, CoatOfArms.TinctureSlot tinctureSlot) {
		tinctures[tinctureSlot.ordinal()] = tincture;
	}

	public Tincture getTincture(CoatOfArms.TinctureSlot tinctureSlot) {
		return tinctures[tinctureSlot.ordinal()];
	}

	/** The tincture of slot i, TinctureSlot.values()[i]. */
	public Tincture getTincture(int i) {
		return tinctures[i];
	}

	public void setCharge(Charge charge, int i) {
		this.charge[i] = charge;
		specialCharge[i] = null;
	}

	public void setSpecialCharge(String s, int i) {
		specialCharge[i] = s;
		charge[i] = null;
	}

	/** Whether the layout shows a special charge. */
	public boolean hasSpecialCharge() {
		return activeIndex() >= 0 && charge[activeIndex()] == null && specialCharge[activeIndex()] != null;
	}

	/** The slot of the active charge: the first special charge shown, else the first charge; -1 without charges. */
	private int activeIndex() {
		for (int i = 0; i < layout.charges; i++) {
			if (charge[i] == null && specialCharge[i] != null) { return i; }
		}
		return layout.charges > 0 ? 0 : -1;
	}

	/** The active charge, or null if it is special or there is none. */
	public Charge getActiveCharge() {
		return activeIndex() < 0 ? null : charge[activeIndex()];
	}

	public Bonus getBonus() {
		if (hasSpecialCharge()) {
			return customBonus != null ? customBonus : Bonus.ofName("NO_BONUS");
		}
		return getActiveCharge() != null ? getActiveCharge().bonus : Bonus.ofName("NO_BONUS");
	}

	public Tech.Choice getTech() {
		return getActiveCharge() != null ? getActiveCharge().tech : null;
	}

	/** What the arms give, in the current language. */
	public String getBonusOrTechDesc() {
		return getActiveCharge() != null ? getActiveCharge().getBonusOrTechDesc() : getBonus().getDesc();
	}

	/** The bonuses charges give, one each, that a special charge may give instead. */
	public static ArrayList<Bonus> chargeBonuses() {
		ArrayList<Bonus> l = new ArrayList<Bonus>();
		for (Charge c : Loadable.all(Charge.class)) {
			if (c.bonus != Bonus.ofName("NO_BONUS") && !l.contains(c.bonus)) { l.add(c.bonus); }
		}
		return l;
	}

	/** The first colour among the used tinctures (field first), else among all, else the first colour there is. */
	public Tincture getFirstColour() {
		return first(false);
	}

	public Tincture getFirstMetal() {
		return first(true);
	}

	private Tincture first(boolean metal) {
		ArrayList<Tincture> l = new ArrayList<Tincture>();
		l.addAll(Arrays.asList(tinctures).subList(0, layout.tinctures));
		l.addAll(Arrays.asList(tinctures).subList(4, 4 + layout.charges));
		l.addAll(Arrays.asList(tinctures));
		l.addAll(Tincture.values());
		for (Tincture t : l) {
			if (t.metal == metal) { return t; }
		}
		return null;
	}

	/** The colours of the parts of the field mixed in equal shares: the colour of the arms on a map. */
	public org.newdawn.slick.Color getMixedColor() {
		int r = 0, g = 0, b = 0;
		for (int i = 0; i < layout.tinctures; i++) {
			r += tinctures[i].tint.r;
			g += tinctures[i].tint.g;
			b += tinctures[i].tint.b;
		}
		return new org.newdawn.slick.Color(r / layout.tinctures, g / layout.tinctures, b / layout.tinctures);
	}

	/** The arms in words, e.g. "Per pale Or and Azure, two lions Gules". */
	public String blazon() {
		Object[] ts = new Object[layout.tinctures];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = tinctures[i].getName();
		}
		String s = Lang._t("blazon_" + layout.name(), ts);
		ArrayList<String> groups = new ArrayList<String>();
		for (int i = 0; i < layout.charges;) {
			int n = 1;
			while (i + n < layout.charges && charge[i + n] == charge[i] && Objects.equals(specialCharge[i + n], specialCharge[i]) && tinctures[4 + i + n] == tinctures[4 + i]) {
				n++;
			}
			String name = charge[i] != null ? (n == 1 ? charge[i].getName() : charge[i].getPlural()) : specialCharge[i] != null ? specialCharge[i].split("_")[0] : null;
			if (name != null) {
				groups.add(Lang._t("blazon_" + n, name.toLowerCase(Lang.currentLocale)) + " " + tinctures[4 + i].getName());
			}
			i += n;
		}
		for (int i = 0; i < groups.size(); i++) {
			s += (i == 0 ? ", " : i == groups.size() - 1 ? " " + Lang._t("blazon_and") + " " : ", ") + groups.get(i);
		}
		return s;
	}

	/** The arms filling the square of sz pixels at x, y. */
	public void draw(MyDraw d, double x, double y, int sz) {
		draw(d, x, y, sz, sz, false, null);
	}

	/** The same, with the parts in the tincture slot the cursor is over lightened or darkened. */
	public void draw(MyDraw d, int x, int y, int sz, CoatOfArms.TinctureSlot hoverSlot) {
		draw(d, x, y, sz, sz, false, hoverSlot);
	}

	/** The field and the charges in w x h pixels at x, y, in a shield's outline if shield. */
	void draw(MyDraw d, double x, double y, int w, int h, boolean shield, TinctureSlot hoverSlot) {
		Clr[] clrs = new Clr[tinctures.length];
		for (int i = 0; i < clrs.length; i++) {
			clrs[i] = tinctures[i].tint;
			if (hoverSlot != null && hoverSlot.ordinal() == i) {
				clrs[i] = clrs[i].mix(0.35, tinctures[i].metal ? Clr.BLACK : Clr.WHITE);
			}
		}
		layout.drawField(d, x, y, w, h, shield, clrs);
		for (int i = 0; i < layout.charges; i++) {
			double[] p = layout.chargePos(i);
			double s = p[2] * w;
			Clr tint = clrs[TinctureSlot.chargeTOf(i).ordinal()];
			if (charge[i] != null) {
				charge[i].app.draw(d, x + p[0] * w - s / 2, y + p[1] * h - s / 2, s, s, 0, tint, false);
			} else if (specialCharge[i] != null) {
				d.drawSpecialCharge(specialCharge[i], tint, x + p[0] * w - s / 2, y + p[1] * h - s / 2, s, s);
			}
		}
	}

	/** The places in a coat of arms a tincture can be set to: the parts of the field, then the charges. */
	public strictfp enum TinctureSlot {
		TINCTURE0, TINCTURE1, TINCTURE2, TINCTURE3, CHARGE0, CHARGE1, CHARGE2, CHARGE3;

		/** The slot of charge i. */
		public static CoatOfArms.TinctureSlot chargeTOf(int i) {
			return values()[CHARGE0.ordinal() + i];
		}

		/** The slot of part i of the field. */
		public static CoatOfArms.TinctureSlot tinctureOf(int i) {
			return values()[i];
		}
	}
}
