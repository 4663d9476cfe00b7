// Stand-in for Expo's splash screen, which needs React Native's native libraries and cannot run under
// Robolectric here.
package expo.modules.splashscreen;

/** How the splash image fits the screen. */
public enum SplashScreenImageResizeMode {
  CONTAIN
}
