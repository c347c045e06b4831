/*
 * Runs the personal-profile requests: each public method passes a repository call to
 * loadServiceForHttpResponse and returns a SingleLiveEvent field that the block fills from the
 * response. All the methods share one MyPersonalRepository instance. Data moves from the
 * repository response, through its data or msg field, into the event, and on to whoever observes
 * it. Each method returns the same field on every call, so an observer attached on an earlier call
 * also receives the results of later calls.
 */
package com.privolor.lilyclub.mvvm

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import com.privolor.lilyclub.bean.AvatarData
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.QrCodeData
import com.privolor.lilyclub.mvvm.repository.MyPersonalRepository
import com.privolor.lilyclub.widget.appUpdate.updateV2.VersionData
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent
import java.io.File

/**
 * Lets the blocks below assign response fields straight into the events without the null-safety
 * lint check.
 */
@SuppressLint("NullSafeMutableLiveData")
class MyPersonalViewModel : BaseViewModel() {
    /**
     * Created once per ViewModel and used by every request method below.
     */
    private val repository = MyPersonalRepository()

    //获取头像数据
    private val avatars = SingleLiveEvent<List<AvatarData>>()

    private val errorMessage = SingleLiveEvent<String>()

    //个人信息
    private val personalData = SingleLiveEvent<PersonalData>()

    private val statusMessage = SingleLiveEvent<String>()

    //修改密码
    private val passwordResult = SingleLiveEvent<String>()

    private val tempMessage = SingleLiveEvent<String>()

    private val toastMessage = SingleLiveEvent<String>()

    //退出登录
    private val logoutResult = SingleLiveEvent<String>()

    private val loadingState = SingleLiveEvent<String>()

    private val noticeMessage = SingleLiveEvent<String>()

    private val hintMessage = SingleLiveEvent<String>()

    //生日
    private val birthdayResult = SingleLiveEvent<String>()

    //二维码的数据
    private val qrCodeData = SingleLiveEvent<QrCodeData>()

    //修改头像
    private val headImgResult = SingleLiveEvent<String>()

    //获取版本更新
    private val versionData = SingleLiveEvent<VersionData>()
    /**
     * 退出登录
     * @param userId => 用户ID
     */
    fun getForUserLogout(userId: String): LiveData<String> {
        loadServiceForHttpResponse {
            val response = repository.getUserLogout(userId)
            // The response's data field, not its msg, becomes the logout result.
            logoutResult.value = response.data
        }
        // Each call returns this same event, so one observer covers repeated logouts.
        return logoutResult
    }

    /**
     * 上传修改头像
     * */
    fun getHeadAvatar(path: File): LiveData<List<AvatarData>> {
        loadServiceForHttpResponse {
            // Uploads the given image file, and observers receive the avatar list from the
            // response.
            val response = repository.getAvatar(path)
            avatars.value = response.data
        }
        return avatars
    }

    /**
     * 获取二维码
     * */
    fun getQrCode(): LiveData<QrCodeData> {
        loadServiceForHttpResponse {
            val response = repository.getToQrCode()
            qrCodeData.value = response.data
        }
        return qrCodeData
    }

    /**
     * 设置密码提交
     * @param newPassword => 新密码
     * @param conPassword => 二次密码
     */
    fun getSubmitPassword(newPassword: String, conPassword: String): LiveData<String> {
        loadServiceForHttpResponse {
            // Both entries are passed on unchanged, and this method does not compare them.
            val response = repository.getStudyResetPassword(newPassword, conPassword)
            // Publishes the server's message rather than a data payload, so observers get text to
            // show.
            passwordResult.value = response.msg
        }
        return passwordResult
    }


    /**
     * 获取版本更新信息
     * */
    fun getVersion(): LiveData<VersionData> {
        loadServiceForHttpResponse {
            val version = repository.getVersion()
            // The version payload, not the message, is published for the update check.
            versionData.value = version.data
        }
        return versionData
    }

    /**根据需求刷新数据*/
    fun refreshInformation(baseInfoId: Long): LiveData<PersonalData> {
        loadServiceForHttpResponse {
            // The new PersonalData replaces whatever personalData held before.
            val personal = repository.getPersonal(baseInfoId)
            personalData.value = personal.data
        }
        return personalData
    }

    /**根据需求刷新生日数据*/
    fun updateBirthdayInformation(id: String, birthday: String): LiveData<String> {
        loadServiceForHttpResponse {
            val response = repository.changBirthday(id, birthday)
            // As with the password change, observers get the response's message text.
            birthdayResult.value = response.msg
        }
        return birthdayResult
    }

    /**根据需求刷新头像数据*/
    fun updateheadImgInformation(id: String, headImg: String): LiveData<String> {
        loadServiceForHttpResponse {
            val response = repository.changHeadImg(id, headImg)
            // Sends the image reference as a String and, unlike getHeadAvatar, publishes only the
            // message.
            headImgResult.value = response.msg
        }
        return headImgResult
    }



}
