/*
 * Collects app-wide helpers on top of the parent Functions class: number and time formatting, user
 * choices read from default shared preferences, phone checks, session cleanup, drawing a route on
 * a Google map, and choosing a day or night theme. Theme choice flows from setTheme to getTheme,
 * which reads the "theme" preference. Only in AUTO mode with a known location does it compute
 * today's civil sunrise and sunset through getSun. Several helpers read or update the driver held
 * by StaticVariables. getInstance casts whatever instance the parent stores, so it only works once
 * an object of this class was installed there.
 */
package org.zennodor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.prilevel.androidtools.controller.NotificationController;
import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.holder.AttributeHolder;
import org.zennodor.android.holder.CarHolder;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.MapRouteHolder;
import org.zennodor.android.holder.SunHolder;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.interfaces.GpsData;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.DashboardsAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.holder.ContentHolder;
import org.zennodor.http.holder.DashboardsData;
import org.zennodor.http.request.DashboardsRequest;

/**
 * Shared app helpers. A single instance is installed through setInstance in
 * ZennoDor.initialize.
 */
public class Functions extends com.prilevel.androidtools.tools.Functions
{
    /**
     * Casts the parent's stored instance; a ClassCastException follows if a plain parent Functions
     * object was installed instead.
     */
    public static Functions getInstance() {
        return (Functions) com.prilevel.androidtools.tools.Functions.getInstance();
    }

    @Override
    public Context changeLanguage(Context context)
    {
        // Falls back to the default_language resource when no "language" preference exists, and
        // records the choice on the driver before the parent builds the localized context.
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", context.getString(R.string.default_language));
        StaticVariables.getDriver().setLanguage(language);
        return super.changeLanguage(context, language);
    }

    public String formatPercents(double value)
    {
        // Rounds to a whole number and appends a space and a percent sign, so 12.6 gives "13 %";
        // the English locale keeps the digits independent of the device locale.
        return String.format(Locale.ENGLISH, "%.0f %%", value);
    }

    public String getPrice(double price)
    {
        // Always two decimals with a dot separator: 3.456 becomes "3.46" and 5 becomes "5.00".
        return String.format(Locale.ENGLISH, "%.2f", price);
    }

    public double getMinutes(double timeLeft)
    {
        // Converts seconds to minutes rounded up: 61 gives 2.0, 60 gives 1.0 and 0 gives 0.0.
        return Math.ceil(timeLeft / 60);
    }

    public double getMinutes(long timeLeft)
    {
        // Widens to double first, so the division is not truncated before ceil; 90 seconds gives
        // 2.0, not 1.0.
        return getMinutes((double) timeLeft);
    }

