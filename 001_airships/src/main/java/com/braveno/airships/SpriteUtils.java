/*
 * Loads images by name, searching each enabled mod before the game's data directory, and caches
 * Slick images with the modification time of the file they were built from. A sibling generated
 * directory holds raw RGBA texture dumps with a .tex suffix. loadImageFromFile prefers a .tex at
 * least as new as its source and memory-maps it into ChanneledImageData; otherwise it decodes the
 * source and writes a new .tex when doCacheRaw allows. loadImageReport lists the same paths, and
 * loadBufferedImage is a separate AWT path with no cache.
 */
package com.braveno.airships;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.ImageData;
import org.newdawn.slick.opengl.Texture;

public strictfp class SpriteUtils {
	
	/**
	 * Appended to each PNG's reference name so every decode gets a distinct name, e.g. foo.png1
	 * then foo.png2.
	 */
	private static int ctr = 1;
	
	public static BufferedImage loadBufferedImage(String name) {
		// Names lacking .jpg or .png get .png, so "ship" and "ship.png" resolve to the same file;
		// loadImage and loadImageReport normalize the same way.
		if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
		for (Mod m : Mod.getEnabledMods()) {
			File f = new File(new File(m.dir, "images"), name);
			if (f.exists()) {
				// A mod file that fails to decode is skipped and the search goes on; a failure in
				// the data directory returns null.
				try {
					return ImageIO.read(f);
				} catch (Exception e) {}
			}
		}
		File f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "images"), name);
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				return ImageIO.read(f);
			} catch (Exception e) {
				return null;
			} finally {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return null;
	}
	
	private static strictfp class ImageEntry {
		public final Image image;
		public final long modification;

		public ImageEntry(Image image, long modification) {
			this.image = image;
			this.modification = modification;
		}
	}
	
	/**
	 * Keyed by normalized name; each entry's modification is the lastModified of the .tex or
	 * source file its image came from.
	 */
	private static final HashMap<String, ImageEntry> cachedImages = new HashMap<String, ImageEntry>();
	
	private static strictfp class ChanneledImageData implements ImageData {
		private final ByteBuffer buf;
		private final int size;

		public ChanneledImageData(ByteBuffer buf) {
			this.buf = buf;
			// Four bytes per RGBA pixel, so the pixel count must be the square of a power of two
			// from 16 to 16384: a capacity of 262144 gives 65536 pixels and a side of 256, and any
			// other capacity throws.
			int cmp = buf.capacity() / 4;
			int sz = 16;
			do {
				if (sz * sz == cmp) { break; }
				sz *= 2;
				if (sz > 16384) { throw new RuntimeException("Texture data size of " + buf.capacity() + " not a power of 2."); }
			} while (true);
			size = sz;
		}

		@Override public Format getFormat() { return Format.RGBA; }
		@Override public int getWidth() { return size; }
		@Override public int getHeight() { return size; }
		@Override public int getTexWidth() { return size; }
		@Override public int getTexHeight() { return size; }
		@Override public ByteBuffer getImageBufferData() { return buf; }
	}
	
	public static void ensureTexFilesInGeneratedDirectory(File imagesDirectory) {
		// Each .tex in imagesDirectory is moved to the sibling generated directory, or deleted if
		// generated already has one with that name; generated is created only when a .tex is
		// found.
		File generatedDirectory = new File(imagesDirectory.getAbsoluteFile().getParentFile(), "generated");
		File[] fs = imagesDirectory.listFiles();
		if (fs != null) {
			for (File f : fs) {
				if (!f.getName().endsWith(".tex")) { continue; }
				generatedDirectory.mkdirs();
				File f2 = new File(generatedDirectory, f.getName());
				if (f2.exists()) {
					f.delete();
				} else {
					f.renameTo(f2);
				}
			}
		}
	}
	
	private static Image loadImageFromFile(String name, ImageEntry existingEntry, File f) {
		// The .tex sits in generated beside the images directory, e.g. data/images/x.png maps to
		// data/generated/x.png.tex. When the source is absent, the .tex is checked for freshness
		// against generated/x.png.
		File f2 = new File(new File(f.getParentFile().getParentFile(), "generated"), f.getName() + ".tex");
		File cmpF = (f.exists() ? f : new File(new File(f.getParentFile().getParentFile(), "generated"), f.getName()));
		if (f2.exists()) {
			if (f2.lastModified() >= cmpF.lastModified()) {
				// The cached image is reused only if it was built from a file with this exact
				// timestamp and its texture is still alive.
				if (existingEntry != null && existingEntry.modification == f2.lastModified() && !existingEntry.image.isDestroyed() && existingEntry.image.getTexture().getTextureID() != 0) {
					return existingEntry.image;
				}
				try {
					FileChannel inChannel = new RandomAccessFile(f2, "r").getChannel();
					Image img;
					try {
						MappedByteBuffer buf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
						buf.load();
						img = new Image(new ChanneledImageData(buf));
					} finally {
						inChannel.close();
					}
					// The old image is destroyed only after the new one loads, so a failed load
					// keeps it; any failure here falls through to decoding the source.
					if (existingEntry != null) {
						try {
							existingEntry.image.destroy();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					cachedImages.put(name, new ImageEntry(img, f2.lastModified()));
					return img;
				} catch (Exception e) {
					System.err.println("Failed to load cached image " + name + " from file " + f2.getAbsolutePath());
					e.printStackTrace();
				}
			} else {
				// A .tex older than its source is deleted so the source is decoded and dumped
				// again below.
				f2.delete();
			}
		}
		if (f.exists()) {
			if (existingEntry != null && existingEntry.modification == f.lastModified() && !existingEntry.image.isDestroyed() && existingEntry.image.getTexture().getTextureID() != 0) {
				return existingEntry.image;
			}
			FileInputStream fis = null;
			Image img = null;
			try {
				img = new Image(fis = new FileInputStream(f), name + (ctr++), false);
			} catch (Exception e) {
				System.err.println("Failed to load PNG image " + name + " from file " + f.getAbsolutePath());
			} finally {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if (img != null) {
				if (existingEntry != null) {
					try {
						existingEntry.image.destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cachedImages.put(name, new ImageEntry(img, f.lastModified()));
				// Dumping the decoded texture lets the next load map it directly instead of
				// decoding the PNG.
				if (doCacheRaw(name, img)) {
					try {
						f2.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(f2);
						try {
							fos.write(img.getTexture().getTextureData());
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return img;
			}
		}
		return null;
	}

	private static final String[] DO_NOT_CACHE = new String[] { "BLUEPRINT", "NIGHT", "DAWN", "DUSK", "SNOW", "RAIN", "FOG", "STORM" };

	/**
	 * Only .png names free of the listed tokens are accepted, and only when the image is a square
	 * power of two from 16 to 16384, the same sizes ChanneledImageData can read back.
	 */
	private static boolean doCacheRaw(String name, Image img) {
		if (name.endsWith(".jpg")) { return false; }
		for (String dnc : DO_NOT_CACHE) { if (name.contains(dnc)) { return false; } }
		for (int sz = 16; sz <= 16384; sz *= 2) {
			if (sz == img.getWidth() && sz == img.getHeight()) { return true; }
		}
		return false;
	}
	
	public static Image loadImage(String name) {
		if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
		ImageEntry existingEntry = cachedImages.get(name);
		// Entries whose image was destroyed or whose texture id is 0 are dropped here so they get
		// reloaded rather than returned.
		if (existingEntry != null && (existingEntry.image.isDestroyed() || existingEntry.image.getTexture().getTextureID() == 0)) {
			try {
				existingEntry.image.destroy();
			} catch (Exception e) {}
			cachedImages.remove(name);
			existingEntry = null;
		}
		// Each enabled mod's images directory is tried, then its generated directory, then
		// data/images, and the first image found wins. data/generated is reached only through the
		// .tex path derived from data/images.
		for (Mod m : Mod.getEnabledMods()) {
			File f = new File(new File(m.dir, "images"), name);
			Image img = loadImageFromFile(name, existingEntry, f);
			if (img != null) { return img; }
			f = new File(new File(m.dir, "generated"), name);
			img = loadImageFromFile(name, existingEntry, f);
			if (img != null) { return img; }
		}
		File f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "images"), name);
		Image img = loadImageFromFile(name, existingEntry, f);
		if (img != null) { return img; }
		return null;
	}
	
	/**
	 * The report marks which candidate paths exist; its last line has no trailing newline.
	 */
	public static String loadImageReport(String name) {
		if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("\n");
		if (cachedImages.containsKey(name)) {
			sb.append("cached\n");
		}
		for (Mod m : Mod.getEnabledMods()) {
			File f = new File(new File(m.dir, "images"), name);
			sb.append(f.getAbsolutePath()).append(f.exists() ? " exists\n" : "\n");
			f = new File(new File(m.dir, "generated"), name);
			sb.append(f.getAbsolutePath()).append(f.exists() ? " exists\n" : "\n");
			f = new File(new File(m.dir, "generated"), name + ".tex");
			sb.append(f.getAbsolutePath()).append(f.exists() ? " exists\n" : "\n");
		}
		File f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "images"), name);
		sb.append(f.getAbsolutePath()).append(f.exists() ? " exists\n" : "\n");
		f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "generated"), name);
		sb.append(f.getAbsolutePath()).append(f.exists() ? " exists\n" : "\n");
		f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "generated"), name + ".tex");
		sb.append(f.getAbsolutePath()).append(f.exists() ? " exists" : "");
		return sb.toString();
	}

	/**
	 * Returns null when no location yields an image.
	 */
	public static Texture loadTexture(String name) {
		Image img = loadImage(name);
		if (img == null) { return null; }
		return img.getTexture();
	}
}
