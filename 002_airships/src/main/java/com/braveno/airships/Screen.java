/*
 * Contract for a game screen: it takes input with cursor and click points, draws itself, lists its
 * music, and gives an appearance postfix and whether always to apply it.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public interface Screen {
	void input(Input in, MyDraw.State drawState, final Pt cursor, Pt click, int ms);
	void render(MyDraw d, ScreenMode sm, Hooks hs, final Pt cursor);
	ArrayList<String> music();
	String appearancePostfix();
	boolean alwaysUseAppearancePostfix();
}
