/*
 * Stand-in for the assessment server (see AssessmentServer): the candidate endpoints, written from
 * the app's callers. schedule-candidate (DownloadCandidateActivity) and the assessment page its
 * "assessmentlink" points to, and what UploadCandidateActivity prepares for upload_candidate.html
 * to post: the login and validation records, the test's log records (sensor-state and the
 * offline page's records), update-candidate-details and delete-candidate. Each checks the hash
 * the app made, answers from the Store, and signs a positive answer the way the app checks it.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class CandidateApi {

    static final int inactiveDeviceSmall = 400, invalidPasskey = 413;

    private final Store store;
    private final String baseUrl;

    CandidateApi(Store store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
    }

    /**
     * GET, signed with the device salt and still before its "expires". For a known proctor's
     * email, password and passkey, schedules the candidate's email on the device and answers
     * with the link to the assessment page.
     */
    void scheduleCandidate(Call call) throws IOException {
        Store.Device device = store.activatedDevice(call.param("did"));
        if (device == null) {
            call.json(AdminApi.refusal("rval", inactiveDeviceSmall));
            return;
        }
        if (!Signing.isSigned(call.query, device.salt) || !AdminApi.notExpired(call.param("expires"))
                || call.param("email").isEmpty()) {
            call.json(AdminApi.refusal("rval", AdminApi.invalidRequest));
            return;
        }
        Store.Proctor proctor = store.proctorByEmail(call.param("pemail"));
        if (proctor == null || !proctor.password.equals(call.param("pwd"))) {
            call.json(AdminApi.refusal("rval", AdminApi.invalidCredentials));
            return;
        }
        if (!String.valueOf(proctor.passkey).equals(call.param("pk"))) {
            call.json(AdminApi.refusal("rval", invalidPasskey));
            return;
        }
        Store.Schedule schedule = store.schedule(device, call.param("email"), proctor.passkey);
        JsonObject answer = new JsonObject();
        answer.addProperty("rval", true);
        answer.addProperty("assessmentlink", baseUrl + "/download/assessment?token=" + schedule.token);
        call.json(answer);
    }

    /**
     * The page of one schedule. It carries, in a script block of type application/json with id
     * "assessment-data", what scripts/download_candidate.js hands the app: email, passkey, testId,
     * userId, time, instructions, config, questions and customQuestions.
     */
    void assessmentPage(Call call) throws IOException {
        Store.Schedule schedule = store.scheduleByToken(call.param("token"));
        if (schedule == null) {
            call.notFound();
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("email", schedule.email);
        data.addProperty("passkey", schedule.passkey);
        data.addProperty("testId", schedule.testId);
        data.addProperty("userId", schedule.userId);
        for (String name : Arrays.asList("time", "instructions", "config", "questions", "customQuestions")) {
            data.add(name, store.assessment.get(name));
        }
        String page = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>"
                + store.assessment.get("title").getAsString() + "</title>\n</head>\n<body>\n"
                + "<p id=\"status\">Loading the assessment...</p>\n"
                + "<script type=\"application/json\" id=\"assessment-data\">"
                + data.toString().replace("</", "<\\/") + "</script>\n</body>\n</html>\n";
        call.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The records the upload page posts: a validation (it has "isl") to any /upload/ path, or a
     * log record of the test. A validation is hashed over tid, uid, st, et, ts and did
     * (AssessmentFunctions.buildValidationJson) and makes the candidate the one this device
     * uploads; a log record is hashed over tid, uid, did and ts (getAssessmentHash).
     */
    void record(Call call) throws IOException {
        Map<String, String> params = call.all();
        Store.Device device = store.activatedDevice(params.get("did"));
        if (device == null) {
            call.json(uploadRefusal(AdminApi.inactiveDevice, "This device is not activated"));
            return;
        }
        boolean validation = params.containsKey("isl");
        String[] signed = validation ? new String[]{"tid", "uid", "st", "et", "ts", "did"} : new String[]{"tid", "uid", "did", "ts"};
        Store.Schedule schedule = store.schedule(call.param("uid"), call.param("tid"), device);
        if (!isSigned(params, device.salt, signed) || schedule == null) {
            call.json(uploadRefusal(AdminApi.invalidRequest, "Unknown candidate or wrong hash"));
            return;
        }
        String path = call.exchange.getRequestURI().getPath();
        if (validation) {
            device.uploading = schedule;
            schedule.details.put("st", call.param("st"));
            schedule.details.put("et", call.param("et"));
            if (Boolean.parseBoolean(call.param("isl"))) {
                schedule.records.add(path + " " + call.param("ts"));
            }
        } else {
            schedule.records.add(path + " " + call.param("ts") + " " + call.param("data"));
        }
        call.json(uploadAnswer(device));
    }

    /**
     * The details the candidate gave on the device, for the candidate this device validated last:
     * the app sends no tid and uid here but hashes them (AssessmentFunctions.getRecordHash).
     */
    void updateCandidateDetails(Call call) throws IOException {
        Map<String, String> params = call.all();
        Store.Device device = store.activatedDevice(params.get("did"));
        if (device == null) {
            call.json(uploadRefusal(AdminApi.inactiveDevice, "This device is not activated"));
            return;
        }
        Store.Schedule schedule = device.uploading;
        if (schedule == null || !params.getOrDefault("hk", "").equals(recordHash(schedule, params, device.salt))) {
            call.json(uploadRefusal(AdminApi.invalidRequest, "Unknown candidate or wrong hash"));
            return;
        }
        for (String name : Arrays.asList("name", "mobile", "emailId", "cust1", "cust2", "cust3", "lat", "lon", "acc")) {
            if (params.containsKey(name)) {
                schedule.details.put(name, params.get(name));
            }
        }
        call.json(uploadAnswer(device));
    }

    private static String recordHash(Store.Schedule schedule, Map<String, String> params, String salt) {
        StringBuilder key = new StringBuilder(salt);
        for (String value : Arrays.asList(String.valueOf(schedule.testId), String.valueOf(schedule.userId),
                params.get("did"), params.get("ts"))) {
            key.append(value).append(salt);
        }
        if (params.containsKey("name")) {
            key.append(params.get("name")).append(salt).append(params.get("mobile")).append(salt)
                    .append(params.get("emailId")).append(salt);
        }
        for (int i = 1; i <= 3; i++) {
            if (params.containsKey("cust" + i)) {
                key.append("cs").append(i).append(params.get("cust" + i)).append(salt);
            }
        }
        if (params.containsKey("lat")) {
            key.append(params.get("lat")).append(salt).append(params.get("lon")).append(salt);
        }
        return Signing.sha1Base64(key.toString());
    }

    /**
     * A candidate who never started: signed over all posted values sorted by key. Removes the
     * schedule; one that is not there is refused with 403, signed over did, erc and r under the
     * device salt, which the app takes as already gone.
     */
    void deleteCandidate(Call call) throws IOException {
        Map<String, String> params = call.all();
        Store.Device device = store.activatedDevice(params.get("did"));
        if (device == null) {
            call.json(uploadRefusal(AdminApi.inactiveDevice, "This device is not activated"));
            return;
        }
        Store.Schedule schedule = store.schedule(call.param("uid"), call.param("tid"), device);
        if (!Signing.isSigned(params, device.salt) || schedule == null || !schedule.email.equalsIgnoreCase(call.param("emailid"))
                || !String.valueOf(schedule.passkey).equals(call.param("pk"))) {
            JsonObject answer = uploadRefusal(AdminApi.invalidRequest, "Unknown candidate or wrong hash");
            answer.addProperty("hk", Signing.listHash(Arrays.asList(String.valueOf(device.id), String.valueOf(AdminApi.invalidRequest), "false"), device.salt));
            call.json(answer);
            return;
        }
        store.schedules.remove(schedule.userId);
        if (device.uploading == schedule) {
            device.uploading = null;
        }
        call.json(uploadAnswer(device));
    }

    private static boolean isSigned(Map<String, String> params, String salt, String[] names) {
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = params.get(names[i]);
            if (values[i] == null) {
                return false;
            }
        }
        return Signing.listHash(Arrays.asList(values), salt).equals(params.get("hk"));
    }

    /**
     * r=true, erc=0 and tks, with "hk" over did, erc, tks and r in that order under the device
     * salt (UploadCandidateActivity.validateResponse).
     */
    private static JsonObject uploadAnswer(Store.Device device) {
        String tks = String.valueOf(Signing.ticks());
        JsonObject answer = new JsonObject();
        answer.addProperty("r", true);
        answer.addProperty("erc", 0);
        answer.addProperty("tks", tks);
        answer.addProperty("hk", Signing.listHash(Arrays.asList(String.valueOf(device.id), "0", tks, "true"), device.salt));
        return answer;
    }

    private static JsonObject uploadRefusal(int erc, String message) {
        JsonObject answer = AdminApi.refusal("r", erc);
        answer.addProperty("msg", message);
        return answer;
    }
}
