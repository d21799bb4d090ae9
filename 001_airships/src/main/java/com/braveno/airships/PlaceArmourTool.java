/*
 * An editor tool that sets the armour type of ship tiles, or adds and removes windows when no
 * armour type is selected. Left click applies the selection, right click either picks up a tile's
 * armour type or removes a window, and holding the button paints by repeated clicks. The variant
 * key cycles the selection through its variant group, using the palette panel's stored index.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public strictfp class PlaceArmourTool extends PlaceTool {

	@Override
	public String getLabel() {
		return Lang._t("Armour");
	}
	
	public ArmourType at;
	
	public PlaceArmourTool(ArmourType at) {
		this.at = at;
	}

	@Override
	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		// A null armour type means window mode, so only the hint is shown and no preview is drawn.
		if (at == null) {
			d.state.cursorText = Lang._t("Click_to_toggle_windows");
			return;
		}
		if (hasVariant(us)) {
			d.state.cursorText = Lang._t("Press_comma_for_variant", Keys.get("module_variant", "N"));
		}
		// The preview is the first damaged appearance for the ship's current bonuses; it is
		// skipped when that list is empty.
		if (!at.damagedApps.get(ship(us).currentBonuses).isEmpty()) {
			at.damagedApps.get(ship(us).currentBonuses).get(0).draw(d, x, y, 0, false);
		}
	}
	@Override
	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {}

	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) { return false; }
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Tile t = ship.tileAt(sp[0], sp[1]);
		// Only tiles of internal modules without their own armour type take armour or windows; any
		// other tile leaves the click unconsumed.
		if (t != null && !t.module.type.isExternal() && t.module.type.getArmourType() == null) {
			if (at == null) {
				if (!t.armour.window) {
					t.armour.window = true;
					in.play("windowplace", 1.1, us.g.volume * 0.25, 0, 0);
					modified(us, false);
				}
				return true;
			}
			// Painting a tile with its current type changes nothing but still consumes the click,
			// so dragging over it gives no extra sound or weight update.
			if (t.armour.type != at) {
				t.armour.setType(at);
				ship.updateWeight();
				if (at.placeSound != null) {
					in.play(at.placeSound, at.placePitch, us.g.volume, 0, 0);
				}
				modified(us, false);
				if (us.intent instanceof EditShipIntent) {
					EditShipIntent esi = (EditShipIntent) us.intent;
					// The flag makes this report fire once per edit intent.
					if (!esi.hasPlacedArmour) { Analytics.report("hasPlacedArmour"); esi.hasPlacedArmour = true; }
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) { return false; }
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Tile t = ship.tileAt(sp[0], sp[1]);
		if (t != null && !t.module.type.isExternal() && t.module.type.getArmourType() == null) {
			// In armour mode this selects the tile's armour type; in window mode it removes a
			// window and still returns false.
			if (at != null) {
				at = t.armour.type;
				return true;
			} else {
				if (t.armour.window) {
					t.armour.window = false;
					in.play("windowplace", 0.9, us.g.volume * 0.25, 0, 0);
					modified(us, false);
				}
			}
		}

		return false;
	}

	@Override
	public boolean mouseDown(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// While button 1 is held, mouse-down repeats the click, which lets the user paint across
		// tiles.
		if (in.mouseDownButton() == 1) {
			return click(in, click, sm, us);
		}
		return super.mouseDown(in, click, sm, us);
	}
	
	private boolean hasVariant(UniScreen us) {
		return at != null && at.isVariantGroupMember() && !(us.intent instanceof ChallengeEditShipIntent);
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof EditShipIntent) {
			EditShipIntent esi = (EditShipIntent) us.intent;
			if (!esi.hasSelectedArmour) { Analytics.report("hasSelectedArmour"); esi.hasSelectedArmour = true; }
		}
		// The palette index for the group head is advanced first, then the selection is read back
		// from the head's variants at that index.
		if (in.keyPressed(Keys.get("module_variant", "N")) && at != null && hasVariant(us) && !us.textInputOccurring()) {
			EditPalettePanel epp = us.panel(EditPalettePanel.class);
			ArmourType head = at.getVariantGroupHeadOrThis();
			epp.incrementArmourIndex(head);
			ArrayList<ArmourType> variants = at.getVariantGroupHeadOrThis().getVariants();
			at = variants.get(epp.getVariantIndex(head, variants));
		}
	}
	
}
