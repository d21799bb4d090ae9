/*
 * Overlays the pathing points of the combat formations: a translucent green 16-by-16 square at
 * each concave point, and a line from each concave point to every location it reports as
 * reachable. Nothing is drawn outside combat.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import org.newdawn.slick.Graphics;

public strictfp class LandFormationPathingVisualLayer implements UniScreen.VisualLayer {
    @Override public void tick(Input in, int ms, UniScreen us) { }

    @Override
    public void draw(
            MyDraw d,
            UniScreen us,
            double cropX,
            double cropY,
            double cropW,
            double cropH) {
        if (us.combat != null) {
            for (LandFormation lf : us.combat.landFormations) {
                for (GridLocation gl : lf.concavePoints) {
                    d.rect(new Clr(0, 255, 0, 127), gl.worldX(), gl.worldY(), 16.0, 16.0);
                }
                for (GridLocation gl : lf.concavePoints) {
                    for (GridLocation gl2 : gl.reachable()) {
                        // Lines are drawn with the Slick Graphics behind the frame directly.
                        // Adding 8 to each coordinate joins the centres of the squares.
                        Graphics g = (Graphics) d.frame().nativeRenderer();
                        g.setColor(TroopsVisualLayer.ROPE_C);
                        g.drawLine((float) (gl.worldX() + 8.0), (float) (gl.worldY() + 8.0), (float) gl2.worldX() + 8.0f, (float) gl2.worldY() + 8.0f);
                    }
                }
            }
        }
    }
}
