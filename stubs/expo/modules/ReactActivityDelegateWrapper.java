// Stand-in for Expo's ReactActivityDelegateWrapper: hands everything to the wrapped delegate.
package expo.modules;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override
  public void onCreate() {
    // Only the delegate's onCreate runs here; Expo's wrapper also notifies its modules' activity
    // lifecycle listeners.
    delegate.onCreate();
  }
}
