// Stand-in for the dispatch server's TCP socket (localhost, the socket port of the app's build settings): UTF-8
// lines of JSON ending in "\r\n", {"protocol","data"} from the app and {"protocol","status","data"} back.
package dispatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class DispatchSocket {
    private final DispatchServer server;
    private final ServerSocket serverSocket;
    final List<Session> sessions = new CopyOnWriteArrayList<>();

    DispatchSocket(DispatchServer server, int port) throws IOException {
        this.server = server;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(this::accept, "dispatch-socket");
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Session session = new Session(serverSocket.accept());
                sessions.add(session);
                daemon(session::read, "dispatch-session");
            } catch (IOException e) {
                // The server socket was closed: the loop ends.
            }
        }
    }

    /** Sends to every connection that initialized as this driver. */
    void push(String username, String protocol, JsonElement data) {
        for (Session session : sessions) {
            if (username.equals(session.username)) {
                session.send(protocol, 0, data);
            }
        }
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignore) {
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    class Session {
        private final Socket socket;
        private final OutputStream out;
        /** Set by a successful InitializeProtocol. */
        volatile String username;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    JsonObject query = JsonParser.parseString(line).getAsJsonObject();
                    JsonObject data = query.has("data") && query.get("data").isJsonObject()
                            ? query.getAsJsonObject("data") : new JsonObject();
                    server.onSocketQuery(this, query.get("protocol").getAsString(), data);
                }
            } catch (IOException | RuntimeException e) {
                // A dropped connection or a line that is not a protocol query ends the session.
            } finally {
                close();
            }
        }

        synchronized void send(String protocol, int status, JsonElement data) {
            JsonObject answer = new JsonObject();
            answer.addProperty("protocol", protocol);
            answer.addProperty("status", status);
            answer.add("data", data);
            try {
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
