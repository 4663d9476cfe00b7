/*
 * Robolectric tests that drive the offline assessment from end to end against a local
 * AssessmentServer, using the TestHost helpers. Each test starts the server, creates a device,
 * activates it and downloads candidates, then acts as a user would on the launcher, candidate
 * list, details screen and OfflineTestActivity. They check what the page receives through the
 * JavaScript bridge, each candidate's stored status, timer and answers, the signed upload log, the
 * sensor alerts, the foreground service and the readiness refusals. The server and service fields
 * hold what a test created, so that the @After method can shut them down even when the test fails.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CountdownTimer;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AssessmentField;
import com.quavora.assessment.data.AssessmentStatus;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.SecurityViolationType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.server.AssessmentServer;

/**
 * The two TestHost shadows are registered for every test in this class, so the camera and the page
 * WebView used below are TestHost's versions rather than Robolectric's defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.DeviceCamera.class, TestHost.PageWebView.class})
public class OfflineTestJobTest {

    // Set only by tests that start a server; it stays null otherwise, which the @After method
    // relies on.
    private AssessmentServer server;
    // Built only in the foreground-service test, because Robolectric records a started service
    // without running it.
    private KeepAppInForegroundService service;

    // JUnit runs this after every test, whether it passes or fails; the null checks cover tests
    // that never create a server or service.
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (service != null) {
            service.onDestroy();
        }
    }

    /** A device with a camera, activated, with count candidates downloaded; returns LauncherActivity, which sees them. */
    private LauncherActivity launcherWithCandidates(int count) throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice(true);
        TestHost.downloadCandidates(TestHost.activateDevice(), count);
        // The launcher is restarted after the download, and that restarted instance is returned to
        // the tests.
        return TestHost.restartLauncher();
    }

    // Reads the whole file as UTF-8; a missing file throws, which fails the calling test.
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theCandidatePinOpensTheListWhereACandidateGivesDetailsAndTakesTheTest() throws Exception {
        // With one candidate, list position 0 is always that candidate.
        LauncherActivity launcher = launcherWithCandidates(1);
        // The readiness checks refuse while Wi-Fi or mobile data is on (see the readiness test),
        // so the radios go off before any PIN is tried.
        TestHost.radiosOff();
        Dialog pin = TestHost.enterCandidatePin(launcher, "000000");
        // A wrong PIN leaves the dialog open with the invalid_password text in it.
        assertTrue(TestHost.texts(pin.getWindow().getDecorView()).contains(launcher.getString(R.string.invalid_password)));
        assertNull(TestHost.waitForNextActivity(launcher, 500));
        // The list is then opened the normal way, after the wrong PIN was refused.
        AssessmentCandidateListActivity list = TestHost.openCandidateList(launcher);

        // "654321" is the passkey the downloaded candidate accepts; the test for refused details
        // shows a different passkey being rejected.
        TestHost.choose(list, 0, "654321");
        // Robolectric only records started activities, so the details screen is built from the
        // recorded intent.
        Intent asked = TestHost.waitForNextActivity(list, 2000);
        CandidateDetailsActivity details = (CandidateDetailsActivity) TestHost.start(asked).get();
        assertEquals("Roll number", ((TextView) details.findViewById(R.id.candidate_custom_answer1_textview)).getText().toString());
        // submitDetails returns the error the screen shows, and an empty string when the details
        // are accepted.
        assertEquals("", TestHost.submitDetails(details, "Asha Rao", "9876543210", "asha@example.com", "R-17"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(details).getResultCode());
        // Delivers the details screen's RESULT_OK to the list as an activity result, after which
        // the list starts the test.
        TestHost.handBack(list, asked, details);
        Intent started = TestHost.waitForNextActivity(list, 2000);
        assertEquals(OfflineTestActivity.class.getName(), started.getComponent().getClassName());
        // Every later lookup of status, prefs, folder and logs goes through this candidate key.
        String key = started.getStringExtra(CandidateDataKey.CandidateKey.getKeyString());
        assertEquals("Asha Rao", CandidateHelperFunctions.findCandidateDetails(list, key).getName(false));

        OfflineTestActivity test = (OfflineTestActivity) TestHost.start(started).get();
        WebView webView = test.findViewById(R.id.test_webview);
        // Waits up to 20 s for TestHost.page to report this activity before any loaded data is
        // read.
        assertTrue(TestHost.waitFor(() -> TestHost.page(test) == test, 20000));
        String html = read(new File(UtilityFunctions.getAssessmentContentPath(test), "offline_assessment.html"));
        // The WebView is given the offline_assessment.html file's content unchanged, through
        // loadDataWithBaseURL.
        assertEquals(html, Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(new JSONObject(test.getInitData()).getString("instructions").contains("Answer each of the three questions"));
        // loadPaper returns the JSON handed to the page; here "ft" is true and "tl" is 600,
        // whereas a resumed test gets "ft" false and a smaller "tl".
        JSONObject paper = TestHost.loadPaper(test);
        assertEquals(new JSONObject(test.getInitData()).getString("configData"), test.getConfigJson());
        assertEquals(test.getQuestionsJson(), paper.getString("qj"));
        assertTrue(paper.getBoolean("ft"));
        assertEquals(600, paper.getInt("tl"));
        // The status changes to Started once the paper has been handed over.
        assertEquals(AssessmentStatus.Started, CandidateHelperFunctions.getCandidateStatus(test, key));

        // The candidate answers question 1 with option 1, then submits.
        assertEquals(255, test.recordServiceCall(2, "upload/save-answer", "{\"qid\":1,\"ans\":1}", 1, "1", 1, -1, false, -1));
        // The answer is acknowledged asynchronously: passTime advances the clock until a
        // sendAppResponse with the same request id 2 reaches the page, carrying r true and the
        // echoed qid and ans.
        assertTrue(TestHost.passTime(() -> TestHost.pageScripts(test).stream().anyMatch(s -> s.contains("sendAppResponse(2,{\"r\":true,\"resp\":128,\"qid\":1,\"ans\":1")), 10000));
        // readMcqAnswers is keyed by question id, so entry 1 holds option 1.
        assertEquals(1, (int) CandidateHelperFunctions.readMcqAnswers(test, key, -1, new StringBuilder()).get(1).first);
        // A submit through savemyresponse ends the test: the activity finishes, a thank-you toast
        // is shown, the launcher is started and the candidate becomes Completed.
        test.savemyresponse(3, "upload/submit-test", "{\"answers\":{\"1\":1}}", -1, "", -1, -1, false, -1);
        assertTrue(TestHost.passTime(test::isFinishing, 10000));
        assertEquals(test.getString(R.string.message_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AssessmentStatus.Completed, CandidateHelperFunctions.getCandidateStatus(test, key));

        // Each call of the page is a signed line of the candidate's log, for the upload.
        String folder = UtilityFunctions.getCandidatePath(test, key);
        // Only lines that begin with "{" are counted, because assessmentlog.txt also holds other
        // lines; each counted line must match exactly one signed upload entry.
        long lines = read(new File(folder, "assessmentlog.txt")).lines().filter(l -> l.startsWith("{")).count();
        List<JSONObject> signed = AssessmentFunctions.readUploadLogs(test, key, -1);
        assertEquals(lines, signed.size());
        // The log is in call order: the login comes first and the submit comes last.
        assertEquals("upload/login-candidate", signed.get(0).getString("api"));
        assertTrue(signed.stream().anyMatch(l -> l.optString("data").equals("{\"qid\":1,\"ans\":1}")));
        assertEquals("upload/submit-test", signed.get(signed.size() - 1).getString("api"));
    }

    @Test
    public void whileTheTestRunsTheTimerCameraSensorsScreenLockAndServiceDoTheirWork() throws Exception {
        // The controller is kept so that the test's lifecycle can be driven later with pause,
        // stop, restart and newIntent.
        ActivityController<OfflineTestActivity> controller = TestHost.startOfflineTest(TestHost.openCandidateList(launcherWithCandidates(1)), 0);
        OfflineTestActivity test = controller.get();
        assertNotNull(TestHost.loadPaper(test));
        String key = test.getIntent().getStringExtra(CandidateDataKey.CandidateKey.getKeyString());
        String folder = UtilityFunctions.getCandidatePath(test, key);
        // The most recent wake lock is the one the running test took; it is checked again after
        // the overlay round trip and after the submit.
        PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenLock.isHeld());

        // The timer counts down on screen and keeps what is left for the candidate.
        TestHost.passTime(() -> false, 2000);
        // The saved Timer value is in milliseconds; once divided by 1000, a value strictly between
        // 0 and the 600 s limit shows that the countdown is running and being stored.
        long left = CandidateHelperFunctions.getCandidatePrefs(test, key).getLong(AssessmentField.Timer.getKeyString(), -1) / 1000;
        assertTrue(left > 0 && left < 600);
        // The hours are always 00 under a 600 s limit; for example, with 598 s left the minutes
        // are 598/60 = 09 and the seconds are 598%60 = 58.
        assertEquals(String.format(Locale.ROOT, "  [00]\n  [:]\n  [%02d]\n  [:]\n  [%02d]\n", left / 60, left % 60),
                TestHost.texts((View) test.findViewById(R.id.hr_text_view).getParent()));

        // iamalive hands in the camera's latest picture.
        assertEquals(255, test.iamalive(4, "upload/candidate-alive", "{}", -1, "", -1, -1, false, -1));
        // Waits for the reply to request id 4 with r true.
        assertTrue(TestHost.passTime(() -> TestHost.pageScripts(test).stream().anyMatch(s -> s.contains("sendAppResponse(4,{\"r\":true")), 10000));
        // The logged alive call carries an "image" field in Base64; decoding it into a bitmap
        // proves a real picture came from the camera shadow.
        JSONObject alive = AssessmentFunctions.readUploadLogs(test, key, -1).stream().filter(l -> l.optString("api").equals("upload/candidate-alive"))
                .findFirst().get();
        byte[] picture = Base64.decode(new JSONObject(alive.getString("data")).getString("image"), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.length));

        // Bluetooth on and GPS off: the device's broadcasts put the app's alert in place of the test.
        BluetoothAdapter.getDefaultAdapter().enable();
        // GPS is disabled on the test's own LocationManager before the broadcast is sent.
        Shadows.shadowOf((LocationManager) test.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A single Bluetooth broadcast is enough, because the alert then lists both the Bluetooth
        // state and the location state.
        test.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        TextView alert = test.findViewById(R.id.sensorPanel);
        assertTrue(TestHost.passTime(() -> alert.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Bluetooth enabled.\nLocation tracking disabled.", alert.getText().toString());
        // The WebView stays hidden for as long as the alert is showing.
        assertEquals(View.GONE, test.findViewById(R.id.test_webview).getVisibility());
        // Each violation is logged once, with its state and its SecurityViolationType value, so
        // the count has to be exactly 2.
        String bluetoothOn = "{\"state\":true,\"sid\":" + SecurityViolationType.Bluetooth.getValue() + "}";
        String gpsOff = "{\"state\":false,\"sid\":" + SecurityViolationType.Gps.getValue() + "}";
        assertTrue(TestHost.passTime(() -> AssessmentFunctions.readUploadLogs(test, key, -1).stream()
                .filter(l -> l.optString("data").equals(bluetoothOn) || l.optString("data").equals(gpsOff)).count() == 2, 5000));
        // assessment.txt is a separate plain-text log that records the alert shown to the
        // candidate.
        assertTrue(read(new File(folder, "assessment.txt")).contains("Candidate shown sensor alert: Bluetooth enabled."));

        // While the test runs, the service brings it back in front of another app.
        Application app = RuntimeEnvironment.getApplication();
        // The activity started the service with extra "start"; Robolectric does not run it, so it
        // is built here and stored in the field for @After.
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("start", start.getStringExtra("extra"));
        service = Robolectric.buildService(KeepAppInForegroundService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // A task from another app is reported as on top, so the service sees the test as not in
        // front.
        ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
        otherApp.topActivity = new ComponentName("com.example.chat", "com.example.chat.Main");
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(otherApp));
        // Pausing and stopping moves the test to the background, as switching to another app
        // would.
        controller.pause().stop();
        // A one-element array lets the lambda store the overlay view it finds.
        View[] overlay = {null};
        // Waits up to 10 s for any window added through WindowManager that contains overlaytv.
        assertTrue(TestHost.waitFor(() -> WindowManagerGlobal.getInstance().getWindowViews().stream()
                .anyMatch(v -> (overlay[0] = v.findViewById(R.id.overlaytv)) != null), 10000));
        // Tapping the overlay asks for OfflineTestActivity to be started again.
        overlay[0].performClick();
        Intent back = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(OfflineTestActivity.class.getName(), back.getComponent().getClassName());
        // Until the test is in front again, the overlay comes back and taps itself, and goes again.
        assertTrue(TestHost.waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity() != null, 10000));
        // Runs the pending main-looper work so that the overlay's removal is processed before the
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().stream().noneMatch(v -> v.findViewById(R.id.overlaytv) != null));
        // As the system does: a singleTop test on top of its task gets the intent; otherwise a new screen starts.
        if (app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            // The same activity instance receives the intent and resumes.
            controller.restart().newIntent(back).resume();
        } else {
            // A second instance is started from the intent and fully torn down, leaving the
            // controller's instance in place.
            TestHost.start(back).pause().stop().destroy();
        }
        // Bringing the test back starts no further service command.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertTrue(screenLock.isHeld());

        // The submit is what sends the service "stop" and releases the wake lock.
        test.savemyresponse(5, "upload/submit-test", "{\"answers\":{}}", -1, "", -1, -1, false, -1);
        assertTrue(TestHost.passTime(test::isFinishing, 10000));
        assertEquals("stop", Shadows.shadowOf(app).getNextStartedService().getStringExtra("extra"));
        assertFalse(screenLock.isHeld());

        // Restarted by the system after its process died, the service has no test to track: it
        // comes up and ignores the redelivered start.
        ReflectionHelpers.setStaticField(KeepAppInForegroundService.class, "targetActivityClass", null);
        // The only thing checked is that creating the service and handling the redelivered start
        // with no target class throws nothing.
        Robolectric.buildService(KeepAppInForegroundService.class, start).create().get().onStartCommand(start, 0, 2);
    }

    @Test
    public void aPausedCountdownGoesOnWithTheTimeItHadLeft() {
        List<Long> ticks = new ArrayList<>();
        // The timer runs for 10 s in total with a tick every 1 s; resume() starts it and returns
        // the timer, so it can be chained.
        CountdownTimer timer = new CountdownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
            }
        }.resume();
        // After 4 s of running, 6 s remain.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        timer.pause();
        // These 3 s pass while the timer is paused and must not be counted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The ticks from the first run are cleared, so entry 0 is the first tick after resuming.
        ticks.clear();
        timer.resume();
        ShadowLooper.idleMainLooper();
        // 10000 - 4000 = 6000; if the paused 3 s had been counted, the first tick would be 3000.
        assertEquals(6000L, (long) ticks.get(0));
    }

    /** The position in the list of the candidate with this key. */
    private static int position(AssessmentCandidateListActivity list, String key) {
        ListView candidates = list.findViewById(R.id.candidatesListView);
        // Scans the adapter until an item's code equals the key, so the key must be in the list.
        int position = 0;
        while (!((ResultItem) candidates.getAdapter().getItem(position)).getCode().equals(key)) {
            position++;
        }
        return position;
    }

    @Test
    public void aStartedTestResumesWithItsTimeLeftUntilItsLoginsOrItsTimeRunOut() throws Exception {
        // Two candidates, so that one can be resumed and then used up while the other runs out of
        // time.
        LauncherActivity launcher = launcherWithCandidates(2);
        ActivityController<OfflineTestActivity> first = TestHost.startOfflineTest(TestHost.openCandidateList(launcher), 0);
        OfflineTestActivity test = first.get();
        String key = test.getIntent().getStringExtra(CandidateDataKey.CandidateKey.getKeyString());
        TestHost.loadPaper(test);
        // This saved answer for question 2 is expected to come back in "cbans" when the test
        // resumes.
        test.recordServiceCall(2, "upload/save-answer", "{\"qid\":2,\"ans\":2}", 2, "2", 2, -1, false, -1);
        assertTrue(TestHost.passTime(() -> TestHost.pageScripts(test).stream().anyMatch(s -> s.contains("sendAppResponse(2,")), 10000));
        // The test ends without a submit, as when the device shuts down.
        first.pause().stop().destroy();

        // The started candidate goes on with the time left and the saved answer (second login).
        AssessmentCandidateListActivity list = TestHost.openCandidateList(launcher);
        // The other candidate's position is looked up by key because the list's order is not
        // fixed.
        int other = position(list, key) == 0 ? 1 : 0;
        // choose returns null here, as it does for the completed candidates below; a wrong passkey
        // returns the dialog instead.
        assertNull(TestHost.choose(list, other, "654321"));
        ActivityController<OfflineTestActivity> resumed = TestHost.startOfflineTest(list, position(list, key));
        JSONObject paper = TestHost.loadPaper(resumed.get());
        // On resumption "ft" is false, and "tl" has lost only the seconds that passed, so it stays
        // above 500 and below the 600 s limit.
        assertFalse(paper.getBoolean("ft"));
        assertTrue(paper.getInt("tl") > 500 && paper.getInt("tl") < 600);
        // "cbans" is a JSON string keyed by question id that holds the saved answers.
        assertEquals(2, new JSONObject(paper.getString("cbans")).getJSONObject("2").getInt("ans"));
        resumed.pause().stop().destroy();
        list = TestHost.openCandidateList(launcher);
        // Third login: the test is opened and closed again without a submit.
        TestHost.startOfflineTest(list, position(list, key)).pause().stop().destroy();

        // After its third login the candidate is completed and cannot be chosen.
        list = TestHost.openCandidateList(launcher);
        // After three logins (the first test, the resumed one and this one) the candidate can no
        // longer be chosen.
        assertNull(TestHost.choose(list, position(list, key), "654321"));
        assertEquals(AssessmentStatus.Completed, CandidateHelperFunctions.getCandidateStatus(list, key));

        // The other candidate starts, and its time runs out before it comes back. The app reads
        // the wall clock, which Robolectric leaves real: its start is moved back ten minutes instead.
        ActivityController<OfflineTestActivity> second = TestHost.startOfflineTest(list, other);
        String otherKey = second.get().getIntent().getStringExtra(CandidateDataKey.CandidateKey.getKeyString());
        TestHost.loadPaper(second.get());
        second.pause().stop().destroy();
        SharedPreferences prefs = CandidateHelperFunctions.getCandidatePrefs(list, otherKey);
        // Moving StartTimeMS back by 600000 ms, which is 10 minutes, uses up the whole 600 s
        // limit.
        prefs.edit().putLong(AssessmentField.StartTimeMS.getKeyString(), prefs.getLong(AssessmentField.StartTimeMS.getKeyString(), 0) - 600000).commit();
        list = TestHost.openCandidateList(launcher);
        // Choosing the timed-out candidate refuses it and marks it Completed.
        assertNull(TestHost.choose(list, position(list, otherKey), "654321"));
        assertEquals(AssessmentStatus.Completed, CandidateHelperFunctions.getCandidateStatus(list, otherKey));
    }

    /** Enters the candidate PIN; returns what the app shows (a toast, or the dialog's texts) and checks that no screen opens. */
    private static String refusal(LauncherActivity launcher, String cmp) {
        // Clears old toasts so that a toast from an earlier call is not returned.
        ShadowToast.reset();
        Dialog pin = TestHost.enterCandidatePin(launcher, cmp);
        assertNull(TestHost.waitForNextActivity(launcher, 200));
        Dialog shown = TestHost.shownDialog();
        // Any dialog other than the PIN dialog is a message dialog; it is dismissed so that the
        // next call starts clean.
        if (shown != null && shown != pin) {
            shown.dismiss();
            return TestHost.texts(shown.getWindow().getDecorView());
        }
        // Returns null if no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theReadinessChecksStopTheCandidateWithTheAppsMessage() throws Exception {
        LauncherActivity launcher = launcherWithCandidates(1);
        // This is the correct candidate PIN, so every refusal below comes from a readiness check
        // and not from the PIN.
        String cmp = launcher.getSharedPreferences("state", 0).getString(AppPreferenceKey.CandidateModePin.getKeyString(), "");
        WifiManager wifi = (WifiManager) launcher.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ContentResolver settings = launcher.getContentResolver();
        LocationManager location = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);

        // Robolectric's device is on mobile data; the app turns Wi-Fi off itself where it may.
        assertEquals(launcher.getString(R.string.message_wifi_disabled) + launcher.getString(R.string.disable_data_network), refusal(launcher, cmp));
        // Each check is then triggered alone, asserted and undone, so that only one check fails at
        // a time.
        TestHost.radiosOff();
        // Once the app can no longer turn Wi-Fi off itself, it asks the user to do it.
        Shadows.shadowOf(wifi).setWifiModifiable(false);
        Shadows.shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(launcher.getString(R.string.message_disable_wifi), refusal(launcher, cmp));
        Shadows.shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);

        // A device reads this setting from Global also through Secure, where the app reads it; Robolectric keeps the two apart.
        Settings.Secure.putInt(settings, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // contains is used because the dialog also holds text other than the message.
        assertTrue(refusal(launcher, cmp).contains(launcher.getString(R.string.message_disable_dev_options)));
        Settings.Secure.putInt(settings, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Shadows.shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(refusal(launcher, cmp).contains(launcher.getString(R.string.message_enable_location)));
        Shadows.shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Mock locations are a setting of devices before Android 6.
        Settings.Secure.putInt(settings, Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        // SDK_INT is saved and restored in finally, so a failing check cannot leave later tests
        // running at 22.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        String mock;
        try {
            mock = refusal(launcher, cmp);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(mock.contains(launcher.getString(R.string.message_disable_mock_location)));
        Settings.Secure.putInt(settings, Settings.Secure.ALLOW_MOCK_LOCATION, 0);

        // The list checks again before the test starts.
        AssessmentCandidateListActivity list = TestHost.openCandidateList(launcher);
        // GPS is turned off only after the list has opened, so the refusal must come from the
        // list's own check.
        Shadows.shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // No test starts, and the list shows the enable_location dialog instead.
        assertNull(TestHost.startOfflineTest(list, 0));
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView()).contains(launcher.getString(R.string.message_enable_location)));
    }

    @Test
    public void aWrongPasskeyOrDetailsAreRefusedAndATestThatCannotStartCloses() throws Exception {
        server = TestHost.startServer();
        // false gives a device without a camera, which the final part of this test depends on.
        TestHost.newDevice(false);
        TestHost.downloadCandidates(TestHost.activateDevice(), 1);
        AssessmentCandidateListActivity list = TestHost.openCandidateList(TestHost.restartLauncher());

        // The wrong passkey keeps the dialog open with its status message showing, and nothing
        // starts.
        Dialog passkey = TestHost.choose(list, 0, "123456");
        assertEquals(View.VISIBLE, passkey.findViewById(R.id.status_message_textview).getVisibility());
        assertNull(TestHost.waitForNextActivity(list, 200));
        passkey.dismiss();

        TestHost.choose(list, 0, "654321");
        Intent asked = TestHost.waitForNextActivity(list, 2000);
        CandidateDetailsActivity details = (CandidateDetailsActivity) TestHost.start(asked).get();
        // Each submit breaks one field and returns the matching error: a name with a digit, a
        // different mobile number, an email with no dot after the @, and an empty roll number,
        // which is reported as message_invalid followed by the field's label.
        assertEquals(list.getString(R.string.invalid_name), TestHost.submitDetails(details, "4sha", "9876543210", "asha@example.com", "R-17"));
        assertEquals(list.getString(R.string.invalid_mobile), TestHost.submitDetails(details, "Asha Rao", "1234567890", "asha@example.com", "R-17"));
        assertEquals(list.getString(R.string.invalid_email), TestHost.submitDetails(details, "Asha Rao", "9876543210", "asha@example", "R-17"));
        assertEquals(list.getString(R.string.message_invalid) + "Roll number", TestHost.submitDetails(details, "Asha Rao", "9876543210", "asha@example.com", ""));
        // The details screen stays open after every rejected submit.
        assertFalse(details.isFinishing());
        TestHost.withText(details.getWindow().getDecorView(), details.getString(android.R.string.cancel)).performClick();
        // The cancelled result is handed back to the list, which then starts nothing.
        TestHost.handBack(list, asked, details);
        assertNull(TestHost.waitForNextActivity(list, 200));

        // Without a camera the test cannot start: the page is told, and Close goes back to the launcher.
        OfflineTestActivity test = TestHost.startOfflineTest(list, 0).get();
        // Without a camera the page receives an empty JSON object instead of the paper.
        assertEquals(0, TestHost.loadPaper(test).length());
        View close = test.findViewById(R.id.close_test_button);
        // The close button appears within 5 s and, when tapped, finishes the test and returns to
        // the launcher.
        assertTrue(TestHost.passTime(() -> close.getVisibility() == View.VISIBLE, 5000));
        close.performClick();
        assertTrue(test.isFinishing());
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }
}
