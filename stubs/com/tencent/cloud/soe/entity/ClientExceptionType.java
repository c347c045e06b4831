// Stand-in for the speech-evaluation SDK's client error codes.
package com.tencent.cloud.soe.entity;

public enum ClientExceptionType {
    AUDIO_RECORD_INIT_FAILED(-100, "AudioRecord init failed"),
    AUDIO_RECORD_START_FAILED(-101, "AudioRecord start failed"),
    AUDIO_RECORD_MULTIPLE_START(-102, "Oral evaluation is already running"),
    AUDIO_SOURCE_DATA_NULL(-104, "Audio data source is null"),
    AUDIO_EVALUTION_REQUEST_NULL(-105, "Oral evaluation request is null"),
    WEBSOCKET_NETWORK_FAILED(-106, "Websocket network failed"),
    ORAL_EVALUATION_CANCEL(-107, "Oral evaluation is cancelled"),
    UNKNOWN_ERROR(-1, "Unknown error");

    public final int code;
    public final String message;

    ClientExceptionType(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
