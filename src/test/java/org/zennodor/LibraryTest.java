/*
 * Drives the app's library layer against the local dispatch server and checks what it sends and
 * delivers. HTTP calls go through call(), which blocks in waitUntil until the HttpHelper callback
 * has recorded its result, its thread and the time it took. OAuth calls go through await(), which
 * waits on a future that the OAuth callback completes. The socket tests start TaksiService, wait
 * for its connection and then compare what the client sent with what the server recorded. Last
 * come the UI helpers on Robolectric views and a repeated SRV lookup that checks the order of
 * targets by priority and weight.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prilevel.androidtools.R.id;
import com.prilevel.androidtools.adapter.MenuAdapter;
import com.prilevel.androidtools.controller.AnimatorController;
import com.prilevel.androidtools.controller.CleanableEditTextController;
import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.exceptions.UnsupportedVersionException;
import com.prilevel.androidtools.holder.MenuItemHolder;
import com.prilevel.androidtools.interfaces.HttpRequest;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.oauth2.OAuth2Client;
import com.prilevel.androidtools.oauth2.OAuthException;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.prilevel.androidtools.oauth2.OAuthResponseCallback;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import io.reactivex.rxjava3.disposables.Disposable;
import okhttp3.Headers;

import org.zennodor.android.TCPClient;
import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.controller.DNSController;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.request.UserinfoRequest;
import org.zennodor.protocol.QueryProtocol;

/** The maker's library as the app uses it, against the dispatch stand-in. */
public class LibraryTest extends AppTest {

    /** What an HttpHelper call delivered, and on which thread. */
    private static class Result {
        /**
         * Every field is written on the callback's thread and read on the test thread, so each one
         * is volatile.
         */
        volatile String value;
        volatile Throwable error;
        /**
         * done() writes this field last. Once the waiting loop sees it non-null, the volatile
         * ordering also makes value, error and millis visible.
         */
        volatile Thread thread;
        /**
         * Milliseconds from just before the call until the callback ran. The delay check reads it.
         */
        volatile long millis;
    }

