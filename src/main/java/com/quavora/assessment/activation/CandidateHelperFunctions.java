package com.quavora.assessment.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.AppSettingKey;
import com.quavora.assessment.data.AssessmentField;
import com.quavora.assessment.data.AssessmentStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * Helper class for candidate functions. Single candidate data — name details, assessment details, candidate answers and candidate attempted time.
 */
public class CandidateHelperFunctions
{
    /**
     * Get maximum candidate allowed.
     * @param context Context of the running application
     * @return Maximum number of candidates
     */
    public static int getMaxCandidates(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        return settings.getInt(AppSettingKey.MaxCandidates.getKeyString(), AppSettingKey.MaxCandidates.getDefaultValue());
    }

    /**
     * Get candidate's assessment test ID.
     * @param context Context of the running application
     * @param candidate ResultItem of the candidate
     * @return Candidate's assessment test ID.
     */
    public static int getCandidateTestId(Context context, ResultItem candidate)
    {
        // Returns -1 for a null candidate. Otherwise it returns the TestId default when no test ID
        // is stored.
        if (candidate == null) { return -1; }

        String code = candidate.getCode();
        SharedPreferences candidatePrefs = getCandidatePrefs(context, code);
        return candidatePrefs.getInt(AssessmentField.TestId.getKeyString(), AssessmentField.TestId.getDefaultValue());
    }

    /**
     * Get user ID of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return UserId of the candidate
     */
    public static int getUserId(Context context, String code)
    {
        SharedPreferences candidatePrefs = getCandidatePrefs(context, code);
        return candidatePrefs.getInt(AssessmentField.UserId.getKeyString(), AssessmentField.UserId.getDefaultValue());
    }

    /**
     * Get email of the candidate.
     * @param context Context of the running application
     * @param candidatePrefs Shared preferences for the candidate. If null, default one is used
     * @param code Code of the candidate
     * @return Email of the candidate
     */
    public static String getEmail(Context context, SharedPreferences candidatePrefs, String code)
    {
        // Passing prefs in avoids a second lookup when several fields are read in a loop, as
        // getCandidates does.
        SharedPreferences prefs = (candidatePrefs == null) ? getCandidatePrefs(context, code) : candidatePrefs;
        return prefs.getString(AssessmentField.Email.getKeyString(), AssessmentField.Email.getDefaultString());
    }


    /**
     * Get list of candidates from shared preference.
     * @param context Context of the running application
     * @param routineId Routine ID of the method from where this method is called.
     * @param allStatus Should be true to get all statuses of candidates and false for getting only non-dirty candidates
     * @param setDisplayNames Should be true to set the display name of each returned candidate
     * @return List of the candidates
     */
    public static List<ResultItem> getCandidates(Context context, int routineId, boolean allStatus, boolean setDisplayNames)
    {
        List<ResultItem> candidates = null;
        try
        {
            // The whole candidate list is kept as one JSON string under CandidatesList in the
            // "state" preferences. Per-candidate fields live in that candidate's own preferences.
            SharedPreferences stateSharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            String candidateJson = stateSharedPreferences.getString(AppPreferenceKey.CandidatesList.getKeyString(), AppPreferenceKey.CandidatesList.getDefaultString());
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ResultItem>>(){}.getType();
            // An empty or unparsable stored list leaves candidates null, and the method then
            // returns an empty list rather than null.
            candidates = gson.fromJson(candidateJson, type);
        }
        catch(Exception e)
        {
            LoggingFunctions.logError(context, e.getMessage(), "getDisplayCandidatesArrayFromSharedPref", "CandidateHelperFunctions", routineId);
        }

        // Create temporary list to add candidates from local list which will return to the caller.
        List<ResultItem> filteredCandidates = new ArrayList<>();

        // Add candidates
        if(candidates != null && candidates.size() > 0)
        {
            // Add all candidates if allStatus flag is true
            if(allStatus)
            {
                // With allStatus, the deserialized list itself is returned. Callers such as
                // saveCandidate change it and write it back through saveCandidateList.
                filteredCandidates = candidates;
            }
            // Add candidates which are not dirty
            else
            {
                filteredCandidates = new ArrayList<>();
                for (ResultItem candidate : candidates)
                {
                    // Add candidate to filtered list if its status is not dirty
                    if(candidate.getType() != AssessmentStatus.Dirty) { filteredCandidates.add(candidate); }
                }
            }
        }

        // Set candidate name for all the filtered candidates.
        if (setDisplayNames)
        {
            for (ResultItem filteredCandidate : filteredCandidates) {
                String name;
                String candidateCode = filteredCandidate.getCode();
                SharedPreferences prefs = getCandidatePrefs(context, candidateCode);

                // Set candidate names based on priority
                name = getName(context, prefs, candidateCode);
                // Names are tried in this order: stored name, email, mobile, first custom answer,
                // username, then a generic label.
                if (name.isEmpty()) {
                    name = getEmail(context, prefs, candidateCode);
                    // An email containing this domain is not shown as a name, and the search moves
                    // on to the mobile number.
                    if (name.contains("@company-name.com"))
                    {
                        name = "";
                    }
                }

                if (name.isEmpty())
                {
                    name = getMobile(context, prefs, candidateCode);
                }
                if (name.isEmpty())
                {
                    name = getCustomAnswer1(context, prefs, candidateCode);
                    // The literal "mandatory" in the first custom answer counts as no answer.
                    if (name.equals("mandatory"))
                    {
                        name = "";
                    }
                }
                if (name.isEmpty())
                {
                    name = getUsernameFromPrefs(context, prefs, candidateCode);
                }

                if (name.isEmpty())
                {
                    name = "Candidate";
                    int candTestId = getCandidateTestId(context, filteredCandidate);
                    if (candTestId > 0)
                    {
                        // Example: test ID 42 gives "Candidate - 42". With no positive test ID,
                        // the label is just "Candidate".
                        name += " - " + candTestId;
                    }
                }

                // Add candidate's name to the candidate's object
                filteredCandidate.setName(name);
            }
        }

        return filteredCandidates;
    }

