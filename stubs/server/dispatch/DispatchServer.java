// Stand-in for the taxi dispatch server the app talks to: HTTPS API and OAuth2, and the line socket, on localhost at
// the ports of the app's build settings (18443 and 18444 by default), and a loopback DNS with the socket's SRV
// records. State lives in memory, seeded from seed.json; the public methods play the dispatcher's part for tests
// and the start command.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * route checks the version header, the API key or the bearer token, then runs most handlers under
 * the server's lock; handle turns a Failure into its reply and other runtime errors into status 1.
 * onSocketQuery answers pings at once but wants a successful InitializeProtocol before other
 * queries. The dispatcher methods and most order endpoints announce changes through pushOrders,
 * which builds the driver's list under the lock and sends it outside it. driverOrders lists an
 * ended order only while endSent is unset, then sets it. Access tokens last tokenLifetime seconds;
 * each refresh token works once.
 */
public class DispatchServer implements AutoCloseable {
    /** The ports are the app's own build settings (build-config.properties), so both sides meet on them. */
    public static final int HTTPS_PORT = appSetting("httpsPort");
    public static final int SOCKET_PORT = appSetting("socketPort");
    private static final int OK = 0;
    private static final int INITIALIZE = 2;
    private static final int DRIVER_BLOCKED = 10;
    private static final int VERSION_TOO_OLD = 11;
    private static final int NO_ACTION = 12;
    private static final int ORDER_NOT_EXISTS = 13;
    private static final int HAS_ACTIVE_ORDER = 14;
    private static final int SESSION_EXPIRED = 20;
    private static final int DRIVER_ORDER_CANCEL_PENALTY = 23;
    private static final int WRONG_AMOUNT = 25;
    private static final int WORKER_NOT_EXISTS = 32;
    private static final int CODE_NOT_MATCH = 34;
    private static final int CAR_BLOCKED = 36;
    private static final int CAR_NOT_EXISTS = 37;
    private static final int COUPON_NOT_EXISTS = 39;
    private static final int DRIVER_CREDITS_TOO_LOW = 40;
    private static final int BREAK_UNAVAILABLE = 46;

    private final JsonObject seed;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor;
    private final HttpsServer https;
    private final DispatchSocket socket;
    private final LoopbackDns dns;
    private long tokenLifetime;
    private int nextOrderId = 1000;

    private static class Token {
        final String username;
        final long expiresAt;

