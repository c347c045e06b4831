// Stand-in for the speech-evaluation SDK's account data: app id, temporary secret id and token.
package com.tencent.cloud.soe.entity;

public class UserInfo {

    private final int appId;
    private final String secretId;
    private final String token;

    public UserInfo(int appId, String secretId, String token) {
        this.appId = appId;
        this.secretId = secretId;
        this.token = token;
    }

    public int getAppId() {
        return appId;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getToken() {
        return token;
    }
}
