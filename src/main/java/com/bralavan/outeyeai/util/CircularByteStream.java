/*
 * A fixed-size ring buffer of bytes shared between writers and readers, with a blocking stream
 * view on each side and non-blocking tryWrite/tryRead calls. Bytes are written at tail, read from
 * head, and count tracks how many are stored. All state is guarded by synchronizing on the buffer
 * array, which is also the monitor for wait/notifyAll, so every stream object returned shares the
 * same contents. Closing an output stream marks the buffer closed; readers still drain the stored
 * bytes and only then see -1.
 */
package com.bralavan.outeyeai.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CircularByteStream {
    /**
     * Doubles as the lock and the wait/notify monitor for every method and inner stream.
     */
    private final byte[] buffer;
    private int head = 0;
    private int tail = 0;
    /**
     * Needed because head equals tail both when empty and when full; count tells the two apart.
     */
    private int count = 0;
    private boolean closed = false;

    public CircularByteStream(int size) {
        buffer = new byte[size];
    }

    public InputStream getInputStream() {
        return new CircularInputStream();
    }

    public OutputStream getOutputStream() {
        return new CircularOutputStream();
    }

    // 供外部快速写入的方法
    public boolean tryWrite(byte[] data, int offset, int length) {
        synchronized (buffer) {
            // All or nothing: with size 8 and count 5, a write of 4 bytes returns false and stores
            // none.
            if (closed || length > buffer.length - count) return false;
            for (int i = 0; i < length; i++) {
                buffer[tail] = data[offset + i];
                // Wraps around: with size 8, tail 7 moves to 0.
                tail = (tail + 1) % buffer.length;
            }
            count += length;
            // Wakes readers blocked in CircularInputStream.read.
            buffer.notifyAll();
            return true;
        }
    }

    // 供外部快速读取的方法
    public int tryRead(byte[] out, int offset, int maxLen) {
        synchronized (buffer) {
            // 0 means empty but still open; -1 means empty and closed.
            if (count == 0) return closed ? -1 : 0;
            int len = Math.min(maxLen, count);
            for (int i = 0; i < len; i++) {
                out[offset + i] = buffer[head];
                head = (head + 1) % buffer.length;
            }
            count -= len;
            // Wakes writers waiting for free space.
            buffer.notifyAll();
            return len;
        }
    }

    // 阻塞读取，直到有数据或流已关闭
    public int blockingRead(byte[] out, int offset, int max) throws IOException {
        // Each call makes a new stream view, but it reads the same shared ring, so this blocks
        // like any InputStream read.
        return getInputStream().read(out, offset, max);
    }

    // 输入流
    private class CircularInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int len = read(b, 0, 1);
            // Masking returns byte 0xFF as 255, so it is not confused with the -1 end marker.
            return len == -1 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] out, int offset, int len) throws IOException {
            // As InputStream asks: a zero-length read returns 0 at once.
            if (len == 0) return 0;
            int readLen = 0;
            while (readLen == 0) {
                synchronized (buffer) {
                    while (count == 0) {
                        if (closed) return -1;
                        // An interrupt during the wait is rethrown as IOException, the only
                        // checked exception read may declare.
                        try { buffer.wait(); } catch (InterruptedException e) { throw new IOException("Interrupted", e); }
                    }
                    // 请求长度超过缓冲区容量时，最多读取一个缓冲区
                    if (len > buffer.length) {
                        len = buffer.length;
                    }
                    // Returns whatever is available up to len rather than waiting to fill len.
                    readLen = Math.min(len, count);
                    for (int i = 0; i < readLen; i++) {
                        out[offset + i] = buffer[head];
                        head = (head + 1) % buffer.length;
                    }
                    count -= readLen;
                    // 通知写入线程可以写入更多数据
                    buffer.notifyAll();
                }
            }
            return readLen;
        }

    }

    // 输出流
    private class CircularOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int len) throws IOException {
            int written = 0;
            while (written < len) {
                synchronized (buffer) {
                    // Waits while the ring is full until a reader frees space.
                    while (count == buffer.length) {
                        try { buffer.wait(); } catch (InterruptedException e) { throw new IOException("Interrupted", e); }
                    }
                    // Copies as much as fits now and loops for the rest: 10 bytes with 4 free
                    // writes 4, waits, then writes the remaining 6.
                    int writeLen = Math.min(buffer.length - count, len - written);
                    for (int i = 0; i < writeLen; i++) {
                        buffer[tail] = data[offset + written + i];
                        tail = (tail + 1) % buffer.length;
                    }
                    count += writeLen;
                    written += writeLen;
                    buffer.notifyAll();
                }
            }
        }

        @Override
        public void close() {
            synchronized (buffer) {
                // notifyAll lets readers blocked on an empty ring wake up and return -1.
                closed = true;
                buffer.notifyAll();
            }
        }
    }
}
