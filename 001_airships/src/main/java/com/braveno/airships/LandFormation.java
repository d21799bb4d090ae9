/*
 * Represents a destructible grid of land blocks in world space, 16 pixels per cell, used both for
 * the immobile ground and for floating islands. Each instance keeps per-cell arrays (grid, hp,
 * destroy, phase, edge, reachable, chunkID) of equal shape. crop() is the central step run after
 * grid changes: it trims all-air borders, shifts the position so blocks keep their world place,
 * and rebuilds edge flags, height maps and fill rectangles. Collisions mark worn-out cells in
 * destroy through collideWith; tick turns them to AIR and crops, and splitIntoChunksIfNeeded moves
 * disconnected pieces into new formations. Generation, landscaping, deltas and the JSON
 * constructor also finish with crop.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public strictfp class LandFormation extends GridBody implements JSONAble {
	/**
	 * Supplies the per-biome block types (grass, soil, rock, floater pieces, special grasses) that
	 * generation, landscaping and collision particles pick from.
	 */
	public LandscapeType landscapeType;
	/**
	 * Indexed [gy][gx]: grid.length is the height in cells and grid[0].length the width. Most
	 * loops dereference cells without null checks, so every cell is expected to hold a type, with
	 * AIR for empty space.
	 */
	LandBlockType[][] grid;
	/**
	 * Current hit points per cell. Cells start at their block type's hp, and collideWith lowers
	 * the value.
	 */
	int[][] hp;
	/**
	 * True for the ground. Immobile formations get soil-rect rendering, draw only edge blocks,
	 * skip concave-point calculation, get no suspendium force and report a service ceiling of 0.
	 */
	boolean immobile;
	/**
	 * Cells whose hp reached zero in collideWith. The next tick clears each flag and turns the
	 * cell to AIR.
	 */
	transient boolean[][] destroy;
	/**
	 * Per-cell animation offset in 0..999 from AGame.ANIM_R, used to pick the frame and its flip
	 * when drawing.
	 */
	transient int[][] phase;
	/**
	 * Filled by crop: true for cells on the grid border or touching a non-opaque cell in their 3x3
	 * neighbourhood.
	 */
	transient boolean[][] edge;
	/**
	 * Per-cell lists created lazily by reachable(x, y) and emptied by clearReachable.
	 */
	transient ArrayList<GridLocation>[][] reachable;
	/**
	 * Cache flag for availableServiceCeiling. crop resets it because any change in blocks changes
	 * lift and mass.
	 */
	transient boolean ascCalced = false;
	transient int availableServiceCeiling = 0;
	/**
	 * Rectangles in grid units that crop builds to cover interior non-edge blocks. drawSoil fills
	 * them with one rect call each instead of drawing those blocks one by one.
	 */
	transient ArrayList<Rect2D> rects = new ArrayList();
	/**
	 * Labels written by countChunks: 0 for non-solid cells, 1 for the chunk holding bedrock (or
	 * the first chunk found), higher numbers for other connected pieces.
	 */
	transient int[][] chunkID;
	/**
	 * Per column, the row of the topmost solid cell, or grid.length when the column has none.
	 * opaqueHeightMap holds the same for opaque cells.
	 */
	transient int[] heightMap;
	transient int[] opaqueHeightMap;
	/**
	 * Set when tick destroys a block. splitIntoChunksIfNeeded does its connectivity work only
	 * while this is set, and clears it.
	 */
	transient boolean dirty = true;
	public static final int GROUND_LF_Y_OFFSET = 15;
	public static final int DISALLOWED = 0;
	public static final int ALLOWED = 1;
	public static final int REQUIRED = 2;
	
	/**
	 * Builds an all-air formation of the same size, then copies each per-cell row with arraycopy,
	 * so the clone owns its row arrays. reachable lists are not copied, and the rects list shares
	 * the same Rect2D objects. Needs at least one row, because grid[0] is read.
	 */
	public LandFormation faithfulClone() {
		LandFormation lf2 = new LandFormation(getX(), getY(), grid[0].length, grid.length, landscapeType);
		lf2.immobile = immobile;
		lf2.dirty = dirty;
		lf2.rects.addAll(rects);
		lf2.availableServiceCeiling = availableServiceCeiling;
		lf2.ascCalced = ascCalced;
		System.arraycopy(heightMap, 0, lf2.heightMap, 0, heightMap.length);
		System.arraycopy(opaqueHeightMap, 0, lf2.opaqueHeightMap, 0, opaqueHeightMap.length);
		for (int y = 0; y < grid.length; y++) {
			System.arraycopy(grid[y], 0, lf2.grid[y], 0, grid[y].length);
			System.arraycopy(hp[y], 0, lf2.hp[y], 0, hp[y].length);
			System.arraycopy(phase[y], 0, lf2.phase[y], 0, phase[y].length);
			System.arraycopy(destroy[y], 0, lf2.destroy[y], 0, destroy[y].length);
			System.arraycopy(edge[y], 0, lf2.edge[y], 0, edge[y].length);
			System.arraycopy(chunkID[y], 0, lf2.chunkID[y], 0, chunkID[y].length);			
		}
		return lf2;		
	}

	/**
	 * mappingRef is a one-element holder shared by the caller across formations: a block-id
	 * mapping detected on one formation is stored there and used for the ones loaded after it. Two
	 * storage formats are read: "hexString" (one hex digit per cell, used as an index into the
	 * loaded LandBlockType list) and "base36CSV" (comma-separated base-36 ids looked up in the
	 * mapping).
	 */
	public LandFormation(JSONObject o, HashMap<Integer,LandBlockType>[] mappingRef) {
		setX(o.getDouble("x"));
		setY(o.getDouble("y"));
		setxSpeed(o.optDouble("xSpeed", 0));
		setySpeed(o.optDouble("ySpeed", 0));
		landscapeType = LandscapeType.ofName(o.optString("landscapeType", "GRASSLAND"));
		immobile = o.getBoolean("immobile");
		// The stored "h" and "w" size every per-cell array, and the height maps get one entry per
		// column.
		grid = new LandBlockType[o.getInt("h")][o.getInt("w")];
		hp = new int[grid.length][grid[0].length];
		destroy = new boolean[grid.length][grid[0].length];
		phase = new int[grid.length][grid[0].length];
		edge = new boolean[grid.length][grid[0].length];
		reachable = new ArrayList[grid.length][grid[0].length];
		chunkID = new int[grid.length][grid[0].length];
		heightMap = new int[grid[0].length];
		opaqueHeightMap = new int[grid[0].length];
		
		// Any storage value other than the two known formats stops the load before data is read.
		if (!o.optString("storage", "?").equals("hexString") && !o.optString("storage", "?").equals("base36CSV")) {
			throw new RuntimeException("Unknown data format for land formations. This file may be too new.");
		}
		
		String data = o.getString("data");
		ArrayList<LandBlockType> lbts = Loadable.all(LandBlockType.class);
		
		// Detection runs only while no mapping has been chosen yet. hexString data selects
		// OLD_MAPPING. Mobile base36CSV formations are scanned, and immobile ones leave the holder
		// null.
		if (mappingRef[0] == null) {
			// Maybe detect an old mapping.
			if (o.getString("storage").equals("hexString")) {
				mappingRef[0] = LandBlockType.OLD_MAPPING;
				System.err.println("Detect old mapping.");
			} else if (!immobile) {
				boolean has18To22 = false;
				int has18To22V = 0;
				boolean has23To28 = false;
				int has23To28V = 0;
				// The scan selects V_1_0_10_MAPPING as soon as an id above 35 is seen, or once
				// both an id in 18..22 and an id in 23..28 have appeared. For example "10" parses
				// as 36, which selects it at once. If neither rule fires, mappingRef[0] stays
				// null.
				String[] bits = data.split(",");
				
				int dIndex = 0;
				detector: for (int gy = 0; gy < grid.length; gy++) {
					for (int gx = 0; gx < grid[0].length; gx++) {
						int value = Integer.parseInt(bits[dIndex], 36);
						if (value > 35) {
							mappingRef[0] = LandBlockType.V_1_0_10_MAPPING;
							System.err.println("Detect v1.0.10 mapping from ID " + value + " > 35");
							break detector;
						}
						if (value >= 23 && value <= 28) {
							has23To28 = true;
							has23To28V = value;
						}
						if (value >= 18 && value <= 22) {
							has18To22 = true;
							has18To22V = value;
						}
						if (has23To28 && has18To22) {
							mappingRef[0] = LandBlockType.V_1_0_10_MAPPING;
							System.err.println("Detect v1.0.10 mapping from IDs " + has18To22V + " and " + has23To28V);
							break detector;
						}
						dIndex++;
					}
				}
			}
		}
		
		// hexString reads exactly one character per cell and ignores mappingRef. For example "a"
		// is 10, which picks the eleventh entry of the loaded LandBlockType list.
		if (o.getString("storage").equals("hexString")) {
			int dIndex = 0;
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
					grid[gy][gx] = lbts.get(Integer.parseInt(data.substring(dIndex, dIndex + 1), 16));
					dIndex++;
				}
			}
		} else {
			// A null holder falls back to OLD_MAPPING for this formation only. The fallback is not
			// stored, so the next formation runs detection again.
			HashMap<Integer,LandBlockType> mapping = mappingRef[0] == null ? LandBlockType.OLD_MAPPING : mappingRef[0];
			String[] bits = data.split(",");
			int dIndex = 0;
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
					grid[gy][gx] = mapping.get(Integer.parseInt(bits[dIndex], 36));
					// An id missing from the mapping aborts the whole load with an exception
					// instead of leaving a null cell.
					if (grid[gy][gx] == null) {
						throw new RuntimeException("Unable to load LandFormation. Unknown id " + Integer.parseInt(bits[dIndex], 36));
					}
					dIndex++;
				}
			}
		}
		// hpData holds one base-36 character per cell, read in the same row-major order as data,
		// so each stored value lies in 0..35. Without hpData every cell starts at its type's full
		// hp.
		if (o.has("hpData")) {
			int dIndex = 0;
			String hpData = o.getString("hpData");
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					hp[gy][gx] = Integer.parseInt(hpData.substring(dIndex, dIndex + 1), 36);
					dIndex++;
				}
			}
		} else {
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					hp[gy][gx] = grid[gy][gx].hp;
				}
			}
		}
		
		// crop trims air borders and fills edge, height maps and rects, which the constructor left
		// empty.
		crop();
	}
	
	/**
	 * Always writes base36CSV, with each cell stored as its index in the loaded LandBlockType list
	 * rather than through any mapping. Each id is followed by a comma. String.split drops trailing
	 * empty strings, so the final comma adds no extra entry when loaded.
	 */
	@Override
	public JSONObject toJSON() {
		ArrayList<LandBlockType> lbts = Loadable.all(LandBlockType.class);
		JSONObject o = new JSONObject().
				put("landscapeType", landscapeType.name).
				put("storage", "base36CSV").
				put("h", grid.length).
				put("w", grid[0].length).
				put("x", getX()).
				put("y", getY()).
				put("immobile", immobile).
				put("xSpeed", getxSpeed()).
				put("ySpeed", getySpeed());

		StringBuilder data = new StringBuilder();
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				data.append(Integer.toString(lbts.indexOf(grid[gy][gx]), 36)).append(",");
			}
		}
		o.put("data", data.toString());

		// Each hp goes out as one base-36 digit with no separator, matching the loader, which
		// reads exactly one character per cell.
		StringBuilder hpData = new StringBuilder();
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				hpData.append(Integer.toString(hp[gy][gx], 36));
			}
		}
		o.put("hpData", hpData.toString());
		
		return o;
	}
	
	/**
	 * Keeps a reference to the caller's array rather than copying it, and sets every hp to the
	 * type's full value. No crop runs here, so edge, height maps and rects stay unfilled until the
	 * first crop.
	 */
	public LandFormation(double x, double y, LandBlockType[][] grid, LandscapeType landscapeType) {
		setX(x);
		setY(y);
		this.landscapeType = landscapeType;
		this.grid = grid;
		hp = new int[grid.length][grid[0].length];
		destroy = new boolean[grid.length][grid[0].length];
		phase = new int[grid.length][grid[0].length];
		edge = new boolean[grid.length][grid[0].length];
		reachable = new ArrayList[grid.length][grid[0].length];
		chunkID = new int[grid.length][grid[0].length];
		heightMap = new int[grid[0].length];
		opaqueHeightMap = new int[grid[0].length];
		
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}		
	}
	
	/**
	 * Creates an all-AIR grid of w x h cells for generation or copying to fill in. It does not
	 * crop, since cropping an all-air grid would shrink it to 0 x 0.
	 */
	public LandFormation(double x, double y, int w, int h, LandscapeType landscapeType) {
		setX(x);
		setY(y);
		this.landscapeType = landscapeType;
		grid = new LandBlockType[h][w];
		hp = new int[h][w];
		destroy = new boolean[h][w];
		phase = new int[h][w];
		edge = new boolean[h][w];
		reachable = new ArrayList[h][w];
		chunkID = new int[h][w];
		heightMap = new int[grid[0].length];
		opaqueHeightMap = new int[grid[0].length];
		
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				grid[gy][gx] = LandBlockType.ofName("AIR");
				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}		
	}

	/**
	 * One cell change: a grid position plus the block type to place there. In JSON the type is
	 * stored by name.
	 */
	public static strictfp class BlockDelta {
		public final int gx, gy;
		public final LandBlockType t;
		
		public BlockDelta(int gx, int gy, LandBlockType t) {
			this.gx = gx;
			this.gy = gy;
			this.t = t;
		}
		
		public BlockDelta(JSONObject o) {
			gx = o.getInt("gx");
			gy = o.getInt("gy");
			t = LandBlockType.ofName(o.getString("t"));
		}
		
		public JSONObject toJSON() {
			JSONObject o = new JSONObject();
			o.put("gx", gx);
			o.put("gy", gy);
			o.put("t", t.name);
			return o;
		}		
	}
	
	/**
	 * Lists the cells where lf2 differs from this formation, given in this formation's grid
	 * coordinates. The grids are aligned by rounding the world offset to whole cells. For example,
	 * if lf2 sits 32 px further right, gridXShift is 2, so this formation's cell 5 is compared
	 * with lf2's cell 3. Cells outside lf2 produce no delta.
	 */
	public ArrayList<BlockDelta> getDeltaTo(LandFormation lf2) {
		int gridXShift = (int) StrictMath.round((lf2.getX() - getX()) / 16);
		int gridYShift = (int) StrictMath.round((lf2.getY() - getY()) / 16);
		ArrayList<BlockDelta> ds = new ArrayList();
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				int lf2gx = gx - gridXShift;
				int lf2gy = gy - gridYShift;
				if (lf2gx < 0 || lf2gx >= lf2.grid[0].length || lf2gy < 0 || lf2gy >= lf2.grid.length) continue;
				if (grid[gy][gx] != lf2.grid[lf2gy][lf2gx]) {
					ds.add(new BlockDelta(gx, gy, lf2.grid[lf2gy][lf2gx]));
				}
			}
		}
		return ds;
	}
	
	/**
	 * Applies the lists in order, so a later delta for the same cell wins. Each changed cell gets
	 * its type's full hp. crop runs once at the end. Coordinates must lie inside the current grid.
	 */
	public void applyDeltas(ArrayList<ArrayList<BlockDelta>> deltas) {
		for (ArrayList<BlockDelta> ds : deltas) {
			for (BlockDelta d : ds) {
				grid[d.gy][d.gx] = d.t;
				hp[d.gy][d.gx] = grid[d.gy][d.gx].hp;
			}
		}
		crop();
	}
	
	/**
	 * Returns the Y at which the building's lowest tile in every column rests on this land. If the
	 * two do not overlap horizontally, the building's current Y is returned unchanged.
	 */
	public int getVerticalPosition(Airship building, int tx, boolean flipped, boolean ignoreSoftThings) {
		if (getX() > tx + building.getBBWidth() || tx > getX() + getBBWidth()) {
			return (int) building.getY();
		}
		
		// The opaque height map stops only at opaque cells; heightMap stops at the first solid
		// one.
		int[] hm = ignoreSoftThings ? opaqueHeightMap : heightMap;
		
		// The starting value puts the building's bottom at this formation's bottom, so any column
		// below can only raise it.
		double targetY = (getY() - building.getBBHeight()) + getBBHeight();
		
		// For each building column, the lowest non-null tile row is found; with flipped set,
		// columns are read mirrored. The boundary is sampled at both the left and right edge of
		// the column, and the top Y needed is boundary - (row + 1) * 16. For example, boundary 400
		// and lowest tile row 2 give 352. The smallest result, the highest position, wins.
		for (int shipGridX = 0; shipGridX < building.getWidth(); shipGridX++) {
			int sgx2 = flipped ? building.getWidth() - shipGridX - 1 : shipGridX;
			int shipGridY = building.getHeight() - 1;
			while (shipGridY >= 0 && building.tileAt(sgx2, shipGridY) == null) shipGridY--;
			
			double leftX = tx + shipGridX * 16;
			targetY = StrictMath.min(targetY, yBoundaryAt(leftX, hm) - shipGridY * 16 - 16);
			double rightX = tx + shipGridX * 16 + 16;
			targetY = StrictMath.min(targetY, yBoundaryAt(rightX, hm) - shipGridY * 16 - 16);
		}
		// The ceil and the minus one leave the building one pixel above the surface.
		return (int) StrictMath.ceil(targetY) - 1;
	}
	
	/**
	 * Finds the row gy to level the land at under the building's bottom-row tiles, and its cost.
	 * Returns null when every candidate row is rejected.
	 */
	public Utils.Pair<Integer, Integer> getLandscapingPlacementGYandCost(Airship building, double tx, boolean flipped, ShipList otherShips, int sideToRestrictTo) {
		int minPlacementGridY = grid.length - 1;
		int maxPlacementGridY = 0;
		int minPlacementGridX = grid[0].length - 1;
		int maxPlacementGridX = 0;

			
		// Each bottom tile touches landform columns lgx and lgx+1, because the building need not
		// be grid-aligned. Candidate rows run from the highest to the lowest surface under those
		// columns. For example, surfaces at rows 12 and 14 give candidates 12..14.
		for (int bgx = 0; bgx < building.getWidth(); bgx++) {
			Tile t = building.tileAt(flipped ? building.getWidth() - bgx - 1 : bgx, building.getHeight() - 1);
			if (t == null) continue;
			
			int lgx = (int) StrictMath.floor((tx + bgx * 16 - getX()) / 16);
			minPlacementGridX = StrictMath.min(minPlacementGridX, lgx);
			maxPlacementGridX = StrictMath.max(maxPlacementGridX, lgx + 1);
			// firstSolidBlockYAt gives -1 for columns outside the grid. That pulls
			// minPlacementGridY down, and the loop below clamps it to 0.
			int leftLevel = firstSolidBlockYAt(lgx);
			int rightLevel = firstSolidBlockYAt(lgx + 1);
			maxPlacementGridY = StrictMath.max(maxPlacementGridY, StrictMath.max(leftLevel, rightLevel));
			minPlacementGridY = StrictMath.min(minPlacementGridY, StrictMath.min(leftLevel, rightLevel));
		}
		maxPlacementGridY = StrictMath.min(grid.length - 1, maxPlacementGridY);
		maxPlacementGridX = StrictMath.min(grid[0].length - 1, maxPlacementGridX);		

		int bestGridY = -1;
		int bestCost = 0;

		// Ties keep the earlier, higher row, because only a strictly lower cost replaces the best.
		l1: for (int gy = StrictMath.max(0, minPlacementGridY); gy <= maxPlacementGridY; gy++) {
			int cost = 0;
			
			// Require empty spaces above
			for (int ngy = 0; ngy < gy; ngy++) {
				// Clearing cost: every cell above gy in the column range adds its removeCost, AIR
				// included.
				for (int ngx = StrictMath.max(0, minPlacementGridX); ngx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX); ngx++) {
					LandBlockType lbt = grid[ngy][ngx];
					cost += lbt.removeCost;
				}
			}
			
			// Test if we need to place soil
			boolean canSkipSoilBelow = true;
			// Soil fill is skipped only when every cell of row gy in the range is opaque.
			for (int pgx = StrictMath.max(0, minPlacementGridX); pgx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX); pgx++) {
				LandBlockType lbt = grid[gy][pgx];
				canSkipSoilBelow &= lbt.opaque;
			}
			
			// Were there transparent landscape features in the way?
			if (!canSkipSoilBelow) {
				// The fill spreads one column wider on each side per row down, like a pyramid.
				// Every non-solid cell in it costs its removeCost plus SOIL's addCost.
				for (int pgy = gy; pgy < grid.length; pgy++) {
					int downPyramid = pgy - gy;
					for (int pgx = StrictMath.max(0, minPlacementGridX - downPyramid); pgx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX + downPyramid); pgx++) {
						LandBlockType lbt = grid[pgy][pgx];
						if (lbt.solid) continue;

						// Is the building intersecting with anything?
						if (otherShips != null) {
							// Another ship's solid cell at any of the four ship cells a 16 px
							// block can touch rejects this whole row through continue l1.
							for (int i = 0; i < otherShips.size(); i++) {
								Airship sh = otherShips.get(i);
								if (sh == building) continue;
								int placeX0 = (int) StrictMath.floor((getX() + pgx * 16 - sh.getX()) / 16);
								int placeY0 = (int) StrictMath.floor((getY() + pgy * 16 - sh.getY()) / 16);
								if (sh.solidAt(placeX0, placeY0) ||
									sh.solidAt(placeX0 + 1, placeY0 + 1) ||
									sh.solidAt(placeX0 + 1, placeY0) ||
									sh.solidAt(placeX0, placeY0 + 1)) {
									continue l1;
								}
							}
						}
						
						// Is the building out of bounds?
						if (sideToRestrictTo != -1) {
							// Side 0 allows fill only within world x -3200..-100 and side 1 within
							// 100..3200. -1 turns the check off.
							double placeGlobalX0 = getX() + pgx * 16;
							double placeGlobalX1 = placeGlobalX0 + 16;
							if ((sideToRestrictTo == 0 && (placeGlobalX0 < -3200 || placeGlobalX1 > -100)) ||
								(sideToRestrictTo == 1 && (placeGlobalX0 < 100 || placeGlobalX1 > 3200))) {
								continue l1;
							}
						}

						cost += lbt.removeCost + LandBlockType.ofName("SOIL").addCost;
					}					
				}
			}			
			
			if (cost < bestCost || bestGridY == -1) {
				bestGridY = gy;
				bestCost = cost;
			}
		}

		if (bestGridY == -1) return null;
		return new Utils.Pair<Integer, Integer>(bestGridY, bestCost);
	}
	
	/**
	 * Carries out the placement for row gy with the same column range as
	 * getLandscapingPlacementGYandCost. It sets everything above gy to AIR, then fills the same
	 * widening pyramid when row gy is not fully opaque. It makes no ship-overlap or side checks of
	 * its own.
	 */
	public void doLandscapingForBuilding(Airship building, double tx, int gy, boolean flipped) {
		int minPlacementGridX = grid[0].length - 1;
		int maxPlacementGridX = 0;
		
		for (int bgx = 0; bgx < building.getWidth(); bgx++) {
			Tile t = building.tileAt(flipped ? building.getWidth() - bgx - 1 : bgx, building.getHeight() - 1);
			if (t == null) continue;
			
			int lgx = (int) StrictMath.floor((tx + bgx * 16 - getX()) / 16);
			minPlacementGridX = StrictMath.min(minPlacementGridX, lgx);
			maxPlacementGridX = StrictMath.max(maxPlacementGridX, lgx + 1);
		}
		maxPlacementGridX = StrictMath.min(grid[0].length - 1, maxPlacementGridX);
		
		for (int ngy = 0; ngy < gy; ngy++) {
			for (int ngx = StrictMath.max(0, minPlacementGridX); ngx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX); ngx++) {
				grid[ngy][ngx] = LandBlockType.ofName("AIR");
			}
		}
		
		// Test if we need to place soil
		boolean canSkipSoilBelow = true;
		for (int pgx = StrictMath.max(0, minPlacementGridX); pgx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX); pgx++) {
			LandBlockType lbt = grid[gy][pgx];
			canSkipSoilBelow &= lbt.opaque;
		}
		
		// Were there transparent landscape features in the way?
		if (!canSkipSoilBelow) {
			for (int pgy = gy; pgy < grid.length; pgy++) {
				int downPyramid = pgy - gy;
				for (int pgx = StrictMath.max(0, minPlacementGridX - downPyramid); pgx <= StrictMath.min(grid[0].length - 1, maxPlacementGridX + downPyramid); pgx++) {
					LandBlockType lbt = grid[pgy][pgx];
					// Here non-opaque cells, plain grass and special grasses become soil, while
					// the cost query counts only non-solid cells.
					if (!lbt.opaque || lbt == landscapeType.grass || landscapeType.specialGrasses.contains(lbt)) {
						grid[pgy][pgx] = landscapeType.soil;
					}
				}					
			}
		}
		
		// crop may shift the origin if the cleared columns were on the border.
		crop();
	}
	
	// ================================================================================================
	// Generation
	// ================================================================================================
	public static Utils.Pair<LandFormation, List<LandFormation>> generate(Random r, boolean forMultiplayer, LandscapeType type) {
		// Creates a 400 x 26 ground at x -3200 (spanning x -3200..3200) and tries r.nextInt(10 or
		// 6) floaters, each 5..20 cells wide. A floater is dropped if it overlaps the ground's
		// columns extended 10000 px down, or an earlier floater. In multiplayer it is also dropped
		// if it lies outside x -132..232, so fewer floaters than tries may come back. Layout draws
		// only on r, and phases come from AGame.ANIM_R; with strictfp and StrictMath, the same r
		// sequence gives the same landscape on every JVM.
		LandFormation ground = new LandFormation(-3200, 272, 400, 26, type);
		ground.generateGround(r, forMultiplayer, type);
		
		ArrayList<LandFormation> floaters = new ArrayList<LandFormation>();
		int nf = r.nextInt(forMultiplayer ? 10 : 6);
		for (int i = 0; i < nf; i++) {
			LandFormation f = new LandFormation(-3200 + r.nextInt(6192), 0, 5 + r.nextInt(16), 20, type);
			f.generateFloater(r, type);
			// Places the floater's top at 512 minus its service ceiling. availableServiceCeiling
			// needs the blocks that generateFloater has just placed.
			f.setY(512 - f.availableServiceCeiling());
			if (!Rect2D.intersects(f.getX(), f.getY(), f.getBBWidth(), f.getBBHeight(), ground.getX(), ground.getY(), ground.getBBWidth(), 10000)) {
				boolean ok = true;
				for (LandFormation f2 : floaters) {
					if (Rect2D.intersects(f.getX(), f.getY(), f.getBBWidth(), f.getBBHeight(),
							f2.getX(), f2.getY(), f2.getBBWidth(), f2.getBBHeight())) { ok = false; break; }					
				}
				if (ok) {
					if (forMultiplayer && (f.getX() < -132 || f.getX() + f.getBBWidth() > 232)) continue;
					
					floaters.add(f);
				}
			}
		}
		
		return new Utils.Pair(ground, floaters);
	}

	/**
	 * Fills rows 10 and below bottom-up. Rows 0..9 keep their AIR unless trees later grow into
	 * them.
	 */
	public void generateGround(Random r, boolean forMultiplayer, LandscapeType type) {
		immobile = true;
		Perlin perlin = new Perlin(r);
		for (int gy = grid.length - 1; gy >= 10; gy--) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				// The last row is always BEDROCK. countChunks uses it to anchor the ground as
				// chunk 1.
				if (gy == grid.length - 1) {
					grid[gy][gx] = LandBlockType.ofName("BEDROCK");
				} else {
					// amt grows with depth and is shifted by Perlin noise scaled by type.hills.
					// Multiplayer halves the horizontal noise frequency, which gives broader
					// hills. Example with zero noise and hills 1 on a 26-row grid at gy 23: 13 *
					// 2.5 / 26 = 1.25, and -0.1 + 0.1 cancel, so the cell becomes soil.
					double amt = (gy - 10) * 2.5 / grid.length
						+ perlin.pnoise(gx * (forMultiplayer ? 0.015 : 0.03), gy * 0.05, gx * gy * 0.00001) * type.hills
						- 0.1 + type.hills * 0.1;

					// Dense areas get a second noise term, which breaks rock and ore bands into
					// patches.
					if (amt > 0.7) {
						amt += perlin.pnoise(gy * 0.2 + 0.31, gx * 0.35 + 0.22, 33.39) * 0.6;
					}

					if (amt > 2.5) {
						grid[gy][gx] = type.suspendiumOre;
					} else if (amt > 1.5) {
						grid[gy][gx] = type.rock;
					} else if (amt > 0.3) {
						grid[gy][gx] = type.soil;
					} else {
						grid[gy][gx] = LandBlockType.ofName("AIR");
					}

					// Remove air with nothing above
					if (grid[gy + 1][gx] == LandBlockType.ofName("AIR")) {
						// Rows are filled bottom-up, so the cell below is already final. AIR below
						// forces AIR here, and land never hangs over a gap.
						grid[gy][gx] = LandBlockType.ofName("AIR");
					}
					// Put grass on top
					if (grid[gy + 1][gx] == type.soil && grid[gy][gx] == LandBlockType.ofName("AIR")) {
						// Soil with AIR directly above becomes grass.
						grid[gy + 1][gx] = type.grass;
					}
					// Or at the horizon
					if (grid[gy][gx] == type.soil && gy == 10) {
						// Soil on row 10, the top generated row, becomes grass too.
						grid[gy][gx] = type.grass;
					}
				}

				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}
		
		// Outcroppings
		for (int gx = 0; gx < grid[0].length; gx++) {
			// Each AIR cell whose upper-left or upper-right diagonal neighbour is not AIR becomes
			// grass, and so does the cell below it.
			for (int gy = grid.length - 2; gy >= 2; gy--) {
				if (grid[gy][gx] != LandBlockType.ofName("AIR")) continue;
				// In a pit?
				if ((gx > 0 && grid[gy - 1][gx - 1] != LandBlockType.ofName("AIR")) ||
					(gx < grid[0].length - 1 && grid[gy - 1][gx + 1] != LandBlockType.ofName("AIR"))) {
					grid[gy][gx] = type.grass;
					grid[gy + 1][gx] = type.grass;
				}
			}
		}
		
		// Special grasses
		for (int gx = 0; gx < grid[0].length; gx++) {
			// Only the topmost grass cell of each column can become a special grass. The break
			// leaves the column after its first grass cell.
			for (int gy = 0; gy < grid.length; gy++) {
				if (grid[gy][gx] != type.grass) continue;
				
				if (r.nextDouble() < type.specialGrassDensity) {
					LandBlockType lbt = type.specialGrasses.get(r.nextInt(type.specialGrasses.size()));
					grid[gy][gx] = lbt;
					hp[gy][gx] = lbt.hp;
				}
				
				break;
			}			
		}
		
		// Trees
		for (int gx = 5; gx < grid[0].length - 5; gx++) {
			// The surface search relies on each column having a solid cell, which the bedrock row
			// provides. gy ends as the AIR cell just above the surface.
			if (r.nextDouble() < type.treeDensity) {
				int gy = 0;
				while (!grid[gy + 1][gx].solid) gy++;
				// Trees need grass underneath. In multiplayer they also need gy <= 13.
				if ((gy <= 13 || !forMultiplayer) && grid[gy + 1][gx] == type.grass) {
					if (r.nextDouble() < type.largeTreeP) {
						// A large tree fills rows gy-h..gy: crown on top, root at gy, trunk
						// between. For example gy 12 and h 3 give crown 9, trunk 10 and 11, root
						// 12. The skip of 7 columns plus the loop's ++ keeps the next tree at
						// least 8 columns away; small trees keep 4.
						int h = 2 + r.nextInt(2);
						for (int gy2 = gy - h; gy2 <= gy; gy2++) {
							grid[gy2][gx] = gy2 == gy - h ? type.largeTreeCrown : gy2 == gy ? type.largeTreeRoot : type.largeTreeTrunk;
							phase[gy2][gx] = AGame.ANIM_R.nextInt(1000);
							hp[gy2][gx] = grid[gy2][gx].hp;
						}
						gx += 7;
					} else {
						int h = 1 + r.nextInt(2);
						for (int gy2 = gy - h; gy2 <= gy; gy2++) {
							grid[gy2][gx] = gy2 == gy - h ? type.smallTreeCrown : gy2 == gy ? type.smallTreeRoot : type.smallTreeTrunk;
							phase[gy2][gx] = AGame.ANIM_R.nextInt(1000);
							hp[gy2][gx] = grid[gy2][gx].hp;
						}
						gx += 3;
					}
				}
			}
		}
		
		for (int gx = 0; gx < grid[0].length; gx++) {
			if (r.nextDouble() < type.bushDensity) {
				// Bushes use the same surface search. The test skips columns whose surface is not
				// grass, and deep columns in multiplayer.
				int gy = 0;
				while (!grid[gy + 1][gx].solid) gy++;
				if (grid[gy + 1][gx] != type.grass || (gy > 13 && forMultiplayer)) continue;
				grid[gy][gx] = type.bush;
				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}
		
		// Cropping trims untouched top rows, so the ground's Y moves down by 16 px for each
		// all-air row removed.
		crop();
	}
	
	/**
	 * Builds a floating island in a 20-row grid. A spine hangs from row 10, and a hill stands
	 * above it in rows up to 9. The sine of gx * PI / width makes both tallest in the middle.
	 */
	public void generateFloater(Random r, LandscapeType type) {
		// This is the spine.
		for (int gx = 0; gx < grid[0].length; gx++) {
			// depth is 1..4. For example, width 10 and gx 5 give sin = 1, so depth is 3 or 4. The
			// lowest spine cell is floaterBottom.
			int depth = 1 + (int) (StrictMath.sin(gx * StrictMath.PI / grid[0].length) * 2) + r.nextInt(2);
			for (int gy = 10; gy < 10 + depth; gy++) {
				grid[gy][gx] = gy == 9 + depth ? type.floaterBottom : type.floaterDowner;
			}
		}
		
		// Top sections
		LandBlockType[][] layers = {
			{type.floaterTop},
			{type.floaterUp, type.floaterUp, type.floaterMiddle},
			{type.floaterUp, type.floaterMiddle},
			{type.floaterMiddle, type.floaterDown},
			{type.floaterDowner, type.floaterDown},
			{type.floaterDowner, type.floaterDowner, type.floaterDown},
		};
		LandBlockType[][] layersSpecials = {
			{},
			{},
			{},
			{},
			{type.floaterDownerRock, type.floaterDownerRock, type.floaterDownerSuspendium},
			{type.floaterDownerRock, type.floaterDownerSuspendium},
		};
		// Chance for cells in the two lowest hill layers to become a rock or suspendium variant.
		double specialP = 0.12;
		for (int gx = 0; gx < grid[0].length; gx++) {
			// height is 1..6. The layer index hi * 6 / height stays in 0..5 because hi < height.
			// For example, height 3 uses layers 0, 2 and 4 from top to bottom.
			int height = 1 + (int) (StrictMath.sin(gx * StrictMath.PI / grid[0].length) * 5);
			for (int hi = 0; hi < height; hi++) {
				int gy = 10 - height + hi;
				LandBlockType[] rainTypes = layers[hi * 6 / height];
				LandBlockType t = rainTypes[r.nextInt(rainTypes.length)];
				// Only floaterTop cells can turn into a special top. Every other pick may take a
				// layer special instead.
				if (t == type.floaterTop && r.nextDouble() < type.specialFloaterTopDensity) {
					t = type.specialFloaterTops.get(r.nextInt(type.specialFloaterTops.size()));
				} else {
					LandBlockType[] layerSpecials = layersSpecials[hi * 6 / height];
					if (layerSpecials.length != 0 && r.nextDouble() < specialP) {
						t = layerSpecials[r.nextInt(layerSpecials.length)];
					}
				}
				grid[gy][gx] = t;
			}
		}
		
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}
		
		// Retries generation when cropping leaves nothing, or when cropping throws one of the
		// caught array exceptions.
		try {
			int h = grid.length;
			int w = grid[0].length;

			crop();
			
			// Empty floaties are bad.
			if (grid.length == 0 || grid[0].length == 0) {
				// Restore the original size and generate again.
				grid = new LandBlockType[h][w];
				// Reallocates every per-cell array at the pre-crop size, since crop shrank them to
				// 0 x 0, then starts over from an all-AIR grid.
				hp = new int[h][w];
				destroy = new boolean[h][w];
				phase = new int[h][w];
				edge = new boolean[h][w];
				reachable = new ArrayList[h][w];
				chunkID = new int[h][w];

				for (int gy = 0; gy < grid.length; gy++) {
					for (int gx = 0; gx < grid[0].length; gx++) {
						grid[gy][gx] = LandBlockType.ofName("AIR");
						phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
					}
				}
				
				generateFloater(r, type);
			}
		} catch (NegativeArraySizeException e) {
			generateFloater(r, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			generateFloater(r, type);
		}		
	}
	
	/**
	 * Makes a flatter floater variant. The spine is one row shorter, so depth 1 leaves no spine
	 * there. The hill is 3..6 rows tall.
	 */
	public void generateLowFloater(Random r, LandscapeType type) {
		// This is the spine.
		for (int gx = 0; gx < grid[0].length; gx++) {
			int depth = 1 + (int) (StrictMath.sin(gx * StrictMath.PI / grid[0].length) * 2) + r.nextInt(2);
			for (int gy = 10; gy < 9 + depth; gy++) {
				grid[gy][gx] = gy == 8 + depth ? type.floaterBottom : type.floaterDowner;
			}
		}
		
		// Top sections
		LandBlockType[][] layers = {
			{type.floaterTop},
			{type.floaterUp, type.floaterUp, type.floaterMiddle},
			{type.floaterUp, type.floaterUp},
			{type.floaterUp, type.floaterUp, type.floaterMiddle},
			{type.floaterDown, type.floaterMiddle, type.floaterMiddle},
		};
		LandBlockType[][] layersSpecials = {
			{},
			{},
			{},
			{},
			{type.floaterDownerRock, type.floaterDownerRock, type.floaterDownerSuspendium},
			{type.floaterDownerRock, type.floaterDownerSuspendium},
		};
		double specialP = 0.12;
		for (int gx = 0; gx < grid[0].length; gx++) {
			// Hill height is 3 + floor(3 * sin), so 3 at the ends and 6 in the middle.
			int height = 3 + (int) (StrictMath.sin(gx * StrictMath.PI / grid[0].length) * 3);
			for (int hi = 0; hi < height; hi++) {
				int gy = 10 - height + hi;
				// layers has five entries, so the index is clamped to 4. For example, height 6
				// with hi 5 gives index 5, which becomes 4. layersSpecials has six entries and
				// takes the unclamped index.
				LandBlockType[] rainTypes = layers[StrictMath.min(hi * 6 / height, layers.length - 1)];
				LandBlockType t = rainTypes[r.nextInt(rainTypes.length)];
				if (t == type.floaterTop && r.nextDouble() < type.specialFloaterTopDensity) {
					t = type.specialFloaterTops.get(r.nextInt(type.specialFloaterTops.size()));
				} else {
					LandBlockType[] layerSpecials = layersSpecials[hi * 6 / height];
					if (layerSpecials.length != 0 && r.nextDouble() < specialP) {
						t = layerSpecials[r.nextInt(layerSpecials.length)];
					}
				}
				grid[gy][gx] = t;
			}
		}
		
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
				hp[gy][gx] = grid[gy][gx].hp;
			}
		}
		
		try {
			int h = grid.length;
			int w = grid[0].length;

			crop();
			
			// Empty floaties are bad.
			if (grid.length == 0 || grid[0].length == 0) {
				// Restore the original size and generate again.
				grid = new LandBlockType[h][w];
				hp = new int[h][w];
				destroy = new boolean[h][w];
				phase = new int[h][w];
				edge = new boolean[h][w];
				reachable = new ArrayList[h][w];
				chunkID = new int[h][w];

				for (int gy = 0; gy < grid.length; gy++) {
					for (int gx = 0; gx < grid[0].length; gx++) {
						grid[gy][gx] = LandBlockType.ofName("AIR");
						phase[gy][gx] = AGame.ANIM_R.nextInt(1000);
					}
				}
				
				generateFloater(r, type);
			}
		} catch (NegativeArraySizeException e) {
			generateLowFloater(r, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			generateLowFloater(r, type);
		}
	}	
	
	/**
	 * Places lbt at (gx, gy) and grows the grid first if the cell lies outside it. Existing cells
	 * keep their world position because the origin moves by the added rows and columns. Placing
	 * AIR may let crop shrink the grid again.
	 */
	public void setTileType(LandBlockType lbt, int gx, int gy) {
		// Expand if needed
		int addTop = StrictMath.max(0, -gy);
		int addBottom = StrictMath.max(0, gy - grid.length + 1);
		int addLeft = StrictMath.max(0, -gx);
		int addRight = StrictMath.max(0, gx - grid[0].length + 1);
		
		// Add rows
		if (addTop != 0 || addBottom != 0) {
			LandBlockType[][] grid2 = new LandBlockType[grid.length + addTop + addBottom][grid[0].length];
			// Row references are copied, so old rows are kept and only new rows are allocated and
			// filled with AIR. New hp rows stay 0.
			System.arraycopy(grid, 0, grid2, addTop, grid.length);
			for (int gy2 = 0; gy2 < grid2.length; gy2++) {
				if (gy2 < addTop || gy2 >= grid.length + addTop) {
					for (int gx2 = 0; gx2 < grid[0].length; gx2++) {
						grid2[gy2][gx2] = LandBlockType.ofName("AIR");
					}
				}
			}
			grid = grid2;
			
			int[][] hp2 = new int[hp.length + addTop + addBottom][hp[0].length];
			System.arraycopy(hp, 0, hp2, addTop, hp.length);
			hp = hp2;
			
			int[][] phase2 = new int[phase.length + addTop + addBottom][phase[0].length];
			System.arraycopy(phase, 0, phase2, addTop, phase.length);
			for (int gy2 = 0; gy2 < phase2.length; gy2++) {
				if (gy2 < addTop || gy2 >= phase.length + addTop) {
					for (int gx2 = 0; gx2 < phase[0].length; gx2++) {
						phase2[gy2][gx2] = AGame.ANIM_R.nextInt(1000);
					}
				}
			}
			phase = phase2;
		}

		// Each row is rebuilt with AIR on the new sides, and phase gets fresh random values there.
		if (addLeft != 0 || addRight != 0) {
			for (int gy2 = 0; gy2 < grid.length; gy2++) {
				LandBlockType[] newRow = new LandBlockType[grid[gy2].length + addLeft + addRight];
				System.arraycopy(grid[gy2], 0, newRow, addLeft, grid[gy2].length);
				
				for (int gx2 = 0; gx2 < newRow.length; gx2++) {
					if (gx2 < addLeft || gx2 >= grid[gy2].length + addLeft) {
						newRow[gx2] = LandBlockType.ofName("AIR");
					}
				}
				
				grid[gy2] = newRow;
			}
			
			for (int gy2 = 0; gy2 < hp.length; gy2++) {
				int[] newRow = new int[hp[gy2].length + addLeft + addRight];
				System.arraycopy(hp[gy2], 0, newRow, addLeft, hp[gy2].length);
				hp[gy2] = newRow;
			}
			
			for (int gy2 = 0; gy2 < phase.length; gy2++) {
				int[] newRow = new int[phase[gy2].length + addLeft + addRight];
				System.arraycopy(phase[gy2], 0, newRow, addLeft, phase[gy2].length);
				
				for (int gx2 = 0; gx2 < newRow.length; gx2++) {
					if (gx2 < addLeft || gx2 >= phase[gy2].length + addLeft) {
						newRow[gx2] = AGame.ANIM_R.nextInt(1000);
					}
				}
				
				phase[gy2] = newRow;
			}
		}
		
		// destroy, edge, reachable and chunkID are reallocated empty, so any pending destroy marks
		// are dropped. crop rebuilds edge, and countChunks rebuilds chunkID.
		if (addTop != 0 || addBottom != 0 || addLeft != 0 || addRight != 0) {
			destroy = new boolean[destroy.length + addTop + addBottom][destroy[0].length + addLeft + addRight];
			edge = new boolean[edge.length + addTop + addBottom][edge[0].length + addLeft + addRight];
			reachable = new ArrayList[reachable.length + addTop + addBottom][reachable[0].length + addLeft + addRight];
			chunkID = new int[chunkID.length + addTop + addBottom][chunkID[0].length + addLeft + addRight];
		}
		
		grid[gy + addTop][gx + addLeft] = lbt;
		hp[gy + addTop][gx + addLeft] = lbt.hp;
		
		// The position moves left and up only by the columns and rows added before the grid, so
		// every old cell keeps its world coordinates.
		setY(getY() - addTop * 16);
		setX(getX() - addLeft * 16);
		crop();
	}
	
	public void crop() {
		// Blocks may have changed, so the cached service ceiling must be recomputed on next use.
		ascCalced = false;
		
		int cropLeftAmt = 0;
		int cropRightAmt = 0;
		int cropTopAmt = 0;
		int cropBottomAmt = 0;
		
		// Crop left
		l1: for (int gx = 0; gx < grid[0].length; gx++) {
			// Each scan counts all-AIR columns or rows from one side. On an all-AIR grid each
			// count equals the full dimension, which sends control to the empty branch below.
			for (int gy = 0; gy < grid.length; gy++) {
				if (grid[gy][gx] != LandBlockType.ofName("AIR")) break l1;
			}
			cropLeftAmt++;
		}
		// Crop right
		l3: for (int gx = grid[0].length - 1; gx >= 0; gx--) {
			for (int gy = 0; gy < grid.length; gy++) {
				if (grid[gy][gx] != LandBlockType.ofName("AIR")) break l3;
			}
			cropRightAmt++;
		}
		// Crop top
		l5: for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				if (grid[gy][gx] != LandBlockType.ofName("AIR")) break l5;
			}
			cropTopAmt++;
		}
		// Crop bottom
		l7: for (int gy = grid.length - 1; gy >= 0; gy--) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				if (grid[gy][gx] != LandBlockType.ofName("AIR")) break l7;
			}
			cropBottomAmt++;
		}

		// Actually crop if need be.
		setY(getY() + cropTopAmt * 16);
		// The top crop has already moved Y, even when nothing remains and the grid is emptied.
		if (grid.length - cropTopAmt - cropBottomAmt > 0 &&
			grid[0].length - cropLeftAmt - cropRightAmt > 0) {
			if (cropTopAmt > 0 || cropBottomAmt > 0) {
				// Rows of zero length are allocated and then replaced by the copied row
				// references, so only the row arrays are sliced here. chunkID is not sliced; it is
				// reallocated at full size further down.
				LandBlockType[][] grid2 = new LandBlockType[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(grid, cropTopAmt, grid2, 0, grid2.length);
				int[][] hp2 = new int[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(hp, cropTopAmt, hp2, 0, hp2.length);
				boolean[][] destroy2 = new boolean[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(destroy, cropTopAmt, destroy2, 0, destroy2.length);
				int[][] phase2 = new int[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(phase, cropTopAmt, phase2, 0, phase2.length);
				boolean[][] edge2 = new boolean[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(edge, cropTopAmt, edge2, 0, edge2.length);
				ArrayList[][] reachable2 = new ArrayList[grid.length - cropTopAmt - cropBottomAmt][0];
				System.arraycopy(reachable, cropTopAmt, reachable2, 0, reachable2.length);
				grid = grid2;
				hp = hp2;
				destroy = destroy2;
				phase = phase2;
				edge = edge2;
				reachable = reachable2;								
			}
			
			// Trimmed left columns move the origin right so the remaining blocks keep their world
			// place.
			setX(getX() + cropLeftAmt * 16);
			if (cropLeftAmt > 0 || cropRightAmt > 0) {
				for (int gy = 0; gy < grid.length; gy++) {
					LandBlockType[] row2 = new LandBlockType[grid[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(grid[gy], cropLeftAmt, row2, 0, row2.length);
					grid[gy] = row2;
					int[] hpRow2 = new int[hp[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(hp[gy], cropLeftAmt, hpRow2, 0, hpRow2.length);
					hp[gy] = hpRow2;
					boolean[] dRow2 = new boolean[destroy[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(destroy[gy], cropLeftAmt, dRow2, 0, dRow2.length);
					destroy[gy] = dRow2;
					int[] pRow2 = new int[phase[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(phase[gy], cropLeftAmt, pRow2, 0, pRow2.length);
					phase[gy] = pRow2;
					boolean[] eRow2 = new boolean[edge[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(edge[gy], cropLeftAmt, eRow2, 0, eRow2.length);
					edge[gy] = eRow2;
					ArrayList[] rRow2 = new ArrayList[reachable[gy].length - cropLeftAmt - cropRightAmt];
					System.arraycopy(reachable[gy], cropLeftAmt, rRow2, 0, rRow2.length);
					reachable[gy] = rRow2;
				}
			}				
			
			// Set edges
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					// Border cells are always edges. Inner cells are edges when any of the 8
					// neighbours, or the cell itself, is not opaque.
					if (gy == 0 || gy == grid.length - 1 || gx == 0 || gx == grid[0].length - 1) {
						edge[gy][gx] = true;
					} else {
						edge[gy][gx] = false;
						l9: for (int dy = -1; dy < 2; dy++) {
							for (int dx = -1; dx < 2; dx++) {
								if (!grid[gy + dy][gx + dx].opaque) {
									edge[gy][gx] = true;
									break l9;
								}
							}
						}
					}
				}
			}
			
			// For the ground, the bottom row and the side columns count as edges only where the
			// cell above is AIR. This hides the walls that cutting the ground off would otherwise
			// expose.
			if (immobile && grid.length > 1) {
				// On the ground, the bottom row and the sides only count as edges where there's air above.
				for (int gx = 0; gx < grid[0].length; gx++) {
					edge[grid.length - 1][gx] = grid[grid.length - 2][gx] == LandBlockType.ofName("AIR");
				}
				for (int gy = 1; gy < grid.length; gy++) {
					edge[gy][0] = grid[gy - 1][0] == LandBlockType.ofName("AIR");
					edge[gy][grid[0].length - 1] = grid[gy - 1][grid[0].length - 1] == LandBlockType.ofName("AIR");
				}
			}

			// Generate rects
			int[][] coverage = new int[grid.length][grid[0].length]; // 0: air, 1: edge or covered, 2: still to cover
			// Coverage holds 0 for AIR, 1 for edge or already covered, and 2 for an interior cell
			// still to cover. Edge cells are drawn one by one in drawNonSoil, so only the 2s need
			// rectangles.
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					if (grid[gy][gx] != LandBlockType.ofName("AIR")) coverage[gy][gx] = edge[gy][gx] ? 1 : 2;
				}
			}		

			// The height maps are reallocated only when the width changed, and are refilled either
			// way.
			if (grid[0].length != heightMap.length) {
				heightMap = new int[grid[0].length];
				opaqueHeightMap = new int[grid[0].length];
			}
			for (int gx = 0; gx < heightMap.length; gx++) {
				int gy = 0;
				while (gy < grid.length && !grid[gy][gx].solid) gy++;
				heightMap[gx] = gy;
				gy = 0;
				while (gy < grid.length && !grid[gy][gx].opaque) gy++;
				opaqueHeightMap[gx] = gy;
			}

			// Stuck particles move by the trimmed amounts, opposite to the origin shift.
			for (Particle p : stuckParticles) {
				p.x -= (cropLeftAmt * 16);
				p.y -= (cropTopAmt * 16);
			}
			removeUnstuckParticles();
			// Fresh labels sized to the cropped grid. countChunks fills them later.
			chunkID = new int[grid.length][grid[0].length];

			// calcConcavePoints runs only for mobile formations.
			if (!immobile) {
				calcConcavePoints();
			}

			rects.clear();
			// Greedy cover: from each cell still marked 2, the rectangle grows right over
			// consecutive 2s. It then grows down while the next row's span holds no AIR and at
			// least one 2. Edge cells inside the span are absorbed. For example, an interior block
			// 3 wide and 2 tall becomes one rect (x, y, 3, 2).
			for (int gy = 0; gy < coverage.length; gy++) {
				for (int gx = 0; gx < coverage[0].length; gx++) {
					if (coverage[gy][gx] != 2) continue;
					int w = 1;
					int h = 1;
					int left = gx;
					int top = gy;
					coverage[gy][gx] = 1;

					// Expand right
					while (left + w < coverage[0].length && coverage[gy][left + w] == 2) {
						coverage[gy][left + w] = 1;
						w++;
					}

					// Expand down
					l6: while (top + h < coverage.length) {
						boolean req = false;
						for (int xx = 0; xx < w; xx++) {
							if (coverage[top + h][left + xx] == 0) break l6;
							if (coverage[top + h][left + xx] == 2) req = true;
						}
						// A row made only of edge or covered cells ends the downward growth, so
						// rects do not run through edge-only strips.
						if (!req) break;
						for (int xx = 0; xx < w; xx++) {
							coverage[top + h][left + xx] = 1;
						}
						h++;
					}

					rects.add(new Rect2D(left, top, w, h));
				}
			}							
		} else {
			// Nothing remains: every per-cell array becomes 0 x 0. getBBWidth and the grid.length
			// checks in callers handle this state.
			grid = new LandBlockType[0][0];
			hp = new int[0][0];
			destroy = new boolean[0][0];
			phase = new int[0][0];
			edge = new boolean[0][0];
			reachable = new ArrayList[0][0];
			chunkID = new int[0][0];
			
			removeUnstuckParticles();
		}
	}
	
	static Clr[] CLRS = {Clr.BLUE, Clr.RED, Clr.GREEN, Clr.MAGENTA, Clr.CYAN, Clr.GREY, Clr.ORANGE};
	/**
	 * Fills the ground's interior rects with soilTint, converting grid units to world pixels by *
	 * 16 plus the origin. Rects outside the crop window are skipped.
	 */
	public void drawSoil(MyDraw d, double cropX, double cropY, double cropW, double cropH, Clr soilTint) {
		// Immobile formations are the ground, and so have a special render.
		if (!immobile) return;
		
		int rsz = rects.size();
		for (int i = 0; i < rsz; i++) {
			Rect2D r = rects.get(i);
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, getX() + r.x * 16, getY() + r.y * 16, r.w * 16, r.h * 16)) {
				d.rect(soilTint, getX() + r.x * 16, getY() + r.y * 16, r.w * 16, r.h * 16);
			}
		}
	}
	
	/**
	 * Draws every block that has an appearance. For the ground only edge cells are drawn, since
	 * drawSoil covers the interior. Blocks whose appearance lives in another spritesheet bundle
	 * are not drawn. Instead their bundle is added to additionalSSBs.
	 */
	public void drawNonSoil(MyDraw d, double cropX, double cropY, double cropW, double cropH, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr soilTint, boolean snow, SpritesheetBundle ssb, HashSet<SpritesheetBundle> additionalSSBs) {
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				LandBlockType lbt = grid[gy][gx];
				if (lbt.app == null) continue;
				if (!edge[gy][gx] && immobile) continue;
				
				// With snow, a block whose top is open (row 0 or a non-opaque cell above) uses its
				// top-snow appearance if it has one. Otherwise it uses its snow appearance, and
				// failing that the normal one.
				Appearance app = snow && (gy == 0 || !grid[gy - 1][gx].opaque) && lbt.topSnowApp != null ? lbt.topSnowApp : snow && lbt.snowApp != null ? lbt.snowApp : lbt.app;
				
				if (app.spritesheetBundle != ssb) {
					if (additionalSSBs != null) {
						additionalSSBs.add(app.spritesheetBundle);
					}
					continue;
				}
				
				// Okay, let's see if it fits in the crop region.
				double left = getX() + gx * 16;
				// Appearances taller than one cell extend upward from the bottom of their cell, so
				// top is moved up by height - 1 cells.
				double top = getY() + (gy + 1 - lbt.app.height()) * 16;
				double right = left + 16;
				double bottom = top + lbt.app.height() * 16;
				
				// Skips blocks wholly outside the crop window.
				if (left > cropX + cropW || right < cropX || top > cropY + cropH || bottom < cropY) continue;
				
				// Each bevel flag is 1 where the neighbour on that side is not solid or lies
				// outside the grid. Left and right are swapped when the chosen frame is flipped,
				// so the bevel follows the mirrored image.
				int leftAdj = gx != 0 && grid[gy][gx - 1].solid ? 0 : 1;
				int rightAdj = gx != grid[0].length - 1 && grid[gy][gx + 1].solid ? 0 : 1;
				if (app.frames.get(phase[gy][gx] % app.frames.size()).flipped) {
					int tmp = rightAdj;
					rightAdj = leftAdj;
					leftAdj = tmp;
				}
				
				app.drawBevelled(
						d, left, top, lbt.app.width() * 16, lbt.app.height() * 16, phase[gy][gx] * 300, null, false,
						light, lightStrength, ambient, ambientSaturation,
						gy != 0 && grid[gy - 1][gx].solid ? 0 : 1, gy != grid.length - 1 && grid[gy + 1][gx].solid ? 0 : 1, leftAdj, rightAdj,
						app.frames.get(phase[gy][gx] % app.frames.size()).flipped,
						PATCH9_SOLID, null, 0.36f, false, 0, 0, null, ssb);
			}
		}
	}
	
	/**
	 * Draws the extra appearances some blocks carry outside their own cell, in one pass per
	 * priority value. The appearance sits at the cell offset by (dx, dy) cells, with the same
	 * crop-window and bundle handling as drawNonSoil.
	 */
	public void drawExternals(boolean priority, MyDraw d, double cropX, double cropY, double cropW, double cropH, Image[] light, float lightStrength, Color ambient, float ambientSaturation, boolean snow, SpritesheetBundle ssb, HashSet<SpritesheetBundle> additionalSSBs) {
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				LandBlockType lbt = grid[gy][gx];
				if (lbt.externalDrawPriority != priority) continue;
				
				// With snow, an open top uses externalTopSnowApp if set. Otherwise externalSnowApp
				// is used even when null, and a null choice skips the block.
				ExternalApp ea = snow && (gy == 0 || !grid[gy - 1][gx].opaque) && lbt.externalTopSnowApp != null ?
						lbt.externalTopSnowApp : snow ? lbt.externalSnowApp : lbt.externalApp;
				if (ea == null) continue;
				Appearance app = ea.app;
				
				if (app.spritesheetBundle != ssb) {
					if (additionalSSBs != null) {
						additionalSSBs.add(app.spritesheetBundle);
					}
					continue;
				}
				
				// Okay, let's see if it fits in the crop region.
				double left = getX() + (gx + ea.dx) * 16;
				double top = getY() + (gy + ea.dy) * 16;
				double right = left + app.width() * 16;
				double bottom = top + app.height() * 16;
				
				if (left > cropX + cropW || right < cropX || top > cropY + cropH || bottom < cropY) continue;
				
				app.draw(d, left, top, phase[gy][gx] * 300, false, light, lightStrength, ambient, ambientSaturation);
			}
		}
	}
	
	private static final int[][] PATCH9_SOLID = {
		{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }
	};
	
	// ================================================================================================
	// Bodyhood
	// ================================================================================================
	public boolean tick(int ms, Combat c) {
		// Turns cells marked by collideWith into AIR, plays one destroy sound per block type,
		// crops if anything changed, and updates the upward force of mobile formations. Returns
		// removeMe.
		boolean doCrop = false;
		HashMap<LandBlockType, Pt> destroySounds = new HashMap();
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				if (destroy[gy][gx]) {
					destroy[gy][gx] = false;
					// Types with hp 0 are never removed here. Their destroy flag is simply
					// cleared.
					if (grid[gy][gx].hp > 0) {
						if (grid[gy][gx].destroySound != null) {
							double sx = getX() + gx * 16;
							double sy = getY() + gy * 16;
							// Repeated blocks of one type are merged into one sound position by
							// halving toward each new block, so later blocks count more. For x 0,
							// 16 and 32 this gives 8, then (8 + 32) / 2 = 20.
							if (destroySounds.containsKey(grid[gy][gx])) {
								Pt p = destroySounds.get(grid[gy][gx]);
								destroySounds.put(grid[gy][gx], new Pt((p.x / 2) + (sx / 2), (p.y / 2) + (sy / 2)));
							} else {
								destroySounds.put(grid[gy][gx], new Pt(sx, sy));
							}
						}
						grid[gy][gx] = LandBlockType.ofName("AIR");
						doCrop = true;
						dirty = true;
					}
				}
			}
		}
		
		for (LandBlockType dest : destroySounds.keySet()) {
			Pt p = destroySounds.get(dest);
			c.play(dest.destroySound, p.x, p.y, 0, 0, false);
		}
		
		if (doCrop) {
			crop();
		} else {
			// dirty stays set until splitIntoChunksIfNeeded clears it, so unstuck particles are
			// checked every tick until then.
			if (dirty) removeUnstuckParticles();
		}
		// Lift pushes upward, so the force is negated.
		if (!immobile) {
			setyForce(-availableSuspendiumForce());			
		}
		
		return removeMe(c);
	}	
	
	/**
	 * Total liftGenerated over all cells. Shared by the force and the service-ceiling formulas.
	 */
	public int availableLift() {
		int lift = 0;
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				lift += grid[gy][gx].liftGenerated;
			}
		}
		return lift;
	}
	
	/**
	 * force = lift * 800 / (400 + d) * 0.001, with d = 512 - Y. Example: lift 10 at Y 112 gives d
	 * 400, so 8000 / 800 * 0.001 = 0.01. Moving up raises d, which weakens the force.
	 */
	public double availableSuspendiumForce() {
		double distanceFromFloor = 512 - getY();
		return (availableLift() * 400 * 2) / (400 + distanceFromFloor) * 0.001;		
	}

	public int availableServiceCeiling() {
		if (immobile) return 0;
		if (ascCalced) return availableServiceCeiling;
		
		// Integer arithmetic: lift * 800 / mass - 400. Example: lift 10 and mass 16 give 500 - 400
		// = 100, which generate turns into a floater top at Y 412. getMass returns at least 10, so
		// the zero guard does not come into play for this class.
		int mass = getMass();
		availableServiceCeiling = mass == 0 ? 0 : (availableLift() * 400 * 2) / getMass() - 400;		
		ascCalced = true;
		return availableServiceCeiling;
	}
	
	/**
	 * A particle sticks only inside the bounding box and over a solid cell. An empty grid refuses
	 * every particle.
	 */
	@Override
	public boolean canParticleStick(double px, double py) {
		if (grid.length == 0) return false;
		
		if (!Rect2D.contains(getX(), getY(), getBBWidth(), getBBHeight(), px, py)) return false;
		int gx = (int) StrictMath.floor((px - getX()) / 16);
		int gy = (int) StrictMath.floor((py - getY()) / 16);
		return grid[gy][gx].solid;
	}

	@Override
	public int getGridWidth() {
		return grid[0].length;
	}

	@Override
	public int getGridHeight() {
		return grid.length;
	}

	/**
	 * Uses opacity, not solidity. Positions outside the grid report false. fullAt applies the same
	 * test.
	 */
	@Override
	public boolean solidAt(int x, int y) {
		return y >= 0 && x >= 0 && y < grid.length && x < grid[0].length && grid[y][x].opaque;
	}

	@Override
	public boolean fullAt(int x, int y) {
		return y >= 0 && x >= 0 && y < grid.length && x < grid[0].length && grid[y][x].opaque;
	}

	/**
	 * Returns null outside the grid. Inside, it creates the cell's list on first use and returns
	 * that same list on later calls, so callers can fill it in place.
	 */
	@Override
	public ArrayList<GridLocation> reachable(int x, int y) {
		if (y < 0 || x < 0 || y >= grid.length || x >= grid[0].length || grid[y][x] == null) {
			return null;
		} else {
			if (reachable[y][x] == null) reachable[y][x] = new ArrayList();
			return reachable[y][x];
		}
	}

	@Override
	public void clearReachable(int x, int y) {
		if (y >= 0 && x >= 0 && y < grid.length && x < grid[0].length && reachable[y][x] != null) {
			reachable[y][x].clear();
		}
	}

	/**
	 * True for a solid cell that has a notch: one of its 8 neighbours is not solid while the two
	 * neighbours on either side of it around the ring are solid.
	 */
	@Override
	public boolean concaveAt(int x, int y) {
		return solidAt(x, y) &&
			((!solidAt(x - 1, y - 1) && solidAt(x, y - 1) && solidAt(x - 1, y)) ||
			(!solidAt(x - 1, y) && solidAt(x - 1, y - 1) && solidAt(x - 1, y + 1)) ||
			(!solidAt(x - 1, y + 1) && solidAt(x - 1, y) && solidAt(x, y + 1)) ||
			(!solidAt(x, y + 1) && solidAt(x - 1, y + 1) && solidAt(x + 1, y + 1)) ||
			(!solidAt(x + 1, y + 1) && solidAt(x, y + 1) && solidAt(x + 1, y)) ||
			(!solidAt(x + 1, y) && solidAt(x + 1, y + 1) && solidAt(x + 1, y - 1)) ||
			(!solidAt(x + 1, y - 1) && solidAt(x + 1, y) && solidAt(x, y - 1)) ||
			(!solidAt(x, y - 1) && solidAt(x + 1, y - 1) && solidAt(x - 1, y - 1))
		);
	}

	@Override
	public GridLocation locationAt(int x, int y) {
		return new GridRef(x, y, this);
	}
	
	/**
	 * True only for in-range solid cells, whatever the block type.
	 */
	public boolean hasNonAirAt(int x, int y) {
		return y >= 0 && x >= 0 && y < grid.length && x < grid[0].length && grid[y][x].solid;
	}
	
	public LandBlockType typeAt(int x, int y) {
		return y >= 0 && x >= 0 && y < grid.length && x < grid[0].length ? grid[y][x] : null;
	}

	@Override
	public boolean enterableAt(int x, int y) {
		return false;
	}

	/**
	 * The column index is clamped, so probes left or right of the formation read the nearest edge
	 * column. Example: origin x 0 and probe 40 give column 2. Height 5 there returns Y + 80. A
	 * column with no opaque cell returns the bottom edge.
	 */
	@Override
	public double yBoundaryAt(double probeX) {
		int gx = (int) StrictMath.floor((probeX - getX()) / 16);
		gx = StrictMath.max(0, StrictMath.min(opaqueHeightMap.length - 1, gx));
		return getY() + opaqueHeightMap[gx] * 16;
	}	
	
	public double solidYBoundaryAt(double probeX) {
		int gx = (int) StrictMath.floor((probeX - getX()) / 16);
		gx = StrictMath.max(0, StrictMath.min(heightMap.length - 1, gx));
		return getY() + heightMap[gx] * 16;
	}
	
	/**
	 * Same lookup as the two public boundary methods, with the height map chosen by the caller.
	 */
	private double yBoundaryAt(double probeX, int[] hm) {
		int gx = (int) StrictMath.floor((probeX - getX()) / 16);
		gx = StrictMath.max(0, StrictMath.min(hm.length - 1, gx));
		return getY() + hm[gx] * 16;		
	}

	/**
	 * Reads the opaque height map, so the answer is the first opaque row. Columns outside the grid
	 * give -1.
	 */
	@Override
	public int firstSolidBlockYAt(int gx) {
		if (gx < 0 || gx >= opaqueHeightMap.length) return -1;
		return opaqueHeightMap[gx];
	}

	@Override
	public boolean isAtSpeed() {
		return false;
	}
	
	private static final strictfp class XY {
		public final int x, y;
		public XY(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Returns null unless blocks were destroyed since the last split and there are at least two
	 * chunks. Chunk 1 stays here. Each other chunk moves into a new formation with the same origin
	 * and size, and its cells are set to AIR in this one.
	 */
	public ArrayList<LandFormation> splitIntoChunksIfNeeded() {
		if (!dirty) return null;
		dirty = false;
		int chunkCount = countChunks();
		if (chunkCount < 2) return null;
		
		ArrayList<LandFormation> newLandForms = new ArrayList();
		for (int chunkNum = 2; chunkNum <= chunkCount; chunkNum++) {
			// The new formation uses the all-AIR constructor, so it starts mobile. Cropping then
			// shrinks it to its own blocks.
			LandFormation lf2 = new LandFormation(getX(), getY(), grid[0].length, grid.length, landscapeType);
		
			for (int gy = 0; gy < grid.length; gy++) {
				for (int gx = 0; gx < grid[0].length; gx++) {
					if (chunkID[gy][gx] == chunkNum) {
						lf2.grid[gy][gx] = grid[gy][gx];
						lf2.phase[gy][gx] = phase[gy][gx];
						lf2.hp[gy][gx] = hp[gy][gx];
						grid[gy][gx] = LandBlockType.ofName("AIR");
					}
				}
			}
			// Every stuck particle is copied into each piece. Each piece's crop then drops the
			// ones not resting on its blocks.
			for (Particle p : stuckParticles) {
				Particle p2 = new Particle(p.type, p.x - getX() + lf2.getX(), p.y - getY() + lf2.getY(), p.dx, p.dy);
				p2.life = p.life;
				p2.lifespan = p.lifespan;
				lf2.stuckParticles.add(p2);
			}		
			lf2.crop();
			newLandForms.add(lf2);
		}
		crop();
		return newLandForms;
	}
	/** Returns the number of chunks. */
	public int countChunks() {
		// Labels 4-connected solid cells. The first pass floods from every BEDROCK cell with label
		// 1, so all bedrock-anchored land shares chunk 1. The second pass gives each remaining
		// solid region the next number. Without bedrock, labels start at 1. Example: ground plus
		// one detached lump returns 2.
		int currentChunkID = 0;
		
		for (int y = 0; y < chunkID.length; y++) {
			Arrays.fill(chunkID[y], 0);
		}
		
		// push and poll both work at the head of the list, so it behaves as a stack and the fill
		// is depth-first.
		LinkedList<XY> stack = new LinkedList();
		for (int allTypes = 0; allTypes <= 1; allTypes++) {
			boolean bedrockOnly = allTypes == 0;
			for (int startY = 0; startY < chunkID.length; startY++) {
				for (int startX = 0; startX < chunkID[0].length; startX++) {
					if ((bedrockOnly ? grid[startY][startX] == LandBlockType.ofName("BEDROCK") : grid[startY][startX].solid) && chunkID[startY][startX] < 1) {					
						if (bedrockOnly) currentChunkID = 1; else currentChunkID++;
						stack.push(new XY(startX, startY));
						while (!stack.isEmpty()) {
							XY xy = stack.poll();
							chunkID[xy.y][xy.x] = currentChunkID;
							if (xy.y > 0 &&
									chunkID[xy.y - 1][xy.x] == 0 &&
									grid[xy.y - 1][xy.x].solid) {
								stack.push(new XY(xy.x, xy.y - 1));
								// -1 marks a cell already pushed, so it cannot be pushed twice
								// before it is labelled.
								chunkID[xy.y - 1][xy.x] = -1;
							}
							if (xy.y < chunkID.length - 1 &&
									chunkID[xy.y + 1][xy.x] == 0 &&
									grid[xy.y + 1][xy.x].solid) {
								stack.push(new XY(xy.x, xy.y + 1));
								chunkID[xy.y + 1][xy.x] = -1;
							}
							if (xy.x > 0 &&
									chunkID[xy.y][xy.x - 1] == 0 &&
									grid[xy.y][xy.x - 1].solid) {
								stack.push(new XY(xy.x - 1, xy.y));
								chunkID[xy.y][xy.x - 1] = -1;
							}
							if (xy.x < chunkID[0].length - 1 &&
									chunkID[xy.y][xy.x + 1] == 0 &&
									grid[xy.y][xy.x + 1].solid) {
								stack.push(new XY(xy.x + 1, xy.y));
								chunkID[xy.y][xy.x + 1] = -1;
							}
						}			
					}
				}			
			}
		}
		
		return currentChunkID;
	}
	
	/**
	 * One fifth of the mass, capped at 500.
	 */
	@Override
	public int getCollisionMass() {
		return StrictMath.min(500, getMass() / 5);
	}
	
	/**
	 * 10 plus the weight of every cell, never below 10.
	 */
	@Override
	public int getMass() {
		int m = 10;
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				m += grid[gy][gx].weight;
			}
		}
		return StrictMath.max(10, m);
	}
	
	@Override
	public boolean isImmobile() {
		return immobile;
	}
	
	/**
	 * A formation stays while any of its blocks has landFormationRemoveStopper set. An empty
	 * formation is removed.
	 */
	@Override
	public boolean removeMe(Combat c) {
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				if (grid[gy][gx].landFormationRemoveStopper) return false;
			}
		}
		return true;		
	}	
	
	@Override
	public double elasticity() {
		return 0.0;
	}
	
	/**
	 * Grows with height over width. A grid 20 tall and 10 wide gives 0.005 + 2 * 0.01 = 0.025.
	 */
	@Override
	public double horizontalAirFriction(boolean posX) {
		return 0.005 + grid.length * 1d / grid[0].length * 0.01;
	}
		
	/**
	 * Grows with width over height, so flat formations slow more when moving vertically.
	 */
	@Override
	public double verticalAirFriction(boolean posY) {
		return 0.001 + grid[0].length * 1d / grid.length * 0.002;
	}

	@Override
	public double getBBWidth() {
		return grid.length == 0 ? 0 : 16 * grid[0].length;
	}	
	
	@Override
	public double getBBHeight() {
		return 16 * grid.length;
	}	
	
	/**
	 * Feet only collide while down. Airships run their own test against this formation, and
	 * unknown bodies fall back to a bounding-box check against solid cells.
	 */
	@Override
	public boolean collidesWith(PhysicsRect b2) {
		if (b2 instanceof Foot && !((Foot) b2).isDown) return false;
		if (b2 instanceof WheelBody) return overlapsWith((WheelBody) b2);
		if (b2 instanceof Airship) return ((Airship) b2).collidesWith(this);
		if (b2 instanceof LandFormation) return overlapsWith((LandFormation) b2);
		return collidesWithPR(b2);
	}
	
	/**
	 * Scans the cells under the wheel's bounding square, widened by one cell before and two after
	 * to catch partial overlaps. Each solid cell is tested with the wheel's own rectangle test.
	 */
	private boolean overlapsWith(WheelBody wb) {
		double lf2x = wb.getX() - wb.r;
		double lf2y = wb.getY() - wb.r;

		int gyStart = StrictMath.max(0, (int) StrictMath.floor((lf2y - getY()) / 16) - 1);
		int gyEnd = StrictMath.min(grid.length, (int) StrictMath.ceil((lf2y + wb.r * 2 - getY()) / 16) + 2);
		int gxStart = StrictMath.max(0, (int) StrictMath.floor((lf2x - getX()) / 16) - 1);
		int gxEnd = StrictMath.min(grid[0].length, (int) StrictMath.ceil((lf2x + wb.r * 2 - getX()) / 16) + 2);

		for (int gy = gyStart; gy < gyEnd; gy++) {
			for (int gx = gxStart; gx < gxEnd; gx++) {
				if (grid[gy][gx].solid) {
					double tx = getX() + gx * 16;
					double ty = getY() + gy * 16;
					
					if (wb.intersectsWithRect(tx, ty, 16, 16)) return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Each solid cell in the scan window maps its top-left corner into lf2's grid by floor. Grids
	 * need not be aligned, so the 16 px block can touch lf2 cells (lfgx, lfgy) through (lfgx + 1,
	 * lfgy + 1), and all four are checked. For example, an 8 px offset makes the block span lfgx
	 * and lfgx + 1.
	 */
	private boolean overlapsWith(LandFormation lf2) {
		double lf2x = lf2.getX();
		double lf2y = lf2.getY();
		int lf2gw = lf2.grid[0].length;
		int lf2gh = lf2.grid.length;

		int gyStart = StrictMath.max(0, (int) StrictMath.floor((lf2.getY() - getY()) / 16) - 1);
		int gyEnd = StrictMath.min(grid.length, (int) StrictMath.ceil((lf2.getY() + lf2gh * 16 - getY()) / 16) + 2);
		int gxStart = StrictMath.max(0, (int) StrictMath.floor((lf2.getX() - getX()) / 16) - 1);
		int gxEnd = StrictMath.min(grid[0].length, (int) StrictMath.ceil((lf2.getX() + lf2gw * 16 - getX()) / 16) + 2);

		for (int gy = gyStart; gy < gyEnd; gy++) {
			for (int gx = gxStart; gx < gxEnd; gx++) {
				if (grid[gy][gx].solid) {
					double tx = getX() + gx * 16;
					double ty = getY() + gy * 16;

					int lfgx = (int) StrictMath.floor((tx - lf2x) / 16);
					int lfgy = (int) StrictMath.floor((ty - lf2y) / 16);

					if ((lfgy >= 0 && lfgy < lf2gh && lfgx >= 0 && lfgx < lf2gw && lf2.grid[lfgy][lfgx].solid) ||
                        (lfgy + 1 >= 0 && lfgy + 1 < lf2gh && lfgx + 1 >= 0 && lfgx + 1 < lf2gw && lf2.grid[lfgy + 1][lfgx + 1].solid) ||
                        (lfgy + 1 >= 0 && lfgy + 1 < lf2gh && lfgx >= 0 && lfgx < lf2gw && lf2.grid[lfgy + 1][lfgx].solid) ||
                        (lfgy >= 0 && lfgy < lf2gh && lfgx + 1 >= 0 && lfgx + 1 < lf2gw && lf2.grid[lfgy][lfgx + 1].solid)) {
                        return true;
                    }
				}
			}
		}

		return false;		
	}
	
	/**
	 * Same test as overlapsWith(WheelBody), but collects every touching cell instead of stopping
	 * at the first.
	 */
	private ArrayList<int[]> overlaps(WheelBody wb) {
		ArrayList<int[]> l = new ArrayList();
		
		double lf2x = wb.getX() - wb.r;
		double lf2y = wb.getY() - wb.r;

		int gyStart = StrictMath.max(0, (int) StrictMath.floor((lf2y - getY()) / 16) - 1);
		int gyEnd = StrictMath.min(grid.length, (int) StrictMath.ceil((lf2y + wb.r * 2 - getY()) / 16) + 2);
		int gxStart = StrictMath.max(0, (int) StrictMath.floor((lf2x - getX()) / 16) - 1);
		int gxEnd = StrictMath.min(grid[0].length, (int) StrictMath.ceil((lf2x + wb.r * 2 - getX()) / 16) + 2);

		for (int gy = gyStart; gy < gyEnd; gy++) {
			for (int gx = gxStart; gx < gxEnd; gx++) {
				if (grid[gy][gx].solid) {
					double tx = getX() + gx * 16;
					double ty = getY() + gy * 16;
					
					if (wb.intersectsWithRect(tx, ty, 16, 16)) l.add(new int[] { gx, gy });
				}
			}
		}
		
		return l;		
	}
	
	/**
	 * Same 2x2 test as overlapsWith(LandFormation), collecting every touching cell for damage.
	 */
	private ArrayList<int[]> overlaps(LandFormation lf2) {
		ArrayList<int[]> l = new ArrayList();
		
		double lf2x = lf2.getX();
		double lf2y = lf2.getY();
		int lf2gw = lf2.grid[0].length;
		int lf2gh = lf2.grid.length;

		int gyStart = StrictMath.max(0, (int) StrictMath.floor((lf2.getY() - getY()) / 16) - 1);
		int gyEnd = StrictMath.min(grid.length, (int) StrictMath.ceil((lf2.getY() + lf2gh * 16 - getY()) / 16) + 2);
		int gxStart = StrictMath.max(0, (int) StrictMath.floor((lf2.getX() - getX()) / 16) - 1);
		int gxEnd = StrictMath.min(grid[0].length, (int) StrictMath.ceil((lf2.getX() + lf2gw * 16 - getX()) / 16) + 2);

		for (int gy = gyStart; gy < gyEnd; gy++) {
			for (int gx = gxStart; gx < gxEnd; gx++) {
				if (grid[gy][gx].solid) {
					double tx = getX() + gx * 16;
					double ty = getY() + gy * 16;

					int lfgx = (int) StrictMath.floor((tx - lf2x) / 16);
					int lfgy = (int) StrictMath.floor((ty - lf2y) / 16);

					if ((lfgy >= 0 && lfgy < lf2gh && lfgx >= 0 && lfgx < lf2gw && lf2.grid[lfgy][lfgx].solid) ||
						(lfgy + 1 >= 0 && lfgy + 1 < lf2gh && lfgx + 1 >= 0 && lfgx + 1 < lf2gw && lf2.grid[lfgy + 1][lfgx + 1].solid) ||
						(lfgy + 1 >= 0 && lfgy + 1 < lf2gh && lfgx >= 0 && lfgx < lf2gw && lf2.grid[lfgy + 1][lfgx].solid) ||
						(lfgy >= 0 && lfgy < lf2gh && lfgx + 1 >= 0 && lfgx + 1 < lf2gw && lf2.grid[lfgy][lfgx + 1].solid)) {
						l.add(new int[] { gx, gy });
					}
				}
			}
		}

		return l;		
	}	
	
	/**
	 * Checks each solid cell against up to four airship tiles around the matching ship cell, using
	 * each tile's mask for a precise test. The continue statements add a cell at most once.
	 */
	private ArrayList<int[]> overlaps(Airship b) {
		ArrayList<int[]> l = new ArrayList();
		
		double bx = b.getX();
		double by = b.getY();
		
		for (int gy = 0; gy < grid.length; gy++) {
			for (int gx = 0; gx < grid[0].length; gx++) {
				if (!grid[gy][gx].solid) continue;
				
				// The column goes through the airship's gridXToWorldX, and the row is plain floor
				// division of the offset.
				int btx = b.gridXToWorldX((int) StrictMath.floor((getX() - bx) / 16) + gx, 1);
				int bty = (int) StrictMath.floor((getY() - by) / 16) + gy;
				Tile t = b.tileAt(btx, bty);
				
				if (t != null) {
					// The mask comes from the tile's module type with the ship's current bonuses,
					// indexed by the tile's position within its module.
					TileMask tm = t.module.type.getTileMasks(b.currentBonuses)[t.y - t.module.y][t.x - t.module.x];
					if (tm.intersectsBlock(
							(int) b.getX() + b.gridXToWorldX(t.x, 1) * 16,
							(int) b.getY() + t.y * 16,
							b.flipped,
							(int) getX() + gx * 16,
							(int) getY() + gy * 16)) {
						l.add(new int[] { gx, gy });
						continue;
					}
				}
				t = b.tileAt(btx + 1, bty + 1);
				if (t != null) {
					TileMask tm = t.module.type.getTileMasks(b.currentBonuses)[t.y - t.module.y][t.x - t.module.x];
					if (tm.intersectsBlock(
							(int) b.getX() + b.gridXToWorldX(t.x, 1) * 16,
							(int) b.getY() + t.y * 16,
							b.flipped,
							(int) getX() + gx * 16,
							(int) getY() + gy * 16)) {
						l.add(new int[] { gx, gy });
						continue;
					}
				}
				t = b.tileAt(btx, bty + 1);
				if (t != null) {
					TileMask tm = t.module.type.getTileMasks(b.currentBonuses)[t.y - t.module.y][t.x - t.module.x];
					if (tm.intersectsBlock(
							(int) b.getX() + b.gridXToWorldX(t.x, 1) * 16,
							(int) b.getY() + t.y * 16,
							b.flipped,
							(int) getX() + gx * 16,
							(int) getY() + gy * 16)) {
						l.add(new int[] { gx, gy });
						continue;
					}
				}
				t = b.tileAt(btx + 1, bty);
				if (t != null) {
					TileMask tm = t.module.type.getTileMasks(b.currentBonuses)[t.y - t.module.y][t.x - t.module.x];
					if (tm.intersectsBlock(
							(int) b.getX() + b.gridXToWorldX(t.x, 1) * 16,
							(int) b.getY() + t.y * 16,
							b.flipped,
							(int) getX() + gx * 16,
							(int) getY() + gy * 16)) {
						l.add(new int[] { gx, gy });
					}
				}				
			}
		}
		
		return l;		
	}
	
	/**
	 * Fallback for other bodies: every solid cell within the inclusive cell range of the body's
	 * bounding box counts, with no finer test.
	 */
	private ArrayList<int[]> overlaps(Body b2) {
		ArrayList<int[]> l = new ArrayList();
		
		int left = StrictMath.max(0, (int) StrictMath.floor((b2.getX() - getX()) / 16));
		int top = StrictMath.max(0, (int) StrictMath.floor((b2.getY() - getY()) / 16));
		int right = StrictMath.min(grid[0].length - 1, (int) StrictMath.floor((b2.getX() + b2.getBBWidth() - getX()) / 16));
		int bottom = StrictMath.min(grid.length - 1, (int) StrictMath.floor((b2.getY() + b2.getBBHeight() - getY()) / 16));
		for (int yy = top; yy <= bottom; yy++) {
			for (int xx = left; xx <= right; xx++) {
				if (grid[yy][xx].solid) {
					l.add(new int[] { xx, yy });
				}
			}
		}		
		return l;
	}	
	
	/**
	 * Bounding-box test of b2 against each solid cell in a window padded like the other overlap
	 * scans.
	 */
	private boolean collidesWithPR(PhysicsRect b2) {
		double b2W = b2.getBBWidth();
		double b2H = b2.getBBHeight();
		
		int gyStart = StrictMath.max(0, (int) StrictMath.floor((b2.getY() - getY()) / 16) - 1);
		int gyEnd = StrictMath.min(grid.length, (int) StrictMath.ceil((b2.getY() + b2H - getY()) / 16) + 2);
		int gxStart = StrictMath.max(0, (int) StrictMath.floor((b2.getX() - getX()) / 16) - 1);
		int gxEnd = StrictMath.min(grid[0].length, (int) StrictMath.ceil((b2.getX() + b2W  - getX()) / 16) + 2);

		for (int gy = gyStart; gy < gyEnd; gy++) {
			for (int gx = gxStart; gx < gxEnd; gx++) {
				if (grid[gy][gx].solid) {
					double gtx = getX() + gx * 16;
					double gty = getY() + gy * 16;
					
					if (Rect2D.intersects(gtx, gty, 16, 16, b2.getX(), b2.getY(), b2W, b2H)) return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Picks the overlap routine by body type, then spreads the hit energy over the cells found.
	 */
	@Override
	public void doCollision(Body b2, double hitEnergy, Combat combat, boolean atSpeed) {
		ArrayList<int[]> overlaps;
		if (b2 instanceof WheelBody) {
			overlaps = overlaps((WheelBody) b2);
		} else if (b2 instanceof LandFormation) {
			overlaps = overlaps((LandFormation) b2);
		} else if (b2 instanceof Airship) {
			overlaps = overlaps((Airship) b2);
		} else {
			overlaps = overlaps(b2);
		}
		collideWith(overlaps, hitEnergy, combat, atSpeed);
	}
	
	private void collideWith(ArrayList<int[]> overlaps, double hitEnergy, Combat combat, boolean atSpeed) {
		if (overlaps.isEmpty()) return;
		// 80% of the hit energy is split evenly over the touched cells and rounded up. Example:
		// energy 50 over 4 cells gives 10 each. Armour 3 then leaves 7 per block. Cells where
		// armour absorbs everything are skipped.
		int dmg = (int) StrictMath.ceil(hitEnergy * 0.8 / overlaps.size());
		boolean snow = combat.timeOfDay.effect.snow;
		
		int osz = overlaps.size();
		for (int oi = 0; oi < osz; oi++) {
			int gx = overlaps.get(oi)[0];
			int gy = overlaps.get(oi)[1];
			
			LandBlockType lbt = grid[gy][gx];
			int blockDmg = dmg - lbt.armour;
			if (blockDmg <= 0) continue;
			
			// Impact dust appears only for fast, strong hits on grass or soil with an open top.
			if (blockDmg > 3 && atSpeed && hitEnergy / overlaps.size() > 1 && (lbt == landscapeType.grass || lbt == landscapeType.soil) && (gy == 0 || !grid[gy - 1][gx].solid)) {
				ParticleType t = combat.timeOfDay.effect.groundImpactParticle;
				for (int n = 0; n < combat.timeOfDay.effect.numGroundImpactParticles; n++) {
					combat.particles.add(new Particle(
							t,
							getX() + gx * 16 + AGame.ANIM_R.nextDouble() * 16,
							getY() + gy * 16 - AGame.ANIM_R.nextDouble() * t.startSize,
							t.minDx + AGame.ANIM_R.nextDouble() * (t.maxDx - t.minDx),
							t.minDy + AGame.ANIM_R.nextDouble() * (t.maxDy - t.minDy)));
				}
			}
			
			// Cells already marked for destruction take no more damage. At zero hp the cell is
			// flagged for tick to remove, and 7 particles burst from its centre: snow particles
			// when snow is falling, otherwise the block's own destroy particle.
			if (lbt.solid && hp[gy][gx] > 0 && !destroy[gy][gx]) {
				hp[gy][gx] = StrictMath.max(0, hp[gy][gx] - blockDmg);
				if (hp[gy][gx] == 0) {
					destroy[gy][gx] = true;
					
					ParticleType pt = snow ? ParticleType.ofName("ground_snow") : grid[gy][gx].destroyparticle;
					
					if (pt != null) {
						for (int i = 0; i < 7; i++) {
							combat.particles.add(new Particle(pt, getX() + gx * 16 + 8, getY() + gy * 16 + 8));
						}
					}
				}
			}
		}
	}
}
