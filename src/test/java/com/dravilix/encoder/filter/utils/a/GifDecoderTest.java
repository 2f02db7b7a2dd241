/*
 * Decodes a 2x2 GIF with two frames held in memory and checks the frames, their delays and the
 * reports sent to the listener. The decoder runs as its own thread: decode starts it and joins it
 * before any assert, so every report and frame is in place. A stream cut short ends not ready,
 * with one failure report.
 */
package com.dravilix.encoder.filter.utils.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    /**
     * These match palette entries 1 to 3 in the GIF's colour table.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    /**
     * 2x2, colours black, red, green, blue. Frame 1 (100 ms, kept): red red / red green, LZW codes
     * clear,1,6,2,end (6 is the code being defined, the last at 3 bits). Frame 2 (250 ms): the
     * bottom row only, transparent (index 0) then blue.
     */
    private static final int[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, 0x91, 0, 0,
            0, 0, 0, 0xFF, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF,
            0x21, 0xF9, 4, 0x04, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 0x8C, 0x55, 0,
            0x21, 0xF9, 4, 0x05, 25, 0, 0, 0,
            0x2C, 0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 2, 0xC4, 0x0A, 0,
            0x3B,
    };

    /**
     * Each parseOk call adds "status frameIndex", in the order the calls arrive.
     */
    private final List<String> reports = new ArrayList<>();

    private GifDecoder decode(int[] gif, int length) throws InterruptedException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 8 bits, so values above 127 become negative bytes with the
            // same bits.
            bytes[i] = (byte) gif[i];
        }
        GifDecoder decoder = new GifDecoder(new ByteArrayInputStream(bytes), new GifParseListener() {
            @Override
            public void parseOk(boolean status, int frameIndex) {
                reports.add(status + " " + frameIndex);
            }
        });
        // The decoder is a Thread. join waits for it to end, which also makes what the listener
        // wrote visible to the test thread.
        decoder.start();
        decoder.join();
        return decoder;
    }

    private static int[] pixels(Bitmap frame) {
        int[] pixels = new int[4];
        // A stride of 2 reads the whole 2x2 frame in row order: top left, top right, bottom left,
        // bottom right.
        frame.getPixels(pixels, 0, 2, 0, 0, 2, 2);
        return pixels;
    }

    @Test
    public void decodesEveryFrameWithItsDelay() throws InterruptedException {
        GifDecoder decoder = decode(GIF, GIF.length);

        assertTrue(decoder.isReady());
        // One report for each frame, with status true and the frame's index.
        assertEquals(List.of("true 0", "true 1"), reports);
        assertEquals(2, decoder.getFrameCount());
        assertEquals(100, decoder.getDelay(0));
        assertEquals(250, decoder.getDelay(1));
        assertArrayEquals(new int[]{RED, RED, RED, GREEN}, pixels(decoder.getFrame(0)));
        // Frame 2 draws only the bottom row. Its transparent first pixel leaves frame 1's red
        // showing, and the second pixel turns blue.
        assertArrayEquals(new int[]{RED, RED, RED, BLUE}, pixels(decoder.getFrame(1)));
    }

    @Test
    public void aCutStreamIsReportedAndNeverReady() throws InterruptedException {
        GifDecoder decoder = decode(GIF, 30);

        assertFalse(decoder.isReady());
        // A stream cut at 30 bytes gives a single report, false with index -1.
        assertEquals(List.of("false -1"), reports);
    }
}
