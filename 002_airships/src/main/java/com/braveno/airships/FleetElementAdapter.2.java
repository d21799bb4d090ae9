/*
 * Lays out and draws one ship entry in the strategic screen's fleet list. getHeight must match the
 * space draw uses. In compressed mode an entry is a name line plus a row of icon buttons;
 * otherwise a ship preview, scaled to the column width, sits above them. Clicking the name or the
 * preview toggles the ship in the fleet selection. Only the player's own fleets get the anchor,
 * rename, refit, repair and scrap or discard buttons. Anchoring and renaming are sent as commands
 * through giveCommand.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;

public class FleetElementAdapter implements ScrollBar.ScrollElementAdapter<Airship> {
	/**
	 * Supplies the world, the selected fleet, the icons, the cursor and the selection set that
	 * every entry reads.
	 */
	private final StrategicScreen ss;

	public FleetElementAdapter(StrategicScreen ss) {
		this.ss = ss;
	}
	
	public strictfp int getHeight(Airship t, MyDraw d, int availableWidth) {
		// A compressed entry has a fixed height: one text line, spacing, the icon row and element
		// spacing.
		if (ss.w.showCompressedFleet) {
			return AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING + 
					MyDraw.ICON_BUTTON_SZ +
					MyDraw.SCROLL_EL_SPACING;
		} else {
			// UI_SPACING is removed here just as draw removes it from its width, so this preview
			// height equals draw's shipH.
			availableWidth -= MyDraw.UI_SPACING;
			// Tall or square ships get a square preview as wide as the column; wider ships keep
			// their aspect ratio. For example, width 200 for a 20x10 ship gives 200*10/20=100,
			// using integer division.
			int shipH = (t.getHeight() >= t.getWidth() ? 
							availableWidth : availableWidth * t.getHeight() / t.getWidth())
					+ MyDraw.UI_SPACING;
			// The height is the preview, spacing above and below the name, the name line, the icon
			// row and a trailing gap.
			return shipH + MyDraw.BUTTON_SPACING + MyDraw.BUTTON_SPACING + AGame.FOUNT.lineHeight + MyDraw.ICON_BUTTON_SZ + MyDraw.UI_SPACING;
		}
	}

	public strictfp void draw(final Airship ship, MyDraw d, int x, int y, int width) {
		// Nothing is drawn when the selected fleet has no owner.
		FleetOwner owner = ss.w.map.owner(ss.selectedFleet);
		if (owner == null) { return; }
		width -= MyDraw.UI_SPACING;
		
		// Uses the same preview height as getHeight, or 0 in compressed mode, where no preview is
		// drawn.
		int shipH = ss.w.showCompressedFleet ? 0 :
			ship.getHeight() >= ship.getWidth() ? width : width * ship.getHeight() / ship.getWidth();
		
		if (!ss.w.showCompressedFleet) {
			d.tooltip(x, y, width, shipH, x - MyDraw.UI_SPACING - MyDraw.WINDOW_INSET, StrategicScreen.getShipTooltip(ship));
		}
		
		// showOutside is false only while the cursor is over the preview area, and it is passed on
		// to ship.draw.
		boolean showOutside = ss.currentCursor == null || !Rect2D.contains(x, y, width, shipH, ss.currentCursor.x, ss.currentCursor.y);
		
		// Each ship width or height unit counts as 16 drawing units, and the larger dimension is
		// fitted into the width with a 10% margin. For example, width 200 and a 20x10 ship give
		// min(0.625, 1.25)*0.9=0.5625.
		double scale = 
				StrictMath.min(width * 1.0 / ship.getWidth() / 16, 
				width * 1.0 / ship.getHeight() / 16) * 0.9;
		
		// The native Slick Graphics is needed to read and set the clip below.
		Graphics g = (Graphics) d.frame().nativeRenderer();
		
		// shipY remembers the entry's top so the preview can be drawn there after the name and
		// buttons below it are laid out.
		int shipY = y;
		
		if (!ss.w.showCompressedFleet) {
			y += shipH + MyDraw.BUTTON_SPACING;
		}
		// The name's width bounds the click hook and the tooltip, so only the text itself
		// responds.
		int tw = (int) d.textSize(ship.getName(), AGame.FOUNT).x;
		// The name is highlighted only when the player owns the fleet and the ship is selected.
		d.text((ss.w.player == owner && ss.getFleetSelection().contains(ship) ? MyDraw.SELECTED_C : "") + ship.getName(), AGame.FOUNT, x, y);
		// Clicking the name toggles the ship's membership in the fleet selection, even when the
		// fleet is not the player's.
		d.hook(x, y, tw, AGame.FOUNT.lineHeight, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			public void run(Input in, Pt p, Hook.Type type) {
				if (ss.getFleetSelection().contains(ship)) {
					ss.getFleetSelection().remove(ship);
				} else {
					ss.getFleetSelection().add(ship);
				}					
			}
		});
		d.tooltip(x, y, tw, AGame.FOUNT.lineHeight, StrategicScreen.getShipTooltip(ship));
		y += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;		
		int bx = x;
		if (ss.w.player == owner) {
			// Refit needs a non-bonus ship in one of the player's cities that can build its type.
			// The cities check comes before the City cast, and short-circuiting keeps the cast
			// from running otherwise.
			boolean canRebuild = !ship.isBonusConstruction && ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location) && ((City) ss.selectedFleet.location).canBuild(ship.type);
			// Repair also needs an original design whose module count differs from the ship's
			// current count.
			boolean canRepair = !ship.isBonusConstruction && canRebuild && ship.getOriginalDesign() != null && ship.getOriginalDesign().modules.size() != ship.modules.size();

			// Anchoring is offered only while the fleet sits in one of the player's cities.
			if (ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location)) {
				// anchored drives this frame's icon and tooltip. The click rereads anchoredIDs so
				// that it sends the opposite of the state at click time.
				final boolean anchored = ss.selectedFleet.anchoredIDs.contains(ship.networkID);
				d.iconToggle(bx, y, ss.anchor, new Runnable() {
					public void run() {
						ss.w.giveCommand(ss.w.shipMsg("anchorShip", ship).put("fleetID", ss.selectedFleet.id).put("anchor", !ss.selectedFleet.anchoredIDs.contains(ship.networkID)));
					}					
				}, anchored, true);
				d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t(anchored ? "Unanchor_tooltip" : "Anchor_tooltip"));
				// After each button, bx moves on by one button width plus spacing, so the row
				// packs from left to right.
				bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			d.iconButton(bx, y, ss.edit, new Runnable() {
				public void run() {
					// The rename dialog accepts exactly one name. Confirming sends a renameShip
					// command with that name, and both callbacks close the dialog.
					ss.shipNameDialog = new ShipNameDialog(ss.w, ship, ss.w.player, 0, new ShipNameDialog.ShipNameCallback() {
						@Override public void run(ArrayList<String> names) {
							ss.w.giveCommand(ss.w.shipMsg("renameShip", ship).put("newName", names.get(0)));
							ss.shipNameDialog = null;
						}
						@Override public boolean canHaveMultiple() { return false; }
						@Override public boolean multipleAllowed(int n) { return n == 1; }
					}, new Runnable() {
						@Override public void run() { ss.shipNameDialog = null; }
					});
				}
			}, true);
			d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Rename"));
			bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			if (canRebuild) {
				d.iconButton(bx, y, ss.refit, new Runnable() {
					public void run() { ss.refitShip((City) ss.selectedFleet.location, ship); }					
				}, true);
				d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Refit"));
				bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				if (canRepair) {
					d.iconButton(bx, y, ss.repair, new Runnable() {
						public void run() { ss.repairShip((City) ss.selectedFleet.location, ship); }					
					}, ship.getOriginalDesign().getRefitCostFrom(ship) <= ss.w.player.getMoney());
					d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Repair_Sx", ship.getOriginalDesign().getRefitCostFrom(ship)));
					bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				}
				d.iconButton(bx, y, ss.scrap, new Runnable() {
					public void run() { ss.askForScrap = ship; }					
				}, true);
				// The tooltip text gets an eighth of the ship's cost; for example, 400 gives 50.
				d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Scrap_Sx", ship.getCost() / 8));
				bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			} else {			
				// A ship that cannot be refitted here gets a discard button instead of refit,
				// repair and scrap.
				d.iconButton(bx, y, ss.scuttle, new Runnable() {
					public void run() { ss.askForScuttle = ship; }					
				}, true);
				d.tooltip(bx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Discard"));
				bx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		// Rewinds to the entry's top so the preview is drawn above the name and buttons.
		y = shipY;
		
		if (!ss.w.showCompressedFleet) {
			y = shipY;
			// The clip is copied so it can be restored after the preview is drawn.
			Rectangle clipR = g.getClip();
			Rectangle savedClip = new Rectangle(clipR.getX(), clipR.getY(), clipR.getWidth(), clipR.getHeight());
			// Clips to the preview column. The clip starts no higher than the visible list top and
			// ends above the panel inset, so a partly scrolled entry does not spill over the
			// surrounding UI. It adds one pixel of padding at each side and 10 below.
			g.setClip(x - 1, StrictMath.max((int) clipR.getY(), y) - 1, width + 2, StrictMath.min(((int) clipR.getY()) + (int) clipR.getHeight() - y - MyDraw.PANEL_INSET, shipH) + 10);
			// Moves the origin to the entry plus a top gap of one twentieth of the width;
			// everything after this is scaled.
			d.shift(x, y + width / 20);
			d.scale(scale, scale);
			if (ss.w.player == owner && ss.getFleetSelection().contains(ship)) {
				// offX centres the ship in scaled units: half the unscaled column width minus half
				// the ship's drawn width. ship.draw uses the same offset.
				double offX = width / scale / 2 - ship.getWidth() * 16 / 2, offY = 0;
				SelectionVisualLayer.drawGridBodyOutline(d, scale, ship, offX, offY, SelectionVisualLayer.SHIP_SELECT, SelectionVisualLayer.SHIP_SELECT2);
			}
			CoatOfArms arms = owner == null ? CoatOfArms.spectatorArms() : owner.getArms();
			// The preview always uses day lighting and a white tint, whatever the actual time of
			// day.
			ship.draw(d, width / scale / 2 - ship.getWidth() * 16 / 2, 0, 0, showOutside, false, true, arms, true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
			// Transforms and the clip are reset so that later entries draw unshifted and
			// unclipped.
			d.resetTransforms();
			g.setClip(savedClip);
			// Clicking the preview toggles selection in the same way as clicking the name.
			d.hook(x, y, width, shipH, new Hook("selectShip", Hook.Type.MOUSE_1_CLICKED) {
				@Override public void run(Input in, Pt p, Hook.Type type) {				
					if (ss.getFleetSelection().contains(ship)) {
						ss.getFleetSelection().remove(ship);
					} else {
						ss.getFleetSelection().add(ship);
					}
				}
			});
		}
	}
}
