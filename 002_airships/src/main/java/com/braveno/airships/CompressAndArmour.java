/*
 * Converts text to and from a Base64-encoded zip archive and, as a command-line tool, decodes such
 * files. compressAndArmour writes the string as UTF-8 into a single entry named "text" and
 * Base64-encodes the archive bytes; uncompressAndUnarmour reverses this. Both return their input
 * unchanged if anything throws. The third argument of main selects a mode, and any other value
 * writes pretty-printed JSON.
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
    // mismatch-diff reads the lines after a "Detail:" line up to the first blank one, joins them
    // without newlines, decodes the result and writes the two parts split on "---" to files ending
    // in -1 and -2.
    if (args.length > 2 && args[2].equals("mismatch-diff")) {
      String s = FileUtils.readFileToString(new File(args[0]));
      StringBuilder sb = new StringBuilder();
      boolean found = false;
      for (String l : s.split("\n")) {
        l = l.trim();
        if (l.equals("Detail:")) { found = true; }
        else if (found) {
          if (l.isEmpty()) { break; }
          sb.append(l);
        }
      }
      s = uncompressAndUnarmour(sb.toString());
      String[] parts = s.split("---");
      FileUtils.write(new File(args[1] + "-1"), parts[0]);
      // If the text contains no separator, the -2 file is written empty.
      FileUtils.write(new File(args[1] + "-2"), parts.length > 1 ? parts[1] : "");
      return;
    }
    
    if (args.length > 2 && args[2].equals("raw")) {
      FileUtils.write(new File(args[1]), uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0]))));
    } else if (args.length > 2 && args[2].equals("pretty")) {
      FileUtils.write(new File(args[1]),
          new JSONObject(uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0])))).toString(4));
    } else if (args.length > 3 && args[2].equals("replay")) {
      FileUtils.write(new File(args[1]), uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0]))));
      String[] bits = FileUtils.readFileToString(new File(args[1]), "UTF-8").split("\n");
      FileUtils.write(new File(args[3]), new JSONObject(Compression.decompressFromString(bits[1])).toString(4));
    } else {
      FileUtils.write(new File(args[1]),
          new JSONObject(uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0])))).toString(4));
    }
  }
  
  public static String compressAndArmour(String src) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(bos, Charset.forName("UTF-8"));
      zos.putNextEntry(new ZipEntry("text"));
      OutputStreamWriter osw = new OutputStreamWriter(zos, "UTF-8");
      osw.write(src);
      // The writer buffers characters, so it must be flushed before closeEntry, or the tail of the
      // text would be missing from the entry.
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
      // Only the first entry is read; the reader then consumes exactly that entry.
      zis.getNextEntry();
      InputStreamReader isr = new InputStreamReader(zis, "UTF-8");
      String result = IOUtils.toString(isr);
      isr.close();
      zis.close();
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      // On failure the caller gets the input back, so text that was never armoured passes through
      // as-is.
      return src;
    }
  }
}
