/*
 * Small developer checks. moan dumps a binary JSONStream file as indented JSON. main prints, for 0
 * to 299, whether a value survives a cast to byte and a mask with 0xFF. test shows how boxing
 * behaves in a conditional expression.
 */
package com.braveno.airships;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONStream;

public class BinCheck {
	
	public static void moan(String[] args) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(new File("C:\\Users\\user\\Desktop\\225192009_world.gug"));
		JSONObject o = (JSONObject) JSONStream.read(new ByteArrayInputStream(data));
		System.out.println(o.toString(4));
	}
	
	public static void main(String[] args) {
		for (int i = 0; i < 300; i++) {
			byte b = (byte) i;
			// Masking recovers i only for 0 to 255; for example, 256 casts to byte 0, so the line
			// prints "256 0 false".
			int i2 = b & 0xFF;
			System.out.println(i + " " + i2 + " " + (i == i2));
		}
	}
	
	public static Object test() {
		final int DOUBLE = 6;
		final int LONG = 7;
		int type = LONG;
		long result = 0;
		// The Object casts keep the conditional from promoting the long to double, so this returns
		// a boxed Long 0 rather than a Double.
		return type == DOUBLE ? (Object) Double.longBitsToDouble(result) : (Object) result;
	}
	
}
