/*
 * Overlays mod-loading state on the universal screen. In multiplayer setup it renders the mrpd
 * panel when present, a modal error whose button clears the flag and leaves setup, and a centred
 * panel listing each unavailable mod with a chunk progress bar. In mission editing it only renders
 * mrpd. Clearing both hook lists before a modal draws discards any hooks that earlier drawing
 * registered this frame.
 */
package com.braveno.airships;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class UniscreenModLoadUI implements UniScreen.InfoPanel {
	@Override
	public void draw(final MyDraw d, Pt cursor, final ScreenMode sm, final Hooks hs, final UniScreen us) {
		if (us.intent instanceof MultiplayerSetupIntent) {
			final MultiplayerSetupIntent mpsi = (MultiplayerSetupIntent) us.intent;
			if (mpsi.mrpd != null) {
				hs.list.clear();
				d.getHooks().list.clear();
				mpsi.mrpd.render(d, sm, hs, cursor);
			}
			if (mpsi.unableToLoadCorrectMods) {
				hs.list.clear();
				d.getHooks().list.clear();
				d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400,
					Lang._t("unable_to_load_mp_mods"), new Runnable() {
						public void run() {
							mpsi.unableToLoadCorrectMods = false;
							mpsi.leave(us, false);
						}
				});
			}
			if (
				!mpsi.isInitiating() &&
				!mpsi.allModsReceived() &&
				mpsi.modInfos != null
			) {
				// Progress panel for mods still being transferred
				int entryH = Math.max(FOUNT.lineHeight, MyDraw.PROGRESS_BAR_H) + BUTTON_SPACING;
				// Width fits the title with a floor of 200. It grows to twice the widest pending
				// mod id plus spacing, because the id takes the left half and the bar the right
				// half.
				int entryW = Math.max(200, (int) d.textSize(Lang._t("Crossloading_mods_"), FOUNT).x);
				int numEntries = 0;
				for (ModInfo mi : mpsi.modInfos) {
					if (mi.isAvailable) { continue; }
					numEntries++;
					entryW = Math.max(entryW, (int) d.textSize(mi.id, FOUNT).x * 2 + UI_SPACING * 2);
				}
				int w = entryW + WINDOW_INSET * 2;
				// Height is the title line and its gap, plus one entryH per pending mod, less the
				// last entry's trailing spacing, plus the insets.
				int h = FOUNT.lineHeight + UI_SPACING + entryH * numEntries - BUTTON_SPACING + WINDOW_INSET * 2;
				int x = sm.width / 2 - w / 2;
				int y = sm.height / 2 - h / 2;
				d.drawShadowedPanel(x, y, w, h);
				x += WINDOW_INSET;
				y += WINDOW_INSET;
				d.text(Lang._t("Crossloading_mods_"), FOUNT, x, y);
				y += FOUNT.lineHeight + UI_SPACING;
				for (ModInfo mi : mpsi.modInfos) {
					if (mi.isAvailable) { continue; }
					d.text(mi.id, FOUNT, x, y);
					// With numChunks at 0 no bar is drawn, which also avoids dividing by zero.
					// Otherwise 3 of 12 received chunks fill a quarter of the bar.
					if (mi.numChunks > 0) {
						d.progressBar(
							x + entryW / 2,
							y,
							entryW / 2,
							mi.chunks.size() * 1.0 / mi.numChunks
						);
					}
					y += entryH;
				}
			}
		}
		if (us.intent instanceof EditMissionIntent) {
			EditMissionIntent emi = (EditMissionIntent) us.intent;
			if (emi.mrpd != null) {
				hs.list.clear();
				d.getHooks().list.clear();
				emi.mrpd.render(d, sm, hs, cursor);
			}
		}
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {

	}

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}
