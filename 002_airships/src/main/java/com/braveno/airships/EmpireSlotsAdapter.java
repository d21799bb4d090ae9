/*
 * Lays out and draws the rows of the lobby's empire list for a scroll bar. Each element is an
 * empire index, and the value -1 marks a spectators row instead. Both getHeight and draw scan
 * sls.channelPlayers and match each player's claimedEmpireIndex against the row, so the spectators
 * row grows with the number of unclaimed players. Row buttons call back into the lobby screen to
 * claim or yield an empire, and all of them disappear once sls.readySent is set.
 */
package com.braveno.airships;

import com.braveno.airships.ScrollBar.ScrollElementAdapter;
import org.json.JSONObject;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.AGame.makeFileSafe;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static java.lang.StrictMath.max;

public class EmpireSlotsAdapter implements ScrollElementAdapter<Integer> {
	private final StrategicLobbyScreen sls;
	public JSONObject armsJSON;
	public EmpireSlotsAdapter(StrategicLobbyScreen sls) {
		this.sls = sls;
	}
	
	@Override public strictfp int getHeight(Integer t, final MyDraw d, int availableWidth) {
		// The spectators row needs one header line plus one line per spectator, but is never
		// shorter than a button. For example, three spectators give four text lines.
		if (t == -1) {
			int nSpectators = 0;
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == -1) {
					nSpectators++;
				}
			}
			return max(BUTTON_H, (1 + nSpectators) * FOUNT.lineHeight) + SCROLL_EL_SPACING;
		} else {
			// Empire rows have a fixed height: whichever is tallest of the 64-pixel coat of arms
			// with its panel inset on both sides, two text lines (player and empire name), or a
			// button.
			return max(BUTTON_H, max(64 + PANEL_INSET * 2, FOUNT.lineHeight * 2)) + SCROLL_EL_SPACING;
		}
	}
	
	@Override public strictfp void draw(final Integer index, final MyDraw d, int x, int y, int width) {
		if (index == -1) {
			boolean isSpectating = false;
			int y2 = y;
			d.text(Lang._t("Spectators_"), FOUNT, x, y2);
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == -1) {
					y2 += FOUNT.lineHeight;
					// The local player's own name gets the SELECTED_C prefix. Seeing it here also
					// sets isSpectating, which feeds the Spectate button's final argument.
					if (pi.id == sls.g.playerID()) {
						isSpectating = true;
						d.text(SELECTED_C + makeFileSafe(pi.name), FOUNT, x, y2);
					} else {
						d.text(makeFileSafe(pi.name), FOUNT, x, y2);
					}
				}
			}
			if (!sls.readySent) {
				final int bw = d.bw(Lang._t("Spectate"));
				d.button(x + width - bw, y, bw, Lang._t("Spectate"), null, new Runnable() {
						@Override public void run() {
							sls.yieldEmpire();
						}
					}, !isSpectating);
			}
		} else {
			StrategicPlayerInfo owner = null;
			boolean ownedByThisPlayer = false;
			// The first player whose claimed index matches owns the row. The break means any
			// further players with the same index are ignored.
			for (StrategicPlayerInfo pi : sls.channelPlayers.values()) {
				if (pi.claimedEmpireIndex == index) {
					owner = pi;
					if (pi.id == sls.g.playerID()) {
						ownedByThisPlayer = true;
					}
					break;
				}
			}
			if (owner != null && owner.armsJSON != null) {
				new CoatOfArms(owner.armsJSON).draw(d, x + PANEL_INSET, y + PANEL_INSET, 64);
			}
			d.drawPanelBorder(x, y, 64 + PANEL_INSET * 2, 64 + PANEL_INSET * 2);
			if (owner != null && ownedByThisPlayer) {
				// For the local player's own empire, the current text of empireNameField is shown
				// instead of the stored empireName, so the row reflects what is being typed.
				d.text(SELECTED_C + makeFileSafe(owner.name) + "\n" + sls.empireNameField.getText(), FOUNT, x + 64 + PANEL_INSET * 2 + UI_SPACING, y);
			} else if (owner != null) {
				// For other owners, the second line is added only when an empire name is set.
				d.text(
					makeFileSafe(owner.name) +
					(owner.empireName == null ? "" : ("\n" + makeFileSafe(owner.empireName))),
					FOUNT, x + 64 + PANEL_INSET * 2 + UI_SPACING, y);
			}
			
			if (!sls.readySent) {
				if (ownedByThisPlayer) {
					final int bw = d.bw(Lang._t("Yield_Empire"));
					d.button(x + width - bw, y, bw, Lang._t("Yield_Empire"), null, new Runnable() {
						@Override public void run() {
							sls.yieldEmpire();
						}
					});
				} else {
					final int bw = d.bw(Lang._t("Claim_Empire"));
					// Claiming sends the screen's own arms JSON and the typed empire name. The
					// button gets owner == null as its last argument, which is false for empires
					// already taken.
					d.button(x + width - bw, y, bw, Lang._t("Claim_Empire"), null, new Runnable() {
						@Override public void run() {
							sls.claimEmpire(index, sls.armsJSON, sls.empireNameField.getText());
						}
					}, owner == null);
				}
			}
		}
	}
}
