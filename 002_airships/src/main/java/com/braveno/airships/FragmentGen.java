/*
 * Cuts ship-part sprites into small pixel pieces, packs them into a new 1024x1024 sheet and a
 * matching bump sheet, and returns a text mapping of where each piece went. generate loads the
 * three source images and walks every module and armour type whose appearances use the given
 * bundle. It passes each match to process or processArmourDelta, which find pixel regions and hand
 * them to emit. emit only records an EmitEntry with its bounding box in the shared static
 * emitEntries list. doEmit then sorts that list, copies the pixels, writes three mapping lines per
 * piece and clears the list, so every collection call must finish before doEmit runs and no two
 * generations may overlap.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Generates fragments from images
 */
public class FragmentGen {
	/**
	 * Result of generate: the mapping text written by doEmit plus the packed fragment sheet and
	 * its bump sheet.
	 */
	public static strictfp class FragmentInfo {
		public final String mapping;
		public final BufferedImage sheet, bump;
		
		public FragmentInfo(String mapping, BufferedImage sheet, BufferedImage bump) {
			this.mapping = mapping;
			this.sheet = sheet;
			this.bump = bump;
		}
	}
	
	/**
	 * Throws a RuntimeException for whichever of the three images fails to load, naming the
	 * expected path under the source mod's images folder when a source mod is set.
	 */
	public static strictfp FragmentInfo generate(SpritesheetBundle ssb) {
		// The fixed seed makes shattering, wreckage heights and shuffles repeat from run to run,
		// as long as the order of the calls below stays the same.
		Random r = new Random(223098L);
		BufferedImage fragMap = SpriteUtils.loadBufferedImage(ssb.fragments);
		BufferedImage spritesheet = SpriteUtils.loadBufferedImage(ssb.name);
		BufferedImage bump = SpriteUtils.loadBufferedImage(ssb.bump);
		if (spritesheet == null) {
			if (ssb.sourceMod != null) {
				File ssFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.name + ".png");
				throw new RuntimeException("Spritesheet image \"" + ssb.name + "\" not found. Expected location is " + ssFile.getAbsolutePath() + ".");
			}
			throw new RuntimeException("Spritesheet image \"" + ssb.name + "\" not found.");
		}
		if (bump == null) {
			if (ssb.sourceMod != null) {
				File bFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.bump + ".png");
				throw new RuntimeException("Bump image \"" + ssb.bump + "\" not found. Expected location is " + bFile.getAbsolutePath() + ".");
			}
			throw new RuntimeException("Bump image \"" + ssb.bump + "\" not found.");
		}
		if (fragMap == null) {
			if (ssb.sourceMod != null) {
				File fFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.fragments + ".png");
				throw new RuntimeException("Fragments image \"" + ssb.fragments + "\" not found. Expected location is " + fFile.getAbsolutePath() + ".");
			}
			throw new RuntimeException("Fragments image \"" + ssb.fragments + "\" not found.");
		}
		// Both destination sheets are 1024 square, the same limit that doEmit packs against.
		final BufferedImage fragSheet = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage fragBump = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
		StringWriter outSW = new StringWriter();
		final PrintWriter out = new PrintWriter(outSW);
		// Go through apps in modules, as those have wreckage bits.
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			// Bundles are compared by identity. Module apps use optSize 100 and minSize 20, so
			// leftover small regions of 20 to 99 pixels are still emitted.
			if (mt.getApp(BonusSet.empty()).spritesheetBundle == ssb) {
				process(mt.getApp(BonusSet.empty()), fragMap, spritesheet, bump, fragSheet, fragBump, mt.name, out, 100, 20, BonusSet.empty(), r);
			}
			for (BonusSet bs : mt.getAppBonuses()) {
				if (mt.getApp(bs).spritesheetBundle == ssb) {
					process(mt.getApp(bs), fragMap, spritesheet, bump, fragSheet, fragBump, mt.name, out, 100, 20, bs, r);
				}
			}
			for (ExternalApp ea : mt.getExternalApps(BonusSet.empty(), false, false)) {
				if (ea.app.spritesheetBundle == ssb) {
					// The app's position in a freshly fetched list numbers it in the key, so the
					// second external app becomes "<name> ex 1".
					process(ea.app, fragMap, spritesheet, bump, fragSheet, fragBump, mt.name + " ex " + mt.getExternalApps(BonusSet.empty(), false, false).indexOf(ea), out, 100, 20, BonusSet.empty(), r);
				}
			}
			for (BonusSet bs : mt.getExternalAppBonuses(false, false)) {
				for (ExternalApp ea : mt.getExternalApps(bs, false, false)) {
					if (ea.app.spritesheetBundle == ssb) {
						process(ea.app, fragMap, spritesheet, bump, fragSheet, fragBump, mt.name + " ex " + mt.getExternalApps(bs, false, false).indexOf(ea), out, 100, 20, bs, r);
					}
				}
			}
		}
		for (ArmourType at : Loadable.all(ArmourType.class)) {
			// Only the first damaged appearance is checked against the bundle. Then every pair of
			// stages with before < after is diffed, so n stages give n(n-1)/2 calls; for example,
			// 4 stages give 6.
			if (!at.damagedApps.get(BonusSet.empty()).isEmpty() && at.damagedApps.get(BonusSet.empty()).get(0).spritesheetBundle == ssb) {
				for (int before = 0; before < at.damagedApps.get(BonusSet.empty()).size() - 1; before++) {
					for (int after = before + 1; after < at.damagedApps.get(BonusSet.empty()).size(); after++) {
						// Armour deltas use minSize 8 and maxSize 35, so a changed patch of more
						// than 35 pixels gets shattered.
						processArmourDelta(at.damagedApps.get(BonusSet.empty()), before, after, spritesheet, bump, fragSheet, fragBump, "arm " + at.name + " " + before + " " + after, BonusSet.empty(), out, 8, 35, r);
					}
				}
			}
			for (BonusSet bs : at.getAppBonuses()) {
				if (!at.damagedApps.get(bs).isEmpty() && at.damagedApps.get(bs).get(0).spritesheetBundle == ssb) {
					for (int before = 0; before < at.damagedApps.get(bs).size() - 1; before++) {
						for (int after = before + 1; after < at.damagedApps.get(bs).size(); after++) {
							processArmourDelta(at.damagedApps.get(bs), before, after, spritesheet, bump, fragSheet, fragBump, "arm " + at.name + " " + before + " " + after, bs, out, 8, 35, r);
						}
					}
				}
			}
		}
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			if (!mt.getLegSpecs().isEmpty()) {
				// Only the first leg spec is used. Each of its three parts is checked against the
				// bundle on its own, since each has its own src.
				Leg.Spec ls = (Leg.Spec) mt.getLegSpecs().get(0);
				if (SpritesheetBundle.ofName(ls.foot.src) == ssb) {
					// Legs and wheels use optSize 8 and minSize 5000. Small regions left after
					// merging are always under optSize, so none of them reaches 5000 and all are
					// dropped.
					process(ls.foot, fragMap, spritesheet, bump, fragSheet, fragBump, "foot " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
				if (SpritesheetBundle.ofName(ls.upperLeg.src) == ssb) {
					process(ls.upperLeg, fragMap, spritesheet, bump, fragSheet, fragBump, "upperLeg " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
				if (SpritesheetBundle.ofName(ls.lowerLeg.src) == ssb) {
					process(ls.lowerLeg, fragMap, spritesheet, bump, fragSheet, fragBump, "lowerLeg " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
			}
			if (!mt.getWheelSpecs().isEmpty()) {
				Wheel.Spec ws = (Wheel.Spec) mt.getWheelSpecs().get(0);
				if (SpritesheetBundle.ofName(ws.wheel.src) == ssb) {
					process(ws.wheel, fragMap, spritesheet, bump, fragSheet, fragBump, "wheel " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
				if (SpritesheetBundle.ofName(ws.lowerLink.src) == ssb) {
					process(ws.lowerLink, fragMap, spritesheet, bump, fragSheet, fragBump, "lowerLink " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
				if (SpritesheetBundle.ofName(ws.upperLink.src) == ssb) {
					process(ws.upperLink, fragMap, spritesheet, bump, fragSheet, fragBump, "upperLink " + mt.name, out, 8, 5000, BonusSet.empty(), r);
				}
			}
		}
		// Packing and output happen once, after every region for this bundle has been queued.
		doEmit(spritesheet, bump, fragSheet, fragBump, out);
		out.flush();
		return new FragmentInfo(outSW.toString(), fragSheet, fragBump);
	}
	
	/**
	 * Finds the pixels that differ between frame 0 of two damage stages, groups them into
	 * 4-connected patches, drops patches under minSize and shatters those over maxSize before
	 * queuing them.
	 */
	private static strictfp void processArmourDelta(
			List<Appearance> apps,
			int beforeIndex,
			int afterIndex,
			BufferedImage spritesheet,
			BufferedImage bump,
			BufferedImage fragSheet,
			BufferedImage fragBump,
			String key,
			BonusSet bonuses,
			PrintWriter out,
			int minSize,
			int maxSize,
			Random r) {
		Img before = apps.get(beforeIndex).frames.get(0);
		Img after = apps.get(afterIndex).frames.get(0);
		// taken is indexed [row][column] relative to the frame. The after frame is read at the
		// same offsets over the before frame's width and height.
		boolean[][] taken = new boolean[before.srcHeight][before.srcWidth];
		for (int ry = 0; ry < before.srcHeight; ry++) {
			for (int rx = 0; rx < before.srcWidth; rx++) {
				if (!taken[ry][rx]) {
					if (different(rx, ry, before, after, spritesheet)) {
						ArrayList<PxPos> frag = armourFloodFill(rx, ry, before, after, spritesheet, taken);
						ArrayList<ArrayList<PxPos>> frags = new ArrayList<>();
						if (frag.size() >= minSize) {
							if (frag.size() > maxSize) {
								shatter(frag, frags, minSize, maxSize, r);
							} else {
								frags.add(frag);
							}
							
							for (ArrayList<PxPos> f : frags) {
								// Each piece is emitted against the before frame, so its mapping
								// offsets are relative to that frame.
								emit(f, before, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Splits an oversized region by nearest seed point. The seeds sit on an ellipse around the
	 * bounding-box centre, whose radii are a fifth of the box size but at least 1.5 pixels.
	 */
	private static strictfp void shatter(ArrayList<PxPos> frag, ArrayList<ArrayList<PxPos>> frags, int minSize, int maxSize, Random r) {
		// For example, 100 pixels with maxSize 35 gives 100*3/2 = 150, then 150/35 = 4, plus 2,
		// for 6 seeds.
		int numPieces = frag.size() * 3 / 2 / maxSize + 2;
		int minX = 10000;
		int minY = 10000;
		int maxX = 0;
		int maxY = 0;
		for (PxPos pp : frag) {
			minX = StrictMath.min(minX, pp.x);
			minY = StrictMath.min(minY, pp.y);
			maxX = StrictMath.max(maxX, pp.x);
			maxY = StrictMath.max(maxY, pp.y);
		}
		int centerX = minX + (maxX - minX) / 2;
		int centerY = minY + (maxY - minY) / 2;
		double centerOffsetH = StrictMath.max(1.5, (maxX - minX) / 5.0);
		double centerOffsetV = StrictMath.max(1.5, (maxY - minY) / 5.0);
		ArrayList<PxPos> fragCentres = new ArrayList<>();
		// A random starting angle rotates the seed ring, so the cut lines differ from one region
		// to the next.
		double phase = r.nextDouble() * StrictMath.PI * 2.0;
		for (int i = 0; i < numPieces; i++) {
			double angle = StrictMath.PI * 2.0 / numPieces * i + phase;
			PxPos pp = new PxPos(
				(int) (centerX + StrictMath.cos(angle) * centerOffsetH),
				(int) (centerY + StrictMath.sin(angle) * centerOffsetV));
			// In a small box several seeds can round to the same pixel. Duplicates are skipped, so
			// frags gets exactly one list per kept seed; frags must be empty on entry for
			// closestIndex to line up with fragCentres.
			if (fragCentres.contains(pp)) {
				continue;
			}
			fragCentres.add(pp);
			frags.add(new ArrayList<PxPos>());
		}
		
		for (PxPos pp : frag) {
			int closestIndex = -1;
			int closestDistSq = 0;
			for (int i = 0; i < fragCentres.size(); i++) {
				int distSq = (pp.x - fragCentres.get(i).x) * (pp.x - fragCentres.get(i).x) + (pp.y - fragCentres.get(i).y) * (pp.y - fragCentres.get(i).y);
				// Ties keep the earlier seed, because only a strictly smaller distance replaces
				// it.
				if (closestIndex == -1 || distSq < closestDistSq) {
					closestIndex = i;
					closestDistSq = distSq;
				}
			}
			frags.get(closestIndex).add(pp);
		}
		
		// Pieces under minSize are discarded, and their pixels are not given to any neighbour.
		Iterator<ArrayList<PxPos>> it = frags.iterator();
		while (it.hasNext()) {
			if (it.next().size() < minSize) {
				it.remove();
			}
		}
	}
	
	/**
	 * Runs the per-frame process on every frame and appends the frame's list position to the key,
	 * so frame 2 of "foot X" becomes "foot X 2".
	 */
	private static strictfp void process(
			Appearance app,
			BufferedImage fragMap,
			BufferedImage spritesheet,
			BufferedImage bump,
			BufferedImage fragSheet,
			BufferedImage fragBump,
			String key,
			PrintWriter out,
			int optSize,
			int minSize,
			BonusSet bonuses,
			Random r) {
		for (Img frame : app.frames) {
			process(frame, fragMap, spritesheet, bump, fragSheet, fragBump, key + " " + app.frames.indexOf(frame), out, optSize, minSize, bonuses, r);
		}
	}
	
	/**
	 * Pixel coordinate with value equality, for use in contains and hash-based collections. The
	 * hash x*1024+y is distinct for coordinates 0..1023; for example, (3,5) hashes to 3077.
	 */
	static strictfp class PxPos {
		final int x, y;

		public PxPos(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public boolean equals(Object o2) {
			if (!(o2 instanceof PxPos)) { return false; }
			PxPos pp2 = (PxPos) o2;
			return pp2.x == x && pp2.y == y;
		}
		
		@Override
		public int hashCode() {
			return x * 1024 + y;
		}
	}
	
	/**
	 * An empty set gives an empty string. Otherwise the result is a leading space followed by
	 * comma-separated names, such as " a,b".
	 */
	private static strictfp String bonusList(BonusSet bonuses) {
		if (bonuses.list().isEmpty()) { return ""; }
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Bonus b : bonuses.list()) {
			sb.append(first ? " " : ",");
			first = false;
			sb.append(b.name);
		}
		return sb.toString();
	}
	
	/**
	 * Splits one frame by the colour regions of the fragment map, where white marks pixels in no
	 * region, then builds wreckage pieces along the frame's bottom edge.
	 */
	private static strictfp void process(
			Img img,
			BufferedImage fragMap,
			BufferedImage spritesheet,
			BufferedImage bump,
			BufferedImage fragSheet,
			BufferedImage fragBump,
			String key,
			PrintWriter out,
			int optSize,
			int minSize,
			BonusSet bonuses,
			Random r) {
		ArrayList<ArrayList<PxPos>> emittedRegions = new ArrayList<>();
		ArrayList<ArrayList<PxPos>> smallRegions = new ArrayList<>();
		int white = Color.WHITE.getRGB();
		// taken is relative to the frame, so sheet coordinates are shifted by srcX and srcY when
		// indexing it.
		boolean[][] taken = new boolean[img.srcHeight][img.srcWidth];
		for (int beginY = img.srcY; beginY < img.srcY + img.srcHeight; beginY++) {
			for (int beginX = img.srcX; beginX < img.srcX + img.srcWidth; beginX++) {
				if (taken[beginY - img.srcY][beginX - img.srcX]) { continue; }
				int regionClr = fragMap.getRGB(beginX, beginY);
				if (regionClr == white) { continue; }
				// We know this pixel hasn't been taken yet, and is not white, so begin a flood fill.
				ArrayList<PxPos> currentRegion = floodFill(regionClr, beginX, beginY, img, fragMap, taken);	
				if (currentRegion.size() < optSize) {
					// This little region is not big enough to be of optimal size, so check if it can be glued
					// to another small region.
					boolean merged = false;
					Iterator<ArrayList<PxPos>> it = smallRegions.iterator();
					while (it.hasNext()) {
						ArrayList<PxPos> reg = it.next();
						if (!touching(reg, currentRegion)) { continue; }
						// Only the first touching small region absorbs the new one. Any small
						// region therefore stays under optSize until it is emitted and removed.
						reg.addAll(currentRegion);
						// If region has become big enough, fragmentify it and remove from smallRegions.
						if (reg.size() >= optSize) {
							emit(reg, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
							emittedRegions.add(reg);
							it.remove();
						}
						merged = true;
						break;
					}
					
					if (!merged) {
						smallRegions.add(currentRegion);
					}
				} else {
					// Fragmentify optimally sized region right away.
					emit(currentRegion, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
					emittedRegions.add(currentRegion);
				}
			}
		}
		
		// Emit the leftover small regions that still reach the minimum size.
		for (ArrayList<PxPos> reg : smallRegions) {
			// These leftovers are not added to emittedRegions, so they take no part in the
			// wreckage step below.
			if (reg.size() >= minSize) {
				emit(reg, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
			}
		}
		
		// Builds a ragged strip along the frame bottom: each column gets 3 + nextInt(4), that is 3
		// to 6 pixels, counted up from the last row.
		ArrayList<PxPos> wr = new ArrayList<>();
		for (int x = img.srcX; x < img.srcX + img.srcWidth; x++) {
			int h = 3 + r.nextInt(4);
			for (int i = 0; i < h; i++) {
				// Skips rows that would fall above sheet row 0 when the strip is taller than the
				// frame's reach.
				if (img.srcY + img.srcHeight - i - 1 < 0) { continue; }
				wr.add(new PxPos(x, img.srcY + img.srcHeight - i - 1));
			}
		}
		
		// A region counts as touching when some pixel of it is a 4-neighbour of some strip pixel.
		ArrayList<ArrayList<PxPos>> touching = new ArrayList<>();
		for (ArrayList<PxPos> reg : emittedRegions) {
			if (!touching(wr, reg)) { continue; }
			touching.add(reg);
		}
		
		ArrayList<ArrayList<PxPos>> wrecks = new ArrayList<>();
		// With more than three touching regions, say 5, the shuffle sends the first 5/2 = 2 into
		// wr and the other 3 into wr2. Each heap carries its own copy of the strip, because wr2 is
		// copied before anything is added.
		if (touching.size() > 3) {
			// Split the emitted areas touching the bottom into two heaps.
			Collections.shuffle(touching, r);
			ArrayList<PxPos> wr2 = new ArrayList<>(wr);
			for (int i = 0; i < touching.size(); i++) {
				(i < touching.size() / 2 ? wr : wr2).addAll(touching.get(i));
			}
			// Connectivity is traced from the frame's bottom-left pixel, which is always in the
			// strip's first column.
			wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr, spritesheet));
			wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr2, spritesheet));
		} else {
			for (ArrayList<PxPos> reg : touching) {
				wr.addAll(reg);
			}
			wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr, spritesheet));
		}
		
		for (ArrayList<PxPos> w : wrecks) {
			// Wreckage reuses pixels that were already emitted as normal pieces and queues them
			// again with the suffix " wreckage".
			emit(w, img, spritesheet, bump, fragSheet, fragBump, key + " wreckage", bonuses, out);
		}
	}
	
	/**
	 * Keeps the opaque pixels of frag that are 4-connected to (x, y), then slices them into
	 * vertical pieces. A run of columns that each have at least two connected pixels becomes one
	 * piece, and any column with fewer ends the run.
	 */
	static strictfp ArrayList<ArrayList<PxPos>> trimDisconnectedsFrom(int x, int y, ArrayList<PxPos> frag, BufferedImage spritesheet) {
		WritableRaster alpha = spritesheet.getAlphaRaster();
		int minX = 10000;
		int minY = 10000;
		int maxX = 0;
		int maxY = 0;
		for (PxPos pp : frag) {
			minX = StrictMath.min(minX, pp.x);
			minY = StrictMath.min(minY, pp.y);
			maxX = StrictMath.max(maxX, pp.x);
			maxY = StrictMath.max(maxY, pp.y);
		}
		int h = maxY - minY + 1;
		int w = maxX - minX + 1;
		// map marks which frag pixels have alpha above 0 within frag's bounding box; box pixels
		// that are not in frag stay false.
		boolean[][] map = new boolean[h][w];
		for (PxPos pp : frag) {
			try {
				map[pp.y - minY][pp.x - minX] = alpha.getSample(pp.x, pp.y, 0) > 0;
			} catch (Exception e) {
				System.out.println(pp.x + " " + pp.y);
				System.exit(1);
			}
		}
		boolean[][] connected = new boolean[h][w];
		// The start pixel is marked connected without an opacity check, and (x, y) must lie inside
		// frag's bounding box for this index to hold.
		connected[y - minY][x - minX] = true;
		LinkedList<PxPos> q = new LinkedList<>();
		q.add(new PxPos(x, y));
		while (!q.isEmpty()) {
			PxPos pp = q.pop();
			for (int dy = -1; dy < 2; dy++) {
				for (int dx = -1; dx < 2; dx++) {
					if (dx != 0 && dy != 0) {
						continue;
					}
					int relX = pp.x - minX + dx;
					int relY = pp.y - minY + dy;
					if (relX < 0 || relX >= map[0].length || relY < 0 || relY >= map.length || !map[relY][relX] || connected[relY][relX]) {
						continue;
					}
					connected[relY][relX] = true;
					q.add(new PxPos(pp.x + dx, pp.y + dy));
				}
			}
		}
		
		ArrayList<ArrayList<PxPos>> wrecks = new ArrayList<>();
		ArrayList<PxPos> l = new ArrayList<>();
		for (int xx = 0; xx < connected[0].length; xx++) {
			int count = 0;
			for (int yy = 0; yy < connected.length; yy++) {
				if (connected[yy][xx]) { count++; }
			}
			// For example, column counts 3,3,1,4 close a run of 6 pixels at the third column. That
			// run is dropped, because a piece is kept only if it has more than 10 pixels.
			if (count < 2) {
				if (!l.isEmpty()) {
					if (l.size() > 10) {
						wrecks.add(l);
					}
					l = new ArrayList<>();
				}
				continue;
			} else {
				for (int yy = 0; yy < connected.length; yy++) {
					if (connected[yy][xx]) {
						l.add(new PxPos(xx + minX, yy + minY));
					}
				}
			}
		}
		// The last run is flushed after the loop under the same more-than-10 rule.
		if (l.size() > 10) {
			wrecks.add(l);
		}
		return wrecks;
	}
	
	/**
	 * True when a pixel of a and a pixel of b are 4-neighbours at Manhattan distance 1; a pixel in
	 * both lists alone does not count. The bounding-box tests first reject boxes more than 2
	 * apart, which avoids the quadratic scan.
	 */
	static strictfp boolean touching(ArrayList<PxPos> a, ArrayList<PxPos> b) {
		int aXMin = 1024;
		int aXMax = 0;
		int aYMin = 1024;
		int aYMax = 0;
		int bXMin = 1024;
		int bXMax = 0;
		int bYMin = 1024;
		int bYMax = 0;
		for (PxPos pa : a) {
			aXMin = StrictMath.min(aXMin, pa.x);
			aXMax = StrictMath.max(aXMax, pa.x);
			aYMin = StrictMath.min(aYMin, pa.y);
			aYMax = StrictMath.max(aYMax, pa.y);
		}
		for (PxPos pb : b) {
			bXMin = StrictMath.min(bXMin, pb.x);
			bXMax = StrictMath.max(bXMax, pb.x);
			bYMin = StrictMath.min(bYMin, pb.y);
			bYMax = StrictMath.max(bYMax, pb.y);
		}
		if (aXMax < bXMin - 2) { return false; }
		if (bXMax < aXMin - 2) { return false; }
		if (aYMax < bYMin - 2) { return false; }
		if (bYMax < aYMin - 2) { return false; }
		for (PxPos pa : a) {
			for (PxPos pb : b) {
				if (StrictMath.abs(pa.x - pb.x) + StrictMath.abs(pa.y - pb.y) == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Queued piece: region pixels in sheet coordinates, the source frame, the key, the bonuses,
	 * and the bounding box that emit fills in.
	 */
	static class EmitEntry implements Comparable<EmitEntry> {
		ArrayList<PxPos> region;
		Img img;
		String key;
		BonusSet bonuses;
		int regionLeft = 1024;
		int regionRight = 0;
		int regionTop = 1024;
		int regionBottom = 0;

		public EmitEntry(ArrayList<PxPos> region, Img img, String key, BonusSet bonuses) {
			this.region = region;
			this.img = img;
			this.key = key;
			this.bonuses = bonuses;
		}

		/**
		 * Orders pieces by bounding-box height, shortest first, so each packing row holds pieces
		 * of similar height.
		 */
		@Override
		public strictfp int compareTo(EmitEntry o) {
			int h = regionBottom - regionTop;
			int h2 = o.regionBottom - o.regionTop;
			return h - h2;
		}
	}
	
	/**
	 * Shared static queue, filled by emit and cleared at the end of doEmit; it has no
	 * synchronization.
	 */
	static ArrayList<EmitEntry> emitEntries = new ArrayList<>();
	
	/**
	 * Shelf-packs the sorted pieces left to right. A new row starts when the next slot would reach
	 * x 1024, and each row is as tall as its tallest slot.
	 */
	static strictfp void doEmit(BufferedImage spriteSheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, PrintWriter out) {
		int currentPlacementY = 0, currentPlacementHeight = 0, currentPlacementX = 0;
		Collections.sort(emitEntries);
		for (EmitEntry ee : emitEntries) {
			// A piece spanning x 10..19 gets width 9 + 3 = 12: its 10 pixels plus one pixel of
			// border on each side.
			int placementWidth = ee.regionRight - ee.regionLeft + 3;
			int placementHeight = ee.regionBottom - ee.regionTop + 3;
			if (currentPlacementX + placementWidth >= 1024) {
				currentPlacementX = 0;
				currentPlacementY += currentPlacementHeight;
				currentPlacementHeight = 0;
			}
			int placementX = currentPlacementX;
			int placementY = currentPlacementY;
			currentPlacementX += placementWidth;
			currentPlacementHeight = StrictMath.max(currentPlacementHeight, placementHeight);
			if (placementY + placementHeight > 1024) {
				System.out.println("TILT");
			}
			
			// The shift moves the region's top-left pixel to one pixel inside its slot.
			int xShift = placementX + 1 - ee.regionLeft;
			int yShift = placementY + 1 - ee.regionTop;
			Graphics2D fg = fragSheet.createGraphics();
			Graphics2D bg = fragBump.createGraphics();
			for (PxPos pxp : ee.region) {
				int x = pxp.x;
				int y = pxp.y;
				// Pixels are copied one at a time, so only the region's own pixels are
				// transferred, not its whole bounding box. The bump sheet gets the same pixels at
				// the same spot.
				fg.drawImage(spriteSheet, x + xShift, y + yShift, x + xShift + 1, y + yShift + 1, x, y, x + 1, y + 1, null);
				bg.drawImage(bump, x + xShift, y + yShift, x + xShift + 1, y + yShift + 1, x, y, x + 1, y + 1, null);
			}
			fg.dispose();
			bg.dispose();
			
			// The offsets give the piece's place inside its source frame; for example, regionLeft
			// 130 in a frame at srcX 100 gives 30.
			int xOffset = ee.regionLeft - ee.img.srcX;
			int yOffset = ee.regionTop - ee.img.srcY;
			// Each piece produces three lines: the key with its bonus suffix, the frame's src
			// followed by FRAGMENTS, then slot x, y, width, height and the two offsets.
			out.println(ee.key + bonusList(ee.bonuses));
			out.println(ee.img.src + "FRAGMENTS");
			out.println(placementX + " " + placementY + " " + placementWidth + " " + placementHeight + " " + xOffset + " " + yOffset);
		}
		emitEntries.clear();
	}
	
	/**
	 * Only queues the region with its bounding box; all drawing and writing happen later in
	 * doEmit.
	 */
	static strictfp void emit(
			ArrayList<PxPos> region,
			Img img,
			BufferedImage spriteSheet,
			BufferedImage bump,
			BufferedImage fragSheet,
			BufferedImage fragBump,
			String key,
			BonusSet bonuses,
			PrintWriter out
			) {
		EmitEntry ee = new EmitEntry(region, img, key, bonuses);
		ee.regionLeft = 1024;
		ee.regionRight = 0;
		ee.regionTop = 1024;
		ee.regionBottom = 0;
		for (PxPos pxp : region) {
			ee.regionLeft = StrictMath.min(ee.regionLeft, pxp.x);
			ee.regionRight = StrictMath.max(ee.regionRight, pxp.x);
			ee.regionTop = StrictMath.min(ee.regionTop, pxp.y);
			ee.regionBottom = StrictMath.max(ee.regionBottom, pxp.y);
		}
		emitEntries.add(ee);
		
	}
	
	/**
	 * Collects the 8-connected pixels of the frame that have regionClr in the fragment map. Each
	 * pixel is marked in taken when it is queued, so none is added twice; the result is in sheet
	 * coordinates in breadth-first order.
	 */
	static strictfp ArrayList<PxPos> floodFill(int regionClr, int beginX, int beginY, Img img, BufferedImage fragMap, boolean[][] taken) {
		LinkedList<PxPos> queue = new LinkedList<>();
		ArrayList<PxPos> l = new ArrayList<>();
		queue.add(new PxPos(beginX, beginY));
		taken[beginY - img.srcY][beginX - img.srcX] = true;
		while (!queue.isEmpty()) {
			PxPos pxp = queue.pollFirst();
			l.add(pxp);
			for (int dy = -1; dy < 2; dy++) {
				for (int dx = -1; dx < 2; dx++) {
					int ny = pxp.y + dy;
					int nx = pxp.x + dx;
					// Out of bounds?
					if (ny < img.srcY || ny >= img.srcY + img.srcHeight || nx < img.srcX || nx >= img.srcX + img.srcWidth) {
						continue;
					}
					if (taken[ny - img.srcY][nx - img.srcX]) { continue; }
					int localClr = fragMap.getRGB(nx, ny);
					if (localClr == regionClr) {
						taken[ny - img.srcY][nx - img.srcX] = true;
						queue.add(new PxPos(nx, ny));
					}
				}
			}
		}
		return l;
	}
	
	/**
	 * Compares the ARGB value at the same frame-relative offset in two frames of one sheet.
	 */
	static strictfp boolean different(int x, int y, Img a, Img b, BufferedImage img) {
		return img.getRGB(a.srcX + x, a.srcY + y) != img.getRGB(b.srcX + x, b.srcY + y);
	}
	
	/**
	 * Works like floodFill but spreads only through 4-neighbours that differ between the two
	 * frames. taken uses frame-relative indices, while the returned positions are the before
	 * frame's sheet coordinates.
	 */
	static strictfp ArrayList<PxPos> armourFloodFill(int beginX, int beginY, Img beforeImg, Img afterImg, BufferedImage spritesheet, boolean[][] taken) {
		LinkedList<PxPos> queue = new LinkedList<>();
		ArrayList<PxPos> l = new ArrayList<>();
		queue.add(new PxPos(beforeImg.srcX + beginX, beforeImg.srcY + beginY));
		taken[beginY][beginX] = true;
		while (!queue.isEmpty()) {
			PxPos pxp = queue.pollFirst();
			l.add(pxp);
			for (int dy = -1; dy < 2; dy++) {
				for (int dx = -1; dx < 2; dx++) {
					// Only check adjacent pixels, not diagonally adjacent ones.
					if (dx != 0 && dy != 0) {
						continue;
					}
					int nx = pxp.x + dx;
					int ny = pxp.y + dy;
					
					int relNx = nx - beforeImg.srcX;
					int relNy = ny - beforeImg.srcY;
					if (relNx < 0 || relNy < 0 || relNx >= beforeImg.srcWidth || relNy >= beforeImg.srcHeight) { continue; }
					if (!different(relNx, relNy, beforeImg, afterImg, spritesheet)) { continue; }
					if (taken[relNy][relNx]) { continue; }
					queue.add(new PxPos(nx, ny));
					taken[relNy][relNx] = true;
				}
			}
		}
		return l;
	}
}
