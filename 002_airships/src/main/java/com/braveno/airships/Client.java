package com.braveno.airships;

import org.json.*;

/** Multiplayer client connection. */
public strictfp class Client {
	public boolean connectionFailed() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	/** A message to every channel of the server: a msg marked global. */
	public static JSONObject gmsg(String s) {
		return msg(s).put("global", true);
	}

	public boolean isConnectedRaw() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean isDisconnected() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	/** A message (or combat command) of the given type, to which the caller adds its arguments. */
	public static JSONObject msg(String s) {
		return new JSONObject().put("type", s);
	}

	public void sendMessageRaw(JSONObject o) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}
}
