/*
 * One answer choice: its text, image, audio, and whether it is correct.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class OptionsData(
    val option: String,
    val img: String,
    val audio: String,
    val right: Boolean
) : Serializable {
}
