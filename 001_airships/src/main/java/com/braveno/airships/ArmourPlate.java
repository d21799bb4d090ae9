/*
 * Holds one armour cell of an airship: its type, hit points, window flag and paint, tied to the
 * owning ship. The ship's bonuses decide maximum HP, absorption and sprites. Absorption values are
 * computed lazily and cached, and setType and repair clear that cache. toJSON and the JSON
 * constructor write and read a plate.
 */
package com.braveno.airships;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public strictfp class ArmourPlate {
	public PaintType paint;
	public ArmourType type;
	public int hp;
	public boolean window;
	public transient Airship ship;
	/**
	 * -1 marks an empty cache; the first read fills it from the type and the ship's construction
	 * bonuses.
	 */
	public transient int blastDmgAbsorb = -1;
	public transient int penDmgAbsorb = -1;
	public static Appearance noApp = null;
	
	public static void updateAppearances() {
		noApp = new Appearance(SpritesheetBundle.ofName("spritesheet"), 63, 63);
	}
	
	public int getBlastDmgAbsorb() {
		if (blastDmgAbsorb == -1) {
			blastDmgAbsorb = type.getBlastDmgAbsorb(ship.constructionBonuses);
		}
		return blastDmgAbsorb;
	}
	
	public int getPenDmgAbsorb() {
		if (penDmgAbsorb == -1) {
			penDmgAbsorb = type.getPenDmgAbsorb(ship.constructionBonuses);
		}
		return penDmgAbsorb;
	}
	
	public int getMaxHP() {
		// Clamped at 0, and getApp and getFragments treat a maximum of 0 as having no damage
		// appearance.
		return StrictMath.max(0, type.getHP(ship.constructionBonuses));
	}
	
	public ArmourPlate(boolean window, Airship ship) {
		this.ship = ship;
		type = ArmourType.ofName("LT_WOOD");
		hp = getMaxHP();
		this.window = window;
	}
	
	public void setType(ArmourType type) {
		this.type = type;
		blastDmgAbsorb = -1;
		penDmgAbsorb = -1;
		hp = getMaxHP();
	}
	
	public ArmourPlate(JSONObject o, Airship ship) {
		this.ship = ship;
		String typeName = o.getString("type");
		boolean typeSubbedToNoWindow = false;
		// Later substitutions see the already substituted name, so they can chain; the no-window
		// flag comes from the last match.
		for (Substitution sub : Loadable.all(Substitution.class)) {
			if (typeName.equals(sub.fromArmour) && sub.forTypes.contains(ship.type)) {
				typeName = sub.toArmour;
				typeSubbedToNoWindow = sub.setNoWindowForArmour;
			}
		}
		type = ArmourType.ofName(typeName);
		hp = o.getInt("hp");
		window = !typeSubbedToNoWindow && o.getBoolean("window");
		paint = o.has("paint") ? PaintType.valueOf(o.getString("paint")) : null;
	}
	
	public boolean repair() {
		int maxHP = getMaxHP();
		blastDmgAbsorb = -1;
		penDmgAbsorb = -1;
		if (hp != maxHP) {
			hp = maxHP;
			return true;
		}
		return false;
	}
	
	public Appearance getApp() {
		int maxHP = getMaxHP();
		if (maxHP == 0) { return noApp; }
		if (window && hp > maxHP / 4 && type.windowApp.get(ship.currentBonuses) != null) { return type.windowApp.get(ship.currentBonuses); }
		if (type.damagedApps.get(ship.currentBonuses).isEmpty()) { return noApp; }
		// The damage stage is 4 - hp*4/maxHP in integer arithmetic. With maxHP 100, hp 100 gives
		// 0, hp 60 gives 2 and hp 20 gives 4; hp above the maximum goes negative and is clamped to
		// 0.
		return type.damagedApps.get(ship.currentBonuses).get(StrictMath.max(0, 4 - hp * 4 / maxHP));
	}
	
	public List<ModuleType.FragmentImg> getFragments(int prevHP, int newHP) {
		int maxHP = getMaxHP();
		if (maxHP == 0) { return Collections.emptyList(); }
		int prevAppI = StrictMath.max(0, 4 - prevHP * 4 / maxHP);
		int newAppI = StrictMath.max(0, 4 - newHP * 4 / maxHP);
		// Fragments are looked up by the stage before and after the hit, using getApp's formula.
		List<ModuleType.FragmentImg> l = type.fragments.get(ship.currentBonuses)[prevAppI][newAppI];
		return l == null ? Collections.emptyList() : l;
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject().put("type", type.name).put("hp", hp).put("window", window);
		if (paint != null) { o.put("paint", paint.name); }
		return o;
	}
	
	public boolean opaque() {
		// Opaque needs no window and more than three quarters of maximum, e.g. at least 76 of 100.
		return !window && hp > getMaxHP() * 3 / 4;
	}
}
