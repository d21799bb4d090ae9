/*
 * Draws a per-tile diagnostic layer over a ship in the editor, with data, colours and text
 * supplied by the single selected EditorOverlayType in eot. The constructor builds the choosable
 * overlays per ship type and selects the first. Each draw finds the hovered tile, lets eot update,
 * fills tile colours and runs eot's two draw passes, then switches to screen space for text before
 * restoring zoom and scroll.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.util.ArrayList;
import java.util.EnumMap;

public strictfp class EditorOverlay implements UniScreen.ShipOverlay {
	public EditorOverlayType eot = null;
	public boolean active = false;
	public boolean needForced = true;
	public EnumMap<ShipType, ArrayList<EditorOverlayType>> overlays = new EnumMap(ShipType.class);
	
	public EditorOverlay() {
		ArrayList<EditorOverlayType> ships = new ArrayList();
		ships.add(new PathingOverlay());
		ships.add(new HPOverlay());
		ships.add(new WaterDistOverlay());
		ships.add(new RepairDistOverlay());
		ships.add(new AmmoDistOverlay());
		ships.add(new CoalDistOverlay());
		ships.add(new ExplosionDamageOverlay());
		for (Aerodynamics.Dir d : Aerodynamics.Dir.values()) {
			ships.add(new AerodynamicsOverlay(d));
		}
		eot = ships.get(0);
		if (AGame.isDebug()) {
			ships.add(new ShootQualityOverlay());
		}
		
		overlays.put(ShipType.AIRSHIP, ships);
		
		// Landship and building lists are copies trimmed from the tail, so which overlays they
		// lose depends on whether the debug-only overlay was appended.
		ArrayList<EditorOverlayType> landships = new ArrayList(ships.subList(0, ships.size() - 2));
		overlays.put(ShipType.LANDSHIP, landships);
		
		ArrayList<EditorOverlayType> buildings = new ArrayList(ships.subList(0, ships.size() - 4));
		overlays.put(ShipType.BUILDING, buildings);
	}

	public void draw(MyDraw d, Airship ship, UniScreen us) {
		if (!active || !(us.intent instanceof EditShipIntent) || eot == null) { return; }
		
		// Cursor to ship-relative tile uses floor rather than a cast, so a point 3 px left of the
		// origin gives column -1, not 0.
		int hoverX = ship.gridXToWorldX((int) Math.floor((us.screenToWorldX(d.cursor().x) - ship.getX()) / 16), 1);
		int hoverY = (int) Math.floor((us.screenToWorldY(d.cursor().y) - ship.getY()) / 16);
		Tile hoverTile = ship.tileAt(hoverX, hoverY);
		
		eot.update(ship, needForced, hoverTile);
		// Only the first update after needForced is set receives forced=true.
		needForced = false;
		
		for (Tile t : ship.tiles) {
			int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
			int ty = ship.getIntY() + (t.y) * 16;
			
			Clr c = eot.overlayColor(t, hoverTile);
			if (c != null) {
				d.rect(c, tx, ty, 16, 16);
			}
			
			eot.draw(d, t, ship, tx, ty, us.zoom, 0, hoverTile);
		}
		// Pass 1 runs after every tile's pass 0, so it draws above all of them.
		for (Tile t : ship.tiles) {
			final int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
			final int ty = ship.getIntY() + (t.y) * 16;
			
			eot.draw(d, t, ship, tx, ty, us.zoom, 1, hoverTile);
		}
		
		d.resetTransforms();
		
		String gi = eot.globalInfo();
		if (gi != null) {
			d.text(gi, AGame.FOUNT, (int) us.worldToScreenX(ship.getX()), (int) us.worldToScreenY(ship.getY() - 16) - AGame.FOUNT.lineHeight);
		}
		
		if (us.zoom >= 1.2) {
			for (Tile t : ship.tiles) {
				final int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
				final int ty = ship.getIntY() + (t.y) * 16;

				String tt = eot.info(t, hoverTile);
				if (tt != null) {
					// Centred in the 16*zoom cell: at zoom 2 a 10 px wide label starts (32 - 10) /
					// 2 = 11 px in.
					d.text(tt, AGame.FOUNT,
						(int) (us.worldToScreenX(tx) + ((16 * us.zoom) - d.textSize(tt, AGame.FOUNT).x) / 2),
						(int) (us.worldToScreenY(ty) + ((16 * us.zoom) - AGame.FOUNT.height) / 2) + 1);
				}
			}
		}
		
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
	}
	public boolean drawIfOffScreen() { return false; }
}
