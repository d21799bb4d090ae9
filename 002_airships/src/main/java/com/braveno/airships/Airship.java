package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import org.json.*;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

/**
 * A ship (airship, landship or building) in combat, in the editor or in a campaign fleet: its grid of modules, armour and
 * decals, crew and state. Grid coordinates are those of the design (unflipped), 0..getWidth()-1 by 0..getHeight()-1;
 * a flipped ship is drawn mirrored, and gridXToWorldX maps a design column to the column in the world.
 * <p>
 * JSON: {type, name, x, y, xSpeed, ySpeed, flipped, flipTo, version, networkID, designName?, modules: [Module],
 * tiles: [{x, y} + ArmourPlate], decals: [Decal], constructionBonuses, currentBonuses: [bonus names],
 * usedMods: [{id, en}], originalDesign?: {ship}, and the combat state (see toJSON)}. Read as a design
 * (new Airship(o, true)) only the types, places, armour, windows and paint count, and the ship comes out repaired.
 */
public strictfp class Airship extends GridBody {
	public static final Clr AMMO_FG = new Clr(213, 155, 55);
	public static final Clr COAL_REAL_FG = new Clr(96, 92, 96);
	public static final Clr REPAIR_FG = new Clr(190, 140, 80);
	public static final Clr WATER_FG = new Clr(70, 130, 210);
	public static Color FIRE_ARC_ARC = new Color(1f, 1f, 1f, 0.12f);
	public static Color FIRE_ARC_DISABLED_ARC = new Color(0.5f, 0.5f, 0.5f, 0.08f);
	public static Color FIRE_ARC_DISABLED_LINE = new Color(0.5f, 0.5f, 0.5f, 0.4f);
	public static Color FIRE_ARC_LINE = new Color(1f, 1f, 1f, 0.6f);
	/** No design may grow beyond this many tiles either way. */
	public static final int MAX_SIZE = 64;
	public static final int COMMAND_POINTS_REQUIRED = 1000;
	/** Force per unit of module propulsion, as lift is counted in LandFormation.availableSuspendiumForce. */
	public static final double PROPULSION_FORCE = 0.001;
	private static final Clr INTERIOR_SHADE = new Clr(17, 15, 13, 180);

	public TacticalAI ai;
	public AircraftBehaviourMode aircraftMode = AircraftBehaviourMode.NORMAL;
	public double backDrag = 1;
	public Airship board;
	public ArrayList<Crewman> boarders = new ArrayList<>();
	public double bottomDrag = 1;
	public boolean captured;
	public int commandPoints;
	public BonusSet constructionBonuses = new BonusSet();
	public ArrayList<Crewman> crew = new ArrayList<>();
	public BonusSet currentBonuses = new BonusSet();
	public double dangerCache;
	public ArrayList<Decal> decals = new ArrayList<>();
	public String designName;
	public boolean enginesRunning = true;
	public int explosionAmount;
	public Airship fireAt;
	public FireMode fireMode = FireMode.NORMAL;
	public boolean flipTo;
	public boolean flipped;
	public boolean focusOnFirefighting;
	public boolean focusOnMoving;
	public boolean focusOnRepair;
	public boolean focusOnShooting;
	public double frontDrag = 1;
	public boolean grounding;
	public int hasBraked;
	public boolean hasHadSpringFriction;
	public boolean isBonusConstruction;
	public GridBody lastGrounded;
	public Pt lastPlaced;
	public boolean lastPlacedFlipped;
	public ArrayList<Module> modules = new ArrayList<>();
	public Pt moveTo = new Pt(0, 0);
	public int msSinceOnGround = 100000;
	public int msUntilNextSailFlap;
	public String networkID;
	public boolean releaseOneUseLift;
	public boolean releaseOneUsePropulsion;
	public boolean releaseOneUseWeapons;
	public boolean sitting;
	public boolean suspendiumRunning = true;
	public boolean switchedReserve;
	public int tempNumDesignCounter;
	public Airship tetherAt;
	public ArrayList<Tile> tiles = new ArrayList<>();
	public int timeMovingInSameXDirection;
	public double topDrag = 1;
	public ShipType type;
	public int version;

	private String name = "";
	private Airship originalDesign;
	private final TreeMap<String, Integer> stats = new TreeMap<>();
	private Tile[][] grid = new Tile[0][0];
	private int mass = 1;

	public Airship(JSONObject o) {
		this(o, false);
	}

	/** Reads a ship; as a design (design = true) every part is new and the ship is repaired. */
	public Airship(JSONObject o, boolean design) {
		type = ShipType.valueOf(o.optString("type", ShipType.AIRSHIP.name()));
		name = o.optString("name", "");
		constructionBonuses = readBonuses(o.optJSONArray("constructionBonuses"));
		currentBonuses = o.has("currentBonuses") ? readBonuses(o.getJSONArray("currentBonuses")) : constructionBonuses.clone();
		setX(o.optDouble("x", 0));
		setY(o.optDouble("y", 0));
		flipped = o.optBoolean("flipped", false);
		flipTo = o.optBoolean("flipTo", flipped);
		networkID = o.optString("networkID", null);
		designName = o.optString("designName", null);
		version = o.optInt("version", 0);
		isBonusConstruction = o.optBoolean("isBonusConstruction", false);
		JSONArray ma = o.getJSONArray("modules");
		for (int i = 0; i < ma.length(); i++) {
			JSONObject mo = ma.getJSONObject(i);
			if (design) {
				JSONObject fresh = new JSONObject().put("type", mo.getString("type")).put("x", mo.getInt("x")).put("y", mo.getInt("y"))
					.put("ammoLeft", 0).put("msUntilCoal", 0).put("fire", 0).put("hp", 0);
				if (mo.has("externalPaint")) { fresh.put("externalPaint", mo.getString("externalPaint")); }
				mo = fresh;
			}
			Module m = new Module(mo, this);
			modules.add(m);
			addTiles(m);
		}
		rebuildGrid();
		JSONArray ta = o.optJSONArray("tiles");
		for (int i = 0; ta != null && i < ta.length(); i++) {
			JSONObject to = ta.getJSONObject(i);
			Tile t = tileAt(to.getInt("x"), to.getInt("y"));
			if (t == null) { continue; }
			if (design) { to = new JSONObject().put("type", to.getString("type")).put("hp", 0).put("window", to.optBoolean("window", false)).put("paint", to.opt("paint")); }
			t.armour = new ArmourPlate(to, this);
		}
		JSONArray da = o.optJSONArray("decals");
		for (int i = 0; da != null && i < da.length(); i++) {
			decals.add(new Decal(da.getJSONObject(i)));
		}
		if (!design) {
			setxSpeed(o.optDouble("xSpeed", 0));
			setySpeed(o.optDouble("ySpeed", 0));
			captured = o.optBoolean("captured", false);
			fireMode = FireMode.valueOf(o.optString("fireMode", FireMode.NORMAL.name()));
			aircraftMode = AircraftBehaviourMode.valueOf(o.optString("aircraftMode", AircraftBehaviourMode.NORMAL.name()));
			focusOnFirefighting = o.optBoolean("focusOnFirefighting", false);
			focusOnMoving = o.optBoolean("focusOnMoving", false);
			focusOnRepair = o.optBoolean("focusOnRepair", false);
			focusOnShooting = o.optBoolean("focusOnShooting", false);
			releaseOneUseLift = o.optBoolean("releaseOneUseLift", false);
			releaseOneUsePropulsion = o.optBoolean("releaseOneUsePropulsion", false);
			releaseOneUseWeapons = o.optBoolean("releaseOneUseWeapons", false);
			enginesRunning = o.optBoolean("enginesRunning", true);
			suspendiumRunning = o.optBoolean("suspendiumRunning", true);
			grounding = o.optBoolean("grounding", false);
			sitting = o.optBoolean("sitting", false);
			switchedReserve = o.optBoolean("switchedReserve", false);
			commandPoints = o.optInt("commandPoints", COMMAND_POINTS_REQUIRED);
			explosionAmount = o.optInt("explosionAmount", 0);
			hasBraked = o.optInt("hasBraked", 0);
			msUntilNextSailFlap = o.optInt("msUntilNextSailFlap", 0);
			timeMovingInSameXDirection = o.optInt("timeMovingInSameXDirection", 0);
			msSinceOnGround = o.optInt("msSinceOnGround", msSinceOnGround);
			JSONObject so = o.optJSONObject("stats");
			if (so != null) {
				for (String k : so.keySet()) { stats.put(k, so.getInt(k)); }
			}
			if (o.has("originalDesign")) { originalDesign = new Airship(o.getJSONObject("originalDesign"), false); }
		}
		JSONObject mt = o.optJSONObject("moveTo");
		moveTo = mt == null ? new Pt(getX(), getY()) : new Pt(mt.getDouble("x"), mt.getDouble("y"));
		structureChanged(false);
		if (design) { repair(); }
	}

	/** A new, empty design of the given type with a random name. */
	public Airship(ShipType shipType, Locale locale, Random r) {
		type = shipType;
		name = getRandomName(shipType, locale, r);
		commandPoints = COMMAND_POINTS_REQUIRED;
		structureChanged(false);
	}

	private static BonusSet readBonuses(JSONArray a) {
		BonusSet bs = new BonusSet();
		for (int i = 0; a != null && i < a.length(); i++) {
			bs.contains[Bonus.ofName(a.getString(i)).ordinal()] = true;
		}
		return bs;
	}

	private static JSONArray writeBonuses(BonusSet bs) {
		JSONArray a = new JSONArray();
		for (Bonus b : bs.list()) { a.put(b.name); }
		return a;
	}

	/** Writes exactly what new Airship(JSONObject) reads; c (may be null) lets modules refer to their targets. */
	public JSONObject toJSON(Combat c) {
		JSONObject o = new JSONObject()
			.put("type", type.name())
			.put("name", name)
			.put("x", getX())
			.put("y", getY())
			.put("xSpeed", getxSpeed())
			.put("ySpeed", getySpeed())
			.put("flipped", flipped)
			.put("flipTo", flipTo)
			.put("version", version)
			.put("isBonusConstruction", isBonusConstruction)
			.put("captured", captured)
			.put("fireMode", fireMode.name())
			.put("aircraftMode", aircraftMode.name())
			.put("focusOnFirefighting", focusOnFirefighting)
			.put("focusOnMoving", focusOnMoving)
			.put("focusOnRepair", focusOnRepair)
			.put("focusOnShooting", focusOnShooting)
			.put("releaseOneUseLift", releaseOneUseLift)
			.put("releaseOneUsePropulsion", releaseOneUsePropulsion)
			.put("releaseOneUseWeapons", releaseOneUseWeapons)
			.put("enginesRunning", enginesRunning)
			.put("suspendiumRunning", suspendiumRunning)
			.put("grounding", grounding)
			.put("sitting", sitting)
			.put("switchedReserve", switchedReserve)
			.put("commandPoints", commandPoints)
			.put("explosionAmount", explosionAmount)
			.put("hasBraked", hasBraked)
			.put("msUntilNextSailFlap", msUntilNextSailFlap)
			.put("timeMovingInSameXDirection", timeMovingInSameXDirection)
			.put("msSinceOnGround", msSinceOnGround)
			.put("moveTo", new JSONObject().put("x", moveTo.x).put("y", moveTo.y))
			.put("constructionBonuses", writeBonuses(constructionBonuses))
			.put("currentBonuses", writeBonuses(currentBonuses))
			.put("stats", new JSONObject(stats));
		o.put("networkID", networkID == null ? "" : networkID);
		if (designName != null) { o.put("designName", designName); }
		JSONArray ma = new JSONArray();
		for (Module m : modules) { ma.put(m.toJSON(c)); }
		o.put("modules", ma);
		JSONArray ta = new JSONArray();
		for (Tile t : tiles) { ta.put(t.armour.toJSON().put("x", t.x).put("y", t.y)); }
		o.put("tiles", ta);
		JSONArray da = new JSONArray();
		for (Decal d : decals) { da.put(d.toJSON()); }
		o.put("decals", da);
		JSONArray ua = new JSONArray();
		for (Mod m : getUsedMods()) { ua.put(new JSONObject().put("id", m.id).put("en", m.getIdeallyEnglishName())); }
		o.put("usedMods", ua);
		if (originalDesign != null) { o.put("originalDesign", originalDesign.toJSON(null)); }
		return o;
	}

	/** Once every ship of a combat read from its JSON exists: hands each module its JSON to find its target. */
	public void finishWithCombat(JSONObject o, Combat c) {
		JSONArray ma = o.getJSONArray("modules");
		for (int i = 0; i < ma.length() && i < modules.size(); i++) {
			modules.get(i).finishWithCombat(ma.getJSONObject(i), c);
		}
	}

	public Airship clone() {
		return new Airship(toJSON(null));
	}

	public static String getRandomName(ShipType shipType, Locale locale, Random r) {
		return shipType == ShipType.BUILDING ? AGame.getBuildingName(locale, r) : AGame.getShipName(locale, r);
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
	}

	// ---------------------------------------------------------------------------------------------
	// Grid
	// ---------------------------------------------------------------------------------------------

	public int getWidth() {
		return grid.length == 0 ? 0 : grid[0].length;
	}

	public int getHeight() {
		return grid.length;
	}

	@Override public int getGridWidth() { return getWidth(); }
	@Override public int getGridHeight() { return getHeight(); }
	@Override public double getBBWidth() { return getWidth() * 16; }
	@Override public double getBBHeight() { return getHeight() * 16; }

	public int getIntX() {
		return (int) StrictMath.floor(getX());
	}

	public int getIntY() {
		return (int) StrictMath.floor(getY());
	}

	/** The world column (counted from the ship's left edge) of a part w tiles wide at design column x. */
	public int gridXToWorldX(int x, int w) {
		return gridXToWorldX(x, w, flipped);
	}

	public int gridXToWorldX(int x, int w, boolean flipped) {
		return flipped ? getWidth() - x - w : x;
	}

	/** The tile at design coordinates, or null. */
	public Tile tileAt(int x, int y) {
		return y < 0 || x < 0 || y >= grid.length || x >= grid[0].length ? null : grid[y][x];
	}

	/** The tile at world grid coordinates (columns counted from the ship's left edge in the world), or null. */
	private Tile worldTileAt(int wx, int wy) {
		return tileAt(gridXToWorldX(wx, 1), wy);
	}

	public Module moduleAt(int x, int y) {
		Tile t = tileAt(x, y);
		return t == null ? null : t.module;
	}

	public boolean hasModuleTypeAny(ModuleType mt) {
		for (Module m : modules) {
			if (m.type == mt) { return true; }
		}
		return false;
	}

	private void addTiles(Module m) {
		ArmourType own = m.type.getArmourType();
		for (int dy = 0; dy < m.type.getH(); dy++) {
			for (int dx = 0; dx < m.type.getW(); dx++) {
				ArmourPlate a = new ArmourPlate(false, this);
				if (own != null) {
					a.setType(own);
				} else if (m.type.isExternal()) {
					a.setType(ArmourType.ofName("NONE"));
				}
				tiles.add(new Tile(this, m, m.x + dx, m.y + dy, a));
			}
		}
	}

	private void rebuildGrid() {
		int w = 0, h = 0;
		for (Tile t : tiles) {
			w = StrictMath.max(w, t.x + 1);
			h = StrictMath.max(h, t.y + 1);
		}
		grid = new Tile[h][w];
		for (Tile t : tiles) {
			grid[t.y][t.x] = t;
		}
	}

	/** Moves every part by (sx, sy) in the grid. */
	private void shiftContents(int sx, int sy) {
		for (Module m : modules) { m.x += sx; m.y += sy; }
		for (Tile t : tiles) { t.x += sx; t.y += sy; }
		for (Decal d : decals) { d.x += sx; d.y += sy; }
	}

	/**
	 * Recomputes what follows from the grid: pathing, outline, module HP, weight and drag. With keepFull, modules at
	 * full HP stay at full HP when their maximum changes (editing).
	 */
	private void structureChanged(boolean keepFull) {
		rebuildGrid();
		for (Tile t : tiles) {
			t.canOccupy = !t.module.type.isExternal() || t.module.type.getCrew(currentBonuses) > 0;
		}
		int bonusHP = getBonusHPPerTile();
		double stress = getStructuralStressHPMultiplier();
		for (Module m : modules) {
			boolean full = m.hp == m.getMaxHP();
			m.calcMaxHP(bonusHP, stress);
			if (keepFull && full) {
				m.hp = m.getMaxHP();
				m.lowestHP = m.hp;
			}
		}
		calcConcavePoints();
		updateWeight();
		calcDrag();
	}

	/**
	 * Adds a module at design coordinates without checking the rules. Coordinates left of or above the grid grow it:
	 * every part then moves right or down, and the ship's position changes so that nothing moves in the world. The first
	 * module goes to 0, 0, the ship moving to where it was asked to be.
	 */
	public Module quickAddModule(ModuleType mt, int x, int y) {
		if (tiles.isEmpty()) {
			setX(getX() + x * 16);
			setY(getY() + y * 16);
			x = y = 0;
		}
		int w = getWidth();
		int sx = StrictMath.max(0, -x), sy = StrictMath.max(0, -y);
		int newW = StrictMath.max(w + sx, x + sx + mt.getW());
		shiftContents(sx, sy);
		setX(getX() - (flipped ? newW - w - sx : sx) * 16);
		setY(getY() - sy * 16);
		Module m = new Module(this, mt, x + sx, y + sy);
		modules.add(m);
		addTiles(m);
		structureChanged(true);
		m.repairFully();
		return m;
	}

	/** Removes a module, its tiles and the decals that no longer lie on tiles; the grid shrinks to what is left. */
	public void removeModule(Module m) {
		modules.remove(m);
		for (int i = tiles.size() - 1; i >= 0; i--) {
			if (tiles.get(i).module == m) { tiles.remove(i); }
		}
		int w = getWidth();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1;
		for (Tile t : tiles) {
			minX = StrictMath.min(minX, t.x);
			minY = StrictMath.min(minY, t.y);
			maxX = StrictMath.max(maxX, t.x);
		}
		if (tiles.isEmpty()) {
			minX = minY = 0;
		}
		shiftContents(-minX, -minY);
		setX(getX() + (flipped ? w - maxX - 1 : minX) * 16);
		setY(getY() + minY * 16);
		rebuildGrid();
		for (int i = decals.size() - 1; i >= 0; i--) {
			Decal d = decals.get(i);
			if (!onTiles(d.type, d.x, d.y)) { decals.remove(i); }
		}
		structureChanged(true);
	}

	/** Removes every module, tile and decal. */
	public void clear() {
		modules.clear();
		tiles.clear();
		decals.clear();
		structureChanged(false);
	}

	/**
	 * Whether mt at design coordinates x, y overlaps no module outside ignore and, with obstructions, keeps clear the
	 * space below the modules that touch the ground (wheels, legs, springs): nothing may lie under them.
	 */
	public boolean noModuleOverlapsOrObstructions(ModuleType mt, int x, int y, boolean obstructions, Collection<Module> ignore) {
		for (int yy = y; yy < y + mt.getH(); yy++) {
			for (int xx = x; xx < x + mt.getW(); xx++) {
				Tile t = tileAt(xx, yy);
				if (t != null && !ignore.contains(t.module)) { return false; }
			}
		}
		if (!obstructions) { return true; }
		for (Module m : modules) {
			if (ignore.contains(m)) { continue; }
			if (touchesGround(m.type) && x < m.x + m.type.getW() && m.x < x + mt.getW() && y + mt.getH() > m.y + m.type.getH()) {
				return false;
			}
			if (touchesGround(mt) && m.x < x + mt.getW() && x < m.x + m.type.getW() && m.y + m.type.getH() > y + mt.getH()) {
				return false;
			}
		}
		return true;
	}

	private static boolean touchesGround(ModuleType mt) {
		return !mt.getWheelSpecs().isEmpty() || !mt.getLegSpecs().isEmpty() || !mt.getSprings().isEmpty();
	}

	/**
	 * The rules for placing a module: it must be available for this type of ship, overlap and obstruct nothing, keep
	 * the design within MAX_SIZE tiles, and rest against the ship (share an edge with a module) unless it is the first.
	 */
	public boolean canAddModule(ModuleType mt, int x, int y) {
		if (!mt.availableFor(type)) { return false; }
		if (!noModuleOverlapsOrObstructions(mt, x, y, true, Collections.<Module>emptyList())) { return false; }
		if (StrictMath.max(getWidth(), x + mt.getW()) - StrictMath.min(0, x) > MAX_SIZE
			|| StrictMath.max(getHeight(), y + mt.getH()) - StrictMath.min(0, y) > MAX_SIZE) {
			return false;
		}
		if (modules.isEmpty()) { return true; }
		for (int i = 0; i < mt.getW(); i++) {
			if (tileAt(x + i, y - 1) != null || tileAt(x + i, y + mt.getH()) != null) { return true; }
		}
		for (int i = 0; i < mt.getH(); i++) {
			if (tileAt(x - 1, y + i) != null || tileAt(x + mt.getW(), y + i) != null) { return true; }
		}
		return false;
	}

	private boolean onTiles(DecalType dt, int x, int y) {
		for (int yy = y; yy < y + dt.h; yy++) {
			for (int xx = x; xx < x + dt.w; xx++) {
				if (tileAt(xx, yy) == null) { return false; }
			}
		}
		return true;
	}

	/** A decal must lie wholly on the ship's tiles and not overlap another decal of its layer (other than those ignored). */
	public boolean canAddDecal(DecalType dt, int x, int y, int layer, List ignore) {
		if (!onTiles(dt, x, y)) { return false; }
		for (Decal d : decals) {
			if (d.layer != layer || ignore.contains(d)) { continue; }
			if (x < d.x + d.type.w && d.x < x + dt.w && y < d.y + d.type.h && d.y < y + dt.h) { return false; }
		}
		return true;
	}

	public Decal addDecal(DecalType dt, int x, int y, int layer) {
		Decal d = new Decal(dt, x, y, layer);
		decals.add(d);
		return d;
	}

	/** Removes the topmost decal covering design cell x, y; returns its type, or null. */
	public DecalType removeDecalAt(int x, int y) {
		return removeDecalAt(x, y, -1);
	}

	/** As removeDecalAt(x, y), only on the given layer (-1: any). */
	public DecalType removeDecalAt(int x, int y, int layer) {
		for (int l = 1; l >= 0; l--) {
			if (layer != -1 && layer != l) { continue; }
			for (int i = decals.size() - 1; i >= 0; i--) {
				Decal d = decals.get(i);
				if (d.layer == l && x >= d.x && x < d.x + d.type.w && y >= d.y && y < d.y + d.type.h) {
					decals.remove(i);
					return d.type;
				}
			}
		}
		return null;
	}

	/** Whether every tile joins every other through shared edges. */
	public boolean isFullyConnected() {
		return floodCount(false) == tiles.size();
	}

	/** Whether crew can walk between every pair of tiles they can stand in. */
	public boolean isPathingFullyConnected() {
		int occupiable = 0;
		for (Tile t : tiles) {
			if (t.canOccupy) { occupiable++; }
		}
		return floodCount(true) == occupiable;
	}

	private int floodCount(boolean walking) {
		Tile start = null;
		for (Tile t : tiles) {
			if (!walking || t.canOccupy) { start = t; break; }
		}
		if (start == null) { return 0; }
		HashSet<Tile> seen = new HashSet<>();
		ArrayDeque<Tile> q = new ArrayDeque<>();
		seen.add(start);
		q.add(start);
		while (!q.isEmpty()) {
			Tile t = q.poll();
			for (Tile n : walking ? walkableNeighbours(t) : new Tile[] { tileAt(t.x - 1, t.y), tileAt(t.x + 1, t.y), tileAt(t.x, t.y - 1), tileAt(t.x, t.y + 1) }) {
				if (n != null && seen.add(n)) { q.add(n); }
			}
		}
		return seen.size();
	}

	/**
	 * The tiles a crewman can step to from t: across a module, or through doors (side doors on both facing walls, an up
	 * door in the top of the lower module).
	 */
	public Tile[] walkableNeighbours(Tile t) {
		Tile[] ns = { tileAt(t.x - 1, t.y), tileAt(t.x + 1, t.y), tileAt(t.x, t.y - 1), tileAt(t.x, t.y + 1) };
		for (int i = 0; i < 4; i++) {
			Tile n = ns[i];
			if (n == null) { continue; }
			Tile a = i == 0 || i == 2 ? n : t, b = a == n ? t : n;
			boolean ok = t.canOccupy && n.canOccupy && (n.module == t.module || (i < 2
				? a.module.type.getRightDoors()[a.y - a.module.y] && b.module.type.getLeftDoors()[b.y - b.module.y]
				: b.module.type.getUpDoors()[b.x - b.module.x]));
			if (!ok) { ns[i] = null; }
		}
		return ns;
	}

	// ---------------------------------------------------------------------------------------------
	// Stats
	// ---------------------------------------------------------------------------------------------

	/** The cost of the ship's modules and armour. */
	public int getCost() {
		double c = 0;
		for (Module m : modules) { c += m.type.getCost(currentBonuses); }
		for (Tile t : tiles) { c += t.armour.type.getCost(currentBonuses); }
		return (int) StrictMath.round(c * type.costMult);
	}

	/**
	 * What making this ship out of from costs: the parts from lacks (or holds of another type), and repairs. The two
	 * grids are lined up where most modules match, since a ship that lost modules may have shrunk its grid.
	 */
	public int getRefitCostFrom(Airship from) {
		int bx = 0, by = 0, best = -1;
		for (Module a : modules) {
			for (Module b : from.modules) {
				if (a.type != b.type) { continue; }
				int dx = b.x - a.x, dy = b.y - a.y, n = 0;
				for (Module m : modules) {
					Module fm = from.moduleAt(m.x + dx, m.y + dy);
					if (fm != null && fm.type == m.type && fm.x == m.x + dx && fm.y == m.y + dy) { n++; }
				}
				if (n > best) {
					best = n;
					bx = dx;
					by = dy;
				}
			}
		}
		double c = 0;
		for (Module m : modules) {
			Module fm = from.moduleAt(m.x + bx, m.y + by);
			if (fm == null || fm.type != m.type || fm.x != m.x + bx || fm.y != m.y + by) {
				c += m.type.getCost(currentBonuses);
			} else if (fm.getMaxHP() > 0 && fm.hp < fm.getMaxHP()) {
				c += m.type.getCost(currentBonuses) * (fm.getMaxHP() - StrictMath.max(0, fm.hp)) / (double) fm.getMaxHP();
			}
		}
		for (Tile t : tiles) {
			Tile ft = from.tileAt(t.x + bx, t.y + by);
			int cost = t.armour.type.getCost(currentBonuses);
			if (ft == null || ft.armour.type != t.armour.type) {
				c += cost;
			} else if (ft.armour.getMaxHP() > 0 && ft.armour.hp < ft.armour.getMaxHP()) {
				c += cost * (ft.armour.getMaxHP() - StrictMath.max(0, ft.armour.hp)) / (double) ft.armour.getMaxHP();
			}
		}
		return (int) StrictMath.ceil(c * type.costMult);
	}

	public int maintenanceCost() {
		double c = 0;
		for (Module m : modules) { c += m.type.maintenanceCost(currentBonuses); }
		return (int) StrictMath.round(c * type.maintenanceMult);
	}

	public int getMass() {
		return mass;
	}

	/** Recomputes the mass: module and armour weights, less what one-use weapons lose once spent. */
	public void updateWeight() {
		int m = 0;
		for (Module mod : modules) {
			m += mod.type.getWeight(currentBonuses);
			if (mod.type.getClip(currentBonuses) > 0 && mod.ammoLeft == 0 && !mod.type.canResupplyInCombat(currentBonuses)) {
				m -= mod.type.getFiredWeightDecrease(currentBonuses);
			}
		}
		for (Tile t : tiles) { m += t.armour.type.getWeight(currentBonuses); }
		mass = StrictMath.max(1, m);
	}

	@Override
	public int getCollisionMass() {
		return getMass();
	}

	private int lift(boolean withOneUse) {
		int l = 0;
		for (Module m : modules) {
			if (m.hp > 0 && (withOneUse || m.type.canResupplyInCombat(currentBonuses))) { l += m.type.getLift(currentBonuses); }
		}
		return l;
	}

	/** How far above the floor (y = 512) the ship's lift can hold it, in pixels; as LandFormation.availableServiceCeiling. */
	public double serviceCeiling() {
		return type.onGround ? 0 : lift(false) * 800.0 / getMass() - 400;
	}

	public int serviceCeilingWithActivatedOneUseLifts() {
		return type.onGround ? 0 : lift(true) * 800 / getMass() - 400;
	}

	/** The upward force of the ship's lift at height y, as LandFormation.availableSuspendiumForce. */
	public double availableSuspendiumForce(boolean withOneUse) {
		return lift(withOneUse) * 800.0 / (400 + 512 - getY()) * 0.001;
	}

	/** The forward force of the ship's intact engines. */
	public double getPropulsion() {
		double p = 0;
		for (Module m : modules) {
			if (m.hp > 0) { p += m.type.getPropulsion(currentBonuses); }
		}
		return p * PROPULSION_FORCE;
	}

	/** Top speed forwards in pixels per ms: where propulsion and air friction balance. */
	public double getSpeed() {
		double p = getPropulsion();
		return p <= 0 ? 0 : StrictMath.sqrt(p / getMass() / horizontalAirFriction(!flipped));
	}

	/** How far below the grid the wheels, legs and springs reach, in pixels. */
	public int groundOffset() {
		double off = 0;
		for (Module m : modules) {
			double below = (getHeight() - m.y - m.type.getH()) * 16;
			for (Wheel w : m.wheels) { off = StrictMath.max(off, w.yOffset + w.spec.radius - below); }
			for (Spring s : m.type.getSprings()) { off = StrictMath.max(off, s.baseLength - below); }
			for (Leg l : m.legs) { off = StrictMath.max(off, l.spec.yOffset * 16 + l.spec.upperLimbLength * 2 * Leg.STANDING - m.type.getH() * 16 - below); }
		}
		return (int) StrictMath.ceil(off);
	}

	public int getBonusHPPerTile() {
		int b = 0;
		for (Module m : modules) { b += m.type.getShipHPBonus(currentBonuses); }
		return b;
	}

	/** Stress above GameSetting.minStructuralStress costs module HP, up to maxStructuralStressHPPenalty. */
	public double getStructuralStressHPMultiplier() {
		int stress = 0;
		for (Module m : modules) { stress += m.type.getStructuralStressAmount(currentBonuses); }
		double penalty = StrictMath.max(0, stress - GameSetting.minStructuralStress) / (double) GameSetting.structuralStressPerHPPenalty;
		return 1 - StrictMath.min(GameSetting.maxStructuralStressHPPenalty, penalty);
	}

	/** The ship type's jitter times the accuracy bonuses of its intact modules. */
	public double getInaccuracyMultiplier() {
		double m = type.jitterMult;
		for (Module mod : modules) {
			if (mod.hp > 0) { m *= mod.type.getAccuracyBonus(currentBonuses); }
		}
		return m;
	}

	public int getTotalResource(Resource r) {
		int n = 0;
		for (Module m : modules) { n += m.getResource(r); }
		return n;
	}

	private int capacity(Resource r) {
		int n = 0;
		for (Module m : modules) {
			switch (r) {
				case AMMO: n += m.type.getAmmo(currentBonuses); break;
				case COAL: n += m.type.getCoal(currentBonuses); break;
				case WATER: n += m.type.getWater(currentBonuses); break;
				case REPAIR: n += m.type.getRepair(currentBonuses); break;
				default: break;
			}
		}
		return n;
	}

	private Airship original() {
		return originalDesign == null ? this : originalDesign;
	}

	public int getRepairCapacity() { return capacity(Resource.REPAIR); }
	public int getOriginalAmmoCapacity() { return original().capacity(Resource.AMMO); }
	public int getOriginalCoalCapacity() { return original().capacity(Resource.COAL); }
	public int getOriginalWaterCapacity() { return original().capacity(Resource.WATER); }
	public int getOriginalRepairCapacity() { return original().capacity(Resource.REPAIR); }

	/** The berths of the original design: the crew the ship sets out with. */
	public int getOriginalAllQuartered() {
		int n = 0;
		for (Module m : original().modules) { n += m.type.getQuarters(currentBonuses); }
		return n;
	}

	public int getActiveCrewCount() {
		int n = 0;
		for (Crewman c : crew) {
			if (c.active()) { n++; }
		}
		return n;
	}

	public Airship getOriginalDesign() {
		return originalDesign;
	}

	/** Remembers the ship as it is now as the design it is repaired and refitted back to. */
	public void updateOriginalDesign() {
		originalDesign = null;
		originalDesign = clone();
	}

	/** The bonuses the ship's parts need. */
	public BonusSet getRequiredBonuses() {
		BonusSet bs = new BonusSet();
		for (Module m : modules) {
			if (m.type.getRequired() != null) { bs.contains[m.type.getRequired().ordinal()] = true; }
		}
		for (Tile t : tiles) {
			if (t.armour.type.required != null) { bs.contains[t.armour.type.required.ordinal()] = true; }
		}
		return bs;
	}

	/** The mods whose module, armour and decal types the ship uses, in load order. */
	public ArrayList<Mod> getUsedMods() {
		ArrayList<Mod> l = new ArrayList<>();
		ArrayList<Loadable> used = new ArrayList<>();
		for (Module m : modules) { used.add(m.type); }
		for (Tile t : tiles) { used.add(t.armour.type); }
		for (Decal d : decals) { used.add(d.type); }
		for (Loadable u : used) {
			if (u.mod != null && !l.contains(u.mod)) { l.add(u.mod); }
		}
		return l;
	}

	public void setBaseBonuses(BonusSet bonuses) {
		constructionBonuses = bonuses.clone();
		currentBonuses = bonuses.clone();
		structureChanged(true);
	}

	public int getStat(String s) {
		Integer v = stats.get(s);
		return v == null ? 0 : v;
	}

	public void incStat(String s) {
		changeStat(s, 1);
	}

	public void changeStat(String s, int i) {
		stats.put(s, getStat(s) + i);
	}

	// ---------------------------------------------------------------------------------------------
	// Abilities and reasons
	// ---------------------------------------------------------------------------------------------

	public boolean canFly() {
		return !type.onGround && serviceCeilingWithActivatedOneUseLifts() > 0;
	}

	public boolean canShoot() {
		for (Module m : modules) {
			if (m.hp > 0 && m.type.isWeapon()) { return true; }
		}
		return false;
	}

	public boolean canRepair() {
		return getTotalResource(Resource.REPAIR) > 0;
	}

	public boolean canFirefight() {
		return getTotalResource(Resource.WATER) > 0;
	}

	/** Whether the ship carries flying crew to command. */
	public boolean canGiveAircraftCommands() {
		for (Module m : modules) {
			CrewType ct = m.type.getQuartersType(currentBonuses);
			if (m.type.getQuarters(currentBonuses) > 0 && ct != null && ct.canFly) { return true; }
		}
		return false;
	}

	public boolean hasFlyers() {
		for (Crewman c : crew) {
			if (c.type.canFly && c.alive()) { return true; }
		}
		return false;
	}

	public boolean hasCrewType(CrewType ct) {
		for (Crewman c : crew) {
			if (c.type == ct && c.alive()) { return true; }
		}
		return false;
	}

	public boolean hasCrewTypeAny(ArrayList<CrewType> types) {
		for (CrewType ct : types) {
			if (hasCrewType(ct)) { return true; }
		}
		return false;
	}

	private boolean hasOneUse(int kind) {
		for (Module m : modules) {
			if (m.hp <= 0 || m.type.canResupplyInCombat(currentBonuses)) { continue; }
			if (kind == 0 ? m.type.isWeapon() : kind == 1 ? m.type.getLift(currentBonuses) > 0 : m.type.getPropulsion(currentBonuses) > 0) { return true; }
		}
		return false;
	}

	public boolean hasOneUseWeapons() { return hasOneUse(0); }
	public boolean hasOneUseLift() { return hasOneUse(1); }
	public boolean hasOneUsePropulsion() { return hasOneUse(2); }

	public boolean isArmedOrHasTroops() {
		for (Module m : modules) {
			if (m.hp <= 0) { continue; }
			if (m.type.isWeapon() || !m.tentacles.isEmpty()) { return true; }
			CrewType ct = m.type.getQuartersType(currentBonuses);
			if (m.type.getQuarters(currentBonuses) > 0 && ct != null && ct.canBoard) { return true; }
		}
		return false;
	}

	/** The ship is out of command for good once no module that gives command is left intact. */
	public boolean isPermanentlyNotUnderCommand() {
		for (Module m : modules) {
			if (m.hp > 0 && m.type.getCommand(currentBonuses) > 0) { return false; }
		}
		return true;
	}

	public boolean generatesCommandPoints() {
		for (Module m : modules) {
			if (m.type.getCommand(currentBonuses) > 0 && m.running()) { return true; }
		}
		return false;
	}

	public int commandPointsRequired() {
		return COMMAND_POINTS_REQUIRED;
	}

	public boolean readyForCommand() {
		return !captured && generatesCommandPoints() && commandPoints >= commandPointsRequired();
	}

	public boolean canBeBoarded() {
		if (captured) { return false; }
		for (Tile t : tiles) {
			if (t.canOccupy) { return true; }
		}
		return false;
	}

	public boolean isBeingBoarded() {
		for (Crewman b : boarders) {
			if (b.active()) { return true; }
		}
		return false;
	}

	public boolean inCombat(Combat combat) {
		for (Combat.Side s : combat.sides) {
			if (s.ships.contains(this)) { return true; }
		}
		return false;
	}

	/** Why the ship can take no useful part in a fight as it is now, or null. */
	public String uselessReason() {
		return uselessReason(false);
	}

	/** Why the ship would still be useless once repaired between fights (destroyed modules stay destroyed), or null. */
	public String uselessReasonPostRepair() {
		return uselessReason(true);
	}

	private String uselessReason(boolean postRepair) {
		int quarters = 0, crewNeeded = 0;
		boolean intact = false;
		for (Module m : modules) {
			if (m.hp <= 0) { continue; }
			intact = true;
			quarters += m.type.getQuarters(currentBonuses);
			crewNeeded += m.type.getCrew(currentBonuses);
		}
		if (!intact) { return Lang._t("useless_no_modules"); }
		if (isPermanentlyNotUnderCommand()) { return Lang._t("useless_no_command"); }
		if (crewNeeded > 0 && (postRepair || crew.isEmpty() ? quarters == 0 : getActiveCrewCount() == 0)) { return Lang._t("useless_no_crew"); }
		if (!type.onGround && serviceCeilingWithActivatedOneUseLifts() <= 0) { return Lang._t("useless_cannot_fly"); }
		if (type.mobile && getPropulsion() <= 0) { return Lang._t("useless_cannot_move"); }
		return null;
	}

	/** Why the ship cannot hurt an enemy (no weapons, tentacles or boarders), or null. */
	public String harmlessReason() {
		return isArmedOrHasTroops() ? null : Lang._t("harmless_unarmed");
	}

	/** The danger the ship poses, used by weapons to choose targets: 0 once nothing of it is intact, else its intact weapons' worth. */
	public void precalcAIValues(Combat combat) {
		double d = 0;
		boolean intact = false;
		for (Module m : modules) {
			if (m.hp <= 0) { continue; }
			intact = true;
			if (m.type.isWeapon() || !m.tentacles.isEmpty()) { d += m.type.getCost(currentBonuses); }
		}
		dangerCache = captured || !intact ? 0 : 1 + d;
	}

	// ---------------------------------------------------------------------------------------------
	// Repair, flipping, parts
	// ---------------------------------------------------------------------------------------------

	/** Restores every module, plate and resource, and the ship's readiness; the stats ammo, coal, water, repair record the stores it sets out with. */
	public void repair() {
		structureChanged(false);
		for (Module m : modules) { m.repairFully(); }
		for (Tile t : tiles) { t.armour.repair(); }
		captured = false;
		boarders.clear();
		board = null;
		fireAt = null;
		tetherAt = null;
		explosionAmount = 0;
		hasBraked = 0;
		grounding = false;
		sitting = false;
		enginesRunning = true;
		suspendiumRunning = true;
		releaseOneUseLift = releaseOneUsePropulsion = releaseOneUseWeapons = false;
		commandPoints = commandPointsRequired();
		updateWeight();
		for (Resource r : new Resource[] { Resource.AMMO, Resource.COAL, Resource.WATER, Resource.REPAIR }) {
			stats.put(r.name().toLowerCase(Locale.ENGLISH), getTotalResource(r));
		}
	}

	/** Turns the ship round where it stands (flipTo, the facing a move order asks for, is left alone). */
	public void setFlipped(boolean b, Combat combat) {
		for (Module m : modules) { m.setTentaclesFlipped(b); }
		flipped = b;
		resetWeaponBarrels();
	}

	public void resetWeaponBarrels() {
		for (Module m : modules) { m.resetWeaponBarrels(); }
	}

	public void resetTentacles() {
		for (Module m : modules) { m.resetTentacles(); }
	}

	public void resetTentaclesForFlipped() {
		for (Module m : modules) { m.setTentaclesFlipped(flipped); }
	}

	/** Places wheels, feet and tentacles where the ship stands now, on ground and floaters. */
	public void initWheelsLegsAndTentacles(LandFormation ground, ArrayList<LandFormation> floaters, ShipList ships) {
		for (Module m : modules) {
			m.initWheels(ground, floaters, ships, true);
			m.resetLegs(ground, floaters);
			m.resetTentacles();
		}
	}

	public boolean grounded() {
		if (lastGrounded != null && msSinceOnGround < 100) { return true; }
		for (Module m : modules) {
			if (m.touchingGround) { return true; }
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Physics
	// ---------------------------------------------------------------------------------------------

	/** Drag from each side: exposed faces (half for shaped tiles) per row or column, times the type's drag. */
	private void calcDrag() {
		double f = 0, b = 0, t = 0, u = 0;
		int rows = 0, cols = 0;
		for (int y = 0; y < getHeight(); y++) {
			boolean any = false;
			for (int x = 0; x < getWidth(); x++) {
				Tile tile = grid[y][x];
				if (tile == null || tile.isMaskedEmpty()) { continue; }
				any = true;
				double face = tile.full() ? 1 : 0.5;
				if (tileAt(x + 1, y) == null) { f += face; }
				if (tileAt(x - 1, y) == null) { b += face; }
			}
			if (any) { rows++; }
		}
		for (int x = 0; x < getWidth(); x++) {
			boolean any = false;
			for (int y = 0; y < getHeight(); y++) {
				Tile tile = grid[y][x];
				if (tile == null || tile.isMaskedEmpty()) { continue; }
				any = true;
				double face = tile.full() ? 1 : 0.5;
				if (tileAt(x, y - 1) == null) { t += face; }
				if (tileAt(x, y + 1) == null) { u += face; }
			}
			if (any) { cols++; }
		}
		double m = type.dragMult / 100.0;
		frontDrag = rows == 0 ? m : f / rows * m;
		backDrag = rows == 0 ? m : b / rows * m;
		topDrag = cols == 0 ? m : t / cols * m;
		bottomDrag = cols == 0 ? m : u / cols * m;
	}

	@Override
	public double horizontalAirFriction(boolean posX) {
		return 0.001 + (posX != flipped ? frontDrag : backDrag) * 0.002 / 5;
	}

	@Override
	public double verticalAirFriction(boolean posY) {
		return 0.001 + (posY ? bottomDrag : topDrag) * 0.002 / 5;
	}

	@Override
	public double elasticity() {
		return 0.2;
	}

	@Override
	public boolean isAtSpeed() {
		return type.mobile;
	}

	@Override
	public boolean isImmobile() {
		return !type.mobile;
	}

	/** A ship leaves the physics once nothing of it is left, or once it is no longer on a side of the combat. */
	@Override
	public boolean removeMe(Combat combat) {
		return modules.isEmpty() || (combat != null && !inCombat(combat));
	}

	@Override
	public boolean canParticleStick(double px, double py) {
		return solidPixelTile(px, py) != null;
	}

	/** The tile with a solid pixel at world point px, py, or null. */
	private Tile solidPixelTile(double px, double py) {
		int wx = (int) StrictMath.floor((px - getX()) / 16), wy = (int) StrictMath.floor((py - getY()) / 16);
		Tile t = worldTileAt(wx, wy);
		if (t == null) { return null; }
		TileMask tm = t.mask();
		if (flipped) { tm = tm.flipped; }
		int mx = StrictMath.min(15, StrictMath.max(0, (int) StrictMath.floor(px - getX() - wx * 16)));
		int my = StrictMath.min(15, StrictMath.max(0, (int) StrictMath.floor(py - getY() - wy * 16)));
		return tm.mask[my][mx] ? t : null;
	}

	/** The tiles whose solid pixels touch b2. */
	private ArrayList<Tile> overlaps(PhysicsRect b2) {
		ArrayList<Tile> l = new ArrayList<>();
		if (b2 == this) { return l; }
		for (Tile t : tiles) {
			int tx = getIntX() + gridXToWorldX(t.x, 1) * 16, ty = getIntY() + t.y * 16;
			if (!Rect2D.intersects(tx, ty, 16, 16, b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())) { continue; }
			TileMask tm = t.mask();
			if (overlapsTile(tm, tx, ty, b2)) { l.add(t); }
		}
		return l;
	}

	private boolean overlapsTile(TileMask tm, int tx, int ty, PhysicsRect b2) {
		if (b2 instanceof Airship) {
			Airship s = (Airship) b2;
			int gx = (int) StrictMath.floor((tx - s.getIntX()) / 16.0), gy = (int) StrictMath.floor((ty - s.getIntY()) / 16.0);
			for (int dy = 0; dy < 2; dy++) {
				for (int dx = 0; dx < 2; dx++) {
					Tile t2 = s.worldTileAt(gx + dx, gy + dy);
					if (t2 != null && tm.intersects(tx, ty, flipped, t2.mask(), s.getIntX() + (gx + dx) * 16, s.getIntY() + (gy + dy) * 16, s.flipped)) { return true; }
				}
			}
			return false;
		}
		if (b2 instanceof LandFormation) {
			LandFormation lf = (LandFormation) b2;
			int gx = (int) StrictMath.floor((tx - lf.getX()) / 16), gy = (int) StrictMath.floor((ty - lf.getY()) / 16);
			for (int dy = 0; dy < 2; dy++) {
				for (int dx = 0; dx < 2; dx++) {
					if (lf.hasNonAirAt(gx + dx, gy + dy) && tm.intersectsBlock(tx, ty, flipped, (int) lf.getX() + (gx + dx) * 16, (int) lf.getY() + (gy + dy) * 16)) { return true; }
				}
			}
			return false;
		}
		if (b2 instanceof WheelBody) {
			return tm != TileMask.EMPTY && ((WheelBody) b2).intersectsWithRect(tx, ty, 16, 16);
		}
		return tm.intersectsRect(tx, ty, flipped, (int) StrictMath.floor(b2.getX()), (int) StrictMath.floor(b2.getY()),
			(int) StrictMath.ceil(b2.getBBWidth()), (int) StrictMath.ceil(b2.getBBHeight()));
	}

	@Override
	public boolean collidesWith(PhysicsRect b2) {
		if (b2 instanceof WheelBody && ((WheelBody) b2).wheel.m.ship == this) { return false; }
		if (b2 instanceof Foot && (!((Foot) b2).isDown || ((Foot) b2).leg.module.ship == this)) { return false; }
		return !overlaps(b2).isEmpty();
	}

	/**
	 * A collision shares the hit energy out over the touching tiles; each takes it times its module's received-damage
	 * multiplier, less its hardness, on its armour first. Touching land or a ship below counts as being on the ground.
	 */
	@Override
	public void doCollision(Body b2, double hitEnergy, Combat combat, boolean atSpeed) {
		ArrayList<Tile> l = overlaps(b2);
		if (l.isEmpty()) { return; }
		if ((b2 instanceof LandFormation || b2 instanceof Airship) && b2.getY() + b2.getBBHeight() / 2 > getY() + getBBHeight() / 2) {
			lastGrounded = (GridBody) b2;
			msSinceOnGround = 0;
		}
		int total = 0;
		for (Tile t : l) {
			int dmg = (int) StrictMath.ceil(hitEnergy * 0.8 / l.size() * t.module.type.getCollisionDamageReceivedMult(currentBonuses))
				- t.module.type.getHardness(currentBonuses);
			if (dmg <= 0) { continue; }
			total += dmg;
			damageTile(t, dmg, 0, 0, combat);
		}
		if (total > 0) {
			changeStat("collisionDamage", total);
			if (atSpeed) {
				combat.play(total > 100 ? MiscCombatSound.LARGE_CRASH : total > 20 ? MiscCombatSound.MEDIUM_CRASH : MiscCombatSound.SMALL_CRASH,
					getX() + getBBWidth() / 2, getY() + getBBHeight() / 2, getxSpeed(), getySpeed(), false);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Damage
	// ---------------------------------------------------------------------------------------------

	/** What the last hit, splash or collision on a tile took from its armour and module together, and from the module alone. */
	public int lastHitDamage, lastHitModuleDamage;

	/** A shot arriving at its target point: the tile with a solid pixel there takes it. Returns that tile, or null for a miss. */
	public Tile hit(Shot shot, Combat combat, boolean onViewingSide) {
		Tile t = solidPixelTile(shot.tX, shot.tY);
		if (t == null) { return null; }
		damageTile(t, shot.getPenDmg(), shot.getBlastDmg(), shot.getDirectDmg(), combat);
		incStat("hitsTaken");
		return t;
	}

	/**
	 * Blast damage around x, y: each tile within radius (the tile at x, y if radius is 0) takes dmg, falling off to
	 * nothing at the edge, as blast. With test, nothing is damaged: each module adds what it would take to its
	 * testExplosionDamageTmp (the editor's explosion overlay); combat may then be null.
	 */
	public void splashHit(Shot shot, double x, double y, int dmg, int radius, boolean onViewingSide, Combat combat, boolean test) {
		for (Tile t : tiles) {
			double cx = getX() + gridXToWorldX(t.x, 1) * 16 + 8, cy = getY() + t.y * 16 + 8;
			double dist = StrictMath.sqrt((cx - x) * (cx - x) + (cy - y) * (cy - y));
			int d;
			if (radius <= 0) {
				d = StrictMath.abs(cx - x) <= 8 && StrictMath.abs(cy - y) <= 8 ? dmg : 0;
			} else {
				d = dist > radius ? 0 : (int) (dmg * (1 - dist / (radius + 8)));
			}
			if (d <= 0) { continue; }
			if (test) {
				int absorb = t.armour.hp > 0 ? t.armour.getBlastDmgAbsorb() : 0;
				t.module.testExplosionDamageTmp += StrictMath.max(0, d - absorb - t.module.getShellBlastAbsorb());
			} else {
				damageTile(t, 0, d, 0, combat);
			}
		}
	}

	/**
	 * Damages one tile: intact armour (and a closed weapon shell) absorbs up to its absorption of penetrating and of
	 * blast damage and loses that much HP; the rest, and all direct damage, goes to the module. Blast that gets through
	 * may set a flammable module on fire. A module brought to 0 HP damages its neighbours.
	 */
	void damageTile(Tile t, int pen, int blast, int direct, Combat combat) {
		ArmourPlate a = t.armour;
		Module m = t.module;
		int penAbsorb = (a.hp > 0 ? a.getPenDmgAbsorb() : 0) + m.getShellPenAbsorb();
		int blastAbsorb = (a.hp > 0 ? a.getBlastDmgAbsorb() : 0) + m.getShellBlastAbsorb();
		int prevArmour = a.hp;
		if (a.hp > 0) {
			a.hp = StrictMath.max(0, a.hp - StrictMath.min(pen, penAbsorb) - StrictMath.min(blast, blastAbsorb));
		}
		int blastThrough = StrictMath.max(0, blast - blastAbsorb);
		int dmg = StrictMath.max(0, pen - penAbsorb) + blastThrough + direct;
		if (combat != null && prevArmour != a.hp) {
			for (ModuleType.FragmentImg fi : a.getFragments(prevArmour, a.hp)) {
				double fx = getX() + gridXToWorldX(t.x, 1) * 16 + fi.dx, fy = getY() + t.y * 16 + fi.dy;
				combat.fragments.add(new Fragment(fi.ssb, flipped ? fi.flipped : fi.img, fx, fy, (AGame.ANIM_R.nextDouble() - 0.5) * 0.1,
					-AGame.ANIM_R.nextDouble() * 0.1, 0, AGame.ANIM_R.nextDouble() * 0.01 - 0.005, 500 + AGame.ANIM_R.nextInt(1200), 0));
			}
		}
		lastHitDamage = prevArmour - a.hp + dmg;
		lastHitModuleDamage = dmg;
		changeStat("damageTaken", lastHitDamage);
		if (dmg <= 0) { return; }
		changeStat("moduleDamageTaken", dmg);
		int prevHP = m.hp;
		m.hp -= dmg;
		int hpMax = m.type.getHp(currentBonuses);
		double fireHP = m.type.getFireHP(currentBonuses);
		if (combat != null && m.hp > 0 && m.fire == 0 && fireHP > 0 && blastThrough > 0 && hpMax > 0
			&& combat.r.nextDouble() < blastThrough * fireHP / hpMax / hpMax) {
			m.fire = Module.INITIAL_FIRE;
		}
		if (prevHP > 0 && m.hp <= 0) {
			m.dealDestructionDamage();
			incStat("modulesLost");
			if (combat != null) { m.throwFragments(combat, false); }
		}
	}

	// ---------------------------------------------------------------------------------------------
	// GridBody: cells in world grid coordinates (columns from the ship's left edge in the world)
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean solidAt(int x, int y) {
		Tile t = worldTileAt(x, y);
		return t != null && !t.isMaskedEmpty();
	}

	@Override
	public boolean fullAt(int x, int y) {
		Tile t = worldTileAt(x, y);
		return t != null && t.full();
	}

	/** Troops can get in where a tile can hold crew. */
	@Override
	public boolean enterableAt(int x, int y) {
		Tile t = worldTileAt(x, y);
		return t != null && t.canOccupy;
	}

	@Override
	public ArrayList<GridLocation> reachable(int x, int y) {
		Tile t = worldTileAt(x, y);
		return t == null ? null : t.reachable;
	}

	@Override
	public void clearReachable(int x, int y) {
		Tile t = worldTileAt(x, y);
		if (t != null) { t.reachable.clear(); }
	}

	@Override
	public GridLocation locationAt(int x, int y) {
		Tile t = worldTileAt(x, y);
		return t == null ? new GridRef(x, y, this) : t;
	}

	/** -1 off the grid; getHeight() for a column with no solid tile. */
	@Override
	public int firstSolidBlockYAt(int x) {
		if (x < 0 || x >= getWidth()) { return -1; }
		for (int y = 0; y < getHeight(); y++) {
			if (solidAt(x, y)) { return y; }
		}
		return getHeight();
	}

	/** The top of the ship at world x: probes beyond either end use the nearest end column. */
	@Override
	public double yBoundaryAt(double probeX) {
		int x = StrictMath.max(0, StrictMath.min(getWidth() - 1, (int) StrictMath.floor((probeX - getX()) / 16)));
		return getY() + firstSolidBlockYAt(x) * 16;
	}

	// ---------------------------------------------------------------------------------------------
	// Drawing
	// ---------------------------------------------------------------------------------------------

	/**
	 * Draws the ship with its top left at x, y. showOutside draws the hull (armour over the modules, and decals)
	 * instead of the inside (modules in front of their shaded armour); blueprint draws only the modules' blueprints;
	 * externals draws outside parts, wheels, legs and tentacles; decals draws the decals (with arms and the ship's
	 * name). Modules animate by their own running time (the frame their wreckage is cut from), armour and decals by
	 * time. light..ambientSaturation light the sheets, tint tints everything.
	 */
	public void draw(MyDraw d, double x, double y, int time, boolean showOutside, boolean blueprint, boolean externals, CoatOfArms arms, boolean decals,
			Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr tint) {
		if (blueprint) {
			for (Module m : modules) {
				m.type.drawAsBlueprint(d, x + gridXToWorldX(m.x, m.type.getW()) * 16, y + m.y * 16, time + m.animOffset, flipped, 0, currentBonuses, 1f);
			}
			return;
		}
		if (externals) {
			for (Module m : modules) {
				int mx = (int) x + gridXToWorldX(m.x, m.type.getW()) * 16, my = (int) y + m.y * 16;
				for (ExternalApp ea : m.getExternalApps()) {
					int ex = flipped ? mx + m.type.getW() * 16 - ea.dx * 16 - ea.app.srcWidth : mx + ea.dx * 16;
					ea.app.draw(d, ex, my + ea.dy * 16, m.time + m.animOffset, tint, flipped ^ m.type.isFlipped(), light, lightStrength, ambient, ambientSaturation);
				}
			}
		}
		for (Tile t : tiles) {
			if (showOutside && !t.module.type.isExternal()) { continue; }
			drawArmour(d, t, x, y, time, arms, light, lightStrength, ambient, ambientSaturation, tint);
			if (!t.module.type.isExternal()) {
				d.rect(INTERIOR_SHADE, x + gridXToWorldX(t.x, 1) * 16, y + t.y * 16, 16, 16);
			}
		}
		for (Module m : modules) {
			int mx = (int) x + gridXToWorldX(m.x, m.type.getW()) * 16, my = (int) y + m.y * 16;
			Clr mt = m.externalPaint == null ? tint : mul(tint, m.externalPaint.getTint(arms));
			m.type.getApp(currentBonuses, m.visibleResourceLevel()).draw(d, mx, my, m.time + m.animOffset, mt, flipped ^ m.type.isFlipped(), light, lightStrength, ambient, ambientSaturation);
			drawBarrel(d, m, mx, my, time);
		}
		if (showOutside) {
			for (Tile t : tiles) {
				if (!t.module.type.isExternal()) { drawArmour(d, t, x, y, time, arms, light, lightStrength, ambient, ambientSaturation, tint); }
			}
			if (decals) { drawDecals(d, x, y, time, arms, ambient); }
		}
		if (externals) {
			for (Module m : modules) {
				drawWheelsAndLegs(d, m, x + gridXToWorldX(m.x, m.type.getW()) * 16, y + m.y * 16);
				for (Tentacle tn : m.tentacles) { tn.draw(d, x - getX(), y - getY()); }
			}
		}
	}

	private static Clr mul(Clr a, Clr b) {
		if (a == null) { return b; }
		if (b == null) { return a; }
		return new Clr(a.r * b.r / 255, a.g * b.g / 255, a.b * b.b / 255, a.a * b.a / 255);
	}

	private void drawArmour(MyDraw d, Tile t, double x, double y, int time, CoatOfArms arms, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr tint) {
		Appearance app = t.armour.getApp();
		if (app == null) { return; }
		Clr c = t.armour.paint == null ? tint : mul(tint, t.armour.paint.getTint(arms));
		app.draw(d, (int) x + gridXToWorldX(t.x, 1) * 16, (int) y + t.y * 16, time, c, flipped, light, lightStrength, ambient, ambientSaturation);
	}

	private void drawBarrel(MyDraw d, Module m, int mx, int my, int time) {
		WeaponAppearance wa = m.type.weaponAppearance(currentBonuses);
		if (wa == null || wa.barrel == null) { return; }
		Img b = flipped ? wa.barrel.flip() : wa.barrel;
		double bx = flipped ? mx + m.type.getW() * 16 - wa.barrelOffset.x - b.srcWidth : mx + wa.barrelOffset.x;
		double angle = m.weaponAngle - (flipped ? StrictMath.PI : 0);
		d.blit(b, bx - StrictMath.cos(m.weaponAngle) * m.recoil, my + wa.barrelOffset.y - StrictMath.sin(m.weaponAngle) * m.recoil, angle);
	}

	/** Layer 0 under layer 1; on a flipped ship, decals of types that ask for it are drawn in reverse order among themselves. */
	private void drawDecals(MyDraw d, double x, double y, int time, CoatOfArms arms, Color ambient) {
		for (int layer = 0; layer < 2; layer++) {
			ArrayList<Decal> l = new ArrayList<>();
			ArrayList<Integer> rev = new ArrayList<>();
			for (Decal dc : decals) {
				if (dc.layer != layer || !dc.enabled) { continue; }
				if (flipped && dc.type.reverseIterationOrderIfFlipped) { rev.add(l.size()); }
				l.add(dc);
			}
			for (int i = 0; i < rev.size() / 2; i++) {
				Collections.swap(l, rev.get(i), rev.get(rev.size() - 1 - i));
			}
			for (Decal dc : l) {
				DecalType dt = dc.type;
				double dx = x + gridXToWorldX(dc.x, dt.w) * 16 + (flipped ? (dt.w - dt.imgW) * 16 : 0), dy = y + dc.y * 16;
				float[] paint = dc.paint == null ? null : dc.paint.getPaintType(arms);
				dt.drawBase(d, dx, dy, time + dc.animOffset, flipped, arms, name, null, 1, ambient, 1, null, null, paint);
				dt.drawCharges(d, dx, dy, time + dc.animOffset, flipped, arms, name, null, 1, ambient, 1, null, null);
				dt.drawUnlitCharges(d, dx, dy, time + dc.animOffset, flipped, arms);
				dt.drawNonShader(d, dx, dy, time + dc.animOffset, flipped, arms, name, null);
			}
		}
	}

	/** Wheels turned by their phase with the track around them, and legs from hip to foot; mx, my = the module's top left. */
	private void drawWheelsAndLegs(MyDraw d, Module m, double mx, double my) {
		double bottom = my + m.type.getH() * 16;
		if (!m.wheels.isEmpty()) {
			Wheel.Spec ws = m.wheels.get(0).spec;
			boolean upper = false;
			for (Object seg : ShipLayers.getTrackSegments(this, m)) {
				if (!(seg instanceof ShipLayers.StraightSegment)) { continue; }
				ShipLayers.StraightSegment ss = (ShipLayers.StraightSegment) seg;
				double len = StrictMath.sqrt((ss.endX - ss.startX) * (ss.endX - ss.startX) + (ss.endY - ss.startY) * (ss.endY - ss.startY));
				double angle = Direction.radiansFromTo(ss.startX, ss.startY, ss.endX, ss.endY);
				for (double v = 0; v < len && ws.segmentStride > 0; v += ws.segmentStride) {
					Img li = (upper ? ws.upperLink : ws.lowerLink).frames.get(0);
					upper = !upper;
					d.blit(li, mx + ss.startX + (ss.endX - ss.startX) * v / len - li.srcWidth / 2.0, bottom + ss.startY + (ss.endY - ss.startY) * v / len - li.srcHeight / 2.0, angle);
				}
			}
			for (Wheel w : m.wheels) {
				Img wi = w.spec.wheel.frames.get(0);
				d.blit(wi, mx + w.spec.xOffset * 16 - wi.srcWidth / 2.0, bottom + w.yOffset - wi.srcHeight / 2.0, w.phase);
			}
		}
		for (Leg l : m.legs) {
			double hipX = flipped ? mx + (m.type.getW() - l.spec.xOffset) * 16 : mx + l.spec.xOffset * 16, hipY = my + l.spec.yOffset * 16;
			double kneeX = hipX + StrictMath.cos(l.upperRotation) * l.spec.upperLimbLength, kneeY = hipY + StrictMath.sin(l.upperRotation) * l.spec.upperLimbLength;
			double footX = kneeX + StrictMath.cos(l.lowerRotation) * l.spec.upperLimbLength, footY = kneeY + StrictMath.sin(l.lowerRotation) * l.spec.upperLimbLength;
			Img up = l.spec.upperLeg.frames.get(0), lo = l.spec.lowerLeg.frames.get(0), ft = l.spec.foot.frames.get(0);
			d.blit(up, hipX - up.srcWidth / 2.0, hipY - up.srcHeight / 2.0, l.upperRotation);
			d.blit(lo, kneeX - lo.srcWidth / 2.0, kneeY - lo.srcHeight / 2.0, l.lowerRotation);
			d.blit(flipped ? ft.flip() : ft, footX - ft.srcWidth / 2.0, footY - ft.srcHeight / 2.0);
		}
	}

	/** The ship's outline as it would stand at x, y (flipped or not), in colour c. */
	public void drawOutline(MyDraw d, double x, double y, boolean flipped, Clr c) {
		for (Tile t : tiles) {
			int wx = gridXToWorldX(t.x, 1, flipped);
			double tx = x + wx * 16, ty = y + t.y * 16;
			int ax = t.x + (flipped ? 1 : -1), bx = t.x + (flipped ? -1 : 1);
			if (tileAt(t.x, t.y - 1) == null) { d.rect(c, tx, ty, 16, 1); }
			if (tileAt(t.x, t.y + 1) == null) { d.rect(c, tx, ty + 15, 16, 1); }
			if (tileAt(ax, t.y) == null) { d.rect(c, tx, ty, 1, 16); }
			if (tileAt(bx, t.y) == null) { d.rect(c, tx + 15, ty, 1, 16); }
		}
	}

	/**
	 * Draws each weapon's fire arc from its pivot out to its range, in screen pixels for a view scrolled by scrollX,
	 * scrollY and zoomed by zoom. Weapons that cannot fire now are drawn in the disabled colours, if showDisabled.
	 */
	public void drawFireArcs(MyDraw d, double scrollX, double scrollY, double zoom, boolean showDisabled) {
		Graphics g = (Graphics) d.frame().nativeRenderer();
		if (g == null) { return; }
		for (Module m : modules) {
			Arc arc = m.type.getFireArc(currentBonuses);
			if (!m.type.isWeapon() || arc == null) { continue; }
			boolean ok = m.hp > 0 && m.couldRunIfStaffed();
			if (!ok && !showDisabled) { continue; }
			if (flipped) { arc = arc.flipHorizontal(); }
			Pt p = m.fireFrom();
			double r = (m.type.getMaxRange(currentBonuses) > 0 ? m.type.getMaxRange(currentBonuses) : 400) * zoom;
			float cx = (float) ((p.x + scrollX) * zoom), cy = (float) ((p.y + scrollY) * zoom);
			int steps = StrictMath.max(2, (int) (arc.sizeRadians * 12));
			float[] pts = new float[steps * 2 + 4];
			pts[0] = cx;
			pts[1] = cy;
			for (int i = 0; i <= steps; i++) {
				double a = arc.from.radians + StrictMath.min(arc.sizeRadians, 2 * StrictMath.PI) * i / steps;
				pts[2 + i * 2] = (float) (cx + StrictMath.cos(a) * r);
				pts[3 + i * 2] = (float) (cy + StrictMath.sin(a) * r);
			}
			org.newdawn.slick.geom.Polygon poly = new org.newdawn.slick.geom.Polygon(pts);
			g.setColor(ok ? FIRE_ARC_ARC : FIRE_ARC_DISABLED_ARC);
			g.fill(poly);
			g.setColor(ok ? FIRE_ARC_LINE : FIRE_ARC_DISABLED_LINE);
			g.draw(poly);
		}
	}

	/** Tooltips naming each module, for the ship drawn scaled by scale with its top left at shipX, shipY (scaled units). */
	public void hookModuleTooltips(MyDraw d, double shipX, double shipY, double scale) {
		for (Module m : modules) {
			d.tooltip((shipX + gridXToWorldX(m.x, m.type.getW()) * 16) * scale, (shipY + m.y * 16) * scale,
				m.type.getW() * 16 * scale, m.type.getH() * 16 * scale, m.type.getName());
		}
	}

	/** How a ship combines moving and turning around when given a move order. */
	public strictfp enum MoveMode {
		DEFAULT, FLIP_THEN_MOVE, MOVE_THEN_FLIP;
	}
}
