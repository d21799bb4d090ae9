/*
 * Shows an animated preview of the monster selected in the file screen. Parsed ships are kept in a
 * static cache keyed by the joined path and shared by all instances. setSelectedFile loads from
 * the backend and caches on a miss, tick advances the widget and module timers, and render scales
 * the current ship to fit the panel and draws it.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.newdawn.slick.Graphics;

public strictfp class MonsterHelperWidget implements FileScreen.HelperWidget {
	/**
	 * Holds only successful loads. A file that fails to parse is not cached, so it is read again
	 * each time it is selected.
	 */
	private static final HashMap<String, Airship> monsters = new HashMap<>();
	private Airship ship = null;
	private int time = 0;
	private MonsterBackend backend;
	
	public MonsterHelperWidget(MonsterBackend backend) {
		this.backend = backend;
	}
	
	public static final void clearAllCaches() {
		monsters.clear();
	}

	@Override
	public void setSelectedFile(List<String> path) {
		String pathS = FileScreen.joinPath(path);
		// On a failed read or parse, the exception is dropped and nothing is stored, so ship ends
		// up null and render draws nothing.
		if (!monsters.containsKey(pathS)) {
			File f = backend.getFile(path);
			if (f != null) {
				try {
					Airship s = new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8")));
					s.initWheelsLegsAndTentacles(null, new ArrayList<>(), EmptyShipList.INSTANCE);
					monsters.put(pathS, s);
				} catch (Exception e) {}
			}
		}
		ship = monsters.get(pathS);
	}

	@Override
	public void clearCacheFor(List<String> path) {
		// Removing the entry makes the next selection of this path reload it from disk.
		monsters.remove(FileScreen.joinPath(path));
	}

	@Override
	public void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
		time += ms;
		if (ship != null) {
			for (Module m : ship.modules) {
				// Module timers move forward alongside the widget's own time, which render uses
				// when drawing.
				m.time += ms;
			}
		}
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
		if (ship == null) { return; }
		d.rect(AGame.SKY, x + 2, y + 2, w - 4, h - 4);
		Graphics g = (Graphics) d.frame().nativeRenderer();
		// Clips to the inner area so parts of the ship cannot draw over the panel border.
		g.setClip(x + 2, y + 2, w - 4, h - 4);
		// The ship fits a square whose side is 60% of the smaller inner dimension. The square is
		// centred in the inner area, so it sits 20% in along the smaller dimension. A 100x200 inner
		// area gives a 60-pixel square at offset (20, 70).
		int smallerDimension = StrictMath.min(w - 4, h - 4);
		int largerDimension = StrictMath.max(w - 4, h - 4);
		double shipW = smallerDimension * 0.6;
		// The ship's width and height are counted in 16-pixel units. For a 60-pixel square and a
		// 10 by 5 ship, scale is min(60/160, 60/80) = 0.375.
		double scale = StrictMath.min(shipW / ship.getWidth() / 16, shipW / ship.getHeight() / 16);
		d.shift(x + 2 + (w - 4) * 0.5 - smallerDimension * 0.3, y + 2 + (h - 4) * 0.5 - smallerDimension * 0.3);
		d.scale(scale, scale);
		// In scaled units the square is shipW / scale wide, so this centres the ship in it. For
		// the example above, x = 80 - 80 = 0 and y = 80 - 40 = 40.
		ship.setX(shipW / scale / 2 - ship.getWidth() * 16 / 2);
		ship.setY(shipW / scale / 2 - ship.getHeight() * 16 / 2);
		ship.initWheelsLegsAndTentacles(null, new ArrayList<>(), EmptyShipList.INSTANCE);
		ship.draw(d,
			shipW / scale / 2 - ship.getWidth() * 16 / 2,
			shipW / scale / 2 - ship.getHeight() * 16 / 2,
			time,
			true,
			false,
			true,
			AirshipGame.instance.getBestCOA(),
			true,
			null,
			1,
			TimeOfDay.ofName("DAY").ambient,
			1,
			Clr.WHITE);
		// Resets the transforms and clears the clip before drawing the border, so the border is
		// drawn unscaled and unclipped.
		d.resetTransforms();
		g.clearClip();
		d.drawPanelBorder(x, y, w, h);
	}

	@Override
	public void close() {}

	@Override
	public boolean blocking() {
		return false;
	}

	@Override
	public boolean popUpdateNeeded() {
		return false;
	}

	@Override
	public List<FileScreen.Button> getButtons() {
		return Collections.emptyList();
	}
}
