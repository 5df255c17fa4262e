/*
 * Abstract TCP client that keeps at most one listener thread, created by the subclass through
 * getTcpListener() and guarded by one lock. The listener owns the socket and the streams, and it
 * hands outgoing requests to a RequestSender thread that drains a queue and sleeps on its own
 * monitor when the queue is empty. The expected order is startListener(), then setInitialized()
 * once the link is ready, then send(). After setInitialized(), a shared Timer pings every
 * pingDelay ms when ping is enabled. A ping timeout closes the socket. Call reset() before a new
 * listener can be started.
 */
package com.prilevel.androidtools.network;

import android.content.Context;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.R;
import com.prilevel.androidtools.tools.Functions;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TCPClient<Protocol, Request, Sender extends TCPClient.TCPListener.RequestSender> {
    /**
     * Guards every read and write of tcpListener in the outer class, so each public call sees one
     * consistent listener.
     */
    private final Object lock = new Object[0];
    /**
     * Guards taskStartPing and taskPingTimeout, which both the Timer thread and callers schedule
     * and cancel.
     */
    private final Object lockPing = new Object();
    private Context context;
    private SocketClientInterfaces<Protocol> interfaces;
    private TCPListener<?, ?> tcpListener;
    /**
     * One Timer, so one background thread, runs both the ping and the ping-timeout tasks; a slow
     * task delays the other.
     */
    private Timer timer;
    /**
     * Both delays are in milliseconds, as Timer.schedule expects, and come from integer resources
     * in the constructor.
     */
    private int pingDelay;
    private int pingTimeout;
    private boolean showError;
    private boolean isEnablePing;

    protected Context getContext() {
        return context;
    }

    public SocketClientInterfaces<Protocol> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(SocketClientInterfaces<Protocol> interfaces) {
        this.interfaces = interfaces;
    }

    public boolean isShowError() {
        return showError;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    public TCPClient(
            Context context,
            SocketClientInterfaces<Protocol> interfaces,
            boolean showError,
            boolean isEnablePing
    ) {
        this.context = context;
        this.interfaces = interfaces;
        timer = new Timer();
        this.showError = showError;
        this.isEnablePing = isEnablePing;
        // Needs a non-null context; a null one fails here with a NullPointerException.
        pingDelay = this.context.getResources().getInteger(R.integer.ping_delay);
        pingTimeout = this.context.getResources().getInteger(R.integer.ping_timeout);
    }

    /**
     * Returns false while any listener is held, even a terminated one, until reset() clears the
     * field.
     */
    public boolean startListener() {
        synchronized (lock) {
            if (tcpListener == null) {
                tcpListener = getTcpListener();
                tcpListener.start();
                return true;
            }
            return false;
        }
    }

    /**
     * Only marks the listener terminated and closes its socket; tcpListener stays set, so
     * startListener() keeps refusing until reset().
     */
    public void stopListener() {
        synchronized (lock) {
            if (tcpListener != null && !tcpListener.isTerminated) tcpListener.terminate();
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return tcpListener != null && tcpListener.isConnected;
        }
    }

    public boolean isInitialized() {
        synchronized (lock) {
            return tcpListener != null && tcpListener.isInitialized;
        }
    }

    /**
     * All three queries give false when no listener is held, so "never started" and "reset" look
     * the same.
     */
    public boolean isTerminated() {
        synchronized (lock) {
            return tcpListener != null && tcpListener.isTerminated;
        }
    }

    public boolean send(Request request) {
        return send(request, true);
    }

    public boolean send(Request request, boolean wait) {
        return send(request, wait, false);
    }

    /**
     * True means the request was handed to the sender thread, not that it was written; force lets
     * it through before setInitialized().
     */
    public boolean send(Request request, boolean wait, boolean force) {
        synchronized (lock) {
            return tcpListener != null && tcpListener.sendData(request, wait, force);
        }
    }

    /**
     * Until this runs, sendData() rejects every request that is not forced; with ping enabled it
     * also starts the repeating ping chain.
     */
    public void setInitialized() {
        synchronized (lock) {
            if (tcpListener != null) {
                tcpListener.setInitialized(true);
                if (isEnablePing) tcpListener.schedulePing();
            }
        }
    }

    /**
     * Drops the reference without stopping anything, so call stopListener() first if the old
     * thread should end.
     */
    protected void reset() {
        synchronized (lock) {
            tcpListener = null;
        }
    }

    /**
     * Called under lock by startListener(), which calls start() on the result, so it must return a
     * fresh, unstarted Thread each time.
     */
    protected abstract TCPListener<?, ?> getTcpListener();

    /**
     * Inner thread that holds the connection state; run() is left to subclasses, which must set
     * socket, out and isConnected for sending and pinging to work.
     */
    public abstract class TCPListener<Input, Output> extends Thread {
        protected Socket socket;
        protected Input in;
        protected Output out;
        protected Sender requestSender;
        protected boolean isInitialized = false;
        /**
         * Holds the wait flag of the most recent sendData() call for subclass code.
         */
        protected boolean wait = true;
        protected boolean isConnected = false;
        protected boolean isTerminated = false;
        private TimerTask taskStartPing;
        private TimerTask taskPingTimeout;

        public boolean isInitialized() {
            return isInitialized;
        }

        public void setInitialized(boolean initialized) {
            isInitialized = initialized;
        }

        public boolean isTerminated() {
            return isTerminated;
        }

        /**
         * Needs a socket that reports connected, and either initialization or force. A sender that
         * is still open is reused; otherwise a new one is built already holding this request and
         * started, so that first request never goes through send().
         */
        public boolean sendData(Request request, boolean wait, boolean force) {
            if (socket != null && socket.isConnected() && (isInitialized || force)) {
                this.wait = wait;

                if (requestSender == null || requestSender.isClosed()) {
                    requestSender = getRequestSender(request);
                    requestSender.start();
                } else {
                    requestSender.send(request);
                }

                return true;
            }
            return false;
        }

        protected abstract Sender getRequestSender(Request request);

        /**
         * Each run pings if still connected and then calls this again, giving one ping every
         * pingDelay ms; the chain ends once isInitialized is false. Cancelling first keeps at most
         * one pending task.
         */
        private void schedulePing() {
            if (isInitialized) {
                stopSchedulePing();
                synchronized (lockPing) {
                    taskStartPing = new TimerTask() {
                        @Override
                        public void run() {
                            if (!isTerminated && isConnected) ping();

                            schedulePing();
                        }
                    };
                    timer.schedule(taskStartPing, pingDelay);
                }
            }
        }

        private void stopSchedulePing() {
            synchronized (lockPing) {
                if (taskStartPing != null) {
                    taskStartPing.cancel();
                    taskStartPing = null;
                }
            }
        }

        protected abstract void ping();

        /**
         * Arming again replaces any pending timeout, so only the latest can fire;
         * stopSchedulePingTimeout() disarms it before pingTimeout ms pass.
         */
        protected void schedulePingTimeout() {
            stopSchedulePingTimeout();
            synchronized (lockPing) {
                taskPingTimeout = new TimerTask() {
                    @Override
                    public void run() {
                        Logger.i("SocketClient", "Socket ping timeout");
                        closeSocket();
                    }
                };
                timer.schedule(taskPingTimeout, pingTimeout);
            }
        }

        protected void stopSchedulePingTimeout() {
            synchronized (lockPing) {
                if (taskPingTimeout != null) {
                    taskPingTimeout.cancel();
                    taskPingTimeout = null;
                }
            }
        }

        /**
         * Flags are cleared first so that unforced sends and the ping chain stop at once, since a
         * closed socket can still report isConnected(). The actual close runs on its own thread,
         * so the caller does not block, the Timer thread included.
         */
        protected void closeSocket() {
            isInitialized = false;
            isConnected = false;

            stopSchedulePingTimeout();
            stopSchedulePing();
            closeSocket(socket, requestSender);
        }

        /**
         * Takes the references as arguments, so the background close acts on the objects current
         * at call time even if the fields are set again later.
         */
        private void closeSocket(Socket socket, Sender requestSender) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An IOException while closing is dropped silently; any other exception is
                    // logged.
                    try {
                        if (requestSender != null) requestSender.close();
                        if (socket != null) socket.close();
                    } catch (IOException ignore) {
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }).start();
        }

        /**
         * Sets isTerminated before closing, so the ping task and the outer isTerminated() already
         * see the end state.
         */
        private void terminate() {
            isTerminated = true;
            closeSocket();
        }

        public boolean isConnected() {
            return isConnected;
        }

        /**
         * Sends queued requests one at a time through the subclass, pausing 10 ms between sends
         * and blocking on its own monitor while the queue is empty.
         */
        public abstract class RequestSender extends Thread {
            protected List<Request> requests = new CopyOnWriteArrayList<>();
            /**
             * Its own monitor, shadowing the outer lock, used only for wait and notify between the
             * loop and send() or close().
             */
            private final Object lock = new Object();
            private boolean isClosed = false;

            protected RequestSender(Request request) {
                requests.add(request);
            }

            public boolean isClosed() {
                return isClosed;
            }

            @Override
            public void run() {
                sendRequests();
            }

            private void sendRequests() {
                // Runs until close() is called or out becomes null, checking both again after
                // every send and every wake-up.
                while (!isClosed && out != null) {
                    if (!requests.isEmpty()) {
                        sendRequests(requests.get(0));
                        Functions.getInstance().sleep(10L);
                    }

                    if (requests.isEmpty() && !isClosed && out != null) lock();
                }
            }

            /**
             * Sets the flag before notifying, so a waiting loop wakes, sees isClosed and exits.
             */
            public void close() {
                isClosed = true;
                unlock();
            }

            /**
             * Receives the head of the queue without removing it, so the implementation must
             * remove the request from requests, or the same one is sent again every 10 ms.
             */
            protected abstract void sendRequests(Request request);

            /**
             * Appends and then wakes the loop; the copy-on-write list lets the sender thread read
             * while callers add.
             */
            public void send(Request request) {
                requests.add(request);
                unlock();
            }

            /**
             * An interrupt just ends the wait, and the loop in sendRequests() then checks its
             * conditions again.
             */
            private void lock() {
                synchronized (lock) {
                    try {
                        // A send() or close() that ran after the caller's check has already
                        // notified, so it is not waited for.
                        if (requests.isEmpty() && !isClosed && out != null) lock.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            private void unlock() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

}
