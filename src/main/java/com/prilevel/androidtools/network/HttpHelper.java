package com.prilevel.androidtools.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.exceptions.UnsupportedVersionException;
import com.prilevel.androidtools.interfaces.HttpRequest;
import com.prilevel.androidtools.oauth2.OAuthException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends HttpRequests with OkHttp on the io scheduler and hands the parsed result to the answer on
 * the main thread. The stored OAuth access token goes out as a bearer token, and cookies are kept
 * in memory until clearCookies.
 */
public class HttpHelper {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static HttpHelper instance;

    private final MemoryCookieJar cookieJar = new MemoryCookieJar();
    private final OkHttpClient okHttpClient;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static HttpHelper getInstance() {
        return instance;
    }

    public static void setInstance(HttpHelper instance) {
        HttpHelper.instance = instance;
    }

    public HttpHelper(Context context, boolean retryOnConnectionFailure) {
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .build();
    }

    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer) {
        call(context, request, answer, 0);
    }

    /**
     * The delay is in milliseconds before the request goes out, e.g. the length of a screen's enter
     * animation. onSubscribe, onSuccess and onError all run on the main thread.
     */
    public <T> void call(Context context, HttpRequest request, HttpAnswer<T> answer, int delay) {
        // The request runs on its own io worker: the delay timer's worker goes back to the pool
        // when it fires, and the pool interrupts a worker's thread when it expires.
        Single.fromCallable(() -> execute(context, request, answer))
                .subscribeOn(Schedulers.io())
                .delaySubscription(delay, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new SingleObserver<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        handler.post(() -> answer.onSubscribe(d));
                    }

                    @Override
                    public void onSuccess(T result) {
                        handler.post(() -> answer.onSuccess(result));
                    }

                    @Override
                    public void onError(Throwable e) {
                        handler.post(() -> answer.onError(e));
                    }
                });
    }

    public void clearCookies() {
        cookieJar.clear();
    }

    /**
     * 401 throws OAuthException (its fields from a JSON error body), 426 throws
     * UnsupportedVersionException, any other non-2xx an IOException. A 2xx body goes to the
     * answer's parser.
     */
    private <T> T execute(Context context, HttpRequest request, HttpAnswer<T> answer) throws Exception {
        Request.Builder builder = new Request.Builder().url(request.getUrl());

        if (request.getHeaders() != null) {
            builder.headers(request.getHeaders());
        }

        String token = new PreferencesController(context).getOAuthToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }

        // GET carries no body; the other methods send the request's JSON, or "{}" when it has none.
        HttpRequest.METHOD method = request.getMethod();
        RequestBody body = method == HttpRequest.METHOD.GET ? null
                : RequestBody.create(request.getBody() != null ? request.getBody() : "{}", JSON);
        builder.method(method.name(), body);

        try (Response response = okHttpClient.newCall(builder.build()).execute()) {
            String data = response.body().string();

            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                MediaType type = response.body().contentType();
                OAuthException exception = type != null && type.subtype().contains("json") ? OAuthException.fromJson(data) : null;
                if (exception == null) {
                    exception = new OAuthException();
                }
                exception.setCode(response.code());
                throw exception;
            } else if (response.code() == 426) {
                throw new UnsupportedVersionException(data);
            } else if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            return answer.parser(data);
        }
    }

    /**
     * What HttpHelper needs from an answer: parser turns the response body into the result that
     * onSuccess receives.
     */
    public interface HttpAnswer<T> extends SingleObserver<T> {
        T parser(String data);
    }

    /**
     * A cookie replaces the stored one with the same name, domain and path. Expired cookies are
     * dropped when requests load them.
     */
    private static class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            for (Cookie cookie : list) {
                Iterator<Cookie> iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    Cookie stored = iterator.next();
                    if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain()) && stored.path().equals(cookie.path())) {
                        iterator.remove();
                    }
                }
                cookies.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();
                if (cookie.expiresAt() < now) {
                    iterator.remove();
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }

        synchronized void clear() {
            cookies.clear();
        }
    }
}
