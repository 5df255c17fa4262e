/*
 * Drives the start, login and main screens through Robolectric against the test server from the
 * shared base, checking which activity each path opens and what ends up in stored preferences.
 * Most steps wait on asynchronous work with waitUntil. waitStarted consumes started-activity
 * intents in order, so each check sees the next one. Tests change server settings such as the
 * token lifetime, and also the build configuration, which is restored in a finally block.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.prilevel.androidtools.controller.PreferencesController;
import com.google.android.material.navigation.NavigationView;
import com.prilevel.androidtools.oauth2.Token;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.activity.RootActivity;
import org.zennodor.android.services.TaksiService;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.constants.MainConstants;
import org.zennodor.http.oauth.OAuthAnswer;

/** Start, login, car choice, new password, policy, session. */
public class StartAndLoginTest extends AppTest {

    /**
     * Polls only the head of the started-activity queue with peek, which leaves the intent in
     * place. Once its class matches, getNextStartedActivity takes it, so a later call looks at the
     * following intent. An intent for another class at the head keeps the wait from succeeding.
     */
    private Intent waitStarted(Class<?> activity) {
        waitUntil(activity.getSimpleName() + " started", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activity.getName());
        });
        return shadowOf(app).getNextStartedActivity();
    }

    private PreferencesController prefs() {
        return new PreferencesController(app);
    }

    @Test
    public void startLoadsStaticDataThenOpensLoginOrMain() {
        // A device id must exist before the first start.
        assertNotNull(driver().getDeviceId());
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitStarted(LoginActivity.class);
        // When not signed in, the start screen opens Login and finishes itself.
        assertTrue(root.isFinishing());
        assertTrue("static data applied", StaticVariables.getLastChangedDataTime() > 0);
        // 5000 is the GPS delay from the test server's configuration, so this shows the config
        // request has completed.
        assertEquals("server configs loaded", 5000, Configs.getDriverOrderGpsDelay());

        signIn();
        // Cleared after signing in so that the second start does not find static data already
        // applied; with a car chosen, this start must open Main.
        StaticVariables.setLastChangedDataTime(0);
        Robolectric.buildActivity(RootActivity.class).setup();
        waitStarted(MainActivity.class);
        assertEquals(CAR, driver().getCar().getId());
    }

    @Test
    public void startWithoutNetworkOrWithAnOldVersionShowsItsDialogAndAStaleTokenGoesToLogin() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Keeps the real network info to restore later, then reports no active network so the
        // start shows the internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RootActivity offline = Robolectric.buildActivity(RootActivity.class).setup().get();
        Dialog dialog = latestDialog();
        assertTrue(texts(dialog).contains(string(R.string.msg_internet)));
        click(dialog.getWindow().getDecorView(), string(R.string.settings));
        Intent settings = shadowOf(app).getNextStartedActivity();
        // android.settings.SETTINGS is the value of Settings.ACTION_SETTINGS.
        assertEquals("android.settings.SETTINGS", settings.getAction());
        // Back from settings with the network on, the start goes on.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The result coming back from settings resumes the start; RESULT_CANCELED still lets it
        // continue once a network is present again.
        shadowOf(offline).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitStarted(LoginActivity.class);
        StaticVariables.setLastChangedDataTime(0);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Offline again, this time Close is chosen, and the start screen finishes.
        click(latestDialog().getWindow().getDecorView(), string(R.string.close));
        assertTrue(root.isFinishing());

        // A version the server no longer serves: the upgrade dialog shows and the screen stays.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        // Swaps in a configuration with the same socket port and debug flag but 0 as its third
        // value, so the version check fails. The finally block restores the original configuration
        // for later tests.
        BuildConfigHelper.setInstance(settings(config, config.getSocketPort(), 0, config.isDebug()));
        try {
            RootActivity old = Robolectric.buildActivity(RootActivity.class).setup().get();
            waitUntil("upgrade dialog", () -> dialogText().contains(string(R.string.msg_version)));
            // The upgrade dialog leaves the start screen open instead of finishing it.
            assertFalse(old.isFinishing());
        } finally {
            BuildConfigHelper.setInstance(config);
        }

        // A stored token the server no longer accepts: login data is cleared, login opens.
        server.setTokenLifetime(1);
        OAuthController.getInstance().requestAccessToken(app, USER, PASSWORD, new OAuthAnswer(app));
        waitUntil("token", () -> prefs().getOAuthToken() != null);
        driver().setCar(app, CAR);
        // A 1 s lifetime and a 1.1 s sleep leave the stored token expired. The car is set, so only
        // the token, not a missing car, can send this start to Login.
        Thread.sleep(1100);
        Robolectric.buildActivity(RootActivity.class).setup();
        waitStarted(LoginActivity.class);
    }

    @Test
    public void loginChecksFieldsSignsInAndClearsAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.editUsername);
        EditText password = login.findViewById(R.id.editPassword);
        // Submit starts disabled while both fields are empty.
        assertFalse(login.findViewById(R.id.btnSubmit).isEnabled());

        user.setText(USER2);
        password.setText("ab");
        login.findViewById(R.id.btnSubmit).performClick();
        // A two-character password is refused with a toast.
        assertEquals(string(R.string.msg_enter_password), ShadowToast.getTextOfLatestToast());

        password.setText("wrong-password");
        login.findViewById(R.id.btnSubmit).performClick();
        // A rejected password empties the field and stores no token.
        waitUntil("password cleared", () -> password.getText().length() == 0);
        assertNull(prefs().getOAuthToken());

        password.setText(PASSWORD2);
        login.findViewById(R.id.btnSubmit).performClick();
        waitStarted(MainActivity.class);
        assertNotNull(prefs().getOAuthToken());
        // The signed-in username is kept in the loginPrefs shared preferences.
        assertEquals(USER2, app.getSharedPreferences("loginPrefs", 0).getString("username", ""));
    }

    @Test
    public void aDriverWithTwoCarsPicksAnActiveOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnSubmit).performClick();
        // This user has two cars, so signing in shows a car list instead of opening Main.
        waitUntil("car list", () -> dialogText().contains("XYZ 789"));

        click(latestDialog().getWindow().getDecorView(), "XYZ 789");
        // Picking the blocked XYZ 789 gives a toast, and the list stays open for another choice.
        assertEquals(string(R.string.error_cannot_select_bocked_car), ShadowToast.getTextOfLatestToast());

        click(latestDialog().getWindow().getDecorView(), "ABC 123");
        waitStarted(MainActivity.class);
        // The server must record 11 as the selected car after ABC 123 is picked.
        assertEquals("11", server.getSelectedCar(USER));

        // Close on the car list ends the session
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.editPassword)).setText(PASSWORD);
        // Only the password is typed here, so the username comes from what the new login screen
        // fills in after the earlier sign-in.
        again.findViewById(R.id.btnSubmit).performClick();
        waitUntil("car list again", () -> dialogText().contains("XYZ 789"));
        click(latestDialog().getWindow().getDecorView(), string(R.string.close));
        // Closing the list ends the session: the token is removed and the login screen finishes.
        assertNull(prefs().getOAuthToken());
        assertTrue(again.isFinishing());
    }

    @Test
    public void newPasswordDialogChecksThePhoneAndPostsToGetPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(USER);
        // btnSubmit1 opens the new-password dialog, prefilled with the typed username.
        tap(login.findViewById(R.id.btnSubmit1));
        Dialog dialog = latestDialog();
        EditText username = dialog.findViewById(R.id.editUsername);
        assertEquals(USER, username.getText().toString());

        EditText phone = dialog.findViewById(R.id.editPhone);
        phone.setText("+3706");
        click(dialog.getWindow().getDecorView(), string(R.string.send));
        // +3706 is refused as a wrong number, and the dialog stays open.
        assertEquals(string(R.string.msg_wrong_phone_number), ShadowToast.getTextOfLatestToast());

        phone.setText("+37060000001");
        click(dialog.getWindow().getDecorView(), string(R.string.send));
        waitUntil("dialog closed", () -> !dialog.isShowing());
        // A well-formed number closes the dialog once the request completes, and the server's
        // password for USER must have changed.
        assertNotEquals(PASSWORD, server.getPassword(USER));
    }

    @Test
    public void policyShowsThePolicyPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.textPolicy));
        WebView page = latestDialog().findViewById(R.id.webView);
        // The dialog's WebView must have loaded MainConstants.POLICY_URL.
        assertEquals(MainConstants.POLICY_URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anExpiredTokenIsRefreshedElseTheSessionEndsAndLogoutSignsOut() throws Exception {
        server.setTokenLifetime(3);
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String expired = prefs().getOAuthToken();
        // A 3 s lifetime and a 3.1 s sleep expire the token. The lifetime is then raised so that
        // the refreshed token stays valid for the rest of the test.
        Thread.sleep(3100);
        server.setTokenLifetime(3600);
        NavigationView menu = main.findViewById(R.id.menuFrame);
        menu.getMenu().performIdentifierAction(R.id.menuNews, 0);     // Its request gets 401: status 20.
        waitUntil("refreshed token", () -> prefs().getOAuthToken() != null && !expired.equals(prefs().getOAuthToken()));

        menu.getMenu().performIdentifierAction(R.id.menuLogout, 0);
        // Logout must remove the token and finish the main screen.
        waitUntil("signed out", () -> prefs().getOAuthToken() == null && main.isFinishing());

        // A spent refresh token: the refresh fails and the session-expired dialog closes the app.
        signIn();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Keeps the whole token, refresh token included, to put back after it has been used.
        Token old = prefs().getToken();
        ErrorMessages.showErrorMessage(screen, StatusCodes.SESSION_EXPIRED);
        // The first SESSION_EXPIRED makes the app refresh, which replaces the access token.
        waitUntil("refreshed again", () -> !old.getAccessToken().equals(prefs().getOAuthToken()));
        // Putting the old token back means the next refresh offers a refresh token the server has
        // already exchanged, so that refresh fails.
        prefs().setToken(old);
        ErrorMessages.showErrorMessage(screen, StatusCodes.SESSION_EXPIRED);
        waitUntil("session expired", () -> dialogText().contains(string(R.string.error_session_expired)));
        assertNull(prefs().getOAuthToken());
        click(latestDialog().getWindow().getDecorView(), string(R.string.ok));
        // The failed refresh has cleared the token, and OK on the dialog finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
