/*
 * Follows orders from the offer to the history on the real screens, then checks the fare meter and
 * the order-list rules directly. ready() signs in, starts and connects the service and feeds a
 * first fix. open() and screen() build MoreActivity on a fragment and an order id, and keep its
 * controller and the order id for order(), board() and the pause/resume steps. accepted() and
 * board() move an order through accept, arrival and boarding, and the later steps act on what they
 * leave behind. Dialogs are read through sheet() and press(), which idle the main looper first so
 * the newest dialog is on screen.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import dispatch.Order;

import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.activity.MoreActivity;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.holder.order.OrderStatusHolder;
import org.zennodor.android.holder.order.OrdersHolder;
import org.zennodor.android.interfaces.OnSingleClickListener;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.FRAGMENT;
import org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS;

/** Orders from the offer to the history, and the fare and order-list rules they rest on. */
public class OrderTest extends AppTest {
    /**
     * The start position. Every fix in these tests is this point or one shifted north.
     */
    static final double LAT = 54.6872, LNG = 25.2797;
    /**
     * Set by open(). order() and board() act on this order, so a test must open an order before
     * calling them.
     */
    private String orderId;
    /** The latest screen opened by screen(), to send it to the background and back. */
    private ActivityController<MoreActivity> screen;

    /** Signed in as driver1 with the service connected and a position. */
    void ready() {
        // The default driver and car.
        ready(USER, PASSWORD, CAR);
    }

    void ready(String user, String password, int car) {
        // A fixed day theme: the automatic one would reload the screens at the test's position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "day").commit();
        signIn(user, password, car);
        TaksiService service = startService();
        waitConnected(service);
        feed(fix(LAT, LNG, 5, 0));
        // Waits until the service holds the fed fix, so screens and the meter start with a
        // position.
        waitUntil("position", () -> service.getLocation() != null);
    }

    MoreActivity open(String id) {
        orderId = id;
        waitUntil("order listed", () -> driver().getOrders().get(id) != null);
        return screen(FRAGMENT.ORDER_CURRENT, id);
    }

    MoreActivity screen(FRAGMENT fragment, String id) {
        // The extras choose the fragment and the order; id may be null for the list screens.
        Intent intent = new Intent(app, MoreActivity.class).putExtra("fragment", fragment).putExtra("current_order_id", id);
        // The controller is kept so a test can send this screen to the background and back.
        screen = Robolectric.buildActivity(MoreActivity.class, intent).setup();
        return screen.get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // Idles 100 ms so the RecyclerView lays out before the lookup. Only laid-out rows have a
        // holder, so a missing row fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static View sheet() {
        // Idles first, so a dialog just asked for is on screen before its window is read.
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog().getWindow().getDecorView();
    }

    /** Offered, opened and accepted through the new-order panel (the order's trip data sets the time). */
    MoreActivity accepted(JsonObject fields) {
        // Accepts without choosing a time, then waits for the in-progress panel.
        MoreActivity more = open(server.offerOrder(USER, fields));
        more.findViewById(R.id.viewOrderNew).findViewById(R.id.btnSubmit).performClick();
        waitUntil("in progress", () -> visible(more.findViewById(R.id.viewOrderInProgress)));
        return more;
    }

    /** Arrived (with the first encourage reason), then the client boards. */
    void board(MoreActivity more) {
        board(more, false);
    }

    /** With waitOut, the encourage window runs out first and the second step goes out by itself. */
    void board(MoreActivity more, boolean waitOut) {
        View progress = more.findViewById(R.id.viewOrderInProgress);
        progress.findViewById(R.id.btnSubmit).performClick();
        click(sheet(), "I have arrived");
        waitUntil("arrived", () -> string(R.string.text_start_trip)
                .contentEquals(((TextView) progress.findViewById(R.id.btnSubmit)).getText()));
        if (waitOut) {
            // Idles a second past the encourage repeat delay, so the window has surely run out
            // before the check for the second step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Configs.getEncourageRepeatDelay() + 1000));
            waitUntil("second encourage", () -> driver().getOrders().get(orderId).getStatus().isEncourage2());
        }
        // The same button boards the client once the single-click interval has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnSingleClickListener.CLICK_INTERVAL));
        // The second press boards the client and shows the boarded panel.
        progress.findViewById(R.id.btnSubmit).performClick();
        waitUntil("boarded", () -> visible(more.findViewById(R.id.viewOrderClientBoarded)));
    }

