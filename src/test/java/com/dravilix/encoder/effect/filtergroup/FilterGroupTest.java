/*
 * Checks how FilterGroup routes a texture as filters are added and removed around init, judged by
 * what onDrawFrame returns and by getState.
 */
package com.dravilix.encoder.effect.filtergroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.dravilix.encoder.filter.BaseFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    @Test
    public void aFilterAddedAfterInitDrawsIntoItsOwnTexture() {
        FilterGroup group = new FilterGroup();
        group.init();
        group.addFilter(new BaseFilter());
        group.onInputSizeChanged(320, 240);

        // With one filter added after init, drawing texture 7 returns another texture id, and the
        // state is 0.
        assertNotEquals(7, group.onDrawFrame(7, null, null));
        assertEquals(0, group.getState());
    }

    @Test
    public void removingAnUnknownIndexChangesNothing() {
        FilterGroup group = new FilterGroup();
        BaseFilter filter = new BaseFilter();
        group.addFilter(filter);
        group.init();

        // An index 1000 past the filter's own matches nothing: the call returns false and the list
        // keeps the filter.
        assertFalse(group.removeFilter(filter.getIndex() + 1000));
        assertEquals(List.of(filter), group.getFilters());

        group.removeFilter(filter.getIndex());
        // With no filters left, the state becomes 1 and onDrawFrame hands back input texture 7
        // unchanged.
        assertEquals(1, group.getState());
        assertEquals(7, group.onDrawFrame(7, null, null));
    }
}
