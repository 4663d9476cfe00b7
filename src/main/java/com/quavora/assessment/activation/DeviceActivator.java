/*
 * Activates the device with the server and optionally downloads resources first, reporting the
 * outcome through ActivationCallback. The public downloadResources decides whether any work is
 * needed. The private overload then runs a BackgroundTaskRunner task that either downloads
 * resources and then activates, or only activates. activateDevice builds a payload keyed by
 * computeListHash with AppConstants.currentSalt and checks the server's reply the same way. The
 * task's Message carries success or failure in arg1 and the error text in obj.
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
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class DeviceActivator {

    /**
     * Only these two values are put into Message.arg1 by the tasks below, so every onResult sees
     * either 1 or 0.
     */
    private static int successCode = 1;
    private static int failureCode = 0;

    /**
     * When the key was never written, the fallback is the key's hasDefault() value, so that value
     * decides whether a fresh install counts as synced.
     */
    public static boolean isResourcesSynced(SharedPreferences prefs) {
        return prefs.getBoolean(
                AppPreferenceKey.ResourcesSynced.getKeyString(),
                AppPreferenceKey.ResourcesSynced.hasDefault());
    }

    /**
     * onAlreadyReady is reached only when resources are synced and isForced is false. For example,
     * a forced call with synced resources goes to the private overload, which sees the flag set
     * and runs activation without a download.
     */
    public static void downloadResources(Context context, ActivationCallback callback, boolean isForced) {
        boolean downloadResources = false;
        if (!isResourcesSynced(context.getSharedPreferences("state", Context.MODE_PRIVATE)))
            downloadResources = true;

        if (!downloadResources && !isForced)
            callback.onAlreadyReady();
        else
            downloadResources(context, callback);
    }

    /**
     * Returns the synchronous commit result, so a failed write makes updateDevice report failure
     * even after the server accepted the activation.
     */
    private static boolean saveVersionInfo(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(
                        "state",
                        Context.MODE_PRIVATE)
                .edit();
        editor.putInt(
                AppPreferenceKey.AndroidVersionInstalledOn.getKeyString(),
                UtilityFunctions.getSdkVersion());
        editor.putInt(
                AppPreferenceKey.InstalledAppVersion.getKeyString(),
                VersionChecker.getVersionCode(context));

        return editor.commit();
    }


    /**
     * Returns true only when the reply has "r" true and an "hk" equal to the value recomputed
     * locally. Text for the user is appended to message, and nothing is appended on success
     * because statusMsg stays empty.
     */
    private static boolean activateDevice(Context context, StringBuilder message) {
        boolean activationSucceeded = false;
        Date timestamp = new Date();
        String timestampFormatted = CommonFunctions.formatFullDate(timestamp);
        String postFieldsHash = "";

        String rnd = UtilityFunctions.generateRandomCode();
        Map<String, String> clientData = new HashMap<>();
        JSONObject kvStore = null;
        try {
            kvStore = new JSONObject();
            clientData.put("rnd", rnd);
            clientData.put("did", String.valueOf(AppConstants.selectedIndex));
            clientData.put("appv", String.valueOf(VersionChecker.getVersionCode(context)));
            clientData.put("andrv", String.valueOf(UtilityFunctions.getSdkVersion()));
            clientData.put("v", String.valueOf(3));
            clientData.put("ts", timestampFormatted);
            // Generate checkSum of request data
            postFieldsHash = AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(clientData), AppConstants.currentSalt);
            kvStore.put("hk", postFieldsHash); // Add hashSum to request data
            // Add client data fields
            for (String key : clientData.keySet())
                kvStore.put(key, clientData.get(key));
        } catch (Exception e) {
            LoggingFunctions.logWarning(context, e.getMessage(), "onUpdateDevice", "DeviceActivationActivity", -1);
            LoggingFunctions.logToServer(context, e.getMessage(), "onUpdateDevice-1", "DeviceActivationActivity",
                    LoggingFunctions.LogType.Error, -1, -1);
        }
        String statusMsg = "";
        try {
            StringBuilder responseData = new StringBuilder();
            // Only result 1 parses responseData. 2 maps to the network error text, and every other
            // value maps to the generic retry text.
            switch (ServerRequest.sendPost(context, kvStore, AppUrls.getOnDeviceUpdatedUrl(), responseData, null)) {
                case 1:
                    JSONObject response = new JSONObject(responseData.toString());
                    // For example, a reply {r:true, hk:H, ts:T} passes only if computeListHash
                    // over the sorted values of {did, r:"true", rnd, ts:T} with the current salt
                    // equals H. Here rnd and did are the values that were sent.
                    if (response.getBoolean("r") && response.has("hk")) {
                        Map<String, String> serverTuple = new HashMap<>();
                        serverTuple.put("rnd", rnd);
                        serverTuple.put("did", String.valueOf(AppConstants.selectedIndex));
                        String receivedDataHash = response.getString("hk");
                        serverTuple.put("r", String.valueOf(true));
                        serverTuple.put("ts", response.getString("ts"));
                        activationSucceeded = AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(serverTuple), AppConstants.currentSalt).equals(receivedDataHash);
                        if (!activationSucceeded) {
                            StringBuilder receivedTuple = new StringBuilder();
                            for (String key : serverTuple.keySet())
                                receivedTuple.append(key).append(":").append(serverTuple.get(key)).append("$");
                            // Drops the trailing "$" so the logged text is key:value pairs
                            // separated by "$".
                            if (receivedTuple.length() > 0) receivedTuple.deleteCharAt(receivedTuple.length() - 1);
                            LoggingFunctions.logToServer(context, "hashMismatch:" + receivedTuple.toString(), "onUpdateDevice",
                                    "DeviceActivationActivity", LoggingFunctions.LogType.Error, -1, -1);
                        }
                    } else if (response.has("erc") && response.getInt("erc") > 0)
                        statusMsg = UtilityFunctions.getErrorMessage(response.getInt("erc"), context);
                    // Covers a hash mismatch, "r" false without a positive "erc", and "r" true
                    // without "hk"; all of these get the generic retry text.
                    if (!activationSucceeded && statusMsg.isEmpty())
                        statusMsg = context.getString(R.string.message_try_again_on_error);
                    break;
                case 2:
                    statusMsg = context.getString(R.string.message_network_err);
                    break;
                default:
                    statusMsg = context.getString(R.string.message_try_again_on_error);
            }
        } catch (Exception ex) {
            // Any exception here, such as a body that is not JSON or a reply lacking "ts", also
            // yields the generic retry text.
            statusMsg = context.getString(R.string.message_try_again_on_error);
            LoggingFunctions.logError(context, ex.getMessage(), "onUpdateDevice", "DeviceActivationActivity", -1);
            LoggingFunctions.logToServer(context, ex.getMessage(), "onUpdateDevice-2", "DeviceActivationActivity",
                    LoggingFunctions.LogType.Error, -1, -1);
        }
        message.append(statusMsg);

        return activationSucceeded;
    }

    /**
     * Runs inside a Callable given to BackgroundTaskRunner. The && means saveVersionInfo runs only
     * after activation succeeded.
     */
    private static Message updateDevice(Context context, ActivationCallback callback) {
        callback.onProgress(context.getString(R.string.message_updating_device_state));

        boolean isSuccessful = false;
        StringBuilder feedbackMessage = new StringBuilder();
        if (activateDevice(context, feedbackMessage) && saveVersionInfo(context))
            isSuccessful = true;

        Message message = Message.obtain();
        if (isSuccessful) {
            message.arg1 = successCode;
        } else {
            // If activation succeeded but the commit failed, obj is the empty string, because
            // activateDevice appends nothing on success.
            message.arg1 = failureCode;
            message.obj = feedbackMessage.toString();
        }
        return message;
    }

    /**
     * Re-reads the synced flag to pick a task. If resources are synced, only the activation runs.
     * Otherwise resources are downloaded first, and activation runs only if the download succeeds.
     */
    private static void downloadResources(Context context, ActivationCallback callback) {
        boolean requiresDownload = false;
        if (!isResourcesSynced(context.getSharedPreferences("state", Context.MODE_PRIVATE)))
            requiresDownload = true;

        if (!requiresDownload) {
            BackgroundTaskRunner.getInstance().execute(new Callable<Message>() {
                @Override
                public Message call() {
                    return updateDevice(context, callback);
                }
            }, new BackgroundTaskRunner.MessageCallback() {
                @Override
                public void onResult(Message message) {
                    if (message.arg1 == successCode)
                        callback.onReady();
                    else
                        callback.showError((String) message.obj);
                }
            });
        } else {
            BackgroundTaskRunner.getInstance().execute(new Callable<Message>() {
                @Override
                public Message call() {
                    callback.onProgress(context.getString(R.string.message_downloading_resources));

                    SharedPreferences prefs = context.getSharedPreferences(
                            "state",
                            Context.MODE_PRIVATE);

                    boolean downloaded = AppConfigSync.downloadResources(context, new AppConfigSync.ProgressListener() {
                        @Override
                        public void onProgress(String message) {
                            callback.onProgress(message);
                        }
                    }, prefs);

                    // setResourcesSynced runs first, so the outcome is recorded even when the
                    // download returned false. The task fails, and updateDevice is skipped, if
                    // either that write or the download failed.
                    if (!UtilityFunctions.setResourcesSynced(prefs, downloaded) || !downloaded) {
                        Message message = Message.obtain();
                        message.arg1 = failureCode;
                        message.obj = context.getString(R.string.message_resources_download_failed);
                        return message;
                    }

                    return updateDevice(context, callback);
                }
            }, new BackgroundTaskRunner.MessageCallback() {
                @Override
                public void onResult(Message message) {
                    // This tests failureCode where the other branch tests successCode. Since arg1
                    // is only ever 0 or 1, both branches decide the same way.
                    if (message.arg1 == failureCode)
                        callback.showError((String) message.obj);
                    else
                        callback.onReady();
                }
            });
        }
    }


    /**
     * showError receives the text from Message.obj. onProgress receives status text while the task
     * runs. onReady follows a successful activation, and onAlreadyReady is called when no work was
     * needed.
     */
    public interface ActivationCallback {
        void showError(String message);

        void onProgress(String message);

        void onReady();
        void onAlreadyReady();
    }
}
