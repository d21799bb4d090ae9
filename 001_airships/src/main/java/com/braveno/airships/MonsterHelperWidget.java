/*
 * Previews a monster ship file picked in a file browser. setSelectedFile parses the file's JSON
 * once per joined path into a static cache that all instances share, then points ship at that
 * entry. tick advances the widget clock and each module's time, and render fits the ship into a
 * square inside the panel and draws it in daylight. Files that fail to load are not cached, so
 * ship becomes null and render draws nothing.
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

import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;

public strictfp class MonsterHelperWidget implements FileScreen.HelperWidget {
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
		if (!monsters.containsKey(pathS)) {
			File f = backend.getFile(path);
			if (f != null) {
				try {
					// Any read or parse failure is swallowed. Nothing is cached, so the next
					// selection tries again.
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
		monsters.remove(FileScreen.joinPath(path));
	}

	@Override
	public void tick(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
		time += ms;
		if (ship != null) {
			for (Module m : ship.modules) {
				m.time += ms;
			}
		}
	}

	@Override
	public void render(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, final int x, final int y, final int w, final int h) {
		if (ship == null) { return; }
		d.rect(AGame.SKY, x + 2, y + 2, w - 4, h - 4);
		Graphics g = (Graphics) d.frame().nativeRenderer();
		g.setClip(x + 2, y + 2, w - 4, h - 4);
		int smallerDimension = min(w - 4, h - 4);
		int largerDimension = max(w - 4, h - 4);
		double shipW = smallerDimension * 0.6;
		// The ship fills 60% of the smaller inner side, at 16 units per tile. Example: inner
		// 300×200 gives shipW = 120, and a 10×5 ship gives scale = min(0.75, 1.5) = 0.75.
		double scale = min(shipW / ship.getWidth() / 16, shipW / ship.getHeight() / 16);
		d.shift(x + 2 + smallerDimension * 0.2, y + 2 + (h - 4) * 0.5 - smallerDimension * 0.3);
		d.scale(scale, scale);
		// This centres the ship in the shipW square, in unscaled units. In the example, shipW /
		// scale / 2 = 80, so x = 80 − 80 = 0 and y = 80 − 40 = 40.
		ship.setX(shipW / scale / 2 - ship.getWidth() * 16 / 2);
		ship.setY(shipW / scale / 2 - ship.getHeight() * 16 / 2);
		// Re-run each frame after the position is set.
		ship.initWheelsLegsAndTentacles(null, new ArrayList<>(), EmptyShipList.INSTANCE);
		ship.draw(d, shipW / scale / 2 - ship.getWidth() * 16 / 2, shipW / scale / 2 - ship.getHeight() * 16 / 2, time, true, false, true, AirshipGame.instance.getBestCOA(), true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
		// The transforms and the clip are undone before the border is drawn, so the border and any
		// later drawing are not scaled or clipped.
		d.resetTransforms();
		g.clearClip();
		d.drawPanelBorder(x, y, w, h);
	}

	@Override public void close() {}

	@Override public boolean blocking() { return false; }

	@Override public boolean popUpdateNeeded() { return false; }
	
	@Override public List<FileScreen.Button> getButtons() {
		return Collections.emptyList();
	}
}
