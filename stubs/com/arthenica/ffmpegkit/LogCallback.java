// Stand-in for ffmpeg-kit (not served).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
