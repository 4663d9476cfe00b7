/*
 * Keeps the device in step with server time. It sends a signed request and, after the reply's "hk"
 * is confirmed, stores the server time under the Date preference and schedules the next sync 30
 * minutes ahead. syncServerTime runs a forced sync on BackgroundTaskRunner and maps the result to
 * SyncCallback. syncWithServer can also be called directly, and then it contacts the server only
 * when isForced is set or the stored next-sync time has passed.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.quavora.assessment.BackgroundTaskRunner;
import com.quavora.assessment.data.AppPreferenceKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ServerTimeSync {

    public interface SyncCallback {
        void onSynced();

        void onOffline();

        void onSyncFailed();
    }

    /**
     * The sync is due once the current time is strictly past the stored next-sync time; the key's
     * default millis applies when no sync has been stored.
     */
    private static boolean isSyncDue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "state",
                Context.MODE_PRIVATE);
        long nextSyncTime = prefs.getLong(
                AppPreferenceKey.NextSyncServerTime.getKeyString(),
                AppPreferenceKey.NextSyncServerTime.getDefaultMillis());
        return new Date().getTime() > nextSyncTime;
    }

    public static void syncServerTime(Context context, SyncCallback callback) {
        BackgroundTaskRunner.getInstance().execute(
                new Callable<Message>() {
                    @Override
                    public Message call() {
                        Message result = Message.obtain();
                        result.arg1 = 0;
                        if (syncWithServer(context, true))
                            result.arg1 = 1;
                        return result;
                    }
                },
                new BackgroundTaskRunner.MessageCallback() {
                    @Override
                    public void onResult(Message message) {
                        // On failure the network is tested only when the result arrives, so
                        // offline is reported only if no connected network is present at that
                        // moment.
                        if (message.arg1 != 1) {
                            if (SensorUtility.isNetworkConnected(context))
                                callback.onSyncFailed();
                            else
                                callback.onOffline();
                        } else
                            callback.onSynced();
                    }
                });
    }

    /**
     * Returns true without any network call when not forced and not yet due. Otherwise it returns
     * true only when the reply is verified, "ok" is true and the next-sync time was committed.
     */
    public static boolean syncWithServer(Context context, boolean isForced) {
        boolean timeSynced = true;

        if (!isForced && !isSyncDue(context))
            return timeSynced;

        timeSynced = false;
        try {
            Map<String, String> clientData = new HashMap<>();
            clientData.put("tks", String.valueOf(UtilityFunctions.getTicksAfterMinutes(0)));
            clientData.put("imei", UtilityFunctions.getUniqueIdentifier(context));

            String requestId = UtilityFunctions.generateRandomCode();
            clientData.put("rnd", requestId);

            JSONObject requestPayload = new JSONObject();
            // The request is keyed with its own random code instead of AppConstants.currentSalt,
            // so this works before the device identity is loaded.
            String requestHash = AssessmentFunctions.computeListHash(
                    AssessmentFunctions.valuesSortedByKey(clientData),
                    requestId);
            requestPayload.put("hk", requestHash);
            for (Map.Entry<String, String> entry : clientData.entrySet()) {
                requestPayload.put(entry.getKey(), entry.getValue());
            }

            // Receives the response body from sendPost.
            StringBuilder responseUrl = new StringBuilder();

            if (ServerRequest.sendPost(
                            context,
                            requestPayload,
                            AppUrls.getSyncWithServerTimeUrl(),
                            responseUrl,
                            null) == 1) {
                JSONObject responsePayload = new JSONObject(responseUrl.toString());
                boolean isDataCorrect = false;

                if (responsePayload.has("hk")) {
                    Map<String, String> serverClientData = new HashMap<>();
                    // "hk" is removed from the reply first so it is not part of the values being
                    // checked. Every other reply field is then taken as a string; for example
                    // {"ok":true,"time":123} becomes ok:"true" and time:"123".
                    String responseHash = (String) responsePayload.remove("hk");
                    Iterator<String> iterator = responsePayload.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        serverClientData.put(key, String.valueOf(responsePayload.get(key)));
                    }
                    // rnd is set to the value sent, replacing any rnd in the reply, so the check
                    // succeeds only for a reply matched to this request.
                    serverClientData.put("rnd", requestId);
                    isDataCorrect = AssessmentFunctions.computeListHash(
                            AssessmentFunctions.valuesSortedByKey(serverClientData),
                            requestId).equals(responseHash);

                    if (!isDataCorrect) {
                        StringBuilder responseDetails = new StringBuilder();
                        for (Map.Entry<String, String> entry : serverClientData.entrySet()) {
                            responseDetails.append(entry.getKey()).append(":").append(entry.getValue()).append("$");
                        }
                        if (responseDetails.length() > 0) {
                            responseDetails.deleteCharAt(responseDetails.length() - 1);
                        }
                        LoggingFunctions.logToServer(context, "hashMismatch:" + responseDetails.toString(), "syncDeviceTimeWithServer",
                                "BackgroundServerFunctions", LoggingFunctions.LogType.Error, -1, -1);
                    }
                }

                if (isDataCorrect) {
                    // The time is stored only when ok is true. When ok is false, the next sync is
                    // not pushed ahead and the result is false. The return value comes from the
                    // commit below, not from this apply.
                    if (responsePayload.getBoolean("ok")) {
                        long parsedTimeMillis = UtilityFunctions.toUnixMillis(responsePayload.getLong("time"));
                        LoggingFunctions.logActivity(context, "SERVER TIME RECEIVED: " + new Date(parsedTimeMillis),
                                "syncDeviceTimeWithServer", "BackgroundServerFunctions", -1);
                        SharedPreferences.Editor prefEditor = context.getSharedPreferences("state",
                                Context.MODE_PRIVATE).edit();
                        prefEditor.putLong(AppPreferenceKey.Date.getKeyString(), parsedTimeMillis);
                        prefEditor.apply();
                    }
                    SharedPreferences.Editor prefEditor = context.getSharedPreferences("state",
                            Context.MODE_PRIVATE).edit();
                    // 1000 * 60 * 30 is 1,800,000 ms, so the next non-forced sync waits 30
                    // minutes.
                    prefEditor.putLong(AppPreferenceKey.NextSyncServerTime.getKeyString(), new Date().getTime() + (1000 * 60 * 30));
                    timeSynced = responsePayload.getBoolean("ok") && prefEditor.commit();
                }
            }
        } catch (Exception ex) {
            // Any exception, including a missing "ok" or "time", leaves the result false and logs
            // both locally and to the server.
            LoggingFunctions.logToServer(context, ex.getMessage(), "syncDeviceTimeWithServer", "DeviceActivationActivity",
                    LoggingFunctions.LogType.Error, -1, -1);
            LoggingFunctions.logError(context, ex.getMessage(), "syncDeviceTimeWithServer", "BackgroundServerFunctions", -1);
        }

        return timeSynced;
    }


}
