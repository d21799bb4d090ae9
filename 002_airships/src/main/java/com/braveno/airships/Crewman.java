package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A crew member. Inside a ship (in its crew, or among its boarders) it stands on currentTile and walks tile by tile
 * (movingTowards, msSinceMoved) to do its job: man a module, fetch a resource from a store and bring it (ammunition,
 * coal, water against fire, repair supplies), carry the injured to a sickbay, guard, or fight boarders. Outside (a
 * troop of its side) it is a small body that falls, stands on land or ships (TroopPhysics), walks, and jumps from body
 * to body towards its target; landing on a ship it joins the crew, or boards it if it is the enemy's.
 */
public strictfp class Crewman implements PhysicsRect {
	public static final int W = 8, H = 14;
	/** A crew member at or below this share of its hit points (in quarters) can neither work nor fight. */
	public static final int INCAPACITATED_QUARTERS = 1;
	public static final int FIGHT_MS = 600, FIGHTER_DMG = 20, CREW_DMG = 8;
	public static final double WALK_SPEED = 0.04, JUMP_SPEED = 0.25;

	public CrewAnimator anim;
	public Body attachedTo;
	public Tile currentTile;
	public double dx;
	public double dy;
	public double hookDist;
	public boolean hookLaunched;
	public double hookProgress;
	public City hookSource;
	public LandFormationTool.LFTarget hookTarget;
	public Body hookTargetBody;
	public GridRef hookedGR;
	public int hp;
	public Job job;
	public Tile movingTowards;
	public double msSinceMoved;
	public double mvDx;
	public double mvDy;
	public String shout;
	public double shoutH;
	public int shoutMs;
	public double shoutOriginX;
	public double shoutOriginY;
	public double shoutW;
	public double shoutX;
	public int shoutY;
	public boolean standing;
	public CrewType type;

	/** The side the crew member fights for. */
	public Combat.Side side;
	/** The ship it is in (as crew or boarder), or null outside. */
	public Airship ship;
	/** The resource in its hands. */
	public Resource carrying;
	/** The injured crew member it carries, and who carries it. */
	public Crewman patient, carriedBy;
	/** Where a troop is heading; the body it last jumped from, and since when. */
	public GridBody target;
	public Body jumpFrom;
	public int msSinceJump;
	public int workMs, fightMs, healMs;
	private double x, y;

	public Crewman(CrewType type, Combat.Side side) {
		this.type = type;
		this.side = side;
		hp = type.maxHP;
		anim = new CrewAnimator(type.appearance);
	}

	public boolean alive() {
		return hp > 0;
	}

	/** Alive and not too badly hurt to work or fight, and not being carried. */
	public boolean active() {
		return hp > type.maxHP * INCAPACITATED_QUARTERS / 4 && carriedBy == null;
	}

	public boolean fighter() {
		return type.canBoard || type.doesGuard;
	}

	public void doShoutExplicitString(String s) {
		shout = s;
		shoutMs = 1800;
		shoutW = 0;
		shoutOriginX = getX() + W / 2.0;
		shoutOriginY = getY();
	}

	public double getBBHeight() {
		return H;
	}

	public double getBBWidth() {
		return W;
	}

	/** Left edge in the world; inside a ship part way to the tile it walks to. */
	public double getX() {
		if (currentTile == null) { return x; }
		double gx = ship.gridXToWorldX(currentTile.x, 1);
		if (movingTowards != null) { gx += (ship.gridXToWorldX(movingTowards.x, 1) - gx) * progress(); }
		return ship.getX() + gx * 16 + (16 - W) / 2.0;
	}

	/** Top edge in the world; inside a ship it stands on the bottom of its tile. */
	public double getY() {
		if (currentTile == null) { return y; }
		double gy = currentTile.y;
		if (movingTowards != null) { gy += (movingTowards.y - gy) * progress(); }
		return ship.getY() + gy * 16 + 16 - H;
	}

	private double progress() {
		return StrictMath.min(1, msSinceMoved * speed(movingTowards) / currentTile.getMoveDelay());
	}

	public void setX(double v) {
		x = v;
	}

	public void setY(double v) {
		y = v;
	}

	/** How fast it crosses into target, relative to walking: slower climbing, and slower still with a load. */
	public double speed(Tile target) {
		double s = target != null && target.y != currentTile.y ? 0.5 : 1;
		return carrying != null || patient != null ? s * 0.8 : s;
	}

	/** A troop keeps clear of the body it just jumped from. */
	public boolean ignores(Body body) {
		return body == jumpFrom && msSinceJump < 500;
	}

	/** A shot arriving near a troop hurts it; returns the troop if hit, else null. */
	public Crewman hit(Shot shot, Combat combat, boolean onViewingSide) {
		if (!alive() || !Rect2D.contains(getX() - 2, getY() - 2, W + 4, H + 4, shot.tX, shot.tY)) { return null; }
		hurt(shot.getPenDmg() + shot.getBlastDmg() + shot.getDirectDmg(), "crewKilledByShot", combat, onViewingSide);
		if (type.bloodParticleExternal != null) {
			for (int i = 0; i < 4; i++) { combat.particles.add(new Particle(type.bloodParticleExternal, shot.tX, shot.tY)); }
		}
		return this;
	}

	/** Takes damage; dying counts cause in the stats of its side, drops what it carries and leaves its job. */
	public void hurt(int dmg, String cause, Combat c, boolean onViewingSide) {
		if (!alive() || dmg <= 0) { return; }
		hp -= dmg;
		c.msSinceInterestingCombatEvent = 0;
		if (!active()) {
			job = null;
			carrying = null;
			if (patient != null) {
				patient.carriedBy = null;
				patient = null;
			}
		}
		if (!alive()) {
			side.incStat(cause);
			if (type.deathSnd != null) { c.play(type.deathSnd, getX(), getY(), 0, 0, onViewingSide); }
		}
	}

	private boolean incapacitated() {
		return alive() && !active() && carriedBy == null;
	}

	// ---------------------------------------------------------------------------------------------
	// Inside a ship
	// ---------------------------------------------------------------------------------------------

	/** Puts the crew member on tile t of ship s as a member of its crew (or as a boarder, if s is the enemy's). */
	public void enter(Airship s, Tile t) {
		ship = s;
		currentTile = t;
		movingTowards = null;
		msSinceMoved = 0;
		attachedTo = null;
		target = null;
		dx = dy = mvDx = mvDy = 0;
	}

	/** Distances in steps from every tile to the nearest of goals, over the ship's walkable tiles; -1 unreachable. */
	static int[][] distances(Airship s, List<Tile> goals) {
		int[][] d = new int[s.getHeight()][s.getWidth()];
		for (int[] row : d) { Arrays.fill(row, -1); }
		ArrayDeque<Tile> q = new ArrayDeque<>();
		for (Tile g : goals) {
			if (d[g.y][g.x] == -1) {
				d[g.y][g.x] = 0;
				q.add(g);
			}
		}
		while (!q.isEmpty()) {
			Tile t = q.poll();
			for (Tile n : s.walkableNeighbours(t)) {
				if (n != null && d[n.y][n.x] == -1) {
					d[n.y][n.x] = d[t.y][t.x] + 1;
					q.add(n);
				}
			}
		}
		return d;
	}

	private static ArrayList<Tile> tilesOf(Module m) {
		ArrayList<Tile> l = new ArrayList<>();
		for (Tile t : m.ship.tiles) {
			if (t.module == m && t.canOccupy) { l.add(t); }
		}
		return l;
	}

	/** The tiles of m to stand on; with unoccupied, those where nobody else stands, if there are any. */
	private ArrayList<Tile> standingTiles(Module m, boolean unoccupied) {
		ArrayList<Tile> all = tilesOf(m);
		if (!unoccupied) { return all; }
		ArrayList<Tile> free = new ArrayList<>();
		for (Tile t : all) {
			boolean taken = false;
			for (Crewman o : ship.crew) {
				if (o != this && o.alive() && o.currentTile == t && o.movingTowards == null) { taken = true; }
			}
			if (!taken) { free.add(t); }
		}
		return free.isEmpty() ? all : free;
	}

	/** Takes one step towards the nearest of goals (or starts it); returns true when standing on one of them. */
	private boolean walkTo(List<Tile> goals) {
		if (movingTowards != null) { return false; }
		if (goals.contains(currentTile)) { return true; }
		if (goals.isEmpty()) { return false; }
		int[][] d = distances(ship, goals);
		int here = d[currentTile.y][currentTile.x];
		if (here <= 0) { return false; }
		for (Tile n : ship.walkableNeighbours(currentTile)) {
			if (n != null && d[n.y][n.x] == here - 1) {
				movingTowards = n;
				msSinceMoved = 0;
				return false;
			}
		}
		return false;
	}

	/** Walks on: crossing into movingTowards takes its move delay at this crew member's speed. */
	private void move(int ms) {
		if (movingTowards == null) { return; }
		if (!ship.tiles.contains(movingTowards)) {
			movingTowards = null;
			return;
		}
		msSinceMoved += ms;
		if (msSinceMoved * speed(movingTowards) >= currentTile.getMoveDelay()) {
			currentTile = movingTowards;
			movingTowards = null;
			msSinceMoved = 0;
		}
	}

	/** The modules of the ship that hold resource r, nearest first is left to the walk. */
	private ArrayList<Tile> sourceTiles(Resource r) {
		ArrayList<Tile> l = new ArrayList<>();
		for (Module m : ship.modules) {
			if (m != job.module() && m.getResource(r) > 0) { l.addAll(tilesOf(m)); }
		}
		return l;
	}

	private Crewman nearestIncapacitated() {
		int[][] d = distances(ship, Collections.singletonList(currentTile));
		Crewman best = null;
		for (Crewman o : ship.crew) {
			if (o == this || !o.incapacitated() || o.currentTile.module.type.getSickbay(ship.currentBonuses) > 0 || d[o.currentTile.y][o.currentTile.x] < 0) { continue; }
			if (best == null || d[o.currentTile.y][o.currentTile.x] < d[best.currentTile.y][best.currentTile.x]) { best = o; }
		}
		return best;
	}

	/** One tick of a crew member in a ship: fighting boarders or defenders, else its job, then walking. */
	void shipTick(int ms, Combat c, boolean onViewingSide) {
		anim.tick(ms);
		if (shoutMs > 0 && (shoutMs -= ms) <= 0) { shout = null; }
		if (!alive()) {
			movingTowards = null;
			anim.setType(AnimationType.DEAD);
			return;
		}
		if (carriedBy != null) {
			currentTile = carriedBy.currentTile;
			movingTowards = null;
			anim.setType(AnimationType.CARRIED);
			return;
		}
		Module here = currentTile.module;
		if (here.fire > 0 && c.r.nextDouble() < here.fire * ms * 0.0002) { hurt(5, "crewBurned", c, onViewingSide); }
		if (here.type.getSickbay(ship.currentBonuses) > 0 && hp < type.maxHP && here.hp > 0 && (healMs += ms) >= 100) {
			healMs -= 100;
			hp++;
			ship.incStat("crewHPHealed");
			c.incStat(ship, "crewHPHealed");
		}
		if (!active()) {
			movingTowards = null;
			anim.setType(AnimationType.INJURED);
			return;
		}
		boolean boarder = !ship.crew.contains(this);
		Crewman foe = nearestFoe(boarder);
		if (foe != null) {
			int dist = distances(ship, Collections.singletonList(foe.currentTile))[currentTile.y][currentTile.x];
			if (dist >= 0 && dist <= 1 && movingTowards == null) {
				fightMs += ms;
				anim.setType(foe.getX() < getX() ? AnimationType.SHOOT_LEFT : AnimationType.SHOOT_RIGHT);
				if (fightMs >= FIGHT_MS) {
					fightMs -= FIGHT_MS;
					foe.hurt(fighter() ? FIGHTER_DMG : CREW_DMG, "crewKilledByCrew " + type.name, c, onViewingSide);
				}
				return;
			}
			if (boarder || fighter()) {
				job = null;
				walkTo(Collections.singletonList(foe.currentTile));
				animateWalk();
				move(ms);
				return;
			}
		}
		fightMs = 0;
		if (!boarder) { doJob(ms, c, onViewingSide); }
		animateWalk();
		move(ms);
	}

	private Crewman nearestFoe(boolean boarder) {
		List<Crewman> foes = boarder ? ship.crew : ship.boarders;
		Crewman best = null;
		int bestD = Integer.MAX_VALUE;
		int[][] d = null;
		for (Crewman f : foes) {
			if (!f.alive() || f.carriedBy != null) { continue; }
			if (d == null) { d = distances(ship, Collections.singletonList(currentTile)); }
			int fd = d[f.currentTile.y][f.currentTile.x];
			if (fd >= 0 && fd < bestD) {
				best = f;
				bestD = fd;
			}
		}
		return best;
	}

	private void animateWalk() {
		if (movingTowards == null) {
			if (anim.type == AnimationType.WALK_LEFT || anim.type == AnimationType.WALK_RIGHT || anim.type == AnimationType.CLIMB || anim.type == AnimationType.FALL
				|| anim.type == AnimationType.SHOOT_LEFT || anim.type == AnimationType.SHOOT_RIGHT) {
				anim.setType(job != null ? AnimationType.WORK : AnimationType.STANDING);
			}
		} else if (movingTowards.y != currentTile.y) {
			anim.setType(AnimationType.CLIMB);
		} else {
			anim.setType(ship.gridXToWorldX(movingTowards.x, 1) < ship.gridXToWorldX(currentTile.x, 1) ? AnimationType.WALK_LEFT : AnimationType.WALK_RIGHT);
		}
		anim.carrying = carrying;
	}

	/** Works at the job: stands at the module, or fetches its resource (or the injured) and brings it there. */
	private void doJob(int ms, Combat c, boolean onViewingSide) {
		if (job == null) {
			workMs = 0;
			return;
		}
		Module m = job.module();
		Resource r = job.resource();
		if (r == null) {
			if (walkTo(standingTiles(m, job.requiredUnoccupied()))) { anim.setType(job.requiredType(type) && type.doesGuard ? AnimationType.STANDING_ARMED : AnimationType.WORK); }
			return;
		}
		if (r == Resource.INJURED) {
			if (patient == null) {
				Crewman p = nearestIncapacitated();
				if (p == null) {
					job = null;
				} else if (walkTo(Collections.singletonList(p.currentTile))) {
					patient = p;
					p.carriedBy = this;
				}
			} else if (walkTo(tilesOf(m))) {
				patient.carriedBy = null;
				patient.currentTile = currentTile;
				patient = null;
				job = null;
			}
			return;
		}
		if (carrying != r) {
			carrying = null;
			ArrayList<Tile> src = sourceTiles(r);
			if (src.isEmpty()) {
				job = null;
			} else if (walkTo(src)) {
				if ((workMs += ms) >= 300) {
					workMs = 0;
					if (currentTile.module.takeResource(r, c)) { carrying = r; }
				}
			}
			return;
		}
		if (walkTo(tilesOf(m))) {
			anim.setType(r == Resource.REPAIR ? AnimationType.REPAIR : AnimationType.WORK);
			if ((workMs += ms) >= (r == Resource.REPAIR ? 1000 : 400)) {
				workMs = 0;
				m.giveResource(r, c, onViewingSide);
				carrying = null;
				job = null;
			}
		}
	}

	/**
	 * Hands out the ship's active jobs, most urgent first, each to the nearest free crew member of a type that can do
	 * it, or to one busy with a job of less than half its priority. Jobs already in hand stay while active.
	 */
	static void assignJobs(Airship s) {
		for (Crewman cm : s.crew) {
			if (cm.job != null && (!cm.active() || !cm.job.active() || !s.modules.contains(cm.job.module()))) {
				cm.job = null;
				cm.carrying = null;
				if (cm.patient != null) {
					cm.patient.carriedBy = null;
					cm.patient = null;
				}
			}
		}
		ArrayList<Job> open = new ArrayList<>();
		for (Module m : s.modules) {
			for (Job j : m.jobs()) {
				if (j.active() && j.priority() > 0 && !taken(s, j) && (j.resource() == null || j.resource() == Resource.INJURED || s.getTotalResource(j.resource()) > 0)) { open.add(j); }
			}
		}
		final HashMap<Job, Double> prio = new HashMap<>();
		for (Job j : open) { prio.put(j, j.priority()); }
		Collections.sort(open, new Comparator<Job>() {
			@Override public int compare(Job a, Job b) { return Double.compare(prio.get(b), prio.get(a)); }
		});
		for (Job j : open) {
			ArrayList<Tile> goal = tilesOf(j.module());
			if (goal.isEmpty()) { continue; }
			int[][] d = distances(s, goal);
			Crewman best = null;
			for (Crewman cm : s.crew) {
				if (!cm.active() || !j.requiredType(cm.type) || d[cm.currentTile.y][cm.currentTile.x] < 0) { continue; }
				if (cm.job != null && (cm.patient != null || cm.job.priority() * 2 >= prio.get(j))) { continue; }
				if (best == null || (best.job != null && cm.job == null)
					|| ((best.job == null) == (cm.job == null) && d[cm.currentTile.y][cm.currentTile.x] < d[best.currentTile.y][best.currentTile.x])) {
					best = cm;
				}
			}
			if (best != null) {
				best.job = j;
				best.carrying = null;
				best.workMs = 0;
			}
		}
	}

	private static boolean taken(Airship s, Job j) {
		for (Crewman cm : s.crew) {
			if (cm.job == j) { return true; }
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Outside
	// ---------------------------------------------------------------------------------------------

	/** Leaves the ship it is in as a troop and jumps towards target; false (staying aboard) if nothing leads there. */
	boolean leaveShip(GridBody target, Combat c) {
		GridBody next = target == ship ? null : nextBody(ship, target, c);
		if (next == null) { return false; }
		double wx = getX(), wy = getY();
		Airship from = ship;
		if (from.crew.remove(this)) {
			job = null;
			carrying = null;
			if (patient != null) {
				patient.carriedBy = null;
				patient = null;
			}
		} else {
			from.boarders.remove(this);
		}
		currentTile = null;
		movingTowards = null;
		ship = null;
		x = wx;
		y = wy;
		side.troops.add(this);
		this.target = target;
		jump(from, next, c);
		return true;
	}

	/** The next body on the way from b to target for this type's jump and hook reach, or null. */
	GridBody nextBody(GridBody b, GridBody target, Combat c) {
		if (c.bodyPathing == null) { return null; }
		return c.bodyPathing.getNextInPath(b, target, type.assumedJumpDist, type.hasHook ? type.hookRopeLength : BodyPathing.CANNOT_HOOK, c);
	}

	/** Leaps from body from to land on top of body to, near where it stands now. */
	private void jump(Body from, GridBody to, Combat c) {
		jumpFrom = from;
		msSinceJump = 0;
		attachedTo = null;
		double px = StrictMath.max(to.getX() + 4, StrictMath.min(to.getX() + to.getBBWidth() - W - 4, getX()));
		double py = to.yBoundaryAt(px + W / 2.0) - H;
		double dist = StrictMath.sqrt((px - getX()) * (px - getX()) + (py - getY()) * (py - getY()));
		double t = StrictMath.max(250, dist / JUMP_SPEED);
		double g = c.physics == null ? 0 : c.physics.gravity;
		dx = (px - getX()) / t + to.getxSpeed();
		dy = (py - getY()) / t - 0.5 * g * t + to.getySpeed();
		mvDx = 0;
	}

	/**
	 * One tick of a troop after its physics: it enters a ship it stands on (joining its own side's crew, boarding the
	 * enemy's), else walks or jumps on towards its target. Returns true once it has left the troops.
	 */
	boolean troopTick(int ms, Combat c) {
		anim.tick(ms);
		if (shoutMs > 0 && (shoutMs -= ms) <= 0) { shout = null; }
		msSinceJump += ms;
		if (!alive()) {
			mvDx = 0;
			anim.setType(AnimationType.DEAD);
			return false;
		}
		if (attachedTo == null) {
			mvDx = 0;
			anim.setType(AnimationType.FALL);
			return false;
		}
		if (attachedTo instanceof Airship && !ignores(attachedTo)) {
			Airship a = (Airship) attachedTo;
			boolean own = side.ships.contains(a);
			if ((own || (a.canBeBoarded() && c.otherSide(side).ships.contains(a))) && active()) {
				Tile t = nearestTile(a);
				if (t != null) {
					side.troops.remove(this);
					(own ? a.crew : a.boarders).add(this);
					enter(a, t);
					return true;
				}
			}
		}
		GridBody on = attachedTo instanceof GridBody ? (GridBody) attachedTo : null;
		if (target != null && on != null && on != target && active()) {
			GridBody next = nextBody(on, target, c);
			if (next != null && standing) {
				jump(on, next, c);
				anim.setType(dx < 0 ? AnimationType.JUMP_LEFT : AnimationType.JUMP_RIGHT);
				return false;
			}
			double goalX = target.getX() + target.getBBWidth() / 2 - getX();
			mvDx = on instanceof LandFormation && StrictMath.abs(goalX) > 8 ? StrictMath.signum(goalX) * WALK_SPEED : 0;
		} else {
			mvDx = 0;
		}
		anim.setType(!active() ? AnimationType.INJURED : mvDx < 0 ? AnimationType.WALK_LEFT : mvDx > 0 ? AnimationType.WALK_RIGHT : AnimationType.STANDING);
		return false;
	}

	/** The tile of s that can hold crew nearest to this troop, or null. */
	private Tile nearestTile(Airship s) {
		Tile best = null;
		double bestD = 0;
		for (Tile t : s.tiles) {
			if (!t.canOccupy) { continue; }
			double ddx = t.worldX() + 8 - getX() - W / 2.0, ddy = t.worldY() + 8 - getY() - H / 2.0, dd = ddx * ddx + ddy * ddy;
			if (best == null || dd < bestD) {
				best = t;
				bestD = dd;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------------------------------------
	// JSON (within a combat: ships by their combat IDs, modules and tiles by index)
	// ---------------------------------------------------------------------------------------------

	JSONObject toJSON(Combat c) {
		JSONObject o = new JSONObject().put("type", type.name).put("hp", hp).put("workMs", workMs).put("fightMs", fightMs).put("healMs", healMs)
			.put("side", c.sides.indexOf(side));
		if (carrying != null) { o.put("carrying", carrying.name()); }
		if (ship != null) {
			o.put("tile", ship.tiles.indexOf(currentTile));
			if (movingTowards != null) { o.put("movingTowards", ship.tiles.indexOf(movingTowards)).put("msSinceMoved", msSinceMoved); }
			if (job != null) { o.put("module", ship.modules.indexOf(job.module())).put("job", job.module().jobs().indexOf(job)); }
			if (patient != null) { o.put("patient", ship.crew.indexOf(patient)); }
		} else {
			o.put("x", x).put("y", y).put("dx", dx).put("dy", dy).put("mvDx", mvDx).put("msSinceJump", msSinceJump).put("standing", standing);
			if (target != null) { o.put("target", c.bodyRef(target)); }
			if (jumpFrom != null) { o.put("jumpFrom", c.bodyRef(jumpFrom)); }
		}
		return o;
	}

	/** Reads a crew member of ship s (null for a troop); finish() ties up what refers to other crew and bodies. */
	Crewman(JSONObject o, Combat c, Airship s) {
		this(CrewType.ofName(o.getString("type")), c.sides.get(o.getInt("side")));
		hp = o.getInt("hp");
		workMs = o.optInt("workMs", 0);
		fightMs = o.optInt("fightMs", 0);
		healMs = o.optInt("healMs", 0);
		carrying = o.has("carrying") ? Resource.valueOf(o.getString("carrying")) : null;
		if (s != null) {
			ship = s;
			currentTile = s.tiles.get(o.getInt("tile"));
			if (o.has("movingTowards")) {
				movingTowards = s.tiles.get(o.getInt("movingTowards"));
				msSinceMoved = o.getDouble("msSinceMoved");
			}
			if (o.has("job")) { job = s.modules.get(o.getInt("module")).jobs().get(o.getInt("job")); }
		} else {
			x = o.getDouble("x");
			y = o.getDouble("y");
			dx = o.getDouble("dx");
			dy = o.getDouble("dy");
			mvDx = o.getDouble("mvDx");
			msSinceJump = o.getInt("msSinceJump");
			standing = o.getBoolean("standing");
		}
	}

	void finish(JSONObject o, Combat c) {
		if (o.has("patient")) {
			patient = ship.crew.get(o.getInt("patient"));
			patient.carriedBy = this;
		}
		if (o.has("target")) { target = (GridBody) c.bodyOfRef(o.getJSONArray("target")); }
		if (o.has("jumpFrom")) { jumpFrom = c.bodyOfRef(o.getJSONArray("jumpFrom")); }
	}
}
