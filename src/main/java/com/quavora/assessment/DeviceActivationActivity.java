/*
 * Runs device activation as a chain of steps, each a single-bit Step value kept in currentStep.
 * advanceStep shifts that bit to the next step and calls startDeviceActivation, which runs the
 * matching handler. The permission, identifier and version steps advance at once. The time sync,
 * registration, activation check and resource download steps pass this activity as the callback
 * and advance only from a success callback. Failure callbacks show a message or a retry state;
 * because they leave currentStep unchanged, retry repeats the step that failed. onCreate decides
 * whether the activation screen is shown at all.
 */
package com.quavora.assessment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quavora.assessment.activation.ActivationHelper;
import com.quavora.assessment.activation.AppConfigSync;
import com.quavora.assessment.activation.AppUrls;
import com.quavora.assessment.activation.DeviceActivation;
import com.quavora.assessment.activation.DeviceActivator;
import com.quavora.assessment.activation.DeviceStateStore;
import com.quavora.assessment.activation.DialogHelper;
import com.quavora.assessment.activation.LoggingFunctions;
import com.quavora.assessment.activation.SensorUtility;
import com.quavora.assessment.activation.ServerTimeSync;
import com.quavora.assessment.activation.UtilityFunctions;
import com.quavora.assessment.data.AppPreferenceKey;
import com.quavora.assessment.data.CandidateDataKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements five callback interfaces so one instance can be handed to every helper. Success
 * callbacks move to the next step; error callbacks stop the chain at the current step.
 */
