// Stand-in for the React Native runtime (react-android needs native Hermes): only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** getJSModule(RCTDeviceEventEmitter) prints every event emitted, as "event NAME DATA". */
public class ReactApplicationContext extends ContextWrapper {
  private Activity currentActivity;
  /** Filled by ReactNativeHost with the modules its packages create. */
  public final List<NativeModule> modules = new ArrayList<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : modules) {
      if (type.isInstance(module)) return type.cast(module);
    }
    return null;
  }

  public boolean hasActiveCatalystInstance() {
    return true;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      System.out.println("event " + args[0] + " " + Arguments.toJson(args[1]));
      return null;
    }));
  }
}
