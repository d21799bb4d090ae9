package com.braveno.airships;

/**
 * Shows strings as list elements in AGame.FOUNT: wrapped to the available width, or one line
 * each when wrap is off. Each element is followed by MyDraw.SCROLL_EL_SPACING.
 */
public strictfp class StringAdapter implements ScrollBar.ScrollElementAdapter<String> {
	public final boolean wrap;

	public StringAdapter(boolean wrap) {
		this.wrap = wrap;
	}

	@Override
	public int getHeight(String t, MyDraw d, int availableWidth) {
		if (wrap) {
			return (int) d.textSize(t, AGame.FOUNT, 0, 0, availableWidth).height + MyDraw.SCROLL_EL_SPACING;
		}
		return (int) d.textSize(t, AGame.FOUNT).y + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public void draw(String t, MyDraw d, int x, int y, int width) {
		if (wrap) {
			d.text(t, AGame.FOUNT, x, y, width);
		} else {
			d.text(t, AGame.FOUNT, x, y);
		}
	}
}
