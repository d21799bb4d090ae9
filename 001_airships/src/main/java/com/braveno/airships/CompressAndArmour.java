/*
 * Converts text to and from a Base64-armoured zip archive that holds one entry named "text", and
 * offers a command-line entry point that unpacks such a file. compressAndArmour writes the string
 * as UTF-8 into a ZipOutputStream over a byte buffer and Base64-encodes the bytes, and
 * uncompressAndUnarmour runs those steps in reverse. Both print the stack trace and return their
 * input unchanged on any exception, so input that is not armoured passes through as it is.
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
    /**
     * args[0] is the armoured input file and args[1] the output file. With "replay" and a fourth
     * argument, the unpacked text goes to args[1], then its second line is decompressed via
     * Compression and written as JSON indented by 4 to args[3]. Otherwise the unpacked text is
     * written as indented JSON to args[1].
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 2 && args[2].equals("pretty")) {
            FileUtils.write(new File(args[1]), new JSONObject(uncompressAndUnarmour(FileUtils.readFileToString(new File(args[0])))).toString(4));
        }
        if (args.length > 3 && args[2].equals("replay")) {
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
            // The entry must be opened before any text is written, and the reader takes whatever
            // entry comes first.
            zos.putNextEntry(new ZipEntry("text"));
            OutputStreamWriter osw = new OutputStreamWriter(zos, "UTF-8");
            osw.write(src);
            // Flushing the writer pushes its buffered characters into the entry; closing the entry
            // first would leave them out.
            osw.flush();
            zos.closeEntry();
            zos.flush();
            // Closing writes the zip's central directory, so toByteArray must come after it to get
            // a complete archive.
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
            // Moves to the first entry without checking its name; later entries are ignored.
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
