/*
 * Stand-in for the assessment server (see AssessmentServer): what the stand-in keeps in memory
 * while it runs. The proctor accounts it was started with, the devices that registered, their
 * salts and activations, the candidates scheduled on them, and the logs that the app sent.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** Activation tries a device has before it is blocked. The app also starts at 3. */
    static final int activationTries = 3;

    /**
     * A proctor account: "email:username:password:pin:passkey". The email signs in with the
     * activation PIN, the username with the password; email, password and passkey schedule
     * candidates; the PIN also opens the settings of a device the account activated.
     */
    static final class Proctor {
        final String email;
        final String username;
        final String password;
        final String pin;
        final int passkey;

        Proctor(String account) {
            String[] parts = account.split(":");
            if (parts.length != 5 || !parts[3].matches("[0-9]{6}") || !parts[4].matches("[1-9][0-9]{5}")) {
                throw new IllegalArgumentException("Account must be email:username:password:pin:passkey with a six-digit"
                        + " PIN and a six-digit passkey from 100000: " + account);
            }
            email = parts[0];
            username = parts[1];
            password = parts[2];
            pin = parts[3];
            passkey = Integer.parseInt(parts[4]);
        }
    }

    static final class Device {
        final int id;
        final String imei;
        String serial = "";
        String appVersion = "";
        String androidVersion = "";
        int triesLeft = activationTries;
        /** The device salt given at activation; null while the device is not activated. */
        String salt;
        int semiTrustedPin;
        int candidatePin;
        Proctor activatedBy;
        long lastTimeSync;
        /** The candidate whose upload this device validated last. */
        Schedule uploading;

        Device(int id, String imei) {
            this.id = id;
            this.imei = imei;
        }
    }

    static final class Schedule {
        final int userId;
        final int testId;
        final int deviceId;
        final String email;
        final int passkey;
        final String token;
        final Map<String, String> details = new LinkedHashMap<>();
        final List<String> records = new ArrayList<>();

        Schedule(int userId, int testId, int deviceId, String email, int passkey) {
            this.userId = userId;
            this.testId = testId;
            this.deviceId = deviceId;
            this.email = email;
            this.passkey = passkey;
            this.token = Signing.randomSalt();
        }
    }

    /** The application's salt: the same after a restart, as the app keeps the one it was given for a day. */
    final String appSalt = "Qv7kT2mWx9RbH4n";
    final List<Proctor> proctors = new ArrayList<>();
    /** The one assessment that every candidate gets. */
    final JsonObject assessment;
    final Map<Integer, Device> devices = new HashMap<>();
    /** Scheduled candidates by user id. */
    final Map<Integer, Schedule> schedules = new HashMap<>();
    /** Messages sent to logmessage. */
    final List<String> serverLog = new ArrayList<>();
    /** Logs sent to upload-logs, by "device/test/user". */
    final Map<String, StringBuilder> uploadedLogs = new HashMap<>();
    private int nextDeviceId = 1;
    private int nextUserId = 1001;

    Store(List<String> accounts, JsonObject assessment) {
        for (String account : accounts) {
            proctors.add(new Proctor(account));
        }
        this.assessment = assessment;
    }

    Device registerDevice(String imei) {
        for (Device device : devices.values()) {
            if (device.imei.equals(imei)) {
                return device;
            }
        }
        Device device = new Device(nextDeviceId++, imei);
        devices.put(device.id, device);
        return device;
    }

    Device device(String id) {
        try {
            return devices.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The device with that id once it holds an activation, else null.
     */
    Device activatedDevice(String id) {
        Device device = device(id);
        return device != null && device.salt != null ? device : null;
    }

    Proctor proctorByEmail(String email) {
        for (Proctor proctor : proctors) {
            if (proctor.email.equalsIgnoreCase(email)) {
                return proctor;
            }
        }
        return null;
    }

    Proctor proctorByUsername(String username) {
        for (Proctor proctor : proctors) {
            if (proctor.username.equals(username)) {
                return proctor;
            }
        }
        return null;
    }

    /**
     * The candidate's schedule on that device, made on its first request and kept after.
     */
    Schedule schedule(Device device, String email, int passkey) {
        for (Schedule schedule : schedules.values()) {
            if (schedule.deviceId == device.id && schedule.passkey == passkey && schedule.email.equalsIgnoreCase(email)) {
                return schedule;
            }
        }
        Schedule schedule = new Schedule(nextUserId++, assessment.get("testId").getAsInt(), device.id, email, passkey);
        schedules.put(schedule.userId, schedule);
        return schedule;
    }

    Schedule scheduleByToken(String token) {
        for (Schedule schedule : schedules.values()) {
            if (schedule.token.equals(token)) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * The schedule of that user and test on that device, else null.
     */
    Schedule schedule(String userId, String testId, Device device) {
        try {
            Schedule schedule = schedules.get(Integer.parseInt(userId));
            if (schedule != null && schedule.testId == Integer.parseInt(testId) && schedule.deviceId == device.id) {
                return schedule;
            }
        } catch (NumberFormatException e) {
            // not a schedule of this stand-in
        }
        return null;
    }
}
