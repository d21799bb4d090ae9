package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/** A kind of crew member, loaded from the data files. */
public strictfp class CrewType extends Loadable {
	public int assumedJumpDist;
	public ParticleType bloodParticleExternal;
	public static ArrayList<CrewType> boarders;
	public boolean canBoard;
	public boolean canFly;
	public int crewEffectiveness;
	public SoundEffect deathSnd;
	public boolean doesGuard;
	public boolean doesWork;
	public boolean hasHook;
	public Img hookImg;
	public int hookRopeLength;
	public double hookRopeWidth;
	public int maxHP;

	public CrewType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static EditMode ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}
