/*
 * Copies zip archives to and from the file system with a 4096-byte buffer and UTF-8 entry names.
 * unzip writes each entry under a target directory. enzip walks a file or directory tree
 * recursively, so the archive root is the given file's own name.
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
	public static final int CHUNK = 4096;

	public static void unzip(InputStream is, final File targetDir) throws IOException {
		targetDir.mkdirs();
		ZipInputStream zis = new ZipInputStream(is, Charset.forName("UTF-8"));
		byte[] data = new byte[CHUNK];
		for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
			// The output path for each entry is worked out by getEntryFile from the target
			// directory and the entry name.
			File f = DownloadSteamSubsProcess.getEntryFile(targetDir, ze.getName());
			if (ze.isDirectory()) {
				f.mkdirs();
			} else {
				// Parents are created here because a file entry can come before its directory
				// entry, or have none at all.
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				try {
					// ZipInputStream.read returns -1 at the end of the current entry, not the end
					// of the archive.
					for (int l = -1; (l = zis.read(data)) != -1;) {
						fos.write(data, 0, l);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			}
		}
		zis.close();
	}

	public static void enzip(File f, OutputStream os) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(os, Charset.forName("UTF-8"));
		// The empty prefix makes the top-level file or directory name the first path element of
		// every entry.
		enzip(f, zos, "");
		zos.finish();
		zos.flush();
		// Closing the zip stream also closes the caller's output stream.
		zos.close();
	}

	private static void enzip(File f, ZipOutputStream zos, String prefix) throws IOException {
		if (f.isDirectory()) {
			// The trailing slash marks a directory entry. Children inherit its path as their
			// prefix.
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
				for (int l = -1; (l = fis.read(data)) != -1;) {
					zos.write(data, 0, l);
				}
			} finally {
				fis.close();
			}
			zos.closeEntry();
		}
	}
}
