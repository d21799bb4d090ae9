/*
 * Lets a scroll bar list plain strings, measuring each one's wrapped height and drawing it in the
 * shared font.
 */
package com.braveno.airships;

public class TextAdapter implements ScrollBar.ScrollElementAdapter<String> {
  public strictfp int getHeight(String t, MyDraw d, int availableWidth) {
    return (int) d.textSize(t, AGame.FOUNT, 0, 0, availableWidth).height;
  }
  
  public strictfp void draw(String t, MyDraw d, int x, int y, int width) {
    d.text(t, AGame.FOUNT, x, y, width);
  }
}
