/*
 * Replays a recorded combat by stepping us.combat through the recording's tick commands in 16 ms
 * steps, and supports jumping, desync detection and GIF capture. In tick a pending fast-forward
 * runs first. An active capture then takes frames and returns early, so normal playback runs only
 * when no capture is active. Normal playback scales real time by the combat speed. skipTo sets the
 * target that the fast-forward in tick works toward, and takeGif and each captured frame read
 * mostRecentScreenMode and mostRecentDraw, so both must be set first.
 */
package com.braveno.airships;

import com.elliotkroo.GifSequenceWriter;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.ScreenMode;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.swing.filechooser.FileSystemView;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public strictfp class PlaybackIntent extends CombatIntent {
  public int fastForwardTo = -1;
  public double originalVolume = 0;
  /**
   * Cap on combat ticks per tick call while fast-forwarding. ffTick is tested before it is
   * incremented, so at 16 ms each one call advances at most 1.6 seconds of combat.
   */
  public static final int FAST_FORWARD_TICK_TICKS = 100;
  
  /**
   * playbackIndex at which GIF capture stops, or -1 when not capturing. takeGif sets it to the
   * number of tick commands, so capture runs to the end unless stopped early.
   */
  public int takeGifUntil = -1;
  public GifSequenceWriter gsw = null;
  public java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
  public javax.imageio.stream.MemoryCacheImageOutputStream mcios = new javax.imageio.stream.MemoryCacheImageOutputStream(baos);
  public java.io.File gf;
  public MyDraw mostRecentDraw;
  public ScreenMode mostRecentScreenMode;
  public Image frameImg;
  public java.awt.image.BufferedImage frameBufferedImage, frameBufferedImageScaledDown;
  private boolean firstFrameDrawn = false;
  public int drawUpdates = 0;
  /**
   * Frame delay given to the GIF writer, doubled in slow motion. A normal frame advances combat 32
   * ms and plays for 32 ms, which is real speed. A slow-motion frame advances 16 ms but plays for
   * 64 ms, which is a quarter of real speed.
   */
  public static final int GIF_TICK_MS = 32;
  public boolean slowMo = false, scaledown = false;
  public String savedTo = "";
  public int savedToCooldown = 0;
  
  @Override
  public void tick(Input in, int ms, UniScreen us) {
    savedToCooldown = StrictMath.max(0, savedToCooldown - ms);
    if (fastForwardTo != -1) {
      int ffTick = 0;
      while (us.combat.playbackIndex < fastForwardTo && ffTick++ < FAST_FORWARD_TICK_TICKS) {
        us.combat.tick(16, us.mySide, us.getTimeOfDay().effect.lightning, 1);
      }
      if (us.combat.playbackIndex >= fastForwardTo) {
        fastForwardTo = -1;
        us.g.volume = originalVolume;
      }
    }
    // drawUpdates must exceed 1 before the first frame and 0 afterwards. It is reset after each
    // capture, so every frame waits for it to rise again.
    if (takeGifUntil != -1 && drawUpdates > (firstFrameDrawn ? 0 : 1)) {
      firstFrameDrawn = true;
      drawUpdates = 0;
      boolean imageAdded = addGifImage(us);
      if (imageAdded) {
        // Slow motion runs one 16 ms combat tick per frame, otherwise two run. No tick runs when
        // the frame failed, which also ends the capture below.
        accumulatedTime += slowMo ? 16 : 32;
        while (accumulatedTime >= 16) {
          us.combat.tick(16, us.mySide, us.getTimeOfDay().effect.lightning, 1);
          accumulatedTime -= 16;
        }
      }
      // Capture ends when a frame could not be added (an error or the size limit), when the replay
      // reaches takeGifUntil, or when Escape is pressed.
      if (!imageAdded || us.combat.playbackIndex >= takeGifUntil || in.keyPressed("ESCAPE")) {
        us.hideUI = false;
        takeGifUntil = -1;
        java.io.FileOutputStream fos = null;
        boolean written = false;
        try {
          gsw.close();
          mcios.flush();
          mcios.close();
          fos = new java.io.FileOutputStream(gf);
          fos.write(baos.toByteArray());
          fos.flush();
          written = true;
        } catch (Exception ex) {
          
        } finally {
          try {
            fos.close();
          } catch(Exception ex2) {}
        }
        gsw = null;
        mcios = null;
        try {
          frameImg.destroy();
        } catch (Exception e) {}
        frameImg = null;
        frameBufferedImage = null;
        frameBufferedImageScaledDown = null;
        // If the file was written, keeps savedTo visible for 15 seconds, counted down by ms at the top of tick.
        savedToCooldown = written ? 15000 : 0;
      }
      // Returns whenever capture is active, even on calls that take no frame, so normal playback
      // never advances during a capture.
      return;
    }
    
    if (us.combat.playbackIndex >= us.combat.playback.tickCommands.size()) { return; }
    
    // Each of the speed.mult passes adds ms / speed.div. With mult 2, div 1 and ms 16, the combat
    // gets two 16 ms ticks, which is twice real speed. hasDiverged runs after every tick only to
    // latch desyncFrom.
    for (int iter = 0; iter < us.combat.speed.mult; iter++) {
      time += ms / us.combat.speed.div;
      accumulatedTime += ms / us.combat.speed.div;
      while (accumulatedTime >= 16 && us.combat.playbackIndex < us.combat.playback.tickCommands.size()) {
        us.combat.tick(16, us.mySide, us.getTimeOfDay().effect.lightning, us.combat.speed.mult);
        hasDiverged(us);
        accumulatedTime -= 16;
      }
    }
  }
  
  public int desyncFrom = -1;
  
  /**
   * Always false when the recording expects divergence. Once desyncFrom is set, any index at or
   * after it counts as diverged. Otherwise the recorded hash for the current combat time, if one
   * exists, is compared with cheapHash, and the first mismatch is latched.
   */
  public boolean hasDiverged(UniScreen us) {
    if (us.combat.playback.expectDivergence) { return false; }
    if (desyncFrom != -1 && us.combat.playbackIndex >= desyncFrom) {
      return true;
    }
    if (us.combat.playback.tickHashes.containsKey(us.combat.time)) {
      int originalHash = us.combat.playback.tickHashes.get(us.combat.time);
      int currentHash = us.combat.cheapHash();
      if (originalHash != currentHash) {
        desyncFrom = us.combat.playbackIndex;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Skipping backwards rebuilds the combat from the recording's initial state, keeps the
   * recording, clears the selection and takes the first side as the player's. The volume is saved
   * only when no fast-forward is running, because during one it is already 0.
   */
  public void skipTo(UniScreen us, int playbackIndex) {
    if (us.combat.playbackIndex > playbackIndex) {
      Recording p = us.combat.playback;
      us.combat = new Combat(us.g, p.initialCombat);
      us.combat.recording = null;
      us.combat.playback = p;
      us.selectedShip = null;
      us.selectedShips.clear();
      us.combat.resetMoveTos = true;
      us.combat.physics = null;
      us.combat.initWheelsLegsTentaclesAndBarrels();
      us.mySide = us.combat.sides.get(0);
    }
    if (fastForwardTo == -1) {
      originalVolume = us.g.volume;
    }
    us.g.volume = 0;
    fastForwardTo = playbackIndex;
  }
  
  @Override
  public boolean showOutside() { return false; }
  @Override
  public boolean showDecals() { return true; }
  @Override
  public void doLeave(UniScreen us) {
    us.g.s = new MainMenu(us.g, MainMenu.Submenu.REPLAY);
  }
  
  /**
   * Uses the first usable directory from this list: the custom setting (created if missing),
   * Desktop under home, home itself, then a gifs folder in the game directory. The name is the
   * replay name plus its current time with ':' replaced. If that file exists, " 2", " 3" and so on
   * are appended until a name is free.
   */
  public void takeGif(UniScreen us, boolean slowMo, boolean scaledown) {
    this.slowMo = slowMo;
    this.scaledown = scaledown;
    savedToCooldown = 0;
    java.io.File f = null;
    if (LaunchSettings.customGIFSaveDirectoryLocation != null) {
      f = new java.io.File(LaunchSettings.customGIFSaveDirectoryLocation);
      if (!f.exists()) { f.mkdirs(); }
    }
    try {
      if (f == null || !f.exists() || !f.isDirectory()) {
        f = new java.io.File(FileSystemView.getFileSystemView().getHomeDirectory(), "Desktop");
      }
    } catch (Exception e) {}
    try {
      if (f == null || !f.exists() || !f.isDirectory()) {
        f = FileSystemView.getFileSystemView().getHomeDirectory();
      }
    } catch (Exception e) {}
    try {
      if (f == null || !f.exists() || !f.isDirectory()) {
        f = new java.io.File(AGame.getStaticGameDirectory(), "gifs");
        f.mkdirs();
      }
    } catch (Exception e) {}
    if (f != null && f.exists() && f.isDirectory()) {
      try {
        String name = AGame.makeFileSafe(us.combat.playback.header.getName() + " " + Recording.ticksToTime(us.combat.playbackIndex).replace(":", "_"));
        gf = new java.io.File(f, name + ".gif");
        if (gf.exists()) {
          int n = 2;
          do {
            gf = new java.io.File(f, name + " " + (n++) + ".gif");
          } while (gf.exists());
        }
        savedTo = gf.getAbsolutePath().replace("\\", "/");
        baos = new java.io.ByteArrayOutputStream();
        mcios = new javax.imageio.stream.MemoryCacheImageOutputStream(baos);
        gsw = new GifSequenceWriter(mcios, 1, slowMo ? 2 * GIF_TICK_MS : GIF_TICK_MS, true);
        us.hideUI = true;
        takeGifUntil = us.combat.playback.tickCommands.size();
        frameImg = new Image(mostRecentScreenMode.width, mostRecentScreenMode.height);
        frameBufferedImage = new java.awt.image.BufferedImage(mostRecentScreenMode.width, mostRecentScreenMode.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        if (scaledown) {
          frameBufferedImageScaledDown = new java.awt.image.BufferedImage(mostRecentScreenMode.width / 2, mostRecentScreenMode.height / 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        }
        drawUpdates = 0;
        firstFrameDrawn = false;
      } catch (Exception e) {
        try {
          mcios.close();
        } catch (Exception ex) {}
        mcios = null;
        gsw = null;
      }
    }
  }
  
  /**
   * Copies the screen into frameImg and unpacks its texture. Rows are padded to a power-of-two
   * width of at least 64, so w 1920 gives stride 2048. Each int's low byte is shifted away to
   * leave RGB, and rows are flipped vertically. Returns true only if the bytes so far plus two
   * more frames of the size just written stay under maxGIFSizeMB minus one MiB. For a 20 MB limit,
   * 18 MiB written and a 0.4 MiB frame give 18.8 < 19, so capture continues.
   */
  private boolean addGifImage(UniScreen us) {
    try {
      ((Graphics) (mostRecentDraw.frame().nativeRenderer())).copyArea(frameImg, 0, 0);
      byte[] rawImgData = frameImg.getTexture().getTextureData();
      ByteBuffer bb = ByteBuffer.allocate(rawImgData.length);
      bb.put(rawImgData);
      bb.rewind();
      IntBuffer ib = bb.asIntBuffer();
      int w = frameImg.getWidth();
      int h = frameImg.getHeight();
      int wStride = 64;
      while (wStride < w) { wStride *= 2; }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int off = y * wStride + x;
          int clr = ib.get(off) >> 8;
          frameBufferedImage.setRGB(x, h - 1 - y, clr);
        }
      }
      int prevSize = baos.size();
      if (scaledown) {
        java.awt.Graphics2D g = frameBufferedImageScaledDown.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(frameBufferedImage, 0, 0, frameBufferedImageScaledDown.getWidth(), frameBufferedImageScaledDown.getHeight(), null);
        gsw.writeToSequence(frameBufferedImageScaledDown);
      } else {
        gsw.writeToSequence(frameBufferedImage);
      }
      mcios.flush();
      int newSize = baos.size();
      int frameSize = newSize - prevSize;
      return newSize + 2 * frameSize < (LaunchSettings.maxGIFSizeMB - 1) * 1024 * 1024;
    } catch (Exception e) {
      return false;
    }
  }
}
