/*
 * Shows a preview and stats panel for the construction file selected in a file screen, and runs
 * importing, exporting, publishing and downloading of constructions. One widget exists per
 * ShipType in a static map, and each has a daemon loader thread. That thread fills a ShipInfo
 * cache from a priority queue or from the listed directory. The cache and the queue are shared
 * between the UI thread and the loader and are guarded by the widget's monitor. tick advances the
 * upload or download process in progress and wakes the loader, and render draws the panel plus at
 * most one modal window, chosen in a fixed order.
 */
package com.braveno.airships;

import com.braveno.airships.PublishedItemsManager.Entry;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShipHelperWidget implements FileScreen.HelperWidget, ScrollBar.ScrollElementAdapter<String> {
	public final ShipType st;
	private CoatOfArms arms;
	public BonusSet bonuses;
	private Airship refitFrom;
	/**
	 * Cache keyed by joined file path; a failed load is stored too, with loadable false, so
	 * loadTick does not pick that file again until clearCacheFor removes it.
	 */
	private final HashMap<String, ShipInfo> ships = new HashMap<String, ShipInfo>();
	/**
	 * Paths the UI wants loaded next; getShip and clearCacheFor put a path at the front, so the
	 * newest request is served first.
	 */
	private final LinkedList<String> loadQueue = new LinkedList<String>();
	private ArrayList<String> loadDirPath;
	private String selection;
	/**
	 * Holds the ship most recently reloaded by getShip strongly, so its SoftReference in the cache
	 * is not cleared while it is still being shown.
	 */
	private Airship shipHardRef;
	private int budget;
	private int shipyardLevel;
	
	/**
	 * Tags the user can toggle when publishing; calcTags adds the derived tags (type,
	 * Vanilla/Modded, cost tier).
	 */
	public static final ArrayList<String> TAGS = new ArrayList<String>();

	static {
		TAGS.add("Small");
		TAGS.add("Corvette");
		TAGS.add("Frigate");
		TAGS.add("Destroyer");
		TAGS.add("Cruiser");
		TAGS.add("Battleship");
		TAGS.add("Flagship");
		TAGS.add("Aircraft Carrier");
		TAGS.add("Large");
		TAGS.add("Boarding");
		TAGS.add("Bomber");
		TAGS.add("Torpedo");
		TAGS.add("Tank");
		TAGS.add("Castle");
		TAGS.add("Pirate");
		TAGS.add("Star Wars");
		TAGS.add("Zeppelin");
		TAGS.add("America");
		TAGS.add("Steampunk");
		TAGS.add("UFO");
		TAGS.add("WW1");
		TAGS.add("WW2");
		TAGS.add("Cheap");
		TAGS.add("Expensive");
	}
	
	public static final int[] COST_TIERS = new int[] { 200, 500, 1000, 2000, 4000, 10000 };
	
	/**
	 * Derives tags from the ship's type, whether it uses mods, and its cost. Cost is compared
	 * against COST_TIERS in order: 150 gets "$200", 750 gets "$1000", 3000 or 9999 get "$4000+",
	 * and 10000 or more get "$10000+".
	 */
	private static strictfp ArrayList<String> calcTags(Airship ship) {
		ArrayList<String> tags = new ArrayList<String>();
		switch (ship.type) {
			case AIRSHIP: tags.add("Airships"); break;
			case LANDSHIP: tags.add("Landships"); break;
			case BUILDING: tags.add("Buildings"); break;
		}
		if (ship.getUsedMods().isEmpty()) {
			tags.add("Vanilla");
		} else {
			tags.add("Modded");
		}
		
		if (ship.getCost() <= COST_TIERS[0]) {
			tags.add("$" + COST_TIERS[0]);
		} else if (ship.getCost() <= COST_TIERS[1]) {
			tags.add("$" + COST_TIERS[1]);
		} else if (ship.getCost() <= COST_TIERS[2]) {
			tags.add("$" + COST_TIERS[2]);
		} else if (ship.getCost() <= COST_TIERS[3]) {
			tags.add("$" + COST_TIERS[3]);
		} else if (ship.getCost() < COST_TIERS[5]) {
			tags.add("$" + COST_TIERS[4] + "+");
		} else {
			tags.add("$" + COST_TIERS[5] + "+");
		}
		
		return tags;
	}
	
	/**
	 * Joins with ", " and no trailing separator, e.g. [Airships, Vanilla] gives "Airships,
	 * Vanilla"; an empty list gives "".
	 */
	private static strictfp String listTags(ArrayList<String> tags) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			sb.append(tags.get(i));
			if (i != tags.size() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Cached result of one load attempt; when loadable is false, the cost and type fields keep
	 * their defaults.
	 */
	public static class ShipInfo {
		public String filename;
		public String name;
		public int cost;
		public int refitCost;
		public Airship refitCostFrom;
		public JSONArray usedMods;
		public HashSet<ModuleType> moduleTypes = new HashSet<ModuleType>();
		public HashSet<ArmourType> armourTypes = new HashSet<ArmourType>();
		public boolean loadable;
		public boolean buildable;
		/**
		 * Soft, so memory pressure can drop the parsed ship; getShip reloads it when that happens.
		 */
		private SoftReference<Airship> ship;
	}
	
	private static final HashMap<ShipType, ShipHelperWidget> forShipDir = new HashMap<ShipType, ShipHelperWidget>();
	
	/**
	 * The flag is only checked after the loader's wait returns, so a sleeping thread may take up
	 * to its 120 s timeout to exit.
	 */
	public static final strictfp void clearAllCaches() {
		for (ShipHelperWidget shw : forShipDir.values()) {
			shw.shipLoadThread.kill = true;
		}
		forShipDir.clear();
	}
	
	/**
	 * Reuses the widget cached for this type. Its ship cache is emptied when the bonuses differ,
	 * or when a non-null refitFrom differs from the stored one, because cost, refit cost and
	 * buildability depend on both. A null refitFrom keeps the cache but still replaces the stored
	 * value. The first call for a type also starts the loader thread.
	 */
	public static strictfp ShipHelperWidget get(ShipType st, CoatOfArms arms, BonusSet bonuses, Airship refitFrom, int budget, int shipyardSize) {
		if (forShipDir.containsKey(st)) {
			ShipHelperWidget shw = forShipDir.get(st);
			synchronized (shw) {
				// Bonuses are cloned on store, so a later change to the caller's set is noticed
				// here by equals.
				if (!shw.bonuses.equals(bonuses) || refitFrom != null && shw.refitFrom != refitFrom) {
					shw.ships.clear();
				}
				shw.arms = arms;
				shw.bonuses = bonuses.clone();
				shw.refitFrom = refitFrom;
				shw.budget = budget;
				shw.shipyardLevel = shipyardSize;
			}
			return shw;
		}
		ShipHelperWidget shw = new ShipHelperWidget(st, arms, bonuses, budget, shipyardSize);
		shw.refitFrom = refitFrom;
		forShipDir.put(st, shw);
		Thread t = new Thread(shw.shipLoadThread);
		t.setDaemon(true);
		t.start();
		return shw;
	}
	
	private ShipHelperWidget(ShipType st, CoatOfArms arms, BonusSet bonuses, int budget, int shipyardSize) {
		this.st = st;
		this.arms = arms;
		this.bonuses = bonuses.clone();
		this.budget = budget;
		this.shipyardLevel = shipyardSize;
		descF.multiLine = true;
	}

	@Override
	public strictfp boolean popUpdateNeeded() {
		boolean un = fileScreenUpdateNeeded;
		fileScreenUpdateNeeded = false;
		return un;
	}
	
	@Override
	public strictfp List<FileScreen.Button> getButtons() {
		// Built on first use and reused afterwards.
		if (bs == null) {
			bs = new ArrayList<FileScreen.Button>();
			bs.add(importButton);
			bs.add(downloadButton);
		}
		return bs;
	}
	
	public synchronized strictfp ShipInfo getInfo(String shipName) {
		return ships.get(shipName);
	}
	
	private strictfp ShipInfo getShip() {
		if (selection == null) {
			return null;
		}
		return getShip(selection);
	}
	
	/**
	 * Returns null and queues the path first if no info exists yet. If the soft reference was
	 * cleared, reloads synchronously on the caller's thread while holding the lock, then rereads
	 * the info that loadShip just replaced.
	 */
	private synchronized strictfp ShipInfo getShip(String shipName) {
		ShipInfo si = ships.get(shipName);
		if (si == null) {
			loadQueue.remove(shipName);
			loadQueue.add(0, shipName);
			return null;
		}
		if (!si.loadable) {
			return si;
		}
		Airship ship = si.ship.get();
		if (ship == null) {
			ship = loadShip(shipName);
			si = ships.get(shipName);
			if (!si.loadable) {
				return si;
			}
			if (ship == null) {
				return null;
			}
			shipHardRef = ship;
		}
		
		return si;
	}
	
	private boolean askForDescription = false;
	private final TextField descF = new TextField();
	private final ArrayList<String> selectedTags = new ArrayList<String>();
	private final ScrollBar tagsSB = new ScrollBar();
	private final CoatEditor.IntRect tagsSBRect = new CoatEditor.IntRect();
	private boolean fileScreenUpdateNeeded = false;
	private PublishedItemsManager.Entry doUpdate = null;
	private DownloadShipsProcess dsp = null;
	private DownloadShipsProcess.Progress dspp = null;
	private String dialogMessage = null;

	@Override
	public strictfp boolean blocking() {
		// Only the description prompt and an upload block the file screen; downloads and message
		// dialogs do not.
		return askForDescription || usp != null;
	}

	@Override
	public strictfp void setSelectedFile(List<String> path) {
		selection = FileScreen.joinPath(path);
	}

	@Override
	public strictfp void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
		// Copies the current directory for the loader, then wakes it; tick is called every frame,
		// so the loader runs up to 20 loads per frame.
		setLoadDirPath(dirPath);
		synchronized (this) {
			notifyAll();
		}
		if (askForDescription) {
			descF.input(in, cursor, click, ms);
			tagsSB.tick(in, tagsSBRect.x, tagsSBRect.y, tagsSBRect.w, tagsSBRect.h);
			if (in.keyPressed("ESCAPE")) {
				askForDescription = false;
			}
		} else if (usp != null) {
			// When the upload finishes, analytics is sent once, on the first tick while
			// completeWait is still 0. A successful upload that needs no WLA closes about one
			// second later. A failed one stays until the dialog in render is dismissed.
			if (uspp != null && uspp.done) {
				if (completeWait == 0) {
					Analytics.shipUpload(st, !uspp.failed);
				}
				completeWait += ms;
				if (!uspp.failed && !usp.needsWLA && completeWait > 1000) {
					usp = null;
				}
			} else {
				uspp = usp.tick();
			}
		} else if (dsp != null) {
			// A download with no errors closes at once and requeues every downloaded file. With
			// errors, it stays open until render's dialog is dismissed, and that dialog does the
			// same cleanup.
			if (dspp != null && dspp.done) {
				if (dsp.errors.isEmpty()) {
					dsp = null;
					dspp = null;
					for (Entry e : downloadList) {
						clearCacheFor(FileScreen.splitPath(e.title + ".json"));
					}
					fileScreenUpdateNeeded = true;
				}
			} else {
				dspp = dsp.tick();
			}
		}
	}
	
	private strictfp ArrayList<String> getTags() {
		ArrayList<String> ts = calcTags(publishShip);
		ts.addAll(selectedTags);
		return ts;
	}
	
	private strictfp void startPublishing() {
		askForDescription = false;
		// The appended mods line uses the English "Used mods" label, which the Update button's
		// handler splits on to recover the plain description.
		usp = new UploadShipProcess(publishShip, descF.getText() + "\n" + getUsedModsInfo(true), getTags(), doUpdate);
		uspp = null;
		completeWait = 0;
	}
	
	private final FileScreen.Button importButton = new FileScreen.Button() {
		@Override
		public String text(FileScreen fs) {
			return Lang._t("Import_from_file");
		}

		@Override
		public void click(FileScreen fs, Input in) {
			doImportShip(in);
		}

		@Override
		public boolean visible(FileScreen fs) {
			return true;
		}
	};
	
	private class FF extends FileFilter {
		@Override
		public strictfp boolean accept(File file) {
			return !file.getName().startsWith(".") && (file.isDirectory() || file.getName().endsWith(".json"));
		}

		@Override
		public strictfp String getDescription() {
			return ".json";
		}
	}
	
	/**
	 * Switches to an 800x600 windowed mode and shows the cursor so the Swing dialog can be used,
	 * and restores both on every exit path. The file is parsed only to read its type and name; the
	 * copy is byte for byte.
	 */
	private strictfp void doImportShip(Input in) {
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);

		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_" + st + "_to_import"));
		jfc.setApproveButtonText(Lang._t("Import"));
		jfc.setFileFilter(new FF());
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
		}
		
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			try {
				JSONObject shipJSON = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
				ShipType shipType = ShipType.valueOf(shipJSON.getString("type"));
				String shipName = shipJSON.getString("name");
				// A different type only sets a message; the file is still copied into the
				// directory of its own type.
				if (shipType != st) {
					dialogMessage = Lang._t("different_type_message_" + shipType.name());
				}
				File shipDir = new File(AGame.getGameDirectory(), shipType.dirName);
				File dst = new File(shipDir, shipName + ".json");
				// A name that would resolve outside the type's directory throws, and the catch
				// below reports it as not a construction.
				if (!dst.getCanonicalPath().startsWith(shipDir.getCanonicalPath() + File.separator)) {
					throw new IllegalArgumentException(shipName);
				}
				if (dst.exists()) {
					// Anything but Yes, closing the dialog too, keeps the existing file.
					if (JOptionPane.showConfirmDialog(null, Lang._t("confirm_overwrite_x", shipName), Lang._t("confirm_overwrite"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						in.setMode(sm);
						in.setCursorVisible(cursorVisible);
						return;
					}
				}
				FileUtils.copyFile(f, dst);
				fileScreenUpdateNeeded = true;
			} catch (Exception e) {
				dialogMessage = Lang._t("File_is_not_a_construction");
			}
		}
		
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
	
	/**
	 * Works on a clone, so renaming to match the chosen file name leaves the shown ship alone. For
	 * example, "Big.Ship.json" gives the name "Big.Ship", cutting at the last dot. Output is JSON
	 * indented by 4.
	 */
	private strictfp void doExportShip(Input in, Airship ship) {
		ScreenMode sm = in.mode();
		in.setMode(new ScreenMode(800, 600, false));
		boolean cursorVisible = in.isCursorVisible();
		in.setCursorVisible(true);

		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(Lang._t("Choose_file_to_export_to"));
		jfc.setApproveButtonText(Lang._t("Export"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File desktopF = new File(System.getProperty("user.home") + "/Desktop");
		if (desktopF.exists()) {
			jfc.setCurrentDirectory(desktopF);
			jfc.setSelectedFile(new File(desktopF, ship.getName() + ".json"));
		}
		
		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			BufferedWriter w = null;
			try {
				ship = ship.clone();
				if (f.getName().contains(".")) {
					ship.setName(f.getName().substring(0, f.getName().lastIndexOf(".")));
				} else {
					ship.setName(f.getName());
				}
				w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
				w.write(ship.toJSON(null).toString(4));
				w.flush();
			} catch (Exception e) {
				dialogMessage = Lang._t("Unable_to_save_construction") + "\n" + e.getMessage();
			} finally {
				try { w.close(); } catch (Exception e) {}
			}
		}
		
		in.setMode(sm);
		in.setCursorVisible(cursorVisible);
	}
	
	private strictfp void syncCurrentShip() {
		// The split drops ".json" and anything after it to get the published title to look up.
		Entry e = PublishedItemsManager.get(st.publishedItemType, selection.split("[.]json")[0]);
		downloadList = new ArrayList<Entry>();
		downloadList.add(e);
		dsp = new DownloadShipsProcess(downloadList);
	}
	
	/**
	 * True when any published entry of this type has no local file under the "Steam:/" path, which
	 * makes the download button visible.
	 */
	private strictfp boolean missingPublisheds() {
		for (Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type != st.publishedItemType) { continue; }
			File f = backend.getFile(FileScreen.splitPath("Steam:/" + e.title));
			if (f == null || !f.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues every published entry of this type, not only the missing ones, and starts no process
	 * when there are none.
	 */
	private strictfp void downloadMissingPublisheds() {
		downloadList = new ArrayList<Entry>();
		for (Entry e : PublishedItemsManager.getAllEntries()) {
			if (e.type != st.publishedItemType) { continue; }
			backend.getFile(FileScreen.splitPath("Steam:/" + e.title));
			downloadList.add(e);
		}
		if (downloadList.isEmpty()) { return; }
		dsp = new DownloadShipsProcess(downloadList);
	}
	
	private final FileScreen.Button downloadButton = new FileScreen.Button() {
		@Override
		public String text(FileScreen fs) {
			return Lang._t("Download_published_items");
		}

		@Override
		public void click(FileScreen fs, Input in) {
			downloadMissingPublisheds();
		}

		@Override
		public boolean visible(FileScreen fs) {
			return SteamBackend.isEnabled() && missingPublisheds();
		}
	};
	
	/**
	 * en selects the English label for uploaded text; otherwise the label is translated. A mod's
	 * installed name is preferred over the stored "en" name, e.g. "Used mods: A, B\n". Returns ""
	 * if nothing is selected, the info is not cached yet, or no mods are used.
	 */
	private strictfp String getUsedModsInfo(boolean en) {
		if (selection == null) { return ""; }
		JSONArray shipUsedMods;
		synchronized (this) {
			if (ships.get(selection) == null) { return ""; }
			shipUsedMods = ships.get(selection).usedMods;
		}
		
		if (shipUsedMods == null || shipUsedMods.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(en ? "Used mods" : Lang._t("Used_mods")).append(": ");
		for (int i = 0; i < shipUsedMods.length(); i++) {
			String id = shipUsedMods.getJSONObject(i).getString("id");
			String name = shipUsedMods.getJSONObject(i).getString("en");
			Mod modIfPossible = Mod.getById(id);
			if (modIfPossible != null) {
				name = modIfPossible.getName();
			}
			sb.append(name);
			if (i < shipUsedMods.length() - 1) {
				sb.append(", ");
			}
		}
		sb.append("\n");
		return sb.toString();
	}
	
	public ConstructionBackend backend = null;
	private final ShipLoadThread shipLoadThread = new ShipLoadThread();
	private ArrayList<FileScreen.Button> bs;

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
		int oldX = x;
		int oldY = y;
		int oldH = h;
		
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		w -= MyDraw.PANEL_INSET * 2;
		h -= MyDraw.PANEL_INSET * 2;
		
		if (usp != null) {
			usp.d = d;
		}
		
		if (selection == null) {
			return;
		}
		if (backend.isDirectory(FileScreen.splitPath(selection))) {
			return;
		}
		ShipInfo si = getShip();
		if (si == null) {
			return;
		}
		// A null ship here means the file failed to load or its soft reference was cleared, so
		// only the name and the used mods are shown.
		final Airship ship = si.loadable && si.ship != null ? si.ship.get() : null;
		if (ship == null) {
			List<String> p = FileScreen.splitPath(selection);
			String bestName = p.get(p.size() - 1);
			if (p.get(0).equals("Steam")) {
				bestName += " [65c0f9]Steam";
			} else if (p.get(0).contains(":")) {
				String modID = p.get(0).substring(0, p.get(0).length() - 1);
				Mod m = Mod.getById(modID);
				String modName = m == null ? modID : m.getName();
				bestName += " [65c0f9]" + modName;
			}
			d.text(bestName, AGame.BIG_FOUNT, x, y);
			y += AGame.BIG_FOUNT.height;
			d.text(Lang._t("Unable_to_load_" + st.name()) + "\n" + getUsedModsInfo(false), AGame.FOUNT, x, y, w);
			return;
		}
		StringBuilder info = new StringBuilder();
		for (String s : ShipEditorUtils.shipErrors(ship, false, true, budget, bonuses, refitFrom, null)) {
			info.append("\n").append(s);
		}
		for (String s : ShipEditorUtils.shipWarnings(ship)) {
			info.append("\n").append(s);
		}
		if (shipyardLevel > 0) {
			// Time is unit cost scaled down by the production bonus, then split across the
			// shipyard level, using integer division: 600 units, a 20% bonus and level 2 give
			// 600*100/120/2 = 250.
			info.append("\n").append(Lang._t("construction_time_")).append(WorldMap.describeTime(City.constructionUnitCost(ship.getCost()) * 100 / (100 + EmpireStat.PRODUCTION_PERCENTAGE_BONUS.get(bonuses).intValue()) / shipyardLevel, bonuses));
		}
		
		String infoText = getUsedModsInfo(false) + info.toString();
		
		d.text(ship.getName(), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.height;
		h -= AGame.BIG_FOUNT.height;
		Rect infoR = d.textSize(infoText, AGame.FOUNT, x, y, w);
		d.text(infoText, AGame.FOUNT, x, y, w);
		y += infoR.height;
		h -= infoR.height;
		ArrayList<Utils.Pair<String, String>> l = ShipEditorUtils.getStats(ship, budget, refitFrom);
		int col1W = 0;
		int col2W = 0;
		// The first pass measures both columns, so the values can be right-aligned at col1W +
		// col2W.
		for (Utils.Pair<String, String> s : l) {
			col1W = StrictMath.max(col1W, (int) d.textSize(Lang._t(s.a), AGame.FOUNT).x);
			col2W = StrictMath.max(col2W, (int) d.textSize(s.b, AGame.FOUNT).x);
		}
		for (Utils.Pair<String, String> s : l) {
			d.text(Lang._t(s.a), AGame.FOUNT, x, y);
			d.text(s.b, AGame.FOUNT, x + col1W + col2W - (int) d.textSize(s.b, AGame.FOUNT).x, y);
			y += AGame.FOUNT.height;
			h -= AGame.FOUNT.height;
		}
		if (AGame.isDebug()) {
			for (Bonus b : ship.getRequiredBonuses().list()) {
				Tech.Choice c = Tech.findProvider(b);
				d.text(c == null ? "Bonus: " + b.name : c.name, AGame.FOUNT, x, y);
				y += AGame.FOUNT.height;
			}
		}
		y += MyDraw.UI_SPACING;
		h -= MyDraw.UI_SPACING;
		
		int bw = d.bw(Lang._t("Export_to_file"));
		d.button(x, y, bw, Lang._t("Export_to_file"), null, new InputRunnable() { public void run(Input in) {
			doExportShip(in, ship);
		}});
		int x2 = x + bw + MyDraw.BUTTON_SPACING;
		if (SteamBackend.isEnabled() && !selection.startsWith("Steam:")) {
			final Entry e = PublishedItemsManager.get(st.publishedItemType, selection.split("[.]json")[0]);
			String myT = "Constructions";
			switch (ship.type) {
				case AIRSHIP: myT = "Airships"; break;
				case LANDSHIP: myT = "Landships"; break;
				case BUILDING: myT = "Buildings"; break;
			}
			if (e == null) {
				bw = d.bw(Lang._t("Publish_to_Steam"));
				d.button(x2, y, bw, Lang._t("Publish_to_Steam"), new Runnable() { public void run() {
					descF.setText("");
					descF.focus = true;
					selectedTags.clear();
					askForDescription = true;
					publishShip = ship;
					doUpdate = null;
				}});
				x2 += bw + MyDraw.BUTTON_SPACING;
			} else {
				bw = d.bw(Lang._t("Update_on_Steam"));
				d.button(x2, y, bw, Lang._t("Update_on_Steam"), new Runnable() { public void run() {
					// Recovers the description typed at publish time by cutting off the appended
					// mods line and its trailing newline, e.g. "Fast\nUsed mods: X\n" gives
					// "Fast". Only tags in TAGS are restored, because getTags derives the rest
					// again.
					descF.setText(e.description.split("\nUsed mods:")[0]);
					if (descF.getText().endsWith("\n")) {
						descF.setText(descF.getText().substring(0, descF.getText().length() - 1));
					}
					descF.focus = true;
					selectedTags.clear();
					for (int i = 0; i < e.tags.size(); i++) {
						if (TAGS.contains(e.tags.get(i))) {
							selectedTags.add(e.tags.get(i));
						}
					}
					askForDescription = true;
					publishShip = ship;
					doUpdate = e;
				}});
				x2 += bw + MyDraw.BUTTON_SPACING;
				bw = d.bw(Lang._t("Sync_from_Steam"));
				d.button(x2, y, bw, Lang._t("Sync_from_Steam"), new Runnable() { public void run() {
					syncCurrentShip();
				}});
			}
		}
		
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		h -= MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		h -= MyDraw.PANEL_INSET;
		
		// With under 80 px left, the preview moves right of the stats column, starting below the
		// info text. Otherwise it becomes a square of the smaller side, centered horizontally when
		// wider, e.g. w=400, h=300 gives x+=50 and w=300.
		if (h < 80) {
			y = oldY + MyDraw.PANEL_INSET + AGame.BIG_FOUNT.height + (int) infoR.height;
			x += col1W + col2W + MyDraw.UI_SPACING;
			w -= col1W + col2W + MyDraw.UI_SPACING;
			h = w;
		} else if (w < h) {
			h = w;
		} else {
			x += (w - h) / 2;
			w = h;
		}
		
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		w -= MyDraw.PANEL_INSET * 2;
		h -= MyDraw.PANEL_INSET * 2;
		
		d.rect(AGame.SKY, x, y, w, w);
		double shipW = w * 0.8 * 1.0;
		// Ships are 16 units per tile and fill 80% of the square: with w=300, shipW=240, and a
		// 30x10 ship gives min(240/480, 240/160) = 0.5. The offsets passed to draw center it
		// within shipW.
		double scale = StrictMath.min(shipW / ((double) ship.getWidth()) / 16.0, shipW / ((double) ship.getHeight()) / 16.0);
		d.shift(x + w * 0.1, y + w * 0.1);
		d.scale(scale, scale);
		ship.draw(
			d,
			shipW / scale / 2.0 - (ship.getWidth() * 16 / 2),
			shipW / scale / 2.0 - (ship.getHeight() * 16 / 2),
			0,
			false,
			false,
			true,
			arms,
			true,
			null,
			1.0f,
			TimeOfDay.ofName("DAY").ambient,
			1.0f,
			Clr.WHITE);
		d.resetTransforms();
		// Repeats the draw offsets in unscaled coordinates, because the transform was reset before
		// the tooltips are hooked.
		double shipX = (x + w * 0.1) / scale + ((shipW / scale / 2.0 - (ship.getWidth() * 16 / 2)));
		double shipY = (y + w * 0.1) / scale + ((shipW / scale / 2.0 - (ship.getHeight() * 16 / 2)));
		ship.hookModuleTooltips(d, shipX, shipY, scale);
		
		if (askForDescription) {
			// Drops the hooks collected so far, so nothing under the modal window reacts while it
			// is open.
			hs.list.clear();
			
			w = AGame.FOUNT.displayWidth * 40 + MyDraw.WINDOW_INSET * 2;
			h = sm.height * 3 / 4;
			x = sm.width / 2 - w / 2;
			y = sm.height / 2 - h / 2;
			int origY = y;
			int descFH = AGame.FOUNT.lineHeight * 5 + MyDraw.PANEL_INSET * 2;
			
			d.drawShadowedWindow(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			w -= MyDraw.WINDOW_INSET * 2;
			
			d.text(Lang._t("Enter_a_description"), AGame.BIG_FOUNT, x, y);
			y += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
			descF.render(x, y, w, descFH, d, sm, hs, cursor);
			y += descFH + MyDraw.UI_SPACING;
			
			d.text(listTags(calcTags(ship)), AGame.FOUNT, x, y, w);
			y += d.textSize(listTags(calcTags(ship)), AGame.FOUNT, x, y, w).height + MyDraw.UI_SPACING;
			
			int scrollH = origY + h - y - MyDraw.WINDOW_INSET - MyDraw.BUTTON_H - MyDraw.UI_SPACING;
			tagsSBRect.x = x;
			tagsSBRect.y = y;
			tagsSBRect.w = w;
			tagsSBRect.h = scrollH;
			tagsSB.draw(d, x, y, w, scrollH, TAGS, this);
			y += scrollH + MyDraw.UI_SPACING;
			
			x += w;
			bw = d.bw(Lang._t("OK"));
			d.button(x - bw, y, bw, Lang._t("OK"), null, new Runnable() { public void run() {
				startPublishing();
			}}, !descF.getText().isEmpty());
			x -= bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(Lang._t("Cancel"));
			d.button(x - bw, y, bw, Lang._t("Cancel"), null, new Runnable() { public void run() {
				askForDescription = false;
			}});
		} else if (usp != null) {
			hs.list.clear();
			
			w = 300 + MyDraw.WINDOW_INSET * 2;
			h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H
					+ MyDraw.WINDOW_INSET * 2;
			x = sm.width / 2 - w / 2;
			y = sm.height / 2 - h / 2;
			d.drawShadowedWindow(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			if (uspp != null) {
				d.text(uspp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			// Total is clamped to at least 1, so a zero total shows 0 progress instead of dividing
			// by zero.
			d.progressBar(x, y, 300, uspp == null ? 0 : (1.0 * uspp.progress / StrictMath.max(1, uspp.total))); 
			if (uspp != null && uspp.failed) {
				d.messageDialog(x, y, 300, uspp.desc, new Runnable() { public void run() {
					usp = null;
					uspp = null;
				}});
			}
			
			// Dismissing opens the overlay; if that throws, the manual WLA message is shown on
			// later frames instead.
			if (uspp != null && usp.needsWLA) {
				d.messageDialog(sm.width / 2 - 150, sm.height / 3, 300, Lang._t("Sign_WLA_message"), new Runnable() { public void run() {
					try {
						SteamBackend.friends.activateGameOverlayToWebPage("steam://url/CommunityFilePage/" + usp.needsWLAId);
					} catch (Throwable t) {
						needsManualWLA = true;
					}
					usp = null;
					uspp = null;
				}});
			}
		} else if (needsManualWLA) {
			d.messageDialog(sm.width / 2 - 250, sm.height / 3, 500, Lang._t("Manual_WLA_message"), new Runnable() { public void run() {
				needsManualWLA = false;
			}});
		} else if (dsp != null) {
			hs.list.clear();
			
			w = Math.max(300, dspp == null ? 0 : (int) d.textSize(dspp.desc, AGame.FOUNT).x) + MyDraw.WINDOW_INSET * 2;
			h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H
					+ MyDraw.WINDOW_INSET * 2;
			x = sm.width / 2 - w / 2;
			y = sm.height / 2 - h / 2;
			d.drawShadowedWindow(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			w -= MyDraw.WINDOW_INSET * 2;
			if (dspp != null) {
				d.text(dspp.desc, AGame.FOUNT, x, y);
			}
			y += AGame.FOUNT.height + MyDraw.UI_SPACING;
			d.progressBar(x, y, w, dspp == null ? 0 : (1.0 * dspp.progress / StrictMath.max(1, dspp.total)));
			if (dspp != null && dspp.done && !dsp.errors.isEmpty()) {
				d.messageDialog(x, y, w, dsp.errors, new Runnable() { public void run() {
					dsp = null;
					dspp = null;
					for (Entry e : downloadList) {
						clearCacheFor(FileScreen.splitPath(e.title + ".json"));
					}
					fileScreenUpdateNeeded = true;
				}});
			}
		} else if (dialogMessage != null) {
			hs.list.clear();
			d.messageDialog(sm.width / 2 - 150, sm.height / 2 - 100, 300, dialogMessage, new Runnable() { public void run() {
				dialogMessage = null;
			}});
		}
	}

	/**
	 * Waits up to 120 s or until notified, then runs up to 20 load ticks per wake. An interrupt
	 * ends the thread; kill ends it after the current batch.
	 */
	private class ShipLoadThread implements Runnable {
		public volatile boolean kill = false;
		@Override
		public strictfp void run() {
			Thread.currentThread().setName(st.name() + " loader thread");
			try {
				synchronized (shw()) {
					shw().wait(120000);
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return;
			}
			while (!kill) {
				for (int i = 0; i < 20; i++) {
					loadTick();
				}
				try {
					synchronized (shw()) {
						shw().wait(120000);
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	 * Returns the widget itself, so the thread can synchronize and wait on the same monitor that
	 * tick notifies.
	 */
	private synchronized strictfp ShipHelperWidget shw() {
		return this;
	}
	
	/**
	 * Queued names come first and leave the queue as their load starts, so one queued again during
	 * the load is loaded again. Otherwise it takes the first file in the current directory with no
	 * info yet. Returns true only if a load was attempted.
	 */
	private strictfp boolean loadTick() {
		String toLoad = null;
		ArrayList<String> ldp;
		synchronized (this) {
			if (!loadQueue.isEmpty()) {
				toLoad = loadQueue.removeFirst();
			}
			ldp = loadDirPath;
		}
		if (backend != null && toLoad == null && ldp != null) {
			try {
				List<String> l = backend.list(ldp);
				synchronized (this) {
					for (String s : l) {
						if (!backend.isDirectory(FileScreen.splitPath(s)) && !ships.containsKey(s)) {
							toLoad = s;
							break;
						}
					}
				}
			} catch (UnknownDirectoryException ude) {
				
			}
		}
		if (toLoad != null) {
			loadShip(toLoad);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs mostly outside the lock and publishes the ShipInfo in one put at the end, so readers
	 * see either the old info or the complete new one. The usedMods read from the file are kept
	 * when parsing fails, so render can still list them. When parsing works, they are rebuilt from
	 * the mods the ship uses. The widget's bonuses are applied before repair and the cost checks.
	 * Returns null when the ship could not be built.
	 */
	private strictfp Airship loadShip(String shipPath) {
		Airship ship = null;
		ShipInfo si = new ShipInfo();
		si.filename = shipPath;
		si.loadable = false;
		try {
			File f = backend.getFile(FileScreen.splitPath(shipPath));
			if (!f.exists() || f.length() == 0) {
				si.loadable = false;
				si.ship = null;
			} else {
				JSONObject shipO = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
				if (shipO.has("usedMods")) {
					si.usedMods = shipO.getJSONArray("usedMods");
				}
				try {
					ship = new Airship(shipO);
					ship.constructionBonuses.clear();
					ship.constructionBonuses.addAll(bonuses);
					ship.currentBonuses.clear();
					ship.currentBonuses.addAll(bonuses);
					ship.repair();
					si.usedMods = new JSONArray();
					for (Mod m : ship.getUsedMods()) {
						si.usedMods.put(new JSONObject().put("id", m.id).put("en", m.getIdeallyEnglishName()));
					}
					si.loadable = true;
					si.cost = ship.getCost();
					Airship crf = refitFrom;
					if (crf != null) {
						si.refitCostFrom = crf;
						si.refitCost = ship.getRefitCostFrom(crf);
					}
					// Buildability is checked with a budget of 0 and no refit ship.
					si.buildable = ShipEditorUtils.shipErrors(ship, false, true, 0, bonuses, null, null).isEmpty();
					for (Module m : ship.modules) {
						si.moduleTypes.add(m.type);
					}
					for (Tile t : ship.tiles) {
						si.armourTypes.add(t.armour.type);
					}
					si.ship = new SoftReference<Airship>(ship);
				} catch (Exception e) {
					si.loadable = false;
					si.ship = null;
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			si.loadable = false;
			si.ship = null;
			e.printStackTrace();
		}
		synchronized (this) {
			ships.put(shipPath, si);
		}
		
		return ship;
	}
	
	private boolean needsManualWLA = false;
	private int completeWait = 0;
	private Airship publishShip = null;
	private UploadShipProcess usp = null;
	private UploadShipProcess.Progress uspp = null;
	private ArrayList<Entry> downloadList = null;

	@Override
	public synchronized strictfp void clearCacheFor(List<String> path) {
		loadQueue.remove(FileScreen.joinPath(path));
		loadQueue.add(0, FileScreen.joinPath(path));
		ships.remove(FileScreen.joinPath(path));
	}
	
	public synchronized strictfp int cacheSize() {
		return ships.size();
	}

	@Override
	public strictfp void close() {}
	
	private synchronized strictfp void setLoadDirPath(ArrayList<String> path) {
		// Copied, so later changes to the caller's list do not reach the loader thread.
		loadDirPath = new ArrayList<String>(path);
	}

	@Override
	public strictfp int getHeight(String t, MyDraw d, int availableWidth) {
		return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public strictfp void draw(final String t, MyDraw d, int x, int y, int width) {
		// Each click toggles the tag's membership in selectedTags, which getTags adds to the
		// derived tags.
		d.toggle(x, y, width, t, null, new InputRunnable() { public void run(Input in) {
			if (selectedTags.contains(t)) {
				selectedTags.remove(t);
			} else {
				selectedTags.add(t);
			}
		}}, selectedTags.contains(t), true);
	}
}
