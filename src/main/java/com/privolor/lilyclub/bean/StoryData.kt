/*
 * A story with zh and en LangData, question pages and a StudyReportData result; every nested type
 * must be Serializable for it to serialize.
 */
package com.privolor.lilyclub.bean

import java.io.Serializable

data class StoryData(
    val id: String,
    val name: String,
    val cover: String,
    val sort: String,
    val zh: LangData,
    val en: LangData,
    val paper: List<PagerData>,
    val result: StudyReportData
    ) : Serializable {
}
