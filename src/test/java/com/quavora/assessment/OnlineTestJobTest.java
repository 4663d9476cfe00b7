/*
 * Robolectric tests of online mode against a local AssessmentServer, where the test is a web page
 * shown in OnlineTestActivity. A URL part is typed either into the launcher's dialog or into
 * OnlineModeLauncherActivity; the tests then check the loaded URL, the WebView's permission and
 * mixed-content settings, and the calls the page makes through the bridge registered as "app". The
 * app's replies are read as the last JavaScript evaluated in the WebView. A test ends with the
 * bridge's CloseActivity; its result is passed back to the launching screen by hand, and that
 * screen then shows the rate-us dialog. Other tests check refusals for bad URL parts, for
 * installed packages and for device settings.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavora.assessment.javascript.ImplementJSInterfaceClass;
import com.quavora.utility.NavigationPanelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTestJobTest {

    /**
     * Set by every test and stopped after each one, so a fresh server serves every test.
     */
    private AssessmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Robolectric only records started activities, so the intent is built into an activity here.
     */
    private static OnlineTestActivity startTest(Intent intent) {
        OnlineTestActivity test = (OnlineTestActivity) TestHost.start(intent).get();
        // applyDefaultConfig has run once the default configuration is there.
        assertTrue(TestHost.waitFor(() -> test.getConfigJson() != null, 30000));
        return test;
    }

    private static WebView webView(Activity test) {
        return test.findViewById(R.id.test_webview);
    }

    /**
     * The object the page reaches as "app"; tests call its methods directly, as the page would.
     */
    private static ImplementJSInterfaceClass bridge(Activity test) {
        return (ImplementJSInterfaceClass) Shadows.shadowOf(webView(test)).getJavascriptInterface("app");
    }

    /**
     * The app answers the page by evaluating script, so the last script shows its most recent
     * reply.
     */
    private static String lastScript(Activity test) {
        return Shadows.shadowOf(webView(test)).getLastEvaluatedJavascript();
    }

    /**
     * CloseActivity finishes the test with RESULT_OK; Robolectric does not route results back, so
     * receiveResult hands the result to the launching screen, which then shows RateUsDialog.
     */
    private static void endTest(Activity launcher, Intent started, OnlineTestActivity test) {
        bridge(test).CloseActivity();
        assertTrue(TestHost.waitFor(test::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(test).getResultCode());
        Shadows.shadowOf(launcher).receiveResult(started, Shadows.shadowOf(test).getResultCode(), null);
        assertTrue(TestHost.shownDialog() instanceof RateUsDialog);
    }

    /**
     * The number grid is the panel's first child; this returns the drawable resource used for one
     * question's button. The view holder must already be bound, so the panel has to be visible
     * first.
     */
    private static int background(OnlineTestActivity test, int position) {
        RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) test.findViewById(R.id.questionNumbersPanel)).getChildAt(0);
        View button = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.question_number_button);
        return Shadows.shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static OnlineModeLauncherActivity openOnlineMode() {
        // Waits up to 30 s for the screen the splash starts; the cast fails if it is not the
        // online-mode launcher.
        Activity splash = TestHost.launch().get();
        return (OnlineModeLauncherActivity) TestHost.start(TestHost.waitForNextActivity(splash, 30000)).get();
    }

    /**
     * Registers a package with the shadow PackageManager so that the app's package checks find it,
     * including the version fields read for the WebView package.
     */
    private static void installPackage(String name, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.versionCode = versionCode;
        info.versionName = versionName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** What the test's WebView answers when a page of the origin asks for the resources. */
    private static String permissionAnswer(Activity test, String origin, String... resources) {
        StringBuilder answer = new StringBuilder();
        // This request records a grant or a deny in the answer; idling the main looper runs any
        // reply the client has posted, and an empty string means no answer was given.
        Shadows.shadowOf(webView(test)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer.append("granted ").append(String.join(" ", granted)); }
            public void deny() { answer.append("denied"); }
        });
        ShadowLooper.idleMainLooper();
        return answer.toString();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    @Test
    public void fromTheLauncherThePageConfiguresTheTestAndItsEndComesBack() throws Exception {
        server = TestHost.startServer();
        // No activation is needed here, because the launcher comes from activateDevice.
        TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();

        launcher.findViewById(R.id.online_btn).performClick();
        Dialog urlDialog = TestHost.shownDialog();
        ((TextView) urlDialog.findViewById(R.id.url_part_edittext)).setText("mytest123");
        // Continue starts OnlineTestActivity within 5 s.
        urlDialog.findViewById(R.id.continue_button).performClick();
        Intent started = TestHost.waitForNextActivity(launcher, 5000);
        assertEquals(OnlineTestActivity.class.getName(), started.getComponent().getClassName());
        OnlineTestActivity test = startTest(started);
        // The URL is the configured base followed by the typed part.
        assertEquals("https://portal.example/mytest123", Shadows.shadowOf(webView(test)).getLastLoadedUrl());

        // The test's own origin gets the camera, microphone and location that it asks for, the
        // location for this session only; another origin gets none, and no plain-http content loads.
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + " " + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                permissionAnswer(test, "https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX));
        // Of the three resources asked for above, MIDI is left out of the grant; another origin is
        // denied outright.
        assertEquals("denied", permissionAnswer(test, "https://ads.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // Each callback appends allow and then retain: "truefalse" means allowed without being
        // retained, and "falsefalse" means refused.
        StringBuilder location = new StringBuilder();
        for (String origin : new String[]{"https://portal.example/", "https://ads.example/"}) {
            Shadows.shadowOf(webView(test)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> location.append(allow).append(retain).append(' '));
        }
        assertEquals("truefalse falsefalse ", location.toString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(test).getSettings().getMixedContentMode());

        // The stand-in's configuration allows no rotation: the page may ask only for portrait.
        bridge(test).SetOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The page's portrait request is honoured.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, test.getRequestedOrientation());
        // With isRotationAllowed set to 1, the orientation is released to unspecified.
        assertTrue(bridge(test).SetConfiguration(
                "{\"isRotationAllowed\":1,\"testsubmitoncross\":1,\"showcrosson\":\"portal.example/mytest\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, test.getRequestedOrientation());

        // The page that the configuration names gets the cross, which asks the page to submit.
        Shadows.shadowOf(webView(test)).getWebViewClient().onPageFinished(webView(test), "https://portal.example/mytest123");
        // The loaded URL contains the configured showcrosson string, so the cross is shown.
        assertTrue(test.isLogoutVisible());
        Toolbar toolbar = test.findViewById(R.id.toolbar);
        // The cross shows up as the toolbar's only menu item.
        assertTrue(TestHost.waitFor(() -> toolbar.getMenu().size() == 1, 2000));
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        // Tapping it asks the page to close through OnRequestActivityClose(true).
        assertTrue(lastScript(test).contains("QuavoRa.client.OnRequestActivityClose(true)"));
        bridge(test).HideCross();
        assertFalse(test.isLogoutVisible());

        // ChangeBrowseMode turns rotation off again.
        bridge(test).ChangeBrowseMode();
        assertFalse(test.isRotationAllowed());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager; GetLocationDetails reports the latitude
        // as a JSON string.
        Shadows.shadowOf(locationManager()).simulateLocation(fix);
        assertTrue(TestHost.waitFor(() -> bridge(test).GetLocationDetails().contains("\"latitude\":\"12.97\""), 5000));

        endTest(launcher, started, test);
    }

    @Test
    public void onlineModeOpensTheTestWhosePanelTheCandidateUsesAndItsEndComesBack() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        // Online mode is reached from the splash, without the device being activated.
        OnlineModeLauncherActivity online = openOnlineMode();

        ((TextView) online.findViewById(R.id.et_url_part)).setText("mytest123");
        online.findViewById(R.id.btn_continue).performClick();
        Intent started = TestHost.waitForNextActivity(online, 5000);
        OnlineTestActivity test = startTest(started);
        // This base URL differs from the one the launcher path loads.
        assertEquals("https://assessment-portal.example/mytest123", Shadows.shadowOf(webView(test)).getLastLoadedUrl());

        // Two sections of 3 and 2 questions; the toolbar's button opens the panel.
        bridge(test).RenderQuestionNumbersPanel(new int[]{3, 2}, 5, true);
        Toolbar toolbar = test.findViewById(R.id.toolbar);
        // Rendering adds an ImageButton as the toolbar's last child, and that button opens the
        // panel.
        assertTrue(TestHost.waitFor(() -> toolbar.getChildAt(toolbar.getChildCount() - 1) instanceof ImageButton, 2000));
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        NavigationPanelView panel = test.findViewById(R.id.navigation_panel_view);
        assertTrue(TestHost.waitFor(() -> panel.getVisibility() == View.VISIBLE, 2000));

        // The buttons are numbered across both sections, 0 to 4: 0 is answered, 1 is marked for
        // review, 2 is visited, 3 is enabled and 4 is left untouched.
        bridge(test).SetQuestionsAnswered(new int[]{0}, true);
        bridge(test).SetMarkForReview(new int[]{1}, true);
        bridge(test).MarkQuestionsVisited(new int[]{2});
        bridge(test).EnableQuestions(new int[]{3});
        // The condition is never true, so this lets 300 ms pass for the posted UI updates to run.
        TestHost.waitFor(() -> false, 300);
        assertEquals(R.drawable.button_number_answered, background(test, 0));
        assertEquals(R.drawable.button_number_marked, background(test, 1));
        assertEquals(R.drawable.button_number_visited, background(test, 2));
        assertEquals(R.drawable.button_number, background(test, 4));
        // Enabling question 3 is reported back to the page with its index.
        assertTrue(lastScript(test).contains("QuavoRa.client.OnQuestionButtonEnabled(true, 3)"));

        endTest(online, started, test);
    }

    @Test
    public void onlineModeRefusesABadPartAndAnUnfitDevice() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        OnlineModeLauncherActivity online = openOnlineMode();
        TextView part = online.findViewById(R.id.et_url_part);
        TextView error = online.findViewById(R.id.tv_error_message);

        // A four-letter part, a 21-letter part and a part containing a dot are each rejected in
        // place with the invalid_url message.
        for (String bad : new String[]{"abcd", "abcdefghijklmnopqrstu", "mytest.aspx"}) {
            part.setText(bad);
            online.findViewById(R.id.btn_continue).performClick();
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(online.getString(R.string.message_invalid_url), error.getText().toString());
        }

        part.setText("mytest123");
        // While a package with this name is installed, continue shows the uninstall dialog; the
        // package is removed afterwards so the next check can be reached.
        installPackage("com.anydesk.anydeskandroid", 1, "1.0");
        online.findViewById(R.id.btn_continue).performClick();
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView())
                .contains(online.getString(R.string.msg_uninstall_anydesk)));
        TestHost.shownDialog().dismiss();
        Shadows.shadowOf(online.getPackageManager()).removePackage("com.anydesk.anydeskandroid");

        // With GPS off, continue shows the enable_location dialog.
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        online.findViewById(R.id.btn_continue).performClick();
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView())
                .contains(online.getString(R.string.message_enable_location)));
        TestHost.shownDialog().dismiss();

        // Mock locations are a setting of devices before Android 6.
        Settings.Secure.putInt(online.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            online.findViewById(R.id.btn_continue).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView())
                .contains(online.getString(R.string.message_disable_mock_location)));
        // None of these refusals starts an activity.
        assertNull(Shadows.shadowOf(online).getNextStartedActivity());

        // With this WebView package version installed, a freshly opened online mode disables the
        // URL input, hides continue and shows the unsupported message.
        installPackage("com.google.android.webview", 198513100, "36.0.1985.131");
        online = openOnlineMode();
        assertFalse(online.findViewById(R.id.et_url_part).isEnabled());
        assertEquals(View.GONE, online.findViewById(R.id.btn_continue).getVisibility());
        assertEquals(online.getString(R.string.message_online_mode_unsupported), ((TextView) online.findViewById(R.id.tv_error_message)).getText().toString());
    }

    @Test
    public void theLauncherRefusesABadPartAndAnUnfitDevice() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();

        launcher.findViewById(R.id.online_btn).performClick();
        Dialog urlDialog = TestHost.shownDialog();
        ((TextView) urlDialog.findViewById(R.id.url_part_edittext)).setText("abcd");
        // A part that is too short is reported inside the same dialog, which stays open.
        urlDialog.findViewById(R.id.continue_button).performClick();
        assertTrue(TestHost.texts(urlDialog.getWindow().getDecorView()).contains(launcher.getString(R.string.message_invalid_url)));

        ((TextView) urlDialog.findViewById(R.id.url_part_edittext)).setText("mytest123");
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A valid part still fails the location check, which shows its own dialog on top of the
        // URL dialog.
        urlDialog.findViewById(R.id.continue_button).performClick();
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView())
                .contains(launcher.getString(R.string.message_enable_location)));
        TestHost.shownDialog().dismiss();
        urlDialog.dismiss();
        // Neither refusal starts an activity.
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());

        installPackage("com.google.android.webview", 198513100, "36.0.1985.131");
        launcher.findViewById(R.id.online_btn).performClick();
        // With the unsupported WebView version, the online button shows no dialog, only a toast.
        assertNull(TestHost.shownDialog());
        assertEquals(launcher.getString(R.string.message_online_mode_unsupported), ShadowToast.getTextOfLatestToast());
    }
}
