/*
 * Replacement for the museum API server behind EnfoGuideApi's production root URL: a small JDK
 * HttpServer on a free loopback port that answers the API paths from the data in
 * stubs/server/data. The app reaches it through the JVM proxy settings: http.proxyHost and
 * http.proxyPort for plain requests, which arrive with their whole URL, and https.proxyHost and
 * https.proxyPort for HTTPS, whose CONNECT tunnels lead to an HttpsServer with the same answers.
 * That one shows the certificate for www.museum-api.example in data/server.p12, which the tests
 * trust. The path after /umbraco/api/ picks the answer, the JSON body
 * carries the arguments.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the museum, exhibition, message and ticket-type JSON once and gives each media object its
 * Url and Size from the files under media. It then answers through this one handler on a plain
 * HTTP server and on an HTTPS server, which is reached through CONNECT tunnels relayed from
 * mTunnels. handle decodes the JSON body, answer dispatches on the first two path parts, and send
 * writes JSON, a media file or a zipped media folder. Two kinds of state outlive a request:
 * messages already handed to each hardware id, and open orders, which GetPaymentToken creates and
 * ProcessPayment consumes, so a token call must come first.
 */
public class ApiServer implements HttpHandler {
    public static final String ROOT_PATH = "/umbraco/api/";
    /* Media URLs handed out point at the production host, which the proxy setting leads here. */
    public static final String MEDIA_URL = "https://www.museum-api.example" + ROOT_PATH + "Media/GetMedia/";

    private static ApiServer instance;

    public static final String KEYSTORE_PASSWORD = "apiserver";

    private final HttpServer mServer;
    private final HttpsServer mHttpsServer;
    private final ServerSocket mTunnels;
    private final File mData = new File("stubs/server/data");
    private final JSONArray mMuseums;
    private final JSONObject mExhibitions;
    private final JSONArray mMessages;
    private final JSONObject mTicketTypes;
    /**
     * Keyed by the file name before its first dot, so "12.jpg" and a folder "12" both map to 12;
     * an entry may be a folder.
     */
    private final Map<Integer, File> mMedia = new HashMap<>();
    /**
     * Per hardware id, the ids of messages already returned, so each message reaches a device only
     * once.
     */
    private final Map<String, Set<Integer>> mMessagesGiven = new HashMap<>();
    /**
     * Orders waiting for ProcessPayment, which removes them; ids come from mNextOrderId, starting
     * at 1000 and rising by one per token.
     */
    private final Map<Integer, JSONObject> mOrders = new HashMap<>();
    private final Random mRandom = new Random();
    private int mNextOrderId = 1000;

