package com.prilevel.androidtools.network;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners keyed by K (e.g. a protocol name). notifyOnAnswered runs each listener's
 * showResultsInBackground on the calling thread and posts its showResults to the main thread.
 */
public class SocketClientInterfaces<K> {
    private final Map<K, List<OnSocketClientAnswered<?>>> listeners = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SocketClientActions socketClientActions;

    public SocketClientActions getSocketClientActions() {
        return socketClientActions;
    }

    /**
     * Null removes the actions.
     */
    public void setSocketClientActions(SocketClientActions socketClientActions) {
        this.socketClientActions = socketClientActions;
    }

    public void addOnAnswered(K key, OnSocketClientAnswered<?> onAnswered) {
        getListeners(key).add(onAnswered);
    }

    /**
     * The listener is notified before the ones already under key.
     */
    public void addOnAnsweredFront(K key, OnSocketClientAnswered<?> onAnswered) {
        getListeners(key).add(0, onAnswered);
    }

    public void removeOnAnswered(K key, OnSocketClientAnswered<?> onAnswered) {
        getListeners(key).remove(onAnswered);
    }

    public void clearOnAnswered(K key) {
        listeners.remove(key);
    }

    /**
     * Status 0, the success status.
     */
    public void notifyOnAnswered(K key, Object result) {
        notifyOnAnswered(key, 0, result);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void notifyOnAnswered(K key, int status, Object result) {
        Answer<Object> answer = new Answer<>(status, result);
        for (OnSocketClientAnswered onAnswered : getListeners(key)) {
            onAnswered.showResultsInBackground(answer);
            handler.post(() -> onAnswered.showResults(answer));
        }
    }

    private List<OnSocketClientAnswered<?>> getListeners(K key) {
        return listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    public static class Answer<R> {
        private final int status;
        private final R result;

        public Answer(int status, R result) {
            this.status = status;
            this.result = result;
        }

        public int getStatus() {
            return status;
        }

        public R getResult() {
            return result;
        }
    }

    public interface OnSocketClientAnswered<R> {
        /**
         * Runs on the main thread.
         */
        void showResults(Answer<R> answer);

        /**
         * Runs on the thread that notified, e.g. the socket listener thread.
         */
        void showResultsInBackground(Answer<R> answer);
    }

    /**
     * Socket session events, called by the TCP client.
     */
    public interface SocketClientActions {
        void onConnected();

        void onPositiveResult();

        void onNegativeResult(int status);
    }
}
