/*
 * Handles ship selection by mouse and keyboard: while the navigate tool is active, each drawn ship
 * on the player's side gets a click hook, and tick keeps the selection valid and handles cycling.
 * A plain click selects one ship, shift-click adds it to or removes it from a multi-selection, and
 * a second click on the same ship within 500 ms selects its whole side. One ship is held in
 * us.selectedShip and several in us.selectedShips; a list left with one ship is folded into
 * selectedShip, and selectedLF is cleared on each change.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.Iterator;

public class ClickToSelectShipChrome implements UniScreen.ShipChrome {
	/**
	 * Starting at -1000 means the first click never counts as a double click while us.time is at
	 * least -500.
	 */
	private int lastClickTime = -1000;
	private Airship lastClickShip = null;
	
	@Override
	public strictfp void draw(
			MyDraw d,
			final Pt cursor,
			final Airship ship,
			final Combat.Side side,
			final int x, final int y, final int w, final int h,
			ScreenMode sm,
			final UniScreen us) {
		if (us.intent instanceof SingleShipIntent) { return; }
		if (us.mySide != null && side != us.mySide) { return; }
		if (us.tool != UniScreen.NAVIGATE) { return; }
		// In combat the clickable area reaches 20 pixels above the ship.
		int extraH = us.intent instanceof CombatIntent ? 20 : 0;
		d.hook(x, y - extraH, w, h + extraH, new Hook(new Hook.Type[]{Hook.Type.MOUSE_1_CLICKED}) {
			@Override
			public void run(Input in, Pt p, Hook.Type type) {
				// Double click: for example, clicks at times 1200 and 1500 on the same ship are
				// 300 apart, which is under 500. Resetting lastClickTime makes a third click start
				// afresh.
				if (side != null && lastClickShip == ship && us.time - lastClickTime < 500) {
					if (side.ships.size() == 1) {
						us.selectedShips.clear();
						us.selectedShip = side.ships.get(0);
						us.selectedLF = null;
					} else {
						us.selectedShips.clear();
						us.selectedShips.addAll(side.ships);
						us.selectedShip = null;
						us.selectedLF = null;
					}
					lastClickTime = -1000;
					return;
				}
				lastClickShip = ship;
				lastClickTime = us.time;
				if (!(in.keyDown("LSHIFT") || in.keyDown("RSHIFT"))) {
					us.selectedShip = ship;
					us.selectedShips.clear();
				} else if (us.selectedShip == null) {
					if (us.selectedShips.isEmpty()) {
						us.selectedShip = ship;
					} else if (us.selectedShips.contains(ship)) {
						us.selectedShips.remove(ship);
						if (us.selectedShips.size() == 1) {
							us.selectedShip = us.selectedShips.get(0);
							us.selectedShips.clear();
						}
					} else {
						us.selectedShips.add(ship);
					}
				} else {
					if (us.selectedShip == ship) {
						us.selectedShip = null;
					} else {
						us.selectedShips.add(us.selectedShip);
						us.selectedShips.add(ship);
						us.selectedShip = null;
					}
				}
				us.selectedLF = null;
			}
		});
	}
	
	@Override
	public strictfp void tick(Input in, int ms, UniScreen us) {
		// When the current ship has left the player's side and nothing else is selected, selection
		// falls back to the side's first ship, or null if the side is empty.
		if (us.mySide != null && !us.mySide.ships.contains(us.selectedShip) && us.selectedLF == null && us.selectedShips.isEmpty()) {
			if (us.mySide.ships.isEmpty()) {
				us.selectedShip = null;
			} else {
				us.selectedShip = us.mySide.ships.get(0);
			}
		}
		// Ships no longer on the player's side are dropped, and a single survivor becomes
		// selectedShip.
		if (us.mySide != null && !us.selectedShips.isEmpty()) {
			Iterator<Airship> it = us.selectedShips.iterator();
			while (it.hasNext()) {
				if (!us.mySide.ships.contains(it.next())) { it.remove(); }
			}
			if (us.selectedShips.size() == 1) {
				us.selectedShip = us.selectedShips.get(0);
				us.selectedShips.clear();
			}
		}
		if (us.tool == UniScreen.NAVIGATE) {
			if (us.mySide != null && !us.mySide.ships.isEmpty() && in.keyPressed(Keys.get("cycle_selection", "TAB"))) {
				// The cycle key moves to the next ship and wraps by modulo; a selectedShip not in
				// the list gives indexOf -1, so cycling starts at index 0.
				us.selectedShip = us.mySide.ships.get((us.mySide.ships.indexOf(us.selectedShip) + 1) % us.mySide.ships.size());
				us.selectedLF = null;
				us.selectedShips.clear();
			}
		}
	}

	@Override
	public strictfp boolean textInputOccurring(UniScreen us) {
		return false;
	}
}
