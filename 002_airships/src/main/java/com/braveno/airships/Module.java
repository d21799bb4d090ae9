/*
 * Models one placed component of an Airship's tile grid: its type, grid position, hit points,
 * fire, ammunition, coal, resource stocks, and the animation state for wheels, legs, tentacles,
 * shells, barrels and beams. Combat calls tick each step. tick handles ground contact, animation,
 * fire spread and damage, explosion fuzes and, while the module is running, the reload-and-fire
 * cycle that goes through fire, target and jitter. Crew reach the module through the Job inner
 * classes built by setupJobs, whose priority and active results read the same shared fields, and
 * through giveResource and takeResource. Saving uses toJSON; loading uses the JSONObject
 * constructor, then finish once every side's ships exist so that target references can be
 * resolved.
 */
package com.braveno.airships;

import static com.braveno.airships.AGame.ANIM_R;
import static com.braveno.airships.AGame.rnd;
import static com.braveno.airships.BonusSet.empty;
import static com.braveno.airships.Loadable.all;
import static com.braveno.airships.ModuleType.interesting;
import static com.braveno.airships.Resource.AMMO;
import static com.braveno.airships.Resource.COAL;
import static com.braveno.airships.Resource.REPAIR;
import static com.braveno.airships.Resource.WATER;
import static com.braveno.airships.SimplePref.REDUCED_FLASHING;
import static java.lang.StrictMath.PI;