    /** Presses a button of the alert dialog shown last. */
    static void press(int which) {
        // Idling through sheet() makes sure the dialog is showing and its buttons exist.
        sheet();
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Order order() {
        // The server's copy of the current order, to check what the app sent.
        return server.getOrder(orderId);
    }

    static JsonObject fields(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void offerShowsDetailsIsAcceptedWithATimeAndASecondOneRejectedAfterAConfirm() {
        ready();
        // With tripData null the duration shows as unknown. The price is formatted with two
        // decimals, "6.50".
        MoreActivity more = open(server.offerOrder(USER, fields("{\"tripData\":null}")));
        View offer = more.findViewById(R.id.viewOrderNew);
        assertTrue(visible(offer));
        assertEquals("6.50", text(offer, R.id.textPrice));
        assertEquals(string(R.string.template_duration_unknown), text(offer, R.id.textDuration));
        offer.findViewById(R.id.btnSubmit).performClick();
        // The first of the arrival minute choices is picked, and it reaches the server as
        // timeToArrive.
        int minutes = app.getResources().getIntArray(R.array.arrival_minutes)[0];
        click(sheet(), string(R.string.template_arrival_minutes, minutes));
        waitUntil("accepted", () -> order().getState() == Order.ORDER_IN_PROGRESS);
        assertEquals(USER, order().getDriver());
        assertEquals(minutes, order().getData().get("timeToArrive").getAsInt());
        waitUntil("in-progress panel", () -> visible(more.findViewById(R.id.viewOrderInProgress)));

        // An offer while driving to the client comes as a sheet over this screen.
        String second = server.offerOrder(USER, fields("{\"approximatePrice\":9.9}"));
        // Waits for a dialog that has btnCancel, the offer sheet, so no other dialog is mistaken
        // for it.
        waitUntil("offer sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel) != null);
        Dialog sheet = latestDialog();
        assertEquals("9.90", text(sheet.getWindow().getDecorView(), R.id.textPrice));
        // Cancel first asks for a confirmation. Only the positive answer rejects the offer.
        sheet.findViewById(R.id.btnCancel).performClick();
        assertEquals(string(R.string.msg_order_reject), text(sheet(), android.R.id.message));
        press(Dialog.BUTTON_POSITIVE);
        // The sheet closes and the order is dropped locally. After 300 ms more it has not come
        // back.
        waitUntil("rejected", () -> !sheet.isShowing() && driver().getOrders().get(second) == null);
        idle(300);
        assertNull("not offered again", driver().getOrders().get(second));
        assertFalse(more.isFinishing());
    }

    @Test
    public void refusedAcceptShowsTheServersReasonAndLeavesTheOrderOffered() {
        // A second driver with car 21, whose accept the server refuses for too little credit.
        ready(USER2, PASSWORD2, 21);
        MoreActivity more = open(server.offerOrder(USER2, new JsonObject()));
        View accept = more.findViewById(R.id.viewOrderNew).findViewById(R.id.btnSubmit);
        accept.performClick();
        // The accept button is disabled when the refusal arrives. The toast carries the server's
        // figures, 3.0 and 5.0.
        waitUntil("refusal", () -> !accept.isEnabled());
        idle(100);
        assertEquals(string(R.string.error_credits_too_low, 3.0, 5.0), ShadowToast.getTextOfLatestToast());
        // The refused order stays new on the server, with no driver.
        assertEquals(Order.ORDER_NEW, order().getState());
        assertNull(order().getDriver());
    }

    @Test
    public void orderInProgressDelaysArrivesBoardsAndCancelsWithAReason() {
        ready();
        // The navigation switch is turned on first, so boarding opens the navigation link.
        switchNavigationOn();
        MoreActivity more = accepted(new JsonObject());
        View progress = more.findViewById(R.id.viewOrderInProgress);
        View delay = progress.findViewById(R.id.btnDelayed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(560));   // The last minute before arrival.
        assertTrue("delay offered", visible(delay));
        delay.performClick();
        // Picks the last arrival choice, and waits until the server has it as timeToArrive.
        int[] choices = app.getResources().getIntArray(R.array.arrival_minutes);
        int minutes = choices[choices.length - 1];
        click(sheet(), string(R.string.template_arrival_minutes, minutes));
        waitUntil("delayed", () -> order().getData().get("timeToArrive").getAsInt() == minutes);

        // Boards with waitOut, so both encourage steps go out before boarding.
        board(more, true);
        assertEquals(Order.CLIENT_BOARDED, order().getState());
        // The server status holds both 512 and 1024, the steps sent by board(more, true).
        assertEquals(512 | 1024, order().getStatus() & (512 | 1024));
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        // The fare meter runs for this order once the client is on board.
        waitUntil("fare running", () -> meter.isRunning() && orderId.equals(meter.getOrder().getId()));
        // The navigation link points at the order's destination coordinates.
        assertEquals("google.navigation:q=54.670000,25.290000", nextView().getDataString());

        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnMore).performClick();
        // Cancel is reached through the boarded panel's more menu.
        click(sheet(), string(R.string.text_cancel_order));
        // After both encourage steps the drive's reasons are gone and "no client" is offered.
        String reasons = texts(sheet());
        assertTrue(reasons, reasons.contains("Other") && reasons.contains("did not come") && !reasons.contains("Heavy traffic"));
        click(sheet(), "Other");
        waitUntil("canceled", () -> order().getState() == Order.ORDER_CANCELED);
        // The "Other" reason goes to the server with id 5, and the screen closes afterwards.
        assertEquals(Integer.valueOf(5), order().getCancelReasonId());
        waitUntil("screen closed", more::isFinishing);
    }

    @Test
    public void releaseSendsTheMeteredPriceThenTheTripInfoAndAClientCancellationIsExplained() {
        ready();
        MoreActivity more = accepted(new JsonObject());
        board(more);
        // Two fixes about 1.1 km apart at 12 m/s, so the meter has run a fare before the release.
        feed(fix(LAT + 0.01, LNG, 5, 12));
        feed(fix(LAT + 0.02, LNG, 5, 12));
        // The meter's fare read before release. The server's price must match it within 0.05.
        double fare = PriceCalculatorController.getInstance().getTotalPrice();

        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        waitUntil("released", () -> order().getState() == Order.CLIENT_RELEASED);
        assertEquals(fare, order().getPrice(), 0.05);
        // A plain release is recorded with the STANDARD payment type.
        assertEquals("STANDARD", order().getPaymentType());
        // The trip info dialog shows the released price. Its OK button closes the screen.
        waitUntil("trip info", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
        assertEquals(Functions.getInstance().formatPrice(order().getPrice()), text(sheet(), R.id.textPrice));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(more.isFinishing());

        MoreActivity canceled = accepted(new JsonObject());
        // A second trip is cancelled by the client. The notice quotes the client's reason in its
        // message.
        server.cancelOrderByClient(orderId);
        waitUntil("cancel notice", () -> texts(latestDialog()).contains(string(R.string.text_order_canceled)));
        assertEquals(string(R.string.msg_order_canceled, "The client cancelled"), text(sheet(), android.R.id.message));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(canceled.isFinishing());
    }

    @Test
    public void fareFollowsTheTaximeterOfTheCarTypeOverDistanceAndWaiting() {
        ready();
        MoreActivity more = accepted(new JsonObject());
        board(more);
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        waitUntil("fare running", meter::isRunning);
        OrderHolder order = meter.getOrder();
        // The order carries the driver's taximeter price for Standard, 0.8 per km.
        assertEquals("driver1's taximeter for Standard", 0.8, order.getPrices().getPrice(), 0);
        TextView price = more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.textPrice);
        // Right after boarding, the panel shows the minimum trip price, 4.
        waitUntil("the minimum trip price", () -> Functions.getInstance().formatPrice(4).contentEquals(price.getText()));

        for (int km = 1; km <= 6; km++)
            feed(fix(LAT + km / 111.32, LNG, 5, 15));
        double driven = meter.getDrivingDistance();
        // Only a lower bound is checked. The expected price is then rebuilt from the meter's own
        // distance and waiting time.
        assertTrue(driven > 4000);
        // Boarding 1.5, plus 0.8 per km, plus waiting at 9 per hour. For example, 5 km and 40 s of
        // waiting gives 1.5 + 4 + 0.1 = 5.6.
        double expected = 1.5 + 0.8 * driven / 1000 + meter.getDrivingStillTime() * 9 / 3600;
        assertEquals(expected, meter.getTotalPrice(), 0.01);
        assertEquals(Functions.getInstance().formatPrice(meter.getTotalPrice()), price.getText().toString());
    }

    @Test
    public void withItsSwitchOnBoardingHandsOffToWazeOrElseItsStorePage() {
        ready();
        // The navigation choice is set to "waze", but the automatic hand-off still depends on its
        // own switch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("navigation", "waze").commit();
        // With activity checks on, Robolectric only starts intents that resolve. Removing the
        // app's resolve info later sends the app to the store page instead.
        shadowOf(app).checkActivities(true);
        Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?navigate=yes&ll=54.670000,25.290000"));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        // Both links resolve at first, each to a minimal activity built by app().
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(waze, app("com.waze"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, app("com.android.vending"));
        board(accepted(new JsonObject()));
        // With the switch off, boarding starts no view intent.
        assertNull("the switch is off: no hand-off", nextView());
        // The client cancels so the next accepted order starts from a clean screen.
        cancelByClient();

        switchNavigationOn();
        board(accepted(new JsonObject()));
        assertEquals(waze.getData(), nextView().getData());
        cancelByClient();

        // Once the app's link no longer resolves, boarding opens its store page.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(waze, "com.waze");
        board(accepted(new JsonObject()));
        assertEquals(store.getData(), nextView().getData());
    }

    /** The next activity started to view a link (navigation hand-offs), null when none was. */
    private Intent nextView() {
        // Drains the started activities, skipping any that are not ACTION_VIEW.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
            if (Intent.ACTION_VIEW.equals(intent.getAction()))
                return intent;
        return null;
    }

    private void cancelByClient() {
        server.cancelOrderByClient(orderId);
        waitUntil("cancel notice", () -> texts(latestDialog()).contains(string(R.string.text_order_canceled)));
    }

    /** Turns the navigation hand-off on with its switch on the Settings screen, as the drawer opens it. */
    private void switchNavigationOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.menuFrame)).getMenu().performIdentifierAction(R.id.menuSettings, 0);
        String title = string(R.string.pref_navigation_open_automatic);
        // Walks up from the title's view to the list row, the direct child of the RecyclerView.
        Supplier<View> row = () -> {
            View view = find(main.getWindow().getDecorView(), title);
            while (view != null && !(view.getParent() instanceof RecyclerView))
                view = (View) view.getParent();
            return view;
        };
        waitUntil("the switch shown", () -> row.get() != null);
        assertFalse(first(row.get(), SwitchCompat.class).isChecked());
        // Tapping the row toggles its switch and stores true under navigation_open_automatic.
        row.get().performClick();
        waitUntil("the switch on", () -> first(row.get(), SwitchCompat.class).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("navigation_open_automatic", false));
        // The settings screen is torn down so it does not linger into the order steps.
        controller.pause().stop().destroy();
    }

