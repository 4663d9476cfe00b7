// Stand-in for React Native (react-android), which loads native libraries and cannot run under Robolectric here.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates each package's native modules with one ReactApplicationContext on the application, and keeps
 * them by name, as JavaScript reaches them (NativeModules.Name). No JavaScript engine runs here.
 */
public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;
  private final Map<String, NativeModule> modules = new HashMap<>();

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        modules.put(module.getName(), module);
      }
    }
  }

  /** The module that JavaScript calls under this name, or null. */
  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  void onHostResume(Activity activity) {
    reactContext.onHostResume(activity);
  }
}
