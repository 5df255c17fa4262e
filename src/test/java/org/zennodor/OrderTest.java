package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.prilevel.androidtools.tools.JsonBuilders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dispatch.Order;

import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.activity.MoreActivity;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.helper.NavigationHelper;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.FRAGMENT;

/** Jobs 19-25: an order from offer to release. */
public class OrderTest extends AppTest {
    static final double LAT = 54.6872, LNG = 25.2797;
    private String orderId;

    /** Signed in as driver1 with the service connected and a position. */
    TaksiService ready() {
        // A fixed day theme: the automatic one would reload the screens at the test's position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "day").commit();
        signIn();
        TaksiService service = startService();
        waitConnected(service);
        feed(fix(LAT, LNG, 5, 0));
        waitUntil("position", () -> service.getLocation() != null);
        return service;
    }

    MoreActivity open(String id) {
        orderId = id;
        waitUntil("order listed", () -> driver().getOrders().get(id) != null);
        Intent intent = new Intent(app, MoreActivity.class)
                .putExtra("fragment", FRAGMENT.ORDER_CURRENT).putExtra("current_order_id", id);
        return Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static View sheet() {
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog().getWindow().getDecorView();
    }

    /** Offered, opened and accepted through the new-order panel (the order's trip data sets the time). */
    MoreActivity accepted(JsonObject fields) {
        MoreActivity more = open(server.offerOrder(USER, fields));
        more.findViewById(R.id.viewOrderNew).findViewById(R.id.btnSubmit).performClick();
        waitUntil("in progress", () -> visible(more.findViewById(R.id.viewOrderInProgress)));
        return more;
    }

    /** Arrived (with the first encourage reason), then the client boards. */
    void board(MoreActivity more) {
        View progress = more.findViewById(R.id.viewOrderInProgress);
        progress.findViewById(R.id.btnSubmit).performClick();
        click(sheet(), "I have arrived");
        waitUntil("arrived", () -> string(R.string.text_start_trip)
                .contentEquals(((TextView) progress.findViewById(R.id.btnSubmit)).getText()));
        idle(600);
        progress.findViewById(R.id.btnSubmit).performClick();
        waitUntil("boarded", () -> visible(more.findViewById(R.id.viewOrderClientBoarded)));
    }

    Order order() {
        return server.getOrder(orderId);
    }

    static JsonObject fields(String json) {
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void job19_offerShowsDetailsRejectsAfterConfirmAndAcceptsWithATime() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ready();
        JsonObject noTripData = new JsonObject();
        noTripData.add("tripData", JsonNull.INSTANCE);
        MoreActivity first = open(server.offerOrder(USER, noTripData));
        View offer = first.findViewById(R.id.viewOrderNew);
        assertTrue(visible(offer));
        assertEquals("6.50", ((TextView) offer.findViewById(R.id.textPrice)).getText().toString());
        assertEquals(string(R.string.template_duration_unknown), ((TextView) offer.findViewById(R.id.textDuration)).getText().toString());
        offer.findViewById(R.id.btnCancel).performClick();
        android.app.Dialog d0 = latestDialog();
        System.out.println("DBG dialog1: " + texts(sheet()) + " " + d0.getClass() + " showing " + d0.isShowing() + " " + (d0 instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d0).getButton(-1) : null));
        if (d0 instanceof android.app.AlertDialog) { android.widget.Button b = ((android.app.AlertDialog) d0).getButton(-1); System.out.println("DBG btn " + b.getText() + " vis " + b.getVisibility() + " parentvis " + ((View) b.getParent()).getVisibility()); }
        click(sheet(), string(R.string.reject));
        String rejected = orderId;
        idle(3000);
        System.out.println("DBG after: " + first.isFinishing() + " " + driver().getOrders().get(rejected) + " " + server.getOrder(rejected).getStatus()+ " dlg " + texts(sheet()));
        waitUntil("rejected", () -> first.isFinishing() && driver().getOrders().get(rejected) == null);

        MoreActivity second = open(server.offerOrder(USER, noTripData));
        second.findViewById(R.id.viewOrderNew).findViewById(R.id.btnSubmit).performClick();
        int minutes = app.getResources().getIntArray(R.array.arrival_minutes)[0];
        click(sheet(), string(R.string.template_arrival_minutes, minutes));
        waitUntil("accepted", () -> order().getState() == Order.ORDER_IN_PROGRESS);
        assertEquals(USER, order().getDriver());
        assertEquals(minutes, order().getData().get("timeToArrive").getAsInt());
        waitUntil("in-progress panel", () -> visible(second.findViewById(R.id.viewOrderInProgress)));
    }

