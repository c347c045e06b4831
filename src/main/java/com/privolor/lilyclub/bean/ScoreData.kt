/*
 * Serializable score summary: score, right and question counts, star count, and a time string.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class ScoreData(
    val score: Int,
    val rightNum: Int,
    val questionNum: Int,
    val star: Int,
    val time: String
) : Serializable {
}
