/*
 * Turns a speech-evaluation JSON response into a SoeResultRet. It returns null for blank text,
 * unparsable JSON or a JSON null. Status comes from the response code and finalResult, and both id
 * fields come from voiceId. Before values are copied, normalize replaces null lists and strings in
 * the sentence, its words and their phones with empty ones, so readers can iterate without null
 * checks. When the response has no result, a placeholder sentence with -1 ids and fluency is used
 * instead.
 */
package com.privolor.lilyclub.audio

import app.soe.RawResponse
import app.soe.SoeSentenceInfo
import app.soe.SoeWord
import com.google.gson.Gson

object SoeResultParser {

    fun parse(jsonText: String?): SoeResultRet? {
        if (jsonText.isNullOrBlank()) return null
        // Any Exception from Gson yields null, and the elvis covers fromJson returning null for
        // JSON null.
        val rawResponse = try {
            Gson().fromJson(jsonText, RawResponse::class.java)
        } catch (e: Exception) {
            return null
        } ?: return null

        val soeResult = SoeResultRet()
        // A nonzero code means Failed whatever finalResult is. Code 0 with finalResult 1 gives
        // Finished, and code 0 with any other finalResult gives Evaluating.
        soeResult.status = if (rawResponse.code != 0) "Failed"
        else if (rawResponse.finalResult == 1) "Finished"
        else "Evaluating"
        soeResult.audioUrl = ""
        // requestId and sessionId both take voiceId, or an empty string when it is absent.
        soeResult.requestId = rawResponse.voiceId ?: ""
        soeResult.sessionId = rawResponse.voiceId ?: ""

        rawResponse.result?.let {
            normalize(it)
            soeResult.keywordHits = it.keyWordHits ?: ArrayList()
            soeResult.unKeyWordHits = it.unKeyWordHits ?: ArrayList()
            soeResult.pronAccuracy = it.pronAccuracy
            soeResult.pronCompletion = it.pronCompletion
            soeResult.pronFluency = it.pronFluency
            soeResult.refTextId = it.refTextId
            soeResult.suggestedScore = it.suggestedScore
            soeResult.words = it.words ?: ArrayList()
            // The parsed sentence object itself becomes the single list element, so its fields are
            // the same ones the top-level values were copied from.
            soeResult.sentenceInfoSet = mutableListOf(it)
        } ?: run {
            // 没有 result 时给默认值
            soeResult.refTextId = -1
            soeResult.pronFluency = -1.0
            val info = SoeSentenceInfo()
            normalize(info)
            info.sentenceId = -1
            info.refTextId = -1
            info.pronFluency = -1.0
            soeResult.sentenceInfoSet = mutableListOf(info)
        }

        return soeResult
    }

    /**
     * 读几个字段赋个空值, 防止 NPE
     */
    private fun normalize(info: SoeSentenceInfo) {
        info.also { sentence ->
            sentence.words = sentence.words ?: ArrayList()
            sentence.keyWordHits = sentence.keyWordHits ?: ArrayList()
            sentence.unKeyWordHits = sentence.unKeyWordHits ?: ArrayList()
            // Each word is normalized in turn, which also fills the null strings of its phones.
            sentence.words?.forEach { normalize(it) }
        }
    }

    /**
     * 读几个字段赋个空值, 防止 NPE
     */
    private fun normalize(word: SoeWord) {
        word.word = word.word ?: ""
        word.referenceWord = word.referenceWord ?: ""
        word.phoneInfos = word.phoneInfos ?: ArrayList()
        word.phoneInfos?.forEach {
            it.phone = it.phone ?: ""
            it.referencePhone = it.referencePhone ?: ""
            it.referenceLetter = it.referenceLetter ?: ""
        }
    }
}
