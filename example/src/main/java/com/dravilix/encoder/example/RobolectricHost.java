package com.dravilix.encoder.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.nio.file.Path;
import java.time.Duration;

/**
 * The Android host for RecordActivity (run by `mvn -B -Pexample test`): Robolectric takes the
 * activity through its lifecycle; this class gives it a back camera and a microphone, does the
 * GL thread's work on the view (Robolectric has no GL thread or drawing) and lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricHost.GlThread.class)
public class RobolectricHost {

    /** The view's GL thread: keeps the renderer for the host to call, runs queued GL work at once. */
    @Implements(GLSurfaceView.class)
    public static class GlThread extends ShadowGLSurfaceView {
        static GLSurfaceView view;
        static GLSurfaceView.Renderer renderer;
        @RealObject GLSurfaceView real;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer r) {
            view = real;
            renderer = r;
        }

        @Implementation
        protected void setRenderMode(int mode) {
        }

        @Implementation
        protected void requestRender() {
        }

        @Implementation
        protected void queueEvent(Runnable r) {
            r.run();
        }
    }

    @Test
    public void run() throws Exception {
        // the device's shared storage, kept after the run
        ShadowEnvironment.setExternalStoragePublicDirectory(Path.of("target/example").toAbsolutePath());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // a microphone's pace: 16-bit mono at 48 kHz gives 96 bytes per millisecond
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ActivityController<RecordActivity> activity = Robolectric.buildActivity(RecordActivity.class).setup();
        GlThread.renderer.onSurfaceCreated(null, null);
        GlThread.renderer.onSurfaceChanged(null, GlThread.view.getWidth(), GlThread.view.getHeight());
        // camera frames at 25 fps, each drawn as the GL thread would, while the main looper's clock follows
        for (long end = System.currentTimeMillis() + 20000; !activity.get().isFinishing() && System.currentTimeMillis() < end; ) {
            GlThread.renderer.onDrawFrame(null);
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        boolean finished = activity.get().isFinishing();
        activity.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        if (!finished) {
            throw new IllegalStateException("RecordActivity did not finish within 20 s");
        }
    }
}
