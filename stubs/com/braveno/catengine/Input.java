// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Cursor;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.newdawn.slick.Music;
import org.newdawn.slick.Sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-tick input, display, cursor and audio context, made by the engine. Its state is refreshed once
 * per frame, before the hooks of the previous frame run and before Game.input.
 *
 * Key names are the Slick Input.KEY_* names without the prefix; "ENTER" is Return (or numpad Enter);
 * "SHIFT" and "CONTROL" mean either of the pair. Mouse buttons: 1 = primary, 2 = secondary.
 */
public class Input {
	/** A mouse press: position in screen pixels and button (1 primary, 2 secondary, 3+ others). */
	static final class Click {
		final Pt pt;
		final int button;

		Click(Pt pt, int button) {
			this.pt = pt;
			this.button = button;
		}
	}

	private static final Map<String, int[]> KEYS = new HashMap<>();
	private static final Map<Integer, String> KEY_NAMES = new HashMap<>();
	static {
		for (Field fl : org.newdawn.slick.Input.class.getFields()) {
			if (fl.getName().startsWith("KEY_") && fl.getType() == int.class && Modifier.isStatic(fl.getModifiers())) {
				try {
					int code = fl.getInt(null);
					String name = fl.getName().substring(4);
					KEYS.put(name, new int[] { code });
					KEY_NAMES.putIfAbsent(code, name);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (Map.Entry<Integer, String> e : new HashMap<>(KEY_NAMES).entrySet()) {
			String lw = Keyboard.getKeyName(e.getKey());
			if (lw != null && KEYS.containsKey(lw)) { KEY_NAMES.put(e.getKey(), lw); }
		}
		int ret = org.newdawn.slick.Input.KEY_RETURN;
		KEYS.put("ENTER", new int[] { ret, org.newdawn.slick.Input.KEY_NUMPADENTER });
		KEY_NAMES.put(ret, "ENTER");
		KEYS.put("SHIFT", new int[] { org.newdawn.slick.Input.KEY_LSHIFT, org.newdawn.slick.Input.KEY_RSHIFT });
		KEYS.put("CONTROL", new int[] { org.newdawn.slick.Input.KEY_LCONTROL, org.newdawn.slick.Input.KEY_RCONTROL });
	}

	private final Engine.Container container;

	// Events gathered by the Slick listener between two polls.
	private final List<Integer> pendingKeys = new ArrayList<>();
	private final StringBuilder pendingTyped = new StringBuilder();
	private final Map<Integer, Character> pendingTypedBy = new HashMap<>();
	private final List<Click> pendingClicks = new ArrayList<>();
	private int pendingWheel;

	// State of the current tick.
	private final Set<Integer> pressed = new HashSet<>();
	private String lastKey;
	private String typed = "";
	private Map<Integer, Character> typedBy = Collections.emptyMap();
	private int wheel;
	private List<Click> clicks = Collections.emptyList();
	private Pt cursor = new Pt(0, 0);
	private Pt mouseDown;
	private int mouseDownButton;
	private int msDelta;
	private ScreenMode mode;
	private boolean cursorVisible = true;
	private Cursor emptyCursor;

	// Audio.
	private final Map<String, Sound> sounds = new HashMap<>();
	private final Map<String, Music> musics = new HashMap<>();
	private final Set<String> missingAudio = new HashSet<>();
	private Music currentMusic;
	private float musicVolume = 1f;

	Input(Engine.Container container, ScreenMode mode) {
		this.container = container;
		this.mode = mode;
	}

	// ---- fed by the engine ----

	void keyEvent(int key, char c) {
		pendingKeys.add(key);
		if (c != 0 && !Character.isISOControl(c)) { pendingTyped.append(c); pendingTypedBy.put(key, c); }
	}

	void mouseEvent(int slickButton, int x, int y) {
		pendingClicks.add(new Click(new Pt(x, y), slickButton + 1));
	}

	void wheelEvent(int change) {
		pendingWheel += change;
	}

	/** Takes the events since the last poll and the current key/mouse state as this tick's input. */
	void poll(int ms) {
		org.newdawn.slick.Input si = container.getInput();
		msDelta = ms;
		pressed.clear();
		pressed.addAll(pendingKeys);
		lastKey = pendingKeys.isEmpty() ? null : KEY_NAMES.getOrDefault(pendingKeys.get(pendingKeys.size() - 1), Keyboard.getKeyName(pendingKeys.get(pendingKeys.size() - 1)));
		pendingKeys.clear();
		typed = pendingTyped.toString();
		pendingTyped.setLength(0);
		typedBy = new HashMap<>(pendingTypedBy);
		pendingTypedBy.clear();
		// LWJGL reports 120 per wheel notch on most systems; any smaller non-zero amount counts as one.
		wheel = pendingWheel == 0 ? 0 : Integer.signum(pendingWheel) * Math.max(1, Math.abs(pendingWheel) / 120);
		pendingWheel = 0;
		clicks = pendingClicks.isEmpty() ? Collections.emptyList() : new ArrayList<>(pendingClicks);
		pendingClicks.clear();
		cursor = new Pt(si.getMouseX(), si.getMouseY());
		mouseDownButton = si.isMouseButtonDown(0) ? 1 : si.isMouseButtonDown(1) ? 2 : si.isMouseButtonDown(2) ? 3 : 0;
		if (mouseDownButton == 0 && !clicks.isEmpty()) {
			// A press released within the same tick still counts as held on its click tick.
			mouseDownButton = clicks.get(clicks.size() - 1).button;
		}
		mouseDown = mouseDownButton != 0 ? cursor : null;
	}

	List<Click> clicks() {
		return clicks;
	}

	void modeChanged(ScreenMode m) {
		mode = m;
		applyCursor();
	}

	// ---- keys ----

	/** True only on the tick the named key went down. */
	public boolean keyPressed(String key) {
		int[] codes = KEYS.get(key);
		if (codes == null) { return false; }
		for (int c : codes) {
			if (pressed.contains(c)) { return true; }
		}
		return false;
	}

	/** Uses up the named key for the rest of this tick (a drawn button's hotkey took it): keyPressed is then false for it, and the character it typed is gone from typed(). */
	public void consumeKey(String key) {
		int[] codes = KEYS.get(key);
		if (codes == null) { return; }
		for (int c : codes) {
			pressed.remove(c);
			Character ch = typedBy.remove(c);
			int i = ch == null ? -1 : typed.indexOf(ch);
			if (i >= 0) { typed = typed.substring(0, i) + typed.substring(i + 1); }
		}
	}

	/** True while the named key is held. */
	public boolean keyDown(String key) {
		int[] codes = KEYS.get(key);
		if (codes == null) { return false; }
		org.newdawn.slick.Input si = container.getInput();
		for (int c : codes) {
			if (si.isKeyDown(c)) { return true; }
		}
		return false;
	}

	/** The name of the (last) key pressed this tick, or null. */
	public String lastKeyPressed() {
		return lastKey;
	}

	/** Characters typed this tick (printable only), "" if none. */
	public String typed() {
		return typed;
	}

	// ---- mouse ----

	public Pt cursor() {
		return cursor;
	}

	/** The position of a mouse press (any button) on the tick it happened, else null. */
	public Pt clicked() {
		return clicks.isEmpty() ? null : clicks.get(clicks.size() - 1).pt;
	}

	/** The cursor position while a mouse button is held, else null. */
	public Pt mouseDown() {
		return mouseDown;
	}

	/** The held button: 1 primary, 2 secondary, 0 none. */
	public int mouseDownButton() {
		return mouseDownButton;
	}

	/** Mouse wheel notches this tick: > 0 up/away, < 0 down, 0 none. */
	public int wheel() {
		return wheel;
	}

	public int msDelta() {
		return msDelta;
	}

	public boolean isCursorVisible() {
		return cursorVisible;
	}

	public void setCursorVisible(boolean visible) {
		cursorVisible = visible;
		applyCursor();
	}

	private void applyCursor() {
		if (!Mouse.isCreated()) { return; }
		try {
			if (cursorVisible) {
				Mouse.setNativeCursor(null);
			} else {
				if (emptyCursor == null) {
					emptyCursor = new Cursor(1, 1, 0, 0, 1, BufferUtils.createIntBuffer(1), null);
				}
				Mouse.setNativeCursor(emptyCursor);
			}
		} catch (LWJGLException e) {
			System.err.println("Input: cannot change the cursor: " + e);
		}
	}

	// ---- display ----

	public ScreenMode mode() {
		return mode;
	}

	/** Switches the display mode; throws RuntimeException on failure. */
	public void setMode(ScreenMode m) {
		if (m.equals(mode) && Display.isCreated()) { return; }
		container.applyMode(m);
		modeChanged(m);
	}

	/** Whether a window (not fullscreen, not borderless) has the system's border and title bar; changes it at once. */
	public void setWindowBorder(boolean border) {
		if (container.border == border) { return; }
		container.border = border;
		if (Display.isCreated() && !mode.fullscreen && !mode.fullscreenWindow) {
			container.applyMode(mode);
			modeChanged(mode);
		}
	}

	/** The fullscreen modes the display offers, the windowed modes that fit it and the borderless desktop-size mode. */
	public List<ScreenMode> availableModes() {
		DisplayMode desktop = Display.getDesktopDisplayMode();
		Set<Long> sizes = new java.util.TreeSet<>();
		Set<ScreenMode> out = new LinkedHashSet<>();
		try {
			for (DisplayMode dm : Display.getAvailableDisplayModes()) {
				if (dm.getBitsPerPixel() < 16) { continue; }
				sizes.add(((long) dm.getWidth() << 32) | dm.getHeight());
			}
		} catch (LWJGLException e) {
			throw new RuntimeException("Cannot list display modes: " + e.getMessage(), e);
		}
		sizes.add((800L << 32) | 600);
		for (long s : sizes) {
			int w = (int) (s >> 32), h = (int) s;
			if (w <= desktop.getWidth() && h <= desktop.getHeight()) {
				out.add(new ScreenMode(w, h, false, false));
			}
		}
		for (long s : sizes) {
			int w = (int) (s >> 32), h = (int) s;
			if (Engine.findFullscreenMode(w, h) != null) {
				out.add(new ScreenMode(w, h, true, false));
			}
		}
		out.add(new ScreenMode(desktop.getWidth(), desktop.getHeight(), false, true));
		return new ArrayList<>(out);
	}

	/** Ends the application: the engine loop stops after this frame. */
	public void quit() {
		container.exit();
	}

	// ---- audio ----

	/** Plays a sound effect by name; pitch 1 = normal, volume 0..1, x/y a position (0, 0 = at the listener). */
	public void play(String sound, double pitch, double volume, double x, double y) {
		Sound s = sound(sound);
		if (s == null) { return; }
		if (x == 0 && y == 0) {
			s.play((float) pitch, (float) volume);
		} else {
			s.playAt((float) pitch, (float) volume, (float) x, (float) y, 0f);
		}
	}

	public void preloadSounds(List<String> names) {
		for (String n : names) { sound(n); }
	}

	public void preloadMusic(String name) {
		music(name);
	}

	/** Plays a music track by name (replacing the current one), looping if loop. */
	public void playMusic(String name, boolean loop) {
		Music m = music(name);
		if (m == null) { return; }
		if (currentMusic != null && currentMusic != m) { currentMusic.stop(); }
		currentMusic = m;
		if (loop) {
			m.loop(1f, musicVolume);
		} else {
			m.play(1f, musicVolume);
		}
	}

	public void stopMusic() {
		if (currentMusic != null) {
			currentMusic.stop();
			currentMusic = null;
		}
	}

	/** 0..1; applies to the playing track and later ones. */
	public void setMusicVolume(double v) {
		musicVolume = (float) Math.max(0, Math.min(1, v));
		if (currentMusic != null) { currentMusic.setVolume(musicVolume); }
	}

	public boolean isMusicPlaying() {
		return currentMusic != null && currentMusic.playing();
	}

	private Sound sound(String name) {
		if (sounds.containsKey(name)) { return sounds.get(name); }
		Sound s = null;
		File f = audioFile(name);
		if (f != null) {
			try (InputStream in = new FileInputStream(f)) {
				s = new Sound(new BufferedInputStream(in), f.getName());
			} catch (Exception e) {
				System.err.println("Input: cannot load sound " + f + ": " + e);
			}
		}
		sounds.put(name, s);
		return s;
	}

	private Music music(String name) {
		if (musics.containsKey(name)) { return musics.get(name); }
		Music m = null;
		File f = audioFile(name);
		if (f != null) {
			try {
				m = new Music(f.toURI().toURL(), f.getName().endsWith(".ogg"));
			} catch (Exception e) {
				System.err.println("Input: cannot load music " + f + ": " + e);
			}
		}
		musics.put(name, m);
		return m;
	}

	/** <dir>/<name>.ogg or .wav in Engine.soundDirs, first hit wins; a miss is reported once. */
	private File audioFile(String name) {
		for (File dir : Engine.soundDirs) {
			for (String ext : new String[] { ".ogg", ".wav" }) {
				File f = new File(dir, name + ext);
				if (f.isFile()) { return f; }
			}
		}
		if (missingAudio.add(name)) {
			System.err.println("Input: sound \"" + name + "\" not found in " + Engine.soundDirs);
		}
		return null;
	}
}
