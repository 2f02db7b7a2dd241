package com.dravilix.encoder.widget;

import static com.dravilix.encoder.NetServersRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravilix.encoder.NetServersRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** YfDns against the HTTP DNS stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class YfDnsTest {

    @Rule
    public final NetServersRule servers = new NetServersRule();

    private final StringBuilder result = new StringBuilder();

    private final YfDns dns = new YfDns(new YfDns.YfDnsCallback() {
        @Override
        public void onSuccess(String url) {
            result.append(url);
        }

        @Override
        public void onFailed(int code) {
            result.append("failed ").append(code);
        }

        @Override
        public void onError(Exception e) {
            result.append("error ").append(e);
        }
    });

    @Test
    public void theAskedHostIsResolvedAndThePushUrlRewrittenToItsIp() throws Exception {
        dns.getYfDnsUrl("rtmp://localhost/live/stream1?token=1");
        idleUntil(() -> result.length() > 0);

        assertEquals("rtmp://127.0.0.1/localhost/live/stream1?token=1", result.toString());
        String asked = String.valueOf(servers.requests.poll(10, TimeUnit.SECONDS));
        assertTrue(asked, asked.startsWith("/d/10086?") && asked.contains("host=localhost"));
        // the cached IP is for rtmp and http URLs; another URL is given back as it is
        assertEquals("udp://localhost/live/stream1", dns.getCacheDnsUrl("udp://localhost/live/stream1"));

        // a host with no IPv4 address is a failure, not the IP of the lookup before
        result.setLength(0);
        dns.getYfDnsUrl("rtmp://::1/live/stream1");
        idleUntil(() -> result.length() > 0);
        assertEquals("failed " + YfDns.PARSER_ERROR, result.toString());
    }

    @Test
    public void anEarlierLookupsTimeoutDoesNotEndTheNextLookup() throws Exception {
        dns.getYfDnsUrl("rtmp://localhost/live/stream1", 500);
        idleUntil(() -> result.length() > 0);
        String first = result.toString();

        // the next lookup's server takes the request and has not answered yet
        servers.stop();
        try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            dns.getYfDnsUrl("rtmp://localhost/live/stream2", 5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(first, result.toString());
        }
    }
}
