/*
 * Runs the startup configuration check on a BackgroundTaskRunner task and reports the outcome to a
 * StartupCheckListener. The task syncs config files when needed, loads the app config only when
 * that sync succeeded or none was needed, and returns 1 or 0 in arg1. On failure the listener
 * shows an error whose click either reruns this check, when there is no network, or hands retrying
 * to the listener's retry.
 */
package com.quavora.assessment;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.quavora.assessment.activation.AppConfigSync;
import com.quavora.assessment.activation.SensorUtility;

import java.util.concurrent.Callable;

public class StartupChecker {

    interface StartupCheckListener {
        void hideProgress();
        void showError(int messageResId, View.OnClickListener clickListener);
        void retry();
        void onChecksPassed();
    }

    private Context context;
    private StartupCheckListener callback;

    StartupChecker(Context context, StartupCheckListener callback) {
        this.context = context;
        this.callback = callback;
    }

    void runStartupCheck() {
        BackgroundTaskRunner.getInstance().execute(new Callable<Message>() {
            @Override
            public Message call() {
                // Example: with a config file and no network, no sync happens and the check passes
                // on the existing file; without a config file a sync is always attempted and its
                // result decides.
                boolean checkPassed = true;
                if (!AppConfigSync.hasConfigFile(context)
                        || (SensorUtility.isNetworkConnected(context)
                        && !AppConfigSync.isConfigUpToDate(context)))
                    checkPassed = AppConfigSync.syncConfigFiles(context, null);

                // load the app config if the checks were fine
                if(checkPassed)
                    AppConfigSync.loadAppConfig(context, true);

                Message msg = Message.obtain();
                msg.arg1 = checkPassed ? 1 : 0;
                return msg;
            }
        }, new BackgroundTaskRunner.MessageCallback() {
            @Override
            public void onResult(Message msg) {
                // A null result reports nothing, so neither success nor an error is shown.
                if(msg==null) return;

                // Network state is read again here to choose the message: without network the
                // click reruns this check directly, otherwise it calls the listener's retry.
                if(msg.arg1 == 1) {
                    callback.onChecksPassed();
                } else if(!SensorUtility.isNetworkConnected(context))
                    callback.showError(R.string.message_network_err, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.hideProgress();
                            runStartupCheck();
                        }
                    });
                else
                    callback.showError(R.string.message_try_again_on_error, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.hideProgress();
                            callback.retry();
                        }
                    });
            }
        });
    }
}
