/*
 * Describes a named rule, read from JSON, that swaps module, crew and armour names for the ship
 * types it covers.
 */
package com.braveno.airships;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Substitution extends Loadable {
  public final EnumSet<ShipType> forTypes;
  public final String fromModule;
  public final String toModule;
  public final String fromCrew;
  public final String toCrew;
  public final String fromArmour;
  public final String toArmour;
  public final boolean setNoWindowForArmour;

  public Substitution(JSONObject o) {
    super(o.getString("name"));
    // Listed type names go through ShipType.valueOf, which throws on an unknown name. Omitting
    // forTypes applies the rule to every ship type.
    if (o.has("forTypes")) {
      forTypes = EnumSet.noneOf(ShipType.class);
      JSONArray names = o.getJSONArray("forTypes");
      for (int i = 0; i < names.length(); i++) {
        forTypes.add(ShipType.valueOf(names.getString(i)));
      }
    } else {
      forTypes = EnumSet.allOf(ShipType.class);
    }
    // Missing string keys leave their field null, and the flag defaults to false.
    fromModule = o.optString("fromModule", null);
    toModule = o.optString("toModule", null);
    fromCrew = o.optString("fromCrew", null);
    toCrew = o.optString("toCrew", null);
    fromArmour = o.optString("fromArmour", null);
    toArmour = o.optString("toArmour", null);
    setNoWindowForArmour = o.optBoolean("setNoWindowForArmour", false);
  }
}
