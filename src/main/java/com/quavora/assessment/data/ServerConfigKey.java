/*
 * Binds each server configuration entry to its dotted text name and resolves names received as
 * text back to entries. A static map, filled once when the enum class initialises, turns fromKey
 * into a single hash lookup instead of a scan over values().
 */
package com.quavora.assessment.data;

import java.util.HashMap;
import java.util.Map;

public enum ServerConfigKey {
    MinAppVersion("common.app-min-version"),
    QuavoRaBaseURL("common.quavora-base-url"),
    AssessmentBaseURL("common.assessment-base-url"),
    LogMessageURL("common.logmessage"),
    SyncWithServerTimeURL("admin.sync-time"),
    GetAppSaltURL("admin.get-app-salt"),
    RegisterDeviceURL("admin.register-device"),
    ActivateDeviceURL("admin.activate-device"),
    OnDeviceUpdatedURL("admin.on-device-updated"),
    VerifyAccessURL("admin.verify-access"),
    UploadLogsURL("settings.upload-logs"),

    LoginCandidateURL("upload.login-candidate-suffix"),
    LogSensorStateURL("upload.log-sensor-state-suffix"),
    UpdateCandidateDetailsURL("upload.update-candidate-details"),
    DeleteCandidateURL("upload.delete-candidate"),
    ScheduleCandidateURL("download.schedule-candidate"),

    Pages("online.pages"),
    AllowedTimeZone("common.allowed-tz"),
    IsRotationAllowed("common.is-rotation-allowed"),
    EnableQuestionNavigationPanel("common.enable-question-navigation-panel"),
    ForwardQuestionNavigationEnabled("common.forward-question-navigation-enabled"),
    MarkQuestionVisitedInNavigationPanel("common.mark-question-visited-in-navigation-panel"),
    UploadMinAndroidVersion("admin.upload-min-android-version"),
    DownloadMinAndroidVersion("admin.download-min-android-version"),

    OfflineCandidateMinAndroidVersion("offline.candidate-min-android-version"),
    OnlineCandidateMinAndroidVersion("online.candidate-min-android-version"),
    EnableCrossOnPage("online.test-enable-cross-on-page"),
    SubmitOnCross("online.test-submit-on-cross"),
    ;

    private final String value;

    /**
     * Keyed by the dotted name; every constant's name is distinct, so no entry overwrites another
     * while the map is filled.
     */
    private static final Map<String, ServerConfigKey> lookUpMap = new HashMap<>();
    static {
        // Runs after all constants are constructed, so values() is already complete here.
        for (ServerConfigKey key :
                ServerConfigKey.values()) {
            lookUpMap.put(key.value, key);
        }
    }

    ServerConfigKey(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "common.allowed-tz" gives AllowedTimeZone, while
     * "COMMON.ALLOWED-TZ" or any unlisted name gives null.
     */
    public static ServerConfigKey fromKey(String key) {
        return lookUpMap.get(key);
    }

    public String getValue() {
        return value;
    }

}
