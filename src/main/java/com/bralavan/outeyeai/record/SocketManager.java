/*
 * Talks to a file server over a TCP socket using a small binary protocol, and reports results to
 * React Native as device events. connect opens the socket on a background AsyncTask. getList,
 * downloadFile and removeFile each queue a SendRequestTask, which writes a 6-byte big-endian
 * header (short opcode, int length) and the path, then reads the reply through readResponse on the
 * same worker thread. Downloads go through saveFile: names not ending in .opus are copied raw into
 * the cache directory, while Opus data is handed in chunks to decodeOpusData. The onOpusDecode
 * callbacks then write into a stream opened at the WAV path kept in filePath.
 */
package com.bralavan.outeyeai.record;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.util.Log;

import com.bralavan.outeyeai.record.opus.OpusConfiguration;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Extends BaseManager, which supplies initOpus, decodeOpusData and the Opus callbacks overridden
 * below.
 */
public class SocketManager  extends BaseManager {

    private static final String TAG = "SocketManager";
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    /**
     * PCM output for the current decode: opened by onOpusDecodeStart, filled by onOpusDecoded and
     * cleared by closeFileStream, so at most one decode target is open at a time.
     */
    private FileOutputStream foutStream;
    /**
     * Absolute WAV path of the current Opus download; saveFile sets it before decoding the first
     * chunk so onOpusDecodeStart knows where to write.
     */
    private String filePath;
    private static final String SERVER_HOST = "192.168.0.105";
    private static final int SERVER_PORT = 9090;
    private BluetoothDevice bluetoothDevice;
    private ReactApplicationContext rContext;

    // 操作码
    private static final int OP_LIST = 1;
    /**
     * Opcodes are sent as a big-endian short and compared with the opcode in each reply header.
     */
    private static final int OP_DOWNLOAD = 2;
    private static final int OP_REMOVE = 3;

    public void init(String mac) {
        Log.d(TAG, mac);
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(mac);
    }

    // 连接到服务器
    public void connect(ReactApplicationContext rContext) {
        // emitRNEvent drops events while rContext is null, so it is stored before the task can
        // report anything.
        this.rContext = rContext;
        initOpus();
        // AsyncTask.execute uses the default serial executor, so requests queued after this run
        // only once the connect attempt has finished.
        new ConnectTask().execute();
    }

    // 获取文件列表
    public void getList() {
        // A listing carries no payload, so the header goes out with length 0 and no body.
        new SendRequestTask(OP_LIST,"").execute();
    }

    // 下载文件
    public void downloadFile(String filePath) {
        new SendRequestTask(OP_DOWNLOAD, filePath).execute();
    }

    // 删除文件
    public void removeFile(String filePath) {
        new SendRequestTask(OP_REMOVE, filePath).execute();
    }

