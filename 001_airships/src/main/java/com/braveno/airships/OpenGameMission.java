/*
 * Loads a saved campaign chosen in the open-file screen and swaps in a new StrategicScreen built
 * from it. fileSelected reads and version-checks the JSON, stores it in ss.gameToLoad, then
 * resolves the save's mod list. If the enabled mods already match, the world is built at once;
 * otherwise a ModReloadProgressDialog reloads mods and builds it in its callback. Each failure
 * path shows an error and, when returnToMainMenu is set, calls ss.leave(); cancelled() chooses
 * between the main menu and the old screen.
 */
package com.braveno.airships;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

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

	public strictfp FileScreen.Mode mode() {
		return FileScreen.Mode.OPEN;
	}

	public strictfp String text() {
		return Lang._t("Open_save_");
	}

	public strictfp String fileSelectionText() {
		return Lang._t("Open");
	}

	public strictfp String initialInput() {
		return "";
	}

	public strictfp void fileSelected(String path) {
		// ss is assigned to g.s before anything else, so each early return below leaves ss rather
		// than the file screen in g.s.
		g.s = ss;
		
		// Reading and parsing get four attempts (retry 0 to 3); any exception with retry below 3
		// loops again. An unreadable version returns at once without retrying.
		for (int retry = 0; ; retry++) {
			try {
				JSONObject o = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
				// A save with no "version" key counts as version 0, so it loads only if
				// READABLE_VERSIONS contains 0.
				int version = o.optInt("version", 0);
				if (!CampaignWorld.READABLE_VERSIONS.contains(version)) {
					g.showError(Lang._t("Save_out_of_date"));
					if (returnToMainMenu) {
						ss.leave();
					}
					return;
				}
				ss.gameToLoad = o;
				break;
			} catch (Exception e) {
				if (retry >= 3) {
					g.showError(Lang._t("Unable_to_load_game"));
					if (returnToMainMenu) {
						ss.leave();
					}
					
					String data;
					
					// The file is read again here only to attach its raw text, or the stack trace
					// of the second read failure, to the error report.
					try {
						data = FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8");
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
		}
		
		try {
			// Get mods for initial sanity check.
			final ArrayList<Mod> modsToLoad = new ArrayList<Mod>();
			boolean modsFailed = false;
			// modsToLoad keeps the save's order. The first id that Mod.getById cannot resolve sets
			// modsFailed and stops the scan, so the list is never partly used.
			if (ss.gameToLoad.has("mods")) {
				JSONArray mods = ss.gameToLoad.getJSONArray("mods");
				for (int i = 0; i < mods.length(); i++) {
					Mod m = Mod.getById(mods.getJSONObject(i).getString("id"));
					if (m == null) {
						modsFailed = true;
						break;
					}
					modsToLoad.add(m);
				}
			}
			if (modsFailed) {
				// Lists every id in the save, joined by ", ", including the ones that did resolve.
				StringBuilder modsList = new StringBuilder();
				JSONArray mods = ss.gameToLoad.getJSONArray("mods");
				for (int i = 0; i < mods.length(); i++) {
					modsList.append(mods.getJSONObject(i).getString("id"));
					if (i != mods.length() - 1) {
						modsList.append(", ");
					}
				}
				g.showError(Lang._t("unable_to_load_mp_mods") + "\n" + modsList.toString());
				if (returnToMainMenu) {
					ss.leave();
				}
				return;
			}
			
			// We may need to reload mods.
			boolean modsCongruent = true;
			// The mods count as congruent only if each available mod's enabled state equals its
			// presence in modsToLoad. For example, one extra mod enabled that the save lacks
			// forces a reload.
			for (Mod m : Mod.getAvailableMods()) {
				if (m.isCurrentlyEnabled() != modsToLoad.contains(m)) {
					modsCongruent = false;
				}
			}
			if (!modsCongruent) {
				// The override lists exactly the save's mod ids and is set before the dialog is
				// created, since the reload it starts works from this list.
				Mod.overriddenEnabledModIds = new ArrayList<String>();
				for (Mod m : modsToLoad) {
					Mod.overriddenEnabledModIds.add(m.id);
				}
				ss.mrpd = new ModReloadProgressDialog(new Runnable() { public void run() {
					// After the reload, any save mod that is still not enabled aborts the load.
					// The same three ss fields are cleared here as in the other exits.
					for (Mod m : modsToLoad) {
						if (!m.isCurrentlyEnabled()) {
							ss.menu = false;
							ss.gameToLoad = null;
							ss.mrpd = null;
							g.showError(Lang._t("unable_to_load_mp_mods"));
							if (returnToMainMenu) {
								ss.leave();
							}
							return;
						}
					}
					
					try {
						StrategicScreen ss2 = new StrategicScreen(g, new CampaignWorld(ss.gameToLoad, g, false));
						ss2.w.speed = CampaignWorld.Speed.STOP;
						g.s = ss2;
					} catch (Exception e) {
						e.printStackTrace();
						g.reportError(Lang._t("Unable_to_load_game"), e, null, true);
						ss.menu = false;
						ss.gameToLoad = null;
						ss.mrpd = null;
						if (returnToMainMenu) {
							ss.leave();
						}
						return;
					}
					
					// ss.updateBackgrounds() and the field resets run on the old ss after ss2 has
					// been assigned to g.s.
					ss.updateBackgrounds();
					ss.menu = false;
					ss.gameToLoad = null;
					ss.mrpd = null;
				}}, new Runnable() { public void run() {
					// The second Runnable is the dialog's failure path; it resets the same state
					// as the success path and shows the mod error.
					ss.menu = false;
					ss.gameToLoad = null;
					ss.mrpd = null;
					g.showError(Lang._t("unable_to_load_mp_mods"));
					if (returnToMainMenu) {
						ss.leave();
					}
				}});
			} else {
				// Without a reload, the CampaignWorld is built directly. Any exception from it
				// falls to the catch below, which reports it along with the file contents.
				StrategicScreen ss2 = new StrategicScreen(g, new CampaignWorld(ss.gameToLoad, g, false));
				ss2.w.speed = CampaignWorld.Speed.STOP;
				g.s = ss2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			String data;
			
			try {
				data = FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8");
			} catch (Exception e2) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e2.printStackTrace(pw);
				pw.flush();
				data = "exception: " + e2 + "\n" + sw.toString();
			}
			g.reportError(Lang._t("Unable_to_load_game"), e, data, true);
			if (returnToMainMenu) {
				ss.leave();
			}
		}
	}

	/**
	 * When returnToMainMenu is set, ss is left and g.s becomes the main menu on its CONQUEST
	 * submenu; otherwise ss is put back in g.s.
	 */
	public strictfp void cancelled() {
		if (returnToMainMenu) {
			ss.leave();
			g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
		} else {
			g.s = ss;
		}
	}

}
