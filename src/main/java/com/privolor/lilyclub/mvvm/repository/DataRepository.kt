/*
 * Groups network calls for an audio init fetch, JSON log reports, and multipart uploads of audio,
 * images and video, each run inside BaseRepository's apiCall. Every upload sends its file under
 * the form field "files". Image and video file names are built from the session uid and the
 * current time.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.network.BaseRepository
import api.ServerConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import session.UserSession
import utils.JsonUtils
import java.io.File

class DataRepository : BaseRepository() {


    suspend fun audioKey() = apiCall {
        NetworkApi.service.getAudioInit();
    }
    /**
     * 上报日志
     */
    suspend fun reportRecord(content:Any) = apiCall {
        val param = HashMap<String, Any>()
        param["context"] = content
        // When getUid returns null, the body carries only the context.
        UserSession.getUid()?.let { param["uid"] = it }
        val json = JsonUtils.bean2Json(param)
        val requestBody = NetworkApi.createRequestBody(json)
        // Posts to ServerConfig.logUrl, not to a fixed service path.
        NetworkApi.service.postToUrl(ServerConfig.logUrl, requestBody)
    }

    /**
     * 上传音频文件
     * @param audioBytes 音频字节数组
     * @param fileName 文件名
     * @param mimeType MIME类型，默认为"audio/wav"
     */
    suspend fun uploadAudio(
        audioBytes: ByteArray,
        fileName: String,
        mimeType: String = "audio/wav"
    ) = apiCall {
        // toMediaTypeOrNull returns null for a malformed mimeType, so the body goes out without a
        // content type instead of throwing.
        val body = audioBytes.toRequestBody(
            mimeType.toMediaTypeOrNull()
        )
        val filePart = MultipartBody.Part.createFormData(
            "files",
            fileName,
            body
        )
        NetworkApi.service.uploadMiscFile(filePart)
    }
    suspend fun uploadImage(app:String,file:File,mediaType: String,index: Int=0) = apiCall {
        val fileBody = file.asRequestBody(mediaType.toMediaTypeOrNull())
        // For example, uid 42 at time 1700000000000 with index 2 and a png file gives
        // 42_1700000000000_2.png. A null uid is printed as "null".
        val filedata = MultipartBody.Part.createFormData(
            "files",
            "${UserSession.getUid()}_${System.currentTimeMillis()}_${index}.${file.extension}",
            fileBody
        )
        NetworkApi.service.uploadImage(app,filedata)
    }

    suspend fun uploadVideo(app:String,file:File,mediaType: String) = apiCall {
        val fileBody = file.asRequestBody(mediaType.toMediaTypeOrNull())
        // Video names have no index, so two uploads in the same millisecond get the same name.
        val filedata = MultipartBody.Part.createFormData(
            "files",
            "${UserSession.getUid()}_${System.currentTimeMillis()}.${file.extension}",
            fileBody
        )
        NetworkApi.service.uploadMiscWithHeader(app,filedata)
    }
}
