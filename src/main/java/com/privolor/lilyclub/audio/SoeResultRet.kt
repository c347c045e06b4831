/*
 * Holds one pronunciation-scoring result that Gson fills from JSON, with each property bound to a
 * capitalised key through @SerializedName. Because every parameter has a default, Kotlin generates
 * a no-argument constructor, so keys absent from the JSON keep these defaults.
 */
package com.privolor.lilyclub.audio

import app.soe.SoeSentenceInfo
import app.soe.SoeWord
import com.google.gson.annotations.SerializedName

/**
 * Fluency defaults to -1.0 while the other scores default to 0.0, so a missing fluency can be told
 * apart from a real zero.
 */
data class SoeResultRet(
    @SerializedName("SessionId")
    var sessionId: String = "",
    @SerializedName("RequestId")
    var requestId: String = "",
    @SerializedName("PronAccuracy")
    var pronAccuracy: Double = 0.0,
    @SerializedName("PronFluency")
    var pronFluency: Double = -1.0,
    @SerializedName("PronCompletion")
    var pronCompletion: Double = 0.0,
    @SerializedName("AudioUrl")
    var audioUrl: String = "",
    @SerializedName("Words")
    var words: MutableList<SoeWord> = ArrayList(),
    @SerializedName("SuggestedScore")
    var suggestedScore: Double = 0.0,
    @SerializedName("SentenceInfoSet")
    var sentenceInfoSet: MutableList<SoeSentenceInfo> = ArrayList(),
    @SerializedName("Status")
    var status: String = "",

    /**
     * 课文的ID
     */
    @SerializedName("RefTextId")
    var refTextId: Int = -1,
    @SerializedName("KeyWordHits")
    var keywordHits: MutableList<Int> = ArrayList(),
    @SerializedName("UnKeyWordHits")
    var unKeyWordHits: MutableList<Int> = ArrayList()
)
