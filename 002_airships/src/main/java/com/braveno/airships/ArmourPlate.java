/*
 * One armour plate of an Airship: its armour type, current hit points, window flag and optional
 * paint. Max HP, damage absorption and appearance are all derived from the type together with the
 * ship's current bonuses. The two absorption values are cached, with -1 meaning not yet computed.
 * setType and repair clear that cache, and plates are read from and written to JSON.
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
	public transient int blastDmgAbsorb = -1;
	public transient int penDmgAbsorb = -1;
	
	public static Appearance noApp = null;
	public static void updateAppearances() {
		noApp = new Appearance(SpritesheetBundle.ofName("spritesheet"), 63, 63);
	}
	
	public int getBlastDmgAbsorb() {
		// Cached on first use; the cache is only cleared by setType or repair, so a change to the
		// ship's bonuses shows up after one of those.
		if (blastDmgAbsorb == -1) { blastDmgAbsorb = type.getBlastDmgAbsorb(ship.currentBonuses); }
		return blastDmgAbsorb;
	}

	public int getPenDmgAbsorb() {
		if (penDmgAbsorb == -1) { penDmgAbsorb = type.getPenDmgAbsorb(ship.currentBonuses); }
		return penDmgAbsorb;
	}
	
	public int getMaxHP() {
		// Clamped at 0 so a negative type HP cannot produce a negative maximum.
		return StrictMath.max(0, type.getHP(ship.currentBonuses));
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
		// Every substitution is checked in order, so when several match, the last one decides both
		// the armour name and whether the window is removed.
		for (Substitution sub : Loadable.all(Substitution.class)) {
			if (typeName.equals(sub.fromArmour) && sub.forTypes.contains(ship.type)) {
				typeName = sub.toArmour;
				typeSubbedToNoWindow = sub.setNoWindowForArmour;
			}
		}
		type = ArmourType.ofName(typeName);
		// HP is taken from the file as stored, not clamped to the type's maximum.
		hp = o.getInt("hp");
		window = !typeSubbedToNoWindow && o.getBoolean("window");
		paint = o.has("paint") ? PaintType.valueOf(o.getString("paint")) : null;
	}
	
	/**
	 * Reports true only if HP actually changed; the absorption cache is cleared either way.
	 */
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
		// A zero maximum would divide by zero below, so it falls back to the empty appearance.
		if (maxHP == 0) { return noApp; }
		if (window && hp > maxHP / 4 && type.windowApp.get(ship.currentBonuses) != null) {
			return type.windowApp.get(ship.currentBonuses);
		} else if (type.damagedApps.get(ship.currentBonuses).isEmpty()) {
			return noApp;
		} else {
			// Damage stage is 4 - hp*4/maxHP, floored at 0. With maxHP 100, full HP gives stage 0,
			// hp 30 gives 4 - 1 = 3, and hp 0 gives 4.
			return type.damagedApps.get(ship.currentBonuses).get(StrictMath.max(0, 4 - hp * 4 / maxHP));
		}
	}
	
	public List<ModuleType.FragmentImg> getFragments(int prevHP, int newHP) {
		int maxHP = getMaxHP();
		if (maxHP == 0) { return Collections.emptyList(); }
		// Uses the same stage formula as getApp, so the fragments cover the jump from the old
		// damage stage to the new one.
		int prevAppI = StrictMath.max(0, 4 - prevHP * 4 / maxHP);
		int newAppI = StrictMath.max(0, 4 - newHP * 4 / maxHP);
		List<ModuleType.FragmentImg> l = type.fragments.get(ship.currentBonuses)[prevAppI][newAppI];
		return l == null ? Collections.emptyList() : l;
	}
	
	public JSONObject toJSON() {
		JSONObject o = new JSONObject().put("type", type.name).put("hp", hp).put("window", window);
		if (paint != null) { o.put("paint", paint.name); }
		return o;
	}
	
	public boolean opaque() {
		// A plate blocks sight only if it is not a window and has more than three quarters of its
		// maximum HP; for example, maxHP 100 needs hp of at least 76.
		return !window && hp > getMaxHP() * 3 / 4;
	}
}
