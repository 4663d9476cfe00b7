/*
 * Keeps the app's server configuration and its downloaded resources in step with a remote XML
 * file. syncConfigFiles fetches that XML and passes its Config text through a version-aware filter
 * into a key=value config.data file. It then saves the XML as app_v_2.xml and clears the loaded
 * state, so the next loadAppConfig rereads config.data into AppConfig fields, the "state"
 * preferences and AppUrls. isConfigUpToDate compares the saved XML's timestamp with the server's
 * Last-Modified header, but only once the stored next-sync time has passed. downloadResources
 * walks the saved XML's Resource entries to copy or delete files under the assessment content
 * folder.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.quavora.assessment.R;
import com.quavora.assessment.VersionChecker;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.ServerConfigKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static and the class keeps no state of its own. Results live in AppConfig,
 * AppUrls, the "state" preferences and files under the assessment content path.
 */
public class AppConfigSync {

    /**
     * Tag passed to LoggingFunctions with the errors logged by the parsing and sync-check methods.
     */
    private static final String LOG_TAG = "AppConfigHelperFunctions";

    /**
     * Element names expected in the resource XML: a Configuration root holding Config text and a
     * Resources list of Resource elements, each with filename, sourcepath, destinationpath and
     * operation children. Matching is exact and case-sensitive, because the names are compared
     * through a switch on parser.getName().
     */
    private static final String TAG_CONFIGURATION = "Configuration";
    private static final String TAG_CONFIG = "Config";
    private static final String TAG_RESOURCES = "Resources";
    private static final String TAG_RESOURCE = "Resource";
    private static final String TAG_SOURCE_PATH = "sourcepath";
    private static final String TAG_DEST_PATH = "destinationpath";
    private static final String TAG_FILENAME = "filename";
    private static final String TAG_OPERATION = "operation";

    /**
     * Only these two operation values do anything in applyResourceOperations. An entry with any
     * other value has no effect, but its path check still runs and can still mark failure.
     */
    private static final String OP_COPY = "copy";
    private static final String OP_DELETE = "delete";

