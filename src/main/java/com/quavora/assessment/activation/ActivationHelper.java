/*
 * Decides whether the device needs activation and, when it does, runs the activation exchange
 * through BackgroundTaskRunner and reports the outcome through ActivationCallback.
 * startActivation's Callable packs its result into a Message: arg1 is 1 on success and 0
 * otherwise, and obj is a Bundle carrying "msg", "rc" and "newver". The result handler turns that
 * Bundle into callback calls. performActivation does the network work: it gets a hash key from
 * ServerRequest, signs and posts the request, checks the signed response, and saves the returned
 * activation values. The static remainingTrials is shared between the result handler and
 * performActivation's no-key branch.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.quavora.assessment.BackgroundTaskRunner;
import com.quavora.assessment.R;
import com.quavora.assessment.data.AppPreferenceKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Device activation logic.
 */
public class ActivationHelper {

    /**
     * Attempts left as last reported. Each failure without "newver" first resets it to 3 and then
     * replaces it with the bundle's "rc". In performActivation's no-key branch, the current value
     * is sent back as "rc".
     */
    private static int remainingTrials = 3;

    /**
     * canRetry in onActivationError is true exactly when remainingTrials is above 0 after the
     * failure. onAlreadyActivated is also the success signal after a fresh activation.
     */
    public interface ActivationCallback {
        void onAlreadyActivated();
        void onActivationRequired();
        void onActivationError(String message, boolean canRetry);
        void onUpgradeAvailable();
    }

    public static int getRemainingTrials() {
        return remainingTrials;
    }

    /**
     * Checks if the device is already activated. If so, calls onAlreadyActivated.
     * Otherwise, starts the activation process when auto-activation is enabled,
     * or reports that activation is required.
     *
     * @param context  the calling context
     * @param callback callback to receive the activation result
     */
    public static void checkActivation(Context context, ActivationCallback callback) {
        // A stored activation skips all network work.
        if (DeviceStateStore.isDeviceActivated(context)) {
            callback.onAlreadyActivated();
            return;
        }

        // With the auto-activate preference on, no credentials are passed, and performActivation
        // attaches none to the request.
        if (isAutoActivateEnabled(context)) {
            startActivation(context, callback, false, "", "", "", "");
        } else {
            callback.onActivationRequired();
        }
    }

