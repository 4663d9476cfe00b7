/*
 * Gives React Native a single OverlayModule, built on the React context it is handed, as the
 * package's only native module.
 */
package com.quavora.assessment;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers OverlayModule, which JavaScript calls as "Overlay".
 */
public class SupplementalReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new list and a new OverlayModule, so each React context gets its own
    // module instance.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new OverlayModule(reactContext));
    return modules;
  }
}
