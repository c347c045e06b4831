package com.privolor.lilyclub.bean

import results.TypeAnnotation
import java.io.Serializable

/**
 * 录制的语言信息
 */
@TypeAnnotation
data class LangData(
        val source: String,
        val name: String,
        val lang: String,
        val pauseNum: String,
        val replayNum: String,
        val lock: Boolean
) : Serializable
