/*
 * Static helpers: one makes sure a directory path exists, creating any missing parent directories
 * and logging an exception if one is thrown, and two turn a Date into display text.
 */
package com.quavora.assessment.activation;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonFunctions {

    public static boolean ensureDirectoryExists(String directoryPath, Context context, int loggerID) {
        boolean exists = true;
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            // create new
            try {
                // Set before mkdirs so that if mkdirs throws, the catch leaves false and callers
                // still learn the directory is not there.
                exists = false;
                exists = directory.mkdirs();
            } catch (Exception e) {
                LoggingFunctions.logError(context, e.getMessage(), "existsOrCreateFilePath", "CommonFunctions",
                        loggerID);
            }
        }
        return exists;
    }

    public static String formatFullDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss.SSSZ", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatTime(Date date) {
        // Fixed US locale keeps the marker in English, as in 02:05 PM, while formatFullDate
        // follows the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        return sdf.format(date);
    }
}
