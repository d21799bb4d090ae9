/*
 * Draws each mod as a fixed-height scroll row with its name and a right-aligned "Enabled" toggle.
 * The toggle adds or removes the mod in the `enabledMods` list given by the caller, changing that
 * list directly.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public class ModsAdapter implements ScrollBar.ScrollElementAdapter<Mod> {
	public final ArrayList<Mod> enabledMods;

	public ModsAdapter(ArrayList<Mod> enabledMods) {
		this.enabledMods = enabledMods;
	}
	@Override
	public strictfp int getHeight(Mod t, MyDraw d, int availableWidth) {
		return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public strictfp void draw(final Mod m, MyDraw d, int x, int y, int width) {
		d.text(m.getName(), AGame.FOUNT, x, y);
		d.toggle(x + width - d.tw(Lang._t("Enabled")), y, d.tw(Lang._t("Enabled")), Lang._t("Enabled"), null,
				new InputRunnable() {
			@Override public void run(Input in) {
				if (enabledMods.contains(m)) {
					enabledMods.remove(m);
				} else {
					enabledMods.add(m);
				}
			}
		}, enabledMods.contains(m), true);
	}
}
