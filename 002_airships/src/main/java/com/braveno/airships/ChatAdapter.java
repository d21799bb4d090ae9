/*
 * Lays out and draws one chat message as a scroll-list row: a 32-pixel coat of arms on the left,
 * then a localized short time stamp and the wrapped message text beside it. getHeight wraps the
 * text to the same width that draw uses, so row heights match what is drawn.
 */
package com.braveno.airships;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class ChatAdapter<T extends GenericChatMsg> implements ScrollBar.ScrollElementAdapter<T> {
	@Override
	public strictfp int getHeight(T msg, MyDraw d, int width) {
		int lineH = (int) StrictMath.ceil(d.textSize(msg.msg(), AGame.FOUNT, width - 32 - MyDraw.UI_SPACING, 10000, 0, false).y);
		// The row is at least 32 tall so the arms fit; e.g. 10 of text plus a font height of 12
		// gives 22, raised to 32, plus spacing.
		return StrictMath.max(32, lineH + AGame.FOUNT.height) + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public strictfp void draw(T msg, MyDraw d, int x, int y, int width) {
		try {
			msg.arms().draw(d, x, y, 32);
		} catch (Exception e) {
			
		}
		String timestamp = msg.timestamp().toDateTime(DateTimeZone.getDefault()).toLocalTime()
				.toString(DateTimeFormat.patternForStyle("-S", Lang.currentLocale));
		d.text(MyDraw.TITLE_C + timestamp,
				AGame.FOUNT,
				x + 32 + MyDraw.UI_SPACING,
				y,
				width - 32 - MyDraw.UI_SPACING);
		y += AGame.FOUNT.height;
		d.text(msg.msg(), AGame.FOUNT, x + 32 + MyDraw.UI_SPACING, y, width - 32 - MyDraw.UI_SPACING, 10000, 0, false);
	}
}