    @Test
    public void job20_orderInProgressDelaysArrivesBoardsAndCancelsWithAReason() {
        ready();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_open_automatic", true).commit();
        MoreActivity more = accepted(new JsonObject());
        View progress = more.findViewById(R.id.viewOrderInProgress);
        View delay = progress.findViewById(R.id.btnDelayed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(560));   // the last minute before arrival
        assertTrue("delay offered", visible(delay));
        delay.performClick();
        int[] choices = app.getResources().getIntArray(R.array.arrival_minutes);
        int minutes = choices[choices.length - 1];
        click(sheet(), string(R.string.template_arrival_minutes, minutes));
        waitUntil("delayed", () -> order().getData().get("timeToArrive").getAsInt() == minutes);

        board(more);
        assertEquals(Order.CLIENT_BOARDED, order().getState());
        assertTrue((order().getStatus() & 512) != 0);
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        waitUntil("fare running", () -> meter.isRunning() && orderId.equals(meter.getOrder().getId()));
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertTrue(navigation.getDataString().startsWith("google.navigation:q=54.670000,25.290000"));

        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnMore).performClick();
        click(sheet(), string(R.string.text_cancel_order));
        click(sheet(), "Other");
        waitUntil("canceled", () -> order().getState() == Order.ORDER_CANCELED);
        assertEquals(Integer.valueOf(5), order().getCancelReasonId());
        waitUntil("screen closed", more::isFinishing);
    }

    @Test
    public void job21_releaseSendsTheMeteredPriceAndShowsTheTripInfo() {
        TaksiService service = ready();
        MoreActivity more = accepted(new JsonObject());
        board(more);
        feed(fix(LAT + 0.01, LNG, 5, 12));
        feed(fix(LAT + 0.02, LNG, 5, 12));
        double fare = PriceCalculatorController.getInstance().getTotalPrice();

        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        waitUntil("released", () -> order().getState() == Order.CLIENT_RELEASED);
        assertEquals(fare, order().getPrice(), 0.05);
        assertEquals("STANDARD", order().getPaymentType());
        waitUntil("trip info", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
        assertTrue(service.getLocation() != null);
    }

    @Test
    public void job22_fareFollowsTheTaximeterOfTheCarTypeOverDistanceAndWaiting() {
        ready();
        MoreActivity more = accepted(new JsonObject());
        board(more);
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        waitUntil("fare running", meter::isRunning);
        OrderHolder order = meter.getOrder();
        assertEquals("driver1's taximeter for Standard", 0.8, order.getPrices().getPrice(), 0);
        TextView price = more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.textPrice);
        waitUntil("the minimum trip price", () -> Functions.getInstance().formatPrice(4).contentEquals(price.getText()));

        for (int km = 1; km <= 6; km++)
            feed(fix(LAT + km / 111.32, LNG, 5, 15));
        double driven = meter.getDrivingDistance();
        assertTrue(driven > 4000);
        double expected = 1.5 + 0.8 * driven / 1000 + meter.getDrivingStillTime() * 9 / 3600;
        assertEquals(expected, meter.getTotalPrice(), 0.01);
        assertEquals(Functions.getInstance().formatPrice(meter.getTotalPrice()), price.getText().toString());
    }

    @Test
    public void job23_navigationOpensWazeOrItsStorePage() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        OrderHolder order = JsonBuilders.getInstance().getAdapter().fromJson(
                "{\"id\":\"n1\",\"status\":2,\"addressFrom\":{\"lat\":54.6872,\"lng\":25.2797}}", OrderHolder.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("navigation", "waze").commit();
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")), app("com.android.vending"));
        new NavigationHelper(screen, order).openNavigation();
        assertEquals("market://details?id=com.waze", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://waze.com/ul?navigate=yes&ll=54.687200,25.279700")), app("com.waze"));
        new NavigationHelper(screen, order).openNavigation();
        assertEquals("https://waze.com/ul?navigate=yes&ll=54.687200,25.279700", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void job24_companyClientConfirmsAFourDigitCodeAndWaitsForPayment() {
        ready();
        MoreActivity more = accepted(fields("{\"clientCompany\":true}"));
        board(more);
        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        click(sheet(), string(R.string.payment_type_client_company));
        Dialog code = latestDialog();
        assertEquals("+37060000100", ((EditText) code.findViewById(R.id.editPhone)).getText().toString());
        click(code.getWindow().getDecorView(), string(R.string.confirm));
        waitUntil("code sent", () -> order().getCode() != null && visible(code.findViewById(R.id.viewCode)));

        String wrong = order().getCode().equals("0000") ? "1111" : "0000";
        enterCode(code, wrong);
        waitUntil("wrong code refused", () -> visible(((android.app.AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        assertEquals(string(R.string.msg_code_not_match), ShadowToast.getTextOfLatestToast());

        click(code.getWindow().getDecorView(), string(R.string.text_new_code));
        waitUntil("new code", () -> order().getCode() != null && !visible(((android.app.AlertDialog) code).getButton(Dialog.BUTTON_NEUTRAL)));
        enterCode(code, order().getCode());
        waitUntil("released by the company", () -> order().getState() == Order.CLIENT_RELEASED);
        assertEquals("CLIENT_COMPANY", order().getPaymentType());
        waitUntil("waiting for payment", () -> texts(latestDialog()).contains(string(R.string.text_please_wait)));

        server.confirmPayment(orderId);
        waitUntil("trip info after payment", () -> texts(latestDialog()).contains(string(R.string.text_trip_info)));
    }

    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private void enterCode(Dialog dialog, String code) {
        int[] fields = {R.id.editCode1, R.id.editCode2, R.id.editCode3, R.id.editCode4};
        for (int i = 0; i < 4; i++)
            ((EditText) dialog.findViewById(fields[i])).setText(code.substring(i, i + 1));
        click(dialog.getWindow().getDecorView(), string(R.string.confirm));
    }

    @Test
    public void job25_couponIsCheckedLocallyAndAnUnknownOneIsRefused() {
        ready();
        MoreActivity more = accepted(fields("{\"clientCompany\":true}"));
        board(more);
        more.findViewById(R.id.viewOrderClientBoarded).findViewById(R.id.btnSubmit).performClick();
        click(sheet(), string(R.string.payment_type_coupon));
        Dialog coupon = latestDialog();
        EditText text = coupon.findViewById(R.id.editText);
        text.setText("ABC");
        click(coupon.getWindow().getDecorView(), string(R.string.confirm));
        assertEquals(string(R.string.msg_coupon_too_short), ShadowToast.getTextOfLatestToast());

        text.setText("NOSUCH1");
        click(coupon.getWindow().getDecorView(), string(R.string.confirm));
        waitUntil("unknown coupon", () -> string(R.string.msg_coupon_not_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        assertEquals(Order.CLIENT_BOARDED, order().getState());
    }
}
