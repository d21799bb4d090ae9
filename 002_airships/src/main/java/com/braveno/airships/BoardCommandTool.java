/*
 * Tool mode for ordering selected ships to board an enemy ship, or with transfer set, to move crew
 * onto another ship of one's own side. ships() narrows the selection to ships able to act. draw
 * shows the cursor, the outline of the target under the cursor and each ship's reach. A click on a
 * valid target sends one "board" command per ship and returns to navigation; Escape or a right
 * click also returns without a command.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public strictfp class BoardCommandTool extends UniScreen.Tool {
	/**
	 * Chooses one's own side as the target and the abandon-ship check instead of canBoard.
	 */
	public boolean transfer;
	
	public BoardCommandTool(boolean transfer) {
		this.transfer = transfer;
	}
	
	@Override
	public String getLabel() {
		return Lang._t(
			transfer ? "Transfer_crew_" :
			"Board_ship_");
	}
	
	/**
	 * A single selected ship takes precedence; if it fails the checks, the result is empty rather
	 * than falling back to the multi-selection.
	 */
	private List<Airship> ships(UniScreen us) {
		if (us.selectedShip != null) {
			if (!us.selectedShip.readyForCommand() || (transfer ? !us.combat.canAbandonShip(us.selectedShip) : !canBoard(us.selectedShip, us.mySide))) {
				return Collections.emptyList();
			}
			return Collections.singletonList(us.selectedShip);
		} else {
			ArrayList<Airship> ships = new ArrayList<Airship>();
			for (Airship s : us.selectedShips) {
				if (s.readyForCommand()) {
					if (transfer ? us.combat.canAbandonShip(s) : canBoard(s, us.mySide)) {
						ships.add(s);
					}
				}
			}
			return ships;
		}
	}
	
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		if (us.combat == null) { return; }
		if (us.selectedShip == null && us.selectedShips.isEmpty()) { return; }
		double x = us.screenToWorldX(cursor.x);
		double y = us.screenToWorldY(cursor.y);
		Airship hs = hoverShip(us, x, y);
		if (hs != null) {
			d.state.setCursor("FULL_TARGET_BOARD", null);
			// Draw outline.
			d.scale(us.zoom, us.zoom);
			d.shift(us.adjScrollX, us.adjScrollY);
			SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, hs, SelectionVisualLayer.TROOPS_BOARD, SelectionVisualLayer.TROOPS_BOARD2);
			d.resetTransforms();
		} else {
			d.state.setCursor("EMPTY_TARGET_BOARD", null);
		}
		List<Airship> ships = ships(us);
		// Draw board ranges.
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		// Width 2/zoom keeps the markers two screen pixels wide at any zoom.
		double w = 2 / us.zoom;
		for (Airship s : ships) {
			for (CrewType ct : CrewType.boarders) {
				if (!s.hasCrewType(ct)) { continue; }
				// Marks reach on both sides of the bounding box, using the hook rope length for
				// hooked crew types or else the assumed jump distance, with one pair per boarder
				// type aboard; the right marker subtracts w so that it ends at the reach.
				if (ct.hasHook) {
					d.rect(SelectionVisualLayer.TROOPS_BOARD, s.getX() - ct.hookRopeLength, s.getY(), w, s.getBBHeight());
					d.rect(SelectionVisualLayer.TROOPS_BOARD, s.getX() + s.getBBWidth() + ct.hookRopeLength - w, s.getY(), w, s.getBBHeight());
				} else {
					d.rect(SelectionVisualLayer.TROOPS_BOARD, s.getX() - ct.assumedJumpDist, s.getY(), w, s.getBBHeight());
					d.rect(SelectionVisualLayer.TROOPS_BOARD, s.getX() + s.getBBWidth() + ct.assumedJumpDist - w, s.getY(), w, s.getBBHeight());
				}
			}
		}
		d.resetTransforms();
	}

	public Airship hoverShip(UniScreen us, double x, double y) {
		// Skips the commanding ships themselves, which matters for transfers; where targets
		// overlap, the first in the side's list wins.
		Combat.Side side = transfer ? us.mySide : us.combat.otherSide(us.mySide);
		List<Airship> ships = ships(us);
		for (Airship as : side.ships) {
			if (ships.contains(as)) { continue; }
			if (!Rect2D.contains(as.getX(), as.getY(), as.getBBWidth(), as.getBBHeight(), x, y)) { continue; }
			if (!as.canBeBoarded()) { continue; }
			return as;
		}
		return null;
	}
	
	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// In combat, clicks over the command button panel return false, leaving them unhandled
		// here.
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) { return false; }
		double x = us.screenToWorldX(click.x);
		double y = us.screenToWorldY(click.y);
		Airship hs = hoverShip(us, x, y);
		// A click on empty space is still consumed and keeps the tool active.
		if (hs != null) {
			List<Airship> ships = ships(us);
			for (Airship s : ships) {
				us.combat.giveCommand(
					Client.msg("board").put("id", us.combat.getShipID(s)).put("target", us.combat.getShipID(hs))
				);
			}
			us.tool = UniScreen.NAVIGATE;
		}
		return true;
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (in.keyPressed("ESCAPE")) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
	
	/**
	 * True if the ship carries any boarder crew type, or if any of the side's troops is attached
	 * to it.
	 */
	public static boolean canBoard(Airship ship, Combat.Side side) {
		if (ship.hasCrewTypeAny(CrewType.boarders)) { return true; }
		for (int ti = 0, tsz = side.troops.size(); ti < tsz; ti++) {
			Crewman cm = side.troops.get(ti);
			if (cm.attachedTo == ship) { return true; }
		}
		return false;
	}
}
