package com.braveno.airships;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Packs text or bytes into a short printable string and back: the data is deflated and the
 * result Base64-encoded. Used for large parts of saves and for network and error-report payloads.
 */
public strictfp class Compression {
	public static String compressToString(String s) {
		return compressToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String compressToString(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** The text that compressToString packed into s. */
	public static String decompressFromString(String s) {
		byte[] data = Base64.getDecoder().decode(s);
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 + 64);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("Truncated compressed data");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("Not compressed data", e);
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
