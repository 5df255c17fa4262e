/*
 * Signs a driver in, starts and connects TaksiService, then opens one drawer section of
 * MainActivity and checks how the server's data appears on screen and what edits send back. Every
 * section test goes through open, which leaves the activity in the main field for later back
 * presses and dialogs. The press and setPhone helpers act on whatever latestDialog returns, so
 * each must follow the click that opened its dialog. Idling the main looper between steps runs
 * posted clicks, dialog shows and fragment transactions before the next assertion reads them.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.network.HttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.dialog.PaymentCodePreviewDialog;
import org.zennodor.android.fragment.SwipeFragment;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.DriverInfoHolder;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.DIALOG_MODE;
import org.zennodor.constants.EnumConstants.FRAGMENT;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.answer.UserinfoAnswer;
import org.zennodor.http.request.UserinfoRequest;

/** News, settings, taximeters, finances and the error messages, driven on the screen. */
// A tall screen, so every row of the lists is laid out.
@Config(qualifiers = "w360dp-h1600dp")
public class ScreensTest extends AppTest {

    /**
     * The activity built by the latest open call; tests reuse it for back presses, menu actions
     * and as the fragment manager that dialogs attach to.
     */
    private MainActivity main;

    /** Signs in, connects the service and opens the drawer section. */
    private View open(int menuId, FRAGMENT section) {
        // Sign-in, service start and connection all happen before the activity is built, so the
        // section opens with a connected service.
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.menuFrame)).getMenu().performIdentifierAction(menuId, 0);
        // Fragment transactions commit asynchronously, so the section is polled by its tag, the
        // FRAGMENT constant's toString, until it is added and visible.
        waitUntil(section + " shown", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(section.toString());
            return shown != null && shown.isVisible();
        });
        // requireView throws if the fragment has no view; the wait above ensures that it has one.
        return main.getSupportFragmentManager().findFragmentByTag(section.toString()).requireView();
    }

    /** Presses a button of the latest (platform) alert dialog. */
    private static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Runs whatever the click posted, such as the dismissal or the next dialog, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row holding the view. */
    private static View row(View view) {
        // Climbs from the found view to the RecyclerView's direct child, which is the row the
        // tests click. The view must sit inside a RecyclerView: above the root the parent is no
        // longer a View, and the walk fails.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    /**
     * The server supplies two news items. They are listed newest first, marked read only after the
     * configured delay, and a pull-to-refresh fetches the dashboards again without duplicating
     * rows.
     */
    @Test
    public void newsFromTheServerAreListedMarkedReadAfterTheDelayAndRefreshedOnPull() {
        View screen = open(R.id.menuNews, FRAGMENT.NEWS);
        RecyclerView list = screen.findViewById(R.id.listView);
        waitUntil("news listed", () -> list.getChildCount() == 2);
        assertEquals("newest first", "New tariffs", ((TextView) list.getChildAt(0).findViewById(R.id.textNewsTitle)).getText().toString());
        assertTrue(texts(list).contains("Welcome to the dispatch service."));
        // The news table counts 2 entries while both items are still new. The same count drops to
        // 0 once the delay has run.
        MainDBAdapter db = MainDBAdapter.getInstance(app);
        assertEquals(2, db.getNewsCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.viewNew).getVisibility());

        // news_reset_delay is read as seconds. Idling the main looper that long fires the
        // scheduled reset, and row 1's new-marker becomes INVISIBLE rather than GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getResources().getInteger(R.integer.news_reset_delay)));
        assertEquals(0, db.getNewsCount());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.viewNew).getVisibility());

        // A pull fetches the dashboards again: the stats come back and the spinner stops.
        driver().setStats(null);
        SwipeFragment.RefreshLayout refresh = (SwipeFragment.RefreshLayout) screen;
        // This builds a synthetic drag: a down at y=10, then 30 moves in 40 px steps up to y=1200,
        // each stamped t+y ms, then an up at t+1300. The drag is long enough that the layout is
        // refreshing on release.
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1200; y += 40)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener once the spinner has slid in, an animation Robolectric does not draw.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil("dashboards again", () -> driver().getStats() != null);
        waitUntil("spinner stopped", () -> !refresh.isRefreshing());
        // Still two items after the refresh, so the reload replaces the news instead of appending
        // it.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Leaving the news screen before the delay has run means nothing is marked read, even when the
     * server's answer arrives after the screen is gone.
     */
    @Test
    public void newsLeftBeforeTheDelayStayUnread() {
        View screen = open(R.id.menuNews, FRAGMENT.NEWS);
        RecyclerView list = screen.findViewById(R.id.listView);
        waitUntil("news listed", () -> list.getChildCount() == 2);
        // The back key is handed straight to the activity's onKeyDown.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A detached view means the news screen is gone and the map shows again.
        waitUntil("back on the map", () -> !screen.isAttachedToWindow());
        // This runs one second past the delay, so any reset scheduled while the screen was open
        // would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getResources().getInteger(R.integer.news_reset_delay) + 1));
        assertEquals(2, MainDBAdapter.getInstance(app).getNewsCount());

        // Left again before the answer is in: the late answer schedules no reset either.
        ((NavigationView) main.findViewById(R.id.menuFrame)).getMenu().performIdentifierAction(R.id.menuNews, 0);
        // A single idle reopens the screen, and the back press follows before the news answer is
        // in; the tag lookup confirms the fragment is removed.
        shadowOf(Looper.getMainLooper()).idle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(FRAGMENT.NEWS.toString()));
        // Gives the late answer time to arrive, then runs the full delay plus one second on the
        // main looper.
        idle(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getResources().getInteger(R.integer.news_reset_delay) + 1));
        assertEquals(2, MainDBAdapter.getInstance(app).getNewsCount());
    }

    /**
     * The settings screen shows stored values, rejects a short phone number, copies the device id
     * to the clipboard, and saves a moved distance slider, which the server then reports back in
     * user info.
     */
    @Test
    public void settingsShowTheValuesValidateThePhoneCopyTheDeviceIdAndSendTheDistance() {
        View host = open(R.id.menuSettings, FRAGMENT.PREFERENCES);
        RecyclerView list = first(host, RecyclerView.class);
        // The device id row appearing is taken as the sign that the preference list is bound.
        waitUntil("preferences listed", () -> find(list, "test-device") != null);
        String shown = texts(list);
        // The expected values are the language, a distance of 3000, an Automatic entry, the app
        // version and the first navigation choice. Each failure prints all of the list's text.
        for (String value : new String[]{"English", "3000", "Automatic", BuildConfigHelper.getInstance().getVersionName(),
                app.getResources().getStringArray(R.array.navigations)[0]})
            assertTrue(value + " in\n" + shown, shown.contains(value));

        row(find(list, "test-device")).performClick();
        // The copied text is item 0 of the primary clip.
        assertEquals("test-device", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(string(R.string.msg_device_id_copied), ShadowToast.getTextOfLatestToast());

        // "+3706" is refused with a toast, and the phone key stays unset, so getString returns its
        // null default. "+37061234567" is stored exactly as typed.
        setPhone(list, "+3706");
        assertEquals(string(R.string.msg_wrong_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("phone", null));
        setPhone(list, "+37061234567");
        assertEquals("+37061234567", PreferenceManager.getDefaultSharedPreferences(app).getString("phone", null));
        waitUntil("phone summary", () -> find(list, "+37061234567") != null);

        SeekBar distance = first(list, SeekBar.class);
        // DPAD_RIGHT moves the first SeekBar in the list, the distance slider, by one key step.
        // The stored value must therefore exceed the starting 3000.
        distance.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int chosen = PreferenceManager.getDefaultSharedPreferences(app).getInt("distance", 0);
        assertTrue("slider moved: " + chosen, chosen > 3000);
        waitUntil("summary follows", () -> find(list, String.valueOf(chosen)) != null);
        // Leaves time for the new distance to reach the server before user info is fetched.
        idle(500);
        // A fresh user info answer replaces the DriverInfoHolder, and the reference comparison
        // detects the replacement. The new holder's distance must equal the chosen value.
        DriverInfoHolder before = driver().getDriverInfo();
        HttpHelper.getInstance().call(app, new UserinfoRequest(app), new UserinfoAnswer(app));
        waitUntil("user info", () -> driver().getDriverInfo() != before);
        assertEquals("the server keeps the new distance", chosen, driver().getDriverInfo().getSearchDistance());
    }

    /**
     * Choosing Lithuanian sends "lt", finishes the activity, and restarts it on the settings
     * section, now labelled in the new language.
     */
    @Test
    public void aNewLanguageIsSentAndTheSettingsReopenWithIt() {
        Locale locale = Locale.getDefault();
        try {
            View host = open(R.id.menuSettings, FRAGMENT.PREFERENCES);
            RecyclerView list = first(host, RecyclerView.class);
            waitUntil("preferences listed", () -> find(list, "English") != null);
            row(find(list, "English")).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The language preference opens a list dialog; the "Lietuvių" entry is found by its
            // label and clicked at its child index.
            ListView choices = first(latestDialog().getWindow().getDecorView(), ListView.class);
            View lithuanian = find(choices, "Lietuvių");
            choices.performItemClick(lithuanian, choices.indexOfChild(lithuanian), 0);
            shadowOf(Looper.getMainLooper()).idle();
            waitUntil("reloaded", main::isFinishing);
            assertEquals("lt", driver().getLanguage());

            // The restart intent names the settings section by its FRAGMENT ordinal in the
            // current_fragment extra, with -1 as the default if the extra is missing.
            Intent reload = shadowOf(main).getNextStartedActivity();
            assertEquals(FRAGMENT.PREFERENCES.ordinal(), reload.getIntExtra("current_fragment", -1));
            // Building a new activity from that intent stands in for the restart. The wait checks
            // that the rebuilt screen shows "Lietuvių".
            MainActivity again = Robolectric.buildActivity(MainActivity.class, reload).setup().get();
            waitUntil("settings again", () -> {
                Fragment shown = again.getSupportFragmentManager().findFragmentByTag(FRAGMENT.PREFERENCES.toString());
                return shown != null && shown.isVisible() && find(shown.requireView(), "Lietuvių") != null;
            });
            DriverInfoHolder before = driver().getDriverInfo();
            HttpHelper.getInstance().call(app, new UserinfoRequest(app), new UserinfoAnswer(app));
            waitUntil("user info", () -> driver().getDriverInfo() != before);
            assertEquals("the server keeps the language", "lt", driver().getDriverInfo().getLanguage());
        } finally {
            // The app sets the default locale to the chosen language.
            Locale.setDefault(locale);
        }
    }

    /**
     * Opens the phone preference and types into its android.R.id.edit field before confirming.
     * This is an androidx AlertDialog, so press, which casts to the platform class, cannot be used
     * here. The 100 ms idle leaves time for the toast or the save.
     */
    private static void setPhone(RecyclerView list, String phone) {
        row(find(list, "Phone number")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Taximeters list one row per car type with its two prices. A zero price is refused inside the
     * dialog, and a valid edit is stored from the server's answer and used in the next order.
     */
    @Test
    public void taximetersListPricesPerCarTypeAndAnEditIsCheckedAndSaved() {
        View screen = open(R.id.menuTaximeters, FRAGMENT.TAXIMETERS);
        RecyclerView list = screen.findViewById(R.id.listView);
        waitUntil("taximeters listed", () -> find(list, "Delivery") != null);
        View delivery = row(find(list, "Delivery"));
        // The Delivery row must show both 2.00 € and 0.90 €; a failure prints the row's text.
        assertTrue(texts(delivery), texts(delivery).contains("2.00 €") && texts(delivery).contains("0.90 €"));
        for (String type : new String[]{"Standard", "Delivery"})
            assertEquals(type + " once", 1, count(texts(list), type));

        delivery.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText price = dialog.findViewById(R.id.editPrice);
        assertEquals("0.90", price.getText().toString());
        // A price of "0" sets an error on the field and leaves the dialog open, so the positive
        // button does not dismiss invalid input.
        price.setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.error_enter_price), price.getError().toString());
        assertTrue("a zero price stays on the dialog", dialog.isShowing());

        price.setText("1.25");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("saved", () -> !dialog.isShowing());
        // Taximeter id 4 is Delivery, the same car type the offer below uses. Its price is read
        // from the driver's stored taximeters.
        TaximeterHolder saved = driver().getTaximeters().stream().filter(t -> t.getId() == 4).findFirst().orElse(null);
        assertNotNull(saved);
        assertEquals("the server's prices are taken", 1.25, saved.getPrice(), 1e-9);
        waitUntil("row redrawn", () -> texts(row(find(list, "Delivery"))).contains("1.25 €"));
        String next = server.offerOrder(USER, JsonParser.parseString("{\"carType\":{\"id\":4,\"title\":\"Delivery\"}}").getAsJsonObject());
        // The offered order must carry 1.25 as its price, compared with a delta of 0.
        assertEquals("the next order carries it", 1.25, server.getOrder(next).getData().getAsJsonObject("prices").get("price").getAsDouble(), 0);
    }

    /**
     * The finances screen shows the stats summary. Creating a 10-credit payment code spends it and
     * shows the code, and after the date filter's OK the code appears under activity, with one
     * income bar per day.
     */
    @Test
    public void financesShowStatsCreateAPaymentCodeAndReportItAfterTheDateFilter() {
        View screen = open(R.id.menuFinances, FRAGMENT.FINANCES);
        // Either "87" or "88" appearing counts as the stats having arrived.
        waitUntil("stats", () -> find(screen, "87") != null || find(screen, "88") != null);
        String summary = texts(screen);
        assertTrue(summary, summary.contains("25.00") && summary.contains("21.40 €") && summary.contains("2\n"));

        screen.findViewById(R.id.btnPaymentCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) latestDialog();
        // The 10-credit choice; the wait below expects the driver's credits to go from 25 to 15.
        create.findViewById(R.id.radio10Credits).performClick();
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code appears in a new dialog, so the wait requires a showing dialog other than the
        // creation one.
        waitUntil("code shown", () -> latestDialog() != create && latestDialog().isShowing());
        String code = ((TextView) latestDialog().findViewById(R.id.textView)).getText().toString();
        assertFalse(code.isEmpty());
        assertTrue(texts(latestDialog()).contains(string(R.string.frag_msg_payment_code)));
        waitUntil("credits spent", () -> driver().getDriverInfo().getCredits() == 15);
        press(DialogInterface.BUTTON_NEGATIVE);

        // Without a code, or restored without its params, the preview closes itself.
        DialogFragment empty = DialogFragmentController.make(new DialogParamsHolder().setMode(DIALOG_MODE.PAYMENT_CODE_PREVIEW)
                .setNegativeResId(R.string.close), main.getSupportFragmentManager()).show();
        DialogFragment bare = new PaymentCodePreviewDialog();
        bare.show(main.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.isAdded() || bare.isAdded());

        // The default range ended when the screen opened: the filter's OK runs it to the end of today.
        screen.findViewById(R.id.btnFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        waitUntil("activity row", () -> texts(screen).contains("-10.00 €"));
        assertTrue(texts(screen).contains("Payment code\n-10.00 €"));

        tabs.getTabAt(1).select();
        waitUntil("income bars", () -> {
            LinearLayout bars = screen.findViewById(R.id.listBars);
            return bars != null && bars.getChildCount() > 0;
        });
        // The range covers the default number of days back plus today. For example, a resource
        // value of 7 gives 8 bars.
        int days = app.getResources().getInteger(R.integer.frag_filter_default_days) + 1;
        assertEquals("one bar a day", days, ((LinearLayout) screen.findViewById(R.id.listBars)).getChildCount());
    }

    /**
     * A custom amount is checked twice: 501 is refused on the dialog itself, and 30 is refused by
     * the server. No code is created, and the driver's 25 credits stay unchanged.
     */
    @Test
    public void paymentCodeAmountsAreCheckedOnTheDialogThenByTheServer() {
        View screen = open(R.id.menuFinances, FRAGMENT.FINANCES);
        String wrong = ErrorMessages.getErrorMessage(app, StatusCodes.WRONG_AMOUNT);
        // The WRONG_AMOUNT message must mention 500, the limit that 501 exceeds.
        assertTrue(wrong, wrong.contains("500"));
        for (String amount : new String[]{"501", "30"}) {
            // Recording the toast count lets each round assert only its own toast.
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(R.id.btnPaymentCode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog create = (AlertDialog) latestDialog();
            create.findViewById(R.id.radioCustomCredits).performClick();
            ((EditText) create.findViewById(R.id.editCreditValue)).setText(amount);
            press(DialogInterface.BUTTON_POSITIVE);
            if (amount.equals("501")) {
                assertEquals("refused before sending", toasts + 1, ShadowToast.shownToastCount());
                assertEquals(wrong, ShadowToast.getTextOfLatestToast());
            } else {
                // Within the limits but more than the driver's 25 credits: the server refuses it,
                // which PaymentCodeCreateAnswer reports with the generic message.
                waitUntil("refusal", () -> ShadowToast.shownToastCount() > toasts);
                assertEquals(string(R.string.error_cannot_connect), ShadowToast.getTextOfLatestToast());
            }
            idle(300);
            // Neither round leaves a code dialog showing.
            assertFalse("no code", latestDialog().isShowing());
        }
        assertEquals(25, driver().getDriverInfo().getCredits(), 0);
    }

    /**
     * Each error code passed to showErrorMessage gives its own toast or dialog, and confirming the
     * dialog finishes the activity, opens the store page or signs out.
     */
    @Test
    public void errorCodesGiveTheirToastDialogOrAction() {
        signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Code 14 only toasts the active-order message.
        ErrorMessages.showErrorMessage(login, 14);
        idle(40);
        assertEquals(string(R.string.error_has_active_order), ShadowToast.getTextOfLatestToast());

        // Maintenance: OK asks Play for an update; without a store the store page opens instead.
        ErrorMessages.showErrorMessage(login, 4);
        idle(40);
        assertTrue(texts(latestDialog()).contains(string(R.string.error_maintenance)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        waitUntil("store page", () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            // The started intent's data must contain "details?id=" followed by the app's package
            // name.
            return next != null && next.getDataString().contains("details?id=" + app.getPackageName());
        });

        // A new version: Close only finishes.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ErrorMessages.showErrorMessage(second, 11);
        idle(40);
        assertTrue(texts(latestDialog()).contains(string(R.string.msg_version)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        // Close starts no further activity.
        assertNull(shadowOf(second).peekNextStartedActivity());

        // An account code: the dialog names the reason and the contacts; OK signs out.
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ErrorMessages.showErrorMessage(third, 36);
        idle(40);
        String text = texts(latestDialog());
        assertTrue(text, text.contains(string(R.string.error_car_blocked)) && text.contains(string(R.string.company_phone)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Signing out clears the stored OAuth token.
        waitUntil("signed out", () -> new PreferencesController(app).getOAuthToken() == null);
    }
}
