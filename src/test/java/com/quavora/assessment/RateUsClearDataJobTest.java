/*
 * Robolectric tests that drive the launcher and two other screens through TestHost, with a local
 * AssessmentServer started where a test needs the network. They follow the rate-us prompt that
 * appears when a launcher start carries the assessment-taken extra. Not now stores a prompt time
 * in RateUsStore, in epoch seconds, one day ahead. Never and Rate store -1, after which no start
 * prompts again. The last test opens the manifest's manage-space activity and expects it to refuse
 * with a toast and finish. Each test that starts a server keeps it in the shared field so the
 * @After method stops it.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavora.assessment.activation.RateUsStore;
import com.quavora.assessment.data.CandidateDataKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class RateUsClearDataJobTest {

    /**
     * Seconds in a day, because RateUsStore timestamps are compared with
     * System.currentTimeMillis() / 1000 rather than with milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;

    /**
     * Left null by the manage-space test, which needs no server, so stopServer skips it.
     */
    private AssessmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A launcher as it starts on the way back from a completed assessment. */
    private static Intent afterAssessment(Intent launcher) {
        // A new Intent is built from the launcher so the caller's intent is left as it was; the
        // tests rely on the true extra for the prompt to appear.
        return new Intent(launcher).putExtra(CandidateDataKey.AssessmentTaken.getKeyString(), true);
    }

    @Test
    public void launcherPromptsAfterAnAssessmentAndNotNowAndNeverHoldOnTheNextStart() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        TestHost.activateDevice();
        // Activating the device alone leaves no dialog, so the prompt seen later comes from the
        // start with the extra.
        assertNull(TestHost.shownDialog());
        Intent launcher = afterAssessment(new Intent(app, LauncherActivity.class));

        TestHost.start(launcher);
        Dialog prompt = TestHost.shownDialog();
        assertTrue(prompt instanceof RateUsDialog);
        prompt.findViewById(R.id.btn_not_now).performClick();
        assertFalse(prompt.isShowing());
        // The second argument is the value returned when nothing is stored.
        long promptAt = RateUsStore.getRateUsTimestamp(app, 0);
        // Example: clicked at 1,700,000 s, the stored value should be about 1,786,400; 60 seconds
        // of slack covers the time between the click and this check.
        assertTrue(Math.abs(promptAt - (System.currentTimeMillis() / 1000 + DAY)) < 60);
        TestHost.start(launcher);
        // The same intent started again shows nothing while the stored time is still in the
        // future.
        assertNull(TestHost.shownDialog());

        // A day passes.
        RateUsStore.setRateUsTimestamp(app, promptAt - DAY);
        TestHost.start(launcher);
        TestHost.shownDialog().findViewById(R.id.btn_never).performClick();
        assertEquals(-1, RateUsStore.getRateUsTimestamp(app, 0));
        TestHost.start(launcher);
        assertNull(TestHost.shownDialog());
    }

    @Test
    public void onlineLauncherPromptsANewUserAfterAnAssessmentAndRateOpensTheStorePage() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        // The intent the launcher starts on its own within 30 seconds is the online screen's
        // intent, reused here with the assessment extra added.
        Intent online = afterAssessment(TestHost.waitForNextActivity(TestHost.launch().get(), 30000));

        Activity screen = TestHost.start(online).get();
        // The online screen shows the prompt some time after it starts, so the check polls for up
        // to 20 seconds.
        assertTrue(TestHost.waitFor(() -> TestHost.shownDialog() instanceof RateUsDialog, 20000));
        TestHost.shownDialog().findViewById(R.id.btn_rate).performClick();
        // Rate starts a view intent from the screen itself, which Robolectric records instead of
        // opening anything.
        Intent store = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quavora.assessment", store.getDataString());
        assertNull(TestHost.shownDialog());
        // Rating also stores -1, so the next online start must not prompt.
        assertEquals(-1, RateUsStore.getRateUsTimestamp(app, 0));

        Activity again = TestHost.start(online).get();
        TextView part = again.findViewById(R.id.et_url_part);
        // Ready once typing hides the error line: the screen's set-up, prompt check included, has run.
        assertTrue(TestHost.waitFor(() -> {
            part.setText("x");
            return again.findViewById(R.id.tv_error_message).getVisibility() == View.INVISIBLE;
        }, 20000));
        // This check only counts once the wait above has shown the screen's set-up is done.
        assertNull(TestHost.shownDialog());
    }

    @Test
    public void theManageSpaceScreenRefusesToClearTheDataAndCloses() throws Exception {
        Application app = TestHost.newDevice();
        // The manage-space activity is declared in the manifest, and the assertion below fails if
        // the application info carries none.
        String manageSpace = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName;
        assertNotNull(manageSpace);

        // Started by class name, as the system's storage screen would start it.
        Activity screen = TestHost.start(new Intent().setClassName(app, manageSpace)).get();

        assertEquals(app.getString(R.string.message_cannot_clear_data), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
