package com.braveno.airships;

import org.json.*;

/**
 * A shot (bullet, shell or rocket) in flight in combat, fired by a weapon module at a point on a target ship or at a
 * troop. An unguided shot flies straight from sX, sY to tX, tY in travelTime ms; a guided one (sX, sY its position,
 * a its heading) steers towards the point on its target ship until its proximity fuse goes off. On arrival it hits
 * what is there: the target troop, a ship of the other side, or the ground.
 */
public strictfp class Shot {
	/** The longest a guided shot flies before it goes off. */
	public static final int MAX_GUIDED_MS = 20000;

	public double a;
	public double sX;
	public double sY;
	/** A shooter that is not a ship's weapon; its shot image is drawn. */
	public CrewType shooterType;
	public double tX;
	public double tY;
	public int time;
	public int travelTime;
	public BonusSet weaponBonuses;
	public ModuleType weaponType;

	public Airship shooter, targetShip;
	public Crewman targetTroop;
	public Module weapon;
	/** A guided shot's speed, and the point it aims at relative to its target ship. */
	public double speed;
	private double offX, offY;
	private boolean lockLost;

	/** target is the ship or troop aimed at (or null); speedMult varies the weapon's shot speed. */
	public Shot(Object target, double tX, double tY, Airship shooter, double sX, double sY, Module weapon, double speedMult) {
		this.targetShip = target instanceof Airship ? (Airship) target : null;
		this.targetTroop = target instanceof Crewman ? (Crewman) target : null;
		this.tX = tX;
		this.tY = tY;
		this.shooter = shooter;
		this.sX = sX;
		this.sY = sY;
		this.weapon = weapon;
		this.weaponType = weapon.type;
		this.weaponBonuses = shooter.currentBonuses;
		double dist = StrictMath.sqrt((tX - sX) * (tX - sX) + (tY - sY) * (tY - sY));
		travelTime = (int) StrictMath.max(1, StrictMath.ceil(dist / (weaponType.getShotSpeed(weaponBonuses) * speedMult)));
		a = weapon.weaponAngle;
		GuidanceSystemInfo g = weaponType.guidanceSystem(weaponBonuses);
		speed = g == null ? 0 : g.launchSpeed;
		if (targetShip != null) {
			offX = tX - targetShip.getX();
			offY = tY - targetShip.getY();
		}
	}

	public int getBlastDmg() {
		return weaponType.getBlastDmg(weaponBonuses);
	}

	public int getBlastSplashRadius() {
		return weaponType.getBlastSplashRadius(weaponBonuses);
	}

	public int getPenDmg() {
		return weaponType.getPenDmg(weaponBonuses);
	}

	public int getDirectDmg() {
		return weaponType.getDirectDmg(weaponBonuses);
	}

	public boolean isGuided() {
		return weaponType.guidanceSystem(weaponBonuses) != null;
	}

	/** Moves the shot on by ms; returns true once it has arrived and done what it does. */
	public boolean tick(int ms, Combat c, boolean onViewingSide) {
		time += ms;
		GuidanceSystemInfo g = weaponType.guidanceSystem(weaponBonuses);
		if (g == null) {
			if (time < travelTime) { return false; }
			arrive(c, onViewingSide);
			return true;
		}
		if (targetShip != null && !lockLost && c.sideOf(targetShip) != null) {
			tX = targetShip.getX() + offX;
			tY = targetShip.getY() + offY;
		}
		if (time > g.launchLength) {
			speed = StrictMath.min(g.topSpeed, speed + g.acceleration * ms);
			double want = StrictMath.atan2(tY - sY, tX - sX);
			double turn = Direction.normalizeRadians(want - a + StrictMath.PI) - StrictMath.PI;
			if (time > g.missileLockTime && StrictMath.abs(turn) > g.missileLockLossAngle) { lockLost = true; }
			if (!lockLost) { a += StrictMath.max(-g.turnSpeed * ms, StrictMath.min(g.turnSpeed * ms, turn)); }
		}
		sX += StrictMath.cos(a) * speed * ms;
		sY += StrictMath.sin(a) * speed * ms;
		if ((tX - sX) * (tX - sX) + (tY - sY) * (tY - sY) > g.proximityFuseDistance * g.proximityFuseDistance && time < MAX_GUIDED_MS) {
			return false;
		}
		tX = sX;
		tY = sY;
		arrive(c, onViewingSide);
		return true;
	}

	/**
	 * The shot goes off at tX, tY: blast around it if it has a splash radius, and the target troop or the first ship
	 * of the other side (the target ship first) with a solid part there is hit. Hits and damage count in the stats of
	 * the shooter and its side; crew on the tile hit are hurt.
	 */
	void arrive(Combat c, boolean onViewingSide) {
		Combat.Side mySide = c.sideOf(shooter);
		Combat.Side enemy = mySide == null ? null : c.otherSide(mySide);
		if (getBlastSplashRadius() > 0) {
			c.doSplashDmg(tX, tY, getBlastDmg(), getBlastSplashRadius(), this, shooter, mySide, weaponType.splashFriendlyFire(weaponBonuses) ? null : mySide);
		}
		ParticleType hp = weaponType.hitParticle(weaponBonuses);
		if (targetTroop != null && targetTroop.hit(this, c, onViewingSide) != null) {
			c.countHit(shooter, weaponType, 0, 0);
			return;
		}
		if (enemy != null) {
			for (int i = -1; i < enemy.ships.size(); i++) {
				Airship s = i == -1 ? targetShip : enemy.ships.get(i);
				if (s == null || (i == -1 && !enemy.ships.contains(s))) { continue; }
				Tile t = s.hit(this, c, onViewingSide);
				if (t == null) { continue; }
				c.countHit(shooter, weaponType, s.lastHitDamage, s.lastHitModuleDamage);
				for (int ci = 0; ci < s.crew.size(); ci++) {
					Crewman cm = s.crew.get(ci);
					if (cm.currentTile == t) { cm.hurt(getDirectDmg() + getBlastDmg() / 2, "crewKilledByShot", c, onViewingSide); }
				}
				if (hp != null) { c.particles.add(new Particle(hp, tX, tY)); }
				return;
			}
		}
		for (LandFormation lf : c.landFormations) {
			if (lf.canParticleStick(tX, tY)) {
				if (hp != null) { c.particles.add(new Particle(hp, tX, tY)); }
				return;
			}
		}
	}

	JSONObject toJSON(Combat c) {
		JSONObject o = new JSONObject().put("shooter", c.getShipID(shooter)).put("module", shooter.modules.indexOf(weapon))
			.put("sX", sX).put("sY", sY).put("tX", tX).put("tY", tY).put("a", a).put("speed", speed).put("time", time).put("travelTime", travelTime)
			.put("offX", offX).put("offY", offY).put("lockLost", lockLost);
		if (targetShip != null) { o.put("targetShip", c.getShipID(targetShip)); }
		if (targetTroop != null) {
			Combat.Side ts = targetTroop.side;
			o.put("troopSide", c.sides.indexOf(ts)).put("troop", ts.troops.indexOf(targetTroop));
		}
		return o;
	}

	/** Reads a shot of combat c, whose ships and troops exist. */
	Shot(JSONObject o, Combat c) {
		shooter = c.shipByID(o.getLong("shooter"));
		weapon = shooter.modules.get(o.getInt("module"));
		weaponType = weapon.type;
		weaponBonuses = shooter.currentBonuses;
		sX = o.getDouble("sX");
		sY = o.getDouble("sY");
		tX = o.getDouble("tX");
		tY = o.getDouble("tY");
		a = o.getDouble("a");
		speed = o.getDouble("speed");
		time = o.getInt("time");
		travelTime = o.getInt("travelTime");
		offX = o.getDouble("offX");
		offY = o.getDouble("offY");
		lockLost = o.getBoolean("lockLost");
		targetShip = o.has("targetShip") ? c.shipByID(o.getLong("targetShip")) : null;
		if (o.has("troop")) {
			int ti = o.getInt("troop");
			Combat.Side ts = c.sides.get(o.getInt("troopSide"));
			targetTroop = ti < 0 || ti >= ts.troops.size() ? null : ts.troops.get(ti);
		}
	}
}
