package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** File-screen helper widget for saved games. */
public strictfp class SaveHelperWidget implements FileScreen.HelperWidget {
	public FileScreen.Backend backend;

	public SaveHelperWidget(FileScreen.Backend backend) {
		this.backend = backend;
	}

	public void setSelectedFile(List<String> list) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void clearCacheFor(List<String> list) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void tick(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i, ArrayList<String> arrayList) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int i1, int i2, int i3, int i4) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public void close() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public boolean blocking() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public boolean popUpdateNeeded() {
		throw new UnsupportedOperationException("missing: tools");
	}

	public List<FileScreen.Button> getButtons() {
		throw new UnsupportedOperationException("missing: tools");
	}
}
