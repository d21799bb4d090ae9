/*
 * Lays out and draws rows of the lobby's empire slot list, where element -1 is the spectators row
 * and any other integer is an empire slot index. Ownership is found on every call by scanning
 * sls.channelPlayers for a matching claimedEmpireIndex, and getHeight must match what draw puts in
 * each row. Claim, yield and spectate buttons call back into sls and are hidden once sls.readySent
 * is set.
 */
package com.braveno.airships;

import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.UI_SPACING;

import org.json.JSONObject;

public class EmpireSlotsAdapter implements ScrollBar.ScrollElementAdapter<Integer> {
	private final StrategicLobbyScreen sls;
	public JSONObject armsJSON;
	public EmpireSlotsAdapter(StrategicLobbyScreen sls) {
		this.sls = sls;
	}
	
	public strictfp int getHeight(Integer t, MyDraw d, int availableWidth) {
		if (t == -1) {
			int nSpectators = 0;
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == -1) { nSpectators++; }
			}
			// Header line plus one line per spectator, at least button height; 3 spectators give 4
			// lines.
			return StrictMath.max(BUTTON_H, (1 + nSpectators) * AGame.FOUNT.lineHeight) + SCROLL_EL_SPACING;
		}
		// Slot rows fit the 64 px arms with PANEL_INSET on both sides, or two text lines for
		// player and empire name.
		return StrictMath.max(BUTTON_H, StrictMath.max(64 + PANEL_INSET * 2, AGame.FOUNT.lineHeight * 2)) + SCROLL_EL_SPACING;
	}
	public strictfp void draw(final Integer index, MyDraw d, int x, int y, int width) {
		if (index == -1) {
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
				// Enabled only when this player is not already spectating; spectating is done by
				// yielding the claimed empire.
				d.button(x + width - bw, y, bw, Lang._t("Spectate"), null, new Runnable() { public void run() {
					sls.yieldEmpire();
				}}, !isSpectating);
			}
			return;
		}
		StrategicPlayerInfo owner = null;
		boolean ownedByThisPlayer = false;
		for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
			if (pi.claimedEmpireIndex == index) {
				owner = pi;
				if (pi.id == sls.g.playerID()) { ownedByThisPlayer = true; }
				// The first matching player is taken as owner.
				break;
			}
		}
		if (owner != null && owner.armsJSON != null) {
			new CoatOfArms(owner.armsJSON).draw(d, x + PANEL_INSET, y + PANEL_INSET, 64);
		}
		// The frame is drawn even for an empty slot.
		d.drawPanelBorder(x, y, 64 + PANEL_INSET * 2, 64 + PANEL_INSET * 2);
		if (owner != null && ownedByThisPlayer) {
			// The player's own slot shows the live text of empireNameField instead of
			// owner.empireName.
			d.text(SELECTED_C + AGame.makeFileSafe(owner.name) + "\n" + sls.empireNameField.getText(), AGame.FOUNT, x + 64 + PANEL_INSET * 2 + UI_SPACING, y);
		} else if (owner != null) {
			d.text(
				AGame.makeFileSafe(owner.name) + (owner.empireName == null ? "" : ("\n" + AGame.makeFileSafe(owner.empireName))),
				AGame.FOUNT,
				x + 64 + PANEL_INSET * 2 + UI_SPACING,
				y);
		}
		
		if (!sls.readySent) {
			if (ownedByThisPlayer) {
				int bw = d.bw(Lang._t("Yield_Empire"));
				d.button(x + width - bw, y, bw, Lang._t("Yield_Empire"), null, new Runnable() { public void run() {
					sls.yieldEmpire();
				}});
			} else {
				int bw = d.bw(Lang._t("Claim_Empire"));
				// Claiming sends the screen's arms and typed name; the button is enabled only
				// while the slot has no owner.
				d.button(x + width - bw, y, bw, Lang._t("Claim_Empire"), null, new Runnable() { public void run() {
					sls.claimEmpire(index, sls.armsJSON, sls.empireNameField.getText());
				}}, owner == null);
			}
		}
	}
}
