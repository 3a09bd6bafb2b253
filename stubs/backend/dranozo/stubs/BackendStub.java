/*
 * Stand-in for the DranoZo backend, which can't be had: the TLS stream server that
 * dranozo.sdk.streamconnection.GCConnection speaks to (stream.<domain>:443) and the HTTPS API
 * that dranozo.sdk.GCApi calls (https://api.<domain>/dranozo/...). It keeps accounts, sessions,
 * received events, receipts and wish lists in memory, for the tests and the start command.
 * It serves the test certificate for dranozo.test and *.dranozo.test: dranozo-test.p12 on the classpath
 * (src/test/resources), password "dranozo", made by keytool -genkeypair -alias dranozo-test -keyalg RSA
 * -validity 36500 -dname CN=dranozo.test -ext SAN=dns:dranozo.test,dns:*.dranozo.test -storetype PKCS12
 * with -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE, so that
 * the same file is the clients' trust store without a password.
 */
package dranozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    public static final String STREAM_ADDRESS = "127.0.0.2";
    public static final String API_ADDRESS = "127.0.0.1";
    public static final int PORT = 443;
    private static final String KEYSTORE = "/dranozo-test.p12";
    private static final char[] PASSWORD = "dranozo".toCharArray();

    /** An event of a type-8 batch: values are Boolean, Long or String, as tagged on the wire. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> fields;
        public final String userId;

        Event(String name, Map<String, Object> fields, String userId) {
            this.name = name;
            this.fields = fields;
            this.userId = userId;
        }
    }

    /** A type-7 purchase receipt. */
    public static final class Receipt {
        public final String id, sku, purchaseToken, packageName, userId;

        Receipt(String id, String sku, String purchaseToken, String packageName, String userId) {
            this.id = id;
            this.sku = sku;
            this.purchaseToken = purchaseToken;
            this.packageName = packageName;
            this.userId = userId;
        }
    }

    /** A type-1 login, with the account it was given. */
    public static final class Login {
        public final String sdkVersion, apiKey, sharedSessionToken, accessToken, deviceId, mode, userId;
        public final long width, height;

        Login(String sdkVersion, String apiKey, String sharedSessionToken, String accessToken, String deviceId,
              String mode, long width, long height, String userId) {
            this.sdkVersion = sdkVersion;
            this.apiKey = apiKey;
            this.sharedSessionToken = sharedSessionToken;
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.userId = userId;
        }
    }

    private static final class Account {
        final String userId = "u" + (accounts.size() + 1);
        final String sessionId = random(16), sharedToken = random(24), accessToken = random(24);
        String memberType = "0";
        String email;

        String tokens() {
            return "1|" + sessionId + "|" + sharedToken + "|" + accessToken + "|" + memberType + "|" + userId + "|" + (email != null ? "1" : "0");
        }
    }

    private static final class Client {
        final Socket socket;
        final OutputStream out;
        Account account;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close(this);
            }
        }
    }

    private static final Object lock = new Object();
    private static final SecureRandom rnd = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<>(); // by access token
    private static final Map<String, Account> emails = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<Long, Event> events = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final List<Login> logins = new ArrayList<>();
    private static final List<Client> clients = new CopyOnWriteArrayList<>();
    private static List<Long> wishlist = new ArrayList<>();
    private static Object[] ad;

    private static ServerSocket streamServer;
    private static HttpsServer apiServer;
    private static ScheduledExecutorService keepalive;

    private BackendStub() {
    }

    /** Opens the stream server on 127.0.0.2:443 and the API on 127.0.0.1:443; does nothing when already open. */
    public static void start() {
        synchronized (lock) {
            if (streamServer != null)
                return;
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = BackendStub.class.getResourceAsStream(KEYSTORE)) {
                    if (in == null)
                        throw new IOException(KEYSTORE + " is not on the classpath");
                    ks.load(in, PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD);
                // Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS
                // server then fails; so the servers use Conscrypt whenever it is on the classpath.
                SSLContext tls;
                try {
                    Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
                    tls = SSLContext.getInstance("TLS", conscrypt);
                } catch (ClassNotFoundException e) {
                    tls = SSLContext.getInstance("TLS");
                }
                tls.init(kmf.getKeyManagers(), null, null);

                streamServer = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName(STREAM_ADDRESS));
                daemon(BackendStub::acceptLoop, "BackendStub stream").start();

                apiServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), PORT), 50);
                apiServer.setHttpsConfigurator(new HttpsConfigurator(tls));
                apiServer.createContext("/dranozo/", BackendStub::handleApi);
                apiServer.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "BackendStub api")));
                apiServer.start();

                // The client drops a silent connection after 6 s while it holds no access token
                keepalive = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "BackendStub keepalive"));
                keepalive.scheduleAtFixedRate(() -> send(1013), 3, 3, TimeUnit.SECONDS);
            } catch (Exception e) {
                stop();
                throw new IllegalStateException("Backend stand-in failed to start", e);
            }
        }
    }

    /** Closes both servers and all client connections; the kept state stays. */
    public static void stop() {
        synchronized (lock) {
            if (keepalive != null)
                keepalive.shutdownNow();
            if (apiServer != null)
                apiServer.stop(0);
            try {
                if (streamServer != null)
                    streamServer.close();
            } catch (IOException ignored) {
            }
            for (Client c : clients)
                close(c);
            keepalive = null;
            apiServer = null;
            streamServer = null;
        }
    }

    /**
     * Sends a frame of the given type to every connected client; fields are written in order:
     * String as string, byte[] as bytes, Number as int, Boolean as int 1/0.
     */
    public static void send(int type, Object... fields) {
        byte[] frame = frame(type, fields);
        for (Client c : clients)
            c.send(frame);
    }

    /** The fields of the 1006 answer to every fetch-ad (6), in wire order (as for send); none = no ad. */
    public static void setAd(Object... fields) {
        synchronized (lock) {
            ad = fields == null || fields.length == 0 ? null : fields.clone();
        }
    }

    public static List<Event> events() {
        synchronized (lock) {
            return new ArrayList<>(events.values());
        }
    }

    public static List<Receipt> receipts() {
        synchronized (lock) {
            return new ArrayList<>(receipts);
        }
    }

    public static List<Login> logins() {
        synchronized (lock) {
            return new ArrayList<>(logins);
        }
    }

    /** The game ids of the last wishlistset call. */
    public static List<Long> wishlist() {
        synchronized (lock) {
            return new ArrayList<>(wishlist);
        }
    }

    /** The code that emaillogin made for this email and that emailloginpincode expects, or null. */
    public static String lastCode(String email) {
        synchronized (lock) {
            return codes.get(email.trim().toLowerCase());
        }
    }

    // ---- Stream ----

    private static void acceptLoop() {
        ServerSocket server = streamServer;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                daemon(() -> serve(s), "BackendStub client").start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private static void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            clients.add(client);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int size = in.readInt();
                if (size < 5 || size > 1024 * 1024 * 10)
                    break;
                byte[] payload = new byte[size - 4];
                in.readFully(payload);
                onFrame(client, new Reader(payload));
            }
        } catch (Exception e) {
            // connection closed or garbled frame
        }
        if (client != null)
            close(client);
        else
            try {
                socket.close();
            } catch (IOException ignored) {
            }
    }

    private static void close(Client c) {
        clients.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void onFrame(Client client, Reader r) {
        int type = (int) r.num();
        if (type == 1) {
            String sdkVersion = r.str(), apiKey = r.str(), sharedToken = r.str(), accessToken = r.str();
            r.str(); // platform
            String deviceId = r.str();
            r.str(); // user agent
            String mode = r.str();
            r.num(); // 1000000 + time zone offset
            long width = r.num(), height = r.num();
            Account a;
            synchronized (lock) {
                a = accounts.get(accessToken);
                if (a == null) { // a new device (or a forgotten session) gets a new guest account
                    a = new Account();
                    accounts.put(a.accessToken, a);
                }
                client.account = a;
                logins.add(new Login(sdkVersion, apiKey, sharedToken, accessToken, deviceId, mode, width, height, a.userId));
            }
            boolean paid = a.memberType.equals("1");
            client.send(frame(1001, a.tokens(), 60000, "", "", 0, paid ? 1 : 0, ""));
        } else if (type == 6) {
            Object[] fields;
            synchronized (lock) {
                fields = ad;
            }
            if (fields != null)
                client.send(frame(1006, fields));
        } else if (type == 7) {
            String id = r.str(), sku = r.str(), purchaseToken = r.str(), packageName = r.str();
            String memberType;
            synchronized (lock) {
                Account a = client.account;
                memberType = a != null ? a.memberType : "0";
                if (!purchaseToken.isEmpty()) {
                    memberType = "1";
                    if (a != null)
                        a.memberType = "1";
                }
                receipts.add(new Receipt(id, sku, purchaseToken, packageName, a != null ? a.userId : null));
            }
            client.send(frame(1005, id, Long.parseLong(memberType)));
        } else if (type == 8) {
            List<Object> ids = new ArrayList<>();
            while (r.more()) {
                long id = r.num();
                String name = r.str();
                long argc = r.num();
                Map<String, Object> fields = new LinkedHashMap<>();
                for (long i = 0; i < argc; i++) {
                    String key = r.str();
                    long tag = r.num();
                    fields.put(key, tag == 0 ? Boolean.FALSE : tag == 1 ? Boolean.TRUE : tag == 2 ? (Object) r.num() : r.str());
                }
                synchronized (lock) {
                    events.put(id, new Event(name, fields, client.account != null ? client.account.userId : null));
                }
                ids.add(id);
            }
            client.send(frame(1003, ids.toArray()));
        }
    }

    private static byte[] frame(int type, Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        b.write(0);
        b.write(0);
        writeInt(b, type);
        for (Object f : fields) {
            if (f instanceof String || f instanceof byte[]) {
                byte[] bytes = f instanceof String ? ((String) f).getBytes(StandardCharsets.UTF_8) : (byte[]) f;
                writeInt(b, bytes.length);
                b.write(bytes, 0, bytes.length);
            } else if (f instanceof Boolean) {
                writeInt(b, (Boolean) f ? 1 : 0);
            } else {
                writeInt(b, ((Number) f).longValue());
            }
        }
        byte[] frame = b.toByteArray();
        int n = frame.length;
        frame[0] = (byte) (n >>> 24);
        frame[1] = (byte) (n >>> 16);
        frame[2] = (byte) (n >>> 8);
        frame[3] = (byte) n;
        return frame;
    }

    private static void writeInt(ByteArrayOutputStream b, long v) {
        while ((v & ~0x7FL) != 0) {
            b.write((int) (0x80 | (v & 0x7F)));
            v >>>= 7;
        }
        b.write((int) v);
    }

    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean more() {
            return pos < data.length;
        }

        long num() {
            long v = 0;
            for (int shift = 0; ; shift += 7) {
                if (pos >= data.length || shift > 63)
                    throw new IllegalArgumentException("bad varint");
                int b = data[pos++] & 0xFF;
                v |= (long) (b & 0x7F) << shift;
                if (b < 128)
                    return v;
            }
        }

        String str() {
            int n = (int) num();
            if (n < 0 || pos + n > data.length)
                throw new IllegalArgumentException("bad string length");
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }
    }

    // ---- API ----

    private static void handleApi(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String method = ex.getRequestURI().getPath().substring("/dranozo/".length());
            JSONObject req;
            try (InputStream in = ex.getRequestBody()) {
                req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            synchronized (lock) {
                Account caller = accounts.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Access-Token")));
                if (!ex.getRequestMethod().equals("POST")) {
                    status = 405;
                    body = error("bad-method", "Use POST");
                } else if (caller == null) {
                    status = 401;
                    body = error("bad-access-token", "Unknown access token");
                } else if (method.equals("emaillogin")) {
                    String email = String.valueOf(req.opt("email")).trim().toLowerCase();
                    Account owner = emails.get(email);
                    if (owner != null && owner != caller) {
                        String code = String.format("%04d", rnd.nextInt(10000));
                        codes.put(email, code);
                        body = "{\"need_code\":true,\"code_length\":4,\"tokens\":\"\"}";
                    } else if (owner == null && Boolean.TRUE.equals(req.opt("existing_users_only"))) {
                        status = 404;
                        body = error("unknown-email", "No account uses this email address");
                    } else {
                        caller.email = email;
                        emails.put(email, caller);
                        body = "{\"need_code\":false,\"code_length\":0,\"tokens\":" + JSONObject.quote(caller.tokens()) + "}";
                    }
                } else if (method.equals("emailloginpincode")) {
                    String email = String.valueOf(req.opt("email")).trim().toLowerCase();
                    String code = codes.get(email);
                    if (code != null && code.equals(req.opt("pincode"))) {
                        codes.remove(email);
                        body = "{\"tokens\":" + JSONObject.quote(emails.get(email).tokens()) + "}";
                    } else {
                        status = 403;
                        body = error("wrong-code", "That code is not right");
                    }
                } else if (method.equals("wishlistset")) {
                    List<Long> ids = new ArrayList<>();
                    JSONArray gameIds = req.getJSONArray("game_ids");
                    for (int i = 0; i < gameIds.length(); i++)
                        ids.add(gameIds.getLong(i));
                    wishlist = ids;
                    body = "{\"count\":" + ids.size() + "}";
                } else {
                    status = 404;
                    body = error("unknown-method", "No method " + method);
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error("bad-request", String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String code, String message) {
        return "{\"error_code\":" + JSONObject.quote(code) + ",\"error_message\":" + JSONObject.quote(message) + "}";
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static String random(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n)
            b.append(Integer.toHexString(rnd.nextInt(16)));
        return b.toString();
    }
}
