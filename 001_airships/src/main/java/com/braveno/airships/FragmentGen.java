/*
 * Cuts sprite frames into fragment pieces, packs them into a new sprite sheet and bump sheet, and
 * writes a text mapping for them. generate loads the images and walks every appearance, armour
 * damage pair and leg or wheel part that uses the given bundle. process splits frames by
 * fragment-map colour and adds bottom wreckage, while processArmourDelta cuts out pixels that
 * change between damage states. Every piece is queued through emit in the static emitEntries list,
 * and doEmit, called once at the end, packs and writes them all and then clears the list.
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

public strictfp class FragmentGen {
  /**
   * Result of generate: mapping holds three lines per piece (key with bonuses, source name plus
   * FRAGMENTS, then placement rectangle and offset), and sheet and bump are the packed images.
   */
  public static strictfp class FragmentInfo {
    public final String mapping;
    public final BufferedImage sheet;
    public final BufferedImage bump;

    public FragmentInfo(String mapping, BufferedImage sheet, BufferedImage bump) {
      this.mapping = mapping;
      this.sheet = sheet;
      this.bump = bump;
    }
  }

  public static FragmentInfo generate(SpritesheetBundle ssb) {
    // A fixed seed makes wreckage heights and shatter angles repeat from run to run, but only
    // while the order of the calls that share this Random stays the same.
    Random r = new Random(223098);

    BufferedImage fragMap = SpriteUtils.loadBufferedImage(ssb.fragments);
    BufferedImage spritesheet = SpriteUtils.loadBufferedImage(ssb.name);
    BufferedImage bump = SpriteUtils.loadBufferedImage(ssb.bump);
    // A missing image throws a RuntimeException; when the bundle has a source mod, the message
    // gives the expected path <mod dir>/images/<name>.png.
    if (spritesheet == null) {
      if (ssb.sourceMod != null) {
        File ssFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.name + ".png");
        throw new RuntimeException("Spritesheet image \"" + ssb.name + "\" not found. Expected location is " + ssFile.getAbsolutePath() + ".");
      } else {
        throw new RuntimeException("Spritesheet image \"" + ssb.name + "\" not found.");
      }
    }
    if (bump == null) {
      if (ssb.sourceMod != null) {
        File bFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.bump + ".png");
        throw new RuntimeException("Bump image \"" + ssb.bump + "\" not found. Expected location is " + bFile.getAbsolutePath() + ".");
      } else {
        throw new RuntimeException("Bump image \"" + ssb.bump + "\" not found.");
      }
    }
    if (fragMap == null) {
      if (ssb.sourceMod != null) {
        File fFile = new File(new File(ssb.sourceMod.dir, "images"), ssb.fragments + ".png");
        throw new RuntimeException("Fragments image \"" + ssb.fragments + "\" not found. Expected location is " + fFile.getAbsolutePath() + ".");
      } else {
        throw new RuntimeException("Fragments image \"" + ssb.fragments + "\" not found.");
      }
    }
    // Both output sheets are size by size, taken from the source width, and doEmit packs into a
    // square of that side.
    int size = spritesheet.getWidth();
    
    BufferedImage fragSheet = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    BufferedImage fragBump = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    
    StringWriter outSW = new StringWriter();
    PrintWriter out = new PrintWriter(outSW);
    
    for (ModuleType mt : Loadable.all(ModuleType.class)) {
      // Bundles are compared by reference, so only appearances that point to this exact bundle
      // object are cut.
      if (mt.getApp(BonusSet.empty(), 1.0).spritesheetBundle == ssb) {
        process(mt.getApp(BonusSet.empty(), 1.0), fragMap, spritesheet, bump, fragSheet, fragBump, mt.name, out, 100, 20, BonusSet.empty(), r);
      }
      for (BonusSet bs : mt.getAppBonuses()) {
        if (mt.getApp(bs, 1.0).spritesheetBundle == ssb) {
          process(mt.getApp(bs, 1.0), fragMap, spritesheet, bump, fragSheet, fragBump, mt.name, out, 100, 20, bs, r);
        }
      }
      for (ExternalApp ea : mt.getExternalApps(BonusSet.empty(), false, false)) {
        if (ea.app.spritesheetBundle == ssb) {
          // The ex N suffix is the external app's index in a newly fetched list for the same bonus
          // set.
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
      // Only the first damaged appearance's bundle is checked, then every pair before < after is
      // diffed, so n damage steps give n(n-1)/2 pairs; for example, 4 steps give 6.
      if (!at.damagedApps.get(BonusSet.empty()).isEmpty() && at.damagedApps.get(BonusSet.empty()).get(0).spritesheetBundle == ssb) {
        for (int before = 0; before < at.damagedApps.get(BonusSet.empty()).size() - 1; before++) {
          for (int after = before + 1; after < at.damagedApps.get(BonusSet.empty()).size(); after++) {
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

    // Legs and wheels use only the first spec. With optSize 8 and minSize 5000, small regions are
    // emitted only by merging up to 8 pixels, because a leftover small region is under 8 pixels
    // and never reaches 5000.
    for (ModuleType mt : Loadable.all(ModuleType.class)) {
      if (!mt.getLegSpecs().isEmpty()) {
        Leg.Spec ls = mt.getLegSpecs().get(0);
        if (SpritesheetBundle.ofName(ls.foot.src) == ssb) {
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
        Wheel.Spec ws = mt.getWheelSpecs().get(0);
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
    
    // Pieces gathered above are packed and written only here.
    doEmit(spritesheet, bump, fragSheet, fragBump, out);
    
    out.flush();
    return new FragmentInfo(outSW.toString(), fragSheet, fragBump);
  }

  /**
   * Cuts out the pixels whose ARGB differs between the first frames of two damage appearances,
   * reading the same offset in each frame. Differing pixels are grouped by a 4-connected flood
   * fill. Groups under minSize are dropped, groups over maxSize are split by shatter, and each
   * piece is emitted against the before frame.
   */
  private static void processArmourDelta(List<Appearance> apps, int beforeIndex, int afterIndex, BufferedImage spritesheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, String key, BonusSet bonuses, PrintWriter out, int minSize, int maxSize, Random r) {
    Img before = apps.get(beforeIndex).frames.get(0);
    Img after = apps.get(afterIndex).frames.get(0);
    // taken is indexed relative to the before frame and marks pixels already grouped, so each
    // differing pixel is used once.
    boolean[][] taken = new boolean[before.srcHeight][before.srcWidth];
    for (int ry = 0; ry < before.srcHeight; ry++) {
      for (int rx = 0; rx < before.srcWidth; rx++) {
        if (taken[ry][rx] || !different(rx, ry, before, after, spritesheet)) { continue; }
        ArrayList<PxPos> frag = armourFloodFill(rx, ry, before, after, spritesheet, taken);
        ArrayList<ArrayList<PxPos>> frags = new ArrayList<>();
        // Groups that are too small are already marked taken, so their pixels are not scanned
        // again.
        if (frag.size() < minSize) { continue; }
        if (frag.size() > maxSize) {
          shatter(frag, frags, minSize, maxSize, r);
        } else {
          frags.add(frag);
        }
        for (ArrayList<PxPos> f : frags) {
          emit(f, before, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
        }
      }
    }
  }

  /**
   * Splits a large fragment by giving each pixel to the nearest of several centres placed on an
   * ellipse. numPieces = size*3/2/maxSize + 2; for 100 pixels and maxSize 35 that is 150/35 = 4,
   * plus 2, giving 6. The centres circle the bounding-box centre with radii of one fifth of the
   * box extent, but at least 1.5, turned by a random phase.
   */
  private static void shatter(ArrayList<PxPos> frag, ArrayList<ArrayList<PxPos>> frags, int minSize, int maxSize, Random r) {
    int numPieces = (frag.size() * 3 / 2) / maxSize + 2;
    // These start values assume coordinates below 10000.
    int minX = 10000, minY = 10000, maxX = 0, maxY = 0;
    for (PxPos pp : frag) {
      minX = StrictMath.min(minX, pp.x);
      minY = StrictMath.min(minY, pp.y);
      maxX = StrictMath.max(maxX, pp.x);
      maxY = StrictMath.max(maxY, pp.y);
    }
    int centerX = minX + (maxX - minX) / 2;
    int centerY = minY + (maxY - minY) / 2;
    double centerOffsetH = (StrictMath.max(1.5, (maxX - minX) / 5.0));
    double centerOffsetV = (StrictMath.max(1.5, (maxY - minY) / 5.0));
    ArrayList<PxPos> fragCentres = new ArrayList<>();
    double phase = r.nextDouble() * StrictMath.PI * 2;
    for (int i = 0; i < numPieces; i++) {
      double angle = ((2 * StrictMath.PI) / numPieces) * i + phase;
      PxPos pp = new PxPos((int)(centerX + StrictMath.cos(angle) * centerOffsetH), (int)(centerY + StrictMath.sin(angle) * centerOffsetV));
      // Centres are truncated to ints, so two angles can hit the same pixel; duplicates are
      // skipped and fewer pieces result. frags must be empty on entry, because pixels are added at
      // the index of their centre in fragCentres.
      if (!fragCentres.contains(pp)) {
        fragCentres.add(pp);
        frags.add(new ArrayList<>());
      }
    }
    for (PxPos pp : frag) {
      // Ties keep the earlier centre, because only a strictly smaller squared distance replaces
      // it.
      int closestIndex = -1, closestDistSq = 0;
      for (int i = 0; i < fragCentres.size(); i++) {
        int distSq = (pp.x - fragCentres.get(i).x) * (pp.x - fragCentres.get(i).x) + (pp.y - fragCentres.get(i).y) * (pp.y - fragCentres.get(i).y);
        if (closestIndex == -1 || distSq < closestDistSq) {
          closestIndex = i;
          closestDistSq = distSq;
        }
      }
      frags.get(closestIndex).add(pp);
    }
    // Pieces under minSize are dropped, and their pixels are not given to any neighbouring piece.
    Iterator<ArrayList<PxPos>> it = frags.iterator();
    while (it.hasNext()) {
      if (it.next().size() < minSize) {
        it.remove();
      }
    }
  }
  
  /**
   * Cuts each frame separately, with the frame's index added to the key.
   */
  private static void process(Appearance app, BufferedImage fragMap, BufferedImage spritesheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, String key, PrintWriter out, int optSize, int minSize, BonusSet bonuses, Random r) {
    for (Img frame : app.frames) {
      process(frame, fragMap, spritesheet, bump, fragSheet, fragBump, key + " " + app.frames.indexOf(frame), out, optSize, minSize, bonuses, r);
    }
  }
    
  /**
   * Pixel coordinate with value equality, which fragCentres.contains in shatter relies on.
   * hashCode is x*102400 + y, which is distinct for each y below 102400.
   */
  static strictfp class PxPos {
    final int x, y;
    public PxPos(int x, int y) { this.x = x; this.y = y; }
    public boolean equals(Object o2) {
      if (!(o2 instanceof PxPos)) { return false; }
      PxPos pp2 = (PxPos) o2;
      return pp2.x == x && pp2.y == y;
    }
    public int hashCode() { return x * 100*1024 + y; }
  }
  
  /**
   * Returns an empty string when there are no bonuses, otherwise a space followed by the names
   * joined by commas, such as " a,b"; doEmit appends it to the key line.
   */
  private static String bonusList(BonusSet bonuses) {
    if (bonuses.list().isEmpty()) { return ""; }
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Bonus b : bonuses.list()) {
      sb.append(first ? " " : ",").append(b.name);
      first = false;
    }
    return sb.toString();
  }
  
  /**
   * Splits one frame into regions of identical fragMap colour, skipping white, then adds wreckage
   * along the bottom edge. Regions of at least optSize are emitted at once. A smaller region
   * merges into the first small region it touches, and a merged region that reaches optSize is
   * emitted; leftovers are emitted only if they have at least minSize pixels. Emitted regions that
   * touch the bottom strip are also copied into wreckage, so those pixels appear twice.
   */
  private static void process(Img img, BufferedImage fragMap, BufferedImage spritesheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, String key, PrintWriter out, int optSize, int minSize, BonusSet bonuses, Random r) {
    int size = spritesheet.getWidth();
    ArrayList<ArrayList<PxPos>> emittedRegions = new ArrayList<>();
    ArrayList<ArrayList<PxPos>> smallRegions = new ArrayList<>();
    int white = Color.WHITE.getRGB();
    // taken is relative to the frame origin, and floodFill marks whole regions, so each region
    // starts from its first pixel in row-major order.
    boolean[][] taken = new boolean[img.srcHeight][img.srcWidth];
    for (int beginY = img.srcY; beginY < img.srcY + img.srcHeight; beginY++) {
      for (int beginX = img.srcX; beginX < img.srcX + img.srcWidth; beginX++) {
        if (taken[beginY - img.srcY][beginX - img.srcX]) { continue; }
        int regionClr = fragMap.getRGB(beginX, beginY);
        if (regionClr == white) { continue; }
        ArrayList<PxPos> currentRegion = floodFill(regionClr, beginX, beginY, img, fragMap, taken);
        if (currentRegion.size() < optSize) {
          boolean merged = false;
          for (Iterator<ArrayList<PxPos>> it = smallRegions.iterator(); it.hasNext();) {
            ArrayList<PxPos> reg = it.next();
            if (!touching(reg, currentRegion, size)) { continue; }
            merged = true;
            reg.addAll(currentRegion);
            if (reg.size() >= optSize) {
              // Eschew orphans
              emit(reg, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
              emittedRegions.add(reg);
              it.remove();
            }
            // A region merges into at most one small region, and break also stops the iterator
            // from being used after remove.
            break;
          }
          if (!merged) {
            smallRegions.add(currentRegion);
          }
        } else {
          emit(currentRegion, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
          emittedRegions.add(currentRegion);
        }
      }
    }
    
    for (ArrayList<PxPos> reg : smallRegions) {
      if (reg.size() >= minSize) {
        // Remaining big-enough orphans
        emit(reg, img, spritesheet, bump, fragSheet, fragBump, key, bonuses, out);
      }
    }
    
    // Bottom strip: each column gets 3 to 6 pixels (3 + nextInt(4)) counted up from the last frame
    // row, so its ragged top edge depends on the shared Random.
    ArrayList<PxPos> wr = new ArrayList<>();
    for (int x = img.srcX; x < img.srcX + img.srcWidth; x++) {
      int h = 3 + r.nextInt(4);
      for (int i = 0; i < h; i++) {
        // Skips rows above 0 when the frame is shorter than the strip.
        if (img.srcY + img.srcHeight - i - 1 >= 0) {
          wr.add(new PxPos(x, img.srcY + img.srcHeight -i - 1));
        }
      }
    }
    
    ArrayList<ArrayList<PxPos>> touching = new ArrayList<>();
    for (ArrayList<PxPos> reg : emittedRegions) {
      if (touching(wr, reg, size)) { touching.add(reg); }
    }
    ArrayList<ArrayList<PxPos>> wrecks = new ArrayList<>();
    // With more than 3 touching regions, they are shuffled and shared out between the strip and a
    // copy of it, giving two wreckage groups; for example, 5 regions send the first 2 to wr and
    // the other 3 to wr2.
    if (touching.size() > 3) {
      Collections.shuffle(touching, r);
      ArrayList<PxPos> wr2 = new ArrayList<>(wr);
      for (int i = 0; i < touching.size(); i++) {
        (i < touching.size() / 2 ? wr : wr2).addAll(touching.get(i));
      }
      // Both groups start their connectivity walk at the frame's bottom-left pixel, which the
      // strip contains because each column has at least 3 rows.
      wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr, spritesheet));
      wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr2, spritesheet));
    } else {
      for (ArrayList<PxPos> reg : touching) {
        wr.addAll(reg);
      }
      wrecks.addAll(trimDisconnectedsFrom(img.srcX, img.srcY + img.srcHeight - 1, wr, spritesheet));
    }
    for (ArrayList<PxPos> w : wrecks) {
      emit(w, img, spritesheet, bump, fragSheet, fragBump, key + " wreckage", bonuses, out);
    }
  }
    
  /**
   * Keeps the opaque pixels of frag that are 4-connected to (x, y), then cuts them into vertical
   * bands. A column with fewer than 2 connected pixels ends a band, and only bands of more than 10
   * pixels are returned. (x, y) must lie inside frag's bounding box, and it counts as connected
   * even when transparent.
   */
  static ArrayList<ArrayList<PxPos>> trimDisconnectedsFrom(int x, int y, ArrayList<PxPos> frag, BufferedImage spritesheet) {
    WritableRaster alpha = spritesheet.getAlphaRaster();
    int minX = 10000, minY = 10000, maxX = 0, maxY = 0;
    for (PxPos pp : frag) {
      minX = StrictMath.min(minX, pp.x);
      minY = StrictMath.min(minY, pp.y);
      maxX = StrictMath.max(maxX, pp.x);
      maxY = StrictMath.max(maxY, pp.y);
    }
    int h = maxY - minY + 1, w = maxX - minX + 1;
    boolean[][] map = new boolean[h][w];
    for (PxPos pp : frag) {
      try {
        // Alpha above 0 counts as solid; a coordinate outside the raster is printed and the JVM
        // exits with code 1.
        map[pp.y - minY][pp.x - minX] = alpha.getSample(pp.x, pp.y, 0) > 0;
      } catch (Exception e) {
        System.out.println(pp.x + " " + pp.y);
        System.exit(1);
      }
    }
    boolean[][] connected = new boolean[h][w];
    connected[y - minY][x - minX] = true;
    LinkedList<PxPos> q = new LinkedList<>();
    q.add(new PxPos(x, y));
    while (!q.isEmpty()) {
      PxPos pp = q.pop();
      for (int dy = -1; dy < 2; dy++) {
        for (int dx = -1; dx < 2; dx++) {
          // Diagonal steps are skipped, so connectivity is 4-way.
          if (dx != 0 && dy != 0) { continue; }
          int relX = pp.x - minX + dx;
          int relY = pp.y - minY + dy;
          if (relX >= 0 && relX < map[0].length && relY >= 0 && relY < map.length &&
              map[relY][relX] && !connected[relY][relX]) {
                connected[relY][relX] = true;
                q.add(new PxPos(pp.x + dx, pp.y + dy));
              }
        }
      }
    }
    ArrayList<ArrayList<PxPos>> wrecks = new ArrayList<>();
    ArrayList<PxPos> l = new ArrayList<>();
    // Columns are scanned left to right; for example, column counts 3,3,1,4 give one band from the
    // first two columns and start a new band at the fourth.
    for (int xx = 0; xx < connected[0].length; xx++) {
      int count = 0;
      for (int yy = 0; yy < connected.length; yy++) {
        if (connected[yy][xx]) { count++; }
      }
      if (count < 2) {
        if (!l.isEmpty()) {
          if (l.size() > 10) { wrecks.add(l); }
          l = new ArrayList<>();
        }
        continue;
      }
      for (int yy = 0; yy < connected.length; yy++) {
        if (connected[yy][xx]) { l.add(new PxPos(xx + minX, yy + minY)); }
      }
    }
    // Adds the band still open at the right edge.
    if (l.size() > 10) { wrecks.add(l); }
    return wrecks;
  }
  
  /**
   * Returns true when some pixel of a is a 4-neighbour of some pixel of b. Bounding boxes are
   * compared first, and a gap of more than 2 pixels on either axis returns false before the
   * pairwise check, which costs |a| times |b|. size only seeds the min searches.
   */
  static boolean touching(ArrayList<PxPos> a, ArrayList<PxPos> b, int size) {
    int aXMin = size, aXMax = 0, aYMin = size, aYMax = 0;
    int bXMin = size, bXMax = 0, bYMin = size, bYMax = 0;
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
   * One piece queued for packing, holding its pixels, source frame, key, bonuses and inclusive
   * bounding box; emit fills in the bounds after construction.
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

    public EmitEntry(ArrayList<PxPos> region, Img img, String key, BonusSet bonuses, int size) {
      this.region = region;
      this.img = img;
      this.key = key;
      this.bonuses = bonuses;
      regionLeft = size;
      regionTop = size;
    }
    
    /**
     * Orders pieces by bounding-box height, shortest first, which sets the packing order in
     * doEmit.
     */
    public strictfp int compareTo(EmitEntry o) {
      int h = regionBottom - regionTop;
      int h2 = o.regionBottom - o.regionTop;
      return h - h2;
    }    
  }
  
  /**
   * Shared queue that emit fills and doEmit drains; generate relies on it being empty when it
   * starts.
   */
  static ArrayList<EmitEntry> emitEntries = new ArrayList<>();
  
  /**
   * Packs pieces in shelves. They go left to right along a row, a row wraps when the next piece
   * would reach the right edge, and the next row starts below the tallest piece of the row before.
   * Each piece gets a 1-pixel border: a region spanning x 10..14 and y 20..22 takes 7 by 5, and at
   * placement (0,0) xShift is -9, so pixel 10 lands at x 1.
   */
  static void doEmit(BufferedImage spriteSheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, PrintWriter out) {
    int size = spriteSheet.getWidth();
    int currentPlacementY = 0;
    int currentPlacementHeight = 0;
    int currentPlacementX = 0;
    
    Collections.sort(emitEntries);
    
    for (EmitEntry ee : emitEntries) {
      int placementWidth = ee.regionRight - ee.regionLeft + 3;
      int placementHeight = ee.regionBottom - ee.regionTop + 3;
      if (currentPlacementX + placementWidth >= size) {
        currentPlacementX = 0;
        currentPlacementY += currentPlacementHeight;
        currentPlacementHeight = 0;
      }
      int placementX = currentPlacementX;
      int placementY = currentPlacementY;
      currentPlacementX += placementWidth;
      currentPlacementHeight = StrictMath.max(currentPlacementHeight, placementHeight);
      // A piece that runs past the bottom only prints TILT, and its mapping lines are still
      // written.
      if (placementY + placementHeight > size) {
        System.out.println("TILT");
      }

      int xShift = placementX + 1 - ee.regionLeft;
      int yShift = placementY + 1 - ee.regionTop;
      Graphics2D fg = fragSheet.createGraphics();
      Graphics2D bg = fragBump.createGraphics();
      for (PxPos pxp : ee.region) {
        int x = pxp.x, y = pxp.y;
        // Pixels are copied one at a time with 1x1 drawImage calls, so only the region's own
        // pixels reach the new sheets, not its whole bounding box.
        fg.drawImage(spriteSheet, x + xShift, y + yShift, x + xShift + 1, y + yShift + 1, x, y, x + 1, y + 1, null);
        bg.drawImage(bump, x + xShift, y + yShift, x + xShift + 1, y + yShift + 1, x, y, x + 1, y + 1, null);
      }
      fg.dispose();
      bg.dispose();
      // The offset is the region's top-left relative to the frame's source origin.
      int xOffset = ee.regionLeft - ee.img.srcX;
      int yOffset = ee.regionTop - ee.img.srcY;
      out.println(ee.key + bonusList(ee.bonuses));
      out.println(ee.img.src + "FRAGMENTS");
      // Third line: placement x, y, width and height with the border included, then the
      // frame-relative offset.
      out.println(placementX + " " + placementY + " " + placementWidth + " " + placementHeight + " " + xOffset + " " + yOffset);
    }
    
    // Clearing the queue lets the next generate start with it empty.
    emitEntries.clear();
  }
  
  /**
   * Only queues the region; nothing is drawn until doEmit runs. Bounds are the inclusive min and
   * max pixel coordinates, starting from size and 0 so that any pixel inside the sheet narrows
   * them.
   */
  static void emit(ArrayList<PxPos> region, Img img, BufferedImage spriteSheet, BufferedImage bump, BufferedImage fragSheet, BufferedImage fragBump, String key, BonusSet bonuses, PrintWriter out) {
    int size = spriteSheet.getWidth();
    EmitEntry ee = new EmitEntry(region, img, key, bonuses, size);
    ee.regionLeft = size;
    ee.regionRight = 0;
    ee.regionTop = size;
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
   * Collects the 8-connected pixels, diagonals included, whose fragMap ARGB exactly equals
   * regionClr, staying inside the frame rectangle. Pixels are marked taken when they are queued,
   * so none is queued twice. The list comes back in breadth-first order with absolute sheet
   * coordinates.
   */
  static ArrayList<PxPos> floodFill(int regionClr, int beginX, int beginY, Img img, BufferedImage fragMap, boolean[][] taken) {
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
          if (ny < img.srcY || ny >= img.srcY + img.srcHeight || nx < img.srcX || nx >= img.srcX + img.srcWidth || taken[ny - img.srcY][nx - img.srcX]) {
            continue;
          }
          int localClr = fragMap.getRGB(nx, ny);
          if (localClr != regionClr) { continue; }
          taken[ny - img.srcY][nx - img.srcX] = true;
          queue.add(new PxPos(nx, ny));
        }
      }
    }
    return l;
  }
  
  /**
   * x and y are offsets inside the frames; the same offset is read from each frame of the one
   * image, and full ARGB values are compared.
   */
  static boolean different(int x, int y, Img a, Img b, BufferedImage img) {
    return img.getRGB(a.srcX + x, a.srcY + y) != img.getRGB(b.srcX + x, b.srcY + y);
  }
  
  /**
   * Works like floodFill but is 4-connected, and a pixel is included when different finds it
   * changed between the two frames. taken and beginX/beginY are relative to beforeImg, while the
   * returned positions are absolute sheet coordinates inside beforeImg.
   */
  static ArrayList<PxPos> armourFloodFill(int beginX, int beginY, Img beforeImg, Img afterImg, BufferedImage spritesheet, boolean[][] taken) {
    LinkedList<PxPos> queue = new LinkedList<>();
    ArrayList<PxPos> l = new ArrayList<>();
    queue.add(new PxPos(beforeImg.srcX + beginX, beforeImg.srcY + beginY));
    taken[beginY][beginX] = true;
    while (!queue.isEmpty()) {
      PxPos pxp = queue.pollFirst();
      l.add(pxp);
      for (int dy = -1; dy < 2; dy++) {
        for (int dx = -1; dx < 2; dx++) {
          if (dx != 0 && dy != 0) { continue; }
          int nx = pxp.x + dx;
          int ny = pxp.y + dy;
          int relNx = nx - beforeImg.srcX;
          int relNy = ny - beforeImg.srcY;
          if (relNx < 0 || relNy < 0 || relNx >= beforeImg.srcWidth || relNy >= beforeImg.srcHeight ||
              !different(relNx, relNy, beforeImg, afterImg, spritesheet) || taken[relNy][relNx]) { continue; }
          queue.add(new PxPos(nx, ny));
          taken[relNy][relNx] = true;
        }
      }
    }
    return l;
  }
}