public class DeviceActivationActivity extends ActivationGuardActivity implements AppConfigSync.ProgressListener,
        ActivationHelper.ActivationCallback, DeviceActivation.ActivationCallback, DeviceActivator.ActivationCallback,
        ServerTimeSync.SyncCallback {

  /**
   * Kept so it can be handed back to DialogHelper on a later check and dismissed in onDestroy.
   */
  private Dialog dialog;
  /**
   * Set in onCreate only when the intent marks the device as deactivated; showActivationForm shows
   * it only when it is non-empty.
   */
  private String errorMessage;
  /**
   * Read from the launching intent, false by default; onActivationRequired uses it to choose
   * between the form and skipping activation.
   */
  private boolean renderProctorUi;
  /**
   * Blocks a nested call to checkPermissions while one is running; it is cleared at the end of the
   * method.
   */
  private boolean permissionCheckRunning = false;
  /**
   * Lets the first request reach the system dialog even though the rationale check is false before
   * the user has ever been asked.
   */
  private boolean firstPermissionRequest = true;
  /**
   * The same code is used for the system request and for the app-settings screen, so
   * onActivityResult can tell when the user comes back from settings.
   */
  private int permissionRequestCode = 401;
  /**
   * Holds one Step bit; it is 0 until applyDefaultConfig seeds it.
   */
  private int currentStep = 0;
  /**
   * Set by the first back press and cleared 2000 ms later by a posted Runnable.
   */
  private boolean backPressedOnce;


  /**
   * A left shift moves to the next bit, e.g. SyncTime (8) becomes RegisterDevice (16). Shifting
   * past GoToNextActivity (128) gives 256, which matches no Step.
   */
  private void advanceStep() {
    currentStep = currentStep << 1;
    startDeviceActivation();
  }

  /**
   * If the identifier is null or empty, the activity shows a toast and finishes, and the return
   * skips both the keyboard listener and the advance.
   */
  private void renderImei() {
    String imei = null;
    try {
      imei = UtilityFunctions.getUniqueIdentifier(this);
    } catch (Exception ex) {
      LoggingFunctions.logError(this, ex.getMessage(), "renderUI", "DeviceActivationActivity", -1);
    }
    if (imei != null && !imei.isEmpty()) {
      TextView imeiTextView = findViewById(R.id.imei_textview);
      imeiTextView.setText(String.format(getString(R.string.text_imei), imei));
      TextView versionTextView = findViewById(R.id.version_textview);
      versionTextView.setText(String.format(getString(R.string.text_version), VersionChecker
              .getVersionName(this)));
    } else {
      Toast.makeText(this, R.string.message_unsupported_device, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // The listener is registered only after the device is known to be supported, just before
    // moving to CheckVersion.
    registerKeyboardListener();
    advanceStep();
  }

  /**
   * On an unsupported version, currentStep stays at CheckVersion and showErrorMessage hides the
   * retry button, so the chain stops here.
   */
  private void checkVersion() {
    onProgress("Checking version");
    if (VersionChecker.isVersionSupported(this, getSharedPreferences("state", MODE_PRIVATE))) {
      advanceStep();
    } else {
      showErrorMessage(getString(R.string.message_app_v_unsupported));
    }
  }

  /**
   * Nothing advances here; the step moves on only through a ServerTimeSync callback.
   */
  private void syncTime() {
    onProgress("Syncing time");
    ServerTimeSync.syncServerTime(this, this);
  }

  /**
   * Like syncTime, this only starts the work; the activation result comes back through the
   * callback methods further down.
   */
  private void authenticateDevice() {
    onProgress(getString(R.string.message_authenticating));
    ActivationHelper.checkActivation(this, this);
  }

  /**
   * Returns true when either the stored app version code or the stored SDK level differs from the
   * running one. Example: stored 12 and current 13 gives true. A missing key falls back to that
   * key's default value.
   */
  private boolean isAppUpdated() {
    SharedPreferences sharedPreferences = getSharedPreferences("state", MODE_PRIVATE);
    int currentVersionCode = VersionChecker.getVersionCode(this);
    int sdkVersion = UtilityFunctions.getSdkVersion();
    int lastSavedVersionCode = sharedPreferences.getInt(AppPreferenceKey.InstalledAppVersion.
            getKeyString(), AppPreferenceKey.InstalledAppVersion.getDefaultValue());
    int androidVersionInstalledOn = sharedPreferences.getInt(AppPreferenceKey.
            AndroidVersionInstalledOn.getKeyString(), AppPreferenceKey
            .AndroidVersionInstalledOn.getDefaultValue());

    return lastSavedVersionCode != currentVersionCode || androidVersionInstalledOn != sdkVersion;
  }

  /**
   * Hides every input and the retry button, leaving only the download-resources button; showError
   * uses it after a resource failure.
   */
  private void showDownloadResourcesOnly() {
    findViewById(R.id.email_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_email).setVisibility(View.GONE);
    findViewById(R.id.password_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_password).setVisibility(View.GONE);
    findViewById(R.id.username_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_username).setVisibility(View.GONE);
    findViewById(R.id.button_activation).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_activation_pin).setVisibility(View.GONE);
    findViewById(R.id.button_download_config).setVisibility(View.GONE);
    findViewById(R.id.button_download_resources).setVisibility(View.VISIBLE);
    findViewById(R.id.textview_activationmode).setVisibility(View.GONE);

  }

  private void registerDevice() {
    onProgress("Registering device");
    DeviceActivation.activateDevice(this, this);
  }

  /**
   * Leaves only the retry button visible. Its click listener, set in onCreate, calls
   * startDeviceActivation for the unchanged step.
   */
  private void showRetryState() {
    findViewById(R.id.email_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_email).setVisibility(View.GONE);
    findViewById(R.id.password_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_password).setVisibility(View.GONE);
    findViewById(R.id.username_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_username).setVisibility(View.GONE);
    findViewById(R.id.activation_pin_edittext).setVisibility(View.GONE);
    findViewById(R.id.tv_lbl_activation_pin).setVisibility(View.GONE);
    findViewById(R.id.button_activation).setVisibility(View.GONE);
    findViewById(R.id.button_download_resources).setVisibility(View.GONE);
    findViewById(R.id.button_download_config).setVisibility(View.VISIBLE);
    findViewById(R.id.textview_activationmode).setVisibility(View.GONE);
    findViewById(R.id.processing_progress).setVisibility(View.GONE);
  }

  /**
   * Opens in email and PIN mode with both fields masked. The username fields are left as they are,
   * and toggleLoginMode switches between the two modes.
   */
  private void showActivationForm() {
    findViewById(R.id.btn_skip).setVisibility(View.VISIBLE);
    EditText activationPinEditText = findViewById(R.id.activation_pin_edittext);
    EditText passwordEditText = findViewById(R.id.password_edittext);
    View btnActivation = findViewById(R.id.button_activation);
    findViewById(R.id.email_edittext).setVisibility(View.VISIBLE);
    findViewById(R.id.tv_lbl_email).setVisibility(View.VISIBLE);
    findViewById(R.id.tv_lbl_activation_pin).setVisibility(View.VISIBLE);
    activationPinEditText.setTypeface(Typeface.DEFAULT);
    activationPinEditText.setVisibility(View.VISIBLE);
    activationPinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    passwordEditText.setTypeface(Typeface.DEFAULT);
    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    findViewById(R.id.textview_activationmode).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.textview_activationmode)).setPaintFlags(Paint.
            UNDERLINE_TEXT_FLAG);
    btnActivation.setVisibility(View.VISIBLE);
    findViewById(R.id.processing_progress).setVisibility(View.GONE);
    findViewById(R.id.button_download_config).setVisibility(View.GONE);
    // The deactivation notice from onCreate is shown only when it was set.
    if (this.errorMessage != null && !this.errorMessage.isEmpty()) {
      TextView messageTextView = findViewById(R.id.tv_msg);
      messageTextView.setVisibility(View.VISIBLE);
      messageTextView.setText(errorMessage);
    }
  }

  /**
   * Both lengths must be between 5 and 20 inclusive. The username is checked first, so only one
   * toast appears; e.g. a 4-character username fails before the password is looked at.
   */
  private boolean validateCredentials(String userName, String password) {
    boolean isValid = false;
    int resId = 0;
    if (userName == null || userName.length() > 20 || userName.length() < 5) {
      resId = R.string.message_enter_valid_username;
    } else if (password == null || password.length() < 5 || password.length() > 20) {
      resId = R.string.message_enter_valid_password;
    } else {
      isValid = true;
    }
    if (!isValid && resId > 0) {
      Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    return isValid;
  }

  /**
   * The PIN is checked only after the email passes, so the user gets one toast and focus moves to
   * the first bad field. The PIN length must equal the activation_pin_length resource exactly.
   */
  private boolean validateEmailAndPin(String emailId, String activationPin) {
    boolean isValidEmailId = false, isValidPin = false;

    if (isValidEmail(emailId)) isValidEmailId = true;
    else {
      findViewById(R.id.email_edittext).requestFocus();
      Toast.makeText(this, R.string.message_on_error_email, Toast.LENGTH_LONG)
              .show();
    }

    if (isValidEmailId) {
      if (activationPin != null && activationPin.length() == getResources().getInteger(R.integer
              .activation_pin_length)) isValidPin = true;
      else {
        findViewById(R.id.activation_pin_edittext).requestFocus();
        Toast.makeText(this, R.string.message_on_error_activation_pin, Toast
                .LENGTH_LONG).show();
      }
    }
    return (isValidEmailId && isValidPin);
  }

  /**
   * Also hides the progress view and the retry button, so this message ends the flow until the
   * activity is started again.
   */
  private void showErrorMessage(String message) {
    TextView messageTextView = findViewById(R.id.tv_msg);
    messageTextView.setText(message);
    messageTextView.setVisibility(View.VISIBLE);
    findViewById(R.id.processing_progress).setVisibility(View.GONE);
    findViewById(R.id.button_download_config).setVisibility(View.GONE);
  }

  /**
   * Runs the SyncResourcesAndUpdateServer step; the result arrives through the callback methods.
   */
  private void downloadResources() {
    DeviceActivator.downloadResources(this, this, true);
  }

  private boolean isValidEmail(String email) {
    String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    Pattern pattern = Pattern.compile(emailRegex);
    Matcher matcher = pattern.matcher(email);
    return matcher.matches();
  }

  private void checkPermissions() {
    if (permissionCheckRunning) {
      return;
    }
    // Only READ_PHONE_STATE is checked, as the single entry in the list below.
    final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    permissionCheckRunning = true;

    List<String> permissions = new ArrayList<>();
    List<String> failedPermissions = new ArrayList<>();
    boolean shouldShowRationale = true;
    permissions.add(READ_PHONE_STATE);
    for (String permission : permissions) {
      if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        failedPermissions.add(permission);
        // shouldShowRationale stays true only if every missing permission asks for a rationale;
        // once it is false it stays false.
        if (shouldShowRationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
          shouldShowRationale = true;
        } else {
          shouldShowRationale = false;
        }
      }
    }
    // There are three outcomes: ask through the system dialog (first time or rationale), open a
    // dialog leading to app settings (later denials), or advance when everything is granted. The
    // results come back through onRequestPermissionsResult or onActivityResult, which run this
    // check again.
    if (failedPermissions.size() > 0) {
      if (shouldShowRationale || firstPermissionRequest) {
        ActivityCompat.requestPermissions(DeviceActivationActivity.this,
                failedPermissions.toArray(new String[failedPermissions.size()]), permissionRequestCode);
        firstPermissionRequest = false;
      } else {
        dialog = DialogHelper.showPermissionDialogOnline(this, dialog, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, permissionRequestCode);
          }
        }, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            skipDeviceActivation(v);
          }
        });
      }
    } else {
      advanceStep();
    }
    // Cleared on every path that reaches this line, so a later result can run the check again.
    permissionCheckRunning = false;
  }

  /**
   * Called after a resource failure. The download button is enabled again so
   * downloadResources(View), which disabled it, can be tapped again.
   */
  @Override
  public void showError(String message) {
    showDownloadResourcesOnly();
    findViewById(R.id.button_download_resources).setEnabled(true);
    findViewById(R.id.processing_progress).setVisibility(View.GONE);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onActivationError(String message, boolean isNetwork) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    findViewById(R.id.button_activation).setEnabled(isNetwork);
    findViewById(R.id.processing_progress).setVisibility(View.GONE);

  }

  public void setHeaderHidden(boolean hidden) {
    int visibility = hidden ? View.GONE : View.VISIBLE;
    View headerView = findViewById(R.id.header_quavora);
    headerView.setVisibility(visibility);
  }

  /**
   * The mode is chosen by whether the email field is visible: visible means email and PIN, hidden
   * means username and password with canBeFreeTrial set. Activation starts only when the input is
   * valid and trials remain.
   */
  public void activate(View v) {
    UtilityFunctions.hideKeyboard(this);
    String activationPin = "";
    String emailId = "";
    String userName = "";
    String password = "";
    boolean canBeFreeTrial = false;
    EditText usernameEt = findViewById(R.id.username_edittext);
    EditText passwordEt = findViewById(R.id.password_edittext);
    EditText emailEt = findViewById(R.id.email_edittext);
    EditText activationPinEt = findViewById(R.id.activation_pin_edittext);
    if (emailEt.getVisibility() == View.VISIBLE) {
      emailId = emailEt.getText().toString();
      activationPin = activationPinEt.getText().toString();
    } else {
      userName = usernameEt.getText().toString();
      password = passwordEt.getText().toString();
      canBeFreeTrial = true;
    }

    boolean isValid = canBeFreeTrial ? validateCredentials(userName, password) : validateEmailAndPin
            (emailId, activationPin);
    if (isValid) {
      findViewById(R.id.button_activation).setEnabled(false);
      if (ActivationHelper.getRemainingTrials() > 0) {
        ActivationHelper.startActivation(this, this, canBeFreeTrial, userName, password, emailId,
                activationPin);
      } else {
        Toast.makeText(this, R.string.message_exhausted_trials, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Posts its work to the UI thread, so it can be called from any thread; the step methods also
   * call it directly.
   */
  @Override
  public void onProgress(final String message) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.processing_progress).setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.progress_textview);
        textView.setText(message);
      }
    });
  }

  /**
   * Shows the retry state so the step that failed can run again.
   */
  @Override
  public void onFailure(String errorMessage) {
    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    showRetryState();
  }

  /**
   * Disabled first so repeated taps start only one download; showError enables it again.
   */
  public void downloadResources(View v) {
    v.setEnabled(false);
    DeviceActivator.downloadResources(this, this, true);
  }

  /**
   * Seeds the chain at CheckPermissions (1). Below API 23 the shift makes the first step
   * RenderImei (2).
   */
  @Override
  protected void applyDefaultConfig() {
    currentStep = Step.CheckPermissions.value;
    // Runtime permissions only exist from API 23 on; otherwise start at the next step
    if (UtilityFunctions.getSdkVersion() < Build.VERSION_CODES.M) currentStep = currentStep << 1;
    startDeviceActivation();
  }

  /**
   * Public so the retry listener can run it again; fromValue maps the bit back to its Step.
   */
  public void startDeviceActivation() {
    // Runs the handler of the current step
    Step step = Step.fromValue(currentStep);
    switch (step) {
      case CheckPermissions: checkPermissions(); break;
      case RenderImei: renderImei(); break;
      case CheckVersion: checkVersion(); break;
      case SyncTime: syncTime(); break;
      case RegisterDevice: registerDevice(); break;
      case ActivateDevice: authenticateDevice(); break;
      case SyncResourcesAndUpdateServer: downloadResources(); break;
      case GoToNextActivity: launchLauncher(false); break;
    }
  }

  /**
   * When the user comes back from the settings screen, the permission state is read again.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == permissionRequestCode) {
      checkPermissions();
    }
  }

  /**
   * A second back press within 2000 ms of the first exits; otherwise the first press only shows a
   * hint.
   */
  @Override
  public void onBackPressed() {
    if (backPressedOnce) {
      super.onBackPressed();
    } else {
      backPressedOnce = true;
      Toast.makeText(this, getResources().getString(R.string.message_tap_to_exit), Toast
              .LENGTH_SHORT).show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backPressedOnce = false;
        }
      }, 2000);
    }
  }

  /**
   * Every base-class flag is set before super.onCreate runs. The activation layout is shown when
   * the device is not activated, resources are not synced, the app or OS level changed, or the
   * network is connected; otherwise a supported version goes straight to the launcher.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    renderProctorUi = intent.getBooleanExtra(CandidateDataKey.RenderProctorUI.getKeyString
            (), false);
    AppUrls.applyServerSetting(this);
    SharedPreferences sp = getSharedPreferences("state", Context.MODE_PRIVATE);
    int currentVersionCode = VersionChecker.getVersionCode(this);
    int installVersionCode = sp.getInt(AppPreferenceKey.InstalledAppVersion.getKeyString(),
            AppPreferenceKey.InstalledAppVersion.getDefaultValue());
    // When the running version code differs from the stored one, the version data is cleared
    // before any state is checked.
    if (currentVersionCode != installVersionCode) {
      UtilityFunctions.clearVersionData(this);
    }
    boolean goNext = true;
    if (!DeviceStateStore.isDeviceActivated(this) || !DeviceActivator.isResourcesSynced(sp)
            || isAppUpdated() || SensorUtility.isNetworkConnected(this)) {
      goNext = false;
      setContentView(R.layout.activity_device_activation);
      super.disableActivationRequirement();
    } else {
      if (VersionChecker.isVersionSupported(this, sp)) {
        super.allowActivationSkip();
      } else {
        // An unsupported version shows the layout with the error but still allows skipping
        // activation.
        goNext = false;
        setContentView(R.layout.activity_device_activation);
        showErrorMessage(getString(R.string.message_app_v_unsupported));
        super.allowActivationSkip();
      }
    }
    super.allowOfflineMode();
    super.onCreate(savedInstanceState);
    // goNext is true only when the layout was never set, so findViewById below runs only after
    // setContentView.
    if (goNext) {
      launchLauncher(false);
    } else {
      // Retry, shown by showRetryState(), runs the step that failed again.
      findViewById(R.id.button_download_config).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startDeviceActivation();
        }
      });
      // When the intent does not carry the extra, the key's default decides.
      final boolean isDeactivated = intent.getBooleanExtra(CandidateDataKey.IsDeactivated.getKeyString(),
              CandidateDataKey.IsDeactivated.isDefaultTrue());
      if (isDeactivated) {
        errorMessage = "Looks like your device has been deactivated";
      }
    }
  }

  /**
   * Dismisses the permission dialog if it is still showing, so it does not outlive the activity
   * window.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * Runs the check again whatever the grant results were; checkPermissions reads the current
   * permission state itself.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    checkPermissions();
  }

  /**
   * Returns without a listener if the content view is missing or empty.
   */
  protected void registerKeyboardListener() {
    ViewGroup content = findViewById(android.R.id.content);
    if (content == null || content.getChildCount() == 0) {
      return;
    }

    content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
            OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The root view height minus the content height grows when the soft keyboard is open. For
        // example, 1920 minus 1100 gives 820; if that exceeds keyboard_height, the header is
        // hidden.
        int heightDifference = content.getRootView().getHeight() - content.getHeight();
        setHeaderHidden(heightDifference > (int) getResources().getDimension(R.dimen
                .keyboard_height));
      }
    });
  }

  /**
   * Like onSynced, onSuccess and onAlreadyReady, this success callback only moves the chain
   * forward one step.
   */
  @Override
  public void onReady() {
    advanceStep();
  }

  @Override
  public void onSynced() {
    advanceStep();
  }

  @Override
  public void onSuccess() {
    advanceStep();
  }

  /**
   * Passes true to launchLauncher, while the chain's final step passes false.
   */
  public void skipDeviceActivation(View v) {
    launchLauncher(true);
  }

  /**
   * Needs the network, so it stops at the retry state instead of advancing.
   */
  @Override
  public void onOffline() {
    Toast.makeText(this, R.string.message_network_required, Toast.LENGTH_LONG).show();
    showRetryState();
  }

  /**
   * Reads the clicked view's own text: "admin" switches to username and password and relabels it
   * "proctor"; anything else switches back to email and PIN.
   */
  public void toggleLoginMode(View view) {
    TextView tvActivationMode = view.findViewById(R.id.textview_activationmode);
    String activationMode = tvActivationMode.getText().toString();
    tvActivationMode.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    if (activationMode.equals(getString(R.string.text_admin))) {
      tvActivationMode.setText(getString(R.string.text_proctor));
      findViewById(R.id.username_edittext).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_lbl_username).setVisibility(View.VISIBLE);
      findViewById(R.id.password_edittext).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_lbl_password).setVisibility(View.VISIBLE);
      findViewById(R.id.email_edittext).setVisibility(View.GONE);
      findViewById(R.id.tv_lbl_email).setVisibility(View.GONE);
      findViewById(R.id.activation_pin_edittext).setVisibility(View.GONE);
      findViewById(R.id.tv_lbl_activation_pin).setVisibility(View.GONE);
    } else {
      tvActivationMode.setText(getString(R.string.text_admin));
      findViewById(R.id.username_edittext).setVisibility(View.GONE);
      findViewById(R.id.tv_lbl_username).setVisibility(View.GONE);
      findViewById(R.id.password_edittext).setVisibility(View.GONE);
      findViewById(R.id.tv_lbl_password).setVisibility(View.GONE);
      findViewById(R.id.email_edittext).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_lbl_email).setVisibility(View.VISIBLE);
      findViewById(R.id.activation_pin_edittext).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_lbl_activation_pin).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Leaves currentStep on SyncTime, so retry syncs again.
   */
  @Override
  public void onSyncFailed() {
    Toast.makeText(this, R.string.message_try_again_on_error, Toast.LENGTH_LONG).show();
    showRetryState();
  }

  /**
   * Hides the skip button, which showActivationForm may have shown, before moving on.
   */
  @Override
  public void onAlreadyActivated() {
    findViewById(R.id.btn_skip).setVisibility(View.GONE);
    advanceStep();
  }

  /**
   * Shows the form only when the intent asked for the proctor UI; otherwise activation is skipped.
   */
  @Override
  public void onActivationRequired() {
    if (renderProctorUi) {
      showActivationForm();
    } else {
      skipDeviceActivation(null);
    }
  }

  /**
   * Stops the chain without a retry button, like an unsupported version in checkVersion.
   */
  @Override
  public void onUpgradeAvailable() {
    findViewById(R.id.processing_progress).setVisibility(View.GONE);
    showErrorMessage(getString(R.string.message_app_v_unsupported));
  }

  @Override
  public void onAlreadyReady() {
    advanceStep();
  }

  // Activation steps as single-bit flags; advanceStep() shifts to the next one
  public enum Step {
    CheckPermissions(1),
    RenderImei(1 << 1),
    CheckVersion(1 << 2),
    SyncTime(1 << 3),
    RegisterDevice(1 << 4),
    ActivateDevice(1 << 5),
    SyncResourcesAndUpdateServer(1 << 6),
    GoToNextActivity(1 << 7)
    ;

    /**
     * Filled in the static block, which runs after every constant exists; the constructor could
     * not add to the map because the map is still null while the constants are being built.
     */
    private static final Map<Integer, Step> lookUpMap = new HashMap();
    static {
      for (Step step: Step.values())
        lookUpMap.put(step.value, step);
    }

    final int value;

    Step(int value) {
      this.value = value;
    }

    /**
     * Returns null for any value that is not exactly one step bit, such as 0, 3 or 256.
     */
    public static Step fromValue(int value) {
      return lookUpMap.get(value);
    }

  }
}
