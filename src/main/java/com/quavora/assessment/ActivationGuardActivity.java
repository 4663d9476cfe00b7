/*
 * Gates every screen that extends it: on creation it either sends the device to
 * DeviceActivationActivity or loads config and device identity and then runs a clock check. With
 * securityCheckEnabled the check is reached through BackgroundRunner, whose StringCallback execute
 * syncs server time when online and posts clockCheckTask to the UI thread; otherwise
 * clockCheckTask runs at once. The check shows a date settings dialog until time and zone are
 * correct, reruns when that screen returns, and then calls the subclass's applyDefaultConfig.
 * Connectivity registration fills the receiver and network callback fields, which unregistration
 * clears under monitorLock.
 */
package com.quavora.assessment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.AppConfigSync;
import com.quavora.assessment.activation.DeviceStateStore;
import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.ServerTimeSync;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.StringCallback;
import com.quavora.assessment.data.CandidateDataKey;

import java.util.List;

public abstract class ActivationGuardActivity extends AppCompatActivity implements StringCallback {

    /** Dialog for clock/timezone fix. */
    private Dialog clockDialog;

    /**
     * Guards unregistration of the receiver and network callback; registerConnectivityReceiver
     * does not take it.
     */
    private final Object monitorLock = new Object();
    /**
     * When true, onCreate goes through BackgroundRunner (server time sync) before the clock check;
     * when false the clock check runs directly.
     */
    private boolean securityCheckEnabled = true;
    /** When true, onCreate skips the activation and startup checks. */
    private boolean activationSkipped = false;
    /**
     * Lets the clock check apply the default config while offline instead of showing the restart
     * toast.
     */
    private boolean offlineModeAllowed = false;
    /**
     * When false, onCreate and the clock check skip the DeviceStateStore activation lookup and
     * treat the device as activated.
     */
    private boolean activationRequired = true;
    /**
     * Set only on Lollipop and newer by registerNetworkCallback, and cleared once unregistered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Unregisters the receiver only if one was registered, then the network callback; a second
     * call finds the receiver already null.
     */
    public void unregisterConnectivityReceiver() {
        synchronized (this.monitorLock) {
            if (this.connectivityReceiver != null) {
                unregisterReceiver(this.connectivityReceiver);
                this.connectivityReceiver = null;
            }
            unregisterNetworkCallback();
        }
    }

