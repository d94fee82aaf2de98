// Stand-in for ffmpeg-kit (not served): the exit code of Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) { this.value = value; }

    public boolean isValueSuccess() { return value == 0; }

    @Override
    public String toString() { return String.valueOf(value); }
}
