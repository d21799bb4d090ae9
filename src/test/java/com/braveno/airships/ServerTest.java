/*
 * Runs the dedicated server in a separate JVM with a temporary working directory, waits until its
 * HTTP stats page reports alive, and then talks to it over loopback TCP. Peer wraps one
 * connection: each message goes out as a 4-byte big-endian length followed by UTF-8 JSON and comes
 * back in the same form, and await drops messages until one of the wanted type arrives. The tests
 * cover creating, listing and joining channels, a full channel turning away a third player, the
 * stats counts and the memory log, and a reconnect on its own port. All tests share one server
 * process, which is destroyed after the last of them.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dedicated multiplayer server, spoken to over loopback in its own wire format (length-prefixed JSON). */
public class ServerTest {
	private static Process server;
	private static File dir;

	/** Starts the dedicated server as it is run: its own process and main, in a working directory of its own. */
	@BeforeClass public static void startServer() throws Exception {
		dir = Files.createTempDirectory("server").toFile();
		// The server is started with the running JVM's java binary and classpath, so Server's main
		// sees the same classes; its stdout and stderr both go to out.txt in the working
		// directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Server.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// Polls up to 100 times at 100 ms, so about 10 s. Until the server listens, stats()
		// returns an empty object and optBoolean gives false.
		for (int n = 0; n < 100 && !stats().optBoolean("alive"); n++) {
			Thread.sleep(100);
		}
		assertTrue("server runs", stats().optBoolean("alive"));
	}

	@AfterClass public static void stopServer() throws InterruptedException {
		server.destroy();
		// waitFor makes sure the process has ended before the class finishes.
		server.waitFor();
	}

