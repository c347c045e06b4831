// Stand-in for the speech-evaluation SDK's credential provider: hands the secret key that signs a request.
package com.tencent.cloud.soe.auth;

public abstract class AbsCredentialProvider {

    /** The secret key paired with the secret id that UserInfo carries. */
    public abstract String getSecretKey();
}
