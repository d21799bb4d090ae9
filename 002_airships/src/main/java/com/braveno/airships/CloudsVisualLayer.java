/*
 * Scrolling cloud layer: the first tick with no clouds tries five to seven random positions across
 * x -3200 to 3200, then each tick drifts the clouds with the wind and wraps them around that span.
 * Appearance sizes are scaled by 16 to world units, and draw paints only clouds that meet the crop
 * rectangle, skipping blueprint views.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public strictfp class CloudsVisualLayer implements UniScreen.VisualLayer {
	public ArrayList<Cloud> clouds = new ArrayList<>();

	public static strictfp class Cloud {
		public Appearance app;
		public double x, y;

		public Cloud(Appearance app, double x, double y) {
			this.app = app;
			this.x = x;
			this.y = y;
		}
	}

	public void tick(Input in, int ms, UniScreen us) {
		TimeOfDay tod = us.getTimeOfDay();
		if (clouds.isEmpty()) {
			int nc = AGame.ANIM_R.nextInt(3) + 5;
			int globalY = 312 - AGame.ANIM_R.nextInt(1400);
			ArrayList<Appearance> cs = tod.clouds.clouds;
			for (int i = 0; i < nc; i++) {
				int x = AGame.ANIM_R.nextInt(6400) - 3200;
				int y = tod.cloudBottomsAligned ? globalY : (312 - AGame.ANIM_R.nextInt(1600));
				Appearance app = cs.get(AGame.ANIM_R.nextInt(cs.size()));
				// A cloud whose horizontal span would overlap an existing one is dropped, so fewer
				// than nc clouds may be placed.
				boolean overlap = clouds.stream().anyMatch(c ->
					c.x + c.app.width() * 16 > x && x + app.width() * 16 > c.x
				);
				if (!overlap) {
					// The chosen y marks the cloud's bottom, so its height is subtracted to get
					// the top.
					clouds.add(new Cloud(app, x, y - app.height() * 16));
				}
			}
		}
		WeatherEffect we = tod.effect;
		for (int i = 0; i < clouds.size(); i++) {
			Cloud c = clouds.get(i);
			// Later clouds drift faster: cloud 0 moves 0.3 times the wind per ms, cloud 2 moves
			// 0.4 times.
			c.x += we.wind * (0.3 + 0.05 * i) * ms;
			if (c.x + c.app.width() * 16 < -3200) { c.x = 3200; }
			if (c.x > 3200) { c.x = -3200 - c.app.width() * 16; }
		}
	}

	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) { return; }
		TimeOfDay tod = us.getTimeOfDay();
		for (int ci = 0, csz = clouds.size(); ci < csz; ci++) {
			Cloud cloud = clouds.get(ci);
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, cloud.x, cloud.y, cloud.app.width() * 16, cloud.app.height() * 16)) {
				cloud.app.draw(d, (int) cloud.x, (int) cloud.y, 0, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			}
		}
	}
}
