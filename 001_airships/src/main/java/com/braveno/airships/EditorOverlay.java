/*
 * Draws a per-tile diagnostic layer over a ship while the ship editor is open. The constructor
 * builds one list of overlay kinds for airships and copies shorter prefixes of it for landships
 * and buildings. Each frame, draw finds the tile under the cursor, lets the selected overlay
 * refresh itself, then paints tile colours, two draw passes, a caption and, when zoomed in,
 * per-tile text. Text is written after resetting transforms so it can use screen coordinates, and
 * the zoom and scroll transform is put back at the end.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.util.ArrayList;
import java.util.EnumMap;

public strictfp class EditorOverlay implements UniScreen.ShipOverlay {
	public EditorOverlayType eot = null;
	public boolean active = false;
	/**
	 * Starts true so the first update call gets forced=true; draw clears it right after that call.
	 */
	public boolean needForced = true;
	public EnumMap<ShipType, ArrayList<EditorOverlayType>> overlays =
			new EnumMap<ShipType, ArrayList<EditorOverlayType>>(ShipType.class);
	
	public EditorOverlay() {
		ArrayList<EditorOverlayType> ships = new ArrayList<EditorOverlayType>();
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
		// The selected overlay starts as the PathingOverlay, the first entry.
		eot = ships.get(0);
		if (AGame.isDebug()) {
			ships.add(new ShootQualityOverlay());
		}
		overlays.put(ShipType.AIRSHIP, ships);
		// The copies are prefixes of the airship list, and the debug-only overlay is appended
		// before they are taken, so debug mode changes which trailing entries landships (last 2
		// dropped) and buildings (last 4 dropped) lose.
		ArrayList<EditorOverlayType> landships = new ArrayList<EditorOverlayType>(ships.subList(0, ships.size() - 2));
		overlays.put(ShipType.LANDSHIP, landships);
		ArrayList<EditorOverlayType> buildings = new ArrayList<EditorOverlayType>(ships.subList(0, ships.size() - 4));
		overlays.put(ShipType.BUILDING, buildings);
	}

	@Override
	public void draw(MyDraw d, Airship ship, final UniScreen us) {
		if (!active || !(us.intent instanceof EditShipIntent) || eot == null) { return; }
		
		// World offset from the ship origin divided by the 16-pixel tile size and floored, so
		// points left of or above the origin give negative indices (offset -3 gives -1, not 0).
		int hcx = (int) Math.floor((us.screenToWorldX(d.cursor().x) - ship.getX()) / 16.0);
		int hcy = (int) Math.floor((us.screenToWorldY(d.cursor().y) - ship.getY()) / 16.0);
		// The column goes through the same gridXToWorldX call used for tile positions below, so
		// the hovered tile matches the drawn one.
		Tile hoverTile = ship.tileAt(ship.gridXToWorldX(hcx, 1), hcy);
		
		eot.update(ship, needForced, hoverTile);
		needForced = false;
		// Pass 0 for every tile finishes before any pass 1 starts in the next loop, so pass 1
		// always lands on top of all first-pass drawing.
		for (Tile t : ship.tiles) {
			final int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
			final int ty = ship.getIntY() + t.y * 16;
			
			Clr c = eot.overlayColor(t, hoverTile);
			if (c != null) {
				d.rect(c, tx, ty, 16.0, 16.0);
			}
			
			eot.draw(d, t, ship, tx, ty, us.zoom, 0, hoverTile);
		}
		for (Tile t : ship.tiles) {
			final int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
			final int ty = ship.getIntY() + t.y * 16;
			eot.draw(d, t, ship, tx, ty, us.zoom, 1, hoverTile);
		}
		d.resetTransforms();
		String gi = eot.globalInfo();
		if (gi != null) {
			d.text(gi, AGame.FOUNT, (int) us.worldToScreenX(ship.getX()),
					(int) us.worldToScreenY(ship.getY() - 16.0) - AGame.FOUNT.lineHeight);
		}
		// Per-tile text is only drawn at zoom 1.2 or more; it is centred in the scaled tile, e.g.
		// zoom 2 and text width 20 gives an x offset of (32 - 20) / 2 = 6.
		if (us.zoom >= 1.2) {
			for (Tile t : ship.tiles) {
				final int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
				final int ty = ship.getIntY() + t.y * 16;
				String tt = eot.info(t, hoverTile);
				if (tt != null) {
					d.text(tt, AGame.FOUNT,
							(int) (us.worldToScreenX(tx) + (16.0 * us.zoom - d.textSize(tt, AGame.FOUNT).x) / 2.0),
							(int) (us.worldToScreenY(ty) + (16.0 * us.zoom - AGame.FOUNT.height) / 2.0) + 1);
				}
			}
		}
		// Restores the zoom and scroll transform removed by resetTransforms above.
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
	}

	@Override
	public boolean drawIfOffScreen() { return false; }
}
