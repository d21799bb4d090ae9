// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The drawing context of one frame. Everything is drawn through the frame's live Slick Graphics and
 * honours its current transform (shift/scale/resetTransforms are Graphics.translate/scale/resetTransform).
 *
 * Text: '\n' breaks lines; colour tags are [rrggbb] (or [rrggbbaa]), named tags such as [GREEN],
 * [YELLOW], [GREY], [RED], [WHITE], [BLACK], [BLUE], [ORANGE], [CYAN], [MAGENTA], and [] to reset to
 * the default colour (white, which draws the glyphs as they are); [bg=rrggbb] (or rrggbbaa) fills the
 * cells of the text after it with that background colour. Anything else in brackets is
 * ordinary text. Wrapping breaks at spaces, and inside a word only if the word alone is wider than
 * maxW. A text of n lines is (n - 1) * lineHeight + height high and as wide as its widest line.
 */
public class Draw {
	/** This frame's hook list. */
	public Hooks hs;

	private final Frame frame;
	private final Graphics g;

	public Draw(Frame f) {
		this.frame = f;
		this.hs = f.hooks();
		this.g = f.nativeRenderer() instanceof Graphics ? (Graphics) f.nativeRenderer() : null;
	}

	public Hooks getHooks() {
		return hs;
	}

	public Frame frame() {
		return frame;
	}

	/** Cursor position in screen pixels at the start of this frame. */
	public Pt cursor() {
		return frame.cursor;
	}

	// ---- transforms ----

	/** Translates later drawing; successive calls stack (in the current, possibly scaled, units). */
	public void shift(double dx, double dy) {
		if (g != null) { g.translate((float) dx, (float) dy); }
	}

	/** Scales later drawing; stacks with earlier calls. */
	public void scale(double sx, double sy) {
		if (g != null) { g.scale((float) sx, (float) sy); }
	}

	/** Back to screen pixels. */
	public void resetTransforms() {
		if (g != null) { g.resetTransform(); }
	}

	// ---- sprites ----

	public void blit(Img i, double x, double y) {
		draw(i, null, x, y, -1, -1, 0);
	}

	/** Rotated by angle radians around the sprite's centre. */
	public void blit(Img i, double x, double y, double angle) {
		draw(i, null, x, y, -1, -1, angle);
	}

	/** Multiplied by the tint colour (alpha included). */
	public void blit(Img i, Clr tint, double x, double y) {
		draw(i, tint, x, y, -1, -1, 0);
	}

	/** Scaled to w x h. */
	public void blit(Img i, double x, double y, double w, double h) {
		draw(i, null, x, y, w, h, 0);
	}

	public void blit(Img i, Clr tint, double x, double y, double w, double h) {
		draw(i, tint, x, y, w, h, 0);
	}

	private void draw(Img i, Clr tint, double x, double y, double w, double h, double angle) {
		if (g == null || i == null) { return; }
		Image img = i.image();
		if (img == null) { return; }
		if (w < 0) {
			w = i.machineWCache > 0 ? i.machineWCache : img.getWidth();
			h = i.machineHCache > 0 ? i.machineHCache : img.getHeight();
		}
		Color c = tint == null ? Color.white : color(tint);
		if (angle == 0) {
			img.draw((float) x, (float) y, (float) w, (float) h, c);
			return;
		}
		// The rotation is set only for this draw, as the Image may be shared.
		float oldAngle = img.getRotation();
		float oldCX = img.getCenterOfRotationX(), oldCY = img.getCenterOfRotationY();
		img.setCenterOfRotation((float) (w / 2), (float) (h / 2));
		img.setRotation((float) Math.toDegrees(angle));
		try {
			img.draw((float) x, (float) y, (float) w, (float) h, c);
		} finally {
			img.setRotation(oldAngle);
			img.setCenterOfRotation(oldCX, oldCY);
		}
	}

	// ---- shapes ----

	/** Filled rectangle; the colour's alpha is respected. */
	public void rect(Clr c, double x, double y, double w, double h) {
		if (g == null) { return; }
		g.setColor(color(c));
		g.fillRect((float) x, (float) y, (float) w, (float) h);
	}

	// ---- hooks ----

	/** Registers a hook for a rectangle in screen pixels (not transformed); run on the next input step. */
	public void hook(double x, double y, double w, double h, Hook hook) {
		hs.list.add(new Utils.Pair<>(new Rect(x, y, w, h), hook));
	}

	// ---- text ----

	public void text(String s, Fount f, double x, double y) {
		drawLines(layout(s, f, Double.POSITIVE_INFINITY), f, x, y, 0, Integer.MAX_VALUE);
	}

	/** Word-wrapped at maxW. */
	public void text(String s, Fount f, double x, double y, double maxW) {
		drawLines(layout(s, f, maxW), f, x, y, 0, Integer.MAX_VALUE);
	}

	/**
	 * Word-wrapped at maxW. Reading of the last two arguments: skipLines is the number of leading
	 * wrapped lines left out (the rest moves up to y); if cutOff, only the lines that fit wholly
	 * within maxH are drawn, else maxH is not applied.
	 */
	public void text(String s, Fount f, double x, double y, double maxW, double maxH, int skipLines, boolean cutOff) {
		Layout l = layout(s, f, maxW);
		drawLines(l, f, x, y, skipLines, shownLines(l, f, maxH, skipLines, cutOff));
	}

