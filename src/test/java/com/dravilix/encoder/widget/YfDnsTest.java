package com.dravilix.encoder.widget;

import static com.dravilix.encoder.NetServersRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.NetServersRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** YfDns against the HTTP DNS stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class YfDnsTest {

    @Rule
    public final NetServersRule servers = new NetServersRule();

    private final StringBuilder result = new StringBuilder();

    @Test
    public void theAskedHostIsResolvedAndThePushUrlRewrittenToItsIp() throws Exception {
        YfDns dns = new YfDns(new YfDns.YfDnsCallback() {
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
        dns.getYfDnsUrl("rtmp://localhost/live/stream1?token=1");
        idleUntil(() -> result.length() > 0);

        assertEquals("rtmp://127.0.0.1/localhost/live/stream1?token=1", result.toString());
        String asked = String.valueOf(servers.requests.poll(10, TimeUnit.SECONDS));
        assertTrue(asked, asked.startsWith("/d/10086?") && asked.contains("host=localhost"));
    }
}
