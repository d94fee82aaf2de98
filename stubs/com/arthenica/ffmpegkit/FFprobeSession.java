// Stand-in for ffmpeg-kit (not served).
package com.arthenica.ffmpegkit;

public class FFprobeSession extends Session {
}
