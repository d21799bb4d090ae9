/*
 * Runs the screen where the player edits a coat of arms and returns it to whichever screen opened
 * the editor. Each constructor picks the arms being edited; render then lays out the preview, the
 * layout list, the tincture pickers and one charge list per charge slot. It stores the scroll-bar
 * rectangles it used, and input reads them on the next frame. Clicks, keys and buttons all change
 * the shared coa field. When registered arms are being edited, coaTakenStatus asks the backend
 * whether the arms are free, and registerCOA locks the screen through waitingForRegistration until
 * a callback replies. quit writes the result back to the caller.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class CoatEditor implements Screen {
	/**
	 * Arms made up for the session, kept as JSON, used when the preferences hold no readable
	 * strategic arms, so repeated calls return the same arms instead of new random ones.
	 */
	private static JSONObject randomlyAssignedSessionStrategicArms;
	public static final Clr BG = Clr.fromHex("7b421b").mix(0.3, Clr.BLACK);
	public CoatOfArms coa;
	public AirshipGame g;
	public GameSetupScreen gss;
	public StrategicLobbyScreen sls;
	public boolean editRegisteredCOA;
	public boolean waitingForRegistration = false;
	public HashSet<CoatOfArms> checking = new HashSet<CoatOfArms>();
	public HashMap<CoatOfArms, Boolean> free = new HashMap<CoatOfArms, Boolean>();
	public MissionSequence.Mission mission;
	public int armsIndex;
	public UniScreen prevUS;
	
	/**
	 * Edits a copy of the best or strategic arms, so nothing reaches the source until save runs.
	 * The random arms assigned first are always replaced.
	 */
	public CoatEditor(AirshipGame g, boolean editRegisteredCOA) {
		this.coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		this.g = g;
		this.editRegisteredCOA = editRegisteredCOA;
		coa = editRegisteredCOA ? g.getBestCOA().copy() : getMyStrategicArms().copy();
	}
	
	/**
	 * Edits gss.empireCOA by reference, not by copy, so changes show on the setup screen right
	 * away; quit assigns it back as well.
	 */
	public CoatEditor(AirshipGame g, GameSetupScreen gss) {
		this.coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		this.g = g;
		this.gss = gss;
		coa = gss.empireCOA;
	}
	
	public CoatEditor(AirshipGame g, StrategicLobbyScreen sls) {
		this.coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		this.g = g;
		this.sls = sls;
		coa = new CoatOfArms(sls.armsJSON);
	}
	
	/**
	 * Shares the mission's arms object for this side, so edits change mission.sideArms[armsIndex]
	 * directly.
	 */
	public CoatEditor(AirshipGame g, MissionSequence.Mission mission, int armsIndex, UniScreen us) {
		this.coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		this.g = g;
		this.mission = mission;
		this.armsIndex = armsIndex;
		this.coa = mission.sideArms[armsIndex];
		this.prevUS = us;
	}
	
	/**
	 * Any exception while reading or parsing the stored arms falls back to the session arms. If
	 * those also fail to build, a fresh random set replaces them once, and a failure on that set
	 * propagates to the caller.
	 */
	public static strictfp CoatOfArms getMyStrategicArms() {
		try {
			return new CoatOfArms(new JSONObject(AirshipGame.PREFS.get("strategicCoatOfArms", "")));
		} catch (Exception e) {
			// Gee, better get us some arms.
			if (randomlyAssignedSessionStrategicArms == null) {
				randomlyAssignedSessionStrategicArms = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")).toJSON();
			}
			try {
				return new CoatOfArms(randomlyAssignedSessionStrategicArms);
			} catch (Exception e2) {
				// Still a problem with the arms: generate a fresh random set.
				randomlyAssignedSessionStrategicArms = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")).toJSON();
				return new CoatOfArms(randomlyAssignedSessionStrategicArms);
			}
		}
	}
	
	/**
	 * The preference key depends on editRegisteredCOA. flush is what persists the value, and a
	 * failure is reported to the player rather than thrown.
	 */
	private strictfp void save() {
		try {
			AirshipGame.PREFS.put(editRegisteredCOA ? "strategicCoatOfArms" : "coatOfArms", coa.toJSON().toString());
			AirshipGame.PREFS.flush();
		} catch (Exception e) {
			g.reportError(Lang._t("Unable_to_store_prefs"), e, null, false);
		}
	}
	
	/**
	 * Makes one random change: a charge, a field tincture, a charge tincture or the layout.
	 * Layouts with no charges get a whole new random set, because nextInt(0) in the charge cases
	 * would throw IllegalArgumentException.
	 */
	private strictfp void vary() {
		if (coa.layout.charges == 0) {
			coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
			return;
		}
		switch (AGame.ANIM_R.nextInt(4)) {
			case 0:
				int ci = AGame.ANIM_R.nextInt(coa.layout.charges);
				coa.setCharge(
						HeraldicStyle.ofName("player").charges.get(AGame.ANIM_R.nextInt(HeraldicStyle.ofName("player").charges.size())),
						ci);
				// Tells the next render to scroll this slot's charge list to the newly chosen
				// charge.
				chargeScrollBarsScrollTo[ci] = true;
				break;
			case 1:
				coa.setTincture(
						Tincture.values().get(AGame.ANIM_R.nextInt(Tincture.values().size())),
						CoatOfArms.TinctureSlot.tinctureOf(AGame.ANIM_R.nextInt(coa.layout.tinctures)));
				break;
			case 2:
				coa.setTincture(
						Tincture.values().get(AGame.ANIM_R.nextInt(Tincture.values().size())),
						CoatOfArms.TinctureSlot.chargeTOf(AGame.ANIM_R.nextInt(coa.layout.charges)));
				break;
			case 3:
				coa.setLayout(
						HeraldicStyle.ofName("player").layouts.get(AGame.ANIM_R.nextInt(HeraldicStyle.ofName("player").layouts.size())));
				// A new layout can change the number of charges, so the layout list and every
				// charge list are scrolled to their selections.
				layoutScrollBarScrollTo = true;			
				for (int i = 0; i < coa.layout.charges; i++) {
					chargeScrollBarsScrollTo[i] = true;
				}
				break;
		}
	}
	
	/**
	 * Destinations are checked in order: strategic lobby, then mission, then main menu (only when
	 * no setup screen exists, and only this path calls save), then game setup.
	 */
	private strictfp void quit() {
		if (sls != null) {
			sls.armsJSON = coa.toJSON();
			g.s = sls;
			sls.sendEmpireNameAndArmsUpdate();
		} else if (mission != null) {
			mission.sideArms[armsIndex] = coa;
			mission.combat.sides.get(armsIndex).arms = coa;
			g.s = prevUS;
		} else if (gss == null) {
			save();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
		} else {
			gss.empireCOA = coa;
			gss.empireNameField.reset();
			g.s = gss;
		}
	}
	
	/**
	 * Handles the reply to a username/password registration. Input, buttons and click hooks all
	 * refuse edits while waitingForRegistration is set, so coa is still the arms that were sent.
	 * Failure clears the flag to unlock the screen and shows the error.
	 */
	class SACB implements IntegrationBackend.Receiver<IntegrationBackend.SetArmsCallback> {
		public strictfp void receive(IntegrationBackend.SetArmsCallback callback) {
			if (callback.success) {
				g.integration.setRegisteredCOA(coa.copy());
				Achievement.achieve(Achievement.COA);
				quit();
			} else {
				waitingForRegistration = false;
				g.error = "Unable to register your coat of arms. There may be a network problem.\n" + callback.errorMessage;
			}
		}
	}
	
	/**
	 * Steam counterpart of SACB, with the same success and failure handling but a localized error
	 * message.
	 */
	class SteamArmsCB implements IntegrationBackend.Receiver<IntegrationBackend.SteamSetArmsCallback> {
		public strictfp void receive(IntegrationBackend.SteamSetArmsCallback callback) {
			if (callback.success) {
				g.integration.setRegisteredCOA(coa.copy());
				Achievement.achieve(Achievement.COA);
				quit();
			} else {
				waitingForRegistration = false;
				g.error = Lang._t("Unable_to_register_COA") + "\n" + callback.errorMessage;
			}
		}
	}
	
	/**
	 * The flag is set before the request, so the screen is locked even if the reply comes back at
	 * once.
	 */
	private strictfp void registerCOA() {
		waitingForRegistration = true;
		if (SteamBackend.isEnabled()) {
			// The Steam path identifies the player by user ID as a string; the other path sends
			// the stored username and password.
			g.integration.backend.steamSetArms("" + SteamBackend.getUserID(), coa, new SteamArmsCB());
		} else {
			g.integration.backend.setArms(g.integration.username, g.integration.password, coa, new SACB());
		}
	}
	
	/**
	 * Only FREE and YOURS allow registering. render builds a localized key from the constant's
	 * name, such as coa_status_TAKEN.
	 */
	private static enum Status {
		FREE(true),
		TAKEN(false),
		CHECKING(false),
		YOURS(true),
		REGISTERING(false);
		
		public final boolean canRegister;
		
		Status(boolean canRegister) {
			this.canRegister = canRegister;
		}
	}
	
	/**
	 * Keeps the copy of the arms that was asked about, so later edits to the editor's coa cannot
	 * change which map key the answer is stored under.
	 */
	class CAAC implements IntegrationBackend.Receiver<IntegrationBackend.CheckArmsAvailableCallback> {
		private final CoatOfArms coa;
		
		public CAAC(CoatOfArms coa) {
			this.coa = coa;
		}
		
		public strictfp void receive(IntegrationBackend.CheckArmsAvailableCallback callback) {
			// A failed reply records nothing, so those arms stay in checking and keep reporting
			// CHECKING without another request.
			if (callback.success) { free.put(coa, callback.available); }
		}
	}
	
	/**
	 * Called every frame from input and render. The checks run in order: the player's own
	 * registered arms, a pending registration, a cached answer, a request in flight. Only arms
	 * seen for the first time send a request, and copies are stored so mutating coa later does not
	 * alter the set or map keys.
	 */
	private strictfp Status coaTakenStatus() {
		if (coa.equals(g.integration.getRegisteredCOAIfAvailable())) { return Status.YOURS; }
		if (waitingForRegistration) { return Status.REGISTERING; }
		if (free.containsKey(coa)) {
			return free.get(coa) ? Status.FREE : Status.TAKEN;
		} else if (checking.contains(coa)) {
			return Status.CHECKING;
		} else {
			checking.add(coa.copy());
			g.integration.backend.checkArmsAvailable(coa, new CAAC(coa.copy()));
			return Status.CHECKING;
		}
	}
	
	/**
	 * Both edges count as inside: with x 0 and w 10, points at x 0 and x 10 are contained.
	 */
	public static strictfp class IntRect {
		public int x, y, w, h;
		public boolean contains(Pt p) { return p.x >= x && p.y >= y && p.x <= x + w && p.y <= y + h; }
	}
	
	/**
	 * Rectangles below are filled in by render and read by input on the next frame, so scroll-bar
	 * input uses the previous frame's geometry.
	 */
	public final ScrollBar layoutScrollBar = new ScrollBar();
	public final IntRect layoutScrollBarR = new IntRect();
	/**
	 * Four entries each, indexed by charge slot from 0 up to coa.layout.charges minus one.
	 */
	public final ScrollBar[] chargeScrollBars = { new ScrollBar(), new ScrollBar(), new ScrollBar(), new ScrollBar() };
	public final IntRect[] chargeScrollBarRs = { new IntRect(), new IntRect(), new IntRect(), new IntRect() };
	/**
	 * Starting true makes the first render scroll every list to the current selection.
	 */
	public final boolean[] chargeScrollBarsScrollTo = { true, true, true, true };
	public boolean layoutScrollBarScrollTo = true;
	
	@Override
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// Input is ignored while a registration request is pending.
		if (waitingForRegistration) { return; }
		ScreenMode sm = in.mode();
		int armsSize = (sm.height - 320) / 32 * 32;
		int armsWinSize = armsSize + MyDraw.WINDOW_INSET * 2;  	
		// Scroll bars tick before the key checks, so wheel and drag input is still handled on a
		// frame where a key also leaves the screen.
		layoutScrollBar.tick(in, layoutScrollBarR.x, layoutScrollBarR.y, layoutScrollBarR.w, layoutScrollBarR.h);
		for (int i = 0; i < coa.layout.charges; i++) {
			chargeScrollBars[i].tick(in, chargeScrollBarRs[i].x, chargeScrollBarRs[i].y, chargeScrollBarRs[i].w, chargeScrollBarRs[i].h);
		}
		// The status check comes first, and it may itself send an availability request. Returning
		// right after registerCOA stops other keys acting in the same frame.
		if (editRegisteredCOA && coaTakenStatus().canRegister && in.keyPressed(Keys.get("register_arms", "R"))) {
			registerCOA();
			drawState.hasClicked();
			return;
		}
		// Returns at once because quit has already switched the active screen.
		if (in.keyPressed(Keys.get("leave", "L")) || in.keyPressed("ESCAPE")) {
			drawState.hasClicked();
			quit();
			return;
		}
		if (in.keyPressed(Keys.get("random_arms", "A"))) {
			coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
			drawState.hasClicked();
		}
		if (in.keyPressed(Keys.get("variation_arms", "V"))) {
			vary();
			drawState.hasClicked();
		}
	}

	/**
	 * Draws each layout as a 16-pixel icon with its name. The current layout gets the selected
	 * prefix and no click hook; every other row gets a hook that switches to it.
	 */
	private class LayoutAdapter implements ScrollBar.ScrollElementAdapter<CoatOfArms.Layout> {
		public strictfp int getHeight(CoatOfArms.Layout l, MyDraw d, int availableWidth) {
			return 16 + MyDraw.SCROLL_EL_SPACING;
		}
		public strictfp void draw(CoatOfArms.Layout l, MyDraw d, int x, int y, int width) {
			l.drawLayout(d, x, y);
			if (coa.layout == l) {
				d.text(MyDraw.SELECTED_C + l.getName(), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
			} else {
				d.text(l.getName(), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
				d.hook(x, y, width, 16 + MyDraw.SCROLL_EL_SPACING, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
					public void run(Input in, Pt p, Hook.Type type) {
						// Clicks are dropped when the draw state refuses them or a registration is
						// pending.
						if (!d.state.canClick() || waitingForRegistration) { return; }
						coa.setLayout(l);
					}
				});
			}
		}
	}
	
	private final LayoutAdapter layoutAdapter = new LayoutAdapter();
	
	/**
	 * List entries are either a String naming the integration's special charge or a Charge; both
	 * methods branch on the runtime type.
	 */
	private strictfp class ChargeAdapter implements ScrollBar.ScrollElementAdapter<Object> {
		public final int chargeIndex;

		public ChargeAdapter(int chargeIndex) {
			this.chargeIndex = chargeIndex;
		}
		
		public int getHeight(Object ch, MyDraw d, int availableWidth) {
			String txt = null;
			if (ch instanceof String) {
				// Only the part before the first underscore is shown, so a name like Eagle_x is
				// displayed as Eagle.
				txt = ((String) ch).split("_")[0];
			} else {
				Charge c = (Charge) ch;
				txt = c.getName() + "\n" + c.getBonusOrTechDesc();
			}
			// The row height is the larger of the 16-pixel icon and the wrapped text height, plus
			// spacing: text 30 high gives 30 plus spacing, text 12 high gives 16 plus spacing.
			return StrictMath.max(16, (int) d.textSize(txt, AGame.FOUNT, 0, 0, availableWidth - 16 - MyDraw.SCROLL_EL_SPACING).height) + MyDraw.SCROLL_EL_SPACING;
		}
		
		public void draw(Object ch, MyDraw d, int x, int y, int width) {
			// The same height is used for the click hook, so the whole row is clickable, not only
			// the icon.
			int height = getHeight(ch, d, width);
			int textW = width - 16 - MyDraw.SCROLL_EL_SPACING;
			if (ch instanceof String) {
				final String specialCharge = (String) ch;
				d.drawSpecialCharge(specialCharge, Clr.WHITE, x, y, 16.0, 16.0);
				String txt = specialCharge.split("_")[0];
				// A special charge counts as selected only when the slot has no regular charge and
				// the slot's special name matches.
				if (coa.charge[chargeIndex] == null && specialCharge.equals(coa.specialCharge[chargeIndex])) {
					d.text(MyDraw.SELECTED_C + txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
				} else {
					d.text(txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
					d.hook(x, y, width, height, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
						public void run(Input in, Pt p, Hook.Type type) {
							if (!d.state.canClick() || waitingForRegistration) { return; }
							coa.setSpecialCharge(specialCharge, chargeIndex);
						}
					});
				}
			} else {
				final Charge c = (Charge) ch;
				c.app.draw(d, x, y, 0, false);
				String txt = c.getName() + "\n" + c.getBonusOrTechDesc();
				if (coa.charge[chargeIndex] == c) {
					d.text(MyDraw.SELECTED_C + txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
				} else {
					d.text(txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
					d.hook(x, y, width, height, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
						public void run(Input in, Pt p, Hook.Type type) {
							if (!d.state.canClick() || waitingForRegistration) { return; }
							coa.setCharge(c, chargeIndex);
						}
					});
				}
			}
		}
	}
	
	/**
	 * One adapter per charge slot, so each list's clicks and selection marks refer to its own
	 * slot.
	 */
	private final ChargeAdapter[] chargeAdapters = new ChargeAdapter[] {
		new ChargeAdapter(0),
		new ChargeAdapter(1),
		new ChargeAdapter(2),
		new ChargeAdapter(3)
	};
		
	/**
	 * Charges with neither a bonus nor a tech go after those with either; inside each group the
	 * plural names sort alphabetically. For example, a plain charge compared with one that has a
	 * tech returns 1 and goes after it.
	 */
	private final Comparator<Charge> chargeSorter = new Comparator<Charge>() {
		public int compare(Charge first, Charge second) {
			if (first.bonus == Bonus.ofName("NO_BONUS") && first.tech == null && (second.bonus != Bonus.ofName("NO_BONUS") || second.tech != null)) {
				return 1;
			}
			if (second.bonus == Bonus.ofName("NO_BONUS") && second.tech == null && (first.bonus != Bonus.ofName("NO_BONUS") || first.tech != null)) {
				return -1;
			}
			return first.getPlural().compareTo(second.getPlural());
		}
	};
	
	/**
	 * colorPickerH reads only COLOR_SWATCH_SIZE, so changing it changes the picker height and
	 * swatch spacing everywhere.
	 */
	public static int COLOR_SWATCH_SIZE = 16;
	public static int SMALL_COLOR_SWATCH_SIZE = 16;
	public static int MEDIUM_COLOR_SWATCH_SIZE = 24;
	public static int LARGE_COLOR_SWATCH_SIZE = 32;
	
	public strictfp int colorPickerH() {
		return COLOR_SWATCH_SIZE + MyDraw.PANEL_INSET * 2;
	}
	
	/**
	 * Swatches are placed by tincture ordinal, so ordinal 2 starts 2 * (COLOR_SWATCH_SIZE +
	 * BUTTON_SPACING) to the right of the inset. The current tincture is grown by BUTTON_SPACING
	 * and shifted back by half of it so it stays centred on its normal position.
	 */
	public strictfp void renderColorPicker(MyDraw d, int x, int y, int w, Pt cursor, final CoatOfArms.TinctureSlot slot) {
		int h = colorPickerH();
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		for (final Tincture t : Tincture.values()) {
			int sx = x + t.ordinal() * (COLOR_SWATCH_SIZE + MyDraw.BUTTON_SPACING);
			int sy = y;
			int ssz = COLOR_SWATCH_SIZE;
			if (coa.getTincture(slot) == t) {
				sx -= MyDraw.BUTTON_SPACING / 2;
				sy -= MyDraw.BUTTON_SPACING / 2;
				ssz += MyDraw.BUTTON_SPACING;
			}
			d.rect(t.tint, sx, sy, ssz, ssz);
			d.hook(sx, sy, ssz, ssz, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
				public void run(Input in, Pt p, Hook.Type type) {
					if (!d.state.canClick() || waitingForRegistration) { return; }
					coa.setTincture(t, slot);
				}
			});
		}
	}
	
	/**
	 * Cleared by the full-screen hover hook, set by the hover hooks over each tincture picker or
	 * charge segment, and passed to coa.draw.
	 */
	public CoatOfArms.TinctureSlot hoverSlot = null;
	
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.hook(0, 0, sm.width, sm.height, new Hook(new Hook.Type[] { Hook.Type.HOVER }) {
			public void run(Input in, Pt p, Hook.Type type) {
				hoverSlot = null;
			}
		});
		
		d.drawBG(MyDraw.SCREEN_BG, sm);
				
		// Arms size is rounded down to a multiple of 32: a screen 770 high gives (770 - 320) / 32
		// = 14, so 448 pixels.
		int armsSize = (sm.height - 320) / 32 * 32;
		int armsWinSize = armsSize + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - armsWinSize / 2;
		int y = sm.height / 2 - armsWinSize / 2;
		d.drawWindow(x, y, armsWinSize, armsWinSize);
		coa.draw(d, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, armsSize, hoverSlot);
		// Registered arms and mission arms show the blazon plus a note that they have no effect;
		// other arms show the blazon with their bonus or tech description.
		d.text(editRegisteredCOA || mission != null ? coa.blazon() + "\n" + Lang._t(editRegisteredCOA ? "no_reg_coa_effect" : "no_coa_effect") : (coa.blazon() + "\n" + coa.getBonusOrTechDesc()),
				AGame.BIG_FOUNT, x, y + armsWinSize + MyDraw.UI_SPACING - 4, armsWinSize);
		
		x = MyDraw.SIDE_CLEARANCE;
		y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		
		// Width of each side column: the space left beside the centred arms window, halved, minus
		// spacing.
		int w = (sm.width - armsWinSize) / 2 - MyDraw.UI_SPACING * 2;
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		// The layout list takes the column height left after one colour picker per field tincture.
		final int layoutH = h - (colorPickerH() + MyDraw.SCROLL_EL_SPACING) * coa.layout.tinctures;
		// The scroll is done once and then the flag is cleared, so the player can scroll freely
		// afterwards.
		if (layoutScrollBarScrollTo) {
			layoutScrollBar.scrollTo(false, d, x, y, w, layoutH, HeraldicStyle.ofName("player").layouts, layoutAdapter, coa.layout);
			layoutScrollBarScrollTo = false;
		}
		layoutScrollBar.draw(d, x, y, w, layoutH, HeraldicStyle.ofName("player").layouts, layoutAdapter);
		layoutScrollBarR.x = x;
		layoutScrollBarR.y = y;
		layoutScrollBarR.w = w;
		layoutScrollBarR.h = layoutH;
		
		int leftY = y + layoutH + MyDraw.SCROLL_EL_SPACING;
		for (int i = 0; i < coa.layout.tinctures; i++) {
			final int index = i;
			d.hook(x, leftY, w, colorPickerH(), new Hook(new Hook.Type[] { Hook.Type.HOVER }) {
				public void run(Input in, Pt p, Hook.Type type) {
					// Field tincture picker i maps to TinctureSlot.values()[i]; the charge
					// segments below use index + 4.
					hoverSlot = CoatOfArms.TinctureSlot.values()[index];					
				}
			});
			renderColorPicker(d, x, leftY, w, cursor, CoatOfArms.TinctureSlot.tinctureOf(i));
			leftY += colorPickerH() + MyDraw.SCROLL_EL_SPACING;
		}
		
		// Holds Charge objects plus, optionally, the integration's special charge name.
		ArrayList l = new ArrayList<>();
		// The list is rebuilt and sorted every frame. The special charge name goes in after
		// sorting, so it is always first and the Charge comparator never sees a String.
		l.addAll(HeraldicStyle.ofName("player").charges);
		Collections.sort(l, chargeSorter);
		if (g.isIntegrated() && g.integration.specialCharge != null) {
			l.add(0, g.integration.specialCharge);
		}
		// Splits the column height among the charge segments: h 600, three charges and UI_SPACING
		// 10 give (600 - 20) / 3 = 193. Layouts with no charges give 0 and skip the division.
		int chargeSegmentH = coa.layout.charges == 0 ? 0 : ((h - MyDraw.UI_SPACING * (coa.layout.charges - 1)) / coa.layout.charges);
		int rightY = y;
		int rightX = sm.width - w - MyDraw.SIDE_CLEARANCE;
		for (int i = 0; i < coa.layout.charges; i++) {
			final int index = i;
			d.hook(rightX, rightY, w, chargeSegmentH, new Hook(new Hook.Type[] { Hook.Type.HOVER }) {
				public void run(Input in, Pt p, Hook.Type type) {
					hoverSlot = CoatOfArms.TinctureSlot.values()[index + 4];
				}
			});
			// Each segment holds a charge list above its colour picker, so the list gets the
			// segment height minus the picker and spacing.
			int scrollBarH = chargeSegmentH - colorPickerH() - MyDraw.SCROLL_EL_SPACING;
			if (chargeScrollBarsScrollTo[i]) {
				chargeScrollBars[i].scrollTo(false, d, rightX, rightY, w, scrollBarH, l, chargeAdapters[i], coa.charge[i]);
				chargeScrollBarsScrollTo[i] = false;
			}
			chargeScrollBars[i].draw(d, rightX, rightY, w, scrollBarH, l, chargeAdapters[i]);
			chargeScrollBarRs[i].x = rightX;
			chargeScrollBarRs[i].y = rightY;
			chargeScrollBarRs[i].w = w;
			chargeScrollBarRs[i].h = scrollBarH;
			rightY += scrollBarH + MyDraw.SCROLL_EL_SPACING;
			renderColorPicker(d, rightX, rightY, w, cursor, CoatOfArms.TinctureSlot.chargeTOf(i));
			rightY += colorPickerH() + MyDraw.UI_SPACING;
		}
		
		// Buttons are placed right to left, and x moves left by each button's width plus spacing.
		d.drawTopBar(sm);
		x = sm.width - MyDraw.SIDE_CLEARANCE;
		int bw;
		// Only registered arms show a status line and a Register button. The button is enabled
		// when the status allows it and no request is pending.
		if (editRegisteredCOA) {
			bw = d.bw(Lang._t("Register"));
			d.text(Lang._t("coa_status_" + coaTakenStatus().name()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.SIDE_CLEARANCE + 2);
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Register"), Keys.get("register_arms", "R"), new Runnable() { public void run() {
				registerCOA();
			}}, coaTakenStatus().canRegister && !waitingForRegistration);
			x -= bw + MyDraw.BUTTON_SPACING;
	
			bw = d.bw(Lang._t("Leave"));
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() { public void run() {
				quit();
			}}, !waitingForRegistration);
			x -= bw + MyDraw.BUTTON_SPACING;
		} else {
			// Here Leave is always enabled, because registration requests only start on the
			// registered-arms path.
			bw = d.bw(Lang._t("Leave"));
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() { public void run() {
				quit();
			}});
			x -= bw + MyDraw.BUTTON_SPACING;
		}
		
		bw = d.bw(Lang._t("Random"));
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Random"), Keys.get("random_arms", "A"), new Runnable() { public void run() {
			coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
			// New arms may change the layout and every charge, so all lists are told to scroll to
			// the new selections.
			for (int i = 0; i < chargeScrollBarsScrollTo.length; i++) {
				chargeScrollBarsScrollTo[i] = true;
			}
			layoutScrollBarScrollTo = true;
		}}, !waitingForRegistration);
		x -= bw + MyDraw.BUTTON_SPACING;
		
		bw = d.bw(Lang._t("Variation"));
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Variation"), Keys.get("variation_arms", "V"), new Runnable() { public void run() {
			vary();
		}}, !waitingForRegistration);
		x -= bw + MyDraw.BUTTON_SPACING;
	}

	@Override
	public strictfp ArrayList<String> music() { return AGame.MENU_MUSIC; }
	/**
	 * This screen always reports the DAY appearance postfix and does not force its use.
	 */
	@Override public strictfp String appearancePostfix() { return "DAY"; }
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }
}
