/*
 * Writes, for every module type returned by Loadable.all, its stat values into a text file at a
 * fixed absolute path. emit opens the shared writer pw, then calls w once per output line: first
 * the module's name, then one "key value" line per stat, with the weapon stats added only when
 * isWeapon is true. A blank line ends each module, and the finally block flushes and closes pw.
 */
package com.braveno.airships;

import java.io.File;
import java.io.PrintWriter;

public class ModuleValueEmitter {
  /**
   * Shared writer; it is null until emit assigns it, so w can only run inside emit.
   */
  static PrintWriter pw;
  
  /**
   * Writes all arguments on one line, each preceded by a space, so w("hp", 5) produces " hp 5".
   * With no arguments it writes only the newline that emit uses to separate modules.
   */
  static void w(Object... ss) {
    for (Object s : ss) {
      // Loadable arguments are written by their name field rather than by their string form.
      if (s instanceof Loadable) {
        pw.write(" " + ((Loadable) s).name);
      } else {
        pw.write(" " + s);
      }
    }
    pw.write("\n");
  }
  
  public static void emit() {
    // Every getter receives this same BonusSet from BonusSet.empty().
    final BonusSet b = BonusSet.empty();
    try {
      pw = new PrintWriter(new File("/home/player/Desktop/post.txt"));
      for (ModuleType m : Loadable.all(ModuleType.class)) {
        w(m.name);
        w("hp", m.getHp(b));
        w("destroyedHP", m.getDestroyedHP(b));
        w("destructionLength", m.getDestructionLength(b));
        w("fireHP", m.getFireHP(b));
        w("explodeHP", m.getExplodeHP(b));
        w("explodeDmg", m.getExplodeDmg(b));
        w("explodeRadius", m.getExplodeRadius(b));
        w("explodeFuzeLength", m.explodeFuzeLength(b));
        w("destructionParticle", m.destructionParticle(b));
        w("destructionParticleDensity", m.destructionParticleDensity(b));
        w("hitParticle", m.hitParticle(b));
        w("moveDelay", m.getMoveDelay(b));
        w("weight", m.getWeight(b));
        w("coal", m.getCoal(b));
        w("ammo", m.getAmmo(b));
        w("sickbay", m.getSickbay(b));
        w("repair", m.getRepair(b));
        w("water", m.getWater(b));
        w("quarters", m.getQuarters(b));
        w("quartersType", m.getQuartersType(b));
        w("command", m.getCommand(b));
        w("lift", m.getLift(b));
        w("propulsion", m.getPropulsion(b));
        w("coalReload", m.getCoalReload(b));
        w("crew", m.getCrew(b));
        w("optionalCrew", m.getOptionalCrew(b));
        w("recommendedCrew", m.getRecommendedCrew(b));
        w("recommendedGuards", m.getRecommendedGuards(b));
        w("fixedGuards", m.getFixedGuards(b));
        w("cost", m.getCost(b));
        w("maintenanceCost", m.maintenanceCost(b));
        w("shipHPBonus", m.getShipHPBonus(b));
        w("accuracyBonus", m.getAccuracyBonus(b));
        w("adjacencyBonusStrength", m.getAdjacencyBonusStrength(b));
        w("structuralStressAmount", m.getStructuralStressAmount(b));
        w("hardness", m.getHardness(b));
        w("collisionDamageReceivedMult", m.getCollisionDamageReceivedMult(b));
        w("supplyProvided", m.getSupplyProvided(b));
        // Weapon-only stats are written just for modules whose isWeapon is true, and the fire arcs
        // are written as their toJSON output.
        if (m.isWeapon()) {
          w("reload", m.getReload(b));
          w("clip", m.getClip(b));
          w("ammoPerClip", m.getAmmoPerClip(b));
          w("clipReloadTime", m.getClipReloadTime(b));
          w("inaccuracy", m.getInaccuracy(b));
          w("fixedInaccuracyVsTroops", m.getFixedInaccuracyVsTroops(b));
          w("blastDmg", m.getBlastDmg(b));
          w("blastSplashRadius", m.getBlastSplashRadius(b));
          w("penDmg", m.getPenDmg(b));
          w("directDmg", m.getDirectDmg(b));
          w("numShots", m.getNumShots(b));
          w("multiShotJitter", m.getMultiShotJitter(b));
          w("shotSpeedVariation", m.getShotSpeedVariation(b));
          w("recoilForce", m.getRecoilForce(b));
          w("fireArc", m.getFireArc(b).toJSON());
          w("innerTwoThirdsFireArc", m.getInnerTwoThirdsFireArc(b).toJSON());
          w("muzzleCenterX", m.muzzleCenterX(b));
          w("muzzleCenterY", m.muzzleCenterY(b));
          w("muzzleLength", m.muzzleLength(b));
          w("muzzleFlash", m.muzzleFlash(b));
          w("maxRange", m.getMaxRange(b));
          w("maxXRange", m.getMaxXRange(b));
          w("minXRange", m.getMinXRange(b));
          w("maxUpRange", m.getMaxUpRange(b));
          w("optimumRange", m.getOptimumRange(b));
          w("jitterMerge", m.getJitterMerge(b));
          w("shotSpeed", m.getShotSpeed(b));
          w("shootTroopsRange", m.getShootTroopsRange(b));
        }
        w();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // This runs even after a failure. If the file could not be opened, pw is still null, and
      // this inner catch prints the resulting exception.
      try {
        pw.flush();
        pw.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
