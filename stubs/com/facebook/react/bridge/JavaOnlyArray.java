// Stand-in for the React Native runtime (react-android needs native Hermes): only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array held in Java, as the runtime hands to and from JavaScript. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }

  @Override
  public void pushMap(ReadableMap value) {
    add(value);
  }
}
