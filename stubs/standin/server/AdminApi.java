/*
 * Stand-in for the assessment server (see AssessmentServer): the device endpoints, written from
 * the app's callers. get-app-salt (ServerRequest.requestSalt), register-device (DeviceActivation),
 * activate-device (ActivationHelper), on-device-updated (DeviceActivator), sync-time
 * (ServerTimeSync), verify-access (LauncherActivity), logmessage (LoggingFunctions) and
 * upload-logs (SettingsActivity). Each checks the request's "hk", answers from the Store, and
 * signs a positive answer the way its caller checks it. A refusal carries no hash.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AdminApi {

    /** The newest app version name this server knows; the app offers an update when its own differs. */
    static final String appVersion = "4.0";

    /** Error codes the app turns into messages (UtilityFunctions.getErrorMessage). */
    static final int inactiveDevice = 402, invalidRequest = 403, deviceBlocked = 404, invalidCredentials = 407;

    private final Store store;

    AdminApi(Store store) {
        this.store = store;
    }

    static String timestamp() {
        return new SimpleDateFormat("dd MMM, yyyy HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    static JsonObject refusal(String resultKey, int erc) {
        JsonObject answer = new JsonObject();
        answer.addProperty(resultKey, false);
        answer.addProperty("erc", erc);
        return answer;
    }

    /**
     * A time in ticks that is still ahead of now.
     */
    static boolean notExpired(String expires) {
        try {
            return Long.parseLong(expires) > Signing.ticks();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * GET, signed with its own "expires" value. Answers the application salt that signs
     * register-device, activate-device and logmessage.
     */
    void appSalt(Call call) throws IOException {
        JsonObject answer = new JsonObject();
        String expires = call.param("expires");
        if (!Signing.isSigned(call.query, expires, "response") || !notExpired(expires)) {
            answer.addProperty("msg", "Invalid request");
        } else {
            answer.addProperty("slt", store.appSalt);
            answer.addProperty("ver", appVersion);
        }
        call.json(answer);
    }

    /**
     * Signed with the application salt. Registers the device under its identifier, or finds it
     * again, and answers its id and whether it holds an activation.
     */
    void registerDevice(Call call) throws IOException {
        String imei = call.param("imei");
        if (!Signing.isSigned(call.query, store.appSalt) || imei.isEmpty()) {
            call.json(refusal("r", invalidRequest));
            return;
        }
        Store.Device device = store.registerDevice(imei);
        device.serial = call.param("slno");
        device.appVersion = call.param("appv");
        device.androidVersion = call.param("andrv");
        JsonObject answer = new JsonObject();
        answer.addProperty("r", true);
        answer.addProperty("did", device.id);
        answer.addProperty("autoactivate", false);
        answer.addProperty("isactive", device.salt != null);
        call.json(answer);
    }

    /**
     * Signed with the application salt. Signs in with email and activation PIN, or with username
     * and password, of an account the server was started with. Each refusal takes one of the
     * device's tries ("rc"); with none left the device is blocked. A success gives the device its
     * salt ("rnd") and its two local PINs ("stmp", "cmp").
     */
    void activateDevice(Call call) throws IOException {
        Store.Device device = store.device(call.param("did"));
        if (!Signing.isSigned(call.query, store.appSalt) || device == null || !device.imei.equals(call.param("imei"))) {
            call.json(refusal("r", invalidRequest));
            return;
        }
        JsonObject answer;
        Store.Proctor proctor = device.triesLeft > 0 ? signIn(call) : null;
        if (proctor == null) {
            device.triesLeft = Math.max(0, device.triesLeft - 1);
            answer = refusal("r", device.triesLeft > 0 ? invalidCredentials : deviceBlocked);
            answer.addProperty("rc", device.triesLeft);
        } else {
            device.triesLeft = Store.activationTries;
            device.salt = Signing.randomSalt();
            device.semiTrustedPin = Signing.randomPin();
            device.candidatePin = Signing.randomPin();
            device.activatedBy = proctor;
            Map<String, String> signed = new HashMap<>();
            signed.put("id", String.valueOf(device.id));
            signed.put("stmp", String.valueOf(device.semiTrustedPin));
            signed.put("cmp", String.valueOf(device.candidatePin));
            signed.put("rnd", device.salt);
            signed.put("ts", timestamp());
            signed.put("r", "true");
            answer = new JsonObject();
            answer.addProperty("r", true);
            answer.addProperty("rc", device.triesLeft);
            answer.addProperty("ts", signed.get("ts"));
            answer.addProperty("stmp", device.semiTrustedPin);
            answer.addProperty("cmp", device.candidatePin);
            answer.addProperty("rnd", device.salt);
            answer.addProperty("hk", Signing.listHash(Signing.sortedValues(signed), store.appSalt));
        }
        call.json(answer);
    }

    private Store.Proctor signIn(Call call) {
        if (!call.param("email").isEmpty()) {
            Store.Proctor proctor = store.proctorByEmail(call.param("email"));
            // The app sends the PIN as a number, so leading zeros are compared by value.
            boolean pinMatches = proctor != null && Long.parseLong(proctor.pin) == parseLong(call.param("actpin"));
            return pinMatches ? proctor : null;
        }
        if (!call.param("un").isEmpty()) {
            Store.Proctor proctor = store.proctorByUsername(call.param("un"));
            return proctor != null && proctor.password.equals(call.param("pwd")) ? proctor : null;
        }
        return null;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The activated device that the call names, when the call is signed with its salt; otherwise
     * the refusal is answered and null returned.
     */
    private Store.Device signedDevice(Call call) throws IOException {
        Store.Device device = store.activatedDevice(call.param("did"));
        if (device == null) {
            call.json(refusal("r", inactiveDevice));
        } else if (!Signing.isSigned(call.query, device.salt)) {
            call.json(refusal("r", invalidRequest));
        } else {
            return device;
        }
        return null;
    }

    /**
     * Signed with the device salt. Records the app and Android versions the activated device
     * now runs, and answers with a hash over the request's rnd and did.
     */
    void onDeviceUpdated(Call call) throws IOException {
        Store.Device device = signedDevice(call);
        if (device == null) {
            return;
        }
        device.appVersion = call.param("appv");
        device.androidVersion = call.param("andrv");
        call.json(signedAnswer(device, call.param("rnd"), new HashMap<>()));
    }

    /**
     * Signed with the request's own "rnd". Answers the server time in ticks, with a hash over
     * every field of the answer.
     */
    void syncTime(Call call) throws IOException {
        String rnd = call.param("rnd");
        JsonObject answer = new JsonObject();
        if (!Signing.isSigned(call.query, rnd)) {
            answer.addProperty("ok", false);
            answer.addProperty("erc", invalidRequest);
            call.json(answer);
            return;
        }
        long now = Signing.ticks();
        for (Store.Device device : store.devices.values()) {
            if (device.imei.equals(call.param("imei"))) {
                device.lastTimeSync = now;
            }
        }
        Map<String, String> signed = new HashMap<>();
        signed.put("ok", "true");
        signed.put("time", String.valueOf(now));
        signed.put("rnd", rnd);
        answer.addProperty("ok", true);
        answer.addProperty("time", now);
        answer.addProperty("rnd", rnd);
        answer.addProperty("hk", Signing.listHash(Signing.sortedValues(signed), rnd));
        call.json(answer);
    }

    /**
     * Signed with the device salt. The settings PIN ("ftmp") is the activation PIN of the account
     * that activated the device. A wrong PIN is refused without an error code.
     */
    void verifyAccess(Call call) throws IOException {
        Store.Device device = signedDevice(call);
        if (device == null) {
            return;
        }
        String pin = call.param("ftmp");
        if (!device.activatedBy.pin.equals(pin)) {
            JsonObject answer = new JsonObject();
            answer.addProperty("r", false);
            call.json(answer);
            return;
        }
        Map<String, String> signed = new HashMap<>();
        signed.put("ftmpin", pin);
        call.json(signedAnswer(device, call.param("rnd"), signed));
    }

    /**
     * Signed with the application salt and still before its "expires". Keeps the message.
     */
    void logMessage(Call call) throws IOException {
        JsonObject answer = new JsonObject();
        boolean accepted = Signing.isSigned(call.query, store.appSalt) && notExpired(call.param("expires"));
        if (accepted) {
            store.serverLog.add(call.param("logtype") + " " + call.form.getOrDefault("message", ""));
        }
        answer.addProperty("r", accepted);
        call.json(answer);
    }

    /**
     * Signed with the device salt. Keeps the candidate's log lines (form field "logs"). The app
     * reads "hk" and "erc" from every answer, so a refusal carries an empty hash.
     */
    void uploadLogs(Call call) throws IOException {
        Store.Device device = store.activatedDevice(call.param("did"));
        int erc = device == null ? inactiveDevice : Signing.isSigned(call.query, device.salt) ? 0 : invalidRequest;
        if (erc != 0) {
            JsonObject answer = refusal("r", erc);
            answer.addProperty("hk", "");
            call.json(answer);
            return;
        }
        String key = device.id + "/" + call.param("tid") + "/" + call.param("uid");
        store.uploadedLogs.computeIfAbsent(key, k -> new StringBuilder()).append(call.form.getOrDefault("logs", ""));
        JsonObject answer = signedAnswer(device, call.param("rnd"), new HashMap<>());
        answer.addProperty("erc", 0);
        call.json(answer);
    }

    /**
     * r=true and ts, with "hk" over rnd, did, r, ts and the extra values, sorted by key, under the
     * device salt.
     */
    private static JsonObject signedAnswer(Store.Device device, String rnd, Map<String, String> signed) {
        String ts = timestamp();
        signed.put("rnd", rnd);
        signed.put("did", String.valueOf(device.id));
        signed.put("r", "true");
        signed.put("ts", ts);
        JsonObject answer = new JsonObject();
        answer.addProperty("r", true);
        answer.addProperty("ts", ts);
        answer.addProperty("hk", Signing.listHash(Signing.sortedValues(signed), device.salt));
        return answer;
    }
}
