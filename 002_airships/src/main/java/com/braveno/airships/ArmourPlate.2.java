/*
 * One armour tile on an airship, holding its type, current hp, window flag and optional paint.
 * Maximum HP and absorb values come from the type under the ship's current bonuses. The absorb
 * values are cached, with -1 meaning not yet computed, and setType and repair clear that cache.
 * The appearance and debris fragments are chosen by a damage stage worked out from hp against
 * maximum HP. Loading from JSON applies Substitution rules to the type first.
 */
package com.braveno.airships;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public strictfp class ArmourPlate {
  public PaintType paint;
  public ArmourType type;
  public int hp;
  public boolean window;
  public transient Airship ship;
  public ArmourPlate(boolean window, Airship ship) {
    this.ship = ship;
    type = ArmourType.ofName("LT_WOOD");
    // ship must be set first, because getMaxHP reads its currentBonuses.
    hp = getMaxHP();
    this.window = window;
  }
  
  public void setType(ArmourType type) {
    this.type = type;
    // Clears the cached absorb values for the new type, and hp is reset to full.
    blastDmgAbsorb = -1;
    penDmgAbsorb = -1;
    this.hp = getMaxHP();
  }
  
  public static void updateAppearances() {
    noApp = new Appearance(SpritesheetBundle.ofName("spritesheet"), 63, 63);
  }
    
  public transient int blastDmgAbsorb = -1;
  public int getBlastDmgAbsorb() {
    if (blastDmgAbsorb == -1) { blastDmgAbsorb = type.getBlastDmgAbsorb(ship.currentBonuses); }
    return blastDmgAbsorb;
  }
  
  public transient int penDmgAbsorb = -1;
  public int getPenDmgAbsorb() {
    if (penDmgAbsorb == -1) { penDmgAbsorb = type.getPenDmgAbsorb(ship.currentBonuses); }
    return penDmgAbsorb;
  }
  
  public int getMaxHP() {
    // A negative HP from the type is clamped to 0.
    return StrictMath.max(0, type.getHP(ship.currentBonuses));
  }
  
  public ArmourPlate(JSONObject o, Airship ship) {
    this.ship = ship;
    String typeName = o.getString("type");
    boolean typeSubbedToNoWindow = false;
    // Rules apply in list order and see the type already renamed, so one rule can chain into a
    // later one. The no-window flag comes from the last rule that matched.
    for (Substitution sub : Loadable.all(Substitution.class)) {
      if (typeName.equals(sub.fromArmour) && sub.forTypes.contains(ship.type)) {
        typeName = sub.toArmour; typeSubbedToNoWindow = sub.setNoWindowForArmour;
      }
    }
    type = ArmourType.ofName(typeName);
    // Saved hp is taken as-is, not clamped to the maximum.
    hp = o.getInt("hp");
    window = !typeSubbedToNoWindow && o.getBoolean("window");
    paint = o.has("paint") ? PaintType.valueOf(o.getString("paint")) : null;
  }
    
  public boolean repair() {
    int maxHP = getMaxHP();
    // Since ArmourType may have changed.
    blastDmgAbsorb = -1;
    penDmgAbsorb = -1;
    if (hp != maxHP) {
      // Returns true only when hp actually changed.
      hp = maxHP;
      return true;
    }
    return false;
  }
  
  public static Appearance noApp = null;
  public Appearance getApp() {
    int maxHP = getMaxHP();
    // A maximum of 0 returns noApp, which also keeps the divisions below from dividing by zero.
    if (maxHP == 0) { return noApp; }
    // The window image shows only while hp is above a quarter of the maximum.
    if (window && hp > maxHP / 4 && type.windowApp.get(ship.currentBonuses) != null) {
      return type.windowApp.get(ship.currentBonuses);
    } else {
      if (type.damagedApps.get(ship.currentBonuses).isEmpty()) { return noApp; }
      // The stage is 4 - hp*4/max with integer division. With a maximum of 100, hp 100 gives 0, hp
      // 60 gives 2 and hp 0 gives 4. hp above the maximum would go negative and is clamped to 0.
      return type.damagedApps.get(ship.currentBonuses).get(StrictMath.max(0, 4 - hp * 4 / maxHP));
    }
  }
  
  public List<ModuleType.FragmentImg> getFragments(int prevHP, int newHP) {
    int maxHP = getMaxHP();
    if (maxHP == 0) { return Collections.emptyList(); }
    // Uses the same stage formula as getApp and indexes the fragment table by the old stage, then
    // the new stage.
    int prevAppI = StrictMath.max(0, 4 - prevHP * 4 / maxHP);
    int newAppI = StrictMath.max(0, 4 - newHP * 4 / maxHP);
    List<ModuleType.FragmentImg> l = type.fragments.get(ship.currentBonuses)[prevAppI][newAppI];
    return l == null ? Collections.<ModuleType.FragmentImg>emptyList() : l;
  }
  
  public JSONObject toJSON() {
    JSONObject o = new JSONObject().put("type", type.name).put("hp", hp).put("window", window);
    if (paint != null) { o.put("paint", paint.name); }
    return o;
  }
  
  public boolean opaque() {
    // With a maximum of 100, a non-window plate is opaque only above 75 hp.
    return !window && hp > getMaxHP() * 3 / 4;
  }
}
