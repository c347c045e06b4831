/*
 * Models one top-level JSON message from the SDK; Gson fills it by the lowercase keys, and missing
 * keys leave code and finalResult at 0 and the rest null.
 */
package app.soe

import com.google.gson.annotations.SerializedName

/**
 * SOE SDK 推送的原始 JSON 响应：顶层为 {code, message, voice_id, result, final}。
 */
data class RawResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("voice_id") val voiceId: String? = null,
    @SerializedName("result") val result: SoeSentenceInfo? = null,
    @SerializedName("final") val finalResult: Int = 0,
) {
    /**
     * The nested result prints through its own toString.
     */
    override fun toString(): String = buildString {
        append("SoeRawResponse(")
        append("code=$code")
        append(", message=$message")
        append(", voiceId=$voiceId")
        append(", result=$result")
        append(", finalResult=$finalResult")
        append(')')
    }
}
