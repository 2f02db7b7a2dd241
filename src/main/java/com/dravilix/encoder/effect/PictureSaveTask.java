/*
 * Writes a captured frame to its file as a JPEG at quality 100, creating any missing parent
 * folders. The bitmap is recycled whether or not the write succeeds. On success, the file's
 * absolute path is posted to the listener through a Handler on the context's main looper. On
 * failure the error is only logged and the listener is not called.
 */
package com.dravilix.encoder.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.widget.YfEncoderKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a captured preview frame as a JPEG to its file, making the folder if needed, then tells
 * the listener the file's path on the main thread.
 */
public class PictureSaveTask implements BitmapCallback {
    private static final String TAG = "YfPictureSaveTask";

    private final File saveFile;
    private final YfEncoderKit.OnPictureSaveListener listener;
    private final Context context;

    public PictureSaveTask(File saveFile, YfEncoderKit.OnPictureSaveListener listener, Context context) {
        this.saveFile = saveFile;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void execute(Bitmap bitmap) {
        // A bare file name has no parent, so no folder is made for it.
        File dir = saveFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save picture failed: " + e);
            return;
        } finally {
            // The bitmap must not be used after execute returns.
            bitmap.recycle();
        }
        if (listener != null) {
            // This runs on the capturing thread, so onSaved is posted to reach the main thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSaved(saveFile.getAbsolutePath());
                }
            });
        }
    }
}