	private static JSONObject stats() {
		try {
			// Any IOException, such as a refused connection before the server has started, yields
			// an empty object, so callers can keep polling instead of failing.
			return new JSONObject(IOUtils.toString(new URL("http://127.0.0.1:" + Server.HTTP_PORT + "/"), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new JSONObject();
		}
	}

	static final class Peer implements AutoCloseable {
		final Socket s;
		final DataInputStream in;
		final DataOutputStream out;

		Peer() throws IOException {
			this(Server.PORT);
		}

		Peer(int port) throws IOException {
			s = new Socket("127.0.0.1", port);
			// With a 10-second read timeout, a message that never arrives makes next() throw
			// SocketTimeoutException instead of hanging the test.
			s.setSoTimeout(10_000);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}

		void send(JSONObject o) throws IOException {
			// The length sent is the UTF-8 byte count, not the character count.
			byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		JSONObject next() throws IOException {
			// readInt takes the 4-byte length, and readFully blocks until exactly that many bytes
			// have arrived.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new JSONObject(new String(b, StandardCharsets.UTF_8));
		}

		/** Reads until a message of the given type arrives. */
		JSONObject await(String type) throws IOException {
			// Messages of other types are thrown away, so a later await cannot see them. Only the
			// socket timeout ends a wait that finds nothing.
			while (true) {
				JSONObject o = next();
				if (type.equals(o.optString("type"))) { return o; }
			}
		}

		@Override public void close() throws IOException { s.close(); }
	}

	@Test public void playersJoinAChannelAndGetEachOthersMessages() throws Exception {
		try (Peer a = new Peer(); Peer b = new Peer()) {
			// A new connection first receives assignID and then a welcome.
			int idA = a.await("assignID").getInt("playerID");
			b.await("assignID");
			a.await("welcome");
			b.await("welcome");

			a.send(new JSONObject().put("type", "createChannel").put("info", new JSONObject().put("name", "duel")).put("numPlayers", 2));
			// Creating a channel sends its creator a further welcome for that channel, and the
			// creator's side is not flipped.
			JSONObject welcomeA = a.await("welcome");
			int channel = welcomeA.getInt("channelID");
			assertFalse(welcomeA.getBoolean("flipped"));

			b.send(new JSONObject().put("type", "listChannels"));
			JSONArray list = b.await("channelList").getJSONArray("channels");
			boolean listed = false;
			// Other channels can be listed too, so the loop looks for the new ID with exactly one
			// player.
			for (int i = 0; i < list.length(); i++) {
				listed |= list.getJSONObject(i).getInt("id") == channel && list.getJSONObject(i).getInt("players") == 1;
			}
			assertTrue("the new channel is listed with its player", listed);

			b.send(new JSONObject().put("type", "changeChannel").put("id", channel));
			JSONObject welcomeB = b.await("welcome");
			assertEquals(channel, welcomeB.getInt("channelID"));
			assertTrue("the second player gets the other side", welcomeB.getBoolean("flipped"));

			// The move sent by a reaches both peers inside "frame" messages, which carry a
			// "messages" array.
			a.send(new JSONObject().put("type", "move").put("from", idA));
			assertTrue(frameHas(b, "move"));
			assertTrue(frameHas(a, "move"));
		}
	}

	@Test public void aFullChannelRejectsAThirdPlayer() throws Exception {
		try (Peer a = new Peer(); Peer b = new Peer(); Peer c = new Peer()) {
			a.send(new JSONObject().put("type", "createChannel").put("info", new JSONObject().put("name", "pair")).put("numPlayers", 2));
			a.await("welcome");
			// The first welcome greets the connection and the second is for the new channel, so
			// welcome is awaited twice.
			int channel = a.await("welcome").getInt("channelID");
			b.send(new JSONObject().put("type", "changeChannel").put("id", channel));
			b.await("welcome");
			assertEquals(channel, b.await("welcome").getInt("channelID"));
			c.send(new JSONObject().put("type", "changeChannel").put("id", channel));
			// The channel was created for 2 players and already holds a and b, so c receives a
			// reject naming that channel.
			assertEquals(channel, c.await("reject").getInt("channelID"));
		}
	}

	@Test public void theStatsCountTheConnectedPlayersAndChannels() throws Exception {
		try (Peer a = new Peer(); Peer b = new Peer()) {
			for (Peer p : new Peer[] {a, b}) {
				p.send(new JSONObject().put("type", "createChannel").put("info", new JSONObject().put("name", "watched")).put("numPlayers", 2));
				p.await("welcome");
				p.await("welcome");
			}
			JSONObject stats = new JSONObject();
			// The loop starts from an empty object, so it always sleeps and polls at least once,
			// with at most 50 polls at 100 ms.
			for (int n = 0; n < 50 && (stats.optInt("clients") != 2 || stats.optInt("channels") != 3); n++) {
				Thread.sleep(100);
				stats = stats();
			}
			assertEquals("both players", 2, stats.getInt("clients"));
			assertEquals("the chat and the two new channels", 3, stats.getInt("channels"));
			assertTrue(stats.getBoolean("alive"));
			// memlog.txt is written by the server into its own working directory.
			assertTrue("the memory log", FileUtils.readFileToString(new File(dir, "memlog.txt"), StandardCharsets.UTF_8).contains("clients"));
		}
	}

	/** A reconnect whose length comes in two pieces (the game's client writes it a byte at a time) takes the player up again. */
	@Test public void aReconnectWhoseLengthComesInPiecesTakesThePlayerUpAgain() throws Exception {
		String uniqueID;
		try (Peer a = new Peer()) {
			// The first connection gets its uniqueID, asks to be retained and waits for the ack
			// before closing.
			uniqueID = a.await("assignID").getString("uniqueID");
			a.send(new JSONObject().put("type", "retainMeIWillAckMessages").put("###", 1));
			a.await("ack");
		}
		try (Peer r = new Peer(Server.RECONNECT_PORT)) {
			// TCP_NODELAY lets the first two bytes leave on their own. The 4-byte length is sent
			// as two shorts, high half 0 first, then after 300 ms the low half and the body; this
			// form only holds for bodies under 65536 bytes.
			r.s.setTcpNoDelay(true);
			byte[] b = new JSONObject().put("type", "fullReconnect").put("uniqueID", uniqueID).toString().getBytes(StandardCharsets.UTF_8);
			r.out.writeShort(0);
			r.out.flush();
			Thread.sleep(300);
			r.out.writeShort(b.length);
			r.out.write(b);
			r.out.flush();
			// Replies are still read with Peer's 4-byte framing, and a frame means the player has
			// been taken up again.
			r.await("frame");
			r.send(new JSONObject().put("type", "bye"));
		}
	}

	/**
	 * Reads up to 50 frames and returns true as soon as one carries a message of the given type.
	 * Frames without a messages array are skipped; the result is false after 50 frames, or an
	 * exception if the timeout hits first.
	 */
	private static boolean frameHas(Peer p, String type) throws IOException {
		for (int n = 0; n < 50; n++) {
			JSONObject f = p.await("frame");
			JSONArray msgs = f.optJSONArray("messages");
			for (int i = 0; msgs != null && i < msgs.length(); i++) {
				if (type.equals(msgs.getJSONObject(i).optString("type"))) { return true; }
			}
		}
		return false;
	}
}
