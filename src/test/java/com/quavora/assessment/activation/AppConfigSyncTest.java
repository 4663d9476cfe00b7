/*
 * Tests the activation package's config loading and network helpers under Robolectric. writeConfig
 * puts text into config.data in the assessment content folder, and AppConfigSync.loadAppConfig
 * reads it into the static fields of AppConfig and AppUrls. Because those fields are static they
 * can carry over between tests, so the failure test resets AppUrls before loading. The other tests
 * fetch from a local AssessmentServer or write a file to a path that cannot be opened.
 */
package com.quavora.assessment.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.AssessmentServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigSyncTest {

    /**
     * The Robolectric application, which supplies the files and content folders used below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void writeConfig(String text) throws Exception {
        File dir = new File(UtilityFunctions.getAssessmentContentPath(context));
        // The content folder may not exist yet in a fresh test environment, and Files.write does
        // not create parent folders.
        dir.mkdirs();
        Files.write(new File(dir, "config.data").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadAppConfigSetsFlagsAndUrlsFromConfigData() throws Exception {
        writeConfig("common.assessment-base-url=http://127.0.0.1:8089/\n"
                + "common.quavora-base-url=http://127.0.0.1:8089/q/\n"
                + "admin.sync-time={assessment-base-url}admin/sync-time\n"
                + "admin.get-app-salt={quavora-base-url}admin/get-app-salt\n"
                + "admin.upload-min-android-version=21\n"
                + "admin.download-min-android-version=99\n"
                + "online.pages=test->exam.html\n"
                + "common.is-rotation-allowed=1\n"
                + "common.enable-question-navigation-panel=0\n"
                + "online.test-enable-cross-on-page=exam\n"
                + "a=b=c\n");

        assertTrue(AppConfigSync.loadAppConfig(context, true));

        assertTrue(AppConfig.configLoaded);
        assertTrue(AppConfig.uploadAllowed);
        assertFalse(AppConfig.downloadAllowed);
        assertTrue(AppConfig.rotationAllowed);
        assertFalse(AppConfig.questionNavigationPanelEnabled);
        assertEquals("exam.html", AppConfig.pages.get("test"));
        assertEquals("exam", AppConfig.enableCrossOnPage);
        assertTrue(AppUrls.isConfigured());
        assertEquals("http://127.0.0.1:8089/", AppUrls.getServerBaseUrl());
        assertEquals("http://127.0.0.1:8089/admin/sync-time", AppUrls.getSyncWithServerTimeUrl());
        assertEquals("http://127.0.0.1:8089/q/admin/get-app-salt", AppUrls.getAppSaltUrl());
    }

    @Test
    public void loadAppConfigFailsWithoutConfigData() {
        // AppUrls is static, so it is reset to make isConfigured reflect only this load and not an
        // earlier test's.
        AppUrls.reset();
        // Removed in case it exists, so that loadAppConfig has no config.data to read.
        new File(UtilityFunctions.getAssessmentContentPath(context), "config.data").delete();
        assertFalse(AppConfigSync.loadAppConfig(context, true));
        assertFalse(AppUrls.isConfigured());
    }

    @Test
    public void aPlainHttpAddressThatMentionsHttpsIsFetchedAndNothingIsSavedBeforeAFetch() throws Exception {
        AssessmentServer server = AssessmentServer.start(0);
        try {
            File saved = new File(context.getFilesDir(), "assessment.css");
            // The address is plain http even though its query mentions https; the test expects it
            // to be fetched over plain http as given.
            FileDownloader downloader = new FileDownloader(-1, server.getBaseUrl() + "/content/css/assessment.css?from=https", saved.getPath());
            // Before any fetch, saveToFile returns false, so no file is written ahead of a
            // download.
            assertFalse(downloader.saveToFile(context));
            assertTrue(downloader.downloadAndSave(context));
            assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("font-family"));
            String syncTime = server.getBaseUrl() + "/quavora/admin/sync-time";
            // Both the GET and the POST to the plain-http sync-time address are expected to return
            // 1, with a body that also mentions https.
            assertEquals(1, ServerRequest.sendGet(context, new JSONObject().put("note", "https"), syncTime, new StringBuilder()));
            assertEquals(1, ServerRequest.sendPost(context, new JSONObject().put("note", "https"), syncTime, new StringBuilder(), null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void saveToFileFailsWhenTheFileCannotBeOpened() throws Exception {
        // A plain empty file named content sits where a folder is needed, so content/config.data
        // cannot be opened and saveToFile must return false.
        File notAFolder = new File(context.getFilesDir(), "content");
        Files.write(notAFolder.toPath(), new byte[0]);
        assertFalse(UtilityFunctions.saveToFile(context, "a=b\n", new File(notAFolder, "config.data").getPath(), -1));
    }
}