    /**
     * Starts the activation process in the background.
     *
     * @param context        the calling context
     * @param callback       callback to receive the result
     * @param IsFromForce    not used
     * @param student        username for credential activation
     * @param password       password
     * @param email          email address
     * @param actPin         activation PIN
     */
    public static void startActivation(final Context context,
                                       final ActivationCallback callback,
                                       final boolean IsFromForce,
                                       final String student,
                                       final String password,
                                       final String email,
                                       final String actPin) {
        BackgroundTaskRunner.getInstance().execute(new Callable() {
            // Runs the whole exchange and packs the outcome. The time check comes first, so no
            // request is sent while the device clock or time zone is rejected.
            public Message buildResult() {
                Bundle bundle = new Bundle();
                Message message = Message.obtain();
                if (SensorUtility.isTimeZoneAndTimeCorrect(context)) {
                    bundle = new Bundle();
                    int rc = 0;
                    // bundle is filled by performActivation with "msg", "rc" and possibly
                    // "newver", whether or not it succeeds.
                    if (performActivation(context, email, UtilityFunctions.parseLong(actPin),
                            student, password, bundle)) {
                        rc = 1;
                        // The device identity is reloaded only after the activation values were
                        // saved, so it is current before the success result is delivered.
                        DeviceStateStore.loadDeviceIdentity(context);
                    }
                    message.arg1 = rc;
                } else {
                    // Only "msg" is set here and arg1 is left as obtained (0 for a fresh Message),
                    // so onResult takes the failure path. Because "rc" is absent, getInt falls
                    // back to the 3 assigned just before it.
                    bundle.putString("msg", context.getString(R.string.message_invalid_device_time));
                }
                message.obj = bundle;
                return message;
            }

            @Override
            public Object call() {
                return buildResult();
            }
        }, new BackgroundTaskRunner.MessageCallback() {
            @Override
            public void onResult(Message result) {
                Bundle bundle = (Bundle) result.obj;
                // "newver" counts only when a Bundle came back.
                boolean isNewVersion = bundle != null && bundle.getBoolean("newver");

                switch (result.arg1) {
                    case 0: // failure
                        // An upgrade signal takes priority over the error report. Example:
                        // requestSalt fails with an empty message, so performActivation sets
                        // "newver" true and onUpgradeAvailable fires.
                        if (isNewVersion) {
                            callback.onUpgradeAvailable();
                        } else {
                            String errorMsg = context.getString(R.string.message_try_again_on_error);
                            remainingTrials = 3;
                            if (bundle != null) {
                                errorMsg = String.valueOf(bundle.getString("msg"));
                                // Example: the server returns rc 2, so canRetry is true and the
                                // server's message is shown. With rc 0, the text switches to the
                                // exhausted-trials message and canRetry is false.
                                remainingTrials = bundle.getInt("rc", remainingTrials);
                            }
                            if (remainingTrials <= 0) {
                                errorMsg = context.getString(R.string.message_exhausted_trials);
                            }
                            callback.onActivationError(errorMsg, remainingTrials > 0);
                        }
                        break;

                    case 1: // success
                        // Overwrites the stored upgrade flag on every success, writing false when
                        // no "newver" came back.
                        context.getSharedPreferences("state", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(AppPreferenceKey.AppUpgradeAvailable.getKeyString(), isNewVersion)
                                .apply();
                        callback.onAlreadyActivated();
                        break;
                }
            }
        });
    }

    /**
     * Reads the AutoActivate flag from the "state" preferences, using the key's hasDefault() value
     * when unset. performActivation rereads it, so the value at send time decides whether
     * credentials go into the request.
     */
    private static boolean isAutoActivateEnabled(Context context) {
        return context
                .getSharedPreferences("state", Context.MODE_PRIVATE)
                .getBoolean(
                        AppPreferenceKey.AutoActivate.getKeyString(),
                        AppPreferenceKey.AutoActivate.hasDefault());
    }

    /**
     * Returns true only when the response hash matches, "r" is true and saveActivation returns
     * true. parameters always receives "msg" and "rc". Note that isAutoActivate here is not the
     * preference; it is derived from the requestSalt outcome and ends up as the "newver" flag.
     */
    private static boolean performActivation(Context context, String eMail,
            long actPin, String username, String password, Bundle parameters) {
        boolean flagSuccess = false;
        boolean hasUsername = username != null && username.length() > 0;
        boolean isAutoActivate;
        String str = UtilityFunctions.getUniqueIdentifier(context);
        String ts = CommonFunctions.formatFullDate(new Date());
        StringBuilder stringBuilder = new StringBuilder();
        Map<String, String> params = new HashMap<>();
        StringBuilder sbNewVersion = new StringBuilder();
        StringBuilder sbHashKey = new StringBuilder();
        // requestSalt outcomes: on true, appid is added and the flag is true only if a new-version
        // text came back. On false with an empty message, the flag is true. On false with a
        // message, it is false.
        if (ServerRequest.requestSalt(context, sbHashKey, stringBuilder, sbNewVersion)) {
            params.put("appid", String.valueOf(10038));
            isAutoActivate = sbNewVersion.length() > 0;
        } else if (stringBuilder.length() == 0) {
            isAutoActivate = true;
        } else {
            isAutoActivate = false;
        }
        String serialNum;
        // Credentials are attached only when auto-activate is off. A non-empty username takes
        // precedence over email and PIN, and the serial is added only when non-empty.
        if (!isAutoActivateEnabled(context)) {
            if (!hasUsername) {
                params.put("email", eMail);
                params.put("actpin", String.valueOf(actPin));
            } else {
                serialNum = UtilityFunctions.getDeviceSerial();
                params.put("un", username);
                params.put("pwd", password);
                if (!serialNum.isEmpty()) {
                    params.put("slno", serialNum);
                }
            }
        }

        // Without a hash key nothing is posted; the else branch at the end returns requestSalt's
        // message instead.
        if (sbHashKey.length() > 0) {
            String key = sbHashKey.toString();
            params.put("imei", str);
            params.put("ts", ts);
            params.put("v", String.valueOf(3));
            params.put("did", String.valueOf(AppConstants.selectedIndex));

            JSONObject jsonObject = null;
            String hk = null;
            String erc;
            String stmp = "";
            String cmp = "";
            String rnd = "";
            // Kept as the remaining-trials value unless the response carries its own "rc".
            int rc = 3; // default remaining trials shown when no rc received
            try {
                jsonObject = new JSONObject();
                // The signature is computed over the parameter values ordered by key. "hk" is
                // added to the JSON afterwards, so it is not part of the signed values.
                String hashKey = AssessmentFunctions.computeListHash(
                        AssessmentFunctions.valuesSortedByKey(params), key);
                jsonObject.put("hk", hashKey);

                for (String str3 : params.keySet()) {
                    jsonObject.put(str3, params.get(str3));
                }
            } catch (Exception e) {
                // After a failure here, the post below still goes ahead with whatever jsonObject
                // holds by then.
                LoggingFunctions.logWarning(context, e.getMessage(),
                        "activateDevice", "DeviceActivationActivity", -1);
                LoggingFunctions.logToServer(context, e.getMessage(), "activateDevice-1",
                        "DeviceActivationActivity", LoggingFunctions.LogType.Error, -1, -1);
            }
            try {
                StringBuilder sbResponse = new StringBuilder();
                int i = ServerRequest.sendPost(context, jsonObject, AppUrls.getActivateDeviceUrl(),
                        sbResponse, null);
                // sendPost codes: 1 means the body is in sbResponse, 2 maps to the network-error
                // text, and any other code maps to the generic retry text.
                switch (i) {
                    case 1:
                        jsonObject = new JSONObject(sbResponse.toString());
                        // A missing "r" throws, and the outer catch turns that into the generic
                        // retry message.
                        boolean flag = jsonObject.getBoolean("r");
                        Map<String, String> tmapValues = new HashMap<>();

                        if (jsonObject.has("rc")) {
                            rc = jsonObject.getInt("rc");
                        }

                        String ts2 = "";
                        // The response signature covers ts and r, plus id, stmp, cmp and rnd only
                        // when r is true. Example: with r false, only {ts, r:"false"} is hashed.
                        if (jsonObject.has("hk")) {
                            hk = jsonObject.getString("hk");
                            ts2 = jsonObject.getString("ts");
                            if (flag) {
                                // The integers are converted to decimal text so they hash the same
                                // way they will be stored.
                                stmp = String.valueOf(jsonObject.getInt("stmp"));
                                cmp = String.valueOf(jsonObject.getInt("cmp"));
                                rnd = jsonObject.getString("rnd");
                                // id is this device's selectedIndex, the same value sent as "did",
                                // not a field read from the response.
                                tmapValues.put("id", String.valueOf(AppConstants.selectedIndex));
                                tmapValues.put("stmp", stmp);
                                tmapValues.put("cmp", cmp);
                                tmapValues.put("rnd", rnd);
                            }
                            tmapValues.put("ts", ts2);
                            tmapValues.put("r", String.valueOf(flag));
                        }

                        boolean flagverify = false;
                        // With no "hk" in the response, flagverify stays false and no mismatch is
                        // logged.
                        if (hk != null) {
                            String token = AssessmentFunctions.computeListHash(
                                    AssessmentFunctions.valuesSortedByKey(tmapValues), key);
                            if (token.equals(hk) && flag) {
                                flagverify = true;
                            }
                            if (!flagverify) {
                                StringBuilder buildResponse = new StringBuilder();
                                // Logs entries as key:value joined by "$", for example
                                // "ts:...$r:false". Order follows HashMap iteration, and the
                                // trailing "$" is removed below.
                                for (Map.Entry<String, String> entry : tmapValues.entrySet()) {
                                    buildResponse.append(entry.getKey()).append(":")
                                            .append(entry.getValue()).append("$");
                                }
                                if (buildResponse.length() > 0) {
                                    buildResponse.deleteCharAt(buildResponse.length() - 1);
                                }
                                LoggingFunctions.logToServer(context, "hashMismatch:"
                                                + buildResponse.toString(), "activateDevice",
                                        "DeviceActivationActivity", LoggingFunctions.LogType.Error, -1, -1);
                            }
                        }
                        if (flagverify) {
                            // erc is cleared here whatever saveActivation returns. Combined with
                            // the isAutoActivate flag, this is what makes "newver" true below.
                            flagSuccess = DeviceStateStore.saveActivation(context,
                                    AppConstants.selectedIndex, stmp, cmp, rnd);
                            erc = "";
                            break;
                        } else {
                            // Only a positive "erc" code is mapped through getErrorMessage; a
                            // missing or zero code gives the generic text.
                            if (!jsonObject.has("erc") || jsonObject.getInt("erc") <= 0) {
                                erc = context.getString(R.string.message_try_again_on_error);
                            } else {
                                erc = UtilityFunctions.getErrorMessage(jsonObject.getInt("erc"), context);
                            }
                            flagSuccess = false;
                            break;
                        }
                    case 2:
                        erc = context.getString(R.string.message_network_err);
                        flagSuccess = false;
                        break;
                    default:
                        erc = context.getString(R.string.message_try_again_on_error);
                        flagSuccess = false;
                        break;
                }
            } catch (Exception e) {
                // Covers JSON parse errors and missing response fields in the block above.
                erc = context.getString(R.string.message_try_again_on_error);
                LoggingFunctions.logError(context, e.getMessage(), "activateDevice",
                        "DeviceActivationActivity", -1);
                LoggingFunctions.logToServer(context, e.getMessage(), "activateDevice-2",
                        "DeviceActivationActivity", LoggingFunctions.LogType.Error, -1, -1);
                flagSuccess = false;
            }
            parameters.putString("msg", erc);
            parameters.putInt("rc", rc);
            // In the signed branch, "newver" is set only when the exchange left no error text.
            if (erc.isEmpty() && isAutoActivate) {
                parameters.putBoolean("newver", true);
            }
        } else {
            parameters.putString("msg", stringBuilder.toString());
            // Sends back the last known count, since no server "rc" exists in this branch.
            parameters.putInt("rc", remainingTrials);
            parameters.putBoolean("newver", isAutoActivate);
        }
        return flagSuccess;
    }
}
