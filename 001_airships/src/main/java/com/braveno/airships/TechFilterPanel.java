/*
 * Lists every tech tier in a scrollable column beside the ship editor so the user can choose which
 * tech choices the edited ship may use. Each frame, draw picks up the intent, ship and owner, and
 * seeds the intent's disabledTechs set when it is empty. It then rebuilds the ship's bonuses and
 * lays out rows for the scroll bar. The scroll bar calls back getHeight and the per-row draw,
 * whose click hooks call enable or disable and then updateBonusesAndRepairIfNeeded. The disabled
 * set lives on the EditShipIntent, while usedTechs is rebuilt on every update.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.HashSet;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.DARK_BG;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SIDE_CLEARANCE;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.ScrollBar.SCROLL_BAR_W;

public class TechFilterPanel implements UniScreen.InfoPanel, ScrollBar.ScrollElementAdapter<Integer> {
	/**
	 * Each marker icon has a BG companion that the row draw blits in DARK_BG first, directly under
	 * the foreground icon.
	 */
	final Img
			used = new Img("ui", 224, 384, 16, 16, false),
			bonusRequired = new Img("ui", 464, 384, 16, 16, false),
			researched = new Img("ui", 560, 384, 16, 16, false),
			researchedBG = new Img("ui", 576, 384, 16, 16, false),
			bonusRequiredBG = new Img("ui", 592, 384, 16, 16, false),
			usedBG = new Img("ui", 608, 384, 16, 16, false);
	private final ScrollBar sb = new ScrollBar();
	/**
	 * Last layout computed by draw, and all zero while the panel is hidden; tick, doScroll and the
	 * tile hooks' clipping read it.
	 */
	public IntRect area = new IntRect();
	/**
	 * Captured in draw; every helper below dereferences it, so they rely on draw having run at
	 * least once.
	 */
	private EditShipIntent esi;
	public boolean active = false;
	/**
	 * Choices that provide the required tech of some module or armour tile currently on the ship.
	 */
	private final HashSet<Tech.Choice> usedTechs = new HashSet<Tech.Choice>();
	private Empire owner;
	private Airship editShip;
	
	public strictfp boolean isVisible(UniScreen us) { return active && !us.hideUI && us.intent instanceof EditShipIntent; };
	
	/**
	 * Rebuilds usedTechs from the ship's modules and tiles, then builds the bonus set from the
	 * owner's bonuses (or the standard set), adds every choice's bonuses of every tech, and strips
	 * those of disabled choices. The same set object goes into both currentBonuses and
	 * constructionBonuses.
	 */
	private strictfp void updateBonusesAndRepairIfNeeded() {
		BonusSet old = editShip.currentBonuses;
		usedTechs.clear();
		for (int i = 0; i < editShip.modules.size(); i++) {
			ModuleType mt = editShip.modules.get(i).type;
			if (mt.getRequired() != null) {
				Tech.Choice c = Tech.findProvider(mt.getRequired());
				if (c != null) { usedTechs.add(c); }
			}
		}
		for (int i = 0; i < editShip.tiles.size(); i++) {
			ArmourType at = editShip.tiles.get(i).armour.type;
			if (at.required != null) {
				Tech.Choice c = Tech.findProvider(at.required);
				if (c != null) { usedTechs.add(c); }
			}
		}
		
		// Works on a clone rather than on the owner's or standard set itself, since the adds and
		// removes below change it.
		BonusSet setToUse = (owner == null) ? Bonus.standardSet.clone() : owner.bonuses.clone();
		for (Tech t : Loadable.all(Tech.class)) {
			for (Tech.Choice c : t.choices) {
				setToUse.addAll(c.bonuses);
			}
		}
		// Removal runs after all additions, so the disabled choices have the last word.
		for (Tech.Choice c : esi.disabledTechs) {
			setToUse.removeAll(c.bonuses);
		}
		
		editShip.currentBonuses = setToUse;
		editShip.constructionBonuses = setToUse;
		
		// Draw calls this every frame, so repair runs only when the resulting set differs from the
		// previous one.
		if (!old.equals(editShip.currentBonuses)) {
			editShip.repair();
		}
	}
	
	/**
	 * The bonus update runs before the active check, so the filter keeps affecting the ship even
	 * while the panel is toggled off.
	 */
	@Override public strictfp void draw(final MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		if (!(us.intent instanceof EditShipIntent)) { area.x = 0; area.y = 0; area.w = 0; area.h = 0; return; }
		esi = (EditShipIntent) us.intent;
		Airship ship = esi.getShip(us);
		this.editShip = ship;
		owner = EditPalettePanel.owner(us);
		// An empty set is seeded from the owner's researched techs, or from the providers of the
		// standard bonuses when there is no owner.
		if (esi.disabledTechs.isEmpty()) {
			if (owner != null) {
				enableResearchedTechs();
			} else {
				enableDefaultTechs();
			}
		}
		updateBonusesAndRepairIfNeeded();
		if (!active || us.hideUI) { area.x = 0; area.y = 0; area.w = 0; area.h = 0; return; }
		int availableWidth = sm.width / 5;
		availableWidth -= SCROLL_BAR_W + PANEL_INSET * 2;
		int numCols = 1;
		// Tiles are 64 px wide with BUTTON_SPACING between them; e.g. with spacing 4 and 200 px
		// available, 3 columns need 200 ≤ 200 while 4 need 268, giving 3.
		while ((64 * (numCols + 1)) + (BUTTON_SPACING * numCols) <= availableWidth) { numCols++; }
		// The panel is then widened until the enable-techs button label fits across the columns.
		while ((64 * (numCols) + (BUTTON_SPACING * (numCols - 1))) < d.bw(_t("Enable_Researched_Techs"))) { numCols++; }
		
		area.w = (numCols * 64) + ((numCols - 1) * BUTTON_SPACING) + SCROLL_BAR_W + PANEL_INSET * 2;
		area.x = sm.width - area.w - SIDE_CLEARANCE;
		// The panel hangs below the errors panel and stops one text line plus 3 px above the
		// screen bottom.
		area.y = us.panel(EditErrorsPanel.class).bottom + UI_SPACING;
		area.h = sm.height - area.y - FOUNT.lineHeight - 3 - UI_SPACING;
		
		// -666 and -777 are marker rows for the "enable researched/default techs" buttons.
		ArrayList<Integer> els = new ArrayList<Integer>();
		if (owner != null) {
			els.add(-666);
		} else {
			els.add(-777);
		}
		// One row per tier, min to max inclusive, after the single button row.
		for (int t = Tech.getMinTier(); t <= Tech.getMaxTier(); t++) { els.add(new Integer(t)); }
		
		sb.draw(d, area.x, area.y, area.w, area.h, els, this);
	}

	@Override public strictfp void tick(Input in, int ms, UniScreen us) {
		if (!active || us.hideUI) { return; }
		if (!(us.intent instanceof EditShipIntent)) { return; }
		// Only the scroll bar sees input here; tile and button clicks go through the hooks
		// registered in draw.
		sb.tick(in, area.x, area.y, area.w, area.h);
	}

	@Override public strictfp boolean chatEnabled(UniScreen us) { return false; }

	@Override public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		if (!active || us.hideUI) { return false; }
		if (!(us.intent instanceof EditShipIntent)) { return false; }
		// Claims the wheel only while the cursor is over the panel; a hidden panel has a zero
		// area.
		return area.contains(cursor);
	}

	@Override public strictfp boolean arrowKeysInUse(UniScreen us) { return false; }

	/**
	 * Must match the row draw's layout: toggle button, the used-count line, then a grid using the
	 * same column formula. E.g. 5 choices in 3 columns give 2 rows, so the grid is 2*64 +
	 * BUTTON_SPACING tall.
	 */
	@Override public strictfp int getHeight(Integer tier, MyDraw d, int availableWidth) {
		if (tier == -666 || tier == -777) {
			return BUTTON_H + BUTTON_SPACING;
		}
		int numCols = 1;
		while ((64 * (numCols + 1)) + (BUTTON_SPACING * numCols) <= availableWidth) { numCols++; }
		int numRows = (int) Math.ceil(numTechs(tier) * 1.0 / numCols);
		
		return BUTTON_H + Math.max(16, FOUNT.lineHeight) + UI_SPACING * 2 + ((64 + BUTTON_SPACING) * numRows - BUTTON_SPACING) + UI_SPACING;
	}
	
	private strictfp int numUsed(int tier) {
		int n = 0;
		// Tech.layout is indexed by tier offset from the minimum tier; null slots are gaps and are
		// skipped.
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			for (int j = 0; j < col[i].choices.size(); j++) {
				if (usedTechs.contains(col[i].choices.get(j))) { n++; };
			}
		}
		return n;
	}
	
	private strictfp int numTechs(int tier) {
		int n = 0;
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			n += col[i].choices.size();
		}
		return n;
	}
	
	/**
	 * A tech counts as enabled if any one of its choices is; the tier is all-enabled only when
	 * every non-null tech has one.
	 */
	private strictfp boolean allEnabled(int tier) {
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			boolean anyEnabled = false;
			for (int j = 0; j < col[i].choices.size(); j++) {
				anyEnabled |= !esi.disabledTechs.contains(col[i].choices.get(j));
			}
			if (!anyEnabled) { return false; }
		}
		return true;
	}
	
	/**
	 * Enabling the first choice of each tech also disables that tech's other choices, through
	 * enable.
	 */
	private strictfp void enableAll(int tier) {
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			enable(col[i].choices.get(0));
		}
	}
	
	private strictfp void disableAll(int tier) {
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			for (int j = 0; j < col[i].choices.size(); j++) {
				disable(col[i].choices.get(j));
			}
		}
	}
	
	private strictfp boolean enabled(Tech.Choice c) {
		return !esi.disabledTechs.contains(c);
	}
	
	/**
	 * For each prerequisite, including c itself, every choice of that tech is disabled first and
	 * then only the prerequisite choice is re-enabled. The add-then-remove order keeps one choice
	 * per tech along the chain.
	 */
	private strictfp void enable(Tech.Choice c) {
		ArrayList<Tech.Choice> prereqs = c.getAllPrerequisitesIncludingThis();
		for (int i = 0; i < prereqs.size(); i++) {
			for (Tech.Choice c2 : prereqs.get(i).tech.choices) {
				esi.disabledTechs.add(c2);
			}
			esi.disabledTechs.remove(prereqs.get(i));
		}
	}
	
	/**
	 * Disables every choice of each dependent tech, so c's sibling choices end up disabled too.
	 */
	private strictfp void disable(Tech.Choice c) {
		ArrayList<Tech.Choice> deps = c.getAllDependenciesIncludingThis();
		for (int i = 0; i < deps.size(); i++) {
			for (Tech.Choice c2 : deps.get(i).tech.choices) {
				esi.disabledTechs.add(c2);
			}
		}
	}
	
	/**
	 * Starts from everything disabled and then re-enables only the owner's researched choices.
	 */
	private strictfp void enableResearchedTechs() {
		for (Tech t : Loadable.all(Tech.class)) { esi.disabledTechs.addAll(t.choices); }
		for (Tech.Choice c : owner.techs) { esi.disabledTechs.remove(c); }
	}
	
	private strictfp void enableDefaultTechs() {
		for (Tech t : Loadable.all(Tech.class)) { esi.disabledTechs.addAll(t.choices); }
		for (Bonus b : Tech.getStandardBonuses().list()) {
			Tech.Choice c = Tech.findProvider(b);
			esi.disabledTechs.remove(c);
		}
	}
	
	/**
	 * Rows -666 and -777 draw a single button. The y + BUTTON_H > area.y checks skip buttons
	 * scrolled above the panel's top edge.
	 */
	@Override public strictfp void draw(final Integer tier, final MyDraw d, final int x, int y, int width) {
		if (tier == -666) {
			if (y + BUTTON_H > area.y) {
				d.button(x, y, width, _t("Enable_Researched_Techs"), new Runnable() {
					public void run() {
						enableResearchedTechs();
						updateBonusesAndRepairIfNeeded();
					}
				});
			}
			return;
		}
		if (tier == -777) {
			if (y + BUTTON_H > area.y) {
				d.button(x, y, width, _t("Enable_Default_Techs"), new Runnable() {
					public void run() {
						enableDefaultTechs();
						updateBonusesAndRepairIfNeeded();
					}
				});
			}
			return;
		}
		if (y + BUTTON_H > area.y) {
			// The label shows the tier one-based; clicking disables the whole tier if every tech
			// has a choice enabled, otherwise enables it.
			d.toggle(x, y, width, _t("tier_x", tier + 1), null, new InputRunnable() {
				public void run(Input in) {
					if (allEnabled(tier)) {
						disableAll(tier);
					} else {
						enableAll(tier);
					}
					updateBonusesAndRepairIfNeeded();
				}
			}, allEnabled(tier), true);
		}
		
		y += BUTTON_H + UI_SPACING;
		// The 16 px icon is centred on the text line by offsetting half its height.
		d.blit(usedBG, DARK_BG, x, y + FOUNT.lineHeight / 2 - 8);
		d.blit(used, x, y + FOUNT.lineHeight / 2 - 8);
		d.text(_t("x_Techs_Used", numUsed(tier)), FOUNT, x + 16 + BUTTON_SPACING, y);
		y += Math.max(16, FOUNT.lineHeight) + UI_SPACING;
		int numCols = 1;
		while ((64 * (numCols + 1)) + (BUTTON_SPACING * numCols) <= width) { numCols++; }
		
		int colI = 0;
		Tech[] col = Tech.layout[tier - Tech.getMinTier()];
		for (int i = 0; i < col.length; i++) {
			if (col[i] == null) { continue; }
			for (int j = 0; j < col[i].choices.size(); j++) {
				final Tech.Choice c = col[i].choices.get(j);
				int xx = x + colI * (64 + BUTTON_SPACING);
				// Hover state only picks the tint for disabled tiles drawn through the re-tone
				// shader.
				boolean hilit = d.cursor().x >= xx && d.cursor().x <= xx + 64 && d.cursor().y >= y && d.cursor().y <= y + 64;
				String tt = _t("tech_" + c.name);
				if (enabled(c)) {
					tt += "\n" + _t("Enabled");
					d.blit(c.img, xx, y);
				} else {
					tt += "\n" + _t("Click_to_enable");
					// Disabled tiles are darkened with the re-tone shader when it loaded, or
					// tinted with DARK_BG otherwise.
					TechScreen.loadShader();
					if (TechScreen.reToneShader == null) {
						d.blit(c.img, DARK_BG, xx, y);
					} else {
						TechScreen.reToneBlit(d, xx, y, c.img, DARK_BG, (hilit ? TechScreen.UNAVAILABLE_TECH : DARK_BG));
					}
				}
				if (owner != null) {
					if (owner.techs.contains(c)) {
						tt += "\n" + _t("Tech_Researched");
						d.blit(researchedBG, DARK_BG, xx, y + 64 - 16);
						d.blit(researched, xx, y + 64 - 16);
						// Each badge along the tile's bottom edge shifts xx by 18 so the next
						// badge sits beside it.
						xx += 18;
					} else {
						tt += "\n" + _t("Tech_Not_Researched");
					}
				}
				if (c.tech.requiresBonus != null) {
					Charge charge = Charge.bonusGiver(c.tech.requiresBonus);
					if (charge == null) {
						d.blit(bonusRequiredBG, DARK_BG, xx, y + 64 - 16);
						d.blit(bonusRequired, xx, y + 64 - 16);
					} else {
						Img ci = charge.app.frames.get(0);
						// Eight DARK_BG copies offset by one pixel around the icon form an outline
						// before the icon itself is drawn.
						d.blit(ci, DARK_BG, xx - 1, y + 64 - 16 - 1);
						d.blit(ci, DARK_BG, xx, y + 64 - 16 - 1);
						d.blit(ci, DARK_BG, xx + 1, y + 64 - 16 - 1);
						d.blit(ci, DARK_BG, xx + 1, y + 64 - 16);
						d.blit(ci, DARK_BG, xx + 1, y + 64 - 16 + 1);
						d.blit(ci, DARK_BG, xx, y + 64 - 16 + 1);
						d.blit(ci, DARK_BG, xx - 1, y + 64 - 16 + 1);
						d.blit(ci, DARK_BG, xx - 1, y + 64 - 16);
						d.blit(ci, xx, y + 64 - 16);
					}
					xx += 18;
					tt += "\n" + _t("Requires_bonus_x", c.tech.requiresBonus.getName());
				}
				if (usedTechs.contains(c)) {
					tt += "\n" + _t("Tech_Used");
					d.blit(usedBG, DARK_BG, xx, y + 64 - 16);
					d.blit(used, xx, y + 64 - 16);
				}
				// Restores the tile's left edge after the badge offsets.
				xx = x + colI * (64 + BUTTON_SPACING);
				// Hooks and tooltips are clipped to the panel top; e.g. a tile at area.y - 20 gets
				// a 44 px tall hit area, and one fully above gets none.
				int constrainedY = Math.max(area.y, y);
				int constrainedH = 64 + y - constrainedY;
				if (constrainedH > 0) {
					d.hook(xx, constrainedY, 64, constrainedH, new Hook(Hook.Type.MOUSE_1_CLICKED) { public void run(Input input, Pt mp, Hook.Type t) {
						if (enabled(c)) {
							disable(c);
						} else {
							enable(c);
						}
						updateBonusesAndRepairIfNeeded();
					}});
					d.tooltip(x + colI * (64 + BUTTON_SPACING), constrainedY, 64, constrainedH, tt);
				}
				
				colI++;
				// Wraps to a new 64 px row once numCols tiles are placed.
				if (colI == numCols) {
					colI = 0;
					y += 64 + BUTTON_SPACING;
				}
			}
		}
	}
}
