/*
 * Gives React Native a single SettingsModule, built on the React context it is handed, as the
 * package's only native module.
 */
package com.quavora.assessment;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers SettingsModule, which JavaScript calls as "Settings".
 */
public class ExtraReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new list and a new SettingsModule, so each React context gets its own
    // module instance.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new SettingsModule(reactContext));
    return modules;
  }
}
