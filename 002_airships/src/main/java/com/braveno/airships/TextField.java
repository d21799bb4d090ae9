package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/**
 * A text entry field. While it has focus, typed characters are inserted at the insertion point;
 * BACK and DELETE remove characters, LEFT, RIGHT, HOME and END move the insertion point. A new
 * field has focus, so a screen with one field in use at a time never touches it; a screen with
 * more than one moves it itself (for example with click hooks). When empty it shows help in grey
 * (a wrapped field only without focus).
 */
public strictfp class TextField {
	/** Turns the text into what is shown, for example with colour tags. */
	public static strictfp interface Formatter {
		String format(String t);
	}

	private static final int BLINK_MS = 500;

	public boolean focus = true;
	public String help = null;
	public boolean multiLine = false;
	public boolean canMoveInsertionPoint = true;
	/** When false the text is shown in the error colour. */
	public boolean showValid = true;
	/** When true each character is shown as '*', as for a password. */
	public boolean hidden = false;

	/** Characters that may be typed, or null for any. */
	private final String allowedChars;
	private final int maxLength;
	private final StringBuilder text = new StringBuilder();
	private int insertionPoint = 0;
	private int blinkTime = 0;

	public TextField() {
		this(false, null, Integer.MAX_VALUE);
	}

	public TextField(int maxLength) {
		this(false, null, maxLength);
	}

	public TextField(boolean multiLine, String allowedChars) {
		this(multiLine, allowedChars, Integer.MAX_VALUE);
	}

	public TextField(boolean multiLine, String allowedChars, int maxLength) {
		this.multiLine = multiLine;
		this.allowedChars = allowedChars;
		this.maxLength = maxLength;
	}

	public String getText() {
		return text.toString();
	}

	/** Replaces the text; the insertion point goes to its end. */
	public void setText(String s) {
		text.setLength(0);
		text.append(s);
		insertionPoint = text.length();
	}

	/** Empties the field. */
	public void reset() {
		text.setLength(0);
		insertionPoint = 0;
		blinkTime = 0;
	}

	/** With focus, handles the keyboard; cursor and click are not read (the caller moves focus). */
	public void input(Input in, Pt cursor, Pt click, int ms) {
		if (!focus) {
			return;
		}
		blinkTime += ms;
		insertionPoint = StrictMath.max(0, StrictMath.min(text.length(), insertionPoint));
		if (!canMoveInsertionPoint) {
			insertionPoint = text.length();
		}
		for (char c : in.typed().toCharArray()) {
			if (text.length() >= maxLength) {
				break;
			}
			if (allowedChars != null && allowedChars.indexOf(c) < 0) {
				continue;
			}
			text.insert(insertionPoint++, c);
			blinkTime = 0;
		}
		if (in.keyPressed("BACK") && insertionPoint > 0) {
			text.deleteCharAt(--insertionPoint);
			blinkTime = 0;
		}
		if (in.keyPressed("DELETE") && insertionPoint < text.length() && canMoveInsertionPoint) {
			text.deleteCharAt(insertionPoint);
			blinkTime = 0;
		}
		if (canMoveInsertionPoint) {
			if (in.keyPressed("LEFT") && insertionPoint > 0) { insertionPoint--; blinkTime = 0; }
			if (in.keyPressed("RIGHT") && insertionPoint < text.length()) { insertionPoint++; blinkTime = 0; }
			if (in.keyPressed("HOME")) { insertionPoint = 0; blinkTime = 0; }
			if (in.keyPressed("END")) { insertionPoint = text.length(); blinkTime = 0; }
		}
	}

	private boolean showInsertionPoint() {
		return focus && (blinkTime / BLINK_MS) % 2 == 0;
	}

	/** A one-line field MyDraw.textFieldH() high. Text wider than the field is shown from its end. */
	public void render(int x, int y, int w, MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		int h = MyDraw.textFieldH();
		d.drawPanel(x, y, w, h);
		int tx = x + MyDraw.PANEL_INSET;
		int ty = y + (h - AGame.FOUNT.height) / 2;
		int availW = w - MyDraw.PANEL_INSET * 2;
		if (text.length() == 0 && help != null) {
			d.text("[aaaaaa]" + help, AGame.FOUNT, tx, ty);
		}
		if (text.length() == 0 && !focus) {
			return;
		}
		String s = hidden ? "*".repeat(text.length()) : text.toString();
		int start = 0;
		while (start < insertionPoint && d.textSize(s.substring(start, insertionPoint), AGame.FOUNT).x > availW) {
			start++;
		}
		int end = s.length();
		while (end > insertionPoint && d.textSize(s.substring(start, end), AGame.FOUNT).x > availW) {
			end--;
		}
		d.text((showValid ? "" : MyDraw.ERROR_C) + s.substring(start, end), AGame.FOUNT, tx, ty);
		if (showInsertionPoint()) {
			int cx = tx + (int) d.textSize(s.substring(start, insertionPoint), AGame.FOUNT).x;
			d.rect(MyDraw.TITLE, cx, ty, 1, AGame.FOUNT.height);
		}
	}

	/** A field h high with the text wrapped to its width. */
	public void render(int x, int y, int w, int h, MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawPanel(x, y, w, h);
		int tx = x + MyDraw.PANEL_INSET;
		int ty = y + MyDraw.PANEL_INSET;
		int availW = w - MyDraw.PANEL_INSET * 2;
		if (text.length() == 0 && !focus) {
			if (help != null) {
				d.text("[aaaaaa]" + help, AGame.FOUNT, tx, ty, availW);
			}
			return;
		}
		d.text((showValid ? "" : MyDraw.ERROR_C) + (hidden ? "*".repeat(text.length()) : text.toString()) + (showInsertionPoint() && insertionPoint == text.length() ? "|" : ""), AGame.FOUNT, tx, ty, availW);
	}

	/**
	 * One line as render(x, y, w, ...) while the text fits; otherwise a box tall enough for the
	 * wrapped text that ends at the bottom of that line, growing upwards.
	 */
	public void renderMultilineIfNeeded(int x, int y, int w, MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		int availW = w - MyDraw.PANEL_INSET * 2;
		if (d.textSize(text.toString(), AGame.FOUNT).x <= availW) {
			render(x, y, w, d, sm, hs, cursor);
			return;
		}
		int h = StrictMath.max(MyDraw.textFieldH(), (int) d.textSize(text.toString() + "|", AGame.FOUNT, 0, 0, availW).height + MyDraw.PANEL_INSET * 2);
		render(x, y + MyDraw.textFieldH() - h, w, h, d, sm, hs, cursor);
	}
}
