/*
 * Holds the scores Gson reads for one phoneme of an assessment, mapping each property from the
 * capitalized JSON key in its SerializedName. Every constructor parameter has a default, so Kotlin
 * also emits a no-argument constructor, and keys absent from the JSON keep 0, 0.0, false or null.
 */
package app.soe

import com.google.gson.annotations.SerializedName

/**
 * 音素粒度的评测信息。
 */
data class PhoneInfo(
    /** 音素起始时间 */
    @SerializedName("MemBeginTime") var memBeginTime: Int = 0,

    /** 音素结束时间 */
    @SerializedName("MemEndTime") var memEndTime: Int = 0,

    /** 发音准确度 */
    @SerializedName("PronAccuracy") var pronAccuracy: Double = 0.0,

    /** 是否检测为重音 */
    @SerializedName("DetectedStress") var detectedStress: Boolean = false,

    /** 实际读出的音素/字 */
    @SerializedName("Phone") var phone: String? = null,

    /** 是否为重音 */
    @SerializedName("Stress") var stress: Boolean = false,

    /** 参考音素 */
    @SerializedName("ReferencePhone") var referencePhone: String? = null,

    /** 与 ReferencePhone 对应的字母/文字 */
    @SerializedName("ReferenceLetter") var referenceLetter: String? = null,

    /** 匹配标签 */
    @SerializedName("MatchTag") var matchTag: Int = 0,
) {
    /**
     * Labels differ from the property names (beginTime, endTime, rLetter), and null strings print
     * as null.
     */
    override fun toString(): String = buildString {
        append("SoePhoneInfo(")
        append("beginTime=$memBeginTime")
        append(", endTime=$memEndTime")
        append(", pronAccuracy=$pronAccuracy")
        append(", detectedStress=$detectedStress")
        append(", phone=$phone")
        append(", stress=$stress")
        append(", referencePhone=$referencePhone")
        append(", rLetter=$referenceLetter")
        append(", matchTag=$matchTag")
        append(')')
    }
}
