package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;
import org.json.*;

/**
 * A time of day and weather of a combat: lighting, sky and clouds, loaded from the data files. Its
 * name is also the postfix of the lit sheets drawn under it (for example spritesheetDAY). Keys:
 * name, ambient, backdropAmbient ({r,g,b} 0-255), ambientAmt, ambientSaturation,
 * backdropAmbientSaturation, lightStrength, light (3 colours: left, top, right), ambientTint,
 * deepSoilTint ({r,g,b,a}), skyColors (colours top to bottom), skyColorBandHeight, clouds
 * (Appearances), cloudBottomsAligned, effect (WeatherEffect, optional), and for getRandom: weight
 * (default 1), seasons and landscapeTypes (name lists, optional: any).
 */
public strictfp class TimeOfDay extends Loadable {
	public org.newdawn.slick.Color ambient;
	public float ambientAmt;
	public float ambientSaturation;
	public Clr ambientTint;
	public org.newdawn.slick.Color backdropAmbient;
	public float backdropAmbientSaturation;
	public boolean cloudBottomsAligned;
	public TimeOfDay.CloudSet clouds = new CloudSet();
	public Clr deepSoilTint;
	public WeatherEffect effect;
	public org.newdawn.slick.Color[] light;
	public float lightStrength;
	public int skyColorBandHeight;
	public Clr[] skyColors;
	public final int weight;
	private final ArrayList<String> seasons = new ArrayList<String>();
	private final ArrayList<String> landscapeTypes = new ArrayList<String>();

	public TimeOfDay(JSONObject o) {
		super(o.getString("name"));
		ambient = color(o.getJSONObject("ambient"));
		backdropAmbient = o.has("backdropAmbient") ? color(o.getJSONObject("backdropAmbient")) : ambient;
		ambientAmt = (float) o.optDouble("ambientAmt", 1);
		ambientSaturation = (float) o.optDouble("ambientSaturation", 1);
		backdropAmbientSaturation = (float) o.optDouble("backdropAmbientSaturation", ambientSaturation);
		lightStrength = (float) o.optDouble("lightStrength", 1);
		JSONArray la = o.getJSONArray("light");
		light = new org.newdawn.slick.Color[la.length()];
		for (int i = 0; i < light.length; i++) {
			light[i] = color(la.getJSONObject(i));
		}
		ambientTint = clr(o.optJSONObject("ambientTint"), new Clr(255, 255, 255, 0));
		deepSoilTint = clr(o.optJSONObject("deepSoilTint"), new Clr(0, 0, 0, 128));
		JSONArray sa = o.getJSONArray("skyColors");
		skyColors = new Clr[sa.length()];
		for (int i = 0; i < skyColors.length; i++) {
			skyColors[i] = clr(sa.getJSONObject(i), null);
		}
		skyColorBandHeight = o.optInt("skyColorBandHeight", 100);
		JSONArray ca = o.optJSONArray("clouds");
		for (int i = 0; ca != null && i < ca.length(); i++) {
			clouds.clouds.add(new Appearance(ca.getJSONObject(i)));
		}
		cloudBottomsAligned = o.optBoolean("cloudBottomsAligned", false);
		effect = new WeatherEffect(o.optJSONObject("effect") == null ? new JSONObject() : o.getJSONObject("effect"));
		weight = o.optInt("weight", 1);
		JSONArray a = o.optJSONArray("seasons");
		for (int i = 0; a != null && i < a.length(); i++) {
			seasons.add(Season.valueOf(a.getString(i)).name());
		}
		a = o.optJSONArray("landscapeTypes");
		for (int i = 0; a != null && i < a.length(); i++) {
			landscapeTypes.add(a.getString(i));
		}
	}

	private static org.newdawn.slick.Color color(JSONObject c) {
		return new org.newdawn.slick.Color(c.getInt("r"), c.getInt("g"), c.getInt("b"));
	}

	private static Clr clr(JSONObject c, Clr def) {
		return c == null ? def : new Clr(c.getInt("r"), c.getInt("g"), c.getInt("b"), c.optInt("a", 255));
	}

	/** Looks up what refers to types loaded later; run once all are loaded. */
	static void finish() {
		for (TimeOfDay t : getOriginals()) {
			t.effect.finish();
		}
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("tod_" + name);
	}

	/** The times of day as loaded, whose lit sheets GenerateDeriveds bakes. */
	public static ArrayList<TimeOfDay> getOriginals() {
		return Loadable.all(TimeOfDay.class);
	}

	/**
	 * A time of day drawn at random by weight among those allowed for the landscape type and
	 * season (null: any); DAY if none is.
	 */
	public static TimeOfDay getRandom(Random r, LandscapeType lt, Season season) {
		ArrayList<TimeOfDay> l = new ArrayList<TimeOfDay>();
		int total = 0;
		for (TimeOfDay t : getOriginals()) {
			if ((season == null || t.seasons.isEmpty() || t.seasons.contains(season.name())) && (lt == null || t.landscapeTypes.isEmpty() || t.landscapeTypes.contains(lt.name))) {
				l.add(t);
				total += t.weight;
			}
		}
		if (total <= 0) {
			return ofName("DAY");
		}
		int n = r.nextInt(total);
		for (TimeOfDay t : l) {
			n -= t.weight;
			if (n < 0) {
				return t;
			}
		}
		return l.get(l.size() - 1);
	}

	public static TimeOfDay ofName(String s) {
		return Loadable.ofName(TimeOfDay.class, s);
	}

	/** The cloud appearances a time of day uses. */
	public static strictfp class CloudSet {
		public ArrayList<Appearance> clouds = new ArrayList<>();
	}
}