    /**
     * Sends one request through HttpHelper and blocks until onSuccess or onError has run. The
     * delay goes through as the helper's last argument. The parser returns the body untouched, so
     * value holds the raw response text.
     */
    private Result call(HttpRequest request, int delay) {
        Result result = new Result();
        long start = System.nanoTime();
        HttpHelper.getInstance().call(app, request, new HttpHelper.HttpAnswer<String>() {
            @Override
            public String parser(String data) {
                // Identity parser: the tests look at the text as the server sent it.
                return data;
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(String value) {
                result.value = value;
                // A success records a null error, so a caller can test error == null.
                done(null);
            }

            @Override
            public void onError(Throwable error) {
                done(error);
            }

            // Shared by both outcomes. The thread is set last because it is the flag call() waits
            // on.
            private void done(Throwable error) {
                result.error = error;
                result.millis = (System.nanoTime() - start) / 1_000_000;
                result.thread = Thread.currentThread();
            }
        }, delay);
        // Without this wait the Result would come back empty, because the answer arrives
        // asynchronously.
        waitUntil("answer", () -> result.thread != null);
        return result;
    }

    /**
     * Builds a GET without a body for a path on the app's base URL. The headers may be null, as in
     * the 404 case.
     */
    private static HttpRequest get(String path, Headers headers) {
        return new HttpRequest() {
            @Override
            public String getUrl() {
                return Functions.getInstance().getUrl(path);
            }

            @Override
            public METHOD getMethod() {
                return METHOD.GET;
            }

            @Override
            public Headers getHeaders() {
                return headers;
            }

            @Override
            public String getBody() {
                return null;
            }
        };
    }

    @Test
    public void httpHelperSendsTheBearerTokenAnswersOnTheMainThreadAfterTheDelayAndMapsFailures() throws Exception {
        // Signing in stores a token, so the bearer request is accepted.
        signIn();
        Result info = call(new UserinfoRequest(app), 0);
        assertNull(info.error);
        assertTrue(info.value, info.value.contains("\"driverInfo\""));
        // The answer is delivered on the main looper's thread, not on the network thread.
        assertSame(Looper.getMainLooper().getThread(), info.thread);
        // With an 800 ms delay, the time from the call to the answer is at least 800 ms, so the
        // request is held back rather than answered early.
        long delayed = call(new UserinfoRequest(app), 800).millis;
        assertTrue("the delay holds the request back: " + delayed, delayed >= 800);

        // An unknown path is turned into an error whose message is just "HTTP 404".
        assertEquals("HTTP 404", call(get("/api/nothing", null), 0).error.getMessage());
        // A "version" header of "0" on this path comes back as an UnsupportedVersionException
        // rather than a plain HTTP error.
        assertTrue(call(get("/api/static-data", Headers.of("version", "0")), 0).error instanceof UnsupportedVersionException);
        OAuthHelper.getInstance().removeToken(app);
        // With the stored token removed, the same userinfo request fails with an OAuthException
        // carrying 401.
        Throwable refused = call(new UserinfoRequest(app), 0).error;
        assertTrue("no token, no bearer: " + refused, refused instanceof OAuthException);
        assertEquals(401, ((OAuthException) refused).getCode());

        // The plain URL helpers: the page's text, or "" for a refused post and a closed port.
        Functions functions = Functions.getInstance();
        assertTrue(functions.getHttpGet(functions.getUrl("/public/privacy-policy/driver")).contains("Privacy policy for drivers"));
        assertEquals("", functions.getHttpPost(functions.getUrl("/get-password"), "{\"username\":\"driver1\"}", 5000));
        int closed;
        // Binding to port 0 picks a free port. The socket is closed again before the request, so
        // nothing listens there, the GET fails, and the helper returns "".
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("", functions.getHttpGet("https://localhost:" + closed + "/"));
    }

    /**
     * Runs an OAuth call that takes a callback and waits up to 20 seconds for its response. get
     * throws a TimeoutException after that, which fails the test. The callback's thread is
     * recorded to check it ran off the test thread.
     */
    private static OAuthResponse await(Consumer<OAuthResponseCallback> request) throws Exception {
        CompletableFuture<OAuthResponse> response = new CompletableFuture<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        request.accept(r -> {
            thread.set(Thread.currentThread());
            response.complete(r);
        });
        OAuthResponse result = response.get(20, TimeUnit.SECONDS);
        assertNotEquals("callbacks run on the client's own thread", Thread.currentThread(), thread.get());
        return result;
    }

    @Test
    public void oauthHelperGrantsAndRefreshesTokensAndStoresOnlyGrantedOnes() throws Exception {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        String tokenUrl = Functions.getInstance().getUrl(MainConstants.GET_ACCESS_TOKEN);
        String refreshUrl = Functions.getInstance().getUrl(MainConstants.REFRESH_ACCESS_TOKEN);
        String client = config.getOauthClientId(), secret = config.getOauthClientSecret();
        OAuthHelper oauth = OAuthHelper.getInstance();

        // A wrong password is refused with 400.
        OAuthResponse wrong = await(cb -> oauth.requestAccessToken(tokenUrl, client, secret, USER, "wrong", cb));
        assertFalse(wrong.isSuccessful());
        assertEquals(400, wrong.getOAuthException().getCode());
        // Saving a refused response stores nothing, so no token is read back afterwards.
        oauth.saveToken(app, wrong);
        assertNull(oauth.getToken(app));

        OAuthResponse granted = await(cb -> oauth.requestAccessToken(tokenUrl, client, secret, USER, PASSWORD, cb));
        assertTrue(granted.isSuccessful());
        assertEquals("Bearer", granted.getTokenType());
        assertTrue(granted.getExpiresAt() > System.currentTimeMillis());
        oauth.saveToken(app, granted);
        // A granted token is saved where PreferencesController reads it.
        assertEquals(granted.getAccessToken(), new PreferencesController(app).getOAuthToken());

        // The refresh uses the token stored for app and returns a different access token. Once
        // saved, that token is accepted by the userinfo endpoint.
        OAuthResponse refreshed = await(cb -> oauth.refreshAccessToken(app, refreshUrl, client, secret, cb));
        assertTrue(refreshed.isSuccessful());
        assertNotEquals(granted.getAccessToken(), refreshed.getAccessToken());
        oauth.saveToken(app, refreshed);
        assertNull("the refreshed token opens the API", call(new UserinfoRequest(app), 0).error);

        // With no stored token there is nothing to refresh, so the response is a failure with a
        // 4xx or higher code.
        oauth.removeToken(app);
        OAuthResponse none = await(cb -> oauth.refreshAccessToken(app, refreshUrl, client, secret, cb));
        assertFalse(none.isSuccessful());
        assertTrue(none.getOAuthException().getCode() >= 400);

        // A client without a grant type keeps no default from one call to the next.
        OAuth2Client reused = OAuth2Client.builder().url(tokenUrl).clientId(client).clientSecret(secret)
                .username(USER).password(PASSWORD).build();
        // The cast picks the String overload. The failed refresh with null must not leave a
        // refresh grant behind that would spoil the password request made next on the same client.
        assertFalse(reused.refreshAccessToken((String) null).isSuccessful());
        assertTrue(reused.requestAccessToken().isSuccessful());
    }

    @Test
    public void socketSenderKeepsTheQueueOrderAndAnUnansweredPingClosesTheSocket() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        TCPClient client = service.getTcpClient();
        List<Double> sent = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Latitudes 54.001 to 54.006 are all different, so the server's list shows both their
            // order and any repeat.
            sent.add(54 + i / 1000.0);
            assertTrue(client.send(QueryProtocol.getGPSDataQuery(new LocationHolder(fix(54 + i / 1000.0, 25, 5, 0), null, true, false, 0))));
        }
        // Waits for at least six points, then compares the whole list. A duplicate or a reordered
        // point would make the lists differ.
        waitUntil("points", () -> server.getGpsPoints(USER).size() >= sent.size());
        List<Double> received = new ArrayList<>();
        for (JsonObject point : server.getGpsPoints(USER))
            received.add(point.get("lat").getAsDouble());
        assertEquals("each once, in order", sent, received);

