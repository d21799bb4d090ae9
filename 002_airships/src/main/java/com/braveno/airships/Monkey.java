/*
 * Runs a random input tester whose settings and whitelist are read once, when the class loads,
 * from monkey.txt. The static block sets the flags, the interval ranges and LIST. checkButton and
 * checkIconButton answer whether a button text or icon is whitelisted for the current screen. tick
 * moves around, or clicks a random on-screen TEST hook after a countdown, and render outlines
 * those hooks in green. All state is static and shared, and every method returns at once unless
 * active is set.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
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

/**
 * Random input tester: when monkey.txt in the game directory contains "active",
 * it clicks random test-hooked buttons and moves around on screens that allow it.
 */
public class Monkey {
	public static boolean active = false;
	public static int clickIntervalFrom, clickIntervalTo;
	public static int moveIntervalFrom, moveIntervalTo;
	/**
	 * Countdown in ms that tick decrements; starting at 100, the first move or click comes after
	 * 100 ms of ticks.
	 */
	public static int msUntilNextPress = 100;
	/**
	 * Each is -1, 0 or 1. tick applies them on every call while the screen can move around, and
	 * resets them to 0 when it clicks.
	 */
	public static int moveDx, moveDy;
	public static Random r = new Random();
	public static final ArrayList<White> LIST = new ArrayList<>();
	
	/**
	 * One whitelist entry; a null context matches on every screen.
	 */
	public static class White {
		public String context;
		public String name;
		public int iconX;
		public int iconY;
		public boolean glob;
		
		public White(String context, String name) {
			this.context = context;
			// A trailing "*" turns the entry into a prefix match: "Buy*" stores "Buy" with glob
			// set and matches "Buy 3 crates".
			if (name.endsWith("*")) {
				this.name = name.substring(0, name.length() - 1);
				this.glob = true;
			} else {
				this.name = name;
			}
			// Text entries get off-grid icon coordinates, so checkIconButton matches them only for
			// an image whose source position is (-1000, -1000).
			this.iconX = -1000;
			this.iconY = -1000;
		}
		
		/**
		 * Icon entries keep the name verbatim with glob false; checkIconButton returns that name.
		 */
		public White(String context, String name, int iconX, int iconY) {
			this.context = context;
			this.name = name;
			this.iconX = iconX;
			this.iconY = iconY;
		}
		
		@Override
		public String toString() {
			return (context == null) ? name : (context + " : " + name);
		}
	}
	
