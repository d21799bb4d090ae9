/*
 * Holds the player's online-account state and receives replies from IntegrationBackend. Requests
 * for login, registration, linking, news, charge images and feedback go to the backend. Replies
 * come back through receive, which only queues them. tick, run from the game loop, drains that
 * queue under the same lock and applies each reply to the shared fields. The first tick loads
 * stored credentials or, when SteamBackend is enabled, requests account info. The class also turns
 * the backend's multiplayer schedule into a readable countdown and caches charge images.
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
import org.newdawn.slick.opengl.renderer.SGL;

import static com.braveno.airships.AirshipGame.PREFS;

public strictfp class Integration implements Receiver {
	public IntegrationBackend backend;
	public String username, password;
	/**
	 * Kept as JSON so each getRegisteredCOAIfAvailable call builds a new CoatOfArms that callers
	 * can change without touching this one.
	 */
	private JSONObject registeredCoatOfArmsJSON;
	public boolean steamUnlinked, linkingUser;
	public List<String> features = new ArrayList<>();
	public String specialCharge;
	/**
	 * Names already requested, so getSpecialCharge asks the backend only once per name.
	 */
	public HashSet<String> loadingChargePictures = new HashSet<>();
	/**
	 * A null value records a failed download; containsKey then returns that null instead of
	 * requesting again.
	 */
	public HashMap<String, Img> chargePictures = new HashMap<>();
	public HashMap<String, Img> chargePicturesLeft = new HashMap<>();
	public HashMap<String, Img> chargePicturesRight = new HashMap<>();
	public String errorMessage;
	/**
	 * Incremented every tick and reset to 0 whenever an error is stored, giving the message's age
	 * in ticks.
	 */
	public int ticksSinceErrorMessage;
	public static enum State { LOGGED_OUT, LOGGING_IN, LOGGED_IN, REGISTERING, STEAM }
	private State state = State.LOGGED_OUT;
	/**
	 * Filled by receive and drained by tick, both under this object's lock.
	 */
	private final ArrayList<Object> callbacks = new ArrayList<>();
	private boolean inited = false;
	public boolean hasNews;
	public String newsTitle, newsText, newsLink;
	public PNGImageData newsImage;
	public Image newsImageImg;
	
	public Integration(IntegrationBackend backend){
		this.backend = backend;
	}
	
	/**
	 * Only without SteamBackend; a failure is printed and otherwise ignored.
	 */
	private void savePrefs() {
		if(!SteamBackend.isEnabled()){
			try {
				PREFS.put("username", username);
				PREFS.put("password", password);
				PREFS.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Logs in only when both values were stored. Under SteamBackend, state becomes STEAM and an
	 * info request replaces the login.
	 */
	private void loadPrefsAndLogin() {
		if(!SteamBackend.isEnabled()){
			try {
				username = PREFS.get("username", null);
				password = PREFS.get("password", null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (username != null && password != null)  login(username, password);
		} else {
			state = State.STEAM;
			backend.steamGetInfo(SteamBackend.getUserID() + "", this);
		}
	}
	
	/**
	 * errorMessage is left alone, so the failure branches in tick can set a message and then call
	 * this.
	 */
	public synchronized void logout() {
		this.username = null;
		this.password = null;
		registeredCoatOfArmsJSON = null;
		features = new ArrayList<>();
		specialCharge = null;
		state = State.LOGGED_OUT;
	}
	
	/**
	 * Only sends the request; tick applies the AuthCallback when it arrives.
	 */
	public synchronized void login(String username, String password) {
		state = State.LOGGING_IN;
		errorMessage = null;
		backend.authenticate(username, password, this);
	}
	
	public synchronized void register(String username, String password, String email) {
		state = State.REGISTERING;
		errorMessage = null;
		// An anonymous receiver typed for RegisterCallback forwards into the same queue.
		backend.register(username, password, email, new Receiver<RegisterCallback>() {
			@Override
			public strictfp void receive(RegisterCallback o) {
				Integration.this.receive(o);
			}
		});
	}
	
	public synchronized void steamLinkUser(String username, String password) {
		linkingUser = true;
		errorMessage = null;
		backend.steamLinkUser(SteamBackend.getUserID() + "", "none", username, password, this);
	}
	
	public synchronized void checkForNews() {
		backend.checkForNews(this);
	}

	/**
	 * Only queues the reply; all handling waits for tick, which holds the same lock while it
	 * applies and clears the queue.
	 */
	@Override
	public synchronized void receive(Object callback) {
		callbacks.add(callback);
	}
	
	public synchronized CoatOfArms getRegisteredCOAIfAvailable(){
		return registeredCoatOfArmsJSON == null ? null : new CoatOfArms(registeredCoatOfArmsJSON);
	}
	
	public synchronized void setRegisteredCOA(CoatOfArms coa) {
		registeredCoatOfArmsJSON = coa == null ? null : coa.toJSON();
	}

	public synchronized void tick() {
		// Runs the stored-credential login or the SteamBackend info request on the first tick, not
		// in the constructor.
		if (!inited) {
			loadPrefsAndLogin();
			inited = true;
		}
		ticksSinceErrorMessage++;
		// Replies are applied in arrival order, and each type check is independent.
		for (Object o : callbacks) {
			if (o instanceof AuthCallback) {
				AuthCallback acb = (AuthCallback) o;
				if (acb.success) {
					this.username = acb.username;
					this.password = acb.password;
					registeredCoatOfArmsJSON = acb.arms == null ? null : acb.arms.toJSON();
					specialCharge = acb.specialCharge;
					features = acb.features;
					state = State.LOGGED_IN;
					// Saved after the fields are set, so the credentials stored are the ones the
					// server accepted.
					savePrefs();
				} else {
					errorMessage = acb.errorMessage;
					ticksSinceErrorMessage = 0;
					// Called after errorMessage is set; logout keeps the message for display.
					logout();
				}
			}
			if (o instanceof RegisterCallback) {
				RegisterCallback rcb = (RegisterCallback) o;
				if (rcb.success) {
					this.username = rcb.username;
					this.password = rcb.password;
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
					// Builds a 16x16 Img and fills its image cache directly with the downloaded
					// picture. GL_NEAREST draws the picture without interpolating between pixels.
					Img img = new Img("ui", 0, 0, 16, 16, false);
					Image image = new Image(gccb.imgData);
					image.setFilter(SGL.GL_NEAREST);
					img.machineImgCache = image;
					img.machineWCache = 16;
					img.machineHCache = 16;
					chargePictures.put(gccb.chargeName, img);
				} else {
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
				// A failed news request leaves the previous news in place.
				if (nc.success) {
					hasNews = nc.hasNews;
					if (nc.hasNews) {
						newsTitle = nc.title;
						newsText = nc.text;
						newsLink = nc.link;
						newsImage = nc.img;
					} else {
						newsTitle = null;
						newsText = null;
						newsLink = null;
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
					// linkingUser is cleared here because a successful link reply triggers this
					// request below.
					linkingUser = false;
				}
			}
			if (o instanceof SteamLinkUserCallback) {
				SteamLinkUserCallback sluc = (SteamLinkUserCallback) o;
				if (sluc.success) {
					steamUnlinked = false;
					// After a successful link, account info is fetched again; linkingUser stays
					// true until that reply arrives.
					backend.steamGetInfo(SteamBackend.getUserID() + "", this);
				} else {
					linkingUser = false;
					errorMessage = sluc.errorMessage;
					ticksSinceErrorMessage = 0;
				}
			}
		}
		// Cleared after the loop, so each queued reply is handled exactly once.
		callbacks.clear();
	}
	
	/**
	 * The schedule is comma-separated pairs of ISO day-of-week (1 = Monday) and UTC hour;
	 * "3,18,6,20" means Wednesday 18:00 and Saturday 20:00. Fewer than two values give null, and a
	 * trailing unpaired value is dropped by the integer division.
	 */
	public String nextMultiplayerHour() {
		String[] mpHours = backend.getMultiplayerHours().split(",");
		if (mpHours.length < 2) return null;
		int[][] hours = new int[mpHours.length / 2][2];
		for (int i = 0; i < hours.length; i++) {
			hours[i][0] = Integer.parseInt(mpHours[i * 2]);
			hours[i][1] = Integer.parseInt(mpHours[i * 2 + 1]);
		}
		DateTime now = DateTime.now(DateTimeZone.UTC);
		DateTime nextHr = null;
		for (int i = 0; i < hours.length; i++) {
			LocalDate mpHD = DateTime.now(DateTimeZone.UTC).toLocalDate();
			int mpHDOW = hours[i][0];
			int mpHHr = hours[i][1];
			// Moves today's date forward to the slot's weekday. With now on Friday (5) and slot
			// day 3, the date moves 3 - 5 + 7 = 5 days ahead. On the same weekday, a passed hour
			// means next week, and the current hour returns "now" at once.
			if (now.dayOfWeek().get() < mpHDOW) {
				mpHD = mpHD.plusDays(mpHDOW - now.dayOfWeek().get());
			} else if (now.dayOfWeek().get() > mpHDOW) {
				mpHD = mpHD.plusDays(mpHDOW - now.dayOfWeek().get() + 7);
			} else if (now.hourOfDay().get() > mpHHr) {
				mpHD = mpHD.plusDays(7);
			} else if (now.hourOfDay().get() == mpHHr) {
				return Lang._t("mp_hr_is_now");
			}
			// Built in UTC, then shown in the local zone; the earliest slot wins.
			DateTime mpH = mpHD.toDateTime(new LocalTime(mpHHr, 0, 0), DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
			if (nextHr == null || mpH.isBefore(nextHr)) {
				nextHr = mpH;
			}
		}
		if (nextHr == null) return null;
		
		// OK, we have a next hour
		Duration until = new Interval(DateTime.now(), nextHr).toDuration();
		// Under four hours left, the countdown shows hours and leftover minutes, or minutes, or
		// seconds. 2h30m gives 2 and 150 - 120 = 30. Otherwise, or with no whole second left, the
		// local date and time are shown in the current locale's medium-date, short-time style.
		if (until.getStandardHours() < 4) {
			if (until.getStandardHours() > 0) {
				return Lang._t("next_mp_hr_hrs", until.getStandardHours(), until.getStandardMinutes() - until.getStandardHours() * 60);
			} else if (until.getStandardMinutes() > 0) {
				return Lang._t("next_mp_hr_mins", until.getStandardMinutes());
			} else if (until.getStandardSeconds() > 0) {
				return Lang._t("next_mp_hr_secs", until.getStandardSeconds());
			}
		}
		return Lang._t("next_mp_hr", nextHr.toString(DateTimeFormat.patternForStyle("MS", Lang.currentLocale)));
	}
	
	/**
	 * Returns null while loading or after a failure; the first call for a name starts the
	 * download.
	 */
	public Img getSpecialCharge(String name) {
		if (chargePictures.containsKey(name)) return chargePictures.get(name);
		if (!loadingChargePictures.contains(name)) {
			loadingChargePictures.add(name);
			loadCharge(name);
		}
		return null;
	}
	
	/**
	 * Cut from the cached 16x16 picture's columns 0–7, and cached per name only once the full
	 * picture exists; the right-half method does the same with columns 8–15.
	 */
	public Img getSpecialChargeLeftHalf(String name) {
		if (chargePicturesLeft.containsKey(name)) return chargePicturesLeft.get(name);
		Img ch = getSpecialCharge(name);
		if (ch == null) return null;
		Image image = (Image) ch.machineImgCache;
		Img img = new Img("ui", 0, 0, 8, 16, false);
		img.machineImgCache = image.getSubImage(0, 0, 8, 16);
		img.machineWCache = 8;
		img.machineHCache = 16;
		chargePicturesLeft.put(name, img);
		return img;
	}
	
	public Img getSpecialChargeRightHalf(String name) {
		if (chargePicturesRight.containsKey(name)) return chargePicturesRight.get(name);
		Img ch = getSpecialCharge(name);
		if (ch == null) return null;
		Image image = (Image) ch.machineImgCache;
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
	 * The body starts with the SteamBackend nickname and id when enabled, then the build string,
	 * enabled mods as "name / id", the OS name, and finally the user's text. The result comes back
	 * as a FeedbackCallback.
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
		backend.sendFeedback(name, prefix + "1.0.20.2" + "\n" + mods.toString() + "\n\n" + text, this);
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
		// Same pieces as sendFeedback, but the user's text comes first.
		backend.sendFeedbackMessage(name, text + "\n\n" + prefix + "1.0.20.2" + "\n" + mods.toString(), this);
	}

	public void gotoForums() {
		// Credentials are passed only when logged in; otherwise the forums open without them.
		if (state == State.LOGGED_IN) {
			backend.gotoForums(username, password);
		} else {
			backend.gotoForums(null, null);
		}
	}

	public void gotoCalendar() {
		// Does nothing unless logged in.
		if (state == State.LOGGED_IN) {
			backend.gotoCalendar(username, password);
		}
	}

	public State getState() {
		return state;
	}
}
