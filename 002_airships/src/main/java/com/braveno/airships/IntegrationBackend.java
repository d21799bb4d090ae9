/*
 * Declares the calls the game makes to outside services: forum and calendar links, the multiplayer
 * server list, news, feedback, analytics, account registration and login, coat of arms and Steam
 * linking. Most calls return nothing and instead hand a result object to a Receiver. Each result
 * class is immutable and carries a success flag and an errorMessage. Most of them have a failure
 * constructor that takes only the message, sets success false and leaves the payload fields null
 * or false. Callers should test success before reading any payload.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.newdawn.slick.opengl.PNGImageData;

public interface IntegrationBackend {
	public void gotoForums(String url, String text);
	public void gotoCalendar(String url, String text);
	public ArrayList<Utils.Pair<String, String>> getMultiplayerServers();
	public String getMultiplayerHours();
	public void checkForNews(Receiver<NewsCallback> rec);
	public void sendFeedback(String url, String error, Receiver<FeedbackCallback> rec);
	public void sendFeedbackMessage(String url, String message, Receiver<FeedbackCallback> rec);
	/**
	 * This call takes a plain Runnable rather than a Receiver, so the caller learns only that
	 * sending ended and gets no success flag or error message.
	 */
	public void sendAnalyticsEntries(JSONArray entries, Runnable done);
	public void register(String url, String pw, String captcha, Receiver<RegisterCallback> rec);
	public void authenticate(String url, String sum, Receiver<AuthCallback> rec);
	public void setArms(String url, String username, CoatOfArms caoc, Receiver<SetArmsCallback> rec);
	public void getCharge(String id, Receiver<GetChargeCallback> rec);
	public void checkArmsAvailable(CoatOfArms arms, Receiver<CheckArmsAvailableCallback> rec);
	public void steamGetInfo(String url, Receiver<SteamGetInfoCallback> rec);
	public void steamSetArms(String url, CoatOfArms arms, Receiver<SteamSetArmsCallback> rec);
	public void steamLinkUser(String url, String username, String pw, String steamName, Receiver<SteamLinkUserCallback> rec);
	/**
	 * This is the single-method sink through which every result class below is handed back, so a
	 * lambda can serve as one.
	 */
	public interface Receiver<T> {
		public void receive(T callback);
	}
	
	/**
	 * The constructor picks the outcome. The message-only form gives success false with every
	 * account field null, and the five-argument form gives success true with errorMessage null.
	 * Reading username, arms or features without checking success can therefore yield null.
	 */
	public static strictfp class AuthCallback {
		public final boolean success;
		public final String username;
		public final String password;
		public final String errorMessage;
		public final CoatOfArms arms;
		public final String specialCharge;
		public final List<String> features;
		
		public AuthCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			this.username = null;
			this.password = null;
			this.arms = null;
			this.specialCharge = null;
			this.features = null;
		}
		
		public AuthCallback(String username, String password, CoatOfArms arms, String specialCharge,
				List<String> features) {
			this.success = true;
			this.errorMessage = null;
			this.username = username;
			this.password = password;
			this.arms = arms;
			this.specialCharge = specialCharge;
			this.features = features;
		}
	}
	
	/**
	 * On success this carries back the username and password it was built with, and on failure
	 * only the message.
	 */
	public static strictfp class RegisterCallback {
		public final boolean success;
		public final String errorMessage;
		public final String username;
		public final String password;

		public RegisterCallback(String username, String password) {
			this.success = true;
			this.errorMessage = null;
			this.username = username;
			this.password = password;
		}

		public RegisterCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			this.username = null;
			this.password = null;
		}
	}
	
	/**
	 * This has no payload. The no-argument constructor means success and the message constructor
	 * means failure.
	 */
	public static strictfp class FeedbackCallback {
		public final boolean success;
		public final String errorMessage;

		public FeedbackCallback() {
			this.success = true;
			this.errorMessage = null;
		}

		public FeedbackCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * This has three states: failure (success and hasNews both false), success with news (title,
	 * text, link and img set), and success without news (no-argument constructor, hasNews false,
	 * all content null). Check hasNews as well as success before reading the content fields.
	 */
	public static strictfp class NewsCallback {
		public final boolean success;
		public final String errorMessage;
		public final boolean hasNews;
		public final String title;
		public final String text;
		public final String link;
		public final PNGImageData img;

		public NewsCallback(String errorMessage) {
			this.success = false;
			this.hasNews = false;
			this.errorMessage = errorMessage;
			this.title = null;
			this.text = null;
			this.link = null;
			this.img = null;
		}

		public NewsCallback(String title, String text, String link, PNGImageData img) {
			this.success = true;
			this.hasNews = true;
			this.errorMessage = null;
			this.title = title;
			this.text = text;
			this.link = link;
			this.img = img;
		}

		public NewsCallback() {
			this.success = true;
			this.hasNews = false;
			this.errorMessage = null;
			this.title = null;
			this.text = null;
			this.link = null;
			this.img = null;
		}
	}

	/**
	 * The failure constructor sets unlinked to true. Code that reads unlinked without first
	 * checking success will treat a failed lookup as an unlinked account.
	 */
	public static strictfp class SteamGetInfoCallback {
		public final boolean success;
		public final String errorMessage;
		public final CoatOfArms arms;
		public final String specialCharge;
		public final boolean unlinked;

		public SteamGetInfoCallback(CoatOfArms arms, String specialCharge, boolean unlinked) {
			this.success = true;
			this.arms = arms;
			this.specialCharge = specialCharge;
			this.unlinked = unlinked;
			this.errorMessage = null;
		}

		public SteamGetInfoCallback(String errorMessage) {
			this.success = false;
			this.arms = null;
			this.specialCharge = null;
			this.unlinked = true;
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Unlike most result classes, this one takes success and message as separate arguments, so the
	 * constructor does not keep them consistent. A caller can build success with a message, or
	 * failure with a null message.
	 */
	public static strictfp class SteamSetArmsCallback {
		public final boolean success;
		public final String errorMessage;

		public SteamSetArmsCallback(boolean success, String errorMessage) {
			this.success = success;
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * Like SteamSetArmsCallback, success and errorMessage here are set independently by the
	 * caller.
	 */
	public static strictfp class SteamLinkUserCallback {
		public final boolean success;
		public final String errorMessage;

		public SteamLinkUserCallback(boolean success, String errorMessage) {
			this.success = success;
			this.errorMessage = errorMessage;
		}
	}
	
	public static strictfp class SetArmsCallback {
		public final boolean success;
		public final String errorMessage;

		public SetArmsCallback() {
			this.success = true;
			this.errorMessage = null;
		}
		
		public SetArmsCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * Success carries the charge name and its PNG data, and failure leaves both null.
	 */
	public static strictfp class GetChargeCallback {
		public final boolean success;
		public final String errorMessage;
		public final String chargeName;
		public final PNGImageData imgData;
		
		public GetChargeCallback(String name, PNGImageData d) {
			this.success = true;
			this.errorMessage = null;
			this.chargeName = name;
			this.imgData = d;
		}
		
		public GetChargeCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			this.imgData = null;
			this.chargeName = null;
		}
	}
	
	/**
	 * A failed check sets available to false, so code that ignores success reads a failure as "not
	 * available".
	 */
	public static strictfp class CheckArmsAvailableCallback {
		public final boolean success;
		public final String errorMessage;
		public final boolean available;
		
		public CheckArmsAvailableCallback(boolean av) {
			this.success = true;
			this.errorMessage = null;
			available = av;
		}

		public CheckArmsAvailableCallback(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			available = false;
		}
	}
}
