/*
 * Holds game-wide tunable values as static BonusableValue fields with built-in defaults. Each
 * EmpireStat built from a JSON object replaces the single field whose name exactly equals the
 * object's "name" string, reading its "value" key; an unmatched name changes nothing. Because the
 * fields are static and shared, the last loaded entry for a name is the one every later reader
 * sees.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public strictfp class EmpireStat extends Loadable {

	/**
	 * Public, static and non-final: read elsewhere and overwritten by the constructor below.
	 */
	public static BonusableValue<Integer> CITY_INCOME_PERCENTAGE_BONUS = BonusableValue.of(0);
	public static BonusableValue<Boolean> TAKEOVER_NEEDED = BonusableValue.of(true);
	public static BonusableValue<Integer> FIRE_QUENCH_AMOUNT = BonusableValue.of(6);
	public static BonusableValue<Integer> REPAIR_AMOUNT = BonusableValue.of(20);
	public static BonusableValue<Integer> ESPIONAGE_SUCCESS_PERCENTAGE_BONUS = BonusableValue.of(0);
	public static BonusableValue<Integer> ESPIONAGE_DEFENCE_PERCENTAGE_BONUS = BonusableValue.of(0);
	public static BonusableValue<Integer> ESPIONAGE_COST_PERCENTAGE_BONUS = BonusableValue.of(0);
	public static BonusableValue<Integer> PRODUCTION_PERCENTAGE_BONUS = BonusableValue.of(0);
	public static BonusableValue<Boolean> REVOLTING_CITIES_JOIN_EMPIRE = BonusableValue.of(false);
	public static BonusableValue<Integer> BASE_RESEARCH_COST = BonusableValue.of(300);
	public static BonusableValue<Double> RESEARCH_COST_EXPONENT = BonusableValue.of(1.5);
	
	public static BonusableValue<Double> BIO_MONSTER_RESEARCH_MULT = BonusableValue.of(1.0);
	public static BonusableValue<Double> BIO_MONSTER_MONEY_MULT = BonusableValue.of(1.0);

	public static BonusableValue<Integer> DAYS_PER_MONTH = BonusableValue.of(28);
	public static BonusableValue<Integer> STARTING_DAY = BonusableValue.of(147056);
	public static BonusableValue<String> CALENDAR_NAME=BonusableValue.of("lunar_calendar");
	/**
	 * Thirteen month names, used both as the initial MONTHS value and as the fallback when a
	 * MONTHS entry is loaded; with the default 28 days per month that makes 364 days.
	 */
	private static ArrayList<String> DEFAULT_MONTHS = new ArrayList<String>(Arrays.asList("Nisanu", "Aru", "Simanu", "Dumuzu", "Abu", "Ululu", "Tisritum", "Samnu", "Kislimu", "Tebetum", "Sabatu", "Addaru", "Makarusa" ));
	public static BonusableValue<ArrayList<String>> MONTHS = BonusableValue.of(DEFAULT_MONTHS);
	
	public EmpireStat(JSONObject o) {
		// The name comes from the required "name" key; org.json's getString throws JSONException
		// when it is absent, so no field is touched.
		super(o.getString("name"));
		// Matching uses case-sensitive String.equals, and each check is independent, so at most
		// one field changes per object.
		if (name.equals("CITY_INCOME_PERCENTAGE_BONUS")) CITY_INCOME_PERCENTAGE_BONUS = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("TAKEOVER_NEEDED")) TAKEOVER_NEEDED = BonusableValue.booleanFromJSON(o, "value", true);
		if (name.equals("FIRE_QUENCH_AMOUNT")) FIRE_QUENCH_AMOUNT = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("REPAIR_AMOUNT")) REPAIR_AMOUNT = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("ESPIONAGE_SUCCESS_PERCENTAGE_BONUS")) ESPIONAGE_SUCCESS_PERCENTAGE_BONUS = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("ESPIONAGE_DEFENCE_PERCENTAGE_BONUS")) ESPIONAGE_DEFENCE_PERCENTAGE_BONUS = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("ESPIONAGE_COST_PERCENTAGE_BONUS")) ESPIONAGE_COST_PERCENTAGE_BONUS = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("PRODUCTION_PERCENTAGE_BONUS")) PRODUCTION_PERCENTAGE_BONUS = BonusableValue.intFromJSON(o, "value", 0);
		if (name.equals("REVOLTING_CITIES_JOIN_EMPIRE")) REVOLTING_CITIES_JOIN_EMPIRE = BonusableValue.booleanFromJSON(o, "value", false);
		if (name.equals("BASE_RESEARCH_COST")) BASE_RESEARCH_COST = BonusableValue.intFromJSON(o, "value", 300);
		if (name.equals("RESEARCH_COST_EXPONENT")) RESEARCH_COST_EXPONENT = BonusableValue.doubleFromJSON(o, "value", 1.5);
		if (name.equals("BIO_MONSTER_RESEARCH_MULT")) BIO_MONSTER_RESEARCH_MULT = BonusableValue.doubleFromJSON(o, "value", 1.0);
		if (name.equals("BIO_MONSTER_MONEY_MULT")) BIO_MONSTER_MONEY_MULT = BonusableValue.doubleFromJSON(o, "value", 1.0);
		if (name.equals("DAYS_PER_MONTH")) DAYS_PER_MONTH = BonusableValue.intFromJSON(o, "value", 28);
		if (name.equals("STARTING_DAY")) STARTING_DAY = BonusableValue.intFromJSON(o, "value", 147056);
		// Each list element is built from its own "name" key by this reader; the BonusSet argument
		// is not used.
		if (name.equals("MONTHS")) MONTHS=BonusableValue.listFromJSON(o, "value", DEFAULT_MONTHS, new BonusableValue.FromJSON<String>() {
			@Override
			public strictfp String construct(JSONObject o, BonusSet bs) {
				return o.getString("name");
			}
		});
		if (name.equals("CALENDAR_NAME")) CALENDAR_NAME=BonusableValue.stringFromJSON(o, "value", "lunar_calendar");
	}
}
