/*
 * Serializable holder of four String values; even finish is kept as a String.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class ResultLangData(
    val lastTime: String,
    val offset: String,
    val lastId: String,
    val finish: String
) : Serializable {
}
