/*
 * Paints the background behind the screen's contents. In blueprint mode it fills with a colour and
 * tiles BLUEPRINT_IMG on a 256-unit grid anchored at the origin. For single-ship intents it also
 * overlays 16-unit grid lines aligned to the ship's position. Otherwise it stacks the time of
 * day's sky colour bands upward from y = 512.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

public strictfp class SkyVisualLayer implements UniScreen.VisualLayer {
	public static final Clr BLUEPRINT = Clr.fromHex("0e61a7");
	public static final Img BLUEPRINT_IMG = new Img("blueprint", 0, 0, 512, 512, false);
	public static final Clr GRID = new Clr(255, 255, 255, 23);
	
	@Override public void tick(Input in, int ms, UniScreen us) {
		
	}

	@Override public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) {
			d.rect(BLUEPRINT, cropX, cropY, cropW, cropH);
			int xStart = 0;
			while (xStart > cropX) xStart -= 256;
			int yStart = 0;
			while (yStart > cropY) yStart -= 256;
			for (int y = yStart; y < cropY + cropH; y+= 256) {
				for (int x = xStart; x < cropX + cropW; x+= 256) {
					d.blit(BLUEPRINT_IMG, x, y);
				}
			}
			if (us.intent instanceof SingleShipIntent) {
				// Dividing by zoom keeps the lines about 1.5 units thick on screen at any zoom.
				double w = 1.5 / us.zoom;
				Airship ship = ((SingleShipIntent) us.intent).getShip(us);
				// Subtracting w/2 centres each line on the ship's integer position plus a multiple
				// of 16.
				double xs = ship.getIntX() - w / 2;
				while (xs > cropX) xs -= 16.0;
				double ys = ship.getIntY() - w / 2;
				while (ys > cropY) ys -= 16.0;
				
				for (double x = xs; x < cropX + cropW; x+= 16.0) {
					d.rect(GRID, x, cropY, w, cropH);
				}
				for (double y = ys; y < cropY + cropH; y+= 16.0) {
					d.rect(GRID, cropX, y, cropW, w);
				}
			}
		} else {
			TimeOfDay tod = us.getTimeOfDay();
			int y = 512;
			// Each band is twice as tall as the one below it. With h = 64: 448..512, then
			// 320..448, then 64..320. Each rect reaches 2 units into the band drawn before it, and
			// skyColors.length - 1 bands are drawn.
			int h = tod.skyColorBandHeight;
			for (int i = 0; i < tod.skyColors.length - 1; i++) {
				d.rect(tod.skyColors[i], cropX, y - h, cropW, h + 2);
				y -= h;
				h *= 2;
			}
		}
	}
}
