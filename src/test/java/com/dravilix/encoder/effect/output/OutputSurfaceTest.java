/*
 * Draws OutputSurface at chosen timestamps with one timed and one untimed CountingFilter, then
 * compares how often each filter was drawn.
 */
package com.dravilix.encoder.effect.output;

import static org.junit.Assert.assertEquals;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.TimeSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The editor's filter surface drawn at timestamps in and out of a timed filter's sections. */
@RunWith(RobolectricTestRunner.class)
public class OutputSurfaceTest {

    static class CountingFilter extends BaseFilter {
        int draws;

        @Override
        public int onDrawToTexture(int textureId) {
            // Counts calls and returns the input texture, so the next filter receives the same id.
            draws++;
            return textureId;
        }
    }

    @Test
    public void aTimedFilterIsInTheChainOnlyInsideItsMergedSections() {
        CountingFilter timed = new CountingFilter(), untimed = new CountingFilter();
        timed.setRenderSections(Arrays.asList(new TimeSection(3000000, 4000000),
                new TimeSection(1000000, 1500000), new TimeSection(1400000, 2000000)));
        // Sections 1.0–1.5 s and 1.4–2.0 s overlap and merge into 1.0–2.0 s; with 3.0–4.0 s, the
        // timed filter draws only at 1.8 s and at 3.0 s, a start that counts as inside, so its
        // running count goes 0,1,1,2,2, while the untimed filter draws on all five frames.
        OutputSurface surface = new OutputSurface();
        surface.initialize(64, 48);
        surface.setFilters(Arrays.asList(timed, untimed));

        List<Integer> draws = new ArrayList<>();
        for (long pts : new long[]{500000, 1800000, 2500000, 3000000, 4500000}) {
            surface.drawFrame(pts);
            draws.add(timed.draws);
        }
        assertEquals(Arrays.asList(0, 1, 1, 2, 2), draws);
        assertEquals(5, untimed.draws);
    }
}
