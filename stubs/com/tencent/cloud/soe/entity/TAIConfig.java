// Stand-in for the speech-evaluation SDK's evaluation settings and their builder.
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;

import java.util.Map;

public class TAIConfig {

    private int appID;
    private String secretID;
    private String secretKey;
    private String token;
    private Map<String, Object> apiParams;
    private boolean enableVAD;
    private long vadInterval;
    private int vadDBThreshold;
    private boolean stopOnVadDetected;
    private TAIPcmDataSource dataSource;
    private int connectTimeout;

    public int getAppID() { return appID; }

    public String getSecretID() { return secretID; }

    public String getSecretKey() { return secretKey; }

    public String getToken() { return token; }

    public Map<String, Object> getApiParams() { return apiParams; }

    public boolean isEnableVAD() { return enableVAD; }

    public long getVadInterval() { return vadInterval; }

    public int getVadDBThreshold() { return vadDBThreshold; }

    public boolean isStopOnVadDetected() { return stopOnVadDetected; }

    public TAIPcmDataSource getDataSource() { return dataSource; }

    /** Milliseconds. */
    public int getConnectTimeout() { return connectTimeout; }

    public static class Builder {
        private final TAIConfig config = new TAIConfig();

        public Builder appID(int appID) { config.appID = appID; return this; }

        public Builder secretID(String secretID) { config.secretID = secretID; return this; }

        public Builder secretKey(String secretKey) { config.secretKey = secretKey; return this; }

        public Builder token(String token) { config.token = token; return this; }

        public Builder apiParams(Map<String, Object> apiParams) { config.apiParams = apiParams; return this; }

        public Builder enableVAD(boolean enableVAD) { config.enableVAD = enableVAD; return this; }

        public Builder vadInterval(long vadInterval) { config.vadInterval = vadInterval; return this; }

        public Builder vadDBThreshold(int vadDBThreshold) { config.vadDBThreshold = vadDBThreshold; return this; }

        public Builder stopOnVadDetected(boolean stopOnVadDetected) { config.stopOnVadDetected = stopOnVadDetected; return this; }

        public Builder dataSource(TAIPcmDataSource dataSource) { config.dataSource = dataSource; return this; }

        public Builder connectTimeout(int connectTimeout) { config.connectTimeout = connectTimeout; return this; }

        public TAIConfig build() { return config; }
    }
}
