/*
 * Keeps one framed TCP or TLS session to a server, reconnecting in a loop and turning incoming
 * frames into SDK state changes and listener calls. The constructor starts a connection thread
 * running connectionLoop, which opens a socket and starts a receiver thread in readLoop; that
 * thread marks the state connected, sends the login message from a separate thread, then reads
 * length-prefixed frames and passes them to onMessage. socketID is shared by all threads:
 * disconnect sets it to -1, and a reader whose id no longer matches stops. connectionLoop polls
 * state until it is disconnected, then starts the next attempt. Outgoing messages (login, ad
 * fetches, receipts, event batches) are written only while connected.
 */
package dranozo.sdk.streamconnection;

import android.os.Build;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.utilities.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotActiveException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "UnusedParameters"})
public class GCConnection {
  // With a value of 1, sendUntilSent gives up after its first failed attempt made while connected;
  // time spent while not connected uses up no attempts.
  private static final int RETRY_COUNT = 1;
  private static final long RETRY_DELAY = 1000;

  // Shared by all instances; each connection attempt takes the next value as the id of its socket
  // and reader.
  private static int socketCtr = 0;

  private static final Log log = new Log("Stream", true, true, true);
  // State variables
  private int socketID  = -1;
  // Set by disconnect; only Eventually makes connectionLoop pause 5 seconds before the next
  // attempt.
  private enum ReconnectMode {
    Never,
    Eventually,
    Immediately
  }
  private ReconnectMode reconnectMode = ReconnectMode.Eventually;
  // connectionLoop sets connecting, readLoop sets connected once its reader runs, and disconnect
  // sets disconnected; sending and event buffering act only while connected.
  private enum ConnectionState {
    disconnected,
    connecting,
    connected
  }
  private ConnectionState state = ConnectionState.disconnected;
  private Thread receiveThread;
  // Receipt ids from sendReceipt mapped to their listeners until a 1005 reply removes them; all
  // access synchronizes on the map itself.
  private HashMap<String, TransactionListener> waitingTransactions = new HashMap<>();

  // Connection variables
  private String host;
  private int port;
  private String sdkVersion;
  private String apiKey;
  private DranoZo.Mode mode;
  private boolean secureConnection;

  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  private GCEventLog eventlog;

  private ConnectionListener listener;
  // pickhost replaces each '#' in this with a number to form the host.
  private String hostTemplate;

  // Monitor used by connectionLoop to sleep while reconnecting is off; setAllowReconnect notifies
  // it.
  private Object allowReconnectSem = new Object();
  private boolean allowReconnect = true;

  private final GCAds ads;
  private int deviceWidth;
  private int deviceHeight;
  // Event batch being filled by bufferEvent, or null when none is open; eventCnt counts the events
  // in it.
  private GCMessage eventMessage;
  private int eventCnt;

  // The connection thread starts at the end, so every field, including the listener, is set before
  // any connection attempt; the host picked here is replaced on each attempt.
  public GCConnection(String hostTemplate, int port, String sdkVersion,
                      DranoZo.Mode mode, String apiKey, boolean secureConnection,
                      GCEventLog eventLog, GCAds ads, int deviceWidth, int deviceHeight, ConnectionListener listener) {
    this.hostTemplate = hostTemplate;
    this.host = pickhost();
    this.port = port;
    this.sdkVersion = sdkVersion;
    this.apiKey = apiKey;
    this.mode = mode;
    this.secureConnection = secureConnection;
    this.eventlog = eventLog;
    this.listener = listener;
    this.ads = ads;
    this.deviceWidth = deviceWidth;
    this.deviceHeight = deviceHeight;
    new Thread(this::runConnectionThread,"Connection Thread").start();
  }

  private void runConnectionThread(){
    connectionLoop();
  }
  private void runOnConnect(){
    onConnect();
  }