    /**
     * Synchronized so concurrent first calls build a single server; any constructor failure is
     * rethrown unchecked, and later calls get the same instance.
     */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("API server did not start", e);
            }
        }
        return instance;
    }

    private ApiServer() throws Exception {
        // Must fill mMedia before addMediaUrls, which reads it for sizes; a missing media folder
        // makes listFiles return null and the start fail.
        for (File file : new File(mData, "media").listFiles()) {
            mMedia.put(Integer.parseInt(file.getName().split("\\.")[0]), file);
        }
        mMuseums = new JSONArray(read("museums.json"));
        mExhibitions = new JSONObject(read("exhibitions.json"));
        mMessages = new JSONArray(read("messages.json"));
        mTicketTypes = new JSONObject(read("tickettypes.json"));
        // Only museums and exhibitions get Url and Size; messages and ticket types are served as
        // read.
        addMediaUrls(mMuseums);
        addMediaUrls(mExhibitions);

        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context sends every path to handle, which answers 404 outside ROOT_PATH.
        mServer.createContext("/", this);
        mServer.start();

        mHttpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttpsServer.createContext("/", this);
        mHttpsServer.start();
        mTunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs on a daemon thread, so it never keeps the JVM alive.
        startThread(this::acceptTunnels);
    }

    /**
     * The port for http.proxyPort; proxied requests reach handle directly.
     */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /* The port for https.proxyPort. */
    public int getHttpsProxyPort() {
        return mTunnels.getLocalPort();
    }

    /**
     * The same PKCS12 file holds the server key here and is what clients load to trust it.
     */
    public File getKeyStore() {
        return new File(mData, "server.p12");
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(getKeyStore())) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; null takes the default trust managers and random source.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void startThread(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /* Each CONNECT gets its 200 answer; then its bytes are relayed to mHttpsServer both ways. */
    private void acceptTunnels() {
        while (true) {
            try {
                // Each accepted client gets its own thread, so one open tunnel never blocks the
                // next accept.
                Socket client = mTunnels.accept();
                startThread(() -> {
                    try {
                        InputStream in = client.getInputStream();
                        int matched = 0, c;
                        // Reads one byte at a time up to the blank line ending the CONNECT header,
                        // leaving the TLS bytes after it for the relay; on a mismatch a '\r'
                        // restarts at 1, so "\r\n\r\r\n\r\n" goes 1,2,3,1,2,3,4.
                        while (matched < 4 && (c = in.read()) != -1)
                            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
                        // The host named in the CONNECT line is never read: every tunnel leads to
                        // mHttpsServer.
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Socket server = new Socket(InetAddress.getLoopbackAddress(), mHttpsServer.getAddress().getPort());
                        // One direction runs on a new thread, the other on this one, so both flow
                        // at once.
                        startThread(() -> relay(server, client));
                        relay(client, server);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // An accept failure, such as a closed socket, ends the loop for good.
                return;
            }
        }
    }

    /* Copies what from sends to to until either side closes, then closes both. */
    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                // Closing both sockets makes the opposite relay's blocking read fail, so that
                // thread ends too.
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8);
    }

    /* Every media object (one with Id and Extension) gets its Url and Size. */
    private void addMediaUrls(Object json) throws Exception {
        // Walks arrays and objects recursively; a media object is not searched further.
        // {"MapPhoto":{"Id":5,"Extension":"zip"}} gets Url MEDIA_URL + "5". An Id without a file
        // makes size fail, and the server does not start.
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++)
                addMediaUrls(array.get(i));
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.has("Id") && object.has("Extension")) {
                object.put("Url", MEDIA_URL + object.getInt("Id"));
                object.put("Size", size(mMedia.get(object.getInt("Id"))));
                return;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext())
                addMediaUrls(object.get(keys.next()));
        }
    }

    /**
     * A folder's size is the sum of its files, counted recursively.
     */
    private static long size(File file) {
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        for (File child : file.listFiles())
            size += size(child);
        return size;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Proxied requests carry the whole URL; getPath drops scheme and host, so both servers
            // see the same /umbraco/api/... path.
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            // An empty body becomes an empty object, so calls that take their argument from the
            // path work; a body that is not JSON gives 500.
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object answer = path.startsWith(ROOT_PATH) ? answer(path.substring(ROOT_PATH.length()), body) : null;

            if (answer instanceof File) {
                send(exchange, 200, zipOrRead((File) answer), "application/octet-stream");
            } else if (answer != null) {
                // JSONObject.NULL prints as null, so "nothing new" is a 200 with body null, not a
                // 404.
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failed lookup, such as a missing body key or a path argument that is not a
            // number, ends as 500 with no body.
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    /* A JSON value, JSONObject.NULL, a media file, or null for "not found". */
    private Object answer(String path, JSONObject body) throws Exception {
        // "Museums/GetMuseum/3" gives call "Museums/GetMuseum" and parts[2] "3"; a call that needs
        // parts[2] but lacks it fails with 500.
        String[] parts = path.split("/");
        String call = parts[0] + "/" + (parts.length > 1 ? parts[1] : "");
        switch (call) {
            case "Museums/GetMuseums":
                return getMuseums(body.optString("Search", ""));
            case "Museums/GetMuseum":
                return museum(Integer.parseInt(parts[2]));
            case "Exhibitions/GetExhibitions":
                // Both an unknown museum and a known one without an exhibitions entry give null,
                // and so 404.
                return museum(body.getInt("MuseumId")) == null ? null : mExhibitions.optJSONArray(String.valueOf(body.getInt("MuseumId")));
            case "Museums/GetMapZip":
                return getMapZip(body.getInt("MuseumId"));
            case "Media/GetMedia":
                return mMedia.get(Integer.parseInt(parts[2]));
            case "Media/DownloadMedia":
                return mMedia.get(body.getInt("MediaId"));
            case "Messages/GetMessage":
                return getMessage(body.getInt("MuseumId"), body.getString("HardwareId"));
            case "Payments/GetPaymentToken":
                return getPaymentToken(body.getInt("MuseumId"), body.getString("HardwareId"), body.getJSONArray("Items"));
            case "Payments/ProcessPayment":
                return processPayment(body.getInt("OrderId"));
        }
        return null;
    }

    private JSONObject museum(int id) throws Exception {
        for (int i = 0; i < mMuseums.length(); i++) {
            if (mMuseums.getJSONObject(i).getInt("Id") == id)
                return mMuseums.getJSONObject(i);
        }
        return null;
    }

    /* Museums whose name in any language or code contains the search text, ignoring case. */
    private JSONArray getMuseums(String search) throws Exception {
        JSONArray result = new JSONArray();
        // An empty search matches every museum, since any string contains "".
        String lower = search.toLowerCase(Locale.ROOT);
        for (int i = 0; i < mMuseums.length(); i++) {
            JSONObject museum = mMuseums.getJSONObject(i);
            JSONObject name = museum.getJSONObject("Name");
            boolean found = museum.getString("Code").toLowerCase(Locale.ROOT).contains(lower);
            Iterator<String> languages = name.keys();
            while (languages.hasNext())
                found |= name.getString(languages.next()).toLowerCase(Locale.ROOT).contains(lower);
            if (found)
                result.put(museum);
        }
        return result;
    }

    /* The id is the museum's, or its map's (the map photo id, as the download passes it). */
    private File getMapZip(int id) throws Exception {
        // Museums with a null Map are skipped; for MapPhoto Id 40 on museum 3, both 3 and 40
        // return media 40.
        for (int i = 0; i < mMuseums.length(); i++) {
            JSONObject museum = mMuseums.getJSONObject(i);
            if (museum.isNull("Map"))
                continue;
            int mapId = museum.getJSONObject("Map").getJSONObject("MapPhoto").getInt("Id");
            if (museum.getInt("Id") == id || mapId == id)
                return mMedia.get(mapId);
        }
        return null;
    }

    /* The museum's next message this hardware id has not had yet, else null. */
    private Object getMessage(int museumId, String hardwareId) throws Exception {
        Set<Integer> given = mMessagesGiven.get(hardwareId);
        if (given == null) {
            given = new HashSet<>();
            mMessagesGiven.put(hardwareId, given);
        }
        for (int i = 0; i < mMessages.length(); i++) {
            JSONObject message = mMessages.getJSONObject(i);
            // The && keeps other museums' ids out of the set; add is false for an id already
            // given, so messages come in file order, once each.
            if (message.getInt("MuseumId") == museumId && given.add(message.getInt("Id")))
                return message;
        }
        return JSONObject.NULL;
    }

    /* A new order for the posted quantities, priced with the museum's own ticket types. */
    private JSONObject getPaymentToken(int museumId, String hardwareId, JSONArray items) throws Exception {
        // For an unknown museum types is null and no item is read, yet an empty order at 0.00 is
        // still made.
        JSONArray types = mTicketTypes.optJSONArray(String.valueOf(museumId));
        JSONArray bought = new JSONArray();
        double amount = 0;
        for (int i = 0; types != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (int j = 0; j < types.length(); j++) {
                JSONObject type = types.getJSONObject(j);
                // Items with an unknown id or a quantity of zero or less are skipped; Price 12.5
                // with Quantity 2 adds 25.0, shown as "25.00".
                if (type.getInt("Id") == item.getInt("Id") && item.getInt("Quantity") > 0) {
                    amount += type.getDouble("Price") * item.getInt("Quantity");
                    // A copy, so adding Quantity leaves mTicketTypes unchanged for later orders.
                    bought.put(new JSONObject(type.toString()).put("Quantity", item.getInt("Quantity")));
                }
            }
        }
        int orderId = mNextOrderId++;
        mOrders.put(orderId, new JSONObject().put("MuseumId", museumId).put("HardwareId", hardwareId).put("Items", bought));
        JSONObject token = new JSONObject();
        // The token is not stored; processPayment finds the order by OrderId alone.
        token.put("Token", UUID.randomUUID().toString());
        token.put("Amount", String.format(Locale.US, "%.2f", amount));
        token.put("OrderId", orderId);
        return token;
    }

    /* Pays an open order: one ticket per bought unit, each with its own code and checker code. */
    private Object processPayment(int orderId) throws Exception {
        // Removing the order lets it be paid once; a second call returns NULL.
        JSONObject order = mOrders.remove(orderId);
        if (order == null)
            return JSONObject.NULL;
        // museum is null for an unknown id, but such an order has no items, so the loop never
        // reads it.
        JSONObject museum = museum(order.getInt("MuseumId"));
        JSONArray items = order.getJSONArray("Items");
        JSONArray tickets = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (int n = 0; n < item.getInt("Quantity"); n++) {
                JSONObject ticket = new JSONObject();
                // Numbering runs across the whole order: two adult and one child ticket in order
                // 1000 give 1000-1, 1000-2 and 1000-3.
                ticket.put("Code", orderId + "-" + (tickets.length() + 1));
                // A random number from 0 to 9999, zero-padded, so 42 becomes "0042"; codes may
                // repeat.
                ticket.put("CheckerCode", String.format(Locale.US, "%04d", mRandom.nextInt(10000)));
                ticket.put("MuseumId", order.getInt("MuseumId"));
                ticket.put("MuseumName", museum.get("Name"));
                ticket.put("TicketTypeId", item.getInt("Id"));
                ticket.put("Name", item.getString("Name"));
                ticket.put("Price", item.getDouble("Price"));
                ticket.put("OrderId", orderId);
                tickets.put(ticket);
            }
        }
        return new JSONObject().put("OrderId", orderId).put("Tickets", tickets);
    }

    /* A media file's bytes; a media folder (map tiles, offline tiles) as a zip of its files. */
    private static byte[] zipOrRead(File file) throws IOException {
        // A plain file is sent as it is; a folder becomes a zip with paths relative to it.
        if (!file.isDirectory())
            return Files.readAllBytes(file.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, file, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // The prefix carries the relative path, such as "15/", into entry names; folders
                // themselves get no entry.
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length -1 tells HttpServer there is no body; otherwise the exact length is sent.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        // Closing the body stream completes the exchange.
        out.close();
    }
}
