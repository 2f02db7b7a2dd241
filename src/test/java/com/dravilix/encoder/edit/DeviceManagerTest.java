/*
 * Runs DeviceManager's audio capture on a shadow AudioRecord with a scripted source, and collects
 * every chunk that RawFrameCallback gets in onAudioOrigData. The tests cover echo cancellation
 * once far-end audio arrives, a good start after a failed one, stopAll ending microphone reads
 * while playback is on, and far-end blocks mixed in once each and in order. Capture runs on its
 * own thread, so results are awaited with idleUntil and sleeps. tearDown stops the device and
 * clears the source.
 */
package com.dravilix.encoder.edit;

import static com.dravilix.encoder.NetServersRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.interfaces.RawFrameCallback;
import com.dravilix.encoder.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Audio capture through DeviceManager into the callback the kit hands to its encoder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * Synchronized because the capture thread adds chunks while the test thread reads them; tests
     * copy the list before iterating over it.
     */
    private final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<>());

    private final DeviceManager device = new DeviceManager(RuntimeEnvironment.getApplication(), new RawFrameCallback() {
        @Override public void onFirstVideoFrameAvailable() { }
        @Override public void onVideoOrigData(byte[] buff, int width, int height, int orientation, long pts) { }
        @Override public void onSurfaceFrameAvailable(long time) { }
        @Override public void onFirstVideoFrameSent(long time) { }
        // Copies the first size bytes, so later writes into buff cannot change a recorded chunk.
        @Override public void onAudioOrigData(byte[] buff, int size, long pts) { chunks.add(Arrays.copyOf(buff, size)); }
        @Override public void onSecondAudioData(byte[] buff, int size, long pts) { }
    });

    /** What the microphone hears: a steady tone level (sample value 1000), in real time. */
    private static final byte[] LEVEL = {(byte) 0xe8, 0x03};

    @After
    public void tearDown() {
        device.stopAll();
        ShadowAudioRecord.clearSource();
    }

    /**
     * True when the chunk matches the microphone pattern byte for byte, that is, when nothing has
     * altered the capture.
     */
    private boolean raw(byte[] chunk) {
        for (int i = 0; i < chunk.length; i++) {
            if (chunk[i] != LEVEL[i % 2]) {
                return false;
            }
        }
        return true;
    }

    /** Reads the microphone has answered. */
    private static final AtomicInteger reads = new AtomicInteger();

    /** The microphone hears the one 16-bit sample over and over, in real time. */
    private static void microphone(byte[] sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Static, and counts every read, so a test can tell when capture has stopped
                // reading.
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sample[i % 2];
                }
                try {
                    // Sleeps size/96 ms, so a 960-byte read takes 10 ms, which paces the source
                    // like live capture.
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Test
    public void capturedAudioReachesTheEncoderAndAecWithAFarEndChangesIt() throws Exception {
        microphone(LEVEL);
        Params params = new Params();
        params.setStreamType(Constants.STREAM_TYPE_AUDIO_ONLY);
        // AEC is enabled before startRecord.
        device.setAec(true);
        device.startRecord(params);
        // Waits for at least three chunks and for the private audioProc field to be set before
        // feeding far-end audio.
        idleUntil(() -> chunks.size() >= 3 && ReflectionHelpers.getField(device, "audioProc") != null);
        // no far end yet: the capture passes unchanged
        assertTrue(chunks.stream().allMatch(this::raw));
        // Chunks are 960 bytes, the same size as the far-end blocks fed next.
        assertEquals(960, chunks.get(0).length);

        // Seeded noise keeps runs repeatable. A block is fed every 10 ms until 20 more chunks have
        // arrived or 500 blocks have been used.
        Random random = new Random(1);
        byte[] far = new byte[960];
        int before = chunks.size();
        for (int i = 0; i < 500 && chunks.size() < before + 20; i++) {
            random.nextBytes(far);
            device.onAudioData(far, far.length);
            Thread.sleep(10);
        }
        assertTrue(chunks.size() >= before + 20);
        // The first five new chunks are skipped to give cancellation time to take effect; every
        // chunk after them must differ from the raw pattern.
        assertTrue(chunks.stream().skip(before + 5).noneMatch(this::raw));
    }

    @Test
    public void aCaptureThatFailedToStartHoldsNoneBackAndShortReadsArriveOnceInOrder() throws Exception {
        // a microphone that fills half of each read with samples counting up from 0
        short[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills only half of each request, in whole 16-bit samples: size/4*2, so a request
                // of 960 gets 480. The reader must therefore handle short reads.
                int n = size / 4 * 2;
                // Stores the counter low byte first, so the check below can rebuild each sample.
                for (int i = 0; i < n; i += 2, next[0]++) {
                    data[offset + i] = (byte) next[0];
                    data[offset + i + 1] = (byte) (next[0] >> 8);
                }
                try {
                    Thread.sleep(n / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        Params params = new Params();
        params.setStreamType(Constants.STREAM_TYPE_AUDIO_ONLY);
        // a rate the recorder cannot be made with
        params.setAudioSampleRate(1);
        // The first start fails at sample rate 1, and stopRecord(false) clears it before the good
        // start at 48000.
        device.startRecord(params);
        device.stopRecord(false);
        params.setAudioSampleRate(48000);
        device.startRecord(params);
        idleUntil(() -> chunks.size() >= 5);

        List<byte[]> taken = new ArrayList<>(chunks);
        assertTrue(taken.size() >= 5);
        // Every sample across all chunks must equal a running count from 0. A lost, repeated or
        // reordered short read breaks the sequence, and a read made by the failed capture would
        // make it start above 0.
        short expected = 0;
        for (byte[] chunk : taken) {
            for (int i = 0; i < chunk.length; i += 2, expected++) {
                // The high byte keeps its sign when shifted, and the short cast then yields the
                // original sample.
                assertEquals(expected, (short) ((chunk[i] & 0xff) | chunk[i + 1] << 8));
            }
        }
    }

    @Test
    public void releasingTheDeviceWhilePlaybackIsOnEndsTheCapture() throws Exception {
        microphone(LEVEL);
        Params params = new Params();
        params.setStreamType(Constants.STREAM_TYPE_AUDIO_ONLY);
        device.startRecord(params);
        // Playback is switched on, so stopAll runs while playback is active.
        device.enableAudioPlay(true);
        idleUntil(() -> chunks.size() >= 3);

        // Waits 100 ms for any read in flight to finish, then takes the count. If it has not moved
        // 300 ms later, capture has stopped.
        device.stopAll();
        Thread.sleep(100);
        int read = reads.get();
        Thread.sleep(300);
        assertEquals(read, reads.get());
    }

    @Test
    public void mixedFarBlocksReachTheEncoderOnceEachInOrder() throws Exception {
        // Zero samples from the microphone. startMixAudio then mixes the blocks passed to
        // onAudioData into the capture.
        microphone(new byte[2]);
        Params params = new Params();
        params.setStreamType(Constants.STREAM_TYPE_AUDIO_ONLY);
        device.startRecord(params);
        device.startMixAudio();
        idleUntil(() -> ReflectionHelpers.getField(device, "audioProc") != null);
        int before = chunks.size();
        // a peer's 20 ms blocks, each half numbered: the samples of half n are n * 100
        byte[] block = new byte[1920];
        // Twenty blocks of 1920 bytes for n = 1, 3, …, 39. Each block's first 960 bytes hold n*100
        // and the rest (n+1)*100, so the halves are numbered 1 to 40; for example, block n=3 holds
        // 300 then 400.
        for (int n = 1; n <= 40; n += 2) {
            for (int i = 0; i < 1920; i += 2) {
                int v = (i < 960 ? n : n + 1) * 100;
                block[i] = (byte) v;
                block[i + 1] = (byte) (v >> 8);
            }
            // Each call gets its own copy, because block is rewritten for the next iteration.
            device.onAudioData(block.clone(), block.length);
            Thread.sleep(20);
        }
        Thread.sleep(100);
        // the microphone is silent, so each mixed chunk carries the far half it was mixed with
        List<Integer> halves = new ArrayList<>();
        List<byte[]> taken = new ArrayList<>(chunks);
        for (byte[] chunk : taken.subList(before, taken.size())) {
            // Reads the first sample and rounds it to a half number, so 300 gives 3 even if the
            // sample is slightly off. Chunks reading 0 came before mixing began and are skipped.
            int n = Math.round(((chunk[0] & 0xff) | chunk[1] << 8) / 100f);
            if (n > 0) halves.add(n);
        }
        assertTrue(halves.toString(), halves.size() > 20);
        // The halves must read exactly 1, 2, 3, … with no gap or repeat, so each far half is mixed
        // into exactly one chunk and in order. More than 20 of the 40 must have arrived.
        assertEquals(IntStream.rangeClosed(1, halves.size()).boxed().collect(Collectors.toList()), halves);

        // what YfEncoderKit.setInputAudioDelay(180L) calls
        Object proc = ReflectionHelpers.getField(device, "audioProc");
        // Changing the audio delay rebuilds audioProc. The wait is for a non-null object other
        // than the old one, and that object must hold 180 in mAecDelay.
        device.onAudioTimestamp(180L);
        Object[] rebuilt = new Object[1];
        // rebuilt is a one-element array so the lambda can store the object it read.
        idleUntil(() -> (rebuilt[0] = ReflectionHelpers.getField(device, "audioProc")) != null && rebuilt[0] != proc);
        assertEquals(180, (int) ReflectionHelpers.getField(rebuilt[0], "mAecDelay"));
    }
}
