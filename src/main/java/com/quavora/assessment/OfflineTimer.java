package com.quavora.assessment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quavora.assessment.activation.CameraDevice;
import com.quavora.assessment.activation.CameraManager;
import com.quavora.assessment.activation.CameraSurfaceView;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CountdownTimer;
import com.quavora.assessment.activation.LocationTracker;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.IntCallback;
import com.quavora.assessment.data.AssessmentField;
import com.quavora.assessment.data.SecurityViolationType;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;

public class OfflineTimer extends CountdownTimer implements Handler.Callback, IntCallback {
    public interface TimerCallback {
        void onCaptureResult(boolean success, int requestId);
        void setDevOps(boolean devOps);
        void setMockLocation(boolean mockLocation);
        void setLocationPermission(boolean locationPermission);
        void setCameraPermission(boolean cameraPermission);
        boolean isFinishing();
    }
    // Message keys
    private final int MSG_OPEN_CAMERA = 10;
    private final int MSG_TAKE_PICTURE = 20;
    private final int MSG_PERMISSIONS = 30;
    private final int MSG_TOAST = 40;
    private final int MSG_ERROR = 50;
    private final TimerCallback callback;
    private final Handler messageHandler;
    private final LocationTracker locationTracker;
    private final int locationRetryLimit = 300;
    private final int timerWarningSeconds = 180;
    private final int locationCheckInterval = 15;
    private final int userId;
    private final String prefsName;
    private final String[] timeUnits;
    private final TextView hoursView;
    private final TextView minutesView;
    private final TextView secondsView;
    private final TextView firstSeparator;
    private final TextView secondSeparator;
    private final int requestId;
    private final CaptureStateMachine stateMachine;
    private final ImageView previewImageView;
    private final int cameraFacing;
    private int remainingSeconds;
    private Bitmap previousBitmap;
    private Bitmap currentBitmap;
    private int locationIdleTicks;
    private String errorMessage;
    private String errorSource;
    private boolean interactive;
    private byte[] pictureData;
    private byte[] jpegData;
    private boolean showingResult;

    public OfflineTimer(long millisInFuture,
                               long countDownInterval,
                               int userId,
                               String prefsKey, // sharedPref name
                               int resultPageDuration,
                               LocationTracker locationTracker,
                               String[] timeUnits,
                               TextView hoursView,
                               TextView minutesView,
                               TextView secondsView,
                               TextView firstSeparator,
                               TextView secondSeparator,
                               ImageView previewImageView,
                               TimerCallback callback, // host activity
                               int cameraFacing,
                               boolean interactive,
                               int requestId) {
        // The countdown ends resultPageDuration early, in the same unit as millisInFuture. For
        // example, 3,600,000 minus 10,000 runs for 3,590,000 ms, which leaves that span for the
        // result page.
        super(millisInFuture - resultPageDuration, countDownInterval);
        this.userId = userId;
        this.prefsName = prefsKey;
        this.locationTracker = locationTracker;
        this.timeUnits = timeUnits;
        this.hoursView = hoursView;
        this.minutesView = minutesView;
        this.secondsView = secondsView;
        this.previewImageView = previewImageView;
        this.callback = callback;
        // Handler(this) binds to the looper of the constructing thread. handleMessage and every
        // postDelayed runnable here run on that thread.
        this.messageHandler = new Handler(this);
        this.locationIdleTicks = 0;
        this.firstSeparator = firstSeparator;
        this.secondSeparator = secondSeparator;
        this.cameraFacing = cameraFacing;
        this.showingResult = false;
        this.interactive = interactive;
        this.requestId = requestId;
        stateMachine = new CaptureStateMachine();
    }

