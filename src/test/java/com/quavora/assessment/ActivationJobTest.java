/*
 * Robolectric tests of device activation against a local AssessmentServer. Each test starts the
 * server, begins from TestHost.newDevice and drives DeviceActivationActivity through its views:
 * email and PIN, username and password, skip, and the two retry buttons. The checks cover the
 * activity started next, the latest toast, ActivationHelper's remaining trials, DeviceStateStore
 * and the files under the assessment content path. The next and signIn helpers are shared by most
 * tests, and stopServer runs after each one.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quavora.assessment.activation.ActivationHelper;
import com.quavora.assessment.activation.DeviceStateStore;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AppPreferenceKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    /**
     * Each test sets this. A test that stops the server itself sets it back to null, so stopServer
     * does not stop it a second time.
     */
    private AssessmentServer server;

    @After
    public void stopServer() {
        // This is null after aServerThatIsNotRunningGivesTheAppsError, which stops the server and
        // clears the field itself.
        if (server != null) {
            server.stop();
        }
    }

    private static String next(Activity activity) {
        // Waits up to 30 seconds. A null result means no activity was started, and it is passed on
        // as null rather than dereferenced.
        Intent intent = TestHost.waitForNextActivity(activity, 30000);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Only fills the two fields and clicks. The activity's own checks decide what is sent, so bad
     * input is refused before any request, as anInvalidEmailOrAPinOfTheWrongLengthSendsNothing
     * shows.
     */
    private static void signIn(DeviceActivationActivity activation, String email, String pin) {
        ((TextView) activation.findViewById(R.id.email_edittext)).setText(email);
        ((TextView) activation.findViewById(R.id.activation_pin_edittext)).setText(pin);
        activation.findViewById(R.id.button_activation).performClick();
    }

    @Test
    public void activationWithEmailAndPinOpensTheLauncherAndASecondStartGoesStraightThere() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();

        // Takes the fresh device through activation. Afterwards it counts as activated and the
        // offline page sits in the content folder.
        TestHost.activateDevice();
        assertTrue(DeviceStateStore.isDeviceActivated(app));
        assertTrue(new File(UtilityFunctions.getAssessmentContentPath(app), "offline_assessment.html").exists());
        // The stylesheet's relative image is fetched and the stylesheet still points at it.
        File css = new File(UtilityFunctions.getAssessmentContentPath(app), "css/assessment.css");
        // The downloaded stylesheet must still hold its relative reference unchanged.
        assertTrue(new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8).contains("url(../pics/mark.svg)"));
        // The reference resolves from the css folder: css/../pics/mark.svg is pics/mark.svg. So
        // the image must be saved beside the css folder, at the path the stylesheet expects.
        assertTrue(new File(css.getParentFile(), "../pics/mark.svg").exists());

        // A second launch of the now activated device goes from the splash screen to
        // DeviceActivationActivity.
        Activity splash = TestHost.launch().get();
        Intent toActivation = TestHost.waitForNextActivity(splash, 30000);
        assertEquals(DeviceActivationActivity.class.getName(), toActivation.getComponent().getClassName());
        // Started from the captured intent, the activation screen goes on to LauncherActivity
        // without any sign-in.
        assertEquals(LauncherActivity.class.getName(), next(TestHost.start(toActivation).get()));
    }

    @Test
    public void activationWithUsernameAndPasswordOpensTheLauncher() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        DeviceActivationActivity activation = TestHost.openActivation();

        // Tapping the mode text switches the form to username and password. The visibility check
        // makes sure the switch happened before typing.
        activation.findViewById(R.id.textview_activationmode).performClick();
        assertEquals(View.VISIBLE, activation.findViewById(R.id.username_edittext).getVisibility());
        ((TextView) activation.findViewById(R.id.username_edittext)).setText("proctor1");
        ((TextView) activation.findViewById(R.id.password_edittext)).setText("secret1");
        activation.findViewById(R.id.button_activation).performClick();

        assertEquals(LauncherActivity.class.getName(), next(activation));
    }

    @Test
    public void wrongPinsAreRefusedWithTheTriesLeftUntilNoneRemain() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        DeviceActivationActivity activation = TestHost.openActivation();

        signIn(activation, "proctor@example.com", "111111");
        // One wrong PIN costs one try: from the 3 that a fresh device has, 2 remain. waitFor polls
        // because the refusal comes back from the server later.
        TestHost.waitFor(() -> ActivationHelper.getRemainingTrials() == 2, 20000);
        assertEquals(app(activation).getString(R.string.message_invalid_credentials), ShadowToast.getTextOfLatestToast());
        // The button stays usable while tries remain.
        assertTrue(activation.findViewById(R.id.button_activation).isEnabled());

        signIn(activation, "proctor@example.com", "222222");
        TestHost.waitFor(() -> ActivationHelper.getRemainingTrials() == 1, 20000);
        signIn(activation, "proctor@example.com", "333333");
        // The third wrong PIN leaves 0 tries.
        TestHost.waitFor(() -> ActivationHelper.getRemainingTrials() == 0, 20000);
        assertEquals(app(activation).getString(R.string.message_exhausted_trials), ShadowToast.getTextOfLatestToast());
        // With no tries left the button is disabled, the device stays unactivated and no screen
        // follows within 500 ms.
        assertFalse(activation.findViewById(R.id.button_activation).isEnabled());
        assertFalse(DeviceStateStore.isDeviceActivated(activation));
        assertNull(TestHost.waitForNextActivity(activation, 500));
    }

    @Test
    public void anInvalidEmailOrAPinOfTheWrongLengthSendsNothing() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        DeviceActivationActivity activation = TestHost.openActivation();

        // "proctor@" has no domain, so it is refused as an email before the PIN is looked at.
        signIn(activation, "proctor@", "123456");
        assertEquals(activation.getString(R.string.message_on_error_email), ShadowToast.getTextOfLatestToast());
        // "12345" has five digits, so it is refused on length.
        signIn(activation, "proctor@example.com", "12345");
        assertEquals(activation.getString(R.string.message_on_error_activation_pin), ShadowToast.getTextOfLatestToast());

        assertTrue(activation.findViewById(R.id.button_activation).isEnabled());
        // Still 3 tries: neither attempt reached the server.
        assertEquals(3, ActivationHelper.getRemainingTrials());
        assertNull(TestHost.waitForNextActivity(activation, 1000));
    }

    @Test
    public void skipOpensTheOnlineLauncher() throws Exception {
        server = TestHost.startServer();
        TestHost.newDevice();
        DeviceActivationActivity activation = TestHost.openActivation();

        // Skipping needs no credentials and leads to the online launcher, not the offline one.
        activation.findViewById(R.id.btn_skip).performClick();

        assertEquals(OnlineModeLauncherActivity.class.getName(), next(activation));
    }

    @Test
    public void theResourceDownloadRetryFetchesTheResourcesAgain() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        TestHost.activateDevice();
        File page = new File(UtilityFunctions.getAssessmentContentPath(app), "offline_assessment.html");
        // Deleting the page and clearing ResourcesSynced makes the next launch sync the resources
        // again.
        assertTrue(page.delete());
        app.getSharedPreferences("state", 0).edit().putBoolean(AppPreferenceKey.ResourcesSynced.getKeyString(), false).commit();
        // The stored resource list points at files the server does not have, so the sync fails.
        Path list = new File(UtilityFunctions.getAssessmentContentPath(app), "app_v_2.xml").toPath();
        // The original list is kept in resources so it can be restored before the retry.
        String resources = new String(Files.readAllBytes(list), StandardCharsets.UTF_8);
        // Replacing "/content" with "/missing" in the stored list makes each resource fetch fail.
        Files.write(list, resources.replace("/content", "/missing").getBytes(StandardCharsets.UTF_8));

        Activity splash = TestHost.launch().get();
        DeviceActivationActivity activation = (DeviceActivationActivity) TestHost.start(TestHost.waitForNextActivity(splash, 30000)).get();
        View retry = activation.findViewById(R.id.button_download_resources);
        // The retry button must be both shown and enabled before it can be pressed.
        assertTrue(TestHost.waitFor(() -> retry.getVisibility() == View.VISIBLE && retry.isEnabled(), 30000));
        assertEquals(activation.getString(R.string.message_resources_download_failed), ShadowToast.getTextOfLatestToast());

        // The list is restored first, so the second sync can succeed.
        Files.write(list, resources.getBytes(StandardCharsets.UTF_8));
        retry.performClick();

        assertEquals(LauncherActivity.class.getName(), next(activation));
        // The launcher opens only after the deleted page has been fetched again.
        assertTrue(page.exists());
    }

    @Test
    public void aServerThatIsNotRunningGivesTheAppsError() throws Exception {
        // The server is started and then stopped, so the app meets an address where nothing
        // answers. The field is cleared so stopServer leaves it alone.
        server = TestHost.startServer();
        server.stop();
        server = null;
        TestHost.newDevice();

        Activity splash = TestHost.launch().get();

        // The failure arrives as a dialog, not as a new screen.
        assertTrue(TestHost.waitFor(() -> TestHost.shownDialog() != null, 30000));
        assertTrue(TestHost.texts(TestHost.shownDialog().getWindow().getDecorView())
                .contains(splash.getString(R.string.message_try_again_on_error)));
        // The splash screen stays open behind the dialog, so the user can try again.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void retryRunsTheFailedStepAgainOnceTheServerIsBack() throws Exception {
        server = TestHost.startServer();
        // The port is kept so that a new server can answer at the address the app already uses.
        int port = server.getPort();
        TestHost.newDevice();
        // The first launch, with the server up, reaches the online launcher. The server is then
        // stopped before proctored mode asks for activation.
        Activity online = TestHost.start(TestHost.waitForNextActivity(TestHost.launch().get(), 30000)).get();
        server.stop();
        ((OnlineModeLauncherActivity) online).proctoredMode(null);
        DeviceActivationActivity activation = (DeviceActivationActivity) TestHost.start(TestHost.waitForNextActivity(online, 5000)).get();
        View retry = activation.findViewById(R.id.button_download_config);
        // The configuration download fails, so its retry button appears.
        assertTrue(TestHost.waitFor(() -> retry.getVisibility() == View.VISIBLE, 30000));
        // The activation button stays hidden while the configuration is missing.
        assertEquals(View.GONE, activation.findViewById(R.id.button_activation).getVisibility());

        // A new server on the same port stands in for the one that was stopped.
        server = AssessmentServer.start(port);
        retry.performClick();

        // Once the retry succeeds, the two buttons swap back.
        assertTrue(TestHost.waitFor(() -> activation.findViewById(R.id.button_activation).getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.GONE, retry.getVisibility());
        // "123456" is the PIN the server accepts here, so sign-in succeeds.
        signIn(activation, "proctor@example.com", "123456");
        assertEquals(LauncherActivity.class.getName(), next(activation));
    }

    @Test
    public void aDeviceWithoutAnIdentifierIsRefusedAndGoesNoFurther() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();
        // An empty ANDROID_ID gives the device no identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        Activity online = TestHost.start(TestHost.waitForNextActivity(TestHost.launch().get(), 30000)).get();
        ((OnlineModeLauncherActivity) online).proctoredMode(null);
        DeviceActivationActivity activation = (DeviceActivationActivity) TestHost.start(TestHost.waitForNextActivity(online, 5000)).get();
        // Its condition never holds, so this is a fixed 1-second wait for the activity to react.
        TestHost.waitFor(() -> false, 1000);

        assertTrue(activation.isFinishing());
        assertEquals(activation.getString(R.string.message_unsupported_device), ShadowToast.getTextOfLatestToast());
        // The progress text stays empty: nothing was started for this device.
        assertEquals("", ((TextView) activation.findViewById(R.id.progress_textview)).getText().toString());
    }

    /**
     * Used by wrongPinsAreRefusedWithTheTriesLeftUntilNoneRemain to read strings from the
     * application.
     */
    private static Application app(Activity activity) {
        return activity.getApplication();
    }
}
