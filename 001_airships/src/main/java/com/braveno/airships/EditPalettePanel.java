/*
 * Draws and drives the ship editor's palette column, which holds the edit-mode toggles, a search
 * toggle and field, optional remove and fill buttons, a scrollable list for the current mode, the
 * mode's bottom area and an optional image. draw lays these out top to bottom each frame and
 * records button rectangles in the ChallengeInfoFloat. tick handles shortcuts, search navigation,
 * Enter and Escape, and saves the open module and decal category sets to PREFS when they change.
 * Both return early unless the screen's intent is an EditShipIntent. A shared map keeps per-type
 * variant indexes that the increment methods step and getVariantIndex wraps.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;

import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.renderer.SGL;

public strictfp class EditPalettePanel implements UniScreen.InfoPanel {
	
	public static final Clr HOVER = new Clr(255, 255, 255, 30);
	
	/**
	 * Drawn with nearest-neighbour filtering, which draw applies once the image has a machine
	 * cache.
	 */
	public static final Img REMOVE = new Img("ui", 64, 256, 16, 16, false);
	
	/**
	 * Running total of tick milliseconds while an edit intent is active.
	 */
	public int ms = 0;

	/**
	 * Default armour, replaced by guessArmourType whenever tick sees a different ship.
	 */
	public ArmourType lastArmourType = ArmourType.ofName("MED_WOOD");
	/**
	 * Compared by identity in tick to detect a newly edited ship.
	 */
	public Airship lastShip = null;
	public TextField searchField = new TextField();
	public boolean searching = false;
	/**
	 * Set when UP or DOWN steps through search results; if still false when search closes with
	 * text entered, the first match is selected instead.
	 */
	public boolean searchSelectionMade = false;
	
	public PaintType moduleAndDecalPaintSel = null;

	// Drawn top y of current module list
	public int listTop;
	// Drawn bottom y of current module list
	public int listBottom;
	
	/**
	 * These flags decide, through XOR, whether variant cycling runs backwards.
	 */
	public boolean showFlippedModules = false;
	public boolean showVerticallyFlippedModules = false;
	public boolean showFlippedDecals = false;
	public boolean showVerticallyFlippedDecals = false;
	
	/**
	 * Stored indexes are unbounded, so they are wrapped into the list's range, e.g. stored -1 with
	 * 3 variants gives 2, and stored 7 gives 1; the list must be non-empty.
	 */
	public strictfp int getVariantIndex(Object key, java.util.ArrayList l) {
		int i = variantIndexes.containsKey(key) ? variantIndexes.get(key) : 0;
		while (i < 0) {
			i += l.size();
		}
		return i % l.size();
	}
	
	/**
	 * Steps backwards only when the variant type asks for it and exactly one flip flag is set, so
	 * flipping both ways cancels out; the result is left for getVariantIndex to wrap.
	 */
	public strictfp void incrementModuleIndex(ModuleType key) {
		int i = variantIndexes.containsKey(key) ? variantIndexes.get(key) : 0;
		if (key.variantType().reverseIterationOrderIfFlipped && (showFlippedModules ^ showVerticallyFlippedModules)) {
			i--;
		} else {
			i++;
		}
		variantIndexes.put(key, i);
	}
	
	public strictfp void incrementDecalIndex(DecalType key) {
		int i = variantIndexes.containsKey(key) ? variantIndexes.get(key) : 0;
		if (key.variantType.reverseIterationOrderIfFlipped && (showFlippedDecals ^ showVerticallyFlippedDecals)) {
			i--;
		} else {
			i++;
		}
		variantIndexes.put(key, i);
	}
	
	/**
	 * Armour variants always step forwards, regardless of flip flags.
	 */
	public strictfp void incrementArmourIndex(ArmourType key) {
		variantIndexes.put(key, (variantIndexes.containsKey(key) ? variantIndexes.get(key) : 0) + 1);
	}
	/**
	 * Keyed by module, decal or armour type objects; a missing key counts as index 0.
	 */
	private HashMap<Object, Integer> variantIndexes = new HashMap<Object, Integer>();
	
	/**
	 * While any replace source is set, chatEnabled is true and Escape clears all four.
	 */
	public ModuleType replaceModuleSrc;
	public ArmourType replaceArmourSrc;
	public PaintType replacePaintSrc;
	public DecalType replaceDecalSrc;
	/**
	 * The prev sets are snapshots that tick compares with the live sets to decide when to write
	 * PREFS.
	 */
	public HashSet<ModuleCategory> prevOpenCategories = new HashSet<ModuleCategory>();
	public HashSet<ModuleCategory> openCategories = new HashSet<ModuleCategory>();
	public HashSet<DecalCategory> prevOpenDecalCategories = new HashSet<DecalCategory>();
	public HashSet<DecalCategory> openDecalCategories = new HashSet<DecalCategory>();
	public CoatOfArms coa;
	
	/**
	 * One scroll bar per edit mode, so each mode keeps its own scroll offset.
	 */
	private final EnumMap<EditMode, ScrollBar> modeBars = new EnumMap<EditMode, ScrollBar>(EditMode.class);
	
	/**
	 * Sampled in tick and passed to fillText in draw.
	 */
	private boolean spaceDown = false;
	
	/**
	 * Restores open categories from newline-separated PREFS values, skipping names that no longer
	 * load; modules default to BASIC when nothing is stored, decals to none.
	 */
	public EditPalettePanel() {
		for (EditMode em : EditMode.values()) {
			modeBars.put(em, new ScrollBar());
		}
		searchField.help = Lang._t("Search");
		
		String catNames = AirshipGame.PREFS.get("openModuleCategories", null);
		if (catNames == null) {
			openCategories.add(ModuleCategory.ofName("BASIC"));
		} else {
			for (String c : catNames.split("\n")) {
				if (Loadable.hasOfName(ModuleCategory.class, c)) {
					openCategories.add(ModuleCategory.ofName(c));
				}
			}
		}
		// Copying into the snapshot keeps the first tick from rewriting unchanged PREFS.
		prevOpenCategories.addAll(openCategories);
		
		catNames = AirshipGame.PREFS.get("openDecalCategories", null);
		if (catNames != null) {
			for (String c : catNames.split("\n")) {
				if (Loadable.hasOfName(DecalCategory.class, c)) {
					openDecalCategories.add(DecalCategory.ofName(c));
				}
			}
		}
		prevOpenDecalCategories.addAll(openDecalCategories);
	}
	
	@Override
	public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		if (REMOVE.machineImgCache != null) {
			((Image) REMOVE.machineImgCache).setFilter(SGL.GL_NEAREST);
		}
		
		if (us.hideUI) {
			return;
		}
		if (!(us.intent instanceof EditShipIntent)) return;
		// The palette draws with the DAY spritesheet; the previous one is restored at the end, and
		// the early returns come before any switch.
		String currentPostfix = Appearance.currentPostfix;
		if (!currentPostfix.equals("DAY")) {
			Appearance.switchSpritesheet("DAY");
		}
		
		final EditShipIntent esi = (EditShipIntent) us.intent;
		final Airship ship = ((SingleShipIntent) us.intent).getShip(us);
		coa = esi.getArms(us);
		
		int x = MyDraw.PANEL_INSET;
		int y = us.panel(EditInfoPanel.class).myHeight + MyDraw.TOP_BAR_H + MyDraw.BUTTON_SPACING;
		int w = us.panel(EditInfoPanel.class).myWidth - MyDraw.PANEL_INSET - MyDraw.WINDOW_INSET;
		
		// Mode toggles fill two columns, e.g. w 200 with spacing 4 gives buttons 98 wide.
		int buttonW = (w - MyDraw.BUTTON_SPACING) / 2;
		boolean rightColumn = false;
		
		ChallengeInfoFloat csi = us.findFloat(ChallengeInfoFloat.class);
		
		if (!(us.intent instanceof ChallengeEditShipIntent) || (((ChallengeEditShipIntent) us.intent).challenge.showEditModeSelectors)) {
			for (final EditMode em : EditMode.values()) {
				d.toggle(x + (rightColumn ? buttonW + MyDraw.BUTTON_SPACING : 0), y, buttonW, em.getName(), em.getShortcut(), new InputRunnable() {
					@Override public void run(Input in) {
						esi.mode = em;
					}
				}, esi.mode == em, true);
				csi.editModeRects.get(em).x = x + (rightColumn ? buttonW + MyDraw.BUTTON_SPACING : 0);
				csi.editModeRects.get(em).y = y;
				csi.editModeRects.get(em).w = buttonW;
				csi.editModeRects.get(em).h = MyDraw.BUTTON_H;
				// y moves down only after a right-column button, so pairs share a row.
				if (rightColumn) {
					y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
					rightColumn = false;
				} else {
					rightColumn = true;
				}
			}
			// An odd number of modes leaves a half-filled last row that still needs its height.
			if (rightColumn) {
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		
		final EditPalettePanel epp = this;
		
		if (!(us.intent instanceof ChallengeEditShipIntent)) {
			// Same toggle logic as ENTER in tick: selects the first match if nothing was chosen,
			// resets scroll and clears the text.
			d.toggle(x, y, w, Lang._t("Search"), "ENTER", new InputRunnable() {
				@Override public void run(Input in) {
					if (!searchSelectionMade) {
						esi.mode.selectFirst(us, epp, ship);
					}
					modeBars.get(esi.mode).offset = 0;
					searching = !searching;
					searchField.setText("");
					searchSelectionMade = false;
				}
			}, searching, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		
		if (searching) {
			searchField.render(x, y, w, d, sm, d.hs, cursor);
			y += MyDraw.textFieldH() + MyDraw.BUTTON_SPACING;
		}
		// Height left for the list; the fill button, remove button, bottom area and image are
		// subtracted below.
		int h = sm.height - y - MyDraw.PANEL_INSET;
		
		final EditPalettePanel p = this;
		
		if (esi.mode.canFill) {
			h -= MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H;
			// The fill button is pinned to the screen bottom instead of following y.
			d.button(x, sm.height - MyDraw.BUTTON_H - MyDraw.PANEL_INSET, w, esi.mode.fillText(spaceDown, us, p, ship), Keys.get("edit_fill", "I"), new InputRunnable() {
				@Override public void run(Input in) {
					esi.mode.fill(in, us, p, ship);
					ship.updateWeight();
				}
			}, esi.mode.fillEnabled(us, this, ship));
		}
		
		// In challenges, remove is offered only in module mode with a non-empty editTypes set.
		if (esi.mode.hasRemove() && (!(us.intent instanceof ChallengeEditShipIntent) || ((esi.mode == EditMode.MODULES) && !((ChallengeEditShipIntent) esi).challenge.editTypes.isEmpty()))) {
			esi.mode.drawRemove(d, x, y, w, us, p);
			
			csi.removeButtonRect.x = x;
			csi.removeButtonRect.y = y;
			csi.removeButtonRect.w = w;
			csi.removeButtonRect.h = MyDraw.BUTTON_H;

			h -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		
		int bottomHeight = esi.mode.bottomHeight(d, w, us, this);
		h -= bottomHeight;
		
		// Image height keeps its aspect at width w - 4 plus a 4-pixel border, e.g. 100x50 source
		// with w 204 takes 100 + 4 plus spacing.
		if (ad != null) {
			h -= (ad.srcHeight * (w - 4)) / (ad.srcWidth) + 4 + MyDraw.UI_SPACING;
		}
		
		// The visible list bounds are kept for other code to read.
		listTop = y;
		listBottom = y + h;
		
		// In challenges the list is drawn only when mode selectors show, or in module mode with
		// editable types.
		if (us.intent instanceof ChallengeEditShipIntent) {
			ChallengeEditShipIntent cesi = (ChallengeEditShipIntent) us.intent;
			if (cesi.challenge.showEditModeSelectors || (esi.mode == EditMode.MODULES && !cesi.challenge.editTypes.isEmpty())) {
				modeBars.get(esi.mode).draw(d, x, y, w, h, esi.mode.getList(us, this, ship), esi.mode);
			}
		} else {
			modeBars.get(esi.mode).draw(d, x, y, w, h, esi.mode.getList(us, this, ship), esi.mode);
		}
		y += h;
		
		esi.mode.drawBottom(d, x, y, w, us, p);
		y += bottomHeight + MyDraw.UI_SPACING;
		
		if (ad != null) {
			d.blit(ad, x + 2, y + 2, w - 4, (ad.srcHeight * (w - 4)) / (ad.srcWidth));
			d.drawPanelBorder(x, y, w, (ad.srcHeight * (w - 4)) / (ad.srcWidth) + 4);
		}
		
		if (!currentPostfix.equals(Appearance.currentPostfix)) {
			Appearance.switchSpritesheet(currentPostfix);
		}
	}
	
	/**
	 * Picks the most used visible armour on the ship, skipping NONE; ties keep the type met first,
	 * and a ship with no counted tiles gets MED_WOOD if mobile, else STONE_WALL.
	 */
	public static strictfp ArmourType guessArmourType(Airship ship) {
		ArmourType best = ship.type.mobile ? ArmourType.ofName("MED_WOOD") : ArmourType.ofName("STONE_WALL");
		int bestCount = 0;
		for (ArmourType at : Loadable.all(ArmourType.class)) {
			if (at == ArmourType.ofName("NONE") || at.hidden) { continue; }
			int count = 0;
			for (Tile t : ship.tiles) {
				if (t.armour.type == at) { count++; }
			}
			if (count > bestCount) { best = at; bestCount = count; }
		}
		return best;
	}
	
	@Override
	public strictfp void tick(Input in, int ms, UniScreen us) {
		if (!(us.intent instanceof EditShipIntent)) return;
		
		spaceDown = in.keyDown("SPACE");
		
		// Persists open categories only when the set differs from the last snapshot, one name per
		// line.
		if (!openCategories.equals(prevOpenCategories)) {
			prevOpenCategories.clear();
			prevOpenCategories.addAll(openCategories);
			StringBuilder sb = new StringBuilder();
			for (ModuleCategory mc : openCategories) {
				sb.append(mc.name).append("\n");
			}
			AirshipGame.PREFS.put("openModuleCategories", sb.toString());
			AirshipGame.PREFS.save();
		}
		
		if (!openDecalCategories.equals(prevOpenDecalCategories)) {
			prevOpenDecalCategories.clear();
			prevOpenDecalCategories.addAll(openDecalCategories);
			StringBuilder sb = new StringBuilder();
			for (DecalCategory dc : openDecalCategories) {
				sb.append(dc.name).append("\n");
			}
			AirshipGame.PREFS.put("openDecalCategories", sb.toString());
			AirshipGame.PREFS.save();
		}
		
		this.ms += ms;
		final EditShipIntent esi = (EditShipIntent) us.intent;
		final Airship ship = esi.getShip(us);
		
		int x = MyDraw.PANEL_INSET;
		// Uses a fixed offset of four button rows plus spacing rather than the layout draw
		// computed.
		int y = us.panel(EditInfoPanel.class).myHeight + MyDraw.TOP_BAR_H + MyDraw.BUTTON_SPACING * 5 + MyDraw.BUTTON_H * 4;
		int w = us.panel(EditInfoPanel.class).myWidth - MyDraw.PANEL_INSET - MyDraw.WINDOW_INSET;
		int h = in.mode().height - y - MyDraw.PANEL_INSET;
		
		modeBars.get(esi.mode).tick(in, x, y, w, h);
		
		if (lastShip != ship) {
			lastShip = ship;
			if (lastShip != null) {
				lastArmourType = guessArmourType(lastShip);
			}
		}
		
		// Mode, fill and remove shortcuts are ignored while text is being typed.
		if (!us.textInputOccurring()) {
			if (!(us.intent instanceof ChallengeEditShipIntent) || (((ChallengeEditShipIntent) us.intent).challenge.showEditModeSelectors)) {
				for (EditMode em : EditMode.values()) {
					if (in.keyPressed(em.getShortcut())) {
						esi.mode = em;
					}
				}
			}

			if (in.keyPressed(Keys.get("edit_fill", "I")) && esi.mode.canFill && esi.mode.fillEnabled(us, this, ship)) {
				esi.mode.fill(in, us, this, ship);
				ship.updateWeight();
			}
			
			if (in.keyPressed(Keys.get("edit_remove", "K")) && esi.mode.hasRemove()) {
				esi.mode.doToggleRemove(us, this);
			}
		}
		
		if (searching) {
			searchField.input(in, in.cursor(), in.clicked(), ms);
			// Result stepping needs search text, so arrow keys do nothing in an empty search.
			if (!searchField.getText().isEmpty()) {
				if (in.keyPressed("DOWN")) {
					esi.mode.stepSelect(1, us, this, ship);
					searchSelectionMade = true;
				}
				if (in.keyPressed("UP")) {
					esi.mode.stepSelect(-1, us, this, ship);
					searchSelectionMade = true;
				}
			}
		}
		
		// ENTER toggles search outside challenges, even while typing when the search field is the
		// input.
		if (!(us.intent instanceof ChallengeEditShipIntent) && (searching || !us.textInputOccurring()) && in.keyPressed("ENTER")) {
			if (!searchSelectionMade && !searchField.getText().isEmpty()) {
				esi.mode.selectFirst(us, this, ship);
			}
			modeBars.get(esi.mode).offset = 0;
			searching = !searching;
			searchField.setText("");
			searchSelectionMade = false;
		}
		
		// Escape first closes search; only when search is closed does it cancel a pending replace.
		if (chatEnabled(us) && in.keyPressed("ESCAPE")) {
			if (searching) {
				modeBars.get(esi.mode).offset = 0;
				searching = !searching;
				searchField.setText("");
				searchSelectionMade = false;
			} else {
				replaceModuleSrc = null;
				replaceArmourSrc = null;
				replacePaintSrc = null;
				replaceDecalSrc = null;
			}
		}
	}
	
	/**
	 * When null, draw reserves no space and blits nothing.
	 */
	public Img ad = AprilAds.getShortImg();
	
	/**
	 * Each selector returns null unless the current tool is the matching placement or paint tool.
	 */
	public strictfp ArmourType armSel(UniScreen us) { return us.tool instanceof PlaceArmourTool ? ((PlaceArmourTool) us.tool).at : null; }	
	public strictfp DecalType decSel(UniScreen us) { return us.tool instanceof PlaceDecalTool ? ((PlaceDecalTool) us.tool).dt : null; }	
	public strictfp ModuleType modSel(UniScreen us) { return us.tool instanceof PlaceModuleTool ? ((PlaceModuleTool) us.tool).mt : null; }
	public strictfp PaintType paintSel(UniScreen us) { return us.tool instanceof PaintArmourTool ? ((PaintArmourTool) us.tool).pt : null; }
	
	@Override public strictfp boolean chatEnabled(UniScreen us) {
		return searching || replaceModuleSrc != null || replaceArmourSrc != null || replacePaintSrc != null || replaceDecalSrc != null;
	}
	
	@Override public strictfp boolean arrowKeysInUse(UniScreen us) {
		return searching;
	}
	
	/**
	 * The city's owner, overridden by the player of a strategic or multiplayer intent; null when
	 * there is no city and no such intent.
	 */
	public static strictfp Empire owner(UniScreen us) {
		Empire owner = us.city == null ? null : us.wm.owner(us.city);
		if (us.intent instanceof DesignFromStrategicIntent) {
			owner = ((DesignFromStrategicIntent) us.intent).ss.w.player;
		}
		if (us.intent instanceof RefitFromStrategicIntent) {
			owner = ((RefitFromStrategicIntent) us.intent).ss.w.player;
		}
		if (us.intent instanceof MultiplayerEditShipIntent) {
			owner = ((MultiplayerEditShipIntent) us.intent).ss.w.player;
		}
		return owner;
	}
	
	/**
	 * Claims the scroll only when the cursor lies within the info panel's width.
	 */
	@Override
	public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		if (us.hideUI) { return false; }
		if (!(us.intent instanceof EditShipIntent)) return false;
		return cursor != null && (cursor.x <= us.panel(EditInfoPanel.class).myWidth);
	}
}
