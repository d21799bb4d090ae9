/*
 * Draws an overlay above a ship while it is boarded or captured. The overlay shows a label, an
 * icon over each fighting crewman and boarder, and a bar splitting total HP between the two
 * groups. The two branches are the same except for the label and for which group gets the friendly
 * colour, chosen by whether the ship is on the viewer's side.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class BoardingStatusChrome implements UniScreen.ShipChrome {
	public static Clr BOARDING_FRIENDLY = Clr.fromHex("6e9511");
	public static Clr BOARDING_ENEMY = Clr.fromHex("bb421d");
	public static Clr BOARDING_FRIENDLY_OUTLINE = Clr.fromHex("e7e0a9");
	public static Clr BOARDING_ENEMY_OUTLINE = Clr.fromHex("e7e0a9");
	public static Img
		BOARDER_ICON = new Img("ui", 416, 432, 16, 16, false),
		BOARDER_ICON_OUTLINE = new Img("ui", 368, 432, 16, 16, false),
		DEFENDER_ICON = new Img("ui", 384, 432, 16, 16, false),
		DEFENDER_ICON_OUTLINE = new Img("ui", 400, 432, 16, 16, false);
	
	/**
	 * Gives the screen x of a crewman's icon. It interpolates from the current tile toward the
	 * target tile by msSinceMoved / moveDelay * speed, and mirrors the direction on flipped ships.
	 * The final -8 centres the 16-pixel icon.
	 */
	private static double cx(Crewman c, Airship ship, int x, UniScreen us) {
		double tx = ship.gridXToWorldX(c.currentTile.x, 1) * 16 + 8;
		Tile target = c.movingTowards;
		if (target != null) {
			if (ship.flipped) {
				tx -= (target.x - c.currentTile.x) * 1.0 * c.msSinceMoved / c.currentTile.getMoveDelay() * c.speed(target) * 16.0;
			} else {
				tx += (target.x - c.currentTile.x) * 1.0 * c.msSinceMoved / c.currentTile.getMoveDelay() * c.speed(target) * 16.0;
			}
		}
		return x + tx * us.zoom - 8;
	}
	/**
	 * Works the same way as cx, but there is no mirroring on the vertical axis.
	 */
	private static double cy(Crewman c, Airship ship, int y, UniScreen us) {
		double ty = c.currentTile.y * 16;
		Tile target = c.movingTowards;
		if (target != null) {
			ty += (target.y - c.currentTile.y) * 1.0 * c.msSinceMoved / c.currentTile.getMoveDelay() * c.speed(target) * 16.0;
		}
		return y + ty * us.zoom;
	}
	public void draw(MyDraw d, Pt cursor, Airship ship, Combat.Side side, int x, int y, int w, int h, ScreenMode sm, UniScreen us) {
		if (us.hideUI) { return; }
		if (side == us.mySide) {
			if (ship.isBeingBoarded()) {
				d.heavilyBorderedText(Lang._t("BOARDED"), AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE, x + w / 2 - (int) d.textSize(Lang._t("BOARDED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
				// Icons and the bar are drawn only when the bar's strip under the ship is on
				// screen.
				if (Rect2D.intersects(x, y + h, w, MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H, 0, 0, sm.width, sm.height)) {
					int myTroops = 0;
					for (int ci = 0; ci < ship.crew.size(); ci++) {
						Crewman c = ship.crew.get(ci);
						// Defenders are active crew whose type can board or guard. Their HP, not
						// their count, feeds the bar.
						if (!c.type.canBoard && !c.type.doesGuard || !c.active()) { continue; }
						myTroops += c.hp;
						d.blit(DEFENDER_ICON_OUTLINE, BOARDING_FRIENDLY_OUTLINE, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
						d.blit(DEFENDER_ICON, BOARDING_FRIENDLY, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
					}
					int enemyTroops = 0;
					for (int bi = 0; bi < ship.boarders.size(); bi++) {
						Crewman b = ship.boarders.get(bi);
						if (!b.active()) { continue; }
						enemyTroops += b.hp;
						d.blit(BOARDER_ICON_OUTLINE, BOARDING_ENEMY_OUTLINE, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
						d.blit(BOARDER_ICON, BOARDING_ENEMY, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
					}
					int totalTroops = myTroops + enemyTroops;
					
					// Draw HP bar.
					int bh = MyDraw.BUTTON_H;
					d.drawPanel(x, y + h + MyDraw.BUTTON_SPACING, w, bh);
					// These lines change the x, y and w parameters themselves, so the CAPTURED
					// label below is placed from the inset position.
					w -= MyDraw.PANEL_INSET * 2;
					bh -= MyDraw.PANEL_INSET * 2;
					x += MyDraw.PANEL_INSET;
					y += MyDraw.PANEL_INSET;
					// Integer division can leave a pixel unfilled, and the check below gives it to
					// the friendly part. For example, w = 100 with HP 1 to 2 gives 33 + 66 = 99,
					// so myW becomes 34.
					int myW = w * myTroops / totalTroops;
					int enW = w * enemyTroops / totalTroops;
					if (myW + enW < w) {
						myW++;
					}
					d.rect(BOARDING_ENEMY, x, y + h + MyDraw.BUTTON_SPACING, enW, bh);
					d.rect(BOARDING_FRIENDLY, x + enW, y + h + MyDraw.BUTTON_SPACING, myW, bh);
				}
				// Moving y up by one line of big font keeps a CAPTURED label from overlapping the
				// boarding label.
				y -= AGame.BIG_FOUNT.height + MyDraw.BUTTON_SPACING;
			}
			if (ship.captured) {
				d.heavilyBorderedText(Lang._t("CAPTURED"), AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_FRIENDLY, Clr.WHITE, x + w / 2 - (int) d.textSize(Lang._t("CAPTURED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
			}
		} else {
			if (ship.isBeingBoarded()) {
				d.heavilyBorderedText(Lang._t("BOARDING"), AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE, x + w / 2 - (int) d.textSize(Lang._t("BOARDING"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
				if (Rect2D.intersects(x, y + h, w, MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H, 0, 0, sm.width, sm.height)) {
					int enemyTroops = 0;
					for (int ci = 0; ci < ship.crew.size(); ci++) {
						Crewman c = ship.crew.get(ci);
						if (!c.type.canBoard && !c.type.doesGuard || !c.active()) { continue; }
						enemyTroops += c.hp;
						d.blit(DEFENDER_ICON_OUTLINE, BOARDING_ENEMY_OUTLINE, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
						d.blit(DEFENDER_ICON, BOARDING_ENEMY, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
					}
					int myTroops = 0;
					for (int bi = 0; bi < ship.boarders.size(); bi++) {
						Crewman b = ship.boarders.get(bi);
						if (!b.active()) { continue; }
						myTroops += b.hp;
						d.blit(BOARDER_ICON_OUTLINE, BOARDING_FRIENDLY_OUTLINE, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
						d.blit(BOARDER_ICON, BOARDING_FRIENDLY, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
					}
					int totalTroops = myTroops + enemyTroops;
					
					// Draw HP bar.
					int bh = MyDraw.BUTTON_H;
					d.drawPanel(x, y + h + MyDraw.BUTTON_SPACING, w, bh);
					w -= MyDraw.PANEL_INSET * 2;
					bh -= MyDraw.PANEL_INSET * 2;
					x += MyDraw.PANEL_INSET;
					y += MyDraw.PANEL_INSET;
					int myW = w * myTroops / totalTroops;
					int enW = w * enemyTroops / totalTroops;
					if (myW + enW < w) {
						myW++;
					}
					// On an enemy ship the friendly boarders' share is drawn on the left, the
					// reverse of the branch above.
					d.rect(BOARDING_FRIENDLY, x, y + h + MyDraw.BUTTON_SPACING, myW, bh);
					d.rect(BOARDING_ENEMY, x + myW, y + h + MyDraw.BUTTON_SPACING, enW, bh);
				}
				y -= AGame.BIG_FOUNT.height + MyDraw.BUTTON_SPACING;
			}
			if (ship.captured) {
				d.heavilyBorderedText(Lang._t("CAPTURED"), AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE, x + w / 2 - (int) d.textSize(Lang._t("CAPTURED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
			}
		}
	}
	
	/**
	 * Keeps no per-frame state and takes no text input.
	 */
	public void tick(Input in, int ms, UniScreen us) {}
	public boolean textInputOccurring(UniScreen us) { return false; }
}
