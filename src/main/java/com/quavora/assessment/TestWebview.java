/*
 * Configures a WebView subclass that reports page events, popup windows, file choosers and
 * permission grants to a WebViewListener set through setCommunicator. onPageStarted marks the
 * state Loading unless the listener takes the URL, and onPageFinished asks the listener for a load
 * whenever the state is not Loaded, which callers set through setLoadingState. Geolocation and
 * camera or microphone requests are granted only to the origin of the page currently shown. Popups
 * become child WebViews whose navigation the listener decides, and the keyboard is asked not to
 * offer suggestions.
 */
package com.quavora.assessment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TestWebview extends WebView {
    /**
     * value narrows each code through byte: 0 and 1 stay as they are, while 0x00FF becomes -1, so
     * WillLoad.value is -1.
     */
    protected enum LoadingState {
        Loading(0x0000),
        Loaded(0x0001),
        WillLoad(0x00FF);

        final short value;

        LoadingState(int value) {
            this.value = (short)(byte)value;
        }
    }
    /**
     * Read by setUpWebView during construction, while the field still holds false, and read again
     * at call time by the page-finished and console handlers.
     */
    boolean debugEnabled = false;
    /**
     * Null until the first onPageStarted or setLoadingState; null also counts as not Loaded.
     */
    private LoadingState loadingState;
    /**
     * Must be set before any page loads, since the handlers call it without a null check.
     */
    private WebViewListener communicator;

    public TestWebview(Context context) {
        super(context);
        setUpWebView(context, null);
    }

    public TestWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpWebView(context, attrs);
    }

    public TestWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpWebView(context, attrs);
    }

    public TestWebview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUpWebView(context, attrs);
    }

    private void setUpWebView(Context context, AttributeSet attrs) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reports every finished page first, then asks for a load when the state has not
                // been marked Loaded.
                communicator.onPageLoaded((TestWebview) view, url);

                if(loadingState != LoadingState.Loaded)
                    communicator.onPageLoadRequired();

                if(debugEnabled) {
                    // The script returns 1 when jQuery is undefined; that result is only logged.
                    view.evaluateJavascript(
                            "function a(){if (typeof jQuery == 'undefined') return 1; else return 0;}a();",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object obj) {
                                    String value = (String) obj;
                                    if ("1".equals(value)) {
                                        Log.e("onRV", "will inject jq if code below uncommented");
                                    }
                                }
                            });
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // When the listener takes the URL, the default handling and the Loading mark are
                // both skipped, so the state keeps its previous value.
                if(!communicator.shouldOverrideUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                    loadingState = LoadingState.Loading;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if(debugEnabled)
                    Log.e("JS", consoleMessage.message() + " -- id"
                            + consoleMessage.sourceId() + " -- line"
                            + consoleMessage.lineNumber());
                // Returning true marks the message handled, so WebView logs nothing of its own.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup gets a fresh WebView with JavaScript and multiple windows enabled,
                // added as a child of the requesting view; the transport must carry it before
                // sendToTarget delivers the message.
                final WebView newView = new WebView(getContext());
                newView.getSettings().setJavaScriptEnabled(true);
                newView.getSettings().setSupportMultipleWindows(true);
                view.addView(newView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newView);
                resultMsg.sendToTarget();

                newView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The listener decides each popup navigation: true keeps WebView from
                        // loading the URL.
                        return communicator.shouldOverrideUrl(url);
                    }
                });
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Only the shown page's own origin gets the location, and only for this session.
                callback.invoke(origin, isPageOrigin(Uri.parse(origin)), false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The shown page's own origin gets the camera and microphone that it asks for;
                // anything else is denied.
                final List<String> granted = new ArrayList<>();
                // Example: a request for video capture and protected media keeps only video
                // capture in granted.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
                        granted.add(resource);
                }
                if (granted.isEmpty() || !isPageOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }
                // The grant is handed to the listener, which decides when the runnable runs.
                communicator.runWithPermission(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        request.grant(granted.toArray(new String[0]));
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return communicator.onShowFileChooser((TestWebview) webView, filePathCallback, fileChooserParams);
            }
        });

        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Content debugging is enabled only when debugEnabled is already true during construction.
        if(debugEnabled
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // Media may start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // No plain-http content in a secure page on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
    }

    protected void injectScript(String src) {
        // Adds a script element with the given src to the document head through a javascript: URL;
        // src is placed between single quotes unchanged.
        loadUrl(
                  "javascript:(function() {"
                +   "var parent = document.getElementsByTagName('head').item(0);"
                +   "var script = document.createElement('script');"
                +   "script.type = 'text/javascript';"
                +   "script.src='"+src+"';"
                +   "parent.appendChild(script)"
                + "})()");
    }

    /** Whether the origin is the scheme, host and port of the page that this view shows. */
    private boolean isPageOrigin(Uri origin) {
        // A page on its scheme's default port and an origin without a port both give -1 and match,
        // while an explicit port does not match an omitted one; with no page shown nothing
        // matches.
        Uri page = getUrl() == null ? null : Uri.parse(getUrl());
        return page != null && origin != null && Objects.equals(page.getScheme(), origin.getScheme())
                && Objects.equals(page.getHost(), origin.getHost()) && page.getPort() == origin.getPort();
    }

    public LoadingState getWebViewLoadingState() {
        return loadingState;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttr) {
        InputConnection ic = super.onCreateInputConnection(outAttr);
        // The input type is replaced after super has filled outAttr, not combined with it; visible
        // password plus no suggestions is the usual way to keep keyboards from suggesting or
        // autocorrecting.
        outAttr.inputType =
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        return ic;
    }

    protected void setCommunicator(WebViewListener value) {
        communicator = value;
    }

    /**
     * Setting Loaded here stops onPageFinished from calling onPageLoadRequired.
     */
    protected void setLoadingState(LoadingState value) {
        loadingState = value;
    }

    /**
     * shouldOverrideUrl returning true makes the view skip that URL, and runWithPermission
     * receives the grant to run when the listener chooses.
     */
    public interface WebViewListener {
        boolean shouldOverrideUrl(String url);
        void runWithPermission(Runnable permissionAcquirer);
        boolean onShowFileChooser(TestWebview webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        void onPageLoaded(TestWebview view, String url);
        void onPageLoadRequired();
    }
}
