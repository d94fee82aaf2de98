// Stand-in for ffmpeg-kit (not served); the stand-in reports no statistics.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Object statistics);
}
