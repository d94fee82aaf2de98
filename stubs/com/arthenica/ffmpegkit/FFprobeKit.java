// Stand-in for ffmpeg-kit (not served): runs Debian's ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession execute(String command) {
        return (FFprobeSession) new FFprobeSession().run("ffprobe", command, null);
    }
}
