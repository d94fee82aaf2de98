/*
 * Boots the app through Booted and runs the host command "screen". It waits until a window showing
 * an image is printed. It then calls two module methods whose Callbacks answer at once and expects
 * both answers to be false.
 */
package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The start: MainApplication and MainActivity boot and MyReactPackage's modules answer JavaScript. */
public class AppTest extends Booted {
  @Test
  public void startShowsTheSplashAndAnswersThroughCallbacks() throws Exception {
    Host.run("screen", List.of());
    awaitPrinted("window .*: \\[image]\n");
    List<Object> answers = new ArrayList<>();
    module(MyNativeModule.class).isBluetoothEnabled(args -> answers.add(args[0]));
    module(FloatingWindowModule.class).checkOverlayPermission(args -> answers.add(args[0]));
    assertEquals(List.of(false, false), answers);
  }
}
