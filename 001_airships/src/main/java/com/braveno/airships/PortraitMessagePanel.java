/*
 * Shows a portrait and a line of text when a notable event on the player's side happens on screen,
 * and can make an observing crewman shout it. tick scans the combat's exceptional events and picks
 * at most one matching PortraitMessageType that has not been used yet, then sets cooldown; draw
 * shows the message while cooldown is positive. Both return early when there is no combat or the
 * intent is a ChallengeCombatIntent.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.HashSet;

public class PortraitMessagePanel implements UniScreen.InfoPanel {
	public static final int COOLDOWN = 6000;
	public static final int INTERVAL = 500;
	/**
	 * Each message type is shown at most once for the life of this panel.
	 */
	public HashSet<PortraitMessageType> used = new HashSet<PortraitMessageType>();
	public PortraitMessageType currentMsg;
	public int messageVariant;
	/**
	 * Starting at -INTERVAL lets the first tick check events at once. After a message, cooldown
	 * 6000 shows it for 6000 ms, and checking resumes only once cooldown drops to -500 or below.
	 */
	public int cooldown = -INTERVAL;
	public String relatedShipName = "?";
	public String relatedWeaponName = "?";
	

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.combat == null) {
			return;
		}
		if (cooldown <= 0) {
			return;
		}
		if (us.hideUI) {
			return;
		}
		if (us.intent instanceof ChallengeCombatIntent) {
			return;
		}
		int x = d.SIDE_CLEARANCE;
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// The panel fills the space left of the centred command buttons panel. If that is narrower
		// than the sample text plus the square portrait, it takes the minimum width and moves up
		// above the command buttons panel instead.
		int w = sm.width / 2 - cbp.panelW / 2 - x - MyDraw.UI_SPACING;
		int h = 150;
		int y = sm.height - h - MyDraw.SIDE_CLEARANCE;
		int minW = (int) d.textSize("Mene mene tekel upharsin!", AGame.FOUNT).x + h + d.BUTTON_SPACING;
		if (w < minW) {
			w = minW;
			y = sm.height - cbp.panelH  - MyDraw.UI_SPACING - h;
		}
		// The portrait is a square the height of the panel, inset one pixel inside its border; the
		// text box starts to its right.
		d.blit(currentMsg.messageImages[messageVariant], x + 1, y + 1, h - 2, h - 2);
		d.drawPanelBorder(x, y, h, h);
		x += h + d.BUTTON_SPACING;
		w -= h + d.BUTTON_SPACING;
		// The text key is the type name followed by the variant number, with the ship and weapon
		// names passed as arguments.
		String text = Lang._t(currentMsg.name + messageVariant, AGame.makeFileSafe(relatedShipName), relatedWeaponName);
		int panelH = (int) d.textSize(text, AGame.FOUNT, x, y, w - d.PANEL_INSET * 2).height + d.PANEL_INSET * 2;
		d.drawPanel(x, y, w, panelH);
		d.text(text, AGame.FOUNT, x + d.PANEL_INSET, y + d.PANEL_INSET, w - d.PANEL_INSET * 2);
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof ChallengeCombatIntent) {
			return;
		}
		if (us.combat == null) {
			return;
		}
		cooldown -= ms;
		if (cooldown > -INTERVAL) {
			// Until then events stay in the list, so events that arrive during the cooldown are
			// judged at the next check.
			return;
		}
		double zoom = us.zoom;
		ScreenMode sm = in.mode();
		// Only events inside the central 70% of the screen count, with the edges converted to
		// world coordinates.
		double top = us.screenToWorldY(sm.height * 0.15);
		double bottom = us.screenToWorldY(sm.height * 0.85);
		double left = us.screenToWorldX(sm.width * 0.15);
		double right = us.screenToWorldX(sm.width * 0.85);
		ArrayList<PortraitMessageType> pmts = Loadable.all(PortraitMessageType.class);
		// Show at most one message per tick; events without a matching message are skipped.
		events: for (ExceptionalCombatEvent e : us.combat.exceptionalCombatEvents) {
			if (e.side != us.mySide) { continue; }
			if (e.x < left || e.x > right || e.y < top || e.y > bottom) { continue; }
			// A type with an observing crew type needs a living crewman on one of the player's
			// ships to match, and if observerInSameShip is set, only on the event's own ship. Tile
			// positions become world coordinates at 16 units per tile.
			for (PortraitMessageType pmt : pmts) {
				if (!e.info.startsWith(pmt.eventInfoPrefix)) { continue; }
				if (zoom > pmt.maxZoom || zoom < pmt.minZoom) { continue; }
				if (used.contains(pmt)) { continue; }
				if (pmt.observingCrewType != null) {
					for (Airship s : us.mySide.ships) {
						if (pmt.observerInSameShip && e.withinShip != s) { continue; }
						for (Crewman obs : s.crew) {
							if (!obs.alive()) { continue; }
							double cx = s.getX() + s.gridXToWorldX(obs.currentTile.x, 1) * 16;
							double cy = s.getY() + obs.currentTile.y * 16;
							if (pmt.matches(e, obs, cx, cy, s)) {
								currentMsg = pmt;
								// The variant is picked at random when the type has several
								// messages; for example, 3 messages gives 0, 1 or 2.
								messageVariant = pmt.numberOfMessages > 1 ? AGame.ANIM_R.nextInt(pmt.numberOfMessages) : 0;
								used.add(pmt);
								cooldown = COOLDOWN;
								if (e.withinShip != null) {
									relatedShipName = e.withinShip.getName();
								}
								if (e.weapon != null) {
									relatedWeaponName = e.weapon.getName().toLowerCase(Lang.currentLocale);
								}
								obs.doShoutExplicitString(Lang._t(pmt.name + messageVariant));
								break events;
							}
						}
					}
				} else {
					if (pmt.matchesNoObserverNeeded(e)) {
						currentMsg = pmt;
						messageVariant = pmt.numberOfMessages > 1 ? AGame.ANIM_R.nextInt(pmt.numberOfMessages) : 0;
						used.add(pmt);
						cooldown = COOLDOWN;
						if (e.withinShip != null) {
							relatedShipName = e.withinShip.getName();
						}
						if (e.weapon != null) {
							relatedWeaponName = e.weapon.getName().toLowerCase(Lang.currentLocale);
						}
						break events;
					}
				}
			}
		}
		// Events are discarded after each check, whether or not any of them matched.
		us.combat.exceptionalCombatEvents.clear();
	}

	@Override public boolean chatEnabled(UniScreen us) { return false; }
	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	@Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}
