/*
 * Drives TaksiService against the server: opening the socket session, sending GPS points, handling
 * refused sessions and pushes, and receiving Firebase messages. Location fixes are fed in
 * directly, and points() reads back what the server received for USER, so each test compares fixes
 * in with points out. Tests that run the fare meter through startFare stop it with stop(true),
 * because the meter comes from getInstance and may carry over between tests.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.stream.Collectors;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.activity.MoreActivity;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.services.FirebaseMessagingService;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.FRAGMENT;
import org.zennodor.constants.EnumConstants.SERVICE_STATUS;
import org.zennodor.db.MainDBAdapter;

/** The service, its socket session, GPS, pushes; and the GPS send and bad-fix rules. */
public class ServiceTest extends AppTest {
    /**
     * Base position for fixes. Other fixes are placed due north of it through north.
     */
    private static final double LAT = 54.6872, LNG = 25.2797;
    /**
     * The status listener writes this field; volatile makes the write visible to the polling reads
     * in waitUntil.
     */
    private volatile SERVICE_STATUS status;

    /**
     * The tests index this list by position, expecting points in the order the server received
     * them.
     */
    private List<JsonObject> points() {
        return server.getGpsPoints(USER);
    }

    private static double north(double metres) {
        // About 111,320 metres make one degree of latitude, so north(5) is LAT + 5/111320, roughly
        // LAT + 0.0000449, with longitude unchanged.
        return LAT + metres / 111_320.0;
    }

    /** Runs the app's fare meter for an order, as a boarded order does. */
    private static PriceCalculatorController startFare(String orderId, LocationHolder location) {
        // The order is parsed with the app's own Gson adapter, so the holder is filled the same
        // way a server order would be.
        OrderHolder order = JsonBuilders.getInstance().getAdapter().fromJson("{\"id\":\"" + orderId
                + "\",\"status\":4,\"prices\":{\"price\":1,\"stillPrice\":6},\"carType\":{\"id\":1}}", OrderHolder.class);
        // getInstance returns a shared meter that reset reloads with this order and location.
        // Callers must stop it themselves.
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        meter.reset(order, location);
        meter.start();
        return meter;
    }

