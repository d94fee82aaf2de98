/*
 * Exposes to JavaScript a React Native module that records 16-bit microphone audio at SAMPLE_RATE,
 * switches audio routing between Bluetooth SCO, headset and speaker, and streams audio to speech
 * recognizers. It also forwards classic Bluetooth socket calls, payment requests, Wi-Fi joining
 * and a server-sent-event reader. In the mono path, startRecording picks a source and doRecording
 * opens an AudioRecord and starts AudioCaptureThread. processAudioData then sends each buffer to
 * the PCM cache file, the progress event, the free-speak recognizer and the Google Cloud Speech
 * stream. The volatile isRecording flag and audioRecord field end capture threads, and
 * aliyunReadStatus hands the recorder from the capture thread to AliyunAsrClient.
 */
package com.bralavan.outeyeai;

import com.bralavan.outeyeai.keepalive.KeepAliveManager;
import com.bralavan.outeyeai.keepalive.KeepAliveTask;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alipay.sdk.app.PayTask;
import com.bralavan.outeyeai.record.BleChannel;
import com.bralavan.outeyeai.record.SppSocketManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.rpc.ClientStream;
import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechClient;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.cloud.speech.v1.stub.SpeechStubSettings;
import com.google.protobuf.ByteString;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BleChannel: onBleAudio passes received PCM to leftRecognizer, and onFileDownload only
 * logs the file name.
 */
@ReactModule(name = "MyNativeModule")
public class MyNativeModule extends ReactContextBaseJavaModule implements BleChannel {
  private final String TAG = "MyNativeModule";

  private final ReactApplicationContext reactContext;
  private SpeechClient speechClient;
  private ClientStream<StreamingRecognizeRequest> clientStream;
  private StreamingRecognizeRequest request;
  private AliyunAsrClient aliyunAsrClient;
  private RealtimeSpeechRecognizer freeSpeakRecognizer;

  /**
   * Volatile because capture threads poll it while bridge calls clear it. startBleAsr and
   * startFreeSpeak also set it without opening any AudioRecord, so while either is active
   * startRecording returns at once.
   */
  private volatile boolean isRecording = false;
  private boolean isPause = false;
  /**
   * Milliseconds recorded before the latest pause. It is added to the live span for the duration
   * field, and stopRecording resets it to zero.
   */
  private long recordTime = 0;
  /**
   * Byte size of each mono read, taken from AudioRecord.getMinBufferSize in startRecording.
   * AudioCaptureThread allocates its buffer from it, so it must be set before doRecording runs.
   */
  private int bufferSize;
  private long startTime;
  private long lastSendProgressTime;
  /**
   * Minimum gap in milliseconds between RecordingStatus events; the default of 500 gives at most
   * two events a second.
   */
  private int intervalTime = 500;
  private int dbs = 0;
  private int dbNumber = 0;
  private int audioSource;
  /**
   * Volatile because each capture thread compares its own recorder reference with this field on
   * every loop; clearing or replacing the field ends the thread that reads the old recorder.
   */
  private volatile AudioRecord audioRecord;
  private AcousticEchoCanceler aec;
  private File cacheFile; // 缓存文件PCM
  private File wavFile; // 保存文件
  private FileOutputStream fos; // 缓存文件输出流
  private boolean useAliyunAsr = false; // 是否使用阿里云语音识别
  private Callback asrCallBack; // 阿里云语音识别结果回调

  // 音频读取控制相关变量
  private final static int SAMPLE_RATE = 16000;
  /**
   * At SAMPLE_RATE, mono 16-bit PCM arrives at 32000 bytes a second, so a 3200-byte read covers
   * 100 ms; the Google recognition config declares the same rate.
   */
  private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
  private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * A different thread takes each step: onRead moves the status from 0 to 1, the exiting capture
   * thread moves it from 1 to 2, and onEnd or doRecording puts it back to 0.
   */
  private volatile int aliyunReadStatus = 0; // 0: 开启读取；1：结束时，等待状态；2：结束读取，执行asr录音识别；
  private boolean listenScoEvent; // 是否监听ACTION_SCO_AUDIO_STATE_UPDATED广播
  private SppSocketManager socketManager = new SppSocketManager();
  private boolean scoOpen = false; // 蓝牙SCO是否已打开
  /**
   * Set by getAppropriateAudioSource when it starts SCO, so that the SCO receiver starts the
   * recording that startRecording deferred.
   */
  private boolean autoRecording = false; // 蓝牙SCO连接完成后是否立即录音
  private boolean pcmSaveFile = true; // 是否保存PCM文件
  private boolean isFreeSpeak = false;

