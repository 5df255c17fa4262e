package org.zennodor;

import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import org.junit.Test;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DiagTest extends AppTest {
    @Test
    public void diag() throws Exception {
        String url = Functions.getInstance().getUrl("/public/privacy-policy/driver");
        try { System.out.println("MAIN new client: " + new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code()); } catch (Exception e) { e.printStackTrace(System.out); }
        Thread t = new Thread(() -> { try { System.out.println("BG new client: " + new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code()); } catch (Exception e) { e.printStackTrace(System.out); } });
        t.start(); t.join();
        AtomicReference<OAuthResponse> r = new AtomicReference<>();
        OAuthHelper.getInstance().requestAccessToken(Functions.getInstance().getUrl("/oauth/token"), "driver-app", "driver-secret", USER, PASSWORD, r::set);
        try { waitUntil("r", () -> r.get() != null); } catch (AssertionError e) { System.out.println("TIMEOUT " + e); }
        System.out.println("nano " + System.nanoTime() + " ms " + System.currentTimeMillis() + " sys " + android.os.SystemClock.uptimeMillis());
        System.out.println("HELPER: " + (r.get() == null ? "none" : r.get().isSuccessful() + " " + r.get().getOAuthException()));
        if (r.get() != null && r.get().getOAuthException() != null) r.get().getOAuthException().printStackTrace(System.out);
    }
}
