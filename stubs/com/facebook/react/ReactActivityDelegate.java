// Stand-in for the React Native runtime (react-android needs native Hermes): only the members this project calls.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  /** Makes the activity the current one of the app's ReactApplicationContext. */
  public void onCreate() {
    ReactApplication application = (ReactApplication) activity.getApplication();
    application.getReactNativeHost().getReactApplicationContext().setCurrentActivity(activity);
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
