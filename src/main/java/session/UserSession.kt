/*
 * Stores the logged-in user's token, profile fields and settings in one private preferences file
 * and reads them back on every access, so all screens see the latest values. Writes use apply,
 * which updates memory at once and saves to disk in the background.
 */
package session

import android.content.Context
import android.content.SharedPreferences
import com.core.lib_base.base.BaseApp
import utils.AppUtils

/**
 * The logged-in user's session, kept in SharedPreferences so it survives app restarts.
 */
object UserSession {

    /**
     * Looked up through BaseApp on each access, so it works only after the application's onCreate.
     */
    private val prefs: SharedPreferences
        get() = BaseApp.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)

    private fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Putting null removes the key, so a null token reads back as null.
     */
    private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    var token: String?
        get() = getString("token")
        set(value) = putString("token", value)

    /**
     * Absent until set, and setting null removes it, so null and 0 stay distinct.
     */
    var userId: Int?
        get() = if (prefs.contains("userId")) prefs.getInt("userId", 0) else null
        set(value) {
            if (value == null) prefs.edit().remove("userId").apply() else prefs.edit().putInt("userId", value).apply()
        }

    /**
     * The name given at login; the headers show it as cnName.
     */
    var name: String?
        get() = getString("name")
        set(value) = putString("name", value)

    /**
     * Reads name; nothing writes cnName itself.
     */
    val cnName: String?
        get() = name

    var phone: String?
        get() = getString("phone")
        set(value) = putString("phone", value)

    var nickName: String?
        get() = getString("nickName")
        set(value) = putString("nickName", value)

    var headImg: String?
        get() = getString("headImg")
        set(value) = putString("headImg", value)

    /**
     * The verify state: written from the login result and by setVerifyState; 1 means verified.
     */
    var ifTrainer: Int
        get() = prefs.getInt("ifTrainer", 0)
        set(value) = prefs.edit().putInt("ifTrainer", value).apply()

    fun setVerifyState(state: Int) {
        ifTrainer = state
    }

    fun getCachedNickName(): String? = nickName

    fun setSex(sex: Int) = prefs.edit().putInt("sex", sex).apply()

    fun setIdCardName(idCardName: String?) = putString("idCardName", idCardName)

    fun getRealName(): String? = getString("idCardName")

    fun setIdCard(idCard: String?) = putString("idCard", idCard)

    fun getIdNumber(): String? = getString("idCard")

    fun setGameLockStatus(status: Int) = prefs.edit().putInt("gameLockStatus", status).apply()

    fun isPushEnabled(): Boolean = prefs.getBoolean("pushEnabled", true)

    fun setPushEnabled(enabled: Boolean) = prefs.edit().putBoolean("pushEnabled", enabled).apply()

    fun savePassword(password: String) = putString("password", password)

    /**
     * The phone with its middle four digits shown as ****, e.g. 138****1234.
     */
    fun getMaskedPhone(): String? = phone?.let { AppUtils.phoneEncrypt(it) }

    fun getUid(): Int? = userId

    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()

    /**
     * Removes every key. pushEnabled then reads as true again and ifTrainer as 0.
     */
    fun clear() = prefs.edit().clear().apply()

    fun logout() = clear()
}
