/*
 * Shares one process-wide camera among callers by reference counting. getInstance builds the
 * singleton and maps each facing to a camera index and sensor orientation; setFacing picks the
 * facing, and open and release touch the hardware only on the first open and the last release.
 * setCameraParameters then fits the preview to a SurfaceView, choosing from sizes supported for
 * both preview and pictures and applying the display orientation. A static ReentrantLock
 * serializes instance creation, open and release, while the other methods read the camera field
 * without it. Open and release outcomes are logged through LoggingFunctions with this manager's
 * id.
 */
package com.quavora.assessment.activation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CameraManager {
    /**
     * Created by the first getInstance call; ids passed to later calls are ignored.
     */
    private static CameraManager instance;
    /**
     * Guards creation of instance and the camera and refCount changes in open and release.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Passed to every log call as the instance id.
     */
    private final int id;

    /**
     * Maps a facing constant to a pair of camera index (first) and sensor orientation in degrees
     * (second).
     */
    private final Map<Integer, Pair<Integer, Integer>> cameraInfos = new HashMap<>();
    private CameraDevice camera = null;
    /**
     * Number of successful open calls not yet matched by release; the hardware is opened at 0 and
     * released at 1 or below.
     */
    private int refCount = 0;

    /**
     * Integer.MIN_VALUE matches no facing key, so until setFacing is called open logs an error and
     * both rotation methods return 0.
     */
    private int facing;

    private CameraManager (int id) {
        this.id = id;
        this.facing = Integer.MIN_VALUE;
    }

    public static CameraManager getInstance(int id) {
        lock.lock();

        if (instance == null) {
            instance = new CameraManager(id);

            CameraDevice.CameraInfo cameraInfo = new CameraDevice.CameraInfo();
            int numberOfCameras = CameraDevice.getNumberOfCameras();
            int frontPos = Integer.MIN_VALUE;
            int backPos = Integer.MIN_VALUE;

            // Keeps scanning until both facings are found; a later camera of the same facing
            // overwrites an earlier one. With cameras 0 front, 1 front, 2 back, front maps to 1
            // and back to 2, and the loop stops at 2.
            for (int i = 0; i < numberOfCameras; ++i) {
                CameraDevice.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    instance.cameraInfos.put(Camera.CameraInfo.CAMERA_FACING_FRONT, new Pair<>(i, cameraInfo.orientation));
                    frontPos = i;
                }

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    instance.cameraInfos.put(Camera.CameraInfo.CAMERA_FACING_BACK, new Pair<>(i, cameraInfo.orientation));
                    backPos = i;
                }

                if (frontPos >= 0 && backPos >= 0)
                    break;
            }
        }

        CameraManager result = instance;
        lock.unlock();
        return result;
    }

    /**
     * Get the optimal preview size for the camera
     *
     * @param sizes              List of the supported preview sizes
     * @param w                  The width of the SurfaceView that will contain the preview image
     * @param h                  The height of the SurfaceView that will contain the preview image
     * @param context            A context for the logging of any calls
     * @param activityInstanceId An instance ID of the current activity
     * @return an optimal preview size for the camera
     */
    private static CameraDevice.Resolution getOptimalPreviewSize(List<CameraDevice.Resolution> sizes, int w, int h, Context context, int activityInstanceId) {
        // Logs on every call, before the null check.
        LoggingFunctions.logActivity(context, "In getOptimalCameraPreviewSize",
                "getOptimalPreviewSize", "CameraUtilityClass", activityInstanceId);
        final double ASPECT_TOLERANCE = 0.1;
        // The target ratio is the view's height over width while candidates use width over height,
        // so a portrait view of 1080x1920 (ratio about 1.78) matches a 1920x1080 size (ratio about
        // 1.78).
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        CameraDevice.Resolution optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Among sizes within the aspect tolerance, keeps the one whose height is closest to the
        // view height; on a tie the first one listed wins.
        for (CameraDevice.Resolution size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // No size fits the aspect ratio, so the closest height wins regardless of shape; an empty
        // list still yields null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (CameraDevice.Resolution size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Get the current device camera
     *
     * @return The device camera. Null if no camera is open
     */
    @Deprecated
    public static CameraDevice getCamera() {
        // Static access to the shared camera; null when no instance exists or the camera is not
        // open.
        if (instance != null && instance.camera != null)
            return instance.camera;

        return null;
    }

    /**
     * Get the intersection of 2 collections of resolutions
     *
     * @param a First collection of resolutions
     * @param b Second collection of resolutions
     * @return The intersection of the 2 collections (i.e. all resolutions that are in both a & b)
     */
    private static List<CameraDevice.Resolution> intersectSizes(List<CameraDevice.Resolution> a, List<CameraDevice.Resolution> b) {
        List<CameraDevice.Resolution> result = new ArrayList<>();

        // Keeps a's order and adds each element of a at most once, when b has a resolution with
        // the same width and height.
        for (CameraDevice.Resolution size1 : a) {
            for (CameraDevice.Resolution size2 : b) {
                if (size1.width == size2.width && size1.height == size2.height) {
                    result.add(size1);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get the relative orientation for the display.
     * <p>
     * The display orientation is the relative orientation of the display
     * to the sensor orientation of the camera.
     *
     * @param context The context for getting information about the current activity's display
     * @return the current relative display orientation
     */
    private int getDisplayOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Without a mapped facing there is no sensor orientation to combine, so no rotation is
        // applied.
        if (!cameraInfos.containsKey(facing))
            return 0;

        int result = cameraInfos.get(facing).second;

        // For the front camera the sum is negated to undo the mirrored preview: sensor 270 with
        // display 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. For a back sensor at 90 with
        // display 270: (90-270+360)%360 = 180.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (result + degrees) % 360;
            result = (360 - result) % 360;
        }
        else {
            result = (result - degrees + 360) % 360;
        }

        return result;
    }

    public int getPreviewRotation(Activity activity) {
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (!cameraInfos.containsKey(facing))
            return 0;

        int result = cameraInfos.get(facing).second;

        // Unlike getDisplayOrientation, the front result is not mirrored: sensor 270 with display
        // 0 gives 270, while getDisplayOrientation would give 90.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (result + degrees) % 360;
        } else {
            result = (360 - degrees + result) % 360;
        }

        return result;
    }

    public CameraDevice open(Activity activity, Location location) {
        lock.lock();

        // Only the first reference opens the hardware; a negative count is reset to 0 first.
        if (refCount <= 0) {
            refCount = 0;

            if (cameraInfos.containsKey(facing)) {
                int cameraIndex = cameraInfos.get(facing).first;

                try {
                    // attempt to get a Camera instance
                    camera = CameraDevice.open(cameraIndex);

                    if (camera != null) {
                        CameraDevice.CameraParams params = camera.getParameters();
                        List<CameraDevice.Resolution> pictureSizes = params.getSupportedPictureSizes();

                        // Use the last supported picture size
                        params.setPictureSize(pictureSizes.get(pictureSizes.size() - 1).width, pictureSizes.get(pictureSizes.size() - 1).height);

                        if (location != null)
                            params.setGpsLocation(location);
                        camera.setParameters(params);

                        camera.enableShutterSound(false);

                        // The count rises only when the camera was actually opened and configured,
                        // so a failed open needs no matching release.
                        refCount++;

                        LoggingFunctions.logActivity(activity, String.format((Locale) null, "Camera actually opened, ref: %s, reference count: %d",
                                        camera.toString(), refCount),
                                "getOpenedCameraWhileInBackground", "CameraUtilityClass", id);
                    }
                    else {
                        LoggingFunctions.logError(activity, "Returned camera is null from switchOnCamera",
                                "getOpenedCameraWhileInBackground", "CameraUtilityClass", id);
                    }
                }
                catch (Exception e){
                    LoggingFunctions.logError(activity, "Exception on switchOnCamera: "+e.getMessage(),
                            "getOpenedCameraWhileInBackground", "CameraUtilityClass", id);
                    // Releases a camera that opened but failed during configuration, so the
                    // hardware is not left held; the method then returns null.
                    if (camera != null)
                        camera.release();
                    camera = null;
                }
            }
            else {
                LoggingFunctions.logError(activity, "Invalid camera ID: " + Integer.MIN_VALUE,
                        "getOpenedCameraWhileInBackground", "CameraUtilityClass", id);
            }
        } else {
            // Later callers share the already open camera, which may be null if the first open
            // failed while refCount stayed 0.
            refCount++;

            LoggingFunctions.logActivity(activity, String.format((Locale) null, "Camera instance requested, reference count: %d", refCount),
                    "getOpenedCameraWhileInBackground", "CameraUtilityClass", id);
        }

        lock.unlock();
        return camera;
    }

    public void release(Context context) {
        lock.lock();

        // The last reference, or a release with no open, tears the camera down; for example two
        // opens give 2, the first release drops it to 1 and the second closes the camera.
        if (refCount <= 1) {
            if (camera != null) {
                // Preview teardown failures are only logged, so camera.release below still runs.
                try {
                    camera.cancelAutoFocus();
                    camera.stopPreview();
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    LoggingFunctions.logError(context, e.getMessage(),
                            "release", "CameraUtilityClass", id);
                }

                try {
                    camera.release();
                    camera = null;
                }
                catch (Exception e) {
                    // The camera is cleared even when release throws, so isOpen reports false
                    // afterwards.
                    camera = null;
                    LoggingFunctions.logError(context, e.getMessage(),
                            "release", "CameraUtilityClass", id);
                }
            }

            refCount = 0;
            LoggingFunctions.logActivity(context, String.format((Locale) null, "Camera instance released, reference count: %d", refCount),
                    "release", "CameraUtilityClass", id);
        }
        else {
            refCount--;
            LoggingFunctions.logActivity(context, String.format((Locale) null, "Camera reference count decremented, reference count: %d", refCount),
                    "release", "CameraUtilityClass", id);
        }

        lock.unlock();
    }

    /**
     * Set the camera's parameters according to the surface view's dimensions
     *
     * @param containerView The surface view the preview will be placed in
     * @param activityInstanceId Instance ID of the activity
     * @throws IOException If an exception occurs with the container surface view
     */
    public boolean setCameraParameters(SurfaceView containerView, int activityInstanceId) throws IOException {
        // Callers must open the camera first; a view that is not yet laid out (zero width or
        // height) returns false without touching the camera.
        if (camera == null) {
            throw new RuntimeException("ERROR: Camera was null when setCameraParameters was called ! Please check camera is not null first!");
        }

        final int w = containerView.getWidth();
        final int h = containerView.getHeight();

        if (w == 0 || h == 0)
            return false;

        final Context context = containerView.getContext();

        CameraDevice.CameraParams cameraParams = camera.getParameters();
        List<CameraDevice.Resolution> availableSizes = cameraParams.getSupportedPreviewSizes();
        List<CameraDevice.Resolution> availableImageSizes = cameraParams.getSupportedPictureSizes();
        // Restricting to sizes valid for both preview and pictures lets the picture size below
        // equal the chosen preview size.
        List<CameraDevice.Resolution> sizes = intersectSizes(availableSizes, availableImageSizes);
        int orientation = getDisplayOrientation(context);
        if (sizes == null) {
            sizes = availableSizes;
        }
        CameraDevice.Resolution optimalSize = getOptimalPreviewSize(sizes, w, h, context, activityInstanceId);

        if (optimalSize != null) {
            CameraDevice.Resolution currentPreviewSize = cameraParams.getPreviewSize();
            // The last applied display orientation is stored in the parameters under this class's
            // simple name; before the first store getInt gives -1, so the first call always
            // reconfigures.
            int oldOrientation = cameraParams.getInt(getClass().getSimpleName());

            // Nothing to do when the preview size and the orientation are unchanged
            if (!(optimalSize.width == currentPreviewSize.width &&
                    optimalSize.height == currentPreviewSize.height &&
                    orientation == oldOrientation)) {
                cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
            }
            else {
                // Preview size and orientation already match, so the running preview is left
                // untouched.
                return true;
            }
        }

        // Set a picture size from the available ones that have the same resolution as the preview
        if (sizes != null && optimalSize != null) {
            cameraParams.setPictureSize(optimalSize.width, optimalSize.height);
        }
        else {
            if (optimalSize != null) {
                CameraDevice.Resolution optimalPictureSize = getOptimalPreviewSize(availableImageSizes, optimalSize.width, optimalSize.height, context, activityInstanceId);

                if (optimalPictureSize != null)
                    cameraParams.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            }
        }

        // Records the orientation for the unchanged-check in the next call.
        cameraParams.setInt(getClass().getSimpleName(), orientation);

        // The preview is stopped before changing orientation, surface and parameters, then
        // restarted with the new settings.
        camera.stopPreview();
        camera.setDisplayOrientation(orientation);
        camera.setPreviewDisplay(containerView.getHolder());
        camera.setParameters(cameraParams);
        camera.startPreview();

        return true;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        // Switching facing while references are held would leave the open camera and this.facing out
        // of step. Setting the same facing again is allowed.
        if (refCount > 0 && facing != this.facing) {
            throw new IllegalStateException("Attempt to change camera when previous references of camera not released (release not called?)");
        }
        // The new facing takes effect at the next open that actually opens the hardware.
        this.facing = facing;
    }

    public void startPreview(Context context) {
        // A missing camera is logged instead of throwing, unlike setCameraParameters.
        if (camera != null) {
            camera.startPreview();
        }
        else {
            LoggingFunctions.logError(context, "Called startPreview when camera was null!",
                    "startPreview", "CameraUtilityClass", id);
        }
    }

    public boolean isOpen() {
        // Reads the field without the lock, so the answer can change while another thread is in
        // open or release.
        return camera != null;
    }
}
