/*
 * Keeps the server endpoint URLs in static state for the rest of the app. configure is called from
 * loadAppConfig with URLs whose placeholders are already filled. It stores them, records the
 * assessment base URL, then applies the "settings" server preference, which can swap the base URL
 * inside every stored URL. Getters read the map by key and return null for keys that were never
 * stored, and for all keys before configure or after reset.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavora.assessment.data.AppSettingKey;
import com.quavora.assessment.data.ServerConfigKey;

import java.util.HashMap;
import java.util.Map;

public class AppUrls {
    private static String defaultBaseUrl;
    private static String serverBaseUrl;
    private static final Map<ServerConfigKey, String> urlsByKey = new HashMap<>();
    private static boolean configured;

    public static String getServerBaseUrl() {
        return serverBaseUrl;
    }

    /**
     * Chooses the fixed alternate address when the Server preference is true, otherwise the
     * configured default. When the choice changes, the old base text is replaced inside every
     * stored URL. Calling it again with the same preference changes nothing, and toggling the
     * preference swaps the base back.
     */
    public static void applyServerSetting(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean serverFromPrefs = preferences.getBoolean(AppSettingKey.Server.getKeyString(), AppSettingKey.Server.isDefaultTrue());
        String previousServerUrl = serverBaseUrl;
        serverBaseUrl = serverFromPrefs ? "https://beta2.exam-platform.example/" : defaultBaseUrl;
        // A null previous base, as before the first configure, skips the replacement.
        if (serverBaseUrl != null && !serverBaseUrl.equals(previousServerUrl)) {
            replaceBaseUrl(previousServerUrl);
        }
    }

    private static void replaceBaseUrl(String source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        for (Map.Entry<ServerConfigKey, String> entry : urlsByKey.entrySet()) {
            // Putting to a key that already exists is not a structural change, so this does not
            // break the iteration.
            urlsByKey.put(entry.getKey(), entry.getValue().replace(source, serverBaseUrl));
        }
    }

    public static boolean configure(Context context, String assessmentUrl, Map<ServerConfigKey, String> urls) {
        // Both fields start equal, so applyServerSetting sees the default as the previous base and
        // can replace it.
        serverBaseUrl = assessmentUrl;
        defaultBaseUrl = assessmentUrl;
        urlsByKey.clear();
        urlsByKey.putAll(urls);
        applyServerSetting(context);
        // Needs non-empty base URLs and at least one stored endpoint. An empty map fails even when
        // the base URL is valid.
        configured = !(defaultBaseUrl == null || defaultBaseUrl.isEmpty()) && !(serverBaseUrl == null || serverBaseUrl.isEmpty()) && !urlsByKey.isEmpty();
        return configured;
    }

    public static String getSyncWithServerTimeUrl() {
        return urlsByKey.get(ServerConfigKey.SyncWithServerTimeURL);
    }

    public static String getLogMessageUrl() {
        return urlsByKey.get(ServerConfigKey.LogMessageURL);
    }

    public static String getRegisterDeviceUrl() {
        return urlsByKey.get(ServerConfigKey.RegisterDeviceURL);
    }

    public static String getUpdateCandidateDetailsUrl() {
        return urlsByKey.get(ServerConfigKey.UpdateCandidateDetailsURL);
    }

    public static String getActivateDeviceUrl() {
        return urlsByKey.get(ServerConfigKey.ActivateDeviceURL);
    }

    public static String getOnDeviceUpdatedUrl() {
        return urlsByKey.get(ServerConfigKey.OnDeviceUpdatedURL);
    }

    public static String getAppSaltUrl() {
        return urlsByKey.get(ServerConfigKey.GetAppSaltURL);
    }

    public static String getScheduleCandidateUrl() {
        return urlsByKey.get(ServerConfigKey.ScheduleCandidateURL);
    }

    public static String getVerifyAccessUrl() {
        return urlsByKey.get(ServerConfigKey.VerifyAccessURL);
    }

    public static String getLogSensorStateUrl() {
        return urlsByKey.get(ServerConfigKey.LogSensorStateURL);
    }

    public static String getLoginCandidateUrl() {
        return urlsByKey.get(ServerConfigKey.LoginCandidateURL);
    }

    public static String getUploadLogsUrl() {
        return urlsByKey.get(ServerConfigKey.UploadLogsURL);
    }

    public static String getDeleteCandidateUrl() {
        return urlsByKey.get(ServerConfigKey.DeleteCandidateURL);
    }

    public static boolean isConfigured() {
        return configured;
    }

    /**
     * Clears only the flag and the map; both base URLs keep their values until the next configure.
     */
    public static void reset() {
        configured = false;
        urlsByKey.clear();
    }
}
