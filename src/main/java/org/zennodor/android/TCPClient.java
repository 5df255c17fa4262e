/*
 * Runs the line-based JSON session with the server over a plain socket, on top of the tools
 * library's TCPClient base. The Listener thread connects to the host and port from
 * BuildConfigHelper, reports onConnected, and reads lines until the stream ends or isTerminated is
 * set, passing each line to answer. answer decodes protocol, status and data and lets
 * AnswerProtocol build the result. It stops the ping timeout on a ping, handles initialize success
 * or refusal, and notifies the registered interfaces. Sender writes one queued request per call,
 * ended by PROTOCOL_CMD_END.
 */
package org.zennodor.android;

import static com.prilevel.androidtools.tools.JsonFunctions.getInt;
import static com.prilevel.androidtools.tools.JsonFunctions.getString;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.zennodor.BuildConfigHelper;
import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.constants.MainConstants;
import org.zennodor.protocol.AnswerProtocol;
import org.zennodor.protocol.QueryProtocol;

/**
 * The dispatch server session: one JSON message per line in each direction. A listener thread
 * connects, reads the server's lines and hands them to AnswerProtocol; a sender thread writes the
 * queued queries.
 */
public class TCPClient extends com.prilevel.androidtools.network.TCPClient<String, String, com.prilevel.androidtools.network.TCPClient.TCPListener.RequestSender> {
    private static final String TAG = "SocketClient";

    public TCPClient(Context context, SocketClientInterfaces<String> interfaces, boolean showError, boolean isEnablePing) {
        super(context, interfaces, showError, isEnablePing);
    }

    @Override
    protected Listener getTcpListener() {
        return new Listener();
    }

    public class Listener extends TCPListener<BufferedReader, BufferedWriter> {

        @Override
        public void run() {
            BuildConfigHelper config = BuildConfigHelper.getInstance();
            try {
                socket = new Socket();
                // The connect timeout comes from the client_socket_connect_timeout integer
                // resource, in milliseconds as Socket.connect expects.
                socket.connect(new InetSocketAddress(config.getSocketHost(), config.getSocketPort()),
                        getContext().getResources().getInteger(R.integer.client_socket_connect_timeout));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                // Set only after both streams are open.
                isConnected = true;
                Logger.i(TAG, "Socket connected");

                SocketClientInterfaces.SocketClientActions actions = getInterfaces().getSocketClientActions();
                if (actions != null && !isTerminated)
                    actions.onConnected();

                String line;
                // readLine returns null when the server closes the connection, which ends the loop
                // without an exception. The loop also stops before reading the next line once
                // isTerminated is set.
                while (!isTerminated && (line = in.readLine()) != null)
                    answer(line);
            } catch (IOException e) {
                Logger.i(TAG, "Socket stopped: " + e.getMessage());
            } catch (RuntimeException e) {
                Logger.e(e);
            } finally {
                closeSocket();
                // Lets startListener run a new listener for the reconnect.
                reset();
                // A stop asked for by the service or after a refused initialize is not reported
                // again; any other end makes the service reconnect.
                if (!isTerminated) {
                    notify("onSocketStop", StatusCodes.SERVER, null);
                    SocketClientInterfaces.SocketClientActions actions = getInterfaces().getSocketClientActions();
                    if (actions != null)
                        actions.onPositiveResult();
                }
            }
        }

        private void answer(String line) {
            // Throws if the line is not a JSON object, and run's RuntimeException handler then
            // ends the session.
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            String protocol = getString(json, "protocol");
            // A missing status counts as NO_ERROR and missing data as an empty object, so
            // AnswerProtocol never gets null data. For example, {"protocol":"PingProtocol"} gives
            // status NO_ERROR and data {}.
            int status = json.has("status") ? getInt(json, "status") : StatusCodes.NO_ERROR;
            JsonElement data = json.has("data") ? json.get("data") : new JsonObject();

            // Unknown protocols are logged and skipped, and the session goes on.
            if (!AnswerProtocol.has(protocol)) {
                Logger.i(TAG, "Unknown protocol " + protocol);
                return;
            }

            Object result = AnswerProtocol.answer(getContext(), protocol, status, data);

            switch (protocol) {
                case "PingProtocol":
                    stopSchedulePingTimeout();
                    break;
                case "InitializeProtocol":
                    // On a refused initialize, isTerminated is set before the socket closes. The
                    // read loop then stops, and run's finally skips its own onSocketStop and
                    // onPositiveResult.
                    if (status != StatusCodes.NO_ERROR) {
                        // TaksiService reads the refusal status from the driver tag.
                        StaticVariables.getDriver().setTag(status);
                        isTerminated = true;
                        closeSocket();
                        notify("onSocketStop", status, null);
                        SocketClientInterfaces.SocketClientActions actions = getInterfaces().getSocketClientActions();
                        if (actions != null)
                            actions.onNegativeResult(status);
                        // Returns before notifyOnAnswered, so a refused InitializeProtocol reaches
                        // listeners only as onSocketStop with the refusal status.
                        return;
                    }
                    // Set before the listeners run, so the queries they send are accepted.
                    TCPClient.this.setInitialized();
                    break;
            }

            getInterfaces().notifyOnAnswered(protocol, status, result);
            // The initialize data carries the order list, so the order screens refresh too.
            if ("InitializeProtocol".equals(protocol))
                getInterfaces().notifyOnAnswered("OrdersListProtocol", status, new Intent());
        }

        /**
         * Builds the result through AnswerProtocol just as for a server answer, so local events
         * such as onSocketStop reach listeners in the same form.
         */
        private void notify(String protocol, int status, JsonElement data) {
            getInterfaces().notifyOnAnswered(protocol, status, AnswerProtocol.answer(getContext(), protocol, status, data));
        }

        @Override
        protected Sender getRequestSender(String request) {
            return new Sender(request);
        }

        @Override
        protected void ping() {
            // The timeout is armed before the ping goes out, so an answer can never come before it.
            schedulePingTimeout();
            // When sendData returns false, the timeout armed above is cancelled again, so only a
            // ping that went out can time out.
            if (!sendData(QueryProtocol.getPingQuery(), true, false))
                stopSchedulePingTimeout();
        }

        public class Sender extends RequestSender {

            protected Sender(String request) {
                super(request);
            }

            @Override
            protected void sendRequests(String request) {
                try {
                    // Each request is one line ended by PROTOCOL_CMD_END. The flush is needed
                    // because BufferedWriter would otherwise hold the text in its buffer.
                    out.write(request + MainConstants.PROTOCOL_CMD_END);
                    out.flush();
                    // The request is taken off the head of the queue only after a successful
                    // flush, so a failed write does not remove it here.
                    requests.remove(0);
                } catch (IOException e) {
                    // The reader then ends too, and the service reconnects.
                    Logger.i(TAG, "Socket send failed: " + e.getMessage());
                    close();
                    closeSocket();
                }
            }
        }
    }
}
