/*
 * Builds and checks salted SHA-1 signatures for assessment records, all encoded by sha1Base64 and
 * keyed by AppConstants.currentSalt. writeSignedRecord appends JSON lines carrying an "hk"
 * signature over the key-sorted values, and readUploadLogs reads such lines back from
 * assessmentlog.txt, keeping only those that verifyHash accepts. The other public methods hash
 * fixed sets of fields (tid, uid, did, ts and optional extras) or an ordered list of values. A
 * record only verifies if the salt in use when it was written equals the one in use when it is
 * read.
 */
package com.quavora.assessment.activation;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentFunctions {

    // Removes "hk" from the record and checks it against the hash of the remaining values sorted by key
    private static boolean verifyHash(JSONObject json, String salt) throws NoSuchAlgorithmException, JSONException {
        // Returns false for a null record; a record without "hk" throws JSONException, which
        // readUploadLogs logs as a corrupt line.
        boolean result = false;
        if(json != null) {
            String originalHash = json.getString("hk");
            // Removing "hk" first keeps the signature out of its own input, and it leaves the
            // caller's object without "hk" afterwards.
            json.remove("hk");
            String signature;
            // The TreeMap orders keys the same way as the TreeMap given to writeSignedRecord, so
            // both sides concatenate values in the same order.
            Map<String, String> jsonMap = new TreeMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // String.valueOf matches how writeSignedRecord stored each value, so numbers and
                // "null" hash identically on both sides.
                jsonMap.put(key, String.valueOf(json.get(key)));
            }
            StringBuilder builder = new StringBuilder();
            builder.append(salt);
            for (String key : jsonMap.keySet()) {
                builder.append(jsonMap.get(key));
                builder.append(salt);
            }
            // With salt S and values 1 and x, builder is "S1SxS" and the hashed text is "SS1SxSS",
            // which is the same doubled-salt layout writeSignedRecord produces.
            signature = sha1Base64(salt + builder.toString() + salt);
            if (originalHash.compareTo(signature) == 0)
                result = true;
        }
        return result;
    }

    public static String getAssessmentHash(Context context, JSONObject assessment, int accountId) {
        String hash = "";
        try {
            String assessmentId = assessment.getString("tid");
            String userId = assessment.getString("uid");
            String deviceId = assessment.getString("did");
            String timeStamp = assessment.getString("ts");
            // Layout is salt, tid, salt, uid, salt, did, salt, ts, salt, with no doubled salt. A
            // missing key throws, is logged, and the method returns an empty string.
            String hashKey = AppConstants.currentSalt + assessmentId + AppConstants.currentSalt + userId + AppConstants.currentSalt +
                    deviceId + AppConstants.currentSalt + timeStamp + AppConstants.currentSalt;
            hash = sha1Base64(hashKey);
        }
        catch (Exception ex) {
            LoggingFunctions.logError(context, ex.getMessage(), "getAssessmentHash", "AssessmentFunctions", accountId);
        }
        return hash;
    }

    // SHA-1 digest of the UTF-8 bytes, Base64 encoded with '+', '/' and '=' replaced by '-', '_' and ','
    private static String sha1Base64(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hashed = digest.digest(s.getBytes(StandardCharsets.UTF_8));
        // A 20-byte SHA-1 digest encodes to 28 characters with one '=' pad, so every result is 28
        // characters ending in ','.
        String hash = Base64.encodeToString(hashed, Base64.NO_WRAP);
        // The replacements keep the hash free of '+', '/' and '='.
        hash = hash.replace("+","-");
        hash = hash.replace("/","_");
        hash = hash.replace("=",",");
        return hash;
    }

    /**
     * Hashes the list entries, each preceded by the pass key, followed by a final pass key
     */
    public static String computeListHash(List<String> list, String passKey) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder();
        // A null list or key skips the loop, so the hash of the empty string is returned. An empty
        // list hashes just one pass key.
        if(list != null && passKey != null) {
            for (String entry : list) {
                builder.append(passKey);
                builder.append(entry);
            }
            // For entries "a" and "b" with key K the hashed text is "KaKbK".
            builder.append(passKey);
        }
        return sha1Base64(builder.toString());
    }

    public static String writeSignedRecord(TreeMap<String, Object> fields, Writer seqWriter, Writer lineWriter) throws IOException, NoSuchAlgorithmException, JSONException {
        // Format salt|val1|salt|val2|..|salt|
        StringBuilder builder = new StringBuilder();
        JSONObject json = new JSONObject();
        String val;
        // Add first salt for which there is no value
        builder.append(AppConstants.currentSalt);
        for (String key : fields.keySet()) {
            // Every value is stored in the JSON as a string, so verifyHash later reads back
            // exactly the text that was hashed here.
            val = String.valueOf(fields.get(key));
            json.put(key, val);
            builder.append(val);
            builder.append(AppConstants.currentSalt);
        }
        // The extra salt on each side doubles the first and last salt, which verifyHash
        // reproduces.
        val = sha1Base64(AppConstants.currentSalt + builder.toString() + AppConstants.currentSalt);
        json.put("hk", val);
        String strJson = json.toString();
        // The same line goes to both writers and each is flushed immediately. If the first write
        // fails, the second writer gets nothing.
        seqWriter.write(strJson + "\n");
        seqWriter.flush();
        lineWriter.write(strJson + "\n");
        lineWriter.flush();
        return strJson;
    }

    public static List<JSONObject> readUploadLogs(Context context, String folderLocation, int accountId) {
        // Stays empty when the path is null, the file is absent, or every line fails verification.
        List<JSONObject> logRecords = new LinkedList<>();
        JSONObject jsonObject;
        Scanner scanner = null;
        try {
            String logFileLoc = UtilityFunctions.getFilePath(folderLocation, "assessmentlog.txt", context, accountId);
            if (logFileLoc != null) {
                File textFile = new File(logFileLoc);
                if (textFile.exists()) {
                    scanner = new Scanner(textFile);
                    // Iterate through each line retrieving the data values and put into the list
                    while (scanner.hasNext()) {
                        try {
                            String logLine = scanner.nextLine();
                            // Blank lines and lines starting with "//" are skipped rather than
                            // parsed.
                            if (!logLine.isEmpty() && !logLine.startsWith("//")) {
                                jsonObject = new JSONObject(logLine);
                                // A successful check strips "hk" from the object, so the returned
                                // records carry no signature.
                                if (verifyHash(jsonObject, AppConstants.currentSalt)) {
                                    // The api rewrite happens after verification, so it does not
                                    // affect the hash. A verified record without "api" throws here
                                    // and is logged as corrupt.
                                    if (jsonObject.getString("api").contains("validate"))
                                        jsonObject.put("api", "/validate-device");
                                    logRecords.add(jsonObject);
                                } else {
                                    String msg = "HASH calculation mismatch for recordServiceCall: " + jsonObject.toString();
                                    LoggingFunctions.logError(context, msg, "getUploadLogsForCandidate", "AssessmentFunctions", accountId);
                                }
                            }
                        } catch (Exception exc) {
                            String msg = "Line corrupt: " + exc.getMessage();
                            LoggingFunctions.logError(context, msg, "getUploadLogsForCandidate", "AssessmentFunctions", accountId);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            LoggingFunctions.logError(context, exc.getMessage(), "getUploadLogsForCandidate", "AssessmentFunctions", accountId);
        }
        finally {
            if (scanner != null)
                scanner.close();
        }
        return logRecords;
    }

    public static List<String> valuesSortedByKey(Map<String, String> map) {
        // Keys are sorted in natural String order, so {"b":"2","a":"1"} yields ["1","2"]. An empty
        // map gives an empty list.
        List<String> orderedKeysList = new ArrayList<>(map.keySet());
        Collections.sort(orderedKeysList);
        List<String> elements = new ArrayList<>();
        // Add them in that order to the list
        for (String key : orderedKeysList)
            elements.add(map.get(key));
        return elements;
    }

    public static JSONObject buildValidationJson(Context context, CandidateRecord record, JSONObject json, boolean isLocation) {
        try {
            long startTime = record.getStartTime();
            // Total time is multiplied by 1000 to get milliseconds for Date, so a start of 0 with
            // a total of 90 gives an end of 90000.
            long endTime = startTime + (record.getTotalTime() * 1000);
            // The hash covers tid, uid, st, et, ts and did in that order. "isl" is written to the
            // JSON but not hashed.
            List<String> elements = new ArrayList<>();
            // Write json: candidate, assessment, start and end of test, timestamp, device
            int assessmentId = record.getTestId();
            int accountId = record.getUserId();
            json.put("tid", assessmentId);
            elements.add(String.valueOf(assessmentId));
            json.put("uid", accountId);
            elements.add(String.valueOf(accountId));
            String testDate = CommonFunctions.formatFullDate(new Date(startTime));
            String endOfTestDate = CommonFunctions.formatFullDate(new Date(endTime));
            json.put("st", testDate);
            elements.add(testDate);
            json.put("et", endOfTestDate);
            elements.add(endOfTestDate);
            // The caller must have put "ts" into json already. Otherwise this throws, the
            // exception is logged, and the JSON is returned without "did", "isl" or "hk".
            elements.add(String.valueOf(json.get("ts")));
            json.put("did", AppConstants.selectedIndex);
            elements.add(String.valueOf(AppConstants.selectedIndex));
            json.put("isl", isLocation);
            // computeListHash puts the salt before each element and once at the end.
            String hashVal = computeListHash(elements, AppConstants.currentSalt);
            json.put("hk", hashVal);
        } catch (Exception exc) {
            LoggingFunctions.logError(context, exc.getMessage(), "validate", "AssessmentFunctions", record.getUserId());
        }
        // The caller's object is filled in place and returned, including on failure.
        return json;
    }
    public static String getRecordHash(Context context, JSONObject record, int accountId) {
        String hash = "";
        try {
            StringBuilder hashKey = new StringBuilder();
            String assessmentId = record.getString("tid");
            String userId = record.getString("uid");
            String deviceId = record.getString("did");
            String timeStamp = record.getString("ts");
            // Without any optional keys the text equals getAssessmentHash's, so both methods
            // return the same hash for such a record.
            hashKey.append(AppConstants.currentSalt);
            hashKey.append(assessmentId);
            hashKey.append(AppConstants.currentSalt);
            hashKey.append(userId);
            hashKey.append(AppConstants.currentSalt);
            hashKey.append(deviceId);
            hashKey.append(AppConstants.currentSalt);
            hashKey.append(timeStamp);
            hashKey.append(AppConstants.currentSalt);
            // The presence of "name" requires "mobile" and "emailId" too. If either is missing,
            // getString throws and an empty hash is returned.
            if (record.has("name")) {
                String userName = record.getString("name");
                String userMobile = record.getString("mobile");
                String userEmail = record.getString("emailId");
                hashKey.append(userName);
                hashKey.append(AppConstants.currentSalt);
                hashKey.append(userMobile);
                hashKey.append(AppConstants.currentSalt);
                hashKey.append(userEmail);
                hashKey.append(AppConstants.currentSalt);
            }
            // The "cs1" to "cs3" tags go before each custom value, so equal values in different
            // custom slots hash differently.
            if (record.has("cust1")) {
                // The cast throws ClassCastException for a non-string value, which is caught and
                // yields an empty hash.
                String customField = (String) record.get("cust1");
                hashKey.append("cs1");
                hashKey.append(customField);
                hashKey.append(AppConstants.currentSalt);
            }
            if (record.has("cust2")) {
                String customField = (String) record.get("cust2");
                hashKey.append("cs2");
                hashKey.append(customField);
                hashKey.append(AppConstants.currentSalt);
            }
            if (record.has("cust3")) {
                String customField = (String) record.get("cust3");
                hashKey.append("cs3");
                hashKey.append(customField);
                hashKey.append(AppConstants.currentSalt);
            }
            // The presence of "lat" requires "lon" as well.
            if (record.has("lat")) {
                String lat = record.getString("lat");
                String lon = record.getString("lon");
                hashKey.append(lat);
                hashKey.append(AppConstants.currentSalt);
                hashKey.append(lon);
                hashKey.append(AppConstants.currentSalt);
            }
            hash = sha1Base64(hashKey.toString());
        }
        catch (Exception ex) {
            LoggingFunctions.logError(context, ex.getMessage(), "getHash", "AssessmentFunctions", accountId);
        }
        return hash;
    }

}
