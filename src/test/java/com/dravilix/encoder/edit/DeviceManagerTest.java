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

/** Audio capture through DeviceManager into the callback the kit hands to its encoder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<>());

    private final DeviceManager device = new DeviceManager(RuntimeEnvironment.getApplication(), new RawFrameCallback() {
        @Override public void onFirstVideoFrameAvailable() { }
        @Override public void onVideoOrigData(byte[] buff, int width, int height, int orientation, long pts) { }
        @Override public void onSurfaceFrameAvailable(long time) { }
        @Override public void onFirstVideoFrameSent(long time) { }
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

    private boolean raw(byte[] chunk) {
        for (int i = 0; i < chunk.length; i++) {
            if (chunk[i] != LEVEL[i % 2]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void capturedAudioReachesTheEncoderAndAecWithAFarEndChangesIt() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = LEVEL[i % 2];
                }
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Params params = new Params();
        params.setStreamType(Constants.STREAM_TYPE_AUDIO_ONLY);
        device.setAec(true);
        device.startRecord(params);
        idleUntil(() -> chunks.size() >= 3 && ReflectionHelpers.getField(device, "audioProc") != null);
        // no far end yet: the capture passes unchanged
        assertTrue(chunks.stream().allMatch(this::raw));
        assertEquals(960, chunks.get(0).length);

        Random random = new Random(1);
        byte[] far = new byte[960];
        int before = chunks.size();
        for (int i = 0; i < 500 && chunks.size() < before + 20; i++) {
            random.nextBytes(far);
            device.onAudioData(far, far.length);
            Thread.sleep(10);
        }
        assertTrue(chunks.size() >= before + 20);
        assertTrue(chunks.stream().skip(before + 5).noneMatch(this::raw));
    }
}
