/*
 * Stand-in for outside code: org.newdawn.slick.tiled.Base64 is absent from the served slick2d-core 1.0.2.
 * This small replacement gives the two members the project calls, on java.util.Base64.
 */
package org.newdawn.slick.tiled;

/** Base64 text from bytes and back. */
public final class Base64 {
	private Base64() {}

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text. White space, such as the line breaks an older encoder put in, is skipped;
	 * any other character outside the Base64 alphabet is an error (IllegalArgumentException).
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}
}
