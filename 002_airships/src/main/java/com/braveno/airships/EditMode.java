package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Input;

/** What the ship editor places: modules or armour. */
public strictfp enum EditMode implements ScrollBar.ScrollElementAdapter<Object> {
	ARMOUR, MODULES;

	public boolean canFill;

	public int bottomHeight(MyDraw d, int i, UniScreen us, EditPalettePanel editPalettePanel) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void doToggleRemove(UniScreen us, EditPalettePanel editPalettePanel) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void drawBottom(MyDraw d, int i1, int i2, int i3, UniScreen us, EditPalettePanel editPalettePanel) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void drawRemove(MyDraw d, int i1, int i2, int i3, UniScreen us, EditPalettePanel editPalettePanel) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void fill(Input in, UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public boolean fillEnabled(UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public String fillText(boolean b, UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public List getList(UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public String getShortcut() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public boolean hasRemove() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void selectFirst(UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void stepSelect(int i, UniScreen us, EditPalettePanel editPalettePanel, Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void tick(UniScreen us, Input in) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public int getHeight(Object obj, MyDraw d, int i) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void draw(Object obj, MyDraw d, int i1, int i2, int i3) {
		throw new UnsupportedOperationException("missing: tools");
	}
}