import com.braveno.airships.Combat.Side;
import com.braveno.airships.ModuleType.FragmentImg;
import com.braveno.airships.ModuleType.ModuleParticleEmitter;
import com.braveno.airships.ShipLayers.CurvedSegment;
import com.braveno.airships.ShipLayers.StraightSegment;
import com.braveno.airships.WeaponAppearance.BarrelAnimation;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Utils.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public strictfp class Module {
  /**
   * These two constants set the max-HP multiplier in calcMaxHP to ADJ_BASE - ADJACENCY_BONUS + 2 *
   * ADJACENCY_BONUS * support, where support is between 0 and 1. That gives 0.3 with no adjacent
   * support and 1.1 with full support.
   */
  public static final double ADJACENCY_BONUS = 0.4;
  public static final double ADJ_BASE = 0.7;
  public static final int INITIAL_FIRE = 6;
  /**
   * Fire intensity a neighbouring module is set to when fire spreads to it in tick.
   */
  public static final int INITIAL_SPREAD_FIRE = 3;
  /**
   * The fire ratios are per-millisecond probabilities multiplied by the current fire intensity.
   * For example, with fire 6 and a 16 ms tick, the chance of losing one hp is 0.0002 * 6 * 16,
   * about 0.019.
   */
  public static final double FIRE_INCREASE_RATIO = 0.00005;
  public static final double FIRE_DAMAGE_RATIO = 0.00020;
  public static final double FIRE_WALL_DMG_RATIO = 0.00010;
  public static final double FIRE_WALL_DMG_RATIO_REDUCE_PER_BLAST_ARMOUR = 0.00001;
  public static final double FIRE_SPREAD_RATIO = 0.000003;
  public static final double FIRE_SPREAD_RATIO_DOORS = 0.00003;
  /**
   * Scales the per-tick roll in tick that decides whether a damaged explosive module lights its
   * fuze.
   */
  public static final double EXPLODE_P = 0.2;
  public static final int BREAK_APART_HP = -16;
  public ModuleType type;
  public Airship ship;
  public int x;
  public int y;
  public PaintType externalPaint;
  /**
   * animOffset is added to time when picking an animation frame, so modules of the same type sit
   * at different frames. variant is a random value from 0 to 99.
   */
  public transient int animOffset = ANIM_R.nextInt(10000);
  public transient int variant = ANIM_R.nextInt(100);
  public transient ArrayList<Wheel> wheels = new ArrayList<>();
  public transient ArrayList<Leg> legs = new ArrayList<>();
  /**
   * legIndex is the leg currently allowed to take a step and advances round-robin each time that
   * leg steps. altLegIndex is a second stepping leg, used only when there are more than four legs;
   * the constructor starts it halfway round the list.
   */
  public transient int legIndex = 0;
  public transient int altLegIndex;
  public transient ArrayList<Tentacle> tentacles = new ArrayList<>();
  public transient Tether tether = null;
  /**
   * Light intensity from 0 to 1, moved by GLOW_PER_MS per millisecond, so going fully on or fully
   * off takes 400 ms.
   */
  public transient double glowAmt;
  public static final double GLOW_PER_MS = 0.0025;
  public transient int numCrewTmp = 0;
  public transient int numGuardsTmp = 0;
  /**
   * Cleared at the start of each tick and set again by compressed springs or planted legs.
   * running() reads it for propulsion modules that have springs or legs.
   */
  public transient boolean touchingGround;
  /**
   * Ship x at the previous tick, so wheels can turn by the distance travelled since then.
   */
  public transient double prevShipXForWheels;
  /**
   * ammoForClip counts deliveries toward the next clip, ammoLeft is the number of shots left in
   * the clip, and clipReloadCooldown holds off firing after each delivery.
   */
  public int ammoForClip;
  public int ammoLeft;
  public int clipReloadCooldown;
  /**
   * shootAccumulator gathers staffed milliseconds toward the next shot. reTargetAccumulator
   * measures how long the module has kept loading and is used to drop a stale target-ship
   * fixation. retryFindingTargetCooldown delays the next attempt after a failed target search.
   */
  public int shootAccumulator;
  public int reTargetAccumulator;
  public int retryFindingTargetCooldown;
  /**
   * Remaining burn time from delivered coal. For types with a coal reload, canRun requires it to
   * be positive.
   */
  public int msUntilCoal;
  /**
   * fire is the intensity, with 0 meaning no fire. explodeFuze counts down in milliseconds once
   * lit. burntOut is set once hp has fallen to zero or below.
   */
  public int fire = 0;
  public int explodeFuze = 0;
  public boolean burntOut = false;
  /**
   * Not saved; calcMaxHP recomputes it from the type, its neighbours and ship bonuses.
   */
  public transient int maxHP;
  public int hp;
  /**
   * Lowest hp since the last full repair. It caps how far repairs can restore hp, and because tick
   * compares it with hp, the destruction debris is emitted on exactly one tick.
   */
  public int lowestHP;
  public int destructionTime = 0;
  /**
   * Milliseconds spent running, plus destruction time for some destroyed types. Animation frames
   * are chosen from it.
   */
  public transient int time;
  /**
   * True only during the tick in which this module fired, because tick clears it before the firing
   * step.
   */
  public boolean fired = false;
  public transient boolean damageReported = false;
  public transient boolean armourDamageReported = false;
  public transient boolean hidden = false;
  public transient boolean noValidTarget;
  public transient int fireSoundCounter = 0;
  /**
   * Cached lift, where -1 means not yet computed. repairFully resets it so getLift recomputes it.
   */
  public transient int lift = -1;
  public boolean firingBeam;
  public int beamAge;
  /**
   * One smoothed flicker offset per sub-beam. It is resized whenever the beam spec's sub-beam
   * count changes.
   */
  public transient double[] subBeamFlickers;
  public int beamStartPositionX, beamStartPositionY, beamEndPositionX, beamEndPositionY;
  public int beamShotsFired;
  /**
   * Starts large so that a new or repaired weapon counts as long idle.
   */
  public int msSinceFired = 100000;
  /**
   * Incremented by every constructor call, so each module gets distinct sound loop keys.
   */
  public static long LOOP_SOUND_COUNTER = 1;
  public transient int runningConsecutiveMs = 0;
  public transient String runningLoopKey;
  public transient String fireLoopKey;
  public transient int msRunning = 0;
  
  /**
   * Computed lazily from construction bonuses and then cached until repairFully clears it.
   */
  public int getLift() {
    if (lift == -1) {
      lift = type.getLift(ship.constructionBonuses);
    }
    return lift;
  }
  /**
   * weaponAngle is the barrel direction in radians. recoil decays in tick after fire sets it. The
   * two barrel fields drive the WeaponAppearance barrel animation.
   */
  public double weaponAngle = 0;
  public transient double recoil = 0;
  public transient int barrelAnimationOffset = 0;
  public transient int barrelAnimationCooldown = 0;
  
  /**
   * Per-module stocks of water, repair, ammo, coal and others. getResource hides them while the
   * module is destroyed.
   */
  private EnumMap<Resource, Integer> resources = new EnumMap<>(Resource.class);
  
  public ArrayList<Job> jobs() { return jobs; }
  
  private ArrayList<Job> jobs = new ArrayList<>();

  /**
   * Gives the inner Job classes and staffJobPriority a reference to the outer module.
   */
  private final Module self = this;
  
  /**
   * Target fixation. The module keeps shooting prevTarget on prevTargetShip until target decides
   * to drop it. prev*Jitter keep the last aim error on each axis so jitter can blend with it.
   */
  public Airship prevTargetShip;
  public Tile prevTarget;
  public double prevXJitter;
  public double prevYJitter;
  public boolean hasPrevJitter;
  public int msAccum = 0;
  /**
   * Per shell, whether it was open at the last tick, so tick can detect the moment of opening or
   * closing.
   */
  public transient boolean[] shellOpen;
  
  /**
   * Uses the ship's current per-tile HP bonus and structural stress multiplier.
   */
  public void calcMaxHP() {
    calcMaxHP(ship.getBonusHPPerTile(), ship.getStructuralStressHPMultiplier());
  }
  
  /**
   * Scales type HP by support from neighbouring modules. The adjacency strengths of every module
   * touching the perimeter are summed and capped at W+H. Because the perimeter is 2W+2H tiles,
   * strength-1 neighbours along half of it already give full support. Example: a 2x1 module with
   * base 100 and neighbours worth 1.5 gets 100 * (0.3 + 0.8 * 1.5 / 3) = 70, before the per-tile
   * bonus and the stress multiplier are applied.
   */
  public void calcMaxHP(int bonusHPPerTile, double structuralStressHPMultiplier) {
    maxHP = type.getHp(ship.currentBonuses);
    double adjacents = 0;
    int maxAdjacents = type.getW() + type.getH();
    for (int i = 0; i < type.getW(); i++) {
      Tile t;
      t = ship.tileAt(x + i, y - 1);
      if (t != null) {
        adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses);
      }
      t = ship.tileAt(x + i, y + type.getH());
      if (t != null) {
        adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses);
      }
    }
    for (int i = 0; i < type.getH(); i++) {
      Tile t;
      t = ship.tileAt(x - 1, y + i);
      if (t != null) {
        adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses);
      }
      t = ship.tileAt(x + type.getW(), y + i);
      if (t != null) {
        adjacents += t.module.type.getAdjacencyBonusStrength(ship.currentBonuses);
      }
    }
    // A building module whose bottom row sits on the building's last row gains support equal to
    // its width, as if its whole underside were a neighbour.
    if (ship.type == ShipType.BUILDING && (y + type.getH() == ship.getHeight())) {
      // Modules immediately on the ground of buildings are given a full adjacency bonus
      adjacents += type.getW();
    }
    // Caps support at W+H, so the multiplier never exceeds 1.1.
    adjacents = StrictMath.min(adjacents, maxAdjacents);
    maxHP = (int) StrictMath.ceil(maxHP * (ADJ_BASE - ADJACENCY_BONUS + 2 * ADJACENCY_BONUS * adjacents / maxAdjacents));
    // The flat HP bonus scales with the module's tile area.
    maxHP += bonusHPPerTile * type.getW() * type.getH();
    // The compound assignment truncates the product back to an int.
    maxHP *= structuralStressHPMultiplier;
  }
  
  public int getMaxHP() {
    return maxHP;
  }
  
  /**
   * Repairs may restore only half of the gap between maxHP and lowestHP. With maxHP 100 and
   * lowestHP 40 the cap is 100 - 30 = 70. With lowestHP -10 it is 100 - 55 = 45, using integer
   * division.
   */
  public int getMaxRepairToHP() {
    return maxHP - ((maxHP - lowestHP) / 2);
  }
  
  public ArrayList<ModuleParticleEmitter> getEmitters() {
    return type.getEmitters(ship.currentBonuses);
  }
  
  /**
   * Counts as damaged below half of maxHP and as destroyed at 0 hp or less.
   */
  public ArrayList<ModuleParticleEmitter> getDamagedOrDestroyedEmitters() {
    return type.getDamagedOrDestroyedEmitters(ship.currentBonuses, hp < maxHP / 2, hp <= 0);
  }
  
  /**
   * External appearances switch to their damaged form below 75% of maxHP.
   */
  public ArrayList<ExternalApp> getExternalApps() {
    return type.getExternalApps(ship.currentBonuses, hp < maxHP * 0.75, hp <= 0);
  }
  
  /**
   * Returns the first crewman whose job is one of this module's StaffJobs, whether or not that
   * crewman is standing on the module. Returns null when there is none.
   */
  public Crewman findOperator() {
    for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
      Crewman cm = ship.crew.get(ci);
      if (!(cm.job instanceof StaffJob)) { continue; }
      if (jobs.contains(cm.job)) {
        return cm;
      }
    }
    return null;
  }
  
  /**
   * Points the barrel at the middle of the fire arc, mirrored horizontally on a flipped ship.
   * Types without a fire arc keep their current angle.
   */
  public void resetWeaponBarrels() {
    recoil = 0;
    if (type.getFireArc(ship.currentBonuses) != null) {
      if (ship.flipped) {
        weaponAngle = type.getFireArc(ship.currentBonuses).getMiddle().flipHorizontal().radians;
      } else {
        weaponAngle = type.getFireArc(ship.currentBonuses).getMiddle().radians;
      }
    }
  }
  
  /**
   * Restores the module to a fresh state and is also run by the constructor. hp is taken from the
   * stored maxHP, which calcMaxHP fills in.
   */
  public void repairFully() {
    resetWeaponBarrels();
    destructionTime = 0;
    msSinceFired = 100000;
    lift = -1;
    prevTarget = null;
    prevTargetShip = null;
    hasPrevJitter = false;
    damageReported = false;
    armourDamageReported = false;
    
    // A full coal load, so a coal-burning module can run straight away.
    msUntilCoal = type.getCoalReload(ship.currentBonuses);
    shootAccumulator = 0;
    reTargetAccumulator = 0;
    clipReloadCooldown = 0;
    retryFindingTargetCooldown = 0;
    hp = getMaxHP();
    lowestHP = hp;
    ammoLeft = type.getClip(ship.currentBonuses);
    fire = 0;
    fired = false;
    burntOut = false;
    tether = null;
    
    // Stocks are refilled only for resources the type holds in a positive amount. Entries for
    // other resources are left as they are.
    if (type.getWater(ship.currentBonuses) > 0) {
      resources.put(Resource.WATER, type.getWater(ship.currentBonuses));
    }
    if (type.getRepair(ship.currentBonuses) > 0) {
      resources.put(Resource.REPAIR, type.getRepair(ship.currentBonuses));
    }
    if (type.getAmmo(ship.currentBonuses) > 0) {
      resources.put(Resource.AMMO, type.getAmmo(ship.currentBonuses));
    }
    if (type.getCoal(ship.currentBonuses) > 0) {
      resources.put(Resource.COAL, type.getCoal(ship.currentBonuses));
    }
  }
  
  /**
   * Damages every module touching this one's perimeter. Each shared edge tile removes ceil(0.8 *
   * base HP / perimeter) from the neighbour. A 1x1 neighbour with 100 base HP loses 20 per
   * contact, so a neighbour touching two tiles loses 40. Base type HP is used, not the neighbour's
   * maxHP.
   */
  public void dealDestructionDamage() {
    for (int i = 0; i < type.getW(); i++) {
      Tile t;
      t = ship.tileAt(x + i, y - 1);
      if (t != null) {
        // The double result of ceil is subtracted through a compound assignment that truncates to
        // int.
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
      t = ship.tileAt(x + i, y + type.getH());
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
    }
    for (int i = 0; i < type.getH(); i++) {
      Tile t;
      t = ship.tileAt(x - 1, y + i);
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
      t = ship.tileAt(x + type.getW(), y + i);
      if (t != null) {
        t.module.hp -= StrictMath.ceil(t.module.type.getHp(ship.currentBonuses) * (0.8 / (t.module.type.getW() * 2 + t.module.type.getH() * 2)));
      }
    }
  }
  
  /**
   * A destroyed module yields nothing, even if stock remains in its map.
   */
  public int getResource(Resource r) {
    if (hp <= 0) { return 0; }
    return resources.containsKey(r) ? resources.get(r) : 0;
  }
  
  /**
   * Removes one unit and reports success. Returns false when the stock is zero or the module is
   * destroyed.
   */
  public boolean takeResource(Resource r) {
    if (getResource(r) > 0) {
      resources.put(r, getResource(r) - 1);
      return true;
    }
    return false;
  }
  
  /**
   * True when every StaffJob has a crewman assigned who is also standing on this module. A module
   * with no StaffJobs counts as fully staffed.
   */
  public boolean fullyStaffed() {
    for (int ji = 0, jsz = jobs.size(); ji < jsz; ji++) {
      Job job = jobs.get(ji);
      if (!(job instanceof StaffJob)) { continue; }
      boolean staffed = false;
      for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
        Crewman c = ship.crew.get(ci);
        if (c.job == job && c.currentTile.module == this) {
          staffed = true;
          break;
        }
      }
      if (!staffed) { return false; }
    }
    return true;
  }
  
  /**
   * True when no crew are needed, or when at least one StaffJob's crewman is present on the
   * module.
   */
  public boolean somewhatStaffed() {
    if (type.getCrew(ship.currentBonuses) == 0) { return true; }
    for (int j = 0, jsz = jobs.size(); j < jsz; j++) {
      Job job = jobs.get(j);
      if (!(job instanceof StaffJob)) { continue; }
      for (int i = 0, sz = ship.crew.size(); i < sz; i++) {
        Crewman c = ship.crew.get(i);
        if (c.job == job && c.currentTile.module == this) { return true; }
      }
    }
    return false;
  }
  
  /**
   * Fraction of StaffJobs whose crewman is present, or 1.0 when there are none. Example: three
   * StaffJobs with two staffers present gives about 0.667, and tick scales reload progress by
   * this.
   */
  public double staffProportion() {
    int staffJobs = 0;
    int staff = 0;
    for (int ji = 0, jsz = jobs.size(); ji < jsz; ji++) {
      Job job = jobs.get(ji);
      if (!(job instanceof StaffJob)) { continue; }
      staffJobs++;
      for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
        Crewman c = ship.crew.get(ci);
        if (c.job == job && c.currentTile.module == this) {
          staff++;
          break;
        }
      }
    }
    return (staffJobs == 0) ? 1.0 : 1.0 * staff / staffJobs;
  }
  
  /**
   * Requires some staff, hp above zero unless the type runs while destroyed, and coal time left
   * when the type burns coal.
   */
  public boolean canRun() {
    return somewhatStaffed() && (hp > 0 || type.runsWhenDestroyed()) && (type.getCoalReload(ship.currentBonuses) == 0 || msUntilCoal > 0);
  }
  
  /**
   * Adds situational rules to canRun. Command modules run whenever canRun holds. Propulsion needs
   * the ship's engines on, and also ground contact if it moves by springs or legs. Lift modules
   * need suspendium running.
   */
  public boolean running() {
    if (!canRun()) { return false; }
    if (type.getCommand(ship.currentBonuses) > 0) { return true; }
    if (type.getPropulsion(ship.currentBonuses) > 0 && !ship.enginesRunning) { return false; }
    if (type.getPropulsion(ship.currentBonuses) > 0 && (!type.getSprings().isEmpty() || !type.getLegSpecs().isEmpty()) && !touchingGround) { return false; }
    if (type.hasLift() && !ship.suspendiumRunning) { return false; }
    return true;
  }
  
  /**
   * Anchors tentacles at the module's top-left world position, moved to the right edge on a
   * flipped ship.
   */
  public void resetTentacles() {
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    if (ship.flipped) {
      mx += type.getW() * 16;
    }
    double my = ship.getY() + y * 16;
    for (Tentacle t : tentacles) {
      t.reset(mx, my, ship.flipped);
    }
  }
  
  /**
   * Anchors tentacles for the requested orientation rather than the ship's current one. Unlike
   * resetTentacles, no width offset is added.
   */
  public void setTentaclesFlipped(boolean flipped) {
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW(), flipped) * 16;
    double my = ship.getY() + y * 16;
    for (Tentacle t : tentacles) {
      t.setFlipped(mx, my, flipped);
    }
  }
  
  /**
   * Only places each wheel body at the module's bottom-left world position. The ground, floaters,
   * ships and force arguments are not read here.
   */
  public void initWheels(LandFormation ground, ArrayList<LandFormation> floaters, ShipList ships, boolean force) {
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    double my = ship.getY() + y * 16 + type.getH() * 16;
    for (int wi = 0, wsz = wheels.size(); wi < wsz; wi++) {
      Wheel w = wheels.get(wi);
      w.setBodyPosition(mx, my);
    }
  }
  
  /**
   * Resets every leg against the given terrain.
   */
  public void resetLegs(LandFormation ground, ArrayList<LandFormation> floaters) {
    for (Leg l : legs) {
      l.reset(ground, floaters);
    }
  }
  
  /**
   * True once the ship has kept moving in the same x direction for more than 150 ms.
   */
  public boolean moving() {
    return ship.timeMovingInSameXDirection > 150;
  }
  
  /**
   * Per-step update. The order matters: contact and animation come first, then destruction debris,
   * sound and lights, then fire, explosion, beam, and finally reload and firing. lowestHP is
   * updated after the debris check so that the debris is emitted on one tick only.
   */
  public void tick(int ms, Combat c, boolean onViewingSide) {
    touchingGround = false;
    // Drops the tether when the module is destroyed or when the tether's tick returns true.
    if (hp <= 0 || (tether != null && tether.tick(ms, c, onViewingSide))) {
      tether = null;
    }
    // Living modules animate shells, springs, wheels, legs and tentacles. Destroyed ones only let
    // their legs go limp and their tentacles spasm.
    if (hp > 0) {
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (wa != null) {
      msSinceFired += ms;
      // Created on first use, sized to the number of shells.
      if (shellOpen == null) {
        shellOpen = new boolean[wa.shells.size()];
      }
      for (int si = 0; si < wa.shells.size(); si++) {
        WeaponAppearance.Shell shell = wa.shells.get(si);
        // A shell counts as opened when its openness rises above 0 and as closed only when it
        // returns to exactly 0. Its emitters and sound run once per change, at the module's
        // centre.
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
    // A spring shorter than its rest length is compressed. It pushes the ship upward unless the
    // ship is sitting, and it applies friction.
    ArrayList<Spring> springs = type.getSprings();
    for (int si = 0, ssz = springs.size(); si < ssz; si++) {
      Spring spring = springs.get(si);
      double l = spring.getLength(
          ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16,
          ship.getY() + y * 16 + type.getH() * 16, c, ship);
      if (l < spring.baseLength) {
        if (!ship.sitting) {
          ship.setyForce(ship.getyForce() - spring.getForce(l));
        }
        // Once ship.hasHadSpringFriction is set, further springs apply only a tenth of their
        // friction.
        double fMult = ship.hasHadSpringFriction ? 0.1 : 1.0;
        ship.hasHadSpringFriction = true;
        // Friction decays speed per millisecond. With xFriction 0.01 over a 16 ms tick, speed is
        // multiplied by 0.99^16, about 0.851.
        double xFriction = StrictMath.pow((1 - spring.xFriction * fMult), ms);
        ship.setxSpeed(ship.getxSpeed() * xFriction);
        double yFriction = StrictMath.pow((1 - spring.yFriction * fMult), ms);
        ship.setySpeed(ship.getySpeed() * yFriction);
        touchingGround = true;
      }
    }
    // Wheels roll only when a spring found ground earlier in this tick, because legs update
    // touchingGround afterwards. A wheel turns by the x distance moved divided by its radius.
    initWheels(null, c.landFormations, c, false);
    
    double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    double my = ship.getY() + y * 16 + type.getH() * 16;
    for (int wi = 0, wsz = wheels.size(); wi < wsz; wi++) {
      Wheel w = wheels.get(wi);
      w.calcYOffset(
          ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16,
          ship.getY() + y * 16 + type.getH() * 16,
          c);
      if (touchingGround) {
        w.phase += (ship.getX() - prevShipXForWheels) / w.spec.radius;
      }
      w.setBodyPosition(mx, my);
    }
    // Stored for the next tick's wheel rotation.
    prevShipXForWheels = ship.getX();
    int lsz = legs.size();
    boolean stepped = false;
    boolean altStepped = false;
    // The legIndex leg, and with more than four legs also the altLegIndex leg, may step. When one
    // reports a step, its index advances. With six legs, legs 0 and 3 step together, then 1 and 4,
    // and so on.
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
    // Tentacles use the same top anchor as resetTentacles.
    mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
    if (ship.flipped) {
      mx += type.getW() * 16;
    }
    my = ship.getY() + y * 16;
    for (int ti = 0, tsz = tentacles.size(); ti < tsz; ti++) {
      tentacles.get(ti).tick(c, ship, c.sideOf(ship), this, ms, mx, my, onViewingSide);
    }
    } else {
      // Destroyed: legs still tick but with stepping off.
      int lsz = legs.size();
      for (int li = 0; li < lsz; li++) {
        legs.get(li).tick(ms, null, c.landFormations, false, c, false, onViewingSide);
      }
      // Only types that ask for death spasms animate their tentacles after destruction.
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
    
    // Recoil and barrel animation
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    // Recoil falls back to zero in min(500, reload/2) ms. With a 600 ms reload, the full recoil is
    // gone in 300 ms.
    if (wa != null && recoil > 0) {
      recoil -= wa.recoil * ms / StrictMath.min(500, type.getReload(ship.currentBonuses) / 2);
      if (recoil < 0) { recoil = 0; }
    }
    // Constantly looping barrels always advance. Others advance only while the cooldown fire set
    // is running down. A non-looping animation then snaps back to its first frame, while a looping
    // one stays at its current offset.
    if (wa != null && wa.barrelAnimation != null && wa.barrelAnimation.loopConstantly) {
      barrelAnimationOffset += ms;
    } else if (barrelAnimationCooldown > 0) {
      barrelAnimationCooldown -= ms;
      barrelAnimationOffset += ms;
    } else if (wa != null && wa.barrelAnimation != null && !wa.barrelAnimation.loop) {
      barrelAnimationOffset = 0;
    }
    
    // Target fixation
    if (prevTargetShip != null && c.sideOf(prevTargetShip) == c.sideOf(ship)) {
      // A previous target ship now on this ship's own side is no longer fixated on.
      prevTarget = null;
      prevTargetShip = null;
    }
    
    // Destruction animation
    if (hp <= 0 && lowestHP > 0) {
      // Wheels
      double mx = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16;
      double my = ship.getY() + y * 16 + type.getH() * 16;
      // Each wheel's fragment images are placed by rotating their offsets about the wheel centre
      // by the wheel's phase, and are thrown in random directions.
      if (!wheels.isEmpty()) {
        Wheel.Spec ws = wheels.get(0).spec;
        for (Wheel w : wheels) {
          double wheelCX = mx + w.spec.xOffset * 16.0;
          double wheelCY = my + w.yOffset;
          for (FragmentImg fi : ws.wheelFrag) {
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.5;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * StrictMath.cos(angle);
            double dy = speed * StrictMath.sin(angle);
            double fragX = wheelCX + StrictMath.cos(w.phase) * (fi.dx + fi.img.srcWidth / 2 - ws.wheel.srcWidth / 2) - StrictMath.sin(w.phase) * (fi.dy + fi.img.srcHeight / 2 - ws.wheel.srcWidth / 2) - fi.img.srcWidth / 2;
            double fragY = wheelCY + StrictMath.sin(w.phase) * (fi.dx + fi.img.srcWidth / 2 - ws.wheel.srcWidth / 2) + StrictMath.cos(w.phase) * (fi.dy + fi.img.srcHeight / 2 - ws.wheel.srcWidth / 2) - fi.img.srcHeight / 2;
            c.fragments.add(new Fragment(fi.ssb, fi.img, fragX, fragY, dx, dy, w.phase, ANIM_R.nextDouble() * 0.02 - 0.01, 500 + ANIM_R.nextInt(1200), 0));
          }
        }
        // Track links
        double segmentStride = ws.segmentStride;
        // Angle covered by one link on a wheel's rim, for example stride 4 on radius 8 is 0.5 rad.
        double strideRadians = segmentStride / wheels.get(0).spec.radius;
        ArrayList segs = ShipLayers.getTrackSegments(ship, this);
        // Pass 0 emits lower-link fragments and pass 1 upper-link fragments. The two passes use
        // opposite alternation, so they cover different links.
        for (int pass = 0; pass < 2; pass++) {
          // Converts wheel phase into distance along the track: phase * radius. With radius 8,
          // phase 3 gives 24.
          double value = wheels.get(0).phase * segmentStride / strideRadians;
          // Negative distances are lifted by whole double strides so that the modulus below stays
          // non-negative. For example, -8 with stride 4 becomes 0.
          if (value < 0) { value += StrictMath.ceil(-value / segmentStride / 2) * segmentStride * 2; }
          value %= segmentStride * 2;
          // Which half of a two-link period the start falls in decides the alternation parity, so
          // links break off in step with the drawn pattern.
          boolean flipAlt = value >= segmentStride;
          value %= segmentStride;
          boolean second = (pass == 1);
          boolean alternation = (second ^ flipAlt);
          for (Object seg_ : segs) {
            if (seg_ instanceof StraightSegment) {
              StraightSegment ss = (StraightSegment) seg_;
              double dist = StrictMath.sqrt((ss.startX - ss.endX) * (ss.startX - ss.endX) + (ss.startY - ss.endY) * (ss.startY - ss.endY));
              double angle = Direction.radiansFromTo(ss.startX, ss.startY, ss.endX, ss.endY);
              // Walks along the segment one stride at a time. Alternation flips at every link, and
              // only links on the off phase that also win a one-in-four roll become fragments.
              for (; value < dist; value += segmentStride) {
                alternation = !alternation;
                if (alternation || ANIM_R.nextInt(4) != 1) { continue; }
                double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.4;
                double sangle = ANIM_R.nextDouble() * 2 * PI;
                double dx = speed * StrictMath.cos(sangle);
                double dy = speed * StrictMath.sin(sangle);
                // Types without link images for this pass produce nothing.
                if (second && ws.upperLinkFrag.isEmpty() || !second && ws.lowerLinkFrag.isEmpty()) {
                  continue;
                }
                FragmentImg lnk = second ? ws.upperLinkFrag.get(0) : ws.lowerLinkFrag.get(0);
                double fx = mx + ss.startX + (ss.endX - ss.startX) * value / dist - lnk.img.srcWidth / 2;
                double fy = my + ss.startY + (ss.endY - ss.startY) * value / dist - lnk.img.srcHeight / 2;
                double fangle = angle + PI;
                c.fragments.add(new Fragment(lnk.ssb, lnk.img, fx, fy, dx, dy, fangle, ANIM_R.nextDouble() * 0.02 - 0.01, 500 + ANIM_R.nextInt(1200), 0));
              }
              // Leftover distance carries over to the next segment so spacing stays even across
              // joins.
              value -= dist;
            }
            if (seg_ instanceof CurvedSegment) {
              CurvedSegment cs = (CurvedSegment) seg_;
              // Empty or reversed arcs are skipped, and the leftover distance is kept.
              if (cs.startAngle >= cs.endAngle) { continue; }
              Wheel w = cs.w;
              // The carried distance is turned into an angle offset from the arc start, and the
              // walk then steps one link's angle at a time.
              for (value = cs.startAngle + value * strideRadians / segmentStride; value < cs.endAngle; value += strideRadians) {
                alternation = !alternation;
                if (alternation || ANIM_R.nextInt(4) != 1) { continue; }
                double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.4;
                double sangle = ANIM_R.nextDouble() * 2 * PI;
                double dx = speed * StrictMath.cos(sangle);
                double dy = speed * StrictMath.sin(sangle);
                if (second && ws.upperLinkFrag.isEmpty() || !second && ws.lowerLinkFrag.isEmpty()) {
                  continue;
                }
                FragmentImg lnk = second ? ws.upperLinkFrag.get(0) : ws.lowerLinkFrag.get(0);
                double fx = mx + w.spec.xOffset * 16.0 + StrictMath.cos(value) * w.spec.radius - lnk.img.srcWidth / 2;
                double fy = my + w.yOffset + StrictMath.sin(value) * w.spec.radius - lnk.img.srcHeight / 2;
                // Link images on the rim are turned three quarters of a turn from the radial angle
                // so they lie along the track.
                double fangle = value + (PI + PI / 2);
                c.fragments.add(new Fragment(lnk.ssb, lnk.img, fx, fy, dx, dy, fangle, ANIM_R.nextDouble() * 0.02 - 0.01, 500 + ANIM_R.nextInt(1200), 0));
              }
              // Converts angle overshoot back into distance for the next segment.
              value = (value - cs.endAngle) * segmentStride / strideRadians;
            }
          }
        }
      }
    }
    // Must follow the debris block so that the debris check sees the previous lowest hp.
    lowestHP = StrictMath.min(hp, lowestHP);
    
    // Cleared every tick; set again only if a shot is fired below.
    fired = false;
    int soundX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int soundY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    // The running loop starts only after the module has run longer than the type's delay.
    // msRunning stops counting once past it and resets whenever the module stops.
    if (type.runningLoop(ship.currentBonuses) != null && running()) {
      if (msRunning > type.msUntilPlayLoop(ship.currentBonuses)) {
        c.loop(runningLoopKey, type.runningLoop(ship.currentBonuses), soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
      } else {
        msRunning += ms;
      }
    } else {
      msRunning = 0;
    }
    
    // Lights fade toward fully on while running and toward off otherwise.
    if (!type.getLights(ship.currentBonuses).isEmpty()) {
      if (running()) {
        glowAmt = StrictMath.min(1, glowAmt + ms * GLOW_PER_MS);
      } else {
        glowAmt = StrictMath.max(0, glowAmt - ms * GLOW_PER_MS);
      }
    }
    
    // Every sail module's tick counts down the same ship-wide timer, so ships with more sails
    // reach zero sooner. The flap sound plays when the timer crosses zero, and the timer is
    // rearmed to 300 ms only when a sail is not running.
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
    
    if (fire > 0) {
      // The weather can put out one unit of fire with a per-millisecond chance, and the quench
      // sound plays when this reaches zero.
      if (c.timeOfDay.effect.fireExtinguishChance > 0 && c.r.nextDouble() < c.timeOfDay.effect.fireExtinguishChance * ms) {
        fire -= 1;
        if (fire == 0) {
          c.play(MiscCombatSound.QUENCH, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
        }
      }
    }
    // While burning, the module plays the fire loop, may lose one hp, damages its own armour,
    // spreads fire, and may intensify.
    if (fire > 0) {
      c.loop(fireLoopKey, MiscCombatSound.FIRE_LOOP, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
      if (c.r.nextDouble() < FIRE_DAMAGE_RATIO * fire * ms) {
        hp -= 1;
      }
      // The random number is drawn for every tile of the ship before the ownership test, so c.r
      // advances by the ship's tile count. Reordering the condition would change the random
      // sequence. Blast armour lowers the chance: with absorb 5 it becomes 0.0001 - 0.00005.
      for (int ti = 0, tsz = ship.tiles.size(); ti < tsz; ti++) {
        Tile t = ship.tiles.get(ti);
        if (c.r.nextDouble() < (FIRE_WALL_DMG_RATIO - FIRE_WALL_DMG_RATIO_REDUCE_PER_BLAST_ARMOUR * t.armour.type.getBlastDmgAbsorb(ship.currentBonuses)) * fire * ms && t.module == this) {
          t.armour.hp = StrictMath.max(0, t.armour.hp - 1);
        }
      }
      // Fire spreads only to neighbours that are alive, flammable and not already burning. The
      // chance scales with fire, ms and the neighbour's fire HP per HP per tile area. Example: no
      // door, fire 6, 16 ms, fireHP 50 of 100 on a 1x1 neighbour gives 0.000003 * 6 * 16 * 0.5 =
      // 0.000144, and a door makes it ten times higher.
      for (int xx = 0; xx < type.getW(); xx++) {
        Tile upT = ship.tileAt(x + xx, y - 1);
        if (upT != null && upT.module.fire == 0 && upT.module.hp > 0 && upT.module.type.getFireHP(ship.currentBonuses) > 0) {
          // Upward spread checks this module's up-door flag for the shared column.
          boolean door = type.getUpDoors()[xx];
          double fireSpreadRollVs =
              (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO)
              * fire * ms * upT.module.type.getFireHP(ship.currentBonuses)
              / upT.module.type.getHp(ship.currentBonuses) / upT.module.type.getW() / upT.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            upT.module.fire = INITIAL_SPREAD_FIRE;
          }
        }
        Tile downT = ship.tileAt(x + xx, y + type.getH());
        if (downT != null && downT.module.fire == 0 && downT.module.hp > 0 && downT.module.type.getFireHP(ship.currentBonuses) > 0) {
          // Downward spread checks the lower module's up-door flag, indexed by the column relative
          // to that module.
          boolean door = downT.module.type.getUpDoors()[(x + xx) - downT.module.x];
          double fireSpreadRollVs =
              (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO)
              * fire * ms * downT.module.type.getFireHP(ship.currentBonuses)
              / downT.module.type.getHp(ship.currentBonuses) / downT.module.type.getW() / downT.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            downT.module.fire = INITIAL_SPREAD_FIRE;
          }
        }
      }    
      for (int yy = 0; yy < type.getH(); yy++) {
        Tile leftT = ship.tileAt(x - 1, y + yy);
        if (leftT != null && leftT.module.fire == 0 && leftT.module.hp > 0 && leftT.module.type.getFireHP(ship.currentBonuses) > 0) {
          // Sideways spread counts as through a door only when both modules have a door on the
          // shared row.
          boolean door = type.getLeftDoors()[yy] && leftT.module.type.getRightDoors()[(y + yy) - leftT.module.y];
          double fireSpreadRollVs =
              (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO)
              * fire * ms * leftT.module.type.getFireHP(ship.currentBonuses)
              / leftT.module.type.getHp(ship.currentBonuses) / leftT.module.type.getW() / leftT.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            leftT.module.fire = INITIAL_SPREAD_FIRE;
          }
        }
        Tile rightT = ship.tileAt(x + type.getW(), y + yy);
        if (rightT != null && rightT.module.fire == 0 && rightT.module.hp > 0 && rightT.module.type.getFireHP(ship.currentBonuses) > 0) {
          boolean door = type.getRightDoors()[yy] && rightT.module.type.getLeftDoors()[(y + yy) - rightT.module.y];
          double fireSpreadRollVs =
              (door ? FIRE_SPREAD_RATIO_DOORS : FIRE_SPREAD_RATIO)
              * fire * ms * rightT.module.type.getFireHP(ship.currentBonuses)
              / rightT.module.type.getHp(ship.currentBonuses) / rightT.module.type.getW() / rightT.module.type.getH();
          if (c.r.nextDouble() < fireSpreadRollVs) {
            rightT.module.fire = INITIAL_SPREAD_FIRE;
          }
        }
      }
      // The fire may also grow by one unit, more likely the larger it already is.
      if (c.r.nextDouble() < FIRE_INCREASE_RATIO * fire * ms) {
        fire++;
      }
    }
    // A destroyed module stops burning and is marked burnt out.
    if (hp <= 0) {
      fire = 0;
      burntOut = true;
    }
    
    // Scales the type's explode threshold to this module's actual maxHP. A threshold of 30 on base
    // 100 becomes 21 when maxHP is 70.
    int adjExplodeHP = type.getExplodeHP(ship.currentBonuses) * maxHP / type.getHp(ship.currentBonuses);
    // Lights the fuze when hp is below the threshold and adjExplodeHP * ms * 0.2 * random exceeds
    // hp. With threshold 21, 16 ms and hp 10, that is 67.2 * random > 10, about an 85% chance per
    // tick.
    if (explodeFuze == 0 && hp > 0 && type.getExplodeDmg(ship.currentBonuses) > 0 && hp < adjExplodeHP && adjExplodeHP * ms * EXPLODE_P * c.r.nextDouble() > hp) {
      explodeFuze = type.explodeFuzeLength(ship.currentBonuses);
      // The combat event is positioned at the module's centre.
      c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("explode " + type.name, c.sideOf(ship), ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, null, ship));
    }
    if (explodeFuze > 0) {
      // Sparks appear with chance ms * area * 0.01 per tick and are skipped under reduced
      // flashing.
      if (!REDUCED_FLASHING.get() && ANIM_R.nextDouble() < (ms * type.getW() * type.getH() * 0.01)) {
        double px = ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + ANIM_R.nextDouble() * type.getW() * 16.0;
        double py = ship.getY() + y * 16 + ANIM_R.nextDouble() * type.getH() * 16.0;
        c.particles.add(new Particle(ParticleType.ofName("exploding_spark"), px, py));
      }
      explodeFuze -= ms;
      if (explodeFuze <= 0) {
        // When the fuze runs out, the module takes twice its explosion damage, adds to the ship's
        // explosion total, shows the blast and deals splash damage around its centre.
        hp -= (type.getExplodeDmg(ship.currentBonuses) * 2);
        ship.explosionAmount += type.getExplodeDmg(ship.currentBonuses);
        explode(c, onViewingSide);
        c.doSplashDmg(ship.getX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2, ship.getY() + y * 16 + type.getH() * 16 / 2, type.getExplodeDmg(ship.currentBonuses), type.getExplodeRadius(ship.currentBonuses), null, ship, null);
      }
    }
    
    // An active beam sweeps and deals damage each tick until updateBeam ends it.
    if (firingBeam) {
      updateBeam(c, ms);
    }
    
    // Time, retry cooldown, reloading and coal burn advance only while running.
    if (running()) {
      time += ms;
      
      retryFindingTargetCooldown -= ms;
      // Loading, firing
      if (!firingBeam && type.getReload(ship.currentBonuses) > 0 && (ammoLeft > 0 || type.getClip(ship.currentBonuses) == 0)) {
        // After an ammo delivery, the clip reload counts down at a speed scaled by the staffed
        // fraction before loading resumes.
        if (clipReloadCooldown > 0) {
          clipReloadCooldown -= ms * staffProportion();
        } else {
          double reloadFactor = type.getObeysFireMode() ? ship.fireMode.reloadFactor : 1;
          // Loading gains staffed milliseconds but is capped at 1.5 reloads. With reload 1000, at
          // most 1500 builds up, so after a shot the next one can follow 500 ms later.
          shootAccumulator = StrictMath.min((int) (shootAccumulator + ms * staffProportion()), (int) (type.getReload(ship.currentBonuses) * reloadFactor * 1.5));
          reTargetAccumulator += ms;
          // HOLD fire mode stops shooting while the accumulator keeps filling.
          if (ship.fireMode != FireMode.HOLD && retryFindingTargetCooldown <= 0 && shootAccumulator >= type.getReload(ship.currentBonuses) * reloadFactor) {
            // On a successful shot, clip weapons use one round, one reload is removed, and the
            // fire sound plays on every getSoundEvery-th shot.
            if (fire(c)) {
              if (type.getClip(ship.currentBonuses) != 0) {
                ammoLeft--;
              }
              shootAccumulator -= type.getReload(ship.currentBonuses) * reloadFactor;
              fired = true;
              if (type.getFireSound(ship.currentBonuses) != null && fireSoundCounter++ % type.getSoundEvery(ship.currentBonuses) == 0) {
                Pt mz = currentMuzzle();
                c.play(type.getFireSound(ship.currentBonuses), mz.x, mz.y, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
              }
              noValidTarget = false;
            } else {
              noValidTarget = true;
              // When no target is found, searching pauses for 150 + min(150, reload/10) ms. That
              // is 300 ms for a 2000 ms reload and 230 ms for 800 ms.
              retryFindingTargetCooldown = 150 + StrictMath.min(150, type.getReload(ship.currentBonuses) / 10);
            }
          }
        }
      } else {
        // Beam firing, a type with no reload, or an empty clip clears the no-target flag.
        noValidTarget = false;
      }
      
      // Coal burns only while running and never goes below zero.
      if (type.getCoalReload(ship.currentBonuses) > 0) {
        msUntilCoal = StrictMath.max(msUntilCoal - ms, 0);
      }
    } else {
      // Destroyed modules with their own destroyed appearance keep advancing time so that
      // animation can play, unless the destruction length is zero.
      if (type.hasSpecificDestroyedExternalAppearances() && hp <= 0 && type.getDestructionLength(ship.currentBonuses) != 0) {
        time += ms;
      }
    }
  }
  
  /**
   * Scatters debris for the module's current frame. This includes one static wreckage image,
   * particles and generic, armour, appearance, external-appearance and leg fragments. Explosive
   * destruction throws faster and hotter fragments.
   */
  public void throwFragments(Combat c, boolean explosively) {
    // Frame index from time + animOffset. With interval 100, 4 frames and a sum of 1234, the index
    // is 12 % 4 = 0.
    int syncedIndex = (time + animOffset) / type.getApp(ship.currentBonuses).interval % type.getApp(ship.currentBonuses).frames.size();
    int mx = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16;
    int my = ship.getIntY() + y * 16;
    // Explosive debris flies at full speed and non-explosive at 0.35, both scaled by the type.
    double speedM = (explosively ? 1 : 0.35) * type.getFragmentsSpeedMult();
    int burnAmt = (int) ((explosively ? 11 : 6) * type.getFragmentsFireMult());
    // Weapons and modules with ammo or explosion damage give their long-lived fragments a random
    // 100–3099 value in the last argument; others pass -1.
    boolean withFuze = type.isWeapon() || type.getAmmo(ship.currentBonuses) > 0 || type.getExplodeDmg(ship.currentBonuses) > 0;
    // One random wreckage image from the current frame is left without velocity.
    if (syncedIndex < type.getAppWreckage(ship.currentBonuses).size()) {
      ArrayList<FragmentImg> frags = type.getAppWreckage(ship.currentBonuses).get(syncedIndex);
      if (!frags.isEmpty()) {
        FragmentImg fi = frags.get(ANIM_R.nextInt(frags.size()));
        // Drawing is mirrored when exactly one of the type and the ship is flipped. The mirrored
        // image is then placed from the module's right edge.
        if (type.isFlipped() ^ ship.flipped) {
          c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - fi.dx - fi.flipped.srcWidth, my + fi.dy, 0, 0, 0, 100000 + ANIM_R.nextInt(300000), burnAmt * 8, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
        } else {
          c.fragments.add(new Fragment(fi.ssb, fi.img, mx + fi.dx, my + fi.dy, 0, 0, 0, 100000 + ANIM_R.nextInt(300000), burnAmt * 8, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
        }
      }
    }
    SpritesheetBundle gssb = SpritesheetBundle.ofName("general_fragments");
    ArrayList<GenericFragment> genFrags = all(GenericFragment.class);
    for (int ty = 0; ty < type.getH(); ty++) {
      for (int tx = 0; tx < type.getW(); tx++) {
        // On a flipped ship, tile columns are read right to left so they match the mirrored
        // positions.
        Tile t2 = ship.tileAt(x + (ship.flipped ? type.getW() - tx - 1 : tx), y + ty);
        if (t2 != null && !t2.isMaskedEmpty()) {
          {
            ParticleType dp = type.destructionParticle(ship.currentBonuses);
            // A 1x1 module always gets one extra destruction particle.
            if (type.getH() == 1 && type.getW() == 1) {
              c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));
            }
            // The whole part of the density gives that many particles, and the fraction gives a
            // further particle by chance. Density 2.3 gives 2 particles plus a 30% chance of a
            // third.
            double d = type.destructionParticleDensity(ship.currentBonuses);
            for (; d >= 1; d--) {
              c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));
            }
            if (ANIM_R.nextDouble() < d) {
              c.particles.add(new Particle(dp, mx + tx * 16 + 8, my + ty * 16 + 8));              
            }
          }
          // Two generic pieces per tile: one fast with an upward bias of 0.3 * speed, and one at
          // half speed using the other Fragment form.
          if (type.hasGenericDestructionFragments()) {
            Img rndFragImg = genFrags.get(ANIM_R.nextInt(genFrags.size())).img;
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * StrictMath.cos(angle);
            double dy = speed * StrictMath.sin(angle) - 0.3 * speed;
            c.fragments.add(new Fragment(gssb, rndFragImg,
                mx + tx * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcWidth),
                my + ty * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcHeight),
                dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            rndFragImg = genFrags.get(ANIM_R.nextInt(genFrags.size())).img;
            speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM * 0.5;
            angle = ANIM_R.nextDouble() * 2 * PI;
            dx = speed * StrictMath.cos(angle);
            dy = speed * StrictMath.sin(angle);
            c.fragments.add(new Fragment(gssb, rndFragImg,
                mx + tx * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcWidth),
                my + ty * 16 + ANIM_R.nextDouble() * (16 - rndFragImg.srcHeight),
                dx, dy, 0, 100000 + ANIM_R.nextInt(300000), burnAmt * 3, withFuze ? 100 + ANIM_R.nextInt(3000) : -1));
          }
          // One armour fragment per tile, taken from the armour's undamaged images.
          List<FragmentImg> frags = t2.armour.getFragments(t2.armour.getMaxHP(), 0);
          if (!frags.isEmpty()) {
            FragmentImg fi = frags.get(ANIM_R.nextInt(frags.size()));
            double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
            double angle = ANIM_R.nextDouble() * 2 * PI;
            double dx = speed * StrictMath.cos(angle);
            double dy = speed * StrictMath.sin(angle) - 0.3 * speed;
            if (type.isFlipped() ^ ship.flipped) {
              c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + tx * 16 - fi.dx - fi.flipped.srcWidth, my + ty * 16 + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            } else {
              c.fragments.add(new Fragment(fi.ssb, fi.img, mx + tx * 16 + fi.dx, my + ty * 16 + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
            }
          }
        }
      }
    }
    if (syncedIndex < type.getAppFragments(ship.currentBonuses).size()) {
      ArrayList<FragmentImg> frags = type.getAppFragments(ship.currentBonuses).get(syncedIndex);
      for (FragmentImg fi : frags) {
        // When a frame has more than four fragment images, each one is kept only with the type's
        // fragment density chance.
        if (frags.size() > 4 && ANIM_R.nextDouble() > type.getFragmentsDensity()) { continue; }
        double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
        double angle = ANIM_R.nextDouble() * 2 * PI;
        double dx = speed * StrictMath.cos(angle);
        double dy = speed * StrictMath.sin(angle) - 0.3 * speed;
        if (type.isFlipped() ^ ship.flipped) {
          c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - fi.dx - fi.flipped.srcWidth, my + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
        } else {
          c.fragments.add(new Fragment(fi.ssb, fi.img, mx + fi.dx, my + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
        }
      }
    }
    // External appearances are offset by whole tiles within the module and use their own frame
    // timing.
    ArrayList<ExternalApp> externalApps = type.getExternalApps(ship.currentBonuses, false, false);
    ArrayList<ArrayList<ArrayList<FragmentImg>>> externalFragments = type.getExternalFragments(ship.currentBonuses);
    int numExternalApps = externalApps.size();
    for (int externalAppIndex = 0; externalAppIndex < numExternalApps; externalAppIndex++) {
      ExternalApp ea = externalApps.get(externalAppIndex);
      // Appearances with no matching fragment list, or with a frame beyond it, are skipped.
      if (externalAppIndex >= externalFragments.size()) { continue; }
      ArrayList<ArrayList<FragmentImg>> fragmentsForApp = externalFragments.get(externalAppIndex);
      int eFrameIndex = (time + animOffset) / ea.app.interval % ea.app.frames.size();
      if (eFrameIndex >= fragmentsForApp.size()) { continue; }
      ArrayList<FragmentImg> frags = fragmentsForApp.get(eFrameIndex);
      for (FragmentImg fi : frags) {
        if (frags.size() > 4 && ANIM_R.nextDouble() > type.getFragmentsDensity()) { continue; }
        double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * speedM;
        double angle = ANIM_R.nextDouble() * 2 * PI;
        double dx = speed * StrictMath.cos(angle);
        double dy = speed * StrictMath.sin(angle) - 0.3 * speed;
        if (type.isFlipped() ^ ship.flipped) {
          c.fragments.add(new Fragment(fi.ssb, fi.flipped, mx + type.getW() * 16 - ea.dx * 16 - fi.dx - fi.flipped.srcWidth, my + ea.dy * 16 + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
        } else {
          c.fragments.add(new Fragment(fi.ssb, fi.img, mx + ea.dx * 16 + fi.dx, my + ea.dy * 16 + fi.dy, dx, dy, 0, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), burnAmt));
        }
      }
    }
    // Leg pieces are placed by rotating image offsets by each limb's rotation. The knee is the hip
    // plus upperLimbLength along the upper limb's angle, and the hip is mirrored on a flipped
    // ship.
    if (!legs.isEmpty()) {
      Leg.Spec ls = legs.get(0).spec;
      for (Leg l : legs) {
        double hipX = ship.flipped ? mx + (type.getW() - l.spec.xOffset) * 16.0 : mx + l.spec.xOffset * 16.0;
        double hipY = my + l.spec.yOffset * 16.0;
        for (FragmentImg fi : ls.upperLegFrag) {
          double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.5;
          double angle = ANIM_R.nextDouble() * 2 * PI;
          double dx = speed * StrictMath.cos(angle);
          double dy = speed * StrictMath.sin(angle);
          double xOffsetVsHip = fi.dx - ls.upperLeg.srcWidth / 2 + fi.img.srcWidth / 2;
          double yOffsetVsHip = fi.dy - ls.upperLeg.srcHeight / 2 + fi.img.srcHeight / 2;
          double rotatedOffsetX = StrictMath.cos(l.upperRotation) * xOffsetVsHip - StrictMath.sin(l.upperRotation) * yOffsetVsHip;
          double rotatedOffsetY = StrictMath.sin(l.upperRotation) * xOffsetVsHip + StrictMath.cos(l.upperRotation) * yOffsetVsHip;
          c.fragments.add(new Fragment(fi.ssb, fi.img, hipX + rotatedOffsetX - fi.img.srcWidth / 2, hipY + rotatedOffsetY - fi.img.srcHeight / 2, dx, dy, l.upperRotation, ANIM_R.nextDouble() * 0.006 - 0.003, 500 + ANIM_R.nextInt(1200), ANIM_R.nextBoolean() ? 10 : 0));
        }
        for (FragmentImg fi : ls.lowerLegFrag) {
          double speed = rnd(0.1, 0.25, 0.2, 0.4, 0.8) * 0.7;
          double angle = ANIM_R.nextDouble() * 2 * PI;
          double dx = speed * StrictMath.cos(angle);
          double dy = speed * StrictMath.sin(angle);
          double xOffsetVsKnee = fi.dx - ls.lowerLeg.srcWidth / 2 + fi.img.srcWidth / 2;
          double yOffsetVsKnee = fi.dy - ls.lowerLeg.srcHeight / 2 + fi.img.srcHeight / 2;
          double rotatedOffsetX = StrictMath.cos(l.lowerRotation) * xOffsetVsKnee - StrictMath.sin(l.lowerRotation) * yOffsetVsKnee;
          double rotatedOffsetY = StrictMath.sin(l.lowerRotation) * xOffsetVsKnee + StrictMath.cos(l.lowerRotation) * yOffsetVsKnee;
          c.fragments.add(new Fragment(fi.ssb, fi.img, hipX + StrictMath.cos(l.upperRotation) * ls.upperLimbLength + rotatedOffsetX - fi.img.srcWidth / 2, hipY + StrictMath.sin(l.upperRotation) * ls.upperLimbLength + rotatedOffsetY - fi.img.srcHeight / 2, dx, dy, l.lowerRotation, ANIM_R.nextDouble() * 0.01 - 0.005, 500 + ANIM_R.nextInt(1200), ANIM_R.nextBoolean() ? 10 : 0));
        }
      }
    }
  }
  
  /**
   * Builds the module's explosion effects: one blast, debris via throwFragments, particles and a
   * sound, all scaled by the module's size.
   */
  void explode(Combat c, boolean onViewingSide) {
    // Size factor: a 3x1 module gives 2.0, so 24 pairs of small and large soot follow below.
    double scale = StrictMath.max(type.getW(), type.getH()) / 1.5;
    int n = (int) (12 * scale);
    int explodeX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int explodeY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    // Blast size is 15 and 10 times the scale.
    c.blasts.add(new Blast(explodeX, explodeY, scale * 15, scale * 10));
    throwFragments(c, true);
    int parts = 8;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("explode_backs"), explodeX, explodeY, scale));
    }
    parts = 1;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("shockwave"), explodeX, explodeY, scale));
    }
    parts = n;
    for (int i = 0; i < parts; i++) {
      c.particles.add(new Particle(ParticleType.ofName("small_soot"), explodeX, explodeY));
      c.particles.add(new Particle(ParticleType.ofName("large_soot"), explodeX, explodeY));
    }
    // The bright flash particle is left out under reduced flashing.
    if (!REDUCED_FLASHING.get()) {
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
  
  /**
   * Returns the first side that does not contain this ship, or null when every side contains it.
   */
  private Side enemy(Combat c) {
    for (int si = 0, ssz = c.sides.size(); si < ssz; si++) {
      Side s = c.sides.get(si);
      if (!s.ships.contains(ship)) { return s; }
    }
    return null;
  }
  
  /**
   * Weights tiles for random targeting. Less armour gives a higher base: armour 8 gives 1000/10 =
   * 100. Running coal burners or interesting types are multiplied by ten, while external, burning
   * and destroyed modules are divided down. Example: armour 8, interesting and burning gives
   * 1000/8 = 125, returned as 126.
   */
  private int quality(Tile t) {
    int q = 1000 / (StrictMath.max(0, t.armour.hp) + 2); // less armour more quality
    if (t.module.type.getCoalReload(ship.currentBonuses) > 0 && t.module.running()) {
      q *= 10;
    } else if (interesting.contains(t.module.type)) {
      q *= 10;      
    }
    if (t.module.type.isExternal()) {
      q /= 8;
    }
    if (t.module.fire > 0) {
      q /= 8;
    }
    if (t.module.hp <= 0) {
      q /= 20;
    }
    // The +1 keeps every weight positive, so the weighted roll in target has a positive total.
    return q + 1;
  }
  
  /**
   * Makes the both-sides error report happen only once per run.
   */
  static boolean reportedBothSidesError = false;
  
  /**
   * Uses the ship's ordered target while it still has positive danger. Otherwise it picks the
   * enemy ship with the best danger / (distance + 100).
   */
  private Airship targetShip(Combat c) {
    if (ship.fireAt != null && ship.fireAt.dangerCache > 0) {
      return ship.fireAt;
    }
    Airship s = null;
    double best = 0;
    Side enemy = enemy(c);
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
      // Example: danger 50 at 400 px scores 0.1, and danger 30 at 100 px scores 0.15, so the
      // nearer ship wins. The first ship is taken unconditionally, so with any enemy ships the
      // result is not null.
      double dist = StrictMath.sqrt((ship.getIntX() - as.getIntX()) * (ship.getIntX() - as.getIntX()) + (ship.getIntY() - as.getIntY()) * (ship.getIntY() - as.getIntY()));
      double quality = as.dangerCache / (dist + 100);
      if (s == null || best < quality) {
        s = as;
        best = quality;
      }
    }
    return s;
  }
  
  /**
   * Checks whether this weapon could reach a ship's bounding box given hypothetical ship and
   * target positions. If the muzzle is directly above the box and the arc includes DOWN, the
   * answer is yes. Otherwise the box centre and its four corners are each tested.
   */
  public boolean canHit(Airship ts, double shipX, double shipY, double tX, double tY, boolean flipped, int inset) {
    // Muzzle pivot in world space, measured from the ship's right edge when flipped.
    double sX = flipped ? shipX + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : shipX + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double sY = shipY + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    double tW = ts.getBBWidth();
    double tH = ts.getBBHeight();
    if (type.getFireArc(ship.currentBonuses) == null) {
      System.out.println("fan");
      return false;
    }
    if (type.getFireArc(ship.currentBonuses).contains(Direction.DOWN) && sX > tX && sX < tX + tW  && sY < tY) {
      return true;
    }
    return canHit(sX, sY, tX + tW / 2, tY + tH / 2, flipped, inset) || canHit(sX, sY, tX, tY, flipped, inset) || canHit(sX, sY, tX + tW, tY, flipped, inset) || canHit(sX, sY, tX, tY + tH, flipped, inset) || canHit(sX, sY, tX + tW, tY + tH, flipped, inset);
  }
  
  /**
   * Range checks for a single point. inset tightens each limit: it is added for maximum limits and
   * subtracted for the minimum horizontal range. When flipped, the x component is negated before
   * the fire arc test.
   */
  public boolean canHit(double sX, double sY, double tX, double tY, boolean flipped, int inset) {
    if (type.getMaxXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sX) + inset > type.getMaxXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMinXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sX) - inset < type.getMinXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sY - tY + inset > type.getMaxUpRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxRange(ship.currentBonuses) > 0 && (tX - sX) * (tX - sX) + (tY - sY) * (tY - sY) + inset * inset > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) {
      return false;
    }
    if (flipped) {
      return type.getFireArc(ship.currentBonuses).containsVector(sX - tX, tY - sY);
    }
    return type.getFireArc(ship.currentBonuses).containsVector(tX - sX, tY - sY);
  }
  
  /**
   * Stricter variant that tests two points 8 px in from the box's left and right edges at
   * mid-height, against the inner two thirds of the fire arc.
   */
  public boolean canHitCloseUp(Airship ts, double shipX, double shipY, double tX, double tY, boolean flipped, int inset) {
    double sX = flipped ? shipX + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : shipX + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double sY = shipY + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    double tW = ts.getBBWidth();
    double tH = ts.getBBHeight();
    if (type.getFireArc(ship.currentBonuses).contains(Direction.DOWN) && sX > tX && sX < tX + tW  && sY < tY) {
      return true;
    }
    return canHitCloseUp(sX, sY, tX + 8.0, tY + tH / 2, flipped, inset) || canHitCloseUp(sX, sY, tX + tW - 8.0, tY + tH / 2, flipped, inset);
  }

  public boolean canHitCloseUp(double sX, double sY, double tX, double tY, boolean flipped, int inset) {
    if (type.getMaxXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sX) + inset > type.getMaxXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMinXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sX) - inset < type.getMinXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sY - tY + inset > type.getMaxUpRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxRange(ship.currentBonuses) > 0 && (tX - sX) * (tX - sX) + (tY - sY) * (tY - sY) + inset * inset > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) {
      return false;
    }
    if (flipped) {
      return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(sX - tX, tY - sY);
    }
    return type.getInnerTwoThirdsFireArc(ship.currentBonuses).containsVector(tX - sX, tY - sY);
  }
  
  /**
   * Uses the centre of a target tile in world space.
   */
  private boolean canHit(Combat c, Airship ts, Tile t, double sx, double sy) {
    int tX = ts.getIntX() + ts.gridXToWorldX(t.x, 1) * 16 + 8;
    int tY = ts.getIntY() + t.y * 16 + 8;
    return canHit(sx, sy, tX, tY);
  }

  /**
   * Range checks without inset for an integer point, followed by an angle test that is mirrored on
   * a flipped ship. fire uses it for troops and target uses it to keep a fixated tile.
   */
  private boolean canHit(double sx, double sy, int tX, int tY) {
    if (type.getMaxXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sx) > type.getMaxXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxRange(ship.currentBonuses) > 0 && (tX - sx) * (tX - sx) + (tY - sy) * (tY - sy) > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMinXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sx) < type.getMinXRange(ship.currentBonuses)) {
      return false;
    }
    if (type.getMaxUpRange(ship.currentBonuses) > 0 && sy - tY > type.getMaxUpRange(ship.currentBonuses)) {
      return false;
    }
    double dir = Direction.radiansFromTo(sx, sy, tX, tY);
    if (ship.flipped) {
      dir = Direction.flipHorizontal(dir);
    }
    return type.getFireArc(ship.currentBonuses).contains(dir);
  }
  
  /**
   * Collects every unmasked tile of ts that is within range, within tether reach and inside the
   * fire arc. It then picks one at random, weighted by quality, and returns null when none
   * qualify.
   */
  private Tile target(Combat c, Airship ts, double sx, double sy) {
    int qSum = 0;
    ArrayList<Tile> options = new ArrayList<>();
    for (int ti = 0, tsz = ts.tiles.size(); ti < tsz; ti++) {
      Tile t = ts.tiles.get(ti);
      if (t.isMaskedEmpty()) { continue; }
      int tX = ts.getIntX() + ts.gridXToWorldX(t.x, 1) * 16 + 8;
      int tY = ts.getIntY() + t.y * 16 + 8;
      if (type.getMaxXRange(ship.currentBonuses) > 0 && StrictMath.abs(tX - sx) > type.getMaxXRange(ship.currentBonuses)) {
        continue;
      }
      if (type.getMaxUpRange(ship.currentBonuses) > 0 && sy - tY > type.getMaxUpRange(ship.currentBonuses)) {
        continue;
      }
      if (type.getMaxRange(ship.currentBonuses) > 0 && (tX - sx) * (tX - sx) + (tY - sy) * (tY - sy) > type.getMaxRange(ship.currentBonuses) * type.getMaxRange(ship.currentBonuses)) {
        continue;
      }
      Tether.Spec tetherSpec = type.getTetherSpec(ship.currentBonuses);
      if (tetherSpec != null) {
        double d2 = (tX - sx) * (tX - sx) + (tY - sy) * (tY - sy);
        if (d2 > tetherSpec.maxRange * tetherSpec.maxRange) {
          continue;
        }
      }
      if (ship.flipped ? !type.getFireArc(ship.currentBonuses).containsVector(sx - tX, tY - sy) : !type.getFireArc(ship.currentBonuses).containsVector(tX - sx, tY - sy)) {
        continue;
      }
      qSum += quality(t);
      options.add(t);
    }
    if (options.isEmpty()) { return null; }
    // With weights 10 and 30, rolls 0–10 pick the first tile and rolls 11–39 pick the second.
    int roll = c.r.nextInt(qSum);
    for (int oi = 0, osz = options.size(); oi < osz; oi++) {
      Tile t = options.get(oi);
      roll -= quality(t);
      if (roll <= 0) { return t; }
    }
    return null;
  }
  
  /**
   * Chooses a target ship and aim point. Tether weapons aim only at the ship's tether target.
   * Others keep a fixated tile while it stays valid, then try the chosen ship, then any dangerous
   * enemy, then any harmless one. A successful pick becomes the new fixation.
   */
  @SuppressWarnings("unchecked")
  private Pair<Airship, Pt> target(Combat c, double sx, double sy) {
    // Muzzle pivot without barrel length, the same point fireFrom returns.
    double sX = ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    
    // Target tethered ship
    Airship ts = null;
    if (type.getTetherSpec(ship.currentBonuses) != null) {
      // A tether weapon already attached to the tether target leaves ts null, so nothing is fired.
      if (tether == null || tether.tb.ship != ship.tetherAt) {
        ts = ship.tetherAt;
      }
    } else {
      // Drop target ship fixation if we are much too far away from how we are shooting and have been doing so for a while
      if (reTargetAccumulator >= 2000 && prevTargetShip != null && (sX - prevTargetShip.getX() - prevTargetShip.getBBWidth() / 2) * (sX - prevTargetShip.getX() - prevTargetShip.getBBWidth() / 2) + (sY - prevTargetShip.getY() - prevTargetShip.getBBHeight() / 2) * (sY - prevTargetShip.getY() - prevTargetShip.getBBHeight() / 2) > type.getOptimumRange(ship.currentBonuses) * type.getOptimumRange(ship.currentBonuses) * 4) {
        // After 2000 ms of loading, fixation is dropped if the muzzle is more than twice the
        // optimum range from the target ship's centre, comparing squared distances against four
        // times the squared optimum range.
        reTargetAccumulator = 0;
        prevTargetShip = null;
      }
      // A fixated tile is kept only when no different ship is ordered, its module is alive, it
      // still belongs to the ship, the ship is dangerous, and the tile is in range and arc.
      if ((ship.fireAt == null || ship.fireAt == prevTargetShip) && prevTargetShip != null && prevTarget.module.hp > 0 && prevTargetShip.tiles.contains(prevTarget) && prevTargetShip.dangerCache > 0) {
        Pt mz = fireFrom();
        if (canHit(c, prevTargetShip, prevTarget, mz.x, mz.y)) {
          return new Pair<>(prevTargetShip, new Pt(prevTargetShip.getIntX() + prevTargetShip.gridXToWorldX(prevTarget.x, 1) * 16 + 8, prevTargetShip.getIntY() + prevTarget.y * 16 + 8));
        }
      }
      // From here on a fresh choice is made, and aim memory is reset as well.
      prevTargetShip = null;
      prevTarget = null;
      hasPrevJitter = false;
      ts = targetShip(c);
    }
    if (ts == null) { return null; }
    // Target within ship
    // 1. if dangerous, prioritise dangerous
    // 2. if not dangerous, prioritise not dangerous
    Tile tt = target(c, ts, sx, sy);
    // If nothing on the chosen ship qualifies, the first dangerous enemy with a hittable tile is
    // tried, then the first harmless one.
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
    if (tt == null) {
      ArrayList<Airship> enemyShips = enemy(c).ships;
      for (int asi = 0, assz = enemyShips.size(); asi < assz; asi++) {
        Airship as = enemyShips.get(asi);
        if (as.dangerCache > 0) { continue; }
        tt = target(c, as, sx, sy);
        if (tt != null) {
          ts = as;
          break;
        }
      }
    }
    // Records the new fixation for later calls and for saving.
    if (tt == null) { return null; }
    prevTarget = tt;
    prevTargetShip = ts;
    return new Pair<Airship, Pt>(ts, new Pt(ts.getIntX() + ts.gridXToWorldX(tt.x, 1) * 16 + 8, ts.getIntY() + tt.y * 16 + 8));
  }
  
  /**
   * Adds Gaussian aim error proportional to distance times type, ship and combat inaccuracy, plus
   * a fixed amount. When there is previous error, it is blended with it: with merge 0.5, a fresh
   * 10 and a previous -6 give 2. The stored value is taken before mult, so weather factors are not
   * carried into the next shot.
   */
  private double jitter(Combat c, double value, double dist, boolean yJitter, double mult, double fixedInaccuracy) {
    double inaccuracy = type.getInaccuracy(ship.currentBonuses) * ship.getInaccuracyMultiplier() * c.getInaccuracyMultiplier();
    double inaccuracyFactor = type.getObeysFireMode() ? ship.fireMode.inaccuracyFactor : 1;
    double jitter = (dist * inaccuracy * 16.0 * inaccuracyFactor + fixedInaccuracy) * c.r.nextGaussian();
    if (hasPrevJitter) {
      jitter = (1 - type.getJitterMerge(ship.currentBonuses)) * jitter + type.getJitterMerge(ship.currentBonuses) * (yJitter ? prevYJitter : prevXJitter);
    }
    if (yJitter) {
      prevYJitter = jitter;
    } else {
      prevXJitter = jitter;
    }
    return value + jitter * mult;
  }
  
  /**
   * Per-pellet spread around an already jittered aim point, with no memory.
   */
  private double multiShotJitter(Combat c, double value, double dist) {
    double inaccuracy = type.getMultiShotJitter(ship.currentBonuses);
    double jitter = dist * inaccuracy * c.r.nextGaussian() * 16.0;
    return value + jitter;
  }
  
  /**
   * Muzzle tip: the pivot plus barrel length along weaponAngle, scaled by the factor, so 0.5 gives
   * the barrel's midpoint.
   */
  public Pt currentMuzzle(double muzzleLengthFactor) {
    double sX = ((ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0) +
        StrictMath.cos(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16.0 * muzzleLengthFactor);
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0 +
        StrictMath.sin(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16.0 * muzzleLengthFactor;
    return new Pt(sX, sY);    
  }
  
  /**
   * Same result as currentMuzzle(1.0).
   */
  public Pt currentMuzzle() {
    double sX = (ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0) +
        StrictMath.cos(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16.0;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0 +
        StrictMath.sin(weaponAngle) * type.muzzleLength(ship.currentBonuses) * 16.0;
    return new Pt(sX, sY);
  }
  
  /**
   * Muzzle pivot with no barrel offset, independent of weaponAngle.
   */
  public Pt fireFrom() {
    double sX = ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double sY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    return new Pt(sX, sY);
  }
  
  /**
   * Advances an active beam. The aim point slides linearly from start to end over fade-in + steady
   * + fade-out ms. The beam's shots are spread across the steady phase, each placed along the path
   * swept since the last tick. It stops once the sweep completes or the module stops running.
   */
  public void updateBeam(Combat c, int ms) {
    if (!running()) {
      firingBeam = false;
      return;
    }
    BeamSpec bs = type.beamSpec(ship.currentBonuses);
    // Where the sweep was at the previous tick, but never earlier than the end of fade-in.
    // Computed before beamAge advances.
    double prevSteadyBeamTimeProportion = StrictMath.max(bs.fadeInTime, beamAge) * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime);
    double prevSteadyBeamX = beamStartPositionX * (1 - prevSteadyBeamTimeProportion) + beamEndPositionX * prevSteadyBeamTimeProportion;
    double prevSteadyBeamY = beamStartPositionY * (1 - prevSteadyBeamTimeProportion) + beamEndPositionY * prevSteadyBeamTimeProportion;
    beamAge += ms;
    if (subBeamFlickers == null || subBeamFlickers.length != bs.subBeams.size()) {
      subBeamFlickers = new double[bs.subBeams.size()];
    }
    for (int i = 0; i < subBeamFlickers.length; i++) {
      BeamSpec.SubBeam sb = bs.subBeams.get(i);
      // Each flicker is smoothed toward a new random value, then pulled toward sub-beam 0 by
      // firstBeamFlickerProportion. For sub-beam 0 itself the blend leaves the value unchanged.
      double flicker = (ANIM_R.nextDouble() * 2 - 1) * sb.flickerAmount;
      subBeamFlickers[i] = subBeamFlickers[i] * sb.prevFlickerProportion + flicker * (1 - sb.prevFlickerProportion);
      subBeamFlickers[i] = subBeamFlickers[0] * sb.firstBeamFlickerProportion + subBeamFlickers[i] * (1 - sb.firstBeamFlickerProportion);
    }
    double beamTimeProportion = beamAge * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime);
    double beamX = beamStartPositionX * (1 - beamTimeProportion) + beamEndPositionX * beamTimeProportion;
    double beamY = beamStartPositionY * (1 - beamTimeProportion) + beamEndPositionY * beamTimeProportion;
    double muzzleCenterX = ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double muzzleCenterY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    // The barrel tracks the current sweep point.
    weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, beamX, beamY);
    if (bs.emitParticle != null && (ANIM_R.nextDouble() < bs.emitParticleProbability * ms)) {
      Pt muz = currentMuzzle();
      c.particles.add(new Particle(bs.emitParticle, muz.x, muz.y));
    }
    // Before fade-in ends this proportion is negative, so no shots are expected. Example: 10
    // shots, fade-in 200, steady 1000, age 700 gives 0.5, so 5 shots in total.
    double steadyBeamTimeProportion = StrictMath.min(1, (beamAge - bs.fadeInTime) * 1.0 / bs.steadyTime);
    int expectedShotsFired = (int) StrictMath.ceil(type.getNumShots(ship.currentBonuses) * steadyBeamTimeProportion);
    if (beamShotsFired < expectedShotsFired) {
      boolean beamDidHit = false;
      int shots = expectedShotsFired - beamShotsFired;
      beamShotsFired = expectedShotsFired;
      Side mySide = c.sideOf(ship);
      Side enemySide = c.otherSide(mySide);
      for (int shotI = 0; shotI < shots; shotI++) {
        beamDidHit = false;
        // Shots due this tick are spread evenly from the previous sweep point toward the current
        // one.
        double shotX = prevSteadyBeamX + (beamX - prevSteadyBeamX) / shots * shotI;
        double shotY = prevSteadyBeamY + (beamY - prevSteadyBeamY) / shots * shotI;
        // The shot has no target ship and starts at the sweep point.
        Shot shot = new Shot((Airship) null, shotX, shotY, ship, beamX, beamY, self, 1);
        if (shot.getBlastSplashRadius() > 0) {
          c.doSplashDmg(shot.tX, shot.tY, shot.getBlastDmg(), shot.getBlastSplashRadius(), shot, null, mySide);
        }
        // Without piercing, the first troop hit ends the shot and ships are skipped. With
        // piercing, every troop is checked and ships are checked too, and at most one ship is hit.
        if (bs.hitTroops) {
          for (int ti = 0; ti < enemySide.troops.size(); ti++) {
            final Crewman troop = enemySide.troops.get(ti);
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
        
        if (beamDidHit && bs.hitParticle != null && (ANIM_R.nextDouble() < bs.hitParticleProbability * ms)) {
          c.particles.add(new Particle(bs.hitParticle, shotX, shotY));
        }
      }
    }
    // The beam ends when the sweep is complete, including fade-out.
    if (beamTimeProportion >= 1) {
      firingBeam = false;
    }
  }
  
  /**
   * Picks a target, nearest troop first, and aims with weather-adjusted jitter. It then either
   * starts a beam or launches projectiles, and finally sets recoil, barrel animation and recoil
   * force. Returns false with noValidTarget set when nothing can be targeted. A WeaponAppearance
   * is required, since its recoil is read unconditionally.
   */
  public boolean fire(Combat c) {
    double muzzleCenterX = ship.flipped ? ship.getIntX() + (ship.getWidth() - x - type.muzzleCenterX(ship.currentBonuses)) * 16.0 : ship.getIntX() + (x + type.muzzleCenterX(ship.currentBonuses)) * 16.0;
    double muzzleCenterY = ship.getIntY() + (y + type.muzzleCenterY(ship.currentBonuses)) * 16.0;
    Airship targetShip = null;
    Crewman targetTroop = null;
    Pt targetPt = null;
    // When troop range is positive, the nearest enemy troop within that range and inside the arc
    // is preferred over ships.
    double str = type.getShootTroopsRange(ship.currentBonuses);
    if (str > 0) {
      ArrayList<Crewman> enemyTroops = c.otherSide(c.sideOf(ship)).troops;
      final int tsz = enemyTroops.size();
      double minDsq = str * str;
      for (int ti = 0; ti < tsz; ti++) {
        Crewman t = enemyTroops.get(ti);
        double tx = t.getX() + t.getBBWidth() / 2.0;
        double ty = t.getY() + t.getBBHeight() / 2.0;
        if (canHit(muzzleCenterX, muzzleCenterY, (int) tx, (int) ty)) {
          double dSq = (muzzleCenterX - tx) * (muzzleCenterX - tx) + (muzzleCenterY - ty) * (muzzleCenterY - ty);
          if (dSq < minDsq) {
            minDsq = dSq;
            targetTroop = t;
          }
        }
      }
      if (targetTroop != null) {
        targetPt = new Pt(targetTroop.getX() + targetTroop.getBBWidth() / 2.0, targetTroop.getY() + targetTroop.getBBHeight() / 2.0);
      }
    }
    if (targetPt == null) {
      Pair<Airship, Pt> target = target(c, muzzleCenterX, muzzleCenterY);
      if (target != null) {
        targetShip = target.a;
        targetPt = target.b;
      }
    }
    if (targetPt == null) {
      noValidTarget = true;
      return false;
    }
    // Distance from the pivot, used for lead and for the dodgeable-shot check.
    double approximateDist = StrictMath.sqrt((muzzleCenterX - targetPt.x) * (muzzleCenterX - targetPt.x) + (muzzleCenterY - targetPt.y) * (muzzleCenterY - targetPt.y));
    TimeOfDay tod = c.timeOfDay;
    WeatherEffect we = tod.effect;
    double jitterMult = we.shootJitterMult;
    // Shooting toward a brighter side multiplies jitter and raises a shootIntoLight event.
    if (targetPt.x > muzzleCenterX) { // shooting to the right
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
    // In fog, targets with y greater than 112 get three times the jitter.
    if (we.fog && targetPt.y > 112.0) {
      jitterMult *= 3;
    }
    BeamSpec bs = type.beamSpec(ship.currentBonuses);
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (bs != null) {
      // Beam
      Pt muz = currentMuzzle();
      double sX = muz.x;
      double sY = muz.y;
      double dist = StrictMath.sqrt((sX - targetPt.x) * (sX - targetPt.x) + (sY - targetPt.y) * (sY - targetPt.y));
      double tX = jitter(c, targetPt.x, dist, false, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      double tY = jitter(c, targetPt.y, dist, true, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      hasPrevJitter = true;
      c.msSinceShotFired = 0;
      
      firingBeam = true;
      beamAge = 0;
      beamShotsFired = 0;
      if (subBeamFlickers == null || subBeamFlickers.length != bs.subBeams.size()) { subBeamFlickers = new double[bs.subBeams.size()]; }
      // The beam sweeps in a random direction through the jittered point. The fade-in share of
      // moveDistance lies before the point and the rest after it, both halved. Fade times
      // 200/600/200 with distance 100 put the start 10 px back and the end 40 px ahead.
      double moveAngle = c.r.nextDouble() * PI * 2;
      double preSteadyDist = bs.fadeInTime * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime) * bs.moveDistance;
      double postSteadyDist = (bs.steadyTime + bs.fadeOutTime) * 1.0 / (bs.fadeInTime + bs.steadyTime + bs.fadeOutTime) * bs.moveDistance;
      beamStartPositionX = (int) (tX - StrictMath.cos(moveAngle) * preSteadyDist / 2);
      beamStartPositionY = (int) (tY - StrictMath.sin(moveAngle) * preSteadyDist / 2);
      beamEndPositionX = (int) (tX + StrictMath.cos(moveAngle) * postSteadyDist / 2);
      beamEndPositionY = (int) (tY + StrictMath.sin(moveAngle) * postSteadyDist / 2);
      // Beam shots are not created here; updateBeam makes them from next tick on.
      weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, beamStartPositionX, beamStartPositionY);
    } else {      
      // Weapon, not beam
      double shotSpeed = type.getShotSpeed(ship.currentBonuses);
      // Slow shots expected to take over 3000 ms to arrive raise a dodgeableShot event for a
      // target ship ready for commands.
      if (targetShip != null && shotSpeed < 0.3 && approximateDist / (shotSpeed + 0.001) > 3000 && targetShip.readyForCommand()) {
        c.exceptionalCombatEvents.add(new ExceptionalCombatEvent("dodgableShot " + type.name, c.sideOf(targetShip), muzzleCenterX, muzzleCenterY, null, targetShip));
      }
      // Lead is 85% of the target's x speed times the travel time. Distance 600 at speed 0.5 gives
      // 1200 ms, and x speed 0.05 then gives 60 px, aimed 51 px ahead.
      double approximateTravelTime = approximateDist / shotSpeed;
      double targetXSpeed = targetShip != null ? targetShip.getxSpeed() : 0;
      double tXLead = targetXSpeed * approximateTravelTime;
      double tXLeadMult = 0.85;
      weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, targetPt.x + tXLead * tXLeadMult, targetPt.y);
      // If the led angle falls outside the fire arc, lead is dropped and the weapon aims straight
      // at the point.
      if (!type.getFireArc(ship.currentBonuses).contains(weaponAngle)) {
        tXLeadMult = 0;
        weaponAngle = Direction.radiansFromTo(muzzleCenterX, muzzleCenterY, targetPt.x, targetPt.y);
      }
      
      Pt muz = currentMuzzle();
      double sX = muz.x;
      double sY = muz.y;
      double dist = StrictMath.sqrt((sX - targetPt.x) * (sX - targetPt.x) + (sY - targetPt.y) * (sY - targetPt.y));
      double tX = jitter(c, targetPt.x + tXLead * tXLeadMult, dist, false, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      double tY = jitter(c, targetPt.y, dist, true, jitterMult, targetTroop != null ? type.getFixedInaccuracyVsTroops(ship.currentBonuses) : 0);
      hasPrevJitter = true;
      c.msSinceShotFired = 0;
      // Multi-shot weapons jitter each projectile around the shared aim point. Each shot gets a
      // speed factor of 1 + (random - 0.5) * variation, at least 0.1, so variation 0.2 gives 0.9
      // to 1.1.
      int numShots = type.getNumShots(ship.currentBonuses);
      double ssv = type.getShotSpeedVariation(ship.currentBonuses);
      if (numShots > 1) {
        for (int shotN = 0; shotN < numShots; shotN++) {
          double tX2 = multiShotJitter(c, tX, dist);
          double tY2 = multiShotJitter(c, tY, dist);
          Shot shot = targetShip != null ? new Shot(targetShip, tX2, tY2, ship, sX, sY, self,
              StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv)) : new Shot(targetTroop, tX2, tY2, ship, sX, sY, self,
              StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv));
          c.shots.add(shot);
          // Only shots at speed 0.5 or more with a shot image get a trail, sized from the image
          // height.
          if (shotSpeed >= 0.5 && wa.shot != null) {
            c.trails.add(new Trail(shot, wa.shot[0].srcHeight * 0.5 + 1));
          }
        }
      } else {
        Shot shot = targetShip != null ? new Shot(targetShip, tX, tY, ship, sX, sY, self,
            StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv)) : new Shot(targetTroop, tX, tY, ship, sX, sY, self,
            StrictMath.max(0.1, 1 + (c.r.nextDouble() - 0.5) * ssv));
        c.shots.add(shot);
        if (shotSpeed >= 0.5 && wa.shot != null) {
          c.trails.add(new Trail(shot, wa.shot[0].srcHeight * 0.5 + 1));
        }
      }
    }
    
    recoil = wa.recoil;
    if (wa.barrelAnimation != null) {
      BarrelAnimation ba = wa.barrelAnimation;
      if (!ba.loopConstantly) {
        if (ba.loop) {
          if (ba.finishLoopCycle) {
            // Looping barrels that finish their cycle run until the end of the cycle that contains
            // this shot. Offset 250, 100 ms per shot and a 300 ms cycle give ceil(350/300) * 300 -
            // 250 = 350 ms. Other loops add msPerShot per shot, and one-shot animations restart
            // from zero for their full length.
            barrelAnimationCooldown = (int) StrictMath.ceil((barrelAnimationOffset + ba.msPerShot) * 1.0 / ba.totalLength) * ba.totalLength - barrelAnimationOffset;
          } else {
            barrelAnimationCooldown += ba.msPerShot;
          }
        } else {
          barrelAnimationOffset = 0;
          barrelAnimationCooldown = ba.totalLength;
        }
      }
    }
    
    // Mobile ships are pushed opposite to the barrel direction.
    if (ship.type.mobile) {
      double forceAmt = type.getRecoilForce(ship.currentBonuses);
      ship.setxForce(ship.getxForce() - StrictMath.cos(weaponAngle) * forceAmt);
      ship.setyForce(ship.getyForce() - StrictMath.sin(weaponAngle) * forceAmt);
    }
    msSinceFired = 0;
    return true;
  }
  
  /**
   * Applies one delivered unit from a crewman. Repair and water also play their sounds at the
   * module's centre.
   */
  public void giveResource(Resource r, Combat c, boolean onViewingSide) {
    int soundX = ship.getIntX() + ship.gridXToWorldX(x, type.getW()) * 16 + type.getW() * 16 / 2;
    int soundY = ship.getIntY() + y * 16 + type.getH() * 16 / 2;
    switch (r) {
      case AMMO:
        ammoForClip++;
        // Every ammoPerClip deliveries add a full clip. With 2 per clip and a clip of 4, the
        // second delivery adds 4 shots. Each delivery restarts the clip reload cooldown.
        if (ammoForClip >= type.getAmmoPerClip(ship.currentBonuses)) {
          ammoForClip -= type.getAmmoPerClip(ship.currentBonuses);
          ammoLeft += type.getClip(ship.currentBonuses);
        }
        clipReloadCooldown = type.getClipReloadTime(ship.currentBonuses);
        break;
      case COAL:
        // Coal adds burn time on top of what is left.
        msUntilCoal += type.getCoalReload(ship.currentBonuses);
        break;
      case REPAIR:
        c.play(MiscCombatSound.REPAIR, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
        // Healing is capped at getMaxRepairToHP. Reaching the cap clears damageReported.
        hp = StrictMath.min(getMaxRepairToHP(), hp + EmpireStat.REPAIR_AMOUNT.get(ship.currentBonuses).intValue());
        if (hp == getMaxRepairToHP()) {
          damageReported = false;
        }
        break;
      case WATER:
        c.play(MiscCombatSound.QUENCH, soundX, soundY, ship.getxSpeed(), ship.getySpeed(), onViewingSide);
        // Water lowers fire by the empire's quench amount, down to zero.
        fire = StrictMath.max(0, fire - EmpireStat.FIRE_QUENCH_AMOUNT.get(ship.currentBonuses).intValue());
        break;
    }
  }
  
  /**
   * Penetration absorption from closed shells: the largest of (1 - openness) * closed absorb over
   * all shells. A half-open shell with absorb 10 gives 5.
   */
  public int getShellPenAbsorb() {
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (wa == null) { return 0; }
    int absorb = 0;
    for (int i = 0; i < wa.shells.size(); i++) {
      WeaponAppearance.Shell shell = wa.shells.get(i);
      double o = shell.getOpenness(this);
      absorb = StrictMath.max(absorb, (int) ((1 - o) * shell.shellClosedPenAbsorb));
    }
    return absorb;
  }
  
  /**
   * Same rule as getShellPenAbsorb, applied to blast absorption.
   */
  public int getShellBlastAbsorb() {
    WeaponAppearance wa = type.weaponAppearance(ship.currentBonuses);
    if (wa == null) { return 0; }
    int absorb = 0;
    for (int i = 0; i < wa.shells.size(); i++) {
      WeaponAppearance.Shell shell = wa.shells.get(i);
      double o = shell.getOpenness(this);
      absorb = StrictMath.max(absorb, (int) ((1 - o) * shell.shellClosedBlastAbsorb));
    }
    return absorb;
  }
  
  /**
   * Combines position, type name, hp, fire and the firing and coal timers only. Resources, ammo
   * and animation state do not affect it.
   */
  public int cheapHash() {
    int h = 7;
    h = h * 31 + x;
    h = h * 31 + y;
    h = h * 31 + type.name.hashCode();
    h = h * 31 + hp;
    h = h * 31 + fire;
    h = h * 31 + shootAccumulator;
    h = h * 31 + reTargetAccumulator;
    h = h * 31 + retryFindingTargetCooldown;
    h = h * 31 + msUntilCoal;
    return h;
  }
  
  /**
   * Builds a fresh module. The sound counter starts at a random offset below getSoundEvery, so the
   * sound-every-N cycle starts at a different shot for each module. The loop keys get a unique
   * numeric suffix.
   */
  public Module(Airship ship, ModuleType type, int x, int y) {
    this.ship = ship;
    this.type = type;
    this.x = x;
    this.y = y;
    this.fireSoundCounter = ANIM_R.nextInt(type.getSoundEvery(ship.currentBonuses));
    // Must come after ship and type are set, since it reads their bonuses.
    repairFully();
    setupJobs();
    fireLoopKey = type.name + " f" + LOOP_SOUND_COUNTER;
    runningLoopKey = type.name + " r" + LOOP_SOUND_COUNTER;
    LOOP_SOUND_COUNTER++;
    for (Wheel.Spec ws : type.getWheelSpecs()) {
      wheels.add(new Wheel(ws, ship));
    }
    for (Leg.Spec ls : type.getLegSpecs()) {
      legs.add(new Leg(ls, ship, this));
    }
    for (TentacleSpec ts : type.getTentacleSpecs()) {
      tentacles.add(new Tentacle(ts));
    }
    // The alternate stepping leg starts half way round the leg list.
    altLegIndex = legs.size() / 2;
  }
  
  /**
   * Serialises the saved state. Resources are top-level keys named after the enum constants. The
   * fixated target is stored as side, ship and tile indices and only while the tile still belongs
   * to its ship. Jitter and beam fields are written only when active.
   */
  public JSONObject toJSON(Combat c) {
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
    .put("msSinceFired", msSinceFired);
    for (Map.Entry<Resource, Integer> r : resources.entrySet()) {
      o.put(r.getKey().name(), r.getValue());
    }
    if (externalPaint != null) {
      o.put("externalPaint", externalPaint.name);
    }
    // Indices rather than objects are stored; finish turns them back into references.
    if (c != null && prevTarget != null && prevTargetShip != null && prevTargetShip.tiles.contains(prevTarget)) {
      sides : for (Side s : c.sides) {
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
  
  /**
   * Rebuilds a module from toJSON output. Optional keys fall back to defaults. repairFully is not
   * run, so resources and hp come only from the stored keys. Target fixation is left for finish.
   */
  public Module(JSONObject o, Airship ship) {
    this.ship = ship;
    String typeName = o.getString("type");
    // Each matching substitution replaces the type name in order, so a later entry can remap the
    // result of an earlier one.
    for (Substitution sub : all(Substitution.class)) {
      if (typeName.equals(sub.fromModule) && sub.forTypes.contains(ship.type)) {
        typeName = sub.toModule;
      }
    }
    this.type = ModuleType.ofName(typeName);
    this.x = o.getInt("x");
    this.y = o.getInt("y");
    this.ammoLeft = o.getInt("ammoLeft");
    this.shootAccumulator = o.optInt("shootAccumulator", 0);
    this.reTargetAccumulator = o.optInt("reTargetAccumulator", 0);
    this.msUntilCoal = o.getInt("msUntilCoal");
    this.fire = o.getInt("fire");
    // When the key is absent, the field's current value of 0 is kept.
    this.explodeFuze = o.optInt("explodeFuze", explodeFuze);
    this.burntOut = o.optBoolean("burntOut", false);
    this.hp = o.getInt("hp");
    // Without a stored lowest hp, the current hp is used, which leaves the full repair gap
    // available.
    this.lowestHP = o.optInt("lowestHP", hp);
    this.clipReloadCooldown = o.optInt("clipReloadCooldown", 0);
    this.retryFindingTargetCooldown = o.optInt("retryFindingTargetCooldown", 0);
    this.fired = o.optBoolean("fired", false);
    // Unlike the other constructor, the sound offset uses an empty bonus set.
    this.fireSoundCounter = ANIM_R.nextInt(type.getSoundEvery(empty()));
    this.destructionTime = o.optInt("destructionTime", 0);
    this.ammoForClip = o.optInt("ammoForClip", 0);
    this.msSinceFired = o.optInt("msSinceFired", 100000);
    if (o.has("externalPaint")) {
      this.externalPaint = PaintType.valueOf(o.getString("externalPaint"));
    }
    for (Resource r : Resource.values()) {
      if (o.has(r.name())) {
        resources.put(r, o.getInt(r.name()));
      }
    }
    setupJobs();
    for (Wheel.Spec ws : type.getWheelSpecs()) {
      wheels.add(new Wheel(ws, ship));
    }
    for (Leg.Spec ls : type.getLegSpecs()) {
      legs.add(new Leg(ls, ship, this));
    }
    for (TentacleSpec ts : type.getTentacleSpecs()) {
      tentacles.add(new Tentacle(ts));
    }
    // The barrel angle is not saved, so it is reset to the arc middle.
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
  
  /**
   * Runs after every side's ships are loaded in their saved order. It resolves the stored side,
   * ship and tile indices and restores aim memory.
   */
  public void finish(JSONObject o, Combat c) {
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
  
  /**
   * Creates the module's fixed job list from the type and current bonuses. It makes up to three
   * repair/water pairs with divisors 1–3, one StaffJob per crew slot numbered from 0, ready and
   * guard jobs numbered from 1, one AmmoJob per delivery in a clip, a CoalJob for coal burners,
   * one InjuryJob per sickbay bed, and fixed guard jobs.
   */
  private void setupJobs() {
    for (int i = 0; i < StrictMath.min(3, this.type.getOccupableTileCount()); i++) {
      jobs.add(new RepairJob(i + 1));
      jobs.add(new WaterJob(i + 1));
    }
    // StaffJob 0 is the slot that staffJobPriority and isCaptain treat as the commander on command
    // modules.
    for (int i = 0; i < type.getCrew(ship.currentBonuses); i++) {
      jobs.add(new StaffJob(i));
    }
    for (int i = 0; i < type.getOptionalCrew(ship.currentBonuses); i++) {
      jobs.add(new ReadyJob(i + 1));
    }
    // Ammo jobs exist only for clip weapons, one per delivery needed to fill a clip.
    if (this.type.getClip(ship.currentBonuses) > 0) {
      for (int i = 0; i < this.type.getAmmoPerClip(ship.currentBonuses); i++) {
        jobs.add(new AmmoJob(i + 1));
      }
    }
    if (this.type.getCoalReload(ship.currentBonuses) > 0) {
      jobs.add(new CoalJob());
    }
    for (int i = 0; i < this.type.getSickbay(ship.currentBonuses); i++) {
      jobs.add(new InjuryJob(i));
    }
    for (int i = 0; i < this.type.getRecommendedGuards(ship.currentBonuses); i++) {
      jobs.add(new GuardJob(i + 1));
    }
    for (int i = 0; i < this.type.getFixedGuards(ship.currentBonuses); i++) {
      jobs.add(new FixedGuardJob());
    }
  }
  
  /**
   * Job that brings repair units to this module. The k-th repair job has its priority divided by
   * k.
   */
  private class RepairJob implements Job {
    int div;
    
    @Override public Module module() { return self; }
    @Override public Resource resource() { return REPAIR; }
    
    public RepairJob(int div) { this.div = div; }

    @Override
    public double priority() {
      // The first term is integer division and so is 0, 1 or 2. With maxHP 100, hp 60 gives 0 +
      // 0.05 and hp 40 gives 1.05, before dividing by div. Focusing on repair multiplies it by
      // four.
      return ((getMaxHP() - hp) * 2 / getMaxHP() + 0.05) / div *
          (ship.focusOnRepair ? 4 : 1);
    }

    @Override
    public boolean active() {
      // Only alive, unburning modules more than 20 hp below their repair cap need repair.
      return hp > 0 && hp < (getMaxRepairToHP() - 20) && fire == 0;
    }
    
    public String toString() { return "Repair " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.doesWork; }
    public boolean requiredUnoccupied() { return type.getWater(ship.currentBonuses) == 0 && type.getCoal(ship.currentBonuses) == 0 && type.getLift(ship.currentBonuses) == 0; }
  }
  
  /**
   * Job that carries ammo to this clip weapon. The n-th job's priority is divided by n.
   */
  public class AmmoJob implements Job {
    private final int n;

    public AmmoJob(int n) { this.n = n; }
    
    @Override public Module module() { return self; }
    @Override public Resource resource() { return AMMO; }
    
    @Override
    public double priority() {
      // An empty clip ranks at 1.5 times the staffing priority.
      if (ammoLeft <= 0) {
        return staffJobPriority(ship, self, type, n) * 1.5 / n;
      }
      // Otherwise the priority falls with ammo already loaded. Fully staffed with 3 rounds left
      // and n = 1 gives 0.5 / 4 = 0.125, and focusing on shooting multiplies it by four.
      return (fullyStaffed() ? 0.5 : 0.2) / (StrictMath.max(0, ammoLeft) + 1) *
          (ship.focusOnShooting ? 4 : 1) / n;
    }

    @Override
    public boolean active() {
      // Active while the clip is not full and hp is above three times the fire intensity.
      return type.getClip(ship.currentBonuses) > 0 && ammoLeft < type.getClip(ship.currentBonuses) && hp > 0 && hp > fire * 3;
    }
    
    public String toString() { return "Fetch ammo for " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return true; }    
  }
  
  /**
   * Job that brings water to a burning module. The k-th job's priority is divided by k.
   */
  private class WaterJob implements Job {
    int div;
    
    @Override public Module module() { return self; }
    
    public WaterJob(int div) { this.div = div; }

    @Override public Resource resource() { return WATER; }
    
    @Override
    public double priority() {
      // Damage and fire both raise urgency. With maxHP 100, hp 60 and fire 2, priority is 1.2 + 2
      // = 3.2 before dividing by div.
      return ((getMaxHP() - hp) * 3.0 / getMaxHP() + fire) / div *
          (ship.focusOnFirefighting ? 4 : 1);
    }

    @Override
    public boolean active() {
      return fire > 0;
    }
    
    public String toString() { return "Put out fire at " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return false; }
  }

  /**
   * Priority for crewing a module, shared by StaffJob and by empty-clip ammo and coal jobs. Rules
   * are checked in order. Lift modules rank 20 in the air and 0.001 grounded. Grounded propulsion
   * on a flying ship ranks 0.001. Focus settings lift propulsion and usable weapons. Command slot
   * 0 ranks 40.
   */
  public static double staffJobPriority(Airship ship, Module self, ModuleType type, int n) {
    if (type.getLift(ship.constructionBonuses) > 0) {
      return ship.grounded() ? 0.001 : 20;
    }
    if (!ship.type.onGround && type.getPropulsion(ship.currentBonuses) > 0 &&
          ship.grounded()) {
      return 0.001;
    }
    // Subtracting n * 0.01 makes lower-numbered slots slightly preferred: slot 0 gives 8.9 and
    // slot 2 gives 8.88.
    if (type.getPropulsion(ship.currentBonuses) > 0 && ship.focusOnMoving) {
      return 8.9 - n * 0.01;
    }
    // Weapon focus applies only when the weapon has ammo or needs none and its last attempt found
    // a target.
    if (type.isWeapon() && ship.focusOnShooting && 
          (self.ammoLeft > 0 || self.type.getClip(ship.currentBonuses) == 0) && !self.noValidTarget) {
      return 2.8 - n * 0.01;
    }
    if (type.getCommand(ship.currentBonuses) > 0 && n == 0) {
      return 40;
    }
    return 0.7 - n * 0.01;
  }
  
  /**
   * Job for one crew slot. Slot n = 0 on a command module is the captain's.
   */
  public class StaffJob implements Job {
    int n;
    
    @Override public Module module() { return self; }
    
    public StaffJob(int n) { this.n = n; }

    @Override public Resource resource() { return null; }
    
    @Override
    public double priority() {
      return staffJobPriority(ship, self, type, n);
    }

    @Override
    public boolean active() {
      // Active only for types needing crew, while the module is alive and hp is above three times
      // the fire intensity.
      return type.getCrew(ship.currentBonuses) > 0 && hp > 0 && hp > fire * 3;
    }
    
    public String toString() { return "Man " + type.getName(); }
    /**
     * Uses the unbonused command value, so captaincy does not depend on the ship's current
     * bonuses.
     */
    public boolean isCaptain() { return self.type.getCommand(empty()) > 0 && n == 0; }
    public boolean requiredType(CrewType ct) { return ct.doesWork; }
    public boolean requiredUnoccupied() { return type.getLift(empty()) == 0; }
  }
  
  /**
   * Optional standby job with a tiny priority, so it is filled only when nothing else is wanted.
   */
  public class ReadyJob implements Job {
    int div;
    
    @Override public Module module() { return self; }
    
    public ReadyJob(int div) { this.div = div; }

    @Override public Resource resource() { return null; }
    
    @Override
    public double priority() {
      return 0.000001 / div;
    }

    @Override
    public boolean active() {
      return hp > 0 && fire == 0;
    }
    
    public String toString() { return "Be ready at " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return type.getCoal(ship.currentBonuses) == 0 && type.getWater(ship.currentBonuses) == 0; }
  }
  
  /**
   * Guard post with a very high priority of one million, active while the module is alive and not
   * burning.
   */
  public class FixedGuardJob implements Job {
    
    @Override public Module module() { return self; }
    
    @Override public Resource resource() { return null; }

    @Override
    public double priority() { return 1000000; }

    @Override
    public boolean active() { return hp > 0 && fire == 0; }
    
    public String toString() { return "Guard " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.doesGuard; }
    public boolean requiredUnoccupied() { return true; }    
  }
  
  /**
   * Recommended guard post. Priority rises with its number: 0.7, 1.4, 2.1 and so on.
   */
  public class GuardJob implements Job {
    int mul;
    
    @Override public Module module() { return self; }
    
    public GuardJob(int mul) { this.mul = mul; }

    @Override public Resource resource() { return null; }
    
    @Override
    public double priority() {
      return 0.7 * mul;
    }

    @Override
    public boolean active() {
      return hp > 0 && fire == 0;
    }
    
    public String toString() { return "Guard " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.doesGuard; }
    public boolean requiredUnoccupied() { return true; }    
  }
  
  /**
   * Job that keeps a coal burner supplied.
   */
  public class CoalJob implements Job {
    
    @Override public Module module() { return self; }
    
    @Override public Resource resource() { return COAL; }
    
    @Override
    public double priority() {
      // With no coal left, it ranks at three times the slot-1 staffing priority.
      if (msUntilCoal <= 0) {
        return staffJobPriority(ship, self, type, 1) * 3;
      }
      // Urgency rises as burn time runs out. Fully staffed non-lift modules use 1000 and lift
      // modules 10000. Otherwise 600 when focusing on movement, else 12. At 750 ms left and fully
      // staffed, priority is 0.1 + 1000 / 1000 = 1.1.
      return 0.1 + (fullyStaffed() ? (type.getLift(ship.constructionBonuses) > 0 ? 10000 : 1000) : (ship.focusOnMoving ? 600 : 12)) /
          (msUntilCoal + 250.0);
    }

    @Override
    public boolean active() {
      int cr = type.getCoalReload(ship.currentBonuses);
      // Active while the stored burn time is below one full coal reload.
      return cr > 0 && msUntilCoal < cr && hp > 0;
    }
    
    public String toString() { return "Fetch coal for " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return type.getLift(empty()) == 0; }
  }
  
  /**
   * Job that brings injured crew to a sickbay module.
   */
  private class InjuryJob implements Job {
    private int index;
    
    @Override public Module module() { return self; }
    
    @Override public Resource resource() { return Resource.INJURED; }

    @Override public double priority() { return 1.2; }
    
    public InjuryJob(int index) { this.index = index; }

    @Override
    public boolean active() {
      // Only a living, fully staffed sickbay accepts patients.
      if (hp <= 0 || !fullyStaffed()) { return false; }
      int patients = 0;
      for (int ci = 0, csz = ship.crew.size(); ci < csz; ci++) {
        Crewman c = ship.crew.get(ci);
        // Counts injured crew on the module. Dead crew are counted too when the type has
        // necromancy.
        if (c.currentTile.module == self && c.hp < c.type.maxHP && (type.necromancy(ship.currentBonuses) || c.alive())) {
          patients++;
        }
      }
      // Each job index stands for one free bed. With 3 beds and 1 patient, jobs 0 and 1 are active
      // and job 2 is not.
      return (patients + index) < type.getSickbay(ship.currentBonuses);
    }
    
    public String toString() { return "Fetch injured for " + type.getName(); }
    public boolean isCaptain() { return false; }
    public boolean requiredType(CrewType ct) { return ct.crewEffectiveness > 0; }
    public boolean requiredUnoccupied() { return false; }
  }
}
