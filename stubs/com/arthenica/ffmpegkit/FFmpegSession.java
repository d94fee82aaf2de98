// Stand-in for ffmpeg-kit (not served).
package com.arthenica.ffmpegkit;

public class FFmpegSession extends Session {
}
