package com.quavora.assessment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.view.View;

import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.ServerRequest;
import com.quavora.assessment.data.AppPreferenceKey;

import java.util.concurrent.Callable;

/**
 * This is a utility class for performing version checks for the app.
 */
public class VersionChecker
{

    private Context context;
    private UpdateCallback callback;

    VersionChecker(Context context, UpdateCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Gets the app version code from the package info.
     * @param context
     * @return the version code, or -1 if it could not be read
     */
    public static int getVersionCode(final Context context)
    {
        // -1 is returned when the package info cannot be read.
        int versionCode = -1; // invalid value

        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch(Exception exc) {
            LoggingFunctions.logError(context, exc.getMessage(), "getApplicationVersion", "UtilityFunctions", -1);
        }

        return versionCode;
    }

    /**
     * Verification check to determine if the current app version is supported or not
     *
     * @param context
     * @param appPrefs
     * @return
     */
    static boolean isVersionSupported(final Context context, final SharedPreferences appPrefs)
    {
        // With no stored minimum, the installed version is the default, so the check passes. For
        // example, app 42 against minimum 45 fails. A version code of -1 fails against any stored
        // minimum of 0 or more.
        final int appVersion = VersionChecker.getVersionCode(context);
        final int minVersion = appPrefs.getInt(
                AppPreferenceKey.AppMinVersion.getKeyString(),
                appVersion
        );
        return appVersion >= minVersion;
    }

    /**
     * Extracts the human-readable version of the app version code from the package info
     * @param context
     * @return
     */
    public static String getVersionName(final Context context)
    {
        String info = "";

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info = packageInfo.versionName;
        } catch(Exception exc) {
            LoggingFunctions.logError(context, exc.getMessage(), "getApplicationVersion", "UtilityFunctions", -1);
        }

        return info;
    }

    /**
     *
     * @return if a version is available or not
     */
    private boolean isNewVersionAvailable(final Context context)
    {
        boolean newVersionAvailable = false;
        // The available version is read from the "state" preferences.
        final SharedPreferences p = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        final String version = p.getString(
                AppPreferenceKey.AppVersionAvailable.getKeyString(),
                AppPreferenceKey.AppVersionAvailable.getDefaultString()
        );
        // Any stored name that differs from the installed one counts as available, lower or
        // higher. For example, "2.1" or "1.9" against "2.0" both give true. An empty stored name
        // never does.
        if (version != null && !version.isEmpty() && !version.equals(VersionChecker.getVersionName(context))) {
            newVersionAvailable = true;
        }

        return newVersionAvailable;
    }

    /**
     * Method to start the version checking, and extract the response message for the app using the message sent from the server.
     */
    void checkAppVersion()
    {
        // Without a network connection no request is made and the checks pass.
        if (SensorUtility.isNetworkConnected(this.context)) { // make a server call only if Network connectivity is available
            final Callable<Message> operation = new Callable<Message>() {
                public Message buildMessage() {
                    // Sending request to server
                    StringBuilder link = new StringBuilder(); // Stores the first part of the link
                    final StringBuilder param = new StringBuilder(); // Stores the post parameters
                    final StringBuilder url = new StringBuilder();   // Stores the full url of the HTTP request

                    final boolean isRequestProcessed = ServerRequest.requestSalt(
                            VersionChecker.this.context,
                            link,
                            param,
                            url
                    );

                    final Message message = Message.obtain();
                    // arg1 is 1 when the request was processed. arg2 is 1 for a newer version,
                    // which gets a dismissible dialog. It is 2 for a failed request that still
                    // filled url, which gets a blocking error. Otherwise it is 0.
                    message.arg1 = (isRequestProcessed ? 1 : 0);
                    message.arg2 = 0;
                    // obj defaults to the param builder. On a failed request its text becomes the
                    // message shown to the user.
                    message.obj = param;
                    if (isRequestProcessed && VersionChecker.this.isNewVersionAvailable(VersionChecker.this.context)) {
                        message.obj = url.toString();
                        message.arg2 = 1;
                    }
                    else if (url.length() > 0 && !isRequestProcessed) {
                        // Means its platform update version
                        message.obj =  url.toString();
                        message.arg2 = 2;
                    }
                    return message;
                }

                @Override
                public Message call() {
                    return this.buildMessage();
                }
            };

            final BackgroundTaskRunner.MessageCallback callback = new BackgroundTaskRunner.MessageCallback() {
                @Override
                public void onResult(Message message) {

                    if (VersionChecker.this.context != null) { // if the context is still valid
                        if (message.arg1 == 1) { // request successful

                            if (message.arg2 == 1) {
                                // Show app update dialog and then continue with the checks
                                VersionChecker.this.callback.showUpdateAvailable(false, new View.OnClickListener() {
                                    /**
                                     * Called when a view has been clicked.
                                     *
                                     * @param v The view that was clicked.
                                     */
                                    @Override
                                    public void onClick(View v) {
                                        VersionChecker.this.callback.hideProgress();
                                        VersionChecker.this.callback.onChecksPassed();
                                    }
                                });
                            } else {
                                VersionChecker.this.callback.onChecksPassed();
                            }
                        } else {
                            // request failed
                            final String status_message = message.obj.toString();

                            if (message.arg2 == 2) {
                                // A blocking error with no listener offers no way to continue.
                                VersionChecker.this.callback.showUpdateAvailable(true, null);
                            }
                            else {
                                // Show error and retry if confirmed
                                VersionChecker.this.callback.showUpdateMessage(
                                        status_message,
                                        new View.OnClickListener() {
                                    /**
                                     * Called when a view has been clicked.
                                     *
                                     * @param v The view that was clicked.
                                     */
                                    @Override
                                    public void onClick(View v) {
                                        VersionChecker.this.callback.hideProgress();
                                        VersionChecker.this.callback.retry();
                                    }
                                });
                            }
                        }
                    }
                }
            };

            // buildMessage runs through BackgroundTaskRunner, and onResult receives its Message.
            BackgroundTaskRunner.getInstance().execute(operation, callback);
        } else {
            this.callback.onChecksPassed();
        }
    }

    interface UpdateCallback {
        void hideProgress();
        void showUpdateMessage(String message, View.OnClickListener listener);
        void showUpdateAvailable(boolean blocking, View.OnClickListener listener);
        void retry();
        void onChecksPassed();
    }
}
