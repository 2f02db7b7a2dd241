/*
 * Checks FrameDiscarder's keep-and-drop sequence by calling shouldDiscard repeatedly and writing K
 * for each kept frame and - for each dropped one.
 */
package com.dravilix.encoder.effect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frame-rate cap BaseEncoder puts on a video track. */
public class FrameDiscarderTest {

    private static String pattern(FrameDiscarder discarder, int calls) {
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            kept.append(discarder.shouldDiscard() ? '-' : 'K');
        }
        return kept.toString();
    }

    @Test
    public void thirtyMeasuredFifteenTargetKeepsEveryOtherFrame() {
        // With 15 and 30, sixty calls give thirty K- pairs, keeping the first frame and every
        // other one after it.
        assertEquals("K-".repeat(30), pattern(new FrameDiscarder(15, 30), 60));
    }

    @Test
    public void keepsAllWhenMeasuredIsNotAboveTarget() {
        FrameDiscarder discarder = new FrameDiscarder(30, 30);
        assertEquals("K".repeat(40), pattern(discarder, 40));
        // Changing the frame info to 30 and 0 must not start dropping either.
        discarder.setFrameInfo(30, 0);
        assertEquals("K".repeat(40), pattern(discarder, 40));
    }
}
