package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/** Air resistance of a ship in combat, by the direction the air comes from. */
public strictfp class Aerodynamics {
	public static final Clr FACE = new Clr(255, 255, 255, 200), SHAPED_FACE = new Clr(255, 255, 255, 100);

	/**
	 * Marks, in world units, the faces the air from dir meets (those Airship counts into its drag from that side): a
	 * streak outside each exposed face, faint for shaped tiles, which count half.
	 */
	public static void drag(MyDraw d, Airship ship, Aerodynamics.Dir dir) {
		int dx = dir == Dir.FROM_FRONT ? 1 : dir == Dir.FROM_BACK ? -1 : 0;
		int dy = dir == Dir.FROM_BOTTOM ? 1 : dir == Dir.FROM_TOP ? -1 : 0;
		for (Tile t : ship.tiles) {
			if (t.isMaskedEmpty() || ship.tileAt(t.x + dx, t.y + dy) != null) { continue; }
			Clr c = t.full() ? FACE : SHAPED_FACE;
			double x = ship.getX() + ship.gridXToWorldX(t.x, 1) * 16, y = ship.getY() + t.y * 16;
			// Design +x is the front, which is on the left in the world when the ship is flipped.
			int wdx = ship.flipped ? -dx : dx;
			if (wdx != 0) {
				double fx = wdx > 0 ? x + 16 : x - 8;
				for (int i = 0; i < 3; i++) {
					d.rect(c, fx + (wdx > 0 ? i * 3 : 5 - i * 3), y + 3 + i * 4, 3, 2);
				}
			} else {
				double fy = dy > 0 ? y + 16 : y - 8;
				for (int i = 0; i < 3; i++) {
					d.rect(c, x + 3 + i * 4, fy + (dy > 0 ? i * 3 : 5 - i * 3), 2, 3);
				}
			}
		}
	}

	/** The side of a ship the air comes from. */
	public strictfp enum Dir {
		FROM_BACK, FROM_BOTTOM, FROM_FRONT, FROM_TOP;
	}
}
