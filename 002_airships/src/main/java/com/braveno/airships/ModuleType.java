/*
 * Builds one module kind from a JSON object and answers queries about it for the rest of the game.
 * Most stats, sounds, appearances and particle names are stored as BonusableValue and resolved
 * against a BonusSet at each query, so one type can show different numbers or looks under
 * different bonuses. The constructor fills every field once; finish() must then run over all
 * loaded types to rebuild the interesting list and give every type the same set of
 * shipwide-modifier names. FragmentImg reads each images folder's fragments.txt once and caches
 * it, and the wheel, leg, appearance and external-fragment lookups all read from that cache.
 * ModuleParticleEmitter and Light each parse their own small JSON objects for the emitter and
 * light lists.
 */
package com.braveno.airships;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;
import org.apache.commons.io.FileUtils;
import org.json.*;

/**
 * A kind of ship module (e.g. a gun, an engine or a cabin), loaded from the data files. Keys: name,
 * w, h (tiles), app (Appearance), and optional: appsByFill (Appearances shown by how full the
 * module's stores are), externalApps, damagedExternalApps, destroyedExternalApps ([{appearance, x,
 * y}]), weaponAppearance, fireArc (Arc), beam, guidance, tether, fireSound, runningLoop (SoundEffect),
 * emitters, damagedEmitters, destroyedEmitters ([{x, y, type, emitProbability, numParticles?,
 * sound?}]), lights ([{x, y, radius, clr}]), wheels, legs, tentacles, springs, destructionParticle,
 * hitParticle, muzzleFlash (ParticleType names), quartersType (CrewType name), the numbers read in
 * the constructor (each a BonusableValue: plain, or {"value":v, "bonuses":{BONUS:v2}}), and flags:
 * external, flipped, flippedVersion (name), hidden, required (Bonus), shipTypes (ShipType names,
 * default all), armourType (ArmourType name of the module's own armour), gun, sail, coloration,
 * interesting, genericDestructionFragments, runsWhenDestroyed, tentacleDeathSpasms,
 * inaccuracyFromWeather, obeysFireMode, upDoors, leftDoors, rightDoors (booleans
 * per column or row, default all open), fragmentsDensity, fragmentsFireMult, fragmentsSpeedMult,
 * variantType (VariantType).
 */