        // Pings every 600 ms, each answered within 500 ms: the session stays.
        Object listener = ReflectionHelpers.getField(client, "tcpListener");
        // Both ping fields are declared on the library's TCPClient, so its class is named
        // explicitly for the reflective write.
        ReflectionHelpers.setField(com.prilevel.androidtools.network.TCPClient.class, client, "pingDelay", 600);
        ReflectionHelpers.setField(com.prilevel.androidtools.network.TCPClient.class, client, "pingTimeout", 500);
        client.setInitialized();
        // 2500 ms covers about four rounds of a 600 ms ping.
        idle(2500);
        // The same listener instance means the session was never torn down and reopened.
        assertSame(listener, ReflectionHelpers.getField(client, "tcpListener"));
        assertTrue(client.isConnected());

        // No time for an answer: the timeout closes the socket.
        ReflectionHelpers.setField(com.prilevel.androidtools.network.TCPClient.class, client, "pingTimeout", 0);
        // The listener's own isConnected is asked through reflection on the object kept above.
        waitUntil("closed", () -> !(Boolean) ReflectionHelpers.callInstanceMethod(listener, "isConnected"));
        // A long delay, so no further ping rounds run on this client after the check.
        ReflectionHelpers.setField(com.prilevel.androidtools.network.TCPClient.class, client, "pingDelay", 30_000);
    }

    @Test
    public void socketAcceptsOnlyForcedQueriesUntilInitializedAndRunsOneListener() {
        signIn();
        TCPClient client = new TCPClient(app, new SocketClientInterfaces<>(), false, false);
        // The first start returns true. A second start while that listener runs returns false.
        assertTrue(client.startListener());
        assertFalse("one listener at a time", client.startListener());
        waitUntil("connected", client::isConnected);
        // Before initialization, an ordinary send is refused and returns false.
        assertFalse("refused before the initialize", client.send(QueryProtocol.getPingQuery()));
        // The two true flags let the initialize query through even though the client is not
        // initialized yet.
        assertTrue(client.send(QueryProtocol.getInitializeQuery(app, driver()), true, true));
        waitUntil("initialized", client::isInitialized);
        assertTrue(client.send(QueryProtocol.getPingQuery()));
        // Exactly one server session exists for the user. stopListener closes it and the count
        // falls to 0.
        assertEquals(1, server.connectedSessions(USER));
        client.stopListener();
        waitUntil("closed", () -> server.connectedSessions(USER) == 0);
    }

    @Test
    public void socketOrdersAreReadByTheNamingRuleAndUpdatedInPlaceKeepingLocalFields() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        JsonObject fields = new JsonObject();
        fields.addProperty("comments", "Two bags");
        // A prior order three hours ahead, carrying a comment that the client must read into its
        // holder.
        String first = server.createPriorOrder(System.currentTimeMillis() + 3 * 3600_000L, fields);
        waitUntil("prior order", () -> driver().getOrders().get(first) != null);
        OrderHolder order = driver().getOrders().get(first);
        assertTrue(order.isPrior());
        assertEquals("Two bags", order.getComments());
        // Local-only flags are set on the held instance to see whether they survive the next list
        // update.
        order.setSelected(true);
        order.setOpenNavigation(true);

        // Creating a second order makes the client take in the order list again, and the first
        // order is part of that list.
        String second = server.createPriorOrder(System.currentTimeMillis() + 4 * 3600_000L, new JsonObject());
        waitUntil("second order", () -> driver().getOrders().get(second) != null);
        assertSame("the held order is updated, not replaced", order, driver().getOrders().get(first));
        assertTrue("local fields survive the update", order.isSelected() && order.isOpenNavigation());

        // The holder is serialized with the library's Gson adapter. id and prior are written, the
        // local flags are not, and the prior flag is written as "prior", not "isPrior".
        JsonObject written = JsonBuilders.getInstance().getAdapter().toJsonTree(order).getAsJsonObject();
        assertEquals(first, written.get("id").getAsString());
        assertTrue(written.get("prior").getAsBoolean());
        assertFalse(written.has("selected") || written.has("isPrior"));
    }

    @Test
    public void libraryControllersAdaptersAnimationsAndPlayServicesCheck() throws Exception {
        // The login screen only serves as a host window for the EditText.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText edit = new EditText(activity);
        // 300 px wide, so the touch at x = 295 lands on the end edge where the clear icon sits.
        activity.addContentView(edit, new FrameLayout.LayoutParams(300, 120));
        CleanableEditTextController cleanable = new CleanableEditTextController(edit);
        edit.setOnTouchListener(cleanable);
        edit.setOnFocusChangeListener(cleanable);
        cleanable.init(0);
        AtomicBoolean cleared = new AtomicBoolean();
        cleanable.setListener(() -> cleared.set(true));
        // Drains the main looper so the controller's setup has run before the text changes.
        shadowOf(Looper.getMainLooper()).idle();
        edit.setText("abc");
        // Index 2 of the relative compound drawables is the end drawable, where the clear icon
        // appears.
        assertNull("no icon while unfocused", edit.getCompoundDrawablesRelative()[2]);
        edit.requestFocus();
        assertNotNull("focused with text: the clear icon", edit.getCompoundDrawablesRelative()[2]);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap on the icon. It clears the text, calls the
        // listener and removes the icon.
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 295, 60, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 295, 60, 0));
        assertEquals("", edit.getText().toString());
        assertTrue(cleared.get());
        assertNull(edit.getCompoundDrawablesRelative()[2]);

        ViewGroup parent = new FrameLayout(activity);
        // Three items with counts 7, 150 and 0, to check the badge for a normal count, an
        // overflowing count and an empty count.
        MenuAdapter menu = new MenuAdapter(activity, Arrays.asList(new MenuItemHolder(1, null, R.string.menu_news, 7),
                new MenuItemHolder(2, null, R.string.menu_map, 150), new MenuItemHolder(3, null, R.string.menu_settings, 0)));
        View row = menu.getView(1, null, parent);
        assertEquals(string(R.string.menu_map), ((TextView) row.findViewById(id.textView1)).getText().toString());
        // 150 is shown as "99+".
        assertEquals("99+", ((TextView) row.findViewById(id.textNew)).getText().toString());
        // Passing the row as convertView gets the same view back, rebound to item 2.
        assertSame("a row is reused", row, menu.getView(2, row, parent));
        // Item 2 has a count of 0, so its badge is hidden with INVISIBLE.
        assertEquals(View.INVISIBLE, row.findViewById(id.textNew).getVisibility());
        // The item id is the holder's first constructor value: 3 for position 2.
        assertEquals(3, menu.getItemId(2));

        View view = new View(activity);
        // The view stays visible while the fade runs and only becomes GONE when the animator ends.
        AnimatorController.hide(view, android.R.animator.fade_out);
        assertEquals(View.VISIBLE, view.getVisibility());
        idle(1000);
        assertEquals("gone once the animation ends", View.GONE, view.getVisibility());
        // Rotates from 0 to 90 degrees over 200 ms. Idling 400 ms runs past the end, so the final
        // angle is exactly 90.
        AnimatorController.rotate(view, 0, 90, 200);
        idle(400);
        assertEquals(90, view.getRotation(), 0.01);

        // No Play services here: the check offers their resolution dialog.
        Functions.getInstance().checkGooglePlayService(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void srvLookupOrdersTargetsByPriorityAndWeightOverTheLoopbackDns() {
        // Counts which target came first across 300 lookups, to check the weighted choice.
        Map<String, Integer> firsts = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            Bundle answer = DNSController.getSRVRecord("localhost");
            // The bundle holds a count plus indexed keys: name, port, ipv4 and ipv6 for each
            // target.
            assertEquals(answer.toString(), 3, answer.getInt("count"));
            assertTrue("the higher priority value comes last", answer.getString("name2").startsWith("socket3.localhost"));
            firsts.merge(answer.getString("name0"), 1, Integer::sum);
            // The order changes from one lookup to the next, so on the first answer each name is
            // mapped to its index before its address keys are read.
            if (i == 0) {
                Map<String, Integer> index = new HashMap<>();
                for (int n = 0; n < 3; n++)
                    index.put(answer.getString("name" + n).replaceAll("\\.$", ""), n);
                int s1 = index.get("socket1.localhost"), s2 = index.get("socket2.localhost"), s3 = index.get("socket3.localhost");
                assertEquals(18444, answer.getInt("port" + s1));
                assertEquals("127.0.0.1", answer.getString("ipv4" + s1));
                // socket1 has only an IPv4 address. socket2 has both, with the IPv6 one in
                // brackets. socket3 has neither.
                assertNull(answer.getString("ipv6" + s1));
                assertNotNull(answer.getString("ipv4" + s2));
                assertTrue(answer.getString("ipv6" + s2).startsWith("["));
                assertNull(answer.getString("ipv4" + s3));
            }
        }
        // Names are counted both with and without the trailing dot.
        int socket1 = firsts.getOrDefault("socket1.localhost", 0) + firsts.getOrDefault("socket1.localhost.", 0);
        // The first place always goes to socket1 or socket2, never to the lower-priority socket3.
        assertEquals(300, socket1 + firsts.getOrDefault("socket2.localhost", 0) + firsts.getOrDefault("socket2.localhost.", 0));
        // At 60 to 40, socket1 should lead about 180 of 300 times. The bounds require it to lead
        // more than half of the lookups, but not all of them.
        assertTrue("weight 60 against 40 leads more often: " + firsts, socket1 > 150 && socket1 < 300);
        // A name with no SRV record gives a bundle whose "error" is "nosrv".
        assertEquals("nosrv", DNSController.getSRVRecord("example.localhost").getString("error"));
    }
}
