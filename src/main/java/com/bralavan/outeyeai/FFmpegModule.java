/*
 * React Native module giving JavaScript a convertToMp3 call that re-encodes audio with FFmpegKit.
 * On a new thread it probes the input with FFprobe and takes the first stream's channel count,
 * capped at 2 and defaulting to 2. It then starts an asynchronous FFmpeg run with that count at
 * 192k. The Promise resolves with outputPath on a successful return code, rejects with
 * FFMPEG_FAILED otherwise, and rejects with FFMPEG_ERROR for any exception raised before the run
 * starts.
 */
package com.bralavan.outeyeai;

import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

public class FFmpegModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public FFmpegModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "FFmpegModule"; // JS 调用时用这个名字
    }

    private void sendProgress(double progress) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("FFmpegProgress", progress);
    }
    @ReactMethod
    public void convertToMp3(String inputPath, String outputPath, Promise promise) {
        // FFprobeKit.execute blocks until the probe ends, so the work runs on its own thread
        // instead of the one that invoked the method.
        new Thread(() -> {
            try {
                // 1. 获取输入文件的声道数
                String ffprobeCmd = String.format(
                        "-v quiet -print_format json -show_streams \"%s\"",
                        inputPath
                );

                FFprobeSession probeSession = FFprobeKit.execute(ffprobeCmd);
                String output = probeSession.getOutput();

                int channels = 2; // 默认双声道
                if (output != null) {
                    JSONObject json = new JSONObject(output);
                    if (json.has("streams")) {
                        // Only the first stream is read. If it has no channels field, for example
                        // a cover image, the default of 2 stays, and an empty streams array throws
                        // here, giving FFMPEG_ERROR.
                        JSONObject stream = json.getJSONArray("streams").getJSONObject(0);
                        if (stream.has("channels")) {
                            channels = stream.getInt("channels");
                            if (channels > 2) {
                                channels = 2; // 限制最多双声道
                            }
                        }
                    }
                }

                // -y overwrites an existing output and -vn drops video or cover art. FFmpeg picks
                // the output format from the output path's extension. Example: a 6-channel input
                // gets -ac 2 and a mono input gets -ac 1.
                String cmd = String.format(
                        "-y -i \"%s\" -vn -ac %d -b:a 192k \"%s\"",
                        inputPath, channels, outputPath
                );

                // Returns at once. The Promise is settled later in the completion callback on
                // FFmpegKit's thread, and statistics are ignored.
                FFmpegKit.executeAsync(cmd,
                        session -> {
                            ReturnCode returnCode = session.getReturnCode();
                            if (returnCode.isValueSuccess()) {
                                promise.resolve(outputPath);
                            } else {
                                // Any return code other than success, including cancellation,
                                // rejects with the code in the message.
                                promise.reject("FFMPEG_FAILED", "转换失败, returnCode=" + returnCode);
                            }
                        },
                        log -> {
                            Log.d("FFmpegModule", log.getMessage());
                        },
                        statistics -> {
                        }
                );
            } catch (Exception e) {
                promise.reject("FFMPEG_ERROR", e.getMessage(), e);
            }
        }).start();
    }

}
