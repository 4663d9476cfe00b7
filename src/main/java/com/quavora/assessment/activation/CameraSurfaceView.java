package com.quavora.assessment.activation;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that passes itself to CameraManager, with its activity instance id, once the surface
 * has a nonzero size.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final int activityInstanceId;

    public CameraSurfaceView(final Context context, int activityInstanceId) {
        super(context);
        this.activityInstanceId = activityInstanceId;
        // Without this registration the holder never calls the methods below.
        getHolder().addCallback(this);
    }

    /**
     * Nothing happens at creation. Setup waits for surfaceChanged, which carries the size.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder,
                               final int format,
                               final int width,
                               final int height) {
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        try {
            // nothing to configure for an empty surface
            if (width == 0 || height == 0) {
                return;
            }

            // Skipped while CameraManager.getCamera() returns null. Nothing retries here, so a
            // later surfaceChanged is needed.
            if (CameraManager.getCamera() == null) {
                return;
            }

            CameraManager.getInstance(activityInstanceId).setCameraParameters(this, activityInstanceId);
        } catch (Exception e) {
            Log.e("CameraSurfaceViewClass", "Exception: " + e.getMessage());
        }
    }
}