    @Test
    public void companyClientConfirmsAFourDigitCodeBeforeExpiryAndWaitsForPayment() {
        ready();
        // clientCompany makes the company payment type available at release.
        MoreActivity more = accepted(fields("{\"clientCompany\":true}"));
        board(more);
        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        click(sheet(), string(R.string.payment_type_client_company));
        Dialog code = latestDialog();
        // The code dialog starts with the client's phone filled in.
        assertEquals("+37060000100", ((EditText) code.findViewById(R.id.editPhone)).getText().toString());
        press(Dialog.BUTTON_POSITIVE);
        // Sending shows the code fields, and the server now holds a code.
        waitUntil("code sent", () -> order().getCode() != null && visible(code.findViewById(R.id.viewCode)));

        // Any code other than the server's will do. "1111" is used if the real one is "0000".
        String wrong = order().getCode().equals("0000") ? "1111" : "0000";
        enterCode(code, wrong);
        // A wrong code shows the "not match" toast and brings up the neutral button for a new
        // code.
        waitUntil("wrong code refused", () -> visible(((AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        assertEquals(string(R.string.msg_code_not_match), ShadowToast.getTextOfLatestToast());
        // After a trip to the background and back, the neutral button is still offered.
        screen.pause().stop().start().resume();
        assertTrue("still offered after a return", visible(((AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));

        // Asking for a new code hides the button again.
        press(Dialog.BUTTON_NEUTRAL);
        waitUntil("new code", () -> !visible(((AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        screen.pause().stop().start().resume();               // The countdown goes on after a return.
        // Idles a second past the code's lifetime. The neutral button returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Configs.getCodeExpireDelay() + 1));
        assertTrue("expired", visible(((AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        // Even the right code is refused once it has expired.
        enterCode(code, order().getCode());
        assertEquals(string(R.string.msg_confirm_code_expired), ShadowToast.getTextOfLatestToast());

        press(Dialog.BUTTON_NEUTRAL);
        waitUntil("another code", () -> !visible(((AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        enterCode(code, order().getCode());
        // A fresh code entered in time releases the order as CLIENT_COMPANY.
        waitUntil("released by the company", () -> order().getState() == Order.CLIENT_RELEASED);
        assertEquals("CLIENT_COMPANY", order().getPaymentType());
        // The app waits for payment until the server confirms it, then shows the trip info.
        waitUntil("waiting for payment", () -> texts(latestDialog()).contains(string(R.string.text_please_wait)));

        server.confirmPayment(orderId);
        waitUntil("trip info after payment", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
    }

    /**
     * The minimal ResolveInfo the package manager shadow needs to resolve an intent to a package.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private void enterCode(Dialog dialog, String code) {
        // One character per field. A code shorter than four characters would make substring throw.
        int[] fields = {R.id.editCode1, R.id.editCode2, R.id.editCode3, R.id.editCode4};
        for (int i = 0; i < 4; i++)
            ((EditText) dialog.findViewById(fields[i])).setText(code.substring(i, i + 1));
        press(Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void couponIsCheckedLocallyAnUnknownOneRefusedAndAKnownOneReleasesWithItsDiscount() {
        ready();
        MoreActivity more = accepted(fields("{\"clientCompany\":true}"));
        board(more);
        for (int km = 1; km <= 6; km++)   // A fare above the coupon's 5 euros.
            feed(fix(LAT + km / 111.32, LNG, 5, 15));
        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        click(sheet(), string(R.string.payment_type_coupon));
        Dialog coupon = latestDialog();
        EditText text = coupon.findViewById(R.id.editText);
        // "ABC" is refused locally as too short, with no server call.
        text.setText("ABC");
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_coupon_too_short), ShadowToast.getTextOfLatestToast());

        // An unknown coupon is refused by the server. The field is emptied and the order stays
        // boarded.
        text.setText("NOSUCH1");
        press(Dialog.BUTTON_POSITIVE);
        waitUntil("unknown coupon", () -> string(R.string.msg_coupon_not_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        assertEquals(Order.CLIENT_BOARDED, order().getState());

        // A known coupon releases the order with the COUPON payment type.
        text.setText("SAVE500");
        press(Dialog.BUTTON_POSITIVE);
        waitUntil("released with the coupon", () -> order().getState() == Order.CLIENT_RELEASED);
        assertEquals("COUPON", order().getPaymentType());
        waitUntil("trip info", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
        assertTrue(order().getPrice() > 5);
        // The cash to pay is the price less the coupon's 5; a price of 8.20 leaves 3.20.
        assertEquals(Functions.getInstance().formatPrice(order().getPrice() - 5), text(sheet(), R.id.textPayCash));
    }

    @Test
    public void priorOrdersAreListedReservedThenConfirmedOrHidden() {
        ready();
        long now = System.currentTimeMillis();
        // Two prior orders, three and four hours ahead. The earlier one, with the comment, is row
        // 0.
        String first = server.createPriorOrder(now + 3 * 3600_000L, fields("{\"comments\":\"Airport\"}"));
        String second = server.createPriorOrder(now + 4 * 3600_000L, new JsonObject());
        waitUntil("prior orders listed", () -> driver().getOrders().get(first) != null && driver().getOrders().get(second) != null);
        RecyclerView list = screen(FRAGMENT.ORDERS_PRIOR, null).findViewById(R.id.listView);
        View row = row(list, 0);
        assertEquals("Airport", text(row, R.id.textComment));
        // The reserved mark starts hidden. Tapping the row reveals its accept controls.
        assertFalse(visible(row.findViewById(R.id.textReserved)));
        row.findViewById(R.id.layoutOrder).performClick();
        assertTrue(visible(row.findViewById(R.id.layoutOrderAccept)));
        // btnSubmit3 reserves the order. The server then holds this device's id on it.
        row.findViewById(R.id.btnSubmit3).performClick();
        waitUntil("reserved", () -> visible(row(list, 0).findViewById(R.id.textReserved)));
        assertEquals(driver().getDeviceId(), server.getOrder(first).getData().get("deviceId").getAsString());

        // btnSubmit2 confirms the reservation after a dialog. Yes makes the driver take the order.
        row(list, 0).findViewById(R.id.btnSubmit2).performClick();
        assertEquals(string(R.string.msg_accept_order_prior_reservation), text(sheet(), android.R.id.message));
        press(Dialog.BUTTON_POSITIVE);
        waitUntil("taken", () -> USER.equals(server.getOrder(first).getDriver()));
        // The server status now has the TAKED bit.
        assertTrue((server.getOrder(first).getStatus() & Order.TAKED) != 0);

        // The second one is reserved, then its confirmation closed: it is hidden.
        row(list, 1).findViewById(R.id.btnSubmit3).performClick();
        waitUntil("second reserved", () -> visible(row(list, 1).findViewById(R.id.btnSubmit2)));
        row(list, 1).findViewById(R.id.btnSubmit2).performClick();
        // Answering no to the confirmation hides the order locally and empties its deviceId on the
        // server.
        press(Dialog.BUTTON_NEGATIVE);
        waitUntil("hidden", () -> driver().getOrders().get(second) == null && list.getAdapter().getItemCount() == 1);
        assertEquals("", server.getOrder(second).getData().get("deviceId").getAsString());
    }

    @Test
    public void historyListsPastOrdersByDateAndShowsOneWithItsRoute() {
        ready();
        // With its default one-week filter, the history is empty before the trip below.
        MoreActivity lastWeek = screen(FRAGMENT.ORDERS_HISTORY, null);
        idle(500);
        assertTrue("the seeded orders are older than the default week", visible(lastWeek.findViewById(R.id.viewEmpty)));
        MoreActivity trip = accepted(new JsonObject());
        board(trip);
        feed(fix(LAT + 0.01, LNG, 5, 12));
        feed(fix(LAT + 0.02, LNG, 5, 12));
        trip.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        waitUntil("trip info", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
        press(Dialog.BUTTON_POSITIVE);

        MoreActivity more = screen(FRAGMENT.ORDERS_HISTORY, null);
        RecyclerView list = more.findViewById(R.id.listView);
        more.findViewById(R.id.btnFilter).performClick();
        sheet();
        Dialog filter = latestDialog();
        // The range is widened into the past, and runs to tomorrow so that today's trip falls
        // inside it.
        pickDate(filter, R.id.textDateFrom, 2024, Calendar.APRIL, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(filter, R.id.textDateTo, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) filter).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Four orders: the trip just finished and the older ones in range. Row 0 is the new trip.
        waitUntil("four orders", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(string(R.string.frag_status_canceled), text(row(list, 1), R.id.textStatus));
        assertEquals(Functions.getInstance().formatPrice(11.6), text(row(list, 2), R.id.textPrice));

        // Opening row 0 shows the details of the trip just finished, which is still order().
        row(list, 0).performClick();
        waitUntil("the order's details", () -> more.findViewById(R.id.viewOrderInfo) != null && visible(more.findViewById(R.id.viewOrderInfo)));
        assertEquals(Functions.getInstance().formatPrice(order().getPrice()), text(more.findViewById(R.id.viewOrderInfo), R.id.textPrice));
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        first(more.getWindow().getDecorView(), MapView.class).getMapAsync(map::set);
        // The route is one polyline through the fixes. It passes LAT + 0.01 and ends at LAT +
        // 0.02.
        waitUntil("route", () -> map.get() != null && map.get().getPolylines().size() == 1);
        List<com.google.android.gms.maps.model.LatLng> points = map.get().getPolylines().get(0).getPoints();
        assertTrue(points.stream().anyMatch(point -> Math.abs(point.latitude - LAT - 0.01) < 1e-6));
        assertEquals(LAT + 0.02, points.get(points.size() - 1).latitude, 1e-6);
        // Two markers are drawn alongside the route.
        assertEquals(2, map.get().getMarkers().size());
    }

    private static void pickDate(Dialog filter, int field, int year, int month, int day) {
        filter.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // The date is set on the picker, then confirmed with its positive button.
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orderScreenShowsTheOrderOfItsArgument() {
        ready();
        String id = server.offerOrder(USER, fields("{\"comments\":\"Gate 2\"}"));
        waitUntil("order listed", () -> driver().getOrders().get(id) != null);
        // The ORDER fragment shows the order named by the intent's id, with its price, comment and
        // address.
        View info = screen(FRAGMENT.ORDER, id).findViewById(R.id.viewOrderInfo);
        assertTrue(visible(info));
        assertEquals(Functions.getInstance().formatPrice(6.5), text(info, R.id.textPrice));
        assertEquals("Gate 2", text(info, R.id.textComment));
        assertTrue(texts(info).contains("Gedimino pr."));

        // An id the driver does not hold shows the empty view instead.
        MoreActivity unknown = screen(FRAGMENT.ORDER, "no-such-order");
        assertTrue(visible(unknown.findViewById(R.id.viewEmpty)));
        assertFalse(visible(unknown.findViewById(R.id.viewOrderInfo)));
    }

    /** A fix metres north of the start at the given speed, in or out of the driver's city. */
    private static LocationHolder at(double metres, float speed, boolean inCity, float accuracy) {
        // 111 320 m per degree of latitude. For example, 2000 m moves the fix north by about 0.018
        // degrees.
        return new LocationHolder(fix(LAT + metres / 111_320.0, LNG, accuracy, speed), null, inCity, true, 8);
    }

    private static double km(LocationHolder from, LocationHolder to) {
        // Straight-line distance between two fixes, in km.
        return from.getLocation().distanceTo(to.getLocation()) / 1000.0;
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void fareMeterPricesWaitingAndDrivingByMotionCityAndCarType() {
        // Prices: 2 per km, 12 per hour of waiting, a minimum of 4, boarding 1.5, group 1.
        String prices = "\"prices\":{\"price\":2,\"externalPrice\":3,\"stillPrice\":12,\"minTripPrice\":4,\"boardingPrice\":1.5,\"groupPrice\":1}";
        OrderHolder taxi = JsonBuilders.getInstance().getAdapter().fromJson("{\"id\":\"m1\",\"status\":4,\"group\":true,"
                + prices + ",\"carType\":{\"id\":1,\"nonTaxi\":false}}", OrderHolder.class);
        PriceCalculatorController meter = new PriceCalculatorController(app);
        meter.reset(taxi, null);
        // Boarding 1.5 plus group 1 gives 2.5, which is below the minimum, so the total shows 4.
        assertEquals("boarding and group fees under the minimum trip price", 4, meter.getTotalPrice(), 1e-9);
        meter.start();
        pass(90);
        LocationHolder p0 = at(0, 0, true, 5), p2 = at(2000, 10, true, 5), p4 = at(4000, 10, false, 5);
        meter.sum(p0);
        // The 90 s before the first fix count as waiting.
        assertEquals(90, meter.getDrivingStillTime(), 0.01);
        meter.sum(at(1000, 10, true, 5));                   // Billed as waiting (0 s); 36 km/h starts driving.
        meter.sum(p2);
        // Fees 2.5, plus 90 s of waiting at 12 per hour (0.3), plus 2 per km for the roughly 1 km
        // from the 1000 m point. That is about 4.8, above the minimum. The order's own price
        // follows the meter.
        double total = 2.5 + 0.3 + 2 * km(at(1000, 0, true, 5), p2);
        assertEquals(total, meter.getTotalPrice(), 1e-6);
        assertEquals(total, taxi.getPrice(), 1e-6);
        meter.sum(at(3000, 10, true, 500));                 // Too inaccurate: no distance.
        meter.pause();
        pass(60);
        meter.sum(p4);                                      // Paused: nothing.
        assertEquals(total, meter.getTotalPrice(), 1e-6);
        meter.resume();
        meter.sum(p4);                                      // The way driven while paused is not charged.
        assertEquals(total, meter.getTotalPrice(), 1e-6);
        meter.sum(at(4000, 1, false, 5));                   // 3.6 km/h is under 12 / 3 = 4 km/h: waiting
        assertEquals(PriceCalculatorController.MOTION.STILL, meter.getMotion());
        pass(30);
        meter.sum(at(4000, 1, false, 5));
        // 30 s of waiting at 12 per hour adds 0.1.
        assertEquals(total + 0.1, meter.getTotalPrice(), 1e-6);
        meter.pause();
        pass(60);
        meter.resume();
        meter.sum(at(4000, 1, false, 5));                   // Nor is the time waited while paused.
        assertEquals(total + 0.1, meter.getTotalPrice(), 1e-6);
        // 90 s + 30 s of waiting. The 60 s spent paused are not counted.
        assertEquals(120, meter.getDrivingStillTime(), 0.01);
        // Once stopped, further fixes leave the price unchanged.
        meter.stop(false);
        meter.sum(at(5000, 10, false, 5));
        assertEquals(total + 0.1, meter.getTotalPrice(), 1e-6);

        // A non-taxi order resumes its price above the minimum and charges waiting and distance on every fix.
        OrderHolder van = JsonBuilders.getInstance().getAdapter().fromJson("{\"id\":\"m2\",\"status\":4,\"price\":7,"
                + prices + ",\"carType\":{\"id\":2,\"nonTaxi\":true}}", OrderHolder.class);
        meter.reset(van, null);
        meter.start();
        pass(60);
        meter.sum(p0);
        LocationHolder q1 = at(1000, 1.5f, true, 5), q2 = at(2000, 1.5f, true, 5);
        meter.sum(q1);
        assertEquals("5.4 km/h reaches the non-taxi minimum speed", PriceCalculatorController.MOTION.DRIVE, meter.getMotion());
        pass(30);
        meter.sum(q2);
        // 7 + 0.2 for 60 s of waiting + 2 per km for each step + 0.1 for 30 s. With steps of about
        // 1 km, that comes to about 11.3.
        assertEquals(7 + 0.2 + 2 * km(p0, q1) + 0.1 + 2 * km(q1, q2), meter.getTotalPrice(), 1e-6);
    }

    @Test
    public void ordersAreKeptInPlaceSortedAndCountedByStatus() {
        long now = System.currentTimeMillis();
        // Six orders with different status values and arrival times. Two are prior, one of them
        // with a deviceId.
        String[] json = {
                "{\"id\":\"prior\",\"status\":1,\"prior\":true,\"deviceId\":\"\",\"arrivalTime\":" + (now + 7200_000) + "}",
                "{\"id\":\"driving\",\"status\":514,\"arrivalTime\":" + (now + 600_000) + "}",
                "{\"id\":\"boarded\",\"status\":4,\"arrivalTime\":" + (now + 1200_000) + "}",
                "{\"id\":\"offered\",\"status\":1,\"arrivalTime\":" + (now + 300_000) + "}",
                "{\"id\":\"unpaid\",\"status\":8,\"payConfirmed\":false,\"arrivalTime\":" + now + "}",
                "{\"id\":\"taken\",\"status\":129,\"prior\":true,\"deviceId\":\"x\",\"arrivalTime\":" + (now + 3600_000) + "}"};
        JsonArray list = new JsonArray();
        for (String order : json)
            list.add(JsonParser.parseString(order));
        OrdersHolder orders = new OrdersHolder();
        orders.set(list);
        // The sort puts the unpaid order first and the two prior ones last, so it is not by
        // arrival time alone.
        assertEquals("unpaid boarded driving offered taken prior", ids(orders.getSorted()));
        // The active list holds only unpaid, boarded and driving.
        assertEquals("unpaid boarded driving", ids(orders.getActiveSorted()));
        // Only one of the two prior orders is counted.
        assertEquals(1, orders.getPriorCount());
        assertTrue(orders.get("unpaid").isCompleted());

        OrderHolder driving = orders.get("driving");
        // Removing element 0 drops "prior". Element 0 is then "driving", which gets a new status.
        list.remove(0);
        list.get(0).getAsJsonObject().addProperty("status", 4 | 512 | 1024);
        orders.set(list);
        assertNull(orders.get("prior"));
        // The holder for "driving" is the same object, now with the new status.
        assertTrue("updated in place", driving == orders.get("driving") && driving.getStatus().isClientBoarded());

        OrderStatusHolder status = new OrderStatusHolder(ORDER_STATUS.ORDER_CANCELED.getValue() | 32 | 8 | 4);
        assertEquals(ORDER_STATUS.ORDER_CANCELED, status.getCurrent());
        assertTrue(status.isCanceledByClient() && !status.isClientBoarded() && !status.isEncourage());
        status = new OrderStatusHolder(2 | 64 | 512);
        assertTrue(status.isOrderInProgress() && status.isNearClient() && status.isEncourage1() && !status.isEncourage2());
        // getCurrentEncourage returns 1024 when that bit is set, else 512 when set, else its
        // argument: 512 here, 1024 for driving, 256 for a bare 2.
        assertEquals(512, status.getCurrentEncourage(256));
        assertEquals(1024, driving.getStatus().getCurrentEncourage(256));
        assertEquals(256, new OrderStatusHolder(2).getCurrentEncourage(256));
    }

    private static String ids(List<OrderHolder> orders) {
        // Joins the ids with single spaces, giving the string the ordering asserts compare.
        StringBuilder out = new StringBuilder();
        for (OrderHolder order : orders)
            out.append(out.length() == 0 ? "" : " ").append(order.getId());
        return out.toString();
    }
}
