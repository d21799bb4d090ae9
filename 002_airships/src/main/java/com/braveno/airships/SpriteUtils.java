/*
 * Finds image files across enabled mods and the game's data directory and turns them into Slick
 * images, caching them by normalised name. loadImage wraps loadImage2 with out-of-memory retries
 * and timing. loadImage2 drops cache entries whose texture is gone, then tries each candidate file
 * through loadImageFromFile. That method prefers a raw .tex dump in the sibling generated
 * directory when it is not older than its source; otherwise it decodes the file and may write a
 * new .tex. Names lacking .jpg or .png get .png appended in every lookup, so ship and ship.png
 * share one cache entry.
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
  * Suffix counter giving each decoded image a distinct reference name; it only ever grows.
  */
 private static int ctr = 1;
 
 /**
  * Returns an AWT image from the first mod whose images directory holds a file that decodes, then
  * from data/images, or null when none does. It does not read or fill cachedImages.
  */
 public static BufferedImage loadBufferedImage(String name) {
  if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
  
  for (Mod m : Mod.getEnabledMods()) {
   File f = new File(new File(m.dir, "images"), name);
   if (f.exists()) {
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
    try { fis.close(); } catch (Exception e) {}
   }
  }
  
  return null;
 }
 
 /**
  * Records the source file's lastModified at load time, so a later load can tell whether the
  * cached image is still current.
  */
 private static strictfp class ImageEntry {
  public final Image image;
  public final long modification;
  
  public ImageEntry(Image image, long modification) {
   this.image = image;
   this.modification = modification;
  }
 }
 
 /**
  * Keyed by normalised file name; when an entry is replaced, the previous image is destroyed
  * first.
  */
 private static final HashMap<String, ImageEntry> cachedImages = new HashMap<String, ImageEntry>();
 
 /**
  * Presents a raw .tex buffer to Slick as a square 32-bit texture whose side comes from the byte
  * count. For example, capacity 262144 gives 65536 pixels, so 256x256. Only power-of-two sides
  * from 16 to 16384 are accepted; any other size throws.
  */
 private static strictfp class ChanneledImageData implements ImageData {
  private final ByteBuffer buf;
  private final int size;

  public ChanneledImageData(ByteBuffer buf) {
   this.buf = buf;
   int cmp = buf.capacity() / 4;
   for (int sz = 16; sz <= 16384; sz *= 2) {
    if (sz * sz == cmp) {
     this.size = sz;
     return;
    }
   }
   throw new RuntimeException("Texture data size of " + buf.capacity() + " not a power of 2.");
  }

  public int getDepth() {
   return 32;
  }

  public int getWidth() {
   return size;
  }

  public int getHeight() {
   return size;
  }

  public int getTexWidth() {
   return size;
  }

  public int getTexHeight() {
   return size;
  }

  public ByteBuffer getImageBufferData() {
   return buf;
  }
 }
 
 /**
  * Moves stray .tex files from an images directory into its sibling generated directory, creating
  * that directory only once one is found. When the target already exists, the stray copy is
  * deleted instead.
  */
 public static void ensureTexFilesInGeneratedDirectory(File imagesDirectory) {
  File generatedDirectory = new File(imagesDirectory.getAbsoluteFile().getParentFile(), "generated");
  File[] fs = imagesDirectory.listFiles();
  if (fs != null) {
   for (File f : fs) {
    if (f.getName().endsWith(".tex")) {
     generatedDirectory.mkdirs();
     File target = new File(generatedDirectory, f.getName());
     if (target.exists()) {
      f.delete();
     } else {
      f.renameTo(target);
     }
    }
   }
  }
 }
 
 /**
  * f is either dir/images/name or dir/generated/name, so two parents up always places the .tex in
  * dir/generated. If f is absent, the timestamp comes from the generated copy; if that is absent
  * too, File.lastModified gives 0 and any .tex counts as current.
  */
 private static Image loadImageFromFile(String name, ImageEntry existingEntry, File f) {
  File texFile = new File(new File(f.getParentFile().getParentFile(), "generated"), f.getName() + ".tex");
  File compareFile = f.exists() ? f : new File(new File(f.getParentFile().getParentFile(), "generated"), f.getName());
  if (texFile.exists()) {
   // A .tex older than its source is deleted and the source decoded again below.
   if (texFile.lastModified() >= compareFile.lastModified()) {
    // Reuse requires the cached image to come from a source with the same timestamp and still have
    // a live texture.
    if (existingEntry != null && existingEntry.modification == compareFile.lastModified() &&
              !existingEntry.image.isDestroyed() && existingEntry.image.getTexture().getTextureID() != 0) {
     return existingEntry.image;
    }
    try {
     FileChannel inChannel = new RandomAccessFile(texFile, "r").getChannel();
     Image img;
     try {
      // The whole file is mapped read-only and loaded; closing the channel afterwards leaves the
      // mapping valid.
      MappedByteBuffer buf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
      buf.load();
      img = new Image(new ChanneledImageData(buf));
     } finally {
      inChannel.close();
     }
     
     // The old image is destroyed only after the new one has loaded, so a failed read leaves the
     // cached entry intact.
     if (existingEntry != null) {
      try {
       existingEntry.image.destroy();
      } catch (Exception e) {
       e.printStackTrace();
      }
     }
     cachedImages.put(name, new ImageEntry(img, compareFile.lastModified()));
     return img;
    } catch (Exception e) {
     // A failed .tex read falls through to decoding f, if f exists.
     System.err.println("Failed to load cached image " + name + " from file " + texFile.getAbsolutePath());
     e.printStackTrace();
    }
   } else {
    texFile.delete();
   }
  }
  if (f.exists()) {
   if (existingEntry != null && existingEntry.modification == f.lastModified() &&
       !existingEntry.image.isDestroyed() && existingEntry.image.getTexture().getTextureID() != 0) {
    return existingEntry.image;
   }
   FileInputStream fis = null;
   Image img = null;
   try {
    fis = new FileInputStream(f);
    // Loaded unflipped; the counter suffix makes the reference distinct on every load, even of the
    // same name.
    img = new Image(fis, name + (ctr++), false);
   } catch (Exception e) {
    System.err.println("Failed to load PNG image " + name + " from file " + f.getAbsolutePath());
   } finally {
    try { fis.close(); } catch (Exception e) {}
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
    // Raw texture data is written only for images doCacheRaw accepts. A failed write is logged and
    // the decoded image is still returned.
    if (doCacheRaw(name, img)) {
     try {
      texFile.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(texFile);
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
 
 /**
  * Substrings matched case-sensitively against the file name; images whose names contain any of
  * them are never dumped to .tex.
  */
 private static final String[] DO_NOT_CACHE = { "BLUEPRINT", "NIGHT", "DAWN", "DUSK", "SNOW", "RAIN", "FOG", "STORM" };
 
 private static boolean doCacheRaw(String name, Image img) {
  if (name.endsWith(".jpg")) { return false; }
  for (String dnc : DO_NOT_CACHE) {
   if (name.contains(dnc)) {
    return false;
   }
  }
  // Same power-of-two square range that ChanneledImageData accepts, so a written .tex can be read
  // back: 512x512 qualifies, 512x256 does not.
  for (int sz = 16; sz <= 16384; sz *= 2) {
   if (sz == img.getWidth() && sz == img.getHeight()) {
    return true;
   }
  }  
  return false;
 }
 
 public static final long NOT_ENOUGH_MEMORY = 128 << 20; // Free memory (128MB) below which garbage collection is forced.
 
 /**
  * Gives loadImage2 two tries. After a first OutOfMemoryError it collects garbage twice with a 100
  * ms pause and retries; a second error is rethrown. Time since the first try, retries included,
  * is added to PerfStats.imageLoadTime.
  */
 public static Image loadImage(String name) {
  long start_ru = System.currentTimeMillis();
  int attempt = 0;
  while (attempt < 2) {
   boolean alreadyLowOnMemory = Runtime.getRuntime().freeMemory() < NOT_ENOUGH_MEMORY;
   try {
    Image img = loadImage2(name);
    PerfStats.imageLoadTime += (System.currentTimeMillis() - start_ru);
    // Collection is forced only when this load pushed free memory under the threshold, not when it
    // was already under it. This keeps a run of loads in low memory from triggering it each time.
    if (!alreadyLowOnMemory && Runtime.getRuntime().freeMemory() < NOT_ENOUGH_MEMORY) {
     System.gc();
     if (Runtime.getRuntime().freeMemory() < NOT_ENOUGH_MEMORY) {
      try { Thread.sleep(100); } catch (Exception e) {}
      System.gc();
     }
    }
    return img;
   } catch (OutOfMemoryError oome) {
    if (attempt > 0) { throw oome; }
    System.gc();
    try { Thread.sleep(100); } catch (Exception e) {}
    System.gc();
    attempt++;
   }
  }
  return null;
 }
 
 /**
  * Tries each enabled mod's images directory, then its generated directory, then data/images; the
  * first file that yields an image wins. A .tex in data/generated is still found, because
  * loadImageFromFile derives it from the data/images path.
  */
 public static Image loadImage2(String name) {
  if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
  
  ImageEntry existingEntry = cachedImages.get(name);
  // An entry whose image is destroyed or whose texture id is 0 is dropped, so it is neither reused
  // nor destroyed again on replacement.
  if (existingEntry != null && (existingEntry.image.isDestroyed() || existingEntry.image.getTexture().getTextureID() == 0)) {
   try {
    existingEntry.image.destroy();
   } catch (Exception e) {}
   cachedImages.remove(name);
   existingEntry = null;
  }
  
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
  * Builds diagnostic text naming every path the loader consults, marking those that exist, plus
  * whether the name is cached. Unlike the loader, it lists data/generated paths explicitly.
  */
 public static String loadImageReport(String name) {
  if (!name.endsWith(".jpg") && !name.endsWith(".png")) { name += ".png"; }
  StringBuilder sb = new StringBuilder();
  sb.append(name).append("\n");
  if (cachedImages.containsKey(name)) {
   sb.append("cached").append("\n");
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
  * Returns null when no image was found.
  */
 public static Texture loadTexture(String name) {
  Image img = loadImage(name);
  if (img == null) { return null; }
  return img.getTexture();
 }
}
