/*
 * Starts the local config and HTTP DNS servers in a separate JVM process before each test and
 * kills that process after the test. before() blocks until the process prints "ready" as its first
 * line. A daemon thread then copies each later output line into requests, which tests poll to see
 * what each request sent and what it got back. idleUntil lets a test wait for results that arrive
 * through the Robolectric main looper.
 */
package com.dravilix.encoder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Runs the config and HTTP DNS stand-ins (stubs/server/NetServers.java) as a process per test. */
public class NetServersRule extends ExternalResource {

    /** The servers' log: one line per request answered. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private Process process;

    @Override
    protected void before() throws IOException {
        // Runs NetServers.java in source-file mode with the same JDK that runs the tests.
        // redirectErrorStream merges stderr into stdout, so a startup error appears as the first
        // line in the exception message below.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/server/NetServers.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        // readLine blocks until the first line arrives. Any other first line, or null when the
        // process exits early, kills the process and fails the test setup.
        if (!"ready".equals(first)) {
            stop();
            throw new IllegalStateException("stand-in servers did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // The thread is a daemon, so a reader still blocked on the stream cannot keep the JVM
        // alive. It ends by itself once the process output closes and readLine returns null or
        // throws.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void after() {
        stop();
    }

    /**
     * Public so a test can take the servers down partway through and exercise the error path.
     * after() then calls it a second time; destroy and waitFor on a process that has already
     * exited return at once.
     */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper's due tasks until done holds (at most 10 s of real time). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass runs the main looper's due tasks, then sleeps 10 ms so network threads can
        // post their results. On timeout the loop returns silently and leaves the caller's asserts
        // to fail.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
