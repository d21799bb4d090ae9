/*
 * Targets troop movement from the selected land formation or ship to another body. hoverBody()
 * finds the grid body under a point, and draw() outlines it in board colours when it belongs to
 * the other side or move colours when it doesn't. click() sends a "moveTroops" command naming the
 * source and target and then returns to navigation.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.json.JSONObject;

public strictfp class MoveTroopsTool extends UniScreen.Tool {
	@Override public String getLabel() { return Lang._t("Move_troops_"); }

	public MoveTroopsTool() { }
	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		d.state.setCursor("GOTO", null);
		// Without a physics world there are no bodies to hover, so only the cursor changes.
		if (us.combat.physics == null) { return; }
		GridBody moveTo = hoverBody(us, cursor);
		if (moveTo == null) { return; }
		
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		boolean doBoard = us.combat.otherSide(us.mySide).ships.contains(moveTo);
		SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, moveTo,
				doBoard ? SelectionVisualLayer.TROOPS_BOARD : SelectionVisualLayer.TROOPS_MOVE,
				doBoard ? SelectionVisualLayer.TROOPS_BOARD2 : SelectionVisualLayer.TROOPS_MOVE2);
		d.resetTransforms();
	}
	
	/**
	 * Returns the first grid body, in physics order, whose bounding box contains the point,
	 * skipping the selected formation itself. Airships not on the player's side count only when
	 * the selection carries troops able to board.
	 */
	public GridBody hoverBody(UniScreen us, Pt pt) {
		if (pt == null) { return null; }
		double mx = us.screenToWorldX(pt.x);
		double my = us.screenToWorldY(pt.y);
		for (Body b : us.combat.physics.bodies) {
			if (b == us.selectedLF) { continue; }
			if (b instanceof GridBody) {
				if (Rect2D.contains(b.getX(), b.getY(), b.getBBWidth(), b.getBBHeight(), mx, my)) {
					if (b instanceof Airship && !us.mySide.ships.contains(b) && !hasBoardingTroops(us)) { continue; }
					return (GridBody) b;
				}
			}
		}
		return null;
	}
	
	/**
	 * True when any of the player's troops can board and is attached to the selected formation,
	 * the selected ship, or one of the multi-selected ships.
	 */
	private boolean hasBoardingTroops(UniScreen us) {
		if (us.mySide == null) { return false; }
		for (int c = 0; c < us.mySide.troops.size(); c++) {
			Crewman cm = us.mySide.troops.get(c);
			if (cm.type.canBoard && (cm.attachedTo == us.selectedLF || cm.attachedTo == us.selectedShip || us.selectedShips.contains(cm.attachedTo))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		if (us.intent instanceof CombatIntent &&
				(click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH)) {
			return false;
		}
		if (us.combat.physics == null) { return false; }
		Body moveTo = hoverBody(us, click);
		if (moveTo == null) { return false; }
		JSONObject msg = Client.msg("moveTroops").put("side", us.combat.sides.indexOf(us.mySide));
		// The selected land formation is used as the source before the selected ship. With neither
		// selected, the tool gives up and returns to navigation.
		if (us.selectedLF != null) {
			msg.put("sourceLF", us.combat.landFormations.indexOf(us.selectedLF));
		} else if (us.selectedShip != null) {
			msg.put("sourceShip", us.combat.getShipID(us.selectedShip));
		} else {
			us.tool = UniScreen.NAVIGATE;
			return false;
		}
		if (moveTo instanceof Airship) {
			msg.put("targetShip", us.combat.getShipID((Airship) moveTo));
		} else {
			msg.put("targetLF", us.combat.landFormations.indexOf((LandFormation) moveTo));
		}
		us.combat.giveCommand(msg);
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
	}

	/**
	 * Returns false, so a right-click is not consumed by this tool.
	 */
	@Override public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) { return false; }
}
