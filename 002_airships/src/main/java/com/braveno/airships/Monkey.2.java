/*
 * Runs an automatic random tester over the game's interface, set up from monkey.txt when the class
 * loads. The file can switch the tester on, give click and move interval ranges in milliseconds,
 * and list allowed button texts or icon positions, each optionally tied to a context set by an
 * earlier "ctx" line. checkButton and checkIconButton match a button against that list using
 * context names taken from the current screen. Each tick either picks a random movement direction
 * or clicks the centre of a random on-screen TEST hook, and render outlines every TEST hook in
 * green.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hook.Type;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class Monkey {
	public static boolean active = false;
	/**
	 * Milliseconds left before the next random action; tick counts it down and only acts once it
	 * reaches zero or below.
	 */
	public static int msUntilNextPress = 100;
	public static int moveDx;
	/**
	 * Each of moveDx and moveDy is -1, 0 or 1, and they are passed to moveAround on every tick
	 * until the next action picks new values.
	 */
	public static int moveDy;
	public static Random r = new Random();
	public static int clickIntervalFrom;
	public static int clickIntervalTo;
	public static int moveIntervalFrom;
	public static int moveIntervalTo;
	
	/**
	 * One allowed entry: either a button text, matched whole or by prefix, or an icon found by its
	 * source coordinates. Either kind is limited to a context name, or allowed everywhere when the
	 * context is null.
	 */
	public static class White {
		public String context;
		public String name;
		public boolean glob;
		public int iconX, iconY;
		
		public White(String context, String name) {
			this.context = context;
			// A trailing "*" turns the entry into a prefix match, so "Load*" matches "Load game"
			// and "Loading".
			if (name.endsWith("*")) {
				this.name = name.substring(0, name.length() - 1);
				glob = true;
			} else {
				this.name = name;
			}
			// Text entries get icon coordinates -1000, -1000.
			iconX = -1000;
			iconY = -1000;
		}
		
		/**
		 * Icon entries keep the name exactly as given, so a trailing "*" is not treated as a
		 * prefix marker here.
		 */
		public White(String context, String name, int iconX, int iconY) {
			this.context = context;
			this.name = name;
			this.iconX = iconX;
			this.iconY = iconY;
		}
		
		@Override
		public String toString() {
			return context == null ? name : context + " : " + name;
		}
	}
	
	public static final ArrayList<White> LIST = new ArrayList<>();
	
	static {
		// Reading stops at the first failure, such as a missing file or a bad number. Entries read
		// before that point stay in LIST and active keeps whatever it was set to.
		try {
			// Entries read before any "ctx" line get a null context, which checkButton accepts on
			// every screen.
			String ctx = null;
			for (String line : FileUtils.readLines(new File(AGame.getStaticGameDirectory(), "monkey.txt"), "UTF-8")) {
				line = line.trim();
				if (line.equals("active")) {
					active = true;
				} else if (line.startsWith("clickInterval")) {
					clickIntervalFrom = Integer.parseInt(line.split(" ")[1]);
					clickIntervalTo  = Integer.parseInt(line.split(" ")[2]);
				} else if (line.startsWith("moveInterval")) {
					moveIntervalFrom = Integer.parseInt(line.split(" ")[1]);
					moveIntervalTo  = Integer.parseInt(line.split(" ")[2]);
				} else if (line.startsWith("ctx ")) {
					ctx = line.substring("ctx ".length());
				} else if (line.startsWith("icon ")) {
					String[] bits = line.split(" ");
					LIST.add(new White(ctx, bits[1], Integer.parseInt(bits[2]), Integer.parseInt(bits[3])));
				} else {
					// Any line not matched above, including a blank one, becomes a text entry
					// under the current context.
					LIST.add(new White(ctx, line));
				}
			}
		} catch (Exception e) {
			System.err.println("No Monkey");
			System.out.println("No Monkey");
		}
	}
	
	public static boolean checkButton(String text) {
		if (!active) { return false; }
		ArrayList<String> contexts = new ArrayList<>();
		// The null context is always present, so entries with no context match on any screen.
		contexts.add(null);
		AirshipGame g = AirshipGame.instance;
		contexts.add(g.s.getClass().getSimpleName());
		// Besides the screen's own class name, a UniScreen adds its intent's class name and a
		// FileScreen adds its mission's class name, so either can serve as a context.
		if (g.s instanceof UniScreen) {
			contexts.add(((UniScreen) g.s).intent.getClass().getSimpleName());
		}
		if (g.s instanceof FileScreen) {
			contexts.add(((FileScreen) g.s).mission.getClass().getSimpleName());
		}
		for (White w : LIST) {
			if ((w.name.equals(text) || (w.glob && text.startsWith(w.name))) && contexts.contains(w.context)) { return true; }
		}
		return false;
	}
	
	public static String checkIconButton(Img img) {
		if (!active) { return null; }
		ArrayList<String> contexts = new ArrayList<>();
		contexts.add(null);
		AirshipGame g = AirshipGame.instance;
		contexts.add(g.s.getClass().getSimpleName());
		if (g.s instanceof UniScreen) {
			contexts.add(((UniScreen) g.s).intent.getClass().getSimpleName());
		}
		if (g.s instanceof FileScreen) {
			contexts.add(((FileScreen) g.s).mission.getClass().getSimpleName());
		}
		for (White w : LIST) {
			// Icons are matched only by source coordinates and context. The returned name is the
			// entry's name.
			if (w.iconX == img.srcX && w.iconY == img.srcY && contexts.contains(w.context)) { return w.name; }
		}
		return null;
	}
	
	public static void tick(Input in, int ms) {
		if (!active) { return; }
		AirshipGame g = AirshipGame.instance;
		// Move around?
		if (g.s instanceof CanMoveAround) {
			((CanMoveAround) g.s).moveAround(moveDx, moveDy);
		}
		// Press a button?
		msUntilNextPress -= ms;
		// When no candidate hook was found, the counter stays at or below zero, so the next tick
		// tries again.
		if (msUntilNextPress > 0) { return; }		
		// On a screen that can be moved around, about one action in four (nextInt(4) == 1) is a
		// new movement direction instead of a click.
		if (g.s instanceof CanMoveAround && r.nextInt(4) == 1) {
			moveDx = r.nextInt(3) - 1;
			moveDy = r.nextInt(3) - 1;
			// With moveIntervalFrom 500 and moveIntervalTo 1500, the wait is 500 plus 0 to 999,
			// which gives 500 to 1499 ms. The max with 1 keeps the bound positive, so if To is not
			// above From the wait is exactly From.
			msUntilNextPress = moveIntervalFrom + r.nextInt(Math.max(1, moveIntervalTo - moveIntervalFrom));
		} else {
			ScreenMode sm = in.mode();
			// Clicking stops any movement from the previous action.
			moveDx = 0;
			moveDy = 0;
			ArrayList<Utils.Pair<Rect, Hook>> candidates = new ArrayList<>();
			for (Utils.Pair<Rect, Hook> h : g.hs.list) {
				// Keeps TEST hooks whose rectangle overlaps the screen area from (0, 0) to (width,
				// height). A box at x = -10 with width 20 still counts, but one at x = -20 with
				// width 20 does not.
				if (h.b.ofType(Type.TEST) && h.a.x < sm.width && h.a.y < sm.height && (h.a.x + h.a.width) > 0 && (h.a.y + h.a.height) > 0) {
					candidates.add(h);
				}
			}
			Collections.shuffle(candidates, r);
			if (!candidates.isEmpty()) {
				Rect box = candidates.get(0).a;
				Hook h = candidates.get(0).b;
				// Clicks the centre of the box, using a left click if the hook accepts one and a
				// right click otherwise.
				h.run(in, new Pt(box.x + box.width / 2, box.y + box.height / 2), h.ofType(Type.MOUSE_1_CLICKED) ? Type.MOUSE_1_CLICKED : Type.MOUSE_2_CLICKED);
				msUntilNextPress = clickIntervalFrom + r.nextInt(Math.max(1, clickIntervalTo - clickIntervalFrom));
			}
		}
	}
	
	public static void render(MyDraw d) {
		if (!active) { return; }
		AirshipGame g = AirshipGame.instance;
		for (Utils.Pair<Rect, Hook> h : g.hs.list) {
			if (h.b.ofType(Type.TEST)) {
				// The four strips are each 2 pixels thick and form a frame just outside the hook's
				// rectangle, so the outline does not cover the button itself.
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y - 2, h.a.width + 4, 2);
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y + h.a.height, h.a.width + 4, 2);
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y - 2, 2, h.a.height + 4);
				d.rect(Clr.GREEN, h.a.x + h.a.width, h.a.y - 2, 2, h.a.height + 4);
			}
		}
	}
}
