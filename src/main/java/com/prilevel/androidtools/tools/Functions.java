/*
 * Keeps one shared helper in a static slot: setInstance fills it, getInstance returns it, and it
 * stays null until a concrete subclass is registered. JsonBuilders' naming strategy also reads
 * that slot. The helper parses strings into numbers with a fallback, forwards activity, service
 * and permission callbacks to a manager's fragments, switches the locale and restarts activities,
 * formats text, prices and sizes, runs blocking HTTP GET and POST calls, and reads or deletes
 * Firebase messaging and installation state. Subclasses must implement changeLanguage(Context),
 * and the protected overload that takes a language string is there for that. Apart from the shared
 * instance, the helpers keep no state, and most of them catch their own failures and return an
 * empty or default value.
 */
package com.prilevel.androidtools.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prilevel.androidtools.constants.Constants;
import com.prilevel.androidtools.fragment.MainFragment;
import com.prilevel.androidtools.interfaces.FRAGMENT;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public abstract class Functions {

    /**
     * Null until setInstance runs, so callers that use getInstance() before then get a
     * NullPointerException.
     */
    private static Functions instance;

    public static Functions getInstance() {
        return instance;
    }

    public static void setInstance(Functions instance) {
        Functions.instance = instance;
    }

    /**
     * TextUtils.isEmpty treats null text and zero-length text alike as empty. The EditText itself
     * must not be null.
     */
    public boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText());
    }

    /**
     * Any parse failure returns defaultValue. That covers null, "12.5" and values beyond int
     * range, while "+7" parses to 7.
     */
    public int toInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ignored) {}
        return defaultValue;
    }

    public long toLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (Exception ignored) {}
        return defaultValue;
    }

    public double toDouble(String s, double defaultValue) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ignored) {}
        return defaultValue;
    }

    /**
     * Only the integer 1 gives true, so "0" and "2" are false. Text that is not an int, such as
     * "true", keeps the default, which is first turned into 1 or 0.
     */
    public boolean toBoolean(String s, boolean defaultValue) {
        int value = defaultValue ? 1 : 0;
        try {
            value = Integer.parseInt(s);
        } catch (Exception ignored) {}
        return value == 1;
    }

    /**
     * Passes the result to each fragment held directly by this manager that is added, visible,
     * attached and not being removed. Child managers are not searched.
     */
    public void onActivityResultToFragments(FragmentManager fragmentManager, int requestCode, int resultCode, Intent data) {
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        // Walks a copy, so a fragment that adds or removes fragments inside its callback does not
        // change the list being iterated.
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment != null && fragment.isAdded() && !fragment.isHidden() && !fragment.isDetached() && !fragment.isRemoving()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onServiceConnectedToFragments(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        for (Fragment fragment : new ArrayList<>(fragments)) {
            // Only MainFragment instances get onServiceConnected, under the same added, visible
            // and not-removing checks; other fragments are passed over.
            MainFragment mainFragment = fragment instanceof MainFragment ? (MainFragment) fragment : null;
            if (mainFragment != null && mainFragment.isAdded() && !mainFragment.isHidden() && !mainFragment.isDetached() && !mainFragment.isRemoving()) {
                mainFragment.onServiceConnected();
            }
        }
    }

    /**
     * Unlike result dispatch, permission results also reach hidden fragments and ones not yet
     * added. Only detached or removing fragments are skipped.
     */
    public void onRequestPermissionsResultToFragments(FragmentManager fragmentManager, int requestCode, String[] permissions, int[] grantResults) {
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so the thread's interrupted flag
            // stays cleared.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    /**
     * lang[0] is the language, an optional lang[1] is the country, and further parts are ignored.
     * The locale also becomes the JVM default. Layout direction follows it, so right-to-left
     * languages mirror the layout. The passed configuration is changed in place and returned.
     */
    private Configuration changeLanguage(Configuration configuration, String[] lang) {
        Locale locale = new Locale(lang[0], lang.length > 1 ? lang[1] : "");
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return configuration;
    }

    public abstract Context changeLanguage(Context context);

    /**
     * language is split on "_": "pt_BR" gives Locale("pt", "BR"), and "en" gives Locale("en", "").
     */
    protected Context changeLanguage(Context context, String language) {
        // createConfigurationContext returns a new Context; only resources loaded through that
        // returned context use the new language.
        return context.createConfigurationContext(changeLanguage(context.getResources().getConfiguration(), language.split("_")));
    }

    /**
     * TypedValue.getFloat reads the raw data bits as a float, so the id must name a float-typed
     * value resource. Other value types give a meaningless number.
     */
    public float getResourceFloat(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(id, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * A negative currentFragment adds no "current_fragment" extra.
     */
    public void reloadActivity(Activity activity, Intent intent, int currentFragment) {
        // NEW_TASK with CLEAR_TASK starts the activity in a fresh task with the old stack cleared.
        // NO_ANIMATION together with overridePendingTransition(0, 0) hides the switch. The given
        // intent is modified.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (currentFragment > -1) {
            intent.putExtra("current_fragment", currentFragment);
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    public void reloadActivity(Activity activity, FRAGMENT currentFragment) {
        // Stores the enum constant's ordinal, so reordering FRAGMENT constants changes what a
        // restarted activity reads back. Flags are added to the activity's own intent.
        reloadActivity(activity, activity.getIntent(), currentFragment.ordinal());
    }

    public void reloadActivity(Activity activity, Intent intent) {
        reloadActivity(activity, intent, -1);
    }

    public String capitalize(String text) {
        // Upper-cases the first character and lower-cases the rest: "hELLO wORLD" gives "Hello
        // world". An empty string throws StringIndexOutOfBoundsException.
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    public String decapitalize(String text) {
        // Lower-cases only the first character: "IsActive" gives "isActive". An empty string
        // throws.
        return text.substring(0, 1).toLowerCase() + text.substring(1);
    }

    public String formatPrice(double price) {
        // Locale.ENGLISH forces a dot as the decimal separator, so 3.5 gives "3.50 €".
        return String.format(Locale.ENGLISH, "%.2f €", price);
    }

    public String formatMinutes(int minutes) {
        // 135 gives hours 2 and 135 - 120 = 15, printed as "02:15". Hours do not wrap at 24, so
        // 1500 gives "25:00".
        int hours = minutes / 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", hours, minutes - hours * 60);
    }

    public String getNonce() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] buffer = new byte[20];
        secureRandom.nextBytes(buffer);
        // 20 random bytes encode to 27 URL-safe Base64 characters plus one '=' pad, since padding
        // is kept.
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Blocking network call, so it must run off the main thread. An HTTP error status makes
     * getInputStream throw. Any IOException is logged, and the method returns whatever was read,
     * usually "".
     */
    public String getHttpGet(String url) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            // Wraps the connection so Firebase Performance Monitoring records the request.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            InputStreamReader stream_reader = new InputStreamReader(urlConnection.getInputStream());
            char[] buffer = new char[1024];
            // Reads up to 1024 chars per pass until read returns -1 at end of stream.
            while (true) {
                int rsz = stream_reader.read(buffer);
                if (rsz == -1) {
                    break;
                }
                stringBuilder.append(buffer, 0, rsz);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Sends json as a UTF-8 body. timeout is in milliseconds and applies to both connecting and
     * reading; 0 waits without limit. The body is read only for status 200, so any other status
     * gives "". Exceptions, including timeouts, are logged and return what was read so far.
     */
    public String getHttpPost(String url, String json, int timeout) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            out.write(json);
            // The flush pushes the buffered body out before getResponseCode sends the request and
            // waits for the reply.
            out.flush();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader stream_reader = new InputStreamReader(urlConnection.getInputStream());
                char[] buffer = new char[1024];
                while (true) {
                    int rsz = stream_reader.read(buffer);
                    if (rsz == -1) {
                        break;
                    }
                    stringBuilder.append(buffer, 0, rsz);
                }
            }
            out.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return stringBuilder.toString();
    }

    public void checkGooglePlayService(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // Shows the Play services error dialog only for problems the user can resolve; other
        // failures show nothing. The request code from Constants.ID_GENERATOR is the code the
        // activity's onActivityResult receives.
        if (code != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(code)) {
            Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, code, Constants.ID_GENERATOR.getId());
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    public String humanReadableBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // 1536 gives log(1536)/log(1024) ≈ 1.06, so exponent 1 and "1.5 KB". 1048576 gives
        // exponent 2 and "1.0 MB". Negative values stay under 1024 and print as bytes.
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exponent), "" + "KMGTPE".charAt(exponent - 1));
    }

    public double round(double value, int places) {
        double exponent = Math.pow(10, places);
        // round(3.14159, 2) scales to 314.159, rounds to 314 and returns 3.14. A negative places
        // works too: round(1234, -2) gives 1200. Math.round moves halves toward positive infinity,
        // so -2.5 becomes -2.
        return Math.round(value * exponent) / exponent;
    }

    public String getFirebaseToken() {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        try {
            // Tasks.await blocks until the token task completes, and it throws
            // IllegalStateException if called on the main thread. Failure or interrupt is logged
            // and returns "".
            return Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void revokeFirebaseToken() {
        // Deletes this app's Firebase installation on a new thread. The returned Task is not
        // observed, so the method returns at once.
        new Thread(() -> {
            FirebaseInstallations.getInstance().delete();
        }).start();
    }

    public Uri getResourceUri(Resources resources, int id) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(id)).appendPath(resources.getResourceTypeName(id))
                .appendPath(resources.getResourceEntryName(id));
        return builder.build();
    }

    /**
     * Parses the bytes as an X.509 certificate and returns the SHA-1 of its whole encoding, not
     * only the key, as colon-separated hex. A parse or algorithm failure returns "".
     */
    private String getFingerprint(byte[] signature) {
        try {
            InputStream inputStream = new ByteArrayInputStream(signature);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inputStream);
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] publicKey = digest.digest(cert.getEncoded());
            return byte2HexFormatted(publicKey);
        } catch (CertificateException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // toHexString sign-extends negative bytes, so byte 0xAB gives "ffffffab" and only its
            // last two chars are kept. 0x05 gives "5", which is padded to "05". The output looks
            // like "0A:FF:3C", with colons only between bytes.
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) {
                h = "0" + h;
            }
            if (l > 2) {
                h = h.substring(l - 2, l);
            }
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) {
                str.append(':');
            }
        }
        return str.toString();
    }

}
