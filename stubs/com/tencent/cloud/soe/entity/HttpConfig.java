// Stand-in for the speech-evaluation SDK's connection settings.
package com.tencent.cloud.soe.entity;

public class HttpConfig {

    private final int httpConnectTimeout;
    private final int httpWriteTimeout;

    /** Both timeouts in milliseconds. */
    public HttpConfig(int httpConnectTimeout, int httpWriteTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
        this.httpWriteTimeout = httpWriteTimeout;
    }

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public int getHttpWriteTimeout() {
        return httpWriteTimeout;
    }
}
