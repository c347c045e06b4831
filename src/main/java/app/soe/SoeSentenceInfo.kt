/*
 * Holds one sentence's pronunciation scores as Gson reads them from JSON with capitalized keys,
 * each key bound to a property by its annotation; the words arrive as SoeWord objects and keyword
 * hits as integer lists.
 */
package app.soe

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an absent key leaves -1 for the ids and fluency, 0.0 for other
 * scores and null for lists.
 */
data class SoeSentenceInfo(
    @SerializedName("SentenceId")  var sentenceId: Int = -1,
    @SerializedName("Words")  var words: MutableList<SoeWord>? = null,
    @SerializedName("PronAccuracy")  val pronAccuracy: Double = 0.0,
    @SerializedName("PronFluency")  var pronFluency:Double=-1.0,
    @SerializedName("PronCompletion")  val pronCompletion: Double = 0.0,
    @SerializedName("SuggestedScore")  val suggestedScore: Double = 0.0, // 获取总体打分
    @SerializedName("RefTextId")  var refTextId: Int = -1,
    @SerializedName("KeyWordHits")  var keyWordHits: MutableList<Int>? = null, // 关键词集合
    @SerializedName("UnKeyWordHits")  var unKeyWordHits: MutableList<Int>? = null, // 非关键词集合
) {
    /**
     * Prints the fields in constructor order; each word prints through SoeWord.toString.
     */
    override fun toString(): String {
        return "SoeSentenceInfo(sentenceId=$sentenceId, " +
                "words=$words, " +
                "pronAccuracy=$pronAccuracy, " +
                "pronFluency=$pronFluency, " +
                "pronCompletion=$pronCompletion, " +
                "suggestedScore=$suggestedScore, " +
                "refTextId=$refTextId, " +
                "keyWordHits=$keyWordHits, " +
                "unKeyWordHits=$unKeyWordHits)"
    }
}
