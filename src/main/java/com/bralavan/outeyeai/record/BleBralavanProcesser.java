/*
 * Decodes Opus audio received over BLE into PCM for the inherited callback, and forwards battery
 * and audio-mode notifications. process() sends raw audio straight to writeBleAudioToDecode, or
 * parses a command frame, records audio commands in audioCmd and sends their payload the same way.
 * Payloads of exactly 40 bytes go to the mono decoder and payloads of 80 bytes to the stereo one.
 * Other lengths are queued byte by byte and cut into 40-byte mono frames by decodeChunk, which the
 * scheduler starts and the decode callbacks keep calling. setOpusDecodeConfig must run before
 * audio arrives, since it creates both decoders.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import com.bralavan.outeyeai.util.CircularByteStream;
import com.bralavan.outeyeai.util.NumberUtil;
import com.bralavan.outeyeai.util.StringUtil;
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;
import com.jieli.jl_audio_decode.opus.model.OpusOption;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @describe 用于蓝牙耳机Opus音频数据的处理，支持单声道和双声道两种固定帧大小
 */
public class BleBralavanProcesser extends BleBaseProcesser {
    private static final String TAG = "BleBralavanProcesser";
    /**
     * Backlog of bytes from payloads that are not whole frames; only decodeChunk removes from it,
     * 40 at a time.
     */
    private final ConcurrentLinkedQueue<Byte> opusChunks = new ConcurrentLinkedQueue<>();

    protected OpusManager opusManager, stereoOpusManager;
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Tag from the latest framed audio command; raw audio from process(value, true) does not reset
     * it, so its PCM keeps the last tag.
     */
    private BleBralavanCommand audioCmd;
    /**
     * While true, pushAudioChunks schedules nothing and the queue is drained through the decode
     * callbacks instead; decodeChunk clears it once fewer than 40 bytes remain. Both take the same
     * lock, so a push sees either the flag set with its bytes still ahead of decodeChunk, or cleared.
     */
    private volatile boolean decoding = false;

    private static final int OPUS_JIELI_BYTE_COUNT = 40;// Jieli opus 单声道每帧的byte数量
    private static final int OPUS_JIELI_BYTE_COUNT_STEREO = OPUS_JIELI_BYTE_COUNT * 2;// Jieli opus 双声道每帧的byte数量

    /**
     * Returns a new 15 × 1024 = 15360-byte circular buffer on each call; decodeOpus uses it when
     * stream is null.
     */
    @Override
    public CircularByteStream getAudioStream() {
        return new CircularByteStream(15 * 1024);
    }

    /**
     * 初始化单声道和双声道两个解码器
     * @param config        解码配置参数
     */
    @Override
    public void setOpusDecodeConfig(OpusDecodeConfig config) {
        // Both decoders start streaming here and keep running; later writeAudioStream calls return
        // PCM through the callbacks below. Only OpusException is caught, so config.getFrames()
        // must be non-empty, and if the mono decoder fails the stereo one is never created.
        this.config = config;
        try {
            opusManager = new OpusManager();
            OnDecodeStreamCallback onMonoStreamCallback = new OnDecodeStreamCallback() {
                @Override
                public void onStart() {
                    Log.i(TAG, "decodeOpusStream: onStart");
                }

                @Override
                public void onComplete(String path) {
                    Log.i(TAG, "decodeOpusStream: onComplete : " + path);

                }

                @Override
                public void onError(int code, String message) {
                    Log.w(TAG, "decodeOpusStream: onError : " + code + ", " + message);
                }

                // After passing on each mono chunk, tagged when audioCmd is set, decodeChunk is
                // called so the next queued 40-byte frame is fed in; this chain keeps the backlog
                // draining after the first scheduled run.
                @Override
                public void onDecodeStream(byte[] chunk) {
                    if (null != audioCmd) {
                        callback.writeAudioWithType(chunk, audioCmd);
                    } else {
                        callback.writeAudio(chunk);
                    }

                    decodeChunk();
                }
            };

            OpusDecodeFrameConfig[] frameConfigs = config.getFrames();
            OpusOption opusOption = new OpusOption();
            opusOption.setHasHead(false);
            opusOption.setChannel(1);
            opusOption.setSampleRate(16000);
            // Mono packet size comes from the first configured frame, while dispatch and slicing
            // use the fixed 40 bytes; the stereo size below is the fixed 80.
            opusOption.setPacketSize(frameConfigs[0].getBytesCount());
            Log.d(TAG, "setOpusDecodeConfig for BLE from Acme: " + opusOption);
            opusManager.startDecodeStream(opusOption, onMonoStreamCallback);

            stereoOpusManager = new OpusManager();
            OnDecodeStreamCallback onStereoStreamCallback = new OnDecodeStreamCallback() {
                @Override
                public void onStart() {
                    Log.i(TAG, "decodeOpusStream: onStart");
                }

                @Override
                public void onComplete(String path) {
                    Log.i(TAG, "decodeOpusStream: onComplete : " + path);

                }

                @Override
                public void onError(int code, String message) {
                    Log.w(TAG, "decodeOpusStream: onError : " + code + ", " + message);
                }

                @Override
                public void onDecodeStream(byte[] chunk) {
                    if (null != audioCmd) {
                        callback.writeStereoAudioWithType(chunk, audioCmd);
                    } else {
                        callback.writeStereoAudio(chunk);
                    }
                    // As after a mono chunk: the queue goes on draining, or decoding is cleared.
                    decodeChunk();
                }
            };

            OpusOption stereoOpusOption = new OpusOption();
            stereoOpusOption.setHasHead(false);
            stereoOpusOption.setChannel(2);
            stereoOpusOption.setSampleRate(16000);
            stereoOpusOption.setPacketSize(OPUS_JIELI_BYTE_COUNT_STEREO);
            Log.d(TAG, "setOpusDecodeConfig for BLE from Acme: " + stereoOpusOption);
            stereoOpusManager.startDecodeStream(stereoOpusOption, onStereoStreamCallback);

        } catch (OpusException e) {
            Log.e(TAG, "setOpusDecodeConfig: ", e);
        }
    }

