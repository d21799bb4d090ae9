/*
 * Lets the player place, erase and pick up decals on the airship being edited. A null decal type
 * turns the tool into an eraser. Otherwise scaledDraw previews the decal at the cursor with key
 * hints, and click adds it with the palette's paint. rightClick lifts an existing decal into the
 * tool. Every mode combines the static placeBelow toggle with the space key to choose layer 0, the
 * one the "Place underneath" toggle selects, or layer 1. tick reacts to flip and variant keys by
 * changing EditPalettePanel flags and then rebuilding dt through updateType.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.Collections;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public strictfp class PlaceDecalTool extends PlaceTool {
	/**
	 * Null means eraser mode; rightClick and updateType replace this at run time.
	 */
	public DecalType dt;

	@Override
	public String getLabel() {
		return Lang._t("Decals");
	}

	public PlaceDecalTool(DecalType dt) { this.dt = dt; }

	/**
	 * The ship editor supplies its own coat of arms; any other intent falls back to the game's
	 * best one.
	 */
	public CoatOfArms coa(UniScreen us) {
		if (us.intent instanceof EditShipIntent) return ((EditShipIntent) us.intent).getArms(us);
		return us.g.getBestCOA();
	}

	@Override
	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		if (dt == null) {
			// 9728 is GL_NEAREST
			if (PlaceModuleTool.REMOVE.machineImgCache != null) ((Image) PlaceModuleTool.REMOVE.machineImgCache).setFilter(9728);
			d.blit(PlaceModuleTool.REMOVE, x, y);
		} else {
			// The hint text is chosen from which flip directions the type offers and whether
			// variant cycling is allowed. A type with no flips and no variants sets no cursor
			// text.
			if (hasVariant(us)) {
				if (dt.flipped != null) {
					if (dt.verticalFlipped != null) {
						d.state.cursorText = Lang._t(
								"Press_x_to_flip_module_c_to_flip_vertically_comma_for_variant",
								Keys.get("module_flip", "X"), Keys.get("module_flip_vertical", "C"), Keys.get("module_variant", "N"));
					} else {
						d.state.cursorText = Lang._t(
								"Press_x_to_flip_module_comma_for_variant",
								Keys.get("module_flip", "X"), Keys.get("module_variant", "N"));
					}
				} else if (dt.verticalFlipped != null) {
					d.state.cursorText = Lang._t(
							"Press_c_to_flip_module_vertically_comma_for_variant",
							Keys.get("module_flip_vertical", "C"), Keys.get("module_variant", "N"));
				} else {
					d.state.cursorText = Lang._t(
							"Press_comma_for_variant",
							Keys.get("module_variant", "N"));
				}
			} else {
				if (dt.flipped != null) {
					if (dt.verticalFlipped != null) {
						d.state.cursorText = Lang._t(
								"Press_x_to_flip_module_c_to_flip_vertically",
								Keys.get("module_flip", "X"), Keys.get("module_flip_vertical", "C"));
					} else {
						d.state.cursorText = Lang._t(
								"Press_x_to_flip_module",
								Keys.get("module_flip", "X"));
					}
				} else if (dt.verticalFlipped != null) {
					d.state.cursorText = Lang._t(
							"Press_c_to_flip_module_vertically",
							Keys.get("module_flip_vertical", "C"));
				}
			}
			String shipName = "NAME";
			boolean flipped = false;
			if (us.intent instanceof SingleShipIntent) {
				shipName = ((SingleShipIntent) us.intent).getShip(us).getName();
				flipped = ((SingleShipIntent) us.intent).getShip(us).flipped;
			}
			PaintType pt = us.panel(EditPalettePanel.class).moduleAndDecalPaintSel;
			// A flipped ship mirrors the decal, so only the base layer is shifted by the gap
			// between the decal's cell width and its image width. For example, w=3 and imgW=2
			// shift it by 16 pixels.
			int dx = flipped ? (dt.w - dt.imgW) * 16 : 0;
			// The preview is always lit with daytime ambient light, whatever the scene's time.
			org.newdawn.slick.Color ambient = TimeOfDay.ofName("DAY").ambient;
			dt.drawBase(d, x + dx, y, 0, flipped, coa(us), shipName, null, 1, ambient, 1, null, null, pt == null ? null : pt.getPaintType(us.getBestOverallCOA()));
			dt.drawArmsBase(d, x, y, 0, flipped, coa(us), shipName, null, 1, ambient, 1, null, null, pt == null ? null : pt.getPaintType(us.getBestOverallCOA()));
			dt.drawCharges(d, x, y, 0, flipped, coa(us), shipName, null, 1, ambient, 1, null, null);
			dt.drawUnlitCharges(d, x, y, 0, flipped, coa(us));
			dt.drawNonShader(d, x, y, 0, flipped, coa(us), shipName, null);
		}
	}

	/**
	 * Static, so the underneath choice is shared by every decal tool and survives switching decal
	 * types.
	 */
	public static boolean placeBelow = false;

	@Override
	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, final UniScreen us) {
		if (dt != null && dt.canPlaceBelow()) {
			Pt sz = d.textSize(Lang._t("Hold_space_to_place_underneath"), AGame.FOUNT);
			d.text(Lang._t("Hold_space_to_place_underneath"), AGame.FOUNT, (int) (sm.width - sz.x - 5), sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE - sz.y - MyDraw.BUTTON_SPACING);
		}
		int tw = d.tw(Lang._t("Place_underneath"));
		d.toggle(
			sm.width - tw - MyDraw.SIDE_CLEARANCE,
			sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE, tw,
			Lang._t("Place_underneath"), null, new InputRunnable() { @Override public void run(Input in) {
				placeBelow = !placeBelow;
		}}, placeBelow, true);
	}

	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// Clicks that land on UI elements are ignored and report nothing handled.
		if (absorbedClick(click, sm, us)) return false;
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, dt == null ? 1 : dt.w);
		if (dt == null) {
			// The xor binds tighter than the conditional, so holding space inverts the toggle.
			// With the toggle on and space held the result is false, which gives layer 1.
			int layer = placeBelow ^ in.keyDown("SPACE") ? 0 : 1;
			if (ship.removeDecalAt(sp[0], sp[1], layer) != null) {
				in.play("remove", 1, 1 * us.g.volume, 0, 0);
				modified(us, true);
				if (us.intent instanceof EditShipIntent) {
					EditShipIntent esi = (EditShipIntent) us.intent;
					if (!esi.hasRemovedDecal) {
						Analytics.report("hasRemovedDecal");
						esi.hasRemovedDecal = true;
					}
				}
				return true;
			}
		} else {
			// Here the xor result is also combined with canPlaceBelow. A decal that cannot go
			// underneath always targets layer 1, whatever the toggle or key.
			int layer = placeBelow ^ in.keyDown("SPACE") && dt.canPlaceBelow() ? 0 : 1;
			// An empty list is passed as the extra argument, so nothing beyond the ship's own
			// decals is taken into account.
			if (ship.canAddDecal(dt, sp[0], sp[1], layer, Collections.EMPTY_LIST)) {
				Decal d = ship.addDecal(dt, sp[0], sp[1], layer);
				// Paint is stored only for decal types that support coloration; others keep their
				// default.
				if (dt.hasColoration()) {
					d.paint = us.panel(EditPalettePanel.class).moduleAndDecalPaintSel;
				}
				in.play("place", 1, 1 * us.g.volume, 0, 0);
				modified(us, true);
				if (us.intent instanceof EditShipIntent) {
					EditShipIntent esi = (EditShipIntent) us.intent;
					if (!esi.hasPlacedDecal) {
						Analytics.report("hasPlacedDecal");
						esi.hasPlacedDecal = true;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) return false;
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, dt == null ? 1 : dt.w);
		int layer = placeBelow ^ in.keyDown("SPACE") ? 0 : 1;
		// Right-click picks up the decal under the cursor and makes its type the active tool, so
		// the decal can be moved. The sizing above used the old dt width.
		dt = ship.removeDecalAt(sp[0], sp[1], layer);
		if (dt != null) {
			in.play("paper_lift", 1, 1 * us.g.volume, 0, 0);
			modified(us, true);
			if (us.intent instanceof EditShipIntent) {
				EditShipIntent esi = (EditShipIntent) us.intent;
				if (!esi.hasRemovedDecal) {
					Analytics.report("hasRemovedDecal");
					esi.hasRemovedDecal = true;
				}
			}
		} else {
			// When nothing was under the cursor, right-click leaves decal mode entirely.
			us.tool = UniScreen.NAVIGATE;
		}
		return dt != null;
	}

	private boolean hasVariant(UniScreen us) {
		// Variant cycling is disabled inside challenge ship editing even for variant-group decals.
		return dt != null && dt.isVariantGroupMember() && !(us.intent instanceof ChallengeEditShipIntent);
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Each analytics flag is reported only once per edit intent, the first time the tool
		// ticks.
		if (us.intent instanceof EditShipIntent) {
			EditShipIntent esi = (EditShipIntent) us.intent;
			if (!esi.hasSelectedDecal) {
				Analytics.report("hasSelectedDecal");
				esi.hasSelectedDecal = true;
			}
		}
		// Key handling is skipped while a text field has focus, so typing a name does not flip
		// decals.
		if (in.keyPressed(Keys.get("module_flip", "X")) && dt != null && dt.flipped != null && !us.textInputOccurring()) {
			us.panel(EditPalettePanel.class).showFlippedDecals = !us.panel(EditPalettePanel.class).showFlippedDecals;
			updateType(us);
		}
		if (in.keyPressed(Keys.get("module_flip_vertical", "C")) && dt != null && dt.verticalFlipped != null && !us.textInputOccurring()) {
			us.panel(EditPalettePanel.class).showVerticallyFlippedDecals = !us.panel(EditPalettePanel.class).showVerticallyFlippedDecals;
			updateType(us);
		}
		if (in.keyPressed(Keys.get("module_variant", "N")) && dt != null && hasVariant(us) && !us.textInputOccurring()) {
			EditPalettePanel epp = us.panel(EditPalettePanel.class);
			DecalType head = dt.getVariantGroupHeadOrThis().getSymmetryGroupHead();
			// The index is kept per symmetry-group head, so every flipped form of a decal shares
			// one variant position.
			epp.incrementDecalIndex(head);
			updateType(us);
		}
	}

	private void updateType(UniScreen us) {
		EditPalettePanel p = us.panel(EditPalettePanel.class);
		// The type is normalised to its group head first, so the palette flags are applied to an
		// unflipped base and repeated toggles cannot stack flips. Variant is chosen first, then
		// the horizontal flip, then the vertical flip.
		dt = dt.getVariantGroupHeadOrThis().getSymmetryGroupHead();
		if (dt.isVariantGroupHead()) dt = (DecalType) dt.getVariants().get(p.getVariantIndex(dt, dt.getVariants()));
		if (p.showFlippedDecals && dt.flipped != null) dt = dt.flipped;
		if (p.showVerticallyFlippedDecals && dt.verticalFlipped != null) dt = dt.verticalFlipped;
	}
}
