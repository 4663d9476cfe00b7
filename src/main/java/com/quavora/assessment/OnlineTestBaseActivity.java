/*
 * The guard's clock check calls applyDefaultConfig, which sets the rotation, forward-navigation
 * and panel flags and stores a config JSON string. onCreate makes this activity the navigation
 * panel's listener, starts location tracking and builds the JavaScript interface. Showing, hiding
 * or pinning the panel changes touch blocking on the WebView, the home-as-up button and the layout
 * rules, and each change is reported to the page through a PanelEvent script. Those scripts pass
 * through evaluateScript, which prepends jsPrelude and runs them on the UI thread; question
 * navigation and focus scripts call the WebView directly.
 */
package com.quavora.assessment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.LocationTracker;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.javascript.ImplementJSInterfaceClass;
import com.quavora.utility.LegendDialog;
import com.quavora.utility.NavigationPanelView;
import com.quavora.utility.PanelEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for an online test: a WebView page, a toolbar and a question-number navigation
 * panel. The pinned state, touch blocking on the WebView and the calls into the page's
 * QuavoRa.client functions are kept in step here.
 */
public abstract class OnlineTestBaseActivity extends ActivationGuardActivity
        implements NavigationPanelView.NavigationListener, LegendDialog.FocusListener {

    /**
     * Put in front of every script sent through evaluateScript. It defines QuavoRa and
     * QuavoRa.client when they are absent, so later references to them cannot fail on an undefined
     * name.
     */
    protected final String jsPrelude =
            "var QuavoRa = QuavoRa || {}; QuavoRa.client = QuavoRa.client || {};";

    private final boolean autoRotateAllowed = false;
    /**
     * Derived from AppConfig in applyDefaultConfig, where marking visited questions on gives
     * false; the setter can override it later.
     */
    private boolean forwardNavigationEnabled;
    protected boolean questionNumbersEnabled;
    private boolean rotationAllowed;
    protected LocationTracker locationTracker;
    /**
     * True while the panel is docked beside the WebView; only onPinClicked flips it.
     */
    private boolean pinned;
    /**
     * One-shot skip flag: set on legend visibility changes, then consumed and cleared by the next
     * onWindowFocusChanged. It is created in onCreate.
     */
    protected AtomicBoolean ignoreFocusChange;
    /**
     * Holds the JSON from applyDefaultConfig or from setConfigJson or loadConfigJson, and stays
     * null if none was stored.
     */
    private String configJson;
    private int navigationPanelId;
    /**
     * Function names under QuavoRa.client, called on focus loss and focus gain; null sends
     * nothing.
     */
    private String focusLostScript;
    private String focusGainedScript;
    protected ImplementJSInterfaceClass jsInterface;
    private int webViewId;
    private int toolbarId;
    /** The page on which an online test shows its cross; the page's configuration may change it. */
    protected String assessmentHost = AppConfig.enableCrossOnPage;
    /** Scripts for an online test's pages by page name: config.data's first, then the page's own. */
    protected final Map<String, String> pageScripts = new HashMap<>(AppConfig.pages);

    public void setActionBarVisible(boolean visible) {
        setHomeAsUpEnabled(visible);
    }

    public boolean isForwardNavigationEnabled() {
        return forwardNavigationEnabled;
    }

    public boolean isRotationAllowed() {
        return rotationAllowed;
    }

    /**
     * Example: with marking on, forward navigation on and submit-on-cross off, the stored JSON is
     * {"markquestionvisitedinnavigationpanel":1,"forwardquestionnavigationenabled":1,"testsubmitoncross":0},
     * and forwardNavigationEnabled becomes false.
     */
    @Override
    protected void applyDefaultConfig() {
        questionNumbersEnabled = AppConfig.questionNavigationPanelEnabled;
        // As with the page's isRotationAllowed, true lets the screen rotate (see applyRotationAllowed).
        rotationAllowed = AppConfig.rotationAllowed;
        forwardNavigationEnabled = !AppConfig.markQuestionVisitedInNavigationPanel;
        // Only a true value changes orientation here; false leaves the current orientation request
        // in place.
        applyRotationAllowed(rotationAllowed);
        JSONObject config = new JSONObject();
        try {
            // Booleans go to the page as 1 or 0.
            config.put("markquestionvisitedinnavigationpanel", AppConfig.markQuestionVisitedInNavigationPanel ? 1 : 0);
            config.put("forwardquestionnavigationenabled", AppConfig.forwardQuestionNavigationEnabled ? 1 : 0);
            config.put("testsubmitoncross", AppConfig.submitOnCross ? 1 : 0);
            setConfigJson(config.toString());
        } catch (JSONException e) {
            // On failure configJson keeps its previous value.
            LoggingFunctions.logWarning(this, "defaultConfigNotSet", "renderUI", "OnlineTestActivity", -1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity here; it asks the page for question -1 and only shows a
        // toast, depending on the reply.
        goToQuestion(-1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses supply the ids of their WebView, toolbar and navigation panel.
        webViewId = getWebViewId();
        toolbarId = getToolbarId();
        navigationPanelId = getNavigationPanelId();
        // This activity becomes the panel's listener, so the panel's callbacks such as
        // onQuestionSelected arrive here.
        NavigationPanelView navPanel = findViewById(this.navigationPanelId);
        navPanel.setListener(this);
        locationTracker = new LocationTracker(this, false, true);
        // Tracking started here is stopped in onDestroy.
        locationTracker.startTracking(this, -1);
        // Focus callbacks read this flag, so it must exist before they arrive.
        ignoreFocusChange = new AtomicBoolean(false);
        jsInterface = new ImplementJSInterfaceClass(this, getNavigationPanelId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((NavigationPanelView) findViewById(this.navigationPanelId)).hideLegend();
        if (locationTracker != null) locationTracker.stopTracking(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus change after a legend show or hide is dropped and the flag reset, so the
        // focus change that comes with the legend is not passed to the page.
        if (ignoreFocusChange.get()) {
            ignoreFocusChange.set(false);
            return;
        }
        // The script name is placed into the JavaScript as an identifier, so it must be a bare
        // function name under QuavoRa.client. When no name is set for that direction, nothing is
        // sent.
        String focus = !hasFocus ? focusLostScript : focusGainedScript;
        if (focus != null) {
            WebView webView = findViewById(webViewId);
            // Example: with focusLostScript "Pause", losing focus runs QuavoRa.client.Pause() only
            // if it is a function.
            webView.evaluateJavascript(String.format((Locale) null,
                    "if (QuavoRa.client && typeof(QuavoRa.client.%s) == \"function\") QuavoRa.client.%s();",
                    focus, focus), null);
        }
    }

    protected abstract int getWebViewId();

    protected abstract int getToolbarId();

    protected abstract int getNavigationPanelId();

    public void setQuestionPanelVisible(boolean visible) {
        // While pinned the panel stays where it is and the page is not notified.
        if (!pinned) {
            NavigationPanelView navPanel = findViewById(navigationPanelId);
            if (visible) {
                // Showing scrolls to the first question and blocks WebView touches, so a tap on
                // the page closes the panel instead of reaching the page.
                navPanel.scrollToQuestion(0);
                UtilityFunctions.showViewWithAnimation(this, navPanel);
                setTouchBlocked(true);
                setHomeAsUpEnabled(false);
            } else {
                UtilityFunctions.hideViewWithAnimation(this, navPanel);
                setTouchBlocked(false);
                setHomeAsUpEnabled(true);
            }
            // The page learns the new visibility through QuestionNumbersPanelShown with true or
            // false.
            invokeJsFunctionWithFlag(PanelEvent.QuestionNumbersPanelShown, visible);
        }
    }

    @Override
    public void onPinClicked() {
        // Toggles docking. Unpinning clears the END_OF rules (anchor 0) and aligns the WebView
        // container and toolbar to the parent start, so the panel overlays the page and touches
        // are blocked. Pinning places both END_OF the panel and unblocks touches. The new layout
        // params are applied after the page is told.
        View webViewContainer = (View) findViewById(this.webViewId).getParent();
        Toolbar toolbar = findViewById(this.toolbarId);
        NavigationPanelView navPanel = findViewById(this.navigationPanelId);
        RelativeLayout.LayoutParams webLp = (RelativeLayout.LayoutParams) webViewContainer.getLayoutParams();
        RelativeLayout.LayoutParams toolbarLp = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        int pinIconRes;
        if (pinned) {
            pinned = false;
            webLp.addRule(RelativeLayout.END_OF, 0); webLp.addRule(RelativeLayout.ALIGN_PARENT_START);
            toolbarLp.addRule(RelativeLayout.ALIGN_PARENT_START); toolbarLp.addRule(RelativeLayout.END_OF, 0);
            setTouchBlocked(true);
            pinIconRes = R.drawable.pin;
        } else {
            pinned = true;
            pinIconRes = R.drawable.pinned;
            webLp.addRule(RelativeLayout.END_OF, navPanel.getId()); webLp.removeRule(RelativeLayout.ALIGN_PARENT_START);
            toolbarLp.addRule(RelativeLayout.END_OF, navPanel.getId()); toolbarLp.removeRule(RelativeLayout.ALIGN_PARENT_START);
            setTouchBlocked(false);
        }
        navPanel.setPinBackground(this, pinIconRes);
        invokeJsFunctionWithFlag(PanelEvent.QuestionNumbersPanelPinned, pinned);
        webViewContainer.setLayoutParams(webLp);
        toolbar.setLayoutParams(toolbarLp);
    }

    public void hideQuestionNumbersPanel() {
        NavigationPanelView navigationPanelView = findViewById(navigationPanelId);
        // Home-as-up is hidden even when the panel is already gone.
        setHomeAsUpEnabled(false);
        if (navigationPanelView.getVisibility() == View.VISIBLE) {
            try {
                // Unpinning first restores the full-width layout; it also blocks touches, which
                // the steps below undo.
                unpinIfPinned();
                navigationPanelView.setVisibility(View.GONE);
                navigationPanelView.clearQuestionNumbers();
                setTouchBlocked(false);
                // QuestionNumbersPanelRendered(false) tells the page the panel was removed.
                invokeJsFunctionWithFlag(PanelEvent.QuestionNumbersPanelRendered, false);
            } catch (Exception e) {
                // A failure in any of these steps is logged with its message, and the remaining
                // steps are skipped.
                LoggingFunctions.logError(this, e.getMessage(), "removeQuestionNumbersPanel", "OnlineTestActivity", -1);
            }
        }
    }

    @Override
    public void onQuestionSelected(Integer questionIndex, Boolean hasBookmark) {
        // Navigates first, then closes the panel; the close does nothing while pinned.
        goToQuestion(questionIndex, hasBookmark);
        setQuestionPanelVisible(false);
    }

    @Override
    public void onLegendVisibilityChanged(Boolean visible) {
        // Arms the one-shot skip of the next window focus change.
        ignoreFocusChange.set(true);
    }

    @Override
    public void onFocusChanged(Boolean hasFocus) {
        // Unboxes and delegates; a null value throws NullPointerException.
        onFocusChanged((boolean) hasFocus);
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Does not clear the flag; only onWindowFocusChanged does.
        if (!ignoreFocusChange.get()) onWindowFocusChanged(hasFocus);
    }

    public void unpinIfPinned() {
        if (pinned) onPinClicked();
    }

    /**
     * setRotationAllowed only stores the value; refreshRotationAllowed applies it.
     */
    public void refreshRotationAllowed() { applyRotationAllowed(rotationAllowed); }

    public void setRotationAllowed(boolean allowed) { rotationAllowed = allowed; }

    public void setForwardNavigationEnabled(boolean enabled) { forwardNavigationEnabled = enabled; }

    /**
     * Goes through setPinnedState, which toggles only when the state differs, so repeated calls with
     * the same value do nothing.
     */
    public void setPinned(boolean pinned) { setPinnedState(pinned); }

    public void setFocusLostScript(String script) { focusLostScript = script; }

    public void setFocusGainedScript(String script) { focusGainedScript = script; }

    public void setConfigJson(String json) { configJson = json; }

    public String getConfigJson() { return configJson; }

    public void setAssessmentHost(String host) { assessmentHost = host; }

    public void putPageScript(String page, String scriptUrl) { pageScripts.put(page, scriptUrl); }

    /** The bundle that SetConfiguration sends with a parse failure. */
    public Bundle createLogBundleFor(String message, String functionName) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("functionname", functionName);
        // Holds the runtime subclass's simple name, not this base class's name.
        bundle.putString("classname", getClass().getSimpleName());
        return bundle;
    }

    public void loadConfigJson(String json) { setConfigJson(json); }

    public void setTouchBlocked(boolean blocked) {
        // The blocking listener consumes every touch and hides the panel; hiding calls back here
        // with false, so when not pinned the first tap also removes the block.
        findViewById(webViewId).setOnTouchListener(blocked ? (v, event) -> {
            setQuestionPanelVisible(false); return true;
        } : null);
    }

    public LocationTracker getLocationTracker() { return locationTracker; }

    public void markQuestions(int[] indices, PanelEvent eventType, boolean formatted) {
        highlightQuestions(indices, eventType, formatted);
    }

    public void invokeJsFunction(PanelEvent panelEvent) {
        // Example: a function expression f becomes "if (typeof (f) == "function") f();", sent
        // after jsPrelude.
        String func = panelEvent.getJsFunctionCall();
        String script = String.format((Locale) null, "if (typeof (%s) == \"function\") %s();", func, func);
        evaluateScript(script);
    }

    public void invokeJsFunctionWithIndex(PanelEvent panelEvent, int index) {
        callJsWithIndex(panelEvent, index);
    }

    public void invokeJsFunctionWithFlag(PanelEvent panelEvent, boolean value) {
        String func = panelEvent.getJsFunctionCall();
        // The null Locale means no localization is applied, so %b yields true or false and %d
        // yields plain ASCII digits for the page.
        String script = String.format((Locale) null, "if (typeof %s == \"function\") %s(%b);", func, func, value);
        evaluateScript(script);
    }

    public void invokeJsFunctionWithFlagAndIndex(PanelEvent panelEvent, boolean flag, int questionIndex) {
        callJsWithFlagAndIndex(panelEvent, flag, questionIndex);
    }

    /**
     * Accepts only LANDSCAPE or UNSPECIFIED while rotation is allowed, and only PORTRAIT while it
     * is not. Any other request is ignored and the page is not told.
     */
    public void requestOrientation(int requestedOrientation) {
        if ((rotationAllowed && (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED))
                || (!rotationAllowed && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            // The page hears OrientationSet only when a request is accepted.
            setRequestedOrientation(requestedOrientation);
            invokeJsFunction(PanelEvent.OrientationSet);
        }
    }

    /**
     * Disallowing does not lock to portrait; the current orientation request stays until a
     * PORTRAIT request arrives.
     */
    private void applyRotationAllowed(boolean allowed) {
        rotationAllowed = allowed;
        // UNSPECIFIED is one of the values the allowed branch of requestOrientation accepts, so
        // allowing rotation always reaches setRequestedOrientation.
        if (rotationAllowed) requestOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setPinnedState(boolean enabled) {
        if (pinned != enabled) onPinClicked();
    }

    private void setHomeAsUpEnabled(boolean enabled) {
        // Without a support action bar this does nothing; enabling also sets the pin drawable as
        // the up indicator.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            if (enabled) actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.pin));
        }
    }

    private void goToQuestion(int index, boolean hasBookmark) {
        // A bookmarked target first reports MarkedForReviewSelected(index) through evaluateScript.
        if (hasBookmark) callJsWithIndex(PanelEvent.MarkedForReviewSelected, index);
        WebView webView = findViewById(this.webViewId);
        // The reply arrives as a JSON string. "-1", returned when the page refuses or lacks
        // GotoQuestion, shows the cannot-go-back toast; "0" shows the first-question toast; any
        // other value shows nothing.
        webView.evaluateJavascript(
                String.format((Locale) null, "(function() { if (QuavoRa.client && typeof QuavoRa.client.GotoQuestion == \"function\") return QuavoRa.client.GotoQuestion(%d); else {return -1;}})();", index),
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if ("-1".equals(s)) {
                            Toast.makeText(OnlineTestBaseActivity.this, R.string.message_no_go_back, Toast.LENGTH_LONG).show();
                        } else if ("0".equals(s)) {
                            Toast.makeText(OnlineTestBaseActivity.this, R.string.message_on_first_question, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void callJsWithIndex(PanelEvent panelEvent, int index) {
        String func = panelEvent.getJsFunctionCall();
        String script = String.format((Locale) null, "if (typeof %s == \"function\") %s(%d);", func, func, index);
        evaluateScript(script);
    }

    private void callJsWithFlagAndIndex(PanelEvent panelEvent, boolean flag, int questionIndex) {
        String func = panelEvent.getJsFunctionCall();
        String script = String.format((Locale) null, "if (typeof %s == \"function\") %s(%b, %d);", func, func, flag, questionIndex);
        evaluateScript(script);
    }

    private void evaluateScript(String script) {
        // An empty script sends nothing; otherwise the prelude is prepended and the call is posted
        // to the UI thread, where WebView methods must run.
        if (!script.isEmpty()) {
            final String finalScript = jsPrelude + script;
            runOnUiThread(() -> {
                WebView webView = findViewById(webViewId);
                // If the WebView is not found, the script is dropped.
                if (webView != null) webView.evaluateJavascript(finalScript, null);
            });
        }
    }

    private void highlightQuestions(int[] ids, PanelEvent eventType, boolean formatted) {
        NavigationPanelView navigationPanelView = findViewById(navigationPanelId);
        // Null ids or a missing panel do nothing.
        if (navigationPanelView != null && ids != null) {
            runOnUiThread(() -> {
                // Only questions the panel reports as changed are passed on. Example: ids [3, 5]
                // with only 5 changed and formatted true sends QuestionButtonEnabled(true, 5)
                // once.
                int[] changedIds = navigationPanelView.setQuestionState(ids, eventType, formatted);
                if (changedIds != null && changedIds.length > 0) {
                    for (int id : changedIds)
                        callJsWithFlagAndIndex(PanelEvent.QuestionButtonEnabled, formatted, id);
                }
            });
        }
    }
}
