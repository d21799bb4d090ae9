package com.braveno.airships;

import org.json.JSONObject;

/**
 * Each Writer returns the JSON object to be stored under the key it is given.
 */
public interface OutPipe {
	public static interface Writer {
		public JSONObject write(String key);
	}
	
	public void register(Writer w, String key, int version);
	
	/** Registers a writer without a version. */
	public void registerWithoutVersion(Writer w, String key);
}