    /**
     * Read MCQ answers of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param routineId Routine ID of the method from where this method is called
     * @param rawAnswers Receives the stored answers string
     * @return Answers of the MCQ questions
     */
    public static Map<Integer, Pair<Integer, Boolean>> readMcqAnswers(Context context, String code, int routineId, StringBuilder rawAnswers)
    {
        Map<Integer, Pair<Integer, Boolean>> answersPairs = new HashMap<>();
        SharedPreferences prefs = getCandidatePrefs(context, code);
        String ansJson = prefs.getString(AssessmentField.Answers.getKeyString(), AssessmentField.Answers.getDefaultString());
        if(!ansJson.isEmpty())
        {
            try
            {
                List<String> valuesToHash = new ArrayList<>();
                JSONObject ansJObject = new JSONObject(ansJson);
                String ans = ansJObject.getString("ans");
                // The raw answers string goes to the caller before the hash check, so it is filled
                // even when the answers are then rejected.
                rawAnswers.append(ans);

                // The hash input must be rebuilt exactly as saveMcqAnswers builds it: the answers
                // string first, then the timestamp as decimal text.
                valuesToHash.add(ans);
                valuesToHash.add(String.valueOf(ansJObject.getLong("ts")));
                String hk = ansJObject.getString("hk");
                String computedHk = AssessmentFunctions.computeListHash(valuesToHash, AppConstants.currentSalt);

                // When the stored hash does not match, the map stays empty and nothing is logged.
                // Tampered or stale answers therefore read back as no answers at all.
                if(hk.equals(computedHk))
                {
                    JSONObject answersObject = new JSONObject(ans);
                    Iterator<String> iterator = answersObject.keys();

                    while(iterator.hasNext())
                    {
                        String qIdStr = iterator.next();
                        JSONObject answerObject = answersObject.getJSONObject(qIdStr);
                        // Keys must be integer strings. If one fails to parse, the exception is
                        // logged and the entries already put stay in the returned map.
                        answersPairs.put(Integer.valueOf(qIdStr), new Pair<>(answerObject.getInt("ans"), answerObject.getBoolean("sc")));
                    }
                }
            }
            catch (Exception e)
            {
                LoggingFunctions.logError(context, e.getMessage(), "readAnswers", "CandidateHelperFunctions", routineId);
            }
        }
        return answersPairs;
    }

    /**
     * Append upload log in the log file.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param attempts Number of attempts
     */
    public static void appendUploadLog(Context context, String code, int attempts)
    {
        // Example line: "//<formatted date>,Uploaded: 3" followed by a newline.
        appendToLogFile(context, code, "//" + CommonFunctions.formatFullDate(new Date()) + "," + "Uploaded: " + attempts + "\n");
    }

    /**
     * Append the log in the file in the candidate's directory.
     * @param context Context of the running application
     * @param candidateCode Code of the candidate
     * @param logMessage Message of the log
     */
    private static void appendToLogFile(Context context, String candidateCode, String logMessage)
    {
        String exportPath = UtilityFunctions.getCandidatePath(context, candidateCode);
        /* Create the path if doesn't exist */
        CommonFunctions.ensureDirectoryExists(exportPath, context, -1);
        // The same line is appended to two files: one in the candidate directory and one under
        // the external sequence path. Opening with append set to true keeps earlier lines.
        try (BufferedWriter bs = new BufferedWriter(new FileWriter(exportPath + "/assessmentlog.txt", true)))
        {
            /* Copy to sequence test-id file */
            exportPath = UtilityFunctions.getExternalSequencePath(candidateCode);
            /* Create the path if doesn't exist */
            CommonFunctions.ensureDirectoryExists(exportPath, context, -1);
            // If the first file cannot be opened, the second one is not written either, and the
            // IOException is only logged.
            try (BufferedWriter sbs = new BufferedWriter(new FileWriter(exportPath + "/assessmentlog.txt", true)))
            {
                bs.write(logMessage);
                bs.flush();
                sbs.write(logMessage);
                sbs.flush();
            }
        }
        catch (IOException e)
        {
            LoggingFunctions.logError(context, e.getMessage(), "writeSharedPreferenceToFile", "CandidateHelperFunctions", -1);
        }
    }

    /**
     * Clean up candidate directory
     * @param context Context of the running application
     * @param routineId Routine ID of the method from where this method is called.
     * @return Status of the deletion of candidate details
     */
    public static boolean cleanUpCandidateDirectories(Context context, int routineId)
    {
        boolean status;
        // Directories are deleted only when the stored list has no candidates at all, dirty ones
        // included.
        int candidateCount = CandidateHelperFunctions.countCandidates(context, routineId);
        /* Clean up only if there are 0 candidates in list */
        status = (candidateCount == 0);

        /* Get list of all directories */
        String dirPathToList = UtilityFunctions.getAssessmentContentPath(context);
        File baseDirectory = new File(dirPathToList);
        if(status && baseDirectory.isDirectory())
        {
            File[] candidateDirs = baseDirectory.listFiles();
            for (File dir : candidateDirs)
            {
                String candCode = dir.getName();
                /* Delete every directory except the shared pics, scripts and css directories */
                if(status && dir.isDirectory() && !"pics".equals(candCode) && !"scripts".equals(candCode) && !"css".equals(candCode))
                {
                    // After the first failed deletion, status is false and the remaining
                    // directories are left alone.
                    status = UtilityFunctions.deleteRecursive(dir.getAbsolutePath(), context);
                }
            }
        }
        // With no candidates and no content directory, this returns true.
        return status;
    }

