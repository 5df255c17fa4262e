package org.zennodor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.network.HttpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.answer.UserinfoAnswer;
import org.zennodor.http.oauth.OAuthAnswer;
import org.zennodor.http.request.UserinfoRequest;

/**
 * Base of the tests: the real application from the manifest, the dispatch server stand-in for
 * each test, a polling helper and a few view helpers.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS serves the stand-in in this JVM; Conscrypt as first provider breaks its start-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    /** Seed accounts: driver1 has an active car 11 and a blocked car 12; driver2 one car 21 and too few credits. */
    protected static final String USER = "driver1";
    protected static final String PASSWORD = "secret1";
    protected static final int CAR = 11;
    protected static final String USER2 = "driver2";
    protected static final String PASSWORD2 = "secret2";

    protected DispatchServer server;
    protected ZennoDorApp app;
    private final List<ServiceController<TaksiService>> services = new ArrayList<>();

    /** The app builds its HTTP client when it is created: the stand-in's certificate is trusted first. */
    @BeforeClass
    public static void trust() throws Exception {
        DispatchServer.installTrust();
    }

    /**
     * The server is started per test, inside the Robolectric sandbox (the app's classes, such
     * as minidns' DnsClient, live there), and closed after it.
     */
    @Before
    public void setUpApp() throws Exception {
        server = DispatchServer.start();
        warmUp();
        app = (ZennoDorApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        if (driver().getDeviceId() == null)
            driver().setDeviceId("test-device");
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A bind that an activity of an earlier test still has queued gets an idle, unstarted
        // service instead of no binder at all; startService() registers the real one.
        ServiceController<TaksiService> idleService = Robolectric.buildService(TaksiService.class).create();
        services.add(idleService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaksiService.class),
                idleService.get().onBind(null));
        // Process-wide state outlives the application object between tests.
        StaticVariables.setLocation(null);
        StaticVariables.setLastChangedDataTime(0);
        StaticVariables.setOrderIdReserved(null);
        // AppCompat still holds the activities of earlier tests: a night-mode change would recreate
        // them here.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The day theme, so no screen reloads at sunrise or sunset whatever the time of the run;
        // atLocalTime() sets the automatic theme back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "DAY").commit();
    }

    /**
     * The sandbox loads OkHttp, TLS and the server's classes on first use, which can take longer
     * than the app's 10 s read timeout: one request from the test thread loads them first.
     */
    private static boolean warm;

    private static void warmUp() throws Exception {
        if (warm)
            return;
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder()
                .url(Functions.getInstance().getUrl("/public/privacy-policy/driver")).build()).execute()) {
            warm = response.isSuccessful();
        }
    }

    @After
    public void tearDownServices() {
        try {
            // Binds and answers still queued belong to this test: run them while its stand-ins live.
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<TaksiService> service : services)
                service.destroy();
            idle(200);
        } finally {
            services.clear();
            if (server != null)
                server.close();
            closeDatabase();
        }
    }

    /**
     * MainDBAdapter is a process-wide singleton; each test has a new application, so the next
     * one must open its own database instead of reading this test's rows.
     */
    private static void closeDatabase() {
        try {
            Field instance = MainDBAdapter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            MainDBAdapter db = (MainDBAdapter) instance.get(null);
            if (db != null)
                db.close();
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected DriverHolder driver() {
        return StaticVariables.getDriver();
    }

    /** Runs the main looper (advancing its clock as real time passes) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets background work and the main looper run for about the given time. */
    protected static void idle(long millis) {
        for (long i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Password grant through the app's OAuthController, then user info and the car. */
    protected void signIn(String user, String password, int carId) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        OAuthController.getInstance().requestAccessToken(app, user, password, new OAuthAnswer(app) {
            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        waitUntil("token", () -> {
            if (failure.get() != null)
                throw new AssertionError("sign-in refused", failure.get());
            return new PreferencesController(app).getOAuthToken() != null;
        });
        HttpHelper.getInstance().call(app, new UserinfoRequest(app), new UserinfoAnswer(app) {
            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        waitUntil("user info", () -> {
            if (failure.get() != null)
                throw new AssertionError("user info failed", failure.get());
            return driver().getDriverInfo() != null;
        });
        if (carId > 0)
            driver().setCar(app, carId);
    }

    protected void signIn() {
        signIn(USER, PASSWORD, CAR);
    }

    /** The real TaksiService, started and bound the way the activities bind it. */
    protected TaksiService startService() {
        ServiceController<TaksiService> controller = Robolectric.buildService(TaksiService.class).create();
        services.add(controller);
        TaksiService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TaksiService.class),
                new ComponentName(app, TaksiService.class), service.onBind(null));
        controller.startCommand(0, 1);
        return service;
    }

    protected void waitConnected(TaksiService service) {
        waitUntil("socket session", () -> service.getTcpClient() != null && service.getTcpClient().isInitialized());
        // The client is initialized just before the service's initialize listener runs on the
        // socket thread (it sends the order status and the current point): let it finish.
        idle(500);
    }

    protected static Location fix(double lat, double lng, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Feeds a fix through the platform LocationManager, one GPS interval after the previous one. */
    protected void feed(Location location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.gps_service_delay) + 1000));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and runs what the click posted. */
    protected static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog shown last, "" when none is shown. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog);
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Every visible text under the view, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** How many of the texts' lines are the given one. */
    protected static int count(String texts, String line) {
        return Collections.frequency(Arrays.asList(texts.split("\n")), line);
    }

    protected static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the visible view under root whose text starts with the given one. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view with text " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Makes the default time zone one where the clock now reads the given local time, and puts
     * the driver on the equator at that zone's meridian, so sunrise is near 06:00 and sunset near
     * 18:00. Returns the zone that was the default.
     */
    protected static TimeZone atLocalTime(int hour) {
        TimeZone saved = TimeZone.getDefault();
        long utcMinutes = System.currentTimeMillis() / 60_000 % 1440;
        long offset = ((hour * 60 - utcMinutes) % 1440 + 1440) % 1440;
        if (offset > 720)
            offset -= 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60_000, "Test"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "AUTO").commit();
        StaticVariables.setLocation(new LocationHolder(fix(0, offset / 4.0, 5, 0), null, true, false, 0));
        return saved;
    }

    /** The first view of the type under root, depth first. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** When the pending day/night reload of the activity runs. */
    protected static long scheduledThemeSwitch(ControllerActivity<?> activity) throws Exception {
        Field field = ControllerActivity.class.getDeclaredField("changeThemeTask");
        field.setAccessible(true);
        return ((TimerTask) field.get(activity)).scheduledExecutionTime();
    }

    /** The app's build settings with another socket port, version code and debug flag. */
    protected static BuildConfigHelper settings(BuildConfigHelper c, int socketPort, int versionCode, boolean debug) {
        return new BuildConfigHelper() {
            public boolean isDebug() { return debug; }
            public String getApiKey() { return c.getApiKey(); }
            public int getVersionCode() { return versionCode; }
            public String getVersionName() { return c.getVersionName(); }
            public String getOauthClientId() { return c.getOauthClientId(); }
            public String getOauthClientSecret() { return c.getOauthClientSecret(); }
            public String getSocketHost() { return c.getSocketHost(); }
            public int getSocketPort() { return socketPort; }
            public String getHttpsHost() { return c.getHttpsHost(); }
            public int getHttpsPort() { return c.getHttpsPort(); }
            public String getPolicyDomain() { return c.getPolicyDomain(); }
        };
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }
}
