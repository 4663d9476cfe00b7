/*
 * Runs a started service that keeps pulling the user back to one registered activity class while
 * restoring is enabled. The activity first registers its class with startTracking, then calls
 * toggleService to start the service, and switches restoring on and off with updateRestartState.
 * onStartCommand starts a monitor thread that polls every 500 ms. On Oreo and later it shows a
 * full-screen overlay whose tap relaunches the activity; on older versions it relaunches the
 * activity directly once 1000 ms have passed since the last resume and the screen is on. Static
 * flags shared by the static entry points, the main-thread tasks and the thread carry the state,
 * and shutdown and reset clear it.
 */
package com.quavora.assessment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.CandidateDataKey;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class KeepAppInForegroundService extends Service {
    /**
     * onStartCommand acts only when the requesting class string matches this class. A null value
     * makes the monitor thread reset and end.
     */
    private static Class targetActivityClass;
    /**
     * Milliseconds the monitor thread sleeps after each poll, whether or not restoring is enabled.
     */
    private final long retryDelay = 500;
    /**
     * Pre-Oreo relaunch waits this long after lastResumeTime. For example, with a resume at 10,000
     * ms the relaunch happens only once the time exceeds 11,000 ms.
     */
    private final long restoreDelay = 1000;
    /**
     * True while a monitor loop should keep going; toggleService reads it to drop a "start" that
     * would not change the state.
     */
    private final static AtomicBoolean running = new AtomicBoolean(false);
    private final static AtomicLong lastResumeTime = new AtomicLong(Long.MIN_VALUE);
    private static final AtomicBoolean foregroundEnabled = new AtomicBoolean(false);
    private static volatile Thread monitorThread = null;
    private static int userId = -1;
    /**
     * Remembers a tap on the overlay, so the next time the overlay is added it shows the message
     * and taps itself again.
     */
    private static AtomicBoolean overlayClicked = new AtomicBoolean(false);
    /**
     * Overlay windows are added and removed through this main-looper handler, because the monitor
     * thread may not touch views.
     */
    Handler handler = new Handler(Looper.getMainLooper());

//region Overlay logic
    private FrameLayout overlayView;
    /**
     * True while overlayView is attached; the monitor thread skips polling the top task while it
     * is set.
     */
    private AtomicBoolean overlayShown = new AtomicBoolean();
    /**
     * Package of the top task, written by the monitor thread; lastPackage holds its value at the
     * last showOverlay call that posted the add task.
     */
    private String currentPackage = "";
    private String lastPackage = "";
    /**
     * Runs on the main thread and attaches overlayView as a full-screen, translucent application
     * overlay window.
     */
    private Runnable addOverlayTask = new Runnable() {
        public void run() {
            if(!overlayShown.get()) {
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
                    final WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
                    try {
                        // Checked again because the task may have been posted more than once
                        // before it runs.
                        if (wm != null && !overlayShown.get()) {
                            wm.addView(overlayView, params);
                            // Set before the restore tap below, whose removeOverlay needs it.
                            overlayShown.set(true);
                            overlayView.findViewById(R.id.txt_msg).setVisibility(overlayClicked.get() ? View.VISIBLE : View.INVISIBLE);
                            // After an earlier tap, simulates another tap at once, which
                            // relaunches the activity and posts the removal of this overlay.
                            if (overlayClicked.get())
                                overlayView.findViewById(R.id.overlaytv).callOnClick();
                        }
                        overlayShown.set(true);
                    } catch (Exception ex) {

                    }
            }
        }
    };

//endregion

    @SuppressLint("NewApi")
    public static void toggleService(Activity activityContext, String action, int userid){
        // Sends an intent only when the action changes the state, so "start" while running or
        // "stop" while stopped does nothing. onStartCommand also requires startTracking to have
        // registered this same activity class first.
        if((isRunning() && "stop".equals(action)) || (!isRunning() && "start".equals(action))) {
            Intent serviceIntent = new Intent(activityContext, KeepAppInForegroundService.class);
            serviceIntent.putExtra("extra", action);
            serviceIntent.putExtra("userid", userid);
            serviceIntent.putExtra("requestingclass", activityContext.getClass().toString());
            // On Oreo and later, a service started this way must call startForeground, which
            // onCreate does.
            if(UtilityFunctions.isApiAtLeastOreo())
                activityContext.startForegroundService(serviceIntent);
            else
                activityContext.startService(serviceIntent);
        }
    }

    public static void startTracking(Class assessmentActivityClass)
    {
        targetActivityClass = assessmentActivityClass;
        // Clearing running lets the next "start" pass the check in toggleService.
        running.set(false);
        // A monitor thread still running from an earlier registration ends without resetting
        // this one.
        monitorThread = null;
        foregroundEnabled.set(false);
        overlayClicked.set(false);
        // Starts the pre-Oreo wait of restoreDelay from now.
        lastResumeTime.set(new Date().getTime());
    }

    public static void updateRestartState(boolean enableState, Class assessmentActivityClass)
    {
        // Applies only to the registered class, compared by toString, so other activities cannot
        // switch restoring.
        if(assessmentActivityClass != null && targetActivityClass != null && targetActivityClass.toString().equals(assessmentActivityClass.toString())) {
            foregroundEnabled.set(enableState);
            overlayClicked.set(false);
            lastResumeTime.set(new Date().getTime());
        }
    }

    private static boolean isRunning()
    {
        return running.get();
    }

    /**
     * Clears the static registration without touching the overlay. Clearing running ends the
     * monitor loop after the current pass.
     */
    private static void reset()
    {
        running.set(false);
        targetActivityClass = null;
        userId = -1;
    }

    /**
     * The outer check avoids posting needlessly. The inner check is needed because the state may
     * change before the runnable runs. Cancelling a pending addOverlayTask keeps a queued add from
     * showing the overlay again right after removal.
     */
    private synchronized void removeOverlay(){
        if(overlayShown.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(overlayShown.get()) {
                        handler.removeCallbacks(addOverlayTask);
                        WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
                        wm.removeView(overlayView);
                        overlayShown.set(false);
                    }
                }
            });
        }
    }

    private synchronized void showOverlay(){
        // Posts the add when the overlay is hidden or the top package has changed since the last
        // post.
        if(!overlayShown.get() || (currentPackage != null && !currentPackage.equals(lastPackage))){
            lastPackage = currentPackage;
            handler.post(addOverlayTask);
        }
    }

    /**
     * Stops the loop by clearing running and the target class, then waits for the thread in ten
     * 100 ms steps, 1000 ms at most, before dropping the reference.
     */
    private void shutdown()
    {
        running.set(false);
        targetActivityClass = null;
        removeOverlay();
        try {
            if(monitorThread != null) {
                int timeout = 1000;
                while(timeout > 0 && monitorThread.isAlive()) {
                    Thread.sleep(100);
                    timeout-=100;
                }
            }
        } catch (InterruptedException e) {
            LoggingFunctions.logError(KeepAppInForegroundService.this, e.getMessage(), "cleanup", "KeepAppInForegroundService", userId);
        }finally {
            monitorThread = null;
        }
        // Cleared last because the error log above still uses userId.
        userId = -1;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The overlay and the notification are built only on Oreo and later; older versions run as
        // a plain started service.
        if(UtilityFunctions.isApiAtLeastOreo()) {
            overlayView = (FrameLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.overlay, null);
            overlayView.findViewById(R.id.overlaytv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent startIntent = new Intent(KeepAppInForegroundService.this, targetActivityClass);
                    // NEW_TASK is required to start an activity from a service context; the extra
                    // marks the launch as started by the service.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra(CandidateDataKey.IsActivityServiceInitiated.getKeyString(), true);
                    startActivity(startIntent);
                    LoggingFunctions.logActivity(KeepAppInForegroundService.this, "KeepAppInForeground service attempted to start " + targetActivityClass.getSimpleName(), "restoreApp", "KeepAppInForegroundService", userId);
                    removeOverlay();
                    // Set after the removal is posted, so the next overlay shows the message and
                    // taps itself.
                    overlayClicked.set(true);
                    try {
                        if(overlayView != null) {
                            View messageView = overlayView.findViewById(R.id.txt_msg);
                            if (messageView != null) {
                                messageView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ex) {
                        LoggingFunctions.logToServer(getBaseContext(), ex.getMessage() + "", KeepAppInForegroundService.class.getName(), "oncreate.onclick", LoggingFunctions.LogType.Error, userId, -1);
                    }
                }
            });

            // After a restart by the system the tracked class is gone; the notification then opens the app.
            Intent intent = targetActivityClass != null ? new Intent(this, targetActivityClass)
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "notifications";

                Notification notification = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("QuavoRa Assessment")
                        .setContentText("Assessment is currently running on this device")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .build();

                // Notification id 1 puts the service in the foreground, as startForegroundService
                // demands.
                startForeground(1, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String requestingClassName = intent.getStringExtra("requestingclass");
        // Intents from any other class are ignored, including redelivered ones after a process
        // restart, when no class is registered.
        if(requestingClassName != null && targetActivityClass != null && targetActivityClass.toString().equals(requestingClassName)) {
            String action = intent.getStringExtra("extra");
            // Taken from each matching intent and used for the logging calls.
            userId = intent.getIntExtra("userid", -1);
            if ("stop".equals(action)) {
                shutdown();
                stopSelf();
            } else if ("start".equals(action)) {
                if (!isRunning()) {
                    // Each pass reads the static flags again, so the static methods can change its
                    // behavior while it runs.
                    monitorThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            do {
                                try {
                                    if (targetActivityClass != null) {
                                        if (foregroundEnabled.get()) {
                                            if (UtilityFunctions.isApiAtLeastOreo()) {
                                                // While the overlay is shown, the thread polls
                                                // nothing and only sleeps.
                                                if (!overlayShown.get()) {
                                                    final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                                    if (activityManager != null) {
                                                        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
                                                                .getRunningTasks(1);
                                                        ComponentName topActivity = runningTasks.get(0).topActivity;
                                                        if (topActivity != null) {
                                                            currentPackage = topActivity.getPackageName();
                                                        }
                                                        showOverlay();
                                                    }
                                                }
                                            } else {
                                                // Pre-Oreo path: relaunches directly, but only while
                                                // the screen is on and after restoreDelay.
                                                if (SensorUtility.isScreenOn(KeepAppInForegroundService.this)) {
                                                    if (new Date().getTime() - lastResumeTime.get() > restoreDelay) {
                                                        final Intent startIntent = new Intent(KeepAppInForegroundService.this, targetActivityClass);
                                                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startIntent.putExtra(CandidateDataKey.IsActivityServiceInitiated.getKeyString(), true);
                                                        startActivity(startIntent);
                                                        LoggingFunctions.logActivity(KeepAppInForegroundService.this, "KeepAppInForeground service attempted to start " + targetActivityClass.getSimpleName(), "restoreApp", "KeepAppInForegroundService", userId);
                                                    }
                                                }
                                            }

                                        }
                                        Thread.sleep(retryDelay);
                                    } else {
                                        // No registered class means tracking was stopped; reset
                                        // clears running so the loop exits.
                                        reset();
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is only logged; the loop continues
                                    // while running stays true.
                                    LoggingFunctions.logError(KeepAppInForegroundService.this, e.getMessage(), "onStartCommand-thread", "KeepAppInForegroundService", userId);
                                } catch (Exception ex) {
                                    LoggingFunctions.logError(KeepAppInForegroundService.this, ex.getMessage(), "onStartCommand-thread", "KeepAppInForegroundService", userId);
                                    // Any other failure resets the registration, which ends the
                                    // loop.
                                    reset();
                                }
                            } while (running.get() && monitorThread == Thread.currentThread());
                            // Only the current thread resets and stops the service, so a replaced
                            // thread exits without disturbing the new registration.
                            if (monitorThread == Thread.currentThread()) {
                                reset();
                                stopSelf();
                            }
                        }
                    });
                    // Set before start so the loop condition holds after the first pass and
                    // toggleService sees the service as running.
                    running.set(true);
                    monitorThread.start();
                }
            }
        }
        // Asks the system to restart the service after it is killed and deliver the last intent
        // again.
        return START_REDELIVER_INTENT;
    }
}
