/*
 * Keeps a drifting set of clouds for a screen. The first tick with an empty list spawns them from
 * the time of day's cloud appearances. Each tick then moves them by the wind and wraps them within
 * the band from -3200 to 3200. draw renders only the clouds inside the crop rectangle, lit by the
 * time of day's lighting, and skips all of them in blueprint view.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public strictfp class CloudsVisualLayer implements UniScreen.VisualLayer {
	public ArrayList<Cloud> clouds = new ArrayList<Cloud>();
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		TimeOfDay tod = us.getTimeOfDay();
		if (clouds.isEmpty()) {
			// This makes five to seven placement attempts. Overlapping ones are dropped, so fewer
			// clouds may exist. Appearance sizes are multiplied by 16 everywhere in this layer.
			int nc = AGame.ANIM_R.nextInt(3) + 5;
			int globalY = 312 - AGame.ANIM_R.nextInt(1400);
			ArrayList<Appearance> cs = tod.clouds.clouds;
			for (int i = 0; i < nc; i++) {
				int x = AGame.ANIM_R.nextInt(6400) - 3200;
				// When bottoms are aligned, every cloud shares globalY. The y chosen here is the
				// bottom edge, so the stored top is y minus the scaled height.
				int y = tod.cloudBottomsAligned ? globalY : (312 - AGame.ANIM_R.nextInt(1600));
				Appearance app = cs.get(AGame.ANIM_R.nextInt(cs.size()));
				// A cloud that would overlap an existing one horizontally is skipped.
				boolean ok = true;
				for (Cloud c : clouds) {
					if (c.x + (c.app.width() * 16) > x) {
						if (x + (app.width() * 16) > c.x) {
							ok = false;
							break;
						}
					}
				}
				if (ok) {
					clouds.add(new Cloud(app, x, y - (app.height() * 16)));
				}
			}
		}
		WeatherEffect we = tod.effect;
		for (int i = 0; i < clouds.size(); i++) {
			Cloud c = clouds.get(i);
			// Drift speed grows with list position. For example, i = 4 moves at 0.5 times the wind
			// per millisecond, so clouds travel at different rates.
			c.x += we.wind * (0.3 + (i * 0.05)) * ms;
			// A cloud that fully leaves the left edge reappears at 3200. One past the right edge
			// restarts just beyond -3200, so it re-enters from the opposite side in either
			// direction.
			if (c.x + (c.app.width() * 16) < -3200) {
				c.x = 3200;
			} else if (c.x > 3200) {
				c.x = -3200 - (c.app.width() * 16);
			}
		}
	}

	@Override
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
	
	public static strictfp class Cloud {
		public Appearance app;
		public double x, y;
		public Cloud(Appearance app, double x, double y) {
			this.app = app;
			this.x = x;
			this.y = y;
		}
	}
}
