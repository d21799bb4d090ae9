// Stand-in for the game's account web service (the game's own server, not part of this program): a plain HTTP
// service answering each request WebIntegrationBackend makes, in the form its parsing code reads. Accounts,
// registered arms, feedback and analytics are kept in memory only.
package com.braveno.accountservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code java -cp ... com.braveno.accountservice.AccountService <port> [arg ...]}, each arg one of:
 * {@code mphours=<day>,<hour>,...} (ISO day of week and UTC hour pairs), {@code news=<title>|<text>|<link>},
 * {@code steam_news=<title>|<text>|<link>}, {@code special=<user>:<charge>} (a special charge granted to an
 * account; its image is a blank 16x16 PNG), {@code feature=<user>:<feature>}, or {@code <name>=<address>}
 * (a game server to list). The game's {@code accountServiceURL} is then {@code http://<host>:<port>/}.
 */
public class AccountService {
	private static final class Account {
		String password;
		JSONObject arms;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	/** Steam user ID -> the account linked to it, or the Steam user's own record while unlinked. */
	private final Map<String, Account> steamLinks = new HashMap<>(), steamOwn = new HashMap<>();
	private final JSONArray servers = new JSONArray();
	private String mpHours = "";
	private String[] news, steamNews;
	private final Map<String, String> special = new HashMap<>();
	private final Map<String, List<String>> features = new HashMap<>();
	public final List<String> feedback = new ArrayList<>();
	public int analyticsEntries;

	public static void main(String[] args) throws IOException {
		AccountService s = new AccountService(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Account service stand-in on port " + s.port());
	}

	public AccountService(int port, String... args) throws IOException {
		for (String a : args) {
			String k = a.substring(0, Math.max(0, a.indexOf('='))), v = a.substring(a.indexOf('=') + 1);
			if (k.equals("mphours")) {
				mpHours = v;
			} else if (k.equals("news") || k.equals("steam_news")) {
				String[] n = v.split("\\|", 3);
				if (k.equals("news")) { news = n; } else { steamNews = n; }
			} else if (k.equals("special")) {
				special.put(v.split(":", 2)[0], v.split(":", 2)[1]);
			} else if (k.equals("feature")) {
				features.computeIfAbsent(v.split(":", 2)[0], u -> new ArrayList<>()).add(v.split(":", 2)[1]);
			} else {
				servers.put(new JSONArray().put(k).put(v));
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().substring(1);
		Map<String, String> p = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (kv.contains("=")) {
				p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
			}
		}
		System.out.println(ex.getRequestMethod() + " /" + path);
		if (path.startsWith("media/charges/") && path.endsWith(".png") && special.containsValue(URLDecoder.decode(path.substring(14, path.length() - 4), "UTF-8"))) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
			send(ex, 200, png.toByteArray());
			return;
		}
		JSONObject r;
		try {
			r = answer(path, p);
		} catch (RuntimeException e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (r == null) {
			send(ex, 404, new byte[0]);
		} else {
			send(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static JSONObject ok() {
		return new JSONObject().put("success", true);
	}

	private static JSONObject error(String msg) {
		return new JSONObject().put("success", false).put("error", msg);
	}

	private static JSONObject news(String[] n) {
		return n == null ? ok().put("news", false) : ok().put("news", true).put("title", n[0]).put("text", n.length > 1 ? n[1] : "").put("link", n.length > 2 ? n[2] : "");
	}

	/** The account with this name and password, or null. */
	private Account account(Map<String, String> p) {
		Account a = accounts.get(p.get("username"));
		return a != null && a.password.equals(p.get("password")) ? a : null;
	}

	/** Whether any record other than a holds arms like these. */
	private boolean takenByOther(JSONObject arms, Account a) {
		for (Map<String, Account> m : List.of(accounts, steamOwn)) {
			for (Account o : m.values()) {
				if (o != a && o.arms != null && o.arms.similar(arms)) { return true; }
			}
		}
		return false;
	}

	private JSONObject setArms(Account a, JSONObject arms) {
		if (takenByOther(arms, a)) { return error("These arms are already registered to someone else."); }
		a.arms = arms;
		return ok();
	}

	private JSONObject answer(String path, Map<String, String> p) {
		String user = p.get("username");
		switch (path) {
			case "setting/gameservers": return ok().put("value", servers.toString());
			case "setting/mphours": return ok().put("value", mpHours);
			case "news": return news(news);
			case "steam_news": return news(steamNews);
			case "register":
				if (user == null || user.trim().isEmpty() || p.getOrDefault("password", "").isEmpty()) { return error("Enter a name and a password."); }
				if (!p.getOrDefault("email", "").contains("@")) { return error("Enter a valid e-mail address."); }
				if (accounts.containsKey(user)) { return error("That name is already taken."); }
				Account n = new Account();
				n.password = p.get("password");
				accounts.put(user, n);
				return ok();
			case "authenticate": {
				Account a = account(p);
				if (a == null) { return error("Wrong name or password."); }
				JSONObject ui = new JSONObject().put("features", new JSONArray(features.getOrDefault(user, List.of())));
				if (a.arms != null) { ui.put("coatOfArms", a.arms); }
				if (special.containsKey(user)) { ui.put("specialCharge", special.get(user)); }
				return ok().put("userInfo", ui);
			}
			case "set_coat_of_arms": {
				Account a = account(p);
				return a == null ? error("Wrong name or password.") : setArms(a, new JSONObject(p.get("coa")));
			}
			case "check_arms_available": return ok().put("available", !takenByOther(new JSONObject(p.get("coa")), null));
			case "feedback":
			case "feedback_message":
				String f = path + (user == null ? "" : " from " + user) + ":\n" + p.get("text");
				feedback.add(f);
				System.out.println(f);
				return ok();
			case "analytics":
				analyticsEntries += new JSONArray(p.get("entries")).length();
				return ok();
			case "steam/get_info": {
				Account linked = steamLinks.get(p.get("userID"));
				Account a = linked != null ? linked : steamOwn.computeIfAbsent(p.get("userID"), k -> new Account());
				JSONObject r = ok().put("unlinked", linked == null);
				if (a.arms != null) { r.put("coatOfArms", a.arms); }
				for (Map.Entry<String, Account> e : accounts.entrySet()) {
					if (e.getValue() == linked && special.containsKey(e.getKey())) { r.put("specialCharge", special.get(e.getKey())); }
				}
				return r;
			}
			case "steam/set_coat_of_arms": {
				Account linked = steamLinks.get(p.get("userID"));
				return setArms(linked != null ? linked : steamOwn.computeIfAbsent(p.get("userID"), k -> new Account()), new JSONObject(p.get("coa")));
			}
			case "steam/link_user": {
				Account a = account(p);
				if (a == null) { return error("Wrong name or password."); }
				steamLinks.put(p.get("userID"), a);
				return ok();
			}
		}
		if (path.startsWith("charge/") && special.containsValue(URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8))) {
			return ok().put("url", "media/charges/" + path.substring(7) + ".png");
		}
		return path.startsWith("charge/") ? error("No such charge.") : null;
	}
}
