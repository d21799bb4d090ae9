/*
 * Renders the combat's fragments with the rotating shader, locking the shader once per spritesheet
 * bundle rather than once per fragment. A first pass over the fragments collects the distinct
 * bundles that have at least one fragment inside the crop rectangle. A second pass, for each
 * bundle, draws only the visible fragments of that bundle under the time-of-day lighting.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.renderer.SGL;

public strictfp class FragmentVisualLayer implements UniScreen.VisualLayer {
    @Override public void tick(Input in, int ms, UniScreen us) { }

    @Override public void draw(
        MyDraw d, UniScreen us,
        double cropX, double cropY, double cropW, double cropH
    ) {
        // Nothing is drawn outside combat.
        if (us.combat == null) { return; }

        TimeOfDay tod = us.getTimeOfDay();

        ArrayList<SpritesheetBundle> ssbs = new ArrayList<>();
        for (Fragment f : us.combat.fragments) {
            if (
                Rect2D.intersects(
                    cropX, cropY, cropW, cropH,
                    f.x, f.y, f.img.srcWidth, f.img.srcHeight)
                && !ssbs.contains(f.ssb)
            ) {
                ssbs.add(f.ssb);
            }
        }

        // The lock and unlock calls must pair around each bundle's draws.
        for (SpritesheetBundle ssb : ssbs) {
            RotatingShader.lockShader(
                ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);

            for (Fragment f : us.combat.fragments) {
                if (Rect2D.intersects(
                    cropX, cropY, cropW, cropH,
                    f.x, f.y, f.img.srcWidth, f.img.srcHeight) &&
                    f.ssb == ssb
                ) {
                    // Nearest filtering is set only when a machine image cache exists.
                    if (f.img.machineImgCache != null) {
                        ((Image) f.img.machineImgCache).setFilter(SGL.GL_NEAREST);
                    }
                    RotatingShader.draw(
                        ssb, f.img, d, f.x, f.y, f.angle,
                        false,
                        us.lightingMap, tod.lightStrength,
                        tod.ambient, tod.ambientSaturation, tod.ambientTint);
                }
            }

            RotatingShader.unlockShader();
        }
    }
}