  private AudioManager audioManager;
  private static final String safeKey = "YOUR_KEY_PREFIX";
  /**
   * Only reports focus changes to JavaScript as onRecordInterruption and
   * onRecordInterruptionResumed; it does not pause or resume capture itself. Other focus codes,
   * such as a loss that allows ducking, are ignored.
   */
  private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        // 重新获得焦点，可以恢复录音
        Log.d(TAG, "resume audio focus");
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("onRecordInterruptionResumed", "");
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // 失去焦点，通知录音中断
        Log.d(TAG, "loss audio focus");
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("onRecordInterruption", "");
        break;
      default:
        break;
    }
  };
  private boolean playInSpeaker = false; // 是否通过扬声器播放
  private boolean scoReceiverRegistered = false; // 蓝牙SCO广播接收器是否已注册
  /**
   * Held until safeStartPlay runs. Clearing it there is what stops the broadcast path and the 2000
   * ms fallback from both playing the same URL.
   */
  private String pendingUrl; // 待播放的URL

  // 蓝牙SCO断开后播放音频
  private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
          Log.d(TAG, "SCO 已断开，准备播放");
          safeStartPlay();
        }
      }
    }
  };

  public MyNativeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  @Nonnull
  public String getName() {
    return "MyNativeModule";
  }

  @ReactMethod
  public void socketInit(String deviceName) {
    // Forwards to the single SppSocketManager instance created with the module; the socket methods
    // below only delegate to it.
    socketManager.init(deviceName);
  }

  @ReactMethod
  public void listPairedDevices(Callback callback) {
    List<BluetoothDevice> pairedDevices = SppSocketManager.getPairedDevices();
    WritableMap response = Arguments.createMap();
    WritableArray devicesArray = Arguments.createArray();

    for (BluetoothDevice device : pairedDevices) {
      WritableMap deviceMap = Arguments.createMap();
      deviceMap.putString("name", device.getName());
      deviceMap.putString("id", device.getAddress());
      // Every entry is reported as connectable and classic whatever the device supports, and id
      // carries the hardware address.
      deviceMap.putBoolean("isConnectable", true);
      deviceMap.putBoolean("classical", true);
      devicesArray.pushMap(deviceMap);
    }

    response.putArray("devices", devicesArray);
    callback.invoke(response);
  }

  @ReactMethod
  public void socketConnect() {
    socketManager.connect(getReactApplicationContext());
  }

  @ReactMethod
  public void socketGetList() {
    socketManager.getList();
  }

  @ReactMethod
  public void socketDownloadFile(String filename) {
    socketManager.downloadFile(filename);
  }


  @ReactMethod
  public void socketRemoveFile(String fileName) {
    socketManager.removeFile(fileName);
  }

  @ReactMethod
  public void socketDisconnect() {
    socketManager.disconnect();
  }

  @ReactMethod
  public void initNui() {
    // Creates the AliyunAsrClient only once. startTranscription dereferences it when useAliyun is
    // true, so this must be called first.
    if (aliyunAsrClient == null) {
      aliyunAsrClient = new AliyunAsrClient();
      aliyunAsrClient.initAsr(getReactApplicationContext(), getReactApplicationContext());
    }
  }

  /**
   * 开始语音识别
   *
   * @param useAliyun 是否使用阿里云语音识别
   * @param appKey    阿里云语音识别appKey or Google语音识别语言代码
   * @param token     阿里云语音识别token or Google服务账号凭证
   * @param mode      阿里云语音识别模式
   */
  @ReactMethod
  public void startTranscription(Boolean useAliyun, String appKey, String token, int mode) {
    this.useAliyunAsr = useAliyun;
    if (useAliyun) {
      // Passes the recorder that exists at this moment, so recording should already be running;
      // onRead later reads the audioRecord field again rather than relying on this value.
      aliyunAsrClient.setAudioRecorder(audioRecord);
      aliyunAsrClient.onReadDataListener = new AliyunAsrClient.onReadDataListener() {
        @Override
        public void onStart() {
          // Nothing to do
        }

        @Override
        public int onRead(byte[] buffer, int frame) {
          // Read through one reference: stop may clear the field meanwhile.
          AudioRecord recorder = audioRecord;
          if (recorder == null)
            return 0;
          // 如果状态为1（结束中），等待下一轮读取以重置状态
          if (aliyunReadStatus == 0) {
            // The first call flags the capture thread to stop and returns no data, so only one
            // thread reads the recorder. The capture thread then leaves its loop and sets 2. Until
            // that happens calls return 0; after it, this method reads the recorder and runs
            // processAudioData itself.
            aliyunReadStatus = 1;
            return 0;
          } else if (aliyunReadStatus == 1) {
            return 0;
          }
          int read = recorder.read(buffer, 0, frame);
          if (read > 0) {
            processAudioData(buffer, read);
          }
          return read;
        }

        @Override
        public void onEnd() {
          // Gives the recorder back to AudioCaptureThread. The reset to 0 must come before the
          // thread starts, because the thread's loop only runs while the status is 0.
          aliyunReadStatus = 0;
          // 重新开启录音采集线程
          new Thread(new AudioCaptureThread()).start();
        }
      };
      aliyunAsrClient.startAsr(appKey, token, mode);
    } else {
      // On this path appKey is used as the Google language code and token as service-account JSON.
      createSpeechClient(appKey, token);
    }
  }

  @ReactMethod
  public void createSpeechClient(String appKey, String token) {
    try {
      // An empty token returns before any client or stream is created, and leaves any earlier
      // client as it was.
      if (token.isEmpty())
        return;
      // 初始化音频识别客户端
      useAliyunAsr = false;
      // The token string is parsed into credentials each time the provider is asked, and the
      // endpoint can be overridden through the google.speech.endpoint system property.
      SpeechStubSettings speechSettings = SpeechStubSettings.newBuilder().setCredentialsProvider(new CredentialsProvider() {
        @Override
        public Credentials getCredentials() throws IOException {
          return ServiceAccountCredentials.fromStream(new ByteArrayInputStream(token.getBytes()));
        }
      }).setEndpoint(System.getProperty("google.speech.endpoint", "speech.googleapis.com:443")).build();
      speechClient = SpeechClient.create(speechSettings.createStub());
      ResponseObserver<StreamingRecognizeResponse> responseObserver = new ResponseObserver<StreamingRecognizeResponse>() {

        @Override
        public void onStart(StreamController controller) {
          Log.d(TAG, "onStart audio to text");
        }

        @Override
        public void onResponse(StreamingRecognizeResponse response) {
          Log.d(TAG, "onResponse: " + response.toString());
          try {
            JSONObject result = new JSONObject();
            // Reads only the first alternative of the first result. A response with no results
            // throws here, and the exception is only logged.
            result.put("transcript", response.getResults(0).getAlternatives(0).getTranscript());
            result.put("isFinal", response.getResults(0).getIsFinal());
            getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("AsrResult",
                result.toString());
          } catch (Exception e) {
            Log.e(TAG, e.toString());
          }
        }

        @Override
        public void onError(Throwable t) {
          Log.d(TAG, "onError: " + t.toString());
          // Any stream error tears down the Google stream and also, if it exists, the
          // AliyunAsrClient dialog.
          stopSpeechClient();
        }

        @Override
        public void onComplete() {
          Log.d(TAG, "onComplete: ");
        }
      };

      // 创建识别流
      clientStream = speechClient.streamingRecognizeCallable().splitCall(responseObserver);

      // LINEAR16 at SAMPLE_RATE matches the raw little-endian PCM that processAudioData forwards.
      RecognitionConfig recognitionConfig = RecognitionConfig.newBuilder()
          .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16).setLanguageCode(appKey) // 语言代码由appKey传入
          .setSampleRateHertz(SAMPLE_RATE).setEnableAutomaticPunctuation(true).build();
      // Interim results make onResponse fire with isFinal false while speech is still in progress.
      StreamingRecognitionConfig streamingRecognitionConfig = StreamingRecognitionConfig.newBuilder()
          .setConfig(recognitionConfig).setInterimResults(true).build();

      request = StreamingRecognizeRequest.newBuilder().setStreamingConfig(streamingRecognitionConfig).build();

      // The first request carries only the configuration; processAudioData then sends audio-only
      // requests on the same stream.
      clientStream.send(request);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  @ReactMethod
  public void stopSpeechClient() {
    if (clientStream != null) {
      // closeSend ends the request side. Clearing the field stops processAudioData from forwarding
      // audio, because it checks its own local copy for null.
      clientStream.closeSend();
      clientStream = null;
    }
    if (speechClient != null) {
      speechClient.close();
      speechClient = null;
    }
    // Also stops the AliyunAsrClient dialog, so this one call ends either engine.
    if (aliyunAsrClient != null) {
      aliyunAsrClient.stopDialog();
    }
  }

  @ReactMethod
  public void setIntervalTime(int interval) {
    intervalTime = interval;
  }

  @ReactMethod
  public void setPcmSaveFile(Boolean save) {
    pcmSaveFile = save;
  }

  @ReactMethod
  public void startRecording(@Nullable Integer recordType) {
    // A second call does nothing while recording, and also while BLE or free-speak mode has set
    // the flag.
    if (isRecording)
      return;

    // recordType: 1/3-优先使用蓝牙SCO耳机，2-关闭SCO后录音
    int type = recordType != null ? recordType : 1;
    Log.d(TAG, "recordType: " + type);

    // 监听ACTION_SCO_AUDIO_STATE_UPDATED
    if (!listenScoEvent) {
      listenScoEvent = true;
      registerScoReceiver();
    }

    try {
      // 音频数据缓存文件
      if (!isPause) {
        // Only a fresh start recreates the cache: the PCM file is always audio_cache.pcm and is
        // truncated, and the WAV target gets a random UUID name. After a pause, fos and both files
        // are kept, so capture appends to the same PCM.
        File directory = getReactApplicationContext().getCacheDir();
        if (directory != null) {
          String filename = UUID.randomUUID().toString() + ".wav";
          // 创建录制的文件的实例
          cacheFile = new File(directory, "audio_cache.pcm");
          if (cacheFile.exists())
            cacheFile.delete();
          cacheFile.createNewFile();
          // 创建文件输出流
          fos = new FileOutputStream(cacheFile);
          // 初始化录音保存文件
          wavFile = new File(directory, filename);
        }
      } else {
        // On resume, the open stream keeps collecting data, and recordTime already holds the
        // earlier span.
        isPause = false;
      }
      // startTime marks only this segment; the progress duration adds recordTime on top of it.
      startTime = System.currentTimeMillis();
      lastSendProgressTime = System.currentTimeMillis();
      // 计算录音缓冲区大小
      bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
      Log.d(TAG, "bufferSize: " + bufferSize);
      // getMinBufferSize returns a negative error code when the rate, channel or format is
      // unsupported. JavaScript then gets StartRecordingError and no recording starts.
      if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR || bufferSize <= 0) {
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("StartRecordingError", "");
        return;
      }

      switch (type) {
        case 1:
        case 3:
          // This call may start SCO and set autoRecording as a side effect.
          audioSource = getAppropriateAudioSource();
          // Recording is left to the SCO receiver, which calls doRecording once SCO reports
          // CONNECTED; isRecording stays false until then.
          if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION && !scoOpen) {
            // 兼容蓝牙耳机麦克风，SCO连接后由广播接收器开始录音
            return;
          }
          // 请求音频焦点
          audioManager = (AudioManager) Objects.requireNonNull(getCurrentActivity())
              .getSystemService(Context.AUDIO_SERVICE);
          audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
          // Whatever getAppropriateAudioSource returned, this branch opens the recorder with
          // DEFAULT after the focus request.
          audioSource = MediaRecorder.AudioSource.DEFAULT;
          doRecording();
          break;
        case 2:
          // Type 2 forces the non-SCO path, tearing down an open SCO link first.
          if (scoOpen)
            stopBluetoothSco();
          audioSource = MediaRecorder.AudioSource.DEFAULT;
          audioManager = (AudioManager) Objects.requireNonNull(getCurrentActivity())
              .getSystemService(Context.AUDIO_SERVICE);
          audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
          doRecording();
          break;
        // Any other type does nothing further, after the cache file and its stream have already
        // been prepared.
        default:
          break;
      }

    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  // 创建AudioRecord录音实例并开启录音
  private void doRecording() {
    // Without RECORD_AUDIO, no event is emitted and isRecording stays false.
    if (ActivityCompat.checkSelfPermission(
        Objects.requireNonNull(getCurrentActivity()),
        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "startRecording: no RECORD_AUDIO permission.");
      return;
    }
    // 通知js开始录音
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("StartRecording", "");

    Log.d(TAG, "doRecording: audio source " + audioSource);
    // The bufferSize computed in startRecording is also used as the recorder's internal buffer
    // size.
    audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
    audioRecord.startRecording();

    isRecording = true;
    // Holds a keep-alive for the RECORD task until stopRecording releases it; pauseRecording does
    // not release it.
    KeepAliveManager.INSTANCE.acquire(KeepAliveTask.RECORD, getReactApplicationContext());

    // The status must be 0 before the thread starts, or its loop would exit at once.
    aliyunReadStatus = 0;
    new Thread(new AudioCaptureThread()).start();
  }

  /**
   * Reads the recorder in a loop and passes each chunk to processAudioData; doRecording and onEnd
   * each start one instance.
   */
  private class AudioCaptureThread implements Runnable {
    @Override
    public void run() {
      // Allocated per thread but reused for every read, which is why the free-speak path sends a
      // copy of the bytes.
      byte[] buffer = new byte[bufferSize];
      // pause and stop release the recorder and clear the field; this thread ends with its recorder.
      AudioRecord recorder = audioRecord;
      // The loop has three exits: recording was stopped, the Aliyun client asked for the recorder,
      // or the recorder was released or replaced.
      while (isRecording && aliyunReadStatus == 0 && recorder == audioRecord) {
        int read = recorder.read(buffer, 0, buffer.length);
        if (read > 0) {
          processAudioData(buffer, read);
        }
      }
      // Status 1 means onRead is waiting. Setting 2 tells it that this thread has stopped reading,
      // so onRead can take over.
      if (aliyunReadStatus == 1) {
        aliyunReadStatus = 2;
      }
      Log.d("AliyunAsrClient", "aliyunReadStatus: " + aliyunReadStatus + "; isRecording: " + isRecording);
    }
  }

  @ReactMethod
  public void startBluetoothSco() {
    audioManager = (AudioManager) Objects.requireNonNull(getCurrentActivity()).getSystemService(Context.AUDIO_SERVICE);
    // MODE_IN_CALL plus startBluetoothSco asks for the headset voice link. The result arrives
    // later as ACTION_SCO_AUDIO_STATE_UPDATED, which the receiver in registerScoReceiver handles.
    audioManager.setMode(AudioManager.MODE_IN_CALL);
    audioManager.setBluetoothScoOn(true);
    audioManager.startBluetoothSco();
    audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    Log.d(TAG, "startBluetoothSco");
  }

  @ReactMethod
  public void stopBluetoothSco() {
    // audioManager is assigned only in startRecording and startBluetoothSco, so before either of
    // those this call does nothing.
    if (audioManager == null)
      return;
    if (audioManager.isBluetoothScoOn()) {
      audioManager.stopBluetoothSco();
      audioManager.setBluetoothScoOn(false);
      // After SCO is torn down, output goes to the speakerphone in communication mode rather than
      // back to normal mode.
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audioManager.setSpeakerphoneOn(true);
      Log.d(TAG, "stopBluetoothSco");
    }
  }

  /**
   * Registered once per module instance through the listenScoEvent guard, on the application context.
   * autoRecording is one-shot: it is cleared on both CONNECTED and DISCONNECTED, so a later SCO
   * reconnect does not start recording again.
   */
  private void registerScoReceiver() {
    IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
          Log.d(TAG, "onReceive: SCO connected!");
          // scoOpen lets a later startRecording record at once instead of deferring.
          scoOpen = true;
          // The source is reset to DEFAULT before the deferred doRecording opens the recorder.
          audioSource = MediaRecorder.AudioSource.DEFAULT;
          if (autoRecording)
            doRecording();
          autoRecording = false;
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
          Log.d(TAG, "onReceive: SCO disconnected!");
          scoOpen = false;
          // Restores speakerphone routing in the same way stopBluetoothSco does.
          if (audioManager != null) {
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
          }
          autoRecording = false;
        }
      }
    };
    // Registered on the application context and never unregistered in this class.
    getReactApplicationContext().registerReceiver(receiver, intentFilter);
  }

  /**
   * Returns VOICE_COMMUNICATION when the headset profile is connected and some bonded device
   * advertises a hands-free or headset UUID; the bonded device that matches need not be the
   * connected one.
   */
  private int getAppropriateAudioSource() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 判断是否支持蓝牙
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      // From VERSION_CODES.S on, the profile and bonded-device calls need BLUETOOTH_CONNECT;
      // without that permission the default source is chosen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && ActivityCompat.checkSelfPermission(
              Objects.requireNonNull(getCurrentActivity()),
              Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        Log.e(TAG, "startRecording: no BLUETOOTH_CONNECT permission.");
        return MediaRecorder.AudioSource.DEFAULT;
      }
      int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
      Log.d(TAG, "isBluetoothScoCapable: " + isBluetoothScoCapable());
      if (headsetState == BluetoothProfile.STATE_CONNECTED && isBluetoothScoCapable()) {
        // Starts SCO only when it is not already open; if it is open, the caller records
        // immediately.
        if (!scoOpen) {
          autoRecording = true;
          startBluetoothSco();
        }
        Log.d(TAG, "getAppropriateAudioSource: VOICE_COMMUNICATION = 7; scoOpen: " + scoOpen);
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
      }
    }
    Log.d(TAG, "getAppropriateAudioSource: Default");
    return MediaRecorder.AudioSource.DEFAULT;
  }

  private boolean isBluetoothScoCapable() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      return false; // 蓝牙不可用
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && ActivityCompat.checkSelfPermission(
            getCurrentActivity(),
            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "isBluetoothScoCapable: no BLUETOOTH_CONNECT permission.");
      return false;
    }
    // Scans the cached service UUIDs of every bonded device; a device whose getUuids returns null
    // counts as no match.
    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
    for (BluetoothDevice device : bondedDevices) {
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
          for (ParcelUuid u : uuids) {
            String uuid = u.getUuid().toString();
            if (uuid.equalsIgnoreCase("0000111e-0000-1000-8000-00805f9b34fb") || // HFP
                uuid.equalsIgnoreCase("0000111f-0000-1000-8000-00805f9b34fb") || // HFP AG
                uuid.equalsIgnoreCase("00001108-0000-1000-8000-00805f9b34fb") // HSP
            ) {
              return true;
            }
          }
        }
      }
    }
    return false; // 未发现支持 HFP/HSP 的设备
  }

  @ReactMethod
  public void getHeadsetConnectionStatus(Callback callback) {
    // Answers true only when Bluetooth is on, the permission is held where it is required, and the
    // headset profile is connected; every other case answers false.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 判断是否支持蓝牙
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && ActivityCompat.checkSelfPermission(
              Objects.requireNonNull(getCurrentActivity()),
              Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        callback.invoke(false);
        return;
      }
      int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
      if (headsetState == BluetoothProfile.STATE_CONNECTED) {
        callback.invoke(true);
        return;
      }
    }
    callback.invoke(false);
  }

  // 处理PCM音频数据
  private void processAudioData(byte[] buffer, int length) {
    // Runs on whichever thread read the audio: AudioCaptureThread or the thread that calls the
    // AliyunAsrClient onRead.
    try {
      // The reader reuses the buffer, so the recognizer gets a copy trimmed to length.
      if (isFreeSpeak) {
        // 发送音频到自由说识别器
        freeSpeakRecognizer.sendAudioData(Arrays.copyOf(buffer, length));
      }
      // 将数据写入数据流并保存到缓存文件
      if (pcmSaveFile)
        fos.write(buffer, 0, length);

      // Throttles RecordingStatus to at most one event per intervalTime. Example: 3000 ms recorded
      // before a pause plus 1200 ms since resuming gives a duration of 4200.
      if (System.currentTimeMillis() - lastSendProgressTime >= intervalTime) {
        // 每隔intervalTime毫秒将录音状态发送给JS
        lastSendProgressTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("duration", System.currentTimeMillis() - startTime + recordTime);
        jsonObject.put("metering", getAmplitude(buffer, length));
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("RecordingStatus",
            jsonObject.toString());
      }
    } catch (Exception e) {
      Log.e(TAG, "processAudioData:", e);
    }

    // The field is read once into a local because stopSpeechClient can clear it from the bridge
    // thread between the check and the send.
    ClientStream<StreamingRecognizeRequest> stream = clientStream;
    if (stream == null) {
      return;
    }
    // Each chunk becomes its own audio-only request, and ByteString.copyFrom copies the bytes, so
    // the buffer can be refilled.
    request = StreamingRecognizeRequest.newBuilder()
        .setAudioContent(ByteString.copyFrom(buffer, 0, length))
        .build();
    try {
      stream.send(request);
    } catch (Exception e) {
      Log.e(TAG, "processAudioData:", e);
    }
  }

  @ReactMethod
  public void pauseRecording() {
    if (isRecording) {
      // Releasing and clearing audioRecord makes the capture thread's reference check fail, which
      // ends that thread. The cache stream stays open for the resume.
      isRecording = false;
      audioRecord.stop();
      audioRecord.release();
      audioRecord = null;
      isPause = true;
      // Adds this segment's length. Example: a start at t=10000 and a pause at t=13000 add 3000
      // ms.
      recordTime += (System.currentTimeMillis() - startTime);
    }
  }

  @ReactMethod
  public void stopRecording(Boolean save) {
    try {
      // Cleared before the release so that the capture loop does not begin another read.
      isRecording = false;
      KeepAliveManager.INSTANCE.release(KeepAliveTask.RECORD, getReactApplicationContext());
      if (audioRecord != null) {
        audioRecord.stop();
        audioRecord.release();
      }
      audioRecord = null;
      // Resets the per-session options to their defaults for the next recording.
      pcmSaveFile = true;
      recordTime = 0;
      isPause = false;
      fos.close();
      // On save, the PCM cache is converted into the UUID-named WAV file and its path is sent as
      // AsrFilePath; otherwise both files are deleted.
      if (save) {
        // 转换PCM到WAV
        PcmToWavUtil.getInstance().pcmToWav(
            cacheFile.getAbsolutePath(),
            wavFile.getAbsolutePath(),
            true);
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("AsrFilePath",
            wavFile.getAbsolutePath());
      } else {
        cacheFile.delete();
        wavFile.delete();
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Both the broadcast receiver and the handler timers run it on the main thread, so its check and
   * clear of pendingUrl do not race.
   */
  private void safeStartPlay() {
    // 取消广播
    if (scoReceiverRegistered) {
      try {
        getReactApplicationContext().unregisterReceiver(scoReceiver);
      } catch (Exception e) {
        Log.e(TAG, "unregisterReceiver 异常: " + e.getMessage());
      }
      scoReceiverRegistered = false;
    }
    if (pendingUrl != null) {
      Music.playMusic(getReactApplicationContext(), pendingUrl,
          () -> {
            Log.d(TAG, "play music end");
            getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("PlayTTSEnd", "");
          });
      pendingUrl = null;
    }
  }

  // 通过 Handler 延迟执行播放
  private void playWithDelay(long delayMs) {
    // Posting to the main looper with a delay gives the audio system time to apply the routing
    // change before playback starts.
    new Handler(Looper.getMainLooper()).postDelayed(this::safeStartPlay, delayMs);
  }

  @ReactMethod
  public void playMusicInSpeaker(String url) {
    // Routing is changed and the URL queued only when an AudioManager has already been assigned by
    // recording or SCO calls.
    if (audioManager != null) {
      Log.d(TAG, "playMusicInSpeaker: isSpeakerphoneOn " + audioManager.isSpeakerphoneOn() + " isBluetoothScoOn "
          + audioManager.isBluetoothScoOn());

      // The URL is queued rather than played now, so playback waits until SCO has been torn down.
      pendingUrl = url;
      // 1. 保存当前 SCO 状态，决定是否需要等待广播
      boolean wasBluetoothScoOn = audioManager.isBluetoothScoOn();

      // 2. 注册广播接收 SCO断开 时的状态变化，断开后通过扬声器播放
      if (!scoReceiverRegistered) {
        try {
          IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
          getReactApplicationContext().registerReceiver(scoReceiver, filter);
          scoReceiverRegistered = true;
        } catch (Exception e) {
          Log.e(TAG, "注册 SCO 广播失败", e);
        }
      }

      // 3. 切换音频模式
      audioManager.stopBluetoothSco();
      // Routing moves to the speakerphone in communication mode. Stopping SCO just above is what
      // produces the DISCONNECTED broadcast that is waited on below.
      audioManager.setBluetoothScoOn(false);
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audioManager.setSpeakerphoneOn(true);

      // 4. 若原本 SCO 未打开，则延迟后播放
      if (!wasBluetoothScoOn) {
        // 这里延迟一点（给底层时间）再播放
        playWithDelay(300);
      } else {
        // 若原本 SCO 是开启的，等待广播触发；同时设一个超时兜底防止广播未到
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          // Fallback: if no broadcast has played the URL within 2000 ms, it is played now. A
          // non-null pendingUrl means it is still waiting.
          if (pendingUrl != null) {
            // 广播还没触发，用兜底策略
            Log.d(TAG, "SCO 状态广播未触发，走超时兜底");
            safeStartPlay();
          }
        }, 2000);
      }
    }
    playInSpeaker = true;
  }

  @ReactMethod
  public void playMusicInHeadset(String url) {
    if (audioManager != null) {
      Log.d(TAG, "playMusicInHeadset: isSpeakerphoneOn " + audioManager.isSpeakerphoneOn() + " isBluetoothScoOn "
          + audioManager.isBluetoothScoOn());

      // Normal mode with the speakerphone off leaves playback on the default output route.
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager.setSpeakerphoneOn(false);
    }
    Music.playMusic(getReactApplicationContext(), url, () -> {
      Log.d(TAG, "play music end");
      getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("PlayTTSEnd", "");
    });
    playInSpeaker = false;
  }

  @ReactMethod
  public void playMusic(String url) {
    if (audioManager != null) {
      Log.d(TAG, "playMusic: isSpeakerphoneOn " + audioManager.isSpeakerphoneOn() + " isBluetoothScoOn "
          + audioManager.isBluetoothScoOn());
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager.setSpeakerphoneOn(false);
    }
    Music.playMusic(getReactApplicationContext(), url, () -> {
      Log.d(TAG, "play music end");
      getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("PlayTTSEnd", "");
    });
  }

  @ReactMethod
  public void stopMusic() {
    Music.stop();
  }

  // 根据PCM数据采样计算当前分贝
  private int getAmplitude(byte[] buffer, int len) {
    // Returns the mean absolute value of little-endian 16-bit samples, in the range 0 to 32768,
    // not a logarithmic level. Example: bytes 10 00 F0 FF are samples 16 and -16, so the result is
    // 32 / 2 = 16. An odd trailing byte is skipped.
    long v = 0;
    // Fewer than two bytes hold no sample and would make the divisor below zero.
    if (len < 2)
      return 0;
    for (int i = 0; i + 1 < len; i += 2) {
      // The & 0xff keeps the low byte unsigned, while the sign-extended high byte supplies the
      // sign.
      v += Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
    }
    return (int) (v / (len / 2));
  }

  @ReactMethod
  public void decrypt(String encryptedData, Callback callback) {
    String data = AesUtils.decrypt(
        "YOUR_AES_KEY",
        encryptedData);
    callback.invoke(data);
  }

  private String decryptString(String encryptedData) {
    return safeKey + encryptedData + "YOUR_KEY_SUFFIX";
  }

  @ReactMethod
  public void wxPay(String payJson) {
    try {
      Log.d(TAG, payJson);
      // Every listed key must be present. A missing key throws JSONException, which is only
      // logged, and no error event is sent.
      JSONObject payData = new JSONObject(payJson);

      IWXAPI api = WXAPIFactory.createWXAPI(getReactApplicationContext(), "YOUR_WECHAT_APP_ID");
      boolean registerResult = api.registerApp("YOUR_WECHAT_APP_ID");
      Log.d(TAG, "registerApp result: " + registerResult);
      PayReq payReq = new PayReq();

      payReq.appId = payData.getString("appid");
      payReq.partnerId = payData.getString("partnerid");
      payReq.prepayId = payData.getString("prepayid");
      payReq.packageValue = payData.getString("package");
      payReq.nonceStr = payData.getString("noncestr");
      payReq.timeStamp = payData.getString("timestamp");
      payReq.sign = payData.getString("sign");

      boolean sendResult = api.sendReq(payReq);
      Log.d(TAG, "sendReq result: " + sendResult);
      // WxPayError fires only when registration and sending both fail; if either one succeeds,
      // nothing is emitted.
      if (!registerResult && !sendResult) {
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("WxPayError", "");
      }
    } catch (Exception e) {
      Log.e(TAG, "wxPay err: ", e);
    }
  }

  @ReactMethod
  public void aliPay(String signedOrderInfo, Callback callback) {
    try {
      // Runs on a new thread rather than the bridge thread. The callback receives only the
      // resultStatus value from the map that payV2 returns, and with no current activity it is
      // never invoked.
      Runnable payRunnable = () -> {
        Activity activity = getCurrentActivity();
        if (activity == null) {
          Log.e(TAG, "Activity is null, cannot initiate payment");
          return;
        }
        PayTask alipay = new PayTask(activity);
        callback.invoke(alipay.payV2(signedOrderInfo, true).get("resultStatus"));
      };

      Thread payThread = new Thread(payRunnable);
      payThread.start();
    } catch (Exception e) {
      Log.e(TAG, "aliPay err: ", e);
    }
  }

  @ReactMethod
  public void openBluetoothSettings() {
    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getReactApplicationContext().startActivity(intent);
  }

  // 左右声道分别使用一个 AliyunSpeechRecognizer
  private AliyunSpeechRecognizer leftRecognizer;
  /**
   * leftRecognizer is also the recognizer used by startBleAsr and onBleAudio, so those modes and
   * stereo recording share one instance.
   */
  private AliyunSpeechRecognizer rightRecognizer;

  @ReactMethod
  public void startStereoRecording(String leftToken, String leftAppKey, String rightToken, String rightAppKey) {
    // 初始化语音识别器
    if (leftRecognizer == null) {
      leftRecognizer = new AliyunSpeechRecognizer();
    }
    // Left-channel results arrive as StereoAsrResult with isLeft true; the right listener below
    // sends isLeft false.
    leftRecognizer.init(leftToken, leftAppKey, new AliyunSpeechRecognizer.RecognitionListener() {
      @Override
      public void onResult(String text, Boolean isLast) {
        Log.d(TAG, "Left channel " + (isLast ? "final" : "interim") + " result: " + text);
        try {
          JSONObject params = new JSONObject();
          params.put("isLeft", true);
          params.put("result", text);
          params.put("isFinal", isLast);
          // 发送事件到 JS 侧
          getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit(
              "StereoAsrResult", params.toString());
        } catch (Exception e) {
          Log.e(TAG, "StereoAsrResult left err: ", e);
        }
      }

      @Override
      public void onError(String error) {
        Log.e(TAG, "Left channel error: " + error);
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("StereoAsrError", error);
      }
    });
    if (rightRecognizer == null) {
      rightRecognizer = new AliyunSpeechRecognizer();
    }
    rightRecognizer.init(rightToken, rightAppKey, new AliyunSpeechRecognizer.RecognitionListener() {
      @Override
      public void onResult(String text, Boolean isLast) {
        Log.d(TAG, "Right channel final result: " + text);
        try {
          JSONObject params = new JSONObject();
          params.put("isLeft", false);
          params.put("result", text);
          params.put("isFinal", isLast);
          // 发送事件到 JS 侧
          getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit(
              "StereoAsrResult", params.toString());
        } catch (Exception e) {
          Log.e(TAG, "StereoAsrResult right err: ", e);
        }
      }

      @Override
      public void onError(String error) {
        Log.e(TAG, "Right channel error: " + error);
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("StereoAsrError", error);
      }
    });
    Log.d(TAG, "Starting Stereo recording");
    // Stereo needs twice as many bytes per frame as mono. This size is used both as the recorder
    // buffer and as the length of each read.
    int minBufferSize = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_STEREO,
        AudioFormat.ENCODING_PCM_16BIT);
    Log.d(TAG, "AudioRecord buffer size: " + minBufferSize);

    // 初始化录音
    if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getCurrentActivity()),
        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "startRecording: no RECORD_AUDIO permission.");
      return;
    }
    // Replaces the shared audioRecord field, so mono and stereo recording use the same field and
    // the same isRecording flag.
    audioRecord = new AudioRecord(
        MediaRecorder.AudioSource.DEFAULT,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_STEREO,
        AUDIO_FORMAT,
        minBufferSize);

    // 启用回声消除（如可用）
    if (AcousticEchoCanceler.isAvailable()) {
      // The echo canceller is attached to this recorder's audio session and released in
      // stopStereoRecording.
      aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
      if (aec != null)
        aec.setEnabled(true);
    }

    audioRecord.startRecording();
    isRecording = true;

    // 开启音频采集线程
    AudioRecord recorder = audioRecord;
    // The thread ends when isRecording clears or when audioRecord no longer refers to the recorder
    // it captured.
    new Thread(() -> {
      Log.d(TAG, "Audio recording thread started");
      byte[] data = new byte[minBufferSize];

      while (isRecording && recorder == audioRecord) {
        // 阻塞读取，直到音频数据可用
        int len = recorder.read(data, 0, minBufferSize);

        if (len > 0) {
          // 双声道交错数据：每4字节为左右各一个16位采样
          int pcmSize = len - (len % 4);
          int stereoSampleNum = pcmSize / 4;
          byte[] left = new byte[stereoSampleNum * 2];
          byte[] right = new byte[stereoSampleNum * 2];

          for (int i = 0; i < stereoSampleNum; i++) {
            int inIndex = i * 4;
            int outIndex = i * 2;
            left[outIndex] = data[inIndex];
            left[outIndex + 1] = data[inIndex + 1];
            right[outIndex] = data[inIndex + 2];
            right[outIndex + 1] = data[inIndex + 3];
          }

          // Each channel goes to its own recognizer as a new array on every read.
          leftRecognizer.sendAudioStream(left);
          rightRecognizer.sendAudioStream(right);
          Log.v(TAG, "Sent audio data to recognizers");
        }
      }
      Log.d(TAG, "Audio recording thread stopped");
    }).start();
  }

  @ReactMethod
  public void stopStereoRecording() {
    // Guarded by the shared isRecording flag rather than by any stereo-specific state.
    if (!isRecording) {
      Log.w(TAG, "Not recording, skip stop");
      return;
    }

    Log.d(TAG, "Stopping recording");
    isRecording = false;
    if (audioRecord != null) {
      try {
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        Log.d(TAG, "AudioRecord released");
      } catch (Exception e) {
        Log.e(TAG, "Error releasing AudioRecord", e);
      }
    }
    if (aec != null) {
      aec.release();
      aec = null;
    }
    leftRecognizer.stopTranscription();
    rightRecognizer.stopTranscription();
    Log.d(TAG, "Transcription stopped");
  }

  @ReactMethod
  public void getConnectedBluetoothDeviceName(Callback callback) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      callback.invoke((Object) null);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && ActivityCompat.checkSelfPermission(
            Objects.requireNonNull(getCurrentActivity()),
            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      callback.invoke((Object) null);
      return;
    }
    // The proxy arrives later in onServiceConnected. The callback then gets the name of the first
    // connected headset, or null, and the proxy is closed. If the proxy never connects, the
    // callback is never invoked.
    bluetoothAdapter.getProfileProxy(getReactApplicationContext(), new BluetoothProfile.ServiceListener() {
      @Override
      public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
          List<BluetoothDevice> devices = proxy.getConnectedDevices();
          if (!devices.isEmpty()) {
            BluetoothDevice device = devices.get(0);
            callback.invoke(device.getName());
          } else {
            callback.invoke((Object) null);
          }
          // 释放代理
          bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        }
      }

      @Override
      public void onServiceDisconnected(int profile) {
      }
    }, BluetoothProfile.HEADSET);
  }

  @ReactMethod
  public void isBluetoothEnabled(Callback callback) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      callback.invoke(true);
    } else {
      callback.invoke(false);
    }
  }

  private ConnectivityManager.NetworkCallback currentNetworkCallback;

  @ReactMethod
  public void connectToWifi(String ssid, String password, Callback callback) {
    // WifiNetworkSpecifier needs VERSION_CODES.Q or later; older versions answer false at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      callback.invoke(false);
      return;
    }

    // Only networks that use a WPA2 passphrase are requested.
    WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
        .setSsid(ssid)
        .setWpa2Passphrase(password)
        .build();

    NetworkRequest request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .setNetworkSpecifier(specifier)
        .build();

    ConnectivityManager connectivityManager = (ConnectivityManager) reactContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A second request replaces the first, whose callback is unregistered.
    if (currentNetworkCallback != null) {
      connectivityManager.unregisterNetworkCallback(currentNetworkCallback);
    }
    // The JS callback may be invoked once; later changes of the network are not answered.
    AtomicBoolean answered = new AtomicBoolean();

    currentNetworkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        super.onAvailable(network);
        // Binding routes every socket of this process over the joined network until onLost or
        // disconnectFromWifi unbinds it.
        connectivityManager.bindProcessToNetwork(network); // 很关键：绑定进程网络
        if (answered.compareAndSet(false, true))
          callback.invoke(true);
      }

      @Override
      public void onUnavailable() {
        super.onUnavailable();
        if (answered.compareAndSet(false, true))
          callback.invoke(false);
      }

      @Override
      public void onLost(Network network) {
        Log.d(TAG, "onLost: Wi-Fi network lost");
        super.onLost(network);
        // Unbinds the process but keeps the callback registered; disconnectFromWifi or a later
        // connectToWifi unregisters it.
        connectivityManager.bindProcessToNetwork(null); // 断开时解绑
      }
    };

    connectivityManager.requestNetwork(request, currentNetworkCallback);
  }

  @ReactMethod
  public void disconnectFromWifi(Callback callback) {
    if (currentNetworkCallback != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) reactContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      try {
        // Unbinds first so that traffic returns to the default network, then drops the network
        // request.
        connectivityManager.bindProcessToNetwork(null); // 解绑进程网络
        connectivityManager.unregisterNetworkCallback(currentNetworkCallback);
        currentNetworkCallback = null;
        callback.invoke(true);
      } catch (Exception e) {
        callback.invoke(false, e.getMessage());
      }
    } else {
      callback.invoke(false, "No active connection");
    }
  }

  @Override
  public void onBleAudio(@NonNull byte[] data) {
    // Each chunk goes only to leftRecognizer, and only once startBleAsr or stereo recording has
    // created it.
    Log.d(TAG, "[BleChannel] onBleAudio: received pcm audio, length: " + data.length);
    if (leftRecognizer != null) {
      leftRecognizer.sendAudioStream(data);
    }
  }

  @Override
  public void onFileDownload(@NonNull String filename) {
    Log.d(TAG, "[BleChannel] onFileDownload: file downloaded, filename: " + filename);
  }

  @ReactMethod
  public void startBleAsr(String token, String appKey) {
    // 初始化语音识别器
    if (leftRecognizer == null) {
      leftRecognizer = new AliyunSpeechRecognizer();
    }
    leftRecognizer.init(token, appKey, new AliyunSpeechRecognizer.RecognitionListener() {
      @Override
      public void onResult(String text, Boolean isLast) {
        Log.d(TAG, "Ble asr channel " + (isLast ? "final" : "interim") + " result: " + text);
        try {
          JSONObject params = new JSONObject();
          params.put("result", text);
          params.put("isFinal", isLast);
          // 发送事件到 JS 侧
          getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit(
              "BleAsrResult", params.toString());
        } catch (Exception e) {
          Log.e(TAG, "BleAsrResult left err: ", e);
        }
      }

      @Override
      public void onError(String error) {
        Log.e(TAG, "Left channel error: " + error);
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("BleAsrError", error);
      }
    });
    // Marks recording as active without opening an AudioRecord; audio arrives through onBleAudio
    // instead.
    isRecording = true;
    Log.d(TAG, "Starting Ble recording");
  }

  @ReactMethod
  public void stopBleAsr() {
    if (!isRecording) {
      Log.w(TAG, "Not recording, skip stop");
      return;
    }
    Log.d(TAG, "Stopping recording");
    isRecording = false;
    leftRecognizer.stopTranscription();
    Log.d(TAG, "Transcription stopped");
  }

  @ReactMethod
  public void startFreeSpeak(String url) {
    Log.d(TAG, "startFreeSpeak: " + url);
    if (freeSpeakRecognizer == null) {
      freeSpeakRecognizer = new RealtimeSpeechRecognizer();
    }
    // isFreeSpeak is switched on only in onConnected, so processAudioData forwards audio only
    // after the connection is up. A disconnect or an error switches it off again.
    freeSpeakRecognizer.connect(url, new RealtimeSpeechRecognizer.SpeechRecognitionCallback() {
      @Override
      public void onConnected() {
        Log.d(TAG, "freeSpeakRecognizer连接成功");
        isFreeSpeak = true;
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("FreeSpeakConnected", null);
      }

      @Override
      public void onRecognitionResult(String transcript, boolean isFinal, String lang) {
        Log.d(TAG, "freeSpeakRecognizer识别结果: " + transcript + "，是否最终: " + isFinal);
        try {
          JSONObject params = new JSONObject();
          params.put("result", transcript);
          params.put("isFinal", isFinal);
          params.put("lang", lang);
          // 发送事件到 JS 侧
          getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit(
              "FreeSpeakResult", params.toString());
        } catch (Exception e) {
          Log.e(TAG, "BleAsrResult left err: ", e);
        }
      }

      @Override
      public void onDisconnected() {
        Log.d(TAG, "freeSpeakRecognizer连接断开");
        isFreeSpeak = false;
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("FreeSpeakDisconnected", null);
      }

      @Override
      public void onError(Exception error) {
        Log.e(TAG, "freeSpeakRecognizer识别错误", error);
        isFreeSpeak = false;
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("FreeSpeakError", error.getMessage());
      }
    });
    // Sets isRecording without opening a recorder. Because startRecording returns early while the
    // flag is set, audio reaches this recognizer only from a mono recording started before this
    // call.
    isRecording = true;
  }

  @ReactMethod
  public void stopFreeSpeak() {
    // Clearing isRecording also ends any running capture thread, since its loop checks the flag.
    isRecording = false;
    isFreeSpeak = false;
    freeSpeakRecognizer.close();
  }

  private Call currentCall;

  @ReactMethod
  public void startAiStream(String url, String token, String json) {
    // 如果请求未被取消，且 currentCall 不为空，则取消请求
    if (currentCall != null && !currentCall.isCanceled()) {
      // Only one stream is live at a time: a new request cancels the previous one, which may then
      // report onAiStreamError through its onFailure.
      currentCall.cancel();
    }
    RequestBody requestBody = RequestBody.create(json, MediaType.parse("application/json"));

    Request request = new Request.Builder()
        .url(url)
        .addHeader("Authorization", "Bearer " + token)
        .addHeader("Content-Type", "application/json")
        .post(requestBody)
        .build();

    // A new client is built for each request, with retry on connection failure enabled.
    OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();

    // 新建请求
    currentCall = okHttpClient.newCall(request);
    // startNewAiStream is emitted before the request is queued, so JavaScript can reset its state
    // first.
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("startNewAiStream", "");

    // OkHttp runs these callbacks on its own background threads, not on the bridge thread.
    currentCall.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("onAiStreamError", "");
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The response is closed once read, or at once when it failed.
        try (response) {
          if (!response.isSuccessful()) {
            getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("onAiStreamError", "");
            return;
          }

          BufferedReader reader = new BufferedReader(
              new InputStreamReader(response.body().byteStream()));
          String line;
          String event = null;
          StringBuilder dataBuilder = new StringBuilder();

          // Parses server-sent events: an event: line sets the name, data: lines are trimmed and
          // joined with no separator, and a blank line emits the block. Example: the lines "event:
          // delta", "data: hi" and a blank line emit {event: delta, data: hi}.
          while ((line = reader.readLine()) != null) {
            if (line.startsWith("event:")) {
              event = line.substring("event:".length()).trim();
            } else if (line.startsWith("data:")) {
              dataBuilder.append(line.substring("data:".length()).trim());
            } else if (line.isEmpty()) {
              String data = dataBuilder.toString();
              dataBuilder.setLength(0); // 重置为空 StringBuilder

              // Blocks with no event line or no data are dropped, and a last block with no closing
              // blank line before the stream ends is never emitted.
              if (event != null && !data.isEmpty()) {
                try {
                  JSONObject jsonObject = new JSONObject();
                  jsonObject.put("event", event);
                  jsonObject.put("data", data);
                  getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class)
                      .emit("onAiStream", jsonObject.toString());
                } catch (JSONException e) {
                  // 忽略异常，继续处理
                }
              }
              // 空行结束一个事件，重置事件名
              event = null;
            }
          }
        }
      }
    });
  }

  @ReactMethod
  public void stopAiStream(Callback callback) {
    // Clearing currentCall means the next startAiStream has nothing to cancel. The callback
    // answers true whether or not a call was running.
    if (currentCall != null && !currentCall.isCanceled()) {
      currentCall.cancel();
      currentCall = null;
    }
    callback.invoke(true);
  }
}
