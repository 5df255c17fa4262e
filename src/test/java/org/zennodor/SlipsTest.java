/*
 * Runs four Robolectric checks on the driver app, each building its own state through the shared
 * test base. One covers a GPS service that loses its position and regains it, one the price meter
 * when a client is released, one the toast for a cancel-penalty error, and one when a theme switch
 * is scheduled before dawn. The meter test stops the shared meter at its end, and the theme test
 * restores the default time zone in a finally block.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.location.LocationRequest;

import com.prilevel.androidtools.tools.JsonBuilders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.activity.ControllerActivity;
import org.zennodor.android.activity.LoginActivity;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.helper.OrderHelper;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.services.TaksiService;
import org.zennodor.constants.EnumConstants.SERVICE_STATUS;
import org.zennodor.protocol.ConstantsProtocol.PAYMENT_TYPE;

/** Faults once in the code: each asserts the correct behaviour. */
public class SlipsTest extends AppTest {
    /**
     * The status listener writes this field and the waitUntil predicates read it; volatile makes
     * each write visible to the reading thread without a lock.
     */
    private volatile SERVICE_STATUS status;

    @Test
    public void gpsRecoveryRestoresTheNormalLocationRequest() {
        signIn();
        TaksiService service = startService();
        service.addOnServiceStatusChanged(s -> status = s);
        waitConnected(service);
        // No location has been fed yet, so the service must report NO_GPS first; the later DONE
        // then shows a recovery rather than a first start.
        waitUntil("NO_GPS without a fix", () -> status == SERVICE_STATUS.NO_GPS);

        feed(fix(54.6872, 25.2797, 5, 0));
        waitUntil("DONE after a good fix", () -> status == SERVICE_STATUS.DONE);
        // Gives queued work time to run before the recorded requests are read.
        idle(100);

        int delay = app.getResources().getInteger(R.integer.gps_service_delay);
        int distance = app.getResources().getInteger(R.integer.gps_service_distance);
        List<LocationRequest> requests = shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER);
        assertFalse(requests.isEmpty());
        // Every recorded request must match, so a leftover request at any other interval or
        // distance fails the test.
        for (LocationRequest request : requests) {
            assertEquals(delay, request.getIntervalMillis());
            // A delta of 0 makes this an exact comparison of the float distance.
            assertEquals(distance, request.getMinUpdateDistanceMeters(), 0);
        }
    }

    @Test
    public void releaseSumsTheLastStretchBeforePausingTheMeter() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        OrderHolder order = JsonBuilders.getInstance().getAdapter().fromJson("{\"id\":\"s2\",\"status\":4,"
                + "\"prices\":{\"price\":2,\"stillPrice\":12,\"boardingPrice\":1},\"carType\":{\"id\":1}}", OrderHolder.class);
        PriceCalculatorController meter = PriceCalculatorController.getInstance();
        meter.reset(order, null);
        meter.start();
        meter.sum(point(0));
        meter.sum(point(1000));
        // The expected 3 is the boarding price 1 plus 1 km at price 2; both points move at 10 m/s.
        assertEquals(3, meter.getTotalPrice(), 0.02);

        // Releasing at 2000 m must bill the second kilometre before the meter pauses: 1 + 2 × 2 =
        // 5. The 0.02 delta absorbs rounding from the degree conversion in point.
        new OrderHelper(activity, order, activity.getSocketClientInterfaces())
                .clientReleased(PAYMENT_TYPE.STANDARD, point(2000));

        assertTrue(meter.isPaused());
        assertEquals("the km up to the release point is billed", 5, meter.getTotalPrice(), 0.02);
        // Stops the singleton meter so it does not go on running into later tests.
        meter.stop(true);
    }

    @Test
    public void cancelPenaltyWithoutParamsStillGivesAMessage() {
        // The error code is passed without parameters, and the text must still be non-empty.
        String text = ErrorMessages.getErrorMessage(app, StatusCodes.DRIVER_ORDER_CANCEL_PENALTY);
        assertFalse(text.isEmpty());

        ErrorMessages.showErrorMessage(app, StatusCodes.DRIVER_ORDER_CANCEL_PENALTY);
        idle(40);
        // The toast shown must carry the same text that getErrorMessage returned.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeSwitchBeforeDawnIsScheduledForTodaysSunrise() throws Exception {
        // atLocalTime(2) returns the previous default zone, and the finally block puts that zone
        // back.
        TimeZone saved = atLocalTime(2);
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            long sunrise = Functions.getInstance().getSun(StaticVariables.getLocation()).getSunrise().getTimeInMillis();
            // Checks the premise: the computed sunrise must still lie ahead, or the test would not
            // be covering a pre-dawn start.
            assertTrue(sunrise > System.currentTimeMillis());
            long scheduled = scheduledThemeSwitch(controller.get());
            // The activity is torn down before the comparison, so it is destroyed whatever the
            // result.
            controller.pause().stop().destroy();
            assertEquals(sunrise, scheduled);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** A fix metres north, at 10 m/s. */
    private static LocationHolder point(double metresNorth) {
        // One degree of latitude is taken as 111,195 m, so 1000 m north adds about 0.009°; the
        // longitude stays fixed.
        return new LocationHolder(fix(54.6872 + metresNorth / 111_195.0, 25.2797, 5, 10), null, true, false, 0);
    }
}
