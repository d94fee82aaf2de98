// Stand-in for ffmpeg-kit (not served): runs Debian's ffmpeg on a background thread.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession();
        new Thread(() -> completeCallback.apply((FFmpegSession) session.run("ffmpeg", command, logCallback))).start();
        return session;
    }
}
