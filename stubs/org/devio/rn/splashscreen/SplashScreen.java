// Stand-in for react-native-splash-screen: shows the app's "launch" drawable full screen in a dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

public class SplashScreen {
  private static Dialog dialog;

  public static void show(Activity activity) {
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setImageResource(activity.getResources().getIdentifier("launch", "drawable", activity.getPackageName()));
    dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(image);
    dialog.show();
  }
}
