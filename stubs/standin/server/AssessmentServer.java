/*
 * Stand-in for the assessment server, which cannot be had here. A small working replacement,
 * written from the app's callers, on the JDK's own HTTP server. It listens on 127.0.0.1 only,
 * keeps all it is sent in memory, checks each request's "hk" and signs its answers the way the
 * app checks them. It is no part of the app.
 *
 * Start it from the project directory (it reads stubs/standin/server/site and assessment.json):
 *
 *     mvn -B -q compile exec:exec -Dexec.args="-classpath %classpath standin.server.AssessmentServer 8089"
 *
 * Arguments: the port (default 8089; 0 picks a free one), then any number of proctor accounts,
 * each "email:username:password:pin:passkey". Without any, the one account is DEFAULT_ACCOUNT:
 * email proctor@example.com with activation PIN 123456, username proctor1 with password secret1,
 * passkey 654321. An account signs in (activate-device) with email and PIN or with username and
 * password; schedules candidates with email, password and passkey; and its PIN is the settings
 * PIN (verify-access) of the devices it activated.
 *
 * In the same JVM (a Robolectric test):
 *
 *     AssessmentServer server = AssessmentServer.start(0);        // or start(port, accounts...)
 *     System.setProperty("assessment.config.url", server.getConfigUrl());
 *     ...
 *     server.stop();
 *
 * getPort() gives the port, getBaseUrl() "http://127.0.0.1:<port>", getConfigUrl() the address
 * of app_v_2.xml, which AppConfigSync reads from the system property "assessment.config.url".
 * getUploadedLogs(deviceId, testId, userId) gives the log lines that upload-logs kept;
 * getUploadRecords(userId) what the upload page posted for a candidate, or null once it is deleted.
 *
 * What it serves:
 *   /app_v_2.xml                          the app's config for this address, with Last-Modified
 *   /content/...                          the files of stubs/standin/server/site (its Resources)
 *   /quavora/admin/get-app-salt, /quavora/admin/sync-time, /quavora/common/logmessage
 *   /admin/register-device, /admin/activate-device, /admin/on-device-updated, /admin/verify-access
 *   /settings/upload-logs
 *   /download/schedule-candidate, /download/assessment?token=...
 *   /upload/login-candidate and any other /upload/ path (records of the test),
 *   /upload/update-candidate-details, /upload/delete-candidate
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssessmentServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_ACCOUNT = "proctor@example.com:proctor1:secret1:123456:654321";

    /** The folder whose files the app downloads as its Resources, relative to the project directory. */
    private static final File site = new File("stubs/standin/server/site");
    private static final File assessmentFile = new File("stubs/standin/server/assessment.json");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final String baseUrl;
    private final String lastModified;

    private interface Endpoint {
        void handle(Call call) throws IOException;
    }

    private AssessmentServer(int port, List<String> accounts) throws IOException {
        if (!site.isDirectory() || !assessmentFile.isFile()) {
            throw new IllegalStateException("Start the stand-in from the project directory: " + site + " not found");
        }
        JsonObject assessment = JsonParser.parseString(Files.readString(assessmentFile.toPath())).getAsJsonObject();
        store = new Store(accounts.isEmpty() ? Collections.singletonList(DEFAULT_ACCOUNT) : accounts, assessment);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "assessment-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);

        AdminApi admin = new AdminApi(store);
        CandidateApi candidates = new CandidateApi(store, baseUrl);
        route("/app_v_2.xml", this::config);
        route("/content/", this::content);
        route("/quavora/admin/get-app-salt", admin::appSalt);
        route("/quavora/admin/sync-time", admin::syncTime);
        route("/quavora/common/logmessage", admin::logMessage);
        route("/admin/register-device", admin::registerDevice);
        route("/admin/activate-device", admin::activateDevice);
        route("/admin/on-device-updated", admin::onDeviceUpdated);
        route("/admin/verify-access", admin::verifyAccess);
        route("/settings/upload-logs", admin::uploadLogs);
        route("/download/schedule-candidate", candidates::scheduleCandidate);
        route("/download/assessment", candidates::assessmentPage);
        route("/upload/", candidates::record);
        route("/upload/update-candidate-details", candidates::updateCandidateDetails);
        route("/upload/delete-candidate", candidates::deleteCandidate);
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param port     the port, or 0 for a free one
     * @param accounts proctor accounts, each "email:username:password:pin:passkey"; none gives
     *                 DEFAULT_ACCOUNT
     */
    public static AssessmentServer start(int port, String... accounts) throws IOException {
        AssessmentServer assessmentServer = new AssessmentServer(port, Arrays.asList(accounts));
        assessmentServer.server.start();
        return assessmentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getConfigUrl() {
        return baseUrl + "/app_v_2.xml";
    }

    /**
     * The log lines that upload-logs kept for that device's candidate, "" when none.
     */
    public String getUploadedLogs(int deviceId, int testId, int userId) {
        synchronized (store) {
            StringBuilder logs = store.uploadedLogs.get(deviceId + "/" + testId + "/" + userId);
            return logs == null ? "" : logs.toString();
        }
    }

    /**
     * The records the upload page posted for that candidate, in order: "path ts" for a login
     * validation, "path ts data" for a log record; null when the stand-in holds no such candidate
     * (never scheduled, or deleted).
     */
    public List<String> getUploadRecords(int userId) {
        synchronized (store) {
            Store.Schedule schedule = store.schedules.get(userId);
            return schedule == null ? null : new ArrayList<>(schedule.records);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Each answer is made under the one lock of the store, so requests see each other's changes
     * in order.
     */
    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                Call call = new Call(exchange);
                synchronized (store) {
                    endpoint.handle(call);
                }
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * app_v_2.xml for this address: the Config text that AppConfigSync turns into config.data,
     * and a Resource for each file of the site folder. Last-Modified is the start time.
     */
    private void config(Call call) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Configuration>\n<Config>\n");
        xml.append("# Made by the assessment stand-in at ").append(baseUrl).append('\n');
        String[][] config = {
                {"common.app-min-version", "40"},
                {"common.quavora-base-url", baseUrl + "/quavora"},
                {"common.assessment-base-url", baseUrl},
                {"common.logmessage", "{quavora-base-url}/common/logmessage"},
                {"admin.get-app-salt", "{quavora-base-url}/admin/get-app-salt"},
                {"admin.sync-time", "{quavora-base-url}/admin/sync-time"},
                {"admin.register-device", "{assessment-base-url}/admin/register-device"},
                {"admin.activate-device", "{assessment-base-url}/admin/activate-device"},
                {"admin.on-device-updated", "{assessment-base-url}/admin/on-device-updated"},
                {"admin.verify-access", "{assessment-base-url}/admin/verify-access"},
                {"settings.upload-logs", "{assessment-base-url}/settings/upload-logs"},
                {"download.schedule-candidate", "{assessment-base-url}/download/schedule-candidate"},
                // The two suffixes are what the test's log records name as their api; the upload
                // page posts them to the server base URL followed by the suffix.
                {"upload.login-candidate-suffix", "upload/login-candidate"},
                {"upload.log-sensor-state-suffix", "upload/log-sensor-state"},
                {"upload.update-candidate-details", "{assessment-base-url}/upload/update-candidate-details"},
                {"upload.delete-candidate", "{assessment-base-url}/upload/delete-candidate"},
                {"common.allowed-tz", allowedTimeZones()},
                {"admin.upload-min-android-version", "21"},
                {"admin.download-min-android-version", "21"},
                {"offline.candidate-min-android-version", "21"},
                {"online.candidate-min-android-version", "21"},
                {"common.is-rotation-allowed", "0"},
                {"common.enable-question-navigation-panel", "1"},
                {"common.forward-question-navigation-enabled", "1"},
                {"common.mark-question-visited-in-navigation-panel", "1"},
                {"online.test-submit-on-cross", "0"},
        };
        for (String[] entry : config) {
            xml.append(entry[0]).append('=').append(entry[1]).append('\n');
        }
        xml.append("</Config>\n<Resources>\n");
        for (String file : siteFiles(site, "")) {
            int slash = file.lastIndexOf('/');
            String folder = slash < 0 ? "" : file.substring(0, slash);
            xml.append("<Resource><filename>").append(file.substring(slash + 1)).append("</filename><sourcepath>")
                    .append(baseUrl).append("/content").append(folder.isEmpty() ? "" : "/" + folder)
                    .append("</sourcepath><destinationpath>").append(folder)
                    .append("</destinationpath><operation>copy</operation></Resource>\n");
        }
        xml.append("</Resources>\n</Configuration>\n");
        call.exchange.getResponseHeaders().set("Last-Modified", lastModified);
        call.send(200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every raw offset of the JVM's time zones, written as the app writes its own ("+05:30",
     * "-03:00", "00:00"), so the device's zone is allowed wherever the tests run.
     */
    private static String allowedTimeZones() {
        TreeSet<Integer> offsets = new TreeSet<>();
        for (String id : TimeZone.getAvailableIDs()) {
            offsets.add(TimeZone.getTimeZone(id).getRawOffset() / 60000);
        }
        List<String> zones = new ArrayList<>();
        for (int minutes : offsets) {
            zones.add((minutes < 0 ? "-" : minutes > 0 ? "+" : "")
                    + String.format(Locale.ROOT, "%02d:%02d", Math.abs(minutes / 60), Math.abs(minutes % 60)));
        }
        return String.join(",", zones);
    }

    private static List<String> siteFiles(File folder, String prefix) {
        List<String> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(siteFiles(child, prefix + child.getName() + "/"));
                } else {
                    files.add(prefix + child.getName());
                }
            }
        }
        return files;
    }

    /**
     * A file of the site folder, as it is.
     */
    private void content(Call call) throws IOException {
        String name = call.exchange.getRequestURI().getPath().substring("/content/".length());
        File file = new File(site, name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(site.getCanonicalPath() + File.separator)) {
            call.notFound();
            return;
        }
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".css") ? "text/css" : "application/octet-stream";
        call.send(200, type + "; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    /**
     * Arguments: [port] [email:username:password:pin:passkey ...]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AssessmentServer assessmentServer = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("Assessment stand-in at " + assessmentServer.getBaseUrl() + "; the app reads "
                + assessmentServer.getConfigUrl() + " with -Dassessment.config.url=" + assessmentServer.getConfigUrl());
        for (Store.Proctor proctor : assessmentServer.store.proctors) {
            System.out.println("Proctor " + proctor.email + " / " + proctor.username + ", passkey " + proctor.passkey);
        }
    }
}
