// Stand-in for JieLi's jl_audio_decode library (not served): the encode-stream callback the project implements.
package com.jieli.jl_audio_decode.callback;

public interface OnEncodeStreamCallback {
    void onStart();

    void onEncodeStream(byte[] opus);

    void onComplete(String path);

    void onError(int code, String message);
}
