/*
 * Exposes the PiP text window to JavaScript. show sets the initial text and starts
 * PipTextActivity. The update and hide calls go to the live instance only when one exists, so
 * calls made before creation or after teardown are dropped.
 */
package com.bralavan.outeyeai;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public class PipTextModule extends ReactContextBaseJavaModule {

    public PipTextModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PipTextModule";
    }

    @ReactMethod
    public void show(String text) {
        Activity activity = getCurrentActivity();
        if (activity == null) return;
        // Must be set before starting, because onCreate reads it to build the first layout.
        PipTextActivity.currentText = text;
        Intent intent = new Intent(activity, PipTextActivity.class);
        // NEW_TASK lets the PiP activity run in its own task, and CLEAR_TOP drops activities
        // stacked above an existing one in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @ReactMethod
    public void updateText(String text) {
        // Stored even when no instance exists, so a later show without new text still starts from
        // the latest value.
        PipTextActivity.currentText = text;
        PipTextActivity instance = PipTextActivity.instance;
        if (instance != null) {
            instance.updateText(text);
        }
    }

    @ReactMethod
    public void updateText2(String upText, String downText) {
        PipTextActivity instance = PipTextActivity.instance;
        if (instance != null) {
            instance.updateText2(upText, downText);
        }
    }

    @ReactMethod
    public void updateText3(ReadableArray textArray) {
        PipTextActivity instance = PipTextActivity.instance;
        if (instance != null) {
            instance.updateText3(textArray);
        }
    }

    @ReactMethod
    public void hide() {
        PipTextActivity instance = PipTextActivity.instance;
        if (instance != null) {
            // Cleared only when an instance exists; otherwise the stored text is left as it was.
            PipTextActivity.currentText = "";
            instance.finishPip();
        }
    }
}
