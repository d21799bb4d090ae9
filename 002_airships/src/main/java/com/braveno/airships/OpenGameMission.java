/*
 * Loads a campaign save chosen in the file browser and replaces the current screen with a
 * strategic screen for it. load() accepts a save directory, a plain JSON file, or a compressed and
 * armoured text file. It returns the world object paired with an InPipe for further keyed reads,
 * or null for a self-contained file. openFile() retries the load, checks the save version and then
 * compares the save's mod list with the installed mods. It either reports missing mods, builds the
 * world at once, or reloads mods and builds the world in a callback. The strategic screen's
 * gameToLoad, mrpd and menu fields carry state across that reload.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStream;

public class OpenGameMission implements FileScreen.Mission {
	private final AirshipGame g;
	private final StrategicScreen ss;
	private final boolean returnToMainMenu;
	private final FileScreen.Backend backend;
	
	public OpenGameMission(AirshipGame g, StrategicScreen ss, boolean returnToMainMenu, FileScreen.Backend backend) {
		this.g = g;
		this.ss = ss;
		this.returnToMainMenu = returnToMainMenu;
		this.backend = backend;
	}

	@Override public strictfp FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
	@Override public strictfp String text() { return Lang._t("Open_save_"); }
	@Override public strictfp String fileSelectionText() { return Lang._t("Open"); }
	@Override public strictfp String initialInput() { return ""; }
	
	/**
	 * A directory is read through IODirectory, with its "world" entry as the root. A file counts
	 * as raw JSON only if it starts with "{"; otherwise it is uncompressed and unarmoured first.
	 * In a packedJSON file, "world" is the root and the whole object serves as the pipe for the
	 * other keys.
	 */
	public static strictfp Utils.Pair<JSONObject, InPipe> load(File f) throws IOException {
		if (f.isDirectory()) {
			IODirectory iod = new IODirectory(f, null);
			return new Utils.Pair<JSONObject, InPipe>(iod.read("world"), iod);
		}
		String data = FileUtils.readFileToString(f, "UTF-8");
		if (!data.startsWith("{")) {
			data = CompressAndArmour.uncompressAndUnarmour(data);
		}
		JSONObject o = new JSONObject(data);
		if (o.optString("storageType", "?").equals("packedJSON")) {
			return new Utils.Pair<JSONObject, InPipe>(o.getJSONObject("world"), new PackedJSONInPipe(o));
		}
		return new Utils.Pair<JSONObject, InPipe>(o, null);
	}
	
	private strictfp void testStringHash(Utils.Pair<JSONObject, IODirectory> p) throws IOException {
		for (int i = 0; i < 3; ++i) {
			p.a.toString().hashCode();
		}
		long t = System.currentTimeMillis();
		int hash = 0;
		for (int i = 0; i < 3; ++i) {
			hash = p.a.toString().hashCode();
		}
		System.out.println("toString: " + (System.currentTimeMillis() - t) + "ms " + hash);
	}
	
	private strictfp void testStreamHash(Utils.Pair<JSONObject, IODirectory> p) throws IOException {
		for (int i = 0; i < 3; ++i) {
			JSONStream.streamHash(p.a);
		}
		int hash = 0;
		long t = System.currentTimeMillis();
		for (int i = 0; i < 3; ++i) {
			hash = JSONStream.streamHash(p.a);
		}
		System.out.println("streamHash: " + (System.currentTimeMillis() - t) + "ms " + hash);
	}
	
	public strictfp void openFile(File f) {
		// The strategic screen is current again before loading starts, so each error path below
		// leaves it showing unless returnToMainMenu makes it leave.
		g.s = ss;
		int retry = 0;
		while (true) {
			try {
				Utils.Pair<JSONObject, InPipe> p = load(f);
				int version = p.a.optInt("version", 0);
				if (!CampaignWorld.READABLE_VERSIONS.contains(version)) {
					g.showError(Lang._t("Save_out_of_date"));
					if (returnToMainMenu) { ss.leave(); }
					return;
				}
				ss.gameToLoad = p;
				break;
			} catch (Exception e) {
				// Any exception from loading triggers a retry. retry runs 0, 1, 2 before giving
				// up, so there are four attempts in all.
				if (retry++ < 3) { continue; }
				g.showError(Lang._t("Unable_to_load_game"));
				if (returnToMainMenu) { ss.leave(); }
				String data;
				try {
					// The error report carries the raw file in compressed form. If reading the
					// file fails too, it carries that exception's stack trace instead.
					data = Compression.compressToString(FileUtils.readFileToByteArray(f));
				} catch (Exception e2) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e2.printStackTrace(pw);
					pw.flush();
					data = "exception: " + e2 + "\n" + sw.toString();
				}
				g.reportError("Unable to load game file", e, data, false, true);
				return;
			}
		}
		try {
			ArrayList<Mod> modsToLoad = new ArrayList<Mod>();
			boolean modsFailed = false;
			if (ss.gameToLoad.a.has("mods")) {
				JSONArray mods = ss.gameToLoad.a.getJSONArray("mods");
				// The loop stops at the first id with no installed mod, so modsToLoad then holds
				// only the mods listed before it.
				for (int i = 0; i < mods.length(); ++i) {
					Mod m = Mod.getById(mods.getJSONObject(i).getString("id"));
					if (m == null) {
						modsFailed = true;
						break;
					}
					modsToLoad.add(m);
				}
			}
			if (modsFailed) {
	    		StringBuilder modsList = new StringBuilder();
	    		StringBuilder missingMods = new StringBuilder();
	    		JSONArray mods = ss.gameToLoad.a.getJSONArray("mods");
	    		// A second pass over all ids builds the full comma-separated list and a separate
	    		// list of ids with no installed mod for the dialog.
	    		for (int i = 0; i < mods.length(); ++i) {
	    			modsList.append(mods.getJSONObject(i).getString("id"));
	    			if (i != mods.length() - 1) {
						modsList.append(", ");
					}
	    			if (Mod.getById(mods.getJSONObject(i).getString("id")) == null) {
	    				if (missingMods.length() != 0) {
	    					missingMods.append(", ");
	    				}
	    				missingMods.append(mods.getJSONObject(i).getString("id"));
	    			}
	    		}
	    		g.showError(Lang._t("unable_to_load_mp_mods") + "\n\n" + modsList.toString() + (missingMods.length() == 0 ? "" : "\n\nMissing: " + missingMods));
				if (returnToMainMenu) { ss.leave(); }
	    		return;
			}
			boolean modsCongruent = true;
			// The mods are congruent only if each available mod is enabled exactly when the save
			// lists it. One extra enabled mod, or one listed mod that is disabled, forces a
			// reload.
			for (Mod m : Mod.getAvailableMods()) {
				if (m.isCurrentlyEnabled() != modsToLoad.contains(m)) {
					modsCongruent = false;
				}
			}
			if (modsCongruent) {
				StrategicScreen ss2 = new StrategicScreen(g, new CampaignWorld(ss.gameToLoad.a, g, false, ss.gameToLoad.b));
				// The loaded directory is kept as saveIODir only if it is an IODirectory not named
				// Autosave.json; packed and plain files leave it null.
				if (ss.gameToLoad.b instanceof IODirectory && !((IODirectory) ss.gameToLoad.b).dirF.getName().equals("Autosave.json")) {
					ss2.saveIODir = (IODirectory) ss.gameToLoad.b;
				} else {
					ss2.saveIODir = null;
				}
				// The loaded world starts with its speed set to STOP.
				ss2.w.speed = CampaignWorld.Speed.STOP;
				g.s = ss2;
			} else {
				ArrayList<String> modL = new ArrayList<>();
				for (Mod m : modsToLoad) {
					modL.add(m.id);
				}
				// The mod system is asked to load exactly the save's mod ids. The first callback
				// checks that every required mod is now enabled before building the world, and the
				// second only reports the mods error. Both callbacks clear gameToLoad, mrpd and
				// menu on the strategic screen.
				Mod.overrideModsToLoad(modL, null);
				ss.mrpd = new ModReloadProgressDialog(false, new Runnable() {
					@Override public void run() {
						for (Mod m : modsToLoad) {
							if (!m.isCurrentlyEnabled()) {
								ss.menu = false;
								ss.gameToLoad = null;
								ss.mrpd = null;
								g.showError(Lang._t("unable_to_load_mp_mods"));
								if (returnToMainMenu) { ss.leave(); }
								return;
							}
						}
						try {
							StrategicScreen ss2 = new StrategicScreen(g, new CampaignWorld(ss.gameToLoad.a, g, false, ss.gameToLoad.b));
							if (ss.gameToLoad.b instanceof IODirectory && !((IODirectory) ss.gameToLoad.b).dirF.getName().equals("Autosave.json")) {
								ss2.saveIODir = (IODirectory) ss.gameToLoad.b;
							} else {
								ss2.saveIODir = null;
							}
							ss2.w.speed = CampaignWorld.Speed.STOP;
							g.s = ss2;
						} catch (Exception e) {
							e.printStackTrace();
							g.reportError(Lang._t("Unable_to_load_game"), e, null, true);
							ss.menu = false;
							ss.gameToLoad = null;
							ss.mrpd = null;
							if (returnToMainMenu) { ss.leave(); }
							return;
						}
						ss.updateBackgrounds();
						ss.menu = false;
						ss.gameToLoad = null;
						ss.mrpd = null;
					}
				}, new Runnable() {
					@Override public void run() {
						ss.menu = false;
						ss.gameToLoad = null;
						ss.mrpd = null;
						g.showError(Lang._t("unable_to_load_mp_mods"));
						if (returnToMainMenu) { ss.leave(); }
						return;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			String data;
			try {
				data = Compression.compressToString(FileUtils.readFileToByteArray(f));
			} catch (Exception e2) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e2.printStackTrace(pw);
				pw.flush();
				data = "exception: " + e2 + "\n" + sw.toString();
			}
			g.reportError(Lang._t("Unable_to_load_game"), e, data, true);
			if (returnToMainMenu) { ss.leave(); }
		}
		
	}

	@Override public strictfp void fileSelected(String path) {
		openFile(backend.getFile(FileScreen.splitPath(path)));
	}

	/**
	 * If the browser was opened from the main menu, cancelling leaves the strategic screen and
	 * returns to the conquest submenu. Otherwise the strategic screen is shown again.
	 */
	@Override public strictfp void cancelled() {
		if (returnToMainMenu) {
			ss.leave();
			g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
		} else {
			g.s = ss;
		}
	}
}
