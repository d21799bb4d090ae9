package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's connection to a multiplayer server (the other end is Server.Client): JSON messages, each written as
 * its length (4 bytes) and UTF-8 text. The server numbers its messages ("###"), which are acknowledged and taken
 * once; the messages sent here are numbered too and kept until the server acknowledges them. When the connection
 * breaks it is taken up again on the server's reconnect port (the next port) with the ID the server gave, and
 * what was not acknowledged is sent again; only if that fails is the client disconnected. A reader and a writer
 * thread do the socket work; tick (on the game's thread) takes what arrived into the game and queues the rest
 * for poll.
 */
public strictfp class Client {
	public static final int CONNECT_TIMEOUT = 5000;
	/** Ms between pings (measuring the round trip; they keep the server's read timeout off too). */
	public static final int PING_INTERVAL = 3000;
	/** Messages kept for poll at most (some 20 minutes of frames). */
	public static final int MAX_QUEUED = 20000;

	private enum State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

	public final String host;
	public final int port;
	/** The player ID and the unique ID (for reconnecting) the server assigned; -1 and null until then. */
	public volatile int id = -1;
	public volatile String uniqueID;
	private volatile State state;
	private volatile boolean everConnected, closed;
	private volatile int ping;
	private final Object lock = new Object();
	// Guarded by lock: the socket and its stream (a new one each reconnect, counted by generation), the numbered
	// messages not yet acknowledged in the order sent, the last of them written on this socket, and the acks to send.
	private Socket socket;
	private DataOutputStream out;
	private int generation;
	private long messageIDCounter = 1, sentUpTo;
	private final LinkedList<Utils.Pair<Long, String>> unacked = new LinkedList<>();
	private final LinkedList<String> acks = new LinkedList<>();
	private long lastReceivedID = -1;
	private final ConcurrentLinkedQueue<JSONObject> received = new ConcurrentLinkedQueue<>();
	private final LinkedList<JSONObject> messages = new LinkedList<>();

	/**
	 * Connects to address ("host" or "host:port"; Server.PORT if none) in the background, trying for CONNECT_TIMEOUT
	 * (a server that is starting up is waited for); messages sent meanwhile go out once connected.
	 */
	public Client(String address) {
		int c = address.lastIndexOf(':');
		host = c < 0 ? address.trim() : address.substring(0, c).trim();
		port = c < 0 ? Server.PORT : Integer.parseInt(address.substring(c + 1).trim());
		state = State.CONNECTING;
		sendMessageRaw(Client.msg("retainMeIWillAckMessages").put("playerName", AirshipGame.instance == null ? "?" : AirshipGame.instance.playerName()));
		Thread r = new Thread(this::connect, "Client reader " + address);
		r.setDaemon(true);
		r.start();
	}

	private void connect() {
		long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
		while (true) {
			try {
				Socket s = open(port);
				synchronized (lock) {
					socket = s;
					out = new DataOutputStream(s.getOutputStream());
				}
				break;
			} catch (IOException e) {
				if (closed || System.currentTimeMillis() > deadline) {
					System.err.println("Unable to connect to " + host + ":" + port + ": " + e);
					state = State.DISCONNECTED;
					return;
				}
				try { Thread.sleep(500); } catch (InterruptedException e2) { return; }
			}
		}
		if (closed) {
			try { socket.close(); } catch (IOException e) {}
			return;
		}
		everConnected = true;
		state = State.CONNECTED;
		Thread w = new Thread(this::writeLoop, "Client writer " + host);
		w.setDaemon(true);
		w.start();
		readLoop();
	}

	private Socket open(int p) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, p), CONNECT_TIMEOUT);
		s.setTcpNoDelay(true);
		s.setKeepAlive(true);
		return s;
	}

	/** The initial connection could not be made. */
	public boolean connectionFailed() {
		return state == State.DISCONNECTED && !everConnected;
	}

	/** Connected, or taking a broken connection up again. */
	public boolean isConnectedRaw() {
		return state == State.CONNECTED || state == State.RECONNECTING;
	}

	/** Still making the initial connection. */
	public boolean isConnecting() {
		return state == State.CONNECTING;
	}

	public boolean isDisconnected() {
		return state == State.DISCONNECTED;
	}

	public boolean isReconnecting() {
		return state == State.RECONNECTING;
	}

	/** The round trip of the last ping through the server, in ms. */
	public int ping() {
		return ping;
	}

	/** Messages waiting to be written. */
	public int outQueueSize() {
		synchronized (lock) {
			int n = acks.size();
			for (Utils.Pair<Long, String> p : unacked) {
				if (p.a > sentUpTo) { n++; }
			}
			return n;
		}
	}

	/** A message to every channel of the server: a msg marked global. */
	public static JSONObject gmsg(String s) {
		return msg(s).put("global", true);
	}

	/** A message (or combat command) of the given type, to which the caller adds its arguments. */
	public static JSONObject msg(String s) {
		return new JSONObject().put("type", s);
	}

	/** Numbers and sends o on this connection. */
	public void sendMessageRaw(JSONObject o) {
		synchronized (lock) {
			long mid = messageIDCounter++;
			unacked.add(new Utils.Pair<>(mid, new JSONObject(o.toString()).put("###", mid).toString()));
			lock.notifyAll();
		}
	}

	/** Ends the connection; with bye the server forgets the player at once, else it keeps them for a reconnect. */
	public void close(boolean bye) {
		if (bye && state == State.CONNECTED) {
			sendMessageRaw(Client.msg("bye"));
			for (int n = 0; n < 50 && outQueueSize() > 0; n++) {
				try { Thread.sleep(10); } catch (InterruptedException e) {}
			}
		}
		closed = true;
		state = State.DISCONNECTED;
		synchronized (lock) {
			try { if (socket != null) { socket.close(); } } catch (IOException e) {}
			lock.notifyAll();
		}
	}

	/** Writes the acks and then the numbered messages not yet written on the current socket, in order. */
	private void writeLoop() {
		long lastPing = System.currentTimeMillis();
		while (!closed) {
			String text = null;
			DataOutputStream o;
			int gen;
			if (System.currentTimeMillis() - lastPing >= PING_INTERVAL && state == State.CONNECTED && id != -1) {
				lastPing = System.currentTimeMillis();
				sendMessageRaw(Client.msg("ping").put("pid", id).put("t", lastPing));
			}
			synchronized (lock) {
				if (acks.isEmpty() && (unacked.isEmpty() || unacked.getLast().a <= sentUpTo)) {
					try { lock.wait(StrictMath.max(1, PING_INTERVAL - (System.currentTimeMillis() - lastPing))); } catch (InterruptedException e) { return; }
				}
				if (!acks.isEmpty()) {
					text = acks.removeFirst();
				} else {
					for (Utils.Pair<Long, String> p : unacked) {
						if (p.a > sentUpTo) {
							sentUpTo = p.a;
							text = p.b;
							break;
						}
					}
				}
				o = out;
				gen = generation;
			}
			if (text == null) { continue; }
			try {
				byte[] b = text.getBytes(StandardCharsets.UTF_8);
				o.writeInt(b.length);
				o.write(b);
				o.flush();
			} catch (IOException e) {
				// The reader sees the socket closed, reconnects, and everything unacknowledged is written again then.
				synchronized (lock) {
					if (gen == generation) {
						try { socket.close(); } catch (IOException e2) {}
					}
					while (!closed && gen == generation) {
						try { lock.wait(); } catch (InterruptedException e2) { return; }
					}
				}
			}
		}
	}

	private void readLoop() {
		boolean receivedSinceConnect = true;
		while (!closed) {
			try {
				DataInputStream in;
				synchronized (lock) {
					in = new DataInputStream(socket.getInputStream());
				}
				while (!closed) {
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					receivedSinceConnect = true;
					JSONObject m = new JSONObject(new String(b, StandardCharsets.UTF_8));
					if (m.has("###")) {
						long mid = m.getLong("###");
						synchronized (lock) {
							acks.add(Client.msg("ack").put("mid", mid).toString());
							lock.notifyAll();
						}
						if (mid <= lastReceivedID) { continue; }
						lastReceivedID = mid;
					}
					if (m.optString("type").equals("ack")) {
						long mid = m.getLong("mid");
						synchronized (lock) {
							while (!unacked.isEmpty() && unacked.getFirst().a <= mid) { unacked.removeFirst(); }
						}
					} else {
						received.add(m);
					}
				}
			} catch (Exception e) {
				if (closed) { return; }
				// A reconnect that the server closes before sending anything was refused: it no longer keeps this player.
				if (!receivedSinceConnect || !reconnect()) {
					System.err.println("Connection to " + host + ":" + port + " lost: " + e);
					state = State.DISCONNECTED;
					synchronized (lock) { lock.notifyAll(); }
					return;
				}
				receivedSinceConnect = false;
			}
		}
	}

	/** Takes the connection up again on the reconnect port, for as long as the server keeps a player. */
	private boolean reconnect() {
		if (uniqueID == null) { return false; }
		state = State.RECONNECTING;
		synchronized (lock) {
			try { socket.close(); } catch (IOException e) {}
		}
		long deadline = System.currentTimeMillis() + Server.clientRetainTime;
		while (!closed && System.currentTimeMillis() < deadline) {
			Socket s = null;
			try {
				s = open(port + 1);
				DataOutputStream o = new DataOutputStream(s.getOutputStream());
				byte[] b = Client.msg("fullReconnect").put("uniqueID", uniqueID).toString().getBytes(StandardCharsets.UTF_8);
				o.writeInt(b.length);
				o.write(b);
				o.flush();
				synchronized (lock) {
					socket = s;
					out = o;
					generation++;
					acks.clear();
					sentUpTo = unacked.isEmpty() ? messageIDCounter - 1 : unacked.getFirst().a - 1;
					state = State.CONNECTED;
					lock.notifyAll();
				}
				return true;
			} catch (IOException e) {
				try { if (s != null) { s.close(); } } catch (IOException e2) {}
				try { Thread.sleep(1000); } catch (InterruptedException e2) { return false; }
			}
		}
		return false;
	}

	/**
	 * Takes what arrived into the game and queues the rest for poll: the player ID; if this is g's connection to
	 * its lobby (meta), the server's players and channels and the global chat into g's lists (from frames, too);
	 * the other messages as they came. Sends hello (with the player's arms) once the server has given the ID and the
	 * data is loaded (a screen may be loading it again).
	 */
	public void tick(AirshipGame g, boolean meta) {
		JSONObject m;
		while ((m = received.poll()) != null) {
			String type = m.optString("type");
			if (type.equals("assignID")) {
				id = m.getInt("playerID");
				uniqueID = m.getString("uniqueID");
				if (this == g.client) { g.myID = id; }
				if (this == g.lanClient) { g.lanID = id; }
				if (meta) { g.helloSent = false; }
			} else if (type.equals("addPlayer") || type.equals("removePlayer") || type.equals("channelList")) {
				if (meta) { meta(g, m); }
				continue;
			} else if (type.equals("frame")) {
				JSONArray ms = m.getJSONArray("messages"), kept = new JSONArray();
				for (int i = 0; i < ms.length(); i++) {
					JSONObject fm = ms.getJSONObject(i);
					if (fm.optBoolean("global", false)) {
						if (meta) { meta(g, fm); }
						continue;
					}
					if (fm.optString("type").equals("ping") && fm.optInt("pid") == id) {
						ping = (int) (System.currentTimeMillis() - fm.getLong("t"));
					}
					kept.put(fm);
				}
				m.put("messages", kept);
			}
			messages.add(m);
		}
		// Frames come 16 times a second whether or not a screen reads them (the chat overlay keeps a connection).
		while (messages.size() > MAX_QUEUED) { messages.removeFirst(); }
		if (meta && id != -1 && !g.helloSent && state == State.CONNECTED && Loadable.complete) {
			sendMessageRaw(Client.msg("hello").put("info", new JSONObject().put("name", g.playerName()).put("arms", g.getBestCOA().toJSON())));
			g.helloSent = true;
		}
	}

	/** The server's players and channels, and the global chat. */
	private static void meta(AirshipGame g, JSONObject m) {
		String type = m.optString("type");
		if (type.equals("addPlayer")) {
			PlayerInfo pi = playerInfo(m.getJSONObject("info"));
			g.players.put(pi.id, pi);
		} else if (type.equals("removePlayer")) {
			g.players.remove(m.getInt("id"));
		} else if (type.equals("channelList")) {
			g.channels.clear();
			JSONArray cs = m.getJSONArray("channels");
			for (int i = 0; i < cs.length(); i++) {
				JSONObject c = cs.getJSONObject(i);
				if (!c.getJSONObject("info").optBoolean("isMainChatChannel", false)) {
					g.channels.add(new ChannelInfo(c.getInt("id"), c.getJSONObject("info"), c.getInt("players"), c.getBoolean("sealed")));
				}
			}
		} else if (type.equals("globalChat") || type.equals("createGame")) {
			PlayerInfo pi = g.players.get(m.optInt("id"));
			if (pi == null) {
				pi = m.has("historyInfo") ? playerInfo(m.getJSONObject("historyInfo")) : new PlayerInfo(m.optInt("id"), "?");
			}
			g.chat.add(new ChatMsg(pi, type.equals("globalChat") ? m.getString("text") : Lang._t("x_created_game_y", pi.name, m.getString("name")), new DateTime()));
		}
	}

	/** A player as the server describes them: {id, name, arms}. */
	public static PlayerInfo playerInfo(JSONObject info) {
		PlayerInfo pi = new PlayerInfo(info.getInt("id"), info.optString("name", "?"));
		pi.armsJSON = info.optJSONObject("arms");
		return pi;
	}

	/** The next message tick queued, or null. */
	public JSONObject poll() {
		return messages.poll();
	}
}
