/*
 * A single-threaded relay server for multiplayer sessions. The loop in runInternal accepts TCP
 * clients on one port and reconnect sockets on another, and polls every client's pending read and
 * write futures without blocking. Every SERVER_TICK ms it sends each channel's collected messages
 * to that channel's members as a numbered "frame". Messages on the wire are UTF-8 JSON, each
 * preceded by a 4-byte length. Each outgoing message carries a "###" id, so clients that ask to be
 * retained can acknowledge messages and, after a dropped socket, resume through a Reconnector that
 * matches their uniqueID. main runs a fresh Server whenever the previous loop ends, and two daemon
 * threads read the loop's summary fields for HTTP and file reports.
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
 * Runnable so that start() can run the loop on its own thread; main calls runInternal directly on
 * the calling thread instead.
 */
public strictfp class Server implements Runnable {
  public static final int PORT = 29142;
  public static final int RECONNECT_PORT = 29143;
  public static final int HTTP_PORT = 8001;
  public static final int VERSION = 102017;
  /**
   * Digest period in milliseconds: one frame per channel roughly every 64 ms, about 15.6 frames
   * per second.
   */
  public static final int SERVER_TICK = 64;
  /**
   * Sleep only when at least this many ms remain before the next digest, and wake
   * SLEEP_INACCURACY_EXPECTATION ms early. For example, 40 ms left gives a 30 ms sleep, while 12
   * ms left gives no sleep.
   */
  public static final int MIN_SLEEP_AMT = 16;
  public static final int SLEEP_INACCURACY_EXPECTATION = 10;
  /**
   * 5 * 60 * 1000 = 300000 ms, so an automatic GC runs every five minutes when autoGC is on.
   */
  public static final int GC_INTERVAL = 5 * 60 * 1000;
  public final Random r = new Random();
  private final SecureRandom secureRandom = new SecureRandom();
  
  /**
   * getFreeClientID increments before testing, so the first id handed out is 2, not 1.
   */
  public int idCounter = 1;
  
  public ArrayList<Channel> channels = new ArrayList<>();
  public ArrayList<Client> clients = new ArrayList<>();
  public LinkedList<Reconnector> reconnectors = new LinkedList<>();
  
  public AsynchronousServerSocketChannel acceptor;
  public volatile boolean close;
  public Thread startThread;
  
  public boolean autoGC;
  /**
   * Volatile because start() polls these flags from a different thread than the one running
   * runInternal.
   */
  public volatile boolean setupOrCrashed = false;
  public volatile boolean bindSuccessful = false;
  
  /**
   * Parallel lists: entry i of globalMessageHistoryInfos is the sender info for entry i of
   * globalMessageHistory. Both are trimmed together to GLOBAL_MSG_HISTORY_LENGTH entries.
   */
  public LinkedList<JSONObject> globalMessageHistory = new LinkedList<>();
  public LinkedList<JSONObject> globalMessageHistoryInfos = new LinkedList<>();
  public static final int GLOBAL_MSG_HISTORY_LENGTH = 8;
  public AsynchronousServerSocketChannel reAcceptor;

  /** Starts the server thread and waits up to about 5s for it to bind. */
  public boolean start() {
    startThread = new Thread(this);
    startThread.setPriority(Thread.MAX_PRIORITY);
    startThread.start();
    int n = 0;
    // 100 polls of 50 ms give about 5 s. If binding has not finished by then, the method returns
    // false while the server thread keeps going.
    while (!setupOrCrashed && n++ < 100) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {}
    }
    return bindSuccessful;
  }
  
  /**
   * Limits in bytes and milliseconds, read by every Server instance. main overwrites them from the
   * settings file; when the file exists, its fallback for clientRetainTime is 120000 rather than
   * 75000.
   */
  public static int maxNetworkReceiveBytes = 50_000;
  public static int maxClients = 40;
  public static int clientRetainTime = 75_000;
  public static int clientReadTimeout = 60_000;
  public static int clientWriteTimeout = 20_000;
  
  /**
   * Appends one comma-separated status line per minute to memlog.txt. server stays null until main
   * assigns an instance, and the counts then read 0.
   */
  private static class MemoryReporter implements Runnable {
    public Server server;

    @Override
    public strictfp void run() {
      while (true) {
        PrintStream ps = null;
        try {
          int histories = 0;
          if (server != null) {
            for (Channel c : server.channels) {
              // Sums the entry counts of both history arrays across all channels.
              histories += c.messageHistory.length() + c.newMessageHistory.length();
            }
          }
          // Opened in append mode with autoflush on, and reopened for every line so that each line
          // is written out immediately.
          ps = new PrintStream(new FileOutputStream(new File("memlog.txt"), true), true, "UTF-8");
          ps.println(
              System.currentTimeMillis() + ", "
              + VERSION + ", "
              + "free, " + Runtime.getRuntime().freeMemory() + ", "
              + "max, " + Runtime.getRuntime().maxMemory() + ", "
              + "total, " + Runtime.getRuntime().totalMemory() + ", "
              + "clients, " + (server == null ? 0 : server.clients.size()) + ", "
              + "channels, " + (server == null ? 0 : server.channels.size())+ ", "
              + "reconnectors, " + (server == null ? 0 : server.reconnectors.size()) + ", "
              + "histories, " + histories);
        } catch (Exception ex) {
          System.err.println(System.currentTimeMillis());
          ex.printStackTrace();
        } finally {
          try { ps.flush(); ps.close(); } catch (Exception ex) {
            System.err.println(System.currentTimeMillis());
            ex.printStackTrace();
          }
        }
        try {
          Thread.sleep(60000);
        } catch (Exception ex) {
          System.err.println(System.currentTimeMillis());
          ex.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Answers every TCP connection on HTTP_PORT with a JSON status body, without reading the
   * request. Most values come from the volatile snapshot fields that the loop thread refreshes.
   */
  private static class HTTPReporter implements Runnable {
    public Server server;
    
    @Override
    public strictfp void run() {
      while (true) {
        ServerSocket httpSock = null;
        try {
          httpSock = new ServerSocket(HTTP_PORT);
          while (true) {
            Socket s = httpSock.accept();
            try {
            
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
                .put("alive", (System.currentTimeMillis() - server.lastCheckin) < 5_000)
                .put("details", server.details)
                .toString();
            
            PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
            w.println("HTTP/1.0 200");
            w.println("Content-type: application/json");
            w.println("Server-name: Airships MP Server v" + VERSION);
            // The length is counted in UTF-8 bytes, matching the encoding of the writer, so
            // non-ASCII text in details gets the right byte count.
            w.println("Content-length: " + info.getBytes("UTF-8").length);
            
            w.println();
            w.print(info);
            w.flush();
            w.close();
            } finally {
            s.close();
            }
          }
        } catch (Exception ex) {
          System.err.println(System.currentTimeMillis());
          ex.printStackTrace();
        } finally {
          // After any failure the socket is closed and the thread retries binding after 5 s.
          // httpSock may be null here, which the empty catch absorbs.
          try { httpSock.close(); } catch(Exception e) {}
          try { Thread.sleep(5_000); } catch (Exception ex) {}
        }
      }
    }
    
  }
  
  /**
   * Reads optional limits, starts the two reporter daemons, then runs servers one after another
   * forever.
   */
  public static void main(String[] args) throws Throwable {
    File f = new File("standalone_server_settings.json");
    try {
      // With no file the static defaults remain. A file that fails to parse is logged and also
      // leaves the defaults unchanged.
      if (f.exists()) {
        JSONObject o = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
        maxNetworkReceiveBytes = o.optInt("maxNetworkReceiveBytes", 50_000);
        maxClients = o.optInt("maxClients", 40);
        clientRetainTime = o.optInt("clientRetainTime", 120_000);
        clientReadTimeout = o.optInt("clientReadTimeout", 60_000);
        clientWriteTimeout = o.optInt("clientWriteTimeout", 20_000);
      }
    } catch (Exception ex) {
      System.err.println(System.currentTimeMillis());
      ex.printStackTrace();
    }
    System.out.println(maxClients + " " + maxNetworkReceiveBytes);
    
    HTTPReporter rep = new HTTPReporter();
    Thread repT = new Thread(rep);
    repT.setDaemon(true);
    repT.start();
    
    MemoryReporter memRep = new MemoryReporter();
    Thread mrT = new Thread(memRep);
    mrT.setDaemon(true);
    mrT.start();
    
    while (true) {
      System.out.println("Instancing Server");
      Server s = new Server();
      s.autoGC = true;
      // Points both reporters at the current instance so their output follows the restart.
      rep.server = s;
      memRep.server = s;
      s.runInternal();
      // Frees the previous instance's clients and buffers before the next instance starts.
      Runtime.getRuntime().gc();
    }
  }
  
  public Server() {
    // The default main channel: maxNumberOfPlayers 0, which setChannel treats as unlimited.
    // Because the channel list is empty at construction, it receives id 0.
    this(new JSONObject().put("name", "Chat").put("isMainChatChannel", true), 0);
  }

  public Server(JSONObject mainChannelInfo, int numPlayers) {
    channels.add(new Channel(mainChannelInfo, numPlayers));
  }
  
  public void log(String msg) {
    System.out.println(System.currentTimeMillis() + " " + msg);
  }
  
  public void close() {
    close = true;
  }
  
  /**
   * Collects "activity ms" entries during one digest period. They are printed only when that
   * period ran longer than 4 × SERVER_TICK, then cleared.
   */
  private final ArrayList<String> tickLog = new ArrayList<>();
  private long activityStart = 0;
  private String activity;
  /**
   * Snapshots written by the loop thread and read by HTTPReporter. The two averages are in
   * nanoseconds, and -1 means no samples yet.
   */
  volatile int lastNumClients;
  volatile int lastNumChannels;
  volatile int runningReadAvg;
  volatile int runningWriteAvg;
  volatile long lastCheckin;
  private void startActivity(String activity) {
    this.activity = activity;
    this.activityStart = System.currentTimeMillis();
  }
  private void endActivity() {
    tickLog.add(activity + " " + (System.currentTimeMillis() - activityStart));
  }
  /**
   * Replaced as a whole object once per digest rather than changed in place, so the HTTP thread
   * always reads a finished snapshot.
   */
  volatile JSONObject details = new JSONObject();

  /**
   * Sliding windows with caps of 50 cycle times in ms, 100 client-tick times in ns and 10
   * digest-send times in ns. The oldest entry is dropped first.
   */
  private final LinkedList<Integer> cycleTimeLog = new LinkedList<>();
  private final LinkedList<Integer> readTimeLog = new LinkedList<>();
  private final LinkedList<Integer> writeTimeLog = new LinkedList<>();

  @Override
  public void run() {
    // A 100 KB array is held while the loop runs and released, followed by a gc, before the
    // failure is printed. This leaves room to print diagnostics even after an OutOfMemoryError.
    byte[] reserve = new byte[100_000];
    try {
      reserve[0] = 3;
      runInternal();
    } catch (Throwable t) {
      reserve = null;
      Runtime.getRuntime().gc();
      t.printStackTrace();
      System.err.println("Clients: " + clients.size());
      System.err.println("Reconnectors: " + reconnectors.size());
    }
  }
  
  /**
   * Removes the client first, so only the remaining clients receive the removePlayer notice
   * carrying its id.
   */
  public void removeClient(Client c) {
    log("Removing client " + c.id + ".");
    JSONObject removePlayer = new JSONObject();
    removePlayer.put("type", "removePlayer");
    removePlayer.put("id", c.id);
    clients.remove(c);
    for (Client cl : clients) cl.write(removePlayer);
  }
  
  /**
   * The main acceptor must bind, or the method returns with bindSuccessful still false. The
   * reconnect acceptor is optional: when it fails, reAcceptor is null and reconnection is skipped.
   */
  public void runInternal() throws Throwable {
    try {
      log("Setting up acceptor.");
      acceptor = AsynchronousServerSocketChannel.open();
      acceptor.bind(new InetSocketAddress(PORT));
      log("Acceptor set up.");
      bindSuccessful = true;
      setupOrCrashed = true;
    } catch (IOException ex) {
      ex.printStackTrace();
      // acceptor can be null if open() threw; the empty catch covers that.
      try { acceptor.close(); } catch (Exception e) {}
      setupOrCrashed = true;
      return;
    }
    
    try {
      log("Setting up reconnect acceptor.");
      reAcceptor = AsynchronousServerSocketChannel.open();
      reAcceptor.bind(new InetSocketAddress(RECONNECT_PORT));
      log("Reconnect acceptor set up.");
    } catch (IOException ex) {
      log("Reconnect acceptor failed.");
      ex.printStackTrace();
      try { reAcceptor.close(); } catch (Exception e) {}
      reAcceptor = null;
    }
    
    bindSuccessful = true;
    
    try {
      // Counts client ticks in the current round. Each round ticks every client twice, then takes
      // the accept-and-sleep branch. For example, with 3 clients indexes 0–5 tick clients and
      // index 6 accepts. With no clients, 0 >= 0 sends every pass straight to accepting.
      int clientIndex = 0;
      // lastDigestSent is the schedule and advances by exactly SERVER_TICK per digest.
      // realLastDigestSent is the wall-clock time of the last actual send and feeds cycleTimeLog.
      long lastDigestSent = System.currentTimeMillis();
      long realLastDigestSent = lastDigestSent;
      long lastTimeGCed = System.currentTimeMillis();
      Future<AsynchronousSocketChannel> acceptFuture = null;
      Future<AsynchronousSocketChannel> reAcceptFuture = null;
      while (true) {
        if (close) return;
        
        lastCheckin = System.currentTimeMillis();
        lastNumClients = clients.size();
        lastNumChannels = channels.size();
        if (readTimeLog.isEmpty()) {
          runningReadAvg = -1;
        } else {
          int rtAcc = 0;
          for (int rt : readTimeLog) {
            rtAcc += rt;
          }
          runningReadAvg = rtAcc / readTimeLog.size();
        }
        if (writeTimeLog.isEmpty()) {
          runningWriteAvg = -1;
        } else {
          int wtAcc = 0;
          for (int wt : writeTimeLog) {
            wtAcc += wt;
          }
          runningWriteAvg = wtAcc / writeTimeLog.size();
        }
        
        if (reAcceptor != null) {
          // New reconnect sockets are accepted only while pending reconnectors do not outnumber
          // clients, which bounds how many can wait at once.
          if (reconnectors.size() <= clients.size()) {
            startActivity("Accepting reconnects");
            // The accept future is polled, never waited on: get() is called only after isDone() so
            // the loop does not block.
            if (reAcceptFuture == null) reAcceptFuture = reAcceptor.accept();
            if (reAcceptFuture.isDone()) {
              AsynchronousSocketChannel socketChannel = reAcceptFuture.get();
              socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
              socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
              // lastCheckin is used as the creation time, which Reconnector.tick compares against
              // its 120 s limit.
              reconnectors.add(new Reconnector(socketChannel, lastCheckin));
              reAcceptFuture = reAcceptor.accept();
            }
            endActivity();
          }

          if (!reconnectors.isEmpty()) {
            startActivity("Running reconnectors");
            for (Iterator<Reconnector> it = reconnectors.iterator(); it.hasNext();) {
              // tick returns true once the reconnector is finished, whether it succeeded or
              // failed, and it is dropped from the list then.
              if (it.next().tick(lastCheckin)) {
                it.remove();
              }
            }
            endActivity();
          }
        }
        
        if (clientIndex >= clients.size()*2) {
          startActivity("Accept new clients");
          try {
            if (acceptFuture == null) acceptFuture = acceptor.accept();
            if (acceptFuture.isDone()) {
              AsynchronousSocketChannel socketChannel = acceptFuture.get();
              socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
              socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
              log("Adding new client from " + socketChannel.getRemoteAddress());
              // A client past maxClients is still created, with allowed=false. It is queued a
              // serverReject and dropped by tick once that write completes. For example, with
              // maxClients 40 and 40 clients present, 41 <= 40 is false.
              Client c = new Client(socketChannel, clients.size() + 1 <= maxClients);
              clients.add(c);
              // Each new connection joins the first channel in the list before any message from it
              // is read.
              c.setChannel(channels.get(0));
              acceptFuture = acceptor.accept();
            }
          } catch (IOException ex) {
            System.err.println(System.currentTimeMillis());
            ex.printStackTrace();
            // Closes whatever socket the failed accept produced, if any. Resetting the future
            // makes the next pass start a fresh accept.
            try { acceptFuture.get().close(); } catch (Exception e) {}
            acceptFuture = null;
          }
          endActivity();
          
          clientIndex = 0;
          // Negative or small values skip the sleep, so a late loop goes straight on to sending
          // the digest.
          long timeUntilServerTick = lastDigestSent + SERVER_TICK - System.currentTimeMillis();
          if (timeUntilServerTick >= MIN_SLEEP_AMT) {
            long sleepAmt = timeUntilServerTick - SLEEP_INACCURACY_EXPECTATION;
            Thread.sleep(sleepAmt);
          }
        } else {
          long rStart = System.nanoTime();
          startActivity("Ticking client " + clientIndex);
          try {
            // The modulo keeps the index in range after removals shrink the list. size is at least
            // 1 here, because clientIndex < 2 × size.
            clients.get(clientIndex % clients.size()).tick();
            clientIndex++;
          } catch (Exception ex) {
            // tick throws only for clients that are not retained or whose retention has run out.
            // clientIndex is not advanced, so after removal the next client moves into this slot.
            System.err.println(System.currentTimeMillis() + " " + clients.get(clientIndex % clients.size()).id + " " + clients.get(clientIndex % clients.size()).playerName);
            ex.printStackTrace();
            removeClient(clients.get(clientIndex % clients.size()));
          }
          endActivity();
          readTimeLog.add((int) (System.nanoTime() - rStart));
          if (readTimeLog.size() > 100) readTimeLog.remove(0);
        }
        
        // Runs at most one digest per pass. If the loop falls behind, later passes send digests
        // back to back until lastDigestSent catches up with the clock.
        if (System.currentTimeMillis() >= lastDigestSent + SERVER_TICK) {
          long realTickLength = System.currentTimeMillis() - lastDigestSent;
          // A period longer than 256 ms prints the per-activity timings gathered during it.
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
            // Channel 0 is kept even when empty; every other channel is removed once no client
            // points to it.
            if (ch.getNumberOfClients() == 0 && ch.id != 0) {
              log("Removing channel " + ch.id + " due to no clients.");
              it.remove();
            } else {
              startActivity("Sending digests to channel " + ch.id);
              try {
                ch.sendDigests();
              } catch (IOException ex) {
                log("Removing channel " + ch.id + " due to IO error.");
                it.remove();
              }
              endActivity();              
            }
          }
          
          cycleTimeLog.add((int) (System.currentTimeMillis() - realLastDigestSent));
          if (cycleTimeLog.size() > 50) cycleTimeLog.remove(0);
          JSONArray ctl = new JSONArray();
          for (int i : cycleTimeLog) ctl.put(i);
          JSONArray cls = new JSONArray();
          for (Client c : clients) {
            JSONObject co = new JSONObject()
                .put("id", c.uniqueID)
                .put("name", c.playerName)
                .put("writeMessageQueueSize", c.writeMessageQueue.size())
                .put("unackedMessagesSize", c.unAcknowledgedMessages.size());
            int total = 0;
            for (Utils.Pair<Long, String> p : c.writeMessageQueue) total += p.b.length();
            co.put("writeMessageQueueCharTotalSize", total);
            total = 0;
            for (Utils.Pair<Long, String> p : c.unAcknowledgedMessages) total += p.b.length();
            co.put("unackedMessagesCharTotalSize", total);
            cls.put(co);
          }
          JSONArray chs = new JSONArray();
          for (Channel c : channels) {
            chs.put(new JSONObject()
                .put("info", c.info)
                .put("messagesSize", c.messages.length())
                .put("messageHistorySize", c.messageHistory.length())
                .put("newMessageHistorySize", c.newMessageHistory.length()));
          }
          details = new JSONObject().put("cycleTimes", cycleTimeLog).put("clients", cls).put("channels", chs);
          // Advancing the schedule by a fixed step instead of setting it to now keeps the long-run
          // rate at one digest per SERVER_TICK.
          lastDigestSent += SERVER_TICK;
          realLastDigestSent = System.currentTimeMillis();
          writeTimeLog.add((int) (System.nanoTime() - wStart));
          if (writeTimeLog.size() > 10) writeTimeLog.remove(0);
        }
        if (autoGC && System.currentTimeMillis() >= lastTimeGCed + GC_INTERVAL) {
          startActivity("GC");
          Runtime.getRuntime().gc();
          endActivity();
          // Advanced by a fixed step in the same way, so GC stays on a 5-minute grid.
          lastTimeGCed += GC_INTERVAL;
        }
      }
    } finally {
      // Runs on close and on any throwable. Each close is wrapped because either acceptor may be
      // null or already closed.
      try { acceptor.close(); } catch(Exception e) {}
      try { reAcceptor.close(); } catch(Exception e) {}
      for (Reconnector rc : reconnectors) rc.close();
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
   * Returns the smallest non-negative id not used by a listed channel, restarting the scan after
   * each clash. For example, channels 0, 1 and 3 give 2.
   */
  public int getFreeChannelID() {
    int id = 0;
    outer: while (true) {
      for (Channel c : channels) {
        if (c.id == id) {
          id += 1;
          continue outer;
        }
      }
      return id;
    }
  }
  
  /**
   * Returns the next counter value not held by a connected client. It skips clashes and wraps to 1
   * if the counter overflows to a non-positive value. For example, counter 5 with a client holding
   * 6 gives 7.
   */
  public int getFreeClientID() {
    idCounter++;
    outer: while (true) {
      for (Client c : clients) {
        if (c.id == idCounter) {
          idCounter++;
          if (idCounter < 1) idCounter = 1;
          continue outer;
        }
      }
      return idCounter;
    }
  }
  
  /**
   * Gathers messages from its members between digests and holds history for newcomers. The id is
   * taken at construction from the current list, so each channel must be added to channels before
   * the next one is built, or both get the same id.
   */
  public strictfp class Channel {
    public final int id;
    public final JSONObject info;
    public final int maxNumberOfPlayers;
    public int frameNumber = 0;
    /**
     * Drawn from the server's shared Random and sent to each joiner in the welcome message.
     */
    public final long seed = r.nextLong();
    public final JSONArray messages = new JSONArray();
    
    /** History messages added since the last digest; moved into messageHistory after sending. */
    public final JSONArray newMessageHistory = new JSONArray();
    
    /** History messages sent to clients joining the channel. */
    public final JSONArray messageHistory = new JSONArray();
    /**
     * Once true, setChannel rejects new joiners; sealChannel never sets it on the main chat
     * channel.
     */
    public boolean sealed = false;
    
    public Channel(JSONObject info, int maxNumberOfPlayers) {
      this.id = getFreeChannelID();
      this.info = info;
      this.maxNumberOfPlayers = maxNumberOfPlayers;
    }
    
    /**
     * Membership is not stored on the channel; it is found by scanning every client's channel
     * field.
     */
    public int getNumberOfClients() {
      int n = 0;
      for (Client cl : clients) if (cl.channel == this) n++;
      return n;
    }
    
    public ArrayList<Client> getClients() {
      ArrayList<Client> myClients = new ArrayList<>();
      for (Client cl : clients) if (cl.channel == this) myClients.add(cl);
      return myClients;
    }
    
    /**
     * Each member gets exactly one object this digest. Members that already have both histories
     * get the plain frame. Others get a history frame, built at most once per call for each of the
     * three kinds and shared, which holds the missing history plus this frame's messages.
     * Afterwards the per-frame messages are cleared, new history moves into messageHistory and
     * frameNumber increments.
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
        // The three history kinds map to the two flags: "both" when neither history was sent,
        // "global" when only channel history was sent, and "channel" when only global history was
        // sent.
        if (!c.sentHistory && !c.sentChannelHistory && bothHistoryFrame == null) {
          bothHistoryFrame = new JSONObject();
          bothHistoryFrame.put("type", "frame");
          bothHistoryFrame.put("historyFrame", "both");
          bothHistoryFrame.put("channelID", id);
          bothHistoryFrame.put("frameNumber", frameNumber);
          JSONArray historyMessages = new JSONArray();
          for (int i = 0; i < globalMessageHistory.size(); i++) {
            JSONObject h = globalMessageHistory.get(i);
            // Writes the sender's info into the stored global message object itself, under
            // historyInfo.
            h.put("historyInfo", globalMessageHistoryInfos.get(i));
            historyMessages.put(h);
          }
          for (int i = 0; i < messageHistory.length(); i++) {
            historyMessages.put(messageHistory.get(i));
          }
          // This frame's regular messages are appended, because the history frame replaces the
          // normal frame for this client.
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
        
        if (!c.sentHistory && !c.sentChannelHistory) {
          c.write(bothHistoryFrame);
        } else if (!c.sentHistory && c.sentChannelHistory) {
          c.write(globalHistoryFrame);
        } else if (c.sentHistory && !c.sentChannelHistory) {
          c.write(channelHistoryFrame);
        } else {
          c.write(frame);
        }
        
        // After one digest every member has both histories, so later digests send it the plain
        // frame.
        c.sentHistory = true;
        c.sentChannelHistory = true;
      }
      
      while (messages.length() > 0) messages.remove(messages.length() - 1);
      // Moves entries in order after sending, so they appear in joiners' history from the next
      // digest on; current members already got them in messages.
      while (newMessageHistory.length() > 0) {
        messageHistory.put(newMessageHistory.get(0));
        newMessageHistory.remove(0);
      }
      frameNumber++;
    }
  }
  
  /**
   * One connection's state. write() queues serialized messages with ids, and tick sends them one
   * at a time, each with a 4-byte length prefix, while parsing incoming length-prefixed JSON. A
   * client that sent retainMeIWillAckMessages keeps sent messages until acknowledged and survives
   * socket errors for clientRetainTime, waiting for a Reconnector.
   */
  public class Client {
    public AsynchronousSocketChannel socketChannel;
    /**
     * Both buffers start at 4 KB, grow to fit a larger message and shrink back to 4 KB afterwards.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(4 * 1024);
    private ByteBuffer writeBuffer = ByteBuffer.allocate(4 * 1024);
    /**
     * -1 means the next bytes expected are a length header; otherwise this is the body length
     * still awaited.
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
    private static final int MAX_QUEUE_SIZE = 1000;
    /**
     * Queue-size limits are enforced only after 120 s of connection, so a burst after connecting
     * does not drop the client.
     */
    private static final int MIN_TIME_BEFORE_QUEUE_CRASH = 120_000;
    private final LinkedList<Utils.Pair<Long, String>> writeMessageQueue = new LinkedList<>();
    private final LinkedList<Utils.Pair<Long, String>> unAcknowledgedMessages = new LinkedList<>();
    private boolean removeMe = false;
    private boolean allowed = true;
    private long messageIDCounter = 1;
    /**
     * Incoming ids at or below this value are acknowledged but not processed again, which drops
     * resent duplicates.
     */
    private long mostRecentReceivedMessageID = -1;
    public boolean retainMeIWillAckMessages;
    public String playerName = "?";
    public long retainTime;
    public Exception retainE;
    public long connectTime = System.currentTimeMillis();

    /**
     * Puts a new socket in place of the old one and resets the read/write state and retention, so
     * tick resumes normal work. Unacknowledged messages go in front of the queued ones, keeping
     * their original order for resending. messageIDCounter and mostRecentReceivedMessageID are
     * kept, so ids continue and duplicates are still skipped.
     */
    public strictfp void fullReconnect(AsynchronousSocketChannel socketChannel) {
      try { this.socketChannel.close(); } catch (IOException ex) {}
      this.socketChannel = socketChannel;
      this.readBuffer = ByteBuffer.allocate(4 * 1024);
      this.writeBuffer = ByteBuffer.allocate(4 * 1024);
      this.nextMessageSize = -1;
      this.readFuture = null;
      this.writeFuture = null;
      this.removeMe = false;
      this.retainE = null;
      this.retainTime = 0L;
      
      // Requeue unacknowledged messages for resending.
      writeMessageQueue.addAll(0, unAcknowledgedMessages);
      unAcknowledgedMessages.clear();
      
      connectTime = System.currentTimeMillis();
    }
    
    /**
     * Queues either a rejection, or the id assignment followed by addPlayer for each listed client
     * that has sent hello. On any failure the socket is closed and the exception is rethrown.
     */
    public Client(AsynchronousSocketChannel socketChannel, boolean allowed) throws IOException {
      try {
        this.socketChannel = socketChannel;
        this.allowed = allowed;
        this.id = getFreeClientID();
        // The uniqueID pairs the player id with a SecureRandom long; Reconnector matches on this
        // string to find the client.
        this.uniqueID = this.id + "_" + secureRandom.nextLong();
        if (!allowed) {
          write(new JSONObject().put("type", "serverReject").put("reason", "full"));
        } else {
          JSONObject assignID = new JSONObject();
          assignID.put("type", "assignID");
          assignID.put("playerID", id);
          assignID.put("uniqueID", uniqueID);
          write(assignID);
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
        } catch (IOException ex) {}
        throw e;
      }
    }
    
    /**
     * Rejects a full channel (a maxNumberOfPlayers of 0 means no limit) or a sealed one, leaving
     * the current channel unchanged.
     */
    public final strictfp void setChannel(Channel channel) throws IOException {
      log(socketChannel.getRemoteAddress() + " changing to channel " + channel.id);
      if (channel.maxNumberOfPlayers != 0 && channel.getNumberOfClients() >= channel.maxNumberOfPlayers) {
        log("Rejected because channel is full.");
        write(new JSONObject().put("type", "reject").put("channelID", channel.id));
        return;
      }
      if (channel.sealed) {
        log("Rejected because channel is sealed.");
        write(new JSONObject().put("type", "reject").put("channelID", channel.id));
        return;
      }
      this.channel = channel;
      // Cleared so that the next digest sends this client the new channel's history.
      sentChannelHistory = false;
      JSONObject welcome = new JSONObject();
      welcome.put("type", "welcome");
      ArrayList<Client> clients = channel.getClients();
      if (clients.isEmpty()) {
        log("Channel without clients during setChannel!");
        flipped = false;
      } else if (clients.size() == 1) {
        flipped = false;
      } else if (clients.size() >= 2) {
        // Takes the opposite of each other member's flag in turn, so the last other member in list
        // order decides the value. For example, one member with false makes a second joiner true.
        for (Client c : clients) {
          if (c != this) flipped = !c.flipped;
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
     * Stamps the object with the next per-client id, changing the caller's object. The string is
     * taken now, so later stamps on a shared object do not alter what this client receives.
     */
    public strictfp void write(JSONObject o) {
      long mid = messageIDCounter++;
      o.put("###", mid);
      writeMessageQueue.add(new Utils.Pair<>(mid, o.toString()));
    }
    
    /**
     * Any incoming message with a "###" id is acknowledged at once. The ack is queued with a null
     * id, so it is never held as unacknowledged. For example, with the last seen id at 7, a
     * message with id 7 is acked again and then skipped.
     */
    private strictfp void processMessage(JSONObject msg) throws IOException {
      String type = msg.optString("type", "-");
      if (msg.has("###")) {
        long mid = msg.getLong("###");
        writeMessageQueue.add(new Utils.Pair<>(null, new JSONObject().put("type", "ack").put("mid", mid).toString()));
        if (mostRecentReceivedMessageID >= mid) {
          log("Skip");
          return;
        }
        mostRecentReceivedMessageID = mid;
      }
      if (type.equals("changeChannel")) {
        log(socketChannel.getRemoteAddress() + " changing to channel " + msg.optInt("id", -1));
        // An id that matches no channel leaves the client where it is, with no reply.
        for (Channel c : channels) {
          if (c.id == msg.optInt("id", -1)) {
            setChannel(c);
            return;
          }
        }
      } else if (type.equals("hello")) {
        // The client's info is stored with its server id and broadcast as addPlayer to every
        // client, the sender included.
        this.info = msg.getJSONObject("info");
        this.info.put("id", this.id);
        JSONObject addPlayer = new JSONObject();
        addPlayer.put("type", "addPlayer");
        addPlayer.put("info", this.info);
        for (Client c : clients) {
          c.write(addPlayer);
        }
      } else if (type.equals("createChannel")) {
        // numPlayers defaults to 2. The creator joins at once, which cannot be refused since the
        // new channel is empty and unsealed.
        Channel newChannel = new Channel(
            msg.getJSONObject("info"),
            msg.optInt("numPlayers", 2));
        channels.add(newChannel);
        log(socketChannel.getRemoteAddress() + " creating channel " + newChannel.id);
        setChannel(newChannel);
      } else if (type.equals("listChannels")) {
        JSONObject o = new JSONObject();
        o.put("type", "channelList");
        JSONArray channelArray = new JSONArray();
        o.put("channels", channelArray);
        for (Channel ch : channels) {
          JSONObject info = new JSONObject()
              .put("id", ch.id)
              .put("info", ch.info)
              .put("players", ch.getNumberOfClients())
              .put("sealed", ch.sealed);
          channelArray.put(info);
        }
        write(o);
      } else if (type.equals("sealChannel")) {
        if (!channel.info.optBoolean("isMainChatChannel", false)) {
          channel.sealed = true;
          log(socketChannel.getRemoteAddress() + " sealing channel " + channel.id);
        }
      } else if (type.equals("ack")) {
        long mid = msg.getLong("mid");
        // Acks are cumulative: every unacknowledged message with an id up to mid is dropped, not
        // just the one named.
        for (int i = 0; i < unAcknowledgedMessages.size(); i++) {
          if (unAcknowledgedMessages.get(i).a <= mid) {
            unAcknowledgedMessages.remove(i);
            i--;
          }
        }
      } else if (type.equals("retainMeIWillAckMessages")) {
        retainMeIWillAckMessages = true;
        playerName = msg.optString("playerName", "?");
      } else if (type.equals("bye")) {
        log("Bye received from " + id + " " + playerName);
        retainMeIWillAckMessages = false;
        // Retention is turned off first, so the next tick's "Remove me!" propagates and the client
        // is removed instead of retained.
        removeMe = true;
      } else {
        // Any other type is relayed unchanged. A global message goes into every channel's next
        // frame and into the 8-entry global history with the sender's info. Otherwise it goes into
        // the sender's channel, and into that channel's history when storeAsHistory is set.
        if (msg.optBoolean("global", false)) {
          for (Channel c : channels) c.messages.put(msg);
          globalMessageHistory.add(msg);
          globalMessageHistoryInfos.add(info);
          if (globalMessageHistory.size() > GLOBAL_MSG_HISTORY_LENGTH) {
            globalMessageHistory.remove(0);
            globalMessageHistoryInfos.remove(0);
          }
        } else {
          channel.messages.put(msg);
          if (msg.optBoolean("storeAsHistory", false)) {
            channel.newMessageHistory.put(msg);
          }
        }
      }
    }
    
    /**
     * One non-blocking step: check retention, enforce limits, finish or start one write, then
     * handle a completed read and parse every full message it contains. An exception reaches the
     * caller only for clients that are not retained, or once retention expires.
     */
    public strictfp void tick() throws Exception {
      if (retainE != null) {
        // While retained, nothing runs until clientRetainTime has passed, then the stored
        // exception is rethrown so the loop removes the client. For example, retainTime 1000 and a
        // limit of 75000 rethrow after time 76000.
        if (retainTime + clientRetainTime < System.currentTimeMillis()) throw retainE;
        return;
      }
      try {
        long now = System.currentTimeMillis();
        if (!retainMeIWillAckMessages) {
          // Clients that do not acknowledge never keep sent messages.
          unAcknowledgedMessages.clear();
        } else if (connectTime + MIN_TIME_BEFORE_QUEUE_CRASH < now && unAcknowledgedMessages.size() > MAX_QUEUE_SIZE) {
          throw new RuntimeException("Unacknowledged message queue size of " + unAcknowledgedMessages.size() + " exceeds max of " + MAX_QUEUE_SIZE);
        }
        if (connectTime + MIN_TIME_BEFORE_QUEUE_CRASH < now && writeMessageQueue.size() > MAX_QUEUE_SIZE) {
          throw new RuntimeException("Write message queue size of " + writeMessageQueue.size() + " exceeds max of " + MAX_QUEUE_SIZE);
        }
        if (removeMe) {
          throw new RuntimeException("Remove me!");
        }
        // Write
        if (writeFuture != null) {
          if (writeFuture.isDone()) {
            writeFuture.get();
            writeFuture = null;
            // A partial write continues from where it stopped before any new message is taken.
            if (writeBuffer.hasRemaining()) {
              writeFuture = socketChannel.write(writeBuffer);
            } else {
              // A rejected client is dropped only after its serverReject has been fully written.
              if (!allowed) {
                retainMeIWillAckMessages = false;
                throw new RuntimeException("Disallowed");
              }
              if (writeBuffer.capacity() > 4 * 1024) {
                writeBuffer = ByteBuffer.allocate(4 * 1024);
              }
            }
          } else if (writeFutureStarted + clientWriteTimeout < now && retainMeIWillAckMessages) {
            throw new RuntimeException("Write timeout.");
          }
        }
        if (writeFuture == null && !writeMessageQueue.isEmpty()) {
          Utils.Pair<Long, String> mp = writeMessageQueue.pollFirst();
          // Acks carry a null id and are never kept for resending.
          if (retainMeIWillAckMessages && mp.a != null) unAcknowledgedMessages.add(mp);
          byte[] msg = mp.b.getBytes("UTF-8");
          // The buffer grows to the message length plus the 4-byte header plus 128 spare bytes.
          if (writeBuffer.capacity() < msg.length + 4) {
            writeBuffer = ByteBuffer.allocate(msg.length + 4 + 128);
          }
          writeBuffer.clear();
          // ByteBuffer writes the length big-endian by default, the same order getInt uses when
          // reading.
          writeBuffer.putInt(msg.length);
          writeBuffer.put(msg);
          writeBuffer.flip();
          writeFuture = socketChannel.write(writeBuffer);
          writeFutureStarted = now;
        }

        // Read
        if (readFuture == null) {
          readFuture = socketChannel.read(readBuffer);
          readFutureStarted = now;
        }
        if (readFuture != null) {
          if (readFuture.isDone()) {
            int readAmt = readFuture.get();
            // End of stream marks the client for removal, but data already buffered is still
            // parsed; the next tick throws "Remove me!".
            if (readAmt == -1) {
              removeMe = true;
            }
            readBuffer.flip();
            boolean progress = true;
            while (progress) {
              progress = false;
              if (nextMessageSize == -1 && readBuffer.remaining() >= 4) {
                progress = true;
                nextMessageSize = readBuffer.getInt();
                // Rejects negative lengths and lengths above maxNetworkReceiveBytes before any
                // buffer is sized from them.
                if (nextMessageSize < 0 || nextMessageSize > maxNetworkReceiveBytes) {
                  throw new RuntimeException("Message size " + nextMessageSize + " exceeded limit of " + maxNetworkReceiveBytes + ".");
                }
                // Copies the unread bytes into a buffer big enough for the body plus the next
                // 4-byte header, then flips it back to reading mode.
                if (nextMessageSize > readBuffer.capacity()) {
                  ByteBuffer rb2 = ByteBuffer.allocate(nextMessageSize + 8);
                  rb2.put(readBuffer);
                  readBuffer = rb2;
                  readBuffer.flip();
                }
              }
              if (nextMessageSize != -1 && readBuffer.remaining() >= nextMessageSize) {
                progress = true;
                byte[] msgBytes = new byte[nextMessageSize];
                readBuffer.get(msgBytes);
                processMessage(new JSONObject(new String(msgBytes, "UTF-8")));
                nextMessageSize = -1;
                // The next header is read right away, so a later message's length is also checked
                // against the limit in this pass.
                if (readBuffer.remaining() >= 4) {
                  nextMessageSize = readBuffer.getInt();
                  if (nextMessageSize < 0 || nextMessageSize > maxNetworkReceiveBytes) {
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
            // Shrinks an enlarged buffer once the awaited length fits 4 KB; -1, meaning a header
            // is awaited, also qualifies.
            if (readBuffer.capacity() > 4 * 1024 && nextMessageSize <= 4 * 1024) {
              ByteBuffer rb2 = ByteBuffer.allocate(4 * 1024);
              rb2.put(readBuffer);
              readBuffer = rb2;
              readBuffer.flip();
            }
            // compact moves the unread bytes to the front. The limit then caps the next read at
            // what the current header or body still needs. For example, awaiting a 100-byte body
            // with 30 bytes held reads at most 70 more.
            readBuffer.compact();
            if (nextMessageSize != -1) {
              readBuffer.limit(nextMessageSize);
            } else {
              readBuffer.limit(4);
            }
            readFuture = socketChannel.read(readBuffer);
            readFutureStarted = now;
          } else if (readFutureStarted + clientReadTimeout < now && retainMeIWillAckMessages) {
            throw new RuntimeException("Read timeout.");
          }
        }
      } catch (Exception e) {
        log("Closing socket for " + socketChannel.getRemoteAddress() + " " + id + " " + playerName);
        try {
          socketChannel.close();
        } catch (IOException ex) {}
        if (retainMeIWillAckMessages) {
          retainE = e;
          log("Retaining client " + id + " " + playerName);
          retainTime = System.currentTimeMillis();
        } else {
          throw e;
        }
      }
    }
  }
  
  /**
   * Handles one socket on the reconnect port, which must send a single length-prefixed
   * fullReconnect message with a uniqueID. The next tick hands the socket to the client with that
   * uniqueID, or closes it.
   */
  public strictfp class Reconnector {
    public final AsynchronousSocketChannel socketChannel;
    /**
     * Starts at 4 bytes for the length header and is replaced by a buffer of exactly the body size
     * once the header is read.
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
     * Returns true, with the socket closed, for any other message type. It returns false after
     * recording the uniqueID, so matching happens on the next tick.
     */
    private boolean processMessage(JSONObject o) {
      if (!o.optString("type", "?").equals("fullReconnect")) {
        log("Unexpected message from reconnect: " + o.toString());
        close();
        return true;
      } else {
        uniqueID = o.getString("uniqueID");
        log("Full reconnector of " + uniqueID);
        return false;
      }
    }
    
    public void close() {
      try {
        log("Closing reconnect socket for " + socketChannel.getRemoteAddress());
      } catch (IOException ex) {}
      try {
        socketChannel.close();
      } catch (IOException ex) {}
    }
    
    /** @return Success or done in failure. */
    public boolean tick(long currentTime) {
      // On a match the socket passes to the client and is not closed here; with no match it is
      // closed.
      if (uniqueID != null) {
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
      }
      try {
        if (readFuture == null) {
          readBuffer.limit(4);
          readFuture = socketChannel.read(readBuffer);
        }
        if (readFuture.isDone()) {
          int readAmt = readFuture.get();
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
            // The new buffer holds exactly one body, and the next read is started at once.
            readBuffer = ByteBuffer.allocate(nextMessageSize);
            readBuffer.limit(nextMessageSize);
            readFuture = socketChannel.read(readBuffer);
          } else if (nextMessageSize != -1 && readBuffer.remaining() >= nextMessageSize) {
            byte[] msgBytes = new byte[nextMessageSize];
            readBuffer.get(msgBytes);
            return processMessage(new JSONObject(new String(msgBytes, "UTF-8")));
          } else {
            readBuffer.compact();
            readFuture = socketChannel.read(readBuffer);
          }
        }
      } catch (Exception e) {
        close();
        return true;
      }
      // A reconnector that has not finished within 120 s of creation is closed and dropped.
      if (creationTime + 120_000 < currentTime) {
        try {
          log("Reconnect socket timeout " + socketChannel.getRemoteAddress());
        } catch (IOException ex) {}
        close();
        return true;
      }
      return false;
    }
  }
}