        Token(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    private static class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static class Failure extends Exception {
        final Reply reply;

        Failure(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /**
     * Makes the certificate and points javax.net.ssl.trustStore at it; start() does it too. Clients (OkHttpClient)
     * built before this keep the old trust, so call it before the app builds its HTTP client.
     */
    public static void installTrust() throws Exception {
        Tls.serverContext();
    }

    private static int appSetting(String key) {
        Properties settings = new Properties();
        try (InputStream in = DispatchServer.class.getResourceAsStream("/org/zennodor/build-config.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Integer.parseInt(settings.getProperty(key));
    }

    public static DispatchServer start() throws Exception {
        return new DispatchServer(loadSeed());
    }

    /** Reads seed.json from the class path. */
    static JsonObject loadSeed() throws IOException {
        try (InputStream in = DispatchServer.class.getResourceAsStream("seed.json")) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    DispatchServer(JsonObject seed) throws Exception {
        this.seed = seed;
        tokenLifetime = seed.get("tokenLifetime").getAsLong();
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            Account a = new Account(account.getAsJsonObject());
            accounts.put(a.username, a);
        }
        for (JsonElement order : seed.getAsJsonArray("history")) {
            JsonObject data = order.getAsJsonObject().deepCopy();
            Order o = new Order(data);
            o.driver = data.remove("driver").getAsString();
            o.finishedTime = data.get("takeTime").getAsLong();
            o.endSent = true;
            orders.put(o.getId(), o);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "dispatch-https");
            thread.setDaemon(true);
            return thread;
        });
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        socket = new DispatchSocket(this, SOCKET_PORT);
        dns = new LoopbackDns(seed.getAsJsonObject("dns"));
    }

    @Override
    public void close() {
        https.stop(0);
        socket.close();
        dns.close();
        executor.shutdownNow();
    }

    // The dispatcher's part, played by the tests and the start command, follows.

    /** Seconds an access token lives from now on (tests use a short one to see the refresh). */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** Offers an order to a driver: seed "orderTemplate" overlaid by fields, priced by the driver's taximeter. */
    public String offerOrder(String username, JsonObject fields) {
        String id;
        synchronized (this) {
            Account account = account(username);
            Order order = newOrder(fields, account);
            order.offeredTo = username;
            id = order.getId();
        }
        pushOrders(username, "offeringId", id);
        return id;
    }

    public String offerOrder(String username) {
        return offerOrder(username, new JsonObject());
    }

    /** A prior (pre-booked) order for arrivalTime (epoch ms), seen by every driver. */
    public String createPriorOrder(long arrivalTime, JsonObject fields) {
        String id;
        synchronized (this) {
            JsonObject data = fields.deepCopy();
            data.addProperty("prior", true);
            data.addProperty("arrivalTime", arrivalTime);
            id = newOrder(data, null).getId();
        }
        for (String username : accounts.keySet()) {
            pushOrders(username, "priorId", id);
        }
        return id;
    }

    /** The client cancels: the order ends with CANCELED_BY_CLIENT and its driver is told. */
    public boolean cancelOrderByClient(String orderId) {
        String driver;
        synchronized (this) {
            Order order = orders.get(orderId);
            if (order == null || order.isFinished()) {
                return false;
            }
            order.setState(Order.ORDER_CANCELED);
            order.setStatus(order.getStatus() | Order.CANCELED_BY_CLIENT);
            // The app shows the reason's title (a client cancellation carries its cancelReason).
            for (JsonElement item : seed.getAsJsonArray("cancelReason")) {
                JsonObject reason = item.getAsJsonObject();
                if (reason.get("type").getAsString().equals("ClientCanceled")) {
                    JsonObject cancelReason = new JsonObject();
                    cancelReason.add("id", reason.get("id"));
                    cancelReason.add("type", reason.get("type"));
                    cancelReason.add("title", reason.get("titleEN"));
                    order.data.add("cancelReason", cancelReason);
                }
            }
            order.finishedTime = System.currentTimeMillis();
            driver = order.driver != null ? order.driver : order.offeredTo;
        }
        if (driver != null) {
            pushOrders(driver, null, null);
        }
        return true;
    }

    /** The dispatcher confirms that a released order is paid. */
    public boolean confirmPayment(String orderId) {
        String driver;
        synchronized (this) {
            Order order = orders.get(orderId);
            if (order == null || order.getState() != Order.CLIENT_RELEASED || order.isPayConfirmed()) {
                return false;
            }
            order.data.addProperty("payConfirmed", true);
            driver = order.driver;
        }
        pushOrders(driver, null, null);
        return true;
    }

    public void notifyDriver(String username, String sender, String text) {
        JsonObject data = new JsonObject();
        data.addProperty("sender", sender);
        data.addProperty("notification", text);
        socket.push(username, "NotificationProtocol", data);
    }

    public void changeCredits(String username, double credits) {
        synchronized (this) {
            account(username).driverInfo.addProperty("credits", credits);
        }
        JsonObject data = new JsonObject();
        data.addProperty("credits", credits);
        socket.push(username, "CreditsChangedProtocol", data);
    }

    /** The GPS points the driver sent over the socket, oldest first. */
    public synchronized List<JsonObject> getGpsPoints(String username) {
        List<JsonObject> points = new ArrayList<>();
        for (JsonObject point : account(username).gpsPoints) {
            points.add(point.deepCopy());
        }
        return points;
    }

    public synchronized Order getOrder(String id) {
        return orders.get(id);
    }

    /** The current password (GetPassword makes a new one and "sends" it to the phone). */
    public synchronized String getPassword(String username) {
        return account(username).password;
    }

    public synchronized String getSelectedCar(String username) {
        Integer carId = account(username).carId;
        return carId == null ? null : String.valueOf(carId);
    }

    public int connectedSessions(String username) {
        int count = 0;
        for (DispatchSocket.Session session : socket.sessions) {
            if (username.equals(session.username)) {
                count++;
            }
        }
        return count;
    }

    private Account account(String username) {
        Account account = accounts.get(username);
        if (account == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return account;
    }

    private Order newOrder(JsonObject fields, Account account) {
        JsonObject data = seed.getAsJsonObject("orderTemplate").deepCopy();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            data.add(e.getKey(), e.getValue().deepCopy());
        }
        data.addProperty("id", String.valueOf(nextOrderId++));
        data.addProperty("status", Order.ORDER_NEW);
        data.addProperty("deviceId", "");
        if (!data.has("carType") && account != null && account.carId != null) {
            JsonArray types = Account.carTypes(account.car(account.carId));
            int active = account.car(account.carId).get("carTypesActiveIds").getAsInt();
            for (JsonElement type : types) {
                if ((type.getAsJsonObject().get("id").getAsInt() & active) != 0) {
                    data.add("carType", type.deepCopy());
                    break;
                }
            }
        }
        if (!data.has("carType")) {
            data.add("carType", seed.getAsJsonArray("carTypes").get(0).deepCopy());
        }
        if (!data.has("prices")) {
            data.add("prices", prices(account, data.getAsJsonObject("carType").get("id").getAsInt()));
        }
        Order order = new Order(data);
        orders.put(order.getId(), order);
        return order;
    }

    /** The driver's taximeter for the car type, else the type's tariff from the seed. */
    private JsonObject prices(Account account, int carTypeId) {
        JsonObject prices = null;
        for (JsonElement tariff : seed.getAsJsonArray("tariffs")) {
            if (tariff.getAsJsonObject().get("carTypeId").getAsInt() == carTypeId) {
                prices = tariff.getAsJsonObject().deepCopy();
            }
        }
        if (prices == null) {
            prices = seed.getAsJsonArray("tariffs").get(0).getAsJsonObject().deepCopy();
        }
        prices.remove("carTypeId");
        if (account != null) {
            for (JsonElement t : account.taximeters) {
                JsonObject taximeter = t.getAsJsonObject();
                if (taximeter.getAsJsonObject("carType").get("id").getAsInt() == carTypeId) {
                    for (String key : new String[]{"boardingPrice", "price", "externalPrice", "stillPrice"}) {
                        prices.add(key, taximeter.get(key));
                    }
                }
            }
        }
        return prices;
    }

    // What each driver sees of the state follows.

    /** The orders the driver sees: offered to them, theirs and not ended, and open prior ones. */
    private JsonArray driverOrders(Account account) {
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis();
        for (Order order : orders.values()) {
            if (order.hiddenBy.contains(account.username)) {
                continue;
            }
            boolean mine = account.username.equals(order.driver);
            if (order.isPrior() && mine && order.getState() == Order.ORDER_NEW
                    && now >= order.data.get("arrivalTime").getAsLong() - config("order_prior_take_time") * 60000L) {
                // A taken prior order becomes the driver's current order when its take time comes.
                order.setState(Order.ORDER_IN_PROGRESS);
            }
            if (order.isFinished()) {
                if ((mine || account.username.equals(order.offeredTo)) && !order.endSent) {
                    order.endSent = true;
                    list.add(order.getData());
                }
                continue;
            }
            boolean offered = account.username.equals(order.offeredTo) && order.driver == null;
            boolean openPrior = order.isPrior() && order.driver == null;
            if (mine || offered || openPrior) {
                list.add(order.getData());
            }
        }
        return list;
    }

    private void pushOrders(String username, String key, String id) {
        JsonObject data = new JsonObject();
        synchronized (this) {
            data.add("orders", driverOrders(account(username)));
        }
        if (key != null) {
            data.addProperty(key, id);
        }
        socket.push(username, "OrdersListProtocol", data);
    }

    private long config(String name) {
        for (JsonElement item : seed.getAsJsonArray("config")) {
            if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
                return Long.parseLong(item.getAsJsonObject().get("value").getAsString());
            }
        }
        return 0;
    }

    /** The reference data and, for a signed-in driver, the driver's data (InitializeHelper's shape). */
    private JsonObject staticData(Account account, String lastChangedDataTime) {
        JsonObject data = new JsonObject();
        long changed = seed.get("lastChangedDataTime").getAsLong();
        boolean needData = lastChangedDataTime == null || !lastChangedDataTime.equals(String.valueOf(changed));
        data.addProperty("needData", needData);
        data.addProperty("lastChangedDataTime", changed);
        for (String key : new String[]{"config", "cancelReason", "encourageReason", "codeFailureReason", "attributes"}) {
            data.add(key, needData ? seed.get(key).deepCopy() : new JsonArray());
        }
        if (account != null) {
            data.add("driverInfo", driverInfo(account));
            data.add("cars", account.cars.deepCopy());
            data.add("taximeters", account.taximeters.deepCopy());
            data.add("penalty", account.penalty.deepCopy());
        }
        return data;
    }

    private JsonObject driverInfo(Account account) {
        JsonObject info = account.driverInfo.deepCopy();
        info.add("cars", account.cars.deepCopy());
        return info;
    }

    private int accountStatus(Account account) {
        return account.blocked ? DRIVER_BLOCKED : OK;
    }

    // The socket's queries are answered below.

    void onSocketQuery(DispatchSocket.Session session, String protocol, JsonObject data) {
        if (protocol.equals("PingProtocol")) {
            session.send("PingProtocol", OK, new JsonObject());
            return;
        }
        if (protocol.equals("InitializeProtocol")) {
            initialize(session, data);
            return;
        }
        if (session.username == null) {
            session.send(protocol, INITIALIZE, new JsonObject());
            return;
        }
        switch (protocol) {
            case "GPSDataProtocol":
                gpsPoint(session, data);
                break;
            case "OrdersStatusProtocol":
                // The app tells what it holds; the answer is the server's list.
                pushOrders(session.username, null, null);
                break;
            default:
                session.send(protocol, NO_ACTION, new JsonObject());
        }
    }

    private void initialize(DispatchSocket.Session session, JsonObject data) {
        JsonObject answer;
        int status;
        synchronized (this) {
            Account account = tokenAccount(data.has("token") ? data.get("token").getAsString() : null);
            status = account == null ? SESSION_EXPIRED : accountStatus(account);
            if (status == OK && data.has("version") && data.get("version").getAsInt() < seed.get("minVersion").getAsInt()) {
                status = VERSION_TOO_OLD;
            }
            if (status == OK && data.has("carId") && data.get("carId").getAsInt() != -1) {
                status = selectCar(account, data.get("carId").getAsInt());
            }
            if (status == OK && data.has("deviceId")) {
                account.deviceId = data.get("deviceId").getAsString();
            }
            String changed = data.has("lastChangedDataTime") ? data.get("lastChangedDataTime").getAsString() : null;
            answer = status == OK ? staticData(account, changed) : new JsonObject();
            if (status == OK) {
                answer.add("orders", driverOrders(account));
                session.username = account.username;
            }
        }
        session.send("InitializeProtocol", status, answer);
    }

    private void gpsPoint(DispatchSocket.Session session, JsonObject point) {
        String cityId = null;
        boolean cityChanged;
        synchronized (this) {
            Account account = account(session.username);
            account.gpsPoints.add(point.deepCopy());
            if (point.has("lat") && point.has("lng")) {
                for (JsonElement c : seed.getAsJsonArray("cities")) {
                    JsonObject city = c.getAsJsonObject();
                    if (distance(point.get("lat").getAsDouble(), point.get("lng").getAsDouble(),
                            city.get("lat").getAsDouble(), city.get("lng").getAsDouble()) <= city.get("radius").getAsDouble()) {
                        cityId = city.get("id").getAsString();
                    }
                }
            }
            cityChanged = account.gpsPoints.size() == 1 || !String.valueOf(cityId).equals(String.valueOf(account.cityId));
            account.cityId = cityId;
        }
        if (cityChanged) {
            JsonObject city = new JsonObject();
            city.addProperty("id", cityId);
            session.send("GetCityProtocol", OK, city);
        }
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // The HTTPS API is served below.

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, new String(body, StandardCharsets.UTF_8));
        } catch (Failure f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            reply = envelope(1, new JsonObject());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange, String body) throws Failure {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String version = exchange.getRequestHeaders().getFirst("version");
        if (version != null && Integer.parseInt(version) < seed.get("minVersion").getAsInt()) {
            throw new Failure(new Reply(426, "application/json", "{}"));
        }
        if (path.equals("/public/privacy-policy/driver")) {
            expect(method, "GET");
            return new Reply(HttpURLConnection.HTTP_OK, "text/html", seed.get("privacyPolicy").getAsString());
        }
        if (path.equals("/oauth/token") || path.equals("/oauth2/token")) {
            expect(method, "POST");
            return oauth(form(body), path.equals("/oauth2/token"));
        }
        boolean keyed = seed.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("key"));
        if (path.equals("/get-password")) {
            expect(method, "POST");
            if (!keyed) {
                throw new Failure(new Reply(HttpURLConnection.HTTP_FORBIDDEN, "application/json", "{}"));
            }
            return getPassword(JsonParser.parseString(body).getAsJsonObject());
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/api/static-data")) {
            expect(method, "GET");
            if (!keyed) {
                throw new Failure(new Reply(HttpURLConnection.HTTP_FORBIDDEN, "application/json", "{}"));
            }
            synchronized (this) {
                Account account = bearer == null ? null : bearerAccount(bearer);
                int status = account == null ? OK : accountStatus(account);
                return envelope(status, staticData(status == OK ? account : null,
                        exchange.getRequestHeaders().getFirst("last-changed-data-time")));
            }
        }
        String[] segments = path.substring(1).split("/");
        synchronized (this) {
            Account account = bearerAccount(bearer);
            switch (path) {
                case "/oauth2/logout":
                    expect(method, "POST");
                    tokens.remove(bearer.substring("Bearer ".length()));
                    refreshTokens.values().removeIf(account.username::equals);
                    return new Reply(HttpURLConnection.HTTP_OK, "application/json", "{}");
                case "/api/userinfo":
                    expect(method, "GET");
                    JsonObject info = new JsonObject();
                    info.add("driverInfo", driverInfo(account));
                    info.add("cars", account.cars.deepCopy());
                    return new Reply(HttpURLConnection.HTTP_OK, "application/json", info.toString());
                case "/api/socketProxy":
                    expect(method, "POST");
                    return socketProxy(account, JsonParser.parseString(body).getAsJsonObject());
                case "/api/client/update-fcm-token":
                    expect(method, "PUT");
                    account.fcmToken = query.get("token");
                    return envelope(OK, new JsonObject());
                case "/api/driver/break":
                    expect(method, "PUT");
                    return driverBreak(account, Boolean.parseBoolean(query.get("active")));
                case "/api/driver/device/info":
                    expect(method, "PUT");
                    account.deviceInfo = new JsonObject();
                    for (Map.Entry<String, String> e : query.entrySet()) {
                        account.deviceInfo.addProperty(e.getKey(), e.getValue());
                    }
                    return envelope(OK, account.deviceInfo.deepCopy());
                case "/api/driver/settings":
                    expect(method, "PUT");
                    account.driverInfo.addProperty("language", query.get("language"));
                    account.driverInfo.addProperty("searchDistance", Integer.parseInt(query.get("searchDistance")));
                    JsonObject settings = new JsonObject();
                    settings.add("language", account.driverInfo.get("language"));
                    settings.add("searchDistance", account.driverInfo.get("searchDistance"));
                    return envelope(OK, settings);
                case "/api/driver/dashboards":
                    expect(method, "GET");
                    return dashboards(account, Long.parseLong(query.getOrDefault("newsDate", "0")));
                case "/api/driver/heat-map":
                    expect(method, "GET");
                    return heatMap(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
                case "/api/driver/payment/code":
                    expect(method, "POST");
                    return paymentCode(account, Integer.parseInt(query.get("creditsAmount")));
                case "/api/driver/coupon/confirm":
                    expect(method, "GET");
                    return coupon(account, query.get("orderId"), query.get("code"));
                case "/api/driver/order/history":
                    expect(method, "GET");
                    return history(account, query);
                case "/api/driver/report/stat":
                    expect(method, "GET");
                    return statReport(account, query);
                default:
            }
            if (path.startsWith("/api/driver/car/") && (segments.length == 5 || segments.length == 6) && segments[4].equals("select")) {
                expect(method, "PUT");
                return selectCar(account, Integer.parseInt(segments[3]), segments.length == 6 ? Integer.parseInt(segments[5]) : null);
            }
            if (path.startsWith("/api/driver/taximeter/") && segments.length == 4) {
                expect(method, "PUT");
                return taximeter(account, Integer.parseInt(segments[3]), query);
            }
            if (path.startsWith("/api/driver/order/") && segments.length >= 5) {
                String device = exchange.getRequestHeaders().getFirst("device-id");
                if (device != null) {
                    account.deviceId = device;
                }
                return order(account, method, segments, query);
            }
        }
        throw new Failure(new Reply(HttpURLConnection.HTTP_NOT_FOUND, "application/json", "{}"));
    }

    private static void expect(String method, String expected) throws Failure {
        if (!method.equals(expected)) {
            throw new Failure(new Reply(HttpURLConnection.HTTP_BAD_METHOD, "application/json", "{}"));
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Reply envelope(int status, JsonElement content) {
        JsonObject data = new JsonObject();
        data.add("content", content);
        return orderEnvelope(status, data);
    }

    /** Order answers carry OrderData straight in "data" (BasicAnswerHolder<OrderData>). */
    private static Reply orderEnvelope(int status, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("data", data);
        return new Reply(HttpURLConnection.HTTP_OK, "application/json", answer.toString());
    }

    private static Failure oauthError(int code, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new Failure(new Reply(code, "application/json", body.toString()));
    }

    private Account tokenAccount(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        if (token == null || token.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return accounts.get(token.username);
    }

    private Account bearerAccount(String authorization) throws Failure {
        Account account = authorization != null && authorization.startsWith("Bearer ")
                ? tokenAccount(authorization.substring("Bearer ".length())) : null;
        if (account == null) {
            throw oauthError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_token", "The access token is unknown or expired");
        }
        return account;
    }

    // The OAuth2 grants are served below.

    private synchronized Reply oauth(Map<String, String> form, boolean refresh) throws Failure {
        String clientId = form.get("client_id"), clientSecret = form.get("client_secret");
        if (!seed.get("clientId").getAsString().equals(clientId) || !seed.get("clientSecret").getAsString().equals(clientSecret)) {
            throw oauthError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_client", "Client authentication failed");
        }
        String grant = form.get("grant_type");
        String username;
        if (!refresh && "password".equals(grant)) {
            Account account = accounts.get(form.get("username"));
            if (account == null || !account.password.equals(form.get("password"))) {
                throw oauthError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_grant", "Bad credentials");
            }
            if (account.blocked) {
                throw oauthError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_grant", "User account is locked");
            }
            username = account.username;
        } else if (refresh && "refresh_token".equals(grant)) {
            username = refreshTokens.remove(form.get("refresh_token"));
            if (username == null) {
                throw oauthError(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_grant", "Invalid refresh token");
            }
        } else {
            throw oauthError(HttpURLConnection.HTTP_BAD_REQUEST, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        String access = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
        tokens.put(access, new Token(username, System.currentTimeMillis() + tokenLifetime * 1000));
        refreshTokens.put(refreshToken, username);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        token.addProperty("refresh_token", refreshToken);
        token.addProperty("expires_in", tokenLifetime);
        token.addProperty("scope", form.getOrDefault("scope", "driver"));
        return new Reply(HttpURLConnection.HTTP_OK, "application/json", token.toString());
    }

    // The socket proxy's protocols are answered below.

    /** Checks username and phone, makes a new password and "sends" it to the phone (getPassword reads it). */
    private Reply getPassword(JsonObject data) {
        synchronized (this) {
            Account account = data.has("username") ? accounts.get(data.get("username").getAsString()) : null;
            if (account == null || !data.has("phone") || !account.phone.equals(data.get("phone").getAsString())) {
                return envelope(WORKER_NOT_EXISTS, new JsonObject());
            }
            if (account.blocked) {
                return envelope(DRIVER_BLOCKED, new JsonObject());
            }
            account.password = String.valueOf(100000 + random.nextInt(900000));
            return envelope(OK, new JsonObject());
        }
    }

    private Reply socketProxy(Account account, JsonObject query) throws Failure {
        String protocol = query.get("protocol").getAsString();
        JsonObject data = query.getAsJsonObject("data");
        if (!protocol.equals("OrderChangeStatusProtocol")) {
            throw new Failure(new Reply(HttpURLConnection.HTTP_NOT_FOUND, "application/json", "{}"));
        }
        Order order = orders.get(data.get("orderId").getAsString());
        if (order == null || !account.username.equals(order.driver)) {
            return orderEnvelope(ORDER_NOT_EXISTS, orderData(account, order, 0));
        }
        long status = data.get("status").getAsLong(), newStatus = data.get("newStatus").getAsLong();
        long current = order.getStatus(), state = order.getState();
        boolean allowed;
        if (newStatus == Order.CLIENT_BOARDED) {
            allowed = state == Order.ORDER_IN_PROGRESS;
        } else if (newStatus == Order.CLIENT_RELEASED) {
            allowed = state == Order.CLIENT_BOARDED;
        } else if (newStatus == Order.NEAR_CLIENT || newStatus >= 512 && Long.bitCount(newStatus) == 1) {
            // Arrived / encourage steps, one after the other, while the driver waits for the client.
            allowed = state == Order.ORDER_IN_PROGRESS && (newStatus == Order.NEAR_CLIENT || newStatus == 512
                    || (current & (newStatus >> 1)) != 0);
        } else {
            allowed = false;
        }
        if (!allowed || (status != 0 && (current & status) == 0) || (current & newStatus) != 0) {
            return orderEnvelope(NO_ACTION, orderData(account, order, newStatus));
        }
        if ((newStatus & Order.STATES) != 0) {
            order.setState(newStatus);
        } else {
            order.setStatus(current | newStatus);
        }
        if (data.has("encourageReasonId")) {
            order.encourageReasonId = data.get("encourageReasonId").getAsInt();
        }
        if (newStatus == Order.CLIENT_RELEASED) {
            double price = data.get("price").getAsDouble();
            order.paymentType = data.get("paymentType").getAsString();
            if (data.has("codeFailureReasonId")) {
                order.codeFailureReasonId = data.get("codeFailureReasonId").getAsInt();
            }
            if (data.has("address")) {
                order.releaseAddress = data.getAsJsonObject("address");
            }
            JsonObject last = lastOrderPoint(account, order.getId());
            order.data.addProperty("price", price);
            order.data.addProperty("priceLeft", Math.max(0, price - order.couponDiscount));
            if (last != null) {
                order.data.add("drivingDistance", last.get("drivingDistance"));
                order.data.add("drivingStillTime", last.get("drivingStillTime"));
            }
            // A client company pays through the dispatcher (confirmPayment); the others pay the driver.
            order.data.addProperty("payConfirmed", !order.paymentType.equals("CLIENT_COMPANY"));
            order.finishedTime = System.currentTimeMillis();
            // An order still waiting for its payment ends (and goes out once more) on confirmPayment.
            order.endSent = order.isFinished();
        }
        return orderEnvelope(OK, orderData(account, order, newStatus));
    }

    private JsonObject lastOrderPoint(Account account, String orderId) {
        JsonObject last = null;
        for (JsonObject point : account.gpsPoints) {
            if (point.has("orderId") && orderId.equals(point.get("orderId").getAsString())) {
                last = point;
            }
        }
        return last;
    }

    private JsonObject orderData(Account account, Order order, long newStatus) {
        JsonObject data = new JsonObject();
        data.add("penalty", account.penalty.deepCopy());
        if (order == null) {
            return data;
        }
        data.addProperty("orderId", order.getId());
        data.addProperty("orderStatus", order.getStatus());
        data.addProperty("orderNewStatus", newStatus);
        JsonObject o = order.data;
        data.addProperty("orderPrice", o.has("price") ? o.get("price").getAsDouble() : 0);
        data.addProperty("orderPriceLeft", o.has("priceLeft") ? o.get("priceLeft").getAsDouble() : 0);
        data.addProperty("orderDistance", o.has("drivingDistance") ? o.get("drivingDistance").getAsDouble() : 0);
        data.addProperty("orderStillTime", o.has("drivingStillTime") ? o.get("drivingStillTime").getAsDouble() : 0);
        data.addProperty("payConfirmed", order.isPayConfirmed());
        data.addProperty("reserved", !o.get("deviceId").getAsString().isEmpty());
        return data;
    }

    // The driver endpoints are served below.

    private int selectCar(Account account, int carId) {
        JsonObject car = account.car(carId);
        if (car == null) {
            return CAR_NOT_EXISTS;
        }
        if (!car.get("active").getAsBoolean()) {
            return CAR_BLOCKED;
        }
        account.carId = carId;
        return OK;
    }

    private Reply selectCar(Account account, int carId, Integer typeIds) {
        int status = accountStatus(account);
        if (status == OK) {
            status = selectCar(account, carId);
        }
        JsonObject content = new JsonObject();
        content.addProperty("id", carId);
        JsonObject car = account.car(carId);
        if (status == OK && typeIds != null) {
            int allowed = 0;
            for (JsonElement type : Account.carTypes(car)) {
                allowed |= type.getAsJsonObject().get("id").getAsInt();
            }
            if ((typeIds & ~allowed) != 0 || typeIds == 0) {
                status = NO_ACTION;
            } else {
                car.addProperty("carTypesActiveIds", typeIds);
            }
        }
        content.addProperty("typeIds", car == null ? 0 : car.get("carTypesActiveIds").getAsInt());
        return envelope(status, content);
    }

    private Reply taximeter(Account account, int id, Map<String, String> query) {
        for (JsonElement t : account.taximeters) {
            JsonObject taximeter = t.getAsJsonObject();
            if (taximeter.get("id").getAsInt() != id) {
                continue;
            }
            JsonObject prices = new JsonObject();
            for (String key : new String[]{"boardingPrice", "price", "externalPrice", "stillPrice"}) {
                double value = Double.parseDouble(query.get(key));
                if (value < 0) {
                    return envelope(WRONG_AMOUNT, new JsonObject());
                }
                prices.addProperty(key, value);
            }
            for (String key : prices.keySet()) {
                taximeter.add(key, prices.get(key));
            }
            JsonObject content = new JsonObject();
            content.addProperty("id", id);
            content.add("prices", prices);
            return envelope(OK, content);
        }
        return envelope(NO_ACTION, new JsonObject());
    }

    private Reply driverBreak(Account account, boolean active) {
        long now = System.currentTimeMillis();
        long wait = account.breakEnded + seed.get("breakInterval").getAsLong() - now;
        JsonObject content = new JsonObject();
        content.addProperty("delay", Math.max(0, wait));
        int status = OK;
        if (active == account.onBreak) {
            status = NO_ACTION;
        } else if (active && wait > 0) {
            status = BREAK_UNAVAILABLE;
        } else if (active && activeOrder(account) != null) {
            status = NO_ACTION;
        } else {
            if (!active) {
                account.breakEnded = now;
            }
            account.onBreak = active;
        }
        // The break state now; for BREAK_UNAVAILABLE the asked one, with the wait in "delay".
        content.addProperty("active", status == BREAK_UNAVAILABLE || account.onBreak);
        return envelope(status, content);
    }

    /** The driver's current (not prior-waiting) order, or null. */
    private Order activeOrder(Account account) {
        for (Order order : orders.values()) {
            if (account.username.equals(order.driver) && !order.isFinished() && order.getState() != Order.ORDER_NEW) {
                return order;
            }
        }
        return null;
    }

    private Reply dashboards(Account account, long newsDate) {
        JsonArray news = new JsonArray();
        long latest = newsDate;
        for (JsonElement n : seed.getAsJsonArray("news")) {
            long date = n.getAsJsonObject().get("date").getAsLong();
            if (date > newsDate) {
                news.add(n.deepCopy());
            }
            latest = Math.max(latest, date);
        }
        JsonArray dashboards = new JsonArray();
        JsonObject newsBoard = new JsonObject();
        newsBoard.addProperty("type", "NEWS");
        newsBoard.add("values", news);
        dashboards.add(newsBoard);
        JsonObject statsBoard = new JsonObject();
        statsBoard.addProperty("type", "DRIVER_STATS");
        statsBoard.add("values", stats(account));
        dashboards.add(statsBoard);
        JsonObject content = new JsonObject();
        content.add("dashboards", dashboards);
        content.addProperty("newsCount", news.size());
        content.addProperty("newsDate", latest);
        return envelope(OK, content);
    }

    /** The seed's totals plus the orders this driver finished on this server. */
    private JsonObject stats(Account account) {
        JsonObject stats = account.stats.deepCopy();
        int count = stats.get("ordersCount").getAsInt(), canceled = stats.get("ordersCanceled").getAsInt();
        double income = stats.get("income").getAsDouble();
        for (Order order : orders.values()) {
            if (!account.username.equals(order.driver) || order.finishedTime == 0 || orderFromSeed(order)) {
                continue;
            }
            if (order.getState() == Order.ORDER_CANCELED) {
                canceled++;
            }
            else if (order.getState() == Order.CLIENT_RELEASED) {
                count++;
                income += order.getPrice();
            }
        }
        stats.addProperty("ordersCount", count);
        stats.addProperty("ordersCanceled", canceled);
        stats.addProperty("income", income);
        return stats;
    }

    private boolean orderFromSeed(Order order) {
        return Integer.parseInt(order.getId()) < 1000;
    }

    private Reply heatMap(double lat, double lng) {
        JsonArray points = new JsonArray();
        double radius = seed.get("heatMapRadius").getAsDouble();
        for (JsonElement p : seed.getAsJsonArray("heatMap")) {
            JsonObject point = p.getAsJsonObject();
            if (distance(lat, lng, point.get("lat").getAsDouble(), point.get("lng").getAsDouble()) <= radius) {
                points.add(point.deepCopy());
            }
        }
        return envelope(OK, points);
    }

    /** Turns credits into a payment code: the amount leaves the driver's credits. */
    private Reply paymentCode(Account account, int amount) {
        if (amount < config("driver_payment_amount_min") || amount > config("driver_payment_amount_max") || amount > account.credits()) {
            return envelope(WRONG_AMOUNT, new JsonObject());
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("code", String.format("%08d", random.nextInt(100000000)));
        payment.addProperty("amount", amount);
        payment.addProperty("time", System.currentTimeMillis());
        account.paymentCodes.add(payment);
        double credits = account.credits() - amount;
        String username = account.username;
        executor.execute(() -> changeCredits(username, credits));
        JsonObject content = new JsonObject();
        content.add("code", payment.get("code"));
        return envelope(OK, content);
    }

    /** The driver's ended orders with arrivalTime in [timeFrom, timeTo], newest first, one page. */
    private Reply history(Account account, Map<String, String> query) {
        long from = Long.parseLong(query.get("timeFrom")), to = Long.parseLong(query.get("timeTo"));
        int page = Integer.parseInt(query.get("page")), size = Integer.parseInt(query.get("size"));
        List<Order> ended = endedOrders(account, from, to);
        ended.sort((a, b) -> Long.compare(arrival(b), arrival(a)));
        JsonArray content = new JsonArray();
        for (int i = page * size; i < Math.min(ended.size(), (page + 1) * size); i++) {
            content.add(ended.get(i).getData());
        }
        return envelope(OK, content);
    }

    private List<Order> endedOrders(Account account, long from, long to) {
        List<Order> ended = new ArrayList<>();
        for (Order order : orders.values()) {
            long state = order.getState();
            if (account.username.equals(order.driver) && (state == Order.CLIENT_RELEASED || state == Order.ORDER_CANCELED)
                    && arrival(order) >= from && arrival(order) <= to) {
                ended.add(order);
            }
        }
        return ended;
    }

    private static long arrival(Order order) {
        return order.data.has("arrivalTime") ? order.data.get("arrivalTime").getAsLong() : 0;
    }

    /** INCOME: released orders' prices per interval from timeFrom; ACTIVITY: each credit movement, oldest first. */
    private Reply statReport(Account account, Map<String, String> query) {
        long from = Long.parseLong(query.get("timeFrom")), to = Long.parseLong(query.get("timeTo"));
        List<Order> ended = endedOrders(account, from, to);
        ended.sort((a, b) -> Long.compare(arrival(a), arrival(b)));
        JsonArray rows = new JsonArray();
        if (query.get("type").equals("INCOME")) {
            ZonedDateTime start = Instant.ofEpochMilli(from).atZone(ZoneId.systemDefault());
            while (start.toInstant().toEpochMilli() <= to) {
                ZonedDateTime next = query.get("interval").equals("DAY") ? start.plusDays(1)
                        : query.get("interval").equals("WEEK") ? start.plusWeeks(1) : start.plusMonths(1);
                double income = 0;
                for (Order order : ended) {
                    if (order.getState() == Order.CLIENT_RELEASED && arrival(order) >= start.toInstant().toEpochMilli()
                            && arrival(order) < next.toInstant().toEpochMilli()) {
                        income += order.getPrice();
                    }
                }
                rows.add(row(start.toInstant().toEpochMilli(), "", income));
                start = next;
            }
        } else {
            List<JsonObject> entries = new ArrayList<>();
            for (Order order : ended) {
                if (order.getState() == Order.CLIENT_RELEASED) {
                    entries.add(row(arrival(order), "Order " + order.getId(), order.getPrice()));
                }
            }
            for (JsonObject payment : account.paymentCodes) {
                long time = payment.get("time").getAsLong();
                if (time >= from && time <= to) {
                    entries.add(row(time, "Payment code", -payment.get("amount").getAsDouble()));
                }
            }
            entries.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
            entries.forEach(rows::add);
        }
        return envelope(OK, rows);
    }

    private static JsonObject row(long time, String title, double value) {
        JsonObject row = new JsonObject();
        row.addProperty("time", time);
        row.addProperty("title", title);
        row.addProperty("value", value);
        return row;
    }

    private Reply coupon(Account account, String orderId, String code) {
        Order order = orders.get(orderId);
        if (order == null || !account.username.equals(order.driver)) {
            return envelope(ORDER_NOT_EXISTS, new JsonObject());
        }
        for (JsonElement c : seed.getAsJsonArray("coupons")) {
            JsonObject coupon = c.getAsJsonObject();
            if (coupon.get("code").getAsString().equalsIgnoreCase(code)) {
                order.couponCode = coupon.get("code").getAsString();
                order.couponDiscount = coupon.get("discount").getAsDouble();
                JsonObject content = new JsonObject();
                content.addProperty("requireConfirm", false);
                content.addProperty("discount", order.couponDiscount);
                return envelope(OK, content);
            }
        }
        return envelope(COUPON_NOT_EXISTS, new JsonObject());
    }

    private Reply order(Account account, String method, String[] segments, Map<String, String> query) throws Failure {
        Order order = orders.get(segments[3]);
        String action = segments[4];
        if (action.equals("gps-data")) {
            expect(method, "GET");
            if (order == null || !account.username.equals(order.driver)) {
                return envelope(ORDER_NOT_EXISTS, new JsonObject());
            }
            JsonArray points = new JsonArray();
            for (JsonObject point : account.gpsPoints) {
                if (point.has("orderId") && order.getId().equals(point.get("orderId").getAsString())) {
                    JsonObject latLng = new JsonObject();
                    latLng.add("lat", point.get("lat"));
                    latLng.add("lng", point.get("lng"));
                    points.add(latLng);
                }
            }
            JsonObject content = new JsonObject();
            content.add("order", order.getData());
            content.add("points", points);
            return envelope(OK, content);
        }
        if (action.equals("code")) {
            expect(method, "GET");
            return code(account, order, segments.length == 6 && segments[5].equals("confirm") ? query.get("code") : null, query.get("phone"));
        }
        expect(method, "PUT");
        if (order == null) {
            return orderEnvelope(ORDER_NOT_EXISTS, orderData(account, null, 0));
        }
        boolean mine = account.username.equals(order.driver);
        Reply reply;
        switch (action) {
            case "accept":
                reply = accept(account, order, Long.parseLong(segments[5]), Integer.parseInt(query.get("timeToArrive")));
                break;
            case "delay":
                if (!mine || order.getState() != Order.ORDER_IN_PROGRESS) {
                    return envelope(NO_ACTION, new JsonObject());
                }
                order.data.addProperty("takeTime", System.currentTimeMillis());
                order.data.addProperty("timeToArrive", Integer.parseInt(query.get("timeToArrive")));
                order.data.addProperty("arrivalTime", System.currentTimeMillis() + Integer.parseInt(query.get("timeToArrive")) * 60000L);
                reply = envelope(OK, order.getData());
                break;
            case "hide":
                if (mine || order.getState() != Order.ORDER_NEW) {
                    return orderEnvelope(NO_ACTION, orderData(account, order, 0));
                }
                order.hiddenBy.add(account.username);
                if (account.deviceId != null && account.deviceId.equals(order.data.get("deviceId").getAsString())) {
                    order.data.addProperty("deviceId", "");
                }
                reply = orderEnvelope(OK, orderData(account, order, 0));
                break;
            case "reserve":
                reply = reserve(account, order, Long.parseLong(segments[5]), Boolean.parseBoolean(query.get("reserve")));
                break;
            case "cancel":
                if (!mine || (order.getState() != Order.ORDER_IN_PROGRESS && order.getState() != Order.CLIENT_BOARDED)) {
                    return orderEnvelope(NO_ACTION, orderData(account, order, Order.ORDER_CANCELED));
                }
                order.cancelReasonId = query.containsKey("reasonId") ? Integer.valueOf(query.get("reasonId")) : null;
                order.setState(Order.ORDER_CANCELED);
                order.finishedTime = System.currentTimeMillis();
                order.endSent = true;
                reply = orderEnvelope(OK, orderData(account, order, Order.ORDER_CANCELED));
                break;
            default:
                throw new Failure(new Reply(HttpURLConnection.HTTP_NOT_FOUND, "application/json", "{}"));
        }
        String username = account.username;
        executor.execute(() -> pushOrders(username, null, null));
        return reply;
    }

    private Reply accept(Account account, Order order, long status, int timeToArrive) {
        JsonObject data = orderData(account, order, Order.ORDER_IN_PROGRESS);
        boolean offered = order.isPrior() ? order.driver == null : account.username.equals(order.offeredTo);
        if (!offered || order.hiddenBy.contains(account.username)) {
            return orderEnvelope(ORDER_NOT_EXISTS, data);
        }
        if (status != order.getStatus() || order.getState() != Order.ORDER_NEW) {
            return orderEnvelope(NO_ACTION, data);
        }
        int blocked = accountStatus(account);
        if (blocked != OK) {
            return orderEnvelope(blocked, data);
        }
        if (account.penalty.get("time").getAsLong() > System.currentTimeMillis()) {
            return orderEnvelope(DRIVER_ORDER_CANCEL_PENALTY, data);
        }
        if (account.credits() < account.driverInfo.get("creditsThreshold").getAsDouble()) {
            return orderEnvelope(DRIVER_CREDITS_TOO_LOW, data);
        }
        if (!order.isPrior() && activeOrder(account) != null) {
            return orderEnvelope(HAS_ACTIVE_ORDER, data);
        }
        long now = System.currentTimeMillis();
        order.driver = account.username;
        order.data.addProperty("takeTime", now);
        if (order.isPrior()) {
            order.setStatus(order.getStatus() | Order.TAKED);
            order.data.addProperty("deviceId", account.deviceId == null ? "" : account.deviceId);
        } else {
            order.setState(Order.ORDER_IN_PROGRESS);
            order.data.addProperty("timeToArrive", timeToArrive);
            order.data.addProperty("arrivalTime", now + timeToArrive * 60000L);
        }
        data = orderData(account, order, order.isPrior() ? Order.TAKED : Order.ORDER_IN_PROGRESS);
        return orderEnvelope(OK, data);
    }

    private Reply reserve(Account account, Order order, long status, boolean reserve) {
        String device = account.deviceId == null ? "" : account.deviceId;
        String holder = order.data.get("deviceId").getAsString();
        if (!order.isPrior() || order.driver != null || status != order.getStatus()) {
            return orderEnvelope(NO_ACTION, orderData(account, order, 0));
        }
        if (reserve) {
            if (!holder.isEmpty() && !holder.equals(device)) {
                return orderEnvelope(NO_ACTION, orderData(account, order, 0));
            }
            int reserved = 0;
            for (Order other : orders.values()) {
                if (other != order && !device.isEmpty() && device.equals(other.data.get("deviceId").getAsString()) && other.driver == null) {
                    reserved++;
                }
            }
            if (reserved >= config("order_prior_reservation_limit")) {
                return orderEnvelope(NO_ACTION, orderData(account, order, 0));
            }
            order.data.addProperty("deviceId", device);
        } else {
            if (!holder.equals(device)) {
                return orderEnvelope(NO_ACTION, orderData(account, order, 0));
            }
            order.data.addProperty("deviceId", "");
        }
        return orderEnvelope(OK, orderData(account, order, 0));
    }

    /** Sends a code to the client's phone (code == null) or checks it within code_expire_delay seconds. */
    private Reply code(Account account, Order order, String code, String phone) {
        if (order == null || !account.username.equals(order.driver)) {
            return envelope(ORDER_NOT_EXISTS, new JsonObject());
        }
        JsonObject content = new JsonObject();
        if (code == null) {
            order.code = String.format("%04d", random.nextInt(10000));
            order.codeExpires = System.currentTimeMillis() + config("code_expire_delay") * 1000L;
            order.data.addProperty("phone", phone);
            content.addProperty("requireConfirm", true);
            return envelope(OK, content);
        }
        if (order.code == null || System.currentTimeMillis() > order.codeExpires || !order.code.equals(code)) {
            content.addProperty("requireConfirm", true);
            return envelope(CODE_NOT_MATCH, content);
        }
        order.code = null;
        content.addProperty("requireConfirm", false);
        return envelope(OK, content);
    }
}
