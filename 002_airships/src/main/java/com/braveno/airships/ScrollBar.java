package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;

/**
 * A vertically scrolling list inside a panel, with the scroll bar to the right of the panel.
 * The given width includes the panel insets and the bar, so an element gets
 * w - SCROLL_BAR_W - 2 * PANEL_INSET. While the elements are drawn, the Slick clip is set to the
 * panel (clipX, clipY, clipW, clipH). draw lays out and draws; tick, called from input with the
 * area that reacts to the mouse wheel, handles the wheel and dragging the thumb.
 */
public strictfp class ScrollBar {
	/** Draws and measures the elements of one list. */
	public static strictfp interface ScrollElementAdapter<A> {
		/** The height of the element when it is drawn availableWidth wide, spacing included. */
		int getHeight(A t, MyDraw d, int availableWidth);

		void draw(A t, MyDraw d, int x, int y, int width);
	}

	public static int SCROLL_BAR_W, SMALL_SCROLL_BAR_W, MEDIUM_SCROLL_BAR_W, LARGE_SCROLL_BAR_W;
	public static Clr BAR_BG;
	public static Img UP_BUTTON, SMALL_UP_BUTTON, MEDIUM_UP_BUTTON, LARGE_UP_BUTTON;
	public static Img UP_BUTTON_LIT, SMALL_UP_BUTTON_LIT, MEDIUM_UP_BUTTON_LIT, LARGE_UP_BUTTON_LIT;
	public static Img UP_BUTTON_DISABLED, SMALL_UP_BUTTON_DISABLED, MEDIUM_UP_BUTTON_DISABLED, LARGE_UP_BUTTON_DISABLED;
	public static Img DOWN_BUTTON, SMALL_DOWN_BUTTON, MEDIUM_DOWN_BUTTON, LARGE_DOWN_BUTTON;
	public static Img DOWN_BUTTON_LIT, SMALL_DOWN_BUTTON_LIT, MEDIUM_DOWN_BUTTON_LIT, LARGE_DOWN_BUTTON_LIT;
	public static Img DOWN_BUTTON_DISABLED, SMALL_DOWN_BUTTON_DISABLED, MEDIUM_DOWN_BUTTON_DISABLED, LARGE_DOWN_BUTTON_DISABLED;
	public static Img SCROLL_THUMB_TOP, SMALL_SCROLL_THUMB_TOP, MEDIUM_SCROLL_THUMB_TOP, LARGE_SCROLL_THUMB_TOP;
	public static Img SCROLL_THUMB_MIDDLE, SMALL_SCROLL_THUMB_MIDDLE, MEDIUM_SCROLL_THUMB_MIDDLE, LARGE_SCROLL_THUMB_MIDDLE;
	public static Img SCROLL_THUMB_BOTTOM, SMALL_SCROLL_THUMB_BOTTOM, MEDIUM_SCROLL_THUMB_BOTTOM, LARGE_SCROLL_THUMB_BOTTOM;
	public static Img LEFT_BORDER, SMALL_LEFT_BORDER, MEDIUM_LEFT_BORDER, LARGE_LEFT_BORDER;
	public static Img RIGHT_BORDER, SMALL_RIGHT_BORDER, MEDIUM_RIGHT_BORDER, LARGE_RIGHT_BORDER;

	/** Pixels the list is scrolled down by. Draw limits it to the scrollable range. */
	public int offset = 0;
	/** While set, the list shows its end; scrolling up clears it and scrolling to the end sets it. */
	public boolean stickToBottom = false;
	/** The clip set while the elements are drawn. */
	public int clipX, clipY, clipW, clipH;

	/** The largest offset at the last draw. */
	private int maxOffset = 0;
	/** Thumb and track as last drawn, for dragging. */
	private int thumbX, thumbY, thumbW, thumbH, trackH;
	private boolean dragging = false;
	/** Whether the mouse button was down at the last tick, so a drag starts only on a press. */
	private boolean wasDown = false;
	private int dragStartY, dragStartOffset;

	/** How far one mouse wheel click or button click scrolls. */
	private static int step() {
		return AGame.FOUNT.lineHeight * 3;
	}

	private void scrollBy(int amount) {
		offset = StrictMath.max(0, StrictMath.min(maxOffset, offset + amount));
		if (maxOffset > 0) {
			stickToBottom = offset >= maxOffset;
		}
	}

	private static int[] heights(MyDraw d, int w, List l, ScrollElementAdapter a) {
		int innerW = w - SCROLL_BAR_W - MyDraw.PANEL_INSET * 2;
		int[] hs = new int[l.size()];
		for (int i = 0; i < hs.length; i++) {
			hs[i] = a.getHeight(l.get(i), d, innerW);
		}
		return hs;
	}

	/** Draws the list l at x, y in a box w by h, scrolled by offset. */
	public void draw(MyDraw d, int x, int y, int w, int h, List l, ScrollElementAdapter a) {
		int panelW = w - SCROLL_BAR_W;
		int innerW = panelW - MyDraw.PANEL_INSET * 2;
		int[] hs = heights(d, w, l, a);
		int total = MyDraw.PANEL_INSET * 2;
		for (int eh : hs) {
			total += eh;
		}
		maxOffset = StrictMath.max(0, total - h);
		if (stickToBottom) {
			offset = maxOffset;
		}
		offset = StrictMath.max(0, StrictMath.min(maxOffset, offset));

		d.drawPanel(x, y, panelW, h);
		clipX = x;
		clipY = y;
		clipW = panelW;
		clipH = h;
		Graphics g = (Graphics) d.frame().nativeRenderer();
		Rectangle outer = g.getClip() == null ? null : new Rectangle(g.getClip().getX(), g.getClip().getY(), g.getClip().getWidth(), g.getClip().getHeight());
		int firstHook = d.hs.list.size();
		int ey = y + MyDraw.PANEL_INSET - offset;
		for (int i = 0; i < hs.length; i++) {
			if (ey + hs[i] > y && ey < y + h) {
				g.setClip(clipX, clipY, clipW, clipH);
				a.draw(l.get(i), d, x + MyDraw.PANEL_INSET, ey, innerW);
			}
			ey += hs[i];
		}
		if (outer == null) {
			g.clearClip();
		} else {
			g.setClip((int) outer.getX(), (int) outer.getY(), (int) outer.getWidth(), (int) outer.getHeight());
		}
		clipHooks(d.hs.list, StrictMath.min(firstHook, d.hs.list.size()));

		drawBar(d, x + panelW, y, h, total);
	}

	/**
	 * Cuts the hooks the elements registered, from index first on, to the clip, so that the
	 * hidden parts of elements cannot be clicked. A cut hook still gets points relative to its
	 * original rectangle.
	 */
	private void clipHooks(List<Utils.Pair<Rect, Hook>> list, int first) {
		for (int i = list.size() - 1; i >= first; i--) {
			Utils.Pair<Rect, Hook> pr = list.get(i);
			Rect r = pr.a;
			double x1 = StrictMath.max(r.x, clipX), y1 = StrictMath.max(r.y, clipY);
			double x2 = StrictMath.min(r.x + r.width, clipX + clipW), y2 = StrictMath.min(r.y + r.height, clipY + clipH);
			if (x2 <= x1 || y2 <= y1) {
				list.remove(i);
			} else if (x1 != r.x || y1 != r.y || x2 != r.x + r.width || y2 != r.y + r.height) {
				final Hook orig = pr.b;
				final double dx = x1 - r.x, dy = y1 - r.y;
				ArrayList<Hook.Type> types = new ArrayList<Hook.Type>();
				for (Hook.Type t : Hook.Type.values()) {
					if (orig.ofType(t)) {
						types.add(t);
					}
				}
				list.set(i, new Utils.Pair<Rect, Hook>(new Rect(x1, y1, x2 - x1, y2 - y1), new Hook(types.toArray(new Hook.Type[0])) {
					@Override public void run(Input in, Pt p, Hook.Type type) {
						orig.run(in, p == null ? null : new Pt(p.x + dx, p.y + dy), type);
					}
				}));
			}
		}
	}

	private void drawBar(MyDraw d, int bx, int y, int h, int total) {
		final int bw = SCROLL_BAR_W;
		Pt c = d.cursor();
		d.rect(BAR_BG, bx, y, bw, h);
		int upH = UP_BUTTON.srcHeight;
		int downH = DOWN_BUTTON.srcHeight;
		int trackY = y + upH;
		trackH = h - upH - downH;
		d.blit(LEFT_BORDER, bx, trackY, LEFT_BORDER.srcWidth, trackH);
		d.blit(RIGHT_BORDER, bx + bw - RIGHT_BORDER.srcWidth, trackY, RIGHT_BORDER.srcWidth, trackH);

		boolean canUp = offset > 0;
		boolean canDown = offset < maxOffset;
		d.blit(!canUp ? UP_BUTTON_DISABLED : inside(c, bx, y, bw, upH) ? UP_BUTTON_LIT : UP_BUTTON, bx, y, bw, upH);
		d.blit(!canDown ? DOWN_BUTTON_DISABLED : inside(c, bx, y + h - downH, bw, downH) ? DOWN_BUTTON_LIT : DOWN_BUTTON, bx, y + h - downH, bw, downH);
		d.hook(bx, y, bw, upH, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) { scrollBy(-step()); }
		});
		d.hook(bx, y + h - downH, bw, downH, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) { scrollBy(step()); }
		});

		if (maxOffset == 0) {
			thumbH = 0;
			return;
		}
		int minThumbH = SCROLL_THUMB_TOP.srcHeight + SCROLL_THUMB_BOTTOM.srcHeight;
		thumbH = StrictMath.min(trackH, StrictMath.max(minThumbH, (int) ((long) trackH * h / total)));
		thumbX = bx;
		thumbW = bw;
		thumbY = trackY + (int) ((long) (trackH - thumbH) * offset / maxOffset);
		final int pageH = h;
		d.hook(bx, trackY, bw, thumbY - trackY, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) { scrollBy(-pageH); }
		});
		d.hook(bx, thumbY + thumbH, bw, trackY + trackH - thumbY - thumbH, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) { scrollBy(pageH); }
		});
		int topH = SCROLL_THUMB_TOP.srcHeight;
		int bottomH = SCROLL_THUMB_BOTTOM.srcHeight;
		d.blit(SCROLL_THUMB_TOP, bx, thumbY, bw, topH);
		d.blit(SCROLL_THUMB_MIDDLE, bx, thumbY + topH, bw, thumbH - topH - bottomH);
		d.blit(SCROLL_THUMB_BOTTOM, bx, thumbY + thumbH - bottomH, bw, bottomH);
	}

	private static boolean inside(Pt p, int x, int y, int w, int h) {
		return p != null && p.x >= x && p.y >= y && p.x < x + w && p.y < y + h;
	}

	/**
	 * Scrolls with the mouse wheel while the cursor is in the area x, y, w, h, and drags the
	 * thumb drawn by the last draw.
	 */
	public void tick(Input in, int x, int y, int w, int h) {
		Pt c = in.cursor();
		int wheel = in.wheel();
		if (wheel != 0 && inside(c, x, y, w, h)) {
			scrollBy(-wheel * step());
		}
		Pt down = in.mouseDown();
		boolean pressed = down != null && !wasDown;
		wasDown = down != null;
		if (down == null) {
			dragging = false;
			return;
		}
		if (!dragging) {
			if (pressed && thumbH > 0 && inside(down, thumbX, thumbY, thumbW, thumbH)) {
				dragging = true;
				dragStartY = (int) down.y;
				dragStartOffset = offset;
			}
			return;
		}
		int movable = trackH - thumbH;
		if (movable > 0) {
			offset = dragStartOffset + (int) ((long) ((int) down.y - dragStartY) * maxOffset / movable);
			scrollBy(0);
		}
	}

	/**
	 * Changes offset so that the element target of l shows: at the top if alignTop, otherwise
	 * only as far as needed. Takes the same layout arguments as draw.
	 */
	public void scrollTo(boolean alignTop, MyDraw d, int x, int y, int w, int h, List l, ScrollElementAdapter a, Object target) {
		int index = l.indexOf(target);
		if (index < 0) {
			return;
		}
		int[] hs = heights(d, w, l, a);
		int top = MyDraw.PANEL_INSET;
		for (int i = 0; i < index; i++) {
			top += hs[i];
		}
		if (alignTop || top < offset) {
			offset = top;
		} else if (top + hs[index] > offset + h) {
			offset = top + hs[index] - h;
		}
		stickToBottom = false;
	}
}
