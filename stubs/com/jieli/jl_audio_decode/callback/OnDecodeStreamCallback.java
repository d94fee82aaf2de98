// Stand-in for JieLi's jl_audio_decode library (not served): the decode-stream callback the project implements.
package com.jieli.jl_audio_decode.callback;

public interface OnDecodeStreamCallback {
    void onStart();

    void onDecodeStream(byte[] pcm);

    void onComplete(String path);

    void onError(int code, String message);
}
