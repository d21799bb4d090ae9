/*
 * Draws the bottom combat command panel for the current ship or land-feature selection and turns
 * its buttons and shortcut keys into ship commands sent through Combat.giveCommand. draw first
 * folds the selected ships into any/all flags and cooldown heights. It then lays out an optional
 * aircraft-mode window, an optional one-use release window and the main window with shield, name,
 * resource bars and a row of icon buttons. tick runs alongside it: it promotes the tooltip that
 * hover hooks stored in nextTooltip into commandTooltip, advances the slide-in that sets moveInH
 * (the top edge draw uses) and handles shortcut keys. Button callbacks and key handlers share the
 * private command helpers, and each helper sends only for ships whose readyForCommand is true,
 * plus its own per-ship condition.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An instance keeps animation time, slide-in position and tooltip text across frames, so the same
 * instance has to receive every draw and tick call for the slide-in and tooltips to work.
 */
public class CommandButtonsPanel implements UniScreen.InfoPanel {
	/**
	 * Tooltip text shown this frame. When it is non-null it replaces the shortcut hints under
	 * buttons and the status or resource text in the panel. Only tick assigns it, copying
	 * nextTooltip.
	 */
	public String commandTooltip = null;
	/**
	 * Written by the hover hooks that tooltipHook registers, then read and cleared by tick. A
	 * tooltip therefore survives only while a hover hook keeps rewriting this field each frame.
	 */
	public String nextTooltip = null;
	/**
	 * Main window geometry, rewritten on every draw before anything is drawn. The fields are
	 * public, so code outside this class can read them.
	 */
	public int panelW;
	public int panelH;
	public int panelX;
	
	/**
	 * Border colour handed to drawShield for the side's coat of arms.
	 */
	private static final Clr COA_BORDER = Clr.fromHex("f5edb5");
	
	/**
	 * Each icon is a region of the shared "ui" image. TOP is the header piece blitted above the
	 * main window, centred using its srcWidth and srcHeight.
	 */
	private final Img
		TOP = new Img("ui", 125, 915, 54, 30, false),
		MOVE = new Img("ui", 0, 416, 16, 16, false),
		RAM = new Img("ui", 368, 416, 16, 16, false),
		GROUND = new Img("ui", 16, 416, 16, 16, false),
		FIREFIGHT = new Img("ui", 32, 416, 16, 16, false),
		REPAIR = new Img("ui", 48, 416, 16, 16, false),
		MOVEFOCUS = new Img("ui", 224, 416, 16, 16, false),
		SHOOT = new Img("ui", 64, 416, 16, 16, false),
		HOLD_F = new Img("ui", 96, 512, 16, 16, false),
		AIMED_F = new Img("ui", 80, 416, 16, 16, false),
		NORMAL_F = new Img("ui", 96, 416, 16, 16, false),
		RAPID_F = new Img("ui", 112, 416, 16, 16, false),
		TARGET = new Img("ui", 128, 416, 16, 16, false),
		BOARD = new Img("ui", 240, 416, 16, 16, false),
		MOVE_TROOPS = new Img("ui", 384, 416, 16, 16, false),
		ABANDON = new Img("ui", 400, 416, 16, 16, false),
		TETHER = new Img("ui", 448, 416, 16, 16, false),
		CUT_TETHER = new Img("ui", 464, 416, 16, 16, false),
		ONE_USE_WEAPONS = new Img("ui", 384, 448, 16, 16, false),
		ONE_USE_PROPULSION = new Img("ui", 400, 448, 16, 16, false),
		ONE_USE_LIFT = new Img("ui", 416, 448, 16, 16, false)
		;
	
	/**
	 * Registers a hover hook over one icon-button square. When the square is hovered, the hook
	 * stores the formatted tooltip for key and shortcut in nextTooltip. The final parameters let
	 * the anonymous hook capture them.
	 */
	private strictfp void tooltipHook(final MyDraw d, final int x, final int y, final String key, final String shortcut) {
		d.hook(x, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ,
			new Hook(Hook.Type.HOVER) { @Override public void run(Input in, Pt p, Type type) {
				nextTooltip = cmdTooltip(key, shortcut);
			}});
	}
	
	/**
	 * Default form: the hint is hidden while a tooltip is showing, because the tooltip text uses
	 * the same space below the buttons.
	 */
	private strictfp void shortcutHint(MyDraw d, int x, int y, String s) {
		shortcutHint(d, x, y, s, false);
	}
	
	private strictfp void shortcutHint(MyDraw d, int x, int y, String s, boolean alwaysShow) {
		if (alwaysShow || commandTooltip == null) {
			// Centres the key text under a button of width BUTTON_H, one spacing below it. For
			// example, with BUTTON_H 16 and a text width of 6, the text starts at x + 8 - 3 - 1 =
			// x + 4.
			d.text(MyDraw.SELECTED_C + s, AGame.FOUNT, x + MyDraw.BUTTON_H / 2 - (int) d.textSize(s, AGame.FOUNT).x / 2 - 1, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING);
		}
	}
	
	/**
	 * Translates key and adds colour markup so the shortcut letter stands out. The letter is found
	 * at its first exact match, then at its first lowercase match, and is otherwise appended in
	 * parentheses.
	 */
	public static strictfp String cmdTooltip(String key, String shortcut) {
		String v = Lang._t(key);
		if (shortcut != null) {
			if (v.contains(shortcut)) {
				// Exact match: if the translation were "Move" with shortcut "M", the result is the
				// base tag, an empty prefix, the highlight tag, "M", the base tag again and "ove".
				// The +1 resumes one character after the match start, so the splice replaces
				// exactly one character.
				v = "[ffffff]" + v.substring(0, v.indexOf(shortcut)) + "[ba872f]" + shortcut + "[ffffff]" + v.substring(v.indexOf(shortcut) + 1);
			} else if (v.contains(shortcut.toLowerCase(Locale.ENGLISH))) {
				// Lowercase fallback: "Hold fire" with shortcut "F" keeps "Hold " and highlights
				// the "f" of "fire". The lowercase letter is inserted, so the text's own case is
				// preserved.
				v = "[ffffff]" + v.substring(0, v.indexOf(shortcut.toLowerCase(Locale.ENGLISH))) + "[ba872f]" + shortcut.toLowerCase(Locale.ENGLISH) + "[ffffff]" + v.substring(v.indexOf(shortcut.toLowerCase(Locale.ENGLISH)) + 1);
			} else {
				// No match: "Cut tethers" with shortcut "K" becomes "Cut tethers (K)", with only
				// the K highlighted.
				v = "[ffffff]" + v + " ([ba872f]" + shortcut + "[ffffff])";
			}
		} else {
			// With no shortcut the text only gets the base colour tag. The one-use buttons and the
			// abandon button use this form.
			v = "[ffffff]" + v;
		}
		return v;
	}
	
