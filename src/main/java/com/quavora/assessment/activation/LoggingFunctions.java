/*
 * Entry points for local logging by severity and for sending one log line to the server. The three
 * local methods replace a null message with "NULL" and pass a severity tag to writeEntry.
 * logToServer runs its network calls on the calling thread. It fetches a salt, builds a signed
 * parameter set with a short expiry, and posts the message text as a request header. Failures
 * inside it are logged as local warnings.
 */
package com.quavora.assessment.activation;

import android.content.Context;

import com.quavora.assessment.VersionChecker;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoggingFunctions {

    private static final String logFormat = String.format((Locale) null, "%%s$$%%s$$%%s$$%%s$$%%d$$%%s%s",System.getProperty("line.separator"));

    private static void writeEntry(String msg, String methodName,String className, String tags, int routineId, Context context) {
        return;
    }

    public static void logError(Context context, String msg, String methodName, String className, int routineId){
        writeEntry(msg == null ? "NULL": msg, methodName, className, "Error", routineId, context);
    }

    public static void logWarning(Context context, String msg, String methodName, String className, int routineId){
        writeEntry(msg == null ? "NULL": msg, methodName, className, "Warning", routineId, context);
    }

    public static void logActivity(Context context, String msg, String methodName, String className, int routineId){
        writeEntry(msg == null ? "NULL": msg, methodName, className, "Activity", routineId, context);
    }

    /**
     * Does nothing when no salt is returned, and ignores the response content.
     */
    public static void logToServer(final Context context, final String msg, final String methodName, final String className, final LogType logType, final int routineId, int extraInfo){
        StringBuilder salt = new StringBuilder(), saltMessage = new StringBuilder();
        ServerRequest.requestSalt(context, salt, saltMessage, null);
        if(salt.length() > 0) {
            String url = AppUrls.getLogMessageUrl();
            Map<String, String> parametersMap = new HashMap<>();
            JSONObject parameters = new JSONObject();
            try {
                // The enum's short value is boxed to get its decimal text, so Error is sent as
                // "16".
                parametersMap.put("logtype", ((Short) logType.value).toString());
                StringBuilder message = new StringBuilder();
                // Produces
                // "Class.methodName-msg$activated$selectedIndex$versionCode$sdk$epochMillis", for
                // example "A.b-oops$1$42$7$30$1700000000000".
                message.append(String.format("%s.%s-%s", className, methodName, msg));
                message.append("$");
                message.append((DeviceStateStore.isDeviceActivated(context) ? 1 : 0));
                message.append("$");
                message.append(AppConstants.selectedIndex);
                message.append("$");
                message.append(VersionChecker.getVersionCode(context));
                message.append("$");
                message.append(UtilityFunctions.getSdkVersion());
                message.append("$");
                message.append(new Date().getTime());
                String messageString = message.toString();
                // Text longer than 2048 characters is cut to its first 2047. For example, 3000
                // characters leave 2047.
                if (messageString.length() > 2048)
                    messageString = messageString.substring(0, 2047);
                parametersMap.put("appid", String.valueOf(10038));
                parametersMap.put("v", "3");
                parametersMap.put("expires", String.valueOf(UtilityFunctions.getTicksAfterMinutes(1)));
                // The hash covers only logtype, appid, v and expires, ordered by key. The message
                // travels in a request header outside the hash.
                parameters.put("hk", AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(parametersMap), salt.toString()));
                for (String key : parametersMap.keySet()) parameters.put(key, parametersMap.get(key));
                Map<String, String> headers = new HashMap<>();
                headers.put("message", messageString);
                StringBuilder responseContent = new StringBuilder();
                ServerRequest.sendPost(context,parameters,url,responseContent,headers);
            } catch (Exception e) {
                // This uses the local logWarning, not logToServer, so a failure here never
                // triggers another server call.
                logWarning(context, e.getMessage(), "logToServer", "LoggingFunctions", -1);
            }
        }
    }

    /**
     * Each type is sent as its numeric value, held as a short.
     */
    public enum LogType {
        Log(1),
        Error(16),
        Learning(64),
        Activity(128);
        final short value;
        LogType(int value)
        {
            this.value = (short)value;
        }
    }
}
