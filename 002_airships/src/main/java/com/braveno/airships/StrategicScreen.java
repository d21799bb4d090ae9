/*
 * Runs the campaign's map screen. Each frame, input() scrolls and zooms, ticks the CampaignWorld,
 * starts battles, autosaves and drops selections whose owner is gone. render() then paints the
 * cached map picture, paths, nests, cities and fleets, followed by the top bar, news, side panel
 * and any dialog. Clicks arrive through hooks laid while drawing: the map-wide hook feeds
 * mapClick, and panel buttons send commands through w.giveCommand instead of changing the world
 * directly. When a battle appears in w.combatInfo, the screen hands over to a UniScreen, and
 * postCombat clears it and autosaves on return.
 */
package com.braveno.airships;

import java.util.*;
import java.io.File;
import java.awt.image.BufferedImage;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;
import org.json.*;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.util.BufferedImageUtil;

/**
 * The main screen of the strategic campaign: the map with its land, roads, territories, cities,
 * monster nests and fleets, the top bar (empire, money, date, research, speed, technology, menu), the
 * news, the panel of the selected fleet (its ships, FleetElementAdapter) or city (what is built there,
 * takeover, spies) and the in-game menu. Left click selects a city or fleet, right click sends the
 * selected ships of the player's fleet to a place or after a fleet. Time runs while the speed is not
 * STOP; a battle of the player's opens its setup screen, and postCombat brings the screen back. A
 * StrategicScreen without a world only stands behind a game being loaded from the main menu.
 */
