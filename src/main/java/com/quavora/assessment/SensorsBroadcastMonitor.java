package com.quavora.assessment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;

/**
 * Receives the broadcasts that ActivationGuardActivity.registerConnectivityReceiver asks for
 * (location providers, Wi-Fi, Bluetooth, connectivity, time and time zone). On each one it reads
 * the device's current state and hands it to the listener, the running test, while that listener
 * is in front. Every change is logged under the log code that the test sets.
 */
public class SensorsBroadcastMonitor extends BroadcastReceiver {

    private static SensorStateListener listener;
    private static int logCode = -1;

    public static void setListener(SensorStateListener sensorStateListener) {
        listener = sensorStateListener;
    }

    public static void setLogCode(int code) {
        logCode = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean gps = SensorUtility.isLocationEnabled(context);
        boolean bluetooth = SensorUtility.isBluetoothEnabled();
        boolean wifi = SensorUtility.isWifiEnabled(context);
        boolean dataNetwork = SensorUtility.isOnMobileData(context);
        boolean timeZone = SensorUtility.isTimeZoneAndTimeCorrect(context);
        LoggingFunctions.logActivity(context, intent.getAction() + ": gps " + gps + ", bluetooth " + bluetooth
                + ", wifi " + wifi + ", data " + dataNetwork + ", time " + timeZone, "onReceive",
                SensorsBroadcastMonitor.class.getSimpleName(), logCode);
        SensorStateListener current = listener;
        if (current != null && !current.isInBackground()) {
            current.onSensorsChanged(gps, bluetooth, wifi, dataNetwork, timeZone);
        }
    }

    public interface SensorStateListener {
        void onSensorsChanged(boolean gps, boolean bluetooth, boolean wifi, boolean dataNetwork, boolean timeZone);

        boolean isInBackground();
    }
}
