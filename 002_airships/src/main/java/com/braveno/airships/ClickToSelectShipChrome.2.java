/*
 * Handles click selection of ships in navigate mode: draw places a click hook over each eligible
 * ship, and tick keeps the screen's selection in line with the ships still on the player's side.
 * Selection is either a single selectedShip or the selectedShips list; a double click selects the
 * whole side, shift toggles a ship, and a plain click selects one. The last clicked ship and time
 * are shared across all hooks to spot double clicks.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.Iterator;

public class ClickToSelectShipChrome implements UniScreen.ShipChrome {
	/**
	 * Starts at -1000 so a first click is not taken as the second half of a double click; with
	 * us.time at 0 the gap is 1000, over the 500 limit.
	 */
	private int lastClickTime = -1000;
	private Airship lastClickShip = null;

	public strictfp void draw(MyDraw d, Pt cursor, final Airship ship, final Combat.Side side, int x, int y, int w, int h, ScreenMode sm, final UniScreen us) {
		if (us.intent instanceof SingleShipIntent) {
			return;
		}
		if (us.mySide != null && side != us.mySide) { return; }
		if (us.tool != UniScreen.NAVIGATE) { return; }
		// In combat the hook also reaches 20 pixels above the ship's box.
		int extraH = us.intent instanceof CombatIntent ? 20 : 0;
		d.hook(x, y - extraH, w, h + extraH, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
			public void run(Input in, Pt p, Hook.Type type) {
				
				// A second click on the same ship within 500 time units selects its whole side;
				// resetting lastClickTime keeps a third click from counting as another double
				// click.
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
				
				if (in.keyDown("LSHIFT") || in.keyDown("RSHIFT")) {
					if (us.selectedShip == null) {
						if (us.selectedShips.isEmpty()) {
							us.selectedShip = ship;
						} else if (us.selectedShips.contains(ship)) {
							us.selectedShips.remove(ship);
							// A one-ship list is collapsed into selectedShip.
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
				} else {
					us.selectedShip = ship;
					us.selectedShips.clear();
				}
				us.selectedLF = null;
			}
		});
	}
	
	public strictfp void tick(Input in, int ms, UniScreen us) {
		if (us.mySide != null && !us.mySide.ships.contains(us.selectedShip) && us.selectedLF == null && us.selectedShips.isEmpty()) {
			if (us.mySide.ships.isEmpty()) {
				us.selectedShip = null;
			} else {
				us.selectedShip = us.mySide.ships.get(0);
			}
		}
		if (us.mySide != null && !us.selectedShips.isEmpty()) {
			for (Iterator<Airship> i = us.selectedShips.iterator(); i.hasNext();) {
				if (!us.mySide.ships.contains(i.next())) { i.remove(); }
			}
			if (us.selectedShips.size() == 1) {
				us.selectedShip = us.selectedShips.get(0);
				us.selectedShips.clear();
			}
		}
		if (us.tool == UniScreen.NAVIGATE && us.mySide != null && !us.mySide.ships.isEmpty() && in.keyPressed(Keys.get("cycle_selection", "TAB"))) {
			// TAB moves to the next ship; an unlisted selection gives indexOf -1, so cycling
			// starts at index 0.
			us.selectedShip = us.mySide.ships.get((us.mySide.ships.indexOf(us.selectedShip) + 1) % us.mySide.ships.size());
			us.selectedLF = null;
			us.selectedShips.clear();
		}
	}

	public strictfp boolean textInputOccurring(UniScreen us) {
		return false;
	}
}
