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

	/**
	 * Keys: src (bundle name, default "spritesheet"), x, y (in tiles), w, h (in tiles, default 1),
	 * frames (default 1; frame i lies i * w tiles right of the first), interval (ms per frame,
	 * default 100), flipped (default false).
	 */
	public Appearance(JSONObject o) {
		this.spritesheetBundle = SpritesheetBundle.ofName(o.optString("src", "spritesheet"));
		this.src = spritesheetBundle.name;
		this.w = o.optInt("w", 1);
		this.h = o.optInt("h", 1);
		this.srcWidth = w * 16;
		this.srcHeight = h * 16;
		this.interval = o.optInt("interval", 100);
		int x = o.getInt("x"), y = o.getInt("y");
		boolean flipped = o.optBoolean("flipped", false);
		for (int i = 0; i < o.optInt("frames", 1); i++) {
			frames.add(new Img(src, (x + i * w) * 16, y * 16, srcWidth, srcHeight, flipped));
		}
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

	/**
	 * Called before drawing; prepares the drawing of appearances once. The engine has no shader
	 * support, so the lit sheets (bundle name + time of day, baked by GenerateDeriveds) carry the
	 * lighting.
	 */
	public static void init() {
		if (initialised) {
			return;
		}
		initialised = true;
		shaderLoadFailed = true;
	}

	/** Makes appearances draw from the sheets with this postfix, for example "DAY". */
	public static void switchSpritesheet(String postfix) {
		currentPostfix = postfix;
	}

	/**
	 * The frame shown at time, on the sheet of the current postfix (only bundles with a bump map
	 * have lit sheets; the others are drawn from their own sheet), mirrored if flipped.
	 */
	private Img frame(int time, boolean flipped) {
		return frame(spritesheetBundle.bump == null ? src : src + currentPostfix, time, flipped);
	}

	private Img frame(String sheet, int time, boolean flipped) {
		if (!sheet.equals(drawnSheet)) {
			drawn = new Img[frames.size()];
			drawnFlipped = new Img[frames.size()];
			drawnSheet = sheet;
		}
		int i = interval <= 0 ? 0 : StrictMath.floorMod(time / interval, frames.size());
		Img[] cache = flipped ? drawnFlipped : drawn;
		if (cache[i] == null) {
			Img f = frames.get(i);
			cache[i] = new Img(sheet, f.srcX, f.srcY, f.srcWidth, f.srcHeight, f.flipped ^ flipped);
		}
		return cache[i];
	}

	private String drawnSheet;
	private Img[] drawn, drawnFlipped;

	/** Draws the frame at time from another sheet of the same layout, for example <bundle>BLUEPRINT. */
	public void drawFromSheet(Draw d, String sheet, double x, double y, int time, boolean flipped, Clr tint) {
		d.blit(frame(sheet, time, flipped), tint, x, y);
	}

	public void draw(Draw d, double x, double y, int time, boolean flipped) {
		d.blit(frame(time, flipped), x, y);
	}

	public void draw(Draw d, double x, double y, double w, double h, int time, Clr tint, boolean flipped) {
		d.blit(frame(time, flipped), tint, x, y, w, h);
	}

	public void draw(Draw d, double x, double y, int time, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
		d.blit(frame(time, flipped), x, y);
	}

	public void draw(Draw d, int x, int y, int time, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
		d.blit(frame(time, flipped), tint, x, y);
	}

	/** Draws a land block of w x h pixels; the bevel of its open sides is left to the lit sheet. */
	public void drawBevelled(Draw d, double x, double y, int w, int h, int time, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation, int topBevel, int bottomBevel, int leftBevel, int rightBevel, boolean frameFlipped, int[][] patch9, Object unknown1, float bevelStrength, boolean snowy, int unknown2, int unknown3, Object unknown4, SpritesheetBundle bevelSSB) {
		d.blit(frame(time, flipped), tint, x, y, w, h);
	}

	/**
	 * Draws at x + dx, y + dy; where subColor is given, the image is tinted towards
	 * replacementColor by amount (the engine cannot swap single colours).
	 */
	public void drawSub(Draw d, double x, double y, int dx, int dy, int time, Clr tint, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr subColor, Clr replacementColor, float amount) {
		Clr t = tint;
		if (subColor != null && replacementColor != null) {
			t = (tint == null ? Clr.WHITE : tint).mix(amount, replacementColor);
		}
		d.blit(frame(time, flipped), t, x + dx, y + dy, srcWidth, srcHeight);
	}

	/** Starts drawing from one bundle with lighting; nothing to prepare without shaders. */
	public static void lockShader(SpritesheetBundle ssb, MyDraw d, Image[] light, float lightStrength, Color ambient, float ambientSaturation) {
	}

	public static void unlockShader(boolean lit) {
	}

	public static void lockBevelledShader(SpritesheetBundle ssb, SpritesheetBundle bevelSSB, MyDraw d, Image[] light, float lightStrength, Color ambient, float ambientSaturation, boolean snowy) {
	}

	public static void unlockBevelledShader(boolean lit) {
	}
}
