package com.valrirel.fangyan.core.shooting.jni;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioprocTest {

    private static final int FRAMES = 200;

    private static byte[] pcm(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    private static double energy(byte[] b) {
        double e = 0;
        for (int i = 0; i < b.length; i += 2) {
            double v = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            e += v * v;
        }
        return e;
    }

    /** Energy of the output over the last quarter; the far end, when fed, is what the near end echoes. */
    private static double run(Audioproc proc, boolean feedFar, double nearGain) {
        Random random = new Random(7);
        double tail = 0;
        byte[] out = new byte[960];
        for (int f = 0; f < FRAMES; f++) {
            short[] far = new short[480];
            short[] near = new short[480];
            for (int i = 0; i < 480; i++) {
                far[i] = (short) (random.nextGaussian() * 3000);
                near[i] = (short) (far[i] * nearGain);
            }
            if (feedFar) {
                // as DeviceManager.onAudioData feeds the far end: lengths 0, sample count last
                assertTrue(proc.process(null, pcm(far), null, 0, 0, 0, 480, new int[] {0}) == 0);
            }
            assertTrue(proc.process(pcm(near), null, out, 0, 0, 0, 480, new int[] {0}) == 0);
            if (f >= FRAMES * 3 / 4) {
                tail += energy(out);
            }
        }
        proc.release();
        return tail;
    }

    @Test
    public void echoOfTheFarEndFeedIsCancelled() {
        double withFar = run(new Audioproc(true, false, false, false, 0, 10, 2, 480, 48000, 1), true, 0.5);
        double without = run(new Audioproc(true, false, false, false, 0, 10, 2, 480, 48000, 1), false, 0.5);
        assertTrue(withFar + " vs " + without, withFar < without / 100);
    }

    @Test
    public void steadyNoiseIsSuppressed() {
        Audioproc proc = new Audioproc(false, false, true, false, 0, 10, 2, 480, 48000, 1);
        double out = run(proc, false, 1);
        double in = 0;
        Random random = new Random(7);
        for (int i = 0; i < FRAMES / 4 * 480; i++) {
            double v = random.nextGaussian() * 3000;
            in += v * v;
        }
        assertTrue(out + " vs " + in, out < in / 10);
    }
}
