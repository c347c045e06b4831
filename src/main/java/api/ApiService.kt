/*
 * Declares the app's backend calls as a Retrofit interface, where each suspend function becomes
 * one HTTP request and every result comes back wrapped in ApiResponse. Relative paths resolve
 * against the base URL the Retrofit instance is built with. The two @Url methods instead take a
 * full address from the caller. The upload calls send a single multipart part. Most write calls
 * take a RequestBody that the caller builds, so the caller also chooses its content type and
 * encoding. An app header set here is kept by HeaderInterceptor rather than overwritten.
 */
package api

import com.privolor.lilyclub.bean.AudioKey
import com.privolor.lilyclub.bean.AvatarData
import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.QrCodeData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.widget.appUpdate.updateV2.VersionData
import com.core.lib_base.data.bean.ApiResponse
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * 【API服务接口】
 */
interface ApiService {

    // ==================== 文件上传接口 ====================
    /**
     * 上传图片文件，header app 由调用方传入
     */
    @Multipart
    @POST("api/imgup/img/upload/neverexpire")
    suspend fun uploadImage(
        @Header("app") app: String,
        @Part part: MultipartBody.Part
    ): ApiResponse<List<JsonObject>>

    /**
     * 上传故事
     */
    @POST("api/exam/story/upload")
    suspend fun uploadStory(
        @Body body: RequestBody,

    ): ApiResponse<String>

    /**
     * 更新用户头像，会添加 header app=u_av
     */
    @POST
    @Headers("app:u_av")
    @Multipart
    suspend fun uploadAvatar(
        @Url url: String,
        @Part part: MultipartBody.Part
    ): ApiResponse<List<AvatarData>>

    /**
     * This call takes no parameters and returns the AudioKey unwrapped from ApiResponse.
     */
    @GET("api/imgup/audio/tencent/init")
    suspend fun getAudioInit(): ApiResponse<AudioKey>

    /**
     * 上传杂项文件
     */
    @Multipart
    @POST("api/imgup/misc/upload/neverexpire")
    suspend fun uploadMiscFile(
        @Part part: MultipartBody.Part
    ): ApiResponse<List<JsonObject>>

    /**
     * 上传杂项文件，header app 由调用方传入
     */
    @Multipart
    @POST("api/imgup/misc/upload/neverexpire")
    suspend fun uploadMiscWithHeader(
        @Header("app") app: String,
        @Part part: MultipartBody.Part
    ): ApiResponse<List<JsonObject>>


    // ==================== API ====================
    @GET("api/cmscore/equipment/v/up")
    suspend fun getVersion(
        @Query("version") version: String,
        @Query("osType") osType: Int
    ): ApiResponse<VersionData>

    /**
     * Retrofit sends the RequestBody unchanged, so the caller must build the login payload and set
     * its media type.
     */
    @POST("api/usercenter/user/app/login")
    suspend fun login(
        @Body body: RequestBody
    ): ApiResponse<LoginData>

    @POST("api/usercenter/user/logout")
    @FormUrlEncoded
    suspend fun logout(
        @Field("userId") userId: String
    ): ApiResponse<String>

    /**
     * 获取二维码等级和地址
     */
    @GET("api/usercenter/user/core/level/address")
    suspend fun getLevelAddress(): ApiResponse<QrCodeData>

    /**
     * 获取故事列表
     */
    @GET("api/exam/story/list")
    suspend fun getStoryList(
    ): ApiResponse<List<StoryData>>

    /**
     * 获取故事信息
     */
    @GET("api/exam/story/info")
    suspend fun getStoryInfo(
        @Query("storyId") storyId: String
    ): ApiResponse<StoryData>

    /**
     * 更新学生信息
     */
    @POST("api/study/update")
    suspend fun updateStudy(
        @Body body: RequestBody
    ): ApiResponse<String>

    /**
     * userId fills the {userId} path segment and is written as its decimal string, for example 42
     * becomes api/study/select/42.
     */
    @GET("api/study/select/{userId}")
    suspend fun getStudySelect(
        @Path("userId") userId: Long
    ): ApiResponse<PersonalData>

    /**
     * Both phone and captcha go out as query parameters, so they appear in the request URL.
     */
    @GET("api/usercenter/common/verifyCode")
    suspend fun getVerifyCode(
        @Query("phone") phone: String,
        @Query("captcha") captcha: String
    ): ApiResponse<String>

    /**
     * Unlike getVerifyCode, this call sends only the phone number, with no captcha.
     */
    @GET("api/usercenter/common/forget/pw/verifycode")
    suspend fun getForgetPasswordCode(
        @Query("phone") phone: String
    ): ApiResponse<String>

    /**
     * The caller builds the body, so the server's field names are set where the RequestBody is
     * created.
     */
    @POST("api/usercenter/common/forget/password")
    suspend fun forgetPassword(
        @Body body: RequestBody
    ): ApiResponse<String>

    @POST("api/usercenter/user/idCard/verify")
    suspend fun verifyIdCard(
        @Body body: RequestBody
    ): ApiResponse<String>

    @POST("api/usercenter/user/update/password")
    suspend fun updatePassword(
        @Body body: RequestBody
    ): ApiResponse<String>

    @POST
    suspend fun postToUrl(
        @Url url: String,
        @Body body: RequestBody
    ): ApiResponse<String>

}
