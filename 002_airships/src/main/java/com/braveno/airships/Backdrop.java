/*
 * Background definition loaded by name from JSON, with a required type and appearance and a snowy
 * flag that defaults to false.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class Backdrop extends Loadable {
  public final Appearance app;
  
  public final String typeName;
  public final boolean snowy;
  
  public Backdrop(JSONObject o) {
    super(o.getString("name"));
    typeName = o.getString("type");
    snowy = o.optBoolean("snowy", false);
    app = new Appearance(o.getJSONObject("app"));
  }
  
}
