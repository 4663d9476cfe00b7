package com.quavora.assessment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.widget.Toolbar;

import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.utility.PanelEvent;

import java.util.Map;

/**
 * The online test screen. It loads the URL that it is given into its TestWebview, with the
 * ImplementJSInterfaceClass that OnlineTestBaseActivity creates as the page's bridge "app". Each
 * loaded page gets its page scripts, and the cross in the toolbar shows on the page that the
 * configuration names; it asks the page to close.
 */
public class OnlineTestActivity extends OnlineTestBaseActivity implements TestWebview.WebViewListener {

    private static final int CROSS_ITEM_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean logoutVisible;
    private TestWebview webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_online_test);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A device that skipped activation still runs the clock check and applyDefaultConfig.
        if (getIntent().getBooleanExtra(CandidateDataKey.IsDeviceActivationSkipped.getKeyString(), false)) {
            disableActivationRequirement();
        }
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.test_webview);
        webView.setCommunicator(this);
        webView.addJavascriptInterface(jsInterface, "app");
        webView.loadUrl(getIntent().getStringExtra(CandidateDataKey.URL.getKeyString()));
    }

    @Override
    protected int getWebViewId() {
        return R.id.test_webview;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationPanelId() {
        return R.id.navigation_panel_view;
    }

    /** ChangeBrowseMode passes false: rotation is no longer allowed, and the page may ask only for portrait. */
    public void allowRotation(boolean allowed) {
        setRotationAllowed(allowed);
        refreshRotationAllowed();
    }

    public Handler getHandler() {
        return handler;
    }

    /** A null script is the page's request to close: the test ends with its result. */
    public void evaluateScript(String script) {
        if (script == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            webView.evaluateJavascript(jsPrelude + script, null);
        }
    }

    public boolean isLogoutVisible() {
        return logoutVisible;
    }

    /** Shows or hides the cross, and tells the page. */
    public void setCrossVisible(boolean visible) {
        logoutVisible = visible;
        invokeJsFunctionWithFlag(PanelEvent.CrossVisibilitySet, visible);
    }

    public void invalidateMenu() {
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (logoutVisible) {
            menu.add(Menu.NONE, CROSS_ITEM_ID, Menu.NONE, R.string.action_close)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setQuestionPanelVisible(true);
        } else if (item.getItemId() == CROSS_ITEM_ID) {
            invokeJsFunctionWithFlag(PanelEvent.RequestActivityClose, AppConfig.submitOnCross);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public void runWithPermission(Runnable permissionAcquirer) {
        // The camera and microphone were granted at start-up (SplashScreen).
        runOnUiThread(permissionAcquirer);
    }

    @Override
    public boolean onShowFileChooser(TestWebview webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    @Override
    public void onPageLoaded(TestWebview view, String url) {
        view.setLoadingState(TestWebview.LoadingState.Loaded);
        for (Map.Entry<String, String> entry : pageScripts.entrySet()) {
            if (url.contains(entry.getKey())) {
                view.injectScript(entry.getValue());
            }
        }
        boolean crossPage = assessmentHost != null && !assessmentHost.isEmpty() && url.contains(assessmentHost);
        if (crossPage != logoutVisible) {
            setCrossVisible(crossPage);
            invalidateMenu();
        }
    }

    @Override
    public void onPageLoadRequired() {
        // onPageLoaded marks every finished page as loaded.
    }
}
