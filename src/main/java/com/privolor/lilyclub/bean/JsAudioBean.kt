/*
 * Carries audio request fields: optional mode and text, a file name and a score coefficient.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation

@TypeAnnotation
data class JsAudioBean(
    val mode: String?,
    val text: String?,
    val audioFileName: String,
    val ScoreCoeff: Double
)
