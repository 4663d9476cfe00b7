// Stand-in for unimodules' React adapter, which needs React Native's native libraries and cannot run
// under Robolectric here.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** Registers the native modules of the registry's packages with the host. */
public class ModuleRegistryAdapter implements ReactPackage {
  private final ReactModuleRegistryProvider provider;

  public ModuleRegistryAdapter(ReactModuleRegistryProvider provider) {
    this.provider = provider;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : provider.packages) {
      modules.addAll(reactPackage.createNativeModules(reactContext));
    }
    return modules;
  }
}