    /**
     * The picture is decoded and rotated to the preview orientation. It is stored as JPEG at
     * quality 30 in jpegData, rotated but not scaled. The returned bitmap is scaled to the
     * ImageView height with the aspect ratio kept. Null is returned when context or data is
     * missing.
     */
    private Bitmap prepareBitmap(Context context, byte[] data, int userId) {
        Bitmap unscaledBitmap = null, result = null;
        if (context != null && data != null && data.length > 0) {
            unscaledBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Rotate the picture to match the preview orientation
            int degrees = CameraManager.getInstance(userId).getPreviewRotation((AppCompatActivity) callback);
            if (degrees != 0) {
                unscaledBitmap = UtilityFunctions.rotateBitmap(unscaledBitmap, degrees);
            }
            // This more code is to save bitmap for upload
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            // We shrink the bitmap so the file size does not get too large.
            unscaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, jpegStream);
            this.jpegData = jpegStream.toByteArray();
        } else {
            LoggingFunctions.logWarning(context, "Wrong input parameters value", "refreshImageView", "OfflineTestActivity", userId);
        }
        if (unscaledBitmap != null) {
            final int height = previewImageView.getHeight();
            if (height != unscaledBitmap.getHeight()) {
                // Width keeps the aspect ratio. For example, 1280x720 into a view 360 high gives
                // 640x360.
                result = Bitmap.createScaledBitmap(unscaledBitmap, unscaledBitmap.getWidth() * height / unscaledBitmap.getHeight(), height, false);
                // createScaledBitmap can return the same instance when nothing changes. The source
                // is recycled only when a new bitmap was made.
                if (result.hashCode() != unscaledBitmap.hashCode()) {
                    unscaledBitmap.recycle();
                }
            } else {
                result = unscaledBitmap;
            }
        }

