package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.Collections;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.renderer.SGL;

/**
 * Editor tool for placing and removing decals, where a null dt means removal mode. scaledDraw
 * shows either the remove icon or the decal preview with flip hints, and unscaledDraw shows the
 * place-underneath hint. click adds a decal (on layer 0 while SPACE is held, if allowed) or
 * removes one. rightClick lifts a decal into dt or falls back to navigation, and tick handles the
 * flip keys and one-time analytics flags.
 */
public strictfp class PlaceDecalTool extends PlaceTool {
	public DecalType dt;
	
	public String getLabel() { return Lang._t("Decals"); }
	
	public PlaceDecalTool(DecalType dt) {
		this.dt = dt;
	}
	
	/**
	 * Arms come from the edit intent when there is one, and otherwise from the game's best coat of
	 * arms.
	 */
	public CoatOfArms coa(UniScreen us) {
		return us.intent instanceof EditShipIntent
			? ((EditShipIntent) us.intent).getArms(us)
			: us.g.getBestCOA();
	}
	
	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		if (dt == null) {
			// Nearest-neighbour filtering keeps the scaled remove icon's pixels sharp.
			if (PlaceModuleTool.REMOVE.machineImgCache != null) {
				((Image) PlaceModuleTool.REMOVE.machineImgCache).setFilter(SGL.GL_NEAREST);
			}
			d.blit(PlaceModuleTool.REMOVE, x, y);
		} else {
			if (dt.flipped != null) {
				if (dt.verticalFlipped != null) {
					// The hint names only the flip keys for which this decal has a variant.
					d.state.cursorText = Lang._t("Press_x_to_flip_module_c_to_flip_vertically", Keys.get("module_flip", "X"), Keys.get("module_flip_vertical", "C"));
				} else {
					d.state.cursorText = Lang._t("Press_x_to_flip_module", Keys.get("module_flip", "X"));
				}
			} else if (dt.verticalFlipped != null) {
				d.state.cursorText = Lang._t("Press_c_to_flip_module_vertically", Keys.get("module_flip_vertical", "C"));
			}
			// Placeholder name and no flip when the intent is not a SingleShipIntent.
			String shipName = "NAME";
			boolean flipped = false;
			if (us.intent instanceof SingleShipIntent) {
				shipName = ((SingleShipIntent) us.intent).getShip(us).getName();
				flipped = ((SingleShipIntent) us.intent).getShip(us).flipped;
			}
			
			PaintType pt = us.panel(EditPalettePanel.class).moduleAndDecalPaintSel;
			
			// On a flipped ship the preview shifts by (w - imgW) * 16; e.g. w = 3 and imgW = 2
			// gives 16.
			int dx = flipped ? (dt.w - dt.imgW) * 16 : 0;
			// The preview is drawn in layers: base, charges, unlit charges, then non-shader parts;
			// with no palette selection the paint argument is null.
			dt.drawBase(d, x + dx, y, 0, flipped, coa(us), shipName, null, 1, Color.white, 1, null, null, pt == null ? null : pt.getPaintType(us.getBestOverallCOA()));
			dt.drawCharges(d, x + dx, y, 0, flipped, coa(us), shipName, null, 1, Color.white, 1, null, null);
			dt.drawUnlitCharges(d, x + dx, y, 0, flipped, coa(us));
			dt.drawNonShader(d, x + dx, y, 0, flipped, coa(us), shipName, null);
		}
	}
	
	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		if (dt != null && dt.canPlaceBelow()) {
			Pt sz = d.textSize(Lang._t("Hold_space_to_place_underneath"), AGame.FOUNT);
			d.text(Lang._t("Hold_space_to_place_underneath"), AGame.FOUNT, (int) (sm.width - sz.x - 5), sm.height - sz.y - 3);
		}
	}
	
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		// During combat, clicks on the command buttons strip are ignored.
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) {
			return false;
		}
		
		// Not in edit ship info panel?
		OverlayChooserPanel ocp = us.panel(OverlayChooserPanel.class);
		if (click.x < us.panel(EditInfoPanel.class).myWidth || (click.x >= ocp.left && click.y < ocp.bottom)) { return false; }
		if (AirshipGame.metaLobbyOverlay != null) {
			if (
				click.x >= sm.width - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2
					&& click.x <= sm.width - MyDraw.SIDE_CLEARANCE + 2
					&& click.y >= sm.height - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2
					&& click.y <= sm.height - MyDraw.SIDE_CLEARANCE + 2
			) {
				return false;
			}
		}
		Airship ship = ship(us);
		// The anchor uses the decal's width so a wide decal lines up under the cursor; removal
		// uses width 1.
		int[] sp = localShipPt(click, us, dt == null ? 1 : dt.w);
		if (dt == null) {
			// Returns false when no decal is there, with no sound or modified mark.
			if (ship.removeDecalAt(sp[0], sp[1]) != null) {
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
			return false;
		} else {
			int layer = 1;
			// Layer 1 by default; holding SPACE uses layer 0 only for decals that allow it.
			if (in.keyDown("SPACE") && dt.canPlaceBelow()) {
				layer = 0;
			}
			if (ship.canAddDecal(dt, sp[0], sp[1], layer, Collections.EMPTY_LIST)) {
				Decal d = ship.addDecal(dt, sp[0], sp[1], layer);
				// Only decals with coloration take the palette's current paint.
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
			return false;
		}
	}
	
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// Not in edit ship info panel?
		OverlayChooserPanel ocp = us.panel(OverlayChooserPanel.class);
		if (click.x < us.panel(EditInfoPanel.class).myWidth || (click.x >= ocp.left && click.y < ocp.bottom)) { return false; }
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, dt == null ? 1 : dt.w);
		// Right click picks a decal up into the tool, so the next click places that type. On an
		// empty spot dt becomes null and the tool switches to navigation.
		dt = ship.removeDecalAt(sp[0], sp[1]);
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
			us.tool = UniScreen.NAVIGATE;
		}
		return dt != null;
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof EditShipIntent) {
			EditShipIntent esi = (EditShipIntent) us.intent;
			if (!esi.hasSelectedDecal) {
				Analytics.report("hasSelectedDecal");
				esi.hasSelectedDecal = true;
			}
		}
		// Flip keys are ignored while text is being typed, and each flip toggles the matching
		// palette flag along with dt.
		if (
			in.keyPressed(Keys.get("module_flip", "X")) && dt != null && dt.flipped != null
				&& !us.textInputOccurring()
		) {
			dt = dt.flipped;
			us.panel(EditPalettePanel.class).showFlippedDecals =
				!us.panel(EditPalettePanel.class).showFlippedDecals;
		}
		if (
			in.keyPressed(Keys.get("module_flip_vertical", "C")) && dt != null && dt.verticalFlipped != null
				&& !us.textInputOccurring()
		) {
			dt = dt.verticalFlipped;
			us.panel(EditPalettePanel.class).showVerticallyFlippedDecals =
				!us.panel(EditPalettePanel.class).showVerticallyFlippedDecals;
		}
	}
}
