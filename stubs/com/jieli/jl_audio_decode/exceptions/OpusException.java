// Stand-in for JieLi's jl_audio_decode library (not served).
package com.jieli.jl_audio_decode.exceptions;

public class OpusException extends Exception {
}
