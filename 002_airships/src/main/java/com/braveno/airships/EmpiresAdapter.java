/*
 * Draws the lobby's empire list when a saved game is loaded: a null element is the spectators row,
 * any other is an Empire of sls.loadedGame.map.empires. A player owns an empire when their
 * claimedEmpireIndex equals that empire's position in the list, found with indexOf for each player
 * on each draw. Claiming calls sls.claimLoadedEmpire with the Empire itself.
 */
package com.braveno.airships;

import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.UI_SPACING;

public class EmpiresAdapter implements ScrollBar.ScrollElementAdapter<Empire> {
	private final StrategicLobbyScreen sls;
	public EmpiresAdapter(StrategicLobbyScreen sls) {
		this.sls = sls;
	}
	
	public strictfp int getHeight(Empire t, MyDraw d, int availableWidth) {
		if (t == null) {
			int nSpectators = 0;
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == -1) { nSpectators++; }
			}
			return StrictMath.max(BUTTON_H, (1 + nSpectators) * AGame.FOUNT.lineHeight) + SCROLL_EL_SPACING;
		}
		// Fixed 2 px margin round the 64 px arms instead of PANEL_INSET, matching the border drawn
		// below.
		return StrictMath.max(BUTTON_H, StrictMath.max(64 + 4, AGame.FOUNT.lineHeight * 2)) + SCROLL_EL_SPACING;
	}
	public strictfp void draw(final Empire e, MyDraw d, int x, int y, int width) {
		if (e == null) {
			boolean isSpectating = false;
			int y2 = y;
			d.text(Lang._t("Spectators_"), AGame.FOUNT, x, y2);
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == -1) {
					y2 += AGame.FOUNT.lineHeight;
					if (pi.id == sls.g.playerID()) {
						isSpectating = true;
						d.text(SELECTED_C + AGame.makeFileSafe(pi.name), AGame.FOUNT, x, y2);
					} else {
						d.text(AGame.makeFileSafe(pi.name), AGame.FOUNT, x, y2);
					}
				}
			}
			if (!sls.readySent) {
				int bw = d.bw(Lang._t("Spectate"));
				d.button(x + width - bw, y, bw, Lang._t("Spectate"), null, new Runnable() { public void run() {
					sls.yieldEmpire();
				}}, !isSpectating);
			}
			return;
		}
		e.arms.draw(d, x + 2, y + 2, 64);
		d.drawPanelBorder(x, y, 64 + 4, 64 + 4);
		String ownerName = null;
		boolean ownedByThisPlayer = false;
		for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
			// indexOf compares with equals and scans the list, so the cost per row grows with
			// players times empires.
			if (pi.claimedEmpireIndex == sls.loadedGame.map.empires.indexOf(e)) {
				ownerName = pi.name;
				if (pi.id == sls.g.playerID()) { ownedByThisPlayer = true; }
				break;
			}
		}
		// The own empire is highlighted with SELECTED_C; the owner's name goes on a second line
		// only when someone holds it.
		d.text(
			(ownedByThisPlayer ? SELECTED_C : "") + e.name + (ownerName == null ? "" : ("\n" + ownerName)),
			AGame.FOUNT,
			x + 64 + 4 + UI_SPACING,
			y);
		if (!sls.readySent) {
			if (ownedByThisPlayer) {
				int bw = d.bw(Lang._t("Yield_Empire"));
				d.button(x + width - bw, y, bw, Lang._t("Yield_Empire"), null, new Runnable() { public void run() {
					sls.yieldEmpire();
				}});
			} else {
				int bw = d.bw(Lang._t("Claim_Empire"));
				// Disabled when another player holds this empire.
				d.button(x + width - bw, y, bw, Lang._t("Claim_Empire"), null, new Runnable() { public void run() {
					sls.claimLoadedEmpire(e);
				}}, ownerName == null);
			}
		}
	}
}
