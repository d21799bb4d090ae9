package com.braveno.airships;

import org.json.*;

/** Multiplayer client connection. */
public strictfp class Client {
	public boolean connectionFailed() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public static JSONObject gmsg(String s) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean isConnectedRaw() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean isDisconnected() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public static JSONObject msg(String s) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void sendMessageRaw(JSONObject o) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}
}
