/*
 * Registers this app's native modules with React Native: createNativeModules builds a new instance
 * of each module for the given React context, and the package provides no native UI components.
 */
package com.bralavan.outeyeai;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 模块注册
public class MyReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MyNativeModule(reactContext));
        modules.add(new BLEModule(reactContext));
        modules.add(new FloatingWindowModule(reactContext));
        modules.add(new FFmpegModule(reactContext));
        modules.add(new WaveformModule(reactContext));
        modules.add(new PipTextModule(reactContext));
        modules.add(new ShareIntentModule(reactContext));
        return modules;
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is empty because the package only provides modules, not native views.
        return Collections.emptyList();
    }
}
