// Stand-in for the React Native runtime (react-android needs native Hermes): only the members this project calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Holds the app's packages; the one ReactApplicationContext and its modules are made on first use. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext context;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        context.modules.addAll(reactPackage.createNativeModules(context));
      }
    }
    return context;
  }

  public List<NativeModule> getNativeModules() {
    return getReactApplicationContext().modules;
  }
}
