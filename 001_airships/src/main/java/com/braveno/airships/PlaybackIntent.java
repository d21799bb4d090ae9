/*
 * Replays a recorded combat by feeding it through the live simulation in fixed 16 ms steps. It can
 * also jump to a given playback index or capture the replay as an animated GIF. skipTo sets up a
 * muted fast-forward, which tick then runs in batches. takeGif picks a folder and prepares an
 * in-memory GIF writer and frame buffers; tick then alternates between capturing a frame with
 * addGifImage and advancing the simulation, and writes the file when capture ends. hasDiverged
 * compares hashes stored in the recording with the running combat, and normal speed-scaled
 * playback is skipped while a capture runs.
 */
package com.braveno.airships;

import com.elliotkroo.GifSequenceWriter;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.ScreenMode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.filechooser.FileSystemView;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public strictfp class PlaybackIntent extends CombatIntent {
	/**
	 * Target playback index for fast-forward, or -1 when not fast-forwarding. It also shows
	 * whether originalVolume still holds the volume to restore.
	 */
	public int fastForwardTo = -1;
	public double originalVolume = 0;
	public static final int FAST_FORWARD_TICK_TICKS = 100;
	
	/**
	 * Playback index at which GIF capture stops, or -1 when no capture is running.
	 */
	public int takeGifUntil = -1;
	public GifSequenceWriter gsw = null;
	/**
	 * GIF bytes build up in memory through mcios and are written to gf only when capture ends.
	 * takeGif replaces both streams with fresh ones.
	 */
	public ByteArrayOutputStream baos = new ByteArrayOutputStream();
	public MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(baos);
	public File gf;
	public MyDraw mostRecentDraw;
	public ScreenMode mostRecentScreenMode;
	public Image frameImg;
	public BufferedImage frameBufferedImage;
	public BufferedImage frameBufferedImageScaledDown;
	private boolean firstFrameDrawn = false;
	/**
	 * Compared in tick to pace capture, and reset to 0 by tick after each captured frame.
	 */
	public int drawUpdates = 0;
	/**
	 * Integer division makes this 32 ms, about 31 frames per second. Slow motion doubles the frame
	 * delay to 64 ms.
	 */
	public static final int GIF_TICK_MS = 1000/31*1;
	public boolean slowMo = false;
	public boolean scaledown = false;
	public String savedTo = "";
	/**
	 * Set to 15000 ms after a successful write, counted down toward 0 by each tick, and reset to 0
	 * by takeGif.
	 */
	public int savedToCooldown = 0;
	
	// Once playback has diverged from the recording, it counts as diverged from this index on.
	public int desyncFrom = -1;
	/**
	 * Returns true from the first tick whose stored hash differs from cheapHash of the current
	 * combat; ticks with no stored hash are not checked. The mismatching playback index is
	 * remembered, so every later index reports divergence without rehashing, while earlier indexes
	 * go back to the hash check.
	 */
	public boolean hasDiverged(UniScreen us) {
		// Recordings that used fractional speed are not checked for divergence.
		if (us.combat.playback.usedFractionalSpeed) {
			return false;
		}
		if (desyncFrom != -1 && us.combat.playbackIndex >= desyncFrom) { return true; }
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
	
	public void skipTo(UniScreen us, int playbackIndex) {
		// The simulation only runs forward, so going back rebuilds the combat from the recording's
		// initial state. It reattaches the playback, clears the selection and resets mySide to the
		// first side, then fast-forwards from the start.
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
		// The volume is saved only when no fast-forward is running; otherwise a second skip would
		// save the muted 0 and later restore silence.
		if (fastForwardTo == -1) {
			originalVolume = us.g.volume;
		}
		us.g.volume = 0;
		fastForwardTo = playbackIndex;
	}
	
	public void takeGif(UniScreen us, boolean slowMo, boolean scaledown) {
		this.slowMo = slowMo;
		this.scaledown = scaledown;
		savedToCooldown = 0;
		File f = null;
		// Try to save to custom location.
		if (LaunchSettings.customGIFSaveDirectoryLocation != null) {
			f = new File(LaunchSettings.customGIFSaveDirectoryLocation);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		// Try to save to desktop.
		try {
			// Each fallback runs only if the previous choice is missing or not a directory. The
			// order is the custom directory, Desktop under the home directory, the home directory,
			// then a gifs folder in the game directory.
			if (f == null || !f.exists() || !f.isDirectory()) {
				f = new File(FileSystemView.getFileSystemView().getHomeDirectory(), "Desktop");
			}
		} catch (Exception e) {}
		// Try to save to home directory.
		try {
			if (f == null || !f.exists() || !f.isDirectory()) {
				f = FileSystemView.getFileSystemView().getHomeDirectory();
			}
		} catch (Exception e) {}
		// Try to save to game directory.
		try {
			if (f == null || !f.exists() || !f.isDirectory()) {
				f = new File(AGame.getStaticGameDirectory(), "gifs");
				f.mkdirs();
			}
		} catch (Exception e) {}
		// If we still haven't got a location, give up.
		if (f == null || !f.exists() || !f.isDirectory()) {
			return;
		}
		try {
			String name = AGame.makeFileSafe(us.combat.playback.header.getName() + " " + Recording.ticksToTime(us.combat.playbackIndex).replace(":", "_"));
			gf = new File(f, name + ".gif");
			// On a name clash a counter starting at 2 is appended: if "name.gif" exists, it tries
			// "name 2.gif", then "name 3.gif", until a free name turns up.
			if (gf.exists()) {
				int n = 2;
				do { gf = new File(f, name + " " + (n++) + ".gif"); } while (gf.exists());
			}
			savedTo = gf.getAbsolutePath().replace("\\", "/");
			baos = new ByteArrayOutputStream();
			mcios = new MemoryCacheImageOutputStream(baos);
			gsw = new GifSequenceWriter(mcios, BufferedImage.TYPE_INT_RGB, slowMo ? GIF_TICK_MS * 2 : GIF_TICK_MS, true);
			us.hideUI = true;
			// Capture runs to the end of the recording, one index per entry in tickCommands.
			takeGifUntil = us.combat.playback.tickCommands.size();
			frameImg = new Image(mostRecentScreenMode.width, mostRecentScreenMode.height);
			frameBufferedImage = new BufferedImage(mostRecentScreenMode.width, mostRecentScreenMode.height, BufferedImage.TYPE_INT_RGB);
			if (scaledown) {
				// Half-size buffer, so for example a 1920x1080 screen mode gives 960x540 frames.
				frameBufferedImageScaledDown = new BufferedImage(mostRecentScreenMode.width / 2, mostRecentScreenMode.height / 2, BufferedImage.TYPE_INT_RGB);
			}
			drawUpdates = 0;
			firstFrameDrawn = false;
		} catch (Exception e) {
			try { mcios.close(); } catch (Exception e2) {}
			mcios = null;
			gsw = null;
		}
	}
	
	/**
	 * Copies the current frame into frameImg, converts its texture into frameBufferedImage and
	 * writes it to the GIF, scaled down if requested. It returns whether capture may continue; any
	 * exception returns false, which ends capture in tick.
	 */
	private boolean addGifImage(UniScreen us) {
		try {
			((Graphics) mostRecentDraw.frame().nativeRenderer()).copyArea(frameImg, 0, 0);
			byte[] rawImgData = frameImg.getTexture().getTextureData();
			ByteBuffer bb = ByteBuffer.allocate(rawImgData.length);
			bb.put(rawImgData);
			bb.rewind();
			IntBuffer ib = bb.asIntBuffer();
			int w = frameImg.getWidth();
			int h = frameImg.getHeight();
			int wStride = 64;
			// Texture rows are padded to a power of two no smaller than 64, so offsets use this
			// stride rather than the width. For example, width 1366 gives a stride of 2048.
			while (wStride < w) { wStride *= 2; }
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int off = (y * wStride) + x;
					int clr = ib.get(off);
					// ByteBuffer reads big-endian, so shifting right by 8 drops the last of each
					// pixel's four bytes and keeps the first three as RGB. Rows are written to h -
					// 1 - y, which flips the image vertically.
					clr = clr >> 8;
					frameBufferedImage.setRGB(x, h - 1 - y, clr);
				}
			}
			int prevSize = baos.size();
			if (scaledown) {
				Graphics2D g = frameBufferedImageScaledDown.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.drawImage(frameBufferedImage, 0, 0, frameBufferedImageScaledDown.getWidth(), frameBufferedImageScaledDown.getHeight(), null);
				gsw.writeToSequence(frameBufferedImageScaledDown);
			} else {
				gsw.writeToSequence(frameBufferedImage);
			}
			mcios.flush();
			int newSize = baos.size();
			int frameSize = newSize - prevSize;
			// Capture continues only while the data so far, plus room for two more frames of the
			// same size, stays under the limit minus one megabyte. For example, a 10 MB limit
			// allows up to 9 * 1024 * 1024 = 9437184 bytes.
			return (newSize + frameSize * 2 < (LaunchSettings.maxGIFSizeMB - 1) * 1024 * 1024);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		savedToCooldown = StrictMath.max(0, savedToCooldown - ms);
		// Fast-forward runs at most 100 simulation ticks of 16 ms per call, so a long skip is
		// spread over several frames. Volume is restored once the target index is reached.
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
		// The first frame needs drawUpdates above 1; later frames need it above 0.
		if (takeGifUntil != -1 && drawUpdates > (firstFrameDrawn ? 0 : 1)) {
			// Wait for an extra draw update before capturing the first frame.
			firstFrameDrawn = true;
			drawUpdates = 0;
			boolean imageAdded = addGifImage(us);
			if (imageAdded) {
				// Advance the simulation by a fixed amount per captured frame.
				accumulatedTime += slowMo ? GIF_TICK_MS / 2 : GIF_TICK_MS;
				while (accumulatedTime >= 16) {
					us.combat.tick(16, us.mySide, us.getTimeOfDay().effect.lightning, 1);
					accumulatedTime -= 16;
				}
			}
			// Capture ends when a frame could not be added (an error or the size limit), when the
			// recording ends, or when Escape is pressed. The writer is closed before the bytes are
			// copied from memory to gf.
			if (!imageAdded || us.combat.playbackIndex >= takeGifUntil || in.keyPressed("ESCAPE")) {
				us.hideUI = false;
				takeGifUntil = -1;
				FileOutputStream fos = null;
				try {
					gsw.close();
					mcios.flush();
					mcios.close();
					fos = new FileOutputStream(gf);
					fos.write(baos.toByteArray());
					fos.flush();
					savedToCooldown = 15000;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try { fos.close(); } catch (Exception e) {}
				}
				gsw = null;
				mcios = null;
				try { frameImg.destroy(); } catch (Exception e) {}
				frameImg = null;
				frameBufferedImage = null;
				frameBufferedImageScaledDown = null;
			}
			// Returning here skips normal playback for as long as a capture runs.
			return;
		}
		// Nothing more is simulated once the index reaches the end of the recorded commands.
		if (us.combat.playbackIndex >= us.combat.playback.tickCommands.size()) {
			return;
		}
		// Run the simulation in fixed 16 ms steps, once per speed multiplier.
		for (int i = 0; i < us.combat.speed.mult; i++) {
			// For example, mult 2, div 1 and ms 16 run two 16 ms ticks per frame; a div above 1
			// feeds less time per frame. hasDiverged runs after each tick to record the first
			// divergent index.
			time += ms / us.combat.speed.div;
			accumulatedTime += ms / us.combat.speed.div;
			while (accumulatedTime >= 16) {
				us.combat.tick(16, us.mySide, us.getTimeOfDay().effect.lightning, us.combat.speed.mult);
				hasDiverged(us);
				accumulatedTime -= 16;
			}
		}
	}
	
	/**
	 * Leaving playback returns to the main menu's replay submenu.
	 */
	@Override public void doLeave(UniScreen us) {
		us.g.s = new MainMenu(us.g, MainMenu.Submenu.REPLAY);
	}
	
	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
}