    /**
     * Checks config, stream, callback and opusManager in that order, then blocks the calling
     * thread for 500 ms; it starts no decoding, which process() drives. A null stream is replaced
     * by a new one and the call returns early.
     */
    @Override
    public void decodeOpus() {
        if (config == null) {
            Log.w(TAG, "decodeOpus: failed, config is null");
            return;
        }

        if (stream == null) {
            Log.w(TAG, "decodeOpus: failed, stream is null");
            stream = getAudioStream();
            return;
        }

        if (callback == null) {
            Log.w(TAG, "decodeOpus: failed, callback is null");
            return;
        }

        if (opusManager == null) {
            Log.e(TAG, "decodeOpus: audio decoder not found.");
            return;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(TAG, "decodeOpus: sleep ", e);
        }
    }

    /**
     * Handles every incoming payload once a callback is set. isAudio payloads skip frame parsing:
     * in loop-test mode the undecoded Opus bytes go straight to onOpusAudioReceived, otherwise
     * they are decoded.
     */
    @Override
    public void process(byte[] value, boolean isAudio) {
        if (callback == null) {
            Log.w(TAG, "process: failed, callback is null");
            return;
        }

        // 音频数据用特殊flag传入,可以快速写数据
        if (isAudio) { // 特殊音频数据用一个特殊的标志位来代替
            if (isLoopTestEnabled()) {
                callback.onOpusAudioReceived(value);
                return;
            }
            writeBleAudioToDecode(value);
        } else {
            // The frame is logged before validation, so invalid frames appear in the log and are
            // then dropped.
            BleBralavanFrame frame = BleBralavanFrame.parse(value);
            Log.d(TAG, "process: CRC valid: " + frame.valid + " extract cmd: " + StringUtil.bytesToHex(NumberUtil.intToTwoBytes(frame.cmd)) + " data: " + StringUtil.bytesToHex(value));
            if (!frame.valid) {
                return;
            }
            // Each audio case sets audioCmd before writing; the decode callbacks read it when PCM
            // comes out, so PCM is tagged with the latest audio command.
            BleBralavanCommand cmd = BleBralavanCommand.fromValue(frame.cmd);
            switch (cmd) {
                case FIRMWARE_UPDATE:
                    Log.d(TAG, "收到固件升级相关指令");
                    break;
                case BATTERY_QUERY:
                    // A zero-length frame is a battery query and is only logged; a report holds
                    // left, right and charging-case levels in its first three bytes, and a missing
                    // byte reads as 255, e.g. data {0x50, 0x3C} gives 80, 60, 255.
                    if (frame.length == 0) {
                        Log.d(TAG, "process: 收到电量查询请求");
                    } else {
                        int leftBattery = frame.data.length > 0 ? frame.data[0] & 0xFF : 255;
                        int rightBattery = frame.data.length > 1 ? frame.data[1] & 0xFF : 255;
                        int chargeBattery = frame.data.length > 2 ? frame.data[2] & 0xFF : 255;
                        Log.d(TAG, String.format("process: 收到电量上报: " + "左耳=%d%%, 右耳=%d%%, 充电仓=%d%%\n", leftBattery, rightBattery, chargeBattery));
                        callback.onPowerListReceived(leftBattery, rightBattery, chargeBattery);
                    }
                    break;
                case AUDIO_DOWN_SEND_NO_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_NO_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频(设备端不播放)");
                    break;
                case AUDIO_DOWN_SEND_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频并设备端播放");
                    break;
                case AUDIO_DOWN_SEND_AND_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_AND_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频并送出+设备端播放");
                    break;
                case AUDIO_DOWN_SEND_AND_MIXED_NO_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_AND_MIXED_NO_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频并混淆送出+设备端不播放");
                    break;
                case AUDIO_DOWN_SEND_AND_MIXED_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_AND_MIXED_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频并混淆送出+设备端播放");
                    break;
                case AUDIO_DOWN_SEND_AND_REPLACE_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_DOWN_SEND_AND_REPLACE_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到APP下发音频并混淆送出+设备端播放");
                    break;

                case AUDIO_REPORT_NO_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_REPORT_NO_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到设备上报远端音频(设备端不播放)");
                    break;
                case AUDIO_REPORT_AND_PLAY:
                    audioCmd = BleBralavanCommand.AUDIO_REPORT_AND_PLAY;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到设备上报远端音频并设备端播放");
                    break;
                case MIC_REPORT_NO_SEND:
                    audioCmd = BleBralavanCommand.MIC_REPORT_NO_SEND;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到Mic音频上报(不送出)");
                    break;
                case MIC_REPORT_AND_SEND:
                    audioCmd = BleBralavanCommand.MIC_REPORT_AND_SEND;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到Mic音频上报并送出");
                    break;
                case MIC_REPORT_MONO_OPUS:
                    audioCmd = BleBralavanCommand.MIC_REPORT_MONO_OPUS;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到Mic音频单声道上报");
                    break;
                case MIC_REPORT_STEREO_OPUS:
                    audioCmd = BleBralavanCommand.MIC_REPORT_STEREO_OPUS;
                    writeBleAudioToDecode(frame.data);
                    Log.d(TAG, "收到Mic音频双声道上报");
                    break;
                case AUDIO_MODE_ENABLE:
                    Log.d(TAG, "收到音频模式启用指令: " + StringUtil.bytesToHex(frame.data));
                    break;
                case AUDIO_MODE_CONFIRM:
                    // Only the first data byte is forwarded as the mode; an empty confirm is only
                    // logged.
                    if (frame.length > 0) {
                        callback.onAudioModeUpdated(frame.data[0]);
                    }
                    Log.d(TAG, "收到音频模式启用确认: 状态=" + frame);
                    break;

                case AUDIO_MODE_QUERY:
                    Log.d(TAG, "收到音频模式查询结果：数据=" + frame);
                    break;
                case AUDIO_MODE_SUPPORTS:
                    Log.d(TAG, "收到设备支持的音频模式列表：数据=" + frame);
                    break;
                case AUDIO_MODE_DISABLE:
                    Log.d(TAG, "收到音频模式关闭/禁用: 状态=" + frame);
                    break;
                default:
                    Log.d(TAG, "未知指令: " + frame);
                    break;
            }
        }
    }