	/**
	 * Renders the panel for one frame. It builds selection flags, fixes panel geometry from
	 * moveInH, draws the side windows, then the main window, then either tool controls or the
	 * status line and button row. Every button callback routes to a tool change or to one of the
	 * command helpers below.
	 */
	@SuppressWarnings("NestedAssignment")
	@Override
	public strictfp void draw(final MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		// Draws nothing outside live combat, for spectators, with the UI hidden or during the
		// start countdown. tick has the same guards except hideUI, so shortcut keys keep working
		// while the UI is hidden.
		if (!(us.intent instanceof CombatIntent) || us.intent instanceof PlaybackIntent) { return; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		if (us.hideUI) { return; }
		if (us.combat.startCountdown > 0) { return; }
		// The move and board button rectangles are parked off screen at -100 every frame, and only
		// the code that actually draws those buttons writes real positions back. While a tool is
		// active, or the buttons are not shown, the challenge float sees them off screen rather
		// than at a stale spot.
		ChallengeInfoFloat cif = us.findFloat(ChallengeInfoFloat.class);
		cif.moveButtonRect.x = -100;
		cif.moveButtonRect.y = -100;
		cif.boardButtonRect.x = -100;
		cif.boardButtonRect.y = -100;
		int x, y, w, h;
		// A single selected ship takes priority over the multi-selection list. Wrapping it in
		// singletonList lets the loops and command helpers treat both cases alike.
		final List<Airship> ships = us.selectedShip != null ? Collections.singletonList(us.selectedShip) : us.selectedShips;
		// Flags named any start false and are ORed; flags named all start true and are ANDed. With
		// no commanded ships every all-flag stays true, which has no effect because the command
		// buttons and side windows are only drawn when a matching any-flag is set.
		ShipType shipType = null;
		boolean anyShipsUnderCommand = false;
		boolean anyShipsReady = false;
		boolean allShipsReady = true;
		boolean anyShipsMobile = false;
		boolean allShipsOnGround = true;
		boolean canAbandonAnyShips = false;
		boolean anyShipsCanBoard = false;
		boolean anyShipsCoolingDown = false;
		boolean allShipsCoolingDown = true;
		boolean anyShipsCanShoot = false;
		boolean allFocusOnFirefighting = true;
		boolean allFocusOnRepair = true;
		boolean allFocusOnMoving = true;
		boolean allFocusOnShooting = true;
		boolean allFireModeHold = true;
		boolean allFireModeAimed = true;
		boolean allFireModeNormal = true;
		boolean allFireModeRapid = true;
		boolean anyCanFirefight = false;
		boolean anyCanRepair = false;
		boolean anyCanMove = false;
		boolean anyCanTether = false;
		boolean anyCanCutTether = false;
		// Height in pixels of the cooldown overlay for the least-charged commanded ship that is
		// not ready; 0 draws an empty overlay.
		int cooldown = 0;
		
		boolean anyPlaneShips = false;
		boolean anyPlaneShipsReady = false;
		boolean allPlaneShipsCoolingDown = true;
		// Per-mode flags indexed in enum order, matching planeModes. Every all-entry starts true
		// so it can be ANDed.
		final AircraftBehaviourMode[] planeModes = AircraftBehaviourMode.values();
		boolean[] anyPlaneMode = new boolean[planeModes.length];
		boolean[] allPlaneMode = new boolean[planeModes.length];
		for (int i = 0; i < allPlaneMode.length; i++) { allPlaneMode[i] = true; }
		int planeShipsCooldown = 0;
		
		boolean anyOneUseWeaponShips = false;
		boolean anyOneUseWeaponShipsReady = false;
		boolean allOneUseWeaponShipsCoolingDown = true;
		int oneUseWeaponShipsCooldown = 0;
		boolean anyOneUseLiftShips = false;
		boolean anyOneUseLiftShipsReady = false;
		boolean allOneUseLiftShipsCoolingDown = true;
		int oneUseLiftShipsCooldown = 0;
		boolean anyOneUsePropulsionShips = false;
		boolean anyOneUsePropulsionShipsReady = false;
		boolean allOneUsePropulsionShipsCoolingDown = true;
		int oneUsePropulsionShipsCooldown = 0;
		
		// Mobility and on-ground flags cover every selected ship. All other flags count only ships
		// that generate command points.
		for (Airship s : ships) {
			if (s.type.mobile) { anyShipsMobile = true; }
			if (!s.type.onGround) { allShipsOnGround = false; }
			if (s.generatesCommandPoints()) {
				boolean planeCommands = s.canGiveAircraftCommands();
				// A one-use category counts only for ships that still have that item and have not
				// already been told to release it, so released ships drop out of the side window.
				boolean oneUseWeapons = !s.releaseOneUseWeapons && s.hasOneUseWeapons();
				boolean oneUseLift = !s.releaseOneUseLift && s.hasOneUseLift();
				boolean oneUsePropulsion = !s.releaseOneUsePropulsion && s.hasOneUsePropulsion();
				anyOneUseWeaponShips |= oneUseWeapons;
				anyOneUseLiftShips |= oneUseLift;
				anyOneUsePropulsionShips |= oneUsePropulsion;
				if (planeCommands) {
					anyPlaneShips = true;
					for (int i = 0; i < anyPlaneMode.length; i++) {
						// Only the index of the ship's current mode matches. allPlaneMode[i] stays
						// true only if every plane-capable ship is in mode i, so a mixed selection
						// shows no mode pressed.
						anyPlaneMode[i] |= s.aircraftMode == planeModes[i];
						allPlaneMode[i] &= s.aircraftMode == planeModes[i];
					}
				}
				anyShipsUnderCommand = true;
				allFocusOnFirefighting &= s.focusOnFirefighting;
				allFocusOnRepair &= s.focusOnRepair;
				allFocusOnMoving &= s.focusOnMoving;
				allFocusOnShooting &= s.focusOnShooting;
				allFireModeHold &= s.fireMode == FireMode.HOLD;
				allFireModeAimed &= s.fireMode == FireMode.AIMED;
				allFireModeNormal &= s.fireMode == FireMode.NORMAL;
				allFireModeRapid &= s.fireMode == FireMode.RAPID;
				anyCanFirefight |= s.canFirefight();
				anyCanRepair |= s.canRepair();
				anyCanMove |= s.getPropulsion() > 0;
				// Holds the common type of the commanded ships, or AIRSHIP once two types differ.
				// It is non-null whenever canAbandonAnyShips is true, because both are set in this
				// same branch, and it feeds the abandon tooltip key.
				if (shipType == null) {
					shipType = s.type;
				} else if (shipType != s.type) {
					shipType = ShipType.AIRSHIP;
				}
				if (us.combat.canAbandonShip(s)) {
					canAbandonAnyShips = true;
				}
				if (BoardCommandTool.canBoard(s, us.mySide)) {
					anyShipsCanBoard = true;
				}
				// Each scan stops at the first hit and is skipped once its flag is set. A module
				// with a non-null tether spec under the ship's current bonuses can launch a
				// tether; a module with a non-null tether can have it cut.
				if (!anyCanTether) {
					for (int msz = s.modules.size(), i = 0; i < msz; i++) {
						if (s.modules.get(i).type.getTetherSpec(s.currentBonuses) != null) {
							anyCanTether = true;
							break;
						}
					}
				}
				if (!anyCanCutTether) {
					for (int msz = s.modules.size(), i = 0; i < msz; i++) {
						if (s.modules.get(i).tether != null) {
							anyCanCutTether = true;
							break;
						}
					}
				}
				if (s.canShoot()) { anyShipsCanShoot = true; }
				// A ready ship clears the all-cooling-down flag of the general row and of each
				// side category it belongs to, so those overlays shrink to half width.
				if (s.readyForCommand()) {
					anyShipsReady = true;
					allShipsCoolingDown = false;
					if (planeCommands) {
						anyPlaneShipsReady = true;
						allPlaneShipsCoolingDown = false;
					}
					if (oneUseWeapons) {
						anyOneUseWeaponShipsReady = true;
						allOneUseWeaponShipsCoolingDown = false;
					}
					if (oneUseLift) {
						anyOneUseLiftShipsReady = true;
						allOneUseLiftShipsCoolingDown = false;
					}
					if (oneUsePropulsion) {
						anyOneUsePropulsionShipsReady = true;
						allOneUsePropulsionShipsCoolingDown = false;
					}
				} else {
					allShipsReady = false;
					if (s.generatesCommandPoints()) {
						anyShipsCoolingDown = true;
						// Overlay height is the uncharged share of the button, in integer
						// arithmetic with the multiplication first. With BUTTON_H 16 and 5 of 20
						// points: 16 * 5 = 80, 80 / 20 = 4, 16 - 4 = 12 pixels. max keeps the
						// height of the ship furthest from ready.
						cooldown = StrictMath.max(cooldown, MyDraw.BUTTON_H - MyDraw.BUTTON_H * s.commandPoints / s.commandPointsRequired());
						if (planeCommands) {
							planeShipsCooldown = StrictMath.max(planeShipsCooldown, MyDraw.BUTTON_H - MyDraw.BUTTON_H * s.commandPoints / s.commandPointsRequired());
						}
						if (oneUseWeapons) {
							oneUseWeaponShipsCooldown = StrictMath.max(oneUseWeaponShipsCooldown, MyDraw.BUTTON_H - MyDraw.BUTTON_H * s.commandPoints / s.commandPointsRequired());
						}
						if (oneUseLift) {
							oneUseLiftShipsCooldown = StrictMath.max(oneUseLiftShipsCooldown, MyDraw.BUTTON_H - MyDraw.BUTTON_H * s.commandPoints / s.commandPointsRequired());
						}
						if (oneUsePropulsion) {
							oneUsePropulsionShipsCooldown = StrictMath.max(oneUsePropulsionShipsCooldown, MyDraw.BUTTON_H - MyDraw.BUTTON_H * s.commandPoints / s.commandPointsRequired());
						}
					}
				}
			}
		}
		// Makes allShipsReady false when no commanded ship is ready, including an empty selection.
		allShipsReady &= anyShipsReady;
		
		// Info panel pos
		w =
			72 +
			MyDraw.UI_SPACING +
			// Command buttons
			17 * MyDraw.BUTTON_H +
			13 * MyDraw.BUTTON_SPACING +
			2 * MyDraw.UI_SPACING +
			// Insets
			2 * MyDraw.WINDOW_INSET;
		// Centres the panel horizontally. w reserves the 72-pixel shield column, room for the
		// 17-button command row with two UI_SPACING gaps (before the focus toggles and before the
		// fire-mode toggles), and the window insets.
		x = sm.width / 2 - w / 2;
		// This height formula must stay equal to ih in tick, because tick slides the panel up by
		// exactly that amount. The 82-pixel floor keeps room for the coat of arms.
		h =
			// Coat of arms
			StrictMath.max(
				82,
				AGame.BIG_FOUNT.height * 2 +
				MyDraw.BUTTON_H +
				MyDraw.BUTTON_SPACING +
				AGame.FOUNT.height +
				MyDraw.BUTTON_SPACING
			)
			// Insets
			+ MyDraw.WINDOW_INSET
			+ MyDraw.UI_SPACING
		;
		// The top edge comes from tick's slide-in. The initial moveInH of 100000 keeps the panel
		// far below the screen until the first active tick.
		y = moveInH;
		panelW = w;
		panelH = h;
		panelX = x;
		
		// Aircraft modes
		if (anyPlaneShips) {
			// The aircraft window is right-aligned above the main panel. Its width is the icons
			// plus the gaps between them plus two insets, and the third inset subtracted here
			// leaves its right edge one inset inside the main panel's right edge.
			x = panelX + panelW - (MyDraw.ICON_BUTTON_SZ * planeModes.length + MyDraw.BUTTON_SPACING * (planeModes.length - 1) + MyDraw.WINDOW_INSET * 3);
			// This offset is the window height minus one inset, so the window's bottom overlaps
			// the main panel's top by one inset. It includes a text line so the shortcut hints fit
			// under the icons.
			y = moveInH - MyDraw.WINDOW_INSET - MyDraw.ICON_BUTTON_SZ - MyDraw.BUTTON_SPACING - AGame.FOUNT.lineHeight - MyDraw.BUTTON_SPACING;
			d.drawWindow(x, y, MyDraw.ICON_BUTTON_SZ * planeModes.length + MyDraw.BUTTON_SPACING * (planeModes.length - 1) + MyDraw.WINDOW_INSET * 2, MyDraw.WINDOW_INSET * 2 + MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING + AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			for (int i = 0; i < planeModes.length; i++) {
				final AircraftBehaviourMode mode = planeModes[i];
				d.iconToggle(
					x,
					y,
					mode.img,
					new Runnable() { @Override public void run() { planeMode(us.combat, ships, mode); }}, allPlaneMode[i], anyPlaneShipsReady
				);
				// The overlay grows up from the button's bottom edge by the cooldown height. It
				// covers the whole width when every plane-capable ship is cooling down and the
				// left half when some are ready. The double cast gives both branches of the
				// conditional the same type.
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - planeShipsCooldown, allPlaneShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, planeShipsCooldown);
				tooltipHook(d, x, y, "aircraft_" + mode.name(), Keys.get(mode.name(), mode.defaultShortcut));
				// Hints here always show, ignoring tooltips, because this window reserves its own
				// line of text below the icons.
				shortcutHint(d, x, y, Keys.get(mode.name(), mode.defaultShortcut), true);
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			// Returns to the main panel origin so the next section starts from the same point
			// whether or not this window was drawn.
			x = panelX;
			y = moveInH;
		}
		// One-use
		if (anyOneUseWeaponShips || anyOneUseLiftShips || anyOneUsePropulsionShips) {
			// The one-use window sits at the panel's top, starting one inset left of the main
			// panel's right edge.
			x = panelX + panelW - MyDraw.WINDOW_INSET;
			int buttons = (anyOneUseWeaponShips ? 1 : 0) + (anyOneUseLiftShips ? 1 : 0) + (anyOneUsePropulsionShips ? 1 : 0);
			// Width covers the shown buttons with gaps between them plus three insets. For two
			// buttons that is 2 * ICON_BUTTON_SZ + 1 * BUTTON_SPACING + 3 * WINDOW_INSET.
			int pW = MyDraw.ICON_BUTTON_SZ * (buttons) + MyDraw.BUTTON_SPACING * (buttons - 1) + MyDraw.WINDOW_INSET * 3;
			int pH = MyDraw.WINDOW_INSET * 2 + MyDraw.ICON_BUTTON_SZ;
			d.drawWindow(x, y, pW, pH);
			// Two insets, because the window's left edge starts one inset inside the main panel.
			x += MyDraw.WINDOW_INSET * 2;
			y += MyDraw.WINDOW_INSET;
			if (anyOneUseWeaponShips) {
				d.iconButton(x, y, ONE_USE_WEAPONS, new Runnable() { @Override public void run() { oneUseWeapons(us.combat, ships); }}, anyOneUseWeaponShipsReady);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - oneUseWeaponShipsCooldown, allOneUseWeaponShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, oneUseWeaponShipsCooldown);
				// One-use buttons pass no shortcut, and tick handles no key for them either, so
				// they are reached only by clicking.
				tooltipHook(d, x, y, "releaseOneUseWeapons", null);
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			if (anyOneUseLiftShips) {
				d.iconButton(x, y, ONE_USE_LIFT, new Runnable() { @Override public void run() { oneUseLift(us.combat, ships); }}, anyOneUseLiftShipsReady);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - oneUseLiftShipsCooldown, allOneUseLiftShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, oneUseLiftShipsCooldown);
				tooltipHook(d, x, y, "releaseOneUseLift", null);
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			if (anyOneUsePropulsionShips) {
				d.iconButton(x, y, ONE_USE_PROPULSION, new Runnable() { @Override public void run() { oneUsePropulsion(us.combat, ships); }}, anyOneUsePropulsionShipsReady);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - oneUsePropulsionShipsCooldown, allOneUsePropulsionShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, oneUsePropulsionShipsCooldown);
				tooltipHook(d, x, y, "releaseOneUsePropulsion", null);
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			x = panelX;
			y = moveInH;
		}
		
		// Info panel
		d.drawWindow(x, y, w, h + MyDraw.WINDOW_INSET + 5);
		d.blit(TOP, x + w / 2 - TOP.srcWidth / 2, y - TOP.srcHeight);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		
		// Coat of arms
		us.mySide.arms.layout.drawShield(us.mySide.arms, d, x, y, 2, COA_BORDER);
		
		// Unit header
		x += 72 + MyDraw.UI_SPACING;
		
		// Land feature or uncommanded selection: troop controls
		if (us.selectedLF != null || !anyShipsUnderCommand) {
			// Header for the troop branch, which runs for a selected land feature or when no
			// selected ship generates command points. A land feature is labelled by whether it is
			// immobile; otherwise a single selected ship shows its name.
			if (us.selectedLF != null) {
				d.text(us.selectedLF.isImmobile() ? Lang._t("Ground") : Lang._t("Floating_rock"), AGame.BIG_FOUNT, x, y);
			} else if (us.selectedShip != null) {
				d.text(us.selectedShip.getName(), AGame.BIG_FOUNT, x, y);
			}
			y += AGame.BIG_FOUNT.height;
			if (us.tool instanceof MoveTroopsTool) {
				d.button(x, y, d.bw(Lang._t("Cancel")), Lang._t("Cancel"), Keys.get("cancel_move_troops", "C"), new Runnable() { @Override public void run() { us.tool = UniScreen.NAVIGATE; }});
			}
			// Counts the side's crewmen attached to the selected land feature or ship. This count
			// both labels the panel and enables the move-troops button.
			int nco = 0;
			for (Crewman cm : us.mySide.troops) {
				if (cm.attachedTo == us.selectedLF || cm.attachedTo == us.selectedShip) { nco++; }
			}
			// The status line prefers the hover tooltip, then "not under command" for zero crew,
			// then the crew count.
			if (commandTooltip != null) {
				d.text(commandTooltip, AGame.BIG_FOUNT, x, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING);
			} else if (nco == 0) {
				d.text(Lang._t("Not_under_command"), AGame.FOUNT, x, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING * 2 + AGame.FOUNT.height);
			} else {
				d.text(Lang._t("Crew_") + nco, AGame.FOUNT, x, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING * 2 + AGame.FOUNT.height);
			}
			// The move-troops button exists only while navigating; tick maps the move_troops key
			// to the same tool change.
			if (us.tool == UniScreen.NAVIGATE) {
				d.iconButton(x, y, MOVE_TROOPS, new Runnable() { @Override public void run() { us.tool = new MoveTroopsTool(); }}, nco > 0);
				tooltipHook(d, x, y, "Move_troops_", Keys.get("move_troops", "M"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		// This branch can run after the troop branch, when a land feature is selected and
		// commanded ships exist, continuing from the x and y left by it.
		if (anyShipsUnderCommand) {
			if (ships.size() == 1) {
				d.text(us.selectedShip.getName(), AGame.BIG_FOUNT, x, y);
			} else {
				d.text(Lang._t("x_units", ships.size()), AGame.BIG_FOUNT, x, y);
			}
			y += AGame.BIG_FOUNT.height;
			// While a tool is active, its label and a Cancel button bound to Escape take the row
			// where the command buttons would go.
			if (us.tool != UniScreen.NAVIGATE) {
				d.text(us.tool.getLabel(), AGame.BIG_FOUNT, x, y);
				y += AGame.BIG_FOUNT.height;
				d.button(x, y, d.bw(Lang._t("Cancel"), "ESCAPE"), Lang._t("Cancel"), "ESCAPE", new Runnable() { @Override public void run() { us.tool = UniScreen.NAVIGATE; }});
			}
			if (us.tool instanceof MoveCommandTool) {
				int mx = x + d.bw(Lang._t("Cancel"), "ESCAPE") + MyDraw.BUTTON_SPACING;
				final MoveCommandTool mct = (MoveCommandTool) us.tool;
				int bw = d.bw(Lang._t("Flip"));
				// Flip sits to the right of Cancel and toggles flipFromCurrent on the move tool
				// itself, so the change lasts while that tool stays active.
				d.button(mx, y, bw, Lang._t("Flip"), Keys.get("move_tool_flip", "F"), new Runnable() { @Override public void run() { mct.flipFromCurrent = !mct.flipFromCurrent; }});
				if (!(us.intent instanceof ChallengeCombatIntent) && mct.flipFromCurrent) {
					y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
					bw = d.tw(Lang._t("movemode_" + Airship.MoveMode.FLIP_THEN_MOVE.name()));
					// The two move-mode toggles act as a pair: clicking the inactive one selects
					// it, and clicking the active one returns the mode to DEFAULT. They appear
					// only outside challenges with flip enabled.
					d.toggle(mx, y, bw, Lang._t("movemode_" + Airship.MoveMode.FLIP_THEN_MOVE.name()), Keys.get("move_tool_flip_then_move", "G"), new InputRunnable() { @Override public void run(Input in) { if (mct.mode == Airship.MoveMode.FLIP_THEN_MOVE) { mct.mode = Airship.MoveMode.DEFAULT; } else { mct.mode = Airship.MoveMode.FLIP_THEN_MOVE; } }}, mct.mode == Airship.MoveMode.FLIP_THEN_MOVE, true);
					mx += bw + MyDraw.BUTTON_SPACING;
					bw = d.tw(Lang._t("movemode_" + Airship.MoveMode.MOVE_THEN_FLIP.name()));
					d.toggle(mx, y, bw, Lang._t("movemode_" + Airship.MoveMode.MOVE_THEN_FLIP.name()), Keys.get("move_tool_move_then_flip", "H"), new InputRunnable() { @Override public void run(Input in) { if (mct.mode == Airship.MoveMode.MOVE_THEN_FLIP) { mct.mode = Airship.MoveMode.DEFAULT; } else { mct.mode = Airship.MoveMode.MOVE_THEN_FLIP; } }}, mct.mode == Airship.MoveMode.MOVE_THEN_FLIP, true);
				}
			}
			// With any tool other than NAVIGATE active, the status text and the whole command row
			// are skipped, leaving the move and board rectangles parked off screen.
			if (us.tool != UniScreen.NAVIGATE) { return; }
			
			// A hover tooltip replaces the resource bars, which are drawn only for a single-ship
			// selection.
			if (commandTooltip != null) {
				d.text(commandTooltip, AGame.BIG_FOUNT, x, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING);
			} else if (ships.size() == 1) {
				Airship ship = ships.get(0);
				
				// Width left after the shield column and insets, split into two columns with one
				// UI_SPACING gap between them.
				int availableW = w - 72 - MyDraw.UI_SPACING - MyDraw.WINDOW_INSET * 2;
				int colW = (availableW - MyDraw.UI_SPACING) / 2;
				
				// Resource bars
				boolean repairPlaced = false;
				
				// Each resource row keeps a label, value, max, tooltip text, fill fraction, colour
				// and visibility flag, so a slot can be swapped to repair supplies before layout.
				String crew = Lang._t("Crew_");
				String crewInfo = ship.getActiveCrewCount() + "/" + ship.getOriginalAllQuartered();
				int crewValue = ship.getActiveCrewCount();
				int crewMax = ship.getOriginalAllQuartered();
				Clr crewClr = new Clr(110, 149, 17);
				
				String ammo = Lang._t("Ammo_");
				String ammoInfo = ship.getTotalResource(Resource.AMMO) + "/" + ship.getOriginalAmmoCapacity();
				int ammoValue = ship.getTotalResource(Resource.AMMO);
				int ammoMax = ship.getOriginalAmmoCapacity();
				Clr ammoClr = Airship.AMMO_FG;
				// Clamping the divisor to 1 stops a zero capacity from producing NaN or infinity
				// in the fill fraction; the bar is hidden anyway unless the slot switches to
				// repair.
				double ammoAmt = 1.0 * ship.getTotalResource(Resource.AMMO) / Math.max(1, ship.getOriginalAmmoCapacity());
				boolean showAmmo = ship.getOriginalAmmoCapacity() > 0;
				// Repair supplies take over the first of the ammo, coal and water slots whose own
				// capacity is zero, and repairPlaced stops later slots from repeating them. A ship
				// with no ammo capacity but repair capacity shows repair in the ammo slot and
				// keeps coal and water.
				if (!repairPlaced && ship.getOriginalAmmoCapacity() == 0 && ship.getRepairCapacity() > 0) { ammo = Lang._t("Repair_supplies_"); ammoInfo = ship.getTotalResource(Resource.REPAIR) + "/" + ship.getOriginalRepairCapacity(); ammoValue = ship.getTotalResource(Resource.REPAIR); ammoMax = ship.getOriginalRepairCapacity(); ammoAmt = 1.0 * ship.getTotalResource(Resource.REPAIR) / Math.max(1, ship.getOriginalRepairCapacity()); ammoClr = Airship.REPAIR_FG; repairPlaced = true; showAmmo = true; }
				
				String coal = Lang._t("Coal_");
				String coalInfo = ship.getTotalResource(Resource.COAL) + "/" + ship.getOriginalCoalCapacity();
				double coalAmt = 1.0 * ship.getTotalResource(Resource.COAL) / Math.max(1, ship.getOriginalCoalCapacity());
				int coalValue = ship.getTotalResource(Resource.COAL);
				int coalMax = ship.getOriginalCoalCapacity();
				Clr coalClr = Airship.COAL_REAL_FG;
				boolean showCoal = ship.getOriginalCoalCapacity() > 0;
				if (!repairPlaced && ship.getOriginalCoalCapacity() == 0 && ship.getOriginalRepairCapacity() > 0) { coal = Lang._t("Repair_supplies_"); coalInfo = ship.getTotalResource(Resource.REPAIR) + "/" + ship.getOriginalRepairCapacity(); coalAmt = 1.0 * ship.getTotalResource(Resource.REPAIR) / Math.max(1, ship.getOriginalRepairCapacity()); coalValue = ship.getTotalResource(Resource.REPAIR); coalMax = ship.getOriginalRepairCapacity(); coalClr = Airship.REPAIR_FG; repairPlaced = true; showCoal = true; }
				
				String water = Lang._t("Water_");
				String waterInfo = ship.getTotalResource(Resource.WATER) + "/" + ship.getOriginalWaterCapacity();
				double waterAmt = 1.0 * ship.getTotalResource(Resource.WATER) / Math.max(1, ship.getOriginalWaterCapacity());
				int waterValue = ship.getTotalResource(Resource.WATER);
				int waterMax = ship.getOriginalWaterCapacity();
				Clr waterClr = Airship.WATER_FG;
				boolean showWater = ship.getOriginalWaterCapacity() > 0;
				if (!repairPlaced && ship.getOriginalWaterCapacity() == 0 && ship.getOriginalRepairCapacity() > 0) { water = Lang._t("Repair_supplies_"); waterInfo = ship.getTotalResource(Resource.REPAIR) + "/" + ship.getOriginalRepairCapacity(); waterAmt = 1.0 * ship.getTotalResource(Resource.REPAIR) / Math.max(1, ship.getOriginalRepairCapacity()); waterValue = ship.getTotalResource(Resource.REPAIR); waterMax = ship.getOriginalRepairCapacity(); waterClr = Airship.REPAIR_FG; showWater = true; }
				
				// Label, value and max widths are maxima over all four rows, so the slash and the
				// bar start at the same x in every row of a column.
				int textW = (int) Math.max(Math.max(d.textSize(crew, AGame.FOUNT).x, d.textSize(coal, AGame.FOUNT).x), Math.max(d.textSize(ammo, AGame.FOUNT).x, d.textSize(water, AGame.FOUNT).x));
				int valueW = (int) Math.max(Math.max(d.textSize("" + crewValue, AGame.FOUNT).x, d.textSize("" + coalValue, AGame.FOUNT).x), Math.max(d.textSize("" + ammoValue, AGame.FOUNT).x, d.textSize("" + waterValue, AGame.FOUNT).x));
				int maxW = (int) Math.max(Math.max(d.textSize("" + crewMax, AGame.FOUNT).x, d.textSize("" + coalMax, AGame.FOUNT).x), Math.max(d.textSize("" + ammoMax, AGame.FOUNT).x, d.textSize("" + waterMax, AGame.FOUNT).x));
				int slashW = (int) d.textSize("/", AGame.FOUNT).x;
				// The bar takes what is left of the column. For example, colW 150, text 40, value
				// 15, slash 5, max 15 and spacing 2 leave 73 pixels.
				int barW = colW - textW - valueW - slashW - maxW - MyDraw.BUTTON_SPACING;
				// The first row starts below the button row, two spacings and one font height
				// lower, leaving the line between for the status text.
				int yy = y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING * 2 + AGame.FOUNT.height;
				
				d.text(crew, AGame.FOUNT, x, yy);
				// Values are right-aligned against the shared value column; the slash and max
				// follow at fixed offsets.
				d.text("" + crewValue, AGame.FOUNT, x + textW + valueW - (int) d.textSize("" + crewValue, AGame.FOUNT).x, yy);
				d.text("/", AGame.FOUNT, x + textW + valueW, yy);
				d.text("" + crewMax, AGame.FOUNT, x + textW + valueW + slashW, yy);
				// Crew always fills the top-left slot. Ammo goes top-right, coal bottom-left and
				// water bottom-right, each only when its show flag is set.
				d.progressBar(x + textW + valueW + slashW + maxW + MyDraw.BUTTON_SPACING, yy + MyDraw.BUTTON_SPACING / 2 + 1, barW, AGame.FOUNT.height - MyDraw.BUTTON_SPACING, 1.0 * ship.getActiveCrewCount() / Math.max(1, ship.getOriginalAllQuartered()), crewClr);
				d.tooltip(x, yy, colW, AGame.FOUNT.lineHeight, crewInfo);
				if (showAmmo) {
					d.text(ammo, AGame.FOUNT, x + colW + MyDraw.UI_SPACING, yy);
					d.text("" + ammoValue, AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW - (int) d.textSize("" + ammoValue, AGame.FOUNT).x, yy);
					d.text("/", AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW, yy);
					d.text("" + ammoMax, AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW + slashW, yy);
					d.progressBar(x + colW + MyDraw.UI_SPACING + textW + valueW + slashW + maxW + MyDraw.BUTTON_SPACING, yy + MyDraw.BUTTON_SPACING / 2 + 1, barW, AGame.FOUNT.height - MyDraw.BUTTON_SPACING, ammoAmt, ammoClr);
					d.tooltip(x + colW + MyDraw.UI_SPACING, yy, colW, AGame.FOUNT.lineHeight, ammoInfo);
				}
				yy += AGame.FOUNT.lineHeight;
				if (showCoal) {
					d.text(coal, AGame.FOUNT, x, yy);
					d.text("" + coalValue, AGame.FOUNT, x + textW + valueW - (int) d.textSize("" + coalValue, AGame.FOUNT).x, yy);
					d.text("/", AGame.FOUNT, x + textW + valueW, yy);
					d.text("" + coalMax, AGame.FOUNT, x + textW + valueW + slashW, yy);
					d.progressBar(x + textW + valueW + slashW + maxW + MyDraw.BUTTON_SPACING, yy + MyDraw.BUTTON_SPACING / 2 + 1, barW, AGame.FOUNT.height - MyDraw.BUTTON_SPACING, coalAmt, coalClr);
					d.tooltip(x, yy, colW, AGame.FOUNT.lineHeight, coalInfo);
				}
				if (showWater) {
					d.text(water, AGame.FOUNT, x + colW + MyDraw.UI_SPACING, yy);
					d.text("" + waterValue, AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW - (int) d.textSize("" + waterValue, AGame.FOUNT).x, yy);
					d.text("/", AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW, yy);
					d.text("" + waterMax, AGame.FOUNT, x + colW + MyDraw.UI_SPACING + textW + valueW + slashW, yy);
					d.progressBar(x + colW + valueW + slashW + maxW + MyDraw.UI_SPACING + textW + MyDraw.BUTTON_SPACING, yy + MyDraw.BUTTON_SPACING / 2 + 1, barW, AGame.FOUNT.height - MyDraw.BUTTON_SPACING, waterAmt, waterClr);
					d.tooltip(x + colW + MyDraw.UI_SPACING, yy, colW, AGame.FOUNT.lineHeight, waterInfo);
				}
				
				
			}
			
			// Each command button follows the same steps: draw it enabled by readiness and
			// capability, overlay the shared cooldown, hook its tooltip, draw its shortcut hint
			// and advance x.
			if (anyShipsMobile) {
				d.iconButton(
					x,
					y,
					MOVE,
					new Runnable() { @Override public void run() { us.tool = new MoveCommandTool(us, false); }},
					anyShipsReady
				);
				// Publishes the move button position so the challenge float can refer to it this
				// frame.
				cif.moveButtonRect.x = x;
				cif.moveButtonRect.y = y;
				cif.moveButtonRect.w = MyDraw.ICON_BUTTON_SZ;
				cif.moveButtonRect.h = MyDraw.ICON_BUTTON_SZ;
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Move_", Keys.get("move_ship", "M"));
				shortcutHint(d, x, y, Keys.get("move_ship", "M"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				// Ram and ground are hidden in challenges. Ground is also hidden when every
				// selected ship is a ground type.
				if (!(us.intent instanceof ChallengeCombatIntent)) {
					d.iconButton(
						x,
						y,
						RAM,
						new Runnable() { @Override public void run() { us.tool = new MoveCommandTool(us, true); }},
						anyShipsReady
					);
					d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
					tooltipHook(d, x, y, "Ram_", Keys.get("ram", "R"));
					shortcutHint(d, x, y, Keys.get("ram", "R"));
					x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
					if (!allShipsOnGround) {
						d.iconButton(
							x,
							y,
							GROUND,
							new Runnable() { @Override public void run() { groundShip(us.combat, ships); } },
							anyShipsReady
						);
						d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
						tooltipHook(d, x, y, "Ground_ship_", Keys.get("ground_ship", "G"));
						shortcutHint(d, x, y, Keys.get("ground_ship", "G"));
						x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
					}
				}
			}
			// Abandon appears only if some commanded ship may be abandoned. The transfer-crew
			// button always appears outside challenges but is enabled only under the same abandon
			// condition.
			if (!(us.intent instanceof ChallengeCombatIntent)) {
				if (canAbandonAnyShips) {
					d.iconButton(
						x,
						y,
						ABANDON,
						new Runnable() { @Override public void run() { abandonShip(us.combat, ships); } },
						anyShipsReady
					);
					d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
					// For example, a mixed selection uses the key "Abandon_AIRSHIP" because
					// shipType fell back to AIRSHIP.
					tooltipHook(d, x, y, "Abandon_" + shipType.name(), null);
					x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				}
				d.iconButton(
					x,
					y,
					MOVE_TROOPS,
					new Runnable() { @Override public void run() { us.tool = new BoardCommandTool(true); } },
					anyShipsReady && canAbandonAnyShips
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Transfer_crew_", Keys.get("transfer_crew", "C"));
				shortcutHint(d, x, y, Keys.get("transfer_crew", "C"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			// Boarding is offered outside challenges, or in a challenge only when that challenge
			// enables it; its position is published like the move button's.
			if ((!(us.intent instanceof ChallengeCombatIntent)) || ((ChallengeCombatIntent) us.intent).challenge.boardEnabled) {
				d.iconButton(
					x,
					y,
					BOARD,
					new Runnable() { @Override public void run() { us.tool = new BoardCommandTool(false); } },
					anyShipsReady && anyShipsCanBoard
				);
				cif.boardButtonRect.x = x;
				cif.boardButtonRect.y = y;
				cif.boardButtonRect.w = MyDraw.ICON_BUTTON_SZ;
				cif.boardButtonRect.h = MyDraw.ICON_BUTTON_SZ;
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Board_ship_", Keys.get("board_ship", "B"));
				shortcutHint(d, x, y, Keys.get("board_ship", "B"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			// Target, tether and cut-tether buttons, then the focus and fire-mode toggles, all
			// appear only outside challenges.
			if (!(us.intent instanceof ChallengeCombatIntent)) {
				d.iconButton(
					x,
					y,
					TARGET,
					new Runnable() { @Override public void run() { us.tool = new TargetCommandTool(); } },
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Target_ship_", Keys.get("target_ship", "T"));
				shortcutHint(d, x, y, Keys.get("target_ship", "T"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconButton(
					x,
					y,
					TETHER,
					new Runnable() { @Override public void run() { us.tool = new TetherCommandTool(); } },
					anyShipsReady && anyCanTether
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Launch_tether_at_", Keys.get("tether_ship", "J"));
				shortcutHint(d, x, y, Keys.get("tether_ship", "J"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconButton(
					x,
					y,
					CUT_TETHER,
					new Runnable() { @Override public void run() { cutTether(us.combat, ships); } },
					anyShipsReady && anyCanCutTether
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Cut_tethers", Keys.get("cut_tethers", "K"));
				shortcutHint(d, x, y, Keys.get("cut_tethers", "K"));
				// UI_SPACING instead of BUTTON_SPACING visually separates the focus-toggle group.
				x += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
				// A focus toggle shows pressed only when every commanded ship has that focus.
				// Clicking sends the command only to ships lacking it, so clicking a fully pressed
				// toggle sends nothing.
				d.iconToggle(
					x,
					y,
					FIREFIGHT,
					new Runnable() { @Override public void run() { focusOnFirefighting(us.combat, ships); } },
					allFocusOnFirefighting,
					anyShipsReady && anyCanFirefight
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Focus_on_firefighting", Keys.get("focus_on_firefighting", "F"));
				shortcutHint(d, x, y, Keys.get("focus_on_firefighting", "F"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					REPAIR,
					new Runnable() { @Override public void run() { focusOnRepair(us.combat, ships); } },
					allFocusOnRepair,
					anyShipsReady && anyCanRepair
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Focus_on_repair", Keys.get("focus_on_repair", "E"));
				shortcutHint(d, x, y, Keys.get("focus_on_repair", "E"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					MOVEFOCUS,
					new Runnable() { @Override public void run() { focusOnMoving(us.combat, ships); } },
					allFocusOnMoving,
					anyShipsReady && anyCanMove
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Focus_on_moving", Keys.get("focus_on_moving", "V"));
				shortcutHint(d, x, y, Keys.get("focus_on_moving", "V"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					SHOOT,
					new Runnable() { @Override public void run() { focusOnShooting(us.combat, ships); } },
					allFocusOnShooting,
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Focus_on_shooting", Keys.get("focus_on_shooting", "O"));
				shortcutHint(d, x, y, Keys.get("focus_on_shooting", "O"));
				x += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
				
				// The four fire-mode toggles behave like radio buttons: at most one is pressed,
				// and a mixed selection shows none pressed.
				d.iconToggle(
					x,
					y,
					HOLD_F,
					new Runnable() { @Override public void run() { fireMode(us.combat, ships, FireMode.HOLD); } },
					allFireModeHold,
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Hold_fire", Keys.get("hold_fire", "H"));
				shortcutHint(d, x, y, Keys.get("hold_fire", "H"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					AIMED_F,
					new Runnable() { @Override public void run() { fireMode(us.combat, ships, FireMode.AIMED); } },
					allFireModeAimed,
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Aimed_fire", Keys.get("aimed_fire", "I"));
				shortcutHint(d, x, y, Keys.get("aimed_fire", "I"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					NORMAL_F,
					new Runnable() { @Override public void run() { fireMode(us.combat, ships, FireMode.NORMAL); } },
					allFireModeNormal,
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Normal_fire", Keys.get("normal_fire", "N"));
				shortcutHint(d, x, y, Keys.get("normal_fire", "N"));
				x += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
				d.iconToggle(
					x,
					y,
					RAPID_F,
					new Runnable() { @Override public void run() { fireMode(us.combat, ships, FireMode.RAPID); } },
					allFireModeRapid,
					anyShipsReady && anyShipsCanShoot
				);
				d.rect(COOLDOWN, x, y + MyDraw.BUTTON_H - cooldown, allShipsCoolingDown ? (double) MyDraw.BUTTON_H : MyDraw.BUTTON_H / 2, cooldown);
				tooltipHook(d, x, y, "Rapid_fire", Keys.get("rapid_fire", "P"));
				shortcutHint(d, x, y, Keys.get("rapid_fire", "P"));
			}
		}
	}
	
	/**
	 * Sends one message per ready ship that lacks the focus; the message carries only the ship id.
	 * focusOnRepair, focusOnFirefighting and focusOnMoving below follow the same pattern for their
	 * own flags.
	 */
	private strictfp void focusOnShooting(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.focusOnShooting && s.readyForCommand()) {
				combat.giveCommand(Client.msg("focusOnShooting").put("id", combat.getShipID(s)));
			}
		}
	}
	
	private strictfp void focusOnRepair(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.focusOnRepair && s.readyForCommand()) {
				combat.giveCommand(Client.msg("focusOnRepair").put("id", combat.getShipID(s)));
			}
		}
	}
	
	private strictfp void focusOnFirefighting(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.focusOnFirefighting && s.readyForCommand()) {
				combat.giveCommand(Client.msg("focusOnFirefighting").put("id", combat.getShipID(s)));
			}
		}
	}
	
	private strictfp void focusOnMoving(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.focusOnMoving && s.readyForCommand()) {
				combat.giveCommand(Client.msg("focusOnMoving").put("id", combat.getShipID(s)));
			}
		}
	}
	
	/**
	 * Skips ground-type ships and ships already grounding, so repeated presses do not resend.
	 */
	private strictfp void groundShip(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.type.onGround && !s.grounding && s.readyForCommand()) {
				combat.giveCommand(Client.msg("ground").put("id", combat.getShipID(s)));
			}
		}
	}
	
	/**
	 * Rechecks canAbandonShip per ship, because the button is enabled as soon as any one ship
	 * qualifies.
	 */
	private strictfp void abandonShip(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (s.readyForCommand() && combat.canAbandonShip(s)) {
				combat.giveCommand(Client.msg("abandon").put("id", combat.getShipID(s)));
			}
		}
	}
	
	/**
	 * Sends at most one message per ready ship, and only if at least one of its modules has a
	 * tether, however many tethers it holds.
	 */
	private strictfp void cutTether(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.readyForCommand()) { continue; }
			for (int msz = s.modules.size(), mi = 0; mi < msz; mi++) {
				if (s.modules.get(mi).tether != null) {
					combat.giveCommand(Client.msg("cutOwnTethers").put("id", combat.getShipID(s)));
					break;
				}
			}
		}
	}
	
	/**
	 * The mode travels as its enum name in "value"; ships already in that mode are skipped.
	 */
	private strictfp void fireMode(Combat combat, List<Airship> ships, FireMode m) {
		for (Airship s : ships) {
			if (s.fireMode != m && s.readyForCommand()) {
				combat.giveCommand(Client.msg("fireMode").put("id", combat.getShipID(s)).put("value", m.name()));
			}
		}
	}
	
	/**
	 * Also requires canGiveAircraftCommands, because the aircraft keys in tick call this for any
	 * commanded selection, including ships without aircraft.
	 */
	private strictfp void planeMode(Combat combat, List<Airship> ships, AircraftBehaviourMode m) {
		for (Airship s : ships) {
			if (s.aircraftMode != m && s.readyForCommand() && s.canGiveAircraftCommands()) {
				combat.giveCommand(Client.msg("aircraftMode").put("id", combat.getShipID(s)).put("value", m.name()));
			}
		}
	}
	
	/**
	 * Each one-use helper sends "releaseOneUse" with "what" naming its category, skipping ships
	 * that lack the item or were already told to release it.
	 */
	private strictfp void oneUseWeapons(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.releaseOneUseWeapons && s.readyForCommand() && s.hasOneUseWeapons()) {
				combat.giveCommand(Client.msg("releaseOneUse").put("id", combat.getShipID(s)).put("what", "weapons"));
			}
		}
	}
	
	private strictfp void oneUseLift(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.releaseOneUseLift && s.readyForCommand() && s.hasOneUseLift()) {
				combat.giveCommand(Client.msg("releaseOneUse").put("id", combat.getShipID(s)).put("what", "lift"));
			}
		}
	}
	
	private strictfp void oneUsePropulsion(Combat combat, List<Airship> ships) {
		for (Airship s : ships) {
			if (!s.releaseOneUsePropulsion && s.readyForCommand() && s.hasOneUsePropulsion()) {
				combat.giveCommand(Client.msg("releaseOneUse").put("id", combat.getShipID(s)).put("what", "propulsion"));
			}
		}
	}

	/**
	 * Translucent overlay used for every cooldown rectangle; it is public and static.
	 */
	public static final Clr COOLDOWN = new Clr(255, 255, 255, 80);
	
	/**
	 * Milliseconds summed over active ticks. It drives the slide-in and the opening sound and is
	 * never reset within this class.
	 */
	private int time = 0;
	/**
	 * Starting top edge far below any screen, so nothing shows before tick first computes the
	 * slide-in.
	 */
	private int moveInH = 100000;
	/**
	 * Per-frame logic. It hands over the tooltip, advances the slide-in, then maps shortcut keys
	 * to the same tool changes and command helpers as the buttons in draw.
	 */
	@SuppressWarnings("NestedAssignment")
	@Override
	public strictfp void tick(Input in, int ms, UniScreen us) {
		// The hand-off runs before the guards, so a pending tooltip is cleared even on frames
		// where the panel is inactive.
		commandTooltip = nextTooltip;
		nextTooltip = null;
		if (!(us.intent instanceof CombatIntent) || us.intent instanceof PlaybackIntent) { return; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		if (us.combat.startCountdown > 0) { return; }
		// The opening sound plays on a tick where no time has accumulated yet, scaled by the game
		// volume.
		if (time == 0) { in.play("drawer", 1.0, 0.25 * us.g.volume, 0, 0); }
		time += ms;
		// Must match h in draw, because the panel rises exactly this far.
		int ih =
			// Coat of arms
			StrictMath.max(
				82,
				AGame.BIG_FOUNT.height * 2 +
				MyDraw.BUTTON_H +
				MyDraw.BUTTON_SPACING +
				AGame.FOUNT.height +
				MyDraw.BUTTON_SPACING
			)
			// Insets
			+ MyDraw.WINDOW_INSET
			+ MyDraw.UI_SPACING
		;
		// Rises 2 pixels per 3 ms until fully shown. With ih 100, after 60 ms the panel shows 40
		// pixels, and from 150 ms on it is fully in view.
		moveInH = in.mode().height - StrictMath.min(ih, time * 2 / 3);
		final List<Airship> ships = us.selectedShip != null ? Collections.singletonList(us.selectedShip) : us.selectedShips;
		boolean anyShipsUnderCommand = false;
		boolean anyShipsMobile = false;
		boolean allShipsOnGround = true;
		boolean canAbandonAnyShips = false;
		boolean anyShipsCanBoard = false;
		boolean anyCanTether = false;
		boolean anyCanCutTether = false;
		
		// Unlike draw, mobility, ground, abandon, board and tether flags here count only ready
		// ships, and do not require command points. With no ready ship, for example, the move key
		// does nothing.
		for (Airship s : ships) {
			if (s.generatesCommandPoints()) { anyShipsUnderCommand = true; }
			if (s.readyForCommand()) {
				if (s.type.mobile) { anyShipsMobile = true; }
				if (!s.type.onGround) { allShipsOnGround = false; }
				if (us.combat.canAbandonShip(s)) {
					canAbandonAnyShips = true;
				}
				if (BoardCommandTool.canBoard(s, us.mySide)) {
					anyShipsCanBoard = true;
				}
				if (!anyCanTether) {
					for (int msz = s.modules.size(), i = 0; i < msz; i++) {
						if (s.modules.get(i).type.getTetherSpec(s.currentBonuses) != null) {
							anyCanTether = true;
							break;
						}
					}
				}
				if (!anyCanCutTether) {
					for (int msz = s.modules.size(), i = 0; i < msz; i++) {
						if (s.modules.get(i).tether != null) {
							anyCanCutTether = true;
							break;
						}
					}
				}
			}
		}
		
		// Troop keys: while moving troops, the cancel key or Escape returns to navigation;
		// otherwise the move key starts the troop tool when crew are present.
		if (us.selectedLF != null || !anyShipsUnderCommand) {
			int nco = 0;
			for (Crewman cm : us.mySide.troops) {
				if (cm.attachedTo != us.selectedLF && cm.attachedTo != us.selectedShip) { continue; }
				nco++;
			}
			if (us.tool instanceof MoveTroopsTool) {
				if (in.keyPressed(Keys.get("cancel_move_troops", "C")) || in.keyPressed("ESCAPE")) {
					us.tool = UniScreen.NAVIGATE;
				}
			} else if (nco > 0 && in.keyPressed(Keys.get("move_troops", "M"))) {
				us.tool = new MoveTroopsTool();
			}
		}
		
		if (anyShipsUnderCommand) {
			// Flip-mode keys set the mode directly and, unlike the toggles in draw, never return
			// it to DEFAULT. They are ignored while text input is active.
			if (us.tool instanceof MoveCommandTool && !us.textInputOccurring()) {
				MoveCommandTool mct = (MoveCommandTool) us.tool;
				if (!(us.intent instanceof ChallengeCombatIntent) && mct.flipFromCurrent) {
					if (in.keyPressed(Keys.get("move_tool_flip_then_move", "G"))) {
						mct.mode = Airship.MoveMode.FLIP_THEN_MOVE;
					}
					if (in.keyPressed(Keys.get("move_tool_move_then_flip", "H"))) {
						mct.mode = Airship.MoveMode.MOVE_THEN_FLIP;
					}
				}
			}
			
			// Command shortcuts work only while navigating and not typing. Keys are checked in
			// order, so if two tool keys are pressed in one tick the later assignment wins. Target
			// and transfer-crew keys switch tools without the capability checks that gate their
			// buttons.
			if (us.tool == UniScreen.NAVIGATE && !us.textInputOccurring()) {
				if (anyShipsMobile) {
					if (in.keyPressed(Keys.get("move_ship", "M"))) {
						us.tool = new MoveCommandTool(us, false);
					}
					if (!(us.intent instanceof ChallengeCombatIntent)) {
						if (in.keyPressed(Keys.get("ram", "R"))) {
							us.tool = new MoveCommandTool(us, true);
						}
						if (!allShipsOnGround && in.keyPressed(Keys.get("ground_ship", "G"))) {
							groundShip(us.combat, ships);
						}
					}
				}
				if (!(us.intent instanceof ChallengeCombatIntent)) {
					if (in.keyPressed(Keys.get("target_ship", "T"))) {
						us.tool = new TargetCommandTool();
					}
					if (in.keyPressed(Keys.get("tether_ship", "J")) && anyCanTether) {
						us.tool = new TetherCommandTool();
					}
					if (in.keyPressed(Keys.get("cut_tethers", "K")) && anyCanCutTether) {
						cutTether(us.combat, ships);
					}
				}
				if ((!(us.intent instanceof ChallengeCombatIntent)) || ((ChallengeCombatIntent) us.intent).challenge.boardEnabled) {
					if (in.keyPressed(Keys.get("board_ship", "B")) && anyShipsCanBoard) {
						us.tool = new BoardCommandTool(false);
					}
				}
				if (!(us.intent instanceof ChallengeCombatIntent)) {
					if (in.keyPressed(Keys.get("transfer_crew", "C"))) {
						us.tool = new BoardCommandTool(true);
					}
					if (in.keyPressed(Keys.get("focus_on_repair", "E"))) {
						focusOnRepair(us.combat, ships);
					}
					if (in.keyPressed(Keys.get("focus_on_firefighting", "F"))) {
						focusOnFirefighting(us.combat, ships);
					}
					if (in.keyPressed(Keys.get("focus_on_moving", "V"))) {
						focusOnMoving(us.combat, ships);
					}
					if (in.keyPressed(Keys.get("focus_on_shooting", "O"))) {
						focusOnShooting(us.combat, ships);
					}
					if (in.keyPressed(Keys.get("hold_fire", "H"))) {
						fireMode(us.combat, ships, FireMode.HOLD);
					}
					if (in.keyPressed(Keys.get("aimed_fire", "I"))) {
						fireMode(us.combat, ships, FireMode.AIMED);
					}
					if (in.keyPressed(Keys.get("normal_fire", "N"))) {
						fireMode(us.combat, ships, FireMode.NORMAL);
					}
					if (in.keyPressed(Keys.get("rapid_fire", "P"))) {
						fireMode(us.combat, ships, FireMode.RAPID);
					}
					// Each aircraft mode has its own key, falling back to the mode's
					// defaultShortcut; planeMode itself filters out ships that cannot take
					// aircraft commands.
					for (AircraftBehaviourMode mode : AircraftBehaviourMode.values()) {
						if (in.keyPressed(Keys.get(mode.name(), mode.defaultShortcut))) {
							planeMode(us.combat, ships, mode);
						}
					}
				}
			}
		}
	}

	/**
	 * Always returns false for this panel.
	 */
	@Override
	public strictfp boolean chatEnabled(UniScreen us) {
		return false;
	}

	/**
	 * Always returns false without using the scroll amount or cursor.
	 */
	@Override
	public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	/**
	 * Always returns false for this panel.
	 */
	@Override
	public strictfp boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
	
}
