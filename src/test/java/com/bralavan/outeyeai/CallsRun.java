package com.bralavan.outeyeai;

import com.bralavan.outeyeai.servers.AliyunServer;
import com.bralavan.outeyeai.servers.GoogleSpeechServer;
import com.bralavan.outeyeai.servers.LocalServer;
import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The README's run command: boots MainApplication and MainActivity, then runs the calls file named
 * by -Dcalls=FILE against the modules MyReactPackage made, with the stand-in servers on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsRun {
  @Test
  public void run() throws Exception {
    AliyunServer.start();
    LocalServer.start();
    GoogleSpeechServer.start();
    Host.activity = Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    new Calls(app.getReactNativeHost().getNativeModules()).run(Files.readAllLines(Path.of(System.getProperty("calls"))));
  }
}
