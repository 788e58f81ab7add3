/*
 * Shows the phone camera's preview and takes a photo whenever a device broadcast with type 2
 * arrives, saving the JPEG under the app's image folder. onCreate binds the view, registers the
 * receiver, opens the camera and, when started with notifyBle, turns on phone mode in the remote
 * service. onDestroy undoes these steps in reverse order. The surface callbacks start the preview
 * once the surface exists and stop it when the surface goes away, and a close broadcast ends the
 * screen.
 */
package com.lanratra.ibraceletplus.rswaves.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import butterknife.BindView;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;

import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    @BindView(R.id.svCamera)
    SurfaceView svCamera;

    private Camera camera;
    /**
     * Read from the starting intent; while it is false (the default), the screen never calls the
     * remote service.
     */
    private boolean notifyBle = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so photos are taken only while the
     * screen exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lanratra.ibraceletplus.rswavesDEVICE_ACTION":
                    // Only type 2 takes a photo; a missing extra reads as 0 and is ignored.
                    if (intent.getIntExtra("type", 0) == 2) {
                        takePhoto();
                    }
                    break;
                case "com.lanratra.ibraceletplus.rswavesCLOSE_CAMERA_BROADCAST":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addCallback, because BaseActivity's setContentView is what binds
        // svCamera, which is null until then.
        setContentView(R.layout.activity_camera);
        notifyBle = getIntent().getBooleanExtra("notifyBle", false);
        svCamera.getHolder().addCallback(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesDEVICE_ACTION");
        filter.addAction("com.lanratra.ibraceletplus.rswavesCLOSE_CAMERA_BROADCAST");
        // The exported flag exists from API 33 on; not exported keeps other apps' broadcasts away
        // from the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Camera.open() with no argument opens the first back-facing camera; the preview starts
        // later, in surfaceCreated, once there is a surface to draw on.
        camera = Camera.open();
        setPhoneMode(true);
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so that no broadcast can reach takePhoto after the camera is
        // released; camera is set to null after release so the guard in takePhoto holds.
        unregisterReceiver(receiver);
        setPhoneMode(false);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    private void setPhoneMode(boolean enable) {
        // Skips the call when the screen was not asked to notify, or when no service is connected.
        if (!notifyBle || DupMainActivity.mService == null) {
            return;
        }
        try {
            DupMainActivity.mService.setPhontMode(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void takePhoto() {
        if (camera == null) {
            return;
        }
        // takePicture stops the preview, so the callback restarts it after saving to keep the
        // viewfinder live; photos keep arriving until the screen closes.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                savePhoto(data);
                cam.startPreview();
            }
        });
    }

    private void savePhoto(byte[] data) {
        // An empty path means the folder could not be made, and the photo is dropped.
        String dir = SysUtil.createSDCardDir("/RSWaveS/imgs");
        if (dir.length() == 0) {
            return;
        }
        // Named IMG_ plus the current time in milliseconds and .jpg, so the names sort in the
        // order the photos were taken.
        String path = dir + "/IMG_" + System.currentTimeMillis() + ".jpg";
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(data);
            Log.i(TAG, "photo saved " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops while the surface is gone; the camera stays open, and
        // surfaceCreated restarts the preview when the surface comes back.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
