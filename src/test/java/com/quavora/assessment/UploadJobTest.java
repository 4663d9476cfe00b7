/*
 * Drives the candidate upload flow end to end under Robolectric. Each test starts a local
 * AssessmentServer, activates a device, downloads candidates, has some of them take the offline
 * test, and opens candidate management. The upload starts from Upload all or from a tap on a
 * completed row, is confirmed in a dialog, runs on the upload screen, and its result is handed
 * back to management. The tests compare the signed log lines read from the device beforehand with
 * what the server recorded per user id, and check which candidates and files remain.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AssessmentStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.DeviceCamera.class, TestHost.PageWebView.class})
public class UploadJobTest {

    // Set by management() and kept here so stopServer can stop it; it stays null if a test fails
    // before a server starts.
    private AssessmentServer server;

    // JUnit runs this after every test, so the server a test started is stopped even when one of
    // its assertions fails.
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** count candidates downloaded, of which completed took the offline test; returns candidate management, opened with the network on if network. */
    private ManageCandidatesActivity management(int count, int completed, boolean network) throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice(true);
        TestHost.downloadCandidates(TestHost.activateDevice(), count);
        // Each pass restarts the launcher and has candidate i take the offline test. With
        // completed = 2 both downloaded candidates end Completed; with completed = 1 one stays Not
        // started.
        for (int i = 0; i < completed; i++) {
            // The list shows the completed candidates ("Asha Rao") before the others ("Candidate - 501").
            TestHost.takeOfflineTest(TestHost.restartLauncher(), i);
        }
        // Without this call the device keeps the state newDevice gave it, and the no-network test
        // relies on that for its error toast.
        if (network) {
            TestHost.radiosOn();
        }
        return TestHost.openCandidateManagement(TestHost.restartLauncher());
    }

    /** The keys of the completed candidates in the order the upload takes them. */
    private static List<String> uploadOrder(Context context) {
        // getSortedCompletedIndexes gives positions in this list, and each position is mapped
        // below to that candidate's code in upload order.
        List<ResultItem> candidates = CandidateHelperFunctions.getCandidates(context, -1, true, false);
        List<String> keys = new ArrayList<>();
        for (int index : CandidateHelperFunctions.getSortedCompletedIndexes(context, -1)) {
            keys.add(candidates.get(index).getCode());
        }
        return keys;
    }

    /** The candidate's signed log lines as the stand-in keeps what the upload page posts. */
    private static List<String> signedLines(Context context, String key) throws Exception {
        List<String> lines = new ArrayList<>();
        for (JSONObject line : AssessmentFunctions.readUploadLogs(context, key, -1)) {
            // Each entry becomes "/" + api + " " + ts, plus " " + data when data is present. For
            // example, the login entry gives a line starting "/upload/login-candidate ", and the
            // answer entry ends with " {"qid":1,"ans":1}".
            lines.add("/" + line.getString("api") + " " + line.getString("ts") + (line.has("data") ? " " + line.getString("data") : ""));
        }
        return lines;
    }

    /** Presses OK on the confirmation shown, whose texts start with title and message; returns the upload screen it opens. */
    private static UploadCandidateActivity confirm(ManageCandidatesActivity manage, String title, String message, Intent[] started) {
        Dialog dialog = TestHost.shownDialog();
        // TestHost.texts renders each text as a bracketed line with a two-space indent. Only the
        // start is checked, so texts shown after the title and message are ignored.
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView()).startsWith("  [" + title + "]\n  [" + message + "]\n"));
        dialog.findViewById(R.id.ok_button).performClick();
        // The one-slot array hands the started Intent back to the caller, who needs it for
        // handBack. The wait is at most 5000 ms.
        started[0] = TestHost.waitForNextActivity(manage, 5000);
        return (UploadCandidateActivity) TestHost.start(started[0]).get();
    }

    // Rewrites the candidate's assessmentlog.txt in place, as UTF-8, with every occurrence of from
    // replaced by to; the tests use it to alter lines after they were signed.
    private static void editLog(Context context, String key, String from, String to) throws Exception {
        Path log = new File(UtilityFunctions.getCandidatePath(context, key), "assessmentlog.txt").toPath();
        // String.replace replaces every match, not just the first, so one call changes every line
        // that contains from.
        Files.write(log, new String(Files.readAllBytes(log), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadAllSendsEachCompletedCandidatesSignedLogsToTheServerAndCleansThemUp() throws Exception {
        // Two candidates downloaded, both complete the offline test, and the network is on.
        ManageCandidatesActivity manage = management(2, 2, true);
        // Tab 1 lists the completed candidates; both rows show the name Asha Rao with status
        // Completed.
        assertEquals("  [Asha Rao]\n  [Completed]\n  [Asha Rao]\n  [Completed]\n", TestHost.texts(TestHost.tabList(manage, 1)));
        List<String> keys = uploadOrder(manage);
        assertEquals(2, keys.size());
        int[] userIds = new int[2];
        List<List<String>> lines = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            userIds[i] = CandidateHelperFunctions.getUserId(manage, keys.get(i));
            // The lines and user ids are read before the upload, because after it the candidate's
            // files and preferences are gone.
            lines.add(signedLines(manage, keys.get(i)));
            // These files must exist beforehand, so that the assertFalse checks at the end show
            // the upload removed them.
            assertTrue(new File(UtilityFunctions.getCandidatePath(manage, keys.get(i)), "questions.json").exists()
                    && new File(UtilityFunctions.getExternalSequencePath(keys.get(i)), "assessment.txt").exists());
        }

        manage.findViewById(R.id.upload_all_button).performClick();
        Intent[] started = new Intent[1];
        UploadCandidateActivity upload = confirm(manage, manage.getString(R.string.title_upload_assessment),
                manage.getString(R.string.message_upload_all), started);
        // runUpload returns null when the page ends without an error text, and fills the given
        // list with the requests the page sent.
        assertNull(TestHost.runUpload(upload, new ArrayList<>()));
        // Delivers the upload screen's result to management as the reply to the Intent it started.
        TestHost.handBack(manage, started[0], upload);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(upload).getResultCode());
        // The stand-in checked and kept each signed line: the login first, the answer, the submit last.
        for (int i = 0; i < 2; i++) {
            assertTrue(lines.get(i).get(0).startsWith("/upload/login-candidate "));
            assertTrue(lines.get(i).stream().anyMatch(l -> l.endsWith(" {\"qid\":1,\"ans\":1}")));
            // The server's records must equal the device's lines exactly and in the same order, so
            // a dropped, changed or reordered line fails.
            assertEquals(lines.get(i), server.getUploadRecords(userIds[i]));
        }
        // Uploaded candidates are cleaned up: off the list, their preferences and files gone.
        assertEquals("", TestHost.texts(TestHost.tabList(manage, 1)));
        assertTrue(CandidateHelperFunctions.getCandidates(manage, -1, true, false).isEmpty());
        for (String key : keys) {
            assertFalse(new File(UtilityFunctions.getCandidatePath(manage, key), "questions.json").exists());
            assertFalse(new File(UtilityFunctions.getExternalSequencePath(key), "assessment.txt").exists());
        }
    }

    @Test
    public void aTapOnACompletedCandidateUploadsThatCandidateAlone() throws Exception {
        ManageCandidatesActivity manage = management(2, 2, true);
        ((TabLayout) manage.findViewById(R.id.tabs)).getTabAt(1).select();
        // Row 1 is uploaded and row 0 kept, so the test shows that the tapped row, not the head of
        // the list, decides who is sent.
        String chosen = ((ResultItem) TestHost.tabList(manage, 1).getAdapter().getItem(1)).getCode();
        String other = ((ResultItem) TestHost.tabList(manage, 1).getAdapter().getItem(0)).getCode();
        List<String> lines = signedLines(manage, chosen);
        int[] userIds = {CandidateHelperFunctions.getUserId(manage, chosen), CandidateHelperFunctions.getUserId(manage, other)};

        // A tap on the second completed row opens the single-candidate confirmation, whose message
        // is formatted with that candidate's name.
        TestHost.tabList(manage, 1).getChildAt(1).performClick();
        Intent[] started = new Intent[1];
        UploadCandidateActivity upload = confirm(manage, manage.getString(R.string.title_upload_assessment),
                manage.getString(R.string.message_upload_single, "Asha Rao"), started);
        assertNull(TestHost.runUpload(upload, new ArrayList<>()));
        TestHost.handBack(manage, started[0], upload);

        assertEquals(lines, server.getUploadRecords(userIds[0]));
        // The other candidate's user id has no records, so only the tapped candidate reached the
        // server.
        assertTrue(server.getUploadRecords(userIds[1]).isEmpty());
        List<ResultItem> left = CandidateHelperFunctions.getCandidates(manage, -1, true, false);
        assertEquals(1, left.size());
        assertEquals(other, left.get(0).getCode());
        assertEquals("  [Asha Rao]\n  [Completed]\n", TestHost.texts(TestHost.tabList(manage, 1)));
    }

    @Test
    public void withoutANetworkTheAppSaysSoAndUploadsOrDeletesNothing() throws Exception {
        // Two candidates with one completed and the network off: tab 1 holds the completed one and
        // tab 0 the not-started one.
        ManageCandidatesActivity manage = management(2, 1, false);
        // Only what the proctor does from here counts: screens the earlier steps started are set aside.
        Shadows.shadowOf(manage).clearNextStartedActivities();
        String network = manage.getString(R.string.message_network_err);
        ((TabLayout) manage.findViewById(R.id.tabs)).getTabAt(1).select();

        manage.findViewById(R.id.upload_all_button).performClick();
        assertEquals(network, ShadowToast.getTextOfLatestToast());
        // Reset between actions so that each assertion checks the toast of that action alone.
        ShadowToast.reset();
        TestHost.tabList(manage, 1).getChildAt(0).performClick();
        assertEquals(network, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A long click on the not-started row reveals its delete button; deleting is also refused
        // without a network.
        View row = TestHost.tabList(manage, 0).getChildAt(0);
        row.performLongClick();
        row.findViewById(R.id.button_delete).performClick();
        assertEquals(network, ShadowToast.getTextOfLatestToast());

        assertNull(TestHost.shownDialog());
        // No screen is started within 500 ms, so none of the three actions went on to an upload or
        // a delete.
        assertNull(TestHost.waitForNextActivity(manage, 500));
        assertEquals("  [Asha Rao]\n  [Completed]\n", TestHost.texts(TestHost.tabList(manage, 1)));
        assertEquals("  [Candidate - 501]\n  [Not started]\n", TestHost.texts(TestHost.tabList(manage, 0)));
    }

    @Test
    public void aLineWhoseSignatureNoLongerMatchesIsNotSentAndCancellingKeepsWhatIsNotUploaded() throws Exception {
        ManageCandidatesActivity manage = management(2, 2, true);
        List<String> keys = uploadOrder(manage);
        String first = keys.get(0);
        String second = keys.get(1);
        List<String> firstLines = signedLines(manage, first);
        // The first candidate's answer is changed after it was signed; every line of the second loses its signature.
        editLog(manage, first, "\\\"ans\\\":1}", "\\\"ans\\\":2}");
        // Prefixing x to every hk value spoils the signature of every line of the second
        // candidate.
        editLog(manage, second, "\"hk\":\"", "\"hk\":\"x");
        // The expected records for the first candidate are its lines without the altered answer
        // line, which the test expects never to reach the server.
        firstLines.removeIf(l -> l.endsWith(" {\"qid\":1,\"ans\":1}"));
        int[] userIds = {CandidateHelperFunctions.getUserId(manage, first), CandidateHelperFunctions.getUserId(manage, second)};

        manage.findViewById(R.id.upload_all_button).performClick();
        Intent[] started = new Intent[1];
        UploadCandidateActivity upload = confirm(manage, manage.getString(R.string.title_upload_assessment),
                manage.getString(R.string.message_upload_all), started);
        // Back is refused while the upload runs: it shows message_no_go_back and leaves the screen
        // open.
        upload.onBackPressed();
        assertEquals(upload.getString(R.string.message_no_go_back), ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing());
        List<JSONObject> sent = new ArrayList<>();
        // The page shows the app's error for the second candidate, and the proctor cancels.
        assertEquals("Upload failure: ERC: 901", TestHost.runUpload(upload, sent));
        TestHost.handBack(manage, started[0], upload);

        // A failed upload returns code 500 instead of RESULT_OK, and management then shows
        // assessment_upload_failure.
        assertEquals(500, Shadows.shadowOf(upload).getResultCode());
        assertEquals(manage.getString(R.string.assessment_upload_failure), ShadowToast.getTextOfLatestToast());
        // No request the page sent carries an answer, so the altered answer line was held back on
        // the device.
        assertTrue(sent.stream().noneMatch(r -> r.optString("data").contains("\"ans\"")));
        assertEquals(firstLines, server.getUploadRecords(userIds[0]));
        assertTrue(server.getUploadRecords(userIds[1]).isEmpty());
        // The uploaded first candidate is cleaned up; the second stays Completed, to be uploaded again.
        List<ResultItem> left = CandidateHelperFunctions.getCandidates(manage, -1, true, false);
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getCode());
        assertEquals(AssessmentStatus.Completed, left.get(0).getType());
        assertEquals("  [Asha Rao]\n  [Completed]\n", TestHost.texts(TestHost.tabList(manage, 1)));
    }
}
