/*
 * Runs a multiplayer relay server for JSON messages over TCP. One loop thread accepts sockets,
 * puts each client in a channel, ticks clients round-robin to read and write framed messages, and
 * every SERVER_TICK ms sends each channel's collected messages to its members as a numbered frame.
 * On the wire, a message is a 4-byte big-endian byte length followed by UTF-8 JSON. A client that
 * sends retainMeIWillAckMessages gets reliable delivery: outgoing messages carry "###" IDs and are
 * held until acked. If its connection drops, it is kept for clientRetainTime so a Reconnector on
 * the second port can hand it a new socket. The daemon reporter threads only read the loop's lists
 * and the volatile snapshot fields.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all clients, channels and reconnectors; Channel, Client and Reconnector are inner classes
 * that read and change these lists directly, so they are only used from the thread running
 * runInternal.
 */
public strictfp class Server implements Runnable {
	public static final int PORT = 29142;
	/**
	 * Port used only for Reconnector handshakes; if it cannot be bound, the server still runs
	 * without reconnect support.
	 */
	public static final int RECONNECT_PORT = 29143;
	public static final int HTTP_PORT = 8001;
	/**
	 * Sent in every welcome message, the HTTP stats and each memlog line.
	 */
	public static final int VERSION = 102304;

	/**
	 * Length in ms of one digest period; every channel's sendDigests runs about once per period.
	 */
	public static final int SERVER_TICK = 64;
	/**
	 * The loop sleeps only when at least this many ms remain before the next digest.
	 */
	public static final int MIN_SLEEP_AMT = 16;
	/**
	 * Subtracted from the planned sleep so the thread wakes before the digest is due rather than
	 * after it.
	 */
	public static final int SLEEP_INACCURACY_EXPECTATION = 10;
	/** Interval at which explicit GC calls are made. */
	public static final int GC_INTERVAL = 300000;
	
	/**
	 * Shared source for channel seeds.
	 */
	public final Random r = new Random();
	/**
	 * Supplies the random half of each client's uniqueID, which a reconnecting socket must present
	 * to take that client over.
	 */
	private final SecureRandom uniqueIDRandom = new SecureRandom();
	/**
	 * Seeded from the clock's last six decimal digits, at least 1; getFreeClientID increments it
	 * before use, so the first ID is one higher.
	 */
	public int idCounter = Math.max(1, (int) (System.currentTimeMillis() % 1000000));

	/**
	 * The constructor adds the main channel first, so it sits at index 0 and has id 0; new clients
	 * are placed in channels.get(0).
	 */
	public ArrayList<Channel> channels = new ArrayList<Channel>();
	public ArrayList<Client> clients = new ArrayList<Client>();
	/**
	 * Reconnect sockets still reading their fullReconnect message; each loop iteration ticks them.
	 */
	public LinkedList<Reconnector> reconnectors = new LinkedList<Reconnector>();
	public AsynchronousServerSocketChannel acceptor;
	/**
	 * Read at the top of each loop iteration; setting it ends the loop, and the finally block then
	 * closes the sockets.
	 */
	public volatile boolean close;
	
	public Thread startThread;
	public boolean autoGC;
	/**
	 * Tells start() to stop waiting, whether or not binding worked.
	 */
	public volatile boolean setupOrCrashed = false;
	/**
	 * True only once the main port is bound; the reconnect port may still have failed.
	 */
	public volatile boolean bindSuccessful = false;
	
	/**
	 * Parallel lists: entry i of the info list is the sender's info for global message i, and both
	 * are trimmed together to GLOBAL_MSG_HISTORY_LENGTH.
	 */
	public LinkedList<JSONObject> globalMessageHistory = new LinkedList<JSONObject>();
	public LinkedList<JSONObject> globalMessageHistoryInfos = new LinkedList<JSONObject>();
	public static final int GLOBAL_MSG_HISTORY_LENGTH = 8;
	
	/**
	 * Runs run() on a new max-priority thread and polls setupOrCrashed up to 100 times at 50 ms,
	 * so it waits about 5 seconds at most. It returns false if binding failed or setup did not
	 * finish in that time.
	 */
	public boolean start() {
		startThread = new Thread(this);
		startThread.setPriority(Thread.MAX_PRIORITY);
		startThread.start();
		int n = 0;
		while (!setupOrCrashed && n++ < 100) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
		return bindSuccessful;
	}
	
	/**
	 * Set by main; the idle-exit check measures uptime from it.
	 */
	public static long startTime;
	
	// Configuration
	public static int maxNetworkReceiveBytes = 50000;
	/**
	 * Defaults, overwritten by main from standalone_server_settings.json; times are in ms, and a 0
	 * for the crash chance or the idle seconds disables that feature.
	 */
	public static int maxClients = 40;
	/**
	 * How long a retained, disconnected client stays as a zombie before its stored exception is
	 * rethrown and the loop removes it.
	 */
	public static int clientRetainTime = 60000;
	/**
	 * The read and write timeouts are only enforced for clients that asked to be retained.
	 */
	public static int clientReadTimeout = 60000;
	public static int clientWriteTimeout = 20000;
	public static double randomCrashChancePerSecond = 0;
	public static int exitWhenIdleAfterSeconds = 0;
	
	/** Appends a line of memory use and server counts to memlog.txt in the working directory, once a minute. */
	private static class MemoryReporter implements Runnable {
		/**
		 * Assigned by main after this thread has started, so run checks it for null.
		 */
		public Server server;
		
		@Override
		public strictfp void run() {
			while (true) {
				PrintStream ps = null;
				try {
					// Counts JSON entries in both history arrays of every channel.
					int histories = 0;
					if (server != null) {
						for (Channel c : server.channels) {
							histories += c.messageHistory.length() + c.newMessageHistory.length();
						}
					}
					// Opens in append mode with autoflush, so each minute adds one line.
					ps = new PrintStream(new FileOutputStream(new File("memlog.txt"), true), true, "UTF-8");
					ps.println(
							System.currentTimeMillis() + ", "
							+ VERSION + ", "
							+ "free, " + Runtime.getRuntime().freeMemory() + ", "
							+ "max, " + Runtime.getRuntime().maxMemory() + ", "
							+ "total, " + Runtime.getRuntime().totalMemory() + ", "
							+ "clients, " + (server == null ? 0 : server.clients.size()) + ", "
							+ "channels, " + (server == null ? 0 : server.channels.size()) + ", "
							+ "reconnectors, " + (server == null ? 0 : server.reconnectors.size()) + ", "
							+ "histories, " + histories);
				} catch (Exception e) {
					System.err.println(System.currentTimeMillis());
					e.printStackTrace();
				} finally {
					try { ps.flush(); ps.close(); } catch (Exception e) {
						System.err.println(System.currentTimeMillis());
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(60000);
				} catch (Exception e) {
					System.err.println(System.currentTimeMillis());
					e.printStackTrace();
				}
			}
		}
	}
	
	/** Answers every connection on HTTP_PORT with the server's stats as JSON. */
	private static class HTTPReporter implements Runnable {
		public Server server;
		
		@Override
		public strictfp void run() {
			while (true) {
				ServerSocket httpSock = null;
				try {
					// A failure to bind or accept falls to the catch; the finally closes the
					// socket and retries the whole setup after 5 seconds.
					httpSock = new ServerSocket(HTTP_PORT);
					while (true) {
						// Connections are served one at a time, and the request bytes are never
						// read: every connection gets the same kind of response.
						Socket s = httpSock.accept();
						try {
						
						// Reads the snapshot fields the loop thread publishes each iteration;
						// "alive" is true when the loop checked in within the last 5 seconds.
						String info = server == null ? "{}" : new JSONObject()
								.put("version", VERSION)
								.put("clients", server.lastNumClients)
								.put("channels", server.lastNumChannels)
								.put("reconnectors", server.reconnectors.size())
								.put("readAvgNs", server.runningReadAvg)
								.put("writeAvgNs", server.runningWriteAvg)
								.put("free", Runtime.getRuntime().freeMemory())
								.put("max", Runtime.getRuntime().maxMemory())
								.put("total", Runtime.getRuntime().totalMemory())
								.put("alive", (System.currentTimeMillis() - server.lastCheckin) < 5000)
								.put("details", server.details)
								.toString();
						
						PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
						w.println("HTTP/1.0 200");
						w.println("Content-type: application/json");
						w.println("Server-name: Airships MP Server v" + VERSION);
						// Content-length is the UTF-8 byte count, not the character count, so
						// non-ASCII text in details is measured correctly.
						w.println("Content-length: " + info.getBytes("UTF-8").length);
						
						w.println();
						w.print(info);
						w.flush();
						w.close();
						} finally {
						s.close();
						}
					}
				} catch (Exception e) {
					System.err.println(System.currentTimeMillis());
					e.printStackTrace();
				} finally {
					// httpSock is null if the ServerSocket constructor failed; the resulting
					// exception is swallowed.
					try { httpSock.close(); } catch (Exception e) {}
					try { Thread.sleep(5000); } catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Loads the settings, starts the optional crasher and both reporters as daemon threads, then
	 * runs the loop on the main thread. Because the other threads are daemons, the process ends
	 * when runInternal returns.
	 */
	public static void main(String[] args) throws Throwable {
		startTime = System.currentTimeMillis();
		File f = new File("standalone_server_settings.json");
		try {
			if (f.exists()) {
				// Missing keys keep their defaults; an unreadable file or invalid JSON is logged
				// and all defaults stay.
				JSONObject o = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
				maxNetworkReceiveBytes = o.optInt("maxNetworkReceiveBytes", 50000);
				maxClients = o.optInt("maxClients", 40);
				clientRetainTime = o.optInt("clientRetainTime", 60000);
				clientReadTimeout = o.optInt("clientReadTimeout", 60000);
				clientWriteTimeout = o.optInt("clientWriteTimeout", 20000);
				randomCrashChancePerSecond = o.optDouble("randomCrashChancePerSecond", 0.0);
				exitWhenIdleAfterSeconds = o.optInt("exitWhenIdleAfterSeconds", 0);
			}
		} catch (Exception e) {
			System.err.println(System.currentTimeMillis());
			e.printStackTrace();
		}
		
		// Random crashes for testing
		if (randomCrashChancePerSecond > 0) {
			Thread crasher = new Thread(new Runnable() {
				Random r = new Random();
				
				@Override
				public void run() {
					// Draws once per second; e.g. a chance of 0.01 exits with code 99 after about
					// 100 seconds on average.
					while (r.nextDouble() >= randomCrashChancePerSecond) {
						try { Thread.sleep(1000); } catch (Exception e) {}
					}
					System.out.println("Crashing for testing purposes because randomCrashChancePerSecond=" + randomCrashChancePerSecond);
					System.err.println("Crashing for testing purposes because randomCrashChancePerSecond=" + randomCrashChancePerSecond);
					Runtime.getRuntime().exit(99);
				}
			});
			crasher.setDaemon(true);
			crasher.setName("Random Crasher");
			crasher.start();
		}
		
		HTTPReporter rep = new HTTPReporter();
		Thread repT = new Thread(rep);
		repT.setDaemon(true);
		repT.start();
		
		MemoryReporter memRep = new MemoryReporter();
		Thread mrT = new Thread(memRep);
		mrT.setDaemon(true);
		mrT.start();
		
		Server s = new Server();
		// Periodic explicit GC is enabled only for the standalone server.
		s.autoGC = true;
		// The reporters see null until these assignments and report empty stats in the meantime.
		rep.server = s;
		memRep.server = s;
		s.runInternal();
	}
	
	public Server() {
		// The default main channel is named "Chat", flagged isMainChatChannel, and has a player
		// limit of 0, which setChannel treats as no limit.
		this(new JSONObject().put("name", "Chat").put("isMainChatChannel", true), 0);
	}
	
	public Server(JSONObject mainChannelInfo, int numPlayers) {
		// The channel list is empty here, so getFreeChannelID gives this channel id 0.
		channels.add(new Channel(mainChannelInfo, numPlayers));
	}
	
	public void log(String msg) {
		System.out.println(System.currentTimeMillis() + " " + msg);
	}
	
	/**
	 * Only raises the flag; the loop notices it at its next iteration.
	 */
	public void close() {
		close = true;
	}
	
	// Debugging
	private final ArrayList<String> tickLog = new ArrayList<String>();
	/**
	 * tickLog collects "activity elapsed-ms" lines between digests; they are printed only when a
	 * digest period runs past 4 × SERVER_TICK = 256 ms, and cleared at each digest.
	 */
	private long activityStart = 0L;
	private String activity;
	
	/**
	 * Pairs with endActivity; only one activity is tracked at a time, so each start must be
	 * matched before the next.
	 */
	private void startActivity(String activity) {
		this.activity = activity;
		this.activityStart = System.currentTimeMillis();
	}
	
	private void endActivity() {
		tickLog.add(activity + " " + (System.currentTimeMillis() - activityStart));
	}
	
	/**
	 * Published by the loop each iteration for the HTTP reporter thread, hence volatile.
	 */
	volatile int lastNumClients;
	volatile int lastNumChannels;
	volatile int runningReadAvg;
	volatile int runningWriteAvg;
	volatile long lastCheckin;
	volatile JSONObject details = new JSONObject();
	
	/**
	 * Rolling windows: the last 50 cycle times in ms, the last 100 client-tick times in ns and the
	 * last 10 digest times in ns.
	 */
	private final LinkedList<Integer> cycleTimeLog = new LinkedList<Integer>();
	private final LinkedList<Integer> readTimeLog = new LinkedList<Integer>();
	private final LinkedList<Integer> writeTimeLog = new LinkedList<Integer>();
	
	@Override
	public void run() {
		byte[] reserve = new byte[100000];
		try {
			// Memory reserve, released on a crash so that error reporting can still run
			reserve[0] = 3;
			runInternal();
		} catch (Throwable t) {
			// Dropping the only reference and forcing GC frees about 100 KB, so the stack trace
			// and counts can still be printed after an OutOfMemoryError.
			reserve = null;
			Runtime.getRuntime().gc();
			t.printStackTrace();
			System.err.println("Clients: " + clients.size());
			System.err.println("Reconnectors: " + reconnectors.size());
		}
	}
	
	/**
	 * Takes the client out of the list before broadcasting, so the removed client is not sent its
	 * own removePlayer; the messages go out on later ticks.
	 */
	public void removeClient(Client c) {
		log("Removing client " + c.id + ".");
		JSONObject removePlayer = new JSONObject();
		removePlayer.put("type", "removePlayer");
		removePlayer.put("id", c.id);
		clients.remove(c);
		
		for (Client cl : clients) {
			cl.write(removePlayer);
		}
	}
	
	/**
	 * Null when the reconnect port could not be bound; the loop then skips all reconnect handling.
	 */
	public AsynchronousServerSocketChannel reAcceptor;
	
	/**
	 * Binds the ports, signals start(), then loops until close. Each iteration publishes stats,
	 * services reconnects, then either accepts one client and naps, or ticks one client. When a
	 * period has elapsed, it sends the digests. Any exception escaping the loop still runs the
	 * finally block, which closes every socket.
	 */
	public void runInternal() throws Throwable {
		try {
			acceptor = AsynchronousServerSocketChannel.open();
			acceptor.bind(new InetSocketAddress(PORT));
			log("Acceptor set up.");
		} catch (IOException e) {
			// On a bind failure, setupOrCrashed is set without bindSuccessful, so start() returns
			// false.
			try { acceptor.close(); } catch (Exception e2) {}
			setupOrCrashed = true;
			return;
		}
		
		// Try to set up reconnect acceptor, but tolerate failure.
		try {
			log("Setting up reconnect acceptor.");
			reAcceptor = AsynchronousServerSocketChannel.open();
			reAcceptor.bind(new InetSocketAddress(RECONNECT_PORT));
			log("Reconnect acceptor set up.");
		} catch (IOException e) {
			log("Reconnect acceptor failed.");
			e.printStackTrace();
			try { reAcceptor.close(); } catch (Exception e2) {}
			reAcceptor = null;
		}
		
		bindSuccessful = true;
		setupOrCrashed = true;
		
		try {
			// Counts client ticks in the current round; a round ends with one accept attempt.
			int clientIndex = 0;
			// lastDigestSent is the schedule and advances by exactly SERVER_TICK;
			// realLastDigestSent is when digests actually finished, used for cycleTimes.
			long lastDigestSent = System.currentTimeMillis();
			long realLastDigestSent = lastDigestSent;
			long lastTimeGCed = System.currentTimeMillis();
			// Pending accepts are kept across iterations and polled with isDone, so the loop never
			// blocks waiting for a connection.
			Future<AsynchronousSocketChannel> acceptFuture = null;
			Future<AsynchronousSocketChannel> reAcceptFuture = null;
			while (!close) {
				lastCheckin = System.currentTimeMillis();
				lastNumClients = clients.size();
				lastNumChannels = channels.size();
				// Exits only with zero clients and uptime past the limit; e.g. 3600 exits after
				// the first hour once nobody is connected. The log shows whole hours.
				if (exitWhenIdleAfterSeconds > 0 && clients.isEmpty() && lastCheckin > startTime + exitWhenIdleAfterSeconds * 1000L) {
					log("Idle exit after " + ((lastCheckin - startTime) / 1000L / 60L / 60L) + " hours.");
					try {
						acceptor.close();
					} catch (Exception e) {}
					Runtime.getRuntime().exit(0);
					return;
				}
				
				{
					// Averages are in ns; -1 means there are no samples yet.
					if (readTimeLog.isEmpty()) {
						runningReadAvg = -1;
					} else {
						int rtAcc = 0;
						for (int rt : readTimeLog) { rtAcc += rt; }
						runningReadAvg = rtAcc / (int) readTimeLog.size();
					}
					if (writeTimeLog.isEmpty()) {
						runningWriteAvg = -1;
					} else {
						int wtAcc = 0;
						for (int wt : writeTimeLog) { wtAcc += wt; }
						runningWriteAvg = wtAcc / (int) writeTimeLog.size();
					}
				}
				
				// The accept queue is polled only while reconnectors do not outnumber clients;
				// otherwise pending reconnects wait in the pending accept.
				if (reAcceptor != null) {
					// Process the accept queue for reconnects, absolutely limited to [number of clients] in total buffer size.
					if (reconnectors.size() <= clients.size()) {
						startActivity("Accepting reconnects");
						if (reAcceptFuture == null) {
							reAcceptFuture = reAcceptor.accept();
						}
						
						if (reAcceptFuture.isDone()) {
							AsynchronousSocketChannel socketChannel = (AsynchronousSocketChannel) reAcceptFuture.get();
							socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
							socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
							// lastCheckin serves as the creation time for the Reconnector's
							// 120-second lifetime.
							reconnectors.add(new Reconnector(socketChannel, lastCheckin));
							reAcceptFuture = reAcceptor.accept();
						}
						endActivity();
					}
					
					if (!reconnectors.isEmpty()) {
						startActivity("Running reconnectors");
						for (Iterator<Reconnector> it = reconnectors.iterator(); it.hasNext();) {
							// tick returns true once the reconnector is finished: handed over,
							// rejected, failed or timed out.
							if (it.next().tick(lastCheckin)) {
								it.remove();
							}
						}
						endActivity();
					}
				}
				
				// The way this loop works is this: In each 64 ms frame, we process an accept for a new client,
				// and then we round-robin through the clients, processing a single read/write cycle for
				// each one in turn. This way, the time spent processing the clients' input is term-limited.
				
				if (clientIndex >= clients.size() * 2) {
					// Reached when clientIndex >= 2 × clients, so each client gets two ticks per
					// round; e.g. with 3 clients, ticks 0..5 hit clients 0,1,2,0,1,2, then comes
					// an accept. With no clients, every iteration lands here.
					startActivity("Accept new clients");
					// It's time to do some accepting!
					try {
						if (acceptFuture == null) {
							acceptFuture = acceptor.accept();
						}
						
						// Accept!
						if (acceptFuture.isDone()) {
							AsynchronousSocketChannel socketChannel = (AsynchronousSocketChannel) acceptFuture.get();
							socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
							socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
							log("Adding new client from " + socketChannel.getRemoteAddress());
							// Past maxClients the client is still created, with allowed false; it
							// is sent serverReject and dropped by tick once that write completes.
							Client c = new Client(socketChannel, clients.size() + 1 <= maxClients);
							clients.add(c);
							
							// Add the client to the lobby.
							c.setChannel(channels.get(0), true);
							
							// Open up for the next client
							acceptFuture = acceptor.accept();
						}
					} catch (IOException e) {
						// An IOException from setOption or the Client constructor closes the
						// accepted socket; nulling the future makes the next round issue a fresh
						// accept.
						System.err.println(System.currentTimeMillis());
						e.printStackTrace();
						try {
							acceptFuture.get().close();
						} catch (Exception e2) {}
						acceptFuture = null;
					}
					endActivity();
					// Start a new round of client ticks.
					clientIndex = 0;
					
					// Take a nap
					long timeUntilServerTick = (lastDigestSent + SERVER_TICK) - System.currentTimeMillis();
					// Example: digest due in 40 ms, so the thread sleeps 30 ms; with 12 ms left it
					// does not sleep at all. The nap happens at most once per round.
					if (timeUntilServerTick >= MIN_SLEEP_AMT) {
						long sleepAmt = timeUntilServerTick - SLEEP_INACCURACY_EXPECTATION;
						Thread.sleep(sleepAmt);
					}
				} else {
					long rStart = System.nanoTime();
					// It wasn't yet time to accept anything, so let's tick a client instead!
					startActivity("Ticking client " + clientIndex);
					try {
						// clientIndex stays below twice the size, and the modulo maps it onto a
						// valid slot. On failure the index is not advanced; since the failing
						// client is removed, the same index now selects another client.
						clients.get(clientIndex % clients.size()).tick();
						clientIndex++;
					} catch (Exception e) {
						System.err.println(System.currentTimeMillis() + " " + clients.get(clientIndex % clients.size()).id + " " + clients.get(clientIndex % clients.size()).playerName);
						e.printStackTrace();
						removeClient(clients.get(clientIndex % clients.size()));
					}
					endActivity();
					// Measures the whole client tick (write and read) in ns.
					readTimeLog.add((int) (System.nanoTime() - rStart));
					if (readTimeLog.size() > 100) {
						readTimeLog.remove(0);
					}
				}
				
				// Is it time to send digests?
				if (System.currentTimeMillis() >= lastDigestSent + SERVER_TICK) {
					// Let's do it!
					long realTickLength = System.currentTimeMillis() - lastDigestSent;
					// Dumps the activity log only for periods longer than 256 ms, to show what
					// slowed the loop.
					if (realTickLength > SERVER_TICK * 4) {
						for (String s : tickLog) {
							System.out.println(s);
						}
						System.out.flush();
					}
					tickLog.clear();
					long wStart = System.nanoTime();
					for (Iterator<Channel> it = channels.iterator(); it.hasNext();) {
						Channel ch = it.next();
						// Empty channels are dropped before digests, except the one with id 0.
						if (ch.getNumberOfClients() == 0 && ch.id != 0) {
							log("Removing channel " + ch.id + " due to no clients.");
							it.remove();
							continue;
						}
						
						startActivity("Sending digests to channel " + ch.id);
						try {
							ch.sendDigests();
						} catch (IOException e) {
							log("Removing channel " + ch.id + " due to IO error.");
							it.remove();
						}
						endActivity();
					}
					// Real interval in ms between finished digests; the schedule itself is kept by
					// lastDigestSent.
					cycleTimeLog.add((int) (System.currentTimeMillis() - realLastDigestSent) );
					if (cycleTimeLog.size() > 50) { cycleTimeLog.remove(0); }
					JSONArray ctl = new JSONArray();
					for (int i : cycleTimeLog) { ctl.put(i); }
					JSONArray cls = new JSONArray();
					// Builds per-client queue sizes for the HTTP report; the char totals count
					// characters, not bytes.
					for (Client c : clients) {
						JSONObject co = new JSONObject()
								.put("id", c.uniqueID)
								.put("name", c.playerName)
								.put("writeMessageQueueSize", c.writeMessageQueue.size())
								.put("unackedMessagesSize", c.unAcknowledgedMessages.size())
								;
						int total = 0;
						for (Utils.Pair<Long, String> p : c.writeMessageQueue) {
							total += p.b.length();
						}
						co.put("writeMessageQueueCharTotalSize", total);
						total = 0;
						for (Utils.Pair<Long, String> p : c.unAcknowledgedMessages) {
							total += p.b.length();
						}
						co.put("unackedMessagesCharTotalSize", total);
						cls.put(co);
					}
					JSONArray chs = new JSONArray();
					for (Channel c : channels) {
						chs.put(new JSONObject()
								.put("info", c.info)
								.put("messagesSize", c.messages.length())
								.put("messageHistorySize", c.messageHistory.length())
								.put("newMessageHistorySize", c.newMessageHistory.length()))
								;
					}
					// A new object replaces details instead of the old one being changed, so the
					// reporter thread reads one complete snapshot.
					details = new JSONObject()
							.put("cycleTimes", cycleTimeLog)
							.put("clients", cls)
							.put("channels", chs)
							;
					// Advancing the schedule by a fixed step keeps digests on a 64 ms grid: a
					// digest due at 1000 that runs at 1010 sets the next due time to 1064, not
					// 1074.
					lastDigestSent += SERVER_TICK;
					realLastDigestSent = System.currentTimeMillis();
					
					// Digest time in ns, including building details.
					writeTimeLog.add((int) (System.nanoTime() - wStart));
					if (writeTimeLog.size() > 10) { writeTimeLog.remove(0); }
				}
				
				// Also advances by a fixed step, so GC runs about every 5 minutes regardless of
				// loop delays.
				if (autoGC && System.currentTimeMillis() >= lastTimeGCed + GC_INTERVAL) {
					startActivity("GC");
					Runtime.getRuntime().gc();
					endActivity();
					lastTimeGCed += GC_INTERVAL;
				}
			}
		} finally {
			// Runs on normal close or on any escaping exception; a null reAcceptor or an
			// already-closed socket only throws into the empty catch.
			try {
				acceptor.close();
			} catch (Exception e) {}
			try {
				reAcceptor.close();
			} catch (Exception e) {}
			for (Reconnector rc : reconnectors) {
				rc.close();
			}
			for (Client cl : clients) {
				try {
					cl.socketChannel.close();
				} catch (Exception e) {}
			}
			System.err.println("Done.");
			System.err.println("Clients: " + clients.size());
			System.err.println("Reconnectors: " + reconnectors.size());
		}
	}
	
	/**
	 * Returns the smallest id no channel uses, rescanning from the start after each match; e.g.
	 * ids 0,1,3 give 2.
	 */
	public int getFreeChannelID() {
		int id = 0;
		idLoop:
		while (true) {
			for (Channel c : channels) {
				if (c.id == id) {
					id++;
					continue idLoop;
				}
			}
			return id;
		}
	}
	
	/**
	 * Increments the counter, then skips values held by current clients; e.g. counter 41 with
	 * client 42 present returns 43. The loop resets the counter to 1 if it drops below 1.
	 */
	public int getFreeClientID() {
		idCounter++;
		idLoop:
		while (true) {
			for (Client c : clients) {
				if (c.id == idCounter) {
					idCounter++;
					if (idCounter < 1) { idCounter = 1; }
					continue idLoop;
				}
			}
			return idCounter;
		}
	}
	
	/**
	 * A group of clients sharing one message stream: messages collects this period's input, and
	 * sendDigests sends it to all members and then clears it.
	 */
	public strictfp class Channel {
		public final int id;
		public final JSONObject info;
		/**
		 * 0 means no player limit.
		 */
		public final int maxNumberOfPlayers;
		/**
		 * Increases by one per sendDigests call and labels each frame.
		 */
		public int frameNumber = 0;
		public long seed = r.nextLong();
		/**
		 * Cleared at the end of each digest, after every member's frame has been serialized.
		 */
		public final JSONArray messages = new JSONArray();
		/**
		 * Messages marked storeAsHistory wait here until the digest ends, then move to
		 * messageHistory, so they reach later joiners once rather than twice.
		 */
		public final JSONArray newMessageHistory = new JSONArray();
		public final JSONArray messageHistory = new JSONArray();
		/**
		 * sealed and hidden both block joins through changeChannel; hidden also drops the channel
		 * from listChannels. setChannel callers passing true bypass both.
		 */
		public boolean sealed = false;
		public boolean hidden = false;
		
		public Channel(JSONObject info, int maxNumberOfPlayers) {
			this.id = getFreeChannelID();
			this.info = info;
			this.maxNumberOfPlayers = maxNumberOfPlayers;
		}
		
		/**
		 * Linear scan of all clients on the server.
		 */
		public int getNumberOfClients() {
			int n = 0;
			for (Client cl : clients) {
				if (cl.channel == this) {
					n++;
				}
			}
			return n;
		}
		
		public ArrayList<Client> getClients() {
			ArrayList<Client> myClients = new ArrayList<Client>();
			for (Client cl : clients) {
				if (cl.channel == this) {
					myClients.add(cl);
				}
			}
			return myClients;
		}
		
		/**
		 * Sends one frame per member. A member that has not yet received the global history, the
		 * channel history, or both gets a variant whose messages list those histories first, then
		 * the current messages. Each variant is built at most once per call and shared. This
		 * sharing works because write stamps that client's "###" and serializes the object at
		 * once.
		 */
		public void sendDigests() throws IOException {
			JSONObject frame = new JSONObject();
			frame.put("type", "frame");
			frame.put("channelID", id);
			frame.put("frameNumber", frameNumber);
			frame.put("messages", messages);
			JSONArray members = new JSONArray();
			frame.put("members", members);
			
			ArrayList<Client> myClients = getClients();
			
			for (Client c : myClients) {
				members.put(c.id);
			}
			
			JSONObject globalHistoryFrame = null;
			JSONObject channelHistoryFrame = null;
			JSONObject bothHistoryFrame = null;
			
			for (Client c : myClients) {
				// The "both" variant lists the global history with its sender info, then the
				// channel history, then this period's messages.
				if (!c.sentHistory && !c.sentChannelHistory && bothHistoryFrame == null) {
					bothHistoryFrame = new JSONObject();
					bothHistoryFrame.put("type", "frame");
					bothHistoryFrame.put("historyFrame", "both");
					bothHistoryFrame.put("channelID", id);
					bothHistoryFrame.put("frameNumber", frameNumber);
					JSONArray historyMessages = new JSONArray();
					for (int i = 0; i < globalMessageHistory.size(); i++) {
						JSONObject h = globalMessageHistory.get(i);
						// historyInfo is stored into the history message object itself, so the
						// entry keeps it afterwards.
						h.put("historyInfo", globalMessageHistoryInfos.get(i));
						historyMessages.put(h);
					}
					for (int i = 0; i < messageHistory.length(); i++) {
						historyMessages.put(messageHistory.get(i));
					}
					for (int i = 0; i < messages.length(); i++) {
						historyMessages.put(messages.get(i));
					}
					bothHistoryFrame.put("messages", historyMessages);
					bothHistoryFrame.put("members", members);
				} else if (!c.sentHistory && c.sentChannelHistory && globalHistoryFrame == null) {
					globalHistoryFrame = new JSONObject();
					globalHistoryFrame.put("type", "frame");
					globalHistoryFrame.put("historyFrame", "global");
					globalHistoryFrame.put("channelID", id);
					globalHistoryFrame.put("frameNumber", frameNumber);
					JSONArray historyMessages = new JSONArray();
					for (int i = 0; i < globalMessageHistory.size(); i++) {
						JSONObject h = globalMessageHistory.get(i);
						h.put("historyInfo", globalMessageHistoryInfos.get(i));
						historyMessages.put(h);
					}
					for (int i = 0; i < messages.length(); i++) {
						historyMessages.put(messages.get(i));
					}
					globalHistoryFrame.put("messages", historyMessages);
					globalHistoryFrame.put("members", members);
				} else if (c.sentHistory && !c.sentChannelHistory && channelHistoryFrame == null) {
					channelHistoryFrame = new JSONObject();
					channelHistoryFrame.put("type", "frame");
					channelHistoryFrame.put("historyFrame", "channel");
					channelHistoryFrame.put("channelID", id);
					channelHistoryFrame.put("frameNumber", frameNumber);
					JSONArray historyMessages = new JSONArray();
					for (int i = 0; i < messageHistory.length(); i++) {
						historyMessages.put(messageHistory.get(i));
					}
					for (int i = 0; i < messages.length(); i++) {
						historyMessages.put(messages.get(i));
					}
					channelHistoryFrame.put("messages", historyMessages);
					channelHistoryFrame.put("members", members);
				}
				
				JSONObject toSend;
				if (!c.sentHistory && !c.sentChannelHistory) {
					toSend = bothHistoryFrame;
				} else if (!c.sentHistory && c.sentChannelHistory) {
					toSend = globalHistoryFrame;
				} else if (c.sentHistory && !c.sentChannelHistory) {
					toSend = channelHistoryFrame;
				} else {
					toSend = frame;
				}
				
				c.write(toSend);
				// After one history frame both flags are set, so later digests send this member
				// the plain frame until setChannel clears sentChannelHistory again.
				c.sentHistory = true;
				c.sentChannelHistory = true;
			}
			
			// Removing from the end avoids shifting elements.
			while (messages.length() > 0) { messages.remove(messages.length() - 1); }
			// Moves entries from the front, so messageHistory keeps arrival order.
			while (newMessageHistory.length() > 0) {
				messageHistory.put(newMessageHistory.get(0));
				newMessageHistory.remove(0);
			}
			
			frameNumber++;
		}
	}
	
	/**
	 * One connection plus its protocol state. Reads and writes are asynchronous futures polled by
	 * tick, with at most one of each in flight. Outgoing text queues in writeMessageQueue, and for
	 * retained clients sent messages wait in unAcknowledgedMessages until acked.
	 */
	public class Client {
		public AsynchronousSocketChannel socketChannel;
		/**
		 * Starts at 4096 bytes; grows for large messages and shrinks back afterwards.
		 */
		private ByteBuffer readBuffer = ByteBuffer.allocate(4096);;
		private ByteBuffer writeBuffer = ByteBuffer.allocate(4096);;
		/**
		 * -1 means the next bytes are a 4-byte length header.
		 */
		private int nextMessageSize = -1;
		private Future<Integer> readFuture;
		private Future<Integer> writeFuture;
		private long readFutureStarted;
		private long writeFutureStarted;
		public int id;
		public String uniqueID;
		public boolean flipped;
		public Channel channel;
		public JSONObject info;
		public boolean sentHistory = false;
		public boolean sentChannelHistory = false;
		
		/**
		 * The queue limits apply only after 120 s from connect or reconnect, giving a new
		 * connection time to drain its backlog.
		 */
		private static final int MAX_QUEUE_SIZE = 1000;
		private static final int MIN_TIME_BEFORE_QUEUE_CRASH = 120000;
		
		/**
		 * Each pair holds the message ID (null for acks) and the serialized text; null-ID entries
		 * are never kept as unacknowledged.
		 */
		private final LinkedList<Utils.Pair<Long, String>> writeMessageQueue = new LinkedList<Utils.Pair<Long, String>>();
		private final LinkedList<Utils.Pair<Long, String>> unAcknowledgedMessages = new LinkedList<Utils.Pair<Long, String>>();
		
		private boolean removeMe = false;
		private boolean allowed = true;
		
		/**
		 * Outgoing IDs start at 1 and keep rising across reconnects, so the client can tell resent
		 * messages by ID.
		 */
		private long messageIDCounter = 1L;
		/**
		 * Highest "###" received; incoming messages at or below it are acked but not processed
		 * again.
		 */
		private long mostRecentReceivedMessageID = -1L;
		
		// Track whether this client is the retaining reconnector kind.
		public boolean retainMeIWillAckMessages;
		
		public String playerName = "?";
		
		/**
		 * While retainE is set, the client is a zombie: tick does nothing until retainTime +
		 * clientRetainTime has passed, then rethrows retainE.
		 */
		public long retainTime;
		public Exception retainE;
		
		public long connectTime = System.currentTimeMillis();
		
		/**
		 * Swaps in a new socket and clears all I/O state. The channel, history flags and message
		 * counters stay. connectTime is reset, so the 120-second queue-limit grace starts again.
		 */
		public strictfp void fullReconnect(AsynchronousSocketChannel socketChannel) {
			// A fullReconnect() is basically a reset of a zombie client because they connected back in.
			// Reset all the connection-related state, while preserving the client modal state...
			// ... except that the unAcknowledgedMessages get reset into the write queue. That way, they can resend them.
			try {
				this.socketChannel.close();
			} catch (IOException e) {}
			this.socketChannel = socketChannel;
			readBuffer = ByteBuffer.allocate(4096);
			writeBuffer = ByteBuffer.allocate(4096);
			nextMessageSize = -1;
			readFuture = null;
			writeFuture = null;
			removeMe = false;
			retainE = null;
			retainTime = 0;
			
			// Unacked messages go to the front in their original order, ahead of anything queued
			// since, so the client receives them again before newer ones.
			writeMessageQueue.addAll(0, unAcknowledgedMessages);
			unAcknowledgedMessages.clear();
			// messageIDCounter and mostRecentReceivedMessageID are kept across reconnects.
			connectTime = System.currentTimeMillis();
		}
		
		/**
		 * Runs before the client is added to clients, so getFreeClientID does not see it and the
		 * addPlayer loop covers only existing players. A rejected client is sent only
		 * serverReject. On failure the socket is closed and the exception rethrown to the accept
		 * handler.
		 */
		public Client(AsynchronousSocketChannel socketChannel, boolean allowed) throws IOException {
			try {
				this.socketChannel = socketChannel;
				this.allowed = allowed;
				
				id = getFreeClientID();
				uniqueID = id + "_" + uniqueIDRandom.nextLong();
				
				if (!allowed) {
					write(new JSONObject().put("type", "serverReject").put("reason", "full"));
				} else {
					JSONObject assignID = new JSONObject();
					assignID.put("type", "assignID");
					assignID.put("playerID", id);
					assignID.put("uniqueID", uniqueID);
					write(assignID);

					// Save the new player a bit of trouble:
					// Send them the playerinfo of all other players.
					for (Client c : clients) {
						if (c.info != null) {
							JSONObject addPlayer = new JSONObject();
							addPlayer.put("type", "addPlayer");
							addPlayer.put("info", c.info);
							write(addPlayer);
						}
					}
				}
			} catch (Exception e) {
				log("Closing socket for " + socketChannel.getRemoteAddress());
				try {
					socketChannel.close();
				} catch (IOException e2) {}
				throw e;
			}
		}
		
		/**
		 * Checks capacity, then sealed/hidden. A rejected client stays in its old channel and gets
		 * a "reject". On success, sentChannelHistory is cleared so the next digest sends the
		 * channel's history. flipped becomes true if any other member is unflipped: in an empty
		 * channel the joiner is unflipped, and the second joiner is flipped.
		 */
		public final strictfp void setChannel(Channel channel, boolean ignoreSealedAndHidden) throws IOException {
			log(socketChannel.getRemoteAddress() + " changing to channel " + channel.id);
			if (channel.maxNumberOfPlayers != 0 && channel.getNumberOfClients() >= channel.maxNumberOfPlayers) {
				log("Rejected because channel is full.");
				write(new JSONObject().put("type", "reject").put("channelID", channel.id));
				return;
			}
			if ((channel.sealed || channel.hidden) && !ignoreSealedAndHidden) {
				log("Rejected because channel is sealed/hidden.");
				write(new JSONObject().put("type", "reject").put("channelID", channel.id));
				return;
			}
			
			// First, confirm to the client that we've successfully moved her.
			this.channel = channel;
			sentChannelHistory = false;
			JSONObject welcome = new JSONObject();
			welcome.put("type", "welcome");
			// Check if any other clients are already there.
			ArrayList<Client> clients = channel.getClients();
			flipped = false;
			for (Client c : clients) {
				if (c != this && !c.flipped) {
					flipped = true;
					break;
				}
			}
			welcome.put("flipped", flipped);
			welcome.put("version", VERSION);
			welcome.put("channelID", channel.id);
			welcome.put("seed", channel.seed);
			welcome.put("info", channel.info);
			welcome.put("playerID", id);
			log("Sending welcome");
			write(welcome);
			log("Welcome sent");
		}
		
		/**
		 * Mutates the caller's object with the next ID and serializes it now, so later changes to
		 * o do not affect the queued text.
		 */
		public strictfp void write(JSONObject o) {
			long mid = messageIDCounter++;
			o.put("###", mid);
			writeMessageQueue.add(new Utils.Pair<Long, String>(mid, o.toString()));
		}
		
		/**
		 * Acks and de-duplicates numbered messages, then dispatches on "type". Any message not
		 * matched by type is relayed: to every channel if "global" is true, otherwise to this
		 * client's channel.
		 */
		private strictfp void processMessage(JSONObject msg) throws IOException {
			final String type = msg.optString("type", "-");
			
			// Duplicate reconnect suppression
			if (msg.has("###")) {
				long mid = msg.getLong("###");
				// The ack is queued before the duplicate check, so resent duplicates are still
				// acked; e.g. with last ID 7, a second 7 is acked and skipped, and 8 is processed.
				writeMessageQueue.add(new Utils.Pair<Long, String>(null, new JSONObject().put("type", "ack").put("mid", mid).toString()));
				if (mostRecentReceivedMessageID >= mid) {
					// Skip this message - we got it already.
					log("Skip");
					return;
				}
				mostRecentReceivedMessageID = mid;
			}

			// An unknown channel id does nothing and sends no reply.
			if (type.equals("changeChannel")) {
				log(socketChannel.getRemoteAddress() + " changing to channel " + msg.optInt("id", -1));
				for (Channel c : channels) {
					if (c.id == msg.optInt("id", -1)) {
						setChannel(c, false);
						return;
					}
				}
			} else if (type.equals("hello")) {
				// Remember the player's info
				info = msg.getJSONObject("info");
				// The server's own id overwrites any id in the client's info; addPlayer then goes
				// to every client, the sender included.
				info.put("id", id);
				
				JSONObject addPlayer = new JSONObject();
				addPlayer.put("type", "addPlayer");
				addPlayer.put("info", info);
				for (Client c : clients) {
					c.write(addPlayer);
				}
			} else if (type.equals("createChannel")) {
				// Create channel
				final Channel newChannel = new Channel(msg.getJSONObject("info"), msg.optInt("numPlayers", 2));
				newChannel.hidden = msg.optBoolean("hidden", false);
				channels.add(newChannel);
				
				log(socketChannel.getRemoteAddress() + " creating channel " + newChannel.id);
				
				// Send the player there
				setChannel(newChannel, true);
			} else if (type.equals("createOrJoinChannel")) {
				final JSONObject newInfo = msg.getJSONObject("info");
				Channel newChannel = null;
				for (Channel c : channels) {
					// Channels without a joinID compare as "?", so they match only a request whose
					// joinID is literally "?".
					if (c.info.optString("joinID", "?").equals(newInfo.optString("joinID"))) {
						newChannel = c;
						break;
					}
				}
				if (newChannel == null) {
					newChannel = new Channel(msg.getJSONObject("info"), msg.optInt("numPlayers", 2));
					newChannel.sealed = msg.optBoolean("sealed", false);
					newChannel.hidden = msg.optBoolean("hidden", false);
					if (msg.has("seed")) {
						newChannel.seed = msg.getLong("seed");
					}
					channels.add(newChannel);
					log(socketChannel.getRemoteAddress() + " creating channel " + newChannel.id);
				}
				setChannel(newChannel, true);
				
				// Replaces the flipped value setChannel computed; the welcome already queued
				// carries the computed one.
				flipped = msg.optBoolean("flipped", false);
			} else if (type.equals("listChannels")) {
				JSONObject o = new JSONObject();
				o.put("type", "channelList");
				JSONArray a = new JSONArray();
				o.put("channels", a);
				// Hidden channels are skipped; sealed ones are listed with their flag.
				for (Channel ch : channels) {
					if (ch.hidden) { continue; }
					JSONObject info = new JSONObject()
							.put("id", ch.id)
							.put("info", ch.info)
							.put("players", ch.getNumberOfClients())
							.put("sealed", ch.sealed)
							;
					a.put(info);
				}
				write(o);
			} else if (type.equals("sealChannel")) {
				// The main chat channel cannot be sealed.
				if (!channel.info.optBoolean("isMainChatChannel", false)) {
					channel.sealed = true;
					log(socketChannel.getRemoteAddress() + " sealing channel " + channel.id);
				}
			} else if (type.equals("updateChannelInitiatorID")) {
				if (channel.info != null) {
					channel.info.put("initiatorID", msg.getInt("id"));
					System.out.println("updated initiatorID to " + msg.getInt("id"));
				}
			} else if (type.equals("revealChannel")) {
				channel.hidden = false;
				log(socketChannel.getRemoteAddress() + " revealing channel " + channel.id);
			} else if (type.equals("ack")) {
				// Received ack for a reliable message. Dismiss messages that are attached to IDs up to this one.
				long mid = msg.getLong("mid");
				// Acks are cumulative: every ID at or below mid is dropped, e.g. unacked 5,6,7
				// with ack 6 leaves 7. The i-- makes up for the shift after each removal.
				for (int i = 0; i < unAcknowledgedMessages.size(); i++) {
					if (unAcknowledgedMessages.get(i).a <= mid) {
						unAcknowledgedMessages.remove(i);
						i--;
					}
				}
			} else if (type.equals("retainMeIWillAckMessages")) {
				// Opting in makes later failures retain this client instead of removing it, and
				// keeps sent messages until acked.
				retainMeIWillAckMessages = true;
				playerName = msg.optString("playerName", "?");
			} else if (type.equals("bye")) {
				log("Bye received from " + id + " " + playerName);
				// Definite bye means forget about retain
				retainMeIWillAckMessages = false;
				// The client is removed on its next tick; retain was cleared first, so that
				// exception removes it for good.
				removeMe = true;
			} else if (msg.optBoolean("global", false)) {
				// Global message, bypassing the normal queue and going directly to all channels
				for (Channel c : channels) {
					// Global messages go into every channel's current frame, and the last 8 are
					// kept for new players' history frames.
					c.messages.put(msg);
				}
				globalMessageHistory.add(msg);
				globalMessageHistoryInfos.add(this.info);
				if (globalMessageHistory.size() > GLOBAL_MSG_HISTORY_LENGTH) {
					globalMessageHistory.remove(0);
					globalMessageHistoryInfos.remove(0);
				}
			} else {
				// Normal message
				// First, send it to clients
				channel.messages.put(msg);
				// Then, check if we want to keep it in the history
				if (msg.optBoolean("storeAsHistory", false)) {
					// Stored messages go to newMessageHistory and reach messageHistory only after
					// this period's digest.
					channel.newMessageHistory.put(msg);
				}
			}
		}
		
		/**
		 * Checks, in order: zombie timeout, queue limits, pending removal, write progress,
		 * starting the next write, then read progress. At most one write is in flight, so each
		 * tick starts at most one new message. Exceptions either propagate to the loop, which
		 * removes the client, or turn it into a zombie.
		 */
		public strictfp void tick() throws Exception {
			if (retainE != null) {
				if (retainTime + clientRetainTime < System.currentTimeMillis()) {
					// Rethrowing lets the server loop log and remove the client once the retain
					// window has passed.
					throw retainE;
				} else {
					// Zombie.
					return;
				}
			}
			
			try {
				final long now = System.currentTimeMillis();
				
				// Clients that do not ack have nothing kept, so this list is emptied each tick.
				if (!retainMeIWillAckMessages) {
					// Hey, you don't want the messages? Whatever! Not our problem if they're lost anyway.
					unAcknowledgedMessages.clear();
				} else if (connectTime + MIN_TIME_BEFORE_QUEUE_CRASH < now && unAcknowledgedMessages.size() > MAX_QUEUE_SIZE) {
					throw new RuntimeException("Unacknowledged message queue size of " + unAcknowledgedMessages.size() + " exceeds max of " + MAX_QUEUE_SIZE);
				}
				
				if (connectTime + MIN_TIME_BEFORE_QUEUE_CRASH < now && writeMessageQueue.size() > MAX_QUEUE_SIZE) {
					throw new RuntimeException("Write message queue size of " + writeMessageQueue.size() + " exceeds max of " + MAX_QUEUE_SIZE);
				}
				
				if (removeMe) {
					// Hack to deal with this condition below
					throw new RuntimeException("Remove me!");
				}
				
				// A completed write either continues a partial write or finishes the current
				// message.
				if (writeFuture != null) {
					if (writeFuture.isDone()) {
						writeFuture.get();
						writeFuture = null;
						// A partial write continues from the same buffer before any new message
						// starts.
						if (writeBuffer.hasRemaining()) {
							writeFuture = socketChannel.write(writeBuffer);
						} else {
							// A disallowed client's only message is serverReject; once it is
							// written, the client is removed without being retained.
							if (!allowed) {
								retainMeIWillAckMessages = false;
								throw new RuntimeException("Disallowed");
							} else if (writeBuffer.capacity() > 4096) {
								writeBuffer = ByteBuffer.allocate(4096);
							}
						}
					} else {
						// Check timeout
						if (writeFutureStarted + clientWriteTimeout < now && retainMeIWillAckMessages) {
							throw new RuntimeException("Write timeout.");
						}
					}
				}
				
				if (writeFuture == null) {
					// Start writing the next queued message.
					if (!writeMessageQueue.isEmpty()) {
						Utils.Pair<Long, String> mp = writeMessageQueue.pollFirst();
						// Acks (null ID) and messages to non-retaining clients are not kept for
						// resending.
						if (retainMeIWillAckMessages && mp.a != null) {
							unAcknowledgedMessages.add(mp);
						}
						byte[] msg = mp.b.getBytes("UTF-8");
						// Room for the 4-byte prefix plus 128 bytes of slack; e.g. a 5000-byte
						// message gets a 5132-byte buffer.
						if (writeBuffer.capacity() < msg.length + 4) {
							writeBuffer = ByteBuffer.allocate(msg.length + 4 + 128);
						}
						writeBuffer.clear();
						// The prefix is the UTF-8 byte count, not the string length.
						writeBuffer.putInt((int) msg.length);
						writeBuffer.put(msg);
						writeBuffer.flip();
						writeFuture = socketChannel.write(writeBuffer);
						writeFutureStarted = now;
					}
				}
				
				// Now, regardless of whether we were busy, we _do_ want to have something to read.
				if (readFuture == null) {
					// Keeps one read in flight at all times; the first read may fill the whole
					// 4096-byte buffer.
					readFuture = socketChannel.read(readBuffer);
					readFutureStarted = now;
				}
				
				if (readFuture != null) {
					if (readFuture.isDone()) {
						// Woo, we read something!
						int readAmt = readFuture.get();
						// End of stream: the other side closed the connection.
						if (readAmt == -1) {
							// At end of stream, any buffered bytes are still parsed this tick; the
							// client is removed on the next tick.
							removeMe = true;
						}
						readBuffer.flip();
						boolean progress = true; // Set to true each time we read some data
						while (progress) {
							progress = false;
							// Repeats while a header or body was consumed, so several messages
							// from one read are all processed.
							if (nextMessageSize == -1 && readBuffer.remaining() >= 4) {
								progress = true;
								nextMessageSize = readBuffer.getInt();
								if (nextMessageSize > maxNetworkReceiveBytes) {
									throw new RuntimeException("Message size " + nextMessageSize + " exceeded limit of " + maxNetworkReceiveBytes + ".");
								}
								// The unread bytes are copied into a larger buffer and flipped so
								// they can be read; the extra 8 bytes leave room for the next
								// header.
								if (nextMessageSize > readBuffer.capacity()) {
									ByteBuffer rb2 = ByteBuffer.allocate(nextMessageSize + 8);
									rb2.put(readBuffer);
									readBuffer = rb2;
									readBuffer.flip();
								}
							}
							
							// After each body, the next header is read at once if 4 bytes are
							// buffered.
							if (nextMessageSize != -1 && readBuffer.remaining() >= nextMessageSize) {
								progress = true;
								byte[] msgBytes = new byte[nextMessageSize];
								readBuffer.get(msgBytes);
								processMessage(new JSONObject(new String(msgBytes, "UTF-8")));
								nextMessageSize = -1;
								// Checks the size limit before any buffer is grown.
								if (readBuffer.remaining() >= 4) {
									nextMessageSize = readBuffer.getInt();
									if (nextMessageSize > maxNetworkReceiveBytes) {
										throw new RuntimeException("Message size " + nextMessageSize + " exceeded limit of " + maxNetworkReceiveBytes + ".");
									}
									if (nextMessageSize > readBuffer.capacity()) {
										ByteBuffer rb2 = ByteBuffer.allocate(nextMessageSize + 8);
										rb2.put(readBuffer);
										readBuffer = rb2;
										readBuffer.flip();
									}
								}
							}
						}
						if (readBuffer.capacity() > 4096 && nextMessageSize <= 4096) {
							// Back down if there are no large messages
							ByteBuffer rb2 = ByteBuffer.allocate(4096);
							rb2.put(readBuffer);
							readBuffer = rb2;
							readBuffer.flip();
						}
						// readBuffer was recently flipped
						readBuffer.compact();
						// Then compact puts the position at the end; after it the buffer has to be set up for the next read.
						if (nextMessageSize != -1) {
							// Limits the next read to the end of the current body or header; e.g.
							// a 300-byte body with 120 bytes buffered fills positions 120 to 299.
							readBuffer.limit(nextMessageSize);
						} else {
							readBuffer.limit(4);
						}
						// Start the next read
						readFuture = socketChannel.read(readBuffer);
						readFutureStarted = now;
					} else {
						// Check timeout
						if (readFutureStarted + clientReadTimeout < now && retainMeIWillAckMessages) {
							throw new RuntimeException("Read timeout.");
						}
					}
				}
			} catch (Exception e) {
				// Handle connection ending - mostly just tacking on the ID + name information.
				log("Closing socket for " + socketChannel.getRemoteAddress() + " " + id + " " + playerName);
				try {
					socketChannel.close();
				} catch (IOException e2) {}
				
				// A non-retained client's exception goes to the loop, which removes it; a retained
				// one keeps its queues and waits for fullReconnect.
				if (!retainMeIWillAckMessages) {
					throw e;
				} else {
					retainE = e;
					log("Retaining client " + id + " " + playerName);
					retainTime = System.currentTimeMillis();
					return;
				}
			}
		}
	}
	
	/**
	 * Reads one framed fullReconnect message from a reconnect-port socket. On the tick after the
	 * uniqueID arrives, it looks up the client with that ID and hands it the socket; otherwise it
	 * closes it.
	 */
	public strictfp class Reconnector {
		public final AsynchronousSocketChannel socketChannel;
		/**
		 * Sized for the 4-byte header; once the length is known, it is replaced by a buffer of
		 * exactly that size.
		 */
		private ByteBuffer readBuffer = ByteBuffer.allocate(4);
		private int nextMessageSize = -1;
		private Future<Integer> readFuture;
		public String uniqueID;
		public final long creationTime;
		
		public Reconnector(AsynchronousSocketChannel socketChannel, long creationTime) {
			this.socketChannel = socketChannel;
			this.creationTime = creationTime;
		}
		
		/**
		 * Returns true (remove) for any other message type; a missing uniqueID throws, which tick
		 * catches and closes.
		 */
		private boolean processMessage(JSONObject o) {
			if (!o.optString("type", "?").equals("fullReconnect")) {
				log("Unexpected message from reconnect: " + o.toString());
				close();
				return true;
			}
			uniqueID = o.getString("uniqueID");
			log("Full reconnector of " + uniqueID);
			return false;
		}
		
		public void close() {
			try {
				log("Closing reconnect socket for " + socketChannel.getRemoteAddress());
			} catch (IOException e) {}
			try {
				socketChannel.close();
			} catch (IOException e2) {}
		}
		
		/** Returns true if this Reconnector should be removed, false otherwise. */
		public boolean tick(long currentTime) {
			// Matches any client with this uniqueID, zombie or live; fullReconnect closes the
			// client's old socket.
			if (uniqueID != null) {
				// Next level, let's try to find the correct client.
				for (Client c : clients) {
					if (uniqueID.equals(c.uniqueID)) {
						log("Full reconnector found client " + c.id + " " + c.playerName);
						c.fullReconnect(socketChannel);
						return true;
					}
				}
				close();
				log("No client found for reconnector with " + uniqueID);
				return true;
			} else try {
				// Still working on reading the uniqueID.
				if (readFuture == null) {
					readBuffer.limit(4);
					readFuture = socketChannel.read(readBuffer);
				}
				// Advances at most one step per tick: the header, then the body, or a further
				// partial read.
				if (readFuture.isDone()) {
					int readAmt = readFuture.get();
					// End of stream: the other side closed the connection.
					if (readAmt == -1) {
						close();
						return true;
					}
					readBuffer.flip();
					if (nextMessageSize == -1 && readBuffer.remaining() >= 4) {
						nextMessageSize = readBuffer.getInt();
						if (nextMessageSize > maxNetworkReceiveBytes) {
							throw new RuntimeException("Message size " + nextMessageSize + " exceeded limit of " + maxNetworkReceiveBytes + ".");
						}
						// The size of the read buffer can be bounded now!
						readBuffer = ByteBuffer.allocate(nextMessageSize);
						readBuffer.limit(nextMessageSize);
						readFuture = socketChannel.read(readBuffer);
					} else if (nextMessageSize != -1 && readBuffer.remaining() >= nextMessageSize) {
						byte[] msgBytes = new byte[nextMessageSize];
						readBuffer.get(msgBytes);
						return processMessage(new JSONObject(new String(msgBytes, "UTF-8")));
					} else {
						// Keeps the partial data and reads more into the same buffer.
						readBuffer.compact();
						readFuture = socketChannel.read(readBuffer);
					}
				}
			} catch (Exception e) {
				// Handle connection ending
				close();
				return true;
			}
			
			// Reconnect sockets also do not exist forever
			if (creationTime + 120000L < currentTime) {
				try {
					log("Reconnect socket timeout " + socketChannel.getRemoteAddress());
				} catch (IOException e) {}
				close();
				return true;
			}
			
			return false;
		}
	}
}
