// Stand-in for unimodules' React adapter, which needs React Native's native libraries and cannot run
// under Robolectric here.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;

import java.util.List;

/** Holds the unimodule packages of the registry, for ModuleRegistryAdapter. */
public class ReactModuleRegistryProvider {
  final List<ReactPackage> packages;

  public ReactModuleRegistryProvider(List<ReactPackage> packages) {
    this.packages = packages;
  }
}
