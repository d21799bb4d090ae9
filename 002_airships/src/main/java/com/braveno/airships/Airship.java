package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import org.json.*;

/** A ship (airship, landship or building) in combat, in the editor or in a campaign fleet: its grid of modules, armour and decals, crew and state. */
public strictfp class Airship extends GridBody {
	public static Clr AMMO_FG;
	public static Clr COAL_REAL_FG;
	public static org.newdawn.slick.Color FIRE_ARC_ARC;
	public static org.newdawn.slick.Color FIRE_ARC_DISABLED_ARC;
	public static org.newdawn.slick.Color FIRE_ARC_DISABLED_LINE;
	public static org.newdawn.slick.Color FIRE_ARC_LINE;
	public static Clr REPAIR_FG;
	public static Clr WATER_FG;
	public TacticalAI ai;
	public AircraftBehaviourMode aircraftMode;
	public double backDrag;
	public Airship board;
	public ArrayList<Crewman> boarders = new ArrayList<>();
	public double bottomDrag;
	public boolean captured;
	public int commandPoints;
	public BonusSet constructionBonuses;
	public ArrayList<Crewman> crew = new ArrayList<>();
	public BonusSet currentBonuses;
	public double dangerCache;
	public ArrayList<Decal> decals = new ArrayList<>();
	public String designName;
	public boolean enginesRunning;
	public double exertedXForce;
	public double exertedYForce;
	public int explosionAmount;
	public Airship fireAt;
	public FireMode fireMode;
	public boolean flipTo;
	public boolean flipped;
	public boolean focusOnFirefighting;
	public boolean focusOnMoving;
	public boolean focusOnRepair;
	public boolean focusOnShooting;
	public double frontDrag;
	public boolean grounding;
	public int hasBraked;
	public boolean hasHadSpringFriction;
	public boolean isBonusConstruction;
	public GridBody lastGrounded;
	public Pt lastPlaced;
	public boolean lastPlacedFlipped;
	public ArrayList<Module> modules = new ArrayList<>();
	public Pt moveTo;
	public int msSinceOnGround;
	public int msUntilNextSailFlap;
	public String networkID;
	public boolean releaseOneUseLift;
	public boolean releaseOneUsePropulsion;
	public boolean releaseOneUseWeapons;
	public boolean sitting;
	public boolean suspendiumRunning;
	public boolean switchedReserve;
	public int tempNumDesignCounter;
	public Airship tetherAt;
	public ArrayList<Tile> tiles = new ArrayList<>();
	public int timeMovingInSameXDirection;
	public double topDrag;
	public ShipType type;
	public int version;

	public Airship(Object obj) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Airship(JSONObject o, boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Airship(ShipType shipType, Locale locale, Random r) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Decal addDecal(DecalType decalType, int i1, int i2, int i3) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canAddDecal(DecalType decalType, int i1, int i2, int i3, List list) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canAddModule(ModuleType mt, int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canBeBoarded() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canFirefight() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canFly() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canGiveAircraftCommands() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canRepair() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canShoot() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void changeStat(String s, int i) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void clear() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Airship clone() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int commandPointsRequired() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void draw(MyDraw d, double v1, double v2, int i, boolean b1, boolean b2, boolean b3, CoatOfArms arms, boolean b4, Object obj, float fl1, org.newdawn.slick.Color color, float fl2, Clr clr) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawFireArcs(MyDraw d, double v1, double v2, double v3, boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void drawOutline(MyDraw d, double v1, double v2, boolean b, Clr clr) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean generatesCommandPoints() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getActiveCrewCount() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getBBHeight() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getBBWidth() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getBonusHPPerTile() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCost() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getHeight() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getInaccuracyMultiplier() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getIntX() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getIntY() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getMass() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOriginalAllQuartered() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOriginalAmmoCapacity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOriginalCoalCapacity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Airship getOriginalDesign() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOriginalRepairCapacity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getOriginalWaterCapacity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getPropulsion() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static String getRandomName(ShipType shipType, Locale locale, Random r) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getRefitCostFrom(Airship ship) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getRepairCapacity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public BonusSet getRequiredBonuses() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getSpeed() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getStat(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getStructuralStressHPMultiplier() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getTotalResource(Resource resource) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<Mod> getUsedMods() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getWidth() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int gridXToWorldX(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int gridXToWorldX(int i1, int i2, boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int groundOffset() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean grounded() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String harmlessReason() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasCrewType(CrewType crewType) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasCrewTypeAny(ArrayList<CrewType> arrayList) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasFlyers() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasModuleTypeAny(ModuleType mt) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasOneUseLift() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasOneUsePropulsion() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean hasOneUseWeapons() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Object hit(Shot shot, Combat combat, boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void hookModuleTooltips(MyDraw d, double v1, double v2, double v3) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean inCombat(Combat combat) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void incStat(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void initWheelsLegsAndTentacles(LandFormation lf, ArrayList<LandFormation> arrayList, ShipList shipList) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isArmedOrHasTroops() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isBeingBoarded() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isFullyConnected() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isPathingFullyConnected() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isPermanentlyNotUnderCommand() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int maintenanceCost() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Module moduleAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean noModuleOverlapsOrObstructions(ModuleType mt, int i1, int i2, boolean b, Collection<Module> collection) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void precalcAIValues(Combat combat) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Module quickAddModule(ModuleType mt, int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean readyForCommand() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public DecalType removeDecalAt(int i1, int i2, int i3) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void repair() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void resetTentacles() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void resetTentaclesForFlipped() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void resetWeaponBarrels() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double serviceCeiling() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int serviceCeilingWithActivatedOneUseLifts() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void setBaseBonuses(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void setFlipped(boolean b, Combat combat) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void setName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean solidAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void splashHit(Object obj1, double v1, double v2, int i, Object obj2, boolean b1, Object obj3, boolean b2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Tile tileAt(double v1, double v2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public JSONObject toJSON(Object obj) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void updateOriginalDesign() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void updateWeight() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String uselessReason() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String uselessReasonPostRepair() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public DecalType removeDecalAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void clearReachable(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean concaveAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean enterableAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int firstSolidBlockYAt(int i) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean fullAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getGridHeight() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getGridWidth() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public GridLocation locationAt(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<GridLocation> reachable(int i1, int i2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double yBoundaryAt(double v) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean canParticleStick(double v1, double v2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean collidesWith(PhysicsRect physicsRect) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void doCollision(Body body, double v, Combat combat, boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double elasticity() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCollisionMass() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double horizontalAirFriction(boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isAtSpeed() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isImmobile() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean removeMe(Combat combat) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double verticalAirFriction(boolean b) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** How a ship combines moving and turning around when given a move order. */
	public strictfp enum MoveMode {
		DEFAULT, FLIP_THEN_MOVE, MOVE_THEN_FLIP;
	}
}
