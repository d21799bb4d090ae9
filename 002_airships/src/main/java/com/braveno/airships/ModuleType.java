package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/** A kind of ship module (e.g. a gun, an engine or a cabin), loaded from the data files. */
public strictfp class ModuleType extends Loadable {
	public static ArrayList<Object> interesting;
	public HashMap<String,ShipwideModifier> shipwideModifiers = new HashMap<>();

	public ModuleType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean availableFor(ShipType shipType) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public BeamSpec beamSpec(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canResupplyInCombat(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ParticleType destructionParticle(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double destructionParticleDensity(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawAsBlueprint(MyDraw d, double v1, double v2, int i1, boolean b, int i2, BonusSet bonuses, float fl) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int explodeFuzeLength(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getAccuracyBonus(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getAdjacencyBonusStrength(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getAmmo(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getAmmoPerClip(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Appearance getApp(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Appearance getApp(BonusSet bonuses, double v) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<BonusSet> getAppBonuses() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ArrayList<ModuleType.FragmentImg>> getAppFragments(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ArrayList<ModuleType.FragmentImg>> getAppWreckage(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArmourType getArmourType() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getBlastDmg(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getBlastSplashRadius(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getClip(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getClipReloadTime(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCoal(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCoalReload(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getCollisionDamageReceivedMult(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCommand(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getCost(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCrew(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ModuleType.ModuleParticleEmitter> getDamagedOrDestroyedEmitters(BonusSet bonuses, boolean b1, boolean b2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getDestroyedHP(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getDestructionLength(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getDirectDmg(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ModuleType.ModuleParticleEmitter> getEmitters(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getExplodeDmg(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getExplodeHP(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getExplodeRadius(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<BonusSet> getExternalAppBonuses(boolean b1, boolean b2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ExternalApp> getExternalApps(BonusSet bonuses, boolean b1, boolean b2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ArrayList<ArrayList<ModuleType.FragmentImg>>> getExternalFragments(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Arc getFireArc(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getFireHP(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public SoundEffect getFireSound(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getFiredWeightDecrease(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getFixedGuards(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getFixedInaccuracyVsTroops(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ModuleType getFlippedIfAvailable() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getFragmentsDensity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getFragmentsFireMult() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getFragmentsSpeedMult() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getH() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getHardness(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getHp(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getInaccuracy(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean getInaccuracyFromWeather() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Arc getInnerTwoThirdsFireArc(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getJitterMerge(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean[] getLeftDoors() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<Leg.Spec> getLegSpecs() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getLift(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<Object> getLights(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getMaxRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getMaxUpRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getMaxXRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getMinXRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getMoveDelay(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getMultiShotJitter(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getNumShots(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean getObeysFireMode() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOccupableTileCount() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getOptimumRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOptionalCrew(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getPenDmg(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getPropulsion(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getQuarters(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getQuartersType(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getRecoilForce(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getRecommendedCrew(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getRecommendedGuards(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getReload(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getRepair(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Bonus getRequired() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean[] getRightDoors() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getShipHPBonus(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getShootTroopsRange(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getShotSpeed(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getShotSpeedVariation(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getSickbay(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getSoundEvery(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<Spring> getSprings() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getStructuralStressAmount(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getSupplyProvided(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getTargetAttractivenessMult(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<TentacleSpec> getTentacleSpecs() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Tether.Spec getTetherSpec(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public TileMask[][] getTileMasks(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean[] getUpDoors() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getW() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getWater(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] getWeight(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<Wheel.Spec> getWheelSpecs() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public GuidanceSystemInfo guidanceSystem(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasColoration() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasGenericDestructionFragments() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasLift() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasResources() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasSpecificDestroyedExternalAppearances() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hidden() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] hitParticle(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isExternal() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isFlipped() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isGun() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isSail() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isWeapon() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] maintenanceCost(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int msUntilPlayLoop(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double muzzleCenterX(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int muzzleCenterY(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object[] muzzleFlash(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double muzzleLength(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean necromancy(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static ModuleType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public SoundEffect runningLoop(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean runsWhenDestroyed() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean splashFriendlyFire(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean tentacleDeathSpasms() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public MapLocation.ConstructionEntry.Type variantType() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public WeaponAppearance weaponAppearance(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** A wreckage fragment image of a module, with its offset. */
	public static strictfp class FragmentImg {
		public int dx;
		public double dy;
		public Img flipped;
		public Img img;
		public SpritesheetBundle ssb;
	}

	/** A particle emitter of a module, e.g. smoke from a damaged engine. */
	public static strictfp class ModuleParticleEmitter {
	}
}
