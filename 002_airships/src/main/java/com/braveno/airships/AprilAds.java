/*
 * Decides whether joke advert images are shown and picks a random one from two fixed sets. One set
 * is landscape, the other square. Ads require a supported language, one fixed calendar day and a
 * "showAds" preference that defaults to on.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import java.util.Date;

public class AprilAds {
	public static boolean showAds() {
		return adsAvailable() && AirshipGame.PREFS.getBoolean("showAds", true);
	}
	
	public static boolean adsAvailable() {
		String lt = Lang.currentLocale.toLanguageTag();
		// Only these four language tags qualify; this is the same check as isSuitableLocaleForAds.
		if (!lt.equals("en") && !lt.equals("fr") && !lt.equals("de") && !lt.equals("ru")) { return false; }
		Date d = new Date();
		return d.getDate() == 1 && d.getMonth() == 3 && d.getYear() == 121;
	}
	
	/**
	 * All images are 1920 wide; tall ones are 1920 high, the others 1080.
	 */
	private static Img img(String name, boolean tall) {
		return new Img("april2021/" + name, 0, 0, 1920, tall ? 1920 : 1080, false);
	}
	public static Img[] shorts = new Img[] {
		img("floatmead", false),
		img("gecks", false),
		img("heptascuits", false),
		img("lizardfarm.jpg", false),
		img("moonhoax", false),
		img("mushroomwine", false),
		img("PILLS", false),
		img("stiltad", false),
		img("tonic.jpg", false),
	};
	public static Img[] talls = new Img[] {
		img("barbe2", true),
		img("ocular", true),
		img("spidertonic-colored", true),
		img("visitthewastes", true),
		img("wine", true),
		img("wurm", true),
		img("wurmsub", true),
	};

	public static Img getShortImg() {
		// Returns null whenever ads are off, so callers must handle a missing image.
		return showAds() ? shorts[AGame.ANIM_R.nextInt(shorts.length)] : null;
	}

	public static Img getTallImg() {
		return showAds() ? talls[AGame.ANIM_R.nextInt(talls.length)] : null;
	}

	public static boolean isSuitableLocaleForAds() {
		String lt = Lang.currentLocale.toLanguageTag();
		return lt.equals("en") || lt.equals("fr") || lt.equals("de") || lt.equals("ru");
	}

	/**
	 * Unlike the other getters, this ignores showAds and always returns an image. A coin flip
	 * picks the list, then a random entry from it.
	 */
	public static Img getImgForLoadingScreen() {
		return AGame.ANIM_R.nextBoolean() ? shorts[AGame.ANIM_R.nextInt(shorts.length)] : talls[AGame.ANIM_R.nextInt(talls.length)];
	}
}
