/*
 * Holds crew sprite regions cut from the spritesheet, indexed by body part and facing side and
 * filled by chained calls.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public strictfp class CrewLook {
	public static final int HEAD = 0, HAT = 1, TORSO = 2, ABDOMEN = 3, LEFT_LEG = 4, RIGHT_LEG = 5, WEAPON = 6, LEFT_ARM = 7, LEFT_ARM_BENT = 8, RIGHT_ARM = 9, RIGHT_ARM_BENT = 10, RIGHT_ARM_HAMMER = 11;
	public static final int FRONT = 0, BACK = 1, RIGHT = 2, LEFT = 3;
	public Img[][] images = new Img[12][4];
	
	/**
	 * A right-facing image also fills the left side with its mirror, unless a left image is
	 * already set. Adding LEFT afterwards overwrites that mirror.
	 */
	public CrewLook add(int part, int side, int x, int y, int w, int h) {
		Img img = new Img("spritesheet", x, y, w, h, false);
		images[part][side] = img;
		if (side == RIGHT && images[part][LEFT] == null) {
			images[part][LEFT] = img.flip();
		}
		return this;
	}
	
	public CrewLook addFlipped(int part, int side, int x, int y, int w, int h) {
		Img img = new Img("spritesheet", x, y, w, h, false);
		images[part][side] = img.flip();
		if (side == RIGHT && images[part][LEFT] == null) {
			images[part][LEFT] = img;
		}
		return this;
	}
	
	/**
	 * One Img instance is shared by all four sides.
	 */
	public CrewLook addAll(int part, int x, int y, int w, int h) {
		Img img = new Img("spritesheet", x, y, w, h, false);
		for (int i = 0; i < 4; i++) {
			images[part][i] = img;
		}
		return this;
	}
}
