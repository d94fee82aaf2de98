package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The start: MainApplication and MainActivity boot and MyReactPackage's modules answer JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  protected List<NativeModule> modules;

  @Before
  public void boot() {
    Robolectric.buildActivity(MainActivity.class).setup();
    modules = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getNativeModules();
  }

  @SuppressWarnings("unchecked")
  protected <T> T module(Class<T> type) {
    return (T) modules.stream().filter(type::isInstance).findFirst().get();
  }

  @Test
  public void startAnswersThroughCallbacks() {
    List<Object> answers = new ArrayList<>();
    module(MyNativeModule.class).isBluetoothEnabled(args -> answers.add(args[0]));
    module(FloatingWindowModule.class).checkOverlayPermission(args -> answers.add(args[0]));
    assertEquals(List.of(false, false), answers);
  }
}
