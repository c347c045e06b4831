/*
 * One question page: its lock flag, question media, right and wrong feedback audio, and its
 * options; OptionsData must stay Serializable for this to serialize.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class PagerData(
    val id: String,
    val lock: Boolean,
    val questionImg: String,
    val questionAudio: String,
    val questionAudioCombine: String,
    val rightAudio: String,
    val errorAudio: String,
    val options: List<OptionsData>

) : Serializable {
}
