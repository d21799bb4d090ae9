/*
 * Models one placed module on an airship's tile grid, holding its position, hit points, fire,
 * ammo, coal and other resource stocks, aim and beam state, and its wheels, legs and tentacles.
 * Each simulation step calls tick. It moves the locomotion parts, spreads and burns fire, runs
 * explosion fuzes and, while running() holds, builds up reload time and calls fire(). fire() picks
 * a target through target() and targetShip() and then either spawns Shot objects or starts a beam
 * that updateBeam sweeps on later ticks. Crew interact through the Job inner classes built by
 * setupJobs and move stock with takeResource and giveResource. Saved games go through toJSON and
 * the JSON constructor, then finishWithCombat once the combat's ships exist.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.braveno.airships.AGame.ANIM_R;
import static com.braveno.airships.AGame.rnd;
import static com.braveno.airships.RandUtils.nextGaussian;
import static java.lang.StrictMath.*;

public class Module {
  public ModuleType type;
  public Airship ship;
  public int x, y;
  public PaintType externalPaint;
  
  /**
   * Random offset in 0..9999 added to running time when picking an animation frame (see
   * throwFragments), so that copies of one module type do not show the same frame at the same
   * moment.
   */
  public transient int animOffset = ANIM_R.nextInt(10000);
  public transient int variant = ANIM_R.nextInt(100);
  public transient ArrayList<Wheel> wheels = new ArrayList<Wheel>();
  public transient ArrayList<Leg> legs = new ArrayList<Leg>();
  /**
   * Index of the leg allowed to take a step this tick; tick moves it on, wrapping around the leg
   * list, each time that leg reports a finished step.
   */
  public transient int legIndex = 0;
  /**
   * Second stepping leg, used only when there are more than four legs; the type-based constructor
   * starts it at half the leg count, e.g. 3 for six legs, so opposite legs step together.
   */
  public transient int altLegIndex;
  public transient ArrayList<Tentacle> tentacles = new ArrayList<Tentacle>();
  public transient Tether tether = null;
  /**
   * Light glow level in 0..1; at GLOW_PER_MS of 0.0025 it takes 400 ms to go fully on or fully
   * off.
   */
  public transient double glowAmt;
  public static final double GLOW_PER_MS = 0.0025;
  
  public transient int numCrewTmp = 0;
  public transient int numGuardsTmp = 0;
  /**
   * Cleared at the start of every tick and set again by a compressed spring or a planted leg;
   * running() reads it for sprung or legged propulsion, so its value depends on the latest tick.
   */
  public transient boolean touchingGround;
  /**
   * Ship x at the previous tick; the difference to the current x rolls the wheels.
   */
  public transient double prevShipXForWheels;
  
  /**
   * Ammo deliveries counted toward the next clip; giveResource turns every getAmmoPerClip
   * deliveries into one clip.
   */
  public int ammoForClip;
  /**
   * Shots left in the current clip; it only matters when the type's clip size is above zero.
   */
  public int ammoLeft;
  public int clipReloadCooldown;
  /**
   * Milliseconds of reload built up, scaled by staffing; a shot needs getReload times the
   * fire-mode factor.
   */
  public int shootAccumulator;
  /**
   * Milliseconds since the last distance check on the remembered target ship; target() looks at it
   * after 2000 ms.
   */
  public int reTargetAccumulator;
  public int retryFindingTargetCooldown;
  /**
   * Milliseconds of running time left on the current coal; coal-burning modules cannot run at
   * zero.
   */
  public int msUntilCoal;
  /**
   * Fire intensity: 0 means no fire, and spreading fire starts a neighbour at 3; higher values
   * raise damage, spread and growth chances in tick.
   */
  public int fire = 0;
  /**
   * Countdown in ms to a pending self-explosion; 0 means no fuze is lit.
   */
  public int explodeFuze = 0;
  public boolean burntOut = false;
  public transient int maxHP;
  public int hp;
  /**
   * Lowest hp reached since the last full repair; getMaxRepairToHP uses it to limit how far crew
   * repairs can go.
   */
  public int lowestHP;
  public int destructionTime = 0;
  /**
   * Milliseconds this module has spent running, or spent destroyed while it plays a destruction
   * animation; it drives animation frames.
   */
  public transient int time;
  /**
   * True only in a tick in which this module fired; tick clears it before the firing step.
   */
  public boolean fired = false;
  public transient boolean damageReported = false;
  public transient boolean armourDamageReported = false;
  public transient boolean hidden = false;
  /**
   * Set when the last firing attempt found no target; staffJobPriority lowers the shooting focus
   * priority while it is set.
   */
  public transient boolean noValidTarget;
  public transient int fireSoundCounter = 0;
  
  /**
   * While true the module is sweeping a beam and updateBeam runs each tick in place of normal
   * reloading.
   */
  public boolean firingBeam;
  public int beamAge;
  /**
   * Per sub-beam flicker offsets, resized whenever the number of sub-beams in the beam spec
   * changes.
   */
  public transient double[] subBeamFlickers;
  /**
   * Beam sweep start and end points in world pixels; the aim point moves linearly from start to
   * end over the beam's total life.
   */
  public int beamStartPositionX, beamStartPositionY;
  public int beamEndPositionX, beamEndPositionY;
  public int beamShotsFired;
  
  /**
   * Starts at 100000 so that a module that never fired counts as having fired long ago.
   */
  public int msSinceFired = 100000;
  
  /**
   * Shared counter that makes each module's sound loop keys unique, even for modules of the same
   * type.
   */
  public static long LOOP_SOUND_COUNTER = 1;
  public transient int runningConsecutiveMs = 0;
  public transient String runningLoopKey;
  public transient String fireLoopKey;
  /**
   * Milliseconds spent running before the running loop sound starts; reset whenever the module
   * stops running.
   */
  public transient int msRunning = 0;
  
  /**
   * Barrel angle in radians in world space; currentMuzzle places the muzzle tip along it.
   */
  public double weaponAngle = 0;
  
  /**
   * Current recoil, set to the appearance's recoil on firing and decayed in tick.
   */
  public transient double recoil = 0;
  public transient int barrelAnimationOffset = 0;
  public transient int barrelAnimationCooldown = 0;
  
  /**
   * In calcMaxHP the hp multiplier is ADJ_BASE - ADJACENCY_BONUS + 2 * ADJACENCY_BONUS * ratio,
   * i.e. 0.3 + 0.8 * ratio, so it runs from 0.3 with no neighbours to 1.1 with full support.
   */
  public static final double ADJACENCY_BONUS = 0.4;
  public static final double ADJ_BASE = 0.7;
  public static final int INITIAL_FIRE = 6;
  public static final int INITIAL_SPREAD_FIRE = 3;
  /**
   * Per-ms chances per point of fire: growth of the fire itself, loss of one module hp, loss of
   * one armour hp (less per point of blast absorb), and spread to a neighbour, ten times more
   * through doors.
   */
  public static final double FIRE_INCREASE_RATIO = 0.00004;
  public static final double FIRE_DAMAGE_RATIO = 0.00013;
  public static final double FIRE_WALL_DMG_RATIO = 0.0001;
  public static final double FIRE_WALL_DMG_RATIO_REDUCE_PER_BLAST_ARMOUR = 0.00001;
  public static final double FIRE_SPREAD_RATIO = 0.000006;
  public static final double FIRE_SPREAD_RATIO_DOORS = 0.00006;
  /**
   * Factor in the per-tick roll that lights the explosion fuze of a badly damaged module holding
   * explosives.
   */
  public static final double EXPLODE_P = 0.2;
  public static final int BREAK_APART_HP = -16;
  
  // Resources
  private EnumMap<Resource, Integer> resources = new EnumMap<Resource, Integer>(Resource.class);
  private ArrayList<Job> jobs = new ArrayList<Job>();
  public strictfp ArrayList<Job> jobs() { return jobs; }
  /**
   * Reference to this module handed to the Job inner classes and to Shot constructors.
   */
  private final Module self = this;
  
  public strictfp double visibleResourceLevel() {
    // Fill level of the combined stocks: the sum of all four stocks over the sum of all four
    // capacities, clamped to 0..1. For example, room for 10 ammo and 10 water with 5 ammo and no
    // water gives 0.25. getResource reports zero for a destroyed module, so it reads 0 then.
    if (!type.hasResources()) {
      return 1.0;
    }
    int totalCapacity = type.getAmmo(ship.currentBonuses) + type.getWater(ship.currentBonuses) + type.getCoal(ship.currentBonuses) + type.getRepair(ship.currentBonuses);
    if (totalCapacity == 0) { return 1.0; }
    int totalQuantity = getResource(Resource.AMMO) + getResource(Resource.WATER) + getResource(Resource.COAL) + getResource(Resource.REPAIR);
    return StrictMath.max(0, StrictMath.min(1.0, totalQuantity * 1.0 / totalCapacity));
  }
  
  public strictfp void calcMaxHP() {
    calcMaxHP(ship.getBonusHPPerTile(), ship.getStructuralStressHPMultiplier());
  }
  
  public strictfp void calcMaxHP(int bonusHPPerTile, double structuralStressHPMultiplier) {
    // Base hp from the type, then scaled by how much of the surrounding ring of tiles is occupied.
    // The top and bottom rows each contribute W tiles and the side columns each contribute H
    // tiles. A neighbour touching along several tiles is counted once per tile.
    maxHP = type.getHp(ship.currentBonuses);
    double adjacents = 0;
    int maxAdjacents = type.getW() + type.getH();
    for (int i = 0; i < type.getW(); i++) {
      Tile t = ship.tileAt(x + i, y - 1);
      if (t != null) { adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses); }
      t = ship.tileAt(x + i, y + type.getH());
      if (t != null) { adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses); }
    }
    for (int i = 0; i < type.getH(); i++) {
      Tile t = ship.tileAt(x - 1, y + i);
      if (t != null) { adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses); }
      t = ship.tileAt(x + type.getW(), y + i);
      if (t != null) { adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses); }
    }
    
    // A building's bottom row rests on the ground, so a module on the last row gets W extra, as if
    // each tile below held a full-strength neighbour.
    if (ship.type == ShipType.BUILDING && y + type.getH() == ship.getHeight()) {
      adjacents += type.getW();
    }
    
    // The cap is half the perimeter (W + H), so half the ring filled with strength-1 neighbours
    // already gives the full multiplier.
    adjacents = StrictMath.min(adjacents, maxAdjacents);
    
    // Example: a 2x1 module with base hp 100 has maxAdjacents 3; with 1.5 adjacency the multiplier
    // is 0.3 + 0.8 * 0.5 = 0.7, giving ceil(70) = 70.
    maxHP = (int) StrictMath.ceil(maxHP * (ADJ_BASE - ADJACENCY_BONUS + ADJACENCY_BONUS * 2 * adjacents / maxAdjacents));
    
    // The flat per-tile bonus is added after the adjacency scaling, so it is not reduced by
    // missing neighbours.
    maxHP += bonusHPPerTile * type.getW() * type.getH();
    
    // Structural stress is applied last, and the int cast truncates, e.g. 70 * 0.95 = 66.5 becomes
    // 66.
    maxHP = (int) (maxHP * structuralStressHPMultiplier);
  }
  
  public strictfp int getMaxHP() { return maxHP; }
  /**
   * Repairs can restore only half of the damage taken since the last full repair, with integer
   * division rounding toward full hp. Example: maxHP 100 and lowestHP 40 give 100 - 30 = 70. A
   * lowestHP of -10 gives 100 - 55 = 45.
   */
  public strictfp int getMaxRepairToHP() { return maxHP - (maxHP - lowestHP) / 2; }
  
  public strictfp ArrayList<ModuleType.ModuleParticleEmitter> getEmitters() {
    return type.getEmitters(ship.currentBonuses);
  }
  
  public strictfp ArrayList<ModuleType.ModuleParticleEmitter> getDamagedOrDestroyedEmitters() {
    // Damaged emitters switch on below half hp (integer half of maxHP), and destroyed emitters at
    // zero or less.
    return type.getDamagedOrDestroyedEmitters(ship.currentBonuses, hp < maxHP / 2, hp <= 0);
  }
  
  public strictfp ArrayList<ExternalApp> getExternalApps() {
    // External appearances use a stricter damage threshold of three quarters of maxHP.
    return type.getExternalApps(ship.currentBonuses, hp < maxHP * 0.75, hp <= 0);
  }
  
  public strictfp Crewman findOperator() {
    // Returns the first crewman on the ship whose job is one of this module's StaffJobs; unlike
    // fullyStaffed, it does not require him to be standing in the module. Returns null when there
    // is none.
    for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
      Crewman cm = ship.crew.get(ci);
      if (cm.job instanceof Module.StaffJob && jobs.contains(cm.job)) {
        return cm;
      }
    }
    return null;
  }
  
  public strictfp void resetWeaponBarrels() {
    // A fixed launch angle from the guidance system takes precedence over the fire arc. With
    // neither one set, weaponAngle keeps its previous value. The middle of the arc is mirrored for
    // a flipped ship.
    recoil = 0;
    if (type.guidanceSystem(ship.currentBonuses) != null && type.guidanceSystem(ship.currentBonuses).hasFixedLaunchAngle) {
      weaponAngle = type.guidanceSystem(ship.currentBonuses).fixedLaunchAngle;
    } else if (type.getFireArc(ship.currentBonuses) != null) {
      if (ship.flipped) {
        weaponAngle = type.getFireArc(ship.currentBonuses).getMiddle().flipHorizontal().radians;
      } else {
        weaponAngle = type.getFireArc(ship.currentBonuses).getMiddle().radians;
      }
    }
  }
  
  public strictfp void repairPartially() {
    // Clears all combat, targeting and beam state and refills the clip. It leaves lowestHP and the
    // resource stocks as they are and restores no hp, unlike repairFully.
    resetWeaponBarrels();
    explodeFuze = 0;
    destructionTime = 0;
    msSinceFired = 100000;
    prevTarget = null;
    prevTargetShip = null;
    hasPrevJitter = false;
    damageReported = false;
    armourDamageReported = false;
    msUntilCoal = type.getCoalReload(ship.currentBonuses);
    shootAccumulator = 0;
    reTargetAccumulator = 0;
    clipReloadCooldown = 0;
    retryFindingTargetCooldown = 0;
    ammoLeft = type.getClip(ship.currentBonuses);
    fire = 0;
    fired = false;
    burntOut = false;
    tether = null;
    
    firingBeam = false;
    beamAge = 0;
    subBeamFlickers = null;
    beamStartPositionX = 0;
    beamStartPositionY = 0;
    beamEndPositionX = 0;
    beamEndPositionY = 0;
    beamShotsFired = 0;
    
    // A negative hp from overkill is raised to zero, so the module starts from 0 rather than
    // carrying the debt.
    hp = StrictMath.max(0, hp);
  }
  
  public strictfp boolean repairFully() {
    // Resets every combat timer and flag and refills hp and all stocks to capacity. It returns
    // true only when hp or a stock actually changed, so the timer resets alone do not count as a
    // repair.
    boolean repaired = false;
    resetWeaponBarrels();
    destructionTime = 0;
    explodeFuze = 0;
    msSinceFired = 100000;
    prevTarget = null;
    prevTargetShip = null;
    hasPrevJitter = false;
    damageReported = false;
    armourDamageReported = false;
    msUntilCoal = type.getCoalReload(ship.currentBonuses);
    shootAccumulator = 0;
    reTargetAccumulator = 0;
    clipReloadCooldown = 0;
    retryFindingTargetCooldown = 0;
    // Reads the cached maxHP that calcMaxHP computes, so calcMaxHP must run first for a change in
    // neighbours to take effect.
    int maxHP = getMaxHP();
    if (hp != maxHP) {
      hp = maxHP;
      repaired = true;
    }
    // With lowestHP back at full hp, getMaxRepairToHP again allows repairs up to maxHP.
    lowestHP = hp;
    ammoLeft = type.getClip(ship.currentBonuses);
    fire = 0;
    fired = false;
    burntOut = false;
    tether = null;
    
    firingBeam = false;
    beamAge = 0;
    subBeamFlickers = null;
    beamStartPositionX = 0;
    beamStartPositionY = 0;
    beamEndPositionX = 0;
    beamEndPositionY = 0;
    beamShotsFired = 0;
    
    // Each stock is refilled to its capacity under the current bonuses. A resource with zero
    // capacity has its key removed, so the map holds only resources this type can store.
    if (type.getWater(ship.currentBonuses) > 0) {
      int amt = type.getWater(ship.currentBonuses);
      if (getResource(Resource.WATER) != amt) {
        resources.put(Resource.WATER, amt);
        repaired = true;
      }
    } else {
      resources.remove(Resource.WATER);
    }
    if (type.getRepair(ship.currentBonuses) > 0) {
      int amt = type.getRepair(ship.currentBonuses);
      if (getResource(Resource.REPAIR) != amt) {
        resources.put(Resource.REPAIR, amt);
        repaired = true;
      }
    } else {
      resources.remove(Resource.REPAIR);
    }
    if (type.getAmmo(ship.currentBonuses) > 0) {
      int amt = type.getAmmo(ship.currentBonuses);
      if (getResource(Resource.AMMO) != amt) {
        resources.put(Resource.AMMO, amt);
        repaired = true;
      }
    } else {
      resources.remove(Resource.AMMO);
    }
    if (type.getCoal(ship.currentBonuses) > 0) {
      int amt = type.getCoal(ship.currentBonuses);
      if (getResource(Resource.COAL) != amt) {
        resources.put(Resource.COAL, amt);
        repaired = true;
      }
    } else {
      resources.remove(Resource.COAL);
    }
    return repaired;
  }
  
  public strictfp void dealDestructionDamage() {
    // Hits each neighbouring module once per tile it shares with the destroyed module's outline.
    // Each hit is ceil(0.8 * its type hp / its perimeter in tiles). Example: a 2x2 neighbour with
    // type hp 160 has perimeter 8, so each shared tile costs it ceil(16) = 16 hp. The compound
    // subtraction casts the double result back to int.
    for (int i = 0; i < type.getW(); i++) {
      Tile t = ship.tileAt(x + i, y - 1);
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
      t = ship.tileAt(x + i, y + type.getH());
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
    }
    for (int i = 0; i < type.getH(); i++) {
      Tile t = ship.tileAt(x - 1, y + i);
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
      t = ship.tileAt(x + type.getW(), y + i);
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
    }
  }
  
  public strictfp int getResource(Resource r) {
    // A destroyed module reports zero of every resource, which also stops takeResource from
    // drawing from it.
    if (hp <= 0) { return 0; }
    return resources.containsKey(r) ? resources.get(r) : 0;
  }
  
  public strictfp boolean takeResource(Resource r, Combat c) {
    // Removes one unit and counts it in both the ship's and the combat's statistics; with no
    // stock, or when destroyed, it changes nothing and returns false.
    if (getResource(r) > 0) {
      resources.put(r, getResource(r) - 1);
      ship.incStat("taken " + r.name());
      c.incStat(ship, "taken " + r.name());
      return true;
    }
    return false;
  }
  
  public strictfp boolean fullyStaffed() {
    // Each StaffJob needs a crewman who holds that job and stands in one of this module's tiles; a
    // module without StaffJobs counts as fully staffed.
    for (int ji = 0, jsz = jobs.size(); ji < jsz; ji++) {
      Job j = jobs.get(ji);
      if (j instanceof StaffJob) {
        boolean found = false;
        for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
          Crewman c = ship.crew.get(ci);
          if (c.job == j && c.currentTile.module == this) {
            found = true;
            break;
          }
        }
        if (!found) { return false; }
      }
    }
    return true;
  }
  
  public strictfp boolean somewhatStaffed() {
    // True when the type needs no crew, or when at least one StaffJob has its crewman standing
    // inside the module.
    if (type.getCrew(ship.currentBonuses) == 0) { return true; }
    for (int j = 0, jsz = jobs.size(); j < jsz; j++) {
      Job job = jobs.get(j);
      if (job instanceof StaffJob) {
        for (int i = 0, sz = ship.crew.size(); i < sz; i++) {
          Crewman c = ship.crew.get(i);
          if (c.job == job && c.currentTile.module == this) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  public strictfp double staffProportion() {
    // Share of StaffJobs filled by crew standing in the module, e.g. 2 of 3 gives 0.667; it is 1.0
    // with no StaffJobs. tick multiplies reload progress by this share.
    int staffJobs = 0;
    int staff = 0;
    for (int ji = 0, jsz = jobs.size(); ji < jsz; ji++) {
      Job j = jobs.get(ji);
      if (j instanceof StaffJob) {
        staffJobs++;
        for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
          Crewman c = ship.crew.get(ci);
          if (c.job == j && c.currentTile.module == this) {
            staff++;
            break;
          }
        }
      }
    }
    return staffJobs == 0 ? 1.0 : 1.0 * staff / staffJobs;
  }
  
  public strictfp boolean canRun() {
    // Needs crew present and the module alive (unless the type runs when destroyed), and coal if
    // the module burns it. Each of the weapon, lift and propulsion roles is then checked in turn.
    // A module with a role it cannot resupply in combat waits until the ship releases one-use
    // items of that role or is permanently out of command.
    return
      somewhatStaffed() &&
      (hp > 0 || type.runsWhenDestroyed()) &&
      (type.getCoalReload(ship.currentBonuses) == 0 || msUntilCoal > 0) &&
      (ship.releaseOneUseWeapons || ship.isPermanentlyNotUnderCommand() || !type.isWeapon() || (
        type.canResupplyInCombat(ship.currentBonuses)
      )) && (ship.releaseOneUseLift || ship.isPermanentlyNotUnderCommand() || type.getLift(ship.currentBonuses) == 0 || (
        type.canResupplyInCombat(ship.currentBonuses)
      )) && (ship.releaseOneUsePropulsion || ship.isPermanentlyNotUnderCommand() || type.getPropulsion(ship.currentBonuses) == 0 || (
        type.canResupplyInCombat(ship.currentBonuses)
      ));
  }
  
  public strictfp boolean couldRunIfStaffed() {
    // Same test as canRun without the staffing check; the two must be kept in step when either
    // changes.
    return
      (hp > 0 || type.runsWhenDestroyed()) &&
      (type.getCoalReload(ship.currentBonuses) == 0 || msUntilCoal > 0) &&
      (ship.releaseOneUseWeapons || ship.isPermanentlyNotUnderCommand() || !type.isWeapon() || (
        type.canResupplyInCombat(ship.currentBonuses)
      )) && (ship.releaseOneUseLift || ship.isPermanentlyNotUnderCommand() || type.getLift(ship.currentBonuses) == 0 || (
        type.canResupplyInCombat(ship.currentBonuses)
      )) && (ship.releaseOneUsePropulsion || ship.isPermanentlyNotUnderCommand() || type.getPropulsion(ship.currentBonuses) == 0 || (
        type.canResupplyInCombat(ship.currentBonuses)
      ));
  }
  
  public strictfp boolean running() {
    // Command modules run whenever canRun holds. Propulsion also needs the engines on, and sprung
    // or legged propulsion needs ground contact from the current or latest tick. Lift needs
    // suspendium running.
    if (!canRun()) { return false; }
    if (type.getCommand(ship.currentBonuses) > 0) { return true; }
    if (type.getPropulsion(ship.currentBonuses) > 0 && !ship.enginesRunning) { return false; }
    if (type.getPropulsion(ship.currentBonuses) > 0 && (!type.getSprings().isEmpty() || !type.getLegSpecs().isEmpty()) && !touchingGround) { return false; }
    if (type.hasLift() && !ship.suspendiumRunning) { return false; }
    return true;
  }
  
  public strictfp void resetTentacles() {
    // Tentacles anchor at the module's top edge, on its left side or on its right side when the
    // ship is flipped. gridXToWorldX maps the module's column and width, and each tile is 16
    // pixels.
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    if (ship.flipped) {
      mx += type.getW() * 16;
    }
    double my = ship.getY() + y * 16;
    for (Tentacle t : tentacles) { t.reset(mx, my, ship.flipped); }
  }
  
  public strictfp void setTentaclesFlipped(boolean flipped) {
    // Same anchor as resetTentacles, but taken from the flipped argument rather than ship.flipped,
    // so the anchor for the new facing can be computed before the ship's flag changes.
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW(), flipped) * 16;
    if (flipped) {
      mx += type.getW() * 16;
    }
    double my = ship.getY() + y * 16;
    for (Tentacle t : tentacles) { t.setFlipped(mx, my, flipped); }
  }
  
  public strictfp void initWheels(LandFormation ground, ArrayList<LandFormation> floaters, ShipList ships, boolean force) {
    // Sets each wheel's body position to the module's bottom-left corner in world pixels; the
    // wheel's own spec offset is applied inside Wheel.
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    double my = ship.getY() + y * 16 + type.getH() * 16;
    for (int wi = 0, wsz = wheels.size(); wi < wsz; wi++) {
      Wheel w = wheels.get(wi);
      w.setBodyPosition(mx, my);
    }
  }
  
  public strictfp void resetLegs(LandFormation ground, ArrayList<LandFormation> floaters) {
    for (Leg l : legs) {
      l.reset(ground, floaters);
    }
  }
  
  public strictfp boolean moving() {
    // True once the ship has kept moving in the same horizontal direction for more than 150 ms.
    return ship.timeMovingInSameXDirection > 150;
  }
  
  /** Returns damage from all quantities of explosive resources currently available. */
  private strictfp int explodeDmg() {
    // Scales the type's explosion damage by how full the clip is and then by how full the ammo
    // store is, in integer steps that truncate. Example: base 100, clip 4 with 2 left gives 50;
    // ammo capacity 10 with 5 stored gives 25. The ammo is read straight from the map, so a
    // destroyed module's stock still counts.
    int base = type.getExplodeDmg(ship.currentBonuses);
    if (base == 0) { return 0; }
    if (type.getClip(ship.currentBonuses) > 0) { base = base * ammoLeft / type.getClip(ship.currentBonuses); }
    if (type.getAmmo(ship.currentBonuses) > 0) { base = base * (resources.containsKey(Resource.AMMO) ? resources.get(Resource.AMMO) : 0) / type.getAmmo(ship.currentBonuses); }
    return base;
  }
  
  public strictfp void testExplosionSplashDamage() {
    // Runs the ship's splash hit at the module's centre with its current explosion damage and
    // radius.
    ship.splashHit(null, ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, explodeDmg(), type.getExplodeRadius(ship.currentBonuses), false, null, true);
  }
  
  public transient int testExplosionDamageTmp;
  
  public strictfp void tick(int ms, Combat c, boolean onViewingSide) {
    // Ground contact is worked out again below from springs and legs, so a value from a previous
    // tick cannot carry over.
    touchingGround = false;
    
    
    // The tether is dropped when the module is destroyed or when its own tick returns true;
    // short-circuiting means the tether is ticked only while the module is alive.
    if (hp <= 0 || (tether != null && tether.tick(ms, c, onViewingSide))) { tether = null; }
    if (hp > 0) {
      // Shell open and close effects fire only when openness crosses zero: the open effects when
      // it first rises above zero, the close effects when it is back at exactly zero. shellOpen is
      // sized to the shell list on first use.
      WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
      if (wa != null) {
        msSinceFired += ms;
        if (shellOpen == null) { shellOpen = new boolean[wa.shells.size()]; }
        for (int si = 0; si < wa.shells.size(); si++) {
          WeaponAppearance.Shell shell = wa.shells.get(si);
          double openness = shell.getOpenness(this);
          if (openness > 0 && !shellOpen[si]) {
            for (WeaponAppearance.ShellEmitter se : shell.openEmitters) {
              se.emit(c, this);
            }
            if (shell.openSound != null) {
              c.play(shell.openSound, ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
            }
            shellOpen[si] = true;
          }
          if (openness == 0 && shellOpen[si]) {
            for (WeaponAppearance.ShellEmitter se : shell.closeEmitters) {
              se.emit(c, this);
            }
            if (shell.closeSound != null) {
              c.play(shell.closeSound, ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
            }
            shellOpen[si] = false;
          }
        }
      }
      
      ArrayList<Spring> springs = type.getSprings();
      for (int si = 0, ssz = springs.size(); si < ssz; si++) {
        Spring spring = springs.get(si);
        GridBody[] touching = { null };
        // The spring length reaches down from the module's bottom edge; touching receives the body
        // it rests on, if any.
        double l = spring.getLength(ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16, ship.getY() + y * 16 + type.getH() * 16, c, ship, touching);
        // A spring shorter than its base length is compressed. It pushes the ship up (negative y
        // force) unless the ship is sitting, and pushes the touched body down with the same force.
        if (l < spring.baseLength) {
          if (!ship.sitting) {
            ship.setyForce(ship.getyForce() - spring.getForce(l));
          }
          if (touching[0] != null) {
            touching[0].setyForce(touching[0].getyForce() + spring.getForce(l));
          }
          // The first compressed spring on the ship applies full friction and sets the ship-wide
          // flag, so later springs use a tenth of it.
          double fMult = ship.hasHadSpringFriction ? 0.1 : 1.0;
          ship.hasHadSpringFriction = true;
          // Friction is raised to the power of ms so the decay does not depend on tick length;
          // e.g. xFriction 0.001 over 20 ms keeps 0.999^20 ≈ 0.980 of the speed.
          double xFriction = StrictMath.pow(1 - spring.xFriction * fMult, ms);
          ship.setxSpeed(ship.getxSpeed() * xFriction);
          double yFriction = StrictMath.pow(1 - spring.yFriction * fMult, ms);
          ship.setySpeed(ship.getySpeed() * yFriction);
          touchingGround = true;
        }
      }
      
      // Wheel bodies are moved with the ship before their ground offset is measured.
      initWheels(null, c.landFormations, c, false);
      double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
      double my = ship.getY() + y * 16 + type.getH() * 16;
      for (int wi = 0, wsz = wheels.size(); wi < wsz; wi++) {
        Wheel w = wheels.get(wi);
        w.calcYOffset(ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16, ship.getY() + y * 16 + type.getH() * 16, c);
        // Rolling without slipping: the phase grows by distance over radius, e.g. 8 px moved on a
        // radius of 4 adds 2 radians. Only spring contact counts here, because legs are ticked
        // afterwards.
        if (touchingGround) {
          w.phase += (ship.getX() - prevShipXForWheels) / w.spec.radius;
        }
        w.setBodyPosition(mx, my);
      }
      prevShipXForWheels = ship.getX();
      
      
      // Gait: only the leg at legIndex, plus the one at altLegIndex when there are more than four
      // legs, may start a step. A leg's tick returns true once its step is done, which passes the
      // turn to the next leg.
      int lsz = legs.size();
      boolean stepped = false;
      boolean altStepped = false;
      for (int li = 0; li < lsz; li++) {
        if (li == legIndex) {
          stepped = legs.get(li).tick(ms, null, c.landFormations, true, c, true, onViewingSide);
        } else if (lsz > 4 && li == altLegIndex) {
          altStepped = legs.get(li).tick(ms, null, c.landFormations, true, c, true, onViewingSide);
        } else {
          legs.get(li).tick(ms, null, c.landFormations, false, c, true, onViewingSide);
        }
        touchingGround |= legs.get(li).isDown;
      }
      if (stepped) {
        legIndex = (legIndex + 1) % legs.size();
      }
      if (altStepped) {
        altLegIndex = (altLegIndex + 1) % legs.size();
      }
      
      // Tentacles are anchored as in resetTentacles: top edge, on the right side when the ship is
      // flipped.
      mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
      if (ship.flipped) {
        mx += type.getW() * 16;
      }
      my = ship.getY() + y * 16;
      for (int ti = 0, tsz = tentacles.size(); ti < tsz; ti++) {
        tentacles.get(ti).tick(c, ship, c.sideOf(ship), this, ms, mx, my, onViewingSide);
      }
    } else {
      // A destroyed module's legs are still ticked but may not step, so they stay in place or
      // fall.
      int lsz = legs.size();
      for (int li = 0; li < lsz; li++) {
        legs.get(li).tick(ms, null, c.landFormations, false, c, false, onViewingSide);
      }
      
      if (type.tentacleDeathSpasms()) {
        double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
        if (ship.flipped) {
          mx += type.getW() * 16;
        }
        double my = ship.getY() + y * 16;
        for (int ti = 0, tsz = tentacles.size(); ti < tsz; ti++) {
          tentacles.get(ti).deathSpasm(c, ship, ms, mx, my);
        }
      }
    }
    
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    // Recoil falls back linearly over min(500, reload/2) ms, e.g. a 400 ms reload takes 200 ms to
    // recover from full recoil.
    if (wa != null && recoil > 0) {
      recoil -= wa.recoil * ms / StrictMath.min(500, type.getReload(ship.currentBonuses) / 2);
      if (recoil < 0) { recoil = 0; }
    }
    // A constantly looping barrel always advances. Other barrels advance only while a cooldown
    // from firing remains. A non-looping barrel snaps back to its first frame once its cooldown
    // has run out.
    if (wa != null && wa.barrelAnimation != null && wa.barrelAnimation.loopConstantly) {
      barrelAnimationOffset += ms;
    } else if (barrelAnimationCooldown > 0) {
      barrelAnimationCooldown -= ms;
      barrelAnimationOffset += ms;
    } else if (wa != null && wa.barrelAnimation != null && !wa.barrelAnimation.loop) {
      barrelAnimationOffset = 0;
    }
    
    // A remembered target ship that has changed to our side is forgotten.
    if (prevTargetShip != null && c.sideOf(prevTargetShip) == c.sideOf(ship)) {
      prevTarget = null;
      prevTargetShip = null;
    }
    
    // lowestHP is lowered only further down, so hp <= 0 with lowestHP still positive is true in
    // exactly the first tick after destruction. Wheel and track debris is therefore thrown once.
    if (hp <= 0 && lowestHP > 0) {
      // Turn wheels into fragments just this once and track cut up into fragments
      double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
      double my = ship.getY() + y * 16 + type.getH() * 16;
      if (!wheels.isEmpty()) {
        Wheel.Spec ws = wheels.get(0).spec;
        // Each wheel fragment's offset from the wheel centre is turned by the wheel phase with a
        // 2D rotation, so the debris matches how the wheel was drawn.
        for (Wheel w : wheels) {
          double wheelCX = mx + w.spec.xOffset * 16;
          double wheelCY = my + w.yOffset;
          for (ModuleType.FragmentImg fi : ws.wheelFrag) {
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.5;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * cos(angle);
            double dy = speed * sin(angle);
            double fragX = wheelCX + cos(w.phase) * (fi.dx + fi.img.srcWidth / 2 - ws.wheel.srcWidth / 2) - sin(w.phase) * (fi.dy + fi.img.srcHeight / 2 - ws.wheel.srcWidth / 2) - fi.img.srcWidth / 2;
            double fragY = wheelCY + sin(w.phase) * (fi.dx + fi.img.srcWidth / 2 - ws.wheel.srcWidth / 2) + cos(w.phase) * (fi.dy + fi.img.srcHeight / 2 - ws.wheel.srcWidth / 2) - fi.img.srcHeight / 2;
            c.fragments.add(
              new Fragment(fi.ssb, fi.img, fragX, fragY, dx, dy, w.phase, ANIM_R.nextDouble() * 0.02 - 0.01,
              500 + ANIM_R.nextInt(1200), 0));
          }
        }
        // Track debris: links lie one stride apart and alternate between two kinds. Pass 0 throws
        // lower-link images and pass 1 upper-link images. Every other link has a 1 in 4 chance of
        // becoming a fragment.
        double segmentStride = ws.segmentStride;
        double strideRadians = segmentStride / wheels.get(0).spec.radius; // wheel rotation per segment
        ArrayList segs = ShipLayers.getTrackSegments(ship, this); 
        for (int pass = 0; pass < 2; pass++) {
          // segmentStride / strideRadians equals the wheel radius, so this is the track length
          // rolled so far.
          double value = wheels.get(0).phase * segmentStride / strideRadians; // distance of track from segment start
          // Java's % keeps the sign of the left operand, so whole multiples of 2 * stride are
          // added first. Example: stride 4, value -6: ceil(6/4/2) = 1 adds 8, giving 2; then 2 % 8
          // = 2, flipAlt is false and value stays 2.
          if (value < 0) { value += StrictMath.ceil(-value / segmentStride / 2) * segmentStride * 2; }
          value = value % (segmentStride * 2); // distance
          boolean flipAlt = value >= segmentStride;
          value = value % segmentStride;
          boolean second = pass == 1;
          boolean alternation = second ^ flipAlt;
          for (Object seg : segs) {
            if (seg instanceof ShipLayers.StraightSegment) {
              ShipLayers.StraightSegment ss = (ShipLayers.StraightSegment) seg;
              double dist = StrictMath.sqrt((ss.startX - ss.endX) * (ss.startX - ss.endX) + (ss.startY - ss.endY) * (ss.startY - ss.endY));
              double angle = Direction.radiansFromTo(ss.startX, ss.startY, ss.endX, ss.endY);
              // Walks along a straight run one stride at a time; the distance left past its end
              // carries into the next segment.
              for (; value < dist; value += segmentStride) {
                alternation = !alternation;
                if (!alternation && ANIM_R.nextInt(4) == 1) {
                  double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.4;
                  double sangle = ANIM_R.nextDouble() * 2 * PI;
                  double dx = speed * cos(sangle);
                  double dy = speed * sin(sangle);
                  if ((!second || !ws.upperLinkFrag.isEmpty()) && (second || !ws.lowerLinkFrag.isEmpty())) {
                    ModuleType.FragmentImg lnk = second ? ws.upperLinkFrag.get(0) : ws.lowerLinkFrag.get(0);
                    double fx = mx + ss.startX + (ss.endX - ss.startX) * value / dist - lnk.img.srcWidth / 2;
                    double fy = my + ss.startY + (ss.endY - ss.startY) * value / dist - lnk.img.srcHeight / 2;
                    double fangle = angle + PI;
                    c.fragments.add(
                      new Fragment(lnk.ssb, lnk.img, fx, fy, dx, dy, fangle, ANIM_R.nextDouble() * 0.02 - 0.01,
                      500 + ANIM_R.nextInt(1200), 0));
                  }
                }
              }
              value -= dist;
            }
            if (seg instanceof ShipLayers.CurvedSegment) {
              ShipLayers.CurvedSegment cs = (ShipLayers.CurvedSegment) seg;
              // An empty or reversed arc is skipped and the carried distance stays unchanged.
              if (cs.startAngle >= cs.endAngle) { continue; }
              Wheel w = cs.w;
              // Translate position into angle
              value = cs.startAngle + value * strideRadians / segmentStride;
              for (; value < cs.endAngle; value += strideRadians) {
                alternation = !alternation;
                if (!alternation && ANIM_R.nextInt(4) == 1) {
                  double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.4;
                  double sangle = ANIM_R.nextDouble() * 2 * PI;
                  double dx = speed * cos(sangle);
                  double dy = speed * sin(sangle);
                  if ((!second || !ws.upperLinkFrag.isEmpty()) && (second || !ws.lowerLinkFrag.isEmpty())) {
                    ModuleType.FragmentImg lnk = second ? ws.upperLinkFrag.get(0) : ws.lowerLinkFrag.get(0);
                    double fx = mx + w.spec.xOffset * 16 + StrictMath.cos(value) * w.spec.radius - lnk.img.srcWidth / 2;
                    double fy = my + w.yOffset + StrictMath.sin(value) * w.spec.radius - lnk.img.srcHeight / 2;
                    double fangle = value + PI * 3 / 2;
                    c.fragments.add(
                      new Fragment(lnk.ssb, lnk.img, fx, fy, dx, dy, fangle, ANIM_R.nextDouble() * 0.02 - 0.01,
                      500 + ANIM_R.nextInt(1200), 0));
                  }
                }
              }
              value = (value - cs.endAngle) * segmentStride / strideRadians; // distance remaining...
            }
          }
        }
      }
    }
    
    // This update must follow the destruction check above, otherwise the debris would never be
    // thrown.
    lowestHP = StrictMath.min(hp, lowestHP);
    fired = false;
    int soundX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int soundY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    // The running loop sound starts only once the module has run longer than the type's delay.
    // msRunning stops growing after that and is reset whenever the module stops running.
    if (type.runningLoop(ship.currentBonuses) != null && running()) {
      if (msRunning > type.msUntilPlayLoop(ship.currentBonuses)) {
        c.loop(runningLoopKey, type.runningLoop(ship.currentBonuses), soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
      } else {
        msRunning += ms;
      }
    } else {
      msRunning = 0;
    }
    if (!type.getLights(ship.currentBonuses).isEmpty()) {
      if (running()) {
        glowAmt = StrictMath.min(1, glowAmt + ms * GLOW_PER_MS);
      } else {
        glowAmt = StrictMath.max(0, glowAmt - ms * GLOW_PER_MS);
      }
    }
    // The sail flap countdown lives on the ship, so every sail module decrements the same counter.
    // The sound plays in the tick it reaches zero, and the counter is set back to 300 while the
    // sail is not running.
    if (type.isSail()) {
      if (running()) {
        if (ship.msUntilNextSailFlap > 0) {
          ship.msUntilNextSailFlap -= ms;
          if (ship.msUntilNextSailFlap <= 0) {
            c.play(MiscCombatSound.SAIL, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
          }
        }
      } else {
        ship.msUntilNextSailFlap = 300;
      }
    }
    
    // Weather can quench fire one point at a time, with a per-ms chance; the quench sound plays
    // only when the last point goes.
    if (fire > 0 && c.timeOfDay.effect.fireExtinguishChance > 0 && c.r.nextDouble() < c.timeOfDay.effect.fireExtinguishChance * ms) {
      fire--;
      if (fire == 0) {
        c.play(MiscCombatSound.QUENCH, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
      }
    }
    if (fire > 0) {
      c.loop(fireLoopKey, MiscCombatSound.FIRE_LOOP, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
      // Per-tick chance of losing 1 hp is 0.00013 * fire * ms, e.g. fire 3 over 16 ms gives
      // 0.00624.
      if (c.r.nextDouble() < FIRE_DAMAGE_RATIO * fire * ms) {
        hp--;
      }
      // A roll is drawn for every tile on the ship before the ownership test, so the number of c.r
      // draws depends on ship size. Armour loses 1 hp only on this module's own tiles.
      for (int ti = 0, tsz = ship.tiles.size(); ti < tsz; ti++) {
        Tile t = ship.tiles.get(ti);
        if (c.r.nextDouble() < (FIRE_WALL_DMG_RATIO - FIRE_WALL_DMG_RATIO_REDUCE_PER_BLAST_ARMOUR * t.armour.type.getBlastDmgAbsorb(ship.currentBonuses)) * fire * ms && t.module == this) {
          t.armour.hp = StrictMath.max(0, t.armour.hp - 1);
        }
      }
      // Spread upward uses this module's up doors. Spread downward uses the neighbour's up doors
      // at the shared column. Sideways spread needs matching doors on both modules. Only intact,
      // unburnt, flammable neighbours can catch, and they start at fire 3.
      for (int xx = 0; xx < type.getW(); xx++) {
        Tile t = ship.tileAt(x + xx, y - 1);
        if (t != null && t.module.fire == 0 && t.module.hp > 0 && t.module.type.getFireHP(ship.currentBonuses) > 0) {
          boolean door = type.getUpDoors()[xx];
          // The chance scales with the neighbour's fire hp over its hp and area. Example: 0.000006
          // * fire 3 * 20 ms * 50 / 100 / 1 / 1 = 0.00018 for a 1x1 neighbour without doors, ten
          // times that through a door.
          double fireSpreadRollVs = (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO) * fire * ms * t.module.type.getFireHP(ship.currentBonuses) / t.module.type.getHp(ship.currentBonuses) / t.module.type.getW() / t.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            t.module.fire = 3;
          }
        }
        t = ship.tileAt(x + xx, y + type.getH());
        if (t != null && t.module.fire == 0 && t.module.hp > 0 && t.module.type.getFireHP(ship.currentBonuses) > 0) {
          boolean door = t.module.type.getUpDoors()[x + xx - t.module.x];
          double fireSpreadRollVs = (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO) * fire * ms * t.module.type.getFireHP(ship.currentBonuses) / t.module.type.getHp(ship.currentBonuses) / t.module.type.getW() / t.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            t.module.fire = 3;
          }
        }
      }
      for (int yy = 0; yy < type.getH(); yy++) {
        Tile t = ship.tileAt(x - 1, y + yy);
        if (t != null && t.module.fire == 0 && t.module.hp > 0 && t.module.type.getFireHP(ship.currentBonuses) > 0) {
          boolean door = type.getLeftDoors()[yy] && t.module.type.getRightDoors()[y + yy - t.module.y];
          double fireSpreadRollVs = (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO) * fire * ms * t.module.type.getFireHP(ship.currentBonuses) / t.module.type.getHp(ship.currentBonuses) / t.module.type.getW() / t.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            t.module.fire = 3;
          }
        }
        t = ship.tileAt(x + type.getW(), y + yy);
        if (t != null && t.module.fire == 0 && t.module.hp > 0 && t.module.type.getFireHP(ship.currentBonuses) > 0) {
          boolean door = type.getRightDoors()[yy] && t.module.type.getLeftDoors()[y + yy - t.module.y];
          double fireSpreadRollVs = (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO) * fire * ms * t.module.type.getFireHP(ship.currentBonuses) / t.module.type.getHp(ship.currentBonuses) / t.module.type.getW() / t.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            t.module.fire = 3;
          }
        }
      }
      if (c.r.nextDouble() < FIRE_INCREASE_RATIO * fire * ms) {
        fire += 1;
      }
    }
    
    // Destruction puts the fire out for good and marks the module as burnt out.
    if (hp <= 0) {
      fire = 0;
      burntOut = true;
    }
    // The explosion threshold is rescaled to this module's actual maxHP. The fuze lights when
    // adjExplodeHP * ms * 0.2 * roll exceeds hp. Example: threshold 50, hp 20, 16 ms needs a roll
    // above 20 / 160 = 0.125.
    int adjExplodeHP = type.getExplodeHP(ship.currentBonuses) * maxHP / type.getHp(ship.currentBonuses);
    if (explodeFuze == 0 && hp > 0 && explodeDmg() > 0 && hp < adjExplodeHP && adjExplodeHP * ms * EXPLODE_P * c.r.nextDouble() > hp) {
      explodeFuze = type.explodeFuzeLength(ship.currentBonuses);
      c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("explode " + type.name, c.sideOf(ship), ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, null, ship));
    }
    if (explodeFuze > 0) {
      int eDmg = explodeDmg();
      // The fuze goes out if the explosives were used up while it was burning.
      if (eDmg <= 0) {
        explodeFuze = 0;
      } else {
        if (!SimplePref.REDUCED_FLASHING.get()) {
          // Warning flash
          if (ANIM_R.nextDouble() < ms * type.getW() * type.getH() * 0.01) {
            double px = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + ANIM_R.nextDouble() * type.getW() * 16;
            double py = ship.getY() + y * 16 + ANIM_R.nextDouble() * type.getH() * 16;
            c.particles.add(new Particle(ParticleType.ofName("exploding_spark"), px, py));
          }
        }
        // When the fuze expires, the module takes double the explosion damage, adds to the ship's
        // explosion total, throws debris and splashes damage around its centre.
        explodeFuze -= ms;
        if (explodeFuze <= 0) {
          hp -= eDmg * 2;
          ship.explosionAmount += eDmg;
          explode(c, onViewingSide);
          c.doSplashDmg(ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, eDmg, type.getExplodeRadius(ship.currentBonuses), null, ship, null, null);
        }
      }
    }
    if (firingBeam) {
      updateBeam(c, ms);
    }
    // Clips that need no delivered ammo refill on their own after the clip reload time.
    if (ammoLeft == 0 && type.getClip(ship.currentBonuses) > 0 && type.getAmmoPerClip(ship.currentBonuses) == 0) {
      clipReloadCooldown = type.getClipReloadTime(ship.currentBonuses);
      ammoLeft = type.getClip(ship.currentBonuses);
    }
    if (running()) {
      time += ms;
      retryFindingTargetCooldown -= ms;
      // Normal firing is skipped while a beam is sweeping, while the clip is empty and while a
      // fuze burns. Both the clip reload and the shot build-up are scaled by staffProportion.
      if (!firingBeam && type.getReload(ship.currentBonuses) > 0 && (ammoLeft > 0 || type.getClip(ship.currentBonuses) == 0) && explodeFuze == 0) {
        if (clipReloadCooldown > 0) {
          clipReloadCooldown -= ms * staffProportion();
        } else {
          double reloadFactor = type.getObeysFireMode() ? ship.fireMode.reloadFactor : 1.0;
          // Build-up is capped at 1.5 reloads, so after a shot at most half a reload remains; e.g.
          // reload 1000 caps at 1500 and leaves 500 after firing.
          shootAccumulator = StrictMath.min((int) (shootAccumulator + ms * staffProportion()), (int) (type.getReload(ship.currentBonuses) * reloadFactor * 1.5));
          reTargetAccumulator += ms;
          // HOLD blocks firing. After a failed target search, retries wait 150 + min(150,
          // reload/10) ms, e.g. 230 ms for an 800 ms reload.
          if (ship.fireMode != FireMode.HOLD && retryFindingTargetCooldown <= 0 && shootAccumulator >= type.getReload(ship.currentBonuses) * reloadFactor) {
            // FIRE!
            if (fire(c)) {
              if (type.getClip(ship.currentBonuses) != 0) {
                ammoLeft--;
                // Using the last shot of a weapon that cannot be resupplied changes the ship's
                // weight when the type has a fired weight decrease.
                if (ammoLeft == 0 && !type.canResupplyInCombat(ship.currentBonuses) && type.getFiredWeightDecrease(ship.currentBonuses) != 0) {
                  ship.updateWeight();
                }
              }
              shootAccumulator -= type.getReload(ship.currentBonuses) * reloadFactor;
              fired = true;
              // The sound plays on one shot in every getSoundEvery; the counter starts at a random
              // point.
              if (type.getFireSound(ship.currentBonuses) != null && fireSoundCounter++ % type.getSoundEvery(ship.currentBonuses) == 0) {
                Pt mz = currentMuzzle();
                c.play(type.getFireSound(ship.currentBonuses), mz.x, mz.y, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
              }
              noValidTarget = false;
            } else {
              noValidTarget = true;
              retryFindingTargetCooldown = 150 + StrictMath.min(150, type.getReload(ship.currentBonuses) / 10);
            }
          }
        }
      } else {
        noValidTarget = false;
      }
      if (type.getCoalReload(ship.currentBonuses) > 0) {
        msUntilCoal = StrictMath.max(msUntilCoal - ms, 0);
      }
    } else if (type.hasSpecificDestroyedExternalAppearances() && hp <= 0 && type.getDestructionLength(ship.currentBonuses) != 0) {
      time += ms;
    }
  }
  
  
  public strictfp void throwFragments(Combat c, boolean explosively) {
    // Wreckage and fragment lists are chosen by the animation frame showing at the moment of
    // destruction, using the same time and offset as the normal animation.
    int frameIndex = (time + animOffset) / type.getApp(ship.currentBonuses, 1.0).interval % type.getApp(ship.currentBonuses, 1.0).frames.size();
    int mx = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16;
    int my = ship.getIntY() + y * 16;
    // Explosive destruction throws debris faster (1.0 against 0.35) and hotter (11 against 6).
    // Modules with weapons or explosives give the long-lived debris a random fuze of 100..3099 ms;
    // otherwise the fuze is -1.
    double speedM = (explosively ? 1.0 : 0.35) * type.getFragmentsSpeedMult();
    int burnAmt = (int)((explosively ? 11 : 6) * type.getFragmentsFireMult());
    boolean withFuze = type.isWeapon() || type.getAmmo(ship.currentBonuses) > 0 || explodeDmg() > 0;
    // One wreckage piece, chosen at random, stays in place with a long lifetime, mirrored when
    // only one of the type and the ship is flipped.
    if (frameIndex < type.getAppWreckage(ship.currentBonuses).size()) {
      ArrayList<ModuleType.FragmentImg> frags = type.getAppWreckage(ship.currentBonuses).get(frameIndex);
      if (!frags.isEmpty()) {
        ModuleType.FragmentImg fi = frags.get(ANIM_R.nextInt(frags.size()));
        if (type.isFlipped() ^ ship.flipped) {
          c.fragments.add(
              new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - fi.dx - fi.flipped.srcWidth, my + fi.dy, 0, 0, 0, 100000 + ANIM_R.nextInt(300000),
              burnAmt * 8, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
        } else {
          c.fragments.add(
              new Fragment(fi.ssb, fi.img, mx + fi.dx, my + fi.dy, 0, 0, 0, 100000 + ANIM_R.nextInt(300000),
              burnAmt * 8, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
        }
      }
    }
    SpritesheetBundle gssb = SpritesheetBundle.ofName("clouds");
    ArrayList<GenericFragment> genFrags = Loadable.all(GenericFragment.class);
    for (int ty = 0; ty < type.getH(); ty++) {
      for (int tx = 0; tx < type.getW(); tx++) {
        // On a flipped ship the grid column is mirrored so that tx counts from the left edge as
        // drawn.
        Tile t2 = ship.tileAt(x + (ship.flipped ? type.getW() - tx - 1 : tx), y + ty);
        if (t2 != null && !t2.isMaskedEmpty()) {
          ParticleType dp = type.destructionParticle(ship.currentBonuses);
          if (type.getH() == 1 && type.getW() == 1) {
            c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));
          }
          // Whole units of particle density give guaranteed particles and the remainder gives a
          // chance of one more, e.g. 2.3 gives 2 plus a 30% chance of a third. 1x1 modules get one
          // extra.
          double numDestructionParticles = type.destructionParticleDensity(ship.currentBonuses);
          while (numDestructionParticles >= 1) {
            numDestructionParticles--;
            c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));
          }
          if (ANIM_R.nextDouble() < numDestructionParticles) {
            c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));
          }
          // Two generic chunks per tile: a fast, short-lived one thrown slightly upward, and a
          // slower, long-lived one that can carry a fuze.
          if (type.hasGenericDestructionFragments()) {
            Img rndFragImg = genFrags.get(ANIM_R.nextInt(genFrags.size())).img;
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * cos(angle);
            double dy = speed * sin(angle) - 0.3 * speed;
            c.fragments.add(
              new Fragment(gssb, rndFragImg, mx + tx * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcWidth),
              my + ty * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcHeight), dx, dy, 0,
              ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            rndFragImg = genFrags.get(ANIM_R.nextInt(genFrags.size())).img;
            speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM * 0.5;
            angle = ANIM_R.nextDouble() * 2 * PI;
            dx = speed * cos(angle);
            dy = speed * sin(angle);
            c.fragments.add(
              new Fragment(gssb, rndFragImg, mx + tx * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcWidth),
              my + ty * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcHeight), dx, dy, 0,
              100000 + ANIM_R.nextInt(300000), burnAmt * 3, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
            
          }
          // Each tile also throws one random fragment of its armour.
          List<ModuleType.FragmentImg> frags = t2.armour.getFragments(t2.armour.getMaxHP(), 0);
          if (!frags.isEmpty()) {
            ModuleType.FragmentImg fi = frags.get(ANIM_R.nextInt(frags.size()));
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * cos(angle);
            double dy = speed * sin(angle) - 0.3 * speed;
            if (type.isFlipped() ^ ship.flipped) {
              c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + tx * 16 - fi.dx - fi.flipped.srcWidth, my + ty * 16 + fi.dy,
                  dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            } else {
              c.fragments.add(new Fragment(fi.ssb, fi.img, mx + tx * 16 + fi.dx, my + ty * 16 + fi.dy, dx, dy, 0,
                  ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            }
          }
        }
      }
    }
    if (frameIndex < type.getAppFragments(ship.currentBonuses).size()) {
      ArrayList<ModuleType.FragmentImg> frags = type.getAppFragments(ship.currentBonuses).get(frameIndex);
      for (ModuleType.FragmentImg fi : frags) {
        // Lists with more than four fragments are thinned, keeping each one with the type's
        // fragment density as its chance.
        if (frags.size() > 4 && ANIM_R.nextDouble() > type.getFragmentsDensity()) { continue; }
        double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
        double angle = ANIM_R.nextDouble() * 2 * PI;
        double dx = speed * cos(angle);
        double dy = speed * sin(angle) - 0.3 * speed;
        if (type.isFlipped() ^ ship.flipped) {
          c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - fi.dx - fi.flipped.srcWidth, my + fi.dy,
            dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
        } else {
          c.fragments.add(new Fragment(fi.ssb, fi.img, mx + fi.dx, my + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005,
            500 + ANIM_R.nextInt(1200), burnAmt));
        }
      }
    }
    ArrayList<ExternalApp> externalApps = type.getExternalApps(ship.currentBonuses, false, false);
    ArrayList<ArrayList<ArrayList<ModuleType.FragmentImg>>> externalFragments = type.getExternalFragments(ship.currentBonuses);
    for (int externalAppIndex = 0, numExternalApps = externalApps.size(); externalAppIndex < numExternalApps; externalAppIndex++) {
      ExternalApp ea = externalApps.get(externalAppIndex);
      if (externalAppIndex < externalFragments.size()) {
        ArrayList<ArrayList<ModuleType.FragmentImg>> fragmentsForApp = externalFragments.get(externalAppIndex);
        // Each external appearance uses its own animation timing and its own tile offset to pick
        // and place its fragments.
        int eFrameIndex = (time + animOffset) / ea.app.interval % ea.app.frames.size();
        if (eFrameIndex < fragmentsForApp.size()) {
          ArrayList<ModuleType.FragmentImg> frags = fragmentsForApp.get(eFrameIndex);
          for (ModuleType.FragmentImg fi : frags) {
            if (frags.size() > 4 && ANIM_R.nextDouble() > type.getFragmentsDensity()) { continue; }
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * cos(angle);
            double dy = speed * sin(angle) - 0.3 * speed;
            if (type.isFlipped() ^ ship.flipped) {
              c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - ea.dx * 16 - fi.dx - fi.flipped.srcWidth, my + ea.dy * 16 + fi.dy,
                  dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            } else {
              c.fragments.add(new Fragment(fi.ssb, fi.img, mx + ea.dx * 16 + fi.dx, my + ea.dy * 16 + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005,
                  500 + ANIM_R.nextInt(1200), burnAmt));
            }
          }
        }
      }
    }
    if (!legs.isEmpty()) {
      Leg.Spec ls = legs.get(0).spec;
      for (Leg l : legs) {
        // The hip position is mirrored across the module for a flipped ship. Upper-leg pieces are
        // turned about the hip by the upper rotation. Lower-leg pieces are turned about the knee,
        // which lies upperLimbLength from the hip along the upper rotation.
        double hipX = ship.flipped ? mx + (type.getW() - l.spec.xOffset) * 16 : mx + l.spec.xOffset * 16;
        double hipY = my + l.spec.yOffset * 16;
        for (ModuleType.FragmentImg fi : ls.upperLegFrag) {
          double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.5;
          double angle = ANIM_R.nextDouble() * 2 * PI;
          double dx = speed * cos(angle);
          double dy = speed * sin(angle);
          double xOffsetVsHip = fi.dx - ls.upperLeg.srcWidth / 2 + fi.img.srcWidth / 2;
          double yOffsetVsHip = fi.dy - ls.upperLeg.srcHeight / 2 + fi.img.srcHeight / 2;
          double rotatedOffsetX = StrictMath.cos(l.upperRotation) * xOffsetVsHip - StrictMath.sin(l.upperRotation) * yOffsetVsHip;
          double rotatedOffsetY = StrictMath.sin(l.upperRotation) * xOffsetVsHip + StrictMath.cos(l.upperRotation) * yOffsetVsHip;
          
          c.fragments.add(
              new Fragment(fi.ssb, fi.img, hipX + rotatedOffsetX - fi.img.srcWidth / 2, hipY + rotatedOffsetY - fi.img.srcHeight / 2, dx, dy, l.upperRotation,
                  ANIM_R.nextDouble() * 0.006 - 0.003, 500 + ANIM_R.nextInt(1200), ANIM_R.nextBoolean() ? 10 : 0));
        }
        for (ModuleType.FragmentImg fi : ls.lowerLegFrag) {
          double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.7;
          double angle = ANIM_R.nextDouble() * 2 * PI;
          double dx = speed * cos(angle);
          double dy = speed * sin(angle);
          double xOffsetVsKnee = fi.dx - ls.lowerLeg.srcWidth / 2 + fi.img.srcWidth / 2;
          double yOffsetVsKnee = fi.dy - ls.lowerLeg.srcHeight / 2 + fi.img.srcHeight / 2;
          double rotatedOffsetX = StrictMath.cos(l.lowerRotation) * xOffsetVsKnee - StrictMath.sin(l.lowerRotation) * yOffsetVsKnee;
          double rotatedOffsetY = StrictMath.sin(l.lowerRotation) * xOffsetVsKnee + StrictMath.cos(l.lowerRotation) * yOffsetVsKnee;
          
          c.fragments.add(
            new Fragment(fi.ssb, fi.img,
              hipX + StrictMath.cos(l.upperRotation) * ls.upperLimbLength + rotatedOffsetX - fi.img.srcWidth  / 2,
              hipY + StrictMath.sin(l.upperRotation) * ls.upperLimbLength + rotatedOffsetY - fi.img.srcHeight / 2,
            dx, dy, l.lowerRotation, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), ANIM_R.nextBoolean() ? 10 : 0));
        }
      }
    }
  }
  
  
  
  strictfp void explode(Combat c, boolean onViewingSide) {
    // Effects scale with the larger side over 1.5: a 1x1 module gets 0.667 and 8 pairs of soot,
    // and a 3x2 module gets 2 and 24 pairs.
    double scale = StrictMath.max(type.getW(), type.getH()) / 1.5;
    int n = (int)(12.0 * scale);
    int explodeX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int explodeY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    c.blasts.add(new Blast(explodeX, explodeY, 15.0 * scale, 10.0 * scale));
    
    throwFragments(c, true);
    
    int parts = 8;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("explode_backs"), explodeX, explodeY, scale));
    }
    
    parts = 1;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("shockwave"), explodeX, explodeY, scale));
    }
    for (int i = 0; i < n; i++) {
      c.particles.add(new Particle(
          ParticleType.ofName("small_soot"),
          explodeX, explodeY));
      c.particles.add(new Particle(
          ParticleType.ofName("large_soot"),
          explodeX, explodeY));
    }
    if (!SimplePref.REDUCED_FLASHING.get()) {
      parts = 1;
      for (int i = 0; i < parts; i++) {
        c.particles.add(new Particle(ParticleType.ofName("explode"), explodeX, explodeY, scale));
      }
    }
    parts = 12;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("explode_bits"), explodeX, explodeY, scale));
    }
    c.play(MiscCombatSound.MODULE_EXPLOSION, explodeX, explodeY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
  }
  
  private strictfp Combat.Side enemy(Combat c) {
    // Returns the first combat side that does not contain our ship, or null when every side
    // contains it.
    for (int si = 0, ssz = c.sides.size(); si < ssz; si++) {
      Combat.Side s = c.sides.get(si);
      if (!s.ships.contains(ship)) { return s; }
    }
    return null;
  }
  
  public strictfp int quality(Tile t) {
    // Tile weight for the random target pick: 1000 / (armour hp + 20) in integers, so 50 with no
    // armour and 10 at 80 armour. It is then multiplied by attractiveness and ×10 for running coal
    // burners or interesting types. It is divided by 4 for external or partly filled tiles, by 8
    // when burning and by 20 when destroyed.
    int q = 1000 / (max(0, t.armour.hp) + 20);
    q *= t.module.type.getTargetAttractivenessMult(ship.currentBonuses);
    if (t.module.type.getCoalReload(ship.currentBonuses) > 0 && t.module.running()) {
      q *= 10;
    } else if (ModuleType.interesting.contains(t.module.type)) {
      q *= 10;
    }
    if (t.module.type.isExternal()) { q /= 4; }
    if (!t.full()) { q /= 4; }
    if (t.module.fire > 0) { q /= 8; }
    if (t.module.hp <= 0) { q /= 20; }
    // The +1 keeps every weight positive, so every option can be rolled and the total can never be
    // zero.
    return q + 1;
  }
  
  /**
   * Sticky target tile and its ship, reused by target() while it stays valid, and saved by index
   * in toJSON.
   */
  public Tile prevTarget;
  public Airship prevTargetShip;
  /**
   * Last aim offsets per axis, which jitter() blends into the next shot when hasPrevJitter is set.
   */
  public double prevXJitter, prevYJitter;
  public boolean hasPrevJitter;
  public int msAccum = 0;
  public transient boolean[] shellOpen;
  
  /**
   * Shared flag so that the both-sides error is reported only once.
   */
  static boolean reportedBothSidesError = false;
  
  private strictfp Airship targetShip(Combat c) {
    // The ship's chosen fireAt target wins while it is still dangerous. Otherwise the enemy with
    // the best danger / (distance + 100) is chosen. Example: danger 30 at 100 px (0.15) beats
    // danger 50 at 400 px (0.1). Ships with no danger are ignored.
    if (ship.fireAt != null && ship.fireAt.dangerCache > 0) {
      return ship.fireAt;
    }
    Airship s = null;
    double best = 0;
    Combat.Side enemy = enemy(c);
    if (enemy == null) {
      if (!reportedBothSidesError) {
        AirshipGame.instance.reportError("Still have that problem with being on both sides!", null, null, false, true);
        reportedBothSidesError = true;
      }
      return null;
    }
    ArrayList<Airship> enemyShips = enemy.ships;
    for (int asi = 0, assz = enemyShips.size(); asi < assz; asi++) {
      Airship as = enemyShips.get(asi);
      if (as.dangerCache <= 0) { continue; }
      double dist = StrictMath.sqrt((ship.getIntX() - as.getIntX()) * (ship.getIntX() - as.getIntX()) + (ship.getIntY() - as.getIntY()) * (ship.getIntY() - as.getIntY()));
      double quality = as.dangerCache / (dist + 100);
      if (s == null || best < quality) {
        s = as;
        best = quality;
      }
    }
    return s;
  }
  
  public strictfp boolean canHit(Airship ts, double shipX, double shipY, double tX, double tY, boolean flipped, int inset) {
    // Checks against a given ship position and facing, not the current ones. The straight-down
    // shortcut applies when the arc contains DOWN and the muzzle is above and horizontally inside
    // the target box. Otherwise the box centre and four corners are tested.
    double sX = flipped ? shipX + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16 : shipX + (x + type.muzzleCenterX(ship.currentBonuses)) * 16;
    double sY = shipY + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    double tW = ts.getBBWidth();
    double tH = ts.getBBHeight();
    if (type.getFireArc(ship.currentBonuses) == null) {
      System.out.println("fan");
      return false;
    }
    if (type.getFireArc(ship.currentBonuses).contains(Direction.DOWN) && sX > tX && sX < tX + tW && sY < tY) {
      return true;
    }
    return
      canHit(sX, sY, tX + tW / 2, tY + tH / 2, flipped, inset) ||
      canHit(sX, sY, tX, tY, flipped, inset) ||
      canHit(sX, sY, tX + tW, tY, flipped, inset) ||
      canHit(sX, sY, tX, tY + tH, flipped, inset) ||
      canHit(sX, sY, tX + tW, tY + tH, flipped, inset);
  }
  
  public strictfp boolean canHit(double sX, double sY, double tX, double tY, boolean flipped, int inset) {
    // inset is a safety margin: the maximum ranges shrink by it and the minimum range grows by it.
    // A flipped ship mirrors the x part of the vector before the arc test.
    if (type.getMaxXRange(ship.currentBonuses) > 0 && abs(tX - sX) + inset > type.getMaxXRange(ship.currentBonuses)) { return false; }
    if (type.getMinXRange(ship.currentBonuses) > 0 && abs(tX - sX) - inset < type.getMinXRange(ship.currentBonuses)) { return false; }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sY - tY + inset > type.getMaxUpRange(ship.currentBonuses)) { return false; }
    if (type.getMaxRange(ship.currentBonuses) > 0 && ((tX - sX) * (tX - sX) + (tY - sY) * (tY - sY)) + inset * inset > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) { return false; }
    if (flipped) {
      return type.getFireArc(ship.currentBonuses).containsVector(sX - tX, tY - sY);
    } else {
      return type.getFireArc(ship.currentBonuses).containsVector(tX - sX, tY - sY);
    }
  }
  
  public strictfp boolean canHitWell(Airship ts, double shipX, double shipY, double tX, double tY, boolean flipped, int inset) {
    // Like canHit but tested against the inner two thirds of the arc, with corners pulled inward
    // by inset and no range limits.
    double sX = flipped ? shipX + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16 : shipX + (x + type.muzzleCenterX(ship.currentBonuses)) * 16;
    double sY = shipY + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    double tW = ts.getBBWidth();
    double tH = ts.getBBHeight();
    if (type.getFireArc(ship.currentBonuses) == null) {
      System.out.println("fan");
      return false;
    }
    if (type.getFireArc(ship.currentBonuses).contains(Direction.DOWN) && sX > tX && sX < tX + tW && sY < tY) {
      return true;
    }
    return
      canHitWell(sX, sY, tX + tW / 2, tY + tH / 2, flipped) ||
      canHitWell(sX, sY, tX + inset, tY + inset, flipped) ||
      canHitWell(sX, sY, tX + tW - inset, tY + inset, flipped) ||
      canHitWell(sX, sY, tX + inset, tY + tH - inset, flipped) ||
      canHitWell(sX, sY, tX + tW - inset, tY + tH - inset, flipped);
  }
  
  public strictfp boolean canHitWell(double sX, double sY, double tX, double tY, boolean flipped) {
    if (flipped) {
      return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(sX - tX, tY - sY);
    } else {
      return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(tX - sX, tY - sY);
    }
  }
  
  public strictfp boolean canHitCloseUp(Airship ts, double shipX, double shipY, double tX, double tY, boolean flipped, int inset) {
    // Tests two points 8 px inside the left and right edges of the target box at half its height.
    double sX = flipped ? shipX + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16 : shipX + (x + type.muzzleCenterX(ship.currentBonuses)) * 16;
    double sY = shipY + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    double tW = ts.getBBWidth();
    double tH = ts.getBBHeight();
    if (type.getFireArc(ship.currentBonuses).contains(Direction.DOWN) && sX > tX && sX < tX + tW && sY < tY) {
      return true;
    }
    return
      canHitCloseUp(sX, sY, tX + 8, tY + tH / 2, flipped, inset) ||
      canHitCloseUp(sX, sY, tX + tW - 8, tY + tH / 2, flipped, inset);
  }
  
  public strictfp boolean canHitCloseUp(double sX, double sY, double tX, double tY, boolean flipped, int inset) {
    // Same range tests as canHit, but the direction must fall in the inner two thirds of the arc.
    if (type.getMaxXRange(ship.currentBonuses) > 0 && abs(tX - sX) + inset > type.getMaxXRange(ship.currentBonuses)) { return false; }
    if (type.getMinXRange(ship.currentBonuses) > 0 && abs(tX - sX) - inset < type.getMinXRange(ship.currentBonuses)) { return false; }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sY - tY + inset > type.getMaxUpRange(ship.currentBonuses)) { return false; }
    if (type.getMaxRange(ship.currentBonuses) > 0 && ((tX - sX) * (tX - sX) + (tY - sY) * (tY - sY)) + inset * inset > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) { return false; }
    if (flipped) {
      return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(sX - tX, tY - sY);
    } else {
      return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(tX - sX, tY - sY);
    }
  }
  
  private strictfp boolean canHit(Combat c, Airship ts, Tile t, double sx, double sy) {
    // Aims at the centre of the tile, 8 px into its 16 px square.
    int tX = ts.getIntX() + ts.gridXToWorldX(t.x, 1) * 16 + 8;
    int tY = ts.getIntY() + t.y * 16 + 8;
    return canHit(sx, sy, tX, tY);
  }
  
  private strictfp boolean canHit(double sx, double sy, int tX, int tY) {
    // Range checks without margin, then the direction, mirrored for the ship's current facing,
    // must lie in the fire arc.
    if (type.getMaxXRange(ship.currentBonuses) > 0 && abs(tX - sx) > type.getMaxXRange(ship.currentBonuses)) { return false; }
    if (type.getMaxRange(ship.currentBonuses) > 0 && ((tX - sx) * (tX - sx) + (tY - sy) * (tY - sy)) > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) { return false; }
    if (type.getMinXRange(ship.currentBonuses) > 0 && abs(tX - sx) < type.getMinXRange(ship.currentBonuses)) { return false; }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sy - tY > type.getMaxUpRange(ship.currentBonuses)) { return false; }
    double dir = Direction.radiansFromTo(sx, sy, tX, tY);
    if (ship.flipped) { dir = Direction.flipHorizontal(dir); }
    return type.getFireArc(ship.currentBonuses).contains(dir);
  }
  
  private strictfp Tile target(Combat c, Airship ts, double sx, double sy) {
    // Keeps only non-empty tiles within range, within tether reach for tether weapons, and inside
    // the fire arc, then rolls one by quality. Example: weights 10 and 30 give a roll in 0..39;
    // 0..10 picks the first tile and 11..39 the second.
    int qSum = 0;
    ArrayList<Tile> options = new ArrayList<Tile>();
    for (int ti = 0, tsz = ts.tiles.size(); ti < tsz; ti++) {
      final Tile t = ts.tiles.get(ti);
      if (!t.isMaskedEmpty()) {
        int tX = ts.getIntX() + ts.gridXToWorldX(t.x, 1) * 16 + 8;
        int tY = ts.getIntY() + t.y * 16 + 8;
        int minXRange = type.getMinXRange(ship.currentBonuses);
        int maxXRange = type.getMaxXRange(ship.currentBonuses);
        int maxUpRange = type.getMaxUpRange(ship.currentBonuses);
        int maxRange = type.getMaxRange(ship.currentBonuses);
        if (minXRange > 0 && abs(tX - sx) < minXRange) { continue; }
        if (maxXRange > 0 && abs(tX - sx) > maxXRange) { continue; }
        if (maxUpRange > 0 && sy - tY > maxUpRange) { continue; }
        if (maxRange > 0 && ((tX - sx) * (tX - sx) + (tY - sy) * (tY - sy)) > maxRange * maxRange) { continue; }
        Tether.Spec tetherSpec = type.getTetherSpec(ship.currentBonuses);
        if (tetherSpec != null) {
          double d2 = (tX - sx) * (tX - sx) + (tY - sy) * (tY - sy);
          if (d2 > tetherSpec.maxRange * tetherSpec.maxRange) { continue; }
        }
        if (ship.flipped ? type.getFireArc(ship.currentBonuses).containsVector(sx - tX, tY - sy) : type.getFireArc(ship.currentBonuses).containsVector(tX - sx, tY - sy)) {
          qSum += quality(t);
          options.add(t);
        }
      }
    }
    if (options.isEmpty()) { return null; }
    // quality is worked out again for each option while walking the list, so it must return the
    // same value both times within one call.
    int roll = c.r.nextInt(qSum);
    for (int oi = 0, osz = options.size(); oi < osz; oi++) {
      Tile t = options.get(oi);
      roll -= quality(t);
      if (roll <= 0) { return t; }
    }
    return null;
  }
  
  private strictfp boolean enemyAvailable(Airship s, Combat c) {
    return c.otherSide(c.sideOf(ship)).ships.contains(s);
  }
  
  private strictfp Utils.Pair<Airship, Pt> target(Combat c, double sx, double sy) {
    // Tether weapons target only ship.tetherAt and only while not already tethered to it; when ts
    // stays null, no target is returned.
    double sX = ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    Airship ts = null;
    if (type.getTetherSpec(ship.currentBonuses) != null) {
      if (tether == null || tether.tb.ship != ship.tetherAt) {
        ts = ship.tetherAt;
      }
    } else {
      // Every 2000 ms the remembered ship is dropped if its centre is farther than twice the
      // optimum range (squared distance against 4 * optimum²).
      if (reTargetAccumulator >= 2000 && prevTargetShip != null && (
        (sX - prevTargetShip.getX() - prevTargetShip.getBBWidth() / 2.0) * (sX - prevTargetShip.getX() - prevTargetShip.getBBWidth() / 2.0) +
        (sY - prevTargetShip.getY() - prevTargetShip.getBBHeight() / 2.0) * (sY - prevTargetShip.getY() - prevTargetShip.getBBHeight() / 2.0) >
        type.getOptimumRange(ship.currentBonuses) * type.getOptimumRange(ship.currentBonuses) * 4
        )) {
        reTargetAccumulator = 0;
        prevTargetShip = null;
      }
      // The remembered tile is reused while fireAt allows it and the tile is intact, still on an
      // enemy ship, and still in the fire arc and range from fireFrom.
      if ((ship.fireAt == null || ship.fireAt == prevTargetShip) && prevTargetShip != null && prevTarget.module.hp > 0 && enemyAvailable(prevTargetShip, c) && prevTargetShip.tiles.contains(prevTarget) && prevTargetShip.dangerCache > 0) {
        Pt mz = fireFrom();
        if (canHit(c, prevTargetShip, prevTarget, mz.x, mz.y)) {
          return new Utils.Pair(prevTargetShip, new Pt(prevTargetShip.getIntX() + prevTargetShip.gridXToWorldX(prevTarget.x, 1) * 16 + 8, prevTargetShip.getIntY() + prevTarget.y * 16 + 8));
        }
      }
      prevTargetShip = null;
      prevTarget = null;
      hasPrevJitter = false;
      ts = targetShip(c);
      
    }
    if (ts == null) { return null; }
    Tile tt = target(c, ts, sx, sy);
    // If the chosen ship offers no hittable tile, any other dangerous enemy ship with one is used
    // instead.
    if (tt == null) {
      ArrayList<Airship> enemyShips = enemy(c).ships;
      for (int asi = 0, assz = enemyShips.size(); asi < assz; asi++) {
        Airship as = enemyShips.get(asi);
        if (as.dangerCache <= 0) { continue; }
        tt = target(c, as, sx, sy);
        if (tt != null) {
          ts = as;
          break;
        }
      }
    }
    if (tt == null) { return null; }
    prevTarget = tt;
    prevTargetShip = ts;
    return new Utils.Pair(ts, new Pt(ts.getIntX() + ts.gridXToWorldX(tt.x, 1) * 16 + 8, ts.getIntY() + tt.y * 16 + 8));
  }
  
  private strictfp double jitter(Combat c, double value, double dist, boolean yJitter, double mult, double fixedInaccuracy) {
    // The spread is Gaussian with a width of distance × inaccuracy × 16 × fire-mode factor, plus a
    // fixed amount. With a previous offset the two are blended, e.g. merge 0.5, old 10, new -4
    // gives 3, so successive shots drift rather than scatter independently. mult scales only the
    // returned offset, not the stored one.
    double inaccuracy = type.getInaccuracy(ship.currentBonuses) * ship.getInaccuracyMultiplier() * c.getInaccuracyMultiplier();
    double inaccuracyFactor = (type.getObeysFireMode() ? ship.fireMode.inaccuracyFactor : 1.0);
    double jitter = (dist * inaccuracy * 16 * inaccuracyFactor + fixedInaccuracy) * nextGaussian(c.r);
    if (hasPrevJitter) {
      jitter = (1.0 - type.getJitterMerge(ship.currentBonuses)) * jitter + type.getJitterMerge(ship.currentBonuses) * (yJitter ? prevYJitter : prevXJitter);
    }
    if (yJitter) {
      prevYJitter = jitter;
    } else {
      prevXJitter = jitter;
    }
    return value + jitter * mult;
  }
  
  private strictfp double multiShotJitter(Combat c, double value, double dist) {
    // Extra per-pellet scatter around the already jittered aim; it is not remembered between
    // shots.
    double inaccuracy = type.getMultiShotJitter(ship.currentBonuses);
    double jitter = dist * inaccuracy * nextGaussian(c.r) * 16;
    return value + jitter;
  }
  
  public strictfp Pt currentMuzzle(double muzzleLengthFactor) {
    // The pivot x is mirrored as (width - x - centre) tiles on a flipped ship; the tip lies
    // muzzleLength tiles along weaponAngle, scaled by muzzleLengthFactor.
    double sX = (ship.flipped
      ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16
      : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16) +
        cos(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16 * muzzleLengthFactor;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16 +
      sin(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16 * muzzleLengthFactor;
    return new Pt(sX, sY);
  }
  
  public strictfp Pt currentMuzzle() {
    double sX = (ship.flipped
      ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16
      : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16) +
        cos(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16 +
      sin(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16;
    return new Pt(sX, sY);
  }
  
  public strictfp Pt fireFrom() {
    // Barrel pivot without barrel length; range and arc checks measure from here.
    double sX = (ship.flipped
      ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16
      : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16);
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    return new Pt(sX, sY);
  }
  
  public strictfp void updateBeam(Combat c, int ms) {
    // Stopping the module ends the sweep. The previous aim point starts at the end of fade-in at
    // the earliest, so shots begin where the steady phase begins.
    if (!running()) { firingBeam = false; return; }
    BeamSpec bs = type.beamSpec(ship.currentBonuses);
    double prevSteadyBeamTimeProportion = StrictMath.max(bs.fadeInTime, beamAge) * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime);
    double prevSteadyBeamX = beamStartPositionX * (1-prevSteadyBeamTimeProportion) + beamEndPositionX * prevSteadyBeamTimeProportion;
    double prevSteadyBeamY = beamStartPositionY * (1-prevSteadyBeamTimeProportion) + beamEndPositionY * prevSteadyBeamTimeProportion;
    
    beamAge += ms;
    
    if (subBeamFlickers == null || subBeamFlickers.length != bs.subBeams.size()) {
      subBeamFlickers = new double[bs.subBeams.size()];
    }
    for (int i = 0; i < subBeamFlickers.length; i++) {
      BeamSpec.SubBeam sb = bs.subBeams.get(i);
      double flicker = (ANIM_R.nextDouble() * 2 - 1) * sb.flickerAmount;
      // Flicker is smoothed toward a fresh random value, then pulled toward the first sub-beam's
      // flicker, which blends only with itself.
      subBeamFlickers[i] = subBeamFlickers[i] * sb.prevFlickerProportion + flicker * (1 - sb.prevFlickerProportion);
      subBeamFlickers[i] = subBeamFlickers[0] * sb.firstBeamFlickerProportion + subBeamFlickers[i] * (1 - sb.firstBeamFlickerProportion);
    }
    
    double beamTimeProportion = beamAge * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime);
    double beamX = beamStartPositionX * (1-beamTimeProportion) + beamEndPositionX * beamTimeProportion;
    double beamY = beamStartPositionY * (1-beamTimeProportion) + beamEndPositionY * beamTimeProportion;
    
    double muzzleCenterX = (ship.flipped
        ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16
        : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16);
    double muzzleCenterY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    
    weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, beamX, beamY);
    
    if (bs.emitParticle != null && ANIM_R.nextDouble() < bs.emitParticleProbability * ms) {
      Pt muz = currentMuzzle();
      c.particles.add(new Particle(bs.emitParticle, muz.x, muz.y));
    }
    
    // Shots are spread over the steady phase: expected = ceil(numShots × steady progress).
    // Example: numShots 10, fade-in 200, steady 1000, age 700 gives 5. During fade-in the progress
    // is negative and nothing fires.
    double steadyBeamTimeProportion = StrictMath.min(1.0, (beamAge - bs.fadeInTime) * 1.0 / bs.steadyTime);
    int expectedShotsFired = (int) StrictMath.ceil(type.getNumShots(ship.currentBonuses) * steadyBeamTimeProportion);
    if (beamShotsFired < expectedShotsFired) {
      boolean beamDidHit = false;
      int shots = expectedShotsFired - beamShotsFired;
      beamShotsFired = expectedShotsFired;
      Combat.Side mySide = c.sideOf(ship);
      Combat.Side enemySide = c.otherSide(mySide);
      for (int shotI = 0; shotI < shots; shotI++) {
        beamDidHit = false;
        // The missing shots are placed evenly from last tick's aim point toward the current one.
        double shotX = prevSteadyBeamX + (beamX - prevSteadyBeamX) / shots * shotI;
        double shotY = prevSteadyBeamY + (beamY - prevSteadyBeamY) / shots * shotI;
        Shot shot = new Shot((Airship) null, shotX, shotY, ship, muzzleCenterX, muzzleCenterY, this, 1);
        c.incStat(ship, "shotsFired");
        ship.incStat("shotsFired");
        c.incModuleStat(ship, type, "shotsFired");
        // Splash damage
        if (shot.getBlastSplashRadius() > 0) {
          c.doSplashDmg(shot.tX, shot.tY, shot.getBlastDmg(), shot.getBlastSplashRadius(), shot, null, mySide, (type.splashFriendlyFire(ship.currentBonuses) ? null : mySide));
        }
        // Troops are checked first. Piercing lets a shot hit several troops and still reach a
        // ship; otherwise ships are checked only when no troop was hit. At most one ship is hit
        // per shot.
        if (bs.hitTroops) {
          for (int ti = 0; ti < enemySide.troops.size(); ti++) {
            Crewman troop = enemySide.troops.get(ti);
            if (troop.hit(shot, c, false) != null) {
              beamDidHit = true;
              if (!bs.pierceTroops) { break; }
            }
          }
        }
        if (!beamDidHit || bs.pierceTroops) {
          for (int si = 0; si < enemySide.ships.size(); si++) {
            Airship s = enemySide.ships.get(si);
            if (s.hit(shot, c, false) != null) {
              beamDidHit = true;
              break;
            }
          }
        }
        if (beamDidHit && bs.hitParticle != null && ANIM_R.nextDouble() < bs.hitParticleProbability * ms) {
          c.particles.add(new Particle(bs.hitParticle, shotX, shotY));
        }
      }
    }
    
    // The sweep ends when its full life (fade-in, steady and fade-out) has passed.
    if (beamTimeProportion >= 1.0) {
      firingBeam = false;
    }
  }
  
  public strictfp boolean fire(Combat c) {
    double muzzleCenterX = (ship.flipped
        ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16
        : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16);
    double muzzleCenterY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16;
    
    Airship targetShip = null;
    Crewman targetTroop = null;
    Pt targetPt = null;
    
    // Enemy troops within shootTroopsRange come first. The nearest hittable one is chosen,
    // skipping troops held by any tentacle of any module on this ship. Ships are targeted only
    // when no troop is chosen.
    double str = type.getShootTroopsRange(ship.currentBonuses);
    if (str > 0) {
      ArrayList<Crewman> enemyTroops = c.otherSide(c.sideOf(ship)).troops;
      double minDsq = str * str;
      troops: for (int ti = 0, tsz = enemyTroops.size(); ti < tsz; ti++) {
        Crewman t = enemyTroops.get(ti);
        double tx = t.getX() + t.getBBWidth() / 2.0, ty = t.getY() + t.getBBHeight() / 2.0;
        if (canHit(muzzleCenterX, muzzleCenterY, (int) tx, (int) ty)) {
          double dSq = (muzzleCenterX - tx) * (muzzleCenterX - tx) + (muzzleCenterY - ty) * (muzzleCenterY - ty);
          if (dSq < minDsq) {
            // Skip troops already being grabbed by one of our tentacles
            for (int mi = 0; mi < ship.modules.size(); mi++) {
              Module m = ship.modules.get(mi);
              for (int tentI = 0; tentI < m.tentacles.size(); tentI++) {
                Tentacle tent = m.tentacles.get(tentI);
                if (tent.targetCrew == t) { continue troops; }
              }
            }
            minDsq = dSq;
            targetTroop = t;
          }
        }
      }
      
      if (targetTroop != null) {
        targetPt = new Pt(targetTroop.getX() + targetTroop.getBBWidth() / 2.0, targetTroop.getY() +
            targetTroop.getBBHeight() / 2.0);
      }
    }
    
    if (targetPt == null) {
      Utils.Pair<Airship, Pt> target = target(c, muzzleCenterX, muzzleCenterY);
      if (target != null) {
        targetShip = target.a;
        targetPt = target.b;
      }
    }
    // With nothing to shoot, no cooldowns change here; tick sets the retry delay.
    if (targetPt == null) {
      noValidTarget = true;
      return false;
    }
    
    double approximateDist = StrictMath.sqrt((muzzleCenterX - targetPt.x) * (muzzleCenterX - targetPt.x) + (muzzleCenterY - targetPt.y) * (muzzleCenterY - targetPt.y));
    
    TimeOfDay tod = c.timeOfDay;
    WeatherEffect we = tod.effect;
    double jitterMult;
    // Weather can widen the spread when shooting toward one side and raise an event when it does.
    // Fog triples it for target points with y above 112.
    if (type.getInaccuracyFromWeather()) {
      jitterMult = we.shootJitterMult;
      if (targetPt.x > muzzleCenterX) {
        jitterMult *= we.shootToRightJitterMult;
        if (we.shootToRightJitterMult > 1) {
          c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("shootIntoLight " + type.name, c.sideOf(ship), muzzleCenterX, muzzleCenterY, null, ship));
        }
      } else {
        jitterMult *= we.shootToLeftJitterMult;
        if (we.shootToLeftJitterMult > 1) {
          c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("shootIntoLight " + type.name, c.sideOf(ship), muzzleCenterX, muzzleCenterY, null, ship));
        }
      }
      if (we.fog && targetPt.y > 112) {
        jitterMult *= 3;
      }
    } else {
      jitterMult = 1.0;
    }
    
    BeamSpec bs = type.beamSpec(ship.currentBonuses);
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    
    // A beam jitters its aim once and sweeps along a random direction through it. Example: fade-in
    // 200, steady 600, fade-out 200, move 100 gives a pre share of 20 and a post share of 80, so
    // it starts 10 px behind and ends 40 px ahead.
    if (bs != null) {
      Pt muz = currentMuzzle();
      double sX = muz.x;
      double sY = muz.y;
      double dist = StrictMath.sqrt((sX - targetPt.x) * (sX - targetPt.x) + (sY - targetPt.y) * (sY - targetPt.y));
      
      double tX = jitter(c, targetPt.x, dist, false, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      double tY = jitter(c, targetPt.y, dist, true, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      hasPrevJitter = true;
      
      c.msSinceInterestingCombatEvent = 0;
      
      firingBeam = true;
      beamAge = 0;
      beamShotsFired = 0;
      if (subBeamFlickers == null || subBeamFlickers.length != bs.subBeams.size()) {
        subBeamFlickers = new double[bs.subBeams.size()];
      }
      double moveAngle = c.r.nextDouble() * PI * 2;
      double preSteadyDist = bs.fadeInTime * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime) * bs.moveDistance;
      double postSteadyDist = (bs.steadyTime + bs.fadeOutTime) * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime) * bs.moveDistance;
      beamStartPositionX = (int) (tX - cos(moveAngle) * preSteadyDist / 2);
      beamStartPositionY = (int) (tY - sin(moveAngle) * preSteadyDist / 2);
      beamEndPositionX = (int) (tX + cos(moveAngle) * postSteadyDist / 2);
      beamEndPositionY = (int) (tY + sin(moveAngle) * postSteadyDist / 2);
      weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, beamStartPositionX, beamStartPositionY);
    } else {
      GuidanceSystemInfo guidance = type.guidanceSystem(ship.currentBonuses);
      
      double shotSpeed = type.getShotSpeed(ship.currentBonuses);
      // Raises a dodge event for a slow (< 0.3) unguided shot whose rough travel time exceeds
      // 3000, e.g. 900 px at 0.25 gives 3600.
      if (targetShip != null && shotSpeed < 0.3 && approximateDist / (shotSpeed + 0.001) > 3000 && targetShip.readyForCommand() && guidance == null) {
        c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("dodgableShot " + type.name, c.sideOf(targetShip), muzzleCenterX, muzzleCenterY, null, targetShip));
      }
  
      // Unguided shots lead the target by 85% of its x speed × travel time. If the led direction
      // falls outside the arc, the lead is dropped and the barrel aims straight at the target.
      double approximateTravelTime = approximateDist / shotSpeed;
      double targetXSpeed = targetShip != null ? targetShip.getxSpeed() : 0;
      double tXLead = targetXSpeed * approximateTravelTime;
  
      double tXLeadMult = guidance == null ? 0.85 : 0;
    
      if (guidance != null && guidance.hasFixedLaunchAngle) {
        weaponAngle = guidance.fixedLaunchAngle;
      } else {
        weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, targetPt.x + tXLead * tXLeadMult, targetPt.y);
        if (!type.getFireArc(ship.currentBonuses).contains(weaponAngle)) {
          tXLeadMult = 0;
          weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, targetPt.x, targetPt.y);
        }
      }
      
      // weaponAngle must be set before this call, because the muzzle tip lies along it.
      Pt muz = currentMuzzle();
      
      if (wa.fireFlash > 0 || wa.fireVibrate > 0) {
        c.blasts.add(new Blast(muz.x, muz.y, wa.fireVibrate, wa.fireFlash, wa.fireVibrateDecay));
      }
      
      double sX = muz.x;
      double sY = muz.y;
      double dist = StrictMath.sqrt((sX - targetPt.x) * (sX - targetPt.x) + (sY - targetPt.y) * (sY - targetPt.y));
      
      double tX = jitter(c, targetPt.x + tXLead * tXLeadMult, dist, false, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      double tY = jitter(c, targetPt.y, dist, true, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      hasPrevJitter = true;
      
      c.msSinceInterestingCombatEvent = 0;
      
      // Each pellet gets extra scatter. Its speed factor is 1 ± ssv/2, with a floor of 0.1, e.g.
      // 0.8..1.2 for ssv 0.4.
      int numShots = type.getNumShots(ship.currentBonuses);
      double ssv = type.getShotSpeedVariation(ship.currentBonuses);
      if (numShots > 1) {
        for (int shotN = 0; shotN < numShots; shotN++) {
          double tX2 = multiShotJitter(c, tX, dist);
          double tY2 = multiShotJitter(c, tY, dist);
          Shot shot = targetShip != null ? new Shot(targetShip, tX2, tY2, ship, sX, sY, self, StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv)) :
              new Shot(targetTroop, tX2, tY2, ship, sX, sY, self, StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv));
          c.shots.add(shot);
          // Trails are added only for fast, unguided shots with a sprite, with the width taken
          // from the sprite's height.
          if (shotSpeed >= 0.5 && wa.shot != null && guidance == null) {
            c.trails.add(new Trail(shot, wa.shot[0].srcHeight * 0.5 + 1));
          }
        }
      } else {
        Shot shot = targetShip != null ? new Shot(targetShip, tX, tY, ship, sX, sY, self, StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv)) :
            new Shot(targetTroop, tX, tY, ship, sX, sY, self, StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv));
        c.shots.add(shot);
        if (shotSpeed >= 0.5 && wa.shot != null && guidance == null) {
          c.trails.add(new Trail(shot, wa.shot[0].srcHeight * 0.5 + 1));
        }
      }
      
      c.changeStat(ship, "shotsFired", numShots);
      ship.changeStat("shotsFired", numShots);
      c.changeModuleStat(ship, type, "shotsFired", numShots);
    }
    
    recoil = wa.recoil;
    if (wa.barrelAnimation != null) {
      WeaponAppearance.BarrelAnimation ba = wa.barrelAnimation;
      if (!ba.loopConstantly) {
        if (ba.loop) {
          if (ba.finishLoopCycle) {
            // Rounds the cooldown up to the end of the loop cycle reached after one more shot's
            // worth. Example: offset 250, msPerShot 100, length 200 gives ceil(350/200) × 200 -
            // 250 = 150 ms.
            barrelAnimationCooldown = ((int) (ceil((barrelAnimationOffset + ba.msPerShot) * 1.0 / ba.totalLength)) * ba.totalLength) - barrelAnimationOffset;
          } else {
            barrelAnimationCooldown += ba.msPerShot;
          }
        } else {
          barrelAnimationOffset = 0;
          barrelAnimationCooldown = ba.totalLength;
        }
      }
    }
  
    // On mobile ships firing pushes the ship opposite to the barrel direction.
    if (ship.type.mobile) {
      double forceAmt = type.getRecoilForce(ship.currentBonuses);
      ship.setxForce(ship.getxForce() - cos(weaponAngle) * forceAmt);
      ship.setyForce(ship.getyForce() - sin(weaponAngle) * forceAmt);
    }
      
    msSinceFired = 0;
    return true;
  }
  
  public strictfp void giveResource(Resource r, Combat c, boolean onViewingSide) {
    int soundX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int soundY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    switch (r) {
      // Every delivery restarts the clip reload. A clip's worth is added each time ammoPerClip
      // deliveries have arrived, e.g. the 2nd of 2 deliveries adds 6 shots for a clip of 6.
      case AMMO:
        ammoForClip++;
        if (ammoForClip >= type.getAmmoPerClip(ship.currentBonuses)) {
          ammoForClip -= type.getAmmoPerClip(ship.currentBonuses);
          ammoLeft += type.getClip(ship.currentBonuses);
        }
        clipReloadCooldown = type.getClipReloadTime(ship.currentBonuses);
        break;
      case COAL:
        // One coal delivery adds one full reload period of running time.
        msUntilCoal += type.getCoalReload(ship.currentBonuses);
        break;
      case WATER:
        c.play(MiscCombatSound.QUENCH, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
        int oldFire = fire;
        // The fire drops by the quench amount but not below zero; the statistic counts only when
        // this delivery put the fire out.
        fire = StrictMath.max(0, fire - EmpireStat.FIRE_QUENCH_AMOUNT.get(ship.currentBonuses));
        if (oldFire > 0 && fire == 0) {
          ship.incStat("firesExtinguished");
          c.incStat(ship, "firesExtinguished");
        }
        break;
      case REPAIR:
        c.play(MiscCombatSound.REPAIR, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
        int oldHP = hp;
        // Repair is capped at getMaxRepairToHP, and the statistics record the actual gain;
        // reaching the cap clears damageReported.
        hp = StrictMath.min(getMaxRepairToHP(), hp + EmpireStat.REPAIR_AMOUNT.get(ship.currentBonuses));
        ship.changeStat("damageRepaired", hp - oldHP);
        c.changeStat(ship, "damageRepaired", hp - oldHP);
        if (hp == getMaxRepairToHP()) {
          damageReported = false;
        }
        break;
    }
  }
  
  public strictfp int getShellPenAbsorb() {
    // The strongest shell counts: closed absorb × (1 - openness), truncated, e.g. absorb 40 at
    // openness 0.25 gives 30.
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (wa == null) { return 0; }
    int absorb = 0;
    for (int i = 0; i < wa.shells.size(); i++) {
      WeaponAppearance.Shell shell = wa.shells.get(i);
      double o = shell.getOpenness(this);
      absorb = StrictMath.max(absorb, (int)((1 - o) * shell.shellClosedPenAbsorb));
    }
    return absorb;
  }
  
  public strictfp int getShellBlastAbsorb() {
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (wa == null) { return 0; }
    int absorb = 0;
    for (int i = 0; i < wa.shells.size(); i++) {
      WeaponAppearance.Shell shell = wa.shells.get(i);
      double o = shell.getOpenness(this);
      absorb = StrictMath.max(absorb, (int)((1 - o) * shell.shellClosedBlastAbsorb));
    }
    return absorb;
  }
  
  public strictfp int cheapHash() {
    // Quick fingerprint of position, type, hp, fire and the firing and coal counters, built with
    // the usual 31 multiplier. Ammo, resources and beam state are left out.
    int h = 7;
    h = 31 * h + x;
    h = 31 * h + y;
    h = 31 * h + type.name.hashCode();
    h = 31 * h + hp;
    h = 31 * h + fire;
    h = 31 * h + shootAccumulator;
    h = 31 * h + reTargetAccumulator;
    h = 31 * h + retryFindingTargetCooldown;
    h = 31 * h + msUntilCoal;
    return h;
  }
  
  public Module(Airship ship, ModuleType type, int x, int y) {
    this.ship = ship;
    this.type = type;
    this.x = x;
    this.y = y;
    // Picks a random starting point in the sound cycle so that modules of one type do not all
    // sound on the same shot.
    fireSoundCounter = ANIM_R.nextInt(type.getSoundEvery(ship.currentBonuses));
    // repairFully fills hp and stocks and setupJobs builds the job list once; the jobs are not
    // rebuilt later when bonuses change.
    repairFully();
    setupJobs();
    
    // Loop keys include the shared counter so that each module controls its own fire and running
    // loops.
    fireLoopKey = type.name + " f" + LOOP_SOUND_COUNTER;
    runningLoopKey = type.name + " r" + LOOP_SOUND_COUNTER;
    LOOP_SOUND_COUNTER++;
    
    for (Wheel.Spec ws : type.getWheelSpecs()) { wheels.add(new Wheel(ws, this)); }
    for (Leg.Spec ls : type.getLegSpecs()) { legs.add(new Leg(ls, this)); }
    for (TentacleSpec ts : type.getTentacleSpecs()) { tentacles.add(new Tentacle(ts)); }
    altLegIndex = legs.size() / 2;
  }
  
  public strictfp JSONObject toJSON(Combat c) {
    JSONObject o = new JSONObject()
      .put("type", type.name)
      .put("x", x)
      .put("y", y)
      .put("ammoForClip", ammoForClip)
      .put("ammoLeft", ammoLeft)
      .put("shootAccumulator", shootAccumulator)
      .put("reTargetAccumulator", reTargetAccumulator)
      .put("msUntilCoal", msUntilCoal)
      .put("fire", fire)
      .put("explodeFuze", explodeFuze)
      .put("burntOut", burntOut)
      .put("hp", hp)
      .put("lowestHP", lowestHP)
      .put("clipReloadCooldown", clipReloadCooldown)
      .put("retryFindingTargetCooldown", retryFindingTargetCooldown)
      .put("fired", fired)
      .put("destructionTime", destructionTime)
      .put("msSinceFired", msSinceFired)
      ;
    // Stocks are stored under their enum names at the top level next to the other fields.
    for (Map.Entry<Resource, Integer> r : resources.entrySet()) {
      o.put(r.getKey().name(), r.getValue());
    }
    if (externalPaint != null) { o.put("externalPaint", externalPaint.name); }
    
    // The target is saved as side, ship and tile indices, because object references cannot be
    // written out. It is saved only when a combat is given and the tile still belongs to the ship.
    if (c != null && prevTarget != null && prevTargetShip != null && prevTargetShip.tiles.contains(prevTarget)) {
      sides: for (Combat.Side s : c.sides) {
        for (Airship as : s.ships) {
          if (as == prevTargetShip) {
            o.put("prevTargetShipSide", c.sides.indexOf(s));
            o.put("prevTargetShipIndex", s.ships.indexOf(as));
            o.put("prevTargetTileIndex", as.tiles.indexOf(prevTarget));
            break sides;
          }
        }
      }
    }
    
    if (hasPrevJitter) {
      o.put("hasPrevJitter", true);
      o.put("prevXJitter", prevXJitter);
      o.put("prevYJitter", prevYJitter);
    }
    
    if (firingBeam) {
      o.put("firingBeam", true);
      o.put("beamAge", beamAge);
      o.put("beamStartPositionX", beamStartPositionX);
      o.put("beamStartPositionY", beamStartPositionY);
      o.put("beamEndPositionX", beamEndPositionX);
      o.put("beamEndPositionY", beamEndPositionY);
      o.put("beamShotsFired", beamShotsFired);
    }
    
    return o;
  }
  
  public Module(JSONObject o, Airship ship) {
    this.ship = ship;
    String typeName = o.getString("type");
    // Check for substitution...
    for (Substitution sub : Loadable.all(Substitution.class)) {
      if (typeName.equals(sub.fromModule) && sub.forTypes.contains(ship.type)) {
        typeName = sub.toModule;
      }
    }
    type = ModuleType.ofName(typeName);
    x = o.getInt("x");
    y = o.getInt("y");
    ammoLeft = o.getInt("ammoLeft");
    shootAccumulator = o.optInt("shootAccumulator", 0);
    reTargetAccumulator = o.optInt("reTargetAccumulator", 0);
    msUntilCoal = o.getInt("msUntilCoal");
    fire = o.getInt("fire");
    explodeFuze = o.optInt("explodeFuze", explodeFuze);
    burntOut = o.optBoolean("burntOut", false);
    hp = o.getInt("hp");
    lowestHP = o.optInt("lowestHP", hp);
    clipReloadCooldown = o.optInt("clipReloadCooldown", 0);
    retryFindingTargetCooldown = o.optInt("retryFindingTargetCooldown", 0);
    fired = o.optBoolean("fired", false);
    // Uses an empty bonus set rather than ship.currentBonuses; maxHP stays 0 until calcMaxHP runs.
    fireSoundCounter = ANIM_R.nextInt(type.getSoundEvery(BonusSet.empty()));
    destructionTime = o.optInt("destructionTime", 0);
    ammoForClip = o.optInt("ammoForClip", 0);
    msSinceFired = o.optInt("msSinceFired", 100000);
    if (o.has("externalPaint")) {
      externalPaint = PaintType.valueOf(o.getString("externalPaint"));
    }
    // Only resources present in the save are restored, so any others read as zero.
    for (Resource r : Resource.values()) {
      if (o.has(r.name())) {
        resources.put(r, o.getInt(r.name()));
      }
    }
    setupJobs();
    
    for (Wheel.Spec ws : type.getWheelSpecs()) { wheels.add(new Wheel(ws, this)); }
    for (Leg.Spec ls : type.getLegSpecs()) { legs.add(new Leg(ls, this)); }
    for (TentacleSpec ts : type.getTentacleSpecs()) { tentacles.add(new Tentacle(ts)); }
    
    // Barrel aim is not saved, so it is reset to its resting angle; altLegIndex keeps its default
    // here.
    resetWeaponBarrels();
    
    fireLoopKey = type.name + " f" + LOOP_SOUND_COUNTER;
    runningLoopKey = type.name + " r" + LOOP_SOUND_COUNTER;
    LOOP_SOUND_COUNTER++;
    
    if (o.optBoolean("firingBeam", false)) {
      firingBeam = true;
      beamAge = o.getInt("beamAge");
      beamStartPositionX = o.getInt("beamStartPositionX");
      beamStartPositionY = o.getInt("beamStartPositionY");
      beamEndPositionX = o.getInt("beamEndPositionX");
      beamEndPositionY = o.getInt("beamEndPositionY");
      beamShotsFired = o.getInt("beamShotsFired");
    }
  }
  
  public strictfp void finishWithCombat(JSONObject o, Combat c) {
    // Must run after every side and ship has been loaded, using the same list order as when toJSON
    // wrote the indices.
    if (o.has("prevTargetShipSide")) {
      prevTargetShip = c.sides.get(o.getInt("prevTargetShipSide")).ships.get(o.getInt("prevTargetShipIndex"));
      prevTarget = prevTargetShip.tiles.get(o.getInt("prevTargetTileIndex"));
    }
    
    if (o.optBoolean("hasPrevJitter", false)) {
      hasPrevJitter = true;
      prevXJitter = o.getDouble("prevXJitter");
      prevYJitter = o.getDouble("prevYJitter");
    }
  }
  
  private strictfp void setupJobs() {
    // Repair and water jobs for up to three occupiable tiles, e.g. 3 of each for 5 tiles; the
    // divisors 1..3 lower the priority of each extra helper.
    for (int i = 0; i < min(3, type.getOccupableTileCount()); i++) {
      jobs.add(new RepairJob(i + 1));
      jobs.add(new WaterJob(i + 1));
    }
    // Staff slots are numbered from 0, and slot 0 of a command module is the captain.
    for (int i = 0; i < type.getCrew(ship.currentBonuses); i++) {
      jobs.add(new StaffJob(i));
    }
    for (int i = 0; i < type.getOptionalCrew(ship.currentBonuses); i++) {
      jobs.add(new ReadyJob(i + 1));
    }
    // Ammo fetch slots exist only for clip weapons that can be resupplied, one per delivery needed
    // for a clip.
    if (type.getClip(ship.currentBonuses) > 0 && type.canResupplyInCombat(ship.currentBonuses)) {
      for (int i = 0; i < type.getAmmoPerClip(ship.currentBonuses); i++) {
        jobs.add(new AmmoJob(i + 1));
      }
    }
    if (type.getCoalReload(ship.currentBonuses) > 0 && type.canResupplyInCombat(ship.currentBonuses)) {
      jobs.add(new CoalJob());
    }
    for (int i = 0; i < type.getSickbay(ship.currentBonuses); i++) {
      jobs.add(new InjuryJob(i));
    }
    for (int i = 0; i < type.getRecommendedGuards(ship.currentBonuses); i++) {
      jobs.add(new GuardJob(i + 1));
    }
    for (int i = 0; i < type.getFixedGuards(ship.currentBonuses); i++) {
      jobs.add(new FixedGuardJob());
    }
  }
  
  strictfp boolean hasInvisibleArmour() {
    // Expects every cell of the module to have a tile; true when any cell's armour has no damaged
    // appearance under the current bonuses.
    for (int yy = y; yy < y + type.getH(); yy++) {
      for (int xx = x; xx < x + type.getW(); xx++) {
        if (ship.tileAt(xx, yy).armour.type.damagedApps.get(ship.currentBonuses).isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }
  
  private strictfp class RepairJob implements Job {
    int div;
    public Module module() { return self; }
    public Resource resource() { return Resource.REPAIR; }
    public RepairJob(int div) { this.div = div; }
    public double priority() {
      // The damage term is integer arithmetic, so it is 0, 1 or 2 before the 0.05 is added.
      // Example: maxHP 100, hp 40 gives 1.05, and 0.525 for the second helper.
      return ((2 * (getMaxHP() - hp) / getMaxHP()) + 0.05) / div * (ship.focusOnRepair ? 4 : 1);
    }
    /**
     * Repairs stop 20 hp short of the repair cap, and they wait while the module burns.
     */
    public boolean active() { return hp > 0 && hp < getMaxRepairToHP() - 20 && fire == 0; }
    public boolean isCaptain() { return false; }
    public String toString() { return "Repair " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.doesWork; }
    /**
     * True only when the module holds no water, coal or lift.
     */
    public boolean requiredUnoccupied() {
      return type.getWater(ship.currentBonuses) == 0
          && type.getCoal(ship.currentBonuses) == 0
          && type.getLift(ship.currentBonuses) == 0;
    }
  }

  public strictfp class AmmoJob implements Job {
    private final int n;
    public AmmoJob(int n) { this.n = n; }
    public Module module() { return self; }
    public Resource resource() { return Resource.AMMO; }
    public double priority() {
      // With an empty clip the fetch ranks as staffing × 1.5. Otherwise 0.5 (fully staffed) or
      // 0.2, divided by shots left + 1, so e.g. 3 shots left gives 0.125 for slot 1.
      if (ammoLeft <= 0) {
        return staffJobPriority(ship, self, type, n) * 1.5 / n;
      }
      return (fullyStaffed() ? 0.5 : 0.2) /
          (max(0, ammoLeft) + 1) *
          (ship.focusOnShooting ? 4 : 1) / n;
    }
    /**
     * Slot n stays active while n >= deliveries so far, e.g. with 1 delivery slots 1..3 stay on
     * and with 2 only slots 2..3. A fire of 3 blocks fetching at 9 hp or less.
     */
    public boolean active() { return type.getClip(ship.currentBonuses) > 0 && ammoLeft < type.getClip(ship.currentBonuses) && hp > 0 && hp > fire * 3 && n >= ammoForClip; }
    public String toString() { return "Fetch ammo for " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return true; }
  }
  
  private strictfp class WaterJob implements Job {
    int div;
    public Module module() { return self; }
    public WaterJob(int div) { this.div = div; }
    public Resource resource() { return Resource.WATER; }
    public double priority() {
      // Missing hp share × 3 plus the fire level, per helper slot; e.g. half hp with fire 3 gives
      // 4.5 for slot 1.
      return (
          ((getMaxHP() - hp) * 3.0 / getMaxHP()) +
          fire) / div * (ship.focusOnFirefighting ? 4 : 1);
    }
    public boolean active() { return fire > 0; }
    public boolean isCaptain() { return false; }
    public String toString() { return "Put out fire at " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return false; }
  }
  
  
  public static strictfp double staffJobPriority(Airship ship, Module self, ModuleType type, int n) {
    // Lift that can be resupplied ranks 20, or almost nothing when grounded. One-use lift ranks 21
    // when it can run and 0 while held back or out of coal. Lift is detected with construction
    // bonuses.
    if (type.getLift(ship.constructionBonuses) > 0) {
      if (type.canResupplyInCombat(ship.currentBonuses)) {
        return ship.grounded() ? 0.001 : 20.0;
      } else {
        return ((!ship.releaseOneUseLift && !ship.isPermanentlyNotUnderCommand()) || (self.msUntilCoal <= 0 && type.getCoalReload(ship.currentBonuses) != 0)) ? 0 : 21;
      }
    } else if (!ship.type.onGround && type.getPropulsion(ship.currentBonuses) > 0 && ship.grounded()) {
      return 0.001;
    } else if (type.canResupplyInCombat(ship.currentBonuses)) {
      // Resuppliable modules use the normal priorities below
    } else if (!((ship.releaseOneUseWeapons || ship.isPermanentlyNotUnderCommand()) && self.ammoLeft > 0) && type.isWeapon()) {
      return 0.0;
    } else if (!((ship.releaseOneUsePropulsion || ship.isPermanentlyNotUnderCommand()) && self.msUntilCoal > 0) && type.getPropulsion(ship.currentBonuses) > 0) {
      return 0.0;
    }
    if (type.getPropulsion(ship.currentBonuses) > 0 && ship.focusOnMoving) {
      return 8.9 - n * 0.01;
    }
    if (type.isWeapon() && ship.focusOnShooting && (self.ammoLeft > 0 || self.type.getClip(ship.currentBonuses) == 0) && !self.noValidTarget) {
      return 2.8 - n * 0.01;
    }
    // The captain slot (slot 0 of a command module) gets 40; the plain default is 0.7.
    if (type.getCommand(ship.currentBonuses) > 0 && n == 0) {
      return 40;
    }
    return 0.7 - n * 0.01;
  }
  
  public strictfp class StaffJob implements Job {
    int n;
    public StaffJob(int n) { this.n = n; }
    public Module module() { return self; }
    public Resource resource() { return null; }
    public double priority() { return staffJobPriority(ship, self, type, n); }
    
    public boolean active() { 
      // Crew leave a module once the fire's threat passes its health: hp must exceed three times
      // the fire level.
      return type.getCrew(ship.currentBonuses) > 0 && hp > 0 && hp > fire * 3;
    }
    /**
     * Uses an empty bonus set, so the captain slot depends only on the base type.
     */
    public boolean isCaptain() { return self.type.getCommand(BonusSet.empty()) > 0 && n == 0; }
    public String toString() { return "Man " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.doesWork; }
    public boolean requiredUnoccupied() { return type.getLift(BonusSet.empty()) == 0; }
  }
  
  public strictfp class ReadyJob implements Job {
    int div;
    public ReadyJob(int div) { this.div = div; }
    public Module module() { return self; }
    public Resource resource() { return null; }
    public double priority() {
      // A tiny priority (1e-6 per slot) so crew wait here only when no other job ranks higher.
      return 1E-6 / div;
    }
    
    public boolean active() { return hp > 0 && fire == 0; }
    public boolean isCaptain() { return false; }
    public String toString() { return "Be ready at " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() {
      return type.getCoal(ship.currentBonuses) == 0
          && type.getWater(ship.currentBonuses) == 0;
    }
  }
  
  public strictfp class FixedGuardJob implements Job {
    public Module module() { return self; }
    public Resource resource() { return null; }
    /**
     * Fixed at 1,000,000, far above the 40 that a captain's staff slot gets.
     */
    public double priority() { return 1_000_000.0; }
  
    public boolean active() { return hp > 0 && fire == 0; }
    public boolean isCaptain() { return false; }
    public String toString() { return "Guard " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.doesGuard; }
    public boolean requiredUnoccupied() { return true; }
  }
  
  public strictfp class GuardJob implements Job {
    int mul;
    public GuardJob(int mul) { this.mul = mul; }
    public Module module() { return self; }
    public Resource resource() { return null; }
    /**
     * Priority grows with the slot number: 0.7, 1.4, 2.1 for the first three guards.
     */
    public double priority() { return 0.7 * mul; }
    
    public boolean active() { return hp > 0 && fire == 0; }
    public boolean isCaptain() { return false; }
    public String toString() { return "Guard " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.doesGuard; }
    public boolean requiredUnoccupied() { return true; }
  }
  
  public strictfp class CoalJob implements Job {
    public Module module() { return self; }
    public Resource resource() { return Resource.COAL; }
    public double priority() {
      // Out of coal it ranks three times staff slot 1. Otherwise 0.1 + K / (msUntilCoal + 250). K
      // is 10000 for fully staffed lift and 1000 for other fully staffed modules. Without full
      // staff it is 600 when focusing on moving, else 12. Example: fully staffed, 750 ms left
      // gives 1.1.
      if (msUntilCoal <= 0) {
        return staffJobPriority(ship, self, type, 1) * 3.0;
      } else {
        return 0.1 + (
            fullyStaffed()
                ? (type.getLift(ship.constructionBonuses) > 0 ? 10000.0 : 1000)
                : ship.focusOnMoving ? 600 : 12.0) / (msUntilCoal + 250);
      }
    }
    public boolean active() {
      int cr = type.getCoalReload(ship.currentBonuses);
      // Coal is fetched while less than one full reload period remains.
      return cr > 0 && msUntilCoal < cr && hp > 0;
    }
    public boolean isCaptain() { return false; }
    public String toString() { return "Fetch coal for " + type.getName(); }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return type.getLift(BonusSet.empty()) == 0; }
  }
  
  private strictfp class InjuryJob implements Job {
    private int index;
    
    public Module module() { return self; }
    public Resource resource() { return Resource.INJURED; }
    public double priority() { return 1.2; }
    
    public InjuryJob(int index) {
      this.index = index;
    }
    public boolean active() {
      // Needs the module alive and fully staffed. Patients are crew in the module below full hp,
      // counting the dead only when the type has necromancy. Example: sickbay 3 with 1 patient
      // keeps slots 0 and 1 active and slot 2 idle.
      if (hp <= 0) { return false; }
      if (!fullyStaffed()) { return false; }
      int patients = 0;
      for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
        Crewman c = ship.crew.get(ci);
        if (c.currentTile.module == self && c.hp < c.type.maxHP && (type.necromancy(ship.currentBonuses) || c.alive())) {
          patients++;
        }
      }
      return patients + index < type.getSickbay(ship.currentBonuses);
    }
    public String toString() { return "Fetch injured for " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return false; }
  }
  
}