public strictfp class StrategicScreen implements Screen, FileScreen.BackgroundTask {
	public static Clr DARKER_INK = new Clr(60, 45, 30);
	/** Real ms between autosaves while time runs. */
	public static final int AUTOSAVE_MS = 120000;
	/** Pixels per map tile in the map picture. */
	private static final int PX = 4;
	/**
	 * Map palette used by updateBackgrounds, which mixes these by height, and by ownership with
	 * each empire's colour.
	 */
	private static final Clr SEA = new Clr(46, 86, 140), DEEP_SEA = new Clr(30, 60, 110), LOW_LAND = new Clr(118, 156, 88),
		HIGH_LAND = new Clr(150, 138, 104), PEAK = new Clr(176, 172, 166), ROAD = new Clr(96, 70, 44), SEA_ROUTE = new Clr(150, 180, 215),
		FOREST = new Clr(62, 104, 56), SWAMP = new Clr(92, 110, 70);

	/**
	 * Icons cut side by side from the "ui" sheet: each is 16 by 16 pixels in the row at y 544, one
	 * every 16 pixels along x.
	 */
	public Img anchor = new Img("ui", 0, 544, 16, 16, false);
	public Img edit = new Img("ui", 16, 544, 16, 16, false);
	public Img refit = new Img("ui", 32, 544, 16, 16, false);
	public Img repair = new Img("ui", 48, 544, 16, 16, false);
	public Img scrap = new Img("ui", 64, 544, 16, 16, false);
	public Img scuttle = new Img("ui", 80, 544, 16, 16, false);
	/**
	 * A ship waiting for the player to confirm scrapping it; while this or askForScuttle is set,
	 * drawScrapDialog shows and ESC clears both.
	 */
	public Airship askForScrap;
	public Airship askForScuttle;
	/** The picture of the map, made by updateBackgrounds. */
	public Object backdrops;
	public TextField chatField = new TextField();
	/**
	 * The battle screen now open; while it is set, input() and backgroundTick do not call
	 * startCombat again for the same combatInfo.
	 */
	public UniScreen combatUniScreen;
	public Pt currentCursor;
	public CampaignStatsDisplay.Mode empireDetailsMode;
	public AirshipGame g;
	public Utils.Pair<JSONObject,InPipe> gameToLoad;
	public StrategicHelp.HelpMsg helpMsg;
	/**
	 * True while the in-game menu is open; input() then only lets the world run in the background
	 * and ignores map controls.
	 */
	public boolean menu;
	/**
	 * The city whose panel is shown; selectCity and selectFleet keep it and selectedFleet from
	 * both being set.
	 */
	public City menuCity;
	public ModReloadProgressDialog mrpd;
	public UniScreen returnTo;
	public IODirectory saveIODir;
	public int scrollX;
	public int scrollY;
	/**
	 * The fleet whose panel is shown, of any owner; it is dropped in input() and postCombat once
	 * the map no longer gives it an owner.
	 */
	public Fleet selectedFleet;
	public ShipNameDialog shipNameDialog;
	public boolean showEmpireDetails;
	public double techScreenScrollX;
	public double techScreenScrollY;
	/**
	 * Ms the screen has run, summed in input(); drawHelpMarker uses it to pulse the marker.
	 */
	public int time;
	public CampaignWorld w;
	/** Screen pixels per map tile; 0 until the map is first fitted to the screen. */
	public double zoom;

	/**
	 * The ships of selectedFleet that a right click orders; travel and intercept send only their
	 * network IDs.
	 */
	private final ArrayList<Airship> fleetSelection = new ArrayList<Airship>();
	private final StrategicHelp strategicHelp = new StrategicHelp();
	private final FleetElementAdapter fleetAdapter = new FleetElementAdapter(this);
	private final ScrollBar fleetScrollBar = new ScrollBar();
	/**
	 * The pictureKey the current map picture was painted for; render repaints when they differ.
	 */
	private String mapPictureKey;
	/**
	 * Ms of running time since the last autosave; it does not grow while the speed is STOP.
	 */
	private int autosaveMs;
	/**
	 * The speed that SPACE restores after a pause; it is never set to STOP.
	 */
	private CampaignWorld.Speed lastSpeed = CampaignWorld.Speed.NORMAL;
	/** Where the top bar ends, with its line of research and date when that goes below it. */
	private int barBottom = MyDraw.TOP_BAR_H;
	/**
	 * Set once the player has closed the victory dialog, so it is shown only once per screen.
	 */
	private boolean victoryShown;
	/**
	 * Screen point where a left click on empty map began a drag; dragScrollX and dragScrollY hold
	 * the scroll at that moment.
	 */
	private Pt dragFrom;
	private int dragScrollX, dragScrollY;

	public StrategicScreen(AirshipGame g, CampaignWorld cw) {
		this.g = g;
		this.w = cw;
		// The campaign's multiplayer chat starts closed, as MultiplayerChat's own field does.
		chatField.focus = false;
	}

	// ---- saving ----

	/** The folder of the saved games. */
	public static FileScreen.Backend savesList() {
		// A new backend over the same folder on each call; the menu makes one for each save or
		// load screen.
		return new JSONFileAndIODirBackend(new File(AGame.getGameDirectory(), "saves"));
	}

	/** Writes cw into dir (made in the saves folder as Autosave.json if null) and returns it; null if that failed. */
	public static IODirectory autosave(IODirectory dir, CampaignWorld cw) {
		// Any failure, in making the directory or in writing, is reported without ending the game;
		// callers store the null result, so the next autosave starts a fresh Autosave.json.
		try {
			if (dir == null) {
				dir = new IODirectory(new File(new File(AGame.getGameDirectory(), "saves"), "Autosave.json"), cw.map.worldID);
			}
			write(dir, cw);
			return dir;
		} catch (Exception e) {
			AirshipGame.instance.reportError(Lang._t("Unable_to_save_game"), e, null, false);
			return null;
		}
	}

	/**
	 * The world is turned into JSON once, against dir, and the writer hands back that same object
	 * under the key "world" when dir.write() asks for it.
	 */
	static void write(IODirectory dir, CampaignWorld cw) throws java.io.IOException {
		final JSONObject o = cw.toJSON(dir);
		dir.registerWithoutVersion(new OutPipe.Writer() { public JSONObject write(String key) { return o; } }, "world");
		dir.write();
	}

	/** Saves the game under the player's name and the reason, when it cannot go on (as when the connection is lost). */
	public void emergencySave(String reason) {
		try {
			// The file name is the player's name, or the translated Spectator, followed by the
			// reason in brackets, made safe for a file name, with .json added, as in "Spectator
			// (reason).json".
			String name = AGame.makeFileSafe((w.player == null ? Lang._t("Spectator") : w.player.name) + " (" + reason + ")") + ".json";
			write(new IODirectory(new File(new File(AGame.getGameDirectory(), "saves"), name), w.map.worldID), w);
		} catch (Exception e) {
			g.reportError(Lang._t("Unable_to_save_game"), e, null, false);
		}
	}

	// ---- the player's orders ----

	/** Opens the naming of a ship to be built in the city of the menu, then builds it (or several). */
	public void build(final Airship ship) {
		// The city is captured now, so a later change of menuCity does not move the order; without
		// a city or a player there is nothing to build for.
		final City c = menuCity;
		if (c == null || w.player == null) { return; }
		// The shipyard level goes to the dialog; the callback builds one clone per name it
		// returns, each sent as its own order.
		shipNameDialog = new ShipNameDialog(w, ship, w.player, c.shipyardLevel, new ShipNameDialog.ShipNameCallback() {
			@Override public void run(ArrayList<String> names) {
				shipNameDialog = null;
				for (String n : names) {
					Airship s = ship.clone();
					s.setName(n);
					order(c, s);
				}
			}
			// n copies are allowed only if their total cost fits the player's money: at 300 each
			// with 1000 money, 3 are allowed and 4 are not.
			@Override public boolean multipleAllowed(int n) {
				return n >= 1 && ship.getCost() * n <= w.player.getMoney();
			}
			// Only mobile ship types may be ordered several at a time.
			@Override public boolean canHaveMultiple() {
				return ship.type.mobile;
			}
		}, new Runnable() { public void run() { shipNameDialog = null; } });
	}

	/** Builds the ship as it is named in the city of the menu. */
	public void buildWithoutNaming(Airship ship) {
		if (menuCity != null) { order(menuCity, ship); }
	}

	/**
	 * Sends the build command for one ship: its JSON is compressed into a string, and position
	 * true asks for a place to be found for it.
	 */
	private void order(City c, Airship ship) {
		w.giveCommand(Client.msg("buildShip").put("city", c.id).put("position", true)
			.put("ship", Compression.compressToString(ship.toJSON(null).toString())));
	}

	/** Refits original into ship at city; position: find a place for a building (else it stays where ship is). */
	public void rebuild(City city, Airship original, Airship ship, boolean position) {
		// The refitted design travels as compressed JSON, and the ship being replaced is named by
		// its network ID.
		w.giveCommand(Client.msg("rebuild").put("city", city.id).put("original", original.networkID).put("position", position)
			.put("ship", Compression.compressToString(ship.toJSON(null).toString())));
	}

	/** Opens the designer on a ship of the player's to refit it at city. */
	public void refitShip(City city, Airship ship) {
		// The designer works on a repaired clone, so it starts from the full design; the ship
		// itself goes to the intent for the refit.
		Airship design = ship.clone();
		design.repair();
		UniScreen us = new UniScreen(g, new RefitFromStrategicIntent(this, ship, city));
		us.cw = w;
		us.standaloneEditShip = design;
		g.s = us;
	}

	/**
	 * Asks for ship to be repaired at city; w.shipMsg names the ship in the command.
	 */
	public void repairShip(City city, Airship ship) {
		w.giveCommand(w.shipMsg("repairShip", ship).put("city", city.id));
	}

	/**
	 * Orders the selected fleet's chosen ships to dest; callers check first that the player owns
	 * the fleet and that fleetSelection is not empty.
	 */
	private void travel(MapLocation dest) {
		JSONArray ids = new JSONArray();
		for (Airship s : fleetSelection) { ids.put(s.networkID); }
		w.giveCommand(Client.msg("travel").put("empire", w.player.id).put("fleet", selectedFleet.id).put("destination", dest.id).put("ships", ids));
	}

	/**
	 * Like travel, but the chosen ships chase the target fleet.
	 */
	private void intercept(Fleet target) {
		JSONArray ids = new JSONArray();
		for (Airship s : fleetSelection) { ids.put(s.networkID); }
		w.giveCommand(Client.msg("intercept").put("empire", w.player.id).put("fleet", selectedFleet.id).put("target", target.id).put("ships", ids));
	}

	/**
	 * The live list, not a copy; the fleet panel's adapter can read and change it.
	 */
	public ArrayList<Airship> getFleetSelection() {
		return fleetSelection;
	}

	/**
	 * Copies the ships in, so later changes to the given list do not reach the selection.
	 */
	public void setFleetSelection(ArrayList<Airship> ships) {
		fleetSelection.clear();
		fleetSelection.addAll(ships);
	}

	/**
	 * Selecting a fleet, or null, closes any city panel and scrolls its ship list to the top.
	 */
	private void selectFleet(Fleet f) {
		selectedFleet = f;
		menuCity = null;
		fleetSelection.clear();
		fleetScrollBar.offset = 0;
		if (f != null) {
			for (Airship s : f.getAllShips()) {
				// Anchored ships start unselected, so a right click moves only the ones free to
				// go.
				if (!f.anchoredIDs.contains(s.networkID)) { fleetSelection.add(s); }
			}
		}
	}

	/**
	 * The counterpart of selectFleet: it closes the fleet panel and empties the ship selection.
	 */
	private void selectCity(City c) {
		menuCity = c;
		selectedFleet = null;
		fleetSelection.clear();
	}

	// ---- battles ----

	/** Shows the setup of the battle in the world's combatInfo, or settles it at once if nobody is there to fight. */
	private void startCombat() {
		// The caller has checked that w.combatInfo is set.
		CombatInfo ci = w.combatInfo;
		// With nobody to fight, no battle screen opens; the world settles the result and
		// postCombat runs, saving the game.
		if (ci.isUncontested()) {
			w.immediatePostCombat();
			postCombat();
			return;
		}
		// -1 means the player takes no side in this battle.
		int psi = ci.playerCombatSideIndex(w);
		UniScreen.Intent intent;
		if (w.isMultiplayer()) {
			// Every player sees the battle; those who fight in it set up and say ready, the others watch.
			MultiplayerCampaignCombatSetupIntent mi = new MultiplayerCampaignCombatSetupIntent(this, ci, psi == -1);
			w.multiplayerCampaignCombatSetupIntent = mi;
			intent = mi;
		} else {
			intent = new CampaignCombatSetupIntent(this, ci);
		}
		UniScreen us = new UniScreen(g, intent);
		us.combat = ci.combat;
		us.cw = w;
		us.wm = w.map;
		// A watching player in multiplayer gets no side; in single player a battle without the
		// player still shows from side 0.
		us.mySide = psi == -1 && w.isMultiplayer() ? null : us.combat.sides.get(psi == -1 ? 0 : psi);
		// Setting combatUniScreen before switching keeps input() and backgroundTick from starting
		// the same battle again.
		combatUniScreen = us;
		g.s = us;
	}

	/** Back from a battle, whose result the world has (or now takes): the world goes on, and the game is saved. */
	public void postCombat() {
		// The world takes the result if it has not yet, then the battle is forgotten, so the next
		// tick can bring a new one.
		w.immediatePostCombat();
		w.combatInfo = null;
		combatUniScreen = null;
		// The selected fleet may have been destroyed in the battle; its ship selection is then
		// emptied too.
		if (selectedFleet != null && w.map.owner(selectedFleet) == null) { selectFleet(null); }
		// Ships lost in battle leave the selection, while the survivors stay chosen.
		fleetSelection.retainAll(selectedFleet == null ? new ArrayList<Airship>() : selectedFleet.getAllShips());
		// The directory from autosave is kept on the map, so later autosaves write to the same
		// file; on failure it becomes null.
		w.map.autosaveIODir = autosave(w.map.autosaveIODir, w);
	}

	// ---- FileScreen.BackgroundTask ----

	/** Lets the world run on behind another screen; only in multiplayer, where it cannot wait. True if the screen changed. */
	public boolean backgroundTick(int ms) {
		// In single player the world waits while another screen is up.
		if (w == null || !w.isMultiplayer()) { return false; }
		w.tick(ms, this);
		// A battle that turns up while another screen is open replaces that screen with the battle
		// setup.
		if (w.combatInfo != null && combatUniScreen == null) {
			startCombat();
			return true;
		}
		return false;
	}

	/**
	 * Other screens show a notice while a battle is pending in the world.
	 */
	public boolean showNotice() {
		return w != null && w.combatInfo != null;
	}

	/**
	 * Height of the wrapped notice text at the given width, for the screen that lays it out.
	 */
	public int noticeHeight(MyDraw d, int width) {
		return (int) d.textSize(noticeText(), AGame.FOUNT, 0, 0, width).height;
	}

	private String noticeText() {
		return Lang._t("Battle_at_x", w.combatInfo.defendingLoc == null ? "?" : w.combatInfo.defendingLoc.getDisplayName());
	}

	public void renderNotice(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int width, int h) {
		d.text(noticeText(), AGame.FOUNT, x, y, width);
	}

	// ---- screen ----

	/** Leaves the campaign for the main menu's Conquest menu (a multiplayer one for its server's lobby). */
	public void leave() {
		// A multiplayer game goes back to the channel with id 0 and resends its hello before the
		// lobby opens.
		if (w != null && w.isMultiplayer()) {
			g.sendMessage(Client.msg("changeChannel").put("id", 0));
			// Cleared so the lobby screen sends its hello again.
			g.helloSent = false;
			g.s = new MetaLobbyScreen(g, w.mpServer);
			return;
		}
		g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
	}

	/**
	 * Lines: name, type, cost and upkeep, then crew.
	 */
	public static String getShipTooltip(Airship ship) {
		StringBuilder sb = new StringBuilder(ship.getName());
		sb.append("\n").append(Lang._t("ship_type_" + ship.type.name()));
		sb.append("\n").append(Lang._t("Cost_x", ship.getCost())).append(", ").append(Lang._t("Upkeep_x", ship.maintenanceCost()));
		sb.append("\n").append(Lang._t("Crew_x", ship.getOriginalAllQuartered()));
		// A ship is called damaged when it has a different number of modules from its original
		// design.
		if (ship.getOriginalDesign() != null && ship.getOriginalDesign().modules.size() != ship.modules.size()) {
			sb.append("\n").append(Lang._t("Damaged"));
		}
		return sb.toString();
	}

	public ArrayList<String> music() {
		return AGame.STRATEGIC_MUSIC;
	}

	public String appearancePostfix() {
		return "DAY";
	}

	public boolean alwaysUseAppearancePostfix() {
		return false;
	}

	/**
	 * The checks run in order of what is on top: the mod reload progress, then the loading state
	 * without a world, then the naming dialog, then the fallen empire; each stops the rest, so
	 * only the topmost layer gets the input.
	 */
	public void input(Input in, MyDraw.State state, Pt cursor, Pt click, int ms) {
		time += ms;
		// While mods reload, nothing else runs, not even the world's tick.
		if (mrpd != null) {
			mrpd.tick(in);
			return;
		}
		// Without a world there is only the loading backdrop.
		if (w == null) { return; }
		if (shipNameDialog != null) {
			shipNameDialog.input(in, state, cursor, click, ms);
			return;
		}
		// The player's empire is gone: only the fallen dialog, drawn in render, takes clicks, and
		// time stops here.
		if (w.player != null && !w.map.empires.contains(w.player)) { return; }
		// ESC closes the topmost thing open: first a scrap question, then the menu, then a
		// selection; with nothing open it opens the menu.
		if (in.keyPressed("ESCAPE") && state.canClick()) {
			state.hasClicked();
			if (askForScrap != null || askForScuttle != null) {
				askForScrap = askForScuttle = null;
			} else if (menu) {
				menu = false;
			} else if (selectedFleet != null || menuCity != null) {
				selectFleet(null);
				menuCity = null;
			} else {
				menu = true;
			}
		}
		// With the menu open, map controls stop; only a multiplayer world keeps running, through
		// backgroundTick.
		if (menu) {
			backgroundTick(ms);
			return;
		}
		if (in.keyPressed("SPACE")) { togglePause(); }
		// Scroll pixels per frame follow frame time, with a floor of 4: at 16 ms the step is 9
		// (9.6 cut down), and at 5 ms it is 4.
		int step = (int) StrictMath.max(4, ms * 0.6);
		if (in.keyDown("LEFT")) { scrollX -= step; }
		if (in.keyDown("RIGHT")) { scrollX += step; }
		if (in.keyDown("UP")) { scrollY -= step; }
		if (in.keyDown("DOWN")) { scrollY += step; }
		// Edge scrolling is off while a mouse button is held, so dragging near the edge does not
		// move the map.
		if (SimplePref.SIDE_BUMP_TO_SCROLL.get() && cursor != null && in.mouseDown() == null) {
			if (cursor.x < UniScreen.EDGE_SCROLL_MARGIN) { scrollX -= step; }
			if (cursor.x >= in.mode().width - UniScreen.EDGE_SCROLL_MARGIN) { scrollX += step; }
			if (cursor.y < UniScreen.EDGE_SCROLL_MARGIN) { scrollY -= step; }
			if (cursor.y >= in.mode().height - UniScreen.EDGE_SCROLL_MARGIN) { scrollY += step; }
		}
		// The wheel zooms only over the map, not over the top bar.
		if (in.wheel() != 0 && cursor != null && cursor.y > MyDraw.TOP_BAR_H) {
			// Each wheel step scales by 1.25, kept between the zoom that fits the map to the
			// screen height and 8 times that.
			double z2 = StrictMath.max(fitZoom(in.mode()), StrictMath.min(fitZoom(in.mode()) * 8, zoom * StrictMath.pow(1.25, in.wheel())));
			// The map point under the cursor stays there: at zoom 10 with scrollX 100 and cursor.x
			// 200, zooming to 12.5 gives (100 + 200) * 12.5 / 10 - 200 = 175.
			scrollX = (int) ((scrollX + cursor.x) * z2 / zoom - cursor.x);
			scrollY = (int) ((scrollY + cursor.y) * z2 / zoom - cursor.y);
			zoom = z2;
		}
		// The drag moves the map with the cursor as long as button 1 stays down; releasing it ends
		// the drag.
		if (dragFrom != null && in.mouseDownButton() == 1 && cursor != null) {
			scrollX = dragScrollX - (int) (cursor.x - dragFrom.x);
			scrollY = dragScrollY - (int) (cursor.y - dragFrom.y);
		} else {
			dragFrom = null;
		}
		// In single player time stands still while a battle is pending; in multiplayer the world
		// keeps running.
		if (w.combatInfo == null || w.isMultiplayer()) {
			w.tick(ms, this);
		}
		// Returns at once, so this frame's autosave and selection tidying wait for postCombat.
		if (w.combatInfo != null && combatUniScreen == null) {
			startCombat();
			return;
		}
		// Autosaves count running time only; after AUTOSAVE_MS (two minutes) of it, the game is
		// saved and the count starts again.
		if (w.speed != CampaignWorld.Speed.STOP) {
			autosaveMs += ms;
			if (autosaveMs >= AUTOSAVE_MS) {
				autosaveMs = 0;
				w.map.autosaveIODir = autosave(w.map.autosaveIODir, w);
			}
		}
		// Fleets and cities that lost their owner this tick are unselected, so the panels never
		// show a place with no owner.
		if (selectedFleet != null && w.map.owner(selectedFleet) == null) { selectFleet(null); }
		if (selectedFleet != null) { fleetSelection.retainAll(selectedFleet.getAllShips()); }
		if (menuCity != null && w.map.owner(menuCity) == null) { menuCity = null; }
		// The help's list of cleared messages is taken from the world each frame, before the next
		// message is chosen.
		strategicHelp.cleared = w.helpSeen;
		helpMsg = g.strategicHelp && w.player != null ? strategicHelp.getMessage(this) : null;
	}

	/**
	 * SPACE pauses, remembering the speed; pressed again, it restores that speed.
	 */
	private void togglePause() {
		if (w.speed == CampaignWorld.Speed.STOP) {
			setSpeed(lastSpeed);
		} else {
			lastSpeed = w.speed;
			setSpeed(CampaignWorld.Speed.STOP);
		}
	}

	/** Sets the speed of time; in multiplayer votes for it (time runs as the slowest vote says). */
	private void setSpeed(CampaignWorld.Speed sp) {
		// In multiplayer the speed changes only when the vote comes back, so w.speed is left alone
		// here.
		if (w.isMultiplayer()) {
			w.giveCommand(Client.msg("speedVote").put("id", g.playerID()).put("speed", sp.name()));
		} else {
			w.speed = sp;
		}
	}

	/** The zoom at which the map fills the screen's height below the top bar. */
	private double fitZoom(ScreenMode sm) {
		// With 720 pixels below the bar and a map of 180 tiles, this gives 4 pixels per tile.
		return (sm.height - MyDraw.TOP_BAR_H) / (double) w.map.water.length;
	}

	/**
	 * Screen position of a tile's centre: with zoom 8 and scrollX 40, tile 10 is at (10.5 * 8) -
	 * 40 = 44.
	 */
	private double sx(double tileX) { return (tileX + 0.5) * zoom - scrollX; }
	private double sy(double tileY) { return (tileY + 0.5) * zoom - scrollY; }

	/**
	 * Drawing order sets what covers what: the map picture, the map hook, paths, nests, cities,
	 * fleets, then the bar, news and panels, and last the click blocker and dialogs.
	 */
	public void render(final MyDraw d, final ScreenMode sm, Hooks hs, Pt cursor) {
		currentCursor = cursor;
		if (w == null) {
			d.drawBG(MyDraw.SCREEN_BG, sm);
			if (mrpd != null) { mrpd.render(d, sm, hs, cursor); }
			return;
		}
		// The map is square: water has n rows, and the picture is n tiles on each side.
		int n = w.map.water.length;
		// On the first frame the map is shown at twice the fitting zoom, centred on the player's
		// first city, or on the middle of the map when there is none.
		if (zoom <= 0) {
			zoom = fitZoom(sm) * 2;
			City home = w.player == null || w.player.cities.isEmpty() ? null : w.player.cities.get(0);
			// sx(home.x) + scrollX is the city's position on the whole map picture; taking half
			// the screen width puts the city in the middle.
			scrollX = (int) (home == null ? n * zoom / 2 : sx(home.x) + scrollX) - sm.width / 2;
			scrollY = (int) (home == null ? n * zoom / 2 : sy(home.y) + scrollY) - (sm.height + MyDraw.TOP_BAR_H) / 2;
		}
		d.rect(DEEP_SEA, 0, 0, sm.width, sm.height);
		// The picture is repainted only when the key changes, that is when cities change hands,
		// not every frame.
		String key = pictureKey();
		if (backdrops == null || !key.equals(mapPictureKey)) {
			mapPictureKey = key;
			updateBackgrounds();
		}
		// The picture has PX pixels per tile and is stretched to n * zoom pixels, so zoom alone
		// sets its size on screen.
		if (backdrops != null) { d.blit((Img) backdrops, -scrollX, -scrollY, n * zoom, n * zoom); }
		// Laid first and over the whole screen, so the hooks laid after it for panels and buttons
		// come over it and take their own clicks.
		d.hook(0, 0, sm.width, sm.height, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.MOUSE_2_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type type) { mapClick(p, type == Hook.Type.MOUSE_2_CLICKED); }
		});
		// Shapes are drawn straight through Slick's Graphics, which MyDraw's frame gives as its
		// native renderer.
		Graphics gr = (Graphics) d.frame().nativeRenderer();
		drawPaths(gr);
		for (MonsterNest mn : w.map.nests) { drawNest(d, gr, mn); }
		for (Empire e : w.map.empires) {
			for (City c : e.cities) { drawCity(d, gr, c, e); }
		}
		for (FleetOwner o : w.map.fleetOwners()) {
			for (Fleet f : o.getFleets()) { drawFleet(d, gr, f, o); }
		}
		drawHelpMarker(gr);
		drawTopBar(d, sm);
		drawNews(d, sm);
		if (selectedFleet != null) { drawFleetPanel(d, sm); }
		if (menuCity != null) { drawCityPanel(d, sm); }
		if (showEmpireDetails) { drawEmpireDetails(d, sm); }
		if (helpMsg != null) { drawHelp(d, sm); }
		// The fallen and victory conditions match the message dialogs below, so the map is blocked
		// exactly while one of them shows.
		if (askForScrap != null || askForScuttle != null || menu || shipNameDialog != null || mrpd != null
				|| (w.player != null && (!w.map.empires.contains(w.player) || (w.map.victor() == w.player && !victoryShown)))) {
			// Nothing under a dialog takes clicks.
			d.hook(0, 0, sm.width, sm.height, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.MOUSE_2_CLICKED) {
				@Override public void run(Input in, Pt p, Hook.Type type) { }
			});
		}
		if (askForScrap != null || askForScuttle != null) { drawScrapDialog(d, sm); }
		// A fallen empire takes precedence over the victory check; closing its dialog leaves the
		// campaign.
		if (w.player != null && !w.map.empires.contains(w.player)) {
			d.messageDialog(sm.width / 2 - 200, sm.height / 3, 400, Lang._t("Your_empire_has_fallen"), new Runnable() { public void run() { leave(); } });
		} else if (w.player != null && w.map.victor() == w.player && !victoryShown) {
			d.messageDialog(sm.width / 2 - 200, sm.height / 3, 400, Lang._t("You_rule_the_world"), new Runnable() { public void run() { victoryShown = true; } });
		}
		if (menu) { drawMenu(d, sm); }
		if (shipNameDialog != null) { shipNameDialog.render(d, sm, hs, cursor); }
		if (mrpd != null) { mrpd.render(d, sm, hs, cursor); }
	}

	/** Changes whenever the picture of the map has to change: who holds which city. */
	private String pictureKey() {
		// For example, empire 3 holding cities 1 and 4 and empire 5 holding city 2 give
		// "3:1,4,5:2,".
		StringBuilder sb = new StringBuilder();
		for (Empire e : w.map.empires) {
			sb.append(e.id).append(':');
			for (City c : e.cities) { sb.append(c.id).append(','); }
		}
		return sb.toString();
	}

	/** Paints the picture of the map anew: land and sea by height, territories in their empire's colour, roads and terrain. */
	public void updateBackgrounds() {
		if (w == null) { return; }
		WorldMap m = w.map;
		int n = m.water.length;
		// Colours are indexed by city ID, so the array runs to the highest ID; a map with no
		// ownership grid gets an empty one.
		Clr[] owner = new Clr[m.cityOwnership.length == 0 ? 0 : 1 + maxCityID()];
		for (Empire e : m.empires) {
			org.newdawn.slick.Color c = e.arms.getMixedColor();
			for (City city : e.cities) { owner[city.id] = new Clr((int) (c.r * 255), (int) (c.g * 255), (int) (c.b * 255)); }
		}
		// Each tile becomes a PX by PX block, so a map of 180 tiles becomes a 720 by 720 image.
		BufferedImage bi = new BufferedImage(n * PX, n * PX, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				Clr c;
				double h = m.height[y][x];
				if (m.water[y][x]) {
					// The mix amount is 1 - boundary + height, kept in 0..1, with a boundary of
					// 0.6 when the map has no sea-level setting: height 0.3 gives 0.7, and height
					// 0 gives 0.4.
					c = DEEP_SEA.mix(StrictMath.max(0, StrictMath.min(1, 1 - (m.seaLevelSetting == null ? 0.6 : m.seaLevelSetting.boundary) + h)), SEA);
				} else {
					// Above 1.25 land is drawn as peak; below that the mix amount is height - 0.5,
					// kept in 0..1, so height 0.9 gives 0.4.
					c = h > 1.25 ? PEAK : LOW_LAND.mix(StrictMath.max(0, StrictMath.min(1, h - 0.5)), HIGH_LAND);
					int o = m.cityOwnership[y][x];
					// Only land held by a city whose owner's colour was found is tinted; -1 and
					// unknown IDs keep the plain land colour.
					if (o >= 0 && o < owner.length && owner[o] != null) {
						c = c.mix(0.45, owner[o]);
						boolean border = false;
						// A tile is on a border when one of its four neighbours is land under a
						// different city; sea and the map's edge do not count.
						for (int d = 0; d < 4; d++) {
							int xx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), yy = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
							border |= xx >= 0 && yy >= 0 && xx < n && yy < n && !m.water[yy][xx] && m.cityOwnership[yy][xx] != o;
						}
						if (border) { c = c.mix(0.5, Clr.BLACK); }
					}
				}
				// The sea check at the start keeps ownership tint and borders to land tiles.
				fill(bi, x * PX, y * PX, PX, PX, c);
			}
		}
		// Mountains, forests and swamps draw a smaller square inside the tile, one pixel in from
		// each side; features at sea, and other types, are not drawn.
		for (WorldMap.TerrainFeature f : m.features) {
			Clr c = f.type == WorldMap.TerrainFeatureType.MOUNTAIN ? PEAK : f.type == WorldMap.TerrainFeatureType.FOREST ? FOREST
				: f.type == WorldMap.TerrainFeatureType.SWAMP ? SWAMP : null;
			if (c != null && !m.water[f.y][f.x]) { fill(bi, f.x * PX + 1, f.y * PX + 1, PX - 2, PX - 2, c); }
		}
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				// Road tiles get a 2 by 2 dot at their road point, which may be off the tile
				// centre when roadXs and roadYs are given; roads on water are drawn as sea routes.
				if (m.roads == null || !m.roads[y][x]) { continue; }
				double rx = m.roadXs == null ? x : m.roadXs[y][x], ry = m.roadYs == null ? y : m.roadYs[y][x];
				fill(bi, (int) (rx * PX + PX / 2 - 1), (int) (ry * PX + PX / 2 - 1), 2, 2, m.water[y][x] ? SEA_ROUTE : ROAD);
			}
		}
		try {
			// The image becomes a texture with linear filtering, so it stays smooth when zoom
			// stretches it.
			Image img = new Image(BufferedImageUtil.getTexture("strategicMap", bi));
			img.setFilter(Image.FILTER_LINEAR);
			Img i = new Img("strategicMap", 0, 0, n * PX, n * PX, false);
			i.machineImgCache = img;
			i.machineWCache = n * PX;
			i.machineHCache = n * PX;
			// The texture of the old picture is freed only after the new one is made; a failure in
			// freeing it is ignored.
			if (backdrops instanceof Img && ((Img) backdrops).machineImgCache != null) {
				try { ((Image) ((Img) backdrops).machineImgCache).destroy(); } catch (Exception e) { }
			}
			backdrops = i;
		} catch (Exception e) {
			g.reportError("Unable to draw the map", e, null, false);
		}
	}

	/**
	 * The highest ID among the map's cities, or 0 when there are none.
	 */
	private int maxCityID() {
		int max = 0;
		for (City c : w.map.cities()) { max = StrictMath.max(max, c.id); }
		return max;
	}

	private static void fill(BufferedImage bi, int x, int y, int w, int h, Clr c) {
		// Packs the colour into the int ARGB form that BufferedImage.setRGB takes.
		int argb = (c.a << 24) | (c.r << 16) | (c.g << 8) | c.b;
		// The rectangle is clipped to the image, so blocks at the edge cannot write outside it.
		for (int yy = StrictMath.max(0, y); yy < StrictMath.min(bi.getHeight(), y + h); yy++) {
			for (int xx = StrictMath.max(0, x); xx < StrictMath.min(bi.getWidth(), x + w); xx++) {
				bi.setRGB(xx, yy, argb);
			}
		}
	}

	/**
	 * Turns a Clr into Slick's colour, whose int constructor takes channels in 0..255.
	 */
	private static org.newdawn.slick.Color sc(Clr c) {
		return new org.newdawn.slick.Color(c.r, c.g, c.b, c.a);
	}

	/**
	 * Owners that are not empires have no arms, so they are drawn in a fixed dark red.
	 */
	private static org.newdawn.slick.Color colorOf(FleetOwner o) {
		return o instanceof Empire ? ((Empire) o).arms.getMixedColor() : new org.newdawn.slick.Color(150, 40, 40);
	}

	/** Where a fleet is drawn: where it is, or beside the place it is stationed at. */
	private double fleetX(Fleet f) { return f.location != null ? sx(f.location.x) + 9 + zoom / 2 : sx(f.x); }
	private double fleetY(Fleet f) { return f.location != null ? sy(f.location.y) + 9 + zoom / 2 : sy(f.y); }

	/**
	 * Paths are shown for the player's fleets, for the selected fleet and for any fleet heading to
	 * one of the player's cities; all others are skipped.
	 */
	private void drawPaths(Graphics gr) {
		for (FleetOwner o : w.map.fleetOwners()) {
			boolean mine = o == w.player;
			for (Fleet f : o.getFleets()) {
				if (!mine && f != selectedFleet && !(w.player != null && f.destination != null && w.player.cities.contains(f.destination))) { continue; }
				// The player's paths are drawn in white and others in red.
				gr.setColor(sc(mine ? Clr.WHITE : new Clr(230, 80, 60)));
				// A chase is drawn as a straight line between the two fleets' drawn positions.
				if (f.interceptTarget != null) {
					gr.drawLine((float) fleetX(f), (float) fleetY(f), (float) fleetX(f.interceptTarget), (float) fleetY(f.interceptTarget));
				} else if (f.usingRoad != null && f.destination != null) {
					double px = fleetX(f), py = fleetY(f);
					// skip ends as the number of road segments already fully passed: with progress
					// of 2.5 tiles on segments 1 tile long, done is 1.5 and then 0.5 (skip 2),
					// then -0.5, so drawing resumes at point 3.
					int skip = 0;
					double done = f.progress / (double) Fleet.UNITS_PER_TILE;
					for (int i = 1; i < f.usingRoad.intPath.size(); i++) {
						int[] a = f.usingRoad.intPath.get(i - 1), b = f.usingRoad.intPath.get(i);
						done -= StrictMath.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
						if (done > 0) { skip = i; }
					}
					// The line runs from the fleet to each remaining point of the road in turn.
					for (int i = skip + 1; i < f.usingRoad.intPath.size(); i++) {
						int[] b = f.usingRoad.intPath.get(i);
						gr.drawLine((float) px, (float) py, (float) sx(b[0]), (float) sy(b[1]));
						px = sx(b[0]);
						py = sy(b[1]);
					}
				}
			}
		}
	}

	/**
	 * Cities are 16-pixel squares and towns 10-pixel squares, each with a one-pixel black rim and
	 * a white frame when selected.
	 */
	private void drawCity(MyDraw d, Graphics gr, final City c, Empire e) {
		double x = sx(c.x), y = sy(c.y);
		int r = c.isTown ? 5 : 8;
		gr.setColor(org.newdawn.slick.Color.black);
		gr.fillRect((float) x - r - 1, (float) y - r - 1, r * 2 + 2, r * 2 + 2);
		gr.setColor(e.arms.getMixedColor());
		gr.fillRect((float) x - r, (float) y - r, r * 2, r * 2);
		if (c == menuCity) {
			gr.setColor(org.newdawn.slick.Color.white);
			gr.drawRect((float) x - r - 4, (float) y - r - 4, r * 2 + 8, r * 2 + 8);
		}
		// Only cities, not towns, have their owner's arms above them.
		if (!c.isTown) { e.arms.draw(d, x - 10, y - r - 24, 20); }
		// A star marks a city that needs a takeover choice or is being taken over.
		String name = c.name + (c.takeoverNeeded || c.takeoverMethod != null ? " *" : "");
		Pt sz = d.textSize(name, AGame.FOUNT);
		d.borderedText(name, AGame.FOUNT, Clr.BLACK, e == w.player ? Clr.YELLOW : Clr.WHITE, (int) (x - sz.x / 2), (int) (y + r + 2));
		d.tooltip(x - r, y - r, r * 2, r * 2, cityTooltip(c, e));
	}

	/**
	 * Income is shown for every city; defences and garrison are shown only to the owner, or to the
	 * holder of a ready spy.
	 */
	private String cityTooltip(City c, Empire e) {
		StringBuilder sb = new StringBuilder(c.name).append(" (").append(e.name).append(")");
		sb.append("\n").append(Lang._t("Income_x", c.currentIncome(e.bonuses)));
		// getSpyFor is checked for null before ready() is called.
		if (e == w.player || (w.player != null && w.player.getSpyFor(c) != null && w.player.getSpyFor(c).ready())) {
			sb.append("\n").append(Lang._t("Defences_x", c.getDefences().size()));
			Fleet gar = w.map.getGarrison(c);
			sb.append("\n").append(Lang._t("Garrison_x", gar == null ? 0 : gar.size()));
		}
		return sb.toString();
	}

	private void drawNest(MyDraw d, Graphics gr, MonsterNest mn) {
		double x = sx(mn.x), y = sy(mn.y);
		// A diamond 14 pixels across, centred on the nest.
		org.newdawn.slick.geom.Polygon p = new org.newdawn.slick.geom.Polygon(new float[] { (float) x, (float) y - 7, (float) x + 7, (float) y, (float) x, (float) y + 7, (float) x - 7, (float) y });
		// Gray when the nest has no type, dark red otherwise.
		gr.setColor(mn.type == null ? org.newdawn.slick.Color.gray : new org.newdawn.slick.Color(140, 30, 40));
		gr.fill(p);
		gr.setColor(org.newdawn.slick.Color.black);
		gr.draw(p);
		d.tooltip(x - 7, y - 7, 14, 14, mn.getDisplayName());
	}

	/**
	 * The label beside the dot is the number of ships, with "!" when the player's fleet needs
	 * orders.
	 */
	private void drawFleet(MyDraw d, Graphics gr, Fleet f, FleetOwner o) {
		double x = fleetX(f), y = fleetY(f);
		gr.setColor(org.newdawn.slick.Color.black);
		gr.fillOval((float) x - 7, (float) y - 7, 14, 14);
		gr.setColor(colorOf(o));
		gr.fillOval((float) x - 6, (float) y - 6, 12, 12);
		if (f == selectedFleet) {
			gr.setColor(org.newdawn.slick.Color.white);
			gr.drawOval((float) x - 10, (float) y - 10, 20, 20);
		}
		String t = "" + f.size() + (f.fleeDestinationNeeded && o == w.player ? "!" : "");
		d.borderedText(t, AGame.FOUNT, Clr.BLACK, Clr.WHITE, (int) x + 8, (int) y - AGame.FOUNT.height / 2);
		d.tooltip(x - 7, y - 7, 14, 14, fleetStatus(f, o));
	}

	/**
	 * The lines are the owner, then the ship count with total cost, then the order, then a call
	 * for orders.
	 */
	private String fleetStatus(Fleet f, FleetOwner o) {
		String s = Lang._t("Fleet_of_x", o.getName()) + "\n" + Lang._t(f.size() == 1 ? "Ship_1_strength_y" : "Ships_x_strength_y", f.size(), f.totalCost());
		if (f.interceptTarget != null) {
			s += "\n" + Lang._t("Chasing_fleet_of_x", w.map.owner(f.interceptTarget) == null ? "?" : w.map.owner(f.interceptTarget).getName());
		} else if (f.destination != null) {
			// Time left is the distance still to go divided by the speed: 1000 units left at speed
			// 2 passes 500 to describeTime.
			s += "\n" + Lang._t("Travelling_to_x_y", f.destination.getDisplayName(),
				WorldMap.describeTime((int) ((f.transitDistance() - f.progress) / f.speed()), w.player == null ? new BonusSet() : w.player.bonuses));
		} else if (f.location != null) {
			// A fleet in one of its own empire's cities, or one that needs no flight destination,
			// counts as stationed; otherwise it waits outside.
			boolean own = f.location instanceof City && o instanceof Empire && ((Empire) o).cities.contains(f.location);
			s += "\n" + Lang._t(own || !f.fleeDestinationNeeded ? "Stationed_at_x" : "Outside_x", f.location.getDisplayName());
		}
		if (f.fleeDestinationNeeded && o == w.player) { s += "\n" + Lang._t("Needs_orders"); }
		return s;
	}

	/**
	 * Rings whatever the help message points at, a city before a fleet.
	 */
	private void drawHelpMarker(Graphics gr) {
		if (helpMsg == null) { return; }
		double x, y;
		if (helpMsg.city != null) {
			x = sx(helpMsg.city.x);
			y = sy(helpMsg.city.y);
		} else if (helpMsg.fleet != null) {
			x = fleetX(helpMsg.fleet);
			y = fleetY(helpMsg.fleet);
		} else {
			return;
		}
		gr.setColor(org.newdawn.slick.Color.yellow);
		// The radius steps up one pixel every 60 ms from 16 to 23, then starts over, so the ring
		// pulses every 480 ms.
		float r = 16 + (time / 60) % 8;
		gr.drawOval((float) x - r, (float) y - r, r * 2, r * 2);
	}

	/**
	 * Finds the nearest fleet and the nearest city or nest, each within 14 pixels of the click,
	 * judged by squared distance.
	 */
	private void mapClick(Pt p, boolean secondary) {
		MapLocation loc = null;
		Fleet fleet = null;
		// 196 is 14 squared.
		double best = 14 * 14;
		for (FleetOwner o : w.map.fleetOwners()) {
			for (Fleet f : o.getFleets()) {
				double dd = (fleetX(f) - p.x) * (fleetX(f) - p.x) + (fleetY(f) - p.y) * (fleetY(f) - p.y);
				if (dd < best) {
					best = dd;
					fleet = f;
				}
			}
		}
		best = 14 * 14;
		ArrayList<MapLocation> locs = new ArrayList<MapLocation>(w.map.cities());
		locs.addAll(w.map.nests);
		for (MapLocation l : locs) {
			double dd = (sx(l.x) - p.x) * (sx(l.x) - p.x) + (sy(l.y) - p.y) * (sy(l.y) - p.y);
			if (dd < best) {
				best = dd;
				loc = l;
			}
		}
		// Orders need the player's own fleet selected with at least one ship chosen.
		boolean canOrder = w.player != null && selectedFleet != null && w.map.owner(selectedFleet) == w.player && !fleetSelection.isEmpty();
		if (secondary) {
			// A right click on a foreign fleet chases it, unless a city or nest is also near the
			// click; then the ships travel there.
			if (canOrder && fleet != null && w.map.owner(fleet) != w.player && loc == null) {
				intercept(fleet);
			} else if (canOrder && loc != null) {
				travel(loc);
			}
			return;
		}
		// A fleet wins the click unless it is the garrison sitting at the clicked place; then the
		// city panel opens, as clicking near a city usually means the city.
		if (fleet != null && (loc == null || fleet != w.map.getGarrison(loc) || fleet.location == null)) {
			selectFleet(fleet);
		} else if (loc instanceof City) {
			selectCity((City) loc);
		} else {
			selectFleet(null);
			menuCity = null;
			// A left click on empty map, or on a nest with no fleet near, clears the selection and
			// starts a drag from here.
			dragFrom = p;
			dragScrollX = scrollX;
			dragScrollY = scrollY;
		}
	}

	// ---- panels ----

	private void drawTopBar(final MyDraw d, ScreenMode sm) {
		// Items on the left run from SIDE_CLEARANCE rightwards, and buttons on the right run from
		// the right edge leftwards, so the two meet in the middle.
		d.drawTopBar(sm);
		int y = MyDraw.TOP_BAR_INSET;
		int x = MyDraw.SIDE_CLEARANCE;
		Empire p = w.player;
		BonusSet bs = p == null ? new BonusSet() : p.bonuses;
		if (p != null) {
			p.arms.draw(d, x, y, MyDraw.BUTTON_H);
			x += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			// The figure in brackets is the net income, with a "+" when it is not negative.
			int inc = p.incomeBalance(w.map);
			String s = p.name + "  $" + p.getMoney() + " (" + (inc >= 0 ? "+" : "") + inc + ")";
			d.text(s, AGame.BIG_FOUNT, x, y);
			d.tooltip(x, y, d.textSize(s, AGame.BIG_FOUNT).x, MyDraw.BUTTON_H, Lang._t("money_tooltip", WorldMap.describeTime(Empire.MS_PER_INCOME, bs)));
			x += (int) d.textSize(s, AGame.BIG_FOUNT).x + MyDraw.UI_SPACING * 2;
		}
		int rx = sm.width - MyDraw.SIDE_CLEARANCE;
		rx -= d.bw(Lang._t("Menu"));
		// Buttons go right to left: Menu, Empires, then, with a player, Technology and police; rx
		// is left at the left edge of the last one.
		d.button(rx, y, d.bw(Lang._t("Menu")), Lang._t("Menu"), new Runnable() { public void run() { menu = true; } });
		rx -= d.bw(Lang._t("Empires")) + MyDraw.BUTTON_SPACING;
		d.button(rx, y, d.bw(Lang._t("Empires")), Lang._t("Empires"), new Runnable() { public void run() { showEmpireDetails = !showEmpireDetails; } });
		if (p != null) {
			rx -= d.bw(Lang._t("Technology")) + MyDraw.BUTTON_SPACING;
			d.button(rx, y, d.bw(Lang._t("Technology")), Lang._t("Technology"), new Runnable() { public void run() { g.s = new TechScreen(StrategicScreen.this); } });
			rx -= d.bw(policeLabel(p)) + MyDraw.BUTTON_SPACING;
			d.button(rx, y, d.bw(policeLabel(p)), policeLabel(p), new Runnable() { public void run() {
				SecretPoliceLevel[] ls = SecretPoliceLevel.values();
				// Each click steps to the next police level, and the last level wraps round to the
				// first.
				w.giveCommand(Client.msg("setPoliceLevel").put("empire", w.player.id).put("level", ls[(w.player.policeLevel.ordinal() + 1) % ls.length].name()));
			} });
			d.tooltip(rx, y, d.bw(policeLabel(p)), MyDraw.BUTTON_H, p.policeLevel.getDesc());
		}
		CampaignWorld.Speed[] speeds = CampaignWorld.Speed.values();
		// Speeds are laid from last to first while moving left, so on screen they read in their
		// enum order.
		for (int i = speeds.length - 1; i >= 0; i--) {
			final CampaignWorld.Speed sp = speeds[i];
			rx -= MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;
			d.iconToggle(rx, y, sp.icon, new Runnable() { public void run() {
				// Choosing a speed other than STOP also sets the one SPACE resumes; the speed help
				// closes once a speed is picked.
				if (sp != CampaignWorld.Speed.STOP) { lastSpeed = sp; }
				setSpeed(sp);
				if (helpMsg != null && helpMsg.type == StrategicHelp.Type.SPEED) { strategicHelp.clear(StrategicHelp.Type.SPEED); }
			} }, w.speed == sp, true);
			// STOP shows "||", a slowed speed "1/div" (as "1/2"), and any other "multx" (as "4x").
			String mark = sp == CampaignWorld.Speed.STOP ? "||" : sp.div > 1 ? "1/" + sp.div : sp.mult + "x";
			d.text(mark, AGame.FOUNT, rx + (MyDraw.ICON_BUTTON_SZ - (int) d.textSize(mark, AGame.FOUNT).x) / 2, y + (MyDraw.ICON_BUTTON_SZ - AGame.FOUNT.lineHeight) / 2);
			d.tooltip(rx, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("speed_" + sp.name()));
		}
		// Research and the date follow the money; where they would run under the buttons, they go on a line below the bar.
		String r = p == null ? "" : p.research == null ? Lang._t("No_research") : Lang._t("Researching_x_y", Lang._t("tech_" + p.research.name), (int) (100 * StrictMath.min(1, p.researchProgress / p.researchCost(p.research))));
		// Research percent is progress over cost, capped at 100, so overshoot still shows 100.
		String date = w.map.date(bs);
		// rw is the research text's width plus its gap, or nothing when there is no player; need
		// is the width of research and date together.
		int rw = p == null ? 0 : (int) d.textSize(r, AGame.FOUNT).x + MyDraw.UI_SPACING * 2, need = rw + (int) d.textSize(date, AGame.FOUNT).x;
		int ty = y + MyDraw.BUTTON_TEXT_Y_OFFSET;
		// Reset each frame, so a wider screen puts the line back into the bar.
		barBottom = MyDraw.TOP_BAR_H;
		// When research and date would reach the leftmost button, they go on a dark strip below
		// the bar, and barBottom moves down so the side panels start under it.
		if (x + need > rx - MyDraw.UI_SPACING) {
			x = MyDraw.SIDE_CLEARANCE;
			ty = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING / 2;
			barBottom = ty + AGame.FOUNT.lineHeight + MyDraw.UI_SPACING / 2;
			d.rect(MyDraw.DARK_BG, 0, MyDraw.TOP_BAR_H, x * 2 + need, barBottom - MyDraw.TOP_BAR_H);
		}
		d.text(r, AGame.FOUNT, x, ty);
		d.text(date, AGame.FOUNT, x + rw, ty);
	}

	private static String policeLabel(Empire p) {
		return Lang._t("Police_x", p.policeLevel.getName());
	}

	/**
	 * News runs down the right, newest first, at most a quarter of the screen wide (and no wider
	 * than 360 pixels), stopping once half the screen's height is reached.
	 */
	private void drawNews(MyDraw d, ScreenMode sm) {
		int w2 = StrictMath.min(360, sm.width / 4);
		int x = sm.width - w2 - MyDraw.SIDE_CLEARANCE, y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		for (int i = w.news.size() - 1; i >= 0 && y < sm.height / 2; i--) {
			final CampaignWorld.News n = w.news.get(i);
			int h = (int) d.textSize(n.text, AGame.FOUNT, 0, 0, w2 - MyDraw.PANEL_INSET * 2).height + MyDraw.PANEL_INSET * 2;
			d.drawShadowedPanel(x, y, w2, h);
			d.text(n.text, AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, w2 - MyDraw.PANEL_INSET * 2);
			// Clicking an item centres the map on its place, when it has one, and removes it.
			d.hook(x, y, w2, h, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type type) {
				if (n.loc != null) { centreOn(n.loc.x, n.loc.y, in.mode()); }
				// The removal happens in the hook, after this frame's loop over the news has
				// finished.
				w.news.remove(n);
			} });
			y += h + MyDraw.BUTTON_SPACING;
		}
	}

	/**
	 * Moves the scroll by the tile's offset from the screen centre, so the tile ends up in the
	 * middle.
	 */
	private void centreOn(int tx, int ty, ScreenMode sm) {
		scrollX += (int) sx(tx) - sm.width / 2;
		scrollY += (int) sy(ty) - sm.height / 2;
	}

	/**
	 * A quarter of the screen width, kept between 260 and 340 pixels.
	 */
	private int panelW(ScreenMode sm) {
		return StrictMath.max(260, StrictMath.min(340, sm.width / 4));
	}

	/**
	 * The panel starts under barBottom, so it follows the top bar when the bar gains its second
	 * line.
	 */
	private void drawFleetPanel(final MyDraw d, ScreenMode sm) {
		final Fleet f = selectedFleet;
		final FleetOwner o = w.map.owner(f);
		// The fleet can be gone before input() drops it; then no panel is drawn.
		if (o == null) { return; }
		int pw = panelW(sm);
		int y = barBottom + MyDraw.UI_SPACING;
		d.drawLeftSideWindow(sm, pw, y);
		int x = MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		int iw = pw - MyDraw.WINDOW_INSET * 2;
		String status = fleetStatus(f, o);
		d.text(status, AGame.FOUNT, x, y, iw);
		y += (int) d.textSize(status, AGame.FOUNT, 0, 0, iw).height + MyDraw.UI_SPACING;
		// Only the owner gets the orders hint and the select buttons.
		if (o == w.player) {
			String hint = Lang._t("fleet_orders_hint");
			d.text(hint, AGame.FOUNT, x, y, iw);
			y += (int) d.textSize(hint, AGame.FOUNT, 0, 0, iw).height + MyDraw.UI_SPACING;
			int bw = (iw - MyDraw.BUTTON_SPACING) / 2;
			d.button(x, y, bw, Lang._t("Select_all"), new Runnable() { public void run() { setFleetSelection(f.getAllShips()); } });
			d.button(x + bw + MyDraw.BUTTON_SPACING, y, bw, Lang._t("Select_none"), new Runnable() { public void run() { fleetSelection.clear(); } });
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		// The compact view is a world setting, so it applies to every fleet.
		d.toggle(x, y, iw, Lang._t("Compact_view"), null, new InputRunnable() { public void run(Input in) { w.showCompressedFleet = !w.showCompressedFleet; } }, w.showCompressedFleet, true);
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		ArrayList<Airship> ships = f.getAllShips();
		// The list fills the rest of the height; FleetElementAdapter draws each ship, and the
		// scroll bar keeps its offset, which selectFleet resets.
		fleetScrollBar.draw(d, x, y, iw, sm.height - y - MyDraw.WINDOW_INSET, ships, fleetAdapter);
	}

	/**
	 * Lines of facts come first, then buttons by who is looking: the owner builds and sets
	 * defences, others send or use a spy, and anyone who can see inside may view the city.
	 */
	private void drawCityPanel(final MyDraw d, final ScreenMode sm) {
		final City c = menuCity;
		final Empire owner = w.map.owner(c);
		final Empire p = w.player;
		if (owner == null) { return; }
		int pw = panelW(sm);
		int y = barBottom + MyDraw.UI_SPACING;
		d.drawLeftSideWindow(sm, pw, y);
		final int x = MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		final int iw = pw - MyDraw.WINDOW_INSET * 2;
		owner.arms.draw(d, x, y, AGame.BIG_FOUNT.lineHeight);
		d.text(c.name, AGame.BIG_FOUNT, x + AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;
		boolean mine = owner == p;
		Spy spy = p == null ? null : p.getSpyFor(c);
		// Seeing inside, with defences, garrison and building, needs ownership or a ready spy.
		boolean seen = mine || (spy != null && spy.ready());
		StringBuilder sb = new StringBuilder();
		sb.append(Lang._t(c.isTown ? "Town_of_x" : "City_of_x", owner.name));
		sb.append("\n").append(Lang._t("Income_x", c.currentIncome(owner.bonuses)));
		// The shipyard level picks its name from SHIPYARD_SIZES; levels past the end use the last
		// name.
		sb.append("\n").append(Lang._t("Shipyard_x", Lang._t(City.SHIPYARD_SIZES[StrictMath.min(City.SHIPYARD_SIZES.length - 1, c.shipyardLevel)])));
		if (c.economicDamage > 0) { sb.append("\n").append(Lang._t("Economic_damage_x", c.economicDamage)); }
		if (c.alertAmount > 0) { sb.append("\n").append(Lang._t("High_Alert_")); }
		if (c.takeoverMethod != null) {
			// Takeover percent is amount over TAKEOVER_AMOUNT: an amount of half of it shows 50.
			sb.append("\n").append(Lang._t("Takeover_x_y", c.takeoverMethod.getName(), 100 * c.takeoverAmount / TakeoverMethod.TAKEOVER_AMOUNT));
		}
		if (seen) {
			Fleet gar = w.map.getGarrison(c);
			sb.append("\n").append(Lang._t("Defences_x", c.getDefences().size()));
			sb.append("\n").append(Lang._t("Garrison_x", gar == null ? 0 : gar.size()));
			// The first entry is being built, with its percent capped at 100; the rest are shown
			// as queued.
			for (int i = 0; i < c.constructing.size(); i++) {
				MapLocation.ConstructionEntry ce = c.constructing.get(i);
				sb.append("\n").append(i == 0 ? Lang._t("Building_x_y", ce.ship.getName(), 100 * StrictMath.min(c.constructionProgress, c.constructionTimeCost()) / c.constructionTimeCost())
					: Lang._t("Queued_x", ce.ship.getName()));
			}
		}
		d.text(sb.toString(), AGame.FOUNT, x, y, iw);
		y += (int) d.textSize(sb.toString(), AGame.FOUNT, 0, 0, iw).height + MyDraw.UI_SPACING;
		final int bw = iw;
		// A newly taken city asks its owner to pick a takeover method, one button for each method.
		if (mine && c.takeoverNeeded) {
			d.text(Lang._t("Choose_takeover"), AGame.FOUNT, x, y);
			y += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
			for (final TakeoverMethod tm : TakeoverMethod.values()) {
				d.button(x, y, bw, tm.getName(), new Runnable() { public void run() {
					w.giveCommand(Client.msg("setTakeoverMethod").put("empire", p.id).put("city", c.id).put("method", tm.name()));
				} });
				d.tooltip(x, y, bw, MyDraw.BUTTON_H, tm.getDesc());
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		if (mine) {
			// One build button for each ship type the city can build; each opens the saved designs
			// of that type.
			for (final ShipType st : ShipType.values()) {
				if (!c.canBuild(st)) { continue; }
				d.button(x, y, bw, Lang._t("Build_" + st.name()), new Runnable() { public void run() { openBuild(st, c); } });
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			d.button(x, y, bw, Lang._t("Design_new_ship"), new Runnable() { public void run() {
				UniScreen us = new UniScreen(g, new DesignFromStrategicIntent(StrategicScreen.this));
				us.cw = w;
				// A new design starts as an empty airship in the current language.
				us.standaloneEditShip = new Airship(ShipType.AIRSHIP, Lang.currentLocale, AGame.ANIM_R);
				g.s = us;
			} });
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.button(x, y, bw, Lang._t("Defences"), new Runnable() { public void run() { openCityView(new DefencesIntent(StrategicScreen.this), c); } });
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			// The garrison button selects the fleet sitting in the city.
			final Fleet gar = w.map.getGarrison(c);
			if (gar != null) {
				d.button(x, y, bw, Lang._t("Garrison_fleet"), new Runnable() { public void run() { selectFleet(gar); } });
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		} else if (p != null) {
			// Without a spy here the player can send one; with one, they see its state, its
			// actions, espionage when it is ready, and recall.
			if (spy == null) {
				d.button(x, y, bw, Lang._t("Send_spy"), new Runnable() { public void run() {
					w.giveCommand(Client.msg("placeSpy").put("empire", p.id).put("city", c.id));
					strategicHelp.clear(StrategicHelp.Type.SPY);
				} });
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			} else {
				String st = spy.ready() ? Lang._t("Spy_ready") : Lang._t("Spy_infiltrating_x", WorldMap.describeTime(spy.infiltrationTimeout, p.bonuses));
				d.text(st, AGame.FOUNT, x, y, iw);
				y += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
				for (final Spy.CitySpyAction a : Spy.CitySpyAction.values()) {
					if (!a.available(spy, c, w.map)) { continue; }
					int cost = a.cost(spy, p, c, w.map), chance = a.successChance(spy, p, c, w.map);
					// An action is enabled only outside a battle, with a chance above 0 and a cost
					// the player can pay; the label shows both figures.
					d.button(x, y, bw, a.getName() + " ($" + cost + ", " + chance + "%)", null, new Runnable() { public void run() {
						w.giveCommand(Client.msg("citySpyAction").put("empire", p.id).put("city", c.id).put("action", a.name()));
					} }, w.combatInfo == null && chance > 0 && cost <= p.getMoney());
					d.tooltip(x, y, bw, MyDraw.BUTTON_H, Lang._t("spy_" + a.name() + "_desc"));
					y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				}
				if (spy.ready()) {
					d.button(x, y, bw, Lang._t("Espionage"), new Runnable() { public void run() { openCityView(new EspionageIntent(StrategicScreen.this), c); } });
					y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				}
				// Recalling uses the same placeSpy command, with recall set.
				d.button(x, y, bw, Lang._t("Recall_spy"), new Runnable() { public void run() {
					w.giveCommand(Client.msg("placeSpy").put("empire", p.id).put("city", c.id).put("recall", true));
				} });
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		// Anyone who can see inside may look at the city.
		if (seen) {
			d.button(x, y, bw, Lang._t("View_city"), new Runnable() { public void run() { openCityView(new ViewCityIntent(StrategicScreen.this), c); } });
		}
	}

	/** The empires, each with the statistic of the mode, and its history (HistoryStats) as a chart. */
	private void drawEmpireDetails(MyDraw d, ScreenMode sm) {
		// Territory is the statistic shown first.
		if (empireDetailsMode == null) { empireDetailsMode = CampaignStatsDisplay.Mode.TERRITORY; }
		// The window is at most 720 by 480, and smaller screens shrink it.
		int ww = StrictMath.min(720, sm.width - MyDraw.SIDE_CLEARANCE * 2), wh = StrictMath.min(480, sm.height - MyDraw.TOP_BAR_H * 3);
		int x = sm.width / 2 - ww / 2, y = sm.height / 2 - wh / 2;
		// Laid before the window so clicks on it do not reach the map below.
		d.hook(x, y, ww, wh, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.MOUSE_2_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type type) { } });
		d.drawShadowedWindow(x, y, ww, wh);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		ww -= MyDraw.WINDOW_INSET * 2;
		wh -= MyDraw.WINDOW_INSET * 2;
		int bx = x;
		for (final CampaignStatsDisplay.Mode m : CampaignStatsDisplay.Mode.values()) {
			String t = Lang._t("stat_" + m.name());
			d.toggle(bx, y, d.tw(t), t, null, new InputRunnable() { public void run(Input in) { empireDetailsMode = m; } }, empireDetailsMode == m, true);
			bx += d.tw(t) + MyDraw.BUTTON_SPACING;
		}
		int cbw = d.bw(Lang._t("Close"));
		d.button(x + ww - cbw, y, cbw, Lang._t("Close"), new Runnable() { public void run() { showEmpireDetails = false; } });
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		int listW = ww / 3, chartX = x + listW + MyDraw.UI_SPACING, chartW = ww - listW - MyDraw.UI_SPACING, chartH = wh - MyDraw.BUTTON_H - MyDraw.UI_SPACING;
		HistoryStats st = w.map.stats;
		// max starts at 1, so a statistic that is zero everywhere still scales without dividing by
		// zero.
		int max = 1, maxAge = st.maxAge();
		for (HistoryStats.Emp e : st.empires) {
			for (HistoryStats.Emp.Record r : e.records) { max = StrictMath.max(max, r.get(empireDetailsMode)); }
		}
		d.drawPanel(chartX, y, chartW, chartH);
		Graphics gr = (Graphics) d.frame().nativeRenderer();
		int ly = y;
		for (HistoryStats.Emp e : st.empires) {
			// Line and legend use the arms and name from each empire's latest record, which remain
			// after the empire is gone.
			HistoryStats.Emp.Record last = e.records.get(e.records.size() - 1);
			gr.setColor(last.arms.getMixedColor());
			for (int i = 1; i < e.records.size(); i++) {
				HistoryStats.Emp.Record a = e.records.get(i - 1), b = e.records.get(i);
				// x is the record's map age over the oldest age across the chart width; y rises
				// from the bottom, with 4 pixels spare at the top, so the highest value sits just
				// under the top.
				gr.drawLine(chartX + (float) a.mapAge * chartW / maxAge, y + chartH - (float) a.get(empireDetailsMode) * (chartH - 4) / max,
					chartX + (float) b.mapAge * chartW / maxAge, y + chartH - (float) b.get(empireDetailsMode) * (chartH - 4) / max);
			}
			// Once the legend is full, the remaining empires still get their lines, but no legend
			// entry.
			if (ly + AGame.FOUNT.lineHeight > y + chartH) { continue; }
			last.arms.draw(d, x, ly, AGame.FOUNT.lineHeight);
			Empire now = w.map.getEmpire(e.id);
			// Empires no longer on the map are marked gone, and the player's own entry is drawn in
			// the selected colour.
			String t = last.name + ": " + (now == null ? Lang._t("gone") : "" + last.get(empireDetailsMode));
			d.text((now != null && now == w.player ? MyDraw.SELECTED_C : "") + t, AGame.FOUNT, x + AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING, ly);
			ly += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		}
	}

	/** Shows a city in the battle view, for its defences, espionage or a look. */
	private void openCityView(UniScreen.Intent intent, City c) {
		// The intent decides what the view is for; the city and world are given so it can show
		// them.
		UniScreen us = new UniScreen(g, intent);
		us.city = c;
		us.wm = w.map;
		us.cw = w;
		g.s = us;
	}

	/** The saved designs of a type that the player can build in c, to build one. */
	private void openBuild(ShipType st, City c) {
		// The helper takes the player's arms, bonuses, money and the city's shipyard level;
		// designs the player cannot afford are greyed through AffordableFilter.
		Empire e = w.player;
		ShipHelperWidget helper = ShipHelperWidget.get(st, e.arms, e.bonuses(), null, e.getMoney(), c.shipyardLevel);
		ConstructionBackend backend = new ConstructionBackend(st, helper);
		FileScreen fs = new FileScreen(backend, new BuildShipMission(g, this, st, backend), helper, new PriceInlineInfo(helper, null), st.name());
		fs.enabledFilter = new AffordableFilter(e.getMoney(), helper, null);
		// As the background task, this screen lets a multiplayer world run on and can start a
		// battle while the player chooses.
		fs.backgroundTask = this;
		strategicHelp.clear(StrategicHelp.Type.CONSTRUCT);
		g.s = fs;
	}

	/**
	 * The help box sits at the bottom right, sized to its text; OK clears that kind of message.
	 */
	private void drawHelp(MyDraw d, ScreenMode sm) {
		int w2 = StrictMath.min(420, sm.width / 3);
		int th = (int) d.textSize(helpMsg.text, AGame.FOUNT, 0, 0, w2 - MyDraw.WINDOW_INSET * 2).height;
		int h = th + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.WINDOW_INSET * 2;
		// The window is placed from its height, so its OK button ends up at the bottom.
		int x = sm.width - w2 - MyDraw.SIDE_CLEARANCE, y = sm.height - h - MyDraw.SIDE_CLEARANCE;
		d.drawShadowedWindow(x, y, w2, h);
		d.text(helpMsg.text, AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, w2 - MyDraw.WINDOW_INSET * 2);
		final StrategicHelp.Type t = helpMsg.type;
		int bw = d.bw(Lang._t("OK"));
		d.button(x + w2 - MyDraw.WINDOW_INSET - bw, y + h - MyDraw.WINDOW_INSET - MyDraw.BUTTON_H, bw, Lang._t("OK"), new Runnable() { public void run() { strategicHelp.clear(t); } });
	}

	private void drawScrapDialog(MyDraw d, ScreenMode sm) {
		// If askForScrap is set, scrapping is asked; otherwise the ship is scuttled.
		final Airship s = askForScrap != null ? askForScrap : askForScuttle;
		final boolean scuttle = askForScrap == null;
		// Scrapping pays an eighth of the cost: a ship of 800 gives 100.
		String text = scuttle ? Lang._t("Discard_x", s.getName()) : Lang._t("Scrap_x_for_y_gold", s.getName(), s.getCost() / 8);
		d.confirmDialog(sm.width / 2 - 200, sm.height / 3, 400, text, new Runnable() { public void run() {
			w.giveCommand(w.shipMsg("scrapShip", s).put("empire", w.player.id).put("scuttle", scuttle));
			askForScrap = askForScuttle = null;
		} }, new Runnable() { public void run() { askForScrap = askForScuttle = null; } });
	}

	private void drawMenu(MyDraw d, ScreenMode sm) {
		// Kept so the anonymous actions can hand this screen to the screens they open.
		final StrategicScreen ss = this;
		// Labels and actions pair up by position, so the two arrays must stay in the same order.
		String[] labels = { "Resume", "Save_game", "Load_game", "Key_Bindings", "Settings", "Leave" };
		int bw = 0;
		for (String l : labels) { bw = StrictMath.max(bw, d.bw(Lang._t(l))); }
		int h = labels.length * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - bw / 2 - MyDraw.WINDOW_INSET, y = sm.height / 2 - h / 2;
		d.drawShadowedWindow(x, y, bw + MyDraw.WINDOW_INSET * 2, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		// Save and load open the saves folder in a FileScreen, and the mission is given this
		// screen.
		Runnable[] actions = {
			new Runnable() { public void run() { menu = false; } },
			new Runnable() { public void run() {
				FileScreen.Backend b = savesList();
				g.s = new FileScreen(b, new SaveGameMission(g, ss, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
			} },
			new Runnable() { public void run() {
				FileScreen.Backend b = savesList();
				g.s = new FileScreen(b, new OpenGameMission(g, ss, false, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
			} },
			new Runnable() { public void run() { g.s = new KeyConfigScreen(g, ss); } },
			new Runnable() { public void run() {
				// Settings goes back to this screen with the menu already closed.
				SettingsScreen s = new SettingsScreen(g);
				s.returnTo = ss;
				menu = false;
				g.s = s;
			} },
			new Runnable() { public void run() {
				// Leaving saves the game first, into the same autosave file.
				w.map.autosaveIODir = autosave(w.map.autosaveIODir, w);
				leave();
			} }
		};
		for (int i = 0; i < labels.length; i++) {
			d.button(x, y, bw, Lang._t(labels[i]), actions[i]);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
	}
}
