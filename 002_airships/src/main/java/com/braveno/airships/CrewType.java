package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/**
 * A kind of crew member, loaded from the data files. Keys: name, maxHP, appearance
 * (AnimationAppearance name), and optional: crewEffectiveness (how much work one does; 0 for none),
 * doesWork, doesGuard, canBoard, canFly, hasHook (booleans), hookImg ({src, x, y, w, h}),
 * hookRopeLength, hookRopeWidth, assumedJumpDist, deathSnd (sound name or SoundEffect),
 * bloodParticleExternal (ParticleType name).
 */
public strictfp class CrewType extends Loadable {
	public int assumedJumpDist;
	public ParticleType bloodParticleExternal;
	/** The types that can board enemy ships, rebuilt as types load. */
	public static ArrayList<CrewType> boarders = new ArrayList<CrewType>();
	public boolean canBoard;
	public boolean canFly;
	public int crewEffectiveness;
	public SoundEffect deathSnd;
	public boolean doesGuard;
	public boolean doesWork;
	public boolean hasHook;
	public Img hookImg;
	/** What a shot of this crew looks like in flight. */
	public Img shot;
	public int hookRopeLength;
	public double hookRopeWidth;
	public int maxHP;
	public final AnimationAppearance appearance;

	public CrewType(JSONObject o) {
		super(o.getString("name"));
		maxHP = o.getInt("maxHP");
		appearance = Loadable.ofName(AnimationAppearance.class, o.getString("appearance"));
		crewEffectiveness = o.optInt("crewEffectiveness", 0);
		doesWork = o.optBoolean("doesWork", false);
		doesGuard = o.optBoolean("doesGuard", false);
		canBoard = o.optBoolean("canBoard", false);
		canFly = o.optBoolean("canFly", false);
		hasHook = o.optBoolean("hasHook", false);
		hookImg = o.has("hookImg") ? WeaponAppearance.img(o.getJSONObject("hookImg")) : null;
		shot = o.has("shot") ? WeaponAppearance.img(o.getJSONObject("shot")) : null;
		hookRopeLength = o.optInt("hookRopeLength", 0);
		hookRopeWidth = o.optDouble("hookRopeWidth", 1);
		assumedJumpDist = o.optInt("assumedJumpDist", 0);
		if (o.opt("deathSnd") instanceof JSONObject) {
			deathSnd = new SoundEffect(o.getJSONObject("deathSnd"));
		} else {
			deathSnd = o.has("deathSnd") ? new SoundEffect(o.getString("deathSnd")) : null;
		}
		bloodParticleExternal = o.has("bloodParticleExternal") ? ParticleType.ofName(o.getString("bloodParticleExternal")) : null;
		ArrayList<CrewType> b = new ArrayList<CrewType>();
		for (CrewType ct : Loadable.all(CrewType.class)) {
			if (ct.canBoard && !ct.name.equals(name)) { b.add(ct); }
		}
		if (canBoard) { b.add(this); }
		boarders = b;
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("crew_" + name);
	}

	public static CrewType ofName(String s) {
		return Loadable.ofName(CrewType.class, s);
	}
}
