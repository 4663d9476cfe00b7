/*
 * Robolectric tests of the admin settings screen, which is reached from the launcher through a PIN
 * dialog and checked against a local AssessmentServer. enterSettingsPin and settingsIntent get
 * past the PIN. candidate stores a candidate record, moves it to a status and appends one signed
 * log row to its folder. upload clicks an upload button, waits until it is enabled again and
 * returns the latest toast. The tests cover server switching, stored limits, upload counts, PIN
 * refusal and the upload messages.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AssessmentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.TreeMap;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Written into every record and used again to look up logs on the server, which files them by
     * device, test and user.
     */
    private static final int testId = 77;

    private AssessmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The admin button, then the PIN in its dialog. */
    private static Dialog enterSettingsPin(LauncherActivity launcher, String pin) {
        // Fails if the launcher hides the admin button, which one test below turns off through the
        // settings.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.admin_btn).getVisibility());
        launcher.findViewById(R.id.admin_btn).performClick();
        Dialog dialog = TestHost.shownDialog();
        ((TextView) dialog.findViewById(R.id.password)).setText(pin);
        dialog.findViewById(R.id.ok_button).performClick();
        return dialog;
    }

    private static Intent settingsIntent(LauncherActivity launcher) {
        // The PIN these tests use to get in; the refusal test shows another six-digit PIN being
        // turned away.
        enterSettingsPin(launcher, "123456");
        // Returns the intent the launcher starts within 20 seconds, or null if none is started, as
        // the refusal test relies on.
        return TestHost.waitForNextActivity(launcher, 20000);
    }

    /**
     * A candidate as the download leaves it, moved on to the given status, with one record of its
     * test signed into its assessmentlog.txt as the offline test writes it (a camera capture).
     */
    private static String candidate(Application app, String username, int userId, AssessmentStatus status) throws Exception {
        CandidateRecord record = new CandidateRecord(username, 222222);
        record.setIdsAndTime(600, testId, userId);
        record.setStatus(AssessmentStatus.NotStarted);
        // The record is saved as not started, then started, then moved to the requested status, so
        // the helper calls find it stored.
        assertTrue(record.saveAll(app));
        String key = record.getKey();
        CandidateHelperFunctions.startCandidate(app, key);
        CandidateHelperFunctions.setCandidateStatus(app, key, status);
        String folder = UtilityFunctions.getCandidatePath(app, key);
        // The folder must exist before FileWriter opens a file in it.
        CommonFunctions.ensureDirectoryExists(folder, app, -1);
        TreeMap<String, Object> row = new TreeMap<>();
        // The image value is a 14-character string; the upload test expects the server to receive
        // its length instead.
        row.put("data", "{\"qno\":1,\"image\":\"/9j/4AAQSkZJRg\"}");
        row.put("ts", CommonFunctions.formatFullDate(new Date()));
        row.put("api", "upload/log-sensor-state");
        // The device index written here matches the device argument later passed to
        // getUploadedLogs.
        row.put("did", AppConstants.selectedIndex);
        // The writer opens the log in append mode, so an existing log keeps its rows.
        try (Writer log = new FileWriter(folder + "/assessmentlog.txt", true)) {
            AssessmentFunctions.writeSignedRecord(row, log, new StringWriter());
        }
        return key;
    }

    private static String upload(SettingsActivity settings, int buttonId) {
        View button = settings.findViewById(buttonId);
        button.performClick();
        // The button stays disabled while the upload runs, so polling for it to be enabled, for up
        // to 20 seconds, waits for the toast.
        assertTrue(TestHost.waitFor(button::isEnabled, 20000));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theSettingsPinOpensTheSettings() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();

        Intent intent = settingsIntent(launcher);

        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = TestHost.<SettingsActivity>start(intent).get();
        assertFalse(settings.isFinishing());
        assertNull(TestHost.shownDialog());
    }

    @Test
    public void theSettingsChangeTheServerTheLimitsAndTheLaunchersButtons() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();
        Intent intent = settingsIntent(launcher);
        ActivityController<SettingsActivity> controller = TestHost.start(intent);
        SettingsActivity settings = controller.get();

        String standIn = AppUrls.getUploadLogsUrl();
        // The first click switches uploads to the beta host and the second switches them back; on
        // failure the assertion message shows the URL it got.
        settings.findViewById(R.id.cb_server).performClick();
        String beta = AppUrls.getUploadLogsUrl();
        settings.findViewById(R.id.cb_server).performClick();
        assertTrue(beta, beta.startsWith("https://beta2.exam-platform.example/") && beta.endsWith("/settings/upload-logs"));
        assertEquals(standIn, AppUrls.getUploadLogsUrl());
        assertTrue(standIn.startsWith(server.getBaseUrl()));

        ((Spinner) settings.findViewById(R.id.max_data_packet_length_spinner)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.max_candidates_settings_spinner)).setSelection(2);
        settings.findViewById(R.id.cb_enable_admin).performClick();
        // Both checkboxes start checked, so each click turns its option off, and the launcher
        // later hides the admin and online buttons.
        settings.findViewById(R.id.cb_enable_candidate_online).performClick();
        // The limit is stored some time after the selection, so this waits up to 5 seconds; the
        // checks after recreate confirm it.
        TestHost.waitFor(() -> CandidateHelperFunctions.getMaxCandidates(app) == 7, 5000);
        // Opened again, the screen shows what was stored.
        SettingsActivity again = controller.recreate().get();
        assertEquals("750", ((Spinner) again.findViewById(R.id.max_data_packet_length_spinner)).getSelectedItem().toString());
        assertEquals("7", ((Spinner) again.findViewById(R.id.max_candidates_settings_spinner)).getSelectedItem());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_enable_admin)).isChecked());
        // A cancelled result is enough for the launcher to apply the stored settings to its
        // buttons.
        Shadows.shadowOf(launcher).receiveResult(intent, Activity.RESULT_CANCELED, null);

        // The limit is stored in bytes: 750 × 1024 = 768000.
        assertEquals(750 * 1024, UtilityFunctions.getMaxDataPacketLength(app));
        assertEquals(View.GONE, launcher.findViewById(R.id.admin_btn).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.online_btn).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.candidate_btn).getVisibility());

        // The download form offers at most the chosen maximum.
        launcher.startDownload(null);
        Dialog pin = TestHost.shownDialog();
        ((TextView) pin.findViewById(R.id.password)).setText(app.getSharedPreferences("state", 0)
                .getString(AppPreferenceKey.SemiTrustedModePin.getKeyString(), ""));
        pin.findViewById(R.id.ok_button).performClick();
        Activity manage = TestHost.start(TestHost.waitForNextActivity(launcher, 20000)).get();
        manage.findViewById(R.id.download_candidates_fab).performClick();
        // The spinner offers one entry for each count from one up to the chosen maximum, so with a
        // maximum of 7 it holds 7 entries.
        assertEquals(7, ((Spinner) manage.findViewById(R.id.download_count_spinner)).getCount());
    }

    @Test
    public void theUploadsSendTheCandidatesLogsAndShowTheCount() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();
        candidate(app, "finished", 1001, AssessmentStatus.Completed);
        String failed = candidate(app, "failed", 1002, AssessmentStatus.UploadStarted);
        // An upload step that failed moved the upload sequence away from the start time.
        CandidateHelperFunctions.setUploadSequence(app, failed, 1);
        SettingsActivity settings = TestHost.<SettingsActivity>start(settingsIntent(launcher)).get();
        int device = AppConstants.selectedIndex;

        // Only user 1002 is sent, so the server holds an empty log for 1001.
        assertEquals("1 file uploaded.", upload(settings, R.id.upload_failed_files));
        assertEquals("", server.getUploadedLogs(device, testId, 1001));
        assertTrue(server.getUploadedLogs(device, testId, 1002).contains("log-sensor-state"));

        // All files sends both candidates, so the count is 2.
        assertEquals("2 files uploaded.", upload(settings, R.id.upload_all_files));
        String kept = server.getUploadedLogs(device, testId, 1001);
        // The captured image goes up as its length.
        assertTrue(kept, kept.contains("\\\"image\\\":14") && !kept.contains("/9j/"));
    }

    @Test
    public void aWrongPinOrOneOfTheWrongLengthOrNoPinIsRefused() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();
        String incorrect = launcher.getString(R.string.message_incorrect_pin);

        // Too short: refused at once, without asking the server.
        Dialog dialog = enterSettingsPin(launcher, "12345");
        TextView status = dialog.findViewById(R.id.status_message_textview);
        assertEquals(incorrect, status.getText().toString());
        // The OK button stays enabled after a short PIN, because it is refused before any server
        // check.
        assertTrue(dialog.findViewById(R.id.ok_button).isEnabled());

        enterSettingsPin(launcher, "654321");
        // The wrong six-digit PIN is checked by the server, so waiting for OK to be enabled again
        // waits for that answer.
        assertTrue(TestHost.waitFor(() -> dialog.findViewById(R.id.ok_button).isEnabled(), 20000));
        assertEquals(incorrect, status.getText().toString());
        assertTrue(dialog.isShowing());
        // No activity is started within 500 ms, so the refused PIN opened nothing.
        assertNull(TestHost.waitForNextActivity(launcher, 500));

        // Started without the PIN's trusted zone, the settings hand over to the launcher.
        SettingsActivity settings = TestHost.<SettingsActivity>start(new Intent(launcher, SettingsActivity.class)).get();
        // The settings screen finishes at once and starts the launcher in its place.
        assertTrue(settings.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUploadWithNothingToSendOrNoLogOrNoServerSaysSo() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();
        SettingsActivity settings = TestHost.<SettingsActivity>start(settingsIntent(launcher)).get();
        String nothing = app.getString(R.string.message_no_file_upload);

        assertEquals(nothing, upload(settings, R.id.upload_all_files));
        // With no candidates, both kinds of upload report that there is nothing to send.
        assertEquals(nothing, upload(settings, R.id.upload_failed_files));

        String key = candidate(app, "started", 1001, AssessmentStatus.UploadStarted);
        // An upload that started and had no failed step is no failed upload.
        assertEquals(nothing, upload(settings, R.id.upload_failed_files));

        server.stop();
        // The field is cleared so that the @After method does not stop the server a second time.
        server = null;
        // With the server gone, the upload reports an error and asks the user to try again.
        assertEquals(app.getString(R.string.message_try_again_on_error), upload(settings, R.id.upload_all_files));

        // Deleting the log makes the next upload fail on reading it, and the toast names the
        // candidate.
        assertTrue(new File(UtilityFunctions.getCandidatePath(app, key), "assessmentlog.txt").delete());
        assertTrue(upload(settings, R.id.upload_all_files).startsWith("File could not be read for candidate"));
    }
}
