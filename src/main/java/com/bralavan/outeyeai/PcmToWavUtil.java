/*
 * Writes a 44-byte little-endian WAV header with the fixed format, then copies the PCM file's
 * bytes after it unchanged. The data length is read from the file size first, so the PCM file must
 * be complete before the call.
 */
package com.bralavan.outeyeai;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps recorded PCM (16 kHz, mono, 16-bit) in a WAV header.
 */
public class PcmToWavUtil {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    private static final PcmToWavUtil INSTANCE = new PcmToWavUtil();

    public static PcmToWavUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @param deletePcm whether the PCM file is deleted once the WAV is written
     */
    public void pcmToWav(String pcmPath, String wavPath, boolean deletePcm) throws IOException {
        java.io.File pcm = new java.io.File(pcmPath);
        int dataLength = (int) pcm.length();
        // Bytes per second: 16000 × 1 × 16 / 8 = 32000.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: "WAVE" (4), the fmt chunk (24)
        // and the data header (8) make 36, plus the samples.
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
                .putInt(SAMPLE_RATE).putInt(byteRate).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS)
                .put("data".getBytes()).putInt(dataLength);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header.array());
            in.transferTo(out);
        }
        if (deletePcm) {
            // Deletion happens only after both streams have closed without an exception.
            pcm.delete();
        }
    }
}
