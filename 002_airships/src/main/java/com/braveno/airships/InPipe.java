/*
 * Reads a stored JSON object back by its entry ID.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public interface InPipe {
	JSONObject read(String id) throws IOException;
}
