/*
 * Holds one lobby member's identity, chosen empire name and arms as JSON, ready flag and claimed
 * empire slot.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class StrategicPlayerInfo implements GenericPlayerInfo {
  public int id;
  public String name;
  public String empireName;
  /**
   * The hoster restores armsJSON from this copy when the player releases a claim.
   */
  public JSONObject originalArmsJSON;
  public JSONObject armsJSON;
  public boolean ready;
  public Empire empire;
  /**
   * -1 means no empire is claimed.
   */
  public int claimedEmpireIndex = -1;
  public boolean worldgenComplete;

  public StrategicPlayerInfo(int id, String name, String empireName, JSONObject armsJSON) {
    this.id = id;
    this.name = name;
    this.empireName = empireName;
    this.originalArmsJSON = armsJSON;
    this.armsJSON = armsJSON;
  }
  
  public String name() {
    return name;
  }
  
  /**
   * Any failure while building from armsJSON falls back to getConsistentAndSafe.
   */
  public CoatOfArms getArms() {
    try {
      return new CoatOfArms(armsJSON);
    } catch (Exception e) {
      return CoatOfArms.getConsistentAndSafe();
    }
  }
}
