/*
 * Denoises 16 kHz mono 16-bit little-endian PCM one 160-sample hop at a time. processFrame(byte[])
 * turns bytes into normalized floats, puts leftover samples from the previous call in front, cuts
 * whole hops and sends each through processSingleFrame. That method runs the native STFT,
 * interleaves the 161 complex bins for the ONNX session, runs the model with a recurrent state
 * vector that the model's state output replaces after each frame, then rebuilds samples natively
 * and clips them. The native handle, session, state vector and residual buffer persist across
 * calls, so hops must arrive in stream order. reset clears this state and close releases native
 * and ONNX resources.
 */
package com.bralavan.outeyeai.record.filter;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DPDFNet 音频降噪器
 * <p>
 * 集成 ONNX Runtime，调用原生 C++ STFT 进行音频降噪
 */
public class AudioDenoiser implements AutoCloseable {
    private static final String TAG = "AudioDenoiser";

    static {
        // The native library must load before any native method below is called; if it is missing,
        // class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("poise_denoise");
    }

    // 常量定义
    public static final int SAMPLE_RATE = 16000;
    /**
     * 160 samples at 16000 Hz is 10 ms per hop, and every split of the input into frames uses this
     * length.
     */
    public static final int FRAME_SIZE = 160;  // hop_size
    /**
     * Each bin holds a real and an imaginary part, so each spectrum buffer below holds 2 × 161 =
     * 322 floats.
     */
    public static final int NUM_BINS = 161;

    // 模型路径 - 预期放在 assets/baseline.onnx
    private static final String MODEL_NAME = "baseline.onnx";
    /**
     * Fallback state length, used when the metadata has no state_size or reading it throws.
     */
    private static final int DEFAULT_STATE_SIZE = 10000;

    // Native handle
    private long nativeHandle;
    private OrtEnvironment ortEnv;
    private OrtSession ortSession;

    /**
     * Interleaved model input (real, imag per bin), reused and overwritten for every frame by
     * prepareOnnxInput.
     */
    private final float[] mixInputBuffer = new float[NUM_BINS * 2]; // [1, 1, 161, 2]
    /**
     * Planar layout (all reals, then all imaginaries) that nativeReconstruct receives.
     */
    private final float[] stftOutputBuffer = new float[NUM_BINS * 2]; // [real(161), imag(161)]
    /**
     * Receives the model's interleaved enhanced spectrum before it is reordered into
     * stftOutputBuffer.
     */
    private final float[] enhArrayBuffer = new float[NUM_BINS * 2]; // [1, 1, 161, 2]
    /**
     * Carries the model's recurrence from frame to frame; its length is stateSize, and
     * runOnnxInference overwrites it in place with state_out.
     */
    private float[] stateVector; // 递归状态向量
    /**
     * 1 × 1 × 161 × 2 = 322 elements, matching mixInputBuffer.
     */
    private final long[] SPEC_SHAPE = new long[]{1, 1, NUM_BINS, 2};
    /**
     * The array is final but its single element is set to stateSize by initializeState, before any
     * inference.
     */
    private final long[] STATE_SHAPE = new long[]{1}; // 初始化，后续在initializeState中更新

    // 模型元数据
    private int stateSize; // 状态向量大小

    /**
     * Holds fewer than 160 samples left over from the last byte call; they go in front of the next
     * input.
     */
    private float[] residualBuffer = new float[0]; // 残余缓冲区
    /**
     * Guards residualBuffer in the byte path, flushBytes and reset; processFrame(float[]) does not
     * take it.
     */
    private final Object bufferLock = new Object(); // 线程安全锁

    // VAD Config
    private float vadThresholdLinear;
    /**
     * At 10 ms per hop, 18 frames is 180 ms of hangover after the last frame above the threshold.
     */
    private final int hangFrames;
    /**
     * Counts consecutive frames at or below the VAD threshold; checkVAD sets it back to zero on an
     * active frame.
     */
    private int framesSinceActive;

    // Statistics
    private int frameCount = 0;
    /**
     * Exponentially smoothed ONNX run time in milliseconds; 0.0 means no sample has been taken
     * yet.
     */
    private double smoothedInferenceTimeMs = 0.0;
    /**
     * Feeds the bypass count and ratio in getStats and is zeroed by reset.
     */
    private int vadBypassed = 0;

