// Stand-in for the DNS server that publishes the dispatch socket's SRV records (DNSController): a UDP server on
// 127.0.0.1 answering SRV queries for _socket-client._tcp.<domain> and A/AAAA for their targets from the seed,
// NXDOMAIN for anything else.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.minidns.DnsClient;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Record;
import org.minidns.record.SRV;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class LoopbackDns {
    private static final long TTL = 60;
    private final JsonObject seed;
    private final DatagramSocket socket;
    private final Lookup lookup = new Lookup();

    /** Binds 127.0.0.1:53 when it can (DnsClient only asks port 53), else a free port. */
    LoopbackDns(JsonObject seed) throws SocketException {
        this.seed = seed;
        DatagramSocket bound;
        try {
            bound = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        } catch (SocketException e) {
            bound = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }
        socket = bound;
        Thread thread = new Thread(this::serve, "dispatch-dns");
        thread.setDaemon(true);
        thread.start();
        // The minidns client asks the first lookup mechanism that names a server: this loopback one. Its fall-back resolvers,
        // written into DnsClient, are set to loopback too while the stand-in runs, so no query leaves this machine.
        DnsClient.addDnsServerLookupMechanism(lookup);
        setLoopbackFallback(true);
    }

    /** DnsClient's own fall-back resolvers, kept aside while the stand-in runs. */
    private static final Map<String, List<Object>> fallbackServers = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized void setLoopbackFallback(boolean loopback) {
        try {
            for (String name : new String[] {"STATIC_IPV4_DNS_SERVERS", "STATIC_IPV6_DNS_SERVERS"}) {
                Field field = DnsClient.class.getDeclaredField(name);
                field.setAccessible(true);
                Set<Object> servers = (Set<Object>) field.get(null);
                if (loopback) {
                    fallbackServers.putIfAbsent(name, new ArrayList<>(servers));
                    servers.clear();
                    servers.add(InetAddress.getByName(name.contains("IPV4") ? "127.0.0.1" : "::1"));
                } else if (fallbackServers.containsKey(name)) {
                    servers.clear();
                    servers.addAll(fallbackServers.remove(name));
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        DnsClient.removeDNSServerLookupMechanism(lookup);
        setLoopbackFallback(false);
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] query = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), query, 0, query.length);
                byte[] answer = answer(new DnsMessage(query)).toArray();
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // A closed socket ends the loop; a malformed query is dropped.
            }
        }
    }

    private DnsMessage answer(DnsMessage query) throws IOException {
        Question question = query.getQuestion();
        String name = normalize(question.name.toString());
        DnsMessage.Builder response = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR)
                .setRecursionAvailable(true).setAuthoritativeAnswer(true);
        String service = "_socket-client._tcp." + normalize(seed.get("domain").getAsString());
        if (name.equals(service) && question.type == Record.TYPE.SRV) {
            for (JsonElement e : seed.getAsJsonArray("srv")) {
                JsonObject srv = e.getAsJsonObject();
                String target = srv.get("target").getAsString();
                response.addAnswer(new Record<>(question.name.toString(), Record.TYPE.SRV, Record.CLASS.IN, TTL,
                        new SRV(srv.get("priority").getAsInt(), srv.get("weight").getAsInt(), srv.get("port").getAsInt(), target), false));
                for (Record<?> address : addresses(target, null)) {
                    response.addAdditionalResourceRecord(address);
                }
            }
        } else if (name.equals(service) || hosts(name) != null) {
            // The name exists: answer its addresses of the asked type (none for other types).
            for (Record<?> address : addresses(name, question.type)) {
                response.addAnswer(address);
            }
        } else {
            response.setResponseCode(DnsMessage.RESPONSE_CODE.NX_DOMAIN);
        }
        return response.build();
    }

    private List<Record<?>> addresses(String host, Record.TYPE type) throws IOException {
        JsonArray ips = hosts(normalize(host));
        if (ips == null) {
            return Collections.emptyList();
        }
        List<Record<?>> records = new ArrayList<>();
        for (JsonElement ip : ips) {
            InetAddress address = InetAddress.getByName(ip.getAsString());
            if (address.getAddress().length == 4 && type != Record.TYPE.AAAA) {
                records.add(new Record<>(host, Record.TYPE.A, Record.CLASS.IN, TTL, new A(address.getAddress()), false));
            } else if (address.getAddress().length == 16 && type != Record.TYPE.A) {
                records.add(new Record<>(host, Record.TYPE.AAAA, Record.CLASS.IN, TTL, new AAAA(address.getAddress()), false));
            }
        }
        return records;
    }

    private JsonArray hosts(String name) {
        for (String host : seed.getAsJsonObject("hosts").keySet()) {
            if (normalize(host).equals(name)) {
                return seed.getAsJsonObject("hosts").getAsJsonArray(host);
            }
        }
        return null;
    }

    private static String normalize(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    private static class Lookup extends AbstractDnsServerLookupMechanism {
        Lookup() {
            super("dispatch-loopback", 1);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public List<String> getDnsServerAddresses() {
            return Collections.singletonList("127.0.0.1");
        }
    }
}
