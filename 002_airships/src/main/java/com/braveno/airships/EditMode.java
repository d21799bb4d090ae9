package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

/**
 * What the ship editor's palette offers: ARMOUR (armour types and paints, armour fill, armour removal) or MODULES
 * (module and decal categories with their types, module removal, the paint of new decals and outer modules). Each mode
 * makes the palette's list and draws its entries; a click on an entry picks the tool that places it, or, while a
 * replace source is set, puts it in place of the source everywhere on the ship.
 */
public strictfp enum EditMode implements ScrollBar.ScrollElementAdapter<Object> {
	ARMOUR(true, "A"), MODULES(false, "M");

	/** The list entry that takes the paint off. */
	public static final String NO_PAINT = "NO_PAINT";
	/** The list header above the paints. */
	public static final String PAINTS = "PAINTS";
	public static final Clr SELECTED_BG = new Clr(255, 255, 255, 60);

	public final boolean canFill;
	private final String shortcut;
	/** The screen, palette and ship of the last getList, for drawing its entries. */
	private UniScreen us;
	private EditPalettePanel p;
	private Airship ship;

	EditMode(boolean canFill, String shortcut) {
		this.canFill = canFill;
		this.shortcut = shortcut;
	}

	public String getName() {
		return Lang._t(this == ARMOUR ? "Armour" : "Modules");
	}

	public String getShortcut() {
		return shortcut;
	}

	public boolean hasRemove() {
		return true;
	}

	// ---- the list ----

	public List getList(UniScreen us, EditPalettePanel p, Airship ship) {
		this.us = us;
		this.p = p;
		this.ship = ship;
		ArrayList<Object> l = new ArrayList<>();
		String search = p.searching ? p.searchField.getText().trim().toLowerCase(Locale.ENGLISH) : "";
		if (this == MODULES) {
			if (us.intent instanceof ChallengeEditShipIntent && !((ChallengeEditShipIntent) us.intent).challenge.editTypes.isEmpty()) {
				for (ModuleType mt : Loadable.all(ModuleType.class)) {
					if (((ChallengeEditShipIntent) us.intent).challenge.editTypes.contains(mt)) { l.add(mt); }
				}
				return l;
			}
			for (ModuleCategory mc : Loadable.all(ModuleCategory.class)) {
				ArrayList<ModuleType> ms = new ArrayList<>();
				for (ModuleType mt : mc.getContents()) {
					if (offered(mt) && matches(mt.getName(), search)) { ms.add(p.showFlippedModules ? mt.getFlippedIfAvailable() : mt); }
				}
				if (search.isEmpty()) { l.add(mc); }
				if ((!search.isEmpty() || p.openCategories.contains(mc))) { l.addAll(ms); }
			}
			if (us.intent instanceof ChallengeEditShipIntent && !us.intent.canSelectModulesAndDecals()) { return l; }
			for (DecalCategory dc : Loadable.all(DecalCategory.class)) {
				ArrayList<DecalType> ds = new ArrayList<>();
				for (DecalType dt : Loadable.all(DecalType.class)) {
					if (dt.category == dc && dt.getVariantGroupHeadOrThis() == dt && dt.getSymmetryGroupHead() == dt && matches(dt.getName(), search)) { ds.add(dt); }
				}
				if (search.isEmpty()) { l.add(dc); }
				if (!search.isEmpty() || p.openDecalCategories.contains(dc)) { l.addAll(ds); }
			}
		} else {
			for (ArmourType at : Loadable.all(ArmourType.class)) {
				if (offered(at) && matches(at.getName(), search)) { l.add(at); }
			}
			if (search.isEmpty()) { l.add(PAINTS); }
			if (matches(Lang._t("No_paint"), search)) { l.add(NO_PAINT); }
			for (PaintType pt : PaintType.values()) {
				if (matches(pt.getName(), search)) { l.add(pt); }
			}
		}
		return l;
	}

	private static boolean matches(String name, String search) {
		return search.isEmpty() || name.toLowerCase(Locale.ENGLISH).contains(search);
	}

	/** Whether the palette offers a module type for the ship: shown, for its type, unflipped, and within its techs. */
	private boolean offered(ModuleType mt) {
		return !mt.hidden() && mt.availableFor(ship.type) && !mt.isFlipped() && allowed(mt.getRequired());
	}

	private boolean offered(ArmourType at) {
		return !at.hidden && at != ArmourType.ofName("NONE") && at.getVariantGroupHeadOrThis() == at && allowed(at.required);
	}

	private boolean allowed(Bonus b) {
		return b == null || (ship.currentBonuses.contains[b.ordinal()] && (!(us.intent instanceof EditShipIntent) || ((EditShipIntent) us.intent).hasTechBonus(b)));
	}

	/** Whether the entry is a type or paint that can be picked (not a header). */
	private static boolean selectable(Object o) {
		return !(o instanceof ModuleCategory || o instanceof DecalCategory || o == PAINTS);
	}

	/** Whether the entry is what the current tool places. */
	private boolean isSelected(Object o, UniScreen us, EditPalettePanel p) {
		if (o instanceof ModuleType) { return p.modSel(us) == o; }
		if (o instanceof ArmourType) { return p.armSel(us) != null && p.armSel(us).getVariantGroupHeadOrThis() == o; }
		if (o instanceof DecalType) { return p.decSel(us) != null && p.decSel(us).getSymmetryGroupHead().getVariantGroupHeadOrThis() == o; }
		if (o instanceof PaintType) { return us.tool instanceof PaintArmourTool && p.paintSel(us) == o; }
		if (o == NO_PAINT) { return us.tool instanceof PaintArmourTool && p.paintSel(us) == null; }
		return false;
	}

	public void selectFirst(UniScreen us, EditPalettePanel p, Airship ship) {
		for (Object o : getList(us, p, ship)) {
			if (selectable(o)) {
				select(o, us, p, ship);
				return;
			}
		}
	}

	/** Picks the entry dir places after (dir > 0) or before the picked one, among the pickable ones. */
	public void stepSelect(int dir, UniScreen us, EditPalettePanel p, Airship ship) {
		ArrayList<Object> l = new ArrayList<>();
		int at = -1;
		for (Object o : getList(us, p, ship)) {
			if (!selectable(o)) { continue; }
			if (isSelected(o, us, p)) { at = l.size(); }
			l.add(o);
		}
		if (l.isEmpty()) { return; }
		int i = at == -1 ? (dir > 0 ? 0 : l.size() - 1) : StrictMath.max(0, StrictMath.min(l.size() - 1, at + dir));
		select(l.get(i), us, p, ship);
	}

	/** A click on an entry: opens or closes a category, replaces the replace source, or picks the tool. */
	private void select(Object o, UniScreen us, EditPalettePanel p, Airship ship) {
		if (o instanceof ModuleCategory) {
			if (!p.openCategories.remove(o)) { p.openCategories.add((ModuleCategory) o); }
			return;
		}
		if (o instanceof DecalCategory) {
			if (!p.openDecalCategories.remove(o)) { p.openDecalCategories.add((DecalCategory) o); }
			return;
		}
		if (replace(o, us, p, ship)) { return; }
		if (o instanceof ModuleType) {
			if (p.modSel(us) != o) { us.tool = new PlaceModuleTool((ModuleType) o); }
		} else if (o instanceof ArmourType) {
			ArmourType head = (ArmourType) o;
			if (isSelected(o, us, p)) { p.incrementArmourIndex(head); }
			ArmourType at = head.getVariants().get(p.getVariantIndex(head, head.getVariants()));
			us.tool = new PlaceArmourTool(at);
			p.lastArmourType = at;
		} else if (o instanceof DecalType) {
			DecalType head = (DecalType) o;
			if (isSelected(o, us, p)) { p.incrementDecalIndex(head); }
			DecalType dt = head.getVariants().get(p.getVariantIndex(head, head.getVariants()));
			if (p.showFlippedDecals && dt.flipped != null) { dt = dt.flipped; }
			if (p.showVerticallyFlippedDecals && dt.verticalFlipped != null) { dt = dt.verticalFlipped; }
			us.tool = new PlaceDecalTool(dt);
		} else if (o instanceof PaintType || o == NO_PAINT) {
			us.tool = new PaintArmourTool(o == NO_PAINT ? null : (PaintType) o);
		}
	}

	/** While a replace source of the entry's kind is set: puts the entry in place of the source all over the ship, and clears the source. */
	private boolean replace(Object o, UniScreen us, EditPalettePanel p, Airship ship) {
		boolean done = false;
		if (o instanceof ModuleType && p.replaceModuleSrc != null) {
			ModuleType from = p.replaceModuleSrc, to = (ModuleType) o;
			for (Module m : new ArrayList<>(ship.modules)) {
				if (m.type == from) { replaceModule(ship, m, to); }
			}
			done = true;
		} else if (o instanceof ArmourType && p.replaceArmourSrc != null) {
			ArmourType at = (ArmourType) o;
			for (Tile t : ship.tiles) {
				if (t.armour.type == p.replaceArmourSrc) { t.armour.setType(at); }
			}
			done = true;
		} else if ((o instanceof PaintType || o == NO_PAINT) && p.replacePaintSrc != null) {
			PaintType pt = o == NO_PAINT ? null : (PaintType) o;
			for (Tile t : ship.tiles) {
				if (t.armour.paint == p.replacePaintSrc) { t.armour.paint = pt; }
			}
			for (Module m : ship.modules) {
				if (m.externalPaint == p.replacePaintSrc) { m.externalPaint = pt; }
			}
			for (Decal d : ship.decals) {
				if (d.paint == p.replacePaintSrc) { d.paint = pt; }
			}
			done = true;
		} else if (o instanceof DecalType && p.replaceDecalSrc != null) {
			DecalType dt = (DecalType) o;
			for (Decal d : new ArrayList<>(ship.decals)) {
				if (d.type != p.replaceDecalSrc) { continue; }
				ship.decals.remove(d);
				if (ship.canAddDecal(dt, d.x, d.y, d.layer, Collections.EMPTY_LIST)) {
					ship.addDecal(dt, d.x, d.y, d.layer).paint = d.paint;
				} else {
					ship.decals.add(d);
				}
			}
			done = true;
		}
		if (done) {
			p.replaceModuleSrc = null;
			p.replaceArmourSrc = null;
			p.replacePaintSrc = null;
			p.replaceDecalSrc = null;
			ship.updateWeight();
			((SingleShipIntent) us.intent).modified(us, true);
		}
		return done;
	}

	/** Puts a module of type to where m is, keeping the armour and paint of the tiles both cover; if it cannot go there, m stays. */
	private static void replaceModule(Airship ship, Module m, ModuleType to) {
		if (!ship.noModuleOverlapsOrObstructions(to, m.x, m.y, true, Collections.singletonList(m))) { return; }
		MovingModule old = new MovingModule(ship, m.x, m.y);
		Module anchor = null;
		for (Module o : ship.modules) {
			if (o != m) {
				anchor = o;
				break;
			}
		}
		int ax = anchor == null ? 0 : anchor.x, ay = anchor == null ? 0 : anchor.y;
		ship.removeModule(m);
		// Taking m off may shrink the grid; the anchor shows by how much.
		int x = old.x + (anchor == null ? 0 : anchor.x - ax), y = old.y + (anchor == null ? 0 : anchor.y - ay);
		if (anchor != null && !ship.canAddModule(to, x, y)) {
			old.add(ship, x, y, Collections.<Module>emptyList(), new int[2]);
			return;
		}
		Module n = ship.quickAddModule(to, x, y);
		n.externalPaint = old.externalPaint;
		for (int dy = 0; dy < StrictMath.min(to.getH(), old.armour.length); dy++) {
			for (int dx = 0; dx < StrictMath.min(to.getW(), old.armour[dy].length); dx++) {
				Tile t = ship.tileAt(n.x + dx, n.y + dy);
				if (t != null && t.module == n && !to.isExternal() && to.getArmourType() == null) {
					t.armour.setType(old.armour[dy][dx]);
					t.armour.paint = old.paint[dy][dx];
				}
			}
		}
	}

	// ---- drawing the entries ----

	private int entryH() {
		return StrictMath.max(32, AGame.FOUNT.lineHeight * 2 + 4);
	}

	public int getHeight(Object o, MyDraw d, int w) {
		return (selectable(o) ? entryH() : MyDraw.BUTTON_H) + MyDraw.BUTTON_SPACING;
	}

	public void draw(final Object o, MyDraw d, int x, int y, int w) {
		final UniScreen us = this.us;
		final EditPalettePanel p = this.p;
		final Airship ship = this.ship;
		Pt c = d.cursor();
		int h = selectable(o) ? entryH() : MyDraw.BUTTON_H;
		boolean hover = c != null && c.x >= x && c.y >= y && c.x < x + w && c.y < y + h;
		if (isSelected(o, us, p)) {
			d.rect(SELECTED_BG, x, y, w, h);
		} else if (hover) {
			d.rect(EditPalettePanel.HOVER, x, y, w, h);
		}
		int textX = x + entryH() + MyDraw.BUTTON_SPACING;
		if (o instanceof ModuleCategory || o instanceof DecalCategory) {
			boolean open = o instanceof ModuleCategory ? p.openCategories.contains(o) : p.openDecalCategories.contains(o);
			if (MyDraw.TRIANGLE_OPEN != null) {
				d.blit(open ? MyDraw.TRIANGLE_OPEN : MyDraw.TRIANGLE_CLOSED, x, y + (h - MyDraw.TRIANGLE_OPEN.srcHeight) / 2);
			}
			String n = Lang._t((o instanceof ModuleCategory ? "mcat_" : "dcat_") + ((Loadable) o).name);
			d.text(MyDraw.TITLE_C + n, AGame.FOUNT, x + MyDraw.BUTTON_SPACING + 16, y + MyDraw.BUTTON_TEXT_Y_OFFSET);
		} else if (o == PAINTS) {
			d.text(MyDraw.TITLE_C + Lang._t("Paint"), AGame.FOUNT, x, y + MyDraw.BUTTON_TEXT_Y_OFFSET);
		} else if (o instanceof ModuleType) {
			ModuleType mt = (ModuleType) o;
			drawFitted(d, mt.getApp(ship.currentBonuses), x, y, entryH(), mt.isFlipped());
			d.text(mt.getName(), AGame.FOUNT, textX, y + 2);
			d.text("[aaaaaa]" + mt.getCost(ship.currentBonuses) + "  " + mt.getW() + "x" + mt.getH(), AGame.FOUNT, textX, y + 2 + AGame.FOUNT.lineHeight);
			ChallengeInfoFloat cif = us.findFloat(ChallengeInfoFloat.class);
			if (cif != null && cif.msg != null && cif.msg.highlightModule == mt) {
				ChallengeInfoFloat.Rectangle r = new ChallengeInfoFloat.Rectangle();
				r.x = x;
				r.y = y;
				r.w = w;
				r.h = h;
				cif.highlight(d, r);
			}
		} else if (o instanceof ArmourType) {
			ArmourType at = (ArmourType) o;
			if (isSelected(o, us, p)) { at = p.armSel(us); }
			ArrayList<Appearance> apps = at.damagedApps.get(ship.currentBonuses);
			if (!apps.isEmpty()) { drawFitted(d, apps.get(0), x, y, entryH(), false); }
			d.text(at.getName(), AGame.FOUNT, textX, y + 2);
			d.text("[aaaaaa]" + at.getCost(ship.currentBonuses) + "  " + at.getHP(ship.currentBonuses) + " HP", AGame.FOUNT, textX, y + 2 + AGame.FOUNT.lineHeight);
		} else if (o instanceof DecalType) {
			DecalType dt = (DecalType) o;
			if (isSelected(o, us, p)) { dt = p.decSel(us); }
			double s = StrictMath.min(1.0, entryH() / (16.0 * StrictMath.max(dt.imgW, dt.h)));
			d.scale(s, s);
			PaintType pt = p.moduleAndDecalPaintSel;
			dt.drawBase(d, x / s, y / s, 0, false, p.coa, ship.getName(), null, 1, org.newdawn.slick.Color.white, 1, null, null, pt == null ? null : pt.getPaintType(p.coa));
			dt.drawCharges(d, x / s, y / s, 0, false, p.coa, ship.getName(), null, 1, org.newdawn.slick.Color.white, 1, null, null);
			dt.drawUnlitCharges(d, x / s, y / s, 0, false, p.coa);
			d.resetTransforms();
			d.text(dt.getName(), AGame.FOUNT, textX, y + 2);
		} else {
			PaintType pt = o == NO_PAINT ? null : (PaintType) o;
			if (pt == null) {
				d.blit(EditPalettePanel.REMOVE, x + entryH() / 2 - 8, y + entryH() / 2 - 8);
			} else {
				d.rect(pt.getTint(p.coa), x + 4, y + 4, entryH() - 8, entryH() - 8);
			}
			d.text(pt == null ? Lang._t("No_paint") : pt.getName(), AGame.FOUNT, textX, y + 2);
		}
		d.hook(x, y, w, h, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt pt, Hook.Type t) {
				select(o, us, p, ship);
			}
		});
	}

	/** Draws an appearance into a square of side sz at x, y, scaled down (never up) to fit. */
	private static void drawFitted(MyDraw d, Appearance app, int x, int y, int sz, boolean flipped) {
		if (app == null) { return; }
		double w = app.width() * 16, h = app.height() * 16;
		double s = StrictMath.min(1.0, sz / StrictMath.max(w, h));
		app.draw(d, x + (sz - w * s) / 2, y + (sz - h * s) / 2, w * s, h * s, 0, null, flipped);
	}

	// ---- fill, remove and the bottom ----

	/** The armour the fill puts on: the armour tool's, else the last one used. */
	private static ArmourType fillArmour(UniScreen us, EditPalettePanel p) {
		return p.armSel(us) != null ? p.armSel(us) : p.lastArmourType;
	}

	private static boolean armourable(Tile t) {
		return !t.module.type.isExternal() && t.module.type.getArmourType() == null;
	}

	/** ARMOUR: with the paint tool, paints the armour (with space held only the unpainted plates); else armours the ship (with space held only the bare tiles). */
	public String fillText(boolean spaceDown, UniScreen us, EditPalettePanel p, Airship ship) {
		if (us.tool instanceof PaintArmourTool) {
			String n = p.paintSel(us) == null ? Lang._t("No_paint") : p.paintSel(us).getName();
			return Lang._t(spaceDown ? "Fill_unpainted_with_x" : "Fill_with_x", n);
		}
		return Lang._t(spaceDown ? "Fill_bare_with_x" : "Fill_with_x", fillArmour(us, p).getName());
	}

	public boolean fillEnabled(UniScreen us, EditPalettePanel p, Airship ship) {
		return canFill && fill(null, us, p, ship, false);
	}

	public void fill(Input in, UniScreen us, EditPalettePanel p, Airship ship) {
		if (fill(in, us, p, ship, true)) {
			((SingleShipIntent) us.intent).modified(us, true);
			if (us.tool instanceof PaintArmourTool && us.intent instanceof EditShipIntent && !((EditShipIntent) us.intent).hasFilledPaint) {
				Analytics.report("hasFilledPaint");
				((EditShipIntent) us.intent).hasFilledPaint = true;
			}
		}
	}

	/** Whether the fill changes any tile; doIt makes the change. */
	private boolean fill(Input in, UniScreen us, EditPalettePanel p, Airship ship, boolean doIt) {
		if (!canFill || ship == null) { return false; }
		boolean onlyBare = in != null && in.keyDown("SPACE");
		boolean changes = false;
		if (us.tool instanceof PaintArmourTool) {
			PaintType pt = p.paintSel(us);
			for (Tile t : ship.tiles) {
				if (t.armour.type == ArmourType.ofName("NONE") || t.armour.paint == pt || (onlyBare && t.armour.paint != null)) { continue; }
				changes = true;
				if (doIt) { t.armour.paint = pt; }
			}
		} else {
			ArmourType at = fillArmour(us, p);
			for (Tile t : ship.tiles) {
				if (!armourable(t) || t.armour.type == at || (onlyBare && t.armour.type != ArmourType.ofName("NONE"))) { continue; }
				changes = true;
				if (doIt) { t.armour.setType(at); }
			}
			if (doIt && changes && at.placeSound != null && in != null) { in.play(at.placeSound, at.placePitch, us.g.volume, 0, 0); }
		}
		return changes;
	}

	/** The remove toggle: ARMOUR takes armour off, MODULES takes modules off; the key is shown, EditPalettePanel takes it. */
	public void drawRemove(MyDraw d, int x, int y, int w, final UniScreen us, final EditPalettePanel p) {
		String label = Lang._t(this == ARMOUR ? "Remove_armour" : "Remove_modules") + " " + MyDraw.BUTTON_HOTKEY_COLOR + Keys.get("edit_remove", "K");
		d.toggle(x, y, w, label, null, new InputRunnable() {
			@Override public void run(Input in) { doToggleRemove(us, p); }
		}, removing(us), true);
	}

	private boolean removing(UniScreen us) {
		return this == ARMOUR ? us.tool instanceof PlaceArmourTool && ((PlaceArmourTool) us.tool).at == ArmourType.ofName("NONE")
				: us.tool instanceof PlaceModuleTool && ((PlaceModuleTool) us.tool).mt == null;
	}

	public void doToggleRemove(UniScreen us, EditPalettePanel p) {
		if (removing(us)) {
			us.tool = this == ARMOUR ? new PlaceArmourTool(p.lastArmourType) : UniScreen.NAVIGATE;
		} else {
			us.tool = this == ARMOUR ? new PlaceArmourTool(ArmourType.ofName("NONE")) : new PlaceModuleTool(null);
		}
	}

	/** MODULES: a row of paints for new decals and outer modules (the first takes none). */
	public int bottomHeight(MyDraw d, int w, UniScreen us, EditPalettePanel p) {
		return this == MODULES ? MyDraw.BUTTON_H + MyDraw.UI_SPACING : 0;
	}

	public void drawBottom(MyDraw d, int x, int y, int w, UniScreen us, final EditPalettePanel p) {
		if (this != MODULES) { return; }
		y += MyDraw.UI_SPACING;
		String label = Lang._t("Paint") + ":";
		d.text(label, AGame.FOUNT, x, y + MyDraw.BUTTON_TEXT_Y_OFFSET);
		int sz = MyDraw.BUTTON_H;
		int bx = x + (int) d.textSize(label, AGame.FOUNT).x + MyDraw.BUTTON_SPACING;
		ArrayList<PaintType> pts = new ArrayList<>();
		pts.add(null);
		pts.addAll(Arrays.asList(PaintType.values()));
		for (final PaintType pt : pts) {
			if (bx + sz > x + w) { break; }
			if (p.moduleAndDecalPaintSel == pt) { d.rect(Clr.WHITE, bx - 2, y - 2, sz + 4, sz + 4); }
			if (pt == null) {
				d.rect(Clr.BLACK, bx, y, sz, sz);
				d.blit(EditPalettePanel.REMOVE, bx + sz / 2 - 8, y + sz / 2 - 8);
			} else {
				d.rect(pt.getTint(p.coa), bx, y, sz, sz);
			}
			d.tooltip(bx, y, sz, sz, pt == null ? Lang._t("No_paint") : pt.getName());
			d.hook(bx, y, sz, sz, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				@Override public void run(Input in, Pt c, Hook.Type t) { p.moduleAndDecalPaintSel = pt; }
			});
			bx += sz + MyDraw.BUTTON_SPACING;
		}
	}

	/** Keeps the tool to the mode: in ARMOUR no tool or a module or decal tool becomes the armour tool, MODULES drops the armour and paint tools. */
	public void tick(UniScreen us, Input in) {
		EditPalettePanel p = us.panel(EditPalettePanel.class);
		boolean armourTool = us.tool instanceof PlaceArmourTool || us.tool instanceof PaintArmourTool;
		if (this == ARMOUR && (us.tool == UniScreen.NAVIGATE || us.tool instanceof PlaceModuleTool || us.tool instanceof PlaceDecalTool) && p != null) {
			us.tool = new PlaceArmourTool(p.lastArmourType);
		} else if (this == MODULES && armourTool) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
}