    /**
     * Returns true straight away when the config is already loaded and forceLoad is false.
     * Otherwise it returns true only if config.data exists, reads without error and
     * AppUrls.configure accepts the collected values. A failed preference commit keeps configure
     * from running, so the method returns false.
     */
    public static boolean loadAppConfig(Context context, boolean forceLoad) {
        if (!isConfigReady() || forceLoad) {
            FileReader fileReader = null;
            BufferedReader reader = null;
            boolean success = false;
            try {
                // Holds only the endpoint URLs. The base URLs are kept apart and substituted into
                // these values after every line has been read, so a base URL line may come after
                // the lines that use it.
                Map<ServerConfigKey, String> configMap = new HashMap<>();
                String quavoRaBaseUrl = null;

                File file = new File(UtilityFunctions.getAssessmentContentPath(context), "config.data");

                if (file.exists()) {
                    fileReader = new FileReader(file);
                    reader = new BufferedReader(fileReader);
                    String line;
                    String assessmentBaseURL = null;
                    boolean saveFailed = false;
                    while ((line = reader.readLine()) != null) {
                        // A line is used only if it splits into exactly two parts. A value that
                        // itself contains '=' gives three or more parts and is skipped, and 'key='
                        // gives one part because split drops trailing empty strings.
                        String[] parts = line.split("=");
                        if (parts.length != 2) {
                            continue;
                        }
                        // Unknown keys are logged and skipped; they do not fail the load.
                        ServerConfigKey key = ServerConfigKey.fromKey(parts[0]);
                        if (key == null) {
                            LoggingFunctions.logError(context, "verify config file", "configureApp", LOG_TAG, -1);
                            continue;
                        }
                        // Keys that have no case here are read and then ignored.
                        switch (key) {
                            case LogMessageURL:
                            case UploadLogsURL:
                            case VerifyAccessURL:
                            case RegisterDeviceURL:
                            case ActivateDeviceURL:
                            case LoginCandidateURL:
                            case LogSensorStateURL:
                            case DeleteCandidateURL:
                            case OnDeviceUpdatedURL:
                            case ScheduleCandidateURL:
                            case SyncWithServerTimeURL:
                            case UpdateCandidateDetailsURL:
                            case GetAppSaltURL:
                                // Stored as written; placeholders are replaced after the loop.
                                configMap.put(key, parts[1]);
                                break;
                            case AssessmentBaseURL:
                                assessmentBaseURL = parts[1];
                                break;
                            case QuavoRaBaseURL:
                                quavoRaBaseUrl = parts[1];
                                break;
                            case UploadMinAndroidVersion:
                                // Each minimum-version value becomes a boolean by comparing it
                                // with UtilityFunctions.getSdkVersion(). For example, a value of
                                // 24 on a level-25 device gives true, and 26 gives false.
                                AppConfig.uploadAllowed = isVersionAllowed(parts[1]);
                                break;
                            case OnlineCandidateMinAndroidVersion:
                                AppConfig.onlineCandidateAllowed = isVersionAllowed(parts[1]);
                                break;
                            case OfflineCandidateMinAndroidVersion:
                                AppConfig.offlineCandidateAllowed = isVersionAllowed(parts[1]);
                                break;
                            case DownloadMinAndroidVersion:
                                AppConfig.downloadAllowed = isVersionAllowed(parts[1]);
                                break;
                            case AllowedTimeZone:
                                // commit is synchronous, so its result can decide whether the load
                                // counts.
                                SharedPreferences.Editor editor = context.getSharedPreferences("state", Context.MODE_PRIVATE).edit();
                                editor.putString(AppPreferenceKey.AllowedTimeZones.getKeyString(), parts[1]);
                                // Each commit overwrites saveFailed, so the flag reflects the
                                // later of the two preference writes in file order.
                                saveFailed = !editor.commit();
                                break;
                            case MinAppVersion:
                                SharedPreferences.Editor editor2 = context.getSharedPreferences("state", Context.MODE_PRIVATE).edit();
                                editor2.putInt(AppPreferenceKey.AppMinVersion.getKeyString(), UtilityFunctions.parseInt(parts[1]));
                                saveFailed = !editor2.commit();
                                break;
                            case Pages:
                                // A Pages value holds 'name->target'. For example,
                                // 'Pages=home->index' puts home mapped to index into
                                // AppConfig.pages. This method never clears the map, so entries
                                // accumulate across loads, and a repeated name keeps its last
                                // target.
                                String[] keyValue = parts[1].split("->");
                                if (keyValue.length == 2) {
                                    AppConfig.pages.put(keyValue[0], keyValue[1]);
                                }
                                break;
                            case EnableCrossOnPage:
                                // Kept as the raw string, unlike the neighbouring flags, which are
                                // turned into booleans.
                                AppConfig.enableCrossOnPage = parts[1];
                                break;
                            case SubmitOnCross:
                                // These flags are true only when the value parses to 1; see
                                // isFlagEnabled.
                                AppConfig.submitOnCross = isFlagEnabled(parts[1]);
                                break;
                            case IsRotationAllowed:
                                AppConfig.rotationAllowed = isFlagEnabled(parts[1]);
                                break;
                            case EnableQuestionNavigationPanel:
                                AppConfig.questionNavigationPanelEnabled = isFlagEnabled(parts[1]);
                                break;
                            case ForwardQuestionNavigationEnabled:
                                AppConfig.forwardQuestionNavigationEnabled = isFlagEnabled(parts[1]);
                                break;
                            case MarkQuestionVisitedInNavigationPanel:
                                AppConfig.markQuestionVisitedInNavigationPanel = isFlagEnabled(parts[1]);
                                break;
                        }
                    }

                    // URLs may contain {..} placeholders for the base URLs
                    String quavoRaBaseUrlKey = "{" + ServerConfigKey.QuavoRaBaseURL.getValue().split("\\.")[1] + "}";
                    // The placeholder is the part after the first dot of the key's value, so a
                    // value "x.QuavoRaBaseURL" gives "{QuavoRaBaseURL}". Every such getValue()
                    // must contain a dot.
                    String assessmentUrlKey = "{" + ServerConfigKey.AssessmentBaseURL.getValue().split("\\.")[1] + "}";
                    // Each stored URL has both placeholders replaced in place; setValue on a
                    // HashMap entry is allowed while iterating. For example, with
                    // AssessmentBaseURL=srv/ and a stored value '{P}api/x', where {P} is the
                    // assessment placeholder, the result is srv/api/x.
                    for (Map.Entry<ServerConfigKey, String> entry : configMap.entrySet()) {
                        entry.setValue(entry.getValue().replace(quavoRaBaseUrlKey, quavoRaBaseUrl).replace(assessmentUrlKey, assessmentBaseURL));
                    }

                    // configLoaded is set before AppUrls.configure runs, so it stays true even if
                    // configure returns false. isConfigReady also requires AppUrls.isConfigured(),
                    // so the next call loads the file again.
                    if (!saveFailed) {
                        AppConfig.configLoaded = true;
                        success = AppUrls.configure(context, assessmentBaseURL, configMap);
                    }
                }
            } catch (IOException e) {
                // Read errors are logged and leave success false; the finally block still closes
                // both readers.
                LoggingFunctions.logError(context, e.getMessage(), "configureApp", "AppURLs", -1);
            } finally {
                // Closing the BufferedReader also closes the FileReader it wraps; the second close
                // has no further effect.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return success;
        } else {
            return true;
        }
    }

    /**
     * Only a value that parses to 1 counts as enabled; 0, 2 and any other result count as
     * disabled.
     */
    private static boolean isFlagEnabled(String value) {
        return UtilityFunctions.parseInt(value) == 1;
    }

    /**
     * Both flags must hold. syncConfigFiles clears both, which forces the next loadAppConfig to
     * read the file again.
     */
    private static boolean isConfigReady() {
        return AppUrls.isConfigured() && AppConfig.configLoaded;
    }

    /**
     * The device qualifies when the required level is at or below its own. For example, 25 <= 25
     * gives true.
     */
    private static boolean isVersionAllowed(String value) {
        return UtilityFunctions.parseInt(value) <= UtilityFunctions.getSdkVersion();
    }

    /**
     * Returns true without any network call until the stored next-sync time passes. After that it
     * returns true only when a local app_v_2.xml has a positive timestamp and the server's
     * Last-Modified is not newer. A null or empty header also leaves the result true, while an
     * unparsable header makes it false.
     */
    public static boolean isConfigUpToDate(Context context) {
        if (!isSyncDue(context)) {
            return true;
        }

        boolean shouldSync = false;
        File file = new File(UtilityFunctions.getAssessmentContentPath(context), "app_v_2.xml");
        // -1 stays as the marker for a missing file, so the check below treats both absence and a
        // zero timestamp as needing a sync.
        long lastModified = -1;
        if (file.exists()) {
            lastModified = file.lastModified();
        }

        if (lastModified > 0) {
            FileDownloader downloader = new FileDownloader(-1, System.getProperty("assessment.config.url", "https://static.exam-platform.example/partners/assessmentapp/app_v_2.xml"), "");
            String lastModifiedDate = downloader.getHeader(context, "Last-Modified");
            if (lastModifiedDate != null && !lastModifiedDate.isEmpty()) {
                // HTTP date format with Locale.US, so the English day and month names parse
                // whatever the device locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                try {
                    Date date = sdf.parse(lastModifiedDate);
                    // Both values are epoch milliseconds. A local file older than the server copy
                    // means a sync is needed.
                    shouldSync = lastModified < date.getTime();
                } catch (ParseException e) {
                    // A header that cannot be parsed is reported to the server and logged locally,
                    // and it counts as out of date.
                    LoggingFunctions.logToServer(context, e.getMessage(), "isConfigFileSyncedWithServer", LOG_TAG, LoggingFunctions.LogType.Error, -1, -1);
                    LoggingFunctions.logError(context, e.getMessage(), "isConfigFileSyncedWithServer", LOG_TAG, -1);
                    shouldSync = true;
                }
            }
        } else {
            shouldSync = true;
        }
        return !shouldSync;
    }

