/*
 * Draws the external parts of land formations in two passes, priority 0 then 1, passing priority
 * == 1 to each drawExternals call. Which formations are drawn depends on the first non-null of
 * us.combat, us.city and us.setupGround. Within a pass, formations are first drawn with the shader
 * locked to the base spritesheet bundle, and drawExternals may add other bundles to
 * additionalSSBs. Each collected bundle is then locked in turn, and the same formations are drawn
 * again with that bundle and no set. Every lockShader is matched by an unlockShader before the
 * next lock.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.HashSet;

public strictfp class LandFormationExternalVisualLayer implements UniScreen.VisualLayer {
    /**
     * There is no per-tick state, so tick does nothing.
     */
    @Override public void tick(Input in, int ms, UniScreen us) { }
    /**
     * Holds the bundles collected during the base round of a pass. It is cleared at the start of
     * each branch so bundles from an earlier pass or frame are not redrawn. Because it is a set,
     * each bundle is locked only once per pass, however many formations add it.
     */
    private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();

    @Override
    public void draw(
            MyDraw d,
            UniScreen us,
            double cropX,
            double cropY,
            double cropW,
            double cropH) {
        // The time of day supplies the lighting values and the snow flag, which are passed
        // unchanged to every call.
        TimeOfDay tod = us.getTimeOfDay();
        boolean snow = tod.effect.snow;
        for (int priority = 0; priority < 2; priority++) {
            // The base bundle is looked up by name again on each pass.
            SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
            if (us.combat != null) {
                additionalSSBs.clear();
                Appearance.lockShader(baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                // Combat draws every formation without testing it against the crop rectangle.
                for (LandFormation lf : us.combat.landFormations) {
                    lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                }
                Appearance.unlockShader(us.lightingMap != null);
                for (SpritesheetBundle ssb : additionalSSBs) {
                    Appearance.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                    for (LandFormation lf : us.combat.landFormations) {
                        // The second round passes null in place of the set, so drawing with an
                        // extra bundle collects nothing further.
                        lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                    }
                    Appearance.unlockShader(us.lightingMap != null);
                }
            } else if (us.city != null) {
                additionalSSBs.clear();
                Appearance.lockShader(baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                // The city and setup views skip any formation whose bounding box misses the crop
                // rectangle; the combat branch does not make this test.
                if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
                    // While a PlaceShipTool holds a landscapedGround, that ground is drawn in
                    // place of the city ground.
                    if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
                        ((PlaceShipTool) us.tool).landscapedGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    } else {
                        us.city.ground.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    }
                }
                for (LandFormation lf : us.city.floaters) {
                    if (Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) {
                        lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    }
                }
                Appearance.unlockShader(us.lightingMap != null);
                // The extra round repeats the culling and ground choice of the base round, so the
                // same formations are drawn with each bundle.
                for (SpritesheetBundle ssb : additionalSSBs) {
                    Appearance.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                    if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
                        if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
                            ((PlaceShipTool) us.tool).landscapedGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        } else {
                            us.city.ground.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        }
                    }
                    for (LandFormation lf : us.city.floaters) {
                        if (Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) {
                            lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        }
                    }
                    Appearance.unlockShader(us.lightingMap != null);
                }
            } else if (us.setupGround != null) {
                additionalSSBs.clear();
                Appearance.lockShader(baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
                    if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
                        ((PlaceShipTool) us.tool).landscapedGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    } else {
                        us.setupGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    }
                }
                for (LandFormation lf : us.setupFloaters) {
                    if (Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) {
                        lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, baseSSB, additionalSSBs);
                    }
                }
                Appearance.unlockShader(us.lightingMap != null);
                for (SpritesheetBundle ssb : additionalSSBs) {
                    Appearance.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
                    if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
                        if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).landscapedGround != null) {
                            ((PlaceShipTool) us.tool).landscapedGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        } else {
                            us.setupGround.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        }
                    }
                    for (LandFormation lf : us.setupFloaters) {
                        if (Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) {
                            lf.drawExternals(priority == 1, d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, snow, ssb, null);
                        }
                    }
                    Appearance.unlockShader(us.lightingMap != null);
                }
            }
        }
    }
}