	/** Size of the unwrapped text: x = width, y = height. */
	public Pt textSize(String s, Fount f) {
		Layout l = layout(s, f, Double.POSITIVE_INFINITY);
		return new Pt(l.width(0, l.lines.size()), height(f, l.lines.size()));
	}

	/** Bounds of the unwrapped text drawn at x, y. */
	public Rect textSize(String s, Fount f, double x, double y) {
		Pt p = textSize(s, f);
		return new Rect(x, y, p.x, p.y);
	}

	/** Bounds of the text wrapped at maxW and drawn at x, y. */
	public Rect textSize(String s, Fount f, double x, double y, double maxW) {
		Layout l = layout(s, f, maxW);
		return new Rect(x, y, l.width(0, l.lines.size()), height(f, l.lines.size()));
	}

	/** Size of what text(s, f, x, y, maxW, maxH, skipLines, cutOff) draws. */
	public Pt textSize(String s, Fount f, double maxW, double maxH, int skipLines, boolean cutOff) {
		Layout l = layout(s, f, maxW);
		int from = Math.min(Math.max(0, skipLines), l.lines.size());
		int n = shownLines(l, f, maxH, skipLines, cutOff);
		return new Pt(l.width(from, from + n), height(f, n));
	}

	// ---- text internals ----

	private static int height(Fount f, int lines) {
		return lines <= 0 ? 0 : (lines - 1) * f.lineHeight + f.height;
	}

	private static int shownLines(Layout l, Fount f, double maxH, int skip, boolean cutOff) {
		int n = Math.max(0, l.lines.size() - Math.max(0, skip));
		if (!cutOff) { return n; }
		int fit = 0;
		while (fit < n && height(f, fit + 1) <= maxH) { fit++; }
		return fit;
	}

	private void drawLines(Layout l, Fount f, double x, double y, int skip, int count) {
		if (g == null || f.imgName == null) { return; }
		int from = Math.min(Math.max(0, skip), l.lines.size());
		int to = (int) Math.min((long) from + count, l.lines.size());
		double ly = y;
		for (int li = from; li < to; li++) {
			Line line = l.lines.get(li);
			double px = x;
			for (int k = 0; k < line.cps.length; k++) {
				int cp = line.cps[k];
				if (line.bgs[k] != null) {
					g.setColor(color(line.bgs[k]));
					g.fillRect((float) px, (float) ly, f.advance(cp), f.lineHeight);
				}
				Fount gf = f.fountFor(cp);
				if (gf != null) {
					Img gi = gf.glyph(cp);
					Image img = gf.imgName == null ? null : gi.image();
					if (img != null) {
						img.draw((float) (px + gf.letterOffset), (float) ly, gi.srcWidth, gi.srcHeight, color(line.clrs[k]));
					}
				}
				px += f.advance(cp);
			}
			ly += f.lineHeight;
		}
	}

	/** One laid-out line: code points, the colour of each and its background (null: none). */
	private static final class Line {
		final int[] cps;
		final Clr[] clrs;
		final Clr[] bgs;
		final int width;

		Line(List<Integer> cps, List<Clr[]> clrs, int width) {
			this.cps = new int[cps.size()];
			for (int i = 0; i < this.cps.length; i++) { this.cps[i] = cps.get(i); }
			this.clrs = new Clr[cps.size()];
			this.bgs = new Clr[cps.size()];
			for (int i = 0; i < this.cps.length; i++) {
				this.clrs[i] = clrs.get(i)[0];
				this.bgs[i] = clrs.get(i)[1];
			}
			this.width = width;
		}
	}

	private static final class Layout {
		final List<Line> lines = new ArrayList<>();

		int width(int from, int to) {
			int w = 0;
			for (int i = from; i < to && i < lines.size(); i++) { w = Math.max(w, lines.get(i).width); }
			return w;
		}
	}

	/** Layouts of recent texts; the key compares the font by identity. */
	private record Key(String s, Fount f, double maxW) {}

