/*
 * Draws one airship of the selected fleet as a scroll-list row: a scaled picture of the ship (left
 * out in compressed fleet view), then its name and a row of icon buttons. getHeight reserves space
 * for these same parts, so changes to the layout in draw need matching changes there. Clicking the
 * name or the picture toggles the ship in the fleet selection. The buttons appear only when the
 * local player owns the fleet. They either send commands through ss.w.giveCommand or set fields on
 * ss (shipNameDialog, askForScrap, askForScuttle) for the strategic screen to act on.
 */
package com.braveno.airships;

import com.braveno.airships.ScrollBar.ScrollElementAdapter;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.ICON_BUTTON_SZ;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;
import static com.braveno.airships.SelectionVisualLayer.SHIP_SELECT;
import static com.braveno.airships.SelectionVisualLayer.SHIP_SELECT2;
import static com.braveno.catengine.Hook.Type.MOUSE_1_CLICKED;
import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;

public class FleetElementAdapter implements ScrollElementAdapter<Airship> {
	private final StrategicScreen ss;	
	public FleetElementAdapter(StrategicScreen ss) {
		this.ss = ss;
	}
	
	@Override public strictfp int getHeight(Airship t, MyDraw d, int availableWidth) {
		if (ss.w.showCompressedFleet) {
			return FOUNT.lineHeight + BUTTON_SPACING + ICON_BUTTON_SZ + SCROLL_EL_SPACING;
		}
		availableWidth -= UI_SPACING;
		// The picture is square for ships at least as tall as they are wide; otherwise it is
		// scaled by aspect ratio using integer division. For example, 200 pixels available for a
		// ship 10 wide and 5 tall gives 200*5/10 = 100.
		int shipH = (t.getHeight() >= t.getWidth() ? availableWidth : availableWidth * t.getHeight() / t.getWidth()) + UI_SPACING;
		return shipH + BUTTON_SPACING + BUTTON_SPACING + FOUNT.lineHeight + ICON_BUTTON_SZ + UI_SPACING;
	}
	
