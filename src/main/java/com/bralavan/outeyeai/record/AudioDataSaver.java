/*
 * Writes raw PCM and Opus byte streams to two fixed files for inspection. The constructor picks
 * the app-specific external Music directory, or internal files storage when that is unavailable,
 * and truncates both files. Each save call appends and flushes at once, so data reaches the file
 * even if close is never called. Failures are logged and never thrown; if opening fails, the
 * affected stream stays null and later writes to it do nothing.
 */
package com.bralavan.outeyeai.record;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioDataSaver {
    private static final String TAG = "AudioDataSaver";
    private final File pcmFile;
    private final File opusFile;

    private BufferedOutputStream pcmOutputStream;
    private BufferedOutputStream opusOutputStream;

    public AudioDataSaver(Context context) {
        // 获取外部专用目录（无需权限）
        File musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (musicDir == null) {
            // 回退到内部存储
            musicDir = context.getFilesDir();
        }

        pcmFile = new File(musicDir, "test_audio.pcm");
        opusFile = new File(musicDir, "test_audio.opus");

        try {
            // Opening with append false empties any earlier recording, so every new instance
            // starts both files from zero bytes.
            pcmOutputStream = new BufferedOutputStream(new FileOutputStream(pcmFile, false));
            opusOutputStream = new BufferedOutputStream(new FileOutputStream(opusFile, false));
        } catch (IOException e) {
            Log.e(TAG, "初始化文件输出失败", e);
        }

        Log.i(TAG, "PCM 文件路径: " + pcmFile.getAbsolutePath());
        Log.i(TAG, "Opus 文件路径: " + opusFile.getAbsolutePath());
    }

    public void savePcmData(byte[] data) {
        try {
            if (pcmOutputStream != null) {
                pcmOutputStream.write(data);
                // Flushing after each chunk keeps the file current while recording, at the cost of
                // a write call per chunk.
                pcmOutputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "写入PCM失败", e);
        }
    }

    public void saveOpusData(byte[] data) {
        try {
            if (opusOutputStream != null) {
                opusOutputStream.write(data);
                opusOutputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "写入Opus失败", e);
        }
    }

    public void close() {
        try {
            // The streams are not set to null afterwards, so writes after close reach a closed
            // stream and only log an IOException.
            if (pcmOutputStream != null) pcmOutputStream.close();
            if (opusOutputStream != null) opusOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "关闭文件流失败", e);
        }
    }

    public File getPcmFile() {
        return pcmFile;
    }

    public File getOpusFile() {
        return opusFile;
    }
}
