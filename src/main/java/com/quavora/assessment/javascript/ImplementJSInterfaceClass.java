/*
 * Bridges JavaScript in a WebView to the online test screen. Each method looks up the activity
 * through a WeakReference and does nothing, or returns a default, once the activity has been
 * collected. Question-state calls are forwarded to markQuestions with a PanelEvent. Panel calls
 * find the NavigationPanelView by the stored view id, and results go back to the page through the
 * activity's invokeJsFunction methods. SetConfiguration parses a JSON settings object, checks the
 * app version against its bounds and only then applies the rotation, navigation and page-script
 * settings.
 */
package com.quavora.assessment.javascript;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.LifecycleObserver;

import com.quavora.assessment.OnlineTestActivity;
import com.quavora.assessment.OnlineTestBaseActivity;
import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.LocationTracker;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.BackgroundTaskRunner;
import com.quavora.assessment.VersionChecker;
import com.quavora.utility.NavigationPanelView;
import com.quavora.utility.PanelEvent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImplementJSInterfaceClass implements LifecycleObserver {

    /**
     * Held weakly so that this object, which the WebView keeps, does not keep a finished activity
     * alive.
     */
    private WeakReference<OnlineTestBaseActivity> activityRef; // main class reference
    private int panelViewId; // native panel view id

    /**
     * viewId must be the id of a NavigationPanelView in the activity's layout, because the panel
     * methods pass it to findViewById and assign the result to that type.
     */
    public ImplementJSInterfaceClass(OnlineTestBaseActivity activity , int viewId) {
        activityRef = new WeakReference<OnlineTestBaseActivity>(activity);
        panelViewId = viewId;
    }

    @JavascriptInterface
    public void ChangeBrowseMode() {
        // Most methods cast the referent to OnlineTestActivity, so they need that subclass; only
        // SetConfiguration uses the base type. This call only turns rotation off, and it does so
        // on the bridge thread.
        OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.allowRotation(false);
        }
    }

    @JavascriptInterface
    public void CloseActivity() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // Posted to the activity's Handler so that evaluateScript runs on that handler's
            // thread instead of the bridge thread.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.evaluateScript(null);
                }
            });
        }
    }

    @JavascriptInterface
    public void DisableQuestions(final int[] ids) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "disableQuestions " + Arrays.toString(ids));
        }
        // The ids go to markQuestions unchanged, with no null or empty check here and no hop to
        // the UI thread; EnableQuestions differs only in passing true.
        activity.markQuestions(ids, PanelEvent.QuestionButtonEnabled, false);
    }

    @JavascriptInterface
    public void EnableQuestions(final int[] ids) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "enableQuestions " + Arrays.toString(ids));
        }
        activity.markQuestions(ids, PanelEvent.QuestionButtonEnabled, true);
    }

    @JavascriptInterface
    public int GetAppVersion() {
        OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            return VersionChecker.getVersionCode(activity);
        }
        // -1 is what the page receives once the activity is gone.
        return -1;
    }

    @JavascriptInterface
    public String GetConfiguration() {
        String config = "";
        OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            config = activity.getConfigJson();
            if (loggingEnabled) {
                Log.e("config", config);
            }
            // JavaScript never receives null here: a null config and a collected activity both
            // come back as an empty string.
            return config == null ? "" : config;
        }
        return "";
    }

    @JavascriptInterface
    public String GetLocationDetails() {
        String locationDetails = "";
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            LocationTracker locator = activity.getLocationTracker();
            if (locator != null) {
                // This counts calls made while a tracker exists since the last fix; a fix resets it.
                locationAttempts++; // increment calls to this function
                // A fix becomes a JSON object of three strings; for example latitude 51.5,
                // longitude -0.12 and accuracy 20.0 give
                // {"latitude":"51.5","longitude":"-0.12","accuracy":"20.0"}. Without a fix the
                // method returns an empty string.
                Location currentLocation = locator.getLastLocation();
                if (currentLocation != null) {
                    locationAttempts = 0;
                    JSONObject obj;
                    try {
                        obj = new JSONObject();
                        obj.put("latitude", String.valueOf(currentLocation.getLatitude()));
                        obj.put("longitude", String.valueOf(currentLocation.getLongitude()));
                        obj.put("accuracy", String.valueOf(currentLocation.getAccuracy()));
                        locationDetails = obj.toString();
                        if (loggingEnabled) {
                            Log.e("loc frm trkr", locationDetails);
                        }
                    }
                    catch (JSONException ex) {
                    }
                }
                else if (locationAttempts == 6) { // restart tracking once after repeated calls without a location
                    // Six calls in a row without a fix restart tracking once; a later fix starts
                    // the count again.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs on the UI thread and reads the activity's current tracker again
                            // rather than the local locator, stops it, then starts a new
                            // LocationTracker; locationAttempts is left unchanged here.
                            activity.getLocationTracker().stopTracking(activity);
                            new LocationTracker(activity , true , true).startTracking(activity , -1);
                        }
                    });
                }
            }
        }
        return locationDetails;
    }

    @JavascriptInterface
    public void HideCross() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        // Acts only when isLogoutVisible is true, while ShowCross acts only when it is false; in
        // both cases invalidateMenu is called after the cross flag changes.
        if (activity != null && activity.isLogoutVisible()) {
            activity.setCrossVisible(false);
            activity.invalidateMenu();
        }
    }

    @JavascriptInterface
    public void HideLegend() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The panel lookup and the visibility change both run on the UI thread;
                    // ShowLegend is the same apart from View.VISIBLE.
                    NavigationPanelView panel = activity.findViewById(panelViewId);
                    panel.setLegendButtonVisibility(View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public void HideVisitedLegend() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // Unlike HideLegend, this lookup and the markNotAnsweredHidden call happen on the
            // bridge thread.
            NavigationPanelView panel = activity.findViewById(panelViewId);
            panel.markNotAnsweredHidden();
        }
    }

    @JavascriptInterface
    public void MarkQuestionsVisited(final int[] ids) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "markQuestionsVisited " + Arrays.toString(ids));
        }
        // MarkedVisited is always sent with true; nothing in this class sends it with false.
        activity.markQuestions(ids, PanelEvent.MarkedVisited, true);
    }

    @JavascriptInterface
    public void PinQNoPanel(final boolean pin) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The order shows the panel before pinning it and unpins it before hiding it,
                    // so between the two calls the panel is never pinned while hidden.
                    if (pin) {
                        activity.setQuestionPanelVisible(true);
                        activity.setPinned(true);
                    } else {
                        activity.setPinned(false);
                        activity.setQuestionPanelVisible(false);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void RegisterEvent(final String eventName, final String eventFunc) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // Only the names focus and blur are stored, with eventFunc kept as given; any other
            // name is ignored.
            switch (eventName) {
                case "focus":
                    activity.setFocusGainedScript(eventFunc);
                    break;
                case "blur":
                    activity.setFocusLostScript(eventFunc);
                    break;
            }
        }
    }

    @JavascriptInterface
    public void RemoveQuestionNumbersPanel() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.hideQuestionNumbersPanel();
                }
            });
        }
    }

    @JavascriptInterface
    public void RenderQuestionNumbersPanel(final int[] perSectionQuestionNumbers, final int columns, final boolean pinVisible) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "renderQuestionNumbersPanel " + Arrays.toString(perSectionQuestionNumbers) + " " + columns + " " + pinVisible);
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    NavigationPanelView panel = activity.findViewById(panelViewId);
                    // Shows the panel with the AppConfig flag, then unpins, shows the action bar
                    // and tells the page with QuestionNumbersPanelRendered. An exception at any
                    // step, including a panel that findViewById does not find, is logged, and the
                    // page gets no callback for that render.
                    panel.show(activity, perSectionQuestionNumbers, columns, pinVisible, AppConfig.markQuestionVisitedInNavigationPanel);
                    activity.unpinIfPinned();
                    activity.setActionBarVisible(true);
                    activity.invokeJsFunctionWithFlag(PanelEvent.QuestionNumbersPanelRendered, true);
                } catch (Exception ex) {
                    LoggingFunctions.logError(activity, ex.getMessage(), "renderQuestionNumbersPanel", "OnlineTestActivity", -1);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean SetConfiguration(String config) {
        // Uses the base type, unlike the other methods.
        OnlineTestBaseActivity activity = activityRef.get();
        boolean isSuccess = false;
        boolean versionMatched = false;
        boolean logError = false;
        boolean rotate = true;
        boolean forwardNavigationEnabled = true;
        final Map<String, String> pageScripts = new HashMap<>();
        if (activity != null) {
            // The raw string is stored before parsing, so GetConfiguration returns it even when
            // parsing fails or the version check rejects it.
            activity.setConfigJson(config);
            // Defaults come from the activity's current values, so settings absent from the JSON
            // are reapplied unchanged.
            rotate = activity.isRotationAllowed();
            forwardNavigationEnabled = activity.isForwardNavigationEnabled();
            int version = VersionChecker.getVersionCode(activity);
            // Starts true and can only be turned false by minversion or maxversion; once it is
            // false, later bounds are skipped. With version 42, minversion 40 and maxversion 41,
            // the first check keeps true and the second gives 42 <= 41, which is false, so nothing
            // is applied and false is returned. A JSON error that occurs before either bound
            // leaves it true.
            versionMatched = true;
            JSONObject obj;
            try {
                obj = new JSONObject(config);
                Iterator<String> keys = obj.keys();
                // verify version and read the settings
                while (keys.hasNext()) {
                    String parameterName = keys.next();
                    // Keys are handled in the object's iteration order, and unknown keys are
                    // ignored. AppConfig.submitOnCross and setAssessmentHost take effect at once,
                    // even if the version check later fails; rotation, navigation and page scripts
                    // wait for that check.
                    switch (parameterName) {
                        case "minversion":
                            if (versionMatched) {
                                versionMatched = version >= obj.getInt(parameterName);
                            }
                            break;
                        case "maxversion":
                            if (versionMatched) {
                                versionMatched = version <= obj.getInt(parameterName);
                            }
                            break;
                        case "isRotationAllowed":
                            // A value of 1 later becomes setRotationAllowed(true); any other int
                            // becomes false.
                            rotate = obj.getInt(parameterName) == 1;
                            break;
                        case "testsubmitoncross":
                            // once one of these settings is reached, a parse failure is also reported to the server
                            logError = true;
                            AppConfig.submitOnCross = obj.getInt(parameterName) == 1;
                            break;
                        case "showcrosson":
                            logError = true;
                            activity.setAssessmentHost(obj.getString(parameterName));
                            break;
                        case "pages":
                            logError = true;
                            // The value is read as a string and parsed again as its own JSON
                            // object, and each key with its string value becomes a page-script
                            // entry that is applied only after the version check.
                            JSONObject pagesJson = new JSONObject(obj.getString(parameterName));
                            Iterator<String> iter = pagesJson.keys();
                            if (iter != null) {
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String value = pagesJson.getString(key);
                                    pageScripts.put(key, value);
                                }
                            }
                            break;
                        case "markquestionvisitedinnavigationpanel":
                            // A value of 1 turns forward navigation off and any other int turns it
                            // on; this key does not change
                            // AppConfig.markQuestionVisitedInNavigationPanel, which
                            // RenderQuestionNumbersPanel reads.
                            forwardNavigationEnabled = obj.getInt(parameterName) != 1;
                            break;
                    }
                }
            } catch (JSONException ex) {
                // Every parse failure is logged locally. The loop stops at the failing key, so
                // keys after it are never read, while values read before it are kept.
                LoggingFunctions.logError(activity, ex.getMessage(), "SetConfiguration", "OnlineTestActivity", -1);
                if (logError) {
                    final Bundle logBundle = activity.createLogBundleFor(ex.getMessage(), "SetConfiguration");
                    // The server upload is handed to BackgroundTaskRunner, which reads the
                    // message, function name and class name from the Bundle built above; the
                    // result passed to onResult is ignored.
                    BackgroundTaskRunner.getInstance().execute(new Callable() {
                        public Message buildMessage() {
                            LoggingFunctions.logToServer(activity, logBundle.getString("message"), logBundle.getString("functionname"), logBundle.getString("classname"), LoggingFunctions.LogType.Error, -1, -1);
                            return null;
                        }
                        @Override
                        public Object call() {
                            return buildMessage();
                        }
                    }, new BackgroundTaskRunner.MessageCallback() {
                        @Override
                        public void onResult(Message result) {

                        }
                    });
                }
            }
        }
        // This is true only when activity was non-null, so activity can be dereferenced here.
        if (versionMatched) {
            isSuccess = true;
            // Forward navigation and rotation are set, then refreshRotationAllowed is called, then
            // the page gets ConfigurationSet, and only after that are the page scripts added.
            activity.setForwardNavigationEnabled(forwardNavigationEnabled);
            activity.setRotationAllowed(rotate);
            activity.refreshRotationAllowed();
            activity.invokeJsFunction(PanelEvent.ConfigurationSet); // confirm that config has been set
            if (!pageScripts.isEmpty()) {
                for (Map.Entry<String, String> entry : pageScripts.entrySet()) {
                    // Entries whose value fails isTrustedHostUrl are dropped silently, and the return
                    // value still reports success.
                    if (!UtilityFunctions.isTrustedHostUrl(entry.getValue())) {
                        continue;
                    }
                    activity.putPageScript(entry.getKey(), entry.getValue());
                }
            }
        }
        return isSuccess;
    }

    @JavascriptInterface
    public void SetMarkForReview(final int[] ids, final boolean mark) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "setMarkMultipleForReview " + Arrays.toString(ids) + " " + mark);
        }
        // mark is passed as the flag for MarkedForReview, so the same call can both set and clear
        // the review state for the listed ids.
        activity.markQuestions(ids, PanelEvent.MarkedForReview, mark);
    }

    @JavascriptInterface
    public void SetOrientation(final int orientation) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // The int goes unchanged to requestOrientation, on the bridge thread.
            activity.requestOrientation(orientation);
        }
    }

    @JavascriptInterface
    public void SetQNoPanelColCount(final int columnCount) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    NavigationPanelView panel = activity.findViewById(panelViewId);
                    // The page is told the new count only when setColumnCount returns true.
                    if (panel.setColumnCount(columnCount)) {
                        activity.invokeJsFunctionWithIndex(PanelEvent.PanelColumnCountChanged , columnCount);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void SetQuestionsAnswered(final int[] ids, final boolean answered) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e("called", "setQuestionsAnswered " + Arrays.toString(ids));
        }
        // Like SetMarkForReview, the flag can both set and clear the answered state; only the ids
        // appear in the log line, not the flag.
        activity.markQuestions(ids, PanelEvent.MarkedAnswered, answered);
    }

    @JavascriptInterface
    public void ShowCross() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null && !activity.isLogoutVisible()) {
            activity.setCrossVisible(true);
            activity.invalidateMenu();
        }
    }

    @JavascriptInterface
    public void ShowLegend() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    NavigationPanelView panel = activity.findViewById(panelViewId);
                    panel.setLegendButtonVisibility(View.VISIBLE);
                }
            });
        }
    }

    @JavascriptInterface
    public void UnregisterEvent() {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // Clears both scripts whichever one was registered, so there is no call that removes
            // only one.
            activity.setFocusLostScript(null);
            activity.setFocusGainedScript(null);
        }
    }

    @JavascriptInterface
    public void resetButtons(final int[] qIds , final boolean enable) {
        final OnlineTestActivity activity = (OnlineTestActivity) activityRef.get();
        if (activity != null) {
            // The lookup runs on the bridge thread, and when the panel is not found or qIds is
            // null nothing is posted at all.
            final NavigationPanelView panel = activity.findViewById(panelViewId);
            if (panel != null && qIds != null) {
                activity.runOnUiThread(new Runnable() {
                   public void run() {
                       // setEnabledForQuestions returns the ids it reset, and each one gets its
                       // own QuestionButtonReset callback with the same enable flag; for example,
                       // a result of [3, 7] makes two calls, with indexes 3 and 7. A null or empty
                       // result makes none.
                       int[] resetIds = panel.setEnabledForQuestions(qIds, enable);
                       if (resetIds != null && resetIds.length > 0) {
                           for (int qId : resetIds) {
                               activity.invokeJsFunctionWithFlagAndIndex(PanelEvent.QuestionButtonReset, enable, qId);
                           }
                       }
                   }
                });
            }
        }
    }

    private int pendingMode = 1;
    /**
     * Shared by all GetLocationDetails calls on this instance; no other method reads or changes
     * it.
     */
    private int locationAttempts = 0;
    /**
     * This gates all Log.e output in this class, and nothing sets it to true.
     */
    private boolean loggingEnabled = false;

}
