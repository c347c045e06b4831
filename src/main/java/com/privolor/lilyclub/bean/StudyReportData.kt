/*
 * Serializable report pairing a ScoreData with three ResultLangData sections.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class StudyReportData(
    val score: ScoreData,
    val zh: ResultLangData,
    val en: ResultLangData,
    val option: ResultLangData
) : Serializable
