// Stand-in for the React Native runtime (react-android needs native Hermes): only the members this project calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
