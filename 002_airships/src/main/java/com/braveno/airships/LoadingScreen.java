/*
 * Runs game startup as a sequence of small steps, one per input call, and shows their progress in
 * render. Each input call does one unit of work and returns: it checks the data checksum, copies
 * one static directory, ticks the Steam subscription download, ticks mod loading, preloads one
 * music track or up to ten sounds, and finally replaces g.s with the main menu. The fields record
 * how far loading has gone, and render reads the same fields to size the progress bar and show
 * loadingStatus. If mod loading fails, input stops advancing and render lists the per-loadable
 * results until ESCAPE or Q quits.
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

public class LoadingScreen implements Screen {
	public static Img LOADING_LOGO = new Img("newest_logo", 0, 0, 300, 339, false);
	
	public static final Img glow = new Img("light_b");
	public static final Img softGlow = new Img("light_soft");
	public static final String[] STATIC_DIRS = { "ships", "buildings", "landships" };
	
	/**
	 * The first call after initialising dssp and musics does no loading work.
	 */
	private boolean waitOnce = true;
	/**
	 * Counts the STATIC_DIRS entries processed so far and indexes the next one.
	 */
	private int staticsCopied = 0;
	private String loadingStatus = "...";
	private boolean modsLoaded = false;
	private boolean loadSuccess = false;
	private int musicLoadingIndex = 0;
	private int soundLoadingIndex;
	private String[] musics = null;
	private final Mod.LoadProcess modLoadProcess = new Mod.LoadProcess();
	private Mod.LoadProgress modLoadProgress = null;
	private DownloadSteamSubsProcess dssp = null;
	private DownloadSteamSubsProcess.Progress dsspp = null;
	/**
	 * Id of a mod to enable permanently before mods load; it is looked up again once loading ends.
	 */
	private String doEnableModID = null;
	private final String[] sounds = {
		"hookimpact0",
		"throw0", "throw1", "throw2",
		"place_wood", "place_metal", "place_stone",
		"computer0", "computer1", "computer2",
		"motor",
		"hiss0", "hiss1", "hiss2",
		"step0", "step1",
		"step",
		"sail",
		"ready",
		"flak0", "flak1", "flak2", "flak3",
		"creak0", "creak1", "creak2", "creak3", "creak4", "creak5", "creak6", "creak7", "creak8",
		"cannon0", "cannon1", "cannon2", "cannon3", "cannon4", "cannon5",
		"cough0", "cough1", "cough2", "cough3",
		"death0", "death1", "death2", "death3", "death4",
		"bell",
		"paper_lift",
		"engine_1600",
		"explosion_0", "explosion_1", "explosion_2", "explosion_3",
		"fire_2000",
		"gatling0", "gatling1", "gatling2", "gatling3", "gatling4", "gatling5", "gatling6", "gatling7", "gatling8",
		"hit0", "hit1", "hit2", "hit3",
		"hv_cannon0", "hv_cannon1", "hv_cannon2",
		"large_crash",
		"quench0", "quench1", "quench2",
		"repair0", "repair1", "repair2", "repair3", "repair4", "repair5",
		"rifle0", "rifle1",
		"rocket0", "rocket1", "rocket2", "rocket3", "rocket4", "rocket5",
		"small_crash",
		"smexplosion",
		"suspendium_3200",
		"place", "remove", "spin_up",
		"branchcrack0", "branchcrack1", "branchcrack2", "trunkcrack0", "leaves0", "leaves1", "leaves2",
		"rock0", "rock1",
		"thunder0", "thunder1", "thunder2", "thunder3", "thunder4", "thunder5", "thunder6",
		"lightning0"
	};
	private AirshipGame g;
		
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
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		try {
			if (SteamBackend.isEnabled() && dssp == null) {
				System.err.println("DownloadSteamSubsProcess init");
				dssp = new DownloadSteamSubsProcess();
			}
			
			if (musics == null) {
				System.err.println("musics init");
				// With music volume 0 the list is empty, so the music step is skipped.
				if (g.musicVolume == 0) {
					musics = new String[0];
				} else {
					musics = AGame.COMBAT_MUSIC.toArray(new String[0]);
				}
			}
			if (waitOnce) {
				System.err.println("waitOnce");
				waitOnce = false;
				return;
			}
			// A dataChecksum of 0 means the checksum step has not run yet; it runs in one tick and
			// returns.
			if (g.dataChecksum == 0) {
				File checksumF = new File(new File(AGame.getStaticGameDirectory(), "data"), "checksum");
				try {
					// A missing or unreadable checksum file is only logged, and
					// expectedDataChecksum keeps its previous value.
					g.expectedDataChecksum = Long.parseLong(FileUtils.readFileToString(checksumF).trim());
				} catch (Exception e) {
					System.err.println("Unable to load expected data checksum.");
					e.printStackTrace();
				}
				g.dataChecksum = Loadable.getDataChecksum();
				if (!g.hasCorrectChecksum()) {
					// When doWritechecksum is set, a mismatch rewrites the file and accepts the
					// new value instead of reporting altered data.
					if (AGame.doWritechecksum()) {
						System.out.println("replacing old checksum");
						FileUtils.writeStringToFile(checksumF, "" + g.dataChecksum);
						g.expectedDataChecksum = g.dataChecksum;
					} else {
						System.out.println("INCORRECT DATA CHECKSUM GOT " + g.dataChecksum + " EXPECTED " + g.expectedDataChecksum);
						System.err.println("INCORRECT DATA CHECKSUM GOT " + g.dataChecksum + " EXPECTED " + g.expectedDataChecksum);
						g.reportError("Altered data", null, g.dataChecksum + " vs " + g.expectedDataChecksum, false, true);
					}
				} else {
					System.out.println("data checksum OK");
				}
				return;
			}
			// The .tex location check runs only on the first copying tick.
			if (staticsCopied == 0) {
				System.err.println("Ensuring .tex file locations");
				SpriteUtils.ensureTexFilesInGeneratedDirectory(new File(new File(AGame.getStaticGameDirectory(), "data"), "images"));
			}
			if (staticsCopied < STATIC_DIRS.length) {
				System.err.println("about to copy");
				System.err.println("copying " + STATIC_DIRS[staticsCopied]);
				// The status names what the next tick will handle: the next static dir, or after
				// the last dir the first music track, or "..." when music is off.
				if (staticsCopied == STATIC_DIRS.length - 1) {
					loadingStatus = Lang._t("Loading_x", musics.length == 0 ? "..." : musics[0]);
				} else {
					loadingStatus = Lang._t("Installing_x", STATIC_DIRS[staticsCopied + 1]);
				}
				try {
					// prevUserFirstTimev5 chooses overlayStatic over copyStatic; a copy failure is
					// reported, and the counter still advances so loading goes on.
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
			// Ticks the download until its progress reports done; when Steam is disabled dssp
			// stays null and this step is skipped.
			if (dssp != null && (dsspp == null || !dsspp.done)) {
				dsspp = dssp.tick();
				loadingStatus = dsspp.desc;
				return;
			}
			if (!modsLoaded) {
				System.err.println("loading mods");
				// Clearing disableAllModsOnStartup keeps the requested mod from being switched off
				// by the check below.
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
				// doLoad is called once per tick until progress reports complete, and a failure is
				// kept in loadSuccess.
				modLoadProgress = modLoadProcess.doLoad(in);
				System.err.println(modLoadProgress.desc);
				loadSuccess = !modLoadProgress.failed;
				modsLoaded = modLoadProgress.complete;
				loadingStatus = modLoadProgress.desc;					
				return;
			}
			if (modsLoaded && !loadSuccess) {
				System.err.println("mod load error");
				// After a failed load this step repeats every tick and does nothing until ESCAPE
				// or Q is held.
				if (!in.keyDown("ESCAPE") && !in.keyDown("Q")) { return; }
				in.quit();
				return;
			}
			if (musicLoadingIndex < musics.length) {
				System.err.println("preloading " + musics[musicLoadingIndex]);
				in.preloadMusic(musics[musicLoadingIndex]);
				// After the last track, the status names the first sound.
				if (musicLoadingIndex == musics.length - 1) {
					loadingStatus = Lang._t("Loading_x", sounds[0]);
				} else {
					loadingStatus = Lang._t("Loading_x", musics[musicLoadingIndex + 1]);
				}
				musicLoadingIndex++;
				return;
			}
			if (soundLoadingIndex != sounds.length) {
				System.err.println("preloading " + sounds[soundLoadingIndex]);
				g.swallowExceptions = true;
				// n++ < 10 compares before it increments, so the body runs at most ten times: from
				// index 0 a tick preloads sounds 0 to 9 and leaves the index at 10.
				for (int n = 0; n++ < 10 && soundLoadingIndex < sounds.length;) {
					in.preloadSounds(Utils.l(sounds[soundLoadingIndex++]));
				}
				// After the final batch no status is set, and the next tick reaches the final
				// step.
				if (soundLoadingIndex < sounds.length) {
					loadingStatus = Lang._t("Loading_x", sounds[soundLoadingIndex]);
				}
				return;
			}
			System.err.println("done");
			// swallowExceptions was switched on for sound preloading and is switched off here.
			g.swallowExceptions = false;
			g.saveSettings();
			g.doLowMemoryCheck();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			Analytics.modsLoadedAtLaunch(Mod.getEnabledMods());
			((MainMenu) g.s).afterBoot = true;
			if (doEnableModID != null) {
				Mod m = Mod.getById(doEnableModID);
				// If the requested mod is still unknown after loading, the install is reported as
				// failed and the user is shown instructions.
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
			JOptionPane.showMessageDialog(null,  "Unable to launch. Please contact the developer.");
		}
	}

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		try {
			Appearance.init();

			d.drawBG(MyDraw.SCREEN_BG, sm);

			// Per loadable: no log means NOT LOADED, an empty log SUCCESS, and anything else
			// FAILURE with its lines. Input waits for ESCAPE or Q to quit.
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
				// The corruption header appears only when some loadable logged errors; otherwise
				// only the status list is drawn.
				if (bad) {
					d.text("Data corruption! Try reinstalling the game.\nIf that doesn't work, please report this error to support@game-help.example.\n\n" + globalLog.toString(),
					AGame.FOUNT, 10, 10, sm.width - 20, 10000, 0, false);
				} else {
					d.text(globalLog.toString(), AGame.FOUNT, 10, 10, sm.width - 20, 10000, 0, false);
				}
				System.err.println("corrupt end");
				return;
			}

			// Centres the 200-pixel progress bar horizontally.
			int x = (sm.width - 200) / 2;
			// Starts the stack of title, subtitle, logo, bar and status at half its total height
			// above screen centre, which centres the block vertically.
			int y = sm.height / 2 - (64 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING * 3 + LOADING_LOGO.srcHeight + MyDraw.PROGRESS_BAR_H + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING + AGame.BIG_FOUNT.height) / 2;
			
			int glowSize = 500;
			// Places the glow's top glowSize/2 above the logo's centre, which sits 64 +
			// BIG_FOUNT.height + UI_SPACING below y, plus half the logo height.
			d.blit(glow, MyDraw.TITLE, sm.width / 2 - glowSize / 2, y - glowSize / 2 + LOADING_LOGO.srcHeight / 2 + 64 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING, glowSize, glowSize);

			Pt sz = d.textSize("AIRSHIPS", AGame.HUGE_FOUNT);
			d.text(MyDraw.TITLE_C + "AIRSHIPS", AGame.HUGE_FOUNT, sm.width / 2 - (int) (sz.x / 2), y);
			y += 64;			
			sz = d.textSize("Conquer the Skies", AGame.BIG_FOUNT);
			d.text(MyDraw.TITLE_C + "Conquer the Skies", AGame.BIG_FOUNT, sm.width / 2 - (int) (sz.x / 2), y);
			y += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;			
			d.blit(LOADING_LOGO, sm.width / 2 - LOADING_LOGO.srcWidth / 2, y, LOADING_LOGO.srcWidth, LOADING_LOGO.srcHeight);			
			y += LOADING_LOGO.srcHeight + MyDraw.UI_SPACING * 2;
			
			// Adds the finished steps of every stage and divides by the total steps; musics is
			// counted as 0 while it is null. A null mod or download progress adds 20 placeholder
			// steps, so with music off, no progress objects yet and all 3 static dirs copied, the
			// bar shows 3 out of 3 + sounds.length + 40.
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
			sz = d.textSize(loadingStatus, AGame.BIG_FOUNT);
			d.text(MyDraw.TITLE_C +  loadingStatus, AGame.BIG_FOUNT, sm.width / 2 - (int) (sz.x / 2), y + MyDraw.PROGRESS_BAR_H + MyDraw.BUTTON_SPACING);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.flush();
			g.reportError("Loading render crash", new RuntimeException(t), null, true, true);
			JOptionPane.showMessageDialog(null,  "Unable to launch. Please contact the developer.");
		}
	}

	@Override
	public strictfp ArrayList<String> music() {
		// The loading screen plays the loading music list rather than combat music.
		return AGame.LOADING_MUSIC;
	}

	@Override
	public strictfp String appearancePostfix() { return "DAY"; }

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() { return false; }

}