    // 关闭连接
    public void disconnect() {
        // Streams are closed before the socket, and socket is nulled so later requests report "Not
        // connected". If any close throws, socket keeps its value and SocketError is sent instead
        // of SocketDisconnected.
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            socket = null;
            emitRNEvent("SocketDisconnected", "{}");
        } catch (IOException e) {
            Log.d(TAG, "disconnect: ",e);
            emitRNEvent("SocketError", e.getMessage());
        }
    }

    /**
     * Events are dropped until connect has supplied rContext; data reaches JavaScript as a plain
     * string, not a map.
     */
    public void emitRNEvent(String eventName,String data){
        if(rContext!= null){
            rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }

    @Override
    public void onOpusDecodeStart(OpusConfiguration configuration) {
        // Opens the WAV target at the path saveFile recorded; createFileStream first closes any
        // stream left from an earlier decode.
        createFileStream(filePath);
    }

    @Override
    public void onOpusDecoded(byte[] data) {
        writeFileData(data);
    }

    @Override
    public void onOpusDecodeComplete(String wavPath) {
        // Both completion and error close the stream, so the next decode starts a fresh file.
        closeFileStream();
    }

    @Override
    public void onOpusDecodeError(int errorCode,String errorMessage) {
        closeFileStream();
    }


    /**
     * A failed open only logs and leaves foutStream null, so writeFileData then drops every chunk.
     */
    private void createFileStream(String wavPath) {
        closeFileStream();
        try {
            // 创建新的 WAV 文件
            foutStream = new FileOutputStream(wavPath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "createFileStream: ",e );
        }
    }

    private void writeFileData(byte[] data) {
        // 写入 PCM 数据
        if(foutStream == null){
            return;
        }
        try {
            foutStream.write(data, 0, data.length);
        } catch (IOException e) {
            Log.e(TAG, "writeFileData: ",e );
        }
    }

    private void closeFileStream() {
        if(foutStream == null){
            return;
        }
        try {
            Log.d(TAG, "closeFileStream: close file stream");
            foutStream.close();
        } catch (IOException e) {
            Log.e(TAG, "closeFileStream: ",e );
        }finally {
            // Nulled in finally so that even after a failed close, later writes are skipped and
            // the next createFileStream starts clean.
            foutStream = null;
        }
    }


    // 读取响应
    private String readResponse() {
        // The reply is a 6-byte big-endian header (short opcode, int length), then a path ended by
        // '\n', then a body of length minus the path's UTF-8 byte count. For example, length 1007
        // with path rec.wav (7 bytes) leaves 1000 body bytes.
        try {
            byte[] buffer = new byte[6];
            // A single-byte read tells a connection closed between replies, which returns a
            // message, apart from one that ends mid-header, where readFully throws EOFException.
            if (inputStream.read(buffer, 0, 1) == -1) {
                return "Server closed the connection";
            }
            // The rest of the header may come in later packets.
            inputStream.readFully(buffer, 1, buffer.length - 1);

            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.BIG_ENDIAN);

            short operation = bb.getShort();
            int dataLength = bb.getInt();
            Log.d(TAG, "opCode: " + operation);

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int b;
            // Bytes are collected and decoded as UTF-8 only at the end, so multi-byte characters
            // stay intact; end of stream also ends the loop.
            while ((b = inputStream.read()) != -1) {
                if (b == '\n') {
                    break;
                }
                byteBuffer.write(b);
            }
            String filePath = byteBuffer.toString("UTF-8");

            // Only a download reply streams its body to disk. List and remove bodies are read
            // whole as UTF-8 text, and any other opcode returns an empty string.
            if(operation == OP_DOWNLOAD){
                return saveFile(filePath,dataLength-filePath.getBytes(StandardCharsets.UTF_8).length);
            }else if(operation == OP_LIST || operation == OP_REMOVE){
                buffer = new byte[dataLength-filePath.getBytes(StandardCharsets.UTF_8).length];
                inputStream.readFully(buffer);
                return new String(buffer,"UTF-8");
            }

            return "";
        } catch (IOException e) {
            Log.e(TAG, "readResponse: ",e);
            emitRNEvent("SocketError", e.getMessage());
            return "";
        }
    }

    // 保存文件
    private String saveFile(String filePath,int dataLength) {
        // Returns the absolute path of the saved result, or an empty string after any IOException,
        // which is also sent as SocketError.
        FileOutputStream fos = null;
        try {
            // Names not ending in .opus are copied byte for byte into the cache directory. Names
            // ending in .opus are decoded to a renamed target instead: talk.opus becomes talk.wav,
            // through String.replace, which changes every occurrence.
            File wavFile = null;
            // 开始解码Opus数据并写入WAV文件
            if(!filePath.endsWith(".opus")){
                // 文件夹路径
                File directory = rContext.getCacheDir();

                // 创建文件对象
                wavFile = resolveInDirectory(directory, filePath);

                // 创建文件输出流
                fos = new FileOutputStream(wavFile);

                // 获取文件路径
                this.filePath = wavFile.getAbsolutePath();
            }else {
                // 创建文件路径
                String wavFileName = filePath.replace(".opus", ".wav");
                // Only the path is recorded here and no stream is opened; onOpusDecodeStart
                // creates the output from this.filePath.
                this.filePath = resolveInDirectory(rContext.getCacheDir(), wavFileName).getPath();
            }
            Log.d(TAG, "saveFile: to the " + this.filePath);

            byte[] buffer = new byte[4096]; // 4KB 缓冲区
            int bytesRead;
            int totalBytesRead = 0;
            int totalLength = dataLength;
            long lastLogTime = System.currentTimeMillis();

            // Each read is capped at the bytes still owed, so the next reply's header is never
            // consumed; a short read simply loops.
            while (dataLength > 0) {
                bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, dataLength));
                // End of stream before the announced length is an error, so a truncated download
                // is never reported as complete.
                if (bytesRead == -1) {
                    throw new EOFException("Connection closed with " + dataLength + " bytes of the file missing");
                }

                if(fos != null){
                    fos.write(buffer, 0, bytesRead);
                }else {
                    // 创建新的 byte 数组并复制数据
                    byte[] currentChunk = new byte[bytesRead];
                    // Each chunk gets its own exact-length copy because buffer is reused by the
                    // next read.
                    System.arraycopy(buffer, 0, currentChunk, 0, bytesRead);
                    decodeOpusData(currentChunk);
                }

                dataLength -= bytesRead;
                totalBytesRead += bytesRead;

                long now = System.currentTimeMillis();
                // Progress is sent at most about once a second as a whole percentage: 2048 of 8192
                // bytes gives 25. A zero-length body never enters the loop, so there is no
                // division by zero.
                if (now > lastLogTime + 1000) {
                    lastLogTime = now;
                    emitRNEvent("SocketUpdateProgress", (int) (((double) totalBytesRead / totalLength) * 100) + "");
                }
            }

            if (fos != null) {
                fos.close();
            }
            // Raw copies return the cache path; Opus downloads return the WAV path stored in
            // filePath.
            if(wavFile != null){
                return wavFile.getAbsolutePath();
            }
            return this.filePath;
        } catch (IOException e) {
            Log.e(TAG, "saveFile: ",e );
            emitRNEvent("SocketError", e.getMessage());
            // The partial output is closed but left in the cache.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            return "";
        }
    }

    /**
     * Canonicalises both paths and requires the target to lie strictly below directory, so a
     * server name such as ../x is rejected with IOException. The separator suffix also rejects a
     * sibling folder that shares a prefix, such as cache2 next to cache.
     */
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File target = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file path: " + name);
        }
        return target;
    }

    /**
     * Opens the socket off the main thread; onPostExecute, on the main thread, turns the result
     * into one of two events.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The fields are assigned only on success. On failure SocketError is emitted here,
                // and SocketDisconnect follows in onPostExecute.
                socket = new Socket(SERVER_HOST, SERVER_PORT);
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream = new DataInputStream(socket.getInputStream());
                return true;
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: ",e);
                emitRNEvent("SocketError", e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.d(TAG, "Connected to server");
                emitRNEvent("SocketConnect", "");
            } else {
                Log.d(TAG, "Failed to connect");
                emitRNEvent("SocketDisconnect", "");
            }
        }
    }

    /**
     * One request and reply round trip over the shared streams; it relies on tasks running one at
     * a time on the serial executor.
     */
    private class SendRequestTask extends AsyncTask<Void, Void, String> {
        private final int operation;
        private final String data;

        SendRequestTask(int operation, String data) {
            this.operation = operation;
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // This text also reaches onPostExecute, so the operation's event carries it as its
            // result.
            if (socket == null || socket.isClosed()) {
                Log.d(TAG, "Not connected to server");
                emitRNEvent("SocketError", "Not connected to server");
                return "Not connected to server";
            }

            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] dataBytes = data.getBytes();
                int dataLength = dataBytes.length;

                // 发送操作码和数据长度
                ByteBuffer bb = ByteBuffer.allocate(2 + 4);
                // ByteBuffer is big-endian by default, the order readResponse also reads.
                // OP_DOWNLOAD with a 10-byte path sends 00 02 00 00 00 0A.
                bb.putShort((short) operation);
                bb.putInt(dataLength);
                outputStream.write(bb.array());

                // 发送数据
                if (!data.isEmpty())
                    outputStream.write(dataBytes);
                // Flushed before blocking on the reply so the server receives the whole request.
                outputStream.flush();

                // 读取响应
                return readResponse();

            } catch (IOException e) {
                Log.e(TAG, "Request failed: ",e);
                emitRNEvent("SocketError", e.getMessage());
                return "Request failed: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "Request response: " + result);

            // The result (a listing, a saved path, an empty string or an error message) goes to
            // one event per opcode.
            if(operation == OP_LIST){
                emitRNEvent("SocketGetList", result);
            }else if(operation == OP_DOWNLOAD){
                emitRNEvent("SocketDownloadFile", result);
            }else if(operation == OP_REMOVE){
                emitRNEvent("SocketRemoveFile", result);
            }
        }
    }
}
