/*
 * Pairs temporary audio credentials with a request, user and expiry time, and offers an expiry
 * check and a short fingerprint.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation

@TypeAnnotation
data class AudioKey(
    val RequestId: String,
    val ExpiredTime: Long,
    val Credentials: AudioCredentials,
    val userId: String
) {

    fun getCredentialFingerprint(): String {
        return Credentials.Token.take(6) + "_" + Credentials.TmpSecretId.takeLast(6)
    }


    fun isExpired(): Boolean {
        // ExpiredTime is read as seconds and compared with epoch milliseconds; zero or negative
        // never expires.
        return ExpiredTime > 0 && System.currentTimeMillis() >= ExpiredTime * 1000
    }
}
