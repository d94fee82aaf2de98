/*
 * Wraps one shared Music object that owns two players: a CacheAudioPlayer for looping background
 * audio and an ExoCacheAudioPlayer for one-shot clips, whose end fires a per-call callback. Each
 * public method goes through getPlayer, which creates the instance on demand and adds the clip
 * player once it gets a non-null context. clear releases both players and drops the instance.
 * Exceptions are logged and swallowed, so callers get no failure signal.
 */
package com.bralavan.outeyeai;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.Player;

/**
 * Process-wide singleton. backgroundPlayer loops background audio; clipPlayer plays one-shot clips
 * and reports when they end.
 */
public class Music {
  private final CacheAudioPlayer backgroundPlayer = new CacheAudioPlayer();
  private ExoCacheAudioPlayer clipPlayer;
  private static Music instance;
  /**
   * The last background URL, read by restart; empty means there is nothing to replay.
   */
  private String url = "";
  private boolean isBackground = false;
  /**
   * Run at most once, when the current clip reaches STATE_ENDED.
   */
  private Runnable callbackListener;
  private static final String TAG = "Music";

  /**
   * The cached instance is reused; a null context builds it without clipPlayer, and a later context
   * adds clipPlayer to it.
   */
  private static Music getPlayer(Context context) {
    try {
      if (instance != null && instance.clipPlayer != null) {
        Log.d(TAG, "use music player from cache");
        return instance;
      }
      if (instance == null)
        instance = new Music();
      // Set again on each pass through here; it starts background playback as soon as the async
      // preparation finishes.
      instance.backgroundPlayer.setOnPreparedListener(player -> {
        Log.d(TAG, "use music player play music prepared");
        instance.backgroundPlayer.start();
      });
      if (instance.clipPlayer == null && context != null) {
        instance.clipPlayer = new ExoCacheAudioPlayer(context);
        instance.clipPlayer.getPlayer().addListener(new Player.Listener() {
          @Override
          public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
              Log.d(TAG, "播放完成");
              if (instance.callbackListener != null) {
                instance.callbackListener.run();
                // Clearing the callback after running it keeps a later end event from firing it
                // again.
                instance.callbackListener = null;
              }
            }
          }
        });
      }
      return instance;
    } catch (Exception e) {
      Log.e(TAG, e.toString());
      return null;
    }
  }

  public static void playMusic(Context context, String url, Runnable cb) {
    try {
      Music m = getPlayer(context);
      Log.d(TAG, "use music player play music: " + url);
      if (m == null) {
        return;
      }
      // Replaces any callback still pending from an earlier clip, so that callback will not run.
      m.callbackListener = cb;
      m.clipPlayer.play(url);
    } catch (Exception e) {
      Log.d(TAG, "use music player play music failed", e);
    }
  }

  public static void playBackground(Context context, String url) {
    try {
      Music m = getPlayer(context);
      if (m == null) {
        return;
      }
      m.url = url;
      m.isBackground = true;
      // reset returns the player to its idle state, so a new source can be set even while another
      // track is playing.
      m.backgroundPlayer.reset();
      m.backgroundPlayer.setDataSourceWithDownload(context, url);
      m.backgroundPlayer.prepareAsync();
      m.backgroundPlayer.setLooping(true);
    } catch (Exception e) {
      Log.d(TAG, "use music player play music failed", e);
    }
  }

  public static void stop() {
    try {
      Music m = getPlayer(null);
      if (m == null) {
        return;
      }
      stopBackground(m);
      m.clipPlayer.stop();
    } catch (Exception e) {
      Log.d(TAG, "use music player play music failed", e);
    }
  }

  public static void restart(Context context) {
    try {
      Music m = getPlayer(null);
      if (m == null) {
        return;
      }
      // The URL is empty before any background track was set, and again after clear.
      if (!m.url.isEmpty()) {
        if (m.isBackground) {
          Music.playBackground(context, m.url);
        } else {
          Music.playMusic(context, m.url, null);
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "use music player play music failed", e);
    }
  }

  /** The background player throws on stop while it never got a source; the clip player still stops. */
  private static void stopBackground(Music m) {
    try {
      m.backgroundPlayer.stop();
    } catch (IllegalStateException e) {
      Log.d(TAG, "background player not started", e);
    }
  }

  public static void clear() {
    try {
      Music m = getPlayer(null);
      if (m == null) {
        return;
      }
      m.url = "";
      m.isBackground = false;
      stopBackground(m);
      m.backgroundPlayer.release();
      m.clipPlayer.stop();
      m.clipPlayer.release();
      // The released players are not used again: the next call builds new ones.
      instance = null;
    } catch (Exception e) {
      Log.d(TAG, "use music player play music failed", e);
    }
  }
}