    /**
     * Save the details of the candidate in the Shared preference.
     * @param context Context of the running application
     * @param details Details of the candidate
     * @return Status of the addition of candidate
     */
    public static boolean saveCandidate(Context context, CandidateRecord details)
    {
        boolean success;
        boolean status = false;

        ResultItem candObj = new ResultItem(details.getKey(), details.getName(false), details.getStatus(), details.getExpiry());
        List<ResultItem> candArrayList = getCandidates(context, -1, true, false);
        for (ResultItem obj : candArrayList)
        {
            // Matching uses ResultItem.equals against the newly built item.
            if (obj.equals(candObj))
            {
                // An existing entry is updated in place, so its position stays the same for
                // indexOfCandidate and getSortedCompletedIndexes. New candidates are appended at
                // the end.
                obj.updateFrom(details);
                status = true;
                break;
            }
        }
        if (!status)
        {
            candArrayList.add(candObj);
        }
        // The whole list is rewritten even when only one entry changed.
        success = saveCandidateList(context, candArrayList);
        return success;
    }

    /**
     * Update location of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param latitude Latitude of the candidate's location
     * @param longitude Longitude of the candidate's location
     * @param accuracy Accuracy of the candidate's location
     * @return Status of the location update
     */
    public static boolean updateLocation(Context context, String code, double latitude, double longitude, float accuracy)
    {
        CandidateRecord rec = findCandidateDetails(context, code);
        return rec.saveLocation(context, latitude, longitude, accuracy);
    }

