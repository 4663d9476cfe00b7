/*
 * Robolectric tests of candidate management on an activated device: the manage PIN, the download
 * form and DownloadCandidateActivity, deletion through UploadCandidateActivity, pending
 * candidates, form and server refusals, and the candidate limit. Stored state is read back through
 * CandidateHelperFunctions. The shown lists are compared as text, where each visible text appears
 * as "  [text]" on its own line. Tabs 0, 1 and 2 are Download, Upload and Pending. stopServer runs
 * after each test.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CandidateRecord;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AssessmentStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class CandidateDownloadJobTest {

    /**
     * Set by each test, or by openForm, and stopped after the test.
     */
    private AssessmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the server, activates a fresh device and opens management with the download form
     * showing. Callers must not start another server.
     */
    private ManageCandidatesActivity openForm() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        ManageCandidatesActivity manage = TestHost.openCandidateManagement(TestHost.activateDevice());
        manage.findViewById(R.id.download_candidates_fab).performClick();
        return manage;
    }

    private static String formMessage(Activity manage) {
        TextView message = manage.findViewById(R.id.invalid_details_message);
        // A hidden message reads as "", so a test can compare against "" to mean that no message
        // is shown.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    @Test
    public void theSemiTrustedPinOpensCandidateManagementWhereTwoCandidatesAreDownloaded() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        LauncherActivity launcher = TestHost.activateDevice();
        // The stored semi-trusted PIN, or "" if none is stored.
        String stmp = launcher.getSharedPreferences("state", 0).getString(AppPreferenceKey.SemiTrustedModePin.getKeyString(), "");

        // Picks a PIN sure to differ from the stored one: if "111111" is stored, "222222" is
        // entered, and otherwise "111111".
        Dialog pin = TestHost.enterManagePin(launcher, stmp.equals("111111") ? "222222" : "111111");
        assertTrue(TestHost.texts(pin.getWindow().getDecorView()).contains(launcher.getString(R.string.invalid_password)));
        // A wrong PIN keeps the launcher in place, with no screen within 500 ms.
        assertNull(TestHost.waitForNextActivity(launcher, 500));
        ManageCandidatesActivity manage = TestHost.openCandidateManagement(launcher);
        TabLayout tabs = manage.findViewById(R.id.tabs);
        assertEquals("Download Upload Pending", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());

        manage.findViewById(R.id.download_candidates_fab).performClick();
        ((Spinner) manage.findViewById(R.id.download_count_spinner)).setSelection(1);
        // The form's intent opens the download screen, which runs until it finishes with its
        // result.
        DownloadCandidateActivity download = TestHost.runDownload(manage,
                TestHost.submitDownloadForm(manage, "proctor@example.com", "secret1", "654321"));

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(download).getResultCode());
        assertEquals("2 " + manage.getString(R.string.candidates_added_successfully), ShadowToast.getTextOfLatestToast());
        // A successful download closes the form.
        assertEquals(View.GONE, manage.findViewById(R.id.download_details_linearlayout).getVisibility());
        assertEquals("  [Candidate - 501]\n  [Not started]\n  [Candidate - 501]\n  [Not started]\n",
                TestHost.texts(TestHost.tabList(manage, 0)));
        // The server's assessment.json, read relative to the working directory, must match each
        // candidate's questions.json text exactly.
        String questions = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/server/assessment.json")),
                StandardCharsets.UTF_8)).getJSONArray("questions").toString();
        List<ResultItem> candidates = CandidateHelperFunctions.getCandidates(manage, -1, true, false);
        assertEquals(2, candidates.size());
        int[] userIds = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each listed code must lead to full stored details.
            CandidateRecord candidate = CandidateHelperFunctions.findCandidateDetails(manage, candidates.get(i).getCode());
            assertEquals(AssessmentStatus.NotStarted, candidate.getStatus());
            assertEquals(501, candidate.getTestId());
            assertEquals(600, candidate.getTotalTime());
            // The passkey is the one typed into the form, "654321".
            assertEquals(654321, candidate.getPasskey());
            assertEquals("Roll number", candidate.getQuestionText(0));
            assertEquals("mandatory", candidate.getAnswer(0, false));
            File folder = new File(UtilityFunctions.getCandidatePath(manage, candidate.getKey()));
            assertEquals(questions, new String(Files.readAllBytes(new File(folder, "questions.json").toPath()), StandardCharsets.UTF_8));
            assertTrue(new File(folder, "instructions.html").exists() && new File(folder, "configData.json").exists());
            userIds[i] = candidate.getUserId();
        }
        // Each candidate must have its own positive user id.
        assertTrue(userIds[0] > 0 && userIds[1] > 0);
        assertNotEquals(userIds[0], userIds[1]);

        // A row whose action panel is open shows the next candidate that it is reused for closed.
        ListView list = TestHost.tabList(manage, 0);
        // Row 0's view, which is then reused below.
        View row = list.getChildAt(0);
        // A long press opens the row's action panel.
        assertTrue(row.performLongClick());
        // Handing the same view back to the adapter for position 1 must close the panel, so a
        // reused row view does not carry an open panel over to another candidate.
        assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.deletepanel_linearlayout).getVisibility());
    }

    @Test
    public void aLongPressDeletesANotStartedCandidateAfterConfirmation() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        // One candidate, downloaded through the full flow.
        ManageCandidatesActivity manage = TestHost.downloadCandidates(TestHost.activateDevice(), 1);
        String code = CandidateHelperFunctions.getCandidates(manage, -1, true, false).get(0).getCode();
        int userId = CandidateHelperFunctions.getUserId(manage, code);
        // The server knows the user but holds no upload records yet.
        assertTrue(server.getUploadRecords(userId).isEmpty());

        View row = TestHost.tabList(manage, 0).getChildAt(0);
        assertTrue(row.performLongClick());
        // A not-started row offers delete but not download.
        assertEquals(View.GONE, row.findViewById(R.id.button_download).getVisibility());
        row.findViewById(R.id.button_delete).performClick();
        Dialog confirm = TestHost.shownDialog();
        // The confirmation opens with the delete title, then the candidate's name.
        assertTrue(TestHost.texts(confirm.getWindow().getDecorView()).startsWith(
                "  [" + manage.getString(R.string.title_delete_assessment) + "]\n  [Candidate: Candidate - 501]\n"));
        confirm.findViewById(R.id.ok_button).performClick();
        // Confirming starts UploadCandidateActivity rather than deleting in place.
        Intent intent = TestHost.waitForNextActivity(manage, 5000);
        UploadCandidateActivity upload = (UploadCandidateActivity) TestHost.start(intent).get();
        List<JSONObject> sent = new ArrayList<>();
        // runUpload collects into sent each request that the page sends.
        assertNull(TestHost.runUpload(upload, sent));
        // Returns the upload screen's result to the management screen, which then refreshes its
        // list.
        TestHost.handBack(manage, intent, upload);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(upload).getResultCode());
        assertEquals("", TestHost.texts(TestHost.tabList(manage, 0)));
        assertTrue(CandidateHelperFunctions.getCandidates(manage, -1, true, false).isEmpty());
        // The candidate's folder files are removed along with its record.
        assertFalse(new File(UtilityFunctions.getCandidatePath(manage, code), "questions.json").exists());
        // The upload screen's page sent the candidate's delete-candidate log: the stand-in holds it no more.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getString("api").endsWith("/upload/delete-candidate"));
        // null here, against the empty list seen before deletion: the server no longer has an
        // entry for this user.
        assertNull(server.getUploadRecords(userId));
    }

    @Test
    public void aPendingCandidateIsDownloadedAgainWhileItsExpiryIsAhead() throws Exception {
        ManageCandidatesActivity manage = openForm();
        Intent first = TestHost.submitDownloadForm(manage, "proctor@example.com", "secret1", "654321");
        DownloadCandidateActivity download = (DownloadCandidateActivity) TestHost.start(first).get();
        // Waits until the page is shown before leaving it.
        assertTrue(TestHost.waitFor(() -> download.findViewById(R.id.webview).getVisibility() == View.VISIBLE, 20000));
        // The proctor leaves the assessment page before it hands anything over.
        download.onBackPressed();
        // The failed download's result goes back to the management screen.
        TestHost.handBack(manage, first, download);
        assertEquals(manage.getString(R.string.assessment_download_failure), ShadowToast.getTextOfLatestToast());
        // The candidate lands in the Pending tab, index 2.
        assertEquals("  [Candidate]\n  [Pending]\n", TestHost.texts(TestHost.tabList(manage, 2)));
        ResultItem pending = CandidateHelperFunctions.getCandidates(manage, -1, true, false).get(0);
        // Its timestamp lies in the future: that is the expiry that still allows a new download.
        assertTrue(pending.getTimestamp() > System.currentTimeMillis());

        View row = TestHost.tabList(manage, 2).getChildAt(0);
        assertTrue(row.performLongClick());
        // A pending row offers download but not delete, the opposite of a not-started row.
        assertEquals(View.GONE, row.findViewById(R.id.button_delete).getVisibility());
        row.findViewById(R.id.button_download).performClick();
        // The passkey is locked when a pending candidate is downloaded again.
        assertFalse(manage.findViewById(R.id.passkey_edittext).isEnabled());
        TestHost.runDownload(manage, TestHost.submitDownloadForm(manage, "proctor@example.com", "secret1", "654321"));

        assertEquals("", TestHost.texts(TestHost.tabList(manage, 2)));
        assertEquals("  [Candidate - 501]\n  [Not started]\n", TestHost.texts(TestHost.tabList(manage, 0)));
        List<ResultItem> candidates = CandidateHelperFunctions.getCandidates(manage, -1, true, false);
        assertEquals(1, candidates.size());
        // Only one candidate is stored, and it keeps its code: the pending record was completed,
        // not duplicated.
        assertEquals(pending.getCode(), candidates.get(0).getCode());
    }

    @Test
    public void theFormRefusesAnInvalidEmailAnEmptyPasswordOrAShortPasskeyAndSendsNothing() throws Exception {
        ManageCandidatesActivity manage = openForm();

        // A null intent means the form sent nothing. "proctor@example" is refused as an email.
        assertNull(TestHost.submitDownloadForm(manage, "proctor@example", "secret1", "654321"));
        assertEquals(manage.getString(R.string.invalid_email), formMessage(manage));
        // An empty password is refused before anything is sent.
        assertNull(TestHost.submitDownloadForm(manage, "proctor@example.com", "", "654321"));
        assertEquals(manage.getString(R.string.invalid_password), formMessage(manage));
        // "65432" has five digits, which is too short for a passkey.
        assertNull(TestHost.submitDownloadForm(manage, "proctor@example.com", "secret1", "65432"));
        assertEquals(manage.getString(R.string.invalid_passkey), formMessage(manage));
        // The button stays enabled, so the form can be corrected and sent again.
        assertTrue(manage.findViewById(R.id.get_button).isEnabled());
    }

    @Test
    public void aRefusalFromTheServerComesBackToTheFormAsTheAppsError() throws Exception {
        ManageCandidatesActivity manage = openForm();

        // The server refuses the password "wrong", and that refusal is what comes back to the
        // form.
        TestHost.runDownload(manage, TestHost.submitDownloadForm(manage, "proctor@example.com", "wrong", "654321"));

        assertEquals(manage.getString(R.string.message_invalid_credentials), formMessage(manage));
        assertEquals(View.VISIBLE, manage.findViewById(R.id.download_details_linearlayout).getVisibility());
        assertTrue(manage.findViewById(R.id.get_button).isEnabled());
        assertTrue(CandidateHelperFunctions.getCandidates(manage, -1, true, false).isEmpty());
        // The count is open to choose again, over the free capacity.
        Spinner count = manage.findViewById(R.id.download_count_spinner);
        assertTrue(count.isEnabled());
        // With no candidates stored, the spinner offers one entry per count up to the maximum.
        assertEquals(CandidateHelperFunctions.getMaxCandidates(manage), count.getCount());
    }

    @Test
    public void noFormOpensOnceTheMaximumOfCandidatesIsOnTheDevice() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        // Fills the device to its maximum number of candidates.
        ManageCandidatesActivity manage = TestHost.downloadCandidates(TestHost.activateDevice(),
                CandidateHelperFunctions.getMaxCandidates(RuntimeEnvironment.getApplication()));

        manage.findViewById(R.id.download_candidates_fab).performClick();

        assertEquals(manage.getString(R.string.message_max_candidates_added), ShadowToast.getTextOfLatestToast());
        // At capacity the form does not open; only the toast shows.
        assertEquals(View.GONE, manage.findViewById(R.id.download_details_linearlayout).getVisibility());

        // The same once the screen is re-created, as on rotation, with its pages restored.
        ActivityController<ManageCandidatesActivity> again = TestHost.start(manage.getIntent());
        // Re-creating the screen runs it again from its saved state.
        again.recreate();
        // Clearing the toasts makes sure the check below cannot pass on the earlier toast.
        ShadowToast.reset();
        again.get().findViewById(R.id.download_candidates_fab).performClick();
        assertEquals(manage.getString(R.string.message_max_candidates_added), ShadowToast.getTextOfLatestToast());
    }
}
