/*
 * Paints the background. In blueprint mode it fills blue and tiles the blueprint image, and when
 * editing a single ship it adds a 16-unit grid aligned to that ship. Otherwise it stacks
 * horizontal sky colour bands taken from the time of day.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

public strictfp class SkyVisualLayer implements UniScreen.VisualLayer {
	public static final Clr BLUEPRINT = Clr.fromHex("0e61a7");
	public static final Img BLUEPRINT_IMG = new Img("blueprint", 0, 0, 512, 512, false);
	public static final Clr GRID = new Clr(255, 255, 255, 23);
	
	@Override public void tick(Input in, int ms, UniScreen us) {}

	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) {
			d.rect(BLUEPRINT, cropX, cropY, cropW, cropH);
			int xStart = 0;
			// Steps back from 0 in steps of 256 so tiles stay on a fixed world grid: cropX -600
			// gives xStart -768.
			while (xStart > cropX) { xStart -= 256; }
			int yStart = 0;
			while (yStart > cropY) { yStart -= 256; }
			for (int y = yStart; y < cropY + cropH; y += 256) {
				for (int x = xStart; x < cropX + cropW; x += 256) {
					d.blit(BLUEPRINT_IMG, x, y);
				}	
			}
			if (us.intent instanceof SingleShipIntent) {
				double gridSize = 16;
				// Converts a 1.5-pixel line width into world units by dividing by the zoom.
				double w = 1.5 / us.zoom;
				Airship ship = ((SingleShipIntent) us.intent).getShip(us);
				// Grid lines are centred on 16-unit steps from the ship's integer position.
				double xs = ship.getIntX() - w / 2;
				while (xs > cropX) { xs -= gridSize; }
				double ys = ship.getIntY() - w / 2;
				while (ys > cropY) { ys -= gridSize; }
				for (double x = xs; x < cropX + cropW; x += gridSize) {
					d.rect(GRID, x, cropY, w, cropH);
				}
				for (double y = ys; y < cropY + cropH; y += gridSize) {
					d.rect(GRID, cropX, y, cropW, w);
				}
			}
		} else {
			TimeOfDay tod = us.getTimeOfDay();
			// Bands stack upward from y 512, each twice as tall as the one before; with a band
			// height of 100 they start at 412, 212 and then -188. The extra 2 units overlap the
			// next band, and the last colour in skyColors gets no band.
			int y = 512;
			int h = tod.skyColorBandHeight;
			for (int i = 0; i < tod.skyColors.length - 1; i++) {
				d.rect(tod.skyColors[i], cropX, y - h, cropW, h + 2);
				y -= h;
				h *= 2;
			}
		}
	}
}
