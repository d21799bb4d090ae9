/*
 * Debug helpers: moan reads a saved world file and prints it as indented JSON, main prints how
 * values 0 to 299 survive a byte cast read back as unsigned, and test returns a long boxed as a
 * Long Object.
 */
package com.braveno.airships;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class BinCheck {
	public static void moan(String[] args) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(new File("C:\\Users\\Player\\Desktop\\225192009_world.gug"));
		JSONObject o = (JSONObject) JSONObject.read(new ByteArrayInputStream(data));
		System.out.println(o.toString(4));
	}
	
	public static void main(String[] args) {
		for (int i = 0; i < 300; i++) {
			byte b = (byte) i;
			// From 0 to 255 the values match; from 256 the cast wraps, e.g. 300 gives 44.
			int unsigned = b & 0xFF;
			System.out.println(i + " " + unsigned + " " + (i == unsigned));
		}
	}
	
	public static Object test() {
		final byte DOUBLE = 6;
		final byte LONG = 7;

		byte type = LONG;
		long result = 0;
		return (type == DOUBLE) ? (Object) Double.longBitsToDouble(result) : result;
	}
}
