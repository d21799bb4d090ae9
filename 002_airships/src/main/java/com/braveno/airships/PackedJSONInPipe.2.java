package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An inpipe that pulls from a pre-packed JSONObject.
 */
public strictfp class PackedJSONInPipe implements InPipe {
  public final JSONObject o;

  public PackedJSONInPipe(JSONObject o) {
    this.o = o;
  }

  /**
   * The id is a key in the packed object. A missing or non-object value throws org.json's
   * unchecked JSONException, not IOException.
   */
  public JSONObject read(String id) throws IOException {
    return o.getJSONObject(id);
  }
}
