/*
 * Base for the Robolectric tests. Before each test it copies everything printed to System.out into
 * a buffer, clears Host's service and builds MainActivity, which starts MainApplication and its
 * native modules. awaitPrinted then searches that buffer while stepping the main looper. This lets
 * tests wait on events and host output the app prints from any thread.
 */
package com.bralavan.outeyeai;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Boots MainApplication and MainActivity as the run command does; tests call the modules it made. */
@RunWith(RobolectricTestRunner.class)
public abstract class Booted {
  protected List<NativeModule> modules;
  private final PrintStream stdout = System.out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before
  public void boot() {
    System.setOut(new PrintStream(new OutputStream() {
      // Synchronized because app threads and the test print at the same time; each byte still
      // reaches the real stdout.
      public synchronized void write(int b) {
        stdout.write(b);
        printed.write(b);
      }
    }, true));
    // Cleared so no service from an earlier test is seen as started.
    Host.service = null;
    Host.activity = Robolectric.buildActivity(MainActivity.class).setup();
    modules = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getNativeModules();
  }

  @After
  public void restoreOut() {
    System.setOut(stdout);
  }

  @SuppressWarnings("unchecked")
  protected <T> T module(Class<T> type) {
    // Returns the first module of that type; get() throws NoSuchElementException if none was made.
    return (T) modules.stream().filter(type::isInstance).findFirst().get();
  }

  /** Lets the app run until it has printed (events, servers) a line matching regex; returns its groups. */
  protected Matcher awaitPrinted(String regex) {
    Pattern pattern = Pattern.compile(regex);
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Calls.step()) {
      // The whole buffer is searched on each pass, so text printed before the call can also match.
      Matcher matcher = pattern.matcher(printed.toString());
      if (matcher.find()) return matcher;
    }
    throw new AssertionError("Nothing printed matches " + regex);
  }
}