    /**
     * Save the upload sequence.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param sequence Sequence of the candidate
     * @return Status of the setting of upload sequence
     */
    public static boolean setUploadSequence(Context context, String code, long sequence)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        return prefs.edit().putLong(AssessmentField.UploadSequence.getKeyString(), sequence).commit();
    }

    /**
     * Update the status of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param statusToSet Status to set to the particular candidate
     * @return Status of the updation of candidate's status
     */
    public static boolean setCandidateStatus(Context context, String code, AssessmentStatus statusToSet)
    {
        boolean success;
        boolean status = false;
        List<ResultItem> candidates = getCandidates(context, -1, true, false);
        for (ResultItem candidate : candidates)
        {
            // Status only moves forward. The update applies only when the new status value is at
            // least the current one, and only to the first entry with the code.
            if (candidate.getCode().equals(code) && (candidate.getType().getValue() <= statusToSet.getValue()))
            {
                candidate.setStatus(statusToSet);
                status = true;
                break;
            }
        }
        // The list is written back only when an entry changed. If the code is absent, or the
        // change would lower the status, false is returned and nothing is saved.
        success = status && saveCandidateList(context, candidates);
        return success;
    }

    /**
     * Save MCQ answers details of the candidate.
     * @param context Context of the running application
     * @param candidateCode Code of the candidate
     * @param allAnswers Answers of the MCQ to be saved
     * @return Status of the addition of the MCQ answers
     */
    public static boolean saveMcqAnswers(Context context, String candidateCode, Map<Integer, Pair<Integer, Boolean>> allAnswers)
    {
        boolean success;

        // Null is rejected. An empty map is still saved, as "{}" together with a timestamp and a
        // hash.
        if(allAnswers == null)
        {
            return false;
        }

        JSONObject ansObj = new JSONObject();
        JSONObject rootObj = new JSONObject();
        try
        {
            List<String> valuesToHash = new ArrayList<>();
            for(Map.Entry<Integer, Pair<Integer, Boolean>> ansEntry : allAnswers.entrySet())
            {
                JSONObject ansDetailsJObject = new JSONObject();
                ansDetailsJObject.put("ans", ansEntry.getValue().first);
                ansDetailsJObject.put("sc", ansEntry.getValue().second);
                ansObj.put(String.valueOf(ansEntry.getKey()), ansDetailsJObject);
            }
            // The answers are stored as a string inside the root object, not as a nested object.
            // This way the reader gets back exactly the text that was hashed.
            valuesToHash.add(ansObj.toString());

            long now = new Date().getTime();
            valuesToHash.add(String.valueOf(now));

            rootObj.put("ans", ansObj.toString());
            rootObj.put("ts", now);
            // The hash covers both the answers text and the timestamp. Changing either one without
            // recomputing the hash makes readMcqAnswers discard the answers.
            rootObj.put("hk", AssessmentFunctions.computeListHash(valuesToHash, AppConstants.currentSalt));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        SharedPreferences prefs = getCandidatePrefs(context, candidateCode);
        success = prefs.edit().putString(AssessmentField.Answers.getKeyString(), rootObj.toString()).commit();

        return success;
    }

    /**
     * Save the list of candidate in the shared preference.
     * @param context Context of the running application
     * @param candArrayList List of candidate to be stored
     * @return Status of the candidate's list
     */
    private static boolean saveCandidateList(Context context, List<ResultItem> candArrayList)
    {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        String candidatesJson = gson.toJson(candArrayList);

        SharedPreferences stateSharedPreferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether the write succeeded.
        return stateSharedPreferences.edit().putString(AppPreferenceKey.CandidatesList.getKeyString(), candidatesJson).commit();
    }


    /**
     * Get the assessment test ID of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Test ID of the candidate
     */
    public static int getTestId(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        return prefs.getInt(AssessmentField.TestId.getKeyString(), AssessmentField.TestId.getDefaultValue());
    }

    /**
     * Get details of the candidate.
     * @param context Context of the running application
     * @param resultItem ResultItem object of the correspondin candidate
     * @return CandidateRecord object of the candidate
     */
    public static CandidateRecord loadCandidateDetails(Context context, ResultItem resultItem)
    {
        if(resultItem == null) { return null; }
        CandidateRecord rec = null;

        /* Temp variables */
        String code = resultItem.getCode();
        String name, mobile, email, username;
        String[] customQuestions = new String[3];
        String[] customAnswers = new String[3];

        int passkey;
        int totalTime;
        int testId;
        int userId;
        long startTimeMs;
        long endTimeMs;
        long uploadSequence;
        boolean hasAutogeneratedDetails;
        boolean isAutoDownload;
        boolean hasLocation;
        float locationAccuracy;
        double latitude;
        double longitude;
        SharedPreferences prefs = getCandidatePrefs(context, code);
        // A record exists only when a passkey is stored. Without one, this returns null, and
        // callers such as getSortedCompletedIndexes skip the candidate.
        if(prefs.contains(AssessmentField.Passkey.getKeyString()))
        {
            // The -1 default cannot apply here, because the key was just checked to be present.
            passkey = prefs.getInt(AssessmentField.Passkey.getKeyString(), -1);
            totalTime = prefs.getInt(AssessmentField.TotalTime.getKeyString(), AssessmentField.TotalTime.getDefaultValue());
            testId = prefs.getInt(AssessmentField.TestId.getKeyString(), AssessmentField.TestId.getDefaultValue());
            userId = prefs.getInt(AssessmentField.UserId.getKeyString(), AssessmentField.UserId.getDefaultValue());
            startTimeMs = prefs.getLong(AssessmentField.StartTimeMS.getKeyString(), AssessmentField.StartTimeMS.getDefaultValue());
            endTimeMs = prefs.getLong(AssessmentField.EndTimeMS.getKeyString(), AssessmentField.EndTimeMS.getDefaultValue());
            uploadSequence = prefs.getLong(AssessmentField.UploadSequence.getKeyString(), AssessmentField.UploadSequence.getDefaultValue());
            username = prefs.getString(AssessmentField.Username.getKeyString(), AssessmentField.Username.getDefaultString());
            mobile = prefs.getString(AssessmentField.Mobile.getKeyString(), AssessmentField.Mobile.getDefaultString());
            email = prefs.getString(AssessmentField.Email.getKeyString(), AssessmentField.Email.getDefaultString());
            hasAutogeneratedDetails = prefs.getBoolean(AssessmentField.HasAutoGeneratedDetails.getKeyString(), AssessmentField.HasAutoGeneratedDetails.isDefaultTrue());
            customQuestions[0] = prefs.getString(AssessmentField.CustomQuestionText1.getKeyString(), AssessmentField.CustomQuestionText1.getDefaultString());
            customAnswers[0] = prefs.getString(AssessmentField.CustomAnswer1.getKeyString(), AssessmentField.CustomAnswer1.getDefaultString());
            customQuestions[1] = prefs.getString(AssessmentField.CustomQuestionText2.getKeyString(), AssessmentField.CustomQuestionText2.getDefaultString());
            customAnswers[1] = prefs.getString(AssessmentField.CustomAnswer2.getKeyString(), AssessmentField.CustomAnswer2.getDefaultString());
            customQuestions[2] = prefs.getString(AssessmentField.CustomQuestionText3.getKeyString(), AssessmentField.CustomQuestionText3.getDefaultString());
            customAnswers[2] = prefs.getString(AssessmentField.CustomAnswer3.getKeyString(), AssessmentField.CustomAnswer3.getDefaultString());
            isAutoDownload = prefs.getBoolean(AssessmentField.IsAutoDownload.getKeyString(), AssessmentField.IsAutoDownload.isDefaultTrue());
            name = prefs.getString(AssessmentField.Name.getKeyString(), AssessmentField.Name.getDefaultString());
            locationAccuracy = prefs.getFloat(AssessmentField.LocationAccuracy.getKeyString(), AssessmentField.LocationAccuracy.getDefaultValue());
            // set lat long
            latitude = UtilityFunctions.parseDouble(prefs.getString(AssessmentField.Latitude.getKeyString(), String.valueOf(Integer.MAX_VALUE)));
            longitude = UtilityFunctions.parseDouble(prefs.getString(AssessmentField.Longitude.getKeyString(), String.valueOf(Integer.MAX_VALUE)));
            hasLocation = prefs.getBoolean(AssessmentField.HasLocation.getKeyString(), AssessmentField.HasLocation.isDefaultTrue());

            // Status and timestamp come from the list entry, not from the preferences file.
            rec = new CandidateRecord(resultItem.getCode(), name, mobile, email, customQuestions, customAnswers, username, passkey, totalTime, testId, userId, startTimeMs, endTimeMs,
                    hasAutogeneratedDetails, resultItem.getType(), resultItem.getTimestamp(), isAutoDownload, uploadSequence, latitude, longitude, locationAccuracy, hasLocation);
        }
        return rec;
    }

    /**
     * Get the mobile details of the candidate.
     * @param context Context of the running application
     * @param prefs Shared preferences for the particular candidate
     * @param code Code of the candidate
     * @return Mobile number of the candidate
     */
    private static String getMobile(Context context, SharedPreferences prefs, String code)
    {
        if (prefs == null) { prefs = getCandidatePrefs(context, code); }
        return prefs.getString(AssessmentField.Mobile.getKeyString(), AssessmentField.Mobile.getDefaultString());
    }

    /**
     * Get the list of candidates which have been uploaded.
     * @param context Context of the running application
     * @param routineId Routine ID of the method from where this method is called
     * @return List of uploaded candidates
     */
    public static List<ResultItem> getUploadedCandidates(Context context, int routineId)
    {
        // Dirty candidates are excluded before the Uploaded filter is applied.
        List<ResultItem> all = getCandidates(context, routineId, false, false);
        List<ResultItem> uploaded = new ArrayList<>();
        for(ResultItem item : all)
        {
            if (item.getType() == AssessmentStatus.Uploaded)
            {
                uploaded.add(item);
            }
        }
        return uploaded;
    }

    /**
     * Read the subjective answers of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @param routineId Routine Id of the method from where this method is called
     * @param rawAnswers Receives the stored answers string
     * @return Subjective answers of the candidate
     */
    public static Map<Integer, Pair<String, Integer>> readSubjectiveAnswers(Context context, String code, int routineId, StringBuilder rawAnswers)
    {
        Map<Integer, Pair<String, Integer>> answersPairs = new HashMap<>();
        SharedPreferences prefs = getCandidatePrefs(context, code);
        String ansJson = prefs.getString(AssessmentField.SubjectiveAnswers.getKeyString(), AssessmentField.SubjectiveAnswers.getDefaultString());
        if(!ansJson.isEmpty())
        {
            try
            {
                List<String> valuesToHash = new ArrayList<>();
                JSONObject ansJObject = new JSONObject(ansJson);
                String ans = ansJObject.getString("ans");
                // The raw answers string goes to the caller before the hash check, so it is filled
                // even when the answers are then rejected.
                rawAnswers.append(ans);

                // The hash input must be rebuilt exactly as saveSubjectiveAnswers builds it: the
                // answers string first, then the timestamp as decimal text.
                valuesToHash.add(ans);
                valuesToHash.add(String.valueOf(ansJObject.getLong("ts")));
                String hk = ansJObject.getString("hk");
                String computedHk = AssessmentFunctions.computeListHash(valuesToHash, AppConstants.currentSalt);

                // When the hash does not match, the map stays empty and nothing is logged.
                if(hk.equals(computedHk))
                {
                    JSONObject answersObject = new JSONObject(ans);
                    Iterator<String> iterator = answersObject.keys();

                    while(iterator.hasNext())
                    {
                        String qIdStr = iterator.next();
                        JSONObject answerObject = answersObject.getJSONObject(qIdStr);
                        // Keys must be integer strings. If one fails to parse, the exception is
                        // logged and the entries already put stay in the returned map.
                        answersPairs.put(Integer.valueOf(qIdStr), new Pair<>(answerObject.getString("ans"), answerObject.getInt("tt")));
                    }
                }
            }
            catch (Exception e)
            {
                LoggingFunctions.logError(context, e.getMessage(), "readAnswers", "CandidateHelperFunctions", routineId);
            }
        }
        return answersPairs;
    }

    /**
     * Save subjective answers for the particular candidate.
     * @param context Context of the running application
     * @param candCode Code of the candidate
     * @param allAnswers Subjective answers of the candidate.
     * @return Status of the addition of the subjective answers
     */
    public static boolean saveSubjectiveAnswers(Context context, String candCode, Map<Integer, Pair<String, Integer>> allAnswers)
    {
        boolean success;
        // Null is rejected. An empty map is still saved, as "{}" with a timestamp and a hash.
        if(allAnswers == null)
        {
            return false;
        }

        JSONObject ansObj = new JSONObject();
        JSONObject rootObj = new JSONObject();
        try
        {
            List<String> valuesToHash = new ArrayList<>();
            for(Map.Entry<Integer, Pair<String, Integer>> ansEntry : allAnswers.entrySet())
            {
                JSONObject ansDetailsJObject = new JSONObject();
                ansDetailsJObject.put("ans", ansEntry.getValue().first);
                ansDetailsJObject.put("tt", ansEntry.getValue().second);
                ansObj.put(String.valueOf(ansEntry.getKey()), ansDetailsJObject);
            }
            // The answers are stored as a string so the reader gets back exactly the text that was
            // hashed.
            valuesToHash.add(ansObj.toString());

            long now = new Date().getTime();
            valuesToHash.add(String.valueOf(now));

            rootObj.put("ans", ansObj.toString());
            rootObj.put("ts", now);
            // The hash covers both the answers text and the timestamp. Changing either one without
            // recomputing it makes readSubjectiveAnswers discard the answers.
            rootObj.put("hk", AssessmentFunctions.computeListHash(valuesToHash, AppConstants.currentSalt));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        /* Save the new set of answers */
        SharedPreferences prefs = getCandidatePrefs(context, candCode);
        success = prefs.edit().putString(AssessmentField.SubjectiveAnswers.getKeyString(), rootObj.toString()).commit();

        return success;
    }

    /**
     * Get the username of the candidate.
     * @param context Context of the running application
     * @param prefs Shared preferences for the particular candidate
     * @param candCode  Code of the candidate
     * @return Username of the candidate
     */
    private static String getUsernameFromPrefs(Context context, SharedPreferences prefs, String candCode)
    {
        if (prefs == null) { prefs = getCandidatePrefs(context, candCode); }
        return prefs.getString(AssessmentField.Username.getKeyString(), AssessmentField.Username.getDefaultString());
    }

    /**
     * Get the completed candidates index sorted in the order by their last sync time.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return Index of the sorted candidates
     */
    public static LinkedList<Integer> getSortedCompletedIndexes(Context context, int routineId)
    {
        int i, j;

        LinkedList<Integer> sortedIds = new LinkedList<>();

        /* Create an initial list of completed candidates with last sync stamps */
        final List<ResultItem> allCandidates = getCandidates(context, routineId, true, false);

        List<CandidateRecord> uploadingCandidates = new ArrayList<>();
        i = 0;
        for(ResultItem itemDesc: allCandidates)
        {
            if(itemDesc != null)
            {
                // Only statuses from Completed up to, but not including, Uploaded are collected. A
                // candidate is added only when its record loads, which means a passkey must be
                // stored for it.
                if((itemDesc.getType().getValue() >= AssessmentStatus.Completed.getValue()) && (itemDesc.getType().getValue() < AssessmentStatus.Uploaded.getValue()))
                {
                    CandidateRecord rec = loadCandidateDetails(context, itemDesc);
                    if(rec != null)
                    {
                        uploadingCandidates.add(rec);
                        sortedIds.add(i);
                    }
                }
                // i counts every non-null item, not only the collected ones. The stored indexes
                // are therefore positions in the full list, dirty candidates included, which is
                // the same list that loadCandidateAt indexes into.
                i++;
            }
            else
            {
                // A null entry ends the scan, so candidates after it are never considered.
                break;
            }
        }

        /* Sort the completed candidates in the order of ascending last sync timestamp */
        int size = uploadingCandidates.size();
        // This swap sort keeps sortedIds parallel to uploadingCandidates. Each swap of two records
        // also swaps their list positions, so sortedIds ends up ordered by ascending last sync.
        // Example: positions [2, 5] with last syncs [900, 300] come out as [5, 2].
        for(i = 0; i < size; i++)
        {
            for(j = (i + 1); j < size; j++)
            {
                if(uploadingCandidates.get(i).getLastSync() > uploadingCandidates.get(j).getLastSync())
                {
                    CandidateRecord temp = uploadingCandidates.get(i);
                    uploadingCandidates.set(i, uploadingCandidates.get(j));
                    uploadingCandidates.set(j, temp);

                    int idTemp = sortedIds.get(i);
                    sortedIds.set(i, sortedIds.get(j));
                    sortedIds.set(j, idTemp);
                }
            }
        }

        return sortedIds;
    }


    /**
     * If the exam has not ended for the candidate, resume the candidate.
     * @param context Context of the running application
     * @param item ResultItem object of the particular candidate
     * @return True, if resumed. False otherwise, in which case the candidate is marked completed.
     */
    public static boolean tryResumeCandidate(Context context, ResultItem item)
    {
        int loginCount = getLoginCount(context, item.getCode());
        // Resume is allowed only for login counts 0, 1 and 2. From the third login on, the
        // candidate is completed instead.
        if(loginCount < 3)
        {
            CandidateRecord rec = loadCandidateDetails(context, item);
            long startTimeMs = getStartTimeMs(context, rec.getKey());
            long totalTime = rec.getTotalTime() * 1000;
            long currentTime = new Date().getTime();
            // totalTime is in seconds. Example: 1800 s gives 1,800,000 ms. If the start was
            // 600,000 ms ago, the remaining 1,200,000 ms is stored as the timer.
            if(currentTime - startTimeMs < totalTime)
            {
                // Store the remaining time
                SharedPreferences prefs = getCandidatePrefs(context, rec.getKey());
                prefs.edit().putLong(AssessmentField.Timer.getKeyString(), startTimeMs + totalTime - currentTime).commit();
                return true;
            }
        }
        // This is reached both when the login limit is hit and when the allotted time has run out.
        completeCandidate(context, item);
        return false;
    }

    /**
     * Delete the data of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Status of the deletion of data of the particular candidate
     */
    public static boolean deleteCandidateData(Context context, String code)
    {
        boolean success;
        /* Delete candidate contents */
        success = UtilityFunctions.deleteRecursive(UtilityFunctions.getExternalSequencePath(code), context) &&
                UtilityFunctions.deleteRecursive(UtilityFunctions.getCandidatePath(context, code), context);

        if(success)
        {
            /* Delete prefs file */
            SharedPreferences prefs = getCandidatePrefs(context, code);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing through the editor also empties the copy that the context caches for this
            // preferences name. Deleting only the file would leave those cached values readable.
            success = editor.clear().commit();
        }

        if(success)
        {
            /* Fully delete the prefs file */
            String prefsFileLoc = UtilityFunctions.findSharedPrefsDirectory(context.getFilesDir().getParentFile()) +
                    "/candidate_" + code + ".xml";
            success = UtilityFunctions.deleteRecursive(prefsFileLoc, context);
        }

        if(success)
        {
            /* Remove the candidate from the list of candidates stored in the states prefs */
            success = removeCandidate(context, code);
        }
        return success;
    }

    /**
     * Count all the non-dirty candidates.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return Number of non-dirty candidates
     */
    public static int countNonDirtyCandidates(Context context, int routineId)
    {
        int count = 0;
        List<ResultItem> candidates = getCandidates(context, routineId, true, false);

        for (ResultItem cand : candidates)
        {
            if (cand.getType() != AssessmentStatus.Dirty)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Get the first custom answer of the candidate.
     * @param context Context of the running application
     * @param prefs Shared preferences for the candidate
     * @param code Code of the candidate
     * @return Answer of the candidate
     */
    private static String getCustomAnswer1(Context context, SharedPreferences prefs, String code)
    {
        if (prefs == null) { prefs = getCandidatePrefs(context, code); }
        return prefs.getString(AssessmentField.CustomAnswer1.getKeyString(), AssessmentField.CustomAnswer1.getDefaultString());
    }

    /**
     * Mark the candidate's status as completed.
     * @param context Context of the running application
     * @param item Item details of the candidate
     */
    private static void completeCandidate(Context context, ResultItem item)
    {
        String code = item.getCode();
        long currentTimestamp = new Date().getTime();
        SharedPreferences prefs = getCandidatePrefs(context, code);
        long endTime;
        long startTime = prefs.getLong(AssessmentField.StartTimeMS.getKeyString(), AssessmentField.StartTimeMS.getDefaultValue());
        int totalTime = prefs.getInt(AssessmentField.TotalTime.getKeyString(), AssessmentField.TotalTime.getDefaultValue()) * 1000;
        long derivedEndTime = startTime + totalTime;
        // End time is the earlier of now and start plus allotted time. Example: start 1,000,000,
        // total time 60 s and now 2,000,000 give 1,060,000.
        endTime = (currentTimestamp > derivedEndTime) ? derivedEndTime : currentTimestamp;

        SharedPreferences.Editor editor = prefs.edit();
        // The timer is removed so that a completed candidate has no remaining time stored.
        editor.putLong(AssessmentField.EndTimeMS.getKeyString(), endTime).remove(AssessmentField.Timer.getKeyString());
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so the reads below already see the new end time.
        editor.apply();

        int userId = getUserId(context, code);
        UtilityFunctions.moveAssessmentFiles(context, code, userId);
        // The status is set last, after the end time is saved and the assessment files are moved.
        setCandidateStatus(context, code, AssessmentStatus.Completed);
    }

    /**
     * Check if the candidate has a questions file.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return True, if file exists. False otherwise.
     */
    public static boolean hasQuestionsFile(Context context, String code)
    {
        String scriptPath = UtilityFunctions.getCandidatePath(context, code);
        return new File(scriptPath, "questions.json").exists();
    }

    /**
     * Get the status of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Status of the candidate
     */
    public static AssessmentStatus getCandidateStatus(Context context, String code)
    {
        // Dirty is returned when no stored candidate has the code.
        AssessmentStatus type = AssessmentStatus.Dirty;
        List<ResultItem> candidates = getCandidates(context, -1, true, false);
        for (ResultItem curr : candidates)
        {
            if (curr.getCode().equals(code))
            {
                type = curr.getType();
                break;
            }
        }
        return type;
    }

    /**
     * Load the particular candidate details.
     * @param context Context of the running application
     * @param index Index position of the candidate in the list stored in Shared preference
     * @return CandidateRecord object of the particular candidate
     */
    public static CandidateRecord loadCandidateAt(Context context, int index)
    {
        List<ResultItem> candidates = getCandidates(context, -1, true, false);
        // The index counts positions in the full list, dirty candidates included, matching
        // indexOfCandidate and getSortedCompletedIndexes.
        if(index < candidates.size())
        {
            ResultItem item = candidates.get(index);
            if(item != null)
            {
                return loadCandidateDetails(context, item);
            }
        }
        return null;
    }

    /**
     * Get the name of the candidate.
     * @param context Context of the running application
     * @param prefs Shared preferences for the candidate
     * @param code Code of the candidate
     * @return Name of the candidate
     */
    private static String getName(Context context, SharedPreferences prefs, String code)
    {
        if (prefs == null) { prefs = getCandidatePrefs(context, code); }
        return prefs.getString(AssessmentField.Name.getKeyString(), AssessmentField.Name.getDefaultString());
    }

    /**
     * Count the number of candidates available.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return Number of candidates
     */
    public static int countCandidates(Context context, int routineId)
    {
        List<ResultItem> candidates = getCandidates(context, routineId, true, false);
        return candidates.size();
    }

    /**
     * Get the position of the candidate in the list.
     * @param context Context of the running application
     * @param key Code of the candidate
     * @return Position of the candidate
     */
    public static int indexOfCandidate(Context context, String key)
    {
        boolean found = false;
        List<ResultItem> candidates = getCandidates(context, -1, true, false);
        int i = 0;
        for (ResultItem item : candidates)
        {
            if (!item.getCode().equals(key))
            {
                i++;
                continue;
            }
            found = true;
            break;
        }
        // Returns -1 when no item has the code. Otherwise it returns the position of the first
        // match in the full list, dirty candidates included.
        return found ? i : -1;
    }

    /**
     * Check if there is any candidate which has started.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return True, if exists one. False otherwise.
     */
    public static boolean hasStartedCandidate(Context context, int routineId)
    {
        boolean started = false;

        /* Iterate over all candidates until we find a candidate whose status is started */
        List<ResultItem> all = getCandidates(context, routineId, false, false);
        for (ResultItem curr : all)
        {
            if (curr.getType() == AssessmentStatus.Started)
            {
                started = true;
                break;
            }
        }
        return started;
    }

    /**
     * Check if the particular candidate has passkey value.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return True, if candidate has passkey. False otherwise.
     */
    public static boolean hasPasskey(Context context, String code)
    {
        boolean status = false;
        SharedPreferences prefs = getCandidatePrefs(context, code);
        if(prefs.contains(AssessmentField.Passkey.getKeyString()))
        {
            status = true;
        }
        return status;
    }

    /**
     * Get the list of candidates who are pending for upload.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return List of pending candidates
     */
    public static List<ResultItem> getPendingUploadCandidates(Context context, int routineId)
    {
        List<ResultItem> all = getCandidates(context, routineId, false, false);

        List<ResultItem> pendingCandidates = new ArrayList<>();
        for(ResultItem item : all)
        {
            if (item.getType() == AssessmentStatus.UploadStarted)
            {
                /* Pending if the upload sequence differs from the start time */
                long startTimeMs = getStartTimeMs(context, item.getCode());
                // When neither value is stored, both read as 0, so the candidate is not treated as
                // pending.
                if (startTimeMs != getUploadSequence(context, item.getCode()))
                {
                    pendingCandidates.add(item);
                }
            }
        }
        return pendingCandidates;
    }

    /**
     * Increment the login count for the particular candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Status of the updation of login count for the particular candidate
     */
    public static boolean incrementLoginCount(Context context, String code)
    {
        int currentValue = getLoginCount(context, code);
        SharedPreferences prefs = getCandidatePrefs(context, code);
        int newValue = currentValue + 1;
        return prefs.edit().putInt(AssessmentField.LoginCount.getKeyString(), newValue).commit();
    }

    /**
     * Get all the candidates which have been finished.
     * @param context Context of the running application
     * @param routineId Routine Id of the method from where this method is called
     * @return List of finished candidates
     */
    public static List<ResultItem> getFinishedCandidates(Context context, int routineId)
    {
        List<ResultItem> all = getCandidates(context, routineId, false, false);
        List<ResultItem> uploadedAndFinished = new ArrayList<>();
        for(ResultItem item : all)
        {
            // Every status from Completed upward counts, so uploaded candidates are included too.
            // Dirty candidates were already dropped by getCandidates.
            if (item.getType().getValue() >= AssessmentStatus.Completed.getValue())
            {
                uploadedAndFinished.add(item);
            }
        }
        return uploadedAndFinished;
    }

    /**
     * Start the assessment for the particular candidate
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Status of the start asssessment
     */
    public static boolean startCandidate(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        long startTime = new Date().getTime();
        // Total time is stored in seconds. Example: 3600 s puts the end time 3,600,000 ms after
        // the start. With no total time stored, the end time equals the start time.
        int totalTime = getTotalTime(context, code) * 1000;

        long endTime = startTime + totalTime;

        boolean success = prefs.edit()
                .putLong(AssessmentField.StartTimeMS.getKeyString(), startTime)
                .putLong(AssessmentField.EndTimeMS.getKeyString(), endTime)
                .commit();
        /* Set upload sequence to start time */
        success = success && setUploadSequence(context, code, startTime);

        return success;
    }

    /**
     * Get the latest time tick done by Timer Thread for the particular candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Latest time tick by Timer Thread
     */
    public static long getLastTickTime(Context context, String code)
    {
        long lastTickTime = 0;

        SharedPreferences prefs = getCandidatePrefs(context, code);
        // Returns 0 when no tick has been stored.
        if(prefs.contains(AssessmentField.LastTickTimeStamp.getKeyString()))
        {
            lastTickTime = prefs.getLong(AssessmentField.LastTickTimeStamp.getKeyString(), AssessmentField.LastTickTimeStamp.getDefaultValue());
        }

        return lastTickTime;
    }

    /**
     * Get details of the candidate.
     * @param context Context of the running application
     * @param key Code of the candidate
     * @return CandidateRecord object for that particular candidate
     */
    public static CandidateRecord findCandidateDetails(Context context, String key)
    {
        List<ResultItem> candidates = getCandidates(context, -1, true, false);
        ResultItem desc = null;

        for (ResultItem ci : candidates)
        {
            if (ci.getCode().equals(key))
            {
                desc = ci;
                break;
            }
        }

        return (desc == null) ? null : loadCandidateDetails(context, desc);
    }

    /**
     * Get the username of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Username of the candidate
     */
    public static String getUsername(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        return prefs.getString(AssessmentField.Username.getKeyString(), AssessmentField.Username.getDefaultString());
    }

    /**
     * Get Shared preference of the particular candidate.
     * @param context Context of the running application
     * @param code Code of the codidate
     * @return Shared preference of the candidate
     */
    public static SharedPreferences getCandidatePrefs(Context context, String code)
    {
        // deleteCandidateData rebuilds this same name to delete the backing file, so both must
        // change together.
        return context.getSharedPreferences("candidate_" + code, Context.MODE_PRIVATE);
    }

    /**
     * Get the shared preference of the upload candidate.
     * @param context Context of the running application
     * @param code Code of hte candidate
     * @return Shared preference of the upload candidate
     */
    public static SharedPreferences getUploadPrefs(Context context, String code)
    {
        // This is a separate preferences file from the candidate one and is not removed by
        // deleteCandidateData.
        return context.getSharedPreferences("upload_" + code, Context.MODE_PRIVATE);
    }

    /**
     * Get the passkey of the particular candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Passkey of the particular candidate
     */
    public static int getPasskey(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        return prefs.getInt(AssessmentField.Passkey.getKeyString(), AssessmentField.Passkey.getDefaultValue());
    }

    /**
     * Log the details of the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     */
    public static void logCandidateDetails(Context context, String code)
    {
        CandidateRecord details = findCandidateDetails(context, code);
        if (details != null)
        {
            appendToLogFile(context, code, "//" + CommonFunctions.formatFullDate(new Date()) + "," + details.toString() + "\n");
        }
    }

    /**
     * Log the login count of particular candidate
     * @param context Context of the running application
     * @param code Code of the candidate
     */
    public static void logLoginCount(Context context, String code)
    {
        /* Get current login count */
        int loginCount = getLoginCount(context, code);
        appendToLogFile(context, code, "//" + CommonFunctions.formatFullDate(new Date()) + "," + "loginCount:" + loginCount + "\n");
    }

    /**
     * Remove the candidate details from the shared preference.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Status of the removal of candidate details from the shared preference.
     */
    private static boolean removeCandidate(Context context, String code)
    {
        boolean success = false;
        int i;
        List<ResultItem> candidates = getCandidates(context, -1, true, false);

        for(i = 0; i < candidates.size(); i++)
        {
            if(candidates.get(i).getCode().equals(code))
            {
                break;
            }
        }

        // Only the first entry with the code is removed. If there is none, nothing is saved and
        // false is returned.
        if(i < candidates.size())
        {
            candidates.remove(i);
            success = saveCandidateList(context, candidates);
        }
        return success;
    }

    /**
     * Get the total time of the assessment for the candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Total time of the assessment
     */
    private static int getTotalTime(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        // A missing value reads as 0 rather than the field default.
        return prefs.contains(AssessmentField.TotalTime.getKeyString()) ?
                prefs.getInt(AssessmentField.TotalTime.getKeyString(), AssessmentField.TotalTime.getDefaultValue())
                : 0;
    }

    /**
     * Get the login count of the particular candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Login count of the candidate
     */
    private static int getLoginCount(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        // A missing count reads as 0 rather than the field default, so the first increment stores
        // 1.
        return prefs.contains(AssessmentField.LoginCount.getKeyString()) ?
                prefs.getInt(AssessmentField.LoginCount.getKeyString(), AssessmentField.LoginCount.getDefaultValue())
                : 0;
    }

    /**
     * Get the start time of the assessment.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Start time of the assessment
     */
    private static long getStartTimeMs(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        // A missing start time reads as 0 rather than the field default.
        return prefs.contains(AssessmentField.StartTimeMS.getKeyString()) ?
                prefs.getLong(AssessmentField.StartTimeMS.getKeyString(), AssessmentField.StartTimeMS.getDefaultValue())
                : 0;
    }

    /**
     * Get the upload sequence for the particular candidate.
     * @param context Context of the running application
     * @param code Code of the candidate
     * @return Upload sequence of the candidate
     */
    private static long getUploadSequence(Context context, String code)
    {
        SharedPreferences prefs = getCandidatePrefs(context, code);
        // A missing sequence reads as 0 rather than the field default.
        return prefs.contains(AssessmentField.UploadSequence.getKeyString()) ?
                prefs.getLong(AssessmentField.UploadSequence.getKeyString(), AssessmentField.UploadSequence.getDefaultValue())
                : 0;
    }
}
