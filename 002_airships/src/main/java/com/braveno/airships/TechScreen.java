/*
 * Draws the campaign's technology tree and turns clicks on its icons into research commands.
 * render places tech layout[col][row] at techX(col), techY(row) and draws the dependency lines
 * first, so the icons cover their ends. Then it draws the icons, and then a top bar with research
 * progress, Back and a zoom toggle. The scroll position is kept on the StrategicScreen
 * (techScreenScrollX/Y), so it lasts between visits; input moves it with the keys or with a drag
 * that starts from the full-screen click hook in render. Research is never set here directly: a
 * click sends a research message through ss.w.giveCommand.
 */
package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import org.newdawn.slick.Graphics;

/**
 * The technology tree of the strategic campaign: a column for each tier (Tech.layout), a row of
 * choice icons for each tech, lines from each tech to those it depends on. Of each tech the player
 * researches one choice: clicking an available choice makes it the empire's research. Dragging or
 * the arrow keys scroll, Z zooms out, Escape goes back to the map.
 */
public strictfp class TechScreen implements Screen {
	/**
	 * Style values read by the layout and drawing code; the TECH_ sizes are the ones in use, with
	 * SMALL_, MEDIUM_ and LARGE_ sets alongside them.
	 */
	public static Clr AVAILABLE_TECH;
	public static int LARGE_TECH_LANE_DIST;
	public static int LARGE_TECH_ROW_GAP;
	public static int LARGE_TECH_TIER_GAP;
	public static int LARGE_TECH_TIER_GAP_ZOOMED_OUT;
	public static int MEDIUM_TECH_LANE_DIST;
	public static int MEDIUM_TECH_ROW_GAP;
	public static int MEDIUM_TECH_TIER_GAP;
	public static int MEDIUM_TECH_TIER_GAP_ZOOMED_OUT;
	public static Clr SELECTED_TECH;
	public static String SELECTED_TECH_C;
	public static int SMALL_TECH_LANE_DIST;
	public static int SMALL_TECH_ROW_GAP;
	public static int SMALL_TECH_TIER_GAP;
	public static int SMALL_TECH_TIER_GAP_ZOOMED_OUT;
	public static Img TECH_ICON;
	public static Img TECH_ICON_ACTIVE;
	public static int TECH_ICON_SIZE;
	public static int TECH_LANE_DIST;
	public static int TECH_ROW_GAP;
	public static int TECH_TIER_GAP;
	public static int TECH_TIER_GAP_ZOOMED_OUT;
	public static Clr UNAVAILABLE_TECH;
	public static String UNAVAILABLE_TECH_C;
	/** A shader to recolour icons with; this build has none, so icons are tinted instead. */
	public static RotatingShader reToneShader;
	/**
	 * Toggled by Z or the zoom button; when zoomed out, tech names are left out and
	 * TECH_TIER_GAP_ZOOMED_OUT separates the columns.
	 */
	public boolean zoomedOut;

	private final StrategicScreen ss;
	/**
	 * Where the current drag began and the scroll at that moment; null when no drag is active.
	 */
	private Pt dragFrom;
	private double dragScrollX, dragScrollY;

	public TechScreen(StrategicScreen ss) {
		this.ss = ss;
	}

	/** Sets up reToneShader where the build has one; this one has none. */
	public static void loadShader() {
	}

	/** Draws img recoloured towards fg over bg. */
	public static void reToneBlit(MyDraw d, int x, int y, Img img, Clr bg, Clr fg) {
		d.rect(bg, x, y, img.srcWidth, img.srcHeight);
		d.blit(img, fg, x, y);
	}

	private int tierGap() { return zoomedOut ? TECH_TIER_GAP_ZOOMED_OUT : TECH_TIER_GAP; }

	/**
	 * Every column is as wide as the widest tech. For example, if the most choices on any tech is
	 * 3, with TECH_ICON_SIZE 32 and TECH_ROW_GAP 8, this gives 3 * 40 = 120. The width is based on
	 * at least one choice, so it is never zero.
	 */
	private int techW() {
		int max = 1;
		for (Tech t : Loadable.all(Tech.class)) { max = StrictMath.max(max, t.choices.size()); }
		return max * (TECH_ICON_SIZE + TECH_ROW_GAP);
	}

	/**
	 * One icon, plus the name line (left out when zoomed out), plus a row gap above and below.
	 */
	private int techH() {
		return TECH_ICON_SIZE + (zoomedOut ? 0 : AGame.FOUNT.lineHeight) + TECH_ROW_GAP * 2;
	}

	private double techX(int tier) {
		return MyDraw.SIDE_CLEARANCE + tier * (techW() + tierGap()) - ss.techScreenScrollX;
	}

	private double techY(int row) {
		// Rows start below the top bar and a line of title text in the big font.
		return MyDraw.TOP_BAR_H + AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING * 2 + row * techH() - ss.techScreenScrollY;
	}

	public void input(Input in, MyDraw.State state, Pt cursor, Pt click, int ms) {
		if ((in.keyPressed("ESCAPE") || in.keyPressed("L")) && state.canClick()) {
			state.hasClicked();
			ss.g.s = ss;
			return;
		}
		if (in.keyPressed("Z")) { zoomedOut = !zoomedOut; }
		// Arrow keys scroll 0.6 px per ms, but at least 4 px a frame: 16 ms gives 9.6 px, and 5 ms
		// gives 4.
		double step = StrictMath.max(4, ms * 0.6);
		if (in.keyDown("LEFT")) { ss.techScreenScrollX -= step; }
		if (in.keyDown("RIGHT")) { ss.techScreenScrollX += step; }
		if (in.keyDown("UP")) { ss.techScreenScrollY -= step; }
		if (in.keyDown("DOWN")) { ss.techScreenScrollY += step; }
		// While button 1 stays down, the scroll follows the cursor from the recorded start, so
		// dragging 50 px right sets the scroll to the start value minus 50. Any frame without the
		// button held ends the drag.
		if (dragFrom != null && in.mouseDownButton() == 1 && cursor != null) {
			ss.techScreenScrollX = dragScrollX - (cursor.x - dragFrom.x);
			ss.techScreenScrollY = dragScrollY - (cursor.y - dragFrom.y);
		} else {
			dragFrom = null;
		}
		ss.backgroundTick(ms);
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		final Empire e = ss.w.player;
		d.drawBG(MyDraw.SCREEN_BG, sm);
		// This hook covers the whole screen and only records where a drag starts and the scroll at
		// that moment.
		d.hook(0, 0, sm.width, sm.height, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type type) {
			dragFrom = p;
			dragScrollX = ss.techScreenScrollX;
			dragScrollY = ss.techScreenScrollY;
		} });
		// The dependency lines are drawn with Slick's Graphics directly, using colours converted
		// by toSlick.
		Graphics gr = (Graphics) d.frame().nativeRenderer();
		Tech[][] layout = Tech.layout;
		int min = Tech.getMinTier();
		// Lines from each tech to the techs it depends on.
		for (int col = 0; col < layout.length; col++) {
			for (int row = 0; row < layout[col].length; row++) {
				Tech t = layout[col][row];
				for (int di = 0; di < t.dependencies.size(); di++) {
					Tech dep = t.dependencies.get(di);
					// dc maps the dependency's tier to its layout column, since Tech.finish builds
					// the columns by tier minus the lowest tier; dr is its row in that column.
					int dc = dep.tier - min, dr = Arrays.asList(layout[dc]).indexOf(dep);
					boolean had = hasAny(e, dep);
					gr.setColor(toSlick(had ? AVAILABLE_TECH : UNAVAILABLE_TECH));
					// Several incoming lines are spread evenly around the icon's centre line: with
					// 3 dependencies the offsets are -1, 0 and +1 times TECH_LANE_DIST, and with 2
					// they are -0.5 and +0.5.
					float lane = (di - (t.dependencies.size() - 1) / 2f) * TECH_LANE_DIST;
					// Each line runs from the right edge of the dependency's column to the left
					// edge of this tech's column.
					gr.drawLine((float) (techX(dc) + techW()), (float) (techY(dr) + TECH_ICON_SIZE / 2 + lane),
						(float) techX(col), (float) (techY(row) + TECH_ICON_SIZE / 2 + lane));
				}
			}
		}
		for (int col = 0; col < layout.length; col++) {
			for (int row = 0; row < layout[col].length; row++) {
				drawTech(d, e, layout[col][row], (int) techX(col), (int) techY(row));
			}
		}
		d.drawTopBar(sm);
		String title = Lang._t("Technology");
		d.text(title, AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		int x = MyDraw.SIDE_CLEARANCE + (int) d.textSize(title, AGame.BIG_FOUNT).x + MyDraw.UI_SPACING * 2;
		// Progress is shown as a whole percent, capped at 100 by the min.
		String r = e.research == null ? Lang._t("No_research")
			: Lang._t("Researching_x_y", Lang._t("tech_" + e.research.name), (int) (100 * StrictMath.min(1, e.researchProgress / e.researchCost(e.research))));
		r += "  " + Lang._t("Research_per_day_x", (int) StrictMath.round(e.researchPerDay(ss.w.map)));
		d.text(r, AGame.FOUNT, x, MyDraw.TOP_BAR_INSET + MyDraw.BUTTON_TEXT_Y_OFFSET);
		int bw = d.bw(Lang._t("Back"), "ESCAPE");
		// Back does the same as Escape does in input.
		d.button(sm.width - MyDraw.SIDE_CLEARANCE - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Back"), "ESCAPE", new Runnable() { public void run() { ss.g.s = ss; } });
		int zw = d.tw(Lang._t("Zoom_out"));
		// The zoom toggle sits left of Back, with BUTTON_SPACING between them.
		d.toggle(sm.width - MyDraw.SIDE_CLEARANCE - bw - MyDraw.BUTTON_SPACING - zw, MyDraw.TOP_BAR_INSET, zw, Lang._t("Zoom_out"), "Z",
			new InputRunnable() { public void run(Input in) { zoomedOut = !zoomedOut; } }, zoomedOut, true);
	}

	/**
	 * A tech counts as had once the empire owns any one of its choices.
	 */
	private static boolean hasAny(Empire e, Tech t) {
		for (Tech.Choice c : t.choices) {
			if (e.techs.contains(c)) { return true; }
		}
		return false;
	}

	private void drawTech(MyDraw d, final Empire e, Tech t, int x, int y) {
		boolean had = hasAny(e, t);
		// Only a tech with no researched choice can be available, so once one choice is taken, its
		// sibling choices are tinted unavailable and get no click hook.
		boolean available = !had && t.available(e);
		if (!zoomedOut) {
			String name = Lang._t("techgroup_" + t.name);
			d.text((had ? SELECTED_TECH_C : available ? "" : UNAVAILABLE_TECH_C) + name, AGame.FOUNT, x, y - AGame.FOUNT.lineHeight);
		}
		for (int i = 0; i < t.choices.size(); i++) {
			final Tech.Choice c = t.choices.get(i);
			int cx = x + i * (TECH_ICON_SIZE + TECH_ROW_GAP);
			boolean mine = e.techs.contains(c);
			boolean researching = e.research == c;
			Clr tint = mine ? SELECTED_TECH : available ? AVAILABLE_TECH : UNAVAILABLE_TECH;
			d.blit(mine || researching ? TECH_ICON_ACTIVE : TECH_ICON, tint, cx, y, TECH_ICON_SIZE, TECH_ICON_SIZE);
			// The choice image is inset by a quarter of the icon on each side: size 32 gives an 8
			// px inset and a 16 px image inside the frame.
			int in = TECH_ICON_SIZE / 4;
			d.blit(c.img, mine || available ? Clr.WHITE : UNAVAILABLE_TECH, cx + in, y + in, TECH_ICON_SIZE - in * 2, TECH_ICON_SIZE - in * 2);
			if (researching) {
				d.progressBar(cx, y + TECH_ICON_SIZE + 2, TECH_ICON_SIZE, 4, StrictMath.min(1, e.researchProgress / e.researchCost(c)), SELECTED_TECH);
			}
			StringBuilder tt = new StringBuilder(Lang._t("tech_" + c.name));
			for (Bonus b : c.bonuses.list()) { tt.append("\n").append(b.getDesc()); }
			tt.append("\n").append(Lang._t("Research_cost_x", e.researchCost(c)));
			tt.append("\n").append(Lang._t(mine ? "Tech_Researched" : researching ? "Tech_Being_Researched" : available ? "Click_to_research" : "Tech_Unavailable"));
			d.tooltip(cx, y, TECH_ICON_SIZE, TECH_ICON_SIZE, tt.toString());
			// The choice already being researched gets no hook, so clicking it does not send the
			// same research command again.
			if (available && !researching) {
				d.hook(cx, y, TECH_ICON_SIZE, TECH_ICON_SIZE, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type type) {
					ss.w.giveCommand(Client.msg("research").put("empire", e.id).put("choice", c.name));
				} });
			}
		}
	}

	private static org.newdawn.slick.Color toSlick(Clr c) {
		// A null colour falls back to Slick's gray.
		return c == null ? org.newdawn.slick.Color.gray : new org.newdawn.slick.Color(c.r, c.g, c.b, c.a);
	}

	public ArrayList<String> music() {
		return AGame.STRATEGIC_MUSIC;
	}

	public String appearancePostfix() {
		return "DAY";
	}

	public boolean alwaysUseAppearancePostfix() {
		return false;
	}
}
