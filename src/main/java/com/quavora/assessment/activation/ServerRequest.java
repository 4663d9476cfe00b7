package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavora.assessment.R;
import com.quavora.assessment.VersionChecker;
import com.quavora.assessment.data.AppPreferenceKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers that return 1, 2 or 3 instead of throwing, plus the salt request built on
 * them. All of them block on network I/O.
 */
public class ServerRequest {

    /**
     * Sends a GET request to a URL (http or https) and reads the response into the response StringBuilder.
     *
     * @param appContext - which generally refers to your Application object, not the Activity object
     * @param jsonData   - a JSON Object whose entries are sent as query parameters
     * @param apiPHPUrl  - a String that contains the server script URL
     * @param response   - a StringBuilder for getting response from the server
     * @return - 1 success ; 2 - timeout or unknown host ; 3 failed
     * <p>
     * Errors are logged.
     * <p>
     * Has to be called from a thread other than the main thread.
     */
    public static int sendGet(Context appContext, JSONObject jsonData, String apiPHPUrl, StringBuilder response) {
        URL url;
        URLConnection urlConnection = null;

        InputStreamReader streamReader = null;
        BufferedReader in = null;

        try {
            // Parameters go into the URL, and an empty object leaves the bare URL. A null jsonData
            // throws here, and the call returns 3.
            StringBuilder sb = new StringBuilder(apiPHPUrl);
            if (jsonData.length() > 0) {
                sb.append("?");
                sb.append(buildQueryString(jsonData));
            }
            url = new URL(sb.toString());

            // Both branches open the connection the same way, and only the cast used to set the
            // method differs. If the cast does not match the connection class, it throws and the
            // call returns 3.
            if ("https".equals(url.getProtocol())) {
                urlConnection = url.openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("GET");
            } else {
                urlConnection = url.openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("GET");
            }

            // Only connecting is bounded here, to 10 000 ms. A SocketTimeoutException from any
            // phase still returns 2.
            urlConnection.setConnectTimeout(10000);

            streamReader = new InputStreamReader(urlConnection.getInputStream());
            in = new BufferedReader(streamReader);
            String inputLine;
            // readLine drops line terminators, so a body "a\nb" arrives as "ab". The caller's
            // builder is appended to, never cleared.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            return 1;

        } catch (UnknownHostException | SocketTimeoutException ex) {
            // There is no return here, so after finally the method reaches return 2 below.
            LoggingFunctions.logError(appContext, ex.getMessage(), "getPostResponse", "BackgroundServerFunctions", -1);
        } catch (Exception ex) {
            LoggingFunctions.logError(appContext, ex.getMessage(), "getPostResponse", "BackgroundServerFunctions", -1);

            return 3;
        } finally {
            // in and streamReader are still null if the failure came before reading. The exception
            // that causes is swallowed like any other close failure.
            try {
                in.close();
            } catch (Exception e) {
                //DO nothing
            }
            try {
                streamReader.close();
            } catch (Exception e) {
                //DO nothing
            }
            if (urlConnection != null) {
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).disconnect();
                } else {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }
        }
        // Reached only from the timeout or unknown-host catch.
        return 2;
    }

    /**
     * Posts form data to a URL (http or https) and reads the response into the response StringBuilder.
     *
     * @param appContext - which generally refers to your Application object, not the Activity object
     * @param jsonData   - a JSON Object whose entries are sent as query parameters
     * @param appUrl     - a String that contains the server script URL
     * @param response   - a StringBuilder for getting response from the server
     * @param formData   - form data to send to server
     * @return - 1 success ; 2 - timeout or unknown host ; 3 failed
     * <p>
     * Errors are logged.
     * <p>
     * Has to be called from a thread other than the main thread.
     */
    public static int sendPost(Context appContext, JSONObject jsonData, String appUrl, StringBuilder response, Map<String, String> formData) {
        URL url;
        URLConnection urlConnection = null;

        OutputStream os = null;

        BufferedWriter writer = null;
        BufferedReader in = null;

        try {
            // jsonData goes into the URL for POST too. An empty result adds no "?".
            StringBuilder sbQuery = buildQueryString(jsonData);
            StringBuilder sb = new StringBuilder(appUrl);
            if (sbQuery.length() > 0) {
                sb.append("?");
                sb.append(sbQuery.toString());
            }
            url = new URL(sb.toString());

            if ("https".equals(url.getProtocol())) {
                urlConnection = url.openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            } else {
                urlConnection = url.openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }

            urlConnection.setConnectTimeout(10000);

            // Without form data no body is written.
            if (formData != null && !formData.isEmpty()) {
                StringBuilder formQueryStringBuilder = buildFormData(formData);
                // setDoOutput must come before getOutputStream, which otherwise throws
                // ProtocolException. The request method is already set before any connection
                // exists.
                urlConnection.setDoOutput(true);

                os = urlConnection.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(formQueryStringBuilder.toString());
                writer.flush();
            }

            // If a body was written, the connection is already open and this call does nothing.
            urlConnection.connect();

            InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
            in = new BufferedReader(streamReader);
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            return 1;

        } catch (UnknownHostException | SocketTimeoutException ex) {
            LoggingFunctions.logError(appContext, ex.getMessage(), "getPostResponse", "BackgroundServerFunctions", -1);

            return 2;
        } catch (Exception ex) {
            // Falls through to return 3 after finally.
            LoggingFunctions.logError(appContext, ex.getMessage(), "getPostResponse", "BackgroundServerFunctions", -1);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {

                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {

                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {

                }
            }
            if (urlConnection != null) {
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).disconnect();
                } else {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }
        }

        return 3;
    }

    /**
     * Keys are appended as-is and only values are URL-encoded, so {name=a b} gives "name=a+b".
     * Pairs follow the map's iteration order, joined by "&" with none before the first. An empty
     * map gives an empty builder.
     */
    private static StringBuilder buildFormData(Map<String, String> formData) {
        StringBuilder allFormData = new StringBuilder();
        Iterator<String> it = formData.keySet().iterator();

        try {
            // Build the url-encoded form body from all the entries
            if (it.hasNext()) {
                String key = it.next();
                allFormData.append(key);
                allFormData.append("=");
                allFormData.append(URLEncoder.encode(formData.get(key), "UTF-8"));
            }
            while (it.hasNext()) {
                String key = it.next();
                allFormData.append("&");
                allFormData.append(key);
                allFormData.append("=");
                allFormData.append(URLEncoder.encode(formData.get(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException exce) {
            // ignore
        }
        return allFormData;
    }

    /**
     * Same format built from a JSONObject. Each value goes through String.valueOf first, so 4
     * becomes "4" and JSONObject.NULL becomes "null". An empty object gives "", which callers
     * treat as no query.
     */
    private static StringBuilder buildQueryString(JSONObject jsonData) throws UnsupportedEncodingException, JSONException {
        StringBuilder allData = new StringBuilder();
        Iterator<String> it = jsonData.keys();
        if (it.hasNext()) {
            // Build the query string with all the request data
            String key = it.next();
            allData.append(key);
            allData.append("=");
            allData.append(URLEncoder.encode(String.valueOf(jsonData.get(key)), "UTF-8"));
            while (it.hasNext()) {
                key = it.next();
                allData.append("&");
                allData.append(key);
                allData.append("=");
                allData.append(URLEncoder.encode(String.valueOf(jsonData.get(key)), "UTF-8"));
            }
        }
        return allData;
    }

    /**
     * Requests the application salt from the server, or reuses the cached one if it was checked within the last day.
     * Has to be called from a thread other than the main thread.
     *
     * @param appContext              -
     * @param salt                    - receives the salt
     * @param status                  - receives error or server messages
     * @param currentVersionAvailable - receives the app version reported by the server, may be null
     * @return true means a salt is available
     */
    public static boolean requestSalt(Context appContext, StringBuilder salt, StringBuilder status, StringBuilder currentVersionAvailable) {
        String expiresString;
        SharedPreferences sharedPrefs;
        StringBuilder response = new StringBuilder();
        sharedPrefs = appContext.getSharedPreferences("state", Context.MODE_PRIVATE);
        boolean success = false;
        // The stored token is reused only if it is non-empty and the last recorded check is under
        // 86 400 000 ms (24 h) old. That time is written only at the end, after a successful reply
        // that carries a version string.
        if (!AppConstants.currentAuthToken.isEmpty()) {
            // get time from shared pref for the time when last check happened
            long checkedTime = sharedPrefs.getLong(AppPreferenceKey.AppUpgradeCheckTime.getKeyString(),
                    AppPreferenceKey.AppUpgradeCheckTime.getDefaultMillis());

            if (checkedTime + 86400000L > (new Date().getTime())) {
                // cached salt is still fresh, no server request needed
                salt.append(AppConstants.currentAuthToken);
                return true;
            }
        }

        Map<String, String> dataDetails = new HashMap<>();

        // Prepare hackchecker string and then JSON data
        dataDetails.put("appid", String.valueOf(10038));
        dataDetails.put("ver", VersionChecker.getVersionName(appContext));
        dataDetails.put("v", "4");
        expiresString = String.valueOf(UtilityFunctions.getTicksAfterMinutes(5));
        dataDetails.put("expires", expiresString);

        JSONObject data = null;
        try {
            data = new JSONObject();
            // The hash covers only the dataDetails values, sorted by key, together with
            // expiresString. "hk" and "response" are added outside it, so any field meant to be
            // covered must be in dataDetails before this line.
            String hk = AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(dataDetails), expiresString);
            data.put("hk", hk);
            Set<String> keys = dataDetails.keySet();

            for (String k : keys) {
                data.put(k, dataDetails.get(k));
            }
            data.put("response", "json");
        } catch (Exception excep) {
            LoggingFunctions.logWarning(appContext, excep.getMessage(), "getApplicationSalt", "BackgroundServerFunctions",
                    -1);
        }

        try {
            int res = sendGet(appContext, data, AppUrls.getAppSaltUrl(), response);
            switch (res) {
                case 1: // TOKEN OK
                    // Get salt from the response
                    JSONObject jsonResponse = new JSONObject(response.toString());

                    if (jsonResponse.has("slt")) {
                        String saltReceivedAndVerified;
                        String saltResponseReceived = jsonResponse.getString("slt");

                        saltReceivedAndVerified = saltResponseReceived;
                        salt.append(saltReceivedAndVerified);

                        // Later calls return this value directly while the stored check time stays
                        // inside the 24 h window.
                        AppConstants.currentAuthToken = saltReceivedAndVerified;
                        success = true;
                    }

                    // capture server version and message
                    if (currentVersionAvailable != null) {
                        // optString gives "" when "ver" is missing, which leaves the builder
                        // unchanged and skips the timestamp save below.
                        currentVersionAvailable.append(jsonResponse.optString("ver"));
                    }

                    if (jsonResponse.has("msg")) {
                        // A server message is passed on even when the salt was received.
                        status.append(jsonResponse.getString("msg"));
                    }
                    break;
                case 2: // NO NETWORK
                    status.append(appContext.getString(R.string.message_network_err));
                    break;
                default:
                    status.append(appContext.getString(R.string.message_error_gtappslt));
                    break;
            }

        } catch (Exception excep) {
            status.append(appContext.getString(R.string.message_error_gtappslt));
            LoggingFunctions.logError(appContext, excep.getMessage(), "getApplicationSalt", "BackgroundServerFunctions",
                    -1);
        }

        // Makes status non-empty on every failure. For example, a reply with neither "slt" nor
        // "msg" gives the error text plus ",tcks:" and the expires value.
        if (!success && status.length() == 0) {
            status.append(appContext.getString(R.string.message_error_gtappslt));
            status.append(",tcks:");
            status.append(expiresString);
        }

        boolean hasNewVersionAvailable;
        if (success) {
            hasNewVersionAvailable = currentVersionAvailable != null && currentVersionAvailable.length() > 0;
        } else {
            // status cannot be empty here after the block above, so this is always false on
            // failure.
            hasNewVersionAvailable = status.length() == 0;
        }

        // if appUpdate is checked successfully then do save the time including version available stored until next check
        if (hasNewVersionAvailable &&
                currentVersionAvailable != null && currentVersionAvailable.length() > 0) {
            // The check time and the version are therefore saved only on success with a non-empty
            // version string.
            appContext.getSharedPreferences("state", Context.MODE_PRIVATE).edit().
                    putLong(AppPreferenceKey.AppUpgradeCheckTime.getKeyString(), new Date().getTime()).apply();
            appContext.getSharedPreferences("state", Context.MODE_PRIVATE).edit().
                    putString(AppPreferenceKey.AppVersionAvailable.getKeyString(), currentVersionAvailable.toString()).apply();
        }
        return (success);
    }
}