	@Override public strictfp void draw(final Airship ship, final MyDraw d, int x, int y, int width) {
		final FleetOwner owner = ss.w.map.owner(ss.selectedFleet);
		// Nothing is drawn when the selected fleet has no owner.
		if (owner == null) { return; }
		
		width -= UI_SPACING;
		int shipH = ss.w.showCompressedFleet ? 0 : (ship.getHeight() >= ship.getWidth() ? width : width * ship.getHeight() / ship.getWidth());
		if (!ss.w.showCompressedFleet) {
			d.tooltip(x, y, width, shipH, x - UI_SPACING - WINDOW_INSET, StrategicScreen.getShipTooltip(ship));
		}
		
		// The ship's outside is hidden while the cursor hovers over the picture; this flag is
		// passed to ship.draw below.
		boolean showOutside = ss.currentCursor == null || !Rect2D.contains(x, y, width, shipH, ss.currentCursor.x, ss.currentCursor.y);
		
		// Ships are drawn at 16 units per grid cell. The scale fits the larger dimension into the
		// width and then shrinks it to 90%. For example, a width of 200 and a 10x5 ship give
		// min(1.25, 2.5)*0.9 = 1.125.
		double scale = StrictMath.min(width * 1.0 / ship.getWidth() / 16.0, width * 1.0 / ship.getHeight() / 16.0) * 0.9;
		Graphics g = (Graphics) d.frame().nativeRenderer();
		int shipY = y;
		if (!ss.w.showCompressedFleet) {
			y += shipH + BUTTON_SPACING;
		}
		// Name, buttons
		int tw = (int) d.textSize(ship.getName(), FOUNT).x;
		// The name is highlighted only when the local player owns the fleet and the ship is
		// selected.
		d.text((ss.w.player == owner && ss.getFleetSelection().contains(ship) ? SELECTED_C : "") + ship.getName(), FOUNT, x, y);
		d.hook(x, y, tw, FOUNT.lineHeight, new Hook(MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) {
				if (FleetElementAdapter.this.ss.getFleetSelection().contains(ship)) {
					FleetElementAdapter.this.ss.getFleetSelection().remove(ship);
				} else {
					FleetElementAdapter.this.ss.getFleetSelection().add(ship);
				}
			}
		});
		d.tooltip(x, y, tw, FOUNT.lineHeight, StrategicScreen.getShipTooltip(ship));
		y += FOUNT.lineHeight + BUTTON_SPACING;
		int bx = x;
		if (ss.w.player == owner) {
			// Refitting needs a non-bonus ship in a fleet docked at one of the player's cities
			// that can build the ship's type. Repair additionally needs the original design, whose
			// module count must differ from the ship's current count.
			boolean canRebuild = !ship.isBonusConstruction && ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location) && ((City) ss.selectedFleet.location).canBuild(ship.type);
			boolean canRepair = !ship.isBonusConstruction && canRebuild && ship.getOriginalDesign() != null && ship.getOriginalDesign().modules.size() != ship.modules.size();
			if (ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location)) {
				// The anchor toggle appears only in the player's own city. The command sends the
				// opposite of the anchored state as read at click time, not at draw time.
				boolean anchored = ss.selectedFleet.anchoredIDs.contains(ship.networkID);
				d.iconToggle(bx, y, ss.anchor, new Runnable() {
					@Override public void run() {
						ss.w.giveCommand(ss.w.shipMsg("anchorShip", ship).put("fleetID", ss.selectedFleet.id).put("anchor", !ss.selectedFleet.anchoredIDs.contains(ship.networkID)));
					}
				}, anchored, true);
				d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t(anchored ? "Unanchor_tooltip" : "Anchor_tooltip"));
				bx += BUTTON_H + BUTTON_SPACING;
			}
			d.iconButton(bx, y, ss.edit, new Runnable() {
				@Override public void run() {
					// The rename dialog accepts exactly one name. Confirming sends renameShip with
					// that name, and both confirming and cancelling clear ss.shipNameDialog.
					ss.shipNameDialog = new ShipNameDialog(ss.w, ship, ss.w.player, 0, new ShipNameDialog.ShipNameCallback() {
						@Override public void run(ArrayList<String> names) {
							ss.w.giveCommand(ss.w.shipMsg("renameShip", ship).put("newName", names.get(0)));
							ss.shipNameDialog = null;
						}

						@Override public boolean canHaveMultiple() { return false; }
						@Override public boolean multipleAllowed(int n) { return n == 1; }
					}, new Runnable() {
						@Override public void run() {
							ss.shipNameDialog = null;
						}
					});
				}
			}, true);
			d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t("Rename"));
			bx += BUTTON_H + BUTTON_SPACING;
			if (canRebuild) {
				d.iconButton(bx, y, ss.refit, new Runnable() {
					@Override public void run() {
						ss.refitShip((City) ss.selectedFleet.location, ship);
					}
				}, true);
				d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t("Refit"));
				bx += BUTTON_H + BUTTON_SPACING;
				if (canRepair) {
					d.iconButton(bx, y, ss.repair, new Runnable() {
						@Override public void run() {
							ss.repairShip((City) ss.selectedFleet.location, ship);
						}
					}, ship.getOriginalDesign().getRefitCostFrom(ship) <= ss.w.player.getMoney());
					d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t("Repair_Sx", ship.getOriginalDesign().getRefitCostFrom(ship)));
					bx += BUTTON_H + BUTTON_SPACING;
				}
				// Scrapping only records the ship in ss.askForScrap; the tooltip quotes an eighth
				// of the ship's cost, so a cost of 800 shows 100.
				d.iconButton(bx, y, ss.scrap, new Runnable() {
					@Override public void run() {
						ss.askForScrap = ship;
					}
				}, true);
				d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t("Scrap_Sx", ship.getCost() / 8));
				bx += BUTTON_H + BUTTON_SPACING;
			} else {
				// Ships that cannot be refitted here get a Discard button instead, which records
				// the ship in ss.askForScuttle.
				d.iconButton(bx, y, ss.scuttle, new Runnable() {
					@Override public void run() {
						ss.askForScuttle = ship;
					}
				}, true);
				d.tooltip(bx, y, BUTTON_H, BUTTON_H, Lang._t("Discard"));
				bx += BUTTON_H + BUTTON_SPACING;
			}
		}
		y += BUTTON_H + BUTTON_SPACING;
		// The picture is drawn at the top of the row, above the name and buttons laid out earlier,
		// so y goes back to shipY.
		y = shipY;
		// Shape
		if (!ss.w.showCompressedFleet) {
			y = shipY;
			Rectangle clipR = g.getClip();
			// The clip is copied before it is narrowed and restored afterwards. The narrowed clip
			// keeps the picture inside the list: its height is limited by the existing clip's
			// bottom minus PANEL_INSET, or by shipH, plus a 10-pixel margin.
			Rectangle savedClip = new Rectangle(clipR.getX(), clipR.getY(), clipR.getWidth(), clipR.getHeight());
			g.setClip(x - 1, max((int) clipR.getY(), y) - 1, width + 2, min((int) clipR.getY() + (int) clipR.getHeight() - y - PANEL_INSET, shipH) + 10);
			// After the shift and scale, drawing happens in ship units. The x offset width/scale/2
			// - shipWidth*16/2 centres the ship horizontally, and the selection outline uses the
			// same offset.
			d.shift(x, y + width / 20);
			d.scale(scale, scale);
			if (ss.w.player == owner && ss.getFleetSelection().contains(ship)) {
				double offX = width / scale / 2 - ship.getWidth() * 16 / 2;
				double offY = 0;
				SelectionVisualLayer.drawGridBodyOutline(d, scale, ship, offX, offY, SHIP_SELECT, SHIP_SELECT2);
			}		  
			CoatOfArms arms = owner == null ? CoatOfArms.spectatorArms() : owner.getArms();
			ship.draw(d, width / scale / 2 - ship.getWidth() * 16 / 2, 0, 0, showOutside, false, true, arms, true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
			// Transforms are reset before the clip is restored, so later rows are drawn unscaled.
			d.resetTransforms();
			g.setClip(savedClip);
			// The hook covers the whole picture and toggles selection in the same way as clicking
			// the name.
			d.hook(x, y, width, shipH, new Hook("selectShip", MOUSE_1_CLICKED) {
				@Override public void run(Input in, Pt p, Hook.Type type) {
					if (FleetElementAdapter.this.ss.getFleetSelection().contains(ship)) {
						FleetElementAdapter.this.ss.getFleetSelection().remove(ship);
					} else {
						FleetElementAdapter.this.ss.getFleetSelection().add(ship);
					}
				}
			});
		}
	}
}
