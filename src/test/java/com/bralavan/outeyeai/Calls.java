/*
 * Turns script lines into calls and prints what comes back. The first word of a line picks its
 * handler: "wait", a host command when it has no dot, or Module.method. The rest of the line is
 * parsed as a run of JSON values and matched in order to the method's plain parameters. Callback
 * and Promise parameters are filled with printers, and invoke steps the main looper until one of
 * them answers. The pending counter is shared with those printers, possibly across threads, so it
 * is volatile.
 */
package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The run harness (host side only): reads lines "Module.method [json args…]" and invokes the
 * module's @ReactMethod with them, printing what each Callback and Promise is given. Lines starting
 * with "#" are comments; "wait MS" lets async work run for MS milliseconds. Other host lines
 * (feeding the Android shadows) are handled by Host.
 */
public class Calls {
  private static final ObjectMapper JSON = new ObjectMapper();
  private final List<NativeModule> modules;
  private volatile int pending;

  public Calls(List<NativeModule> modules) {
    this.modules = modules;
  }

  public void run(List<String> lines) throws Exception {
    for (String line : lines) run(line);
  }

  public void run(String line) throws Exception {
    line = line.trim();
    // Blank lines and "#" lines are skipped before anything is printed.
    if (line.isEmpty() || line.startsWith("#")) return;
    System.out.println("> " + line);
    // Only the first run of whitespace splits the line, so the JSON arguments keep their own
    // spaces.
    String[] parts = line.split("\\s+", 2);
    List<JsonNode> args = new ArrayList<>();
    // A parser not yet at its first token keeps a leading JSON array whole (one argument).
    if (parts.length > 1) JSON.readValues(JSON.createParser(parts[1]), JsonNode.class).forEachRemaining(args::add);
    if (parts[0].equals("wait")) {
      waitFor(args.get(0).asLong());
    } else if (!parts[0].contains(".")) {
      Host.run(parts[0], args);
    } else {
      invoke(parts[0], args);
    }
  }

  private void invoke(String name, List<JsonNode> args) throws Exception {
    String[] target = name.split("\\.");
    NativeModule module = modules.stream().filter(m -> m.getName().equals(target[0])).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No module " + target[0]));
    Method method = null;
    for (Method m : module.getClass().getMethods()) {
      // With overloads the last matching @ReactMethod found wins.
      if (m.getName().equals(target[1]) && m.isAnnotationPresent(ReactMethod.class)) method = m;
    }
    if (method == null) throw new IllegalArgumentException("No @ReactMethod " + name);
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    int next = 0;
    // Reset for each call; answer sets it to -1, which ends the wait below.
    pending = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Callback.class) {
        pending++;
        // Only the first of two adjacent Callbacks gets "#i", e.g. callbacks at 0 and 1 print as
        // "callback m#0" and "callback m".
        String label = "callback " + target[1] + (i + 1 < types.length && types[i + 1] == Callback.class ? "#" + i : "");
        values[i] = (Callback) results -> answer(label + " " + com.facebook.react.bridge.Arguments.toJson(results));
      } else if (types[i] == Promise.class) {
        pending++;
        values[i] = promise(target[1]);
      } else {
        // JSON arguments fill only non-callback parameters, in order; missing ones become 0, false
        // or null.
        values[i] = value(types[i], next < args.size() ? args.get(next++) : null);
      }
    }
    method.invoke(module, values);
    // A call that answers through a Callback or Promise is waited for, up to 30 s.
    long end = System.currentTimeMillis() + (pending > 0 ? 30000 : 300);
    while (System.currentTimeMillis() < end && pending != -1) step();
    // One more step after an answer lets work it queued on the looper run.
    step();
  }

  private synchronized void answer(String text) {
    System.out.println(text);
    // Any answer ends the wait, so a second Callback is not waited for.
    pending = -1;
  }

  private Promise promise(String method) {
    return new Promise() {
      public void resolve(Object value) {
        answer("promise " + method + " resolve " + com.facebook.react.bridge.Arguments.toJson(value));
      }

      public void reject(String code, String message) {
        answer("promise " + method + " reject " + code + " " + message);
      }

      public void reject(String code, Throwable throwable) {
        // A Throwable is printed by its toString as the message.
        reject(code, String.valueOf(throwable));
      }

      public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
      }
    };
  }

  private static Object value(Class<?> type, JsonNode node) {
    // JSON null and missing arguments give primitive defaults; any other type gets null.
    if (node == null || node.isNull()) return type == int.class ? 0 : type == boolean.class ? false : null;
    // A non-text node is passed as its JSON text, e.g. [1, 2] arrives as the string "[1, 2]".
    if (type == String.class) return node.isTextual() ? node.asText() : node.toString();
    if (type == int.class || type == Integer.class) return node.asInt();
    if (type == double.class || type == Double.class) return node.asDouble();
    if (type == boolean.class || type == Boolean.class) return node.asBoolean();
    if (type == ReadableArray.class) {
      JavaOnlyArray array = new JavaOnlyArray();
      // Each array item is converted to a map, so every item must be a JSON object.
      for (JsonNode item : node) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putAll(JSON.convertValue(item, Map.class));
        array.add(map);
      }
      return array;
    }
    throw new IllegalArgumentException("Unsupported parameter type " + type);
  }

  /** Runs what is due on the main looper, letting its clock follow real time. */
  public static void step() {
    // 20 ms of looper time per 20 ms of real sleep keeps the shadow clock close to wall time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    try {
      Host.startedServices();
      Host.startedActivities();
      Host.networks();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so a caller can still see it.
      Thread.currentThread().interrupt();
    }
  }

  public static void waitFor(long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) step();
  }
}
