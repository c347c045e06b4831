/*
 * Small helpers for the app's version, masked phone numbers, Wi-Fi state, JPEG bytes and DNS
 * lookups. The helpers without a Context argument use BaseApp's.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import com.core.lib_base.base.BaseApp
import java.io.ByteArrayOutputStream
import java.net.InetAddress

object AppUtils {

    /**
     * An empty string when the package has no versionName.
     */
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getAppVersionName(context: Context): String = getVersionName(context)

    /**
     * Shows the middle four digits of an 11-digit phone as ****, e.g. 138****1234; any other text
     * is returned as it is.
     */
    fun phoneEncrypt(phone: String): String = phone.replace(Regex("^(\\d{3})\\d{4}(\\d{4})$"), "$1****$2")

    fun isWifiConnected(): Boolean {
        val manager = BaseApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // Only an active, connected network of type Wi-Fi counts.
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // JPEG at quality 90, so any transparency is lost.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output)
        if (needRecycle) {
            // Recycled only after compressing; the caller must not use bmp afterwards.
            bmp.recycle()
        }
        return output.toByteArray()
    }

    /**
     * Blocking DNS lookup; throws when the host can't be resolved.
     */
    fun resolveHostIp(host: String): String = InetAddress.getByName(host).hostAddress ?: ""
}
