/*
 * Opens the main screen after sign-in with the service connected, and checks what it shows and how
 * it reacts. mainScreen() and shown() find the screen and the fragment that is visible by its tag.
 * map() waits for the GoogleMap inside a view. The tests cover the drawer and back navigation, the
 * map's circle, break and car types, the status banner, notification and GPS dialog, the
 * permission requests, the day/night theme scheduling, and the update check's failure. Where the
 * app works asynchronously, each test waits with waitUntil.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.install.InstallException;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.holder.SunHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.FRAGMENT;
import org.zennodor.http.answer.socketproxy.BreakAnswer;

/** The main screen. */
public class MainScreenTest extends AppTest {

    /**
     * A main screen as a signed-in driver sees it: service started and connected before the
     * activity is built.
     */
    private MainActivity mainScreen() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fragments are tagged with the enum's toString. null means absent or not visible, so a
     * waitUntil can wait for either case.
     */
    private static Fragment shown(MainActivity main, FRAGMENT fragment) {
        Fragment found = main.getSupportFragmentManager().findFragmentByTag(fragment.toString());
        return found != null && found.isVisible() ? found : null;
    }

    /**
     * Package-visible so other tests can reach the map. It asks the first MapView under root for
     * its map and waits until the async callback hands it over.
     */
    static GoogleMap map(View root) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        first(root, MapView.class).getMapAsync(map::set);
        waitUntil("map", () -> map.get() != null);
        return map.get();
    }

    @Test
    public void drawerOpensSectionsShowsBadgesAndBackReturnsToTheMap() {
        MainActivity main = mainScreen();
        NavigationView menu = main.findViewById(R.id.menuFrame);
        // A prior order three hours ahead leaves the prior-orders menu item checked, which the
        // drawer uses as its badge.
        server.createPriorOrder(System.currentTimeMillis() + 3 * 3600_000L, new JsonObject());
        waitUntil("prior orders badge", () -> menu.getMenu().findItem(R.id.menuOrdersPrior).isChecked());

        // Opens News as a tap on the drawer item would. Visiting it also marks its item.
        menu.getMenu().performIdentifierAction(R.id.menuNews, 0);
        waitUntil("news section", () -> shown(main, FRAGMENT.NEWS) != null);
        waitUntil("news badge", () -> menu.getMenu().findItem(R.id.menuNews).isChecked());

        // The back key goes straight to onKeyDown. It closes News and the map fragment is visible
        // again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil("back on the map", () -> shown(main, FRAGMENT.NEWS) == null);
        assertNotNull(shown(main, FRAGMENT.TAXI_ON_MAP));

        menu.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        waitUntil("settings section", () -> shown(main, FRAGMENT.PREFERENCES) != null);
    }

    @Test
    public void mapShowsPositionCircleHeatMapBreakAndCarTypes() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        // A fix is fed before the screen opens, so the map already has a position to centre its
        // circle on.
        feed(fix(54.6872, 25.2797, 5, 0));
        waitUntil("position", () -> service.getLocation() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = shown(main, FRAGMENT.TAXI_ON_MAP).requireView();
        GoogleMap map = map(screen);
        waitUntil("search circle and heat map", () -> !map.getCircles().isEmpty() && !map.getTileOverlays().isEmpty());
        // The search circle has a radius of 3000 m and is centred on the fed position.
        assertEquals(3000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(54.6872, map.getCircles().get(0).getCenter().latitude, 1e-6);

        screen.findViewById(R.id.btnBreak).performClick();
        waitUntil("on break", () -> driver().isBreak());
        // The break button's label switches to the end-break text once the driver is on break.
        waitUntil("button follows", () -> string(R.string.frag_text_break_end)
                .contentEquals(((TextView) screen.findViewById(R.id.btnBreak)).getText()));
        // A refusal without data still reaches its status handling.
        int[] completed = {-1};
        // The answer is built and fed by hand with {"status":12}, which has no data. The status
        // callback still runs, with 0, and the break stays on.
        BreakAnswer bare = new BreakAnswer(main, status -> completed[0] = status);
        bare.onSuccess(bare.parser("{\"status\":12}"));
        assertEquals(0, completed[0]);
        assertTrue(driver().isBreak());

        screen.findViewById(R.id.btnCarTypes).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitUntil("car types", () -> dialogText().contains("Delivery"));
        for (String type : new String[]{"Standard", "Delivery"})
            assertEquals(type + " once", 1, count(dialogText(), type));
        click(latestDialog().getWindow().getDecorView(), "Delivery");
        waitUntil("type sent", () -> driver().getCar().getCarTypesActiveIds() == 5);
        // Checked again after 300 ms, so a later update cannot have undone the choice.
        idle(300);
        assertEquals(5, driver().getCar().getCarTypesActiveIds());
    }

    @Test
    public void statusBannerServiceNotificationAndGpsOffDialog() {
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.viewMsgBackground);
        TextView message = main.findViewById(R.id.textServerClientMsg);
        // No fix has arrived yet, so the banner is visible with the no-GPS message.
        waitUntil("no-GPS banner", () -> banner.getVisibility() == View.VISIBLE
                && string(R.string.msg_service_no_gps).contentEquals(message.getText()));

        feed(fix(54.6872, 25.2797, 5, 0));
        // After the first fix the banner hides, and the service's foreground notification reads
        // "connected".
        waitUntil("banner hidden", () -> banner.getVisibility() == View.GONE);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(string(R.string.connected), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the GPS provider off, a new main screen shows the GPS dialog as soon as it is set
        // up. Its OK button opens the location source settings.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(dialogText().contains(string(R.string.msg_gps)));
        click(latestDialog().getWindow().getDecorView(), string(R.string.ok));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedLocationShowsTheErrorAndTheOverlayPermissionIsAskedFor() {
        // Fine location is denied, so the login screen asks for it with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        // The refusal is handed to the activity directly. It shows the no-permission error, and OK
        // finishes the screen.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(latestDialog()).contains(string(R.string.error_no_location_permission)));
        click(latestDialog().getWindow().getDecorView(), string(R.string.ok));
        assertTrue(login.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location granted but overlays not allowed, the screen starts the overlay permission
        // screen for a result.
        ShadowSettings.setCanDrawOverlays(false);
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(second).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void themeFollowsTheSunAtTheDriversPosition() throws Exception {
        // Sets the default time zone so the local clock reads 12:00. The previous zone is returned
        // and restored in finally.
        TimeZone saved = atLocalTime(12);
        try {
            ActivityController<LoginActivity> day = Robolectric.buildActivity(LoginActivity.class).setup();
            // At midday the theme is day, and the next switch is scheduled for today's sunset at
            // the stored location.
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            SunHolder sun = Functions.getInstance().getSun(StaticVariables.getLocation());
            assertEquals(sun.getSunset().getTimeInMillis(), scheduledThemeSwitch(day.get()));
            day.pause().stop().destroy();
            // Destroyed, the screen's timer is cancelled, which ends its thread.
            Field timer = ControllerActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            // java.util.Timer throws IllegalStateException when a task is scheduled on a cancelled
            // timer, so this proves destroy cancelled it.
            assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(day.get())).schedule(new TimerTask() {
                public void run() {
                }
            }, 0));

            // At 22:00 the theme is night, and the next switch is tomorrow's sunrise.
            atLocalTime(22);
            ActivityController<LoginActivity> night = Robolectric.buildActivity(LoginActivity.class).setup();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            sun = Functions.getInstance().getSun(StaticVariables.getLocation());
            assertEquals(sun.getSunriseTomorrow().getTimeInMillis(), scheduledThemeSwitch(night.get()));
            night.pause().stop().destroy();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void updateCheckFailsWithoutPlayStoreAndOnlyLogs() {
        MainActivity main = mainScreen();
        // Without the Play Store the update check fails. It logs an InstallException under the
        // "androidtools" tag.
        waitUntil("update check failed", () -> ShadowLog.getLogsForTag("androidtools").stream()
                .anyMatch(log -> log.throwable instanceof InstallException));
        // The failure only logs: the screen keeps running and starts no activity for a result.
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
