/*
 * Runs game startup as a series of small stages, one step per input tick, so the screen can redraw
 * between slow steps. The stages run in a fixed order: data checksum check, default static
 * directories, Steam subscription download, mod loading, music preload, sound preload, then a
 * switch to the main menu. Each stage returns early while it still has work, so later stages wait
 * for earlier ones. render reads the same counters to draw a progress bar and status line, or
 * draws the per-loadable error log once mod loading has failed.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public strictfp class LoadingScreen implements Screen {
	public static Img LOADING_LOGO = new Img(
			"newest_logo",
			0,
			0,
			300,
			339,
			false);
	
	public static final Img glow = new Img("light_b");
	public static final Img softGlow = new Img("light_soft");
	
	/**
	 * The first input tick only creates the download process and music list, then returns, so one
	 * frame renders before any slow work starts.
	 */
	private boolean waitOnce = true;
		
	private AirshipGame g;
	
	/**
	 * Counts processed STATIC_DIRS entries; render also uses it as progress.
	 */
	private int staticsCopied = 0;
	public static final String[] STATIC_DIRS = { "ships", "buildings", "landships" };
	private String loadingStatus = "...";
	private boolean modsLoaded = false;
	private boolean loadSuccess = false;
	private int musicLoadingIndex = 0;
	/**
	 * Index of the next sound to preload; starts at 0.
	 */
	private int soundLoadingIndex;
	/**
	 * Stays null until the first input tick; it is empty when music volume is zero, which skips
	 * the music stage.
	 */
	private String[] musics = null;
	private final Mod.LoadProcess modLoadProcess = new Mod.LoadProcess();
	private Mod.LoadProgress modLoadProgress = null;
	private DownloadSteamSubsProcess dssp = null;
	private DownloadSteamSubsProcess.Progress dsspp = null;
	/**
	 * Mod to enable permanently before mods load; after boot it is looked up again to confirm the
	 * install.
	 */
	private String doEnableModID = null;
	
	/**
	 * Preloaded in order, ten per tick; sounds[0] becomes the status text after the last music
	 * track.
	 */
	private final String[] sounds = {
		"hookimpact0",
		"throw0",
		"throw1",
		"throw2",
		"place_wood",
		"place_metal",
		"place_stone",
		"computer0",
		"computer1",
		"computer2",
		"motor",
		"hiss0",
		"hiss1",
		"hiss2",
		"step0",
		"step1",
		"step",
		"sail",
		"ready",
		"flak0",
		"flak1",
		"flak2",
		"flak3",
		"creak0",
		"creak1",
		"creak2",
		"creak3",
		"creak4",
		"creak5",
		"creak6",
		"creak7",
		"creak8",
		"cannon0",
		"cannon1",
		"cannon2",
		"cannon3",
		"cannon4",
		"cannon5",
		"cough0",
		"cough1",
		"cough2",
		"cough3",
		"death0",
		"death1",
		"death2",
		"death3",
		"death4",
		"bell",
		"paper_lift",
		"engine_1600",
		"explosion_0",
		"explosion_1",
		"explosion_2",
		"explosion_3",
		"fire_2000",
		"gatling0",
		"gatling1",
		"gatling2",
		"gatling3",
		"gatling4",
		"gatling5",
		"gatling6",
		"gatling7",
		"gatling8",
		"hit0",
		"hit1",
		"hit2",
		"hit3",
		"hv_cannon0",
		"hv_cannon1",
		"hv_cannon2",
		"large_crash",
		"quench0",
		"quench1",
		"quench2",
		"repair0",
		"repair1",
		"repair2",
		"repair3",
		"repair4",
		"repair5",
		"rifle0",
		"rifle1",
		"rocket0",
		"rocket1",
		"rocket2",
		"rocket3",
		"rocket4",
		"rocket5",
		"small_crash",
		"smexplosion",
		"suspendium_3200",
		"place",
		"remove",
		"spin_up",
		"branchcrack0",
		"branchcrack1",
		"branchcrack2",
		"trunkcrack0",
		"leaves0",
		"leaves1",
		"leaves2",
		"rock0",
		"rock1",
		"thunder0",
		"thunder1",
		"thunder2",
		"thunder3",
		"thunder4",
		"thunder5",
		"thunder6",
		"lightning0"
	};
	
	public LoadingScreen(AirshipGame g) {
		this.g = g;
		Keys.loadKeyInfo();
	
	}
	
	public LoadingScreen(AirshipGame g, String doEnableModID) {
		this.g = g;
		Keys.loadKeyInfo();
		this.doEnableModID = doEnableModID;	
	}
	
	@Override
	public void input(Input in, MyDraw.State ms, Pt cursor, Pt p, int ms2) {
		try {
			// The download process exists only when the Steam backend is enabled; otherwise the
			// download stage is skipped and render reserves a fixed 20 steps for it.
			if (SteamBackend.isEnabled() && dssp == null) { dssp = new DownloadSteamSubsProcess(); }
			if (musics == null) { musics = g.musicVolume == 0 ? new String[0] : AGame.COMBAT_MUSIC.toArray(new String[0]); }
			if (waitOnce) {
				waitOnce = false;
				return;
			}
			// A zero dataChecksum means it has not been computed yet, so this stage takes exactly
			// one tick. A failed read of the expected value is only logged.
			if (g.dataChecksum == 0) {
				File checksumF = new File(new File(AGame.getStaticGameDirectory(), "data"), "checksum");
				try {
					g.expectedDataChecksum = Long.parseLong(FileUtils.readFileToString(checksumF).trim());
				} catch (Exception e) {
					System.err.println("Unable to load expected data checksum.");
					e.printStackTrace();
				}
				g.dataChecksum = Loadable.getDataChecksum();
				if (!g.hasCorrectChecksum()) {
					// When doWritechecksum allows it, the computed checksum is written to the file
					// and accepted instead of being reported.
					if (AGame.doWritechecksum()) {
						System.out.println("replacing old checksum");
						FileUtils.writeStringToFile(checksumF, g.dataChecksum + "");
						g.expectedDataChecksum = g.dataChecksum;
						return;
					}
					System.out.println("INCORRECT DATA CHECKSUM GOT " + g.dataChecksum + " EXPECTED " + g.expectedDataChecksum);
					System.err.println("INCORRECT DATA CHECKSUM GOT " + g.dataChecksum + " EXPECTED " + g.expectedDataChecksum);
					g.reportError("Altered data", null, g.dataChecksum + " vs " + g.expectedDataChecksum, false, true);
					// dataChecksum is now nonzero, so this stage does not run again on later
					// ticks.
					return;
				}
				System.out.println("data checksum OK");
				return;
			}
			// Texture files are ensured once, on the first static-copy tick.
			if (staticsCopied == 0) {
				SpriteUtils.ensureTexFilesInGeneratedDirectory(new File(new File(AGame.getStaticGameDirectory(), "data"), "images"));
			}
			if (staticsCopied < STATIC_DIRS.length) {
				// The status names the next item, not the current one. With three dirs, the tick
				// that copies "ships" shows "Installing buildings", and the tick for the last dir
				// shows the first music track, or "..." when there is none.
				if (staticsCopied == STATIC_DIRS.length - 1) {
					loadingStatus = Lang._t("Loading_x", musics.length == 0 ? "..." : musics[0]);
				} else {
					loadingStatus = Lang._t("Installing_x", STATIC_DIRS[staticsCopied + 1]);
				}
				try {
					// prevUserFirstTimev5 picks overlayStatic over copyStatic. A copy error is
					// reported, but the counter still advances, so loading goes on.
					if (g.prevUserFirstTimev5) {
						AGame.overlayStatic("default_" + STATIC_DIRS[staticsCopied], STATIC_DIRS[staticsCopied]);
					} else {
						AGame.copyStatic("default_" + STATIC_DIRS[staticsCopied], STATIC_DIRS[staticsCopied]);
					}
				} catch (Exception e) {
					g.reportError(Lang._t("Unable_to_copy_game_files"), e, null, false);
				}
				staticsCopied++;
				return;
			}
			// Ticks the download until its progress reports done, and shows each tick's
			// description.
			if (dssp != null && (dsspp == null || !dsspp.done)) {
				dsspp = dssp.tick();
				loadingStatus = dsspp.desc;
				return;
			}
			if (!modsLoaded) {
				// Runs on every mod-loading tick until loading completes. Clearing
				// disableAllModsOnStartup keeps the requested mod from being switched off by the
				// disable-all flag.
				if (doEnableModID != null) {
					g.disableAllModsOnStartup = false;
					Mod m = Mod.getById(doEnableModID);
					if (m != null) {
						m.setPermanentlyEnabled(true);
					}
				}
				if (g.disableAllModsOnStartup) {
					modLoadProcess.disableAllMods = true;
				}
				// doLoad is called again on each tick and returns progress. complete ends the
				// stage, and failed leaves loadSuccess false.
				modLoadProgress = modLoadProcess.doLoad(in);
				System.err.println(modLoadProgress.desc);
				loadSuccess = !modLoadProgress.failed;
				modsLoaded = modLoadProgress.complete;
				loadingStatus = modLoadProgress.desc;
				return;
			}
			// After a failed load the screen stays here while render shows the error log. Escape
			// or Q quits.
			if (modsLoaded && !loadSuccess) {
				System.err.println("mod load error");
				if (in.keyDown("ESCAPE") || in.keyDown("Q")) {
					in.quit();
				}
				return;
			}
			if (musicLoadingIndex < musics.length) {
				in.preloadMusic(musics[musicLoadingIndex]);
				// After the last track, the status previews the first sound.
				if (musicLoadingIndex == musics.length - 1) {
					loadingStatus = Lang._t("Loading_x", sounds[0]);
				} else {
					loadingStatus = Lang._t("Loading_x", musics[musicLoadingIndex + 1]);
				}
				++musicLoadingIndex;
				return;
			}
			if (soundLoadingIndex != sounds.length) {
				// Exceptions are swallowed while sounds preload; the flag is reset only once every
				// sound is done.
				g.swallowExceptions = true;
				int n = 0;
				// n++ < 10 allows ten loads per tick, so the 112 sounds take twelve ticks: eleven
				// of ten, then one of two.
				while (n++ < 10 && soundLoadingIndex < sounds.length) {
					in.preloadSounds(Utils.l(sounds[soundLoadingIndex++]));
				}
				if (soundLoadingIndex < sounds.length) {
					loadingStatus = Lang._t("Loading_x", sounds[soundLoadingIndex]);
				}
				return;
			}
			g.swallowExceptions = false;
			g.saveSettings();
			g.doLowMemoryCheck();
			// Replaces the game's current screen. afterBoot is set on the new menu right after it
			// is built.
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			Analytics.modsLoadedAtLaunch(Mod.getEnabledMods());
			((MainMenu) g.s).afterBoot = true;
			// If the requested mod still cannot be found after boot, the install is reported as
			// failed and instructions are shown.
			if (doEnableModID != null) {
				Mod m = Mod.getById(doEnableModID);
				if (m == null) {
					g.reportError("Internal install fail.", null, null, false, true);
					g.showError(Lang._t("Unable_to_install_mod_instructions"));
				}
			}
			System.err.println("main menu inited");
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.flush();
			g.reportError("Loading tick crash", new RuntimeException(t), null, true, true);
			javax.swing.JOptionPane.showMessageDialog(null, "Unable to launch. Please contact the developer.");
		}
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		try {
			Appearance.init();
			d.drawBG(MyDraw.SCREEN_BG, sm);
			// Each class in LOADABLES gets one line: NOT LOADED when it has no log, SUCCESS when
			// its log is empty, and FAILURE followed by its indented messages otherwise. The
			// corruption header is added only when at least one class failed.
			if (modsLoaded && !loadSuccess) {
				StringBuilder globalLog = new StringBuilder("");
				boolean bad = false;
				for (Class c : Loadable.LOADABLES) {
					ArrayList<String> l = Loadable.errorLogs.get(c);
					if (l == null) {
						globalLog.append(c.getSimpleName()).append(": NOT LOADED\n");
					} else if (l.isEmpty()) {
						globalLog.append(c.getSimpleName()).append(": SUCCESS\n");
					} else {
						globalLog.append(c.getSimpleName()).append(": FAILURE\n");
						bad = true;
						for (String s : l) {
							globalLog.append("  ").append(s).append("\n");
						}
					}
				}
				if (bad) {
					d.text("Data corruption! Try reinstalling the game.\nIf that doesn't work, please report this error to support@game-studio.example.\n\n" + globalLog.toString(), AGame.FOUNT, 10, 10, sm.width - 20, 10000, 0, false);
				} else {
					d.text(globalLog.toString(), AGame.FOUNT, 10, 10, sm.width - 20, 10000, 0, false);
				}
				System.err.println("corrupt end");
				return;
			}
			int x = (sm.width - 200) / 2;
			// Centres the whole stack vertically: title (64), subtitle, spacing, logo, progress
			// bar, button row and status line, halved and subtracted from mid-screen.
			int y = sm.height / 2 - (64 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING * 3 + LOADING_LOGO.srcHeight + MyDraw.PROGRESS_BAR_H + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING + AGame.BIG_FOUNT.height) / 2;

			int glowSize = 500;
			// The 500px glow is centred horizontally and on the logo's vertical middle.
			d.blit(glow, MyDraw.TITLE, sm.width / 2 - glowSize / 2, y - glowSize / 2 + LOADING_LOGO.srcHeight / 2 + 64 + MyDraw.UI_SPACING + AGame.BIG_FOUNT.height, glowSize, glowSize);
			Pt sz;
			d.text(MyDraw.TITLE_C + "AIRSHIPS", AGame.HUGE_FOUNT, sm.width / 2 - (int) ((sz = d.textSize("AIRSHIPS", AGame.HUGE_FOUNT)).x / 2), y);
			y += 64;
			d.text(MyDraw.TITLE_C + "Conquer the Skies", AGame.BIG_FOUNT, sm.width / 2 - (int) ((sz = d.textSize("Conquer the Skies", AGame.BIG_FOUNT)).x / 2), y);
			y += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
			d.blit(LOADING_LOGO, sm.width / 2 - LOADING_LOGO.srcWidth / 2, y, LOADING_LOGO.srcWidth, LOADING_LOGO.srcHeight);
			y += LOADING_LOGO.srcHeight + MyDraw.UI_SPACING * 2;
			// Progress sums all counters. The mod and download stages add their own progress and
			// totals once they report; until then each reserves 20 steps, so the bar cannot reach
			// full early. Example: statics done, music off, no mod or download progress yet gives
			// 3 / (3+0+112+20+20) = 3/155, about 2%.
			int loadAmt = staticsCopied + musicLoadingIndex + soundLoadingIndex;
			int loadSteps = STATIC_DIRS.length + (musics != null ? musics.length : 0) + sounds.length;
			if (modLoadProgress != null) {
				loadAmt += modLoadProgress.progress;
				loadSteps += modLoadProgress.totalSteps;
			} else {
				loadSteps += 20;
			}
			if (dsspp != null) {
				loadAmt += dsspp.progress;
				loadSteps += dsspp.total;
			} else {
				loadSteps += 20;
			}
			d.progressBar(x, y, 200, 1.0 * loadAmt / loadSteps);
			d.text(MyDraw.TITLE_C + loadingStatus, AGame.BIG_FOUNT, sm.width / 2 - (int) ((sz = d.textSize(loadingStatus, AGame.BIG_FOUNT)).x / 2), y + MyDraw.PROGRESS_BAR_H + MyDraw.BUTTON_SPACING);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.flush();
			g.reportError("Loading render crash", new RuntimeException(t), null, true, true);
			javax.swing.JOptionPane.showMessageDialog(null, "Unable to launch. Please contact the developer.");
		}
	}

	@Override public ArrayList<String> music() { return AGame.LOADING_MUSIC; }

	@Override public String appearancePostfix() { return "DAY"; }

	@Override
	public boolean alwaysUseAppearancePostfix() { return false; }
}
