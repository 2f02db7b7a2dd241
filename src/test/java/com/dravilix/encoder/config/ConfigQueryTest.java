/*
 * Runs ConfigQuery against the config server started by NetServersRule and checks what reaches its
 * QueryListener. The cases are a known stream's settings and poll interval, a 304 answer on the
 * next poll, and the error codes for an unknown stream and for a server that is down. Listener
 * results arrive through the Robolectric main looper, so each test waits with idleUntil and reads
 * servers.requests to see what each request sent.
 */
package com.dravilix.encoder.config;

import static com.dravilix.encoder.NetServersRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravilix.encoder.NetServersRule;
import com.dravilix.encoder.entity.EncoderConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** ConfigQuery against the config server stand-in (stubs/server, data in streams.txt). */
@RunWith(RobolectricTestRunner.class)
public class ConfigQueryTest {

    @Rule
    public final NetServersRule servers = new NetServersRule();

    private int successes;
    private EncoderConfig config;
    private int interval;
    private Integer failure;

    /**
     * successes counts calls, so a test can show that a 304 answer does not lead to a second
     * onSuccess. failure stays null until onFailed runs.
     */
    private final ConfigQuery query = new ConfigQuery(RuntimeEnvironment.getApplication(),
            new ConfigQuery.QueryListener() {
                @Override
                public void onSuccess(EncoderConfig c, int nextTime) {
                    successes++;
                    config = c;
                    interval = nextTime;
                }

                @Override
                public void onLocal(EncoderConfig c) {
                }

                @Override
                public void onFailed(int errCode, int nextTime) {
                    failure = errCode;
                    interval = nextTime;
                }
            });

    @After
    public void tearDown() {
        // Stops polling so that no scheduled query outlives the test and its server process.
        query.stopQuery();
    }

    @Test
    public void knownStreamReachesOnSuccessAndTheNextPollWithItsTimestampIs304() throws Exception {
        query.queryConfig("rtmp://localhost/live/plain?token=1");
        idleUntil(() -> successes > 0);

        assertEquals(1, successes);
        assertTrue(config.isHardwareEncode());
        assertFalse(config.isEnableUdp());
        assertFalse(config.isEnableHttpDns());
        assertEquals(800, config.getBitrate());
        assertEquals(20, config.getFrameRate());
        assertFalse(config.isForceStop());
        // 30 is the next poll time from the answer. Advancing the main looper by 30 seconds below
        // triggers that poll.
        assertEquals(30, interval);
        // The first request sends timestamp=0. The second sends the timestamp from the first
        // answer, and the server replies to it with result 304.
        assertTrue(String.valueOf(servers.requests.poll(10, TimeUnit.SECONDS)).contains("timestamp=0 "));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String second = String.valueOf(servers.requests.poll(10, TimeUnit.SECONDS));
        assertTrue(second, second.contains("timestamp=1700000000 -> {\"result\":304"));
        // Gives the 304 reply time to come back and be posted, then runs it. successes staying at
        // 1 and failure staying null show that a 304 is treated neither as a new config nor as an
        // error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, successes);
        assertEquals(null, failure);
    }

    @Test
    public void unknownStreamFailsWithResult2() throws Exception {
        // The server has no data for this stream name, so onFailed gets result code 2, and the
        // next poll time is still 30.
        query.queryConfig("rtmp://localhost/live/nobody");
        idleUntil(() -> failure != null);

        assertEquals(Integer.valueOf(2), failure);
        assertEquals(30, interval);
    }

    @Test
    public void serverDownTakesTheErrorPath() throws Exception {
        // The server process is killed before the query, so onFailed gets -1 and onSuccess never
        // runs.
        servers.stop();
        query.queryConfig("rtmp://localhost/live/plain");
        idleUntil(() -> failure != null);

        assertEquals(Integer.valueOf(-1), failure);
        assertEquals(0, successes);
    }
}