        return result;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The cast applies before the division, so the value is whole remaining seconds. For
        // example, 125,400 ms gives 125.
        this.remainingSeconds = (int) millisUntilFinished / 1000;
        this.locationIdleTicks = (this.locationIdleTicks < Integer.MAX_VALUE ? this.locationIdleTicks + 1
                : this.locationIdleTicks); // restrict the max value to prevent it from reaching int max and going to negative
        if (this.interactive) {
            // For example, 3725 s gives 1 h, 2 min, 5 s.
            final int hours = this.remainingSeconds / 60 / 60;
            final int minutes = (this.remainingSeconds / 60) % 60;
            final int seconds = this.remainingSeconds % 60;

            // A non-empty timeUnits is indexed by hour, minute and second. It needs at least 60
            // entries and more entries than the remaining hours.
            if (this.timeUnits.length > 0) {
                this.hoursView.setText(String.format(Locale.getDefault(), "%s", this.timeUnits[hours]));
                this.minutesView.setText(String.format(Locale.getDefault(), "%s", this.timeUnits[minutes]));
                this.secondsView.setText(String.format(Locale.getDefault(), "%s", this.timeUnits[seconds]));
            } else {
                this.hoursView.setText(String.format(Locale.getDefault(), "%02d", hours));
                this.minutesView.setText(String.format(Locale.getDefault(), "%02d", minutes));
                this.secondsView.setText(String.format(Locale.getDefault(), "%02d", seconds));
            }
            if (this.remainingSeconds <= this.timerWarningSeconds) {
                // Gear up for the time alert by making the timer RED
                int whiteColor = ContextCompat.getColor(this.hoursView.getContext(), R.color.white);
                this.hoursView.setBackground(ContextCompat.getDrawable(this.hoursView.getContext(), R.drawable.timer_left_background));
                this.firstSeparator.setBackgroundColor(whiteColor);
                this.minutesView.setBackgroundColor(whiteColor);
                this.secondSeparator.setBackgroundColor(whiteColor);
                this.secondsView.setBackground(ContextCompat.getDrawable(this.hoursView.getContext(), R.drawable.timer_right_background));
                int redColor = ContextCompat.getColor(this.hoursView.getContext(), R.color.quavoraRed);
                this.hoursView.setTextColor(redColor);
                this.firstSeparator.setTextColor(redColor);
                this.minutesView.setTextColor(redColor);
                this.secondSeparator.setTextColor(redColor);
                this.secondsView.setTextColor(redColor);
            }
            // @todo Optimize with asynchronous vs sequential comparison and appropriate scheduling
            final SharedPreferences prefs = CandidateHelperFunctions.getCandidatePrefs(this.previewImageView.getContext(), this.prefsName);
            // commit() writes synchronously on this tick. The remaining ms and the wall-clock time
            // of the tick are stored together. A failed write is only logged via MSG_ERROR.
            final boolean updated = prefs.edit()
                    .putLong(AssessmentField.Timer.getKeyString(), millisUntilFinished)
                    .putLong(AssessmentField.LastTickTimeStamp.getKeyString(), (new Date()).getTime())
                    .commit();
            if (!updated) {
                // execute(MSG_ERROR) reads errorMessage and errorSource when it runs.
                this.errorMessage = "sharedpref put timer";
                this.errorSource = "onTick";
                BackgroundRunner.execute(this,
                        this.previewImageView.getContext(),
                        this.messageHandler,
                        MSG_ERROR);
            }
            // run after every 5 second, this value could be configurable
            if (this.remainingSeconds % 5 == 0) {
                BackgroundRunner.execute(this,
                        this.previewImageView.getContext(),
                        this.messageHandler,
                        MSG_PERMISSIONS);
            }

            // @todo WE CAN OPTIMIZE/AGGREGATE SHARED PREF UPDATE CALL AND MOVE THEM TO
            // onFinish() OR SOME SCHEDULED BACKGROUND TASK

            // Update tick count every 30 seconds
            if ((this.remainingSeconds % 30) == 0) {
                final SharedPreferences tickPrefs = CandidateHelperFunctions.getCandidatePrefs(this.previewImageView.getContext(), this.prefsName);
                final int tickCount = tickPrefs.getInt(AssessmentField.AssessmentTickCount.getKeyString(), AssessmentField.AssessmentTickCount.getDefaultValue());
                final SharedPreferences.Editor editor = tickPrefs.edit();
                editor.putInt(AssessmentField.AssessmentTickCount.getKeyString(), tickCount+1);
                editor.apply();
            }

            if ((this.remainingSeconds % this.locationCheckInterval) == 0) {
                // run after every 15 seconds, giving a total of 300 ticks of retry period.
                // Once a fix is found, tracking is restarted so that new coordinates are
                // requested every 15 seconds.
                if (this.locationIdleTicks != Integer.MAX_VALUE) {
                    if (this.locationTracker != null) {
                        if (this.locationTracker.getGotFix()) {
                            // this logic is for retrieving location again and again in 15 seconds
                            this.locationTracker.stopTracking(this.previewImageView.getContext());
                            this.locationTracker.startTracking(this.previewImageView.getContext(), this.userId);
                            this.locationIdleTicks = 0;
                        } else {
                            // locationIdleTicks counts onTick calls, not seconds, but this limit
                            // is only checked on 15-second marks.
                            if (this.locationIdleTicks >= this.locationRetryLimit) {
                                // Stop the location tracking permanently and log
                                // that no location was found
                                this.locationTracker.stopTracking(this.previewImageView.getContext());
                                this.errorMessage = "Location not found, tracking stopped";
                                this.errorSource = "onTick";
                                BackgroundRunner.execute(this,
                                        this.previewImageView.getContext(),
                                        this.messageHandler,
                                        MSG_ERROR);
                                this.locationIdleTicks = Integer.MAX_VALUE;
                            }
                        }

                        if (this.stateMachine.getState() == CameraState.NotSet) {
                            this.stateMachine.setState(CameraState.InitializeCamera);
                        }
                    }
                }
            }
        }

