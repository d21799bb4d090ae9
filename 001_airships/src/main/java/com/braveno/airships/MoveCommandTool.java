/*
 * Lets the player pick a destination for the selected mobile ships, previews where each would end
 * up, and then sends one move or ram command per ship. Both draw and click collect the eligible
 * ships, take the smallest x and y among them, and offset each ship from the cursor by its
 * distance from that corner, so the group keeps its formation. Air ships are kept at or below
 * their service ceiling line, and ground ships are snapped to the first land formation's surface.
 * The flip key toggles a flip relative to each ship's current facing. The tool returns to
 * navigation when no ship is eligible, after a click, on right click or on Escape.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;

public strictfp class MoveCommandTool extends UniScreen.Tool {
	public Airship.MoveMode mode = Airship.MoveMode.DEFAULT;
	
	public MoveCommandTool(UniScreen us, boolean ramming) {
		this.ramming = ramming;
	}
	
	public boolean ramming = false;
	public boolean flipFromCurrent = false;
	
	@Override public String getLabel() { return Lang._t("Move_"); }
	
	/**
	 * A single selected ship takes precedence over the multi-selection. Either way, only ships
	 * that are ready for a command and of a mobile type are returned, so the list can be empty.
	 */
	private List<Airship> ships(UniScreen us) {
		if (us.selectedShip != null) {
			if (us.selectedShip.readyForCommand() && us.selectedShip.type.mobile) {
				return Collections.singletonList(us.selectedShip);
			} else {
				return Collections.emptyList();
			}
		} else {
			ArrayList<Airship> ships = new ArrayList<>();
			for (Airship s : us.selectedShips) {
				if (s.readyForCommand() && s.type.mobile) {
					ships.add(s);
				}
			}
			return ships;
		}
	}

	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		List<Airship> ships = ships(us);
		if (ships.isEmpty()) {
			us.tool = UniScreen.NAVIGATE;
			return;
		}
		
		d.state.setCursor(ramming ? "RAM" : "GOTO", null);
		
		// The smallest y and x over the group form the anchor for the offsets. For example, ships
		// at x 200 and 260 with the cursor at world x 1000 are previewed at 1000 and 1060.
		double top = 100000;
		double left = 100000;
		for (Airship s : ships) {
			top = min(s.getY(), top);
			left = min(s.getX(), left);
		}
		
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		
		for (Airship s : ships) {
			double x = us.screenToWorldX(cursor.x) - left + s.getX();
			// Taking the max with 512 minus the ceiling keeps the target no higher than the
			// ceiling line, since a smaller y is higher up. Outlines turn red where a move cannot
			// be placed, while ram previews stay white.
			double y = s.type.onGround ? getYCoord(cursor.y, x, us, s) : max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(cursor.y) - top + s.getY());
			s.drawOutline(d, x, y, s.flipped ^ flipFromCurrent, !ramming && !PlaceShipTool.canPlace(s, x, y, (s.flipped ^ flipFromCurrent), -1, us, false, null, -1) ? Clr.RED : Clr.WHITE);
		}
		
		d.state.cursorText = "[333333]" + Lang._t("F_to_flip");
		
		d.resetTransforms();
		
		for (Airship s : ships) {
			double sx = s.getX();
			double sy = s.getY();
			boolean sf = s.flipped;
			double x = us.screenToWorldX(cursor.x) - left + s.getX();
			double y = s.type.onGround ? getYCoord(cursor.y, x, us, s) : max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(cursor.y) - top + s.getY());
			// Fire arcs are drawn from the ship's live position, so the ship is moved and flipped
			// to the preview spot and then restored to its saved x, y and facing.
			s.setX(x);
			s.setY(y);
			s.setFlipped(sf ^ flipFromCurrent, null);
			s.drawFireArcs(d, us.adjScrollX, us.adjScrollY, us.zoom, true);
			s.setX(sx);
			s.setY(sy);
			s.setFlipped(sf, null);
		}
		
		if (us.selectedShip != null && us.selectedShip.canFly()) {
			int sc = (int) us.worldToScreenY(512 - us.selectedShip.serviceCeilingWithActivatedOneUseLifts());
			d.rect(Clr.WHITE, 0, sc, sm.width, 2);
			d.rect(Clr.WHITE, 0, sc + 4, sm.width, 1);
			d.text(Lang._t("Service_Ceiling"), AGame.BIG_FOUNT, 5, sc - 20);
		}
	}

	@Override public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// In combat, clicks on the command buttons panel are left to the panel and issue no order.
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) { return false; }
		
		List<Airship> ships = ships(us);
		if (ships.isEmpty()) {
			us.tool = UniScreen.NAVIGATE;
			return false;
		}
		
		double top = 100000;
		double left = 100000;
		for (Airship s : ships) {
			top = min(s.getY(), top);
			left = min(s.getX(), left);
		}
		
		for (Airship s : ships) {
			double mx = us.screenToWorldX(click.x) - left + s.getX();
			double my = s.type.onGround ? getYCoord(click.y, mx, us, s) : max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(click.y) - top + s.getY());

			// Each command carries the ship's id, the target point, the final facing and the move
			// mode name.
			us.combat.giveCommand(Client.msg(ramming ? "ram" : "moveTo").put("id", us.combat.getShipID(s)).put("x", mx).put("y", my).put("flipTo", s.flipped ^ flipFromCurrent).put("moveMode", mode.name()));
		}
		
		us.tool = UniScreen.NAVIGATE; return true;
	}
	
	public double getYCoord(double screenY, double worldX, UniScreen us, Airship ship) {
		double y = us.screenToWorldY(screenY);
		if (ship.type.onGround) {
			// Ground ships read their height from the first land formation, so a combat with
			// ground ships needs at least one.
			y = us.combat.landFormations.get(0).getVerticalPosition(ship, (int) worldX, ship.flipped ^ flipFromCurrent, true) - ship.groundOffset();
		}
		return y;
	}

	@Override public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override public void tick(Input in, int ms, UniScreen us) {
		if (in.keyPressed(Keys.get("move_tool_flip", "F"))) { flipFromCurrent = !flipFromCurrent; }
		if (in.keyPressed("ESCAPE")) { us.tool = UniScreen.NAVIGATE; }
	}
}