    /** Runs on UI thread: time/date only (no location). */
    private final Runnable clockCheckTask = new Runnable() {
        @Override
        public void run() {
            // Being activated, or not requiring activation, is the only route to the clock and
            // config steps; otherwise control falls to startDeviceActivation below.
            if (!activationRequired || DeviceStateStore.isDeviceActivated(ActivationGuardActivity.this)) {
                if (AppConfig.isOnline) {
                    // When online and the clock is wrong, the settings dialog is shown and the
                    // task stops; 101 matches the request code onActivityResult checks, so the
                    // task reruns on return and the dialog repeats until time and zone are
                    // correct.
                    if (!SensorUtility.isTimeZoneAndTimeCorrect(ActivationGuardActivity.this)) {
                        clockDialog = DialogHelper.showSettingsDialog(
                                ActivationGuardActivity.this,
                                clockDialog,
                                getString(R.string.msg_fix_device_clock),
                                "android.settings.DATE_SETTINGS",
                                getString(R.string.msg_fix_date_tz),
                                101,
                                false);
                        return;
                    }
                    applyDefaultConfig();
                    return;
                } else {
                    if (offlineModeAllowed) {
                        applyDefaultConfig();
                        return;
                    }
                    // Offline without offlineModeAllowed: after the toast there is no return, so
                    // control falls through to startDeviceActivation.
                    Toast.makeText(ActivationGuardActivity.this, "Restart app with internet", Toast.LENGTH_LONG).show();
                    Log.e("should never come here", "alert!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            }
            startDeviceActivation();
        }
    };

    /**
     * Called by the clock check once the time is correct while online, or while offline when
     * offline mode is allowed; it runs on the UI thread.
     */
    protected abstract void applyDefaultConfig();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the code given to the date settings dialog; for it and 102 the whole check reruns
        // rather than trusting the user's change.
        if (requestCode == 101 || requestCode == 102) {
            clockCheckTask.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set before any early return, so every subclass window is kept out of
        // screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Skipped instances still get FLAG_SECURE but no config load, time sync or clock check.
        if (activationSkipped) {
            return;
        }
        if (!activationRequired || DeviceStateStore.isDeviceActivated(this)) {
            AppConfigSync.loadAppConfig(this, false);
            DeviceStateStore.loadDeviceIdentity(this);
            if (securityCheckEnabled) {
                // This activity is passed both as the context and as the StringCallback
                // implemented by execute.
                BackgroundRunner.execute(this, this, null, "");
            } else {
                clockCheckTask.run();
            }
            return;
        }
        startDeviceActivation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * finish comes before startActivity so this screen leaves the back stack; the activation
     * screen receives IsDeactivated set to true.
     */
    private void startDeviceActivation() {
        Intent intent = new Intent(this, DeviceActivationActivity.class);
        intent.putExtra(CandidateDataKey.IsDeactivated.getKeyString(), true);
        finish();
        startActivity(intent);
    }

    @Override
    public void execute(Context context, Handler handler, String data) {
        if (AppConfig.isOnline) {
            ServerTimeSync.syncWithServer(this, false);
        }
        runOnUiThread(this.clockCheckTask);
    }

    void setSecurityCheckEnabled(boolean enabled) {
        this.securityCheckEnabled = enabled;
    }

    /** Makes the next onCreate skip the activation and startup checks. */
    void allowActivationSkip() {
        this.activationSkipped = true;
    }

    void allowOfflineMode() {
        this.offlineModeAllowed = true;
    }

    protected void disableActivationRequirement() {
        this.activationRequired = false;
    }

    /**
     * skipped picks OnlineModeLauncherActivity with no transition animation, else
     * LauncherActivity; CLEAR_TOP with NEW_TASK removes activities above an existing launcher
     * instance, and skipped is also passed on as an extra.
     */
    void launchLauncher(boolean skipped) {
        Intent intent;
        if (skipped) {
            intent = new Intent(this, OnlineModeLauncherActivity.class);
            overridePendingTransition(0, 0);
        } else {
            intent = new Intent(this, LauncherActivity.class);
        }
        intent.putExtra(CandidateDataKey.IsDeviceActivationSkipped.getKeyString(), skipped);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Registers one SensorsBroadcastMonitor for all requested actions. Either connectivity name in
     * the list selects exactly one action: on Lollipop and newer the app's own action, fed by the
     * network callback, otherwise the system CONNECTIVITY_CHANGE. Example on Lollipop+:
     * [CONNECTIVITY_CHANGE, X] gives a filter of the app action and X, plus a network callback.
     */
    public void registerConnectivityReceiver(List<String> intentFilters) {
        // An empty list registers nothing and leaves both references null.
        if (intentFilters.isEmpty()) return;

        IntentFilter filter = new IntentFilter();
        boolean hasConnectivity = intentFilters.contains("com.quavora.assessment.action_connectivity_change")
                || intentFilters.contains("android.net.conn.CONNECTIVITY_CHANGE");

        if (hasConnectivity) {
            String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? "com.quavora.assessment.action_connectivity_change"
                    : "android.net.conn.CONNECTIVITY_CHANGE";
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.registerNetworkCallback();
            }
        }

        // Both connectivity names are skipped here because the matching action was already added
        // above.
        for (String action : intentFilters) {
            switch (action) {
                case "android.net.conn.CONNECTIVITY_CHANGE":
                case "com.quavora.assessment.action_connectivity_change":
                    continue;
                default:
                    filter.addAction(action);
            }
        }

        // With no actions in the filter, no receiver is created.
        if (filter.countActions() > 0) {
            connectivityReceiver = new SensorsBroadcastMonitor();
            registerReceiver(connectivityReceiver, filter);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // onAvailable and onLost are rebroadcast as the app action with a noConnectivity
            // extra, the same key the legacy system broadcast carries, so one receiver handles
            // both API levels.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    ActivationGuardActivity.this.sendBroadcast(this.createConnectivityIntent(false));
                }

                @Override
                public void onLost(Network network) {
                    ActivationGuardActivity.this.sendBroadcast(this.createConnectivityIntent(true));
                }

                private Intent createConnectivityIntent(boolean noConnectivity) {
                    Intent intent = new Intent();
                    intent.setAction("com.quavora.assessment.action_connectivity_change");
                    intent.putExtra("noConnectivity", noConnectivity);
                    return intent;
                }
            };
            if (cm != null) {
                cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterNetworkCallback() {
        // The reference is cleared only when the ConnectivityManager is available.
        if (networkCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (clockDialog != null && clockDialog.isShowing()) {
            clockDialog.dismiss();
        }
    }

}
