/*
 * A Robolectric test of a first launch against a running AssessmentServer. SplashScreen must come
 * first and hand over to OnlineModeLauncherActivity. By then config.data and app_v_2.xml must be
 * in the content folder, and AppUrls must report the server's base URL. stopServer runs after each
 * test.
 */
package com.quavora.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.UtilityFunctions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AssessmentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherGetsThroughStartUpAndOpensTheOnlineLauncher() throws Exception {
        server = TestHost.startServer();
        Application app = TestHost.newDevice();

        Activity splash = TestHost.launch().get();
        assertTrue(splash instanceof SplashScreen);

        Intent next = TestHost.waitForNextActivity(splash, 30000);
        // Asserting here means a missing next activity fails cleanly instead of throwing at
        // getComponent.
        assertNotNull(next);
        assertEquals(OnlineModeLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(UtilityFunctions.getAssessmentContentPath(app), "config.data").exists());
        assertTrue(new File(UtilityFunctions.getAssessmentContentPath(app), "app_v_2.xml").exists());
        // The app must resolve the server's address to the base URL of this server.
        assertEquals(server.getBaseUrl(), AppUrls.getServerBaseUrl());
    }
}
