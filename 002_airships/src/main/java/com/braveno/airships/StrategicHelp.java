/*
 * Picks the next tutorial hint for the player's empire by checking a fixed list of steps in order
 * and returning the first one not yet in cleared. Most steps also need a matching world state,
 * such as an existing fleet, a spy at the target city, an unprotected city or an incoming fleet.
 * Callers mark steps done through clear. getMessage itself also clears SPY and INVADE once the
 * player has acted on them. defendWarned remembers the city named by the DEFEND hint, so that
 * DEFEND2 can point somewhere else.
 */
package com.braveno.airships;

import java.util.EnumSet;

public strictfp class StrategicHelp {
  public static strictfp enum Type {
    HOME,
    FLEET,
    CONSTRUCT,
    SPEED,
    SPY,
    SPY_DONE,
    INVADE,
    DEFEND,
    DEFEND2,
    INVADERS,
    RAIDERS,
    CONTINUE;
    
  }
  
  public static strictfp class HelpMsg {
    public final Type type;
    public final String text;
    public final Fleet fleet;
    public final City city;
    public final boolean speedControls;

    public HelpMsg(Type type, String text, Fleet fleet, City city, boolean speedControls) {
      this.type = type;
      this.text = text;
      this.fleet = fleet;
      this.city = city;
      this.speedControls = speedControls;
    }
  }
  
  public HelpMsg getMessage(StrategicScreen ss) {
    Empire p = ss.w.player;
    // Returning early here also makes every later cities.get(0) valid.
    if (p.cities.isEmpty()) {
      return null;
    }
    if (!cleared.contains(Type.HOME)) {
      return new HelpMsg(Type.HOME, Lang._t("sh_HOME", p.cities.get(0).name), null, p.cities.get(0), false);
    }
    // With no fleets, FLEET is skipped but not cleared, so it can still show once a fleet exists.
    if (!cleared.contains(Type.FLEET) && !p.getFleets().isEmpty()) {
      return new HelpMsg(Type.FLEET, Lang._t("sh_FLEET"), p.getFleets().get(0), null, false);
    }
    if (!cleared.contains(Type.CONSTRUCT)) {
      return new HelpMsg(Type.CONSTRUCT, Lang._t("sh_CONSTRUCT"), null, p.cities.get(0), false);
    }
    if (!cleared.contains(Type.SPEED)) {
      return new HelpMsg(Type.SPEED, Lang._t("sh_SPEED"), null, null, true);
    }
    
    // The target is a city of another empire that getConnection links to the home city. break only
    // leaves the inner loop, so a connected city in a later empire replaces an earlier one.
    // closest uses squared distance: home (0,0) and a city at (3,4) gives 25.
    City targetCity = null;
    City closest = null;
    int bestDsq = 0;
    City home = p.cities.get(0);
    for (Empire e : ss.w.map.empires) {
      if (e == ss.w.player) { continue; }
      for (City c : e.cities) {
        if (ss.w.map.getConnection(home.x, home.y, c, null, true, false) != null) {
          targetCity = c;
          break;
        }
        int dsq = (c.x - home.x) * (c.x - home.x) + (c.y - home.y) * (c.y - home.y);
        if (closest == null || dsq < bestDsq) {
          closest = c;
          bestDsq = dsq;
        }
      }
    }
    // canWalk holds if a connection was found or if no ship in the first fleet, active or reserve,
    // is onGround. With no fleets, allAir stays true.
    boolean canWalk = targetCity != null;
    boolean allAir = true;
    if (!p.getFleets().isEmpty()) {
      for (Airship s : p.getFleets().get(0).actives) {
        if (s.type.onGround) {
          allAir = false;
        }
      }
      for (Airship s : p.getFleets().get(0).reserve) {
        if (s.type.onGround) {
          allAir = false;
        }
      }
    }
    canWalk |= allAir;
    // This stays null only when no other empire owns a city.
    targetCity = targetCity != null ? targetCity : closest;
    boolean spyReady = false;
    Spy readySpy = null;
    // Any spy at the target clears SPY. spyReady and readySpy reflect the last such spy, which is
    // ready when its infiltrationTimeout is zero or less.
    for (Spy s : p.spies) {
      if (s.location == targetCity) {
        spyReady = s.infiltrationTimeout <= 0;
        readySpy = spyReady ? s : null;
        clear(Type.SPY);
      }
    }
    for (Fleet f: p.getFleets()) {
      if (f.destination == targetCity) {
        clear(Type.INVADE);
      }
    }
    if (targetCity != null && !cleared.contains(Type.SPY)) {
      return new HelpMsg(Type.SPY, Lang._t("sh_SPY"), null, targetCity, false);
    }
    if (targetCity != null && spyReady && !cleared.contains(Type.SPY_DONE)) {
      return new HelpMsg(Type.SPY_DONE, Lang._t("sh_SPY_DONE", targetCity.name, (canWalk ? "?" : "?")), null, targetCity, false);
    }
    // INVADE appears only after SPY_DONE has been cleared. Its text depends on canWalk.
    if (targetCity != null && !p.getFleets().isEmpty() && !cleared.contains(Type.INVADE) && cleared.contains(Type.SPY_DONE)) {
      return new HelpMsg(Type.INVADE, canWalk ? Lang._t("sh_INVADE") : Lang._t("sh_INVADE_air"), null, targetCity, false);
    }
    City unprotected = null;
    // Looks for the first city with no defences, no takeoverMethod and no takeoverNeeded. Once
    // DEFEND is cleared, the city it warned about is skipped, so DEFEND2 names a different one.
    for (City c : p.cities) {
      if (cleared.contains(Type.DEFEND) && c == defendWarned) { continue; }
      if (c.getDefences().isEmpty() && c.takeoverMethod == null && !c.takeoverNeeded) {
        unprotected = c;
        break;
      }
    }
    if (unprotected != null && !cleared.contains(Type.DEFEND)) {
      defendWarned = unprotected;
      return new HelpMsg(Type.DEFEND, Lang._t("sh_DEFEND"), null, unprotected, false);
    }
    if (unprotected != null && !cleared.contains(Type.DEFEND2)) {
      return new HelpMsg(Type.DEFEND2, Lang._t("sh_DEFEND"), null, unprotected, false);
    }
    // If several foreign fleets head for the player's cities, the last one found is used. The
    // raider search below works the same way over monster nests.
    Fleet invaders = null;
    for (Empire e : ss.w.map.empires) {
      if (e == p) { continue; }
      for (Fleet f : e.getFleets()) {
        if (p.cities.contains(f.destination)) {
          invaders = f;
        }
      }
    }
    if (invaders != null && !cleared.contains(Type.INVADERS)) {
      return new HelpMsg(Type.INVADERS, Lang._t("sh_INVADERS"), invaders, null, false);
    }
    Fleet raiders = null;
    for (MonsterNest e : ss.w.map.nests) {
      for (Fleet f : e.getFleets()) {
        if (p.cities.contains(f.destination)) {
          raiders = f;
        }
      }
    }
    if (raiders != null && !cleared.contains(Type.RAIDERS)) {
      return new HelpMsg(Type.RAIDERS, Lang._t("sh_RAIDERS"), raiders, null, false);
    }
    // CONTINUE is shown once at least 5 cities have defences.
    int consCities = 0;
    for (City c : p.cities) {
      if (!c.getDefences().isEmpty()) {
        consCities++;
      }
    }
    if (consCities >= 5 && !cleared.contains(Type.CONTINUE)) {
      return new HelpMsg(Type.CONTINUE, Lang._t("sh_CONTINUE"), null, null, false);
    }
    return null;
  }
  private City defendWarned = null;
  /**
   * EnumSet ignores duplicates, so clearing a step twice changes nothing.
   */
  public EnumSet<Type> cleared = EnumSet.noneOf(Type.class);
  
  public void clear(Type t) {
    cleared.add(t);
  }
}
