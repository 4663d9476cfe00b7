/*
 * Wraps the legacy android.hardware.Camera so callers work with CameraDevice, CameraParams and
 * Resolution instead of the platform types. Static methods count, describe and open cameras by
 * index, and instance methods forward to the held Camera. A focusing flag shared by the two
 * callbacks lets only the first autofocus result through until a picture callback,
 * cancelAutoFocus, stopPreview or release clears it. CameraParams wraps the snapshot returned by
 * getParameters, and edits to it reach the hardware only when it is passed back to setParameters.
 */
package com.quavora.assessment.activation;

import android.hardware.Camera;
import android.location.Location;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraDevice {
    /**
     * Set only by open; every instance method dereferences it, so a wrapper is usable only when
     * open returned it.
     */
    private Camera camera;
    /**
     * True once an autofocus result has been forwarded to a listener; while true, later autofocus
     * results are dropped.
     */
    private boolean focusing;

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Returns null rather than a wrapper around no camera when Camera.open yields null; exceptions
     * thrown by Camera.open reach the caller.
     */
    public static CameraDevice open(int index) {
        CameraDevice camDev = new CameraDevice();
        camDev.camera = Camera.open(index);
        return camDev.camera == null ? null : camDev;
    }

    /**
     * Copies the three fields into the caller's object instead of allocating one, so a single
     * CameraInfo can be reused across indices, as CameraManager's scan does.
     */
    public static void getCameraInfo(int index, CameraInfo cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        cameraInfo.canDisableShutter = info.canDisableShutterSound;
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    public void autoFocus(final FocusListener listener) {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // Drops a result that arrives while an earlier one is still unhandled, so the
                // listener is not called again until the flag is cleared.
                if (focusing) return;
                focusing = true;
                listener.onAutoFocus(success, CameraDevice.this);
            }
        });
    }

    public void setParameters(CameraParams parameters) {
        camera.setParameters(parameters.parameters);
    }

    public void takePicture(final PictureListener listener) {
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Clears the guard before calling the listener, so a focus started from inside
                    // the listener is delivered.
                    focusing = false;
                    listener.onPictureTaken(data, CameraDevice.this);
                }
            });
        } catch (Exception e) {
            // A synchronous failure also clears the guard before the exception propagates, so
            // later autofocus results are not blocked.
            focusing = false;
            throw e;
        }
    }

    public boolean enableShutterSound(boolean enable) {
        return camera.enableShutterSound(enable);
    }

    /**
     * Releases the underlying camera.
     */
    public void release() {
        focusing = false;
        camera.release();
    }

    public void setDisplayOrientation(int displayOrientationDegrees) {
        camera.setDisplayOrientation(displayOrientationDegrees);
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopPreview() {
        // Cancelling first clears the focusing flag and any pending focus before the preview
        // halts.
        cancelAutoFocus();
        camera.stopPreview();
    }

    public void cancelAutoFocus() {
        focusing = false;
        camera.cancelAutoFocus();
    }

    /**
     * Each call wraps a new parameters snapshot from the camera.
     */
    public CameraParams getParameters() {
        CameraParams params = new CameraParams();
        params.parameters = camera.getParameters();
        return params;
    }

    public int hashCode() {
        return camera.hashCode();
    }

    public static class CameraInfo {
        public boolean canDisableShutter;
        public int facing;
        public int orientation;
    }

    public interface FocusListener {
        void onAutoFocus(boolean success, CameraDevice camera);
    }

    public interface PictureListener {
        void onPictureTaken(byte[] bytes, CameraDevice camera);
    }

    public class Resolution {
        public final int width;
        public final int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Compares width and height only; hashCode below combines the same two fields, so equal
         * resolutions hash alike.
         */
        public boolean equals(Object object) {
            if (!(object instanceof Resolution)) return false;
            Resolution resolution = (Resolution) object;
            return width == resolution.width && height == resolution.height;
        }

        public int hashCode() {
            return width * 32713 + height;
        }
    }

    /**
     * Non-static, so each instance belongs to a CameraDevice; getParameters fills the parameters
     * field.
     */
    public class CameraParams {
        Camera.Parameters parameters;

        public int getInt(String key) {
            // A missing or unparsable key gives -1 instead of an exception, and CameraManager
            // relies on this the first time it reads its stored orientation.
            int value = -1;
            try {
                value = parameters.getInt(key);
            } catch (Exception ignore) {
            }
            return value;
        }

        public CameraDevice.Resolution getPreviewSize() {
            Camera.Size size = parameters.getPreviewSize();
            return new Resolution(size.width, size.height);
        }

        public void setPictureSize(int width, int height) {
            parameters.setPictureSize(width, height);
        }

        public void setGpsLocation(Location location) {
            if (location == null) {
                return;
            }
            // The processing method string joins provider and accuracy, for example a provider
            // "gps" with accuracy 5.0 gives "gps-5.0".
            String provider = location.getProvider() + "-" + location.getAccuracy();
            parameters.setGpsProcessingMethod(provider);
            parameters.setGpsAltitude(location.getAltitude());
            parameters.setGpsTimestamp(location.getTime());
            parameters.setGpsLatitude(location.getLatitude());
            parameters.setGpsLongitude(location.getLongitude());
        }

        public void setInt(String key, int value) {
            parameters.set(key, value);
        }

        /**
         * Converts the platform sizes in their original order, which CameraManager.open relies on
         * when it takes the last entry.
         */
        public List<Resolution> getSupportedPictureSizes() {
            List<Resolution> list = new ArrayList<>();
            List<Camera.Size> cameraSizes = parameters.getSupportedPictureSizes();
            for (Camera.Size size : cameraSizes) {
                list.add(new Resolution(size.width, size.height));
            }
            return list;
        }

        public void setPreviewSize(int width, int height) {
            parameters.setPreviewSize(width, height);
        }

        public List<Resolution> getSupportedPreviewSizes() {
            List<Resolution> list = new ArrayList<>();
            List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : cameraSizes) {
                list.add(new Resolution(size.width, size.height));
            }
            return list;
        }
    }
}
