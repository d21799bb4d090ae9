// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bitmap font: glyph sprites cut from one image, described by a metrics file of the form
 * <pre>
 * letterSpacing N
 * letterXOffset N
 * (the character)
 * x y w h
 * (the character)
 * x y w h
 * ...
 * </pre>
 * A glyph is drawn at pen x + letterOffset and advances the pen by its width + letterSpacing.
 */
public class Fount {
	/** Glyphs indexed by char code, for codes below imgs.length. */
	public Img[] imgs = new Img[256];
	/** Glyphs for the other code points. */
	public Map<Integer, Img> extended = new HashMap<>();
	public int letterSpacing;
	public int letterOffset;
	/** Height of the tallest glyph. */
	public int height;
	/** Line advance: height plus a small gap. */
	public int lineHeight;
	/** Typical character width (the advance of 'n', else the average advance). */
	public int displayWidth;
	/** The glyph image name; null means measuring only, no drawing. */
	final String imgName;

	private final List<Fount> subFounts = new ArrayList<>();

	private Fount(String imgName) {
		this.imgName = imgName;
	}

	/** Parses a metrics stream against the glyph image imgName (may be null). Closes the stream. */
	public static Fount fromStream(String imgName, InputStream metrics) {
		Fount f = new Fount(imgName);
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(metrics, StandardCharsets.UTF_8))) {
			String l;
			while ((l = r.readLine()) != null) {
				lines.add(l);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) {
			lines.set(0, lines.get(0).substring(1));
		}
		int i = 0;
		for (; i < lines.size() && i < 2; i++) {
			String l = lines.get(i).trim();
			if (l.startsWith("letterSpacing ")) {
				f.letterSpacing = Integer.parseInt(l.substring("letterSpacing ".length()).trim());
			} else if (l.startsWith("letterXOffset ")) {
				f.letterOffset = Integer.parseInt(l.substring("letterXOffset ".length()).trim());
			} else {
				break;
			}
		}
		while (i + 1 < lines.size()) {
			String ch = lines.get(i);
			int code;
			if (ch.isEmpty()) {
				// A newline glyph is written as two empty lines; a lone empty line is skipped.
				if (lines.get(i + 1).isEmpty()) {
					code = '\n';
					i++;
				} else {
					i++;
					continue;
				}
			} else {
				code = ch.codePointAt(0);
			}
			if (i + 1 >= lines.size()) { break; }
			String[] parts = lines.get(i + 1).trim().split("\\s+");
			i += 2;
			if (parts.length < 4) { continue; }
			Img g = new Img(imgName, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), false);
			if (code < f.imgs.length) {
				f.imgs[code] = g;
			} else {
				f.extended.put(code, g);
			}
		}
		f.measure();
		return f;
	}

	private void measure() {
		int maxH = 0, sumW = 0, n = 0;
		for (Img g : allGlyphs()) {
			maxH = Math.max(maxH, g.srcHeight);
			sumW += g.srcWidth;
			n++;
		}
		height = maxH;
		lineHeight = height + Math.max(1, height / 8);
		Img en = glyph('n');
		displayWidth = en != null ? en.srcWidth + letterSpacing : n > 0 ? Math.round((float) sumW / n) + letterSpacing : 0;
	}

	private List<Img> allGlyphs() {
		List<Img> l = new ArrayList<>();
		for (Img g : imgs) {
			if (g != null) { l.add(g); }
		}
		l.addAll(extended.values());
		return l;
	}

	/** Attaches a fallback font used for characters this font lacks; returns this font. */
	public Fount withSubFount(Fount sub) {
		subFounts.add(sub);
		return this;
	}

	/** This font's own glyph for a code point, or null. */
	Img glyph(int code) {
		return code >= 0 && code < imgs.length ? imgs[code] : extended.get(code);
	}

	/** The font (this or a sub-font) that has a glyph for the code point, or null. */
	Fount fountFor(int code) {
		if (glyph(code) != null) { return this; }
		for (Fount s : subFounts) {
			Fount f = s.fountFor(code);
			if (f != null) { return f; }
		}
		return null;
	}

	/** Pen advance of a code point: glyph width + letterSpacing; a missing space advances displayWidth. */
	int advance(int code) {
		Fount f = fountFor(code);
		if (f == null) {
			return code == ' ' ? Math.max(1, displayWidth) : 0;
		}
		return f.glyph(code).srcWidth + f.letterSpacing;
	}
}