    public static boolean hasConfigFile(Context context) {
        return (new File(UtilityFunctions.getAssessmentContentPath(context), "app_v_2.xml")).exists();
    }

    /**
     * Works from the app_v_2.xml already on disk, not from the server. It parses that file,
     * ignores its Config text and applies the Resource entries. It returns false if the file is
     * empty, has no Resource entries, or any entry fails.
     */
    public static boolean downloadResources(Context context, ProgressListener progressListener, SharedPreferences preferences) {
        boolean result = false;
        String assessmentContentPath = UtilityFunctions.getAssessmentContentPath(context);
        String content = UtilityFunctions.readFromFile(context, assessmentContentPath + "/app_v_2.xml", -1);
        if (content.length() > 0) {
            List<ResourceEntry> resources = new ArrayList<>();
            StringBuilder configHolder = new StringBuilder();
            result = parseResourceFile(context, content, configHolder, resources);
            if (result) {
                result = applyResourceOperations(context, resources, progressListener);
            }
        }
        return result;
    }

    /**
     * Steps run in order: fetch the XML, parse it, write config.data, then save the XML. Each step
     * runs only if the previous one succeeded, so app_v_2.xml is saved only after config.data has
     * been written in the same run.
     */
    public static boolean syncConfigFiles(Context context, ProgressListener progressListener) {
        if (progressListener != null) {
            progressListener.onProgress(context.getResources().getString(R.string.message_downloading_resc_xml));
        }
        boolean syncFlagSaved;
        FileDownloader downloader = new FileDownloader(-1, System.getProperty("assessment.config.url", "https://static.exam-platform.example/partners/assessmentapp/app_v_2.xml"),
                UtilityFunctions.getAssessmentContentPath(context) + "/app_v_2.xml");
        boolean allSuccess = downloader.fetchContent(context);
        if (allSuccess) {
            String content = downloader.getContentText();
            List<ResourceEntry> entries = new ArrayList<>();
            StringBuilder configHolder = new StringBuilder();
            allSuccess = parseResourceFile(context, content, configHolder, entries);
            if (allSuccess) {
                allSuccess = saveConfigData(context, configHolder.toString());
            }

            if (allSuccess) {
                allSuccess = downloader.saveToFile(context);
                // Sets the next sync to 1000*60*30 = 1,800,000 ms (30 minutes) from now. This
                // happens once config.data is written, even if saveToFile just returned false.
                SharedPreferences.Editor editor = context.getSharedPreferences("state", Context.MODE_PRIVATE).edit();
                editor.putLong(AppPreferenceKey.NextConfigFilesSyncTime.getKeyString(), new Date().getTime() + 1000 * 60 * 30);
                editor.apply();
            }
        }
        // Runs whether or not the sync succeeded. Even a failed sync forces loadAppConfig to
        // reread config.data and clears the resources-synced flag.
        AppConfig.configLoaded = false;
        AppUrls.reset();
        syncFlagSaved = UtilityFunctions.setResourcesSynced(context.getSharedPreferences("state", Context.MODE_PRIVATE), false);
        // Fails if either the sync steps or the flag write failed.
        return syncFlagSaved && allSuccess;
    }

