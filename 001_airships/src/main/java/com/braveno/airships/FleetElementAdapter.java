/*
 * Lays out and draws one airship per row of the strategic screen's scrolling fleet list. getHeight
 * and draw must derive the same ship-image height from the same width, or rows overlap or leave
 * gaps; both read the shared compressed-fleet flag. draw paints the ship name, then a row of
 * command icons shown only to the owning player, then, when not compressed, the ship image clipped
 * to its row. Click callbacks run later and act only through fields on the screen, its fleet
 * selection or commands sent through the world.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.ICON_BUTTON_SZ;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;

public class FleetElementAdapter implements ScrollBar.ScrollElementAdapter<Airship> {
    private final StrategicScreen ss;

    public FleetElementAdapter(StrategicScreen ss) {
        this.ss = ss;
    }
    
    @Override
    public strictfp int getHeight(Airship t, MyDraw d, int availableWidth) {
        // Compressed rows hold only the name line and the icon row, with no ship image.
        if (ss.w.showCompressedFleet) {
            return FOUNT.lineHeight + BUTTON_SPACING + ICON_BUTTON_SZ + SCROLL_EL_SPACING;
        }
        
        availableWidth -= UI_SPACING;
        // Tall or square ships get a square box. Wide ones scale by height over width: with 200
        // left after spacing, a ship 20 wide and 10 high gets 200*10/20 = 100, and a 10x20 ship
        // gets 200.
        final int shipH = (t.getHeight() >= t.getWidth()) ? availableWidth : availableWidth * t.getHeight() / t.getWidth();
        return shipH + UI_SPACING + BUTTON_SPACING + BUTTON_SPACING + FOUNT.lineHeight + ICON_BUTTON_SZ + UI_SPACING;
    }

    @Override
    public strictfp void draw(final Airship ship, MyDraw d, int x, int y, int width) {
        FleetOwner owner = ss.w.map.owner(ss.selectedFleet);
        // Nothing is drawn while the selected fleet has no owner on the map.
        if (owner == null) { return; }
        
        width -= UI_SPACING;
        // Uses the same reduction and ratio as getHeight, and zero when compressed, so the name
        // line starts at the row top.
        final int shipH = ss.w.showCompressedFleet ? 0 : ((ship.getHeight() >= ship.getWidth()) ? width : width * ship.getHeight() / ship.getWidth());

        if (!ss.w.showCompressedFleet) { d.tooltip(x, y, width, shipH, x - UI_SPACING - WINDOW_INSET, StrategicScreen.getShipTooltip(ship)); }
        // showOutside is false only while the cursor lies inside the image box.
        boolean showOutside = ss.currentCursor == null || !Rect2D.contains(x, y, width, shipH, ss.currentCursor.x, ss.currentCursor.y);
        // Ship sizes are multiplied by 16 to get drawing units. The scale fits the larger
        // dimension into the width with a 10% margin: width 160 and a 10x5 ship give min(1, 2) *
        // 0.9 = 0.9.
        double scale = StrictMath.min(width * 1.0 / ship.getWidth() / 16, width * 1.0 / ship.getHeight() / 16) * 0.9;
        // The Slick graphics object is needed to read and replace the clip rectangle below.
        final Graphics g = (Graphics) d.frame().nativeRenderer();
        
        // Keeps the row top, because y moves down past the text and buttons and the image is drawn
        // back here afterwards.
        int shipY = y;
        
        if (!ss.w.showCompressedFleet) { y += shipH + BUTTON_SPACING; }
        int tw = (int) d.textSize(ship.getName(), FOUNT).x;
        // Only the owning player's selected ships get the selected-colour prefix.
        d.text((ss.w.player == owner && ss.getFleetSelection().contains(ship) ? SELECTED_C : "") + ship.getName(), FOUNT, x, y);
        // Clicking the name adds the ship to the fleet selection or removes it. The image below
        // carries the same toggle.
        d.hook(x, y, tw, FOUNT.lineHeight, new Hook(Hook.Type.MOUSE_1_CLICKED) {
            @Override
            public void run(Input in, Pt p, Hook.Type type) {
                if (ss.getFleetSelection().contains(ship)) {
                    ss.getFleetSelection().remove(ship);
                } else {
                    ss.getFleetSelection().add(ship);
                }
            }
        });
        d.tooltip(x, y, tw, FOUNT.lineHeight, StrategicScreen.getShipTooltip(ship));

        y += FOUNT.lineHeight + BUTTON_SPACING;

        int bx = x;

        if (ss.w.player == owner) {

            // Refit, repair and scrap need the fleet in one of the player's cities that can build
            // this ship type. The city check comes first, so the cast only runs when the location
            // is a city.
            final boolean canRebuild = ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location) && ((City) ss.selectedFleet.location).canBuild(ship.type);
            // Repair is offered when the ship's module count differs from its original design.
            boolean canRepair = canRebuild && ship.getOriginalDesign() != null && ship.getOriginalDesign().modules.size() != ship.modules.size();

            // Anchoring is offered in any of the player's own cities, even one that cannot build
            // this type.
            if (ss.selectedFleet.location != null && ss.w.player.cities.contains(ss.selectedFleet.location)) {
                final boolean anchored = ss.selectedFleet.anchoredIDs.contains(ship.networkID);
                d.iconToggle(bx, y, ss.anchor, new Runnable() {
                    @Override
                    public void run() {
                            // The anchor state is read again at click time, so the command flips
                            // the current state rather than the one drawn.
                            ss.w.giveCommand(ss.w.shipMsg("anchorShip",ship).put("fleetID", ss.selectedFleet.id).put("anchor", !ss.selectedFleet.anchoredIDs.contains(ship.networkID)));
                    }
                }, anchored, true);
                d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t(anchored ? "Unanchor_tooltip" : "Anchor_tooltip"));
                // bx moves one button plus spacing only for icons actually drawn, so skipped icons
                // leave no gap.
                bx += BUTTON_H + BUTTON_SPACING;
            }

            d.iconButton(bx, y, ss.edit, new Runnable() {
                @Override
                public void run() {
                    // Opens a dialog allowing exactly one name. Confirming sends a rename command,
                    // and both confirm and cancel clear the screen's dialog field.
                    ss.shipNameDialog = new ShipNameDialog(ss.w, ship, ss.w.player, 0, new ShipNameDialog.ShipNameCallback() {
                        @Override
                        public void run(ArrayList<String> names) {
                            ss.w.giveCommand(ss.w.shipMsg("renameShip", ship).put("newName", names.get(0)));
                            ss.shipNameDialog = null;
                        }
                        @Override
                        public boolean canHaveMultiple() {
                            return false;
                        }
                        @Override
                        public boolean multipleAllowed(int n) {
                            return n == 1;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            ss.shipNameDialog = null;
                        }
                    });
                }
            }, true);
            d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t("Rename"));
            bx += BUTTON_H + BUTTON_SPACING;

            if (canRebuild) {
                d.iconButton(bx, y, ss.refit, new Runnable() {
                    @Override
                    public void run() {
                        ss.refitShip((City) ss.selectedFleet.location, ship);
                    }
                }, true);
                d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t("Refit"));
                bx += BUTTON_H + BUTTON_SPACING;

                if (canRepair) {
                    // The repair button is enabled only when the refit cost back to the original
                    // design is within the player's money.
                    d.iconButton(bx, y, ss.repair, new Runnable() {
                        @Override
                        public void run() {
                            ss.repairShip((City) ss.selectedFleet.location, ship);
                        }
                    }, ship.getOriginalDesign().getRefitCostFrom(ship) <= ss.w.player.money);
                    d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t("Repair_Sx", ship.getOriginalDesign().getRefitCostFrom(ship)));
                    bx += BUTTON_H + BUTTON_SPACING;
                }

                d.iconButton(bx, y, ss.scrap, new Runnable() {
                    @Override
                    public void run() {
                        // Only stores the ship on the screen; no command is sent from here.
                        ss.askForScrap = ship;
                    }
                }, true);
                // The scrap tooltip shows an eighth of the ship cost, integer-divided.
                d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t("Scrap_Sx", ship.getCost() / 8));
                bx += BUTTON_H + BUTTON_SPACING;
            } else {
                // Away from a city that can build the ship, discarding is the only removal choice.
                d.iconButton(bx, y, ss.scuttle, new Runnable() {
                    @Override
                    public void run() {
                        ss.askForScuttle = ship;
                    }
                }, true);
                d.tooltip(bx, y, BUTTON_H, BUTTON_H, _t("Discard"));
                bx += BUTTON_H + BUTTON_SPACING;
            }
        }

        y += BUTTON_H + BUTTON_SPACING;

        if (!ss.w.showCompressedFleet) {
            y = shipY;
            
            Rectangle clipR = g.getClip();
            // The current clip is copied because it is replaced below. The new clip is the image
            // box widened by a pixel on each side. It starts no higher than the old clip top and
            // is as tall as the image or the space left above the panel inset, whichever is
            // smaller, plus 10.
            Rectangle savedClip = new Rectangle(clipR.getX(), clipR.getY(), clipR.getWidth(), clipR.getHeight());
            g.setClip(x - 1, StrictMath.max((int) clipR.getY(), y) - 1,
                    width + 2, StrictMath.min((int) clipR.getY() + (int) clipR.getHeight() - y - PANEL_INSET, shipH) + 10);

            // Shifts to the row origin, lowered by a twentieth of the width, then scales so the
            // ship draws in unscaled units.
            d.shift(x, y + (width / 20));
            d.scale(scale, scale);

            if (ss.w.player == owner && ss.getFleetSelection().contains(ship)) {
                // Centres the ship horizontally in scaled units: width 160 at scale 0.9 with a
                // ship 10 wide gives 160/0.9/2 - 80 ≈ 8.9.
                double offX = (width / scale / 2) - ship.getWidth() * 16 / 2;
                double offY = 0;
                SelectionVisualLayer.drawGridBodyOutline(d, scale, ship, offX, offY, SelectionVisualLayer.SHIP_SELECT, SelectionVisualLayer.SHIP_SELECT2);
            }
            
            CoatOfArms arms = owner == null ? CoatOfArms.spectatorArms() : owner.getArms();
            ship.draw(d, (width / scale / 2) - ship.getWidth() * 16 / 2, 0, 0, showOutside, false, true, arms, true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
            // Transforms and clip are restored before the hook is added, so it uses plain screen
            // coordinates.
            d.resetTransforms();
            g.setClip(savedClip);
            d.hook(x, y, width, shipH, new Hook(Hook.Type.MOUSE_1_CLICKED) {
                @Override
                public void run(Input in, Pt p, Hook.Type type) {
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
