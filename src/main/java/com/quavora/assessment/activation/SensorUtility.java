/*
 * Checks and changes device state: Wi-Fi, Bluetooth and mobile data, location and mock-location
 * settings, developer options, screen state, runtime permissions and clock validity.
 * ensureSettingsDisabled and ensureLocationSettingsOk run their checks in a fixed order and stop
 * at the first one that blocks. They return user text through errMsg and, for settings the user
 * must change, a Settings action string through sensorSettingsToDisable. isTimeZoneAndTimeCorrect
 * compares the device clock with the server time that ServerTimeSync stores under the Date
 * preference.
 */
package com.quavora.assessment.activation;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import com.quavora.assessment.R;
import com.quavora.assessment.data.AppPreferenceKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class SensorUtility {

    /**
     * The result comes back to the activity's onActivityResult with requestCode.
     */
    public static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Acts only on SDK 19 and below, where it reaches the ConnectivityManager's private "mService"
     * object by reflection and invokes its setMobileDataEnabled(boolean). On newer versions it
     * does nothing, and any reflection failure is only logged under logId.
     */
    public static void setMobileDataEnabled(Context context, boolean isEnabled, int logId) {
        int sdkVersion = UtilityFunctions.getSdkVersion();

        if (sdkVersion <= 19) {
            try {
                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Class<?> conmanClass = Class.forName(conman.getClass().getName());
                Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                Object iConnectivityManager = iConnectivityManagerField.get(conman);
                Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, isEnabled);
            } catch (Exception ex) {
                LoggingFunctions.logError(context, ex.getMessage(), "setMobileDataEnabled", "SensorUtilityClass", logId);
            }
        }
    }

    public static boolean disableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // In ensureSettingsDisabled this is reached only after isBluetoothEnabled returned true,
        // which requires a non-null adapter.
        return bluetoothAdapter.disable();
    }

    /**
     * Only the GPS provider is checked, and a missing LocationManager gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
            isEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isEnabled;
    }

    /**
     * Each step runs only while every earlier step passed, so at most one blocking message is
     * added. errMsg also collects confirmation texts for changes that worked. For example, if
     * Wi-Fi is turned off successfully and disabling Bluetooth then fails, errMsg holds the
     * Wi-Fi-disabled text followed by the Bluetooth text, the result is false, and the remaining
     * checks are skipped.
     */
    public static boolean ensureSettingsDisabled(Context context, StringBuilder errMsg, StringBuilder sensorSettingsToDisable) {
        boolean settingsDisabled = true;
        //Turn OFF WIFI if it is ON
        if (isWifiEnabled(context)) {
            boolean result = SensorUtility.setWifiEnabled(context,false);
            if (!result) {
                settingsDisabled = false;
                errMsg.append(context.getString(R.string.message_disable_wifi));
            }
            else errMsg.append(context.getString(R.string.message_wifi_disabled));
        }
        // Turn OFF blue-tooth if it is ON
        if (settingsDisabled && isBluetoothEnabled()) {
            if (disableBluetooth())
                errMsg.append(context.getString(R.string.message_bluetooth_disabled));
            else {
                errMsg.append(context.getString(R.string.message_disable_bluetooth));
                settingsDisabled = false;
            }
        }
        // Turn OFF mobile data connection
        if (settingsDisabled && isOnMobileData(context)) {
            // This only has an effect on SDK 19 and below, so on newer devices the re-check that
            // follows normally still finds mobile data and asks the user instead.
            setMobileDataEnabled(context, false, -1);
            //Still on mobile data: ask the user to turn it off
            if (isOnMobileData(context)) {
                errMsg.append(context.getString(R.string.disable_data_network));
                settingsDisabled = false;
            }
            else errMsg.append(context.getString(R.string.message_disable_data_network));
        }
        //Request user to turn mock GPS locations OFF
        if (settingsDisabled && SensorUtility.isMockLocationEnabled(context)) {
            settingsDisabled = false;
            errMsg.append(context.getString(R.string.message_disable_mock_location));
            // Mock location and developer options both point the caller to the same developer
            // settings screen.
            sensorSettingsToDisable.append(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        }

        if (settingsDisabled && SensorUtility.isDevelopmentSettingsEnabled(context)) {
            settingsDisabled = false;
            errMsg.append(context.getString(R.string.message_disable_dev_options));
            sensorSettingsToDisable.append(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        }

        //Request user to switch on location information
        if (settingsDisabled && !SensorUtility.isLocationEnabled(context)) {
            settingsDisabled = false;
            errMsg.append(context.getString(R.string.message_enable_location));
            sensorSettingsToDisable.append(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        }

        return settingsDisabled;
    }

    public static boolean setWifiEnabled(Context context, boolean enabled) {

        // The WifiManager is taken from the application context. The return value is whatever
        // setWifiEnabled on the manager reports.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(enabled);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = false;
        if (bluetoothAdapter != null)
            isEnabled = bluetoothAdapter.isEnabled();
        return isEnabled;
    }

    public static boolean isWifiEnabled(Context context) {
        boolean isEnabled = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) isEnabled = wifiManager.isWifiEnabled();
        return isEnabled;
    }

    /**
     * A reduced form of ensureSettingsDisabled that covers only mock location and then the GPS
     * provider, with the same stop-at-first-failure rule.
     */
    public static boolean ensureLocationSettingsOk(Context context, StringBuilder errMsg, StringBuilder sensorSettingsToDisable) {
        boolean settingsOk = true;

        if (SensorUtility.isMockLocationEnabled(context)) {
            settingsOk = false;
            errMsg.append(context.getString(R.string.message_disable_mock_location));
            sensorSettingsToDisable.append(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        }

        if (settingsOk && !SensorUtility.isLocationEnabled(context)) {
            settingsOk = false;
            errMsg.append(context.getString(R.string.message_enable_location));
            sensorSettingsToDisable.append(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        }
        return settingsOk;
    }

    /**
     * Returns true when the device clock is at most 180000 ms behind the stored server time and
     * the allowed time zone string contains the current offset. For example, with a stored value
     * of 1,000,000, a clock of 820,000 passes and 819,999 fails. The zone test is a plain
     * substring match, and any exception gives false.
     */
    public static boolean isTimeZoneAndTimeCorrect(Context context) {
        boolean systemTimeCorrect = false;
        long SixtySeconds = 60000;
        try {
            SharedPreferences prefs = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            String allowedTimeZones = prefs.getString(AppPreferenceKey.AllowedTimeZones.getKeyString(), AppPreferenceKey.AllowedTimeZones.getDefaultString());
            long lastSynchedServerTime = prefs.getLong(AppPreferenceKey.Date.getKeyString(), AppPreferenceKey.Date.getDefaultMillis());
            Date today = new Date();
            long currServerTime = today.getTime();
            if ((currServerTime >= (lastSynchedServerTime - (SixtySeconds * 3))) &&
                    allowedTimeZones.contains(UtilityFunctions.getTimeZoneOffset()))
                systemTimeCorrect = true;
        } catch (Exception e) {
            LoggingFunctions.logError(context, e.getMessage(), "isTimeZoneAndTimeCorrect", "SensorUtilityClass", -1);
        }
        return systemTimeCorrect;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, which happens when no network is connected, counts as not
        // connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }

    public static boolean isDevelopmentSettingsEnabled(Context context) {
        boolean isEnabled = false;
        //noinspection deprecation
        int settingEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED , 0);

        if (settingEnabled == 1)
            isEnabled = true;
        return isEnabled;
    }

    public static boolean isOnMobileData(Context context) {
        boolean isOnMobileData = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // Connecting counts as well as connected, so a mobile link that is still coming up also
        // returns true.
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && activeNetworkInfo.isConnectedOrConnecting()) {
            isOnMobileData = true;
        }
        return isOnMobileData;
    }

    public static int getActiveNetworkType(Context context) {
        // -1 means there is no active network; otherwise the value is a ConnectivityManager TYPE_
        // constant.
        int activeNetworkType = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null)
            activeNetworkType = activeNetworkInfo.getType();
        return activeNetworkType;
    }

    public static boolean isMockLocationEnabled(Context context) {
        boolean isMockLocationEnabled = false;
        try {
            // Only checked before Marshmallow
            if (Build.VERSION.SDK_INT < 23) {
                isMockLocationEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1;
            }
        } catch (Exception e) {
            LoggingFunctions.logError(context, e.getMessage(), "isMockLocationEnabled", "SensorUtilityClass", -1);
        }
        return isMockLocationEnabled;
    }

    public static boolean isScreenOn(Context context) {
        boolean isScreenOn = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // One display in any state other than STATE_OFF is enough for true.
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }

    public static boolean hasLocationPermission(Context context) {
        // Both fine and coarse location must be granted.
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAudioPermission(Context context) {
        // Both MODIFY_AUDIO_SETTINGS and RECORD_AUDIO must be granted.
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        boolean isDrawable = true;
        // Below Android O this returns true without asking the system.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isDrawable = Settings.canDrawOverlays(context);
        }
        return isDrawable;
    }
}