    /**
     * Filters the Config text into config.data, in the order the lines appear. '#' lines and blank
     * lines are skipped. '[deprecated]' switches to removing the keys that follow and '[modified]'
     * switches back to adding. A 'vN' line resets to adding, or stops reading when N exceeds the
     * app's version code. The output order follows HashMap iteration, not input order.
     */
    private static boolean saveConfigData(Context context, String content) {
        boolean success = false;
        Map<String, String> configMap = new HashMap<>();
        // Splits on runs of CR and LF, so blank lines disappear and CRLF text works too.
        String[] lines = content.split("[\n\r]+");
        boolean deprecated = false;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("[deprecated]")) {
                deprecated = true;
            } else if (line.equals("[modified]")) {
                deprecated = false;
            } else {
                // matches needs the whole line to be 'v' followed by digits, so 'v5' is a marker
                // and 'v5=x' is an ordinary key.
                if (line.matches("v[0-9]+")) {
                    // Sections for versions newer than the installed app are ignored
                    int version = UtilityFunctions.parseInt(line.substring(1));
                    // The loop uses break, not continue, so reading stops at the first marker
                    // above the installed version. For example, with version code 7 the lines a=1,
                    // v5, [deprecated], a=1, v9, b=2 add a, remove a and stop before b, which
                    // leaves nothing to write.
                    if (version > VersionChecker.getVersionCode(context)) {
                        break;
                    } else {
                        deprecated = false;
                        continue;
                    }
                }
                // Uses the same two-part rule as loadAppConfig. In deprecated mode only the key
                // matters and the value is ignored.
                String[] parts = line.split("=");
                if (parts.length == 2) {
                    if (deprecated) {
                        configMap.remove(parts[0]);
                    } else {
                        configMap.put(parts[0], parts[1]);
                    }
                }
            }
        }
        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            output.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        // An empty result writes nothing and returns false, so a Config whose keys are all removed
        // fails the sync.
        if (output.length() > 0) {
            String filePath = UtilityFunctions.getAssessmentContentPath(context) + "/config.data";
            success = UtilityFunctions.saveToFile(context, output.toString(), filePath, -1);
        }
        return success;
    }

    /**
     * Returns true only when the XML parses, its root is Configuration and it holds at least one
     * Resource. Config text is appended to configHolder as a side effect. On a parse error the
     * whole content is sent with the server log entry.
     */
    private static boolean parseResourceFile(Context context, String content, StringBuilder configHolder, List<ResourceEntry> resources) {
        if (content == null || content.isEmpty()) {
            return false;
        }

        boolean result = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, every element reports an empty namespace, so the require calls
            // that pass "" match plain element names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(content));
            // Moves to the root's start tag, which parseConfiguration's require call expects.
            parser.nextTag();
            result = parseConfiguration(parser, resources, configHolder);
        } catch (XmlPullParserException | IOException e) {
            LoggingFunctions.logToServer(context, content + ":" + e.getMessage(), "parseResourceFile", LOG_TAG, LoggingFunctions.LogType.Error, -1, -1);
            LoggingFunctions.logError(context, e.getMessage(), "parseResourcesFile", LOG_TAG, -1);
        }
        return result;
    }

    /**
     * Loops over the root's children until its end tag. Each handler consumes its child through
     * the child's own end tag, so the next END_TAG this loop sees belongs to the root. Config
     * texts are appended in document order.
     */
    private static boolean parseConfiguration(XmlPullParser parser, List<ResourceEntry> resources, StringBuilder configHolder) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", TAG_CONFIGURATION);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case TAG_RESOURCES:
                    resources.addAll(parseResources(parser));
                    break;
                case TAG_CONFIG:
                    if (configHolder != null) {
                        configHolder.append(readTagText(parser, TAG_CONFIG));
                    }
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        // The result depends only on whether any Resource was found. Config text alone is not
        // enough, so syncConfigFiles then writes no config.data.
        return !resources.isEmpty();
    }

    /**
     * Expects the parser on a Resources start tag. It leaves the parser on the matching end tag,
     * and the entries from several Resources blocks accumulate in the caller's list.
     */
    private static List<ResourceEntry> parseResources(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ResourceEntry> resourceEntries = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, "", TAG_RESOURCES);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case TAG_RESOURCE:
                    resourceEntries.add(parseResource(parser));
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return resourceEntries;
    }

    /**
     * A child that is missing leaves its field as "", and a repeated child keeps its last value.
     * Unknown children are skipped whole.
     */
    private static ResourceEntry parseResource(XmlPullParser parser) throws IOException, XmlPullParserException {
        String filename = "";
        String sourcePath = "";
        String destinationPath = "";
        String operation = "";
        parser.require(XmlPullParser.START_TAG, "", TAG_RESOURCE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case TAG_FILENAME:
                    filename = readTagText(parser, TAG_FILENAME);
                    break;
                case TAG_SOURCE_PATH:
                    sourcePath = readTagText(parser, TAG_SOURCE_PATH);
                    break;
                case TAG_DEST_PATH:
                    destinationPath = readTagText(parser, TAG_DEST_PATH);
                    break;
                case TAG_OPERATION:
                    operation = readTagText(parser, TAG_OPERATION);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return new ResourceEntry(sourcePath, destinationPath, filename, operation);
    }

    /**
     * Processes every entry and returns false if any path check, download, save or delete failed.
     * After a failure, later copies skip their downloads because of the short-circuit &&, but
     * later deletes still run.
     */
    private static boolean applyResourceOperations(Context context, List<ResourceEntry> resources, ProgressListener progressListener) {
        if (resources == null || resources.isEmpty()) {
            return false;
        }

        boolean success = true;
        String assessmentPath = UtilityFunctions.getAssessmentContentPath(context);

        for (ResourceEntry resource : resources) {
            // With destinationPath "css", fileName "main.css" and sourcePath "srv/res", the local
            // file is <content>/css/main.css and the remote one is srv/res/main.css. An empty
            // destination puts the file directly in the content folder.
            String quavoRaPath = resource.destinationPath.isEmpty() ? assessmentPath : assessmentPath + "/" + resource.destinationPath;
            String localFilePath = quavoRaPath + "/" + resource.fileName;
            String remoteUrl = resource.sourcePath + "/" + resource.fileName;

            // An entry whose canonical path leaves the content folder, such as fileName "../x", is
            // skipped and marks the run as failed.
            if (!isInsideFolder(assessmentPath, localFilePath)) {
                success = false;
                continue;
            }

            switch (resource.operation) {
                case OP_COPY:
                    if (!remoteUrl.isEmpty()) {
                        // Download progress is reported only while nothing has failed.
                        if (success && progressListener != null) {
                            progressListener.onProgress("Downloading " + localFilePath.substring(localFilePath.lastIndexOf("/") + 1));
                        }

                        // Creates the parent folder before the download.
                        UtilityFunctions.existsOrCreateFilePath(localFilePath.substring(0, localFilePath.lastIndexOf("/")), context, -1);
                        FileDownloader fileDownloader = new FileDownloader(-1, remoteUrl, localFilePath);
                        success = success && fileDownloader.fetchContent(context);
                        // Images referenced by a stylesheet are downloaded as well
                        if (success && localFilePath.endsWith("css")) {
                            // URLs are taken from the fetched stylesheet text, so the stylesheet
                            // must be fetched before it is scanned.
                            List<String> imageUrls = fileDownloader.extractUrls();
                            if (!imageUrls.isEmpty()) {
                                for (String imageUrl : imageUrls) {
                                    // The local path is the URL from "pics" onward. For example,
                                    // srv/res/pics/a.png is saved as <content>/pics/a.png,
                                    // whatever the stylesheet's own destination is.
                                    String filename = imageUrl.substring(imageUrl.indexOf("pics"));
                                    if (progressListener != null) {
                                        progressListener.onProgress("Downloading " + filename);
                                    }
                                    localFilePath = assessmentPath + "/" + filename;
                                    if (!isInsideFolder(assessmentPath, localFilePath)) {
                                        success = false;
                                        continue;
                                    }
                                    UtilityFunctions.existsOrCreateFilePath(localFilePath.substring(0, localFilePath.lastIndexOf("/")), context, -1);
                                    FileDownloader imageDownloader = new FileDownloader(-1, imageUrl, localFilePath);
                                    // Images use a single downloadAndSave call, while the
                                    // stylesheet is fetched first so its text can be scanned.
                                    success = success && imageDownloader.downloadAndSave(context);
                                }
                            }
                        }

                        // The stylesheet is saved only after all of its images succeeded.
                        success = success && fileDownloader.saveToFile(context);
                    }
                    break;
                case OP_DELETE:
                    if (progressListener != null) {
                        progressListener.onProgress("Deleting " + localFilePath.substring(localFilePath.lastIndexOf("/") + 1));
                    }

                    File file = new File(localFilePath);
                    if (file.exists()) {
                        // delete() is evaluated before success, so the file is removed even after
                        // an earlier failure. A file that is already missing counts as success.
                        success = file.delete() && success;
                    }
                    break;
            }
        }
        return success;
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before the comparison. The trailing
     * separator keeps base /a/content from accepting /a/content2/x. A target equal to the base
     * itself is rejected, and an IOException also returns false.
     */
    private static boolean isInsideFolder(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Must be called on the start tag of tag. An empty element returns "". An element holding
     * child elements fails the final require and throws. Surrounding whitespace is trimmed.
     */
    private static String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        String value = "";
        parser.require(XmlPullParser.START_TAG, "", tag);
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            if (value == null) {
                value = "";
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, "", tag);
        return value.trim();
    }

    /**
     * Must be called on a START_TAG. For <a><b/></a> the depth goes 1, 2, 1, 0 and stops on a's
     * end tag, which is where the callers' loops expect to be.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * True once the current time passes the stored next-sync time. Before any sync has been
     * recorded, the key's default millis are used.
     */
    private static boolean isSyncDue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        return (new Date().getTime() > preferences.getLong(AppPreferenceKey.NextConfigFilesSyncTime.getKeyString(), AppPreferenceKey.NextConfigFilesSyncTime.getDefaultMillis()));
    }

    /**
     * Receives the whole progress message, such as "Downloading main.css" or a string resource,
     * not only a file name.
     */
    public interface ProgressListener {
        void onProgress(String filename);
    }

    /**
     * Built by parseResource, with "" for any child element that was missing. The fields are
     * package-private and final.
     */
    public static class ResourceEntry {
        final String sourcePath;
        final String destinationPath;
        final String fileName;
        final String operation;

        public ResourceEntry(String sourcePath, String destinationPath, String fileName, String operation) {
            this.sourcePath = sourcePath;
            this.destinationPath = destinationPath;
            this.fileName = fileName;
            this.operation = operation;
        }
    }
}