    protected void writeBleAudioToDecode(byte[] opusData) {
        // onAudioStarted fires once, on the first payload while the inherited isAudioStarted is
        // false.
        if (!isAudioStarted) {
            callback.onAudioStarted();
            isAudioStarted = true;
        }

        // Dispatch is by exact length: 40 bytes go to the mono decoder, 80 to the stereo one, and
        // any other length, e.g. 60, is queued; whole frames skip the queue, so they can reach a
        // decoder ahead of bytes still waiting there.
        if (opusData.length == OPUS_JIELI_BYTE_COUNT) { // 单声道
            decoding = true;
            opusManager.writeAudioStream(opusData);
        } else if (opusData.length == OPUS_JIELI_BYTE_COUNT_STEREO) { // 双声道
            decoding = true;
            stereoOpusManager.writeAudioStream(opusData);
        } else {
            // 非整帧数据先入队，再按单声道帧大小切分解码
            for (byte value : opusData) {
                opusChunks.add(value);
            }
            // A drain is scheduled only when no decode is in progress; otherwise the running
            // decode callback chain reaches these bytes.
            pushAudioChunks();
        }
    }

    /**
     * Starts one decodeChunk run 18 ms later on the scheduler thread, unless decoding is already
     * set.
     */
    private synchronized void pushAudioChunks() {
        if (decoding) {
            return; // 如果正在解码，则直接返回
        }

        scheduler.schedule(this::decodeChunk, 18, TimeUnit.MILLISECONDS);
    }

    /**
     * Feeds one 40-byte frame from the queue to the mono decoder, or clears decoding when fewer
     * remain. It runs on the scheduler and from the mono decode callback; synchronized stops two
     * runs from interleaving removals. Example: 60 queued bytes give one frame and leave 20, which
     * wait until later writes bring the total to 40.
     */
    private synchronized void decodeChunk() {
        if (OPUS_JIELI_BYTE_COUNT <= opusChunks.size()) {
            Log.d(TAG, "decodeChunk: chunk_size=" + opusChunks.size());
            decoding = true; // 标记为正在解码

            byte[] chunk = new byte[OPUS_JIELI_BYTE_COUNT];
            for (int idx = 0; idx < OPUS_JIELI_BYTE_COUNT; ++idx) {
                chunk[idx] = opusChunks.remove();
            }

            // 送入单声道解码器，解码回调中会继续取下一帧
            opusManager.writeAudioStream(chunk);
        } else {
            decoding = false; // 结束解码，允许新的循环启动
        }
    }
}
