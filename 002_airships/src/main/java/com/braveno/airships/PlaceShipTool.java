package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

/**
 * Tool that places a whole ship where the cursor is: a new one (a loaded design) or an existing one being moved. The
 * ship is shown centred on the cursor, snapped to the ground if it stands on it (a building on the ground levelled
 * for it), white where it may go and red where not. In a combat it joins the side it is given, or the side whose
 * area it is in (facing the enemy unless flipped); elsewhere it just moves, or joins the setup fleet.
 */
public strictfp class PlaceShipTool extends UniScreen.Tool {
	private static final Clr GHOST = new Clr(255, 255, 255, 150);

	public boolean flipped;
	public LandFormation landscapedGround;
	public boolean multiPlace;
	public Airship shipToPlace;
	/** Whether the ship is already in place somewhere (moved, not added). */
	public final boolean existing;
	/** The side the ship goes to (or sideIndex, or -1: the side whose area it is in). */
	public final Combat.Side side;
	public final int sideIndex;
	/** Placing the ship being edited (in a city) rather than one of a fleet. */
	public final boolean inEditor;
	private int landscapedX = Integer.MIN_VALUE, landscapedGY;
	private boolean landscapedFlipped;

	public PlaceShipTool(Airship ship, boolean existing) {
		this(ship, existing, null, -1, false);
	}

	public PlaceShipTool(Airship ship, boolean existing, Combat.Side side, int sideIndex) {
		this(ship, existing, side, sideIndex, false);
	}

	public PlaceShipTool(Airship ship, boolean existing, int sideIndex, boolean inEditor) {
		this(ship, existing, null, sideIndex, inEditor);
	}

	/** A ship from a side's reserve, placed for that side. */
	public PlaceShipTool(Airship ship, Combat.Side side, int sideIndex, boolean existing) {
		this(ship, existing, side, sideIndex, false);
	}

	public PlaceShipTool(Airship ship, boolean existing, Combat.Side side, int sideIndex, boolean inEditor) {
		this.shipToPlace = ship;
		this.existing = existing;
		this.side = side;
		this.sideIndex = sideIndex;
		this.inEditor = inEditor;
		this.flipped = existing && ship.flipped;
	}

	/** The land a ship stands on in us: the combat's ground, a city's, or the setup's; null if none. */
	private static LandFormation ground(UniScreen us) {
		if (us.combat != null) { return us.combat.landFormations.isEmpty() ? null : us.combat.landFormations.get(0); }
		return us.city != null ? us.city.ground : us.setupGround;
	}

	/**
	 * The placement area of side sideIndex in us, or null. A running combat has one area for every side
	 * (CombatIntent.RECT), the half of the side on the left; the side on the right (Combat.Side.layoutShips) places
	 * in its mirror.
	 */
	private static Rect2D limits(int sideIndex, UniScreen us) {
		Rect2D r = ((RestrictsShipPlacement) us.intent).placementLimits(sideIndex, us);
		return r != null && us.intent instanceof CombatIntent && sideIndex == 1 ? new Rect2D(-r.x - r.w, r.y, r.w, r.h) : r;
	}

	/** The side (0, 1) a ship at x, y would be placed for in us: the one whose placement area holds its middle. */
	private static int areaSide(Airship ship, double x, double y, UniScreen us) {
		if (us.intent instanceof RestrictsShipPlacement) {
			for (int i = 0; i < 2; i++) {
				Rect2D r = limits(i, us);
				if (r != null && Rect2D.contains(r.x, r.y, r.w, r.h, x + ship.getBBWidth() / 2, y + ship.getBBHeight() / 2)) { return i; }
			}
		}
		return x + ship.getBBWidth() / 2 < 0 ? 0 : 1;
	}

	private int targetSideIndex(double x, double y, UniScreen us) {
		if (side != null && us.combat != null) { return us.combat.sides.indexOf(side); }
		return sideIndex >= 0 ? sideIndex : areaSide(shipToPlace, x, y, us);
	}

	/** The facing of the ship placed at x, y: a new ship in a combat (or its multiplayer setup) faces the enemy, flipped turns it round. */
	private boolean facing(double x, double y, UniScreen us) {
		return !existing && (us.combat != null || us.intent instanceof MultiplayerSetupIntent) ? flipped ^ (targetSideIndex(x, y, us) == 1) : flipped;
	}

	/**
	 * Whether ship may stand at x, y facing flipped in us: within the placement area of side sideIndex (if >= 0),
	 * clear of the other ships (but ignore) by margin, out of the land (buildings excepted, the
	 * ground is levelled for them) and no higher than its lift can carry it.
	 */
	public static boolean canPlace(Airship ship, double x, double y, boolean flipped, int sideIndex, UniScreen us, boolean ignoreLand, Airship ignore, int margin) {
		double w = ship.getBBWidth(), h = ship.getBBHeight();
		int m = StrictMath.max(0, margin);
		if (us.intent instanceof RestrictsShipPlacement && sideIndex >= 0) {
			Rect2D r = limits(sideIndex, us);
			if (r != null && (x < r.x || y < r.y || x + w > r.x + r.w || y + h > r.y + r.h)) { return false; }
		}
		if (us.combat != null) {
			for (Airship o : us.combat.allShips()) {
				if (o != ship && o != ignore && Rect2D.intersects(x - m, y - m, w + m * 2, h + m * 2, o.getX(), o.getY(), o.getBBWidth(), o.getBBHeight())) { return false; }
			}
			if (!ignoreLand && ship.type != ShipType.BUILDING) {
				for (LandFormation lf : us.combat.landFormations) {
					for (Tile t : ship.tiles) {
						double tx = x + ship.gridXToWorldX(t.x, 1, flipped) * 16, ty = y + t.y * 16;
						int gx = (int) StrictMath.floor((tx + 8 - lf.getX()) / 16), gy = (int) StrictMath.floor((ty + 8 - lf.getY()) / 16);
						if (lf.hasNonAirAt(gx, gy)) { return false; }
					}
				}
			}
		}
		return ship.type.onGround || y >= 512 - ship.serviceCeilingWithActivatedOneUseLifts() - 1;
	}

	/** Where ship would stand placed at x, y in us (ground, others and limits as us has them). */
	public static PlaceShipTool.Placement getPlacement(Airship ship, double x, double y, boolean flipped, UniScreen us, boolean ignoreSoftThings) {
		ShipArrayList others = new ShipArrayList(us.combat != null ? us.combat.allShips() : us.setupFleet);
		others.remove(ship);
		return getPlacement(ship, x, y, flipped, ground(us), others, ignoreSoftThings, -1);
	}

	/**
	 * Where ship would stand placed at x, y on ground (may be null) among others, facing flipped. An airship stays
	 * where it is put, but no higher than its lift can carry it; a landship rests on the ground (soft things such as
	 * bushes ignored if asked); a building sits on the row of the ground that is cheapest to level for it (its
	 * landscaping: landscapeGY, landscapeCost, with fill kept to the area of side sideIndex if >= 0). It fails where
	 * no row can be levelled or it would overlap one of others.
	 */
	public static PlaceShipTool.Placement getPlacement(Airship ship, double x, double y, boolean flipped, LandFormation ground, ShipList others, boolean ignoreSoftThings, int sideIndex) {
		Placement p = new Placement();
		p.x = x;
		p.y = y;
		p.flipped = flipped;
		p.succeeded = true;
		p.landscapeGY = -1;
		if (!ship.type.onGround) {
			p.y = StrictMath.max(y, 512 - ship.serviceCeiling());
		} else if (ground != null && ship.type == ShipType.BUILDING) {
			Utils.Pair<Integer, Integer> l = ground.getLandscapingPlacementGYandCost(ship, x, flipped, others, sideIndex);
			if (l == null) {
				p.succeeded = false;
			} else {
				p.landscapeGY = l.a;
				p.landscapeCost = l.b;
				p.y = ground.getY() + l.a * 16 - ship.getBBHeight();
				p.landscapeTarget = new LandFormationTool.LFTarget(ground, (int) StrictMath.floor((x - ground.getX()) / 16), l.a);
			}
		} else if (ground != null) {
			p.y = ground.getVerticalPosition(ship, (int) x, flipped, ignoreSoftThings) - ship.groundOffset();
		}
		for (int i = 0; others != null && i < others.size(); i++) {
			Airship o = others.get(i);
			if (o != ship && Rect2D.intersects(p.x, p.y, ship.getBBWidth(), ship.getBBHeight(), o.getX(), o.getY(), o.getBBWidth(), o.getBBHeight())) { p.succeeded = false; }
		}
		return p;
	}

	private Placement placementAt(Pt cursor, UniScreen us) {
		double x = us.screenToWorldX(cursor.x) - shipToPlace.getBBWidth() / 2, y = us.screenToWorldY(cursor.y) - shipToPlace.getBBHeight() / 2;
		boolean f = facing(x, y, us);
		ShipArrayList others = new ShipArrayList(us.combat != null ? us.combat.allShips() : us.setupFleet);
		others.remove(shipToPlace);
		return getPlacement(shipToPlace, x, y, f, ground(us), others, true, us.combat != null ? targetSideIndex(x, y, us) : sideIndex);
	}

	private boolean ok(Placement p, UniScreen us) {
		return p.succeeded && canPlace(shipToPlace, p.x, p.y, p.flipped, us.combat != null ? targetSideIndex(p.x, p.y, us) : us.intent instanceof MultiplayerSetupIntent ? sideIndex : -1, us, false, null, 0);
	}

	@Override public String getLabel() {
		return Lang._t("Place_ship");
	}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		Placement p = placementAt(cursor, us);
		LandFormation ground = ground(us);
		if (ground != null && p.landscapeGY >= 0) {
			if (landscapedGround == null || landscapedX != (int) p.x || landscapedGY != p.landscapeGY || landscapedFlipped != p.flipped) {
				landscapedGround = ground.faithfulClone();
				landscapedGround.doLandscapingForBuilding(shipToPlace, p.x, p.landscapeGY, p.flipped);
				landscapedX = (int) p.x;
				landscapedGY = p.landscapeGY;
				landscapedFlipped = p.flipped;
			}
		} else {
			landscapedGround = null;
		}
		TimeOfDay tod = us.getTimeOfDay();
		double sx = shipToPlace.getX(), sy = shipToPlace.getY();
		boolean sf = shipToPlace.flipped;
		shipToPlace.setX(p.x);
		shipToPlace.setY(p.y);
		shipToPlace.setFlipped(p.flipped, null);
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		CoatOfArms arms = us.combat != null ? us.combat.sides.get(targetSideIndex(p.x, p.y, us)).arms : null;
		shipToPlace.draw(d, p.x, p.y, us.time, true, false, true, arms, true, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, GHOST);
		shipToPlace.drawOutline(d, p.x, p.y, p.flipped, ok(p, us) ? Clr.WHITE : Clr.RED);
		d.resetTransforms();
		shipToPlace.setX(sx);
		shipToPlace.setY(sy);
		shipToPlace.setFlipped(sf, null);
	}

	/** Places the ship (a copy if placing several) if it may stand there. */
	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		Placement p = placementAt(click, us);
		if (!ok(p, us)) { return true; }
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent || us.intent instanceof CombatIntent) {
			// Every machine places the ship when the command comes back (MultiplayerCampaignCombatSetupIntent.execCommand),
			// in a running combat with the tick that applies it (Combat.applyCommand).
			us.combat.giveCommand(Client.msg("placeShip").put("side", targetSideIndex(p.x, p.y, us)).put("ship", shipToPlace.networkID)
					.put("x", p.x).put("y", p.y).put("flipped", p.flipped));
			us.tool = UniScreen.NAVIGATE;
			return true;
		}
		Airship s = multiPlace ? shipToPlace.clone() : shipToPlace;
		s.setX(p.x);
		s.setY(p.y);
		s.setFlipped(p.flipped, us.combat);
		s.flipTo = p.flipped;
		s.moveTo = new Pt(p.x, p.y);
		LandFormation ground = ground(us);
		if (ground != null && p.landscapeGY >= 0) { ground.doLandscapingForBuilding(s, p.x, p.landscapeGY, p.flipped); }
		if (us.combat != null) {
			for (Combat.Side sd : us.combat.sides) {
				sd.ships.remove(s);
				sd.reserve.remove(s);
			}
			us.combat.sides.get(targetSideIndex(p.x, p.y, us)).ships.add(s);
			us.combat.initWheelsLegsTentaclesAndBarrels();
		} else if (!existing && !inEditor && !us.setupFleet.contains(s)) {
			us.setupFleet.add(s);
		}
		landscapedGround = null;
		if (!multiPlace) { us.tool = UniScreen.NAVIGATE; }
		return true;
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (in.keyPressed("ESCAPE")) { us.tool = UniScreen.NAVIGATE; }
	}

	/** Where a ship would be placed, and whether it fits. */
	public static strictfp class Placement {
		public boolean flipped;
		public int landscapeCost;
		public int landscapeGY;
		public LandFormationTool.LFTarget landscapeTarget;
		public boolean succeeded;
		public double x;
		public double y;
	}
}