	/**
	 * Collects the contexts active now (null, the screen's class name, and its intent or mission
	 * class name), then reports whether any entry in one of them matches text exactly or by
	 * prefix.
	 */
	public static boolean checkButton(String text) {
		if (!active) return false;
		ArrayList<String> contexts = new ArrayList<>();
		// Null comes first so that entries listed before any "ctx" line match on every screen.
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
			if ((w.name.equals(text) || (w.glob && text.startsWith(w.name))) && contexts.contains(w.context)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same context rule as checkButton, but matches by image source position and returns
	 * the first matching entry's name.
	 */
	public static String checkIconButton(Img img) {
		if (!active) return null;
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
			if (w.iconX == img.srcX && w.iconY == img.srcY && contexts.contains(w.context)) {
				return w.name;
			}
		}
		return null;
	}
	
	public static void tick(Input in, int ms) {
		if (!active) return;
		AirshipGame g = AirshipGame.instance;
		// Movement continues on every tick, even while the countdown runs.
		if (g.s instanceof CanMoveAround) {
			((CanMoveAround) g.s).moveAround(moveDx, moveDy);
		}
		
		msUntilNextPress -= ms;
		if (msUntilNextPress > 0) return;
		
		// Once the countdown expires on a movable screen, about one time in four a new direction
		// is chosen instead of a click; it can be (0, 0).
		if (g.s instanceof CanMoveAround && r.nextInt(4) == 1) {
			moveDx = r.nextInt(3) - 1;
			moveDy = r.nextInt(3) - 1;
			// nextInt needs a positive bound, so the bound is kept at least 1; an unset or empty
			// range waits exactly its first number. The wait falls in [from, to): "moveInterval 300 800" gives 300 to 799 ms.
			msUntilNextPress = moveIntervalFrom + r.nextInt(Math.max(1, moveIntervalTo - moveIntervalFrom));
			return;
		}
		
		ScreenMode sm = in.mode();
		moveDx = 0;
		moveDy = 0;
		// Pick a random on-screen test hook and click its centre.
		ArrayList<Utils.Pair<Rect, Hook>> candidates = new ArrayList<>();
		for (Utils.Pair<Rect, Hook> h : g.hs.list) {
			// A hook is kept only if its rect overlaps the screen: with x = -50 and width 40 it
			// ends at -10 and is skipped.
			if (h.b.ofType(Hook.Type.TEST) && h.a.x < sm.width && h.a.y < sm.height && h.a.x + h.a.width > 0 && h.a.y + h.a.height > 0) {
				candidates.add(h);
			}
		}
		// Shuffling and taking the first element gives a uniform random pick.
		Collections.shuffle(candidates, r);
		// With no candidates the countdown stays at or below 0, so the next tick tries again.
		if (!candidates.isEmpty()) {
			Rect box = candidates.get(0).a;
			Hook h = candidates.get(0).b;
			h.run(in,
				new Pt(box.x + box.width / 2, box.y + box.height / 2),
				h.ofType(Hook.Type.MOUSE_1_CLICKED) ? Hook.Type.MOUSE_1_CLICKED : Hook.Type.MOUSE_2_CLICKED);
			// The same rule holds for clickInterval. If the file never sets it, both values stay 0
			// and the next click waits 0 ms.
			msUntilNextPress = clickIntervalFrom + r.nextInt(Math.max(1, clickIntervalTo - clickIntervalFrom));
		}
	}
	
	public static void render(MyDraw d) {
		if (!active) return;
		AirshipGame g = AirshipGame.instance;
		for (Utils.Pair<Rect, Hook> h : g.hs.list) {
			if (h.b.ofType(Hook.Type.TEST)) {
				// Four 2-pixel bars form a frame just outside the hook's rect.
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y - 2, h.a.width + 4, 2);
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y + h.a.height, h.a.width + 4, 2);
				d.rect(Clr.GREEN, h.a.x - 2, h.a.y - 2, 2, h.a.height + 4);
				d.rect(Clr.GREEN, h.a.x + h.a.width, h.a.y - 2, 2, h.a.height + 4);
			}
		}
	}
	
	// Reads the monkey.txt configuration from the game directory.
	static {
		try {
			String ctx = null;
			// Lines are applied in order; a "ctx" line sets the context for the entries after it,
			// until the next "ctx".
			for (String line : FileUtils.readLines(new File(AGame.getStaticGameDirectory(), "monkey.txt"), "UTF-8")) {
				line = line.trim();
				if (line.equals("active")) {
					active = true;
				} else if (line.startsWith("clickInterval")) {
					// Expects single spaces: "clickInterval 200 600" sets 200 and 600.
					clickIntervalFrom = Integer.parseInt(line.split(" ")[1]);
					clickIntervalTo = Integer.parseInt(line.split(" ")[2]);
				} else if (line.startsWith("moveInterval")) {
					moveIntervalFrom = Integer.parseInt(line.split(" ")[1]);
					moveIntervalTo = Integer.parseInt(line.split(" ")[2]);
				} else if (line.startsWith("ctx ")) {
					ctx = line.substring("ctx ".length());
				} else if (line.startsWith("icon ")) {
					String[] bits = line.split(" ");
					LIST.add(new White(ctx, bits[1], Integer.parseInt(bits[2]), Integer.parseInt(bits[3])));
				} else {
					LIST.add(new White(ctx, line));
				}
			}
		} catch (Exception e) {
			System.err.println("No Monkey");
			System.out.println("No Monkey");
		}
	}
}
