/*
 * Preference screen for the driver's settings. Summaries are rebuilt from current values in
 * onStart and after each change. While the fragment is started, it listens to the default shared
 * preferences. A changed distance or language is copied into the driver's info and sent as a
 * settings change request. A theme change reloads the activity on the preferences screen, and a
 * phone change sends the device info built from the whole preference store. Language and theme
 * summaries map stored values to labels through parallel resource arrays.
 */
package org.zennodor.android.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.prilevel.androidtools.network.HttpHelper;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.zennodor.BuildConfigHelper;
import org.zennodor.Configs;
import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.DriverInfoHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.answer.Answer;
import org.zennodor.http.answer.socketproxy.BasicAnswer;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.request.DeviceUpdateInfoRequest;
import org.zennodor.http.request.Request;
import org.zennodor.http.request.SettingsChangeRequest;

public class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshPreferences();

        // Refresh runs before registering, so filling in the distance value there does not send a
        // request.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener can fire after the fragment is detached, when requireActivity would throw.
        if (!isAdded()) {
            return;
        }

        refreshPreferences();

        Activity activity = requireActivity();
        Functions functions = Functions.getInstance();

        DriverInfoHolder driverInfo = StaticVariables.getDriver().getDriverInfo();
        switch (key) {
            case "distance":
                // Without driver info there is nothing to send, so the change stays local.
                if (driverInfo == null) {
                    break;
                }

                // Falls back to the current search distance if the key holds no value.
                driverInfo.setSearchDistance(sharedPreferences.getInt(key, driverInfo.getSearchDistance()));

                sendRequest(activity, new SettingsChangeRequest(activity, driverInfo));
                break;
            case "language":
                if (driverInfo == null) {
                    break;
                }

                // The language is stored both on the driver and in the driver info sent to the
                // server.
                String language = sharedPreferences.getString("language", StaticVariables.getDriver().getLanguage());
                StaticVariables.getDriver().setLanguage(language);
                driverInfo.setLanguage(language);

                sendRequest(activity,
                        new SettingsChangeRequest(activity, driverInfo),
                        holder -> {
                            // The locale is switched and the screen reloaded only when the server
                            // accepts the change.
                            functions.changeLanguage(getContext());
                            functions.reloadActivity(activity, EnumConstants.FRAGMENT.PREFERENCES);
                        });
                break;
            case "theme":
                functions.reloadActivity(activity, EnumConstants.FRAGMENT.PREFERENCES);
                break;
            case "phone":
                // Sends the whole preference store, not just the phone value.
                sendRequest(activity,
                        new DeviceUpdateInfoRequest(activity, PreferenceManager
                                .getDefaultSharedPreferences(activity)));
                break;
            case "version":
                break;
        }
    }

    private void refreshPreferences() {
        ListPreference language = findPreference("language");
        language.setSummary(getLanguageEntry(language.getValue()));

        ListPreference theme = findPreference("theme");
        theme.setSummary(getThemeEntry(theme.getValue()));

        SeekBarPreference distance = findPreference("distance");
        // A driver info id above 0 uses its search distance as the default, otherwise the
        // smart-distance config value, which is also the slider minimum.
        int driverDistance = StaticVariables.getDriver().getDriverInfo().getId() > 0 ? StaticVariables.getDriver().getDriverInfo().getSearchDistance() : Configs.getDriverDistanceSmart();
        distance.setMax(Configs.getDriverDistanceMax());
        distance.setMin(Configs.getDriverDistanceSmart());
        distance.setDefaultValue(driverDistance);
        // A value of 0 means nothing is stored yet, so the computed default is applied.
        if (distance.getValue() == 0) {
            distance.setValue(driverDistance);
        }
        distance.setSummary(String.valueOf(distance.getValue()));

        ListPreference navigation = findPreference("navigation");
        navigation.setSummary(getNavigation());

        EditTextPreference phone = findPreference("phone");
        phone.setSummary(phone.getText());
        // Returning false rejects the input, so the value is not saved and no change event reaches
        // onSharedPreferenceChanged.
        phone.setOnPreferenceChangeListener((preference, newValue) -> {
            if (Functions.getInstance().isValidPhoneNumber((String) newValue)) {
                return true;
            }

            ToastHelper.makeText(requireContext(), R.string.msg_wrong_phone_number, Toast.LENGTH_SHORT).show();

            return false;
        });

        Preference deviceId = findPreference("device_id");
        deviceId.setSummary(StaticVariables.getDriver().getDeviceId());
        deviceId.setOnPreferenceClickListener(preference -> {
            Context context = preference.getContext();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            // Copies the summary, which holds the device id, with the preference title as the clip
            // label.
            ClipData deviceToClip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
            clipboard.setPrimaryClip(deviceToClip);

            ToastHelper
                    .makeText(context, R.string.msg_device_id_copied, Toast.LENGTH_SHORT)
                    .show();

            return true;
        });

        Preference version = findPreference("version");
        version.setSummary(BuildConfigHelper.getInstance().getVersionName());
    }

    private String getLanguageEntry(String locale) {
        List<String> supportedLocales = Arrays.asList(getResources().getStringArray(R.array.supported_locales));

        // supported_locales and supported_languages are parallel arrays, so a locale at index 2
        // shows the language at index 2. An unknown or null locale falls back to index 0.
        int index = supportedLocales.indexOf(locale);
        if (index <= -1) {
            index = 0;
        }

        return getResources().getStringArray(R.array.supported_languages)[index];
    }

    private String getThemeEntry(String theme) {
        List<String> supportedThemes = Arrays.asList(getResources().getStringArray(R.array.themes_val));

        // themes_val and themes are paired by index in the same way, with index 0 as the fallback.
        int index = supportedThemes.indexOf(theme);
        if (index <= -1) {
            index = 0;
        }

        return getResources().getStringArray(R.array.themes)[index];
    }

    private String getNavigation() {
        // Waze maps to the second label, and any other navigation maps to the first.
        if (Functions.getInstance().getNavigation(getContext()) == EnumConstants.NAVIGATION.WAZE) {
            return getResources().getStringArray(R.array.navigations)[1];
        }

        return getResources().getStringArray(R.array.navigations)[0];
    }

    private void sendRequest(Context context, Request request, Answer.OnSuccess<BasicAnswerHolder<JsonObject>> success) {
        HttpHelper
                .getInstance()
                .call(
                        context,
                        request,
                        new BasicAnswer(
                                context,
                                success
                        )
                );
    }

    private void sendRequest(Context context, Request request) {
        // With no success callback, the answer only goes to BasicAnswer's own handling.
        sendRequest(context, request, null);
    }
}
