package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.zennodor.android.TCPClient;
import org.zennodor.android.controller.DNSController;
import org.zennodor.protocol.QueryProtocol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.oauth2.OAuth2Client;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.prilevel.androidtools.tools.JsonBuilders;
import com.prilevel.androidtools.tools.JsonFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.controller.PriceCalculatorController.MOTION;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.MainConstants;
import org.zennodor.db.MainDBAdapter;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void configsLoadScalesStoredValuesAndFallsBackToDefaults() {
        MainDBAdapter db = MainDBAdapter.getInstance(app);
        db.deleteRecords("config");
        db.createRecordConfig(Configs.ENCOURAGE_REPEAT_DELAY, "20");
        db.createRecordConfig(Configs.ORDER_PRIOR_TAKE_TIME, "2");
        db.createRecordConfig(Configs.CODE_EXPIRE_DELAY, "90");
        db.createRecordConfig(Configs.PROMOTION_URLS, "[\"a\",\"b\"]");
        db.createRecordConfig(Configs.GPS_SERVICE_MAX_ACCURACY, "wide");
        db.createRecordConfig(Configs.DEBUGGER, "2");
        Configs.load(db);

        assertTrue(Configs.isLoaded());
        assertEquals(20_000, Configs.getEncourageRepeatDelay());
        assertEquals(120_000, Configs.getOrderPriorTakeTime());
        assertEquals(90, Configs.getCodeExpireDelay());
        assertEquals(Arrays.asList("a", "b"), Configs.getPromotionUrls());
        // unreadable or missing values take the default, scaled like a stored one
        assertEquals(50, Configs.getGpsServiceMaxAccuracy());
        assertEquals(5_000, Configs.getShowDestinationDistance());
        assertEquals(90 * 60_000, Configs.getOrderPriorReservationThreshold());
        assertEquals(3000, Configs.getDriverOrderGpsDelay());
        assertFalse(Configs.isDebugger());
    }

    @Test
    public void criticalStatusesAreTheSessionAndAccountCodes() {
        Functions functions = Functions.getInstance();
        for (int status : new int[]{2, 4, 9, 10, 11, 20, 30, 36, 37, 40})
            assertTrue("critical " + status, functions.isCriticalStatus(status));
        for (int status : new int[]{0, 1, 5, 6, 14, 18, 23, 46})
            assertFalse("not critical " + status, functions.isCriticalStatus(status));
    }

    @Test
    public void errorMessagesGiveEachCodeItsText() {
        assertEquals(string(R.string.error_cannot_connect), ErrorMessages.getErrorMessage(app, 2));
        assertEquals(string(R.string.error_has_active_order), ErrorMessages.getErrorMessage(app, 14));
        assertEquals(string(R.string.error_order_no_action), ErrorMessages.getErrorMessage(app, 12));
        assertEquals(string(R.string.error_driver_out_of_credits), ErrorMessages.getErrorMessage(app, 18));
        assertEquals(string(R.string.msg_coupon_not_exists), ErrorMessages.getErrorMessage(app, 39));
        assertEquals(string(R.string.msg_code_not_match), ErrorMessages.getErrorMessage(app, 34));
        assertEquals(string(R.string.error_wrong_amount, Configs.getDriverPaymentAmountMin(), Configs.getDriverPaymentAmountMax()),
                ErrorMessages.getErrorMessage(app, 25));
        // no driver info yet: both credit amounts read 0
        assertEquals(string(R.string.error_credits_too_low, 0d, 0d), ErrorMessages.getErrorMessage(app, 40));
        assertEquals(string(R.string.error_unknown), ErrorMessages.getErrorMessage(app, 999));
        // account codes need an active screen for their dialog; elsewhere they show nothing
        assertEquals("", ErrorMessages.getErrorMessage(app, 36));

        ErrorMessages.showErrorMessage(app, 13);
        idle(40);
        assertEquals(string(R.string.error_order_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fareMeterPricesWaitingAndDrivingPausesAndSwitchesAtTheMinimumSpeed() {
        // in-city 2 per km, 12 per hour still: taxi switches to DRIVE at 12 / 2 = 6 km/h
        OrderHolder order = JsonBuilders.getInstance().getAdapter().fromJson("{\"id\":\"f1\",\"status\":4,"
                + "\"prices\":{\"price\":2,\"externalPrice\":3,\"stillPrice\":12,\"minTripPrice\":1.2,\"boardingPrice\":1},"
                + "\"carType\":{\"id\":1,\"title\":\"Taxi\",\"nonTaxi\":false}}", OrderHolder.class);
        PriceCalculatorController meter = new PriceCalculatorController(app);
        meter.reset(order, null);
        meter.start();
        assertEquals("the minimum trip price is a floor", 1.2, meter.getTotalPrice(), 1e-9);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        meter.sum(point(0, 5, 1.5f));              // 5.4 km/h: below the switch speed
        assertEquals(1 + 90 * 12 / 3600.0, meter.getTotalPrice(), 1e-6);
        assertEquals(MOTION.STILL, meter.getMotion());

        meter.sum(point(1000, 5, 1.8f));           // 6.48 km/h: the stretch is still billed as waiting
        assertEquals(MOTION.DRIVE, meter.getMotion());
        assertEquals(1.3, meter.getTotalPrice(), 1e-6);

        meter.sum(point(2000, 5, 10));             // one km driven
        assertEquals(3.3, meter.getTotalPrice(), 0.02);
        assertEquals(1000, meter.getDrivingDistance(), 6);

        meter.pause();
        meter.sum(point(3000, 5, 10));
        assertEquals("nothing is added while paused", 3.3, meter.getTotalPrice(), 0.02);
        meter.resume();
        meter.sum(point(3000, 100, 10));           // a fix worse than the accuracy limit adds no distance
        assertEquals(3.3, meter.getTotalPrice(), 0.02);
        assertEquals(order.getPrice(), meter.getTotalPrice(), 1e-9);
    }

    @Test
    public void jsonGettersFallBackInsteadOfThrowing() {
        JsonObject json = JsonFunctions.getJsonObject("{\"n\":\"3.5\",\"list\":[\"a\",{}],\"none\":null,\"s\":\"x\"}");
        assertNull(JsonFunctions.getJsonObject("[1]"));
        assertNull(JsonFunctions.getJsonObject("{broken"));
        assertEquals(3.5, JsonFunctions.getDouble(json, "n"), 0);
        assertEquals(-1, JsonFunctions.getInt(json, "missing"));
        assertEquals(-1, JsonFunctions.getLong(json, "none"));
        assertEquals("", JsonFunctions.getString(json, "list"));
        assertNull(JsonFunctions.getJsonArray(json, "s"));
        assertNull("one non-primitive spoils the list", JsonFunctions.getStringArray(JsonFunctions.getJsonArray(json, "list")));
        assertEquals("", JsonFunctions.getString((JsonArray) null, 0));
    }

    @Test
    public void jsonBuildersDropIsPrefixesSkipExcludedFieldsAndWriteTimesAsMillis() {
        Gson gson = JsonBuilders.getInstance().getAdapter();
        OrderHolder order = gson.fromJson("{\"id\":\"j1\",\"group\":true,\"payConfirmed\":true,\"encourageSendTime\":5}", OrderHolder.class);
        assertTrue(order.isGroup());
        assertTrue(order.isPayConfirmed());
        assertEquals("excluded fields are not read", 0, order.getEncourageSendTime());

        order.setOpenNavigation(true);
        JsonObject written = gson.toJsonTree(order).getAsJsonObject();
        assertTrue(written.has("group"));
        assertFalse(written.has("isGroup"));
        assertFalse("excluded fields are not written", written.has("openNavigation"));

        assertEquals("1234", gson.toJson(new DateTimeHolder(1234)));
        assertEquals(1234, gson.fromJson("1234", DateTimeHolder.class).getCalendar().getTimeInMillis());
        assertNull(gson.fromJson("0", DateTimeHolder.class));
    }

    @Test
    public void formatHelpersHandleTheirEdgeCases() {
        Functions f = Functions.getInstance();
        assertEquals("13 %", f.formatPercents(12.5));
        assertEquals("3.46", f.getPrice(3.456));
        assertEquals("2.00 €", f.formatPrice(2));
        assertEquals(2.0, f.getMinutes(61), 0);
        assertEquals(1.0, f.getMinutes(60L), 0);
        assertEquals("02:15", f.formatMinutes(135));
        assertEquals("100:00", f.formatMinutes(6000));
        assertEquals("00:00 left", f.getTimeLeftText("%s left", -5));
        assertEquals("1023 B", f.humanReadableBytes(1023));
        assertEquals("1.5 KB", f.humanReadableBytes(1536));
        assertEquals(3.14, f.round(3.14159, 2), 0);
        assertEquals("Hello", f.capitalize("hELLO"));
        assertEquals(7, f.toInt(" 12", 7));
        assertTrue(f.toBoolean("true", true));
        assertFalse(f.toBoolean("2", true));
        assertTrue(f.isValidPhoneNumber("+37061234567"));
        assertFalse(f.isValidPhoneNumber("+37051234567"));
        assertTrue(f.isValidPhoneNumber("+37051234567", false));
        assertFalse(f.isValidPhoneNumber("+3706123456"));
        assertEquals("", f.toString("", "d"));
        assertEquals(28, f.getNonce().length());
    }

    @Test
    public void oauthErrorBodiesBecomeOAuthExceptions() throws Exception {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        OAuthResponse wrong = OAuth2Client.builder().url(Functions.getInstance().getUrl(MainConstants.GET_ACCESS_TOKEN))
                .clientId(config.getOauthClientId()).clientSecret(config.getOauthClientSecret())
                .username(USER).password("wrong").build().requestAccessToken();
        assertFalse(wrong.isSuccessful());
        assertTrue(wrong.isJsonParsed());
        assertEquals("invalid_grant", wrong.getOAuthException().getError());
        assertTrue(wrong.getOAuthException().getCode() >= 400);
        assertNull(wrong.getAccessToken());

        OAuthResponse badClient = OAuth2Client.builder().url(Functions.getInstance().getUrl(MainConstants.GET_ACCESS_TOKEN))
                .clientId(config.getOauthClientId()).clientSecret("nope")
                .username(USER).password(PASSWORD).build().requestAccessToken();
        assertEquals("invalid_client", badClient.getOAuthException().getError());
        assertEquals(401, badClient.getOAuthException().getCode());

        OAuthResponse badRefresh = OAuth2Client.builder().url(Functions.getInstance().getUrl(MainConstants.REFRESH_ACCESS_TOKEN))
                .clientId(config.getOauthClientId()).clientSecret(config.getOauthClientSecret())
                .build().refreshAccessToken("no-such-token");
        assertFalse(badRefresh.isSuccessful());
        assertEquals("invalid_grant", badRefresh.getOAuthException().getError());
    }

    @Test
    public void srvRecordsComeByPriorityThenRandomlyByWeight() {
        int socket1First = 0;
        for (int i = 0; i < 100; i++) {
            Bundle srv = DNSController.getSRVRecord("localhost");
            assertEquals(3, srv.getInt("count"));
            assertEquals("priority 20 comes last", "socket3.localhost", name(srv, 2));
            assertEquals(18444, srv.getInt("port2"));
            Set<String> first = new HashSet<>(Arrays.asList(name(srv, 0), name(srv, 1)));
            assertEquals(new HashSet<>(Arrays.asList("socket1.localhost", "socket2.localhost")), first);
            if (name(srv, 0).equals("socket1.localhost")) {
                socket1First++;
                assertEquals("127.0.0.1", srv.getString("ipv40"));
            }
            assertNull("socket3 has only an IPv6 address", srv.getString("ipv42"));
            assertTrue(srv.getString("ipv62").startsWith("[") && srv.getString("ipv62").endsWith("]"));
        }
        assertTrue("weights 60:40 put socket1 first about 60 times in 100, got " + socket1First,
                socket1First >= 40 && socket1First <= 80);
        assertEquals("nosrv", DNSController.getSRVRecord("nowhere.localhost").getString("error"));
    }

    private static String name(Bundle srv, int index) {
        String name = srv.getString("name" + index);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    @Test
    public void socketSenderKeepsTheQueueOrderAndAnUnansweredPingClosesTheSocket() throws Exception {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BuildConfigHelper.setInstance(settings(config, silent.getLocalPort(), config.getVersionCode(), config.isDebug()));
            TCPClient client = new TCPClient(app, new SocketClientInterfaces<>(), false, true);
            setPing(client, 300, 200);
            client.startListener();
            try (Socket peer = silent.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
                out.write("{\"protocol\":\"InitializeProtocol\",\"status\":0,\"data\":{}}\r\n");
                out.flush();
                waitUntil("initialized", client::isInitialized);
                for (int i = 0; i < 20; i++)
                    client.send(QueryProtocol.getGPSDataQuery(new LocationHolder(fix(54 + i / 1000.0, 25, 5, 0), null, true, false, 0)));
                for (int i = 0; i < 20; i++) {
                    JsonObject query = JsonFunctions.getJsonObject(nextQuery(in));
                    assertEquals(54 + i / 1000.0, query.getAsJsonObject("data").get("lat").getAsDouble(), 1e-9);
                }
                // the server stays silent: the ping goes unanswered and the client closes the socket
                waitUntil("ping timeout", () -> !client.isConnected());
            }
            client.stopListener();
        } finally {
            BuildConfigHelper.setInstance(config);
        }
    }

    /** The next line that is not a ping. */
    private static String nextQuery(BufferedReader in) throws Exception {
        String line;
        do {
            line = in.readLine();
        } while (line != null && line.contains("PingProtocol"));
        return line;
    }

    /** Ping every 300 ms with a 200 ms timeout, instead of the resource values (30 s, 15 s). */
    private static void setPing(TCPClient client, int delay, int timeout) throws Exception {
        Field pingDelay = com.prilevel.androidtools.network.TCPClient.class.getDeclaredField("pingDelay");
        Field pingTimeout = com.prilevel.androidtools.network.TCPClient.class.getDeclaredField("pingTimeout");
        pingDelay.setAccessible(true);
        pingTimeout.setAccessible(true);
        pingDelay.setInt(client, delay);
        pingTimeout.setInt(client, timeout);
    }

    /** A fix metres north of 54.6872, 25.2797 with its predecessor, speed in m/s. */
    private static LocationHolder point(double metresNorth, float accuracy, float speed) {
        Location location = fix(54.6872 + metresNorth / 111_195.0, 25.2797, accuracy, speed);
        return new LocationHolder(location, null, true, false, 0);
    }
}
