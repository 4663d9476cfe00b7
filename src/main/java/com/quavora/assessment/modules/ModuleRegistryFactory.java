package com.quavora.assessment.modules;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the unimodule registry that MainApplication hands to ModuleRegistryAdapter. No unimodule
 * package is in the app: Expo's splash screen is shown through its singleton (MainActivity), so the
 * registry holds none.
 */
public class ModuleRegistryFactory {

  public List<ReactPackage> createRegistry() {
    return new ArrayList<>();
  }
}
