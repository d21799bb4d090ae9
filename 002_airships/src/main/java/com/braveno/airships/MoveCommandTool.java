/*
 * Previews and issues move or ram orders for the selected mobile ships that are ready for a
 * command. ships() picks the group. draw() and click() both place each ship at the cursor while
 * keeping its offset from the group's top-left corner. Airborne ships are held below the service
 * ceiling, and ground ships follow the first land formation's surface through getYCoord. draw()
 * only outlines the targets and shows their fire arcs, while click() sends one "moveTo" or "ram"
 * command per ship. Both switch back to the navigate tool, and tick() toggles the shared
 * flipFromCurrent flag that they read.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public strictfp class MoveCommandTool extends UniScreen.Tool {
	/**
	 * When true, each ship's target facing is the opposite of its current facing, because it is
	 * XORed with the ship's flipped state.
	 */
	public boolean flipFromCurrent;
	public Airship.MoveMode mode = Airship.MoveMode.DEFAULT;
	public boolean ramming;
	
	public MoveCommandTool(UniScreen us, boolean ramming) {
		this.ramming = ramming;
	}

	@Override public String getLabel() { return Lang._t("Move_"); }

	/**
	 * A single selected ship takes precedence. If it isn't ready or isn't mobile the result is
	 * empty, even when other ships are multi-selected.
	 */
	private List<Airship> ships(UniScreen us) {
		if (us.selectedShip != null) {
			if (us.selectedShip.readyForCommand() && us.selectedShip.type.mobile) {
				return Collections.singletonList(us.selectedShip);
			} else {
				return Collections.emptyList();
			}
		}
		ArrayList<Airship> ships = new ArrayList<Airship>();
		for (Airship s : us.selectedShips) {
			if (s.readyForCommand() && s.type.mobile) {
				ships.add(s);
			}
		}
		return ships;
	}
	
	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, final UniScreen us) {
		List<Airship> ships = ships(us);
		// Nothing can be ordered, so the tool drops back to navigation instead of drawing.
		if (ships.isEmpty()) {
			us.tool = UniScreen.NAVIGATE;
			return;
		}
		d.state.setCursor(ramming ? "RAM" : "GOTO", null);
		
		// Draw shadows
		double top = 100000;
		// top and left become the smallest y and x of the group, and they start from a large
		// sentinel so the first ship sets them.
		double left = 100000;
		for (Airship s : ships) {
			top = StrictMath.min(s.getY(), top);
			left = StrictMath.min(s.getX(), left);
		}
		
		// The outlines are drawn in world coordinates, so zoom and scroll are applied here and
		// reset before the screen-space fire arcs and ceiling line are drawn.
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		
		for (Airship s : ships) {
			// The cursor marks the group's top-left corner. For example, with ships at x 100 and
			// 150, left is 100, so a cursor at world x 400 targets 400 and 450.
			double x = us.screenToWorldX(cursor.x) - left + s.getX();
			// For airborne ships the y is clamped to at least 512 minus the service ceiling, which
			// is the same line drawn below for a single ship.
			double y = s.type.onGround ? 
				getYCoord(cursor.y, x, us, s)
			:
				StrictMath.max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(cursor.y) - top + s.getY());
			// When ramming, the outline is always white. When moving, it is red wherever
			// PlaceShipTool.canPlace rejects the spot.
			s.drawOutline(d, x, y, s.flipped ^ flipFromCurrent,
					ramming || PlaceShipTool.canPlace(s,
							x, 
							y, 
							s.flipped ^ flipFromCurrent, -1, us, false, null, -1) ? Clr.WHITE : Clr.RED);			
		}
		d.state.cursorText = "[333333]" + Lang._t("F_to_flip");
		d.resetTransforms();
		for (Airship s : ships) {
			double sx = s.getX();
			double sy = s.getY();
			boolean sf = s.flipped;
			double x = us.screenToWorldX(cursor.x) - left + s.getX();
			double y = s.type.onGround ? 
					getYCoord(cursor.y, x, us, s)
			:
				StrictMath.max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(cursor.y) - top + s.getY());
			// Each ship is moved to its target and flipped temporarily so drawFireArcs shows the
			// arcs from there. The saved position and facing are restored right after, so the real
			// ship state is unchanged.
			s.setX(x);
			s.setY(y);
			s.setFlipped(sf ^ flipFromCurrent, null);
			s.drawFireArcs(d, us.adjScrollX, us.adjScrollY, us.zoom, true);
			s.setX(sx);
			s.setY(sy);
			s.setFlipped(sf, null);
		}
		// The ceiling line appears only for a single selected ship that can fly, converted from
		// world y to screen y.
		if (us.selectedShip != null && us.selectedShip.canFly()) {
			int sc = (int) us.worldToScreenY(512 - us.selectedShip.serviceCeilingWithActivatedOneUseLifts());
			d.rect(Clr.WHITE, 0.0, sc, sm.width, 2.0);
			d.rect(Clr.WHITE, 0.0, sc + 4, sm.width, 1.0);
			d.text(Lang._t("Service_Ceiling"), AGame.BIG_FOUNT, 5.0, sc - 20);
		}
	}
	@Override public boolean click(Input in, Pt click, ScreenMode sm, final UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// In combat, clicks inside the command buttons panel are left unhandled (false) so the
		// buttons receive them.
		if (us.intent instanceof CombatIntent &&
				(click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH)) {
			return false;
		}
		
		List<Airship> ships = ships(us);
		if (ships.isEmpty()) {
			us.tool = UniScreen.NAVIGATE;
			return false;
		}
		
		double top = 100000;
		double left = 100000;
		for (Airship s : ships) {
			top = StrictMath.min(s.getY(), top);
			left = StrictMath.min(s.getX(), left);
		}
		
		// Targets are computed exactly as in draw(), so each ship is sent to where its outline was
		// shown.
		for (Airship s : ships) {
			double mx = us.screenToWorldX(click.x) - left + s.getX();
			double my = s.type.onGround ?  
					getYCoord(click.y, mx, us, s)
			:
				StrictMath.max(512 - s.serviceCeilingWithActivatedOneUseLifts(), us.screenToWorldY(click.y) - top + s.getY());
			us.combat.giveCommand(Client.msg(ramming ? "ram" : "moveTo")
					.put("id", us.combat.getShipID(s))
					.put("x", mx)
					.put("y", my)
					.put("flipTo", s.flipped ^ flipFromCurrent)
					.put("moveMode", mode.name()));
		}
		us.tool = UniScreen.NAVIGATE;
		return true;
	}
	
	/**
	 * Ground ships ignore screenY and take their height from the first land formation's surface at
	 * worldX, minus the ship's ground offset. This needs at least one land formation to exist.
	 */
	public double getYCoord(double screenY, double worldX, UniScreen us, Airship ship) {
		double y = us.screenToWorldY(screenY);
		if (ship.type.onGround) {
			y = us.combat.landFormations.get(0).getVerticalPosition(ship, (int) worldX, ship.flipped ^ flipFromCurrent, true)
				- ship.groundOffset();
		}	
		return y;
	}

	@Override public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override public void tick(Input in, int ms, UniScreen us) {
		// The flip key is read from the key bindings, with F as the default. Each press toggles
		// the facing used by both draw and click.
		if (in.keyPressed(Keys.get("move_tool_flip", "F"))) {
			flipFromCurrent = !flipFromCurrent;
		}
		if (in.keyPressed("ESCAPE")) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
}
