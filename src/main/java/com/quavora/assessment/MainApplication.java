/*
 * Builds the one ReactNativeHost that activities reach through getReactNativeHost, taking the
 * JavaScript bundle path from CodePush with developer support off. Its package list is the
 * autolinked packages plus a unimodules adapter over a registry built once at construction and two
 * app packages. onCreate initialises SoLoader before the host is asked for its instance manager.
 */
package com.quavora.assessment;

import android.app.Application;
import android.content.Context;

import com.quavora.assessment.modules.ModuleRegistryFactory;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Created together with the application object, so every getPackages call shares this one module
   * registry.
   */
  private final ReactModuleRegistryProvider moduleRegistryProvider = new ReactModuleRegistryProvider(new ModuleRegistryFactory().createRegistry());

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {

        @Override
        protected String getJSBundleFile() {

          // CodePush decides which bundle file is loaded, so a bundle it has downloaded can
          // replace the one shipped with the app.
          return CodePush.getJSBundleFile();
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the host reads the bundle file instead of contacting a
          // packager server.
          return false;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // The autolinked packages come first, and the three added packages follow in the order
          // shown.
          List<ReactPackage> packages = new PackageList(this).getPackages();

          packages.add(new ModuleRegistryAdapter(moduleRegistryProvider));
          packages.add(new SupplementalReactPackage());
          packages.add(new ExtraReactPackage());
          return packages;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // React Native loads its native libraries through SoLoader, so it must be initialised before
    // the instance manager is requested on the next line.
    SoLoader.init(this, /* native exopackage */ false);
    configureDebugTools(this, getReactNativeHost().getReactInstanceManager());
  }

  private static void configureDebugTools(Context context, ReactInstanceManager reactInstanceManager) {
    // Intentionally does nothing.
  }
}
