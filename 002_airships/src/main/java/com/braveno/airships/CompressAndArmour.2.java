/*
 * Packs text into a single zip entry named "text" and Base64-encodes it, and unpacks such text
 * again. main is a command-line tool that decodes the file args[0] into args[1], with args[2]
 * choosing the mode. Both helpers print the exception and return their input unchanged on failure,
 * so bad input passes through instead of throwing.
 */
package com.braveno.airships;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.newdawn.slick.tiled.Base64;

public strictfp class CompressAndArmour {
	public static void main(String[] args) throws IOException {
		if (args.length > 2 && args[2].equals("mismatch-diff")) {
			// The payload is the trimmed lines after a "Detail:" line, up to the first blank line,
			// joined without separators. The decoded text is split at "---" into args[1]-1 and
			// args[1]-2, and the second file is empty when there is no separator.
			String s = FileUtils.readFileToString(new File(args[0]));
			StringBuilder sb = new StringBuilder();
			boolean found = false;
			for (String l : s.split("\n")) {
				l = l.trim();
				if (l.equals("Detail:")) {
					found = true;
					continue;
				}
				if (!found) { continue; }
				if (l.isEmpty()) { break; }
				sb.append(l);
			}
			s = uncompressAndUnarmour(sb.toString());
			String[] parts = s.split("---");
			FileUtils.write(new File(args[1] + "-1"), parts[0]);
			FileUtils.write(new File(args[1] + "-2"), parts.length > 1 ? parts[1] : "");
		} else if (args.length > 2 && args[2].equals("raw")) {
			FileUtils.write(new File(args[1]), uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0]))));
		} else if (args.length > 2 && args[2].equals("pretty")) {
			FileUtils.write(new File(args[1]), new JSONObject(uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0])))).toString(4));
		} else if (args.length > 3 && args[2].equals("replay")) {
			FileUtils.write(new File(args[1]), uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0]))));
			String[] bits = FileUtils.readFileToString(new File(args[1]), "UTF-8").split("\n");
			FileUtils.write(new File(args[3]), new JSONObject(Compression.decompressFromString(bits[1])).toString(4));
		} else {
			FileUtils.write(new File(args[1]), new JSONObject(uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0])))).toString(4));
		}
	}
	
	public static String compressAndArmour(String src) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos, Charset.forName("UTF-8"));
			zos.putNextEntry(new ZipEntry("text"));
			OutputStreamWriter osw = new OutputStreamWriter(zos, "UTF-8");
			osw.write(src);
			// The writer must be flushed before closeEntry so that buffered characters reach the
			// entry. The stream must be closed before toByteArray so that the zip's trailing
			// directory is included.
			osw.flush();
			zos.closeEntry();
			zos.flush();
			zos.close();
			return Base64.encodeBytes(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return src;
		}
	}
	
	public static String uncompressAndUnarmour(String src) {
		try {
			byte[] bs = Base64.decode(src);
			ByteArrayInputStream bis = new ByteArrayInputStream(bs);
			ZipInputStream zis = new ZipInputStream(bis, Charset.forName("UTF-8"));
			zis.getNextEntry();
			InputStreamReader isr = new InputStreamReader(zis, "UTF-8");
			String result = IOUtils.toString(isr);
			isr.close();
			zis.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return src;
		}
	}
}
