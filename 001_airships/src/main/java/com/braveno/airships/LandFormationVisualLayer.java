/*
 * Draws the terrain of whichever scene the screen holds: a combat's land formations, a city's
 * ground and floaters, or the setup ground and floaters, checked in that order. Each scene is
 * drawn in passes. First the soil of every visible formation is drawn. Then non-soil is drawn
 * under the bevelled shader locked for the base spritesheet. Finally there is one more non-soil
 * pass for each extra spritesheet gathered in the shared set during the base pass. While a
 * ship-placing tool carries landscaped ground, that ground is drawn in place of the main ground in
 * every pass.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.HashSet;

public strictfp class LandFormationVisualLayer implements UniScreen.VisualLayer {
	/**
	 * Nothing here changes over time; all the work happens in draw.
	 */
	@Override
	public void tick(final Input input, int ms, final UniScreen us) {}

	/**
	 * Spritesheets other than the base one, handed to the base-pass drawNonSoil calls and then
	 * iterated for extra passes. Because it is a set, each sheet gets one extra pass however many
	 * formations use it. It is cleared before each scene's base pass and reused across frames.
	 */
	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();
	
	@Override
	public void draw(MyDraw d, final UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		TimeOfDay tod = us.getTimeOfDay();
		boolean snow = tod.effect.snow;
		Clr soilTint = tod.deepSoilTint;
		// Looked up by name on each draw; every first non-soil pass is drawn with this sheet.
		final SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
		
		// Combat takes precedence: city ground is drawn only when there is no combat, and setup
		// ground only when there is neither.
		if (us.combat != null) {
			for (final LandFormation lf : us.combat.landFormations) {
				// Formations whose bounding box misses the crop rectangle are skipped; the same
				// culling test is repeated in every pass below.
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				// The first formation in the list is the one a landscaped preview replaces, so
				// while the place-ship tool holds such a preview, its soil is drawn instead.
				if (us.combat.landFormations.indexOf(lf) == 0 && us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				} else {
					lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				}
				// Only formations carrying at least one of the player's own troops become
				// clickable, and only when the player has a side.
				if (us.mySide != null && hasTroops(lf, us.combat, us.mySide)) {
					// The click band starts 16 world units above the formation's top and is scaled
					// by zoom. For example, a box 48 high at zoom 2 gives a band (48+16)*2 = 128
					// pixels tall.
					d.hook(us.worldToScreenX(lf.getX()), us.worldToScreenY(lf.getY() - 16), lf.getBBWidth() * us.zoom, (lf.getBBHeight() + 16) * us.zoom, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) {
						@Override
						public void run(Input in, Pt p, Type type) {
							// Selection happens only with the navigate tool; picking a formation
							// drops both the single and multiple ship selections.
							if (us.tool == UniScreen.NAVIGATE) {
								us.selectedShip = null;
								us.selectedLF = lf;
								us.selectedShips.clear();
							}
						}
					});
				}
			}
			
			// All soil is drawn before any non-soil, so non-soil layers sit above the soil of
			// every formation, not just their own.
			additionalSSBs.clear();
			// Each lock is paired with an unlock before the next lock. Only this base pass passes
			// the set, so only it can gather extra sheets.
			Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
			for (final LandFormation lf : us.combat.landFormations) {
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				if (us.combat.landFormations.indexOf(lf) == 0 && us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				} else {
					lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				}
			}
			Appearance.unlockBevelledShader(us.lightingMap != null);
			
			// Each extra sheet gets its own shader lock and a full pass over the visible
			// formations. Null is passed in place of the set, so nothing is added while the set is
			// being iterated.
			for (SpritesheetBundle ssb : additionalSSBs) {
				Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
				for (final LandFormation lf : us.combat.landFormations) {
					if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
					if (us.combat.landFormations.indexOf(lf) == 0 && us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
						((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					} else {
						lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					}
				}
				Appearance.unlockBevelledShader(us.lightingMap != null);
			}
		} else if (us.city != null) {
			// Soil
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
				// In the city, the preview replaces the city's ground itself, while floaters are
				// always drawn as they are.
				if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				} else {
					us.city.ground.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				}
			}
			for (LandFormation lf : us.city.floaters) {
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
			}
			
			// Non-soil
			additionalSSBs.clear();
			Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
				if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				} else {
					us.city.ground.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				}
			}
			for (LandFormation lf : us.city.floaters) {
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
			}
			Appearance.unlockBevelledShader(us.lightingMap != null);
			// Same per-sheet replay as in combat, covering the ground first and then the floaters.
			for (SpritesheetBundle ssb : additionalSSBs) {
				Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
				if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
					if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
						((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					} else {
						us.city.ground.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					}
				}
				for (LandFormation lf : us.city.floaters) {
					if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
					lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
				}
				Appearance.unlockBevelledShader(us.lightingMap != null);
			}
		} else if (us.setupGround != null) {
			// Soil
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
				// Setup mode mirrors the city branch, using the setup ground and setup floaters.
				if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				} else {
					us.setupGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
				}
			}
			for (LandFormation lf : us.setupFloaters) {
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
			}
			
			// Non-soil
			additionalSSBs.clear();
			Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
				if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
					((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				} else {
					us.setupGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
				}
			}
			for (LandFormation lf : us.setupFloaters) {
				if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
				lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
			}
			Appearance.unlockBevelledShader(us.lightingMap != null);
			for (SpritesheetBundle ssb : additionalSSBs) {
				Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
				if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
					if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
						((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					} else {
						us.setupGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
					}
				}
				for (LandFormation lf : us.setupFloaters) {
					if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
					lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
				}
				Appearance.unlockBevelledShader(us.lightingMap != null);
			}
		}
	}

	/**
	 * Linear scan of the side's troops, comparing attachment by reference; an empty troop list
	 * gives false.
	 */
	private boolean hasTroops(LandFormation lf, Combat combat, Combat.Side mySide) {
		for (int tsz = mySide.troops.size(), ti = 0; ti < tsz; ti++) {
			if (mySide.troops.get(ti).attachedTo == lf) { return true; }
		}
		return false;
	}
}