  // Runs on the connection thread and never returns; SneakyThrows lets Thread.sleep's
  // InterruptedException escape without a throws clause.
  @SneakyThrows
  private void connectionLoop() {
    while(true) {
      // While reconnecting is off, block until setAllowReconnect notifies, then continue so the
      // flag is checked again.
      if(!allowReconnect){
        try {
          synchronized (allowReconnectSem) {
            allowReconnectSem.wait();
          }
        }catch(InterruptedException e){
            // Continue forever!
        }
        continue;
      }
      state = ConnectionState.connecting;
      // A new random host is chosen on every attempt, so a retry may reach a different number from
      // the template.
      host = pickhost();

      try {
        // On an emulator the host and port are replaced by fixed values; if the check throws, the
        // picked host is kept.
        if (GCConfig.isEmulator()) {
          host = "192.168.200.1";
          port = 5443;
        }
      } catch(Exception e) {}

      try {
        log.info("Connecting to " + host + ":" + port);
        // The reader compares this id with socketID before each byte and before dispatching, so it
        // knows when its connection is no longer current.
        int mySocketID = socketCtr++;
        socketID = mySocketID;
        // Reset so a mode set by an earlier disconnect does not carry into this attempt.
        reconnectMode = ReconnectMode.Eventually;
        if(secureConnection) {
          SSLContext sslContext = SSLContext.getInstance("TLS");
          sslContext.init(null, null, null);
          SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
          // The certificate has to be the host's own
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
          } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            throw new SSLPeerUnverifiedException("The certificate is not for " + host);
          }
          socket = sslSocket;
        }else{
          socket = SocketFactory.getDefault().createSocket(host, port);
        }

        // Reads time out after 6 seconds; readLoop decides from the login state whether a timeout
        // ends the connection.
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(6000);

        // Buffered because readFromStream pulls one byte per call.
        inputStream = new BufferedInputStream(socket.getInputStream());
        outputStream = socket.getOutputStream();

        // The reader works on this connection's own streams, not on the fields
        final InputStream myInputStream = inputStream;
        final OutputStream myOutputStream = outputStream;
        // The reader closes these captured objects when it ends, even after disconnect has cleared
        // the fields or a newer attempt has replaced them.
        final Socket mySocket = socket;
        receiveThread = new Thread(()-> readLoop(mySocketID,myInputStream,myOutputStream,mySocket),"Receiver Thread");
        receiveThread.setPriority(Thread.MIN_PRIORITY);
        receiveThread.setDaemon(true);
        receiveThread.start();
      } catch (Exception e) {
        // A failed connect or handshake counts as a disconnect, so the loop waits 5 seconds before
        // trying again.
        disconnect(e, ReconnectMode.Eventually);
      }
      // Wait until we're disconnected...
      while (state != ConnectionState.disconnected) {
        // Polls every 50 ms; the reader, a failed send or reconnect moves the state to
        // disconnected.
        try {
          //noinspection BusyWait
          Thread.sleep(50);
        }catch(InterruptedException e){

        }
      }
      // Wait a few seconds until we do something!
      if(reconnectMode == ReconnectMode.Eventually) {
        log.debug("waiting 5 seconds before attempting reconnect.");
        Thread.sleep(5000);
      }
    }
  }

  // Closes nothing itself: clearing socketID makes the current reader fail its next id check and
  // close its own streams, and a reader blocked in read ends after the 6-second timeout at the
  // latest.
  private void disconnect(Exception e, ReconnectMode reconnect){
    log.debug("Disconnecting" + (e == null ? "" : " due to " + e.getMessage() + " in " + e.getStackTrace()[1]) + " (Reconnect: " + reconnect + ")");

    this.reconnectMode = reconnect;

    this.socketID = -1;
    this.socket = null;
    this.inputStream = null;
    this.outputStream = null;
    this.state = ConnectionState.disconnected;
  }

  // Runs on its own thread, started by readLoop once the state is connected, so sendIfPossible
  // accepts the message.
  private void onConnect() {
    log.debug("Logging in");
    String userAgent = System.getProperty("http.agent");
    GCMessage msg = new GCMessage(256);
    msg.writeInt(1);
    msg.writeString(sdkVersion);
    msg.writeString(apiKey);
    msg.writeString(GCState.getSharedSessionToken());
    msg.writeString(GCState.getAccessToken());
    msg.writeString("androidsdk");
    msg.writeString(GCState.getDeviceIdentifier());
    msg.writeString(userAgent == null ? "Unknown" : userAgent);
    // A mode other than these two writes no string here.
    switch (mode) {
      case initialPaywall:
        msg.writeString("initialpaywall");
        break;
      case adSupported:
        msg.writeString("adsupported");
        break;
    }
    TimeZone tz = TimeZone.getDefault();
    int offset = tz.getOffset(System.currentTimeMillis()) / 1000;
    log.debug("Timezoneoffset: "+offset);
    // Sent shifted by one million so the varint is non-negative for any real offset; UTC+1 gives
    // 3600, sent as 1003600.
    msg.writeInt(1000000 + offset);
    msg.writeInt(deviceWidth);
    msg.writeInt(deviceHeight);
    msg.writeString("");

    sendIfPossible(msg);
  }

  // The first varint is the message type; any read or handling failure is logged by the outer
  // catch and the rest of the message is dropped.
  private void onMessage(GCMessage msg) {
    try {
      int type = (int) msg.readInt();
      if (type == 1010) { // Response
        log.debug("1010: Got response!");
      } else if (type == 1011) { // Home tab unread count
        log.debug("1011: Home tab unread count!");
        try {
          // The count is read and discarded.
          msg.readInt();
        }catch(Exception e){
          log.error("unhandled exception",e);
        }
      } else if (type == 1013) {
        // Ignored
      } else if (type == 1014) { // User was awarded something by the server
        log.debug("1014: Award!");
        String awardID = msg.readString();
        String title = msg.readString();
        String description = msg.readString();
        String destination = msg.readString();
        byte[] data = msg.readBytes();

        // Show a notification.
        DranoZo.iconWindow.queueNotification(title, description, 5f, data, true, true, false, false, null);
      } else if (type == 1015) { // Legacy upgrade flag
        long enable = msg.readInt();
        // Only turns the flag on, and tracks the unlock event just once per change.
        if(enable == 1 && !GCState.isLegacyUpgrade()){
          GCState.setIsLegacyUpgrade(true);
          DranoZo.events().track("Backend Legacy Unlock");
        }
      } else if(type == 1016) { // Experiments
        log.debug("1016: experiments");
        // A count followed by that many id and string-pair entries; the whole set replaces the
        // previous experiments, and a repeated id keeps its last entry.
        long items = msg.readInt();
        Map<String, GCExperiments.Experiment> experiments = new HashMap<>();
        for(int i=0; i<items; i++){
          String id = msg.readString();
          GCExperiments.Experiment experiment = new GCExperiments.Experiment(id, msg.readString(), msg.readString());
          experiments.put(id,experiment);
        }
        GCExperiments.setExperiments(experiments);
      }else if(type == 1017) { // gatesconfig
        log.debug("1017: gatesconfig");
        String gatesconfigJSON = msg.readString();
        // The config is rebuilt only when the JSON differs from the stored copy; invalid JSON
        // throws before the new copy is stored.
        if(!gatesconfigJSON.equals(GCState.getGatesConfigJSON())){
          GCConfig.C.gatesconfig = new GCConfig.GatesConfig(new JSONObject(gatesconfigJSON));
          GCState.setGatesConfigJSON(gatesconfigJSON);
        }
      } else if (type == 1001) { // Session Accepted
        log.debug("1001: Session accepted!");
        // The token and the welcome fields may be missing, but the trial, subscription and plans
        // fields are read outside these catches, so if they are missing the outer catch skips
        // installing the event delegate and fetching an ad.
        try {
          String tokenString = msg.readString();
          DranoZo.saveTokens(tokenString,false);
          try {
            long pollMS = msg.readInt();
            String welcomeMessage = msg.readString();
            String welcomeURL = msg.readString();
            log.debug("Hello " + GCState.getUserID() + "!" + pollMS + ":" + welcomeMessage + " here's a URL; " + welcomeURL);
          } catch (Exception e) {
            log.debug("No welcomeMessage in SessionAccepted message!");
          }
        } catch (Exception e) {
          log.debug("No tokenString in SessionAccepted message!");
        }
        boolean hadTrial = msg.readInt() == 1;
        GCState.setHadTrial(hadTrial);
        boolean hadPaidSubscription = msg.readInt() == 1;
        GCState.setHadPaidSubscription(hadPaidSubscription);

        String plansString = msg.readString();
        GCState.setPlans(plansString);

        // From here on every event logged by the event log goes through bufferEvent.
        eventlog.setDelegate((evt, deferrable) -> bufferEvent(evt,deferrable));

        fetchAd();
      } else if (type == 1002) { // User logged off
        log.debug("1002: User logged off!");
        String reason = "";
        try {
          reason = msg.readString();
        } catch (Exception e) {
        }
        this.listener.onSessionEnd(reason);
      } else if (type == 1003) { // Event ACK
        log.debug("1003: Events ACK'ed!");
        HashSet<Long> eventIds = new HashSet<>();
        // Ids are read until the message runs out; the end-of-buffer exception is the normal exit,
        // after which the collected ids are removed from the event log, and an empty ACK removes
        // nothing.
        try{
          while(true) {
            Long currentId = msg.readInt();
            eventIds.add(currentId);
          }
        }catch(Exception e){
          log.debug("ACK'ing " + eventIds.size() + " events!");
          eventlog.removeIds(eventIds);
        }
      } else if (type == 1004) { // Session pause!
        log.debug("1004: Session pause!");
        String title = "";
        // A missing title or body is passed on as an empty string.
        try{title=msg.readString();}catch(Exception e){}
        String body = "";
        try{body=msg.readString();}catch(Exception e){}
        this.listener.onSessionPause(title,body);
      } else if (type == 1005) { // Receipt response
        log.debug("1005: Got response!");
        String id = "";
        // The member type is stored as a string; a value of 1 reports Success, anything else
        // Failed, and an id with no waiting listener is only logged and tracked.
        try {
          id = msg.readString();
          long events = msg.readInt();
          log.debug("1005: ID=" + id + " MemberType=" + events);
          GCState.setMemberType(Long.toString(events));
          DranoZo.events().track("Got Receipt Response", "MemberType", Long.toString(events), "ID", id);

          synchronized (waitingTransactions) {
            TransactionListener listener = waitingTransactions.remove(id);
            if (listener != null) {
              listener.onReceiptProcessed(id,
                  events==1
                      ? TransactionListener.Result.Success : TransactionListener.Result.Failed);
            }
          }

        } catch (Exception e) {
          log.debug("1005: Failed to handle response due to " + e);
        }
      } else if(type == 1006){ // Ad for loaded unit
        log.debug("1006: Fetch ads response!");
        // Fields are read in wire order; an unknown enum name makes valueOf throw, so the outer
        // catch drops the ad without loading it.
        GCAds.Ad ad = new GCAds.Ad(
            msg.readString()
            ,GCAds.Ad.AdType.valueOf(msg.readString())
            ,(int)msg.readInt()
            ,msg.readString()
            ,GCAds.Ad.PresentationType.valueOf(msg.readString())
            ,GCAds.Ad.ActionType.valueOf(msg.readString())
            ,msg.readString()
            ,msg.readString()
            ,msg.readString()
        );
        ads.load(ad);
      }else if(type == 9999){ // Debug message
        log.debug("9999: Debug!");
        this.listener.onDebugMessage(msg);
      }else {
        log.debug("GCConnection.onMessage: unknown type\u00a0" + type);
      }
    } catch (Exception e) {
      // Fail silently here because we might
      // have gotten a message type we don't
      // care about... And this is better than
      // crashing!
      log.error("Failed to read message type",e);
    }
  }

  // Seeded with the current time, it picks a number from 1 to 100; a template of "node#" gives
  // "node1" through "node100".
  private String pickhost(){
    Random generator = new Random(System.currentTimeMillis());
    int index = 1 + generator.nextInt(100);
      return hostTemplate.replace("#", ""+index);
  }

  // Checks before every byte that this reader still owns the connection; end of stream (-1)
  // becomes NotActiveException, which readLoop treats as a disconnect.
  private int readFromStream(int mySocketID) throws NotActiveException, IOException {
    if(mySocketID != socketID){
      throw new NotActiveException("expired read thread.");
    }
    int data = inputStream.read();
    if(data < 0) {
      throw new NotActiveException("socket is closed");
    }
    return data;
  }

  // Returns false without writing unless connected; a write failure disconnects with the 5-second
  // reconnect delay.
  private boolean sendIfPossible(GCMessage msg) {
    if (state != ConnectionState.connected) {
      return false;
    }
    try {
      log.debug("Sending " + msg.size() + " bytes to " + host + ":" + port);
      outputStream.write(msg.getData());
      outputStream.flush();
      return true;
    }catch(Exception e){
      log.debug("Failed to send " + msg.size() + " bytes to " + host + ":" + port + " (" + e.getMessage() + ")");
      disconnect(e, ReconnectMode.Eventually);
      return false;
    }
  }

  // Each message gets its own thread, so the caller never blocks, and two messages sent this way
  // may reach the socket in either order.
  private void sendWithRetry(GCMessage msg){
    new Thread(() -> sendUntilSent(msg)).start();
  }

  // Does nothing unless connected; the request carries only message type 6, and the reply arrives
  // as type 1006.
  public void fetchAd() {
    if(state != ConnectionState.connected)
      return;

    GCMessage msg = new GCMessage(9);
    msg.writeInt(6);
    sendWithRetry(msg);
  }

  // The connection loop skips its 5-second pause and connects again as soon as it sees the
  // disconnected state.
  public void reconnect(){
    disconnect(null, ReconnectMode.Immediately);
  }

  public interface TransactionListener{
    enum Result{Cancelled,Failed,Success};
    void onReceiptProcessed(String transactionID, Result result);
  }

  // The listener is registered before the message is sent, so a fast 1005 reply with this
  // nanoTime-based id finds it.
  public void sendReceipt(String receipt, String productID, String currency, TransactionListener transactionListener) {
    String id = Long.toString(System.nanoTime());
    synchronized (waitingTransactions) {
      waitingTransactions.put(id, transactionListener);
    }
    GCMessage msg = new GCMessage(1024);
    msg.writeInt(7);
    msg.writeString(id);
    msg.writeString(productID);
    msg.writeString(currency);
    msg.writeString(receipt);
    sendWithRetry(msg);
  }

  // Turning reconnecting off leaves the current connection open and takes effect when
  // connectionLoop next loops; turning it on wakes a waiting loop.
  public void setAllowReconnect(boolean allow){
    synchronized (allowReconnectSem) {
      allowReconnect = allow;
      allowReconnectSem.notify();
    }
  }

  public interface ConnectionListener {
    void onSessionPause(String title, String body);

    void onSessionEnd(String reason);

    void onDebugMessage(GCMessage msg);
  }

  private void readLoop(final int mySocketID, final InputStream inputStream, final OutputStream outputStream, final Socket socket) {
    state = ConnectionState.connected;
    // Login runs on another thread so this one starts reading at once and can receive the server's
    // reply.
    new Thread(this::runOnConnect).start();
    while (state == ConnectionState.connected) {
      try {
        int msgSize = 0;
        for (int i = 0; i < 4; i++) {
          // Four bytes, big-endian: 00 00 00 0E gives 14.
          msgSize = (msgSize << 8) | (readFromStream(mySocketID) & 0xff);
        }
        // Frames over 10 MiB end this reader; only the current reader triggers a reconnect.
        if (msgSize > 1024*1024*10) {
          if (mySocketID == socketID) {
            disconnect(new Exception("Invalid message length (" + msgSize + ") - trying to reconnect!"), ReconnectMode.Eventually);
          }
          break;
        }

        // convert to message length:
        msgSize -= 4;

        // The length counts its own four bytes, so 14 means a 10-byte payload.
        byte[] result = new byte[msgSize];

        for (int i = 0; i < msgSize; i++) {
          result[i] = (byte) (readFromStream(mySocketID) & 0xff);
        }

        // Frames read by a reader that has since been replaced are dropped.
        if (mySocketID == socketID) {
          final GCMessage msg = new GCMessage(result);
          onMessage(msg);
        }
      } catch (SocketTimeoutException e) {
        if(mySocketID == socketID) {
          // With no access token a silent server forces an immediate reconnect; once logged in,
          // timeouts are normal idle periods and reading continues.
          if(GCState.getAccessToken() == null || GCState.getAccessToken().length() == 0) {
            disconnect(null, ReconnectMode.Immediately); // Immediate reconnect...if we're not logged in!
          }else{
            // Don't do anything... We'll just try again!
            continue;
          }
        }
        break;
      } catch (Exception e) {
        if(mySocketID == socketID)
          disconnect(e, ReconnectMode.Eventually);
        break;
      }
    }
    // Runs however the loop ended, releasing this reader's own socket and streams.
    try {
      inputStream.close();
    }catch(Exception e){
      log.error("Failed to close input stream",e);
    }
    try {
      outputStream.close();
    }catch(Exception e){
      log.error("Failed to close output stream",e);
    }

    try {
      socket.close();
    }catch(Exception e){
      log.error("Failed to close socket",e);
    }

    log.info("Read thread for socket #" + mySocketID + " ended.");
  }

  // Sleeps between checks even before the first attempt while not connected, so it waits for a
  // connection for as long as it takes, but stops after RETRY_COUNT failed sends.
  private void sendUntilSent(GCMessage msg) {
    int retries = RETRY_COUNT;
    while (retries > 0) {
      if (state == ConnectionState.connected) {
        if (sendIfPossible(msg)) {
          break;
        }else if(--retries > 0) {
          log.debug("Retrying send in approximately " + RETRY_DELAY + "ms");
        }else{
          log.debug("Failed to send after " + RETRY_COUNT + " attempts.");
        }
      }
      // Wait a few seconds until we re-try!
      try {
        Thread.sleep(RETRY_DELAY);
      } catch (InterruptedException e) {
      }
    }
  }

  // Byte threshold, header included, above which a deferrable batch is sent; the buffer starts at
  // 10240 bytes and grows if needed.
  private static final int EVENTLOG_CHUNK_LEN = 9216;

  // Events arriving while not connected are dropped; a batch is a type 8 message with, for each
  // event, its id, name, argument count and key-value pairs.
  private void bufferEvent(GCEventLog.Event evt, boolean deferrable) {
    if (state != ConnectionState.connected) {
      return; // Discard!
    }
    if(eventMessage == null){
      eventMessage = new GCMessage(10240);
      eventMessage.writeInt(8);
    }
    eventMessage.writeInt(evt.id);
    eventMessage.writeString(evt.name);
    int size = evt.args.size();
    eventMessage.writeInt(size);
    for (Map.Entry<String, Object> arg : evt.args.entrySet()) {
      eventMessage.writeString(arg.getKey());
      Object v = arg.getValue();
      // A Boolean is written as a bare 1 or 0; integers and longs get tag 2 then the value, and
      // any other value gets tag 3 then its toString.
      if (v instanceof Boolean) {
        eventMessage.writeInt(((Boolean) v) ? 1 : 0);
      } else if (v instanceof Integer) {
        eventMessage.writeInt(2);
        eventMessage.writeInt((int) v);
      } else if (v instanceof Long) {
        eventMessage.writeInt(2);
        eventMessage.writeInt((Long) v);
      } else {
        eventMessage.writeInt(3);
        eventMessage.writeString(v.toString());
      }
    }
    eventCnt++;
    // Deferrable events stay buffered until the chunk is full
    if(deferrable && eventMessage.size() <= EVENTLOG_CHUNK_LEN){
      return;
    }
    log.debug("Flushing "+eventCnt+" events");
    sendIfPossible(eventMessage);
    // The batch is released whether or not the send succeeded.
    eventMessage = null;
    eventCnt = 0;
  }
}
