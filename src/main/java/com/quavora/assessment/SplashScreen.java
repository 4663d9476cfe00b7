/*
 * Runs the app's startup checks one at a time and then opens the next activity. currentStep holds
 * a single-bit value that matches a StartupStep. onChecksPassed doubles it and runCurrentStep
 * dispatches on it, so the order is permissions, overlay permission, configuration, version check,
 * then the next screen. Steps that wait on the user or the system resume through
 * onRequestPermissionsResult or onActivityResult, which re-run the same check until it passes.
 * StartupChecker and VersionChecker get this activity as their listener and share the one
 * messageDialog for progress, errors and update messages.
 */
package com.quavora.assessment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quavora.assessment.activation.DeviceStateStore;
import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.UtilityFunctions;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreen extends AppCompatActivity
        implements StartupChecker.StartupCheckListener, VersionChecker.UpdateCallback
{
    /**
     * True until the first permission prompt, which is shown after an explanation dialog. Later
     * prompts go straight to the system dialog.
     */
    boolean firstRequest = true;
    /**
     * Shared by the error, update-message and update-available dialogs. hideProgress dismisses it.
     */
    private Dialog messageDialog;
    private Dialog permissionDialog;
    private Dialog alertDialog;

    /**
     * Set for the duration of requestPermissions, so a nested call returns at once.
     */
    private boolean requestingPermissions = false;

    private StartupChecker configChecker;
    private VersionChecker versionChecker;

    /**
     * Bit value of the current StartupStep, starting at CheckPermissions (1).
     */
    private int currentStep = 1;

    /**
     * Passed to Play Core as the update type. A declined update is retried only when this is not
     * FLEXIBLE.
     */
    private int updateType = AppUpdateType.FLEXIBLE;

    /**
     * On Android O and later, registers the "notifications" channel inside a group. Earlier
     * versions have no channels, so nothing is done there. onCreate calls this after the first
     * step has already started.
     */
    public static void createNotificationChannels(Context context)
    {
        if (UtilityFunctions.isApiAtLeastOreo())
        {
            // Create the NotificationChannel
            CharSequence name = "channel";
            String description = "channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("notifications", name, importance);
            mChannel.setDescription(description);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("group", "group name"));
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Each branch either waits on the user or calls onChecksPassed, which advances currentStep and
     * comes back here. Below API 23 there are no runtime permissions, so that step passes at once.
     */
    private void runCurrentStep()
    {
        switch (StartupStep.fromValue(currentStep))
        {
            case CheckPermissions:
                if (UtilityFunctions.getSdkVersion() >= 23)
                {
                    requestPermissions();
                }
                else
                {
                    onChecksPassed();
                }

                break;
            case CheckSystemAlertPermission:
                checkOverlayPermission();
                break;
            case Configure:
                configChecker.runStartupCheck();
                break;
            case CheckVersion:
                versionChecker.checkAppVersion();
                break;
            case GoToNext:
                openNextScreen();
        }
    }

    /**
     * Asks Play Core for update info. If an update is available and the network is connected, it
     * starts the update flow with request code 303, whose result arrives in onActivityResult.
     * Otherwise startup advances.
     */
    private void requestInAppUpdate()
    {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager
            .getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
        {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo)
            {
                // Without a network connection, or when the flow fails to start, startup
                // continues.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && SensorUtility.isNetworkConnected(SplashScreen.this))
                {
                    try
                    {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, SplashScreen.this, 303);
                        return;
                    }
                    catch (IntentSender.SendIntentException ignored)
                    {
                    }
                }

                onChecksPassed();
            }
        });
    }

    @SuppressLint("NewApi")
    private void checkOverlayPermission()
    {
        // Below Oreo, or when the overlay permission is already granted, this step passes
        // immediately.
        if (UtilityFunctions.isApiAtLeastOreo() && !SensorUtility.canDrawOverlays(this))
        {
            alertDialog = DialogHelper.showOnlinePermissionDialog(this, alertDialog, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                    // The result comes back to onActivityResult with code 302, which runs this
                    // check again.
                    SensorUtility.requestOverlayPermission(SplashScreen.this, 302);
                }
            });
        }
        else
        {
            onChecksPassed();
        }
    }

    /**
     * Opens DeviceActivationActivity when isDeviceActivated is true and OnlineModeLauncherActivity
     * otherwise. It then finishes so the splash screen leaves the back stack, and zero transition
     * animations make the switch instant.
     */
    private void openNextScreen()
    {
        startActivity(DeviceStateStore.isDeviceActivated(this) ? new Intent(this, DeviceActivationActivity.class) :
                              new Intent(this, OnlineModeLauncherActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Collects which of the six runtime permissions are not yet granted and prompts for them; if
     * none are missing, startup advances. It runs again after every permission result, so it
     * repeats until all six are granted.
     */
    private void requestPermissions()
    {
        if (requestingPermissions)
        {
            return;
        }

        requestingPermissions = true;

        // Stays true only while every missing permission allows a rationale. Once one returns
        // false, the remaining permissions are not queried.
        boolean shouldShowRequestPermissionRationale = true;
        final List<String> permissionsList = new ArrayList<>();
        final List<String> requestedPermissions = new ArrayList<>();

        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.CAMERA);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        permissionsList.add(Manifest.permission.RECORD_AUDIO);

        for (String permission : permissionsList)
        {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                requestedPermissions.add(permission);
                if (shouldShowRequestPermissionRationale)
                {
                    shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
            }
        }

        if (requestedPermissions.size() > 0)
        {
            // The first request always shows the explanation dialog first. After that, the system
            // prompt is shown directly as long as a rationale is still allowed.
            if(shouldShowRequestPermissionRationale || firstRequest)
            {
                if(firstRequest)
                {
                    permissionDialog = DialogHelper.showPermissionDialog(this, permissionDialog, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            permissionDialog.dismiss();
                            ActivityCompat.requestPermissions(SplashScreen.this, requestedPermissions
                                .toArray(new String[requestedPermissions.size()]), 301);
                        }
                    });
                }
                else
                {
                    ActivityCompat.requestPermissions(this, requestedPermissions
                            .toArray(new String[requestedPermissions.size()]), 301);
                }

                firstRequest = false;
            }
            else
            {
                // Permissions were permanently denied: send the user to the app settings
                permissionDialog = DialogHelper.showPermissionDialog(this, permissionDialog, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        permissionDialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Returning from the app settings screen arrives as request code 301,
                        // which re-runs this check.
                        SplashScreen.this.startActivityForResult(intent, 301);
                    }
                });
            }
        }
        else
        {
            onChecksPassed();
        }

        // Cleared here so the next permission result can run the check again.
        requestingPermissions = false;
    }

    /**
     * Dismisses messageDialog, which must already have been created by one of the show methods.
     */
    @Override
    public void hideProgress()
    {
        messageDialog.dismiss();
    }

    /**
     * Made non-cancelable, so the dialog can only be closed through clickListener.
     */
    @Override
    public void showError(int messageResId, View.OnClickListener clickListener)
    {
        messageDialog = DialogHelper.showExplanationDialog(this, messageDialog, getString(messageResId), clickListener);
        messageDialog.setCancelable(false);
    }

    @Override
    public void showUpdateMessage(final String message, View.OnClickListener clickListener)
    {
        messageDialog = DialogHelper.showExplanationDialog(this, messageDialog, message, clickListener);
        messageDialog.setCancelable(false);
    }

    /**
     * With finishActivity the dialog offers only the store button; otherwise clickListener is
     * offered as a second choice. The store button opens the app's Play Store page by package name
     * and then finishes this activity.
     */
    @Override
    public void showUpdateAvailable(boolean finishActivity, View.OnClickListener clickListener)
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +
                                                                                 UtilityFunctions.getAppPackageName(SplashScreen.this)));
                startActivity(intent);
                finish();
            }
        };

        if(finishActivity)
        {
            messageDialog = DialogHelper.showExplanationDialog(this, messageDialog, getString(R.string.update_available), listener);
        }
        else
        {
            messageDialog = DialogHelper.showMessageDialog(this, messageDialog, getString(R.string.update_available), listener, clickListener);
        }
    }

    /**
     * Ends the splash screen instead of running the checks again.
     */
    @Override
    public void retry()
    {
        finish();
    }

    /**
     * Doubles currentStep to the next StartupStep value, so 4 (Configure) becomes 8
     * (CheckVersion), and then runs that step.
     */
    @Override
    public void onChecksPassed()
    {
        currentStep <<= 1;
        runCurrentStep();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 301 and 302 re-run the permission and overlay checks after the user returns from
        // the system screens.
        switch (requestCode)
        {
            case 301:
                requestPermissions();
                break;
            case 302:
                checkOverlayPermission();
                break;
            case 303:
                // Only a non-OK result with a non-flexible update type asks again; anything else
                // continues startup. This case then falls into the default break.
                if (resultCode != Activity.RESULT_OK && updateType != AppUpdateType.FLEXIBLE)
                {
                    requestInAppUpdate();
                }
                else
                {
                    onChecksPassed();
                }
            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        versionChecker = new VersionChecker(this, this);
        // Both checkers are created before runCurrentStep, because the Configure and CheckVersion
        // steps call them.
        configChecker = new StartupChecker(this, this);

        runCurrentStep();

        createNotificationChannels(this);
    }

    @Override
    protected void onDestroy()
    {
        // Dismisses any dialog that is still showing so none outlives the activity's window.
        super.onDestroy();
        if (messageDialog != null && messageDialog.isShowing())
        {
            messageDialog.dismiss();
        }

        if (permissionDialog != null && permissionDialog.isShowing())
        {
            permissionDialog.dismiss();
        }

        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Step 1 means the runtime permission prompt produced this result, so that check is
        // repeated. In any other step the overlay check is repeated.
        if (currentStep == StartupStep.CheckPermissions.value)
        {
            requestPermissions();
        }
        else
        {
            checkOverlayPermission();
        }
    }

    /**
     * Values are single bits in declared order, so doubling currentStep moves through the steps
     * one by one.
     */
    public enum StartupStep
    {
        CheckPermissions(0x0001),
        CheckSystemAlertPermission(0x0002),
        Configure(0x0004),
        CheckVersion(0x0008),
        GoToNext(0x0010);

        /**
         * Maps each bit value back to its step. fromValue returns null for any value that is not
         * one of the five.
         */
        private static final Map<Integer, StartupStep> lookUpMap = new HashMap<Integer, StartupStep>();

        static
        {
            for (StartupStep s : values())
            {
                lookUpMap.put(s.value, s);
            }
        }

        final int value;

        StartupStep(int value)
        {
            this.value = value;
        }

        public static StartupStep fromValue(int value)
        {
            return lookUpMap.get(value);
        }
    }
}
