/*
 * Decides whether joke advertisement images may be shown and picks one at random. showAds needs
 * both adsAvailable and the "showAds" preference, which defaults to true. adsAvailable accepts
 * only four exact language tags on a single calendar day. getShortImg and getTallImg return null
 * when showAds is false, while getImgForLoadingScreen picks an image without any check.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import java.util.Date;

public class AprilAds {
  public static boolean showAds() {
    return adsAvailable() && AirshipGame.PREFS.getBoolean("showAds", true);
  }
  
  public static boolean adsAvailable() {
    // The tag must equal a bare language exactly, so a tag with a region such as "en-US" fails
    // this test.
    String lt = Lang.currentLocale.toLanguageTag();
    if (!lt.equals("en") && !lt.equals("fr") && !lt.equals("de") && !lt.equals("ru")) { return false; }
    Date d = new Date();
    // Uses the deprecated Date getters in the local time zone: getMonth is zero-based and getYear
    // counts from 1900, so the constants are in those units.
    return d.getDate() == 1 && d.getMonth() == 3 && d.getYear() == 121;
  }
  
  private static Img img(String name, boolean tall) {
    // Every image is 1920 wide; tall ones are square at 1920, short ones are 1080 high.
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
    img("tonic.jpg", false)
  };
  
  public static Img[] talls = new Img[] {
    img("barbe2", true),
    img("ocular", true),
    img("spidertonic-colored", true),
    img("visitthewastes", true),
    img("wine", true),
    img("wurm", true),
    img("wurmsub", true)
  };
  
  public static Img getShortImg() {
    return showAds() ? shorts[AGame.ANIM_R.nextInt(shorts.length)] : null;
  }
  
  public static Img getTallImg() {
    return showAds() ? talls[AGame.ANIM_R.nextInt(talls.length)] : null;
  }
  
  public static boolean isSuitableLocaleForAds() {
    String lt = Lang.currentLocale.toLanguageTag();
    return lt.equals("en") || lt.equals("fr") || lt.equals("de") || lt.equals("ru");
  }
  
  public static Img getImgForLoadingScreen() {
    // Picks the short or the tall set with even odds, then a uniform entry within it, ignoring
    // showAds and the locale.
    return AGame.ANIM_R.nextBoolean() ? shorts[AGame.ANIM_R.nextInt(shorts.length)] : talls[AGame.ANIM_R.nextInt(talls.length)];
  }
}
