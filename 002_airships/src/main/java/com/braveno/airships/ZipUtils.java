/*
 * Extracts a zip stream into a directory and packs a file or directory tree into a zip stream,
 * both with UTF-8 entry names and 4 KiB copy buffers.
 */
package com.braveno.airships;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public strictfp class ZipUtils {
	public static final int CHUNK = 0x1000;
	
	public static void unzip(InputStream is, File targetDir) throws IOException {
		targetDir.mkdirs();
		ZipInputStream zis = new ZipInputStream(is, Charset.forName("UTF-8"));
		try {
		ZipEntry ze;
		byte[] data = new byte[CHUNK];
		while ((ze = zis.getNextEntry()) != null) {
			// Directory entries only create folders, and file entries create their parents first,
			// so archives without directory entries still extract.
			File f = DownloadSteamSubsProcess.getEntryFile(targetDir, ze.getName());
			if (ze.isDirectory()) {
				f.mkdirs();
				continue;
			}
			f.getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(f);
			try {
			int l;
			// read returns -1 at the end of the current entry, not of the archive, so each file
			// gets only its own bytes.
			while ((l = zis.read(data)) != -1) {
				fos.write(data, 0, l);
			}
			fos.flush();
			} finally {
			fos.close();
			}
		}
		} finally {
		zis.close();
		}
	}
	
	public static void enzip(File f, OutputStream os) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(os, Charset.forName("UTF-8"));
		enzip(f, zos, "");
		// finish writes the archive's central directory; closing zos also closes the caller's
		// stream.
		zos.finish();
		zos.flush();
		zos.close();
	}
	
	/**
	 * The top item's own name roots every entry, e.g. directory a holding b.txt writes a/ then
	 * a/b.txt; prefix grows by one level per recursion.
	 */
	private static void enzip(File f, ZipOutputStream zos, String prefix) throws IOException {
		if (f.isDirectory()) {
			zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
			zos.closeEntry();
			for (File f2 : f.listFiles()) {
				enzip(f2, zos, prefix + f.getName() + "/");
			}
		} else {
			zos.putNextEntry(new ZipEntry(prefix + f.getName()));
			byte[] data = new byte[CHUNK];
			FileInputStream fis = new FileInputStream(f);
			try {
			int l;
			while ((l = fis.read(data)) != -1) {
				zos.write(data, 0, l);
			}
			} finally {
			fis.close();
			}
			zos.closeEntry();
		}
	}
}
