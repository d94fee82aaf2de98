// Stand-in for ffmpeg-kit (not served): one piece of ffmpeg's output.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    Log(String message) { this.message = message; }

    public String getMessage() { return message; }
}
