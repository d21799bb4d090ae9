/*
 * Holds one player's id, name, arms JSON, fleet and groundDelta list. getArms builds the arms
 * afresh from the JSON on each call and falls back to CoatOfArms.getConsistentAndSafe when that
 * throws.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONObject;

public strictfp class PlayerInfo implements GenericPlayerInfo {
  public int id;
  public String name;
  public JSONObject armsJSON;
  public ArrayList<Airship> fleet;
  public ArrayList<LandFormation.BlockDelta> groundDelta;

  @Override
  public strictfp CoatOfArms getArms() {
    try {
      return new CoatOfArms(armsJSON);
    } catch (Exception e) {
      return CoatOfArms.getConsistentAndSafe();
    }
  }

  @Override
  public strictfp String name() { return name; }

  public PlayerInfo(int id, String name) {
    this.id = id;
    this.name = name;
  }
}
