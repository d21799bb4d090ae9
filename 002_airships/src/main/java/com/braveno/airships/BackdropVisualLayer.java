/*
 * Draws the scenery behind the play area: a random strip of backdrop sprites across x -3200 to
 * 3200, grass and soil rows of land blocks, then a deep-soil fill. tick lazily fetches the combat
 * flavor and advances the animation clock only while time moves. draw builds the strip once, after
 * the flavor exists, and then reuses it, so the snow choice is fixed when the strip is generated.
 * Sprites on the landscape sheet are drawn in one shader pass, and sprites on other sheets get one
 * pass per sheet.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;
import java.util.HashSet;

public strictfp class BackdropVisualLayer implements UniScreen.VisualLayer {
	public CombatBackgroundFlavor cbf;
	
	public static strictfp class BackdropInstance {
		Appearance app;
		int x;
		boolean flipped;
		
		public BackdropInstance(Appearance app, int x, boolean flipped) {
			this.app = app;
			this.x = x;
			this.flipped = flipped;
		}
	}
	
	public final ArrayList<BackdropInstance> backdrops = new ArrayList();
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (cbf == null) {
			cbf = BirdsVisualLayer.getCBF(us);
		}
		if (!us.isTimeMoving()) { return; }
		time += ms;
	}
	
	public int time;
	
	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet();
	
	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.intent.drawAsBlueprint()) { return; }
		
		boolean snow = us.getTimeOfDay().effect.snow;
		if (cbf != null && backdrops.isEmpty()) {
			Appearance app;
			// The update runs after the body has set app, so each step adds the previous sprite's
			// pixel width (16 per unit) to a random gap of 15 to 114, keeping sprites from
			// overlapping; e.g. width 10 with gap 20 moves x by 180.
			for (int x = -3200; x < 3200; x += 16 * app.width()) {
				x += AGame.ANIM_R.nextInt(100) + 15;
				BackdropType bdt = cbf.backdrops.get(AGame.ANIM_R.nextInt(cbf.backdrops.size()));
				ArrayList<Backdrop> bds = snow ? bdt.snowyBackdrops : bdt.backdrops;
				app = bds.get(AGame.ANIM_R.nextInt(bds.size())).app;
				backdrops.add(new BackdropInstance(app, x, AGame.ANIM_R.nextBoolean()));
			}
		}
		
		TimeOfDay tod = us.getTimeOfDay();
		
		additionalSSBs.clear();
		SpritesheetBundle ssb = SpritesheetBundle.ofName("landscape");
		Appearance.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.backdropAmbient, tod.backdropAmbientSaturation);
		final int bsz = backdrops.size();
		for (int bi = 0; bi < bsz; bi++) {
			BackdropInstance b = backdrops.get(bi);
			// Sprites from other sheets are deferred to the per-sheet passes below, because the
			// shader is locked to one sheet at a time.
			if (b.app.spritesheetBundle != ssb) {
				if (additionalSSBs != null) { additionalSSBs.add(b.app.spritesheetBundle); }
				continue;
			}
			// Culls sprites outside the crop; sprites stand on y 512, so their top is 512 minus
			// height in pixels, and only that top is tested against the crop's bottom.
			if (
					b.x > cropX + cropW ||
					b.x + b.app.width() * 16 < cropX ||
					512 - b.app.height() * 16  > cropY + cropH) {
				continue;
			}
			b.app.draw(d, b.x, 512 - b.app.height() * 16, time, null, b.flipped, us.lightingMap, tod.lightStrength, tod.backdropAmbient, tod.backdropAmbientSaturation);
		}
		Appearance.unlockShader(us.lightingMap != null);

		for (SpritesheetBundle extraSsb : additionalSSBs) {
			// Other sheets use the regular ambient values, not the backdrop ambient ones used for
			// the landscape sheet.
			Appearance.lockShader(extraSsb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			for (int bi = 0; bi < bsz; bi++) {
				BackdropInstance b = backdrops.get(bi);
				if (b.app.spritesheetBundle != extraSsb) {
					continue;
				}
				if (
						b.x > cropX + cropW ||
						b.x + b.app.width() * 16 < cropX ||
						512 - b.app.height() * 16  > cropY + cropH) {
					continue;
				}
				b.app.draw(d, b.x, 512 - b.app.height() * 16, time, null, b.flipped, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			}
			Appearance.unlockShader(us.lightingMap != null);
		}
		
		
		// Land blocks brighten as zoom falls: zoom 2 gives 125, zoom 1 gives 150, and zoom 0.5 or
		// lower caps at 200.
		int tint = 100 + (int) StrictMath.min(100, 50 / us.zoom);
		Clr bgt = new Clr(tint, tint, tint);
		
		LandBlockType lbt = us.landscapeType().grass;
		int extra = -16;
		// Ground priority is setup ground, then city ground, then the first combat formation; a
		// placement tool's landscaped ground overrides all of them.
		LandFormation ground = null;
		if (us.setupGround != null) {
			ground = us.setupGround;
		} else if (us.city != null) {
			ground = us.city.ground;
		} else if (us.combat != null) {
			ground = us.combat.landFormations.get(0);
		}
		if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
			ground = ((PlaceShipTool) us.tool).landscapedGround;
		}
		for (int y = 0; y < 8; y++) {
			// Row 0 is the grass row at 496 because extra starts at -16; later rows are soil at
			// 528, 544 and so on, up to 624.
			int worldY = y * 16 + 512 + extra;
			if (worldY < cropY - 32 || worldY > cropY + cropH) { continue; }
			
			// Maps the world row to a ground grid row, clamped to the grid; e.g. worldY 528 with
			// ground at y 496 gives row 2.
			int groundY = (ground == null) ? 0 : StrictMath.min(ground.grid.length - 1, StrictMath.max(0, (int) (worldY - ground.getY()) / 16));
			for (int x = 0; x < 400; x++) {
				int worldX = x * 16 - 3200;
				if (worldX < cropX - 16 || worldX > cropX + cropW) { continue; }
				
				// Columns past the ground grid's width are skipped, and so are cells flagged
				// opaque, so background blocks appear only behind non-opaque ground.
				if (ground != null && x >= ground.grid[groundY].length) {
					continue;
				}
				if (ground != null && ground.grid[groundY][x].opaque) {
					continue;
				}
				// A fixed per-cell value is passed in place of the clock, so each cell's look
				// depends only on its position.
				lbt.app.draw(d, worldX, worldY, x * 109 + y * 1934, bgt, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			}
			// After the first row, switch to soil blocks and drop the -16 offset.
			lbt = LandBlockType.ofName("SOIL");
			extra = 0;
		}
		Appearance.unlockShader(us.lightingMap != null);
		// Fills everything from y 640 downward, just under the last soil row at 624, with the
		// time-of-day deep soil colour.
		d.rect(us.getTimeOfDay().deepSoilTint, -3200, 640, 6400, 6400);
	}
}
