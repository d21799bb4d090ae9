/*
 * Keeps the game's account and online state in step with an IntegrationBackend. Public methods
 * start backend requests and pass this object, or a forwarding receiver, to be called back, and
 * receive only queues each result. tick, called repeatedly, first logs in from saved preferences
 * or the Steam ID, then applies the queued results in arrival order to shared fields such as
 * state, credentials, coat of arms, news and errorMessage. Special charge pictures are fetched on
 * demand and cached, and helpers format the next multiplayer hour and build feedback reports.
 */
package com.braveno.airships;

import com.braveno.airships.IntegrationBackend.AuthCallback;
import com.braveno.airships.IntegrationBackend.FeedbackCallback;
import com.braveno.airships.IntegrationBackend.GetChargeCallback;
import com.braveno.airships.IntegrationBackend.NewsCallback;
import com.braveno.airships.IntegrationBackend.Receiver;
import com.braveno.airships.IntegrationBackend.RegisterCallback;
import com.braveno.airships.IntegrationBackend.SteamGetInfoCallback;
import com.braveno.airships.IntegrationBackend.SteamLinkUserCallback;
import com.braveno.catengine.Img;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.PNGImageData;

public strictfp class Integration implements Receiver {
	public IntegrationBackend backend;
	public String username, password;
	private JSONObject registeredCoatOfArmsJSON;
	public boolean steamUnlinked, linkingUser;
	public List<String> features = new ArrayList<String>();
	public String specialCharge;
	/**
	 * Names whose picture has been requested. A name mapped to null in chargePictures means its
	 * request failed.
	 */
	public HashSet<String> loadingChargePictures = new HashSet<String>();
	public HashMap<String, Img> chargePictures = new HashMap<String, Img>();
	public HashMap<String, Img> chargePicturesLeft = new HashMap<String, Img>();
	public HashMap<String, Img> chargePicturesRight = new HashMap<String, Img>();
	public String errorMessage;
	/**
	 * Counts ticks since a failed callback last set errorMessage; it is reset to 0 there.
	 */
	public int ticksSinceErrorMessage;
	public static strictfp enum State { LOGGED_OUT, LOGGING_IN, LOGGED_IN, REGISTERING, STEAM };
	private State state = State.LOGGED_OUT;
	/**
	 * Holds results from the backend under this object's lock; it is emptied at the end of each
	 * tick.
	 */
	private final ArrayList<Object> callbacks = new ArrayList<Object>();
	private boolean inited = false;
	public boolean hasNews;
	public String newsTitle, newsText, newsLink;
	public PNGImageData newsImage;
	public org.newdawn.slick.Image newsImageImg;
	
	public Integration(IntegrationBackend backend) {
		this.backend = backend;
	}
	
	/**
	 * Stores the credentials in the game preferences only when Steam is off; a failure to save is
	 * printed and ignored.
	 */
	private void savePrefs() {
		if (!SteamBackend.isEnabled()) {
			try {
				AirshipGame.PREFS.put("username", username);
				AirshipGame.PREFS.put("password", password);
				AirshipGame.PREFS.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without Steam, a login starts only if both stored values are present. With Steam, the state
	 * becomes STEAM and account info is requested by user ID instead.
	 */
	private void loadPrefsAndLogin() {
		if (!SteamBackend.isEnabled()) {
			try {
				username = AirshipGame.PREFS.get("username", null);
				password = AirshipGame.PREFS.get("password", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (username != null && password != null) {
				login(username, password);
			}
		} else {
			state = State.STEAM;
			backend.steamGetInfo(SteamBackend.getUserID() + "", this);
		}
	}
	
	/**
	 * errorMessage is left untouched, so a failed login can still show its message.
	 */
	public synchronized void logout() {
		this.username = null;
		this.password = null;
		registeredCoatOfArmsJSON = null;
		features = new ArrayList<String>();
		specialCharge = null;
		state = State.LOGGED_OUT;
	}
	
	/**
	 * Only starts the request; credentials and LOGGED_IN are set later by tick when the
	 * AuthCallback arrives.
	 */
	public synchronized void login(String username, String password) {
		state = State.LOGGING_IN;
		errorMessage = null;
		backend.authenticate(username, password, this);
	}
	
	public synchronized void register(String username, String password, String email) {
		Integration in = this;
		state = State.REGISTERING;
		errorMessage = null;
		// The register result is forwarded into the same queue as every other callback.
		backend.register(username, password, email, new Receiver<RegisterCallback>() {
			@Override
			public strictfp void receive(RegisterCallback callback) {
				in.receive(callback);
			}
		});
	}
	
	/**
	 * linkingUser stays true until a SteamGetInfoCallback succeeds or the link fails.
	 */
	public synchronized void steamLinkUser(String username, String password) {
		linkingUser = true;
		errorMessage = null;
		backend.steamLinkUser(SteamBackend.getUserID() + "", "none", username, password, this);
	}
	
	public synchronized void checkForNews() {
		backend.checkForNews(this);
	}

	@Override
	public synchronized void receive(Object callback) {
		callbacks.add(callback);
	}
	
	public synchronized CoatOfArms getRegisteredCOAIfAvailable() {
		// Each call builds a new CoatOfArms from the stored JSON, or returns null when none is
		// registered.
		return registeredCoatOfArmsJSON == null ? null : new CoatOfArms(registeredCoatOfArmsJSON);
	}
	
	public synchronized void setRegisteredCOA(CoatOfArms coa) {
		registeredCoatOfArmsJSON = coa == null ? null : coa.toJSON();
	}
	
	public synchronized void tick() {
		// Because receive shares this lock, callbacks that arrive during the loop wait until the
		// queue has been cleared.
		if (!inited) {
			loadPrefsAndLogin();
			inited = true;
		}
		ticksSinceErrorMessage++;
		for (Object o : callbacks) {
			if (o instanceof AuthCallback) {
				AuthCallback acb = (AuthCallback) o;
				// On success the account data is copied and the credentials saved. On failure the
				// error is recorded before logout, which clears the credentials but keeps the
				// message.
				if (acb.success) {
					username = acb.username;
					password = acb.password;
					registeredCoatOfArmsJSON = acb.arms == null ? null : acb.arms.toJSON();
					specialCharge = acb.specialCharge;
					features = acb.features;
					state = State.LOGGED_IN;
					savePrefs();
				} else {
					errorMessage = acb.errorMessage;
					ticksSinceErrorMessage = 0;
					logout();
				}
			}
			
			if (o instanceof RegisterCallback) {
				RegisterCallback rcb = (RegisterCallback) o;
				if (rcb.success) {
					// Only the credentials and state are set here; coat of arms and features are
					// not filled from this callback.
					username = rcb.username;
					password = rcb.password;
					savePrefs();
					state = State.LOGGED_IN;
				} else {
					errorMessage = rcb.errorMessage;
					ticksSinceErrorMessage = 0;
					logout();
				}
			}
			
			if (o instanceof GetChargeCallback) {
				GetChargeCallback gccb = (GetChargeCallback) o;
				if (gccb.success) {
					Img img = new Img("ui", 0, 0, 16, 16, false);
					org.newdawn.slick.Image image = new org.newdawn.slick.Image(gccb.imgData);
					// 9728 is GL_NEAREST
					image.setFilter(9728);
					img.machineImgCache = image;
					img.machineWCache = 16;
					img.machineHCache = 16;
					chargePictures.put(gccb.chargeName, img);
				} else {
					// Storing null marks the name as answered, so getSpecialCharge returns null
					// for it without asking again.
					chargePictures.put(gccb.chargeName, null);
				}
			}
			
			if (o instanceof FeedbackCallback) {
				FeedbackCallback fbc = (FeedbackCallback) o;
				if (!fbc.success) {
					errorMessage = fbc.errorMessage;
					ticksSinceErrorMessage = 0;
				}
			}
			
			if (o instanceof NewsCallback) {
				NewsCallback nc = (NewsCallback) o;
				// A failed news check leaves the previous news fields unchanged.
				if (nc.success) {
					hasNews = nc.hasNews;
					if (nc.hasNews) {
						newsTitle = nc.title;
						newsText = nc.text;
						newsLink = nc.link;
						newsImage = nc.img;
					} else {
						newsTitle = newsText = newsLink = null;
						newsImage = null;
					}
				}
			}
			
			if (o instanceof SteamGetInfoCallback) {
				SteamGetInfoCallback sgic = (SteamGetInfoCallback) o;
				if (sgic.success) {
					registeredCoatOfArmsJSON = sgic.arms == null ? null : sgic.arms.toJSON();
					specialCharge = sgic.specialCharge;
					steamUnlinked = sgic.unlinked;
					linkingUser = false;
				}
			}
			
			if (o instanceof SteamLinkUserCallback) {
				SteamLinkUserCallback sluc = (SteamLinkUserCallback) o;
				if (sluc.success) {
					steamUnlinked = false;
					// The account info is requested again, and its SteamGetInfoCallback clears
					// linkingUser.
					backend.steamGetInfo(SteamBackend.getUserID() + "", this);
				} else {
					linkingUser = false;
					errorMessage = sluc.errorMessage;
					ticksSinceErrorMessage = 0;
				}
			}
		}
		callbacks.clear();
	}
	
	/**
	 * The backend gives comma-separated pairs of ISO day of week (1 = Monday) and UTC hour. An
	 * unpaired trailing value is ignored, and fewer than two values give null. For each pair the
	 * next matching time is converted to the local zone, and the earliest is kept.
	 */
	public String nextMultiplayerHour() {
		String[] mpHours = backend.getMultiplayerHours().split(",");
		if (mpHours.length < 2) { return null; }
		int[][] hours = new int[mpHours.length / 2][2];
		for (int i = 0; i < hours.length; i++) {
			hours[i][0] = Integer.parseInt(mpHours[i * 2]);
			hours[i][1] = Integer.parseInt(mpHours[i * 2 + 1]);
		}
		DateTime now = org.joda.time.DateTime.now(DateTimeZone.UTC);
		DateTime nextHr = null;
		for (int i = 0; i < hours.length; i++) {
			LocalDate mpHD = org.joda.time.DateTime.now(DateTimeZone.UTC).toLocalDate();
			int mpHDOW = hours[i][0];
			int mpHHr = hours[i][1];
			// Example: on Wednesday (3) the pair 1,18 lies 1 − 3 + 7 = 5 days ahead, next Monday
			// at 18:00 UTC. A pair for today whose hour has passed moves on a week.
			if (now.dayOfWeek().get() < mpHDOW) {
				mpHD = mpHD.plusDays(mpHDOW - now.dayOfWeek().get());
			} else if (now.dayOfWeek().get() > mpHDOW) {
				mpHD = mpHD.plusDays(mpHDOW - now.dayOfWeek().get() + 7);
			} else if (now.hourOfDay().get() > mpHHr) {
				mpHD = mpHD.plusDays(7);
			} else if (now.hourOfDay().get() == mpHHr) {
				return Lang._t("mp_hr_is_now");
			}
			
			DateTime mpH = mpHD.toDateTime(new LocalTime(mpHHr, 0, 0), DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
			if (nextHr == null || mpH.isBefore(nextHr)) {
				nextHr = mpH;
			}
		}
		if (nextHr == null) { return null; }
		Duration until = new Interval(org.joda.time.DateTime.now(), nextHr).toDuration();
		// Under four hours, the text gives hours and leftover minutes (155 minutes gives 2 and 155
		// − 120 = 35), or else minutes or seconds alone. Otherwise it gives the local date and
		// time in medium-date, short-time style.
		if (until.getStandardHours() < 4) {
			if (until.getStandardHours() > 0) {
				return Lang._t("next_mp_hr_hrs", until.getStandardHours(), until.getStandardMinutes() - until.getStandardHours() * 60);
			}
			if (until.getStandardMinutes() > 0) {
				return Lang._t("next_mp_hr_mins", until.getStandardMinutes());
			}
			if (until.getStandardSeconds() > 0) {
				return Lang._t("next_mp_hr_secs", until.getStandardSeconds());
			}
		}
		return Lang._t("next_mp_hr", nextHr.toString(DateTimeFormat.patternForStyle("MS", Lang.currentLocale)));
	}
	
	/**
	 * Returns null while the picture is missing. The first call for a name sends one request, and
	 * later calls send none while the name is in loadingChargePictures.
	 */
	public Img getSpecialCharge(String name) {
		if (chargePictures.containsKey(name)) { return chargePictures.get(name); }
		if (loadingChargePictures.contains(name)) {
			return null;
		}
		loadingChargePictures.add(name);
		loadCharge(name);
		return null;
	}
	
	/**
	 * Takes the 8 by 16 sub-image at x 0 of the full picture. Nothing is cached while the full
	 * picture is unavailable, so a later call tries again.
	 */
	public Img getSpecialChargeLeftHalf(String name) {
		if (chargePicturesLeft.containsKey(name)) { return chargePicturesLeft.get(name); }
		Img ch = getSpecialCharge(name);
		if (ch == null) { return null; }
		org.newdawn.slick.Image image = (org.newdawn.slick.Image) ch.machineImgCache;
		Img img = new Img("ui", 0, 0, 8, 16, false);
		img.machineImgCache = image.getSubImage(0, 0, 8, 16);
		img.machineWCache = 8;
		img.machineHCache = 16;
		chargePicturesLeft.put(name, img);
		return img;
	}
	
	public Img getSpecialChargeRightHalf(String name) {
		if (chargePicturesRight.containsKey(name)) { return chargePicturesRight.get(name); }
		Img ch = getSpecialCharge(name);
		if (ch == null) { return null; }
		org.newdawn.slick.Image image = (org.newdawn.slick.Image) ch.machineImgCache;
		// Same as the left half, but taken from x 8.
		Img img = new Img("ui", 8, 0, 8, 16, false);
		img.machineImgCache = image.getSubImage(8, 0, 8, 16);
		img.machineWCache = 8;
		img.machineHCache = 16;
		chargePicturesRight.put(name, img);
		return img;
	}
	
	private void loadCharge(String name) {
		backend.getCharge(name, this);
	}
	
	/**
	 * The body holds optional Steam nickname and ID lines, a fixed string, the enabled mods as
	 * name / id pairs, the OS name, a blank line and then the user's text. A placeholder name is
	 * used when nobody is logged in, and only a failed FeedbackCallback sets errorMessage.
	 */
	public void sendFeedback(String text) {
		String name = username == null ? "<~NO ONE~>" : username;
		String prefix = "";
		if (SteamBackend.isEnabled()) {
			prefix = "\n" + SteamBackend.getSteamNickname() + "\n" + SteamBackend.getUserID() + "\n";
		}
		StringBuilder mods = new StringBuilder();
		mods.append("Mods: ");
		for (Mod m : Mod.getEnabledMods()) {
			mods.append(m.getIdeallyEnglishName()).append(" / ").append(m.id).append(", ");
		}
		mods.append("\nOS: ").append(System.getProperty("os.name"));		
		backend.sendFeedback(name, prefix + "1.0.23.5" + "\n" + mods.toString() + "\n\n" + text, this);
	}
	
	public void sendFeedbackMessage(String text) {
		String name = username == null ? "<~NO ONE~>" : username;
		String prefix = "";
		if (SteamBackend.isEnabled()) {
			prefix = "\n" + SteamBackend.getSteamNickname() + "\n" + SteamBackend.getUserID() + "\n";
		}
		StringBuilder mods = new StringBuilder();
		mods.append("Mods: ");
		for (Mod m : Mod.getEnabledMods()) {
			mods.append(m.getIdeallyEnglishName()).append(" / ").append(m.id).append(", ");
		}
		mods.append("\nOS: ").append(System.getProperty("os.name"));		
		// Same details as sendFeedback, but the user's text comes first.
		backend.sendFeedbackMessage(name, text + "\n\n" + prefix + "1.0.23.5" + "\n" + mods.toString(), this);
	}
	
	public void gotoForums() {
		// Credentials are passed only in LOGGED_IN; otherwise the forums open without them.
		if (state == State.LOGGED_IN) {
			backend.gotoForums(username, password);
		} else {
			backend.gotoForums(null, null);
		}
	}
	
	public void gotoCalendar() {
		// Does nothing unless the state is LOGGED_IN.
		if (state == State.LOGGED_IN) {
			backend.gotoCalendar(username, password);
		}
	}

	public State getState() {
		return state;
	}
}
