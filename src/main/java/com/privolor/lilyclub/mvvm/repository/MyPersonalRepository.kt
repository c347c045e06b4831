/*
 * Wraps the profile, password, avatar, QR code, logout and version calls in the inherited request
 * block and returns each ApiResponse from a suspend function. The JSON-body methods share one
 * path: build a string map, serialize it with JsonUtils, wrap it with
 * NetworkApi.createRequestBody, then call the service. The avatar upload builds a multipart part
 * instead. Nothing is kept between calls.
 */
package com.privolor.lilyclub.mvvm.repository

import api.ServerConfig
import com.privolor.lilyclub.bean.AvatarData
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.QrCodeData
import com.privolor.lilyclub.http.NetworkApi
import com.privolor.lilyclub.widget.appUpdate.updateV2.VersionData
import com.core.lib_base.base.BaseApp
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import session.UserSession
import utils.AppUtils
import utils.JsonUtils
import java.io.File

class MyPersonalRepository : BaseRepository() {

    /**
     * Sends only the id and the new birthday to the same updateStudy endpoint that changHeadImg
     * uses, so each call changes one field.
     */
    suspend fun changBirthday(id: String, birthday: String): ApiResponse<String> {
        return request {
            val hashMap = HashMap<String, String>()
            hashMap["id"] = id
            hashMap["birthday"] = birthday
            val json = JsonUtils.bean2Json(hashMap)
            val body = NetworkApi.createRequestBody(json)
            NetworkApi.service.updateStudy(body)
        }
    }

    /**
     * For id "7" and headImg "a.png", the serialized body holds only those two keys and goes to
     * updateStudy, as the birthday change does.
     */
    suspend fun changHeadImg(id: String, headImg: String): ApiResponse<String> {
        return request {
            val hashMap = HashMap<String, String>()
            hashMap["id"] = id
            hashMap["headImg"] = headImg
            val json = JsonUtils.bean2Json(hashMap)
            val body = NetworkApi.createRequestBody(json)
            NetworkApi.service.updateStudy(body)
        }
    }

    //上传头像
    suspend fun getAvatar(file: File): ApiResponse<List<AvatarData>> {
        return request {
            val requestFile = RequestBody.create(
                "multipart/form-data".toMediaTypeOrNull(), file
            )
            // The server gets the file under the form field "files". Its name joins the session
            // user id, the current time in milliseconds and the file extension, so user 42 sending
            // photo.jpg at time 1000 becomes "42_1000.jpg".
            val part = MultipartBody.Part.createFormData(
                "files",
                UserSession.userId.toString() + "_" + System.currentTimeMillis() + "." + file.extension,
                requestFile
            )

            // The upload URL comes from ServerConfig on each call.
            NetworkApi.service.uploadAvatar(ServerConfig.uploadUrl, part)
        }
    }

    /**
     * 获取个人信息
     */
    suspend fun getPersonal(id: Long): ApiResponse<PersonalData> {
        return request {
            NetworkApi.service.getStudySelect(id)
        }
    }

    /**
     * 更改密码
     */
    suspend fun getStudyResetPassword(newPassword: String, conPassword: String): ApiResponse<String> {
        // Both passwords are sent as given, and nothing here checks that they match.
        return request {
            val hashMap = HashMap<String, String>()
            hashMap["newPassword"] = newPassword
            hashMap["conPassword"] = conPassword
            val json = JsonUtils.bean2Json(hashMap)
            val body = NetworkApi.createRequestBody(json)
            NetworkApi.service.updatePassword(body)
        }
    }

    /**
     * qrCode
     */
    suspend fun getToQrCode(): ApiResponse<QrCodeData> {
        return request {
            NetworkApi.service.getLevelAddress()
        }
    }

    /**
     * 退出登录
     */
    suspend fun getUserLogout(userId: String): ApiResponse<String> {
        return request {
            NetworkApi.service.logout(userId)
        }
    }


    /**
     * 检查更新
     */
    suspend fun getVersion(): ApiResponse<VersionData> {
        return request {
            // Reads the installed app's version name through the application instance and sends it
            // with a fixed second argument of 1.
            val versionName = AppUtils.getVersionName(BaseApp.instance)//版本号

            NetworkApi.service.getVersion(versionName, 1)
        }
    }
}
