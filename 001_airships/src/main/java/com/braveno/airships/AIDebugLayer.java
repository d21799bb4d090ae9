/*
 * Draws the tactical AI's internal state for one chosen ship as a debug overlay, and lets number
 * keys change what is shown and toggle AI switches. It acts only when AGame.isDebug() was true at
 * construction and a combat is running. Key 0 turns the overlay on or off, and the other keys are
 * ignored while it is off. tick and draw both pick their ship through ship(), so the two always
 * agree on which ship is shown.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

public strictfp class AIDebugLayer implements UniScreen.VisualLayer {
	boolean debug = AGame.isDebug();
	/**
	 * Starts high so that pressing key 1 can step backwards many times before the modulo in ship()
	 * sees a negative index.
	 */
	int shipIndex = 10000;
	/**
	 * Scales AI grid values into grey levels. Keys 5 and 6 halve or double it.
	 */
	double multiplier = 128;
	boolean active = false;

	/**
	 * Side 0 ships come first, then side 1, and shipIndex wraps with modulo. For example, with 3
	 * ships, 10000 % 3 = 1 picks the second. Returns null if side 1 has no ships or the picked
	 * ship has no AI.
	 */
	private Airship ship(UniScreen us) {
		if (us.combat.sides.get(1).ships.isEmpty()) {
			return null;
		}
		ArrayList<Airship> ships = new ArrayList<Airship>();
		ships.addAll(us.combat.sides.get(0).ships);
		ships.addAll(us.combat.sides.get(1).ships);
		Airship s = ships.isEmpty() ? null : ships.get(shipIndex % ships.size());
		return s != null && s.ai != null ? s : null;
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (!debug || us.combat == null) { return; }
		if (in.keyPressed("0")) {
			active = !active;
		}
		if (!active) { return; }
		if (in.keyPressed("1")) {
			shipIndex--;
			in.play("ready", 1, 1, 0, 0);
		}
		if (in.keyPressed("2")) {
			shipIndex++;
			in.play("ready", 1, 1, 0, 0);
		}
		if (in.keyPressed("3")) {
			Airship s = ship(us);
			if (s != null) {
				// Recomputes the AI so that the overlay shows fresh results right away.
				s.ai.calculate();
				in.play("ready", 1, 1, 0, 0);
			}
		}
		if (in.keyPressed("4")) {
			// Flips a global TacticalAI setting, which affects every AI, and then recomputes only
			// the shown ship.
			TacticalAI.fixed = !TacticalAI.fixed;
			Airship s = ship(us);
			if (s != null) {
				s.ai.calculate();
				in.play("ready", 1, 1, 0, 0);
			}
		}
		if (in.keyPressed("5")) {
			multiplier /= 2;
			in.play("ready", 1, 1, 0, 0);
		}
		if (in.keyPressed("6")) {
			multiplier *= 2;
			in.play("ready", 1, 1, 0, 0);
		}
		if (in.keyPressed("7")) {
			TacticalAI.lfs = !TacticalAI.lfs;
			Airship s = ship(us);
			if (s != null) {
				s.ai.calculate();
				in.play("ready", 1, 1, 0, 0);
			}
		}
	}

	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (!debug || us.combat == null) { return; }
		if (!active) { return; }
		Airship s = ship(us);
		if (s == null) { return; }
		// Each grid cell holds two values, indexed by fl, and each is drawn as its own 5x7
		// rectangle. The x position is -3200 + gx*20 + fl*5, since 20 / 4 is integer 5. For
		// example, gx=3 and fl=1 gives -3135. Negative values are not drawn.
		for (int gy = 0; gy < s.ai.grid.length; gy++) {
			for (int gx = 0; gx < s.ai.grid[gy].length; gx++) {
				for (int fl = 0; fl < 2; fl++) {
					double v = s.ai.grid[gy][gx][fl];
					if (v < 0) { continue; }
					Clr c = v < 0 ? Clr.RED : new Clr((int) (v * multiplier), (int) (v * multiplier), (int) (v * multiplier));
					d.rect(c, -3200 + gx * 20 + fl * 20 / 4, (int) s.ai.getWorldYFromGridY(gx, gy, fl == 1), 5, 7);
				}
				// Marks ram zones with a larger cyan box at the unflipped row position.
				if (s.ai.ramZones[gy][gx]) {
					d.rect(Clr.CYAN, -3200 + gx * 20, (int) s.ai.getWorldYFromGridY(gx, gy, false), 10, 15);
				}
			}
		}
		try {
			// Green 40x40 square centred on the move the AI would choose now. The yellow 30x30
			// square is centred on the ship's current move target.
			TacticalAI.MoveTo mt = s.ai.choose();
			if (mt != null) {
				d.rect(new Clr(0, 255, 0, 100), -3200 + mt.gridX * 20 - 20, (int) s.ai.getWorldYFromGridY(mt.gridX, mt.gridY, mt.flipped) - 20, 40, 40);
			}
			Pt p = s.moveTo;
			if (p != null) {
				d.rect(new Clr(255, 255, 0, 100), p.x - 15, p.y - 15, 30, 30);
			}
		} catch (Exception e) {
			
		}
	}
}