    /** The push token the server holds for driver1 (read from its account record). */
    private String fcmToken() {
        try {
            // The server keeps the token in a private accounts map keyed by user, so it is read by
            // reflection. Any reflection failure becomes an AssertionError, which fails the test.
            java.lang.reflect.Field accounts = server.getClass().getDeclaredField("accounts");
            accounts.setAccessible(true);
            Object account = ((java.util.Map<?, ?>) accounts.get(server)).get(USER);
            java.lang.reflect.Field token = account.getClass().getDeclaredField("fcmToken");
            token.setAccessible(true);
            return (String) token.get(account);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A point stored in the database before the service starts is resent with its order id once
     * the session opens. The current fix is sent without one.
     */
    @Test
    public void serviceOpensTheSocketSessionAndSendsStoredAndCurrentPoints() {
        signIn();
        // Accuracy 5 and speed 0, 500 m north, tied to order "earlier".
        LocationHolder stored = new LocationHolder(fix(north(500), LNG, 5, 0), null, true, false, 0);
        OrderHolder order = new OrderHolder();
        order.setId("earlier");
        stored.setOrder(order);
        MainDBAdapter.getInstance(app).createRecordLocation(stored);

        TaksiService service = startService();
        // Fed before the connection is up, this fix must still reach the server once the session
        // opens.
        feed(fix(LAT, LNG, 5, 0));
        waitConnected(service);
        assertEquals(1, server.connectedSessions(USER));
        assertTrue("initialize data applied", StaticVariables.getLastChangedDataTime() > 0);
        waitUntil("stored point resent", () -> points().stream()
                .anyMatch(p -> p.has("orderId") && "earlier".equals(p.get("orderId").getAsString())));
        waitUntil("current point sent", () -> points().stream()
                .anyMatch(p -> !p.has("orderId") && Math.abs(p.get("lat").getAsDouble() - LAT) < 1e-9));
    }

    @Test
    public void fixesCarryingAnOrderAreSentAndKeptForResending() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        feed(fix(LAT, LNG, 5, 0));
        waitUntil("first point", () -> points().size() == 1);

        PriceCalculatorController meter = startFare("g1", service.getLocation());
        feed(fix(north(300), LNG, 5, 10));
        waitUntil("order points", () -> points().stream().filter(p -> p.has("orderId")
                && "g1".equals(p.get("orderId").getAsString())).count() >= 2);
        // The last point is the 300 m fix, with a positive price taken from the running meter.
        JsonObject last = points().get(points().size() - 1);
        assertEquals(north(300), last.get("lat").getAsDouble(), 1e-9);
        assertTrue(last.get("price").getAsDouble() > 0);
        assertFalse("kept for resending", MainDBAdapter.getInstance(app).getLocations().isEmpty());

        // A release build refuses mock locations.
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        // Same socket port and version code, with only the last flag set to false. The finally
        // block restores the original for later tests.
        BuildConfigHelper.setInstance(settings(config, config.getSocketPort(), config.getVersionCode(), false));
        try {
            int sent = points().size();
            android.location.Location mock = fix(north(900), LNG, 5, 10);
            mock.setMock(true);
            feed(mock);
            idle(500);
            // The mock fix is neither sent nor adopted as the service's location.
            assertEquals(sent, points().size());
            assertEquals(north(300), service.getLocation().getLatitude(), 1e-9);
        } finally {
            BuildConfigHelper.setInstance(config);
        }

        // Destroyed while the fare runs: the location request that the fare's stop posts finds the
        // service closed and registers nothing.
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Counts GPS location requests before a second service instance is created and destroyed;
        // the count must not change.
        int registered = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        ServiceController<TaksiService> other = Robolectric.buildService(TaksiService.class).create().startCommand(0, 1);
        other.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(registered, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        meter.stop(true);
    }

    @Test
    public void gpsPointsAreSentOnlyWhenTheyTellSomethingNewAndBadFixesMeanNoGps() {
        signIn();
        TaksiService service = startService();
        // Records every status change so the waits below can see DONE and then NO_GPS.
        service.addOnServiceStatusChanged(s -> status = s);
        waitConnected(service);
        PriceCalculatorController meter = startFare("r1", null);   // The fare asks for every fix.
        idle(100);

        feed(fix(LAT, LNG, 10, 0));              // First: sent.
        feed(fix(north(5), LNG, 10, 0));         // 5 m, same accuracy, still standing: kept back
        feed(fix(north(10), LNG, 4, 0));         // More accurate: sent.
        feed(fix(north(35), LNG, 4, 0));         // 25 m on: sent
        feed(fix(north(36), LNG, 4, 2));         // Starts moving: sent.
        feed(fix(north(37), LNG, 4, 0));         // Stops: sent.
        // Six fixes give five points: index 1 is north(10) because the 5 m fix was held back, and
        // index 4 is the last fix, north(37).
        waitUntil("five points", () -> points().size() >= 5);
        // A short wait confirms that no sixth point follows.
        idle(300);
        List<Double> sent = points().stream().map(p -> p.get("lat").getAsDouble()).collect(Collectors.toList());
        assertEquals(5, sent.size());
        assertEquals(north(10), sent.get(1), 1e-9);
        assertEquals(north(37), sent.get(4), 1e-9);
        waitUntil("DONE with good fixes", () -> status == SERVICE_STATUS.DONE);

        for (int i = 0; i < 3; i++) {
            idle(300);                            // The status check of the last fix has ended.
            feed(fix(north(37), LNG, 200, 0));   // Less accurate than 3/4 of the limit, no satellite fix.
        }
        waitUntil("NO_GPS after three bad fixes", () -> status == SERVICE_STATUS.NO_GPS);
        meter.stop(true);
    }

    @Test
    public void refusedSessionsStopTheServiceOrRefreshTheTokenAndReconnect() throws Exception {
        signIn(USER, PASSWORD, 12);                // The blocked car: account code 36.
        TaksiService blocked = startService();
        // The blocked account makes the service stop itself.
        waitUntil("service stopped", () -> shadowOf(blocked).isStoppedBySelf());

        // With a 2 s token lifetime and a 2.1 s sleep, the stored token has expired before the
        // service starts. The lifetime goes back to 3600 s first, so the refreshed token stays
        // valid.
        server.setTokenLifetime(2);
        signIn();
        String expired = new PreferencesController(app).getOAuthToken();
        Thread.sleep(2100);
        server.setTokenLifetime(3600);
        TaksiService service = startService();
        waitConnected(service);
        // A different token and exactly one session show that the refresh happened and the
        // reconnection succeeded.
        assertFalse(expired.equals(new PreferencesController(app).getOAuthToken()));
        assertEquals(1, server.connectedSessions(USER));
    }

    @Test
    public void socketPushesOpenTheOfferShowMessagesAndUpdateCreditsAndCity() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        server.notifyDriver(USER, "Dispatcher", "Go to the airport");
        waitUntil("dispatcher message", () -> dialogText().contains("Go to the airport"));

        server.changeCredits(USER, 42);
        waitUntil("credits", () -> driver().getDriverInfo().getCredits() == 42);

        String id = server.offerOrder(USER);
        waitUntil("offer opens", () -> {
            // peek leaves the intent in place for the get below, which consumes it.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MoreActivity.class.getName());
        });
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(FRAGMENT.ORDER_CURRENT, offer.getSerializableExtra("fragment"));
        assertEquals(id, offer.getStringExtra("current_order_id"));

        feed(fix(56.5, 21.0, 5, 0));             // Outside the driver's city.
        waitUntil("outside the city", () -> !service.isCurrentCity());
        feed(fix(LAT, LNG, 5, 0));
        waitUntil("back in the city", service::isCurrentCity);
        // Leaving the city and coming back does not finish the main activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void newsPushNotifiesAndRefreshesAndANewPushTokenIsSent() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        Intent news = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", "NEWS").putExtra("gcm.notification.body", "Tariffs change on Monday");
        // The intent is delivered straight to the messaging service; start ids 1 and 2 keep the
        // two deliveries apart.
        Robolectric.buildService(FirebaseMessagingService.class, news).create().startCommand(0, 1);
        idle(100);
        List<Notification> shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        assertTrue(shown.stream().anyMatch(n -> "Tariffs change on Monday".contentEquals(
                n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        waitUntil("dashboards refreshed into the news table", () -> MainDBAdapter.getInstance(app).getNewsCount() > 0);

        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1");
        Robolectric.buildService(FirebaseMessagingService.class, token).create().startCommand(0, 2);
        // The server's stored token for USER must become the new one.
        waitUntil("token sent", () -> "push-token-1".equals(fcmToken()));
    }
}
