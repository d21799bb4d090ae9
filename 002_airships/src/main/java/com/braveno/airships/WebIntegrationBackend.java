/*
 * Talks to a web service for settings, news, accounts, coats of arms, feedback and analytics by
 * posting form-encoded fields to baseURL plus a path and parsing a JSON reply. Each public
 * operation wraps its path and field pairs in a JSONRequest whose respond method turns the reply
 * into a callback for the caller's Receiver. rpc(JSONRequest) runs the blocking static rpc on a
 * new daemon thread, so receivers are normally called off the caller's thread. Network, HTTP 500
 * and parse failures come back as a JSON object with success false and an error string, so respond
 * methods only branch on success. The constructor loads the server list and then the hours, and
 * feedback posts are queued so one is in flight at a time.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.newdawn.slick.opengl.PNGImageData;

public class WebIntegrationBackend implements IntegrationBackend {
	public final String baseURL;
	public final String mediaURL;
	public final String forumsURL;
	public final String calendarURL;
	/**
	 * JSON array text set from a background thread once setting/gameservers answers; it is null
	 * until then, and getMultiplayerServers swallows the resulting parse failure.
	 */
	public String multiplayerServers;
	/**
	 * Starts empty so getMultiplayerHours returns a non-null string before the second settings
	 * request completes.
	 */
	public String multiplayerHours = "";

	/**
	 * Downloads a PNG from an absolute URL and decodes it; any failure is printed and yields null,
	 * which checkForNews passes on as having no image.
	 */
	public strictfp PNGImageData getWebImage(String url) {

		try {
			URL chargeImageURL = new URL(url);
			InputStream is = chargeImageURL.openStream();
			try {
				PNGImageData pid = new PNGImageData();
				pid.loadImage(is);
				return pid;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("fail");
		}
		return null;
	}

	public WebIntegrationBackend(String baseURL, String mediaURL, String forumsURL, String calendarURL) {
		this.baseURL = baseURL;
		this.mediaURL = mediaURL;
		this.forumsURL = forumsURL;
		this.calendarURL = calendarURL;
		// Load multiplayer server info.
		rpc(new JSONRequest("setting/gameservers") {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					multiplayerServers = o.getString("value");
				}
				// The hours request is started only from inside the first reply, so the two
				// settings load one after the other, and it is sent even when the first one
				// failed.
				rpc(new JSONRequest("setting/mphours") {
					@Override
					public void respond(JSONObject o) {
						if (o.getBoolean("success")) {
							multiplayerHours = o.getString("value");
						}
					}
				});
			}
		});
	}

	@Override
	public strictfp ArrayList<Utils.Pair<String, String>> getMultiplayerServers() {
		ArrayList<Utils.Pair<String, String>> servers = new ArrayList<Utils.Pair<String, String>>();
		// A custom address from LaunchSettings is listed first under the label Custom; when
		// forced, the server-provided list is skipped entirely.
		if (LaunchSettings.customMultiplayerServerAddress != null) {
			servers.add(new Utils.Pair("Custom", LaunchSettings.customMultiplayerServerAddress));
		}
		if (LaunchSettings.forceCustomMultiplayerServer) {
			return servers;
		}
		try {
			// Each element is a two-string array: the label first, then the address, matching the
			// Custom pair. A parse error ends the loop and keeps the entries already added.
			JSONArray a = new JSONArray(multiplayerServers);
			for (int i = 0; i < a.length(); i++) {
				servers.add(new Utils.Pair(a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1)));
			}
		} catch (Exception e) {}
		return servers;
	}

	@Override
	public strictfp String getMultiplayerHours() {
		return multiplayerHours;
	}

	/**
	 * Pairs a path relative to baseURL with alternating field names and values; respond gets
	 * either the server's reply or a synthesized object with success false and an error.
	 */
	private abstract strictfp class JSONRequest {
		public final String urlSpec;
		public final String[] postVars;

		public JSONRequest(String urlSpec, String... postVars) {
			this.urlSpec = urlSpec;
			this.postVars = postVars;
		}

		public abstract void respond(JSONObject o);
	}

	/**
	 * The full URL is built on the calling thread, then the request runs on a daemon thread so the
	 * caller isn't blocked and the thread doesn't keep the JVM alive. Because the static rpc
	 * catches its own failures, this catch mostly sees exceptions thrown inside respond, which is
	 * then called again with a failure object.
	 */
	private strictfp void rpc(final JSONRequest req) {
		final String urlSpec = baseURL + req.urlSpec;
		Thread th = new Thread() {
			public void run() {
				try {
					req.respond(rpc(urlSpec, req.postVars));
				} catch (Exception e) {
					e.printStackTrace();
					req.respond(new JSONObject().put("success", false).put("error", "Network error: " + e.getMessage()));
				}
			}
		};
		th.setDaemon(true);
		th.start();
	}

	/**
	 * postVars must have even length: index i is a name and i+1 its value, and only values are
	 * URL-encoded. E.g. ("username", "a b", "password", "x&y") becomes
	 * username=a+b&password=x%26y.
	 */
	private static strictfp JSONObject rpc(String urlSpec, String... postVars) {
		try {
			StringBuilder query = new StringBuilder();
			for (int i = 0; i < postVars.length; i += 2) {
				if (i != 0) {
					query.append("&");
				}
				query.append(postVars[i]).append("=").append(URLEncoder.encode(postVars[i + 1], "UTF-8"));
			}
			URL url = new URL(urlSpec);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			// The length is a character count, and writeBytes sends one byte per char; these agree
			// because encoded values are ASCII and the field names used here are ASCII literals.
			conn.setRequestProperty("Content-length", String.valueOf(query.length()));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(conn.getOutputStream());
			output.writeBytes(query.toString());
			output.flush();
			output.close();
			// A 500 response's body is printed to stdout and replaced with a fixed failure; for
			// other error statuses getInputStream throws and the catch below reports it.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				InputStream es = conn.getErrorStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(es));
				String l;
				while ((l = br.readLine()) != null) {
					System.out.println(l);
				}
				br.close();
				return new JSONObject().put("success", false).put("error", "Server Error");
			}
			InputStream is = conn.getInputStream();
			try {
				return new JSONObject(new JSONTokener(is));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception class name without the word Exception prefixes the message, e.g. an
			// UnknownHostException becomes "UnknownHost: " plus its message.
			return new JSONObject().put("success", false).put("error", e.getClass().getSimpleName().replace("Exception", "") + ": " + e.getMessage());
		}
	}

	@Override
	public strictfp void checkForNews(final Receiver<NewsCallback> rec) {
		// When the game wants to ask for a review, a fixed notice is delivered synchronously on
		// the caller's thread and no request is made.
		if (AirshipGame.instance.showReviewQuestion()) {
			rec.receive(new NewsCallback("Steam Reviews", "I\'m trying to get more user reviews for Airships on Steam. Whether you enjoy the game or not, do post a quick review.", "http://store.steampowered.com/app/342560", null));
		} else
		rpc(new JSONRequest(SteamBackend.isEnabled() ? "steam_news" : "news") {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					if (o.getBoolean("news")) {
						String text = o.getString("text");
						PNGImageData img = null;
						// If the first space-separated word ends in .png it is treated as an image
						// URL: the image is fetched on this worker thread and the word plus one
						// space is cut from the text. E.g. "pic.png Hello" leaves "Hello", while
						// "pic.png" alone gives substring(min(7, 8)) = "".
						if (text.split(" ").length > 0 && text.split(" ")[0].endsWith(".png")) {
							img = getWebImage(text.split(" ")[0]);
							text = text.substring(Math.min(text.length(), text.split(" ")[0].length() + 1));
						}
						rec.receive(new NewsCallback(o.getString("title"), text, o.getString("link"), img));
					} else {
						// The no-argument callback stands for a successful reply with no news to
						// show.
						rec.receive(new NewsCallback());
					}
				} else {
					rec.receive(new NewsCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void register(final String username, final String password, final String email, final Receiver<RegisterCallback> rec) {
		rpc(new JSONRequest("register", "username", username, "email", email, "password", password) {
			@Override
			public void respond(JSONObject o) {
				// On success the callback echoes the submitted credentials; nothing but success
				// and error is read from the reply.
				if (o.getBoolean("success")) {
					rec.receive(new RegisterCallback(username, password));
				} else {
					rec.receive(new RegisterCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void authenticate(final String username, final String password, final Receiver<AuthCallback> rec) {
		rpc(new JSONRequest("authenticate", "username", username, "password", password) {
			@Override
			public void respond(JSONObject o) {
				// Only userInfo is required; coatOfArms, specialCharge and features are optional
				// and default to null, null and an empty list.
				if (o.getBoolean("success")) {
					JSONObject ui = o.getJSONObject("userInfo");
					CoatOfArms coa = null;
					if (ui.has("coatOfArms")) {
						coa = new CoatOfArms(ui.getJSONObject("coatOfArms"));
					}
					String specialCharge = ui.optString("specialCharge", null);
					ArrayList<String> features = new ArrayList<String>();
					if (ui.has("features")) {
						JSONArray fs = ui.getJSONArray("features");
						for (int i = 0; i < fs.length(); i++) {
							features.add(fs.getString(i));
						}
					}
					rec.receive(new AuthCallback(username, password, coa, specialCharge, features));
				} else {
					rec.receive(new AuthCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void setArms(final String username, final String password, final CoatOfArms arms, final Receiver<SetArmsCallback> rec) {
		// The arms are serialized to JSON text and posted as a single form field next to the
		// credentials.
		rpc(new JSONRequest("set_coat_of_arms", "username", username, "password", password, "coa", arms.toJSON().toString()) {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					rec.receive(new SetArmsCallback());
				} else {
					rec.receive(new SetArmsCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void getCharge(final String chargeName, final Receiver<GetChargeCallback> rec) {
		String cn = null;
		try {
			// The charge name is URL-encoded into the path rather than posted as a field.
			cn = URLEncoder.encode(chargeName, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			rec.receive(new GetChargeCallback("Encoding error."));
		}
		rpc(new JSONRequest("charge/" + cn) {
			@Override
			public void respond(JSONObject o) {
				if (!o.getBoolean("success")) {
					rec.receive(new GetChargeCallback(o.getString("error")));
					return;
				}
				// The reply holds a path relative to mediaURL; the PNG is downloaded and decoded
				// on the same worker thread, and failures here are reported as a download error
				// instead of reaching rpc's catch.
				try {
					String chargeImageURLSpec = o.getString("url");
					URL chargeImageURL = new URL(mediaURL + chargeImageURLSpec);
					InputStream is = chargeImageURL.openStream();
					PNGImageData pid = new PNGImageData();
					try {
						pid.loadImage(is);
					} finally {
						is.close();
					}
					rec.receive(new GetChargeCallback(chargeName, pid));
				} catch (Exception e) {
					e.printStackTrace();
					rec.receive(new GetChargeCallback("Unable to download charge image: " + e.getMessage()));
				}
			}
		});
	}

	@Override
	public strictfp void checkArmsAvailable(final CoatOfArms arms, final Receiver<CheckArmsAvailableCallback> rec) {
		rpc(new JSONRequest("check_arms_available", "coa", arms.toJSON().toString()) {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					rec.receive(new CheckArmsAvailableCallback(o.getBoolean("available")));
				} else {
					System.out.println(o.getString("error"));
					rec.receive(new CheckArmsAvailableCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void gotoForums(String username, String password) {}

	@Override
	public strictfp void gotoCalendar(String username, String password) {}

	/**
	 * Holds one sendFeedback call until its request has been answered.
	 */
	private static strictfp class FeedbackEntry {
		String username;
		String text;
		Receiver<FeedbackCallback> rec;

		public FeedbackEntry(String username, String text, Receiver<FeedbackCallback> rec) {
			this.username = username;
			this.text = text;
			this.rec = rec;
		}
	}

	/**
	 * FIFO queue guarded by its own monitor; the head is the request in flight, and a non-empty
	 * queue means a send chain is running.
	 */
	final LinkedList<FeedbackEntry> feedbacks = new LinkedList<FeedbackEntry>();

	static {
		// Set when the class loads, before any connection made here, to limit JDK HTTPS
		// connections to TLS 1.1 and 1.2.
		System.setProperty("https.protocols", "TLSv1.1,TLSv1.2");
	}

	@Override
	public strictfp void sendFeedback(final String username, final String text, final Receiver<FeedbackCallback> rec) {
		synchronized (feedbacks) {
			feedbacks.add(new FeedbackEntry(username, text, rec));
			// Only the entry that makes the queue non-empty starts a send; later ones wait for the
			// reply chain. E.g. three quick calls: the first is sent, and the other two go out one
			// by one after each reply.
			if (feedbacks.size() == 1) {
				doSendFeedback();
			}
		}
	}

	/**
	 * Needs a non-empty queue and the feedbacks lock held by the caller; it reads the head without
	 * removing it, and the reply removes it and starts the next, so entries go out in order.
	 */
	private strictfp void doSendFeedback() {
		final FeedbackEntry e = feedbacks.get(0);
		rpc(new JSONRequest("feedback", "username", e.username, "text", e.text) {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					e.rec.receive(new FeedbackCallback());
				} else {
					e.rec.receive(new FeedbackCallback(o.getString("error")));
				}
				synchronized (feedbacks) {
					feedbacks.remove(0);
					if (feedbacks.size() > 0) {
						doSendFeedback();
					}
				}
			}
		});
	}

	@Override
	public strictfp void sendFeedbackMessage(final String username, final String text, final Receiver<FeedbackCallback> rec) {
		// Unlike sendFeedback this is not queued, and username and text are joined with a space
		// into one field.
		rpc(new JSONRequest("feedback_message", "text", username + " " + text) {
			@Override
			public void respond(JSONObject o) {
				if (o.getBoolean("success")) {
					rec.receive(new FeedbackCallback());
				} else {
					rec.receive(new FeedbackCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void sendAnalyticsEntries(final JSONArray entries, final Runnable callback) {
		rpc(new JSONRequest("analytics", "entries", entries.toString()) {
			@Override
			public void respond(JSONObject o) {
				// The callback runs whether the upload succeeded or not.
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	@Override
	public strictfp void steamGetInfo(final String steamID, final Receiver<SteamGetInfoCallback> rec) {
		rpc(new JSONRequest("steam/get_info", "userID", steamID) {
			@Override
			public void respond(JSONObject o) {
				// On success unlinked is required, while the arms and special charge are optional.
				if (o.getBoolean("success")) {
					rec.receive(new SteamGetInfoCallback(
						o.has("coatOfArms") ? new CoatOfArms(o.getJSONObject("coatOfArms")) : null,
						o.optString("specialCharge", null),
						o.getBoolean("unlinked")
					));
				} else {
					rec.receive(new SteamGetInfoCallback(o.getString("error")));
				}
			}
		});
	}

	@Override
	public strictfp void steamSetArms(final String steamID, final CoatOfArms coa, final Receiver<SteamSetArmsCallback> rec) {
		rpc(new JSONRequest("steam/set_coat_of_arms", "userID", steamID, "coa", coa.toJSON().toString()) {
			@Override
			public void respond(JSONObject o) {
				// success and the optional error are passed straight to the callback without
				// branching.
				rec.receive(new SteamSetArmsCallback(
					o.getBoolean("success"),
					o.optString("error", null)
				));
			}
		});
	}

	@Override
	public strictfp void steamLinkUser(final String steamID, final String authTicket, final String username, final String password, final Receiver<SteamLinkUserCallback> rec) {
		rpc(new JSONRequest("steam/link_user", "userID", steamID, "authTicket", authTicket, "username", username, "password", password) {
			@Override
			public void respond(JSONObject o) {
				rec.receive(new SteamLinkUserCallback(
						o.getBoolean("success"),
						o.optString("error", null)
				));
			}
		});
	}
}
