/*
 * Ship editor overlay for one drag direction. It draws Aerodynamics.drag once over the ship and
 * reports the drag value along with the percentage of speed it costs. It keeps the ship from its
 * last update call for globalInfo, but draw uses the ship passed to it instead.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public class AerodynamicsOverlay implements EditorOverlayType {
	public final Aerodynamics.Dir dir;
	private Airship ship;
	
	public AerodynamicsOverlay(Aerodynamics.Dir dir) {
		this.dir = dir;
	}
	
	@Override
	public String name() { return Lang._t("Drag_" + dir.name()); }

	@Override
	public String explanation() { return Lang._t("drag_overlay_explanation"); }

	@Override
	public void update(Airship ship, boolean force, Tile hoverTile) {
		this.ship = ship;
	}

	@Override
	public Clr overlayColor(Tile t, Tile hoverTile) { return null; }

	@Override
	public String info(Tile t, Tile hoverTile) { return ""; }

	@Override
	public String globalInfo() {
		if (ship != null) {
			double propulsion = ship.getPropulsion();
			// A ship with no propulsion is treated as having 0.02, so the speeds are not zero and
			// the percentage does not divide by zero.
			if (propulsion == 0) { propulsion = 0.02; }
			double speedNoFriction = StrictMath.sqrt(propulsion / ship.getMass() / 0.0014);
			double dragValue = 1;
			switch (dir) {
				case FROM_FRONT: dragValue = ship.frontDrag; break;
				case FROM_BACK: dragValue = ship.backDrag; break;
				case FROM_BOTTOM: dragValue = ship.bottomDrag; break;
				case FROM_TOP: dragValue = ship.topDrag; break;
			}
			// When dragValue is 1, the denominator 0.001 + 0.0004 equals 0.0014, so the loss is
			// 0%. When dragValue is 2, it is 0.0018, so speed is sqrt(0.0014/0.0018) ≈ 0.882 of
			// the no-drag speed. That shows as drag 10 and an 11% loss.
			double speed = StrictMath.sqrt(propulsion / ship.getMass() / (0.001 + dragValue * 0.002 / 5));
			return Lang._t("Drag_info", (int) Math.ceil((dragValue - 1) * 10), (int) ((speedNoFriction - speed) * 100 / speedNoFriction));
		}
		return null;
	}

	@Override
	public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hoverTile) {
		if (ship == null || ship.tiles.isEmpty()) { return; }
		// Draws the whole-ship drag view only when called for the first tile, so it appears once
		// per pass instead of once per tile.
		if (t != ship.tiles.get(0)) {
			return;
		}
		Aerodynamics.drag(d, ship, dir);
	}

	@Override
	public boolean showTooltips() {
		return false;
	}
}
