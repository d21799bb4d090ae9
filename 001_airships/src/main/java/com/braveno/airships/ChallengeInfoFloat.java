/*
 * Draws and drives the instructor panel shown while editing a challenge ship and during challenge
 * combat. Each draw asks the active challenge for its message, lays out the portrait, the text
 * window, pulsing highlight frames and the buttons, and records the panel's extent. tick repeats
 * the main button actions on the ENTER key. Nothing here sets the highlight rectangles'
 * coordinates; they are only read. start turns the edit screen into a combat built from the
 * challenge's data, and startNextOrFinish moves to the next challenge or, after the last one, back
 * to the menu.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

public class ChallengeInfoFloat implements UniScreen.InfoPanel {
	/**
	 * Set by draw: minX is the left edge of the text window, or of the buttons when there is no
	 * message. maxX and maxY keep their old values when draw returns early.
	 */
	public int minX, maxX, maxY;
	
	public static strictfp class Rectangle {
		/**
		 * Screen area framed by highlight; all four values start at zero.
		 */
		int x, y, w, h;
	}
	
	public Rectangle
		budgetRect              = new Rectangle(),
		crewInfoRect            = new Rectangle(),
		serviceCeilingRect      = new Rectangle(),
		speedRect               = new Rectangle(),
		coalRect                = new Rectangle(),
		ammoRect                = new Rectangle(),
		waterRect               = new Rectangle(),
		repairSuppliesRect      = new Rectangle(),
		moveButtonRect          = new Rectangle(),
		boardButtonRect         = new Rectangle(),
		removeButtonRect        = new Rectangle();
	
	public EnumMap<EditMode, Rectangle> editModeRects = new EnumMap<EditMode, Rectangle>(EditMode.class);
	{
		// Gives every EditMode an entry, so the lookup in draw always finds a rectangle.
		for (EditMode em : EditMode.values()) {
			editModeRects.put(em, new Rectangle());
		}
	}
	
	public TutorialMessage msg;
	
	/**
	 * Milliseconds summed by tick; drives the cosine pulse in highlight.
	 */
	private int pulseTime = 0;
	
	public ChallengeInfoFloat() {}
	  
	final private Img instructor = new Img("instructor", 0, 0, 150, 150, false);
	  
	public strictfp void tick(Input in, int ms, UniScreen us) {
		pulseTime += ms;
	  
		// In combat, ENTER first acts on the outcome. An enemy loss (side 1) moves on; a player
		// loss (side 0) resets the challenge and reopens the editor with a clone of the design
		// that fought.
		if (us.intent instanceof ChallengeCombatIntent) {
			ChallengeCombatIntent cci = (ChallengeCombatIntent) us.intent;
			Challenge c = cci.challenge;
			if (in.keyPressed("ENTER")) {
				if (us.combat.sides.get(1).lost()) {
					Analytics.tutorialVictory(c.ordinal(), us.combat.time);
					startNextOrFinish(us.g, c);
					return;
				} else if (us.combat.sides.get(0).lost()) {
					Analytics.tutorialDefeat(c.ordinal(), us.combat.time);
					c.reset(true);
					UniScreen us2 = new UniScreen(us.g, new ChallengeEditShipIntent(c, true));
					us2.standaloneEditShip = cci.playerDesign.clone();
					us.g.s = us2;
					return;
				}
				
				// With no outcome yet, ENTER presses OK in preference to Next. getText also sets
				// the combat speed as a side effect.
				TutorialMessage tm = getText(cci, us);
				if (tm == null) { return; }
				if (tm.buttons.contains("OK")) {
					c.combatButtonPressed("OK");
					return;
				} else if (tm.buttons.contains("Next")) {
					c.combatButtonPressed("Next");
					return;
				}
			}
		}
		
		// In the editor, ENTER prefers Start, which does nothing until startEnabled passes, then
		// OK, then Next.
		if (us.intent instanceof ChallengeEditShipIntent) {
			Challenge c = ((ChallengeEditShipIntent) us.intent).challenge;
			TutorialMessage tm = getText((ChallengeEditShipIntent) us.intent, us);
			if (in.keyPressed("ENTER")) {
				if (tm.buttons.contains("Start")) {
					if (!startEnabled(us)) { return; }
					start(in, us);
					return;
				} else if (tm.buttons.contains("OK")) {
					c.editorButtonPressed("OK");
					return;
				} else if (tm.buttons.contains("Next")) {
					Analytics.report("challengeNextMessage");
					c.editorButtonPressed("Next");
					return;
				}
			}
		}
	}
	
	public strictfp void highlight(MyDraw d, Rectangle r) {
		// Alpha swings between 50 and 250 as the cosine goes from -1 to 1. At pulseTime 0 it is
		// 250, and one full cycle takes about 785 ms (2π / 0.008).
		int intensity = (int) (150 + (Math.cos(pulseTime * 0.008) * 100));
		Clr c = new Clr(255, 255, 255, intensity);
		// Four 4-pixel bars frame r with a 2-pixel gap. The top and bottom bars reach 6 pixels
		// past each side, and the left and right bars fill the height between them.
		d.rect(c, r.x - 6, r.y - 6, r.w + 12, 4);
		d.rect(c, r.x - 6, r.y + r.h + 2, r.w + 12, 4);
		d.rect(c, r.x - 6, r.y - 2, 4, r.h + 4);
		d.rect(c, r.x + r.w + 2, r.y - 2, 4, r.h + 4);
	}

	public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		// msg is cleared on each draw and refilled from whichever challenge intent is active. In
		// the editor the panel starts to the right of the edit info panel instead of at the side
		// clearance.
		msg = null;
		int x = MyDraw.SIDE_CLEARANCE;
		
		if (us.intent instanceof ChallengeCombatIntent) {
			msg = getText((ChallengeCombatIntent) us.intent, us);
		}
		
		if (us.intent instanceof ChallengeEditShipIntent) {
			x = us.panel(EditInfoPanel.class).myWidth + MyDraw.UI_SPACING;
			ChallengeEditShipIntent cesi = (ChallengeEditShipIntent) us.intent;
			msg = getText(cesi, us);
		}
		
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int w = 0;
		
		if (msg != null) {
			// The portrait window is 140 pixels plus insets on each side. x then moves past it, so
			// the text window and buttons sit to its right.
			d.drawShadowedWindow(x, y, 140 + 2 * MyDraw.WINDOW_INSET, 140 + 2 * MyDraw.WINDOW_INSET);
			d.blit(instructor, x + MyDraw.WINDOW_INSET - 5, y + MyDraw.WINDOW_INSET - 5);
			x += 140 + 2 * MyDraw.WINDOW_INSET + MyDraw.UI_SPACING;
			minX = x;
			// Text width is capped at 25 font widths plus 400 plus insets, and never reaches into
			// the right side clearance. The text is measured first so its window matches the text
			// height.
			w = Math.min(AGame.FOUNT.displayWidth * 25 + 400 + MyDraw.WINDOW_INSET * 2, sm.width - x - MyDraw.SIDE_CLEARANCE);
			Rect textSize = d.textSize(Lang._t(msg.text), AGame.FOUNT, x, y, w - MyDraw.WINDOW_INSET * 2);
			d.drawShadowedWindow(x, y, w, (int) textSize.height + MyDraw.WINDOW_INSET * 2);
			d.text(Lang._t(msg.text), AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, w - MyDraw.WINDOW_INSET * 2);
			// Moves y below the text window, where the buttons go.
			y += (int) textSize.height + MyDraw.WINDOW_INSET * 2 + MyDraw.UI_SPACING; 
	  
			if (msg.highlightBoardButton) { highlight(d, boardButtonRect); }
			if (msg.highlightBudget) { highlight(d, budgetRect); }
			if (msg.highlightCrewInfo) { highlight(d, crewInfoRect); }
			if (msg.highlightMoveButton) { highlight(d, moveButtonRect); }
			if (msg.highlightEditMode != null) { highlight(d, editModeRects.get(msg.highlightEditMode)); }
			if (msg.highlightRemoveButton) { highlight(d, removeButtonRect); }
			if (msg.highlightServiceCeiling) { highlight(d, serviceCeilingRect); }
			if (msg.highlightSpeed) { highlight(d, speedRect); }
			if (msg.highlightCoal) { highlight(d, coalRect); }
			if (msg.highlightAmmo) { highlight(d, ammoRect); }
			if (msg.highlightWater) { highlight(d, waterRect); }
			if (msg.highlightRepairSupplies) { highlight(d, repairSuppliesRect); }
		} else {
			minX = x;
		}
		
		// Once either side has lost, only the outcome buttons are drawn and the message's own
		// buttons are skipped. These repeat what tick does on ENTER.
		if (us.intent instanceof ChallengeCombatIntent) {
			final ChallengeCombatIntent cci = (ChallengeCombatIntent) us.intent;
			final Challenge c = cci.challenge;
			
			if (us.combat.sides.get(1).lost()) {
				int bw = d.bw(Lang._t("OK"), "ENTER");
				d.button(x, y, bw, Lang._t("OK"), "ENTER", new Runnable() {
					public void run() {
						Analytics.tutorialVictory(c.ordinal(), us.combat.time);
						startNextOrFinish(us.g, c);
					}
				});
				x += bw + MyDraw.BUTTON_SPACING;
				
				// Save_Design opens a save file screen. Its mission moves on to the next challenge
				// after a successful write.
				if (c.saveSuccessfulDesign) {
					d.button(x, y, d.bw(Lang._t("Save_Design")), Lang._t("Save_Design"), new Runnable() { @Override public void run() {
						ShipHelperWidget shw = ShipHelperWidget.get(cci.playerDesign.type, us.g.getBestCOA(), Tech.getStandardBonuses(), null, 0, 0);
						ConstructionBackend cbe = ShipEditorUtils.shipsList(cci.playerDesign.type, shw);
						us.g.s = new FileScreen(cbe, new SaveShipMission(us.g, us, cci.playerDesign, c, cbe, shw), shw, new PriceInlineInfo(shw, null), ShipType.AIRSHIP.name());
					}});
				}
				return;
			} else if (us.combat.sides.get(0).lost()) {
				d.button(x, y, d.bw(Lang._t("Try_Again"), "ENTER"), Lang._t("Try_Again"), "ENTER", new Runnable() { public void run() {
					Analytics.tutorialDefeat(c.ordinal(), us.combat.time);
					c.reset(true);
					UniScreen us2 = new UniScreen(us.g, new ChallengeEditShipIntent(c, true));
					us2.standaloneEditShip = cci.playerDesign.clone();
					us.g.s = us2;
				}});
				return;
			}
		}
		
		if (msg == null) return;
		// Start and Next are right-aligned to the text window's right edge (minX + w). For
		// example, with minX 300, w 600 and a Next width of 80, Next is drawn at 820. Other
		// buttons run left to right from x, each moving x on by its width plus spacing.
		for (String b : msg.buttons) {
			int bx = x;
			if (b.equals("Start")) {
				bx = minX + w - d.bw(Lang._t(b), "ENTER");
			} else if (b.equals("Next")) {
				bx = minX + w - d.bw(Lang._t(b));
			} else {
				x += d.bw(Lang._t(b)) + MyDraw.BUTTON_SPACING;
			}
			if (b.equals("Start")) {
				// Its enabled state comes from startEnabled, the same check tick applies.
				d.goldbutton(bx, y, d.bw(Lang._t("Start"), "ENTER"), Lang._t("Start"), "ENTER", new InputRunnable() { public void run(Input in) {
					Analytics.report("challengeStart");
					start(in, us);
				}}, startEnabled(us));
			} else if (b.equals("Try_Again") && us.intent instanceof ChallengeCombatIntent) {
				final ChallengeCombatIntent cci = (ChallengeCombatIntent) us.intent;
				final Challenge c = cci.challenge;
				d.button(bx, y, d.bw(Lang._t("Try_Again")), Lang._t("Try_Again"), new Runnable() { @Override public void run() {
					showRestartDialog(us, c, cci);
				}});
			} else if (us.intent instanceof ChallengeCombatIntent) {
				final ChallengeCombatIntent cci = (ChallengeCombatIntent) us.intent;
				final Challenge c = cci.challenge;
				d.button(bx, y, d.bw(Lang._t(b)), Lang._t(b), new Runnable() { public void run() {
					c.combatButtonPressed(b);
				}});
			} else if (us.intent instanceof ChallengeEditShipIntent) {
				final ChallengeEditShipIntent cesi = (ChallengeEditShipIntent) us.intent;
				final Challenge c = cesi.challenge;
				d.button(bx, y, d.bw(Lang._t(b)), Lang._t(b), new Runnable() { public void run() { 
					c.editorButtonPressed(b);
				}});
			}
		}
		
		// maxY ends below the button row. The early returns above never reach this point.
		y += MyDraw.BUTTON_H;
		maxY = y;
		maxX = x + w;
	}

	/**
	 * OK records the restart and opens a fresh editor screen with a clone of the player's design;
	 * Cancel only clears the dialog.
	 */
	private strictfp void showRestartDialog(final UniScreen us, final Challenge c, final ChallengeCombatIntent cci) {
		us.confirmDialog = new ConfirmDialog() { @Override public String text() {
			return Lang._t("restart_tutorial_confirm");
		}

		@Override public String okText() {
			return Lang._t("OK");
		}

		@Override public String cancelText() {
			return Lang._t("Cancel");
		}

		@Override public void ok(UniScreen us) {
			Analytics.tutorialRestart(c.ordinal(), us.combat.time);
			UniScreen us2 = new UniScreen(us.g, new ChallengeEditShipIntent(c, true));
			us2.standaloneEditShip = cci.playerDesign.clone();
			us.g.s = us2;
		}

		@Override public void cancel(UniScreen us) {
			us.confirmDialog = null;
		}};
	}

	/**
	 * Advances in enum order. The last Challenge constant leads to the academy menu; any other
	 * opens the editor for the next constant with a clone of its first ship, so ordinal 2 leads to
	 * ordinal 3.
	 */
	static strictfp void startNextOrFinish(AirshipGame g, Challenge c) {
		if (c == Challenge.values()[Challenge.values().length - 1]) {
			g.s = new MainMenu(g, MainMenu.Submenu.AIRSHIP_ACADEMY);
		} else {
			c = Challenge.values()[c.ordinal() + 1];
			UniScreen us = new UniScreen(g, new ChallengeEditShipIntent(c, false));
			us.standaloneEditShip = c.ships[0].b.clone();
			g.s = us;
		}
	}
	
	/**
	 * File-screen callbacks for saving the winning design; each outcome first puts the combat
	 * screen us back.
	 */
	private static strictfp class SaveShipMission implements FileScreen.Mission {
		private final AirshipGame g;
		private final UniScreen us;
		private final Airship ship;
		private final Challenge challenge;
		private final ConstructionBackend backend;
		private final ShipHelperWidget shw;
		
		public SaveShipMission(AirshipGame g, UniScreen us, Airship ship, Challenge challenge, ConstructionBackend backend, ShipHelperWidget shw) {
			this.g = g;
			this.us = us;
			this.ship = ship;
			this.challenge = challenge;
			this.backend = backend;
			this.shw = shw;
		}

		public FileScreen.Mode mode() { return FileScreen.Mode.SAVE; }

		public String text() {
			return Lang._t("Save_");
		}
		
		public String fileSelectionText() {
			return Lang._t("Save");
		}
		
		public String initialInput() {
			return AGame.makeFileSafe(ship.getName());
		}

		/**
		 * g.s is restored first, so a failed save leaves the player on the combat screen. On
		 * success the ship is named after the file, written as 4-space-indented JSON in UTF-8, the
		 * helper's cache for that path is cleared, and startNextOrFinish replaces the screen.
		 */
		public void fileSelected(String path) {
			g.s = us;
			File f = backend.getFile(FileScreen.splitPath(path));
			try {
				ship.setName(FileScreen.getDefaultDisplayName(path, backend));
				FileUtils.write(f, ship.toJSON(null).toString(4), "UTF-8");
				shw.clearCacheFor(FileScreen.splitPath(path));
				startNextOrFinish(g, challenge);
			} catch (Exception e) {
				long space = -1;
				try {
					// Measured with a 3000 ms timeout. If the measurement fails, space stays -1
					// and the general save error is shown.
					space = FileSystemUtils.freeSpaceKb(backend.getFile(FileScreen.splitPath(path)).getAbsolutePath(), 3000);
				} catch (Exception ex) {}
				// Below 10 MB free (10 * 1024 KB) the error names disk space as the cause.
				if (space != -1 && space < 10 * 1024) {
					g.showError(Lang._t("Insufficient_space_on_disk"));
				} else {
					g.reportError(Lang._t("Unable_to_save_ship_or_building"), e, null, false);
				}
			}
		}

		public void cancelled() {
			g.s = us;
		}
	}

	/**
	 * Also sets the combat speed and is called from both tick and draw. A loss on either side
	 * stops the combat, and victory also marks the challenge complete. Otherwise the challenge's
	 * message decides whether to pause, and no message means normal speed.
	 */
	private strictfp TutorialMessage getText(ChallengeCombatIntent cci, UniScreen us) {
		Challenge c = cci.challenge;
		if (us.combat.sides.get(0).lost()) {
			us.combat.speed = CombatSpeed.STOP;
			return new TutorialMessage(c.name() + "_defeatOutro");
		} else if (us.combat.sides.get(1).lost()) {
			us.combat.speed = CombatSpeed.STOP;
			c.complete();
			return new TutorialMessage(c.name() + "_victoryOutro");
		} else {
			TutorialMessage tm = c.getCombatMessage(us);
			if (tm != null) {
				us.combat.speed = tm.pauseCombat ? CombatSpeed.STOP : CombatSpeed.NORMAL;
			} else {
				us.combat.speed = CombatSpeed.NORMAL;
			}
			return tm;
		} 
	}
	
	private strictfp TutorialMessage getText(ChallengeEditShipIntent cesi, UniScreen us) {
		Challenge c = cesi.challenge;
		return c.getEditorMessage(us);
	}

	public strictfp boolean chatEnabled(UniScreen us) {
		return false;
	}

	public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	public strictfp boolean arrowKeysInUse(UniScreen us) {
		return false;
	}

	/**
	 * Valid only while the intent is a ChallengeEditShipIntent. Start needs the challenge's own
	 * readiness check and no ship errors, and budget checking is enabled only for a nonzero
	 * challenge budget.
	 */
	public strictfp boolean startEnabled(UniScreen us) {
		Challenge c = ((ChallengeEditShipIntent) us.intent).challenge;
		
		return   c.checkEditShipReady(us.standaloneEditShip)
				&&
				ShipEditorUtils
					.shipErrors(
						us.standaloneEditShip,
						c.budget != 0,
						false,
						c.budget,
						Tech.getStandardBonuses(),
						null,
						us)
					.isEmpty();
		}

	/**
	 * Must run while the intent is still the editor intent, because the challenge is read from it
	 * before the intent is replaced.
	 */
	public strictfp void start(Input in, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		Challenge c = ((ChallengeEditShipIntent) us.intent).challenge;
		us.combat = new Combat(us.g, TimeOfDay.ofName("DAY"));
		us.combat.hasInaccuracyMult = false;
		us.combat.sides.get(0).ships.add(us.standaloneEditShip);
		// The stored clone is taken before placement and repair; retries and saves later clone
		// from it.
		us.intent = new ChallengeCombatIntent(c, us.standaloneEditShip.clone());
		// Seeded from the challenge, so each attempt draws the same random sequence. The first
		// formation is the main ground that ground units snap to, and the rest are added only when
		// addRocks is set.
		Utils.Pair<LandFormation, List<LandFormation>> lfs = LandFormation.generate(new Random(c.combatSeed), false, LandscapeType.ofName("GRASSLAND"));
		us.combat.landFormations.add(lfs.a);
		if (c.addRocks) {
			us.combat.landFormations.addAll((Collection) lfs.b);
		}
		// This challenge adds two low floating formations at x -100 and x -940 with fixed seeds,
		// each placed at 512 minus its available service ceiling.
		if (c == Challenge.UPARMOUR) {
			LandFormation f = new LandFormation(-100, 0, 7, 20, LandscapeType.ofName("GRASSLAND"));
			f.generateLowFloater(new Random(1234), LandscapeType.ofName("GRASSLAND"));
			f.setY(512 - f.availableServiceCeiling());
			us.combat.landFormations.add(f);
			f = new LandFormation(-940, 0, 7, 20, LandscapeType.ofName("GRASSLAND"));
			f.generateLowFloater(new Random(88120), LandscapeType.ofName("GRASSLAND"));
			f.setY(512 - f.availableServiceCeiling());
			us.combat.landFormations.add(f);
		}
		// The player ship takes the position of the challenge's first ship entry.
		us.standaloneEditShip.setX(c.ships[0].a.x);
		us.standaloneEditShip.setY(c.ships[0].a.y);
		if (us.standaloneEditShip.type.onGround) {
			us.standaloneEditShip.setY(PlaceShipTool.getPlacement(us.standaloneEditShip, us.standaloneEditShip.getX(), us.standaloneEditShip.getY(), us.standaloneEditShip.flipped, us.combat.landFormations.get(0), null, false, -1).y);
		}
		us.standaloneEditShip.repair();
		us.standaloneEditShip.networkID = "me.1";
		// Cleared once the ship is in the combat, so the edit slot no longer points at the
		// fighting ship.
		us.standaloneEditShip = null;
		// Entries from index 1 onward become allies on side 0, numbered me.2, me.3 and so on after
		// the player's me.1.
		for (int myShipIndex = 1; myShipIndex < c.ships.length; myShipIndex++) {
			Airship ship = c.ships[myShipIndex].b.clone();
			us.combat.sides.get(0).ships.add(ship);
			ship.setX(c.ships[myShipIndex].a.x);
			ship.setY(c.ships[myShipIndex].a.y);
			if (ship.type.onGround) {
				ship.setY(PlaceShipTool.getPlacement(ship, ship.getX(), ship.getY(), ship.flipped, us.combat.landFormations.get(0), null, false, -1).y);
			}
			ship.networkID = "me." + (myShipIndex + 1);
		}
		int i = 1;
		// Enemies go on side 1 under a STUPID-quality tactical AI that never surrenders, numbered
		// enemy.1 upward.
		for (Utils.Pair<Pt, Airship> en : c.enemies) {
			Airship sh = en.b.clone();
			sh.setX(en.a.x);
			sh.setY(en.a.y);
			if (sh.type.onGround) {
				sh.setY(PlaceShipTool.getPlacement(sh, sh.getX(), sh.getY(), sh.flipped, us.combat.landFormations.get(0), null, false, -1).y);
			}
			sh.repair();
			us.combat.sides.get(1).ships.add(sh);
			sh.ai = new TacticalAI(sh, us.combat, us.combat.sides.get(1), us.combat.sides.get(0));
			sh.ai.quality = AIQuality.STUPID;
			sh.ai.doesSurrender = false;
			sh.networkID = "enemy." + (i++);
		}

		us.mySide = us.combat.sides.get(0);
		ZoomToFitButton.zoomToFit(in, us, 1);
		// One 16 ms tick runs before the combat is stopped, so it opens paused.
		us.combat.tick(16, us.combat.sides.get(0), false, 1);
		us.combat.speed = CombatSpeed.STOP;
	}
}
