/*
 * Keeps the device's activation data in the private "state" preferences. It saves salt, PINs and
 * derived values, checks whether a complete activation is stored, and removes it. It also copies
 * the salt and device id into the AppConstants statics that the hashing in DeviceActivator and
 * elsewhere uses. The in-memory copies and the stored values are kept separately, and clearing the
 * preferences does not reset AppConstants.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavora.assessment.data.AppPreferenceKey;

public class DeviceStateStore {

    /**
     * Both statics are reloaded together unless the salt already has 15 characters and the index
     * is positive. For example, a 14-character salt reloads both even when the index is valid.
     */
    public static void loadDeviceIdentity(Context context) {
        if (AppConstants.currentSalt.length() != 15 || AppConstants.selectedIndex <= 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "state",
                    Context.MODE_PRIVATE);
            AppConstants.currentSalt = prefs.getString(
                    AppPreferenceKey.Salt.getKeyString(),
                    AppPreferenceKey.Salt.getDefaultString());
            AppConstants.selectedIndex = prefs.getInt(
                    AppPreferenceKey.DeviceId.getKeyString(),
                    AppPreferenceKey.DeviceId.getDefaultValue());
        }
    }

    /**
     * All five values go in one commit, and its result is returned. generatedDeviceId is used only
     * to derive the stored next mobile number, and the timestamp part is the current time in
     * milliseconds.
     */
    public static boolean saveActivation(
            Context context,
            int generatedDeviceId,
            String semiTrustedPin,
            String candidatePin,
            String resultSalt
    ) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(
                        "state",
                        Context.MODE_PRIVATE)
                .edit();

        editor.putString(
                AppPreferenceKey.Salt.getKeyString(),
                resultSalt);
        editor.putString(
                AppPreferenceKey.SemiTrustedModePin.getKeyString(),
                semiTrustedPin);
        editor.putString(
                AppPreferenceKey.CandidateModePin.getKeyString(),
                candidatePin);
        editor.putLong(
                AppPreferenceKey.NextMobileNumber.getKeyString(),
                UtilityFunctions.generateMobileNumber(generatedDeviceId));
        editor.putLong(
                AppPreferenceKey.EmailAddressTimeStampPart.getKeyString(),
                UtilityFunctions.getCurrentTimeMillis());

        return editor.commit();
    }

    /**
     * The device counts as activated only when all four hold: a 15-character salt, a positive
     * device id, and non-empty semi-trusted and candidate PINs.
     */
    public static boolean isDeviceActivated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "state",
                Context.MODE_PRIVATE);
        boolean deviceConfigured = false;

        if (prefs.getString(
                AppPreferenceKey.Salt.getKeyString(),
                AppPreferenceKey.Salt.getDefaultString())
                .length() == 15 &&
                prefs.getInt(
                        AppPreferenceKey.DeviceId.getKeyString(),
                        AppPreferenceKey.DeviceId.getDefaultValue()) > 0 &&
                prefs.getString(
                        AppPreferenceKey.SemiTrustedModePin.getKeyString(),
                        AppPreferenceKey.SemiTrustedModePin.getDefaultString())
                        .length() > 0 &&
                prefs.getString(
                        AppPreferenceKey.CandidateModePin.getKeyString(),
                        AppPreferenceKey.CandidateModePin.getDefaultString())
                        .length() > 0) {
            deviceConfigured = true;
        }

        return deviceConfigured;
    }

    /**
     * Removes exactly the four keys isDeviceActivated checks. The next mobile number, the
     * timestamp part and the in-memory AppConstants values stay as they were.
     */
    public static boolean clearActivation(Context context) {
        SharedPreferences.Editor editor = context.
                getSharedPreferences(
                        "state",
                        Context.MODE_PRIVATE)
                .edit();

        editor.remove(AppPreferenceKey.Salt.getKeyString());
        editor.remove(AppPreferenceKey.DeviceId.getKeyString());
        editor.remove(AppPreferenceKey.SemiTrustedModePin.getKeyString());
        editor.remove(AppPreferenceKey.CandidateModePin.getKeyString());

        return editor.commit();
    }
}
