/*
 * Stand-in for outside code: the project was written against a modified org.json that had a binary stream
 * form (JSONObject.read / toStream, JSONArray.toStream, JSONObject.streamHash). No org.json release has these,
 * so this small replacement gives just those members, on the real org.json. The binary layout is this file's own.
 */
package org.json;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

/** Binary form of a JSON value and back, and a hash of a JSON object that is the same on every machine. */
public final class JSONStream {
	private static final int NULL = 0, FALSE = 1, TRUE = 2, INT = 3, STRING = 4, OBJECT = 5, DOUBLE = 6, LONG = 7, ARRAY = 8;

	private JSONStream() {}

	/** Reads one value written by toStream: a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. */
	public static Object read(InputStream in) throws IOException {
		return readValue(new DataInputStream(in));
	}

	/** Writes a JSONObject or JSONArray (or any JSON value) in the binary form. */
	public static void toStream(Object value, OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		writeValue(value, dos, false);
		dos.flush();
	}

	/** A hash of the object's content, with keys taken in sorted order, so equal objects hash equally everywhere. */
	public static int streamHash(JSONObject o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeValue(o, new DataOutputStream(bos), true);
		} catch (IOException e) {
			throw new JSONException(e);
		}
		byte[] data = bos.toByteArray();
		int h = 1;
		for (byte b : data) { h = 31 * h + b; }
		return h;
	}

	private static void writeValue(Object v, DataOutputStream out, boolean sorted) throws IOException {
		if (v == null || v == JSONObject.NULL) {
			out.writeByte(NULL);
		} else if (v instanceof Boolean) {
			out.writeByte((Boolean) v ? TRUE : FALSE);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			out.writeByte(INT);
			out.writeInt(((Number) v).intValue());
		} else if (v instanceof Long || v instanceof BigInteger) {
			out.writeByte(LONG);
			out.writeLong(((Number) v).longValue());
		} else if (v instanceof Number) {
			out.writeByte(DOUBLE);
			out.writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
		} else if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			out.writeByte(OBJECT);
			out.writeInt(o.length());
			for (String k : sorted ? new TreeSet<>(o.keySet()) : o.keySet()) {
				writeString(k, out);
				writeValue(o.opt(k), out, sorted);
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			out.writeByte(ARRAY);
			out.writeInt(a.length());
			for (int i = 0; i < a.length(); i++) { writeValue(a.opt(i), out, sorted); }
		} else {
			out.writeByte(STRING);
			writeString(v.toString(), out);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
			case NULL: return JSONObject.NULL;
			case FALSE: return Boolean.FALSE;
			case TRUE: return Boolean.TRUE;
			case INT: return in.readInt();
			case LONG: return in.readLong();
			case DOUBLE: return Double.longBitsToDouble(in.readLong());
			case STRING: return readString(in);
			case OBJECT: {
				int n = in.readInt();
				JSONObject o = new JSONObject();
				for (int i = 0; i < n; i++) {
					String k = readString(in);
					o.put(k, readValue(in));
				}
				return o;
			}
			case ARRAY: {
				int n = in.readInt();
				JSONArray a = new JSONArray();
				for (int i = 0; i < n; i++) { a.put(readValue(in)); }
				return a;
			}
			default: throw new IOException("Unknown value type " + type);
		}
	}

	private static void writeString(String s, DataOutputStream out) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
