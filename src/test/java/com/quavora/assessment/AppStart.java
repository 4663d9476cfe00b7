package com.quavora.assessment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.AssessmentServer;

/**
 * The app's start, run by the README's command: the stand-in server and the launcher activity
 * under Robolectric, which plays the host (the system grants the permissions the app asks for).
 * It prints what the first screen shows and where it goes next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AssessmentServer server = TestHost.startServer();
        System.out.println("Stand-in server: " + server.getBaseUrl());
        TestHost.newDevice();

        ActivityController<Activity> launcher = TestHost.launch();
        Activity first = launcher.get();
        System.out.println("First screen: " + first.getClass().getSimpleName());
        System.out.print(TestHost.texts(first.getWindow().getDecorView()));

        Intent next = TestHost.waitForNextActivity(first, 30000);
        Dialog dialog = TestHost.shownDialog();
        if (next == null) {
            System.out.println("It stays there" + (dialog == null ? "." : ", showing:"));
            if (dialog != null) {
                System.out.print(TestHost.texts(dialog.getWindow().getDecorView()));
            }
        } else {
            Activity second = TestHost.start(next).get();
            TestHost.waitFor(() -> false, 2000);
            System.out.println("It goes to: " + second.getClass().getSimpleName());
            System.out.print(TestHost.texts(second.getWindow().getDecorView()));
        }
        server.stop();
    }
}
