/*
 * Fills a cache of save previews, keyed by joined path, and draws the selected one on the file
 * screen. setSelectedFile only records the path; the next tick reads that save through the backend
 * and OpenGameMission.load, and render draws only what tick has cached. The drawing is a map of
 * land and city territories tinted in each empire's colour, then the player's name, the game's age
 * and one line per empire. clearCacheFor drops an entry so the next tick reads that save again.
 */
package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;
import org.json.*;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Polygon;

/**
 * File-screen helper widget for saved games: shows a preview of the selected save, its map with the
 * empires' territories, the empires and how long the game has run. The preview is read from the
 * save's "previewFixed" and "previewVariable" entries, at most one save per tick, and cached.
 */
public strictfp class SaveHelperWidget implements FileScreen.HelperWidget {
	public FileScreen.Backend backend;
	private List<String> selected;
	/** By joined path; a null value: the save has no preview. */
	private final HashMap<String, SavePreviewInfo> cache = new HashMap<String, SavePreviewInfo>();

	public SaveHelperWidget(FileScreen.Backend backend) {
		this.backend = backend;
	}

	public void setSelectedFile(List<String> path) {
		selected = path;
	}

	public void clearCacheFor(List<String> path) {
		cache.remove(FileScreen.joinPath(path));
	}

	/** Reads the preview of the selected save if it is not cached yet. */
	public void tick(Input in, MyDraw.State state, Pt cursor, Pt click, int ms, ArrayList<String> dirPath) {
		// A cached null also counts as read, so a save without a preview is not reopened every
		// tick; only clearCacheFor makes it retry.
		if (selected == null || cache.containsKey(FileScreen.joinPath(selected))) { return; }
		SavePreviewInfo spi = null;
		File f = backend.getFile(selected);
		try {
			if (f != null && f.exists() && !backend.isDirectory(selected)) {
				Utils.Pair<JSONObject, InPipe> p = OpenGameMission.load(f);
				// With no stream in the loaded pair the entry stays null, as for directories and
				// missing files.
				if (p.b != null) {
					spi = new SavePreviewInfo(p.b.read("previewFixed"), p.b.read("previewVariable"));
				}
			}
		} catch (Exception e) {
			// Any failure while loading or parsing is stored as no preview instead of reaching the
			// file screen.
			spi = null;
		}
		cache.put(FileScreen.joinPath(selected), spi);
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
		// Until tick has cached the selected path, nothing is drawn.
		SavePreviewInfo spi = selected == null ? null : cache.get(FileScreen.joinPath(selected));
		if (spi == null) { return; }
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		w -= MyDraw.PANEL_INSET * 2;
		h -= MyDraw.PANEL_INSET * 2;
		// The map is a square no wider than the panel and at most two thirds of its height; for
		// example w=300, h=300 gives 200, leaving 100 for text.
		int mapSz = StrictMath.min(w, h * 2 / 3);
		// Pixels per grid cell: mapSize 100 drawn 200 wide gives 2.
		float scale = mapSz / (float) spi.mapSize;
		Graphics gr = (Graphics) d.frame().nativeRenderer();
		gr.setColor(new Color(46, 86, 140));
		gr.fillRect(x, y, mapSz, mapSz);
		gr.setColor(new Color(118, 156, 88));
		for (SavePreviewInfo.Area a : spi.land) { gr.fill(polygon(a, x, y, scale)); }
		for (SavePreviewInfo.EmpireEntry e : spi.empires) {
			// Territories are drawn at 0.75 alpha so the land shows through them.
			gr.setColor(new Color(e.c.r, e.c.g, e.c.b, 0.75f));
			for (SavePreviewInfo.Area a : e.cities) { gr.fill(polygon(a, x, y, scale)); }
			gr.setColor(Color.black);
			// A 4 by 4 black square centred on each city's centre point.
			for (SavePreviewInfo.Area a : e.cities) { gr.fillRect(x + a.cx * scale - 2, y + a.cy * scale - 2, 4, 4); }
		}
		int ty = y + mapSz + MyDraw.UI_SPACING;
		if (spi.player != null) {
			d.text(spi.player.name, AGame.BIG_FOUNT, x, ty);
			ty += AGame.BIG_FOUNT.lineHeight;
		}
		d.text(Lang._t("Game_age_x", WorldMap.describeTime(spi.age, new BonusSet())), AGame.FOUNT, x, ty);
		ty += AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
		for (SavePreviewInfo.EmpireEntry e : spi.empires) {
			// The list stops before a line would cross the panel's bottom, so later empires are
			// left out.
			if (ty + AGame.FOUNT.lineHeight > y + h) { break; }
			// The name is prefixed with the empire's colour as hex in brackets; (255, 128, 0)
			// gives "[ff8000]".
			String name = "[" + String.format("%02x%02x%02x", e.c.getRed(), e.c.getGreen(), e.c.getBlue()) + "]" + e.name;
			d.text(name, AGame.FOUNT, x, ty);
			// The city count goes after the measured width of the prefixed name, with the singular
			// key for exactly one city.
			d.text((e.cities.size() == 1 ? Lang._t("1_city") : Lang._t("x_cities", e.cities.size())), AGame.FOUNT, x + (int) d.textSize(name, AGame.FOUNT).x + MyDraw.UI_SPACING, ty);
			ty += AGame.FOUNT.lineHeight;
		}
	}

	private static Polygon polygon(SavePreviewInfo.Area a, float x, float y, float scale) {
		Polygon p = new Polygon();
		// Outline points are grid corners, scaled to pixels and shifted to the map's top-left
		// corner.
		for (ShapeUtils.P pt : a.points) { p.addPoint(x + pt.x * scale, y + pt.y * scale); }
		return p;
	}

	public void close() {
	}

	public boolean blocking() {
		return false;
	}

	public boolean popUpdateNeeded() {
		return false;
	}

	public List<FileScreen.Button> getButtons() {
		return Collections.<FileScreen.Button>emptyList();
	}
}