    public PackageInfo getPackageInfo(Context context, int flags)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get null when the own package cannot be found and must check for it.
            return null;
        }
    }

    public boolean isNavigationOpenAutomatic(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("navigation_open_automatic", false);
    }

    public EnumConstants.NAVIGATION getNavigation(Context context)
    {
        String navigation = PreferenceManager.getDefaultSharedPreferences(context).getString("navigation", "auto");
        // The stored value is uppercased to match enum constant names, so the default "auto"
        // becomes "AUTO"; a value with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return EnumConstants.NAVIGATION.valueOf(navigation.toUpperCase());
    }

    public boolean isValidPhoneNumber(String phone, boolean isMobile)
    {
        // Both the prefix and the shape must match, a plus followed by exactly eleven digits:
        // "+37061234567" passes either way, while "+37051234567" passes only with isMobile false.
        // A null phone throws NullPointerException.
        return phone.startsWith(isMobile ? "+3706" : "+370") && phone.matches("^[+][0-9]{11}$");
    }

    public boolean isValidPhoneNumber(String phone)
    {
        // Defaults to the stricter mobile prefix check.
        return isValidPhoneNumber(phone, true);
    }

    public void clearSession(Context context)
    {
        // Removes the stored OAuth token, the HTTP cookies and the remembered car_id in
        // loginPrefs; apply writes that last change in the background.
        new PreferencesController(context).removePreference(PreferencesController.OAUTH_TOKEN);
        HttpHelper.getInstance().clearCookies();
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().remove("car_id").apply();
    }

    public void clearLoginData(Context context, FragmentActivity activity, boolean finishActivity)
    {
        clearSession(context);
        // Notifications are cancelled whether or not an activity is closed; finishAffinity only
        // runs when asked for and an activity is given.
        NotificationController.getInstance().cancelAll();
        if (finishActivity && activity != null) {
            activity.finishAffinity();
        }
    }

    public List<TaximeterHolder> getTaximeters()
    {
        CarHolder car = StaticVariables.getDriver().getCar();
        List<TaximeterHolder> carTypes = new ArrayList<>();

        // With no car the result is an empty list, never null; main car types always come before
        // the other car types.
        if (car != null) {
            car.getCarTypesMain().forEach(modelCarType -> carTypes.add(new TaximeterHolder(modelCarType)));
            car.getCarTypes().forEach(modelCarType -> carTypes.add(new TaximeterHolder(modelCarType)));
        }

        return carTypes;
    }

    public void setAttributes(Context context, ViewGroup layout, OrderHolder order)
    {
        // Each bit from 0 up to attributes_max minus one is tested against the order's attribute
        // mask; for a mask of 5 and a max of 3, the values 1 and 4 match and 2 is skipped.
        int max = context.getResources().getInteger(R.integer.attributes_max);
        // Earlier attribute views are cleared first, so calling this again on the same layout does
        // not stack duplicates.
        layout.removeAllViews();

        boolean hasAttributes = false;

        for (int i = 0; i < max; i++) {
            final int attribute = (int) Math.pow(2, i);
            if ((order.getAttributes() & attribute) != attribute) {
                continue;
            }
            View item = AttributeHolder.getAttributeView(context, attribute);
            if (item != null) {
                layout.addView(item);
            }
            // Set even when no view exists for a matched bit, so the layout can become visible
            // without children.
            hasAttributes = true;
        }

        layout.setVisibility(hasAttributes ? View.VISIBLE : View.GONE);
    }

    public MapRouteHolder drawRoute(Resources res, GoogleMap map, BitmapDescriptor startIcon, BitmapDescriptor endIcon, List<? extends GpsData> points)
    {
        // Without a map or points an empty holder comes back and nothing is added to the map.
        if (map == null || points == null || points.isEmpty()) {
            return new MapRouteHolder();
        }

        MapRouteHolder holder = new MapRouteHolder();
        List<LatLng> lngLat = new ArrayList<>();

        PolylineOptions options = new PolylineOptions();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // Every point feeds both the polyline and the bounds, so the camera frames the whole
        // route.
        points.forEach(gpsData -> {
            LatLng latLng = getLatLng(gpsData);
            lngLat.add(latLng);
            boundsBuilder.include(latLng);
        });

        options.addAll(lngLat);
        options.width(res.getDimension(R.dimen.map_route_width));
        options.color(res.getColor(R.color.blue, null));

        // This bounds-with-padding camera update needs the map to have been laid out already; the
        // padding is in pixels.
        CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), res.getDimensionPixelSize(R.dimen.map_route_padding));

        holder.setCamera(cameraPosition);
        holder.setPolyline(map.addPolyline(options));
        // The end marker is added before the start marker; a single-point route puts both markers
        // on the same spot.
        holder.setEnd(map.addMarker(new MarkerOptions().position(getLatLng(points.get(points.size() - 1))).icon(endIcon)));
        holder.setStart(map.addMarker(new MarkerOptions().position(getLatLng(points.get(0))).icon(startIcon)));

        // Moves the camera at once, without animation.
        map.moveCamera(holder.getCamera());

        return holder;
    }

    public String getUrl(String url)
    {
        BuildConfigHelper config = BuildConfigHelper.getInstance();
        return "https://" + config.getHttpsHost() + ":" + config.getHttpsPort() + url;
    }

    public void startActivity(Context context, Class<?> activity, EnumConstants.FRAGMENT fragment, Bundle extras)
    {
        Intent intent = new Intent(context, activity);
        intent.putExtra("fragment", fragment);

        if (extras != null) {
            // putExtras merges the bundle in, so a "fragment" key inside extras overrides the
            // fragment argument.
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }

    public void startActivity(Context context, Class<?> activity, EnumConstants.FRAGMENT fragment)
    {
        startActivity(context, activity, fragment, null);
    }

    public SunHolder getSun(LocationHolder location)
    {
        Location taksofonoLocation = new Location(location.getLatitude(), location.getLongitude());

        // Sun times are computed for the current day in the time zone of the calendar
        // DateTimeHolder supplies.
        Calendar calendar = new DateTimeHolder().getCalendar();
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(taksofonoLocation, calendar.getTimeZone());
        Calendar sunrise = calculator.getCivilSunriseCalendarForDate(calendar);
        Calendar sunset = calculator.getCivilSunsetCalendarForDate(calendar);

        // Next sunrise is computed with today's time zone
        Calendar nextSunrise = calculator.getCivilSunriseCalendarForDate(new DateTimeHolder().add(Calendar.DAY_OF_MONTH, 1).getCalendar());

        return new SunHolder(sunrise, nextSunrise, sunset);
    }

    public boolean isNight(Configuration configuration)
    {
        // Masking keeps only the night bits of uiMode, ignoring the UI type bits.
        int mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return Configuration.UI_MODE_NIGHT_YES == mode;
    }

    private boolean isNight(LocationHolder location)
    {
        SunHolder sun = getSun(location);
        long timeInMillis = System.currentTimeMillis();

        // Night means now is before today's sunrise or after today's sunset; the next day's
        // sunrise is not used here.
        return sun.getSunrise().getTimeInMillis() > timeInMillis || sun.getSunset().getTimeInMillis() < timeInMillis;
    }

    public EnumConstants.THEMES getTheme(Configuration configuration)
    {
        if (isNight(configuration)) {
            return EnumConstants.THEMES.NIGHT;
        }

        return EnumConstants.THEMES.DAY;
    }

    public EnumConstants.THEMES getTheme(Context context, LocationHolder location)
    {
        EnumConstants.THEMES configTheme = EnumConstants.THEMES.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", EnumConstants.THEMES.AUTO.name()).toUpperCase());

        // An explicit DAY or NIGHT choice always wins; with AUTO but no location the sun cannot be
        // computed, so DAY is returned.
        if (null == location || configTheme != EnumConstants.THEMES.AUTO) {
            if (configTheme == EnumConstants.THEMES.NIGHT) {
                return EnumConstants.THEMES.NIGHT;
            }
            return EnumConstants.THEMES.DAY;
        }
        if (isNight(location)) {
            return EnumConstants.THEMES.NIGHT;
        }

        return EnumConstants.THEMES.DAY;
    }

    public void setTheme(Context context, LocationHolder location)
    {
        // The night mode is set app-wide, not just for the given context.
        AppCompatDelegate.setDefaultNightMode(getTheme(context, location) == EnumConstants.THEMES.NIGHT ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public String getTimeLeftText(String template, int timeLeft)
    {
        // Zero or negative times show "00:00"; otherwise the parent's formatMinutes fills the
        // template's string placeholder.
        String minutes = "00:00";
        if (timeLeft > 0) {
            minutes = formatMinutes(timeLeft);
        }
        return String.format(Locale.getDefault(), template, minutes);
    }

    public boolean showErrorMessage(FragmentActivity activity, Intent intent)
    {
        // The extra is removed as it is read, so a second call on the same intent returns false
        // and shows no dialog.
        String error = getExtraString(intent, "msgError");

        if (TextUtils.isEmpty(error)) {
            return false;
        }

        DialogParamsHolder paramsHolder = new DialogParamsHolder();
        paramsHolder.setMode(EnumConstants.DIALOG_MODE.ERROR);
        paramsHolder.setTitle(activity.getString(R.string.title_notification));
        paramsHolder.setMessage(error);

        DialogFragmentController.make(paramsHolder, activity.getSupportFragmentManager()).show();

        return true;
    }

    public String getExtraString(Intent intent, String key)
    {
        String value = intent.getStringExtra(key);
        intent.removeExtra(key);
        return value;
    }

    public boolean isCorrectLocation(LocationHolder location)
    {
        // Null locations and those with accuracy of 999 or more count as unusable.
        return null != location && location.getAccuracy() < 999;
    }

    public void getDashboards(
            Context context,
            SocketClientInterfaces<String> socketClient,
            Answer.OnSuccess<BasicAnswerHolder<ContentHolder<DashboardsData>>> onSuccess,
            Answer.OnComplete onComplete,
            int delay
    )
    {
        // Hands a dashboards request to the shared HTTP helper after the given delay;
        // DashboardsAnswer receives the socket client and both callbacks.
        HttpHelper.getInstance().call(
                context,
                new DashboardsRequest(context),
                new DashboardsAnswer(context, socketClient, onSuccess, onComplete),
                delay
        );
    }

    private LatLng getLatLng(GpsData point)
    {
        return new LatLng(point.getLat(), point.getLng());
    }

    public boolean isCriticalStatus(int status)
    {
        boolean error;

        // Only the listed codes are critical; every other code, including DRIVER_OUT_OF_CREDITS,
        // UNKNOWN and NO_ERROR, returns false.
        switch (status) {
            case StatusCodes.INITIALIZE, StatusCodes.MAINTENANCE,
                    StatusCodes.SESSION_EXPIRED, StatusCodes.DEVICE_NOT_REGISTERED,
                    StatusCodes.DRIVER_CREDITS_TOO_LOW, StatusCodes.CAR_BLOCKED,
                    StatusCodes.CAR_NOT_EXISTS, StatusCodes.DRIVER_NOT_REGISTERED,
                    StatusCodes.DRIVER_BLOCKED, StatusCodes.VERSION_TOO_OLD ->
                    error = true;
            default -> error = false;
        }

        return error;
    }

    public String toString(String value, String defaultValue)
    {
        // Only null is replaced; an empty string is returned as it is.
        if (null != value) {
            return value;
        }
        return defaultValue;
    }
}
