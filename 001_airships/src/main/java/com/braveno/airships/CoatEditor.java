/*
 * Lets the player edit a coat of arms and hands the result back to whichever screen or data opened
 * the editor. Each constructor picks the source: stored or registered arms, the game setup screen,
 * the strategic lobby's JSON, or a mission side. Every frame, render draws the preview, the layout
 * list, one tincture picker per field tincture and the list for the selected charge. It stores the
 * scroll bar rectangles that input ticks on the next frame. quit writes coa back to the source. In
 * registration mode, registerCOA sets waitingForRegistration, which blocks edits until a backend
 * callback either records the arms and quits or clears the flag and shows an error.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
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
	 * One index icon per charge slot, used by the charge toggles in render; it matches the
	 * four-entry adapter, scroll bar and rectangle arrays below.
	 */
	private Img[] numbers = { new Img("ui", 528, 416, 16, 16, false), new Img("ui", 544, 416, 16, 16, false), new Img("ui", 560, 416, 16, 16, false), new Img("ui", 576, 416, 16, 16, false) };
	public static final Clr BG = Clr.fromHex("7b421b").mix(0.3, Clr.BLACK);
	
	/**
	 * Every constructor overwrites this random starting value.
	 */
	public CoatOfArms coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
	public AirshipGame g;
	public GameSetupScreen gss;
	public StrategicLobbyScreen sls;
	/**
	 * Chooses the preference key in save and enables the availability status and the Register
	 * button.
	 */
	public boolean editRegisteredCOA;
	/**
	 * While true, input returns early and every click hook ignores clicks, so the arms cannot
	 * change while a registration request is pending.
	 */
	public boolean waitingForRegistration;
	/**
	 * Arms whose availability query has been sent; copies are stored so later edits to coa do not
	 * alter the set's entries.
	 */
	public HashSet<CoatOfArms> checking = new HashSet<CoatOfArms>();
	/**
	 * Availability answers keyed by the arms that were queried; true means the arms are free.
	 */
	public HashMap<CoatOfArms, Boolean> free = new HashMap<CoatOfArms, Boolean>();
	public MissionSequence.Mission mission;
	public int armsIndex;
	public UniScreen prevUS;
	public boolean showCustomBonusList;
	public ScrollBar customBonusSB = new ScrollBar();

	public CoatEditor(AirshipGame g, boolean editRegisteredCOA) {
		this.g = g;
		this.editRegisteredCOA = editRegisteredCOA;
		// A copy is edited, so the registered or stored arms stay unchanged unless quit saves
		// them.
		coa = (editRegisteredCOA ? g.getBestCOA() : getMyStrategicArms()).copy();
	}

	public CoatEditor(AirshipGame g, GameSetupScreen gss) {
		this.g = g;
		this.gss = gss;
		// No copy is taken here; the edited object is handed back to gss.empireCOA in quit.
		coa = gss.empireCOA;
	}

	public CoatEditor(AirshipGame g, StrategicLobbyScreen sls) {
		this.g = g;
		this.sls = sls;
		// Rebuilt from the lobby's JSON; quit serialises it back into sls.armsJSON.
		coa = new CoatOfArms(sls.armsJSON);
	}

	public CoatEditor(AirshipGame g, MissionSequence.Mission mission, int armsIndex, UniScreen us) {
		this.g = g;
		this.mission = mission;
		this.armsIndex = armsIndex;
		// Taken from the mission's side array; quit writes it back there and to the matching
		// combat side.
		coa = mission.sideArms[armsIndex];
		prevUS = us;
	}

	/**
	 * Cached so that repeated calls in one session, with no usable stored arms, return the same
	 * random arms.
	 */
	private static JSONObject randomlyAssignedSessionStrategicArms;
	/**
	 * Parses the stored strategic arms. If reading or parsing throws, it falls back to the
	 * session's cached random arms. If rebuilding from that cache also throws, it generates and
	 * caches new random arms.
	 */
	public strictfp static CoatOfArms getMyStrategicArms() {
		try {
			return new CoatOfArms(new JSONObject(AirshipGame.PREFS.get("strategicCoatOfArms", "")));
		} catch (Exception e) {
			if (randomlyAssignedSessionStrategicArms == null) {
				randomlyAssignedSessionStrategicArms = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")).toJSON();
			}
			try {
				return new CoatOfArms(randomlyAssignedSessionStrategicArms);
			} catch (Exception e2) {
				randomlyAssignedSessionStrategicArms = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")).toJSON();
				return new CoatOfArms(randomlyAssignedSessionStrategicArms);
			}
		}
	}

	/**
	 * Only reached from quit when no lobby, mission or setup screen opened the editor; write
	 * failures are reported to the player rather than thrown.
	 */
	private strictfp void save() {
		try {
			AirshipGame.PREFS.put(editRegisteredCOA ? "strategicCoatOfArms" : "coatOfArms", coa.toJSON().toString());
			AirshipGame.PREFS.save();
		} catch (Exception e) {
			g.reportError(Lang._t("Unable_to_store_prefs"), e, null, false);
		}
	}

	/**
	 * Applies one random change to coa. Arms with no charges are simply rerolled. Otherwise one of
	 * four equally likely cases replaces a random charge, recolours a field tincture, recolours a
	 * charge tincture or switches layout. The scroll-to flags make the next render scroll the
	 * affected lists to the new selection.
	 */
	private strictfp void vary() {
		if (coa.layout.charges == 0) {
			coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
			return;
		}
		switch (AGame.ANIM_R.nextInt(4)) {
			case 0:
				int ci = AGame.ANIM_R.nextInt(coa.layout.charges);
				coa.setCharge(HeraldicStyle.ofName("player").charges.get(AGame.ANIM_R.nextInt(HeraldicStyle.ofName("player").charges.size())), ci);
				chargeScrollBarsScrollTo[ci] = true;
				break;
			case 1:
				coa.setTincture(Tincture.values().get(AGame.ANIM_R.nextInt(Tincture.values().size())), CoatOfArms.TinctureSlot.tinctureOf(AGame.ANIM_R.nextInt(coa.layout.tinctures)));
				break;
			case 2:
				coa.setTincture(Tincture.values().get(AGame.ANIM_R.nextInt(Tincture.values().size())), CoatOfArms.TinctureSlot.chargeTOf(AGame.ANIM_R.nextInt(coa.layout.charges)));
				break;
			case 3:
				coa.setLayout(HeraldicStyle.ofName("player").layouts.get(AGame.ANIM_R.nextInt(HeraldicStyle.ofName("player").layouts.size())));
				layoutScrollBarScrollTo = true;
				// A new layout may change which charges are shown, so every charge list of that
				// layout is scrolled again.
				for (int i = 0; i < coa.layout.charges; i++) {
					chargeScrollBarsScrollTo[i] = true;
				}
				break;
		}
	}

	/**
	 * The checks run in this order: lobby, then mission, then main menu, then game setup. A lobby
	 * edit also sends the updated name and arms.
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
	 * Handles the result of a username-based registration: success records a copy of coa and
	 * leaves; failure clears the waiting flag so editing resumes and shows the error.
	 */
	class SACB implements IntegrationBackend.Receiver<IntegrationBackend.SetArmsCallback> {
		@Override public strictfp void receive(IntegrationBackend.SetArmsCallback callback) {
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
	 * Same handling as SACB for the Steam path, with a localised error text.
	 */
	class SteamArmsCB implements IntegrationBackend.Receiver<IntegrationBackend.SteamSetArmsCallback> {
		@Override public strictfp void receive(IntegrationBackend.SteamSetArmsCallback callback) {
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
	 * The flag is set before the request, so a callback that clears it on failure is not
	 * overwritten afterwards.
	 */
	private strictfp void registerCOA() {
		waitingForRegistration = true;
		if (SteamBackend.isEnabled()) {
			g.integration.backend.steamSetArms(SteamBackend.getUserID() + "", coa, new SteamArmsCB());
		} else {
			g.integration.backend.setArms(g.integration.username, g.integration.password, coa, new SACB());
		}
	}

	/**
	 * canRegister is true only for FREE and YOURS; render shows the status through the
	 * "coa_status_" text key plus the constant's name.
	 */
	private strictfp enum Status { FREE(true), TAKEN(false), CHECKING(false), YOURS(true), REGISTERING(false);
		public final boolean canRegister;
		Status(boolean canRegister) {
			this.canRegister = canRegister;
		}
	}

	/**
	 * Stores the answer under its own copy of the arms that were asked about, even if coa has
	 * changed since. A failed check stores nothing, so those arms stay in checking and are not
	 * queried again.
	 */
	class CAAC implements IntegrationBackend.Receiver<IntegrationBackend.CheckArmsAvailableCallback> {
		private final CoatOfArms coa;
		public CAAC(CoatOfArms coa) {
			this.coa = coa;
		}
		@Override public strictfp void receive(IntegrationBackend.CheckArmsAvailableCallback callback) {
			if (callback.success) {
				free.put(coa, callback.available);
			}
		}
	}

	/**
	 * YOURS takes priority over REGISTERING, and both take priority over cached answers. On the
	 * first call for arms not yet cached or checked, it starts one availability query and reports
	 * CHECKING. Render and input call this repeatedly, and the checking set keeps those calls from
	 * sending duplicate requests.
	 */
	private strictfp Status coaTakenStatus() {
		if (coa.equals(g.integration.getRegisteredCOAIfAvailable())) {
			return Status.YOURS;
		}
		if (waitingForRegistration) {
			return Status.REGISTERING;
		}
		if (free.containsKey(coa)) {
			return free.get(coa) ? Status.FREE : Status.TAKEN;
		}
		if (checking.contains(coa)) {
			return Status.CHECKING;
		}
		checking.add(coa.copy());
		g.integration.backend.checkArmsAvailable(coa, new CAAC(coa.copy()));
		return Status.CHECKING;
	}

	@Override
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (sls != null && sls.update(in, ms)) {
			return;
		}
		if (waitingForRegistration) {
			return;
		}
		if (showCustomBonusList) {
			if (in.keyPressed("ENTER") || in.keyPressed("ESCAPE")) {
				showCustomBonusList = false;
			}
			customBonusSB.tick(in, 0, 0, in.mode().width, in.mode().height);
			return;
		}
		
		ScreenMode sm = in.mode();
		// Rounded down to a multiple of 32: a height of 810 gives 490 / 32 = 15, so 480.
		int armsSize = (sm.height - 320) / 32 * 32;
		int armsWinSize = armsSize + MyDraw.WINDOW_INSET * 2;
		
		layoutScrollBar.tick(in, layoutScrollBarR.x, layoutScrollBarR.y, layoutScrollBarR.w, layoutScrollBarR.h);
		for (int i = 0; i < coa.layout.charges; i++) {
			chargeScrollBars[i].tick(in, chargeScrollBarRs[i].x, chargeScrollBarRs[i].y, chargeScrollBarRs[i].w, chargeScrollBarRs[i].h);
		}

		// The register key only works when editing registered arms whose status allows
		// registration.
		if (editRegisteredCOA && coaTakenStatus().canRegister && in.keyPressed(Keys.get("register_arms", "R"))) {
			registerCOA();
			drawState.hasClicked();
			return;
		}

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
	 * Every row has a fixed height; clicking a row makes that bonus the arms' custom bonus, and
	 * the current one is drawn with the selection prefix.
	 */
	private class BonusAdapter implements ScrollBar.ScrollElementAdapter<Bonus> {
		@Override public strictfp int getHeight(Bonus t, MyDraw d, int availableWidth) {
			return AGame.FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
		}

		@Override public strictfp void draw(final Bonus t, final MyDraw d, int x, int y, int width) {
			String prefix = "";
			if (coa.customBonus == t) {
				prefix = MyDraw.SELECTED_C;
			}
			d.text(prefix + t.getDesc(), AGame.FOUNT, x, y);
			d.hook(x, y, width, AGame.FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				@Override public void run(Input input, Pt pt, Hook.Type type) {
					coa.customBonus = t;
				}
			});
		}
	}
	private BonusAdapter bonusAdapter = new BonusAdapter();
	
	/**
	 * Each row is a 16-pixel layout icon followed by its name. The current layout is highlighted
	 * and gets no click hook, so only other layouts can be chosen.
	 */
	private class LayoutAdapter implements ScrollBar.ScrollElementAdapter<ArmsLayout> {
		@Override public strictfp int getHeight(ArmsLayout l, MyDraw d, int availableWidth) {
			return 16 + MyDraw.SCROLL_EL_SPACING;
		}

		@Override public strictfp void draw(final ArmsLayout l, final MyDraw d, int x, int y, int width) {
			l.drawLayout(d, x, y);
			if (coa.layout == l) {
				d.text(MyDraw.SELECTED_C + l.getName(), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
			} else {
				d.text(l.getName(), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
				d.hook(x, y, width, 16 + MyDraw.SCROLL_EL_SPACING, new Hook(Hook.Type.MOUSE_1_CLICKED) {
					public void run(Input in, Pt p, Hook.Type type) {
						if (d.state.canClick() && !waitingForRegistration) {
							coa.setLayout(l);
						}
					}
				});
			}
		}
	}
	private final LayoutAdapter layoutAdapter = new LayoutAdapter();
	
	/**
	 * List entries are either String special charges, shown by the text before the first "_", or
	 * Charge objects, shown by name plus bonus or tech description. The row height is the wrapped
	 * text height, at least 16, plus spacing; text width leaves room for the 16-pixel icon.
	 */
	private strictfp class ChargeAdapter implements ScrollBar.ScrollElementAdapter<Object> {
		public final int chargeIndex;
		public ChargeAdapter(int chargeIndex) {
			this.chargeIndex = chargeIndex;
		}
		@Override public int getHeight(Object ch, MyDraw d, int availableWidth) {
			String txt = null;
			if (ch instanceof String) {
				txt = ((String) ch).split("_")[0];
			} else {
				Charge c = (Charge) ch;
				txt = c.getName() + "\n" + c.getBonusOrTechDesc();
			}
			return StrictMath.max(16, (int) d.textSize(txt, AGame.FOUNT, 0, 0, availableWidth - 16 - MyDraw.SCROLL_EL_SPACING).height) + MyDraw.SCROLL_EL_SPACING;
		}

		@Override public void draw(Object ch, final MyDraw d, int x, int y, int width) {
			int height = getHeight(ch, d, width);
			int textW = width - 16 - MyDraw.SCROLL_EL_SPACING;
			if (ch instanceof String) {
				final String specialCharge = (String) ch;
				d.drawSpecialCharge(specialCharge, Clr.WHITE, x, y, 16, 16);
				String txt = specialCharge.split("_")[0];
				// A special charge counts as selected only when the slot holds no regular charge
				// and the slot's special charge matches.
				if (coa.charge[chargeIndex] == null && specialCharge.equals(coa.specialCharge[chargeIndex])) {
					d.text(MyDraw.SELECTED_C + txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
				} else {
					d.text(txt, AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y, textW);
					d.hook(x, y, width, height, new Hook(Hook.Type.MOUSE_1_CLICKED) {
						public void run(Input in, Pt p, Hook.Type type) {
							if (d.state.canClick() && !waitingForRegistration) {
								coa.setSpecialCharge(specialCharge, chargeIndex);
							}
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
					d.hook(x, y, width, height, new Hook(Hook.Type.MOUSE_1_CLICKED) {
						public void run(Input in, Pt p, Hook.Type type) {
							if (d.state.canClick() && !waitingForRegistration) {
								coa.setCharge(c, chargeIndex);
							}
						}
					});
				}
			}

		}
		
	}
	/**
	 * One adapter per charge slot, so click hooks know which slot to change.
	 */
	private final ChargeAdapter[] chargeAdapters = new ChargeAdapter[] { new ChargeAdapter(0), new ChargeAdapter(1), new ChargeAdapter(2), new ChargeAdapter(3) };	
	/**
	 * Charges with neither a bonus nor a tech sort after all others; the rest are ordered by
	 * plural name. For example, a plain charge compared with a tech charge returns 1 and goes
	 * later.
	 */
	private final Comparator<Charge> chargeSorter = new Comparator<Charge>() {
		@Override public int compare(Charge t, Charge t1) {
			if (t.bonus == Bonus.ofName("NO_BONUS") && t.tech == null && (t1.bonus != Bonus.ofName("NO_BONUS") || t1.tech != null)) {
				return 1;
			}
			if (t1.bonus == Bonus.ofName("NO_BONUS") && t1.tech == null && (t.bonus != Bonus.ofName("NO_BONUS") || t.tech != null)) {
				return -1;
			}
			return t.getPlural().compareTo(t1.getPlural());
		}
	};
	public final ScrollBar layoutScrollBar = new ScrollBar();
	public final IntRect layoutScrollBarR = new IntRect();
	public final ScrollBar[] chargeScrollBars = new ScrollBar[] { new ScrollBar(), new ScrollBar(), new ScrollBar(), new ScrollBar() };
	public final IntRect[] chargeScrollBarRs = new IntRect[] { new IntRect(), new IntRect(), new IntRect(), new IntRect() };
	/**
	 * Starting true makes the first render scroll each list to the current selection.
	 */
	public final boolean[] chargeScrollBarsScrollTo = new boolean[] { true, true, true, true };
	public boolean layoutScrollBarScrollTo = true;
	/**
	 * Cleared each frame by the full-screen hover hook and set by the picker hover hooks; coa.draw
	 * receives it to highlight that slot.
	 */
	public CoatOfArms.TinctureSlot hoverSlot = null;
	
	/**
	 * Both edges are inclusive, so a point at x + w still counts as inside.
	 */
	public static strictfp class IntRect { public int x, y, w, h; public boolean contains(Pt p) { return p.x >= x && p.y >= y && p.x <= x + w && p.y <= y + h; }}

	/**
	 * The inner width is split evenly across all tinctures, minus spacing: an inner width of 240
	 * over 8 tinctures with spacing 4 gives 30 - 4 = 26.
	 */
	public strictfp int colorSwatchSize(int colorPickerW) {
		colorPickerW -= MyDraw.PANEL_INSET * 2;
		return colorPickerW / Tincture.values().size() - MyDraw.BUTTON_SPACING;
	}

	public strictfp int colorPickerH(int colorPickerW) {
		return colorSwatchSize(colorPickerW) + MyDraw.PANEL_INSET * 2;
	}


	/**
	 * Swatches are placed by tincture ordinal. The slot's current tincture is grown by
	 * BUTTON_SPACING around its centre: with a size of 26 and spacing 4, it is drawn 2 pixels
	 * up-left and 30 wide.
	 */
	public strictfp void renderColorPicker(final MyDraw d, int x, int y, int w, Pt cursor, final CoatOfArms.TinctureSlot slot) {
		int h = colorPickerH(w);
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		int colorSwatchSize = colorSwatchSize(w);
		for (final Tincture t : Tincture.values()) {
			int sx = x + t.ordinal() * (colorSwatchSize + MyDraw.BUTTON_SPACING);
			int sy = y;
			int ssz = colorSwatchSize;
			if (coa.getTincture(slot) == t) {
				sx -= MyDraw.BUTTON_SPACING / 2;
				sy -= MyDraw.BUTTON_SPACING / 2;
				ssz += MyDraw.BUTTON_SPACING;
			}
			d.rect(t.tint, sx, sy, ssz, ssz);
			d.hook(sx, sy, ssz, ssz, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				public void run(Input in, Pt p, Hook.Type type) {
					if (d.state.canClick() && !waitingForRegistration) {
						coa.setTincture(t, slot);
					}
				}
			});
		}
	}
	
	/**
	 * The window is wide enough for the widest bonus text or the title, plus insets and the scroll
	 * bar, and half the screen tall, centred. The OK button sits below the list and closes it.
	 */
	public strictfp void renderCustomBonusPicker(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		int w = 0;
		for (Bonus b : CoatOfArms.chargeBonuses()) {
			w = Math.max(w, (int) d.textSize(b.getDesc(), AGame.FOUNT).x);
		}
		int titleW = (int) d.textSize(Lang._t("Choose_Bonus"), AGame.BIGGER_FOUNT).x;
		w = Math.max(w, titleW);
		w += MyDraw.WINDOW_INSET * 2 + MyDraw.PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W;
		int h = sm.height / 2;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		d.drawWindow(x, y, w, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		h -= MyDraw.WINDOW_INSET * 2;
		d.text(Lang._t("Choose_Bonus"), AGame.BIGGER_FOUNT, sm.width / 2 - titleW / 2, y);
		y += AGame.BIGGER_FOUNT.lineHeight;
		h -= AGame.BIGGER_FOUNT.lineHeight;
		final int scrollAreaH = h - MyDraw.BUTTON_H - MyDraw.UI_SPACING;
		customBonusSB.draw(d, x, y, w, scrollAreaH, CoatOfArms.chargeBonuses(), bonusAdapter);
		d.button(sm.width / 2 - d.bw(Lang._t("OK")) / 2, y + scrollAreaH + MyDraw.UI_SPACING, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() {
			@Override public void run() {
				showCustomBonusList = false;
			}
		});
	}

	@Override
	public strictfp void render(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		// Registered first so hoverSlot resets whenever the cursor is not over a picker.
		d.hook(0, 0, sm.width, sm.height, new Hook(Hook.Type.HOVER) {
			public void run(Input in, Pt p, Type type) {
				hoverSlot = null;
			}
		});
		d.drawBG(MyDraw.SCREEN_BG, sm);
		
		int armsSize = (sm.height - 320) / 32 * 32;
		int armsWinSize = armsSize + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - armsWinSize / 2;
		int y = sm.height / 2 - armsWinSize / 2;
		d.drawWindow(x, y, armsWinSize, armsWinSize);
		coa.draw(d, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, armsSize, hoverSlot);
		
		// Registered and mission arms show a notice in place of the bonus description.
		String infoText = (editRegisteredCOA || mission != null) ? coa.blazon() + "\n" + Lang._t(editRegisteredCOA ? "no_reg_coa_effect" : "no_coa_effect") : coa.blazon() + "\n" + coa.getBonusOrTechDesc();
		d.text(infoText, AGame.BIG_FOUNT, x, y + armsWinSize + MyDraw.UI_SPACING - 4, armsWinSize);
		int infoTextH = (int) d.textSize(infoText, AGame.BIG_FOUNT, 0, 0, armsWinSize).height;
		
		// The bonus chooser is offered only for unregistered arms that carry a special charge.
		if (!editRegisteredCOA && coa.hasSpecialCharge()) {
			d.button(x, y + armsWinSize + MyDraw.UI_SPACING - 4 + infoTextH + MyDraw.UI_SPACING, d.bw(Lang._t("Choose_Bonus")), Lang._t("Choose_Bonus"), new Runnable() {
				@Override public void run() {
					showCustomBonusList = true;
				}
			});
		}

		x = MyDraw.SIDE_CLEARANCE;
		y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int w = (sm.width - armsWinSize) / 2 - MyDraw.UI_SPACING * 2;
		int h = sm.height - y - MyDraw.SIDE_CLEARANCE;
		// The left column gives each field tincture one picker plus spacing and leaves the rest to
		// the layout list: h = 600 with two pickers of 40 and spacing 4 leaves 512.
		final int layoutH = h - (colorPickerH(w) + MyDraw.SCROLL_EL_SPACING) * coa.layout.tinctures;
		if (layoutScrollBarScrollTo) {
			layoutScrollBar.scrollTo(false, d, x, y, w, layoutH, HeraldicStyle.ofName("player").layouts, layoutAdapter, coa.layout);
			layoutScrollBarScrollTo = false;
		}
		layoutScrollBar.draw(d, x, y, w, layoutH, HeraldicStyle.ofName("player").layouts, layoutAdapter);
		// Saved for input, which ticks this scroll bar on the next frame.
		layoutScrollBarR.x = x; layoutScrollBarR.y = y; layoutScrollBarR.w = w; layoutScrollBarR.h = layoutH;
		int leftY = y + layoutH + MyDraw.SCROLL_EL_SPACING;
		for (int i = 0; i < coa.layout.tinctures; i++) {
			final int index = i;
			d.hook(x, leftY, w, colorPickerH(w), new Hook(Hook.Type.HOVER) {
				public void run(Input in, Pt p, Type type) {
					// Field hover slots are taken from TinctureSlot.values() by index; charge
					// slots use the same array offset by 4.
					hoverSlot = CoatOfArms.TinctureSlot.values()[index];
				}
			});
			renderColorPicker(d, x, leftY, w, cursor, CoatOfArms.TinctureSlot.tinctureOf(i));
			leftY += colorPickerH(w) + MyDraw.SCROLL_EL_SPACING;
		}

		// A raw list because it may hold the integration's special charge at the front alongside
		// the sorted Charge objects; the adapter handles String entries as special charges.
		ArrayList l = new ArrayList();
		l.addAll(HeraldicStyle.ofName("player").charges);
		Collections.sort(l, chargeSorter);
		if (g.isIntegrated() && g.integration.specialCharge != null) {
			l.add(0, g.integration.specialCharge);
		}
		// With more than one charge, the row of index toggles takes space from the charge segment.
		final int chargeSegmentH = coa.layout.charges > 1 ? h - MyDraw.ICON_BUTTON_SZ - MyDraw.UI_SPACING : h;
		int rightY = y;
		int rightX = sm.width - w - MyDraw.SIDE_CLEARANCE;
		// Keeps the selection valid after a layout change: with 2 charges and selectedCharge 3 it
		// becomes 1, and with 0 charges min gives -1 and max clamps to 0.
		selectedCharge = Math.max(0, Math.min(selectedCharge, coa.layout.charges - 1));
		if (coa.layout.charges > 1) {
			for (int i = 0; i < coa.layout.charges; i++) {
				final int ii = i;
				d.iconToggle(rightX + (MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING) * i, rightY, numbers[i], new Runnable() {
					public void run() {
						selectedCharge = ii;
					}
				}, i == selectedCharge, true);
			}
			rightY += MyDraw.ICON_BUTTON_SZ + MyDraw.UI_SPACING;
		}
		if (coa.layout.charges > 0) {
			final int index = selectedCharge;
			d.hook(rightX, rightY, w, chargeSegmentH, new Hook(Hook.Type.HOVER) {
				public void run(Input in, Pt p, Type type) {
					// Charge hover slots start at position 4 of TinctureSlot.values().
					hoverSlot = CoatOfArms.TinctureSlot.values()[index + 4];
				}
			});
			// The charge list fills the segment except for one colour picker and its spacing below
			// it.
			int scrollBarH = chargeSegmentH - colorPickerH(w) - MyDraw.SCROLL_EL_SPACING;
			if (chargeScrollBarsScrollTo[selectedCharge]) {
				chargeScrollBars[selectedCharge].scrollTo(false, d, rightX, rightY, w, scrollBarH, l, chargeAdapters[selectedCharge], coa.charge[selectedCharge]);
				chargeScrollBarsScrollTo[selectedCharge] = false;
			}
			chargeScrollBars[selectedCharge].draw(d, rightX, rightY, w, scrollBarH, l, chargeAdapters[selectedCharge]);
			chargeScrollBarRs[selectedCharge].x = rightX; chargeScrollBarRs[selectedCharge].y = rightY; chargeScrollBarRs[selectedCharge].w = w; chargeScrollBarRs[selectedCharge].h = scrollBarH;
			rightY += scrollBarH + MyDraw.SCROLL_EL_SPACING;
			renderColorPicker(d, rightX, rightY, w, cursor, CoatOfArms.TinctureSlot.chargeTOf(selectedCharge));
			rightY += colorPickerH(w) + MyDraw.UI_SPACING;
		}
		
		d.drawTopBar(sm);
		x = sm.width - MyDraw.SIDE_CLEARANCE;
		int bw;
		if (editRegisteredCOA) {
			bw = d.bw(Lang._t("Register"));
			// coaTakenStatus may start an availability query here as well.
			d.text(Lang._t("coa_status_" + coaTakenStatus().name()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Register"), Keys.get("register_arms", "R"), new Runnable() {
				public void run() { registerCOA(); }
			}, coaTakenStatus().canRegister && !waitingForRegistration);
			x -= bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(Lang._t("Leave"));
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() {
				public void run() { quit(); }
			}, !waitingForRegistration);
			x -= bw + MyDraw.BUTTON_SPACING;
		} else {
			bw = d.bw(Lang._t("Leave"));
			d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() {
				public void run() { quit(); }
			});
			x -= bw + MyDraw.BUTTON_SPACING;
		}
		bw = d.bw(Lang._t("Random"));
		// Unlike the keyboard shortcut, the button also resets every scroll-to flag, so all lists
		// follow the new arms.
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Random"), Keys.get("random_arms", "A"), new Runnable() {
			public void run() {
				coa = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
				for (int i = 0; i < chargeScrollBarsScrollTo.length; i++) {
					chargeScrollBarsScrollTo[i] = true;
				}
				layoutScrollBarScrollTo = true;
			}
		}, !waitingForRegistration);
		x -= bw + MyDraw.BUTTON_SPACING;
		bw = d.bw(Lang._t("Variation"));
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Variation"), Keys.get("variation_arms", "V"), new Runnable() {
			public void run() {
				vary();
			}
		}, !waitingForRegistration);
		x -= bw + MyDraw.BUTTON_SPACING;
		
		// Hooks and glow rectangles registered so far are dropped, so only the bonus picker, drawn
		// last and on top, reacts to the mouse.
		if (showCustomBonusList) {
			hs.list.clear();
			d.state.glowRects.clear();
			renderCustomBonusPicker(d, sm, hs, cursor);
		}
	}

	@Override
	public strictfp ArrayList<String> music() {
		return AGame.MENU_MUSIC;
	}

	@Override
	public strictfp String appearancePostfix() {
		return "DAY";
	}
	
	/**
	 * Index of the charge slot shown in the right column; render clamps it to the layout's charge
	 * count.
	 */
	public int selectedCharge = 0;

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() {
		return false;
	}
}
