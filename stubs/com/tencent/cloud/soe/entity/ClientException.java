// Stand-in for the speech-evaluation SDK's client-side error.
package com.tencent.cloud.soe.entity;

public class ClientException extends Exception {

    public final int code;

    public ClientException(ClientExceptionType type) {
        this(type, type.message);
    }

    public ClientException(ClientExceptionType type, String message) {
        super(message);
        this.code = type.code;
    }

    @Override
    public String toString() {
        return "ClientException(code=" + code + ", message=" + getMessage() + ")";
    }
}
