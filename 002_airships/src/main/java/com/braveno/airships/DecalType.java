package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;
import org.json.*;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

/**
 * A kind of decal that can be put on a ship, loaded from the data files. Keys: name, w, h (tiles it
 * covers), imgW (tiles its image is wide, default w), app (Appearance), category (DecalCategory
 * name), and optional: coloration (its image takes the paint colour), placeBelow (may go under the
 * armour), arms {x, y, size} (where it shows the coat of arms, in pixels), shipName {x, y} (where
 * it writes the ship's name), flipOf and verticalFlipOf (the name of the decal it mirrors, loaded
 * before it), variantOf (head of its variant group), variantType (VariantType).
 */
public strictfp class DecalType extends Loadable {
	public DecalType flipped;
	public int h;
	public int imgW;
	/** Whether a row of these decals is laid in reverse order on a mirrored ship (key of the same name). */
	public boolean reverseIterationOrderIfFlipped;
	public VariantType variantType;
	public DecalType verticalFlipped;
	public int w;
	public final DecalCategory category;
	private final Appearance app;
	private final boolean coloration, placeBelow;
	private final JSONObject arms, shipName;
	private final DecalType symmetryHead, variantHead;
	private final ArrayList<DecalType> variants = new ArrayList<DecalType>();

	public DecalType(JSONObject o) {
		super(o.getString("name"));
		w = o.getInt("w");
		h = o.getInt("h");
		imgW = o.optInt("imgW", w);
		app = o.has("app") ? new Appearance(o.getJSONObject("app")) : null;
		category = o.has("category") ? DecalCategory.ofName(o.getString("category")) : null;
		coloration = o.optBoolean("coloration", false);
		placeBelow = o.optBoolean("placeBelow", false);
		arms = o.optJSONObject("arms");
		shipName = o.optJSONObject("shipName");
		variantType = VariantType.valueOf(o.optString("variantType", "LIST"));
		reverseIterationOrderIfFlipped = o.optBoolean("reverseIterationOrderIfFlipped", false);
		DecalType head = this;
		if (o.has("flipOf")) {
			DecalType orig = ofName(o.getString("flipOf"));
			orig.flipped = this;
			flipped = orig;
			head = orig.symmetryHead;
		}
		if (o.has("verticalFlipOf")) {
			DecalType orig = ofName(o.getString("verticalFlipOf"));
			orig.verticalFlipped = this;
			verticalFlipped = orig;
			head = orig.symmetryHead;
		}
		symmetryHead = head;
		variantHead = o.has("variantOf") ? ofName(o.getString("variantOf")) : null;
		if (variantHead != null) {
			variantHead.variants.add(this);
		} else {
			variants.add(this);
		}
	}

	/** Whether the decal may be placed below the armour (layer 0). */
	public boolean canPlaceBelow() {
		return placeBelow;
	}

	/** Draws the decal's image at x, y, tinted with the paint's colour if the decal takes paint. */
	public void drawBase(MyDraw d, double x, double y, int time, boolean flipped, CoatOfArms arms, String shipName, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB, float[] paint) {
		if (app == null) {
			return;
		}
		Clr tint = coloration && paint != null ? new Clr((int) (paint[0] * 255), (int) (paint[1] * 255), (int) (paint[2] * 255)) : null;
		app.draw(d, x, y, app.srcWidth, app.srcHeight, time, tint, flipped);
	}

	/** Draws the coat of arms where the decal shows it. */
	public void drawArmsBase(MyDraw d, double x, double y, int time, boolean flipped, CoatOfArms arms, String shipName, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB, float[] paint) {
		if (this.arms == null || arms == null) {
			return;
		}
		int ax = this.arms.getInt("x");
		arms.draw(d, flipped ? x + imgW * 16 - ax - this.arms.getInt("size") : x + ax, y + this.arms.getInt("y"), this.arms.getInt("size"));
	}

	/** The charges are part of the arms drawArmsBase draws; nothing more to draw under lighting. */
	public void drawCharges(MyDraw d, double x, double y, int time, boolean flipped, CoatOfArms arms, String shipName, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB) {
	}

	/** Glowing charges would be drawn here; the arms drawn by drawArmsBase have none. */
	public void drawUnlitCharges(MyDraw d, double x, double y, int time, boolean flipped, CoatOfArms arms) {
	}

	/** Writes the ship's name where the decal shows it. */
	public void drawNonShader(MyDraw d, double x, double y, int time, boolean flipped, CoatOfArms arms, String shipName, Clr tint) {
		if (this.shipName == null || shipName == null) {
			return;
		}
		d.text(shipName, AGame.FOUNT, x + this.shipName.getInt("x"), y + this.shipName.getInt("y"));
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("decal_" + name);
	}

	public DecalType getVariantGroupHeadOrThis() {
		return variantHead == null ? this : variantHead;
	}

	/** The unmirrored decal this one mirrors, or this. */
	public DecalType getSymmetryGroupHead() {
		return symmetryHead;
	}

	/** For the head of a variant group: itself and its variants, in load order. */
	public ArrayList<DecalType> getVariants() {
		return variants;
	}

	public boolean hasColoration() {
		return coloration;
	}

	public boolean isVariantGroupHead() {
		return variantHead == null && variants.size() > 1;
	}

	public boolean isVariantGroupMember() {
		return getVariantGroupHeadOrThis().variants.size() > 1;
	}

	public static DecalType ofName(String s) {
		return Loadable.ofName(DecalType.class, s);
	}
}
