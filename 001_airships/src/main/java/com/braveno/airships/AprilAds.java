/*
 * Picks a random wide or tall ad image. It does so only when the locale tag is en, fr, de or ru,
 * the local date matches one fixed calendar day, and the showAds preference is not off.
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
		if (!lt.equals("en") && !lt.equals("fr") && !lt.equals("de") && !lt.equals("ru")) { return false; }
		Date d = new Date();
		return d.getDate() == 1 && d.getMonth() == 3 && d.getYear() == 121;
	}
	public static Img[] shorts = {
		img("floatmead", false), img("gecks", false), img("heptascuits", false), img("lizardfarm.jpg", false),
		img("moonhoax", false), img("mushroomwine", false), img("PILLS", false), img("stiltad", false),
		img("tonic.jpg", false)
	};
	public static Img[] talls = {
		img("barbe2", true), img("ocular", true), img("spidertonic-colored", true), img("visitthewastes", true),
		img("wine", true), img("wurm", true), img("wurmsub", true)
	};
	private static Img img(String name, boolean tall) {
		// Every image is 1920 pixels across; tall ones are 1920 high and the rest 1080.
		return new Img("april2021/" + name, 0, 0, 1920, tall ? 1920 : 1080, false);
	}
	public static Img getShortImg() {
		// Returns null whenever ads are off, so callers must check before drawing.
		return showAds() ? shorts[AGame.ANIM_R.nextInt(shorts.length)] : null;
	}
	public static Img getTallImg() {
		return showAds() ? talls[AGame.ANIM_R.nextInt(talls.length)] : null;
	}
}
