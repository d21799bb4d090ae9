/*
 * Picks a fire target in combat: a click on the ship under the cursor sends fireAt commands and
 * hands control back to the NAVIGATE tool, as right click and Escape also do, while draw outlines
 * the hovered ship and switches between the empty and full target cursors.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Combat tool that orders the selected ships to fire at the enemy ship clicked on. */
public strictfp class TargetCommandTool extends UniScreen.Tool {
	public TargetCommandTool() {}

	/** Orders the selected ship (or each selected ship that is ready and can shoot) to fire at the enemy clicked on. */
	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// Returning false leaves a click inside the command buttons panel (the bottom panelH
		// pixels between panelX and panelX + panelW) to that panel instead of taking it as a
		// target.
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) {
			return false;
		}
		Airship hs = TetherCommandTool.hoverShip(us, us.screenToWorldX(click.x), us.screenToWorldY(click.y));
		// A click on empty space is used up but keeps this tool active, so the player can click
		// again.
		if (hs == null) { return true; }
		if (us.selectedShip != null) {
			if (us.selectedShip.readyForCommand()) {
				us.combat.giveCommand(Client.msg("fireAt").put("id", us.combat.getShipID(us.selectedShip)).put("target", us.combat.getShipID(hs)));
			}
		} else {
			for (Airship s : us.selectedShips) {
				if (s.readyForCommand() && s.canShoot()) {
					us.combat.giveCommand(Client.msg("fireAt").put("id", us.combat.getShipID(s)).put("target", us.combat.getShipID(hs)));
				}
			}
		}
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		Airship hs = TetherCommandTool.hoverShip(us, us.screenToWorldX(cursor.x), us.screenToWorldY(cursor.y));
		if (hs == null) {
			d.state.setCursor("EMPTY_TARGET", null);
			return;
		}
		d.state.setCursor("FULL_TARGET", null);
		// Scaling by zoom, then shifting by the scroll, draws the outline in world coordinates;
		// resetTransforms returns to screen space for later drawing.
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, hs, SelectionVisualLayer.SHIP_TARGET, SelectionVisualLayer.SHIP_TARGET2);
		d.resetTransforms();
	}

	@Override
	public String getLabel() {
		return Lang._t("Target_ship_");
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (in.keyPressed("ESCAPE")) { us.tool = UniScreen.NAVIGATE; }
	}
}
