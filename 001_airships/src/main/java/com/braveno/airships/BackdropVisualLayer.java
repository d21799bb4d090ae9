/*
 * Draws the scenery behind the ships in three layers: a row of randomly picked backdrop sprites,
 * eight rows of grass and soil tiles, and a solid deep-soil rectangle below them. tick fetches the
 * combat background flavor on first use and advances the shared animation time only while the
 * screen's time is moving. draw builds the backdrop row once, on the first frame where the flavor
 * is known and the list is still empty. It then draws the sprites grouped by spritesheet bundle,
 * locking one shader per bundle. Ground tiles are skipped where the chosen land formation has an
 * opaque cell.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;
import java.util.HashSet;

public strictfp class BackdropVisualLayer implements UniScreen.VisualLayer {
	public final ArrayList<BackdropInstance> backdrops = new ArrayList<BackdropInstance>();
	public CombatBackgroundFlavor cbf;
	public int time;
	
	public static class BackdropInstance {
		Appearance app;
		int x;
		boolean flipped;

		public BackdropInstance(Appearance app, int x, boolean flipped) {
			this.app = app;
			this.x = x;
			this.flipped = flipped;
		}
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (cbf == null) {
			cbf = BirdsVisualLayer.getCBF(us);
		}
		if (!us.isTimeMoving()) { return; }
		time += ms;
	}
	
	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();
	
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) { return; }
		
		boolean snow = us.getTimeOfDay().effect.snow;
		if (cbf != null && backdrops.isEmpty()) {
			Appearance app;
			// The step adds the chosen sprite's width in pixels after a random gap of 15 to 114
			// has been added in the body. For example, x = -3200 plus a gap of 50 gives -3150, and
			// a sprite 10 tiles wide moves the next start to -2990 before its own gap.
			for (int x = -3200; x < 3200; x+= 16 * app.width()) {
				x += AGame.ANIM_R.nextInt(100) + 15;
				BackdropType bdt = cbf.backdrops.get(AGame.ANIM_R.nextInt(cbf.backdrops.size()));
				// Snowy variants are chosen only when the row is generated, so a later change in
				// the time of day does not swap sprites that already exist.
				ArrayList<Backdrop> bds = snow ? bdt.snowyBackdrops : bdt.backdrops;
				Backdrop bd = bds.get(AGame.ANIM_R.nextInt(bds.size()));
				app = bd.app;
				backdrops.add(new BackdropInstance(app, x, AGame.ANIM_R.nextBoolean()));
			}
		}
		
		TimeOfDay tod = us.getTimeOfDay();
		
		// The set is reused every frame, so clearing it keeps bundles seen in earlier frames from
		// being drawn again.
		additionalSSBs.clear();
		SpritesheetBundle ssb = SpritesheetBundle.ofName("landscape");
		Appearance.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.backdropAmbient, tod.backdropAmbientSaturation);
		
		int bsz = backdrops.size();
		for (int bi = 0; bi < bsz; bi++) {
			BackdropInstance b = backdrops.get(bi);
			// Sprites from other bundles are collected here and drawn in a second pass, one shader
			// lock per bundle.
			if (b.app.spritesheetBundle != ssb) {
				if (additionalSSBs != null) {
					additionalSSBs.add(b.app.spritesheetBundle);
				}
				continue;
			}
			// This is the cull test: skip a sprite whose left edge is right of the view, whose
			// right edge is left of it, or whose top is below the view's bottom. Sprites are
			// bottom-aligned at y = 512.
			if (b.x > cropX + cropW || b.x + b.app.width() * 16 < cropX || 512 - b.app.height() * 16 > cropY + cropH) { continue; }
			b.app.draw(d, b.x, 512 - b.app.height() * 16, time, null, b.flipped, us.lightingMap, tod.lightStrength, tod.backdropAmbient, tod.backdropAmbientSaturation);
		}
		Appearance.unlockShader(us.lightingMap != null);
		
		for (SpritesheetBundle ssb2 : additionalSSBs) {
			// The second pass uses the general ambient values rather than the backdrop-specific
			// ones.
			Appearance.lockShader(ssb2, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			for (int bi = 0; bi < bsz; bi++) {
				BackdropInstance b = backdrops.get(bi);
				if (b.app.spritesheetBundle != ssb2) { continue; }
				if (b.x > cropX + cropW || b.x + b.app.width() * 16 < cropX || 512 - b.app.height() * 16 > cropY + cropH) { continue; }
				b.app.draw(d, b.x, 512 - b.app.height() * 16, time, null, b.flipped, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			}
			Appearance.unlockShader(us.lightingMap != null);
		}
		
		// Tiles brighten as the view zooms out. Zoom 2 gives 100 + 25 = 125, zoom 1 gives 150, and
		// zoom 0.25 caps at 100 + 100 = 200.
		int tint = (100 + (int) StrictMath.min(100, 50 / us.zoom));
		Clr bgt = new Clr(tint, tint, tint);
		// Only the first row is shifted up 16 and drawn as grass. After that row the loop sets
		// extra to 0 and switches to SOIL, so row 0 sits at y 496 and row 1 at y 528.
		int extra = -16;
		LandBlockType lbt = us.landscapeType().grass;

		LandFormation ground = null;
		if (us.setupGround != null) {
			ground = us.setupGround;
		} else if (us.city != null) {
			ground = us.city.ground;
		} else if (us.combat != null) {
			ground = us.combat.landFormations.get(0);
		}
		
		// While a ship is being placed, its landscaped ground takes priority over the city, setup
		// or combat ground.
		if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
			ground = ((PlaceShipTool) us.tool).landscapedGround;
		}
		
		for (int y = 0; y < 8; y++) {
			int worldY = y * 16 + 512 + extra;
			if (worldY < cropY - 32 || worldY > cropY + cropH) { continue; }
			// The world y is converted to a grid row of the formation and clamped to the range 0
			// to length - 1.
			int groundY = ground == null ? 0 : StrictMath.min(ground.grid.length - 1, StrictMath.max(0, (int) (worldY - ground.getY()) / 16));
			for (int x = 0; x < 400; x++) {
				int worldX = x * 16 - 3200;
				if (worldX < cropX - 16 || worldX > cropX + cropW) { continue; }
				if (ground != null) {
					if (x >= ground.grid[groundY].length) { continue; }
					if (ground.grid[groundY][x].opaque) { continue; }
				}
				// The value x * 109 + y * 1934 is passed where backdrops pass time, so each tile
				// gets a fixed value that does not change from frame to frame.
				lbt.app.draw(d, worldX, worldY, x * 109 + y * 1934, bgt, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			}
			extra = 0;
			lbt = LandBlockType.ofName("SOIL");
		}
		
		Appearance.unlockShader(us.lightingMap != null);
		
		// The fill starts at 512 + 128, where the eight 16-pixel rows end.
		d.rect(us.getTimeOfDay().deepSoilTint, -3200, 512 + 128, 6400, 6400);
	}
}
