// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.ScreenMode;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the window (a Slick AppGameContainer) and runs the loop until Input.quit() or the window is
 * closed. Each frame: poll input, run the hooks the previous render registered, call Game.input,
 * then make a fresh Frame and call Game.render. Exceptions escaping a hook, Game.input or
 * Game.render are printed and the loop goes on.
 */
public final class Engine {
	/** Where sound and music files are found: <dir>/<name>.ogg or .wav, first hit wins. */
	public static final List<File> soundDirs = new ArrayList<>();

	private static final String UNDECORATED = "org.lwjgl.opengl.Window.undecorated";

	private Engine() {}

	/** Opens the window in the given mode and runs the game; blocks until quit. */
	public static void run(Game game, String title, ScreenMode mode) {
		Loop loop = new Loop(game, title);
		try {
			// The project uses no game controllers; this also skips JInput's device scan.
			org.newdawn.slick.Input.disableControllers();
			Container c = new Container(loop);
			loop.in = new Input(c, mode);
			c.applyMode(mode);
			c.setShowFPS(false);
			c.setAlwaysRender(true);
			c.setUpdateOnlyWhenVisible(false);
			c.setMinimumLogicUpdateInterval(0);
			c.setVSync(true);
			c.setTargetFrameRate(60);
			c.setForceExit(false);
			c.start();
		} catch (SlickException e) {
			throw new RuntimeException("Engine: " + e.getMessage(), e);
		}
	}

	/** The best fullscreen LWJGL mode of that size (desktop depth and rate preferred), or null. */
	static DisplayMode findFullscreenMode(int w, int h) {
		DisplayMode desktop = Display.getDesktopDisplayMode();
		DisplayMode best = null;
		try {
			for (DisplayMode dm : Display.getAvailableDisplayModes()) {
				if (dm.getWidth() != w || dm.getHeight() != h || !dm.isFullscreenCapable()) { continue; }
				if (best == null || score(dm, desktop) > score(best, desktop)) { best = dm; }
			}
		} catch (LWJGLException e) {
			return null;
		}
		return best;
	}

	private static int score(DisplayMode dm, DisplayMode desktop) {
		return (dm.getBitsPerPixel() == desktop.getBitsPerPixel() ? 4 : 0)
				+ (dm.getFrequency() == desktop.getFrequency() ? 2 : 0)
				+ (dm.getBitsPerPixel() >= 24 ? 1 : 0);
	}

	/** The Slick container, with display-mode switching for the three kinds of ScreenMode. */
	static final class Container extends AppGameContainer {
		/** Whether a window has a border (Input.setWindowBorder). */
		boolean border = true;

		Container(org.newdawn.slick.Game g) throws SlickException {
			super(g);
		}

		/** Windowed (undecorated without a border), exclusive fullscreen, or an undecorated window at 0,0 (fullscreenWindow). */
		void applyMode(ScreenMode m) {
			try {
				DisplayMode dm;
				if (m.fullscreen) {
					dm = findFullscreenMode(m.width, m.height);
					if (dm == null) {
						throw new RuntimeException("No fullscreen display mode " + m.width + "x" + m.height);
					}
					System.setProperty(UNDECORATED, "false");
					Display.setDisplayModeAndFullscreen(dm);
				} else {
					dm = new DisplayMode(m.width, m.height);
					System.setProperty(UNDECORATED, m.fullscreenWindow || !border ? "true" : "false");
					if (Display.isFullscreen()) { Display.setFullscreen(false); }
					if (m.fullscreenWindow) {
						Display.setLocation(0, 0);
					} else {
						Display.setLocation(-1, -1);
					}
					Display.setDisplayMode(dm);
				}
				targetDisplayMode = dm;
				width = m.width;
				height = m.height;
				if (Display.isCreated()) {
					initGL();
					enterOrtho();
					getDelta();
				}
			} catch (LWJGLException e) {
				throw new RuntimeException("Cannot set display mode " + m + ": " + e.getMessage(), e);
			}
		}
	}

	/** The Slick game that drives the project's Game. */
	static final class Loop extends BasicGame {
		private final Game game;
		Input in;
		/** The hooks registered by the last render, dispatched on the next update. */
		private Hooks lastHooks = new Hooks();

		Loop(Game game, String title) {
			super(title);
			this.game = game;
		}

		@Override
		public void init(GameContainer gc) {
			in.modeChanged(in.mode());
		}

		@Override
		public void update(GameContainer gc, int ms) {
			in.poll(ms);
			try {
				lastHooks.dispatch(in, in.cursor(), in.clicks());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				game.input(in, ms);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void render(GameContainer gc, Graphics g) {
			Hooks hooks = new Hooks();
			lastHooks = hooks;
			// A clip left set by a render that threw must not carry over.
			g.clearClip();
			try {
				game.render(new Frame(g, in.mode(), hooks, in.cursor()));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void keyPressed(int key, char c) {
			in.keyEvent(key, c);
		}

		@Override
		public void mousePressed(int button, int x, int y) {
			in.mouseEvent(button, x, y);
		}

		@Override
		public void mouseWheelMoved(int change) {
			in.wheelEvent(change);
		}
	}
}
