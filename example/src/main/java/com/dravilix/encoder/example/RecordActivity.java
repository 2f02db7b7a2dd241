/*
 * Shows the camera in a GLSurfaceView, records about three seconds of VOD into the app's movies
 * directory, and finishes when the kit reports the recorded fragment or an error. The kit is
 * created and configured once in onCreate. The first resume that opens the camera starts recording
 * and posts stopRecord three seconds later on the main looper. Each lifecycle callback is
 * forwarded to the kit, with release last in onDestroy.
 */
package com.dravilix.encoder.example;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dravilix.encoder.widget.RecordMonitor;
import com.dravilix.encoder.widget.YfEncoderKit;

import java.io.File;

/** The example: a short VOD recording from the camera with YfEncoderKit, as an app writes it. */
public class RecordActivity extends Activity implements RecordMonitor {

    private GLSurfaceView view;
    private YfEncoderKit kit;
    /**
     * Set after the first successful open, so a resume after a pause neither opens the camera
     * again nor starts a second recording.
     */
    private boolean cameraOpened;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GLSurfaceView(this);
        setContentView(view);
        kit = new YfEncoderKit(this, getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath(), 640, 480, 640, 480, false, 15);
        kit.setRecordMonitor(this);
        kit.changeMode(YfEncoderKit.MODE_VOD, 800);
        kit.setVodSaveName("example");
    }

    @Override
    protected void onResume() {
        super.onResume();
        kit.onResume();
        if (!cameraOpened && kit.openCamera(view)) {
            cameraOpened = true;
            kit.startRecord();
            // stopRecord runs on the main thread once the main looper's clock has passed 3000 ms
            // from this call.
            handler.postDelayed(kit::stopRecord, 3000);
        }
    }

    @Override
    protected void onPause() {
        kit.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        kit.onStop(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        kit.release();
        super.onDestroy();
    }

    @Override
    public void onServerConnected() {
    }

    @Override
    public void onError(int mode, int error, String msg) {
        System.out.println("error " + error + ": " + msg);
        finish();
    }

    @Override
    public void onStateChanged(int mode, int from, int to) {
        System.out.println("state " + YfEncoderKit.getRecordStateString(from) + " -> " + YfEncoderKit.getRecordStateString(to));
    }

    @Override
    public void onFragment(int mode, String path, boolean latest) {
        // File.length() returns 0 for a path that does not exist, so an unwritten fragment shows 0
        // bytes.
        System.out.println("recorded " + path + " (" + new File(path).length() + " bytes)");
        finish();
    }

    @Override
    public void onInfo(int what, double a, double b, Object obj) {
    }
}
