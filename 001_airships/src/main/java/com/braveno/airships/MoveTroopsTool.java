/*
 * Lets the player send troops from the selected land formation or ship to another body. hoverBody
 * picks the target under the cursor, and draw outlines it in boarding colours when it is an enemy
 * ship and in move colours otherwise. click turns the choice into a moveTroops command identified
 * by side index, source and target. Nothing happens while the combat has no physics.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.json.JSONObject;

public strictfp class MoveTroopsTool extends UniScreen.Tool {
	@Override public String getLabel() { return Lang._t("Move_troops_"); }

	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		d.state.setCursor("GOTO", null);
		if (us.combat.physics == null) { return; }
		GridBody moveTo = hoverBody(us, cursor);
		if (moveTo == null) return;
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		boolean doBoard = us.combat.otherSide(us.mySide).ships.contains(moveTo);
		SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, moveTo, doBoard ? SelectionVisualLayer.TROOPS_BOARD : SelectionVisualLayer.TROOPS_MOVE, doBoard ? SelectionVisualLayer.TROOPS_BOARD2 : SelectionVisualLayer.TROOPS_MOVE2);
		d.resetTransforms();
	}
	
	public GridBody hoverBody(UniScreen us, Pt pt) {
		if (pt == null) return null;
		double mx = us.screenToWorldX(pt.x);
		double my = us.screenToWorldY(pt.y);
		for (Body b : us.combat.physics.bodies) {
			if (b == us.selectedLF) continue;
			if (!(b instanceof GridBody)) continue;
			// Bodies are tested in order, and the first whose bounding box contains the point
			// wins. The selected formation is skipped, and a ship counts only if it is on the
			// player's side or some selected troops can board.
			if (Rect2D.contains(b.getX(), b.getY(), b.getBBWidth(), b.getBBHeight(), mx, my) && (!(b instanceof Airship) || (us.mySide.ships.contains(b) || hasBoardingTroops(us)))) {
				return (GridBody) b;
			}
		}
		return null;
	}
	
	private boolean hasBoardingTroops(UniScreen us) {
		if (us.mySide == null) return false;
		for (int i = 0; i < us.mySide.troops.size(); i++) {
			Crewman cm = us.mySide.troops.get(i);
			// True when any troop of the player's side can board and is attached to the selected
			// formation, the selected ship or one of the selected ships.
			if (cm.type.canBoard && (cm.attachedTo == us.selectedLF || cm.attachedTo == us.selectedShip || us.selectedShips.contains(cm.attachedTo))) return true;
		}
		return false;
	}

	@Override public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) { return false; }
		
		if (us.combat.physics == null) { return false; }
		Body moveTo = hoverBody(us, click);
		if (moveTo == null) { return false; }

		JSONObject msg = Client.msg("moveTroops").put("side", us.combat.sides.indexOf(us.mySide));
		// Land formations are sent by their index in the combat's list and ships by id. With no
		// source selected, the tool exits without sending a command.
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
		us.tool = UniScreen.NAVIGATE; return true;
	}
	
	/**
	 * This tool does nothing on a right click and reports it as unhandled.
	 */
	@Override public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		return false;
	}

	@Override public void tick(Input in, int ms, UniScreen us) {
	}
}
