package com.braveno.airships;

import com.braveno.catengine.Draw;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;

import org.json.JSONObject;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

/**
 * How something looks: one or more animation frames, each an Img on the sheet of a
 * SpritesheetBundle, shown interval ms each. Sizes are counted in 16-pixel tiles. The sheet
 * actually drawn is the bundle's name plus the current postfix (for example "DAY"), chosen with
 * switchSpritesheet.
 */
public strictfp class Appearance {
	/** Whether the graphics card can do the lighting effects. */
	public static boolean canUseLighting = true;
	public static boolean useLighting = true;
	public static boolean useSimpleGraphics = false;
	public static boolean shaderLoadFailed = false;
	/** The postfix of the sheets drawn now, for example "DAY". */
	public static String currentPostfix = "";
	private static boolean initialised = false;

	public final SpritesheetBundle spritesheetBundle;
	public final ArrayList<Img> frames = new ArrayList<Img>();
	public final int interval;
	/** The name of the bundle's sheet. */
	public final String src;
	/** Size in pixels. */
	public final int srcWidth, srcHeight;
	/** Size in tiles. */
	private final int w, h;

	public Appearance(JSONObject o) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** A one-tile appearance at tile x, y of the bundle's sheet. */
	public Appearance(SpritesheetBundle ssb, int x, int y) {
		this.spritesheetBundle = ssb;
		this.frames.add(new Img(ssb.name, x * 16, y * 16, 16, 16, false));
		this.interval = 0;
		this.src = ssb.name;
		this.w = 1;
		this.h = 1;
		this.srcWidth = 16;
		this.srcHeight = 16;
	}

	private Appearance(SpritesheetBundle ssb, ArrayList<Img> frames, int interval, int w, int h) {
		this.spritesheetBundle = ssb;
		this.frames.addAll(frames);
		this.interval = interval;
		this.src = ssb.name;
		this.w = w;
		this.h = h;
		this.srcWidth = w * 16;
		this.srcHeight = h * 16;
	}

	/** Width in tiles. */
	public int width() {
		return w;
	}

	/** Height in tiles. */
	public int height() {
		return h;
	}

	/** The same appearance mirrored left to right. */
	public Appearance flip() {
		ArrayList<Img> flipped = new ArrayList<Img>();
		for (Img i : frames) {
			flipped.add(i.flip());
		}
		return new Appearance(spritesheetBundle, flipped, interval, w, h);
	}

	/** Called before drawing; prepares the drawing of appearances once. */
	public static void init() {
		if (initialised) {
			return;
		}
		initialised = true;
	}

	/** Makes appearances draw from the sheets with this postfix, for example "DAY". */
	public static void switchSpritesheet(String postfix) {
		currentPostfix = postfix;
	}

	public void draw(Draw d, double x, double y, int time, boolean flipped) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void draw(Draw d, double x, double y, double w, double h, int time, Clr tint, boolean flipped) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void draw(Draw d, double x, double y, int time, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void draw(Draw d, int x, int y, int time, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawBevelled(Draw d, double x, double y, int w, int h, int time, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation, int topBevel, int bottomBevel, int leftBevel, int rightBevel, boolean frameFlipped, int[][] patch9, Object unknown1, float bevelStrength, boolean snowy, int unknown2, int unknown3, Object unknown4, SpritesheetBundle bevelSSB) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawSub(Draw d, double x, double y, int time, int subX, int subW, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr subColor, Clr replacementColor, float amount) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static void lockShader(SpritesheetBundle ssb, MyDraw d, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static void unlockShader(boolean lit) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static void lockBevelledShader(SpritesheetBundle ssb, SpritesheetBundle bevelSSB, MyDraw d, Image[] light, float lightStrength, Color ambient, float ambientSaturation, boolean snowy) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static void unlockBevelledShader(boolean lit) {
		throw new UnsupportedOperationException("missing: ship");
	}
}
