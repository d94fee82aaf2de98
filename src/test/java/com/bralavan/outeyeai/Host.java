package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's side of a run: feeds the Android shadows what a device would give. Lines:
 * "grant PERMISSION…" — the user allows them;
 * "audio FILE.wav" — the microphone (AudioRecord) plays the WAV's PCM in a loop, in real time;
 * "share FILE…" — another app shares the files with MainActivity (ACTION_SEND_MULTIPLE);
 * "notifications" — prints the notifications shown.
 * Android's part of starting services (the intents the app started reach their Service) runs in step().
 */
public class Host {
  static ActivityController<MainActivity> activity;
  static ServiceController<? extends Service> service;

  public static void run(String command, List<JsonNode> args) throws Exception {
    switch (command) {
      case "grant":
        for (JsonNode permission : args) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.asText());
        break;
      case "audio":
        microphone(Files.readAllBytes(Path.of(args.get(0).asText())));
        break;
      case "share":
        ArrayList<Parcelable> uris = new ArrayList<>();
        for (JsonNode file : args) uris.add(Uri.fromFile(new File(file.asText()).getAbsoluteFile()));
        activity.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        break;
      case "notifications":
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        var notifications = manager.getActiveNotifications();
        System.out.println("notifications shown: " + notifications.length);
        for (var shown : notifications) {
          System.out.println("notification " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown host line " + command);
    }
  }

  @SuppressWarnings("unchecked")
  static void startedServices() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (service == null) {
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
      }
      service.withIntent(intent).startCommand(0, 0);
      if (shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
    }
  }

  /** PCM after the 44-byte WAV header, at 16 kHz mono 16-bit (32 bytes a millisecond). */
  static void microphone(byte[] wav) {
    byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private int position;

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[offset + i] = pcm[position++ % pcm.length];
        try {
          Thread.sleep(Math.max(1, size / 32));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
  }
}
