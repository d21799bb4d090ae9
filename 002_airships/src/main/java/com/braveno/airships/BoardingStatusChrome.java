/*
 * Draws the boarding overlay for one ship: a "BOARDED", "BOARDING" or "CAPTURED" banner above it,
 * an icon over each fighting crewman and boarder, and a bar below that splits its width by the
 * summed hit points of the two sides. draw picks the colours by comparing the ship's side with the
 * viewer's side, so the viewer's own troops always get the friendly colours. cx and cy turn a
 * crewman's tile position, plus progress toward the tile it is moving to, into screen coordinates
 * for its icon. tick does nothing, and the chrome never claims text input.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class BoardingStatusChrome implements UniScreen.ShipChrome {
	/**
	 * Fill colours for each side; the two outline colours are the same value, so only the fill
	 * tells the sides apart.
	 */
	public static Clr BOARDING_FRIENDLY = Clr.fromHex("6e9511");
	public static Clr BOARDING_ENEMY = Clr.fromHex("bb421d");
	public static Clr BOARDING_FRIENDLY_OUTLINE = Clr.fromHex("e7e0a9");
	public static Clr BOARDING_ENEMY_OUTLINE = Clr.fromHex("e7e0a9");
	/**
	 * 16x16 regions of the "ui" sheet; each icon is drawn as its outline variant first, then the
	 * fill variant on top.
	 */
	public static Img BOARDER_ICON = new Img("ui", 416, 432, 16, 16, false);
	public static Img BOARDER_ICON_OUTLINE = new Img("ui", 368, 432, 16, 16, false);
	public static Img DEFENDER_ICON = new Img("ui", 384, 432, 16, 16, false);
	public static Img DEFENDER_ICON_OUTLINE = new Img("ui", 400, 432, 16, 16, false);
	
	/**
	 * Screen x of a crewman's icon: tile x through gridXToWorldX, times 16, plus 8 to reach the
	 * tile centre, then a partial step toward movingTowards. Step 3 to 4 with msSinceMoved 150,
	 * moveDelay 300 and speed 1 adds 1 * 150 / 300 * 1 * 16 = 8 world pixels. The result is scaled
	 * by zoom, offset by x, and moved back 8 so the 16-pixel icon centres.
	 */
	private static double cx(Crewman c, Airship s, int x, UniScreen us) {
		double tx = s.gridXToWorldX(c.currentTile.x, 1) * 16 + 8;
		Tile target = c.movingTowards;
		if (target != null) {
			// On a flipped ship the movement offset is subtracted instead of added, mirroring the
			// step direction.
			if (s.flipped) {
				tx -= ((1.0 * (target.x - c.currentTile.x)) * c.msSinceMoved / (c.currentTile.getMoveDelay()) * c.speed(target)) * 16.0;
			} else {
				tx += ((1.0 * (target.x - c.currentTile.x)) * c.msSinceMoved / (c.currentTile.getMoveDelay()) * c.speed(target)) * 16.0;
			}
		}
		return x + tx * us.zoom - 8;
	}
	
	/**
	 * Same interpolation as cx but vertical, with no flip handling and no centring; callers
	 * subtract 16 so the icon sits above the tile's top edge.
	 */
	private static double cy(Crewman c, Airship s, int y, UniScreen us) {
		double ty = c.currentTile.y * 16;
		Tile target = c.movingTowards;
		if (target != null) {			
			ty += ((1.0 * (target.y - c.currentTile.y)) * c.msSinceMoved / (c.currentTile.getMoveDelay()) * c.speed(target)) * 16.0;
		}
		return y + ty * us.zoom;
	}
	
	@Override
	public void draw(MyDraw d, Pt cursor, Airship ship, Combat.Side side, int x, int y, int w, int h, ScreenMode sm, UniScreen us) {
		// With the UI hidden nothing is drawn at all, not even the banners.
		if (us.hideUI) {
			return;
		}
		
		// This branch is the viewer's own ship being boarded, so its crew are friendly and the
		// boarders are enemies; the else branch swaps the roles and colours.
		if (side == us.mySide) {
			if (ship.isBeingBoarded()) {
				// Centred over the ship by subtracting half the outlined text width from the
				// ship's horizontal middle, 20 pixels above its top.
				d.heavilyBorderedText(
					Lang._t("BOARDED"),
					AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE,
					x + w / 2 - (int) d.textSize(Lang._t("BOARDED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
				// Icons and the bar are drawn only when the strip below the ship, one spacing plus
				// one button tall, overlaps the screen.
				if (Rect2D.intersects(x, y + h, w, MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H, 0, 0, sm.width, sm.height)) {
					int myTroops = 0;
					for (int ci = 0; ci < ship.crew.size(); ci++) {
						Crewman c = ship.crew.get(ci);
						// Only active crew whose type can board or guard count as defenders; their
						// hit points, not their number, set the bar share.
						if ((c.type.canBoard || c.type.doesGuard) && c.active()) {
							myTroops += c.hp;
							d.blit(DEFENDER_ICON_OUTLINE, BOARDING_FRIENDLY_OUTLINE, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
							d.blit(DEFENDER_ICON, BOARDING_FRIENDLY, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
						}
					}
					
					int enemyTroops = 0;
					for (int bi = 0; bi < ship.boarders.size(); bi++) {
						Crewman b = ship.boarders.get(bi);
						if (b.active()) {
							enemyTroops += b.hp;
							d.blit(BOARDER_ICON_OUTLINE, BOARDING_ENEMY_OUTLINE, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
							d.blit(BOARDER_ICON, BOARDING_ENEMY, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
						}
					}
					
					int totalTroops = myTroops + enemyTroops;
					int bh = MyDraw.BUTTON_H;
					d.drawPanel(x, y + h + MyDraw.BUTTON_SPACING, w, bh);
					// x, y and w are changed in place to fit the bar inside the panel border, so
					// the CAPTURED banner below is positioned with these insets applied.
					w -= MyDraw.PANEL_INSET * 2;
					bh -= MyDraw.PANEL_INSET * 2;
					x += MyDraw.PANEL_INSET;
					y += MyDraw.PANEL_INSET;
					// Integer shares of the inner width. With w 100, 30 friendly hp and 20 enemy
					// hp: 60 and 40. With 1 and 2 hp: 33 and 66, summing to 99, so the friendly
					// share grows to 34. Two floored shares of a whole always sum to w or w - 1,
					// so one increment fills the gap.
					int myW = (w * myTroops) / totalTroops;
					int enW = (w * enemyTroops) / totalTroops;
					if (myW + enW < w) {
						myW++;
					}
					// Enemy segment on the left, friendly segment right after it.
					d.rect(BOARDING_ENEMY, x, y + h + MyDraw.BUTTON_SPACING, enW, bh);
					d.rect(BOARDING_FRIENDLY, x + enW, y + h + MyDraw.BUTTON_SPACING, myW, bh);
				}
				// Moves y up by one banner height plus spacing so a CAPTURED banner stacks above
				// BOARDED instead of overlapping it.
				y -= AGame.BIG_FOUNT.height + MyDraw.BUTTON_SPACING;
			}
			if (ship.captured) {
				d.heavilyBorderedText(
					Lang._t("CAPTURED"),
					AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_FRIENDLY, Clr.WHITE,
					x + w / 2 - (int) d.textSize(Lang._t("CAPTURED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
			}
		} else {
			if (ship.isBeingBoarded()) {
				d.heavilyBorderedText(
					Lang._t("BOARDING"),
					AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE,
					x + w / 2 - (int) d.textSize(Lang._t("BOARDING"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
				
				if (Rect2D.intersects(x, y + h, w, MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H, 0, 0, sm.width, sm.height)) {
					int enemyTroops = 0;
					for (int ci = 0; ci < ship.crew.size(); ci++) {
						Crewman c = ship.crew.get(ci);
						if ((c.type.canBoard || c.type.doesGuard) && c.active()) {
							enemyTroops += c.hp;
							d.blit(DEFENDER_ICON_OUTLINE, BOARDING_ENEMY_OUTLINE, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
							d.blit(DEFENDER_ICON, BOARDING_ENEMY, cx(c, ship, x, us), cy(c, ship, y, us) - 16);
						}
					}
					
					int myTroops = 0;
					for (int bi = 0; bi < ship.boarders.size(); bi++) {
						Crewman b = ship.boarders.get(bi);
						if (b.active()) {
							myTroops += b.hp;
							d.blit(BOARDER_ICON_OUTLINE, BOARDING_FRIENDLY_OUTLINE, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
							d.blit(BOARDER_ICON, BOARDING_FRIENDLY, cx(b, ship, x, us), cy(b, ship, y, us) - 16);
						}
					}
					
					int totalTroops = myTroops + enemyTroops;
					int bh = MyDraw.BUTTON_H;
					d.drawPanel(x, y + h + MyDraw.BUTTON_SPACING, w, bh);
					w -= MyDraw.PANEL_INSET * 2;
					bh -= MyDraw.PANEL_INSET * 2;
					x += MyDraw.PANEL_INSET;
					y += MyDraw.PANEL_INSET;
					int myW = (w * myTroops) / totalTroops;
					int enW = (w * enemyTroops) / totalTroops;
					if (myW + enW < w) {
						myW++;
					}
					// In this branch the friendly boarders' segment comes first on the left.
					d.rect(BOARDING_FRIENDLY, x, y + h + MyDraw.BUTTON_SPACING, myW, bh);
					d.rect(BOARDING_ENEMY, x + myW, y + h + MyDraw.BUTTON_SPACING, enW, bh);
				}
				y -= AGame.BIG_FOUNT.height + MyDraw.BUTTON_SPACING;
			}
			if (ship.captured) {
				d.heavilyBorderedText(
					Lang._t("CAPTURED"),
					AGame.BIG_FOUNT, AGame.BIG_FOUNT_OUTLINE, BOARDING_ENEMY, Clr.WHITE,
					x + w / 2 - (int) d.textSize(Lang._t("CAPTURED"), AGame.BIG_FOUNT_OUTLINE).x / 2, y - 20, 1000);
			}
		}
	}

	/**
	 * No per-frame state to advance.
	 */
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		
	}

	@Override public boolean textInputOccurring(UniScreen us) { return false; }
}
