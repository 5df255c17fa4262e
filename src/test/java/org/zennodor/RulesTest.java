/*
 * Checks the app's rules and error paths against the shared test app from AppTest. Configs is
 * loaded from rows written into the singleton database. Functions, ErrorMessages and the
 * JsonFunctions and JsonBuilders helpers are called directly with edge-case inputs. A token
 * request with a wrong client secret checks how an OAuth error body is read.
 */
package org.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.oauth2.OAuth2Client;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.prilevel.androidtools.tools.JsonBuilders;
import com.prilevel.androidtools.tools.JsonFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import org.zennodor.constants.MainConstants;
import org.zennodor.db.MainDBAdapter;

/** The rules and error paths the app rests on. */
public class RulesTest extends AppTest {

    @Test
    public void configsLoadScalesStoredValuesAndFallsBackToDefaults() {
        MainDBAdapter db = MainDBAdapter.getInstance(app);
        // Clearing the config table first means load sees only the six rows below, so every other
        // getter must return its default.
        db.deleteRecords("config");
        db.createRecordConfig(Configs.ENCOURAGE_REPEAT_DELAY, "20");
        db.createRecordConfig(Configs.ORDER_PRIOR_TAKE_TIME, "2");
        db.createRecordConfig(Configs.CODE_EXPIRE_DELAY, "90");
        db.createRecordConfig(Configs.PROMOTION_URLS, "[\"a\",\"b\"]");
        db.createRecordConfig(Configs.GPS_SERVICE_MAX_ACCURACY, "wide");
        db.createRecordConfig(Configs.DEBUGGER, "2");
        Configs.load(db);

        assertTrue(Configs.isLoaded());
        // Stored "20" reads back as 20_000 and "2" as 120_000, so these two delays are scaled to
        // milliseconds from different units, while the code expiry stays 90 unscaled.
        assertEquals(20_000, Configs.getEncourageRepeatDelay());
        assertEquals(120_000, Configs.getOrderPriorTakeTime());
        assertEquals(90, Configs.getCodeExpireDelay());
        assertEquals(Arrays.asList("a", "b"), Configs.getPromotionUrls());
        // Unreadable or missing values take the default, scaled like a stored one.
        assertEquals(50, Configs.getGpsServiceMaxAccuracy());
        // No row was written for these, so their defaults come out already scaled; for example a
        // default of 90 for the reservation threshold becomes 90 * 60_000.
        assertEquals(5_000, Configs.getShowDestinationDistance());
        assertEquals(90 * 60_000, Configs.getOrderPriorReservationThreshold());
        assertEquals(3000, Configs.getDriverOrderGpsDelay());
        // "2" does not count as true, matching toBoolean("2", true) returning false below.
        assertFalse(Configs.isDebugger());
    }

