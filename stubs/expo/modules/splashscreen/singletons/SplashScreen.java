// Stand-in for Expo's splash screen, which needs React Native's native libraries and cannot run under
// Robolectric here.
package expo.modules.splashscreen.singletons;

import android.app.Activity;
import android.view.ViewGroup;

import expo.modules.splashscreen.SplashScreenImageResizeMode;

public class SplashScreen {
  /**
   * Would cover the root view with the splash image until JavaScript hides it; no JavaScript runs here
   * to hide it, so the root view is left as it is.
   */
  public static void show(Activity activity, SplashScreenImageResizeMode resizeMode,
      Class<? extends ViewGroup> rootViewClass, boolean statusBarTranslucent) {
  }
}
