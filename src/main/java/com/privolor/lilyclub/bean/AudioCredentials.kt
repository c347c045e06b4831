/*
 * Holds the temporary secret id, secret key and session token.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation

@TypeAnnotation
data class AudioCredentials(
    val TmpSecretId: String,
    val TmpSecretKey: String,
    val Token: String
)