        if (!this.showingResult) {
            // if there is no state set then have to start the capture process
            // initialize camera
            if (this.stateMachine.getState().value < CameraState.InitializeCamera.value) {
                // reset the state and start over again to capture an image
                this.stateMachine.setState(CameraState.InitializeCamera);
            }
        }
        if (!this.callback.isFinishing()) {
            final CameraManager manager = CameraManager.getInstance(this.userId);
            // A state past the background open with the camera closed would wait forever for
            // callbacks that never come. Going back to InitializeCamera reopens the camera. An open
            // still in progress is left to its result or to the state timeout.
            if (!manager.isOpen() && this.stateMachine.getState().value > CameraState.InitializeCameraBackground.value) {
                // this is done to avoid the stalled state of stateMachine after the camera was closed
                this.stateMachine.setState(CameraState.InitializeCamera);
            }
            switch (this.stateMachine.getState()) {
                case InitializeCamera:
                    if (manager.isOpen() && this.cameraFacing !=  manager.getFacing()) {
                        // Close and release camera resources before opening another camera
                        releaseCamera();
                    }

                    // if there is camera opened push the state to get the image
                    if (!manager.isOpen()) {
                        manager.setFacing(this.cameraFacing);
                        // This state marks an open in progress. handleMessage(MSG_OPEN_CAMERA)
                        // moves it on to CanStartTakingPicture or NotSet.
                        this.stateMachine.setState(CameraState.InitializeCameraBackground);
                        BackgroundRunner.execute(this, (AppCompatActivity) this.callback, messageHandler, MSG_OPEN_CAMERA);
                    } else {
                        this.stateMachine.setState(CameraState.CanStartTakingPicture);
                    }
                    break;
                case CanStartTakingPicture:
                    // now we can take the picture as we have camera
                    // now it is time to auto focus using autofocus api
                    this.stateMachine.setState(CameraState.FocusingCamera);
                    if (manager.isOpen()) {
                        try {
                            CameraManager.getCamera().autoFocus(new CameraDevice.FocusListener() {
                                @Override
                                public void onAutoFocus(final boolean success, final CameraDevice camera) {
                                    // The success flag is not checked. A picture is taken 500 ms
                                    // after any focus result.
                                    stateMachine.setState(CameraState.TakingPicture);
                                    messageHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                camera.takePicture(new CameraDevice.PictureListener() {
                                                    @Override
                                                    public void onPictureTaken(byte[] data, CameraDevice camera) {
                                                        pictureData = data;
                                                        BackgroundRunner.execute(OfflineTimer.this,  (AppCompatActivity) callback, messageHandler, MSG_TAKE_PICTURE);
                                                    }
                                                });
                                            }catch(Exception ex){
                                                // On failure, state goes back to NotSet and the
                                                // camera is released after a delay. Only
                                                // non-interactive mode reports the failure.
                                                // Interactive mode retries from the next tick.
                                                stateMachine.setState(CameraState.NotSet);
                                                messageHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        releaseCamera();
                                                        if (!interactive)
                                                            callback.onCaptureResult(false, requestId);
                                                    }
                                                }, 250);
                                            }
                                        }
                                    }, 500);
                                }
                            });
                        } catch (Exception ex) {
                            stateMachine.setState(CameraState.NotSet);
                            messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    releaseCamera();
                                    if (!interactive)
                                        callback.onCaptureResult(false, requestId);
                                }
                            }, 500);
                        }
                    } else {
                        // The camera closed between ticks. NotSet makes the next tick reopen it.
                        this.stateMachine.setState(CameraState.NotSet);
                    }
                    break;
            }
        }
    }

    @Override
    public void onFinish() {
    }

    /**
     * This runs the job for msgId and posts the outcome to handler for handleMessage. For
     * MSG_OPEN_CAMERA, arg1 is 1 only when the camera is open afterwards.
     */
    @Override
    public void execute(Context context, Handler handler, int msgId) {
        Message message;
        Location location = null;
        switch (msgId) {
            case MSG_OPEN_CAMERA:
                message = Message.obtain();
                message.what = msgId;
                message.arg1 = 0;
                final CameraManager manager = CameraManager.getInstance(this.userId);
                if (this.locationTracker != null) {
                    location = this.locationTracker.getLastLocation();
                }
                // location is null without a tracker or before a fix.
                manager.open((AppCompatActivity) this.callback, location);
                if (manager.isOpen()) {
                    message.arg1 = 1;
                    LoggingFunctions.logActivity(context, "openedCamera", "b-OpenCameraKey", "OfflineTestActivity", this.userId);
                }
                handler.sendMessage(message);
                break;
            case MSG_TAKE_PICTURE:
                // The old bitmap is kept until handleMessage has set the new one on the ImageView.
                // Recycling it earlier would leave the view drawing a recycled bitmap.
                this.previousBitmap = this.currentBitmap;
                this.currentBitmap = prepareBitmap(context, this.pictureData, this.userId);
                // after preparing the bitmap we can free the picture data
                this.pictureData = null;
                // send the message
                handler.sendEmptyMessage(msgId);
                break;
            case MSG_PERMISSIONS:
                message = Message.obtain();
                message.what = MSG_PERMISSIONS;

                Bundle bundle = new Bundle();
                bundle.putBoolean(SecurityViolationType.DevOps.name(), SensorUtility.isDevelopmentSettingsEnabled(context));
                bundle.putBoolean(SecurityViolationType.MockLocation.name(), SensorUtility.isMockLocationEnabled(context));
                // without a location tracker the location permission is reported as granted
                bundle.putBoolean(SecurityViolationType.LocationPermission.name(), this.locationTracker == null || SensorUtility.hasLocationPermission(context));
                bundle.putBoolean(SecurityViolationType.CameraPermission.name(), SensorUtility.hasCameraPermission(context));

                message.obj = bundle;
                handler.sendMessage(message);
                break;
            case MSG_ERROR:
                LoggingFunctions.logWarning(context, this.errorMessage, this.errorSource, "TestCountdownTimer", this.userId);
                break;
            case MSG_TOAST:
                LoggingFunctions.logError(context, this.errorMessage, this.errorSource, "TestCountdownTimer", this.userId);
                break;
        }
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public byte[] getJpegData() {
        return this.jpegData;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_OPEN_CAMERA:
                if (message.arg1 == 1) {
                    // add the camera preview to the hidden panel of the activity
                    final AppCompatActivity activity = (AppCompatActivity) this.callback;
                    LinearLayout cameraPreview = activity.findViewById(R.id.dummy_linear_layout_for_camera);
                    if (cameraPreview != null) {
                        // add a new preview if the panel is empty, otherwise restart the existing preview
                        if (cameraPreview.getChildCount()== 0) {
                            final CameraSurfaceView previewSurface = new CameraSurfaceView(activity, this.userId);
                            cameraPreview.addView(previewSurface);
                        } else {
                            final CameraManager manager = CameraManager.getInstance(this.userId);
                            manager.startPreview(activity);
                        }
                        this.stateMachine.setState(CameraState.CanStartTakingPicture);
                    } else {
                        // if dummy_linear_layout_for_camera is not found we have to
                        // reset state machine to initialized state
                        this.stateMachine.setState(CameraState.NotSet);
                        if (this.interactive) {
                            break;
                        } else {
                            this.callback.onCaptureResult(false, this.requestId);
                        }
                    }
                } else {
                    this.stateMachine.setState(CameraState.NotSet);
                    if (this.interactive) {
                        break;
                    } else {
                        this.callback.onCaptureResult(false, this.requestId);
                    }
                }
                break;
            case MSG_TAKE_PICTURE:
                if (this.currentBitmap != null) {
                    this.previewImageView.setImageBitmap(this.currentBitmap);
                    // Only recycle previous bitmap if current and previous instances are not the same object
                    // @todo Check if we need to recycle other bitmap-related objects
                    if (this.previousBitmap != null && this.currentBitmap != this.previousBitmap) {
                        this.previousBitmap.recycle();
                        this.previousBitmap = null;
                        this.pictureData = null;
                    }
                }
                // The camera is released after each capture, so every capture reopens it.
                this.releaseCamera();
                // After image is captured and result is shown, reset state machine for next use
                this.stateMachine.setState(CameraState.NotSet);
                if (!this.interactive) {
                    // Signal Activity to continue message handling through the parent
                    this.callback.onCaptureResult(true, this.requestId);
                    // This is to avoid redraws because of SurfaceChanged etc. overwriting result
                    this.showingResult = true;
                }
                break;
            case MSG_ERROR:
                break;
            case MSG_PERMISSIONS:
                final Bundle bundle = (Bundle) message.obj;
                if (bundle != null) {
                    this.callback.setDevOps(bundle.getBoolean(SecurityViolationType.DevOps.name()));
                    this.callback.setMockLocation(bundle.getBoolean(SecurityViolationType.MockLocation.name()));
                    this.callback.setLocationPermission(bundle.getBoolean(SecurityViolationType.LocationPermission.name()));
                    this.callback.setCameraPermission(bundle.getBoolean(SecurityViolationType.CameraPermission.name()));
                }
                break;
        }
        return true; // Always return true to indicate that message has been handled
    }

    public void releaseCamera() {
         final AppCompatActivity activity = (AppCompatActivity) this.callback;
         final CameraManager manager = CameraManager.getInstance(this.userId);
         manager.release(activity);
         // Emptying the panel makes the next successful open add a fresh preview surface.
         final LinearLayout cameraPreview = activity.findViewById(R.id.dummy_linear_layout_for_camera);
         if (cameraPreview != null ) {
             cameraPreview.removeAllViews();
         }
    }

    /**
     * reset() also cancels the pending timeout check, unlike setState(NotSet).
     */
    public void cancelCapture() {
        this.releaseCamera();
        this.stateMachine.reset();
    }

    public boolean isInteractive()
    {
        return this.interactive;
    }

    public int getRemainingSeconds() {
        return this.remainingSeconds;
    }

    /**
     * Each state carries a byte value, and onTick compares these values with < and >. The order
     * NotSet(-128) < InitializeCamera(0) < ... < TakingPicture(4) must hold, and any new value
     * must fit in a byte.
     */
    private enum CameraState {
        NotSet(-128),
        InitializeCamera(0),
        InitializeCameraBackground(1),
        CanStartTakingPicture(2),
        FocusingCamera(3),
        TakingPicture(4);

        private final byte value;
        CameraState(int value) {
            this.value = (byte) value;
        }
    }

    // internal state machine to handle data capture
    private class CaptureStateMachine {
        private final int maxRetries = 3;

        private CameraState state;
        private long stateEnteredAt;
        private int retryCount;

        /**
         * This timeout check runs on messageHandler. A state counts as stuck once 10 s have passed since
         * it was entered. Each further 10 s raises retryCount, so three checks in a row mean about
         * 30 s in one state.
         */
        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run () {
                if (!callback.isFinishing()) {
                    final Date now = new Date();
                    final long elapsedTime = now.getTime() - stateEnteredAt;
                    // A state set less than 10 s ago returns here without rescheduling. That
                    // setState call has already posted a fresh check.
                    if (elapsedTime < 10000) { // Allow 10 seconds as default timeout for each state until further information
                        return;
                    }

                    // Timed out in a state: increment retry count. It will be reset by setting state.
                    retryCount = retryCount + 1;
                    // After maxRetries timeouts the camera is released and capture restarts from
                    // InitializeCamera. In non-interactive mode the failure goes to the host with
                    // requestId, and the checks stop.
                    if (retryCount >= maxRetries) {
                        releaseCamera();
                        setState(CameraState.InitializeCamera);
                        // Tell the activity that the capture failed
                        if (!isInteractive()) {
                            messageHandler.removeCallbacks(timeoutTask);
                            callback.onCaptureResult(false, requestId);
                        }
                        return;
                    }
                }

                // Schedule the next timeout check
                messageHandler.postDelayed(this, 10000);
            }
        };

        CaptureStateMachine() {
            setState(CameraState.NotSet);
        }

        void reset() {
            setState(CameraState.NotSet);
            messageHandler.removeCallbacks(timeoutTask);
        }

        /**
         * Every state change restarts the timeout and zeroes retryCount, so retries count only
         * time spent in a single state. NotSet schedules no new check. Only reset() removes a
         * pending one.
         */
        void setState(CameraState state) {
            this.state = state;
            final Date now = new Date();
            this.stateEnteredAt = now.getTime();
            this.retryCount = 0;
            // Only set up timeout if the state is anything other than NotSet
            if (state.value > CameraState.NotSet.value) {
                messageHandler.removeCallbacks(timeoutTask);
                messageHandler.postDelayed(timeoutTask, 10000); // 10 seconds as default timeout for each state until further information
            }
        }

        CameraState getState() {
            return this.state;
        }
    }
}