    @Test
    public void criticalStatusesAreTheSessionAndAccountCodes() {
        Functions functions = Functions.getInstance();
        // Only these ten codes are asserted as critical; the second loop samples ordinary codes
        // such as 14 (active order) and 18 (out of credits).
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
        // Code 25 formats the current Configs payment bounds into its text, so its message depends
        // on the loaded config.
        assertEquals(string(R.string.error_wrong_amount, Configs.getDriverPaymentAmountMin(), Configs.getDriverPaymentAmountMax()),
                ErrorMessages.getErrorMessage(app, 25));
        // No driver info yet: both credit amounts read 0.
        assertEquals(string(R.string.error_credits_too_low, 0d, 0d), ErrorMessages.getErrorMessage(app, 40));
        // Any code without its own text, such as 999, falls back to the generic unknown-error
        // string.
        assertEquals(string(R.string.error_unknown), ErrorMessages.getErrorMessage(app, 999));
        // Account codes need an active screen for their dialog; elsewhere they show nothing.
        assertEquals("", ErrorMessages.getErrorMessage(app, 36));

        // Code 13 is checked through the toast it shows, read only after idle(40).
        ErrorMessages.showErrorMessage(app, 13);
        idle(40);
        assertEquals(string(R.string.error_order_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonGettersFallBackInsteadOfThrowing() {
        JsonObject json = JsonFunctions.getJsonObject("{\"n\":\"3.5\",\"list\":[\"a\",{}],\"none\":null,\"s\":\"x\"}");
        // A root that is an array, or text that does not parse, gives null rather than an
        // exception.
        assertNull(JsonFunctions.getJsonObject("[1]"));
        assertNull(JsonFunctions.getJsonObject("{broken"));
        // The number is stored as the string "3.5" and still reads as 3.5; a missing key and a
        // JSON null both give -1.
        assertEquals(3.5, JsonFunctions.getDouble(json, "n"), 0);
        assertEquals(-1, JsonFunctions.getInt(json, "missing"));
        assertEquals(-1, JsonFunctions.getLong(json, "none"));
        // A non-primitive value read as a string gives "", and a string read as an array gives
        // null.
        assertEquals("", JsonFunctions.getString(json, "list"));
        assertNull(JsonFunctions.getJsonArray(json, "s"));
        assertNull("one non-primitive spoils the list", JsonFunctions.getStringArray(JsonFunctions.getJsonArray(json, "list")));
        assertEquals("", JsonFunctions.getString((JsonArray) null, 0));
    }

    @Test
    public void jsonBuildersWriteAndReadTimesAsMillis() {
        // Times travel as bare epoch millis: 1234 writes as "1234" and reads back to the same
        // instant.
        Gson gson = JsonBuilders.getInstance().getAdapter();
        assertEquals("1234", gson.toJson(new DateTimeHolder(1234)));
        assertEquals(1234, gson.fromJson("1234", DateTimeHolder.class).getCalendar().getTimeInMillis());
        // A zero timestamp reads back as no value at all.
        assertNull(gson.fromJson("0", DateTimeHolder.class));
    }

    @Test
    public void formatHelpersHandleTheirEdgeCases() {
        Functions f = Functions.getInstance();
        // 12.5 rounds up to 13 and 3.456 to 3.46.
        assertEquals("13 %", f.formatPercents(12.5));
        assertEquals("3.46", f.getPrice(3.456));
        assertEquals("2.00 €", f.formatPrice(2));
        // 61 gives 2.0, so a partial minute counts as a whole one, while 60 gives exactly 1.0.
        assertEquals(2.0, f.getMinutes(61), 0);
        assertEquals(1.0, f.getMinutes(60L), 0);
        assertEquals("02:15", f.formatMinutes(135));
        // Hours are not capped: 6000 minutes is 100 hours, shown as "100:00"; a negative time left
        // shows as "00:00".
        assertEquals("100:00", f.formatMinutes(6000));
        assertEquals("00:00 left", f.getTimeLeftText("%s left", -5));
        assertEquals("1023 B", f.humanReadableBytes(1023));
        // 1536 / 1024 = 1.5, and below 1024 the count stays in bytes.
        assertEquals("1.5 KB", f.humanReadableBytes(1536));
        assertEquals(3.14, f.round(3.14159, 2), 0);
        assertEquals("Hello", f.capitalize("hELLO"));
        // The leading space makes " 12" unparsable, so the default 7 is returned.
        assertEquals(7, f.toInt(" 12", 7));
        assertTrue(f.toBoolean("true", true));
        assertFalse(f.toBoolean("2", true));
        assertTrue(f.isValidPhoneNumber("+37061234567"));
        // A +3705 number fails the default check but passes when the second argument is false;
        // +3706 with only eight digits after it is too short.
        assertFalse(f.isValidPhoneNumber("+37051234567"));
        assertTrue(f.isValidPhoneNumber("+37051234567", false));
        assertFalse(f.isValidPhoneNumber("+3706123456"));
        // An empty string is returned as is, not replaced by the default "d".
        assertEquals("", f.toString("", "d"));
        assertEquals(28, f.getNonce().length());
    }

    @Test
    public void oauthErrorBodiesBecomeOAuthExceptions() throws Exception {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        // The real client id is sent with a wrong secret, so the server is expected to reject only
        // the client authentication.
        OAuthResponse badClient = OAuth2Client.builder().url(Functions.getInstance().getUrl(MainConstants.GET_ACCESS_TOKEN))
                .clientId(config.getOauthClientId()).clientSecret("nope")
                .username(USER).password(PASSWORD).build().requestAccessToken();
        assertFalse(badClient.isSuccessful());
        // The call is unsuccessful, yet its body still parses as JSON and yields the
        // "invalid_client" error with HTTP code 401 and no access token.
        assertTrue(badClient.isJsonParsed());
        assertEquals("invalid_client", badClient.getOAuthException().getError());
        assertEquals(401, badClient.getOAuthException().getCode());
        assertNull(badClient.getAccessToken());
    }

}
