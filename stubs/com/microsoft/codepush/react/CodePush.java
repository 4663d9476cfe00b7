// Stand-in for CodePush (React Native over-the-air updates), which needs React Native's native libraries
// and its update server, and cannot run under Robolectric here.
package com.microsoft.codepush.react;

public class CodePush {
  /** No update has been downloaded here, so there is no update bundle to name. */
  public static String getJSBundleFile() {
    return null;
  }
}
