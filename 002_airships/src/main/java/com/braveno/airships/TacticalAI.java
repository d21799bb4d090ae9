package com.braveno.airships;

import java.util.*;

/**
 * The computer player of one ship. Now and then (more often the better its quality) it rates the places across the
 * field where the ship could stand (grid: 20 px apart, rows of heights, facing either way): how many of its weapons
 * could hit an enemy from there, less how many enemy weapons could hit it there (facing either way, as the enemy can
 * turn) and how far it is to go. It then
 * orders the ship there; it sends boarders over when an enemy ship is in reach, and a smart AI also picks the enemy to
 * fire at and what the crew should see to first. It acts only through commands (Combat.giveCommand), so that a
 * recording replays what it did. It may surrender its side when the enemy is overwhelmingly stronger.
 */
public strictfp class TacticalAI {
	public static final int COLS = 320, ROWS = 10, ROW_H = 40;
	/** How far inside its weapons' reach the AI wants the enemy (in pixels), so that it need not stand exactly in place. */
	public static final int RANGE_INSET = 64;
	/** Debugging: the AI orders no moves. */
	public static boolean fixed;
	/** Debugging: land formations are left out of the rating of places. */
	public static boolean lfs;

	public int baseSurrenderFactor = 8;
	public boolean doesSurrender = true;
	public double[][][] grid;
	public AIQuality quality = AIQuality.NORMAL;
	public boolean[][] ramZones;

	private final Airship ship;
	private final Combat combat;
	private final Combat.Side mySide, enemySide;
	private final Random rnd;
	private int msToThink;

	public TacticalAI(Airship ship, Combat combat, Combat.Side mySide, Combat.Side enemySide) {
		this.ship = ship;
		this.combat = combat;
		this.mySide = mySide;
		this.enemySide = enemySide;
		rnd = new Random(combat.getShipID(ship) * 7919L);
		grid = new double[rows()][COLS][2];
		ramZones = new boolean[rows()][COLS];
		msToThink = rnd.nextInt(1000);
	}

	private int rows() {
		return ship.type.onGround ? 1 : ROWS;
	}

	/** Rates the places once, so that the first decision needs no waiting. */
	public void init() {
		calculate();
	}

	/** The top of the ship's centre for grid cell gx, gy: rows down from its ceiling, or on the ground. */
	public double getWorldYFromGridY(int gx, int gy, boolean flipped) {
		if (ship.type.onGround) {
			double x = -3200 + gx * 20 - ship.getBBWidth() / 2;
			LandFormation ground = combat.landFormations.isEmpty() ? null : combat.landFormations.get(0);
			double y = ground == null ? 512 - ship.getBBHeight() : ground.getVerticalPosition(ship, (int) x, flipped, true) - ship.groundOffset();
			return y + ship.getBBHeight() / 2;
		}
		return 512 - StrictMath.max(0, ship.serviceCeiling()) + ship.getBBHeight() / 2 + gy * ROW_H;
	}

	/** Rates every place of the grid (-1 where the ship cannot be) and marks where it would ram an enemy. */
	public void calculate() {
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < COLS; gx++) {
				for (int fl = 0; fl < 2; fl++) {
					grid[gy][gx][fl] = rate(gx, gy, fl == 1);
				}
				double x = -3200 + gx * 20 - ship.getBBWidth() / 2, y = getWorldYFromGridY(gx, gy, false) - ship.getBBHeight() / 2;
				ramZones[gy][gx] = false;
				for (Airship e : enemySide.ships) {
					ramZones[gy][gx] |= Rect2D.intersects(x, y, ship.getBBWidth(), ship.getBBHeight(), e.getX(), e.getY(), e.getBBWidth(), e.getBBHeight());
				}
			}
		}
	}

	private double rate(int gx, int gy, boolean flipped) {
		double w = ship.getBBWidth(), h = ship.getBBHeight();
		double x = -3200 + gx * 20 - w / 2, y = getWorldYFromGridY(gx, gy, flipped) - h / 2;
		if (x < -3150 || x + w > 3150) { return -1; }
		if (!lfs) {
			for (LandFormation lf : combat.landFormations) {
				if (!ship.type.onGround && lf.isImmobile()) {
					for (double px = x; px <= x + w; px += 16) {
						if (y + h + 16 > lf.yBoundaryAt(StrictMath.min(px, x + w))) { return -1; }
					}
				}
				if (Rect2D.intersects(x, y, w, h, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight()) && overlapsLand(lf, x, y, w, h)) { return -1; }
			}
		}
		for (Airship o : mySide.ships) {
			if (o != ship && Rect2D.intersects(x - 8, y - 8, w + 16, h + 16, o.getX(), o.getY(), o.getBBWidth(), o.getBBHeight())) { return -1; }
		}
		double attack = 0, worth = 0, danger = 0, enemyWorth = 0, nearest = 6400;
		for (Module m : ship.modules) {
			if (m.hp <= 0 || !m.type.isWeapon() || m.type.getFireArc(ship.currentBonuses) == null) { continue; }
			worth += m.type.getCost(ship.currentBonuses);
			double best = 0;
			for (Airship e : enemySide.ships) {
				if (e.dangerCache <= 0) { continue; }
				double away = x + w / 2 < e.getX() + e.getBBWidth() / 2 ? -RANGE_INSET : RANGE_INSET;
				if (m.canHit(e, x + away, y, e.getX(), e.getY(), flipped, 8)) {
					best = StrictMath.max(best, m.canHitWell(e, x, y, e.getX(), e.getY(), flipped, 8) ? 1 : 0.6);
				}
			}
			attack += best * m.type.getCost(ship.currentBonuses);
		}
		for (Airship e : enemySide.ships) {
			nearest = StrictMath.min(nearest, StrictMath.abs(e.getX() + e.getBBWidth() / 2 - x - w / 2) + StrictMath.abs(e.getY() + e.getBBHeight() / 2 - y - h / 2));
			for (Module m : e.modules) {
				if (m.hp <= 0 || !m.type.isWeapon() || m.type.getFireArc(e.currentBonuses) == null) { continue; }
				enemyWorth += m.type.getCost(e.currentBonuses);
				for (int f = 0; f < 2; f++) {
					if (m.canHit(ship, e.getX(), e.getY(), x, y, f == 1, 0)) { danger += m.type.getCost(e.currentBonuses) / 2.0; }
				}
			}
		}
		double travel = StrictMath.abs(x - ship.getX()) / 3200 + StrictMath.abs(y - ship.getY()) / 1600;
		double v = 0.4 + attack / StrictMath.max(1, worth) - 0.3 * danger / StrictMath.max(1, enemyWorth) - 0.2 * travel - 0.2 * nearest / 6400;
		return StrictMath.max(0.001, v);
	}

	private static boolean overlapsLand(LandFormation lf, double x, double y, double w, double h) {
		for (int gy = (int) StrictMath.floor((y - lf.getY()) / 16); gy <= (int) StrictMath.floor((y + h - lf.getY()) / 16); gy++) {
			for (int gx = (int) StrictMath.floor((x - lf.getX()) / 16); gx <= (int) StrictMath.floor((x + w - lf.getX()) / 16); gx++) {
				if (lf.hasNonAirAt(gx, gy)) { return true; }
			}
		}
		return false;
	}

	/** The best rated place (a stupid AI takes any place near the best), or null if there is none. */
	public TacticalAI.MoveTo choose() {
		MoveTo best = null;
		double bestV = 0;
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < COLS; gx++) {
				for (int fl = 0; fl < 2; fl++) {
					double v = grid[gy][gx][fl];
					if (v < 0 || ramZones[gy][gx]) { continue; }
					if (quality == AIQuality.STUPID) { v *= 0.5 + rnd.nextDouble(); }
					if (best == null || v > bestV) {
						best = new MoveTo(gx, gy, fl == 1);
						bestV = v;
					}
				}
			}
		}
		return best;
	}

	private int thinkingMs() {
		switch (quality) {
			case STUPID: return 7000;
			case SMART: return 1500;
			default: return 3000;
		}
	}

	/** Called each tick of the combat: when it is time to think, gives the ship its next command. */
	public void tick(int ms) {
		if (quality == AIQuality.INACTIVE || ship.captured || (msToThink -= ms) > 0) { return; }
		msToThink = thinkingMs() + rnd.nextInt(500);
		if (doesSurrender && !mySide.surrendered && shouldSurrender()) {
			combat.giveCommand(Client.msg("surrender").put("side", combat.sides.indexOf(mySide)));
			return;
		}
		if (!ship.readyForCommand()) {
			msToThink = 300;
			return;
		}
		if (quality != AIQuality.STUPID && board()) { return; }
		if (!fixed && ship.type.mobile) {
			calculate();
			MoveTo mt = choose();
			if (mt != null) {
				double x = -3200 + mt.gridX * 20 - ship.getBBWidth() / 2, y = getWorldYFromGridY(mt.gridX, mt.gridY, mt.flipped) - ship.getBBHeight() / 2;
				if (StrictMath.abs(x - ship.moveTo.x) > 40 || StrictMath.abs(y - ship.moveTo.y) > 40 || mt.flipped != ship.flipTo) {
					combat.giveCommand(Client.msg("moveTo").put("id", combat.getShipID(ship)).put("x", x).put("y", y).put("flipTo", mt.flipped).put("moveMode", "DEFAULT"));
					return;
				}
			}
		}
		if (quality == AIQuality.SMART) { smartOrders(); }
	}

	/** Sends the ship's boarders over to the nearest enemy ship they can reach; true if it did. */
	private boolean board() {
		if (!BoardCommandTool.canBoard(ship, mySide) || combat.physics == null) { return false; }
		for (Crewman cm : ship.crew) {
			if (!cm.active() || !cm.type.canBoard) { continue; }
			for (Airship e : enemySide.ships) {
				if (e.canBeBoarded() && cm.nextBody(ship, e, combat) != null) {
					combat.giveCommand(Client.msg("board").put("id", combat.getShipID(ship)).put("target", combat.getShipID(e)));
					return true;
				}
			}
		}
		return false;
	}

	/** Fires at the enemy nearest to breaking, and sets the crew to fight fires or repair when that is most needed. */
	private void smartOrders() {
		Airship weakest = null;
		double weakestV = 0;
		for (Airship e : enemySide.ships) {
			if (e.dangerCache <= 0) { continue; }
			int hp = 0, max = 0;
			for (Module m : e.modules) {
				hp += StrictMath.max(0, m.hp);
				max += m.getMaxHP();
			}
			double v = hp / (double) StrictMath.max(1, max);
			if (weakest == null || v < weakestV) {
				weakest = e;
				weakestV = v;
			}
		}
		if (weakest != null && ship.fireAt != weakest && ship.canShoot()) {
			combat.giveCommand(Client.msg("fireAt").put("id", combat.getShipID(ship)).put("target", combat.getShipID(weakest)));
			return;
		}
		boolean fire = false, damaged = false;
		for (Module m : ship.modules) {
			fire |= m.fire > 0;
			damaged |= m.hp > 0 && m.hp < m.getMaxHP() / 2;
		}
		if (fire && !ship.focusOnFirefighting && ship.canFirefight()) {
			combat.giveCommand(Client.msg("focusOnFirefighting").put("id", combat.getShipID(ship)));
		} else if (!fire && damaged && !ship.focusOnRepair && ship.canRepair()) {
			combat.giveCommand(Client.msg("focusOnRepair").put("id", combat.getShipID(ship)));
		}
	}

	/** Whether the enemy is more than baseSurrenderFactor times as dangerous as the ship's own side. */
	private boolean shouldSurrender() {
		double mine = 0, theirs = 0;
		for (Airship a : mySide.ships) { mine += a.dangerCache; }
		for (Airship a : enemySide.ships) { theirs += a.dangerCache; }
		return theirs > 0 && mine * baseSurrenderFactor < theirs;
	}

	/** A place of the grid to move to. */
	public static strictfp class MoveTo {
		public boolean flipped;
		public int gridX;
		public int gridY;

		public MoveTo(int gridX, int gridY, boolean flipped) {
			this.gridX = gridX;
			this.gridY = gridY;
			this.flipped = flipped;
		}
	}
}