	private static final int CACHE_SIZE = 2048;
	private static final Map<Key, Layout> LAYOUTS = new LinkedHashMap<Key, Layout>(256, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, Layout> e) {
			return size() > CACHE_SIZE;
		}
	};

	private static synchronized Layout layout(String s, Fount f, double maxW) {
		if (s == null) { s = "null"; }
		Key key = new Key(s, f, maxW);
		Layout l = LAYOUTS.get(key);
		if (l == null) {
			l = doLayout(s, f, maxW);
			LAYOUTS.put(key, l);
		}
		return l;
	}

	private static Layout doLayout(String s, Fount f, double maxW) {
		Layout out = new Layout();
		Clr clr = DEFAULT_TEXT, bg = null;
		for (String para : s.split("\n", -1)) {
			// Tokens: words (no spaces) and single spaces, each code point with its colour and background.
			List<Integer> cps = new ArrayList<>();
			List<Clr[]> clrs = new ArrayList<>();
			int i = 0;
			while (i < para.length()) {
				int cp = para.codePointAt(i);
				if (cp == '[') {
					int close = para.indexOf(']', i);
					if (close > 0) {
						String bt = para.substring(i + 1, close);
						Clr b = bt.startsWith("bg=") ? tag(bt.substring(3)) : null;
						if (b != null && b != RESET) {
							bg = b;
							i = close + 1;
							continue;
						}
						Clr t = tag(para.substring(i + 1, close));
						if (t != null) {
							clr = t == RESET ? DEFAULT_TEXT : t;
							i = close + 1;
							continue;
						}
					}
				}
				if (cp != '\r') {
					cps.add(cp);
					clrs.add(new Clr[] { clr, bg });
				}
				i += Character.charCount(cp);
			}
			wrap(out, cps, clrs, f, maxW);
		}
		return out;
	}

	private static void wrap(Layout out, List<Integer> cps, List<Clr[]> clrs, Fount f, double maxW) {
		List<Integer> lc = new ArrayList<>();
		List<Clr[]> lk = new ArrayList<>();
		int lw = 0;
		boolean wrapped = false;
		int i = 0, n = cps.size();
		while (i < n) {
			if (cps.get(i) == ' ') {
				int adv = f.advance(' ');
				if (lc.isEmpty() && wrapped) {
					// Spaces at the start of a wrapped line are dropped.
				} else if (lw + adv > maxW && !lc.isEmpty()) {
					// A space at the wrap point is dropped.
					out.lines.add(new Line(lc, lk, lw));
					lc = new ArrayList<>();
					lk = new ArrayList<>();
					lw = 0;
					wrapped = true;
				} else {
					lc.add((int) ' ');
					lk.add(clrs.get(i));
					lw += adv;
				}
				i++;
				continue;
			}
			int j = i, ww = 0;
			while (j < n && cps.get(j) != ' ') { ww += f.advance(cps.get(j)); j++; }
			if (lw + ww > maxW && !lc.isEmpty()) {
				// Trailing spaces of the finished line are dropped.
				while (!lc.isEmpty() && lc.get(lc.size() - 1) == ' ') {
					lw -= f.advance(' ');
					lc.remove(lc.size() - 1);
					lk.remove(lk.size() - 1);
				}
				out.lines.add(new Line(lc, lk, lw));
				lc = new ArrayList<>();
				lk = new ArrayList<>();
				lw = 0;
				wrapped = true;
			}
			for (int k = i; k < j; k++) {
				int adv = f.advance(cps.get(k));
				if (lw + adv > maxW && !lc.isEmpty()) {
					// Only a word wider than maxW on its own gets here: it is broken between characters.
					out.lines.add(new Line(lc, lk, lw));
					lc = new ArrayList<>();
					lk = new ArrayList<>();
					lw = 0;
					wrapped = true;
				}
				lc.add(cps.get(k));
				lk.add(clrs.get(k));
				lw += adv;
			}
			i = j;
		}
		out.lines.add(new Line(lc, lk, lw));
	}

	private static final Clr DEFAULT_TEXT = Clr.WHITE;
	private static final Clr RESET = new Clr(0, 0, 0, 0);
	private static final Map<String, Clr> NAMED = new HashMap<>();
	static {
		NAMED.put("BLACK", Clr.BLACK);
		NAMED.put("WHITE", Clr.WHITE);
		NAMED.put("RED", Clr.RED);
		NAMED.put("GREEN", Clr.GREEN);
		NAMED.put("BLUE", Clr.BLUE);
		NAMED.put("CYAN", Clr.CYAN);
		NAMED.put("GREY", Clr.GREY);
		NAMED.put("GRAY", Clr.GREY);
		NAMED.put("MAGENTA", Clr.MAGENTA);
		NAMED.put("ORANGE", Clr.ORANGE);
		NAMED.put("YELLOW", Clr.YELLOW);
		NAMED.put("PINK", new Clr(255, 175, 175));
		NAMED.put("PURPLE", new Clr(128, 0, 128));
		NAMED.put("BROWN", new Clr(139, 69, 19));
		NAMED.put("LIGHT_GREY", new Clr(192, 192, 192));
		NAMED.put("LIGHT_GRAY", new Clr(192, 192, 192));
		NAMED.put("DARK_GREY", new Clr(64, 64, 64));
		NAMED.put("DARK_GRAY", new Clr(64, 64, 64));
	}

	/** The colour of a tag's content, RESET for "", or null if it is not a colour tag. */
	private static Clr tag(String t) {
		if (t.isEmpty()) { return RESET; }
		if ((t.length() == 6 || t.length() == 8) && t.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
			return Clr.fromHex(t);
		}
		return NAMED.get(t.toUpperCase(Locale.ROOT));
	}

	private static final Map<Clr, Color> COLORS = new HashMap<>();

	private static Color color(Clr c) {
		Color k = COLORS.get(c);
		if (k == null) {
			k = new Color(c.r, c.g, c.b, c.a);
			if (COLORS.size() > 4096) { COLORS.clear(); }
			COLORS.put(c, k);
		}
		return k;
	}
}
