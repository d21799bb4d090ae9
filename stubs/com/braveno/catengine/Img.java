// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import org.newdawn.slick.Image;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A sprite: a named sheet, a source rectangle of it, and a mirrored flag. Cheap to create; the Slick
 * image is loaded lazily on first draw, once per sheet name, through {@link #loader}.
 *
 * machineImgCache holds the Slick Image of exactly this sprite (the source rectangle, mirrored if
 * flipped). A caller may put its own Image there (with machineWCache/machineHCache); drawing then
 * uses it as it is.
 */
public class Img {
	/** Resolves a sheet name to a Slick Image; set by the game. If null, name + ".png" is loaded as a file/resource. */
	public static Function<String, Image> loader;

	private static final Map<String, Image> SHEETS = new HashMap<>();
	private static final Set<String> FAILED = new HashSet<>();

	public String src;
	public int srcX, srcY, srcWidth, srcHeight;
	public boolean flipped;
	/** The size is taken from the sheet when it is loaded. */
	private final boolean whole;

	/** The cached Slick Image of this sprite, or null until loaded. */
	public Object machineImgCache;
	public int machineWCache, machineHCache;

	/** The whole image. Its size is known once the image is loaded (now, if a GL context is current; else on first draw). */
	public Img(String name) {
		this.src = name;
		this.whole = true;
		if (hasGLContext()) {
			load();
		}
	}

	public Img(String src, int x, int y, int w, int h, boolean flipped) {
		this.src = src;
		this.srcX = x;
		this.srcY = y;
		this.srcWidth = w;
		this.srcHeight = h;
		this.flipped = flipped;
		this.whole = false;
	}

	private Img(Img o, boolean flipped) {
		this.src = o.src;
		this.srcX = o.srcX;
		this.srcY = o.srcY;
		this.srcWidth = o.srcWidth;
		this.srcHeight = o.srcHeight;
		this.whole = o.whole;
		this.flipped = flipped;
	}

	/** A horizontally mirrored copy. */
	public Img flip() {
		return new Img(this, !flipped);
	}

	/** The Slick Image of this sprite, loading it if needed; null if it cannot be loaded. */
	Image image() {
		if (machineImgCache == null) {
			load();
		}
		return (Image) machineImgCache;
	}

	private void load() {
		Image sheet = sheet(src);
		if (sheet == null) { return; }
		if (whole) {
			srcX = 0;
			srcY = 0;
			srcWidth = sheet.getWidth();
			srcHeight = sheet.getHeight();
		}
		Image img = whole ? sheet : sheet.getSubImage(srcX, srcY, srcWidth, srcHeight);
		if (flipped) {
			img = img.getFlippedCopy(true, false);
		}
		machineImgCache = img;
		machineWCache = srcWidth;
		machineHCache = srcHeight;
	}

	/** The shared Slick Image of a sheet, or null (reported once on stderr) if it cannot be loaded. */
	static synchronized Image sheet(String name) {
		if (name == null) { return null; }
		Image s = SHEETS.get(name);
		if (s != null || FAILED.contains(name)) { return s; }
		String problem = "not found";
		try {
			s = loader != null ? loader.apply(name) : new Image(name.endsWith(".png") ? name : name + ".png");
		} catch (Exception e) {
			problem = e.toString();
			s = null;
		}
		if (s == null) {
			FAILED.add(name);
			System.err.println("Img: cannot load image \"" + name + "\": " + problem);
			return null;
		}
		SHEETS.put(name, s);
		return s;
	}

	private static boolean hasGLContext() {
		try {
			return org.lwjgl.opengl.GLContext.getCapabilities() != null;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Img(" + src + ", " + srcX + ", " + srcY + ", " + srcWidth + ", " + srcHeight + (flipped ? ", flipped" : "") + ")";
	}
}
