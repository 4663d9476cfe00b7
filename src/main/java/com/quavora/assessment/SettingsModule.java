package com.quavora.assessment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quavora.assessment.activation.UtilityFunctions;

import java.util.List;

public class SettingsModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "Settings";
  private static ReactApplicationContext reactContext;

  public SettingsModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Lower-cases each package name and returns true on the first one containing "com.anydesk", so
   * any package under that prefix counts, not just the main app id.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public Boolean isAnyDeskInstalled() {
    List<PackageInfo> packages =
        reactContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
    for (PackageInfo pi : packages) {
      String packageName = pi.packageName.toLowerCase();
      boolean isAnyDeskInstalled =
          packageName.equals("com.anydesk.anydeskandroid") || packageName.contains("com.anydesk");
      if (isAnyDeskInstalled) {
        return true;
      }
    }
    return false;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public Boolean isDeveloperOptionEnabled() {
    // A missing setting reads as 0, so only a stored value of 1 counts as enabled.
    int developerOptions =
        Secure.getInt(reactContext.getContentResolver(), Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
    return developerOptions == 1;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public Boolean isNotificationListenerServiceEnable() {
    boolean isEnabled;
    // The setting lists enabled listener components as one flattened string, which is searched as
    // plain text for this package name.
    String flat =
        Settings.Secure.getString(
            reactContext.getContentResolver(), "enabled_notification_listeners");
    // On Lollipop and older the check is skipped and true is returned; on newer versions a null
    // setting gives false.
    isEnabled =
        UtilityFunctions.getSdkVersion() <= Build.VERSION_CODES.LOLLIPOP
            || (flat != null && flat.contains(reactContext.getPackageName()));

    return isEnabled;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public Boolean isOnlineModeSupported() {
    // From Android O onward no WebView check runs and the answer stays true.
    boolean isOnlineSupported = true;

    if (UtilityFunctions.getSdkVersion() < Build.VERSION_CODES.O) {
      int webViewVersion = -1;
      List<PackageInfo> packages =
          reactContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
      for (PackageInfo pi : packages) {
        String packageName = pi.packageName.toLowerCase();
        // The first package whose lower-cased name contains ".webview" and either "com.android" or
        // "com.google" is taken as the WebView; later matches are ignored.
        if (packageName.contains(".webview")
            && (packageName.contains("com.android") || packageName.contains("com.google"))) {
          // split keeps the text before the first dot, for example "80" from "80.0.3987.99", and
          // that text is passed to UtilityFunctions.parseInt.
          webViewVersion = UtilityFunctions.parseInt(String.valueOf(pi.versionName).split("\\.")[0]);
          break;
        }
      }
      // The major version is read from versionName. With no match it stays at -1, giving false;
      // a major version of 36 also gives false, and 37 gives true.
      isOnlineSupported = webViewVersion >= 37;
    }

    return isOnlineSupported;
  }
}
