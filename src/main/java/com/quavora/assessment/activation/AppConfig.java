package com.quavora.assessment.activation;

import com.quavora.assessment.data.AppSettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Static holder of the flags read from config.data by AppConfigSync.loadAppConfig. The flags that
 * config.data does not carry keep the values set here.
 */
public class AppConfig {
    public static boolean configLoaded;

    // Each is true when the device's Android version meets the minimum that config.data gives.
    public static boolean uploadAllowed;
    public static boolean downloadAllowed;
    public static boolean onlineCandidateAllowed;
    public static boolean offlineCandidateAllowed;

    /** Online pages by name, from "online.pages" entries of the form "name->page". */
    public static final Map<String, String> pages = new HashMap<>();
    public static String enableCrossOnPage;
    public static boolean submitOnCross;
    public static boolean rotationAllowed;
    public static boolean questionNavigationPanelEnabled;
    public static boolean forwardQuestionNavigationEnabled;
    public static boolean markQuestionVisitedInNavigationPanel;

    /** This build talks to the server, so the clock is checked against server time. */
    public static boolean isOnline = true;

    // The launcher's admin button needs one of these; this build has the admin mode only.
    public static boolean adminModeAvailable = true;
    public static boolean expertModeAvailable = false;

    // SettingsActivity's boxes default to the same values that LauncherActivity reads.
    public static boolean adminEnabledByDefault = AppSettingKey.EnableAdmin.isDefaultTrue();
    public static boolean adminForcedOn = false;
    public static boolean candidateOfflineEnabledByDefault = AppSettingKey.EnableCandidateOffline.isDefaultTrue();
    public static boolean candidateOnlineEnabledByDefault = AppSettingKey.EnableCandidateOnline.isDefaultTrue();
}
