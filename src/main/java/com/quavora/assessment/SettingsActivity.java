/*
 * Shows and saves device settings in the "settings" SharedPreferences, and uploads candidates'
 * assessment logs to the server. Each upload button disables itself and passes a tag to
 * BackgroundRunner: 1 for pending-upload candidates, 2 for all finished ones. BackgroundRunner
 * calls execute with uiHandler. execute runs uploadFileList, which calls uploadFile for each
 * candidate and stops at the first failure, then posts a Message back. handleMessage re-enables
 * the buttons and shows a toast with either the error text or the uploaded count. uiHandler is set
 * only when onCreate takes its fully trusted branch.
 */
package com.quavora.assessment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quavora.assessment.activation.AppConfig;
import com.quavora.assessment.activation.AppConstants;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.AssessmentFunctions;
import com.quavora.assessment.activation.CandidateHelperFunctions;
import com.quavora.assessment.activation.CommonFunctions;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.ResultItem;
import com.quavora.assessment.activation.ServerRequest;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.background.BackgroundRunner;
import com.quavora.assessment.background.IntCallback;
import com.quavora.assessment.data.AppSettingKey;
import com.quavora.assessment.data.CandidateDataKey;
import com.quavora.assessment.data.TrustZone;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class SettingsActivity extends ActivationGuardActivity implements Handler.Callback, IntCallback
{
    /**
     * Bound to the looper of the thread that runs onCreate and delivers upload results to
     * handleMessage. It stays null unless onCreate's fully trusted branch assigns it.
     */
    private Handler uiHandler;

    /**
     * Uploads candidates in list order and returns how many succeeded before the first failure, or
     * -1 for a null list. Example: with three candidates where the second fails, it returns 1 and
     * never tries the third. errors holds whatever text uploadFile appended.
     */
    private int uploadFileList(List<ResultItem> files, StringBuilder errors)
    {
        if(files == null)
        {
            return -1;
        }

        int count = 0;
        for (ResultItem item : files)
        {
            if (!uploadFile(item, errors))
            {
                break;
            }

            count++;
        }

        return count;
    }

    /**
     * Reads the candidate's assessmentlog.txt, shrinks image entries and posts the lines to the
     * upload-logs URL together with a salted hash. It returns true only when the server answers
     * r=true and its hk matches a hash recomputed here. Every other path returns false, in most
     * cases after appending a message to errors.
     */
    private boolean uploadFile(ResultItem candidate, StringBuilder errors)
    {
        if(candidate == null)
        {
            return false;
        }

        // Holds the lines to upload in file order. Empty lines are dropped, and image lines that
        // fail to parse are logged and skipped.
        List<String> logStringAry = new ArrayList<>();
        Scanner reader = null;
        try
        {
            // A null path or a missing file leaves the list empty, which later produces the "could
            // not be read" error for this candidate.
            String filePath = UtilityFunctions.getFilePath(candidate.getCode(), "assessmentlog.txt", this, -1);
            if(filePath != null)
            {
                File file = new File(filePath);
                if(file.exists())
                {
                    reader = new Scanner(file);
                    while(reader.hasNext())
                    {
                        String line = reader.nextLine();
                        if(line.contains("image"))
                        {
                            // Replace the embedded image with its length before uploading
                            try
                            {
                                // Such a line must be a JSON object whose data field is itself a
                                // JSON string. The image value is replaced by its character count,
                                // so a 2,000-character image is sent as 2000.
                                JSONObject jLogEntry = new JSONObject(line);
                                JSONObject data = new JSONObject(jLogEntry.getString("data"));
                                String image = (String) data.remove("image");
                                // If data has no image key because the word only appears elsewhere
                                // in the line, the entry is re-serialized without changes to its
                                // content.
                                if(image != null)
                                {
                                    data.put("image", image.length());
                                    jLogEntry.put("data", data.toString());
                                }

                                logStringAry.add(jLogEntry.toString());
                            }
                            catch (Exception e)
                            {
                                LoggingFunctions.logError(this, "Line corrupt: " + e.getMessage(),
                                                          "getUploadLogsForCandidate", "AssessmentFunctions", -1);
                            }
                        }
                        else if(!line.isEmpty())
                        {
                            logStringAry.add(line);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LoggingFunctions.logError(this, e.getMessage(), "uploadFile", "SettingsActivity", -1);
        }
        finally
        {
            // Closes the Scanner whether reading finished or threw, releasing the file handle.
            if(reader != null)
            {
                reader.close();
            }
        }

        // Joins the kept lines into the logs form field, each followed by a newline.
        StringBuilder logsb = new StringBuilder();
        for(String logEntry: logStringAry)
        {
            logsb.append(logEntry);
            logsb.append("\n");
        }

        // An empty buffer covers three cases the same way: a missing file, an unreadable file, and
        // a file with no usable lines.
        if(logsb.length() > 0)
        {
            try
            {
                JSONObject jPayload = new JSONObject();
                Map<String, String> objRequestData = new HashMap<>();

                // Generate random int in [100,000 -> 999,999]
                int randomNumber = new SecureRandom().nextInt(1000000) + 100000;
                // nextInt gives 0..999,999, so the sum is 100,000..1,099,999. Sums above 999,999
                // are divided by 10, so 1,050,000 becomes 105,000, which keeps the value at six
                // digits.
                if (randomNumber > 999999)
                {
                    randomNumber /= 10;
                }
                objRequestData.put("rnd", String.valueOf(randomNumber));

                String timeStamp = CommonFunctions.formatFullDate(new Date());
                // The test and user ids are looked up per candidate code. did is the shared
                // AppConstants.selectedIndex, so it is the same for every candidate in one run.
                objRequestData.put("tid", String.valueOf(CandidateHelperFunctions.getTestId(this, candidate.getCode())));
                objRequestData.put("uid", String.valueOf(CandidateHelperFunctions.getUserId(this, candidate.getCode())));
                objRequestData.put("did", String.valueOf(AppConstants.selectedIndex));
                objRequestData.put("ts", timeStamp);
                objRequestData.put("v", String.valueOf(3));

                // The hash covers rnd, tid, uid, did, ts and v, ordered by key through
                // valuesSortedByKey and salted with the current salt. The logs text goes as a
                // separate form parameter and is not part of the hash.
                String originalHashKey = AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(objRequestData), AppConstants.currentSalt);
                jPayload.put("hk", originalHashKey);
                Map<String, String> params = new HashMap<>();
                params.put("logs", logsb.toString());

                for (String key : objRequestData.keySet())
                {
                    jPayload.put(key, objRequestData.get(key));
                }

                // A result of 1 means outParam is parsed as the JSON reply, 2 gives the network
                // error text, and any other value gives the generic retry text.
                StringBuilder outParam = new StringBuilder();
                switch (ServerRequest.sendPost(this, jPayload, AppUrls.getUploadLogsUrl(), outParam, params))
                {
                    case 1:
                        JSONObject jserverResponse = new JSONObject(outParam.toString());
                        // getBoolean, getString and getInt throw if r, hk or erc is missing, which
                        // ends in the catch below, where the error is only logged.
                        boolean serverResponse = jserverResponse.getBoolean("r");

                        Map<String, String> objResponseData = new HashMap<String, String>();
                        String serverHashKey = jserverResponse.getString("hk");
                        int errorCode = jserverResponse.getInt("erc");
                        boolean ret = false;
                        // The response hash is rebuilt from the random number that was sent,
                        // r=true, did and the server's ts, using the same salt. This branch
                        // returns true on a match and false otherwise.
                        if(serverHashKey != null && serverResponse)
                        {
                            // Verify the server's hash over the echoed request values
                            objResponseData.put("rnd", String.valueOf(randomNumber));
                            objResponseData.put("r", String.valueOf(true));
                            objResponseData.put("did", String.valueOf(AppConstants.selectedIndex));
                            objResponseData.put("ts", jserverResponse.getString("ts"));
                            String hashKey = AssessmentFunctions.computeListHash(AssessmentFunctions.valuesSortedByKey(objResponseData), AppConstants.currentSalt);
                            if (hashKey.equals(serverHashKey) && serverResponse)
                            {
                                ret = true;
                            }

                            return ret;
                        }

                        // Reached when r is false. The server's erc code is turned into a message
                        // by getErrorMessage.
                        errors.append(UtilityFunctions.getErrorMessage(errorCode, this));
                        break;
                    case 2:
                        errors.append(getString(R.string.message_network_err));
                        break;
                    case 0:
                    default:
                        errors.append(getString(R.string.message_try_again_on_error));
                        break;
                }
            }
            catch (Exception e)
            {
                LoggingFunctions.logError(this, e.getMessage(), "uploadFile", "SettingsActivity", -1);
            }
        }
        else
        {
            // Unlike the other messages, this text comes from a string literal rather than a
            // string resource.
            errors.append("File could not be read for candidate: ");
            errors.append(candidate.getName());
        }

        return false;
    }

    /**
     * BackgroundRunner calls this with the tag set by the upload buttons. Tags 1 and 2 send one
     * Message whose what is the tag and whose arg1 is either the uploaded count or -1 with text in
     * obj. Any other tag sends nothing.
     */
    @Override
    public void execute(final Context context, Handler callerHandler, int tag)
    {
        switch (tag)
        {
            case 1:
            case 2:
                Message msg = Message.obtain();
                msg.what = tag;
                List<ResultItem> files;
                if(tag == 1)
                {
                    files = CandidateHelperFunctions.getPendingUploadCandidates(SettingsActivity.this, -1);
                }
                else
                {
                    files = CandidateHelperFunctions.getFinishedCandidates(SettingsActivity.this, -1);
                }

                StringBuilder errors = new StringBuilder();
                msg.arg1 = uploadFileList(files, errors);
                // Collected errors take priority: arg1 becomes -1 even if some files uploaded
                // first. For example, two successes followed by a failure report only the error
                // text.
                if(errors.length() > 0)
                {
                    msg.obj = errors.toString();
                    msg.arg1 = -1;
                }
                else if(msg.arg1 == -1)
                {
                    // arg1 is -1 with no errors only when the candidate list was null.
                    msg.obj = getString(R.string.message_try_again_on_error);
                }
                else if(files.isEmpty())
                {
                    // An empty list is reported as a message rather than as a count of 0. This
                    // test comes after the -1 test because files is null in that case and isEmpty
                    // would throw.
                    msg.arg1 = -1;
                    msg.obj = getString(R.string.message_no_file_upload);
                }

                callerHandler.sendMessage(msg);
        }
    }

    /**
     * Tag 2 restores both buttons and then falls into tag 1, which restores the failed-files
     * button. Both tags then show a long toast, and the method returns false in every case.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg != null)
        {
            switch (msg.what)
            {
                case 2:
                    ((Button) findViewById(R.id.upload_all_files)).setEnabled(true);
                    ((Button) findViewById(R.id.upload_all_files)).setText(R.string.action_upload_all_files);
                    // falls through: the failed-files button is re-enabled as well
                case 1:
                    ((Button) findViewById(R.id.upload_failed_files)).setEnabled(true);
                    ((Button) findViewById(R.id.upload_failed_files)).setText(R.string.action_upload_failed);
                    // obj carries text only when arg1 is -1. On success obj is unset and the count
                    // is shown instead.
                    String message = (String) msg.obj;
                    Toast toast;
                    if(msg.arg1 == -1)
                    {
                        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    }
                    else
                    {
                        // The plural form is chosen by the count and filled with it. A null Locale
                        // formats without locale-specific rules.
                        toast = Toast.makeText(this,
                                               String.format((Locale) null, getResources().getQuantityString(R.plurals.message_n_files_uploaded, msg.arg1), msg.arg1), Toast.LENGTH_LONG);
                    }

                    toast.show();
                // Case 1 falls through to here after showing its toast.
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Fills the settings widgets from the "settings" preferences, using each key's default when
     * nothing is stored. It wires both spinners to save every selection as soon as it is made.
     */
    @Override
    protected void applyDefaultConfig()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);

        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_options_menu_white_24dp);

        toolbar.setOverflowIcon(drawable);
        setSupportActionBar(toolbar);

        final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        ((CheckBox)findViewById(R.id.cb_server)).setChecked(prefs.getBoolean(AppSettingKey.Server.getKeyString(), AppSettingKey.Server.isDefaultTrue()));

        Spinner spinner = findViewById(R.id.max_data_packet_length_spinner);

        // Raw ArrayAdapter over the page size options. The preference stores the spinner position,
        // not the size value.
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, AppConstants.pageSizeOptions);

        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                prefs.edit().putInt(AppSettingKey.MaxDataPacketLengthIndex.getKeyString(), position).apply();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // Setting the saved selection after the listener is attached can fire onItemSelected for
        // the same position, which writes back the value already stored.
        spinner.setSelection(prefs.getInt(AppSettingKey.MaxDataPacketLengthIndex.getKeyString(), 0));

        // Candidate count options 5..30
        String[] labels = new String[26];
        // Fills labels[0..25] with "5" to "30", so position p always stands for the count p + 5.
        for (int i = 5; i < labels.length + 5; i++)
        {
            labels[i - 5] = "" + i;
        }

        Spinner candidateNumberSpinner = findViewById(R.id.max_candidates_settings_spinner);

        ArrayAdapter<String> candidateCountAdapter = new ArrayAdapter(this, R.layout.spinner_item, labels);

        candidateNumberSpinner.setAdapter(candidateCountAdapter);
        candidateNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the count itself rather than the position; position 7 saves 12.
                prefs.edit().putInt(AppSettingKey.MaxCandidates.getKeyString(), UtilityFunctions.parseInt(String.valueOf(labels[position]))).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // Turns the stored count back into a position, so 12 selects position 7. The stored or
        // default count must be within 5..30 for this to be a valid position.
        candidateNumberSpinner.setSelection(prefs.getInt(AppSettingKey.MaxCandidates.getKeyString(), AppSettingKey.MaxCandidates.getDefaultValue()) - 5);

        ((CheckBox)findViewById(R.id.cb_enable_admin)).setChecked(prefs.getBoolean(AppSettingKey.EnableAdmin.getKeyString(), (AppConfig.adminEnabledByDefault || AppConfig.adminForcedOn)));
        ((CheckBox)findViewById(R.id.cb_enable_candidate_offline)).setChecked(prefs.getBoolean(AppSettingKey.EnableCandidateOffline.getKeyString(), 
            AppConfig.candidateOfflineEnabledByDefault));
        ((CheckBox)findViewById(R.id.cb_enable_candidate_online)).setChecked(prefs.getBoolean(AppSettingKey.EnableCandidateOnline.getKeyString(), 
            AppConfig.candidateOnlineEnabledByDefault));
    }

    /**
     * Saves the admin checkbox's new state under EnableAdmin. applyDefaultConfig reads it back the
     * next time the screen loads.
     */
    public void onAdminSectionCheckboxClicked(View view) {
        CheckBox checkBox = (CheckBox) view;

        getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean(AppSettingKey.EnableAdmin.getKeyString(), checkBox.isChecked()).apply();
    }

    /**
     * Saves the offline checkbox's state under EnableCandidateOffline, the key applyDefaultConfig
     * reads.
     */
    public void onCandidateOfflineSectionCheckboxClicked(View view) {
        CheckBox checkBox = (CheckBox) view;

        getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean(AppSettingKey.EnableCandidateOffline.getKeyString(), checkBox.isChecked()).apply();
    }

    /**
     * Saves the online checkbox's state under EnableCandidateOnline, the key applyDefaultConfig
     * reads.
     */
    public void onCandidateOnlineSectionCheckboxClicked(View view) {
        CheckBox checkBox = (CheckBox) view;

        getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean(AppSettingKey.EnableCandidateOnline.getKeyString(), checkBox.isChecked()).apply();
    }

    /**
     * When the trust zone extra, or its default if the extra is absent, is not the fully trusted
     * value, this calls allowActivationSkip before the parent's onCreate and then launchLauncher,
     * and uiHandler is never created. Only the fully trusted branch sets uiHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_settings);
        if(getIntent().getShortExtra(CandidateDataKey.TrustZone.getKeyString(), (short) CandidateDataKey.TrustZone.getDefaultValue())
                != TrustZone.FullyTrustedZone.getValue())
        {
            allowActivationSkip();
            super.onCreate(savedInstanceState);
            launchLauncher(false);
        }
        else
        {
            super.onCreate(savedInstanceState);
            uiHandler = new Handler(this);
        }
    }

    /**
     * Stores the server checkbox before calling applyServerSetting. apply() updates the in-memory
     * preferences at once, so the later call reads the new value.
     */
    public void toggleServerBeta2(View view)
    {
        getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean(AppSettingKey.Server.getKeyString(), ((CheckBox) view).isChecked()).apply();
        AppUrls.applyServerSetting(this);
    }

    /**
     * Disables the button and shows the uploading label until handleMessage for tag 2 restores it.
     * This activity serves as both context and callback for BackgroundRunner.
     */
    public void uploadAllFiles(View view)
    {
        view.setEnabled(false);
        ((Button) view).setText(R.string.status_uploading);

        BackgroundRunner.execute(this, this, uiHandler, 2);
    }

    /**
     * Same as uploadAllFiles but with tag 1, so only pending-upload candidates are sent and only
     * this button is restored afterwards.
     */
    public void uploadFailedFiles(View view)
    {
        view.setEnabled(false);
        ((Button) view).setText(R.string.status_uploading);

        BackgroundRunner.execute(this, this, uiHandler, 1);
    }
}
