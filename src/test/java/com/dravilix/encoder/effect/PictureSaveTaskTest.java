/*
 * Saves a 4x2 bitmap through PictureSaveTask into a folder that does not exist yet, then checks
 * that the reported path is the file's absolute path and that ImageIO decodes an image of the same
 * size.
 */
package com.dravilix.encoder.effect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureSaveTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesADecodableJpegInANewFolderAndReportsIt() throws Exception {
        File file = new File(folder.getRoot(), "Capture/shot.jpeg");
        List<String> saved = new ArrayList<>();

        new PictureSaveTask(file, saved::add, RuntimeEnvironment.getApplication())
                .execute(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        // The result reaches saved only after the main looper runs the task's posted completion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(file.getAbsolutePath()), saved);
        // ImageIO.read returns null for a file it cannot decode, so the size checks would throw.
        BufferedImage image = ImageIO.read(file);
        assertEquals(4, image.getWidth());
        assertEquals(2, image.getHeight());
    }
}
