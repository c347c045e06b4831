/*
 * Describes one word of a scored sentence: its time span, accuracy and fluency, the word and its
 * reference word, match and keyword tags, and per-phoneme PhoneInfo entries, filled by Gson from
 * capitalized JSON keys.
 */
package app.soe

import com.google.gson.annotations.SerializedName

/**
 * All parameters are defaulted, so absent keys leave zeros for numbers and null for text and
 * lists.
 */
data class SoeWord(
    @SerializedName("MemBeginTime")  val memBeginTime: Int = 0, // 起始时刻
    @SerializedName("MemEndTime")  val memEndTime: Int = 0,     // 终止时刻
    @SerializedName("PronAccuracy")  val pronAccuracy: Double = 0.0, // 发音准确度
    @SerializedName("PronFluency")  val pronFluency: Double = 0.0, // 发音流利度
    @SerializedName("Word")  var word: String? = null, // 单词
    @SerializedName("MatchTag")  val matchTag: Int = 0, // 匹配标记
    @SerializedName("PhoneInfos")  var phoneInfos: MutableList<PhoneInfo>? = null, // 音素得分
    @SerializedName("ReferenceWord")  var referenceWord: String? = null, // 参考词
    @SerializedName("KeywordTag")  val keywordTag: Int = 0, // 关键词标志位
) {
    /**
     * The time fields are labelled beginTime and endTime, not by their property names.
     */
    override fun toString(): String {
        return "SoeWord(beginTime=$memBeginTime, " +
                "endTime=$memEndTime, " +
                "pronAccuracy=$pronAccuracy, " +
                "pronFluency=$pronFluency, " +
                "word=$word, " +
                "matchTag=$matchTag, " +
                "phoneInfos=$phoneInfos, " +
                "referenceWord=$referenceWord, " +
                "keywordTag=$keywordTag)"
    }
}
