/*
 * Checks that updateTextureCords crops the texture coordinates around the centre so the input
 * matches the output's aspect ratio, and that equal sizes give no crop.
 */
package com.dravilix.encoder.filter.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureRotationUtilTest {

    /**
     * The margin on each side is (1 - kept)/2. For 1600x900 at 4:3, the kept width is 1200/1600 =
     * 0.75, so the margin is 0.125. For the square, 720/1280 = 0.5625 of the height is kept, so
     * the margin is 0.21875.
     */
    @Test
    public void cropsTheInputToTheOutputAspectAroundItsCentre() {
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION,
                TextureRotationUtil.updateTextureCords(540, 960, 540, 960), 1e-6f);
        // 1600x900 into 4:3 keeps the middle 3/4 of the width
        assertArrayEquals(new float[]{0.125f, 0, 0.875f, 0, 0.125f, 1, 0.875f, 1},
                TextureRotationUtil.updateTextureCords(1600, 900, 640, 480), 1e-6f);
        // 720x1280 into 720x720 keeps the middle 720/1280 of the height
        assertArrayEquals(new float[]{0, 0.21875f, 1, 0.21875f, 0, 0.78125f, 1, 0.78125f},
                TextureRotationUtil.updateTextureCords(720, 1280, 720, 720), 1e-6f);
    }
}