    /**
     * The order matters: initializeState reads the session's metadata, so it must follow
     * loadModel. Any failure is logged and rethrown as a RuntimeException, so no half-built
     * instance is returned.
     */
    public AudioDenoiser(Context context) {
        this.hangFrames = 18;
        this.framesSinceActive = 0;

        try {
            // 初始化Native库
            this.nativeHandle = nativeInit();

            // VAD Config
            double thresholdDb = -2.5;
            // 10^-2.5 ≈ 0.00316, compared in checkVAD against the RMS of samples normalized to
            // [-1, 1).
            this.vadThresholdLinear = (float) Math.pow(10.0, thresholdDb);

            // Load ONNX Model from assets
            loadModel(context);

            // Initialize State
            initializeState();

            Log.i(TAG, "AudioDenoiser initialized with DPDFNet model");

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the model asset into the app's files directory, then opens a session on that file
     * path.
     */
    private void loadModel(Context context) {
        try {
            this.ortEnv = OrtEnvironment.getEnvironment();

            // 1. Get model file from assets
            // 复制 assets 到 files 目录
            File destFile = new File(context.getFilesDir(), MODEL_NAME);
            // An existing copy is kept as is, so a changed asset is not picked up while that file
            // exists.
            if (!destFile.exists()) {
                copyModelFromAssets(context, destFile);
            }

            // 2. Configure Session Options
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            opts.setIntraOpNumThreads(1);
            opts.setInterOpNumThreads(1);
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            opts.setMemoryPatternOptimization(true);

            // copyModelFromAssets only logs its errors, so a failed copy shows up here, when the
            // session cannot open the file.
            this.ortSession = ortEnv.createSession(destFile.getAbsolutePath(), opts);
            Log.i(TAG, "ONNX model loaded");

        } catch (Exception e) {
            Log.e(TAG, "Failed to load model: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sizes and seeds the state vector from the model's custom metadata. The erb_norm values fill
     * indices from 0, and the spec_norm values start right after erbNormSize. For example, with an
     * erbNormSize of 32, spec_norm_init fills indices 32 and up.
     */
    private void initializeState() {
        try {
            // 检查模型输入输出结构
            Log.i(TAG, "Model inputs: " + ortSession.getInputNames().toString());
            Log.i(TAG, "Model outputs: " + ortSession.getOutputNames().toString());

            // 从ONNX模型元数据中读取状态大小信息
            Map<String, String> metadata = ortSession.getMetadata().getCustomMetadata();

            if (metadata.containsKey("state_size")) {
                this.stateSize = Integer.parseInt(metadata.get("state_size"));
                Log.i(TAG, "State size from metadata: " + this.stateSize);

                // 获取详细的状态组件信息
                int erbNormSize = 0;
                int specNormSize = 0;

                if (metadata.containsKey("erb_norm_state_size")) {
                    erbNormSize = Integer.parseInt(metadata.get("erb_norm_state_size"));
                }
                if (metadata.containsKey("spec_norm_state_size")) {
                    specNormSize = Integer.parseInt(metadata.get("spec_norm_state_size"));
                }

                // 初始化状态向量
                stateVector = new float[this.stateSize];

                // 应用初始化值（如果有）
                if (metadata.containsKey("erb_norm_init") && erbNormSize > 0) {
                    String erbInitStr = metadata.get("erb_norm_init");
                    String[] erbValues = erbInitStr.split(",");
                    // Extra listed values are ignored and missing ones stay 0. If the offsets run
                    // past state_size, the index exception falls to the catch below and the
                    // default state is used.
                    for (int i = 0; i < Math.min(erbValues.length, erbNormSize); i++) {
                        stateVector[i] = Float.parseFloat(erbValues[i]);
                    }
                    Log.i(TAG, "Initialized erb_norm state from metadata");
                }

                if (metadata.containsKey("spec_norm_init") && specNormSize > 0) {
                    String specInitStr = metadata.get("spec_norm_init");
                    String[] specValues = specInitStr.split(",");
                    for (int i = 0; i < Math.min(specValues.length, specNormSize); i++) {
                        stateVector[erbNormSize + i] = Float.parseFloat(specValues[i]);
                    }
                    Log.i(TAG, "Initialized spec_norm state from metadata");
                }
            } else {
                // 回退到默认大小
                this.stateSize = DEFAULT_STATE_SIZE;
                stateVector = new float[this.stateSize];
                Log.w(TAG, "State size not found in metadata, using default: " + this.stateSize);
            }

            // 更新状态形状
            STATE_SHAPE[0] = this.stateSize;

        } catch (Exception e) {
            // Any parse failure, such as a non-numeric size, ends here and leaves 10000 zeros as
            // the state.
            Log.e(TAG, "Failed to initialize state: " + e.getMessage(), e);
            // 回退到默认值
            this.stateSize = DEFAULT_STATE_SIZE;
            stateVector = new float[this.stateSize];
            STATE_SHAPE[0] = this.stateSize;
        }
    }

    /**
     * Streams the asset in 8 KB chunks.
     */
    private void copyModelFromAssets(Context context, File destFile) {
        try (InputStream is = context.getAssets().open(MODEL_NAME);
             FileOutputStream fos = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            Log.i(TAG, "Model copied from assets to: " + destFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy model: " + e.getMessage());
            // A partial model is not kept, so the next start copies it again.
            destFile.delete();
        }
    }

    /**
     * 处理音频数据 (16bit PCM, Java Byte Buffer)
     */
    public byte[] processFrame(byte[] inputData) {
        // Not the last frame, so any leftover samples stay buffered for the next call.
        return processFrame(inputData, false);
    }

    /**
     * 处理音频数据 (16bit PCM, Java Byte Buffer)
     *
     * @param inputData 输入的PCM数据
     * @param isLastFrame 是否是最后一帧，如果是，需要处理所有剩余数据
     */
    public byte[] processFrame(byte[] inputData, boolean isLastFrame) {
        if (inputData == null || inputData.length == 0) {
            // For empty or null input on the last frame, the leftover is flushed; otherwise the
            // input is returned unchanged, and null stays null.
            return isLastFrame ? flushBytes() : inputData;
        }

        synchronized (bufferLock) {
            Log.d(TAG, String.format("processFrame IN: %d bytes (%d samples)",
                    inputData.length, inputData.length / 2));

            // 1. Convert bytes to shorts then floats with normalization
            short[] shorts = new short[inputData.length / 2];
            for (int i = 0; i < shorts.length; i++) {
                // Little-endian: the low byte is masked to avoid sign extension and the high byte
                // keeps its sign, so 0x00, 0x80 gives -32768. An odd trailing byte is dropped by
                // the /2.
                int lowByte = inputData[i * 2] & 0xFF;
                int highByte = inputData[i * 2 + 1];
                shorts[i] = (short) ((highByte << 8) | lowByte);
            }

            float[] newFloatData = new float[shorts.length];
            final float SHORT_TO_FLOAT_SCALE = 1.0f / 32768.0f;
            for (int i = 0; i < shorts.length; i++) {
                // Maps -32768 to -1.0 and 32767 to about 0.99997.
                newFloatData[i] = shorts[i] * SHORT_TO_FLOAT_SCALE;
            }

            // 2. Append residual + new data
            int prevResidualLength = residualBuffer.length;
            float[] combined;
            if (residualBuffer.length > 0) {
                combined = new float[residualBuffer.length + newFloatData.length];
                System.arraycopy(residualBuffer, 0, combined, 0, residualBuffer.length);
                System.arraycopy(newFloatData, 0, combined, residualBuffer.length, newFloatData.length);
            } else {
                // With no residual the new array is used directly, with no copy.
                combined = newFloatData;
            }

            // 3. Process
            int numFrames = combined.length / FRAME_SIZE;
            int processLength = numFrames * FRAME_SIZE;
            int remainLength = combined.length - processLength;

            Log.d(TAG, String.format("Combined: %d samples (residual=%d + new=%d), processable=%d, remaining=%d",
                    combined.length, prevResidualLength, newFloatData.length, processLength, remainLength));

            // 如果是最后一帧且有剩余数据，进行零填充
            if (isLastFrame && remainLength > 0) {
                // 计算需要填充的数据量（填充到完整的 FRAME_SIZE）
                int paddedLength = ((combined.length / FRAME_SIZE) + 1) * FRAME_SIZE;
                float[] paddedCombined = new float[paddedLength];
                System.arraycopy(combined, 0, paddedCombined, 0, combined.length);
                // 填充剩余部分为0
                Arrays.fill(paddedCombined, combined.length, paddedLength, 0.0f);
                
                combined = paddedCombined;
                numFrames = paddedLength / FRAME_SIZE;
                processLength = paddedLength;
                remainLength = 0;
            }

            // The output covers only whole frames, so each call returns 2 × processLength bytes,
            // and buffered samples come out in a later call.
            float[] processedData = new float[processLength];
            float[] frameBuffer = new float[FRAME_SIZE];

            for (int i = 0; i < numFrames; i++) {
                System.arraycopy(combined, i * FRAME_SIZE, frameBuffer, 0, FRAME_SIZE);
                // On failure the returned array is frameBuffer itself; it is copied out before the
                // next iteration refills it.
                float[] processedFrame = processSingleFrame(frameBuffer);
                System.arraycopy(processedFrame, 0, processedData, i * FRAME_SIZE, FRAME_SIZE);
            }

            // 4. Update residual buffer
            if (remainLength > 0) {
                residualBuffer = new float[remainLength];
                System.arraycopy(combined, processLength, residualBuffer, 0, remainLength);
            } else {
                residualBuffer = new float[0];
            }

            // 5. Convert back to bytes
            byte[] outputBytes = new byte[processLength * 2];
            for (int i = 0; i < processLength; i++) {
                // The output is scaled by 32767 while the input was scaled by 1/32768, so an
                // unprocessed -1.0 comes back as -32767; the result is clamped to the short range.
                float val = processedData[i] * 32767.0f;
                if (val > 32767) val = 32767;
                if (val < -32768) val = -32768;
                short s = (short) val;
                // Written little-endian, matching the input byte order.
                outputBytes[i * 2] = (byte) (s & 0xFF);
                outputBytes[i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
            }

            Log.d(TAG, String.format("processFrame OUT: %d bytes (%d samples)",
                    outputBytes.length, processLength));

            return outputBytes;
        }
    }

    /**
     * 刷新剩余缓冲区的字节数据
     * 将所有剩余的音频数据（不足 FRAME_SIZE 的部分）用0填充后处理
     */
    private byte[] flushBytes() {
        // Pads the residual to one frame, for example 100 samples plus 60 zeros. It returns 320
        // bytes, padding included, and empties the residual; an empty residual gives an empty
        // array.
        synchronized (bufferLock) {
            if (residualBuffer.length == 0) {
                return new byte[0];
            }

            // 将剩余数据填充到完整的 FRAME_SIZE
            float[] data = new float[FRAME_SIZE];
            System.arraycopy(residualBuffer, 0, data, 0, residualBuffer.length);
            // 填充剩余部分为0
            Arrays.fill(data, residualBuffer.length, FRAME_SIZE, 0.0f);

            // 处理填充后的数据
            float[] processedData = processSingleFrame(data);

            // 转换回字节格式
            byte[] outputBytes = new byte[FRAME_SIZE * 2];
            for (int i = 0; i < FRAME_SIZE; i++) {
                float val = processedData[i] * 32767.0f;
                short s = (short) Math.max(-32768, Math.min(32767, val));
                outputBytes[i * 2] = (byte) (s & 0xFF);
                outputBytes[i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
            }

            residualBuffer = new float[0];
            return outputBytes;
        }
    }

    /**
     * 核心处理逻辑：输入 FRAME_SIZE 长度的 float 数据，返回增强后的 float 数据
     */
    private float[] processSingleFrame(float[] floatData) {
        // Without a session the frame passes through. On a null STFT, a failed inference or an
        // exception, the input array itself is returned, so callers may get back the same array.
        if (ortSession == null) return floatData;

        try {
            long t0 = System.currentTimeMillis();

            // 1. Native Call: STFT - 返回 [real(161), imag(161)]
            float[] spec = nativeComputeSTFT(nativeHandle, floatData);

            long t1 = System.currentTimeMillis();

            if (spec == null) return floatData;

            // 2. Prepare ONNX Input - spec 是 [real(161), imag(161)] 格式
            prepareOnnxInput(spec);

            long t2 = System.currentTimeMillis();

            // 3. ONNX Inference
            float[] enhSpec = runOnnxInference();

            long t3 = System.currentTimeMillis();

            if (enhSpec == null) return floatData;

            // 4. Post Process
            float[] enhancedData = postProcess(enhSpec);

            long t4 = System.currentTimeMillis();

            // 5. Periodically log timing
            frameCount++;
            // frameCount grows only on a successful frame; 50 frames is 0.5 s of audio.
            // currentTimeMillis makes steps under a millisecond read as 0.
            if (frameCount % 50 == 0) { // 每 50 帧
                Log.d(TAG, String.format("Timing: STFT=%dms, Prepare=%dms, ONNX=%dms, Post=%dms, Total=%dms",
                        t1 - t0, t2 - t1, t3 - t2, t4 - t3, t4 - t0));
            }

            return enhancedData;

        } catch (Exception e) {
            Log.e(TAG, "processSingleFrame error: " + e.getMessage());
            return floatData; // Return original on error
        }
    }

    /**
     * 处理浮点数数据 (Float Array)
     */
    public float[] processFrame(float[] inputData) {
        // Not buffered: each call is treated as one frame. Longer input is cut to 160 samples and
        // the rest is discarded; shorter input is zero-padded.
        if (inputData.length == FRAME_SIZE) {
            return processSingleFrame(inputData);
        }

        // 长度不符时截断或补零到 FRAME_SIZE
        float[] padded = new float[FRAME_SIZE];
        int copyLen = Math.min(inputData.length, FRAME_SIZE);
        System.arraycopy(inputData, 0, padded, 0, copyLen);
        if (copyLen < FRAME_SIZE) {
            Arrays.fill(padded, copyLen, FRAME_SIZE, 0f);
        }
        return processSingleFrame(padded);
    }

    /**
     * Computes the frame RMS. A constant 0.01 signal gives an RMS of 0.01 > 0.00316, so the frame
     * is active. After activity stops, it returns true for 17 more quiet frames and false from the
     * 18th on.
     */
    private boolean checkVAD(float[] frame) {
        float energy = 0;
        for (float f : frame) energy += f * f;

        float rms = (float) Math.sqrt(energy / frame.length);

        if (rms > vadThresholdLinear) {
            framesSinceActive = 0;
            return true;
        }

        framesSinceActive++;
        return framesSinceActive < hangFrames;
    }

    /**
     * 准备ONNX输入 - 从native STFT结果(real(161), imag(161))到ONNX格式([1,1,161,2])
     */
    private void prepareOnnxInput(float[] spec) {
        // spec: [r0...r160, i0...i160]
        // ONNX Input: bin i -> [real, imag]

        for (int i = 0; i < NUM_BINS; i++) {
            // Target: [0, 0, i, 0] -> Real
            // Target: [0, 0, i, 1] -> Imag
            mixInputBuffer[i * 2 + 0] = spec[i];           // Real
            // Planar to interleaved: spec[5] and spec[166] become mixInputBuffer[10] and [11].
            mixInputBuffer[i * 2 + 1] = spec[i + NUM_BINS]; // Imag
        }
    }

    /**
     * 运行ONNX推理
     */
    private float[] runOnnxInference() {
        // The input names "spec" and "state_in" and the output names "spec_e" and "state_out" must
        // match the model. Both outputs are read into Java arrays before result.close releases
        // them. The tensors and the result are closed whether or not the run succeeds.
        OnnxTensor inputTensor = null;
        OnnxTensor stateTensor = null;
        OrtSession.Result result = null;
        try {
            inputTensor = OnnxTensor.createTensor(
                    ortEnv,
                    FloatBuffer.wrap(mixInputBuffer),
                    SPEC_SHAPE
            );

            stateTensor = OnnxTensor.createTensor(
                    ortEnv,
                    FloatBuffer.wrap(stateVector),
                    STATE_SHAPE
            );

            Map<String, OnnxTensor> inputs = new HashMap<>();

            inputs.put("spec", inputTensor);
            inputs.put("state_in", stateTensor);

            // 记录推理开始时间
            long startTime = System.nanoTime();
            result = ortSession.run(inputs);
            long endTime = System.nanoTime();

            // 计算并更新平均推理时间
            double inferenceTimeMs = (endTime - startTime) / 1e6; // 转换为毫秒
            // The first run seeds the average; later runs give 90 % weight to history, so 4.0 ms
            // then 6.0 ms gives 4.2 ms.
            if (smoothedInferenceTimeMs == 0.0) {
                smoothedInferenceTimeMs = inferenceTimeMs;
            } else {
                // EWMA smoothing
                smoothedInferenceTimeMs = 0.9 * smoothedInferenceTimeMs + 0.1 * inferenceTimeMs;
            }

            // 处理返回的OnnxValue对象
            // spec_e: [1, 1, 161, 2] - 增强的频谱 [real, imag] 格式
            // state_out: [N] - 更新后的状态向量

            var specOutput = result.get("spec_e");
            var stateOutput = result.get("state_out");

            OnnxTensor specTensor = (OnnxTensor) specOutput.get();
            OnnxTensor stateTensorOut = (OnnxTensor) stateOutput.get();

            // 处理频谱输出 - 输出是 [real, imag] 格式
            FloatBuffer resBuffer = specTensor.getFloatBuffer();

            // 处理状态输出 - 保持状态连续性
            FloatBuffer stateBuffer = stateTensorOut.getFloatBuffer();
            ((Buffer) stateBuffer).rewind();
            // The next frame's state_in is this frame's state_out. If state_out has fewer than
            // stateSize floats, get throws BufferUnderflowException and the method returns null.
            stateBuffer.get(stateVector);

            // 将FloatBuffer数据复制到增强的数组中
            ((Buffer) resBuffer).rewind();
            resBuffer.get(enhArrayBuffer);

            // 交错的 [real, imag] 转为 [real(161), imag(161)]
            for (int i = 0; i < NUM_BINS; i++) {
                // Interleaved back to planar: enhArrayBuffer[10] and [11] become
                // stftOutputBuffer[5] and [166].
                stftOutputBuffer[i] = enhArrayBuffer[i * 2 + 0];                 // Real
                stftOutputBuffer[i + NUM_BINS] = enhArrayBuffer[i * 2 + 1];     // Imag
            }

            // 调用 native 逆变换重建时域信号
            return nativeReconstruct(nativeHandle, stftOutputBuffer);

        } catch (Exception e) {
            Log.e(TAG, "ONNX inference error: " + e.getMessage());
            return null;
        } finally {
            // 清理资源
            if (result != null) result.close();
            if (inputTensor != null) inputTensor.close();
            if (stateTensor != null) stateTensor.close();
        }
    }


    /**
     * Clamps in place to [-1, 1], changing the array nativeReconstruct returned, so later
     * conversion to 16-bit cannot exceed full scale.
     */
    private float[] postProcess(float[] data) {
        if (data == null || data.length == 0) {
            return data;
        }

        // 限幅到 [-1, 1]
        for (int i = 0; i < data.length; i++) {
            data[i] = Math.max(-1.0f, Math.min(1.0f, data[i]));
        }

        return data;
    }

    public ProcessingStats getStats() {
        float bypassRatio = frameCount > 0 ? (float) vadBypassed / frameCount : 0.0f;
        // Divides the smoothed inference time by the 10 ms hop: 3 ms gives 0.3, and values below 1
        // mean faster than real time.
        float rtFactor = smoothedInferenceTimeMs > 0.0 ? (float) (smoothedInferenceTimeMs / 10.0f) : 0.0f;
        return new ProcessingStats(frameCount, smoothedInferenceTimeMs, rtFactor, vadBypassed, bypassRatio);
    }

    /**
     * The state vector is zeroed rather than reloaded with the metadata init values. Only the
     * residual buffer is cleared under bufferLock.
     */
    public void reset() {
        if (nativeHandle != 0) nativeReset(nativeHandle);
        synchronized (bufferLock) {
            residualBuffer = new float[0]; // 清空残余缓冲区
        }
        if (stateVector != null) Arrays.fill(stateVector, 0.0f);
        frameCount = 0;
        smoothedInferenceTimeMs = 0.0;
        vadBypassed = 0;
        framesSinceActive = 0;
    }

    @Override
    public void close() {
        // Zeroing the handle makes a second close skip nativeDestroy.
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
        if (ortSession != null) {
            try {
                ortSession.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing session: " + e.getMessage());
            }
        }
        if (ortEnv != null) {
            try {
                ortEnv.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing env: " + e.getMessage());
            }
        }
    }

    // Native methods
    public native long nativeInit();

    public native void nativeDestroy(long handle);

    /**
     * Takes one 160-sample hop and returns 322 planar floats (reals, then imaginaries); a null
     * result is treated as failure in processSingleFrame.
     */
    public native float[] nativeComputeSTFT(long handle, float[] frame);

    /**
     * Takes the planar enhanced spectrum and returns the time-domain samples for that hop.
     */
    public native float[] nativeReconstruct(long handle, float[] enhancedComplex);

    public native void nativeReset(long handle);


}
