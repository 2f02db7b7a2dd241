/*
 * Stand-in for the two servers the SDK asks over HTTP, which cannot be had: the config server
 * (https://config-server.example:8500/query, asked by ConfigQuery) answers per stream from the
 * data file streams.txt, and the HTTP DNS server (httpdns.example/d/10086, asked by YfDns)
 * resolves the asked host with this machine's resolver. Both listen on the loopback address; the
 * hosts file beside this one points both names there (-Djdk.net.hosts.file). The config server
 * speaks TLS with the key and certificate for config-server.example in the keystore the build
 * makes (target/netservers.p12, password "netservers"), which the tests trust. Run as its own
 * process:
 *     java stubs/server/NetServers.java [streams file] [keystore]
 * It prints "ready" once both listen, then one line per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NetServers {

    public static void main(String[] args) throws IOException {
        // one line per stream: stream timestamp next_tm body
        Map<String, String[]> streams = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/server/streams.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.trim().split("\\s+", 4);
                streams.put(f[0], f);
            }
        }
        InetAddress lo = InetAddress.getLoopbackAddress();

        HttpsServer config = HttpsServer.create(new InetSocketAddress(lo, 8500), 0);
        config.setHttpsConfigurator(new HttpsConfigurator(tls(args.length > 1 ? args[1] : "target/netservers.p12")));
        config.createContext("/query", ex -> {
            Map<String, String> q = query(ex);
            String[] s = streams.get(q.get("stream"));
            if (s == null) {
                reply(ex, "{\"result\":2,\"next_tm\":30,\"timestamp\":0}");
            } else if (s[1].equals(q.get("timestamp"))) {
                reply(ex, "{\"result\":304,\"next_tm\":" + s[2] + ",\"timestamp\":" + s[1] + "}");
            } else {
                reply(ex, "{\"result\":1,\"next_tm\":" + s[2] + ",\"timestamp\":" + s[1] + ",\"body\":" + s[3] + "}");
            }
        });

        HttpServer dns = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        dns.createContext("/d/10086", ex -> {
            String host = query(ex).getOrDefault("host", "");
            StringJoiner ips = new StringJoiner(",", "[", "]");
            try {
                for (InetAddress a : host.isEmpty() ? new InetAddress[0] : InetAddress.getAllByName(host)) {
                    if (a instanceof Inet4Address) {
                        ips.add("\"" + a.getHostAddress() + "\"");
                    }
                }
            } catch (UnknownHostException e) {
                // answered with no IPs
            }
            reply(ex, "{\"host\":\"" + host + "\",\"ips\":" + ips + "}");
        });

        config.start();
        dns.start();
        System.out.println("ready");
    }

    private static SSLContext tls(String keystore) throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            char[] password = "netservers".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
        }
        return q;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
        System.out.println(ex.getRequestURI() + " -> " + body);
    }
}
