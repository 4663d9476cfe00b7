/*
 * Registers the device with a server on a background thread and reports the outcome to a callback
 * supplied by the caller. activateDevice hands registerDevice to BackgroundTaskRunner. The task
 * returns a Message whose arg1 is 1 on success, or 0 with the error text in obj, and the result
 * handler turns that into onSuccess or onFailure. registerDevice first fetches a salt and signs
 * the device fields with it, then posts them. On an accepted response it stores the device id and
 * the auto-activate flag in the "state" preferences and in AppConstants.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.quavora.assessment.BackgroundTaskRunner;
import com.quavora.assessment.R;
import com.quavora.assessment.VersionChecker;
import com.quavora.assessment.data.AppPreferenceKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceActivation {

    /**
     * The result handler in activateDevice calls one of these, chosen by the arg1 the background
     * task set.
     */
    public interface ActivationCallback {
        void onSuccess();
        void onFailure(String error);
    }

    public static void activateDevice(final Context context, final ActivationCallback callback)
    {
        BackgroundTaskRunner.getInstance().execute(() -> {
            Message result = Message.obtain();
            StringBuilder annotation = new StringBuilder();
            // On failure, annotation holds the text passed to onFailure. That is either whatever
            // requestSalt wrote when no salt was obtained, or the message chosen after the post.
            boolean status = registerDevice(context, annotation);
            if(status)
                result.arg1 = 1;
            else {
                result.arg1 = 0;
                result.obj = annotation.toString();
            }
            return result;
        }, message -> {
            // The task above only ever sets arg1 to 0 or 1, so these two cases cover every result.
            switch (message.arg1) {
                case 0: // Failure
                    callback.onFailure((String)message.obj);
                    break;
                case 1: // Success
                    callback.onSuccess();
                    break;
            }
        });
    }

    private static boolean registerDevice(final Context context, final StringBuilder annotation) {
        // The timestamp is taken before the salt request, so "ts" marks the start of registration,
        // not the moment of the post.
        String now = CommonFunctions.formatFullDate(new Date());
        Map<String, String> headers = new HashMap<>();
        StringBuilder salt = new StringBuilder();
        // The salt must come first because the "hk" hash below is computed with it. If the request
        // fails, status stays false, nothing is posted, and annotation keeps requestSalt's text.
        // The last builder's contents are not read.
        boolean status = ServerRequest.requestSalt(
                context,
                salt,
                annotation,
                new StringBuilder());
        if(status) {
            String message, url = AppUrls.getRegisterDeviceUrl();
            JSONObject parameters = null;
            try {
                parameters = new JSONObject();
                headers.put("imei", UtilityFunctions.getUniqueIdentifier(context));
                headers.put("slno", UtilityFunctions.getDeviceSerial());
                headers.put("ts", now);
                headers.put("appv", String.valueOf(VersionChecker.getVersionCode(context)));
                headers.put("andrv", String.valueOf(UtilityFunctions.getSdkVersion()));
                headers.put("v", String.valueOf(3));
                headers.put("appid", String.valueOf(10038));
                // "hk" hashes the field values ordered by key, together with the salt. The same
                // fields are then copied into the JSON body, so these "headers" travel as body
                // parameters; sendPost gets null for its headers argument.
                parameters.put("hk", AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(headers), salt.toString()));
                for (String key : headers.keySet()) parameters.put(key, headers.get(key));
            } catch (Exception e) {
                // The exception is logged locally and to the server, and execution still goes on
                // to the post with whatever parameters holds at that point.
                LoggingFunctions.logWarning(context, e.getMessage(), "registerDeviceOnServer-1", "DeviceActivationActivity", -1);
                LoggingFunctions.logToServer(context, e.getMessage(), "registerDeviceOnServer-1", "DeviceActivationActivity",
                        LoggingFunctions.LogType.Error, -1, -1);
            }
            message = "";
            // status is reset here so that only a response with "r" true makes registerDevice
            // return true.
            status = false;
            StringBuilder responseContent = new StringBuilder();
            try {
                switch (ServerRequest.sendPost(context, parameters, url, responseContent, null)) {
                    case 1: // Request completed
                        JSONObject response = new JSONObject(responseContent.toString());
                        // getBoolean throws when "r" is missing or not a boolean. The catch below
                        // turns that into the generic try-again message.
                        if(response.getBoolean("r")) {
                            SharedPreferences.Editor sp = context.getSharedPreferences("state", Context.MODE_PRIVATE).edit();
                            int did = response.getInt("did");
                            sp.putInt(AppPreferenceKey.DeviceId.getKeyString(), did);
                            // The in-memory selected index mirrors the device id the server
                            // returned.
                            AppConstants.selectedIndex = did;
                            boolean autoactivate = response.optBoolean("autoactivate");
                            sp.putBoolean(AppPreferenceKey.AutoActivate.getKeyString(), autoactivate);
                            sp.apply();
                            boolean isreallyactive = true;
                            // "isactive" is consulted only when the device is already marked
                            // activated locally, and a missing field counts as active. Example: an
                            // activated device gets {"r":true,"did":5,"isactive":false}. Its
                            // activation is cleared, the salt is blanked and selectedIndex becomes
                            // -1, but did 5 stays in preferences and status is still true.
                            if (DeviceStateStore.isDeviceActivated(context))
                                isreallyactive = (!response.has("isactive") || response.getBoolean("isactive"));
                            if (!isreallyactive) {
                                DeviceStateStore.clearActivation(context);
                                AppConstants.currentSalt = "";
                                AppConstants.selectedIndex = -1;
                            }
                            status = true;
                        } else if(response.has("erc") && response.getInt("erc") > 0) {
                            int erc = response.getInt("erc");
                            message= UtilityFunctions.getErrorMessage(erc, context);
                        }
                        if(!status && message.isEmpty())
                            message = context.getString(R.string.message_try_again_on_error);
                        break;
                    case 2: // Connection error
                        message = context.getString(R.string.message_network_err);
                        break;
                    // Any other result code from sendPost is treated as a retryable error.
                    default:
                        message = context.getString(R.string.message_try_again_on_error);
                }
            } catch (Exception e) {
                message = context.getString(R.string.message_try_again_on_error);
                LoggingFunctions.logError(context, e.getMessage(), "registerDeviceOnServer", "DeviceActivationActivity", -1);
                LoggingFunctions.logToServer(context, e.getMessage(), "registerDeviceOnServer-2", "DeviceActivationActivity",
                        LoggingFunctions.LogType.Error, -1, -1);
            }
            // On success message is still "", so annotation gains nothing.
            annotation.append(message);
        }
        return status;
    }
}
