// Stand-in for the speech-evaluation SDK's error from the evaluation service.
package com.tencent.cloud.soe.entity;

public class ServerException extends Exception {

    private final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ServerException(code=" + code + ", message=" + getMessage() + ")";
    }
}