public strictfp class ModuleType extends Loadable {
	/** The types marked "interesting", rebuilt after each load. */
	public static ArrayList<ModuleType> interesting = new ArrayList<ModuleType>();
	/**
	 * Keyed by modifier name. The constructor adds only the names this type's JSON declares;
	 * finish() later adds an empty entry for every name any other type declares, so after loading
	 * all types hold the same key set.
	 */
	public HashMap<String,ShipwideModifier> shipwideModifiers = new HashMap<>();

	/** The editor category (key "category"), or null if the editor does not list the type. */
	public final ModuleCategory category;
	/**
	 * Size in tiles. The door arrays take their lengths from these (upDoors from w, leftDoors and
	 * rightDoors from h), and getTileMasks cuts the image into 16-pixel tiles over this grid.
	 */
	private final int w, h;
	private final boolean external, flipped, hidden, gun, sail, coloration, isInteresting, genericDestructionFragments, runsWhenDestroyed, tentacleDeathSpasms, inaccuracyFromWeather, obeysFireMode;
	private final String flippedVersion;
	private final Bonus required;
	private final EnumSet<ShipType> shipTypes = EnumSet.noneOf(ShipType.class);
	private final ArmourType armourType;
	private final boolean[] upDoors, leftDoors, rightDoors;
	private final double fragmentsDensity, fragmentsSpeedMult;
	private final int fragmentsFireMult;
	private final VariantType variantType;

	/**
	 * Its default is crew's base value, so the constructor must read crew before this field.
	 */
	private final BonusableValue<Integer> recommendedCrew;
	private final BonusableValue<Appearance> app;
	private final BonusableValue<ArrayList<Appearance>> appsByFill;
	/**
	 * When the damaged or destroyed key is absent, the field holds the very same object as its
	 * fallback; hasSpecificDestroyedExternalAppearances depends on that reference identity.
	 */
	private final BonusableValue<ArrayList<ExternalApp>> externalApps, damagedExternalApps, destroyedExternalApps;
	private final BonusableValue<WeaponAppearance> weaponAppearance;
	/**
	 * The inner arc is derived from fireArc rather than read from JSON, so it follows fireArc
	 * under every bonus.
	 */
	private final BonusableValue<Arc> fireArc, innerTwoThirdsFireArc;
	private final BonusableValue<BeamSpec> beam;
	private final BonusableValue<GuidanceSystemInfo> guidance;
	private final BonusableValue<Tether.Spec> tether;
	private final BonusableValue<SoundEffect> fireSound, runningLoop;
	private final BonusableValue<ArrayList<ModuleParticleEmitter>> emitters, damagedEmitters, destroyedEmitters;
	private final BonusableValue<ArrayList<Light>> lights;
	/**
	 * Held as names and resolved only when queried, through particle() and getQuartersType; a null
	 * name means none.
	 */
	private final BonusableValue<String> destructionParticle, hitParticle, muzzleFlash, quartersType;
	private final ArrayList<Wheel.Spec> wheelSpecs = new ArrayList<Wheel.Spec>();
	private final ArrayList<Leg.Spec> legSpecs = new ArrayList<Leg.Spec>();
	private final ArrayList<TentacleSpec> tentacleSpecs = new ArrayList<TentacleSpec>();
	private final ArrayList<Spring> springs = new ArrayList<Spring>();
	/**
	 * Cache for getTileMasks, keyed by sheet plus the first frame's source position, so
	 * appearances that share a frame share one mask grid.
	 */
	private final HashMap<String, TileMask[][]> tileMasks = new HashMap<String, TileMask[][]>();

	private final BonusableValue<Integer> hp;
	private final BonusableValue<Integer> cost;
	private final BonusableValue<Integer> weight;
	private final BonusableValue<Integer> crew;
	private final BonusableValue<Integer> optionalCrew;
	private final BonusableValue<Integer> recommendedGuards;
	private final BonusableValue<Integer> fixedGuards;
	private final BonusableValue<Integer> ammo;
	private final BonusableValue<Integer> coal;
	private final BonusableValue<Integer> water;
	private final BonusableValue<Integer> repair;
	private final BonusableValue<Integer> sickbay;
	private final BonusableValue<Integer> quarters;
	private final BonusableValue<Integer> command;
	private final BonusableValue<Integer> lift;
	private final BonusableValue<Integer> propulsion;
	private final BonusableValue<Integer> reload;
	private final BonusableValue<Integer> clip;
	private final BonusableValue<Integer> ammoPerClip;
	private final BonusableValue<Integer> clipReloadTime;
	private final BonusableValue<Integer> coalReload;
	private final BonusableValue<Integer> numShots;
	private final BonusableValue<Integer> penDmg;
	private final BonusableValue<Integer> blastDmg;
	private final BonusableValue<Integer> directDmg;
	private final BonusableValue<Integer> maxRange;
	private final BonusableValue<Integer> maxUpRange;
	private final BonusableValue<Integer> maxXRange;
	private final BonusableValue<Integer> minXRange;
	private final BonusableValue<Integer> inaccuracy;
	private final BonusableValue<Integer> explodeHP;
	private final BonusableValue<Integer> explodeDmg;
	private final BonusableValue<Integer> explodeRadius;
	private final BonusableValue<Integer> explodeFuzeLength;
	private final BonusableValue<Integer> destroyedHP;
	private final BonusableValue<Integer> destructionLength;
	private final BonusableValue<Integer> firedWeightDecrease;
	private final BonusableValue<Integer> soundEvery;
	private final BonusableValue<Integer> targetAttractivenessMult;
	private final BonusableValue<Integer> msUntilPlayLoop;
	private final BonusableValue<Integer> muzzleCenterY;
	private final BonusableValue<Integer> shipHPBonus;
	private final BonusableValue<Integer> maintenanceCost;
	private final BonusableValue<Integer> supplyProvided;
	private final BonusableValue<Integer> structuralStressAmount;
	private final BonusableValue<Integer> moveDelay;
	private final BonusableValue<Integer> hardness;
	private final BonusableValue<Double> fireHP;
	private final BonusableValue<Double> adjacencyBonusStrength;
	private final BonusableValue<Double> fixedInaccuracyVsTroops;
	private final BonusableValue<Double> jitterMerge;
	private final BonusableValue<Double> multiShotJitter;
	private final BonusableValue<Double> optimumRange;
	private final BonusableValue<Double> recoilForce;
	private final BonusableValue<Double> shootTroopsRange;
	private final BonusableValue<Double> shotSpeed;
	private final BonusableValue<Double> shotSpeedVariation;
	private final BonusableValue<Double> muzzleCenterX;
	private final BonusableValue<Double> muzzleLength;
	private final BonusableValue<Double> destructionParticleDensity;
	private final BonusableValue<Double> accuracyBonus;
	private final BonusableValue<Double> collisionDamageReceivedMult;
	private final BonusableValue<Integer> blastSplashRadius;
	private final BonusableValue<Boolean> canResupplyInCombat;
	private final BonusableValue<Boolean> necromancy;
	private final BonusableValue<Boolean> splashFriendlyFire;
	public ModuleType(JSONObject o) {
		super(o.getString("name"));
		// With no "category" key the type has no category, and ModuleCategory.getContents never
		// returns it.
		category = o.has("category") ? ModuleCategory.ofName(o.getString("category")) : null;
		w = o.getInt("w");
		h = o.getInt("h");
		external = o.optBoolean("external", false);
		flipped = o.optBoolean("flipped", false);
		// optString with a null default leaves the field null when the key is absent, which
		// getFlippedIfAvailable reads as "no twin".
		flippedVersion = o.optString("flippedVersion", null);
		hidden = o.optBoolean("hidden", false);
		gun = o.optBoolean("gun", false);
		sail = o.optBoolean("sail", false);
		coloration = o.optBoolean("coloration", false);
		isInteresting = o.optBoolean("interesting", false);
		genericDestructionFragments = o.optBoolean("genericDestructionFragments", false);
		runsWhenDestroyed = o.optBoolean("runsWhenDestroyed", false);
		tentacleDeathSpasms = o.optBoolean("tentacleDeathSpasms", false);
		// These two flags default to true, unlike the other flags here, which default to false.
		inaccuracyFromWeather = o.optBoolean("inaccuracyFromWeather", true);
		obeysFireMode = o.optBoolean("obeysFireMode", true);
		required = o.has("required") ? Bonus.ofName(o.getString("required")) : null;
		// An absent list means every ship type, but an empty list leaves the set empty, so the
		// type fits no ship. Enum.valueOf throws IllegalArgumentException on an unknown name.
		JSONArray sts = o.optJSONArray("shipTypes");
		for (int i = 0; i < (sts == null ? 0 : sts.length()); i++) {
			shipTypes.add(ShipType.valueOf(sts.getString(i)));
		}
		if (sts == null) {
			shipTypes.addAll(EnumSet.allOf(ShipType.class));
		}
		armourType = o.has("armourType") ? ArmourType.ofName(o.getString("armourType")) : null;
		// Each array has to give at least as many booleans as the module has columns (up) or rows
		// (left, right); a shorter one makes JSONArray.getBoolean throw. Extra entries are
		// ignored.
		upDoors = doors(o.optJSONArray("upDoors"), w);
		leftDoors = doors(o.optJSONArray("leftDoors"), h);
		rightDoors = doors(o.optJSONArray("rightDoors"), h);
		fragmentsDensity = o.optDouble("fragmentsDensity", 1);
		fragmentsSpeedMult = o.optDouble("fragmentsSpeedMult", 1);
		fragmentsFireMult = o.optInt("fragmentsFireMult", 1);
		// Defaults to LIST; a name that is not a constant makes Enum.valueOf throw.
		variantType = VariantType.valueOf(o.optString("variantType", "LIST"));
		// Each number is read plain or with per-bonus values; the third argument is used when the
		// key is absent. Most defaults are 0, but hp, numShots, soundEvery and
		// targetAttractivenessMult default to 1, moveDelay to 300 and hardness to 5.
		hp = BonusableValue.intFromJSON(o, "hp", 1);
		cost = BonusableValue.intFromJSON(o, "cost", 0);
		weight = BonusableValue.intFromJSON(o, "weight", 0);
		crew = BonusableValue.intFromJSON(o, "crew", 0);
		optionalCrew = BonusableValue.intFromJSON(o, "optionalCrew", 0);
		recommendedGuards = BonusableValue.intFromJSON(o, "recommendedGuards", 0);
		fixedGuards = BonusableValue.intFromJSON(o, "fixedGuards", 0);
		ammo = BonusableValue.intFromJSON(o, "ammo", 0);
		coal = BonusableValue.intFromJSON(o, "coal", 0);
		water = BonusableValue.intFromJSON(o, "water", 0);
		repair = BonusableValue.intFromJSON(o, "repair", 0);
		sickbay = BonusableValue.intFromJSON(o, "sickbay", 0);
		quarters = BonusableValue.intFromJSON(o, "quarters", 0);
		command = BonusableValue.intFromJSON(o, "command", 0);
		lift = BonusableValue.intFromJSON(o, "lift", 0);
		propulsion = BonusableValue.intFromJSON(o, "propulsion", 0);
		reload = BonusableValue.intFromJSON(o, "reload", 0);
		clip = BonusableValue.intFromJSON(o, "clip", 0);
		ammoPerClip = BonusableValue.intFromJSON(o, "ammoPerClip", 0);
		clipReloadTime = BonusableValue.intFromJSON(o, "clipReloadTime", 0);
		coalReload = BonusableValue.intFromJSON(o, "coalReload", 0);
		numShots = BonusableValue.intFromJSON(o, "numShots", 1);
		penDmg = BonusableValue.intFromJSON(o, "penDmg", 0);
		blastDmg = BonusableValue.intFromJSON(o, "blastDmg", 0);
		directDmg = BonusableValue.intFromJSON(o, "directDmg", 0);
		maxRange = BonusableValue.intFromJSON(o, "maxRange", 0);
		maxUpRange = BonusableValue.intFromJSON(o, "maxUpRange", 0);
		maxXRange = BonusableValue.intFromJSON(o, "maxXRange", 0);
		minXRange = BonusableValue.intFromJSON(o, "minXRange", 0);
		inaccuracy = BonusableValue.intFromJSON(o, "inaccuracy", 0);
		explodeHP = BonusableValue.intFromJSON(o, "explodeHP", 0);
		explodeDmg = BonusableValue.intFromJSON(o, "explodeDmg", 0);
		explodeRadius = BonusableValue.intFromJSON(o, "explodeRadius", 0);
		explodeFuzeLength = BonusableValue.intFromJSON(o, "explodeFuzeLength", 0);
		destroyedHP = BonusableValue.intFromJSON(o, "destroyedHP", 0);
		destructionLength = BonusableValue.intFromJSON(o, "destructionLength", 0);
		firedWeightDecrease = BonusableValue.intFromJSON(o, "firedWeightDecrease", 0);
		soundEvery = BonusableValue.intFromJSON(o, "soundEvery", 1);
		targetAttractivenessMult = BonusableValue.intFromJSON(o, "targetAttractivenessMult", 1);
		msUntilPlayLoop = BonusableValue.intFromJSON(o, "msUntilPlayLoop", 0);
		muzzleCenterY = BonusableValue.intFromJSON(o, "muzzleCenterY", 0);
		shipHPBonus = BonusableValue.intFromJSON(o, "shipHPBonus", 0);
		maintenanceCost = BonusableValue.intFromJSON(o, "maintenanceCost", 0);
		supplyProvided = BonusableValue.intFromJSON(o, "supplyProvided", 0);
		structuralStressAmount = BonusableValue.intFromJSON(o, "structuralStressAmount", 0);
		moveDelay = BonusableValue.intFromJSON(o, "moveDelay", 300);
		hardness = BonusableValue.intFromJSON(o, "hardness", 5);
		fireHP = BonusableValue.doubleFromJSON(o, "fireHP", 0);
		adjacencyBonusStrength = BonusableValue.doubleFromJSON(o, "adjacencyBonusStrength", 1);
		fixedInaccuracyVsTroops = BonusableValue.doubleFromJSON(o, "fixedInaccuracyVsTroops", 0);
		jitterMerge = BonusableValue.doubleFromJSON(o, "jitterMerge", 0);
		multiShotJitter = BonusableValue.doubleFromJSON(o, "multiShotJitter", 0);
		optimumRange = BonusableValue.doubleFromJSON(o, "optimumRange", 0);
		recoilForce = BonusableValue.doubleFromJSON(o, "recoilForce", 0);
		shootTroopsRange = BonusableValue.doubleFromJSON(o, "shootTroopsRange", 0);
		shotSpeed = BonusableValue.doubleFromJSON(o, "shotSpeed", 0);
		shotSpeedVariation = BonusableValue.doubleFromJSON(o, "shotSpeedVariation", 0);
		muzzleCenterX = BonusableValue.doubleFromJSON(o, "muzzleCenterX", 0);
		muzzleLength = BonusableValue.doubleFromJSON(o, "muzzleLength", 0);
		destructionParticleDensity = BonusableValue.doubleFromJSON(o, "destructionParticleDensity", 0);
		// Multiplier-like values default to 1, so a module that omits them changes nothing.
		accuracyBonus = BonusableValue.doubleFromJSON(o, "accuracyBonus", 1);
		collisionDamageReceivedMult = BonusableValue.doubleFromJSON(o, "collisionDamageReceivedMult", 1);
		blastSplashRadius = BonusableValue.intFromJSON(o, "blastSplashRadius", 0);
		canResupplyInCombat = BonusableValue.booleanFromJSON(o, "canResupplyInCombat", true);
		necromancy = BonusableValue.booleanFromJSON(o, "necromancy", false);
		// recommendedCrew gets crew's base value as its default, so a type that sets only crew 3
		// also recommends 3.
		splashFriendlyFire = BonusableValue.booleanFromJSON(o, "splashFriendlyFire", false);		recommendedCrew = BonusableValue.intFromJSON(o, "recommendedCrew", crew.value);
		app = BonusableValue.fromJSON(o, "app", null, (x, b) -> new Appearance(x));
		appsByFill = BonusableValue.listFromJSON(o, "appsByFill", new ArrayList<Appearance>(), (x, b) -> new Appearance(x));
		externalApps = BonusableValue.listFromJSON(o, "externalApps", new ArrayList<ExternalApp>(), new ExternalApp.FromJSON());
		// If there are no damaged appearances, the field reuses externalApps. If there are no
		// destroyed ones, it reuses whatever the damaged field holds, which may itself be
		// externalApps. For example, with only damagedExternalApps given, destroyed and damaged
		// are the same object.
		damagedExternalApps = o.has("damagedExternalApps") ? BonusableValue.listFromJSON(o, "damagedExternalApps", null, new ExternalApp.FromJSON()) : externalApps;
		destroyedExternalApps = o.has("destroyedExternalApps") ? BonusableValue.listFromJSON(o, "destroyedExternalApps", null, new ExternalApp.FromJSON()) : damagedExternalApps;
		weaponAppearance = BonusableValue.fromJSON(o, "weaponAppearance", null, (x, b) -> new WeaponAppearance(x));
		fireArc = BonusableValue.fromJSON(o, "fireArc", null, new Arc.FromJSON());
		// Computed after fireArc is read, since it is derived from it.
		innerTwoThirdsFireArc = fireArc.derive(new Arc.InnerTwoThirds());
		beam = BonusableValue.fromJSON(o, "beam", null, new BeamSpec.FromJSON());
		guidance = BonusableValue.fromJSON(o, "guidance", null, new GuidanceSystemInfo.FromJSON());
		tether = BonusableValue.fromJSON(o, "tether", null, new Tether.Spec.FromJSON());
		// The flag tells the SoundEffect parser whether the sound loops: false for a shot, true
		// for the running loop.
		fireSound = soundFromJSON(o, "fireSound", false);
		runningLoop = soundFromJSON(o, "runningLoop", true);
		emitters = BonusableValue.listFromJSON(o, "emitters", new ArrayList<ModuleParticleEmitter>(), (x, b) -> new ModuleParticleEmitter(x));
		damagedEmitters = BonusableValue.listFromJSON(o, "damagedEmitters", new ArrayList<ModuleParticleEmitter>(), (x, b) -> new ModuleParticleEmitter(x));
		destroyedEmitters = BonusableValue.listFromJSON(o, "destroyedEmitters", new ArrayList<ModuleParticleEmitter>(), (x, b) -> new ModuleParticleEmitter(x));
		lights = BonusableValue.listFromJSON(o, "lights", new ArrayList<Light>(), (x, b) -> new Light(x));
		// Of the particle names, only the destruction particle has a default; the others stay
		// null, which means no particle.
		destructionParticle = BonusableValue.stringFromJSON(o, "destructionParticle", "explode_bits");
		hitParticle = BonusableValue.stringFromJSON(o, "hitParticle", null);
		muzzleFlash = BonusableValue.stringFromJSON(o, "muzzleFlash", null);
		quartersType = BonusableValue.stringFromJSON(o, "quartersType", null);
		// wheelSpec and legSpec look up fragment images by this type's name, so building them
		// reads the images folder's fragments.txt if it has not been read yet.
		JSONArray a = o.optJSONArray("wheels");
		for (int i = 0; a != null && i < a.length(); i++) {
			wheelSpecs.add(wheelSpec(a.getJSONObject(i)));
		}
		a = o.optJSONArray("legs");
		for (int i = 0; a != null && i < a.length(); i++) {
			legSpecs.add(legSpec(a.getJSONObject(i)));
		}
		a = o.optJSONArray("tentacles");
		for (int i = 0; a != null && i < a.length(); i++) {
			tentacleSpecs.add(new TentacleSpec(a.getJSONObject(i)));
		}
		a = o.optJSONArray("springs");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject so = a.getJSONObject(i);
			// xFriction and yFriction default to 0; a spring without any of the other four keys
			// makes getDouble or getInt throw.
			springs.add(new Spring(so.getDouble("xOffset"), so.getInt("length"), so.getInt("minCompressedLength"), so.getDouble("k"), so.optDouble("xFriction", 0), so.optDouble("yFriction", 0)));
		}
		JSONObject swms = o.optJSONObject("shipwideModifiers");
		if (swms != null) {
			for (String n : swms.keySet()) {
				// Each key creates a modifier under that name, built from the same
				// shipwideModifiers object.
				shipwideModifiers.put(n, new ShipwideModifier(n, swms, n, 0));
			}
		}
	}

	/** A sound given as a name (or name0, name1, ... if "<key>Variations" is given) or as a SoundEffect object. */
	private static BonusableValue<SoundEffect> soundFromJSON(JSONObject o, String key, boolean loop) {
		// A plain string is a shortcut with no bonus variants: it is wrapped as a single value,
		// with volume taken from "<key>Volume" (default 1) and a variation count from
		// "<key>Variations" if present. Anything else, including an absent key, goes through the
		// bonusable parser with a null default.
		if (o.opt(key) instanceof String) {
			double vol = o.optDouble(key + "Volume", 1);
			return BonusableValue.of(o.has(key + "Variations") ? new SoundEffect(o.getString(key), o.getInt(key + "Variations"), vol) : new SoundEffect(o.getString(key), vol));
		}
		return BonusableValue.fromJSON(o, key, null, new SoundEffect.FromJSON(loop));
	}

	/**
	 * A null array means every opening is a door. Otherwise entry i gives the state of column or
	 * row i.
	 */
	private static boolean[] doors(JSONArray a, int n) {
		boolean[] d = new boolean[n];
		for (int i = 0; i < n; i++) {
			d[i] = a == null || a.getBoolean(i);
		}
		return d;
	}

	/** Keys: xOffset, radius, segmentStride, wheel, upperLink, lowerLink (Appearances). */
	private Wheel.Spec wheelSpec(JSONObject o) {
		Wheel.Spec s = new Wheel.Spec();
		s.xOffset = o.getInt("xOffset");
		s.radius = o.getDouble("radius");
		s.segmentStride = o.optDouble("segmentStride", 0);
		s.wheel = new Appearance(o.getJSONObject("wheel"));
		s.upperLink = new Appearance(o.getJSONObject("upperLink"));
		s.lowerLink = new Appearance(o.getJSONObject("lowerLink"));
		// frames always returns at least one list, so get(0) cannot fail; it is empty if
		// fragments.txt has no "wheel <name> 0". The empty bonus key means wheels have no
		// bonus-specific fragments.
		s.wheelFrag.addAll(FragmentImg.frames(mod, "wheel " + name, "").get(0));
		s.upperLinkFrag.addAll(FragmentImg.frames(mod, "upperLink " + name, "").get(0));
		s.lowerLinkFrag.addAll(FragmentImg.frames(mod, "lowerLink " + name, "").get(0));
		return s;
	}

	/** Keys: xOffset, yOffset, upperLimbLength, foot, upperLeg, lowerLeg (Appearances). */
	private Leg.Spec legSpec(JSONObject o) {
		Leg.Spec s = new Leg.Spec();
		s.xOffset = o.getInt("xOffset");
		s.yOffset = o.optInt("yOffset", 0);
		s.upperLimbLength = o.getDouble("upperLimbLength");
		s.foot = new Appearance(o.getJSONObject("foot"));
		s.upperLeg = new Appearance(o.getJSONObject("upperLeg"));
		s.lowerLeg = new Appearance(o.getJSONObject("lowerLeg"));
		// Only the two leg segments get fragments; the foot has none.
		s.upperLegFrag.addAll(FragmentImg.frames(mod, "upperLeg " + name, "").get(0));
		s.lowerLegFrag.addAll(FragmentImg.frames(mod, "lowerLeg " + name, "").get(0));
		return s;
	}

	/** Rebuilds what depends on all types; runs after loading, before ShipwideModifier.finish(). */
	static void finish() {
		// Assigns a new list instead of clearing the old one, so a reload keeps no types from an
		// earlier load.
		interesting = new ArrayList<ModuleType>();
		// A sorted set, so every type receives the missing names in the same order, each name
		// once.
		TreeSet<String> swmNames = new TreeSet<String>();
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			if (mt.isInteresting) { interesting.add(mt); }
			swmNames.addAll(mt.shipwideModifiers.keySet());
		}
		// This second pass can only start after the first has gathered names from all types.
		// Filling gaps inside the first loop would miss names declared by types that come later.
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			for (String n : swmNames) {
				if (!mt.shipwideModifiers.containsKey(n)) {
					// An empty JSONObject gives the filler modifier no configured values of its
					// own.
					mt.shipwideModifiers.put(n, new ShipwideModifier(n, new JSONObject(), n, 0));
				}
			}
		}
	}

	public static ModuleType ofName(String s) {
		return Loadable.ofName(ModuleType.class, s);
	}

	/** The name in the current language. */
	public String getName() {
		// The translation key is "mod_" followed by the internal name.
		return Lang._t("mod_" + name);
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public boolean availableFor(ShipType shipType) {
		return shipTypes.contains(shipType);
	}

	public Bonus getRequired() {
		return required;
	}

	public boolean hidden() {
		return hidden;
	}

	public boolean isExternal() {
		return external;
	}

	public boolean isFlipped() {
		return flipped;
	}

	/** The mirrored twin named by flippedVersion, if it is loaded; else this type. */
	public ModuleType getFlippedIfAvailable() {
		// Falls back to this type when no twin is named or the named one is not loaded, so callers
		// always get a usable type.
		return flippedVersion != null && Loadable.hasOfName(ModuleType.class, flippedVersion) ? ofName(flippedVersion) : this;
	}

	public boolean isGun() {
		return gun;
	}

	public boolean isSail() {
		return sail;
	}

	/** Whether the module fires at targets: it has a fire arc. */
	public boolean isWeapon() {
		// Checks only the base arc. A type whose arc exists only under a bonus does not count as a
		// weapon here.
		return fireArc.value != null;
	}

	public boolean hasColoration() {
		return coloration;
	}

	public boolean hasGenericDestructionFragments() {
		return genericDestructionFragments;
	}

	public boolean hasLift() {
		// Uses the base lift only, so bonuses are ignored.
		return lift.value > 0;
	}

	/** Whether the module stores ammunition, coal, water or repair supplies. */
	public boolean hasResources() {
		// Adds the four base store sizes, so a type with ammo 2 and nothing else counts, and all
		// zero does not.
		return ammo.value + coal.value + water.value + repair.value > 0;
	}

	public boolean hasSpecificDestroyedExternalAppearances() {
		// Compares references, not contents: it is true only when destroyedExternalApps was read
		// from its own key.
		return destroyedExternalApps != damagedExternalApps;
	}

	public boolean runsWhenDestroyed() {
		return runsWhenDestroyed;
	}

	public boolean tentacleDeathSpasms() {
		return tentacleDeathSpasms;
	}

	public boolean getInaccuracyFromWeather() {
		return inaccuracyFromWeather;
	}

	public boolean getObeysFireMode() {
		return obeysFireMode;
	}

	/** The tiles crew can stand in: all of an inner module, or of an external one that is crewed; else none. */
	public int getOccupableTileCount() {
		// Uses base crew. For example, an inner 2x3 module gives 6, an external 2x3 one with crew
		// 1 gives 6, and an external one with crew 0 gives 0.
		return !external || crew.value > 0 ? w * h : 0;
	}

	/**
	 * One entry per column, true for an open door; the left and right arrays hold one entry per
	 * row. The array returned is the field itself.
	 */
	public boolean[] getUpDoors() {
		return upDoors;
	}

	public boolean[] getLeftDoors() {
		return leftDoors;
	}

	public boolean[] getRightDoors() {
		return rightDoors;
	}

	public double getFragmentsDensity() {
		return fragmentsDensity;
	}

	public int getFragmentsFireMult() {
		return fragmentsFireMult;
	}

	public double getFragmentsSpeedMult() {
		return fragmentsSpeedMult;
	}

	public VariantType variantType() {
		return variantType;
	}

	/** The armour the module has of its own, or null if its tiles take the ship's armour plates. */
	public ArmourType getArmourType() {
		return armourType;
	}

	public ArrayList<Wheel.Spec> getWheelSpecs() {
		return wheelSpecs;
	}

	public ArrayList<Leg.Spec> getLegSpecs() {
		return legSpecs;
	}

	public ArrayList<TentacleSpec> getTentacleSpecs() {
		return tentacleSpecs;
	}

	public ArrayList<Spring> getSprings() {
		return springs;
	}

	public int getRecommendedCrew(BonusSet bonuses) {
		return recommendedCrew.get(bonuses);
	}

	public Appearance getApp(BonusSet bonuses) {
		return app.get(bonuses);
	}

	/**
	 * The appearance for a fill level from 0 (empty stores) to 1 (full): one of appsByFill, from
	 * the first at 0 to the last at 1; the plain app if there are none.
	 */
	public Appearance getApp(BonusSet bonuses, double fill) {
		ArrayList<Appearance> l = appsByFill.get(bonuses);
		if (l.isEmpty()) {
			return app.get(bonuses);
		}
		// Maps fill onto the list index by rounding and then clamps. With three appearances, fill
		// 0.5 gives round(1.0)=1, the middle one; fill 0.2 gives round(0.4)=0; fill 1.3 gives 2.6,
		// rounded to 3 and clamped to 2; a negative fill clamps to 0.
		return l.get((int) StrictMath.max(0, StrictMath.min(l.size() - 1, StrictMath.round(fill * (l.size() - 1)))));
	}

	/** The bonus sets under which the appearance differs from the plain one. */
	public ArrayList<BonusSet> getAppBonuses() {
		ArrayList<BonusSet> l = app.bonusSets();
		// Drops the first entry, which these callers treat as the plain set.
		l.remove(0);
		return l;
	}

	/** Per frame of the appearance, the fragments it breaks into (GenerateDeriveds' mapping). */
	public ArrayList<ArrayList<FragmentImg>> getAppFragments(BonusSet bonuses) {
		// Looks up "<name> 0", "<name> 1", and so on, each with the suffix of the bonus that
		// supplies the current appearance.
		return FragmentImg.frames(mod, name, FragmentImg.bonusKey(app, bonuses));
	}

	/** Per frame of the appearance, the wreckage left at its bottom. */
	public ArrayList<ArrayList<FragmentImg>> getAppWreckage(BonusSet bonuses) {
		ArrayList<ArrayList<FragmentImg>> l = new ArrayList<ArrayList<FragmentImg>>();
		// One entry per frame of the appearance chosen under these bonuses, keyed "<name> <i>
		// wreckage" plus the bonus suffix. A missing key gives an empty list for that frame.
		for (int i = 0; i < app.get(bonuses).frames.size(); i++) {
			l.add(FragmentImg.get(mod, name + " " + i + " wreckage" + FragmentImg.bonusKey(app, bonuses)));
		}
		return l;
	}

	/** Per external appearance, per frame, its fragments. */
	public ArrayList<ArrayList<ArrayList<FragmentImg>>> getExternalFragments(BonusSet bonuses) {
		ArrayList<ArrayList<ArrayList<FragmentImg>>> l = new ArrayList<ArrayList<ArrayList<FragmentImg>>>();
		// External appearance i uses the key "<name> ex i"; frames then adds the frame number,
		// giving keys such as "CANNON ex 0 0".
		for (int i = 0; i < externalApps.get(bonuses).size(); i++) {
			l.add(FragmentImg.frames(mod, name + " ex " + i, FragmentImg.bonusKey(externalApps, bonuses)));
		}
		return l;
	}

	private BonusableValue<ArrayList<ExternalApp>> externalApps(boolean damaged, boolean destroyed) {
		// Destroyed wins over damaged, and undamaged uses the plain list. Because of the
		// constructor's fallbacks, every branch has a list.
		return destroyed ? destroyedExternalApps : damaged ? damagedExternalApps : externalApps;
	}

	public ArrayList<ExternalApp> getExternalApps(BonusSet bonuses, boolean damaged, boolean destroyed) {
		return externalApps(damaged, destroyed).get(bonuses);
	}

	public ArrayList<BonusSet> getExternalAppBonuses(boolean damaged, boolean destroyed) {
		ArrayList<BonusSet> l = externalApps(damaged, destroyed).bonusSets();
		l.remove(0);
		return l;
	}

	/** How the module shows in blueprint style (the bundle's BLUEPRINT sheet) at x, y. */
	public void drawAsBlueprint(MyDraw d, double x, double y, int time, boolean flipped, int dy, BonusSet bonuses, float alpha) {
		Appearance a = app.get(bonuses);
		// Draws from the "<src>BLUEPRINT" sheet. XOR with the type's own flag means a flipped type
		// drawn flipped shows unmirrored. Alpha is scaled and clamped: 0.5 gives 127 after the int
		// cast, and 1.2 gives 255.
		a.drawFromSheet(d, a.src + "BLUEPRINT", x, y + dy, time, flipped ^ this.flipped, new Clr(255, 255, 255, (int) StrictMath.max(0, StrictMath.min(255, alpha * 255))));
	}

	/** Per tile of the module (row, column), which of its pixels are solid, from its appearance. */
	public TileMask[][] getTileMasks(BonusSet bonuses) {
		Appearance a = app.get(bonuses);
		// Only the first frame is used for masks, so animated frames share the first frame's
		// solidity.
		String key = a.src + " " + a.frames.get(0).srcX + " " + a.frames.get(0).srcY;
		TileMask[][] tm = tileMasks.get(key);
		if (tm == null) {
			// If the image cannot be loaded, every tile is FULL. Otherwise tile (tx 1, ty 2) is
			// read from srcX + 16, srcY + 32. The grid is indexed [row][column].
			BufferedImage img = SpriteUtils.loadBufferedImage(a.src);
			tm = new TileMask[h][w];
			for (int ty = 0; ty < h; ty++) {
				for (int tx = 0; tx < w; tx++) {
					tm[ty][tx] = img == null ? TileMask.FULL : TileMask.fromImage(img, a.frames.get(0).srcX + tx * 16, a.frames.get(0).srcY + ty * 16);
				}
			}
			tileMasks.put(key, tm);
		}
		return tm;
	}

	public WeaponAppearance weaponAppearance(BonusSet bonuses) {
		return weaponAppearance.get(bonuses);
	}

	public Arc getFireArc(BonusSet bonuses) {
		return fireArc.get(bonuses);
	}

	public Arc getInnerTwoThirdsFireArc(BonusSet bonuses) {
		return innerTwoThirdsFireArc.get(bonuses);
	}

	public BeamSpec beamSpec(BonusSet bonuses) {
		return beam.get(bonuses);
	}

	public GuidanceSystemInfo guidanceSystem(BonusSet bonuses) {
		return guidance.get(bonuses);
	}

	public Tether.Spec getTetherSpec(BonusSet bonuses) {
		return tether.get(bonuses);
	}

	public SoundEffect getFireSound(BonusSet bonuses) {
		return fireSound.get(bonuses);
	}

	public SoundEffect runningLoop(BonusSet bonuses) {
		return runningLoop.get(bonuses);
	}

	public ArrayList<ModuleParticleEmitter> getEmitters(BonusSet bonuses) {
		return emitters.get(bonuses);
	}

	/** The emitters of a destroyed module, else of a damaged one, else none. */
	public ArrayList<ModuleParticleEmitter> getDamagedOrDestroyedEmitters(BonusSet bonuses, boolean damaged, boolean destroyed) {
		// Destroyed takes precedence over damaged. An intact module gets a new empty list each
		// call, not the stored default list.
		return destroyed ? destroyedEmitters.get(bonuses) : damaged ? damagedEmitters.get(bonuses) : new ArrayList<ModuleParticleEmitter>();
	}

	public ArrayList<Light> getLights(BonusSet bonuses) {
		return lights.get(bonuses);
	}

	private static ParticleType particle(BonusableValue<String> v, BonusSet bonuses) {
		String n = v.get(bonuses);
		// A null name gives a null particle, for example when hitParticle was never set.
		return n == null ? null : ParticleType.ofName(n);
	}

	public ParticleType destructionParticle(BonusSet bonuses) {
		return particle(destructionParticle, bonuses);
	}

	public ParticleType hitParticle(BonusSet bonuses) {
		return particle(hitParticle, bonuses);
	}

	public ParticleType muzzleFlash(BonusSet bonuses) {
		return particle(muzzleFlash, bonuses);
	}

	/** The crew type the module's quarters house, or null for the ship's ordinary crew. */
	public CrewType getQuartersType(BonusSet bonuses) {
		String n = quartersType.get(bonuses);
		// Null means the module's quarters are for the ship's ordinary crew.
		return n == null ? null : Loadable.ofName(CrewType.class, n);
	}

	public int getHp(BonusSet bonuses) {
		return hp.get(bonuses);
	}

	public int getCost(BonusSet bonuses) {
		return cost.get(bonuses);
	}

	public int getWeight(BonusSet bonuses) {
		return weight.get(bonuses);
	}

	public int getCrew(BonusSet bonuses) {
		return crew.get(bonuses);
	}

	public int getOptionalCrew(BonusSet bonuses) {
		return optionalCrew.get(bonuses);
	}

	public int getRecommendedGuards(BonusSet bonuses) {
		return recommendedGuards.get(bonuses);
	}

	public int getFixedGuards(BonusSet bonuses) {
		return fixedGuards.get(bonuses);
	}

	public int getAmmo(BonusSet bonuses) {
		return ammo.get(bonuses);
	}

	public int getCoal(BonusSet bonuses) {
		return coal.get(bonuses);
	}

	public int getWater(BonusSet bonuses) {
		return water.get(bonuses);
	}

	public int getRepair(BonusSet bonuses) {
		return repair.get(bonuses);
	}

	public int getSickbay(BonusSet bonuses) {
		return sickbay.get(bonuses);
	}

	public int getQuarters(BonusSet bonuses) {
		return quarters.get(bonuses);
	}

	public int getCommand(BonusSet bonuses) {
		return command.get(bonuses);
	}

	public int getLift(BonusSet bonuses) {
		return lift.get(bonuses);
	}

	public int getPropulsion(BonusSet bonuses) {
		return propulsion.get(bonuses);
	}

	public int getReload(BonusSet bonuses) {
		return reload.get(bonuses);
	}

	public int getClip(BonusSet bonuses) {
		return clip.get(bonuses);
	}

	public int getAmmoPerClip(BonusSet bonuses) {
		return ammoPerClip.get(bonuses);
	}

	public int getClipReloadTime(BonusSet bonuses) {
		return clipReloadTime.get(bonuses);
	}

	public int getCoalReload(BonusSet bonuses) {
		return coalReload.get(bonuses);
	}

	public int getNumShots(BonusSet bonuses) {
		return numShots.get(bonuses);
	}

	public int getPenDmg(BonusSet bonuses) {
		return penDmg.get(bonuses);
	}

	public int getBlastDmg(BonusSet bonuses) {
		return blastDmg.get(bonuses);
	}

	public int getDirectDmg(BonusSet bonuses) {
		return directDmg.get(bonuses);
	}

	public int getMaxRange(BonusSet bonuses) {
		return maxRange.get(bonuses);
	}

	public int getMaxUpRange(BonusSet bonuses) {
		return maxUpRange.get(bonuses);
	}

	public int getMaxXRange(BonusSet bonuses) {
		return maxXRange.get(bonuses);
	}

	public int getMinXRange(BonusSet bonuses) {
		return minXRange.get(bonuses);
	}

	public int getInaccuracy(BonusSet bonuses) {
		return inaccuracy.get(bonuses);
	}

	public int getExplodeHP(BonusSet bonuses) {
		return explodeHP.get(bonuses);
	}

	public int getExplodeDmg(BonusSet bonuses) {
		return explodeDmg.get(bonuses);
	}

	public int getExplodeRadius(BonusSet bonuses) {
		return explodeRadius.get(bonuses);
	}

	public int explodeFuzeLength(BonusSet bonuses) {
		return explodeFuzeLength.get(bonuses);
	}

	public int getDestroyedHP(BonusSet bonuses) {
		return destroyedHP.get(bonuses);
	}

	public int getDestructionLength(BonusSet bonuses) {
		return destructionLength.get(bonuses);
	}

	public int getFiredWeightDecrease(BonusSet bonuses) {
		return firedWeightDecrease.get(bonuses);
	}

	public int getSoundEvery(BonusSet bonuses) {
		return soundEvery.get(bonuses);
	}

	public int getTargetAttractivenessMult(BonusSet bonuses) {
		return targetAttractivenessMult.get(bonuses);
	}

	public int msUntilPlayLoop(BonusSet bonuses) {
		return msUntilPlayLoop.get(bonuses);
	}

	public int muzzleCenterY(BonusSet bonuses) {
		return muzzleCenterY.get(bonuses);
	}

	public int getShipHPBonus(BonusSet bonuses) {
		return shipHPBonus.get(bonuses);
	}

	public int maintenanceCost(BonusSet bonuses) {
		return maintenanceCost.get(bonuses);
	}

	public int getSupplyProvided(BonusSet bonuses) {
		return supplyProvided.get(bonuses);
	}

	public int getStructuralStressAmount(BonusSet bonuses) {
		return structuralStressAmount.get(bonuses);
	}

	public int getMoveDelay(BonusSet bonuses) {
		return moveDelay.get(bonuses);
	}

	public int getHardness(BonusSet bonuses) {
		return hardness.get(bonuses);
	}

	public double getFireHP(BonusSet bonuses) {
		return fireHP.get(bonuses);
	}

	public double getAdjacencyBonusStrength(BonusSet bonuses) {
		return adjacencyBonusStrength.get(bonuses);
	}

	public double getFixedInaccuracyVsTroops(BonusSet bonuses) {
		return fixedInaccuracyVsTroops.get(bonuses);
	}

	public double getJitterMerge(BonusSet bonuses) {
		return jitterMerge.get(bonuses);
	}

	public double getMultiShotJitter(BonusSet bonuses) {
		return multiShotJitter.get(bonuses);
	}

	public double getOptimumRange(BonusSet bonuses) {
		return optimumRange.get(bonuses);
	}

	public double getRecoilForce(BonusSet bonuses) {
		return recoilForce.get(bonuses);
	}

	public double getShootTroopsRange(BonusSet bonuses) {
		return shootTroopsRange.get(bonuses);
	}

	public double getShotSpeed(BonusSet bonuses) {
		return shotSpeed.get(bonuses);
	}

	public double getShotSpeedVariation(BonusSet bonuses) {
		return shotSpeedVariation.get(bonuses);
	}

	public double muzzleCenterX(BonusSet bonuses) {
		return muzzleCenterX.get(bonuses);
	}

	public double muzzleLength(BonusSet bonuses) {
		return muzzleLength.get(bonuses);
	}

	public double destructionParticleDensity(BonusSet bonuses) {
		return destructionParticleDensity.get(bonuses);
	}

	public double getAccuracyBonus(BonusSet bonuses) {
		return accuracyBonus.get(bonuses);
	}

	public double getCollisionDamageReceivedMult(BonusSet bonuses) {
		return collisionDamageReceivedMult.get(bonuses);
	}

	public int getBlastSplashRadius(BonusSet bonuses) {
		return blastSplashRadius.get(bonuses);
	}

	public boolean canResupplyInCombat(BonusSet bonuses) {
		return canResupplyInCombat.get(bonuses);
	}

	public boolean necromancy(BonusSet bonuses) {
		return necromancy.get(bonuses);
	}

	public boolean splashFriendlyFire(BonusSet bonuses) {
		return splashFriendlyFire.get(bonuses);
	}

	/**
	 * A fragment image of a module, armour plate, wheel or leg, with its offset from the top left
	 * of the image it was cut from. The fragments are cut by GenerateDeriveds into the sheet
	 * <bundle>FRAGMENTS and listed in images/fragments.txt, three lines each: the key (for example
	 * "CANNON 0", "CANNON 0 wreckage", "CANNON ex 0 0", "arm LT_WOOD 0 1", "wheel TRACKS 0", with
	 * " BONUS" appended under a bonus), the sheet, and "x y w h xOffset yOffset" (the slot has a
	 * margin of one pixel).
	 */
	public static strictfp class FragmentImg {
		/**
		 * Offsets, with the one-pixel slot margin from fragments.txt already taken off.
		 */
		public int dx;
		public double dy;
		/**
		 * A mirrored copy made once at load time, so drawing does not have to flip each time.
		 */
		public Img flipped;
		public Img img;
		/**
		 * Null when the bundle named by the sheet is not loaded.
		 */
		public SpritesheetBundle ssb;

		/** Per images folder (the base data's, or a mod's), its mapping from key to fragments. */
		private static final HashMap<File, HashMap<String, ArrayList<FragmentImg>>> MAPPINGS = new HashMap<File, HashMap<String, ArrayList<FragmentImg>>>();

		/** Forgets the mappings read, so that the next use reads them again. */
		static synchronized void clearMappings() {
			MAPPINGS.clear();
		}

		private static synchronized HashMap<String, ArrayList<FragmentImg>> mapping(Mod mod) {
			// A null mod means the base game's data/images folder; otherwise the mod's own images
			// folder.
			File dir = mod == null ? new File(new File(AGame.getStaticGameDirectory(), "data"), "images") : new File(mod.dir, "images");
			HashMap<String, ArrayList<FragmentImg>> m = MAPPINGS.get(dir);
			if (m != null) {
				return m;
			}
			m = new HashMap<String, ArrayList<FragmentImg>>();
			// The map is stored before the file is read, so a folder without fragments.txt is
			// checked once and from then on yields no fragments.
			MAPPINGS.put(dir, m);
			File f = new File(dir, "fragments.txt");
			if (!f.exists()) {
				return m;
			}
			List<String> lines;
			try {
				lines = FileUtils.readLines(f, "UTF-8");
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			for (int i = 0; i + 2 < lines.size(); i += 3) {
				String sheet = lines.get(i + 1).trim();
				String[] n = lines.get(i + 2).trim().split(" ");
				FragmentImg fi = new FragmentImg();
				// The bundle name is the sheet name minus its "FRAGMENTS" suffix; "XFRAGMENTS"
				// gives "X". A sheet without the suffix is used as it is.
				String bundle = sheet.endsWith("FRAGMENTS") ? sheet.substring(0, sheet.length() - "FRAGMENTS".length()) : sheet;
				fi.ssb = Loadable.hasOfName(SpritesheetBundle.class, bundle) ? SpritesheetBundle.ofName(bundle) : null;
				fi.img = new Img(sheet, Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]), false);
				fi.flipped = fi.img.flip();
				fi.dx = Integer.parseInt(n[4]) - 1;
				fi.dy = Integer.parseInt(n[5]) - 1;
				// Several records may share a key; they are added to its list in file order.
				m.computeIfAbsent(lines.get(i).trim(), k -> new ArrayList<FragmentImg>()).add(fi);
			}
			return m;
		}

		/** The fragments listed under key, or none. */
		static ArrayList<FragmentImg> get(Mod mod, String key) {
			ArrayList<FragmentImg> l = mapping(mod).get(key);
			// Returns the cached list itself when the key exists, and a new empty list otherwise.
			return l == null ? new ArrayList<FragmentImg>() : l;
		}

		/** Per frame "<key> <i><bonusKey>", for as long as there are such entries (at least one, maybe empty). */
		static ArrayList<ArrayList<FragmentImg>> frames(Mod mod, String key, String bonusKey) {
			ArrayList<ArrayList<FragmentImg>> l = new ArrayList<ArrayList<FragmentImg>>();
			HashMap<String, ArrayList<FragmentImg>> m = mapping(mod);
			// Index 0 is always added, even if absent. After that the loop stops at the first
			// missing index: with keys "K 0" and "K 2", only frame 0 is returned, and with no keys
			// one empty list is returned.
			for (int i = 0; i == 0 || m.containsKey(key + " " + i + bonusKey); i++) {
				l.add(get(mod, key + " " + i + bonusKey));
			}
			return l;
		}

		/** The key suffix of the bonus under which v takes its value in bonuses ("" for the base value). */
		static String bonusKey(BonusableValue<?> v, BonusSet bonuses) {
			for (BonusSet bs : v.bonusSets()) {
				// Finds the first non-empty bonus set whose value is the same object as the value
				// under the given bonuses and is not the base value; its first bonus names the
				// suffix. Because the checks compare references, a bonus value equal to the base
				// but held in a separate object still counts as a bonus. If the current value is
				// the base, the result is "".
				if (!bs.list().isEmpty() && v.get(bonuses) == v.get(bs) && v.get(bonuses) != v.value) {
					return " " + bs.list().get(0).name;
				}
			}
			return "";
		}
	}

	/**
	 * A particle emitter of a module, e.g. smoke from a damaged engine. Keys: x, y (pixels from the
	 * module's top left), type (ParticleType name), emitProbability (per ms), numParticles
	 * (default 1), sound (optional).
	 */
	public static strictfp class ModuleParticleEmitter {
		public final double x, y;
		public final ParticleType type;
		public final double emitProbability;
		public final int numParticles;
		public final String sound;

		public ModuleParticleEmitter(JSONObject o) {
			x = o.getDouble("x");
			y = o.getDouble("y");
			type = ParticleType.ofName(o.getString("type"));
			emitProbability = o.getDouble("emitProbability");
			// numParticles defaults to 1 and sound to null; the other four keys are required, and
			// a missing one makes the getter throw.
			numParticles = o.optInt("numParticles", 1);
			sound = o.optString("sound", null);
		}
	}

	/** A light a running module gives. Keys: x, y (pixels from its top left), radius, clr {r,g,b,a}. */
	public static strictfp class Light {
		public final double x, y, radius;
		public final Clr clr;

		public Light(JSONObject o) {
			x = o.getDouble("x");
			y = o.getDouble("y");
			radius = o.getDouble("radius");
			JSONObject c = o.getJSONObject("clr");
			// r, g and b are required, while alpha defaults to 255, which is fully opaque.
			clr = new Clr(c.getInt("r"), c.getInt("g"), c.getInt("b"), c.optInt("a", 255));
		}
	}
}
