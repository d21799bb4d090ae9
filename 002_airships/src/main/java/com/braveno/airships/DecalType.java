package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of decal that can be put on a ship, loaded from the data files. */
public strictfp class DecalType extends Loadable {
	public DecalType flipped;
	public int h;
	public int imgW;
	public boolean reverseIterationOrderIfFlipped;
	public MapLocation.ConstructionEntry.Type variantType;
	public DecalType verticalFlipped;
	public int w;

	public DecalType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canPlaceBelow() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawArmsBase(MyDraw d, double v1, double v2, int i1, boolean b, CoatOfArms arms, String s, Object obj1, int i2, org.newdawn.slick.Color color, int i3, Object obj2, Object obj3, Object obj4) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawBase(MyDraw d, double v1, double v2, int i1, boolean b, CoatOfArms arms, String s, Object obj1, int i2, org.newdawn.slick.Color color, int i3, Object obj2, Object obj3, Object obj4) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawCharges(MyDraw d, double v1, double v2, int i1, boolean b, CoatOfArms arms, String s, Object obj1, int i2, org.newdawn.slick.Color color, int i3, Object obj2, Object obj3) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawNonShader(MyDraw d, double v1, double v2, int i, boolean b, CoatOfArms arms, String s, Object obj) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawUnlitCharges(MyDraw d, double v1, double v2, int i, boolean b, CoatOfArms arms) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object getVariantGroupHeadOrThis() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList getVariants() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasColoration() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isVariantGroupHead() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isVariantGroupMember() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static DecalType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}
