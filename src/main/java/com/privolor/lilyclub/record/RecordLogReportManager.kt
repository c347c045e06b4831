/*
 * Collects timestamped log lines about recording, resolved network IPs, permission results and app
 * foreground/background changes, and sends them in batches through DataRepository().reportRecord
 * on an IO coroutine. initialize must run first, because it registers the lifecycle tracker and
 * fills the permission table that logPermissionResult reads. Two plain lists with no locking act
 * as buffers. pendingLogs fills from log and empties only on a flush, while batchLogs fills from
 * lifecycle events and empties at 20 entries or on an immediate request.
 */
package com.privolor.lilyclub.record

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privolor.lilyclub.mvvm.repository.DataRepository
import com.core.lib_base.base.BaseApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import session.UserSession
import utils.Logger

object RecordLogReportManager {
    private val tag = RecordLogReportManager::class.java.simpleName
    /**
     * Maps a permission to a pair of log type and display label. Both storage permissions share
     * one type, so a result covering both yields two lines with the same type.
     */
    private val permissionNames = hashMapOf<String, Pair<String, String>>()
    private val pendingLogs = mutableListOf<String>()
    private val batchLogs = mutableListOf<String>()

    fun initialize() {
        BaseApp.instance.registerActivityLifecycleCallbacks(
            ForegroundTracker()
        )
        permissionNames[Manifest.permission.RECORD_AUDIO] = "permission-microphone" to "麦克风"
        permissionNames[Manifest.permission.CAMERA] = "permission-camera" to "相机"
        permissionNames[Manifest.permission.READ_PHONE_STATE] = "permission-deviceStatus" to "设备状态"
        permissionNames[Manifest.permission.WRITE_EXTERNAL_STORAGE] = "permission-storage" to "存储"
        permissionNames[Manifest.permission.READ_EXTERNAL_STORAGE] = "permission-storage" to "存储"
    }

    /**
     * Every call queues the line. With flush true, the whole queue, this line included, is sent as
     * one batch; lines logged without a later flush stay queued.
     */
    fun log(type: String, message: String, flush: Boolean = false) {
        val log = formatLog("record-$type", message)
        pendingLogs.add(log)
        Logger.d(this.tag, log)
        if (flush) {
            // The queue is copied before clearing because reportLogs reads the list later on
            // another thread.
            val logs = mutableListOf<String>()
            logs.addAll(pendingLogs)
            pendingLogs.clear()
            reportLogs(logs)
            Logger.d(this.tag, logs.toString())
        }
    }

    fun reportNetworkIp(host: String, ipName: String) {
        val log = formatLog("network-ip", "$host->$ipName")
        reportLogs(listOf(log))
    }

    /**
     * Permissions missing from the table are dropped, so an all-unknown list still sends an empty
     * batch. Example: denied true with CAMERA gives "permission-camera|拒绝-相机|<millis>".
     */
    fun logPermissionResult(denied: Boolean, perms: List<String>) {
        val logs = perms.flatMap {
            permissionNames[it]?.let { name ->
                val log = formatLog(name.first, "${if (denied) "拒绝-" else "允许-"}${name.second}")
                Logger.d(this.tag, log)
                listOf(log)
            } ?: emptyList()
        }
        reportLogs(logs)
    }

    private fun bufferLog(type: String, value: String, immediate: Boolean = false) {
        batchLogs.add(formatLog(type, value))
        // Example: with 19 lines buffered, the next call makes 20 and all 20 are sent together.
        if (immediate || batchLogs.size >= 20) {
            val logs = mutableListOf<String>()
            logs.addAll(batchLogs)
            batchLogs.clear()
            reportLogs(logs)
        }
    }

    /**
     * The type and value are not escaped, so a "|" inside value makes the fields ambiguous.
     */
    private fun formatLog(type: String, value: String) = "$type|$value|${System.currentTimeMillis()}"

    private fun reportLogs(log: List<String>) {
        GlobalScope.launch(Dispatchers.IO) {
            // A failed send is only logged, and that batch is lost.
            kotlin.runCatching {
                DataRepository().reportRecord(log)
            }.getOrElse { Logger.e(tag, it.message) }
        }
    }

    class ForegroundTracker : Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities that have been started but not yet stopped.
         */
        private var startedCount = 0
        private var foreground = true
        private var firstLaunch = true
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {
            // A count of zero before this start means no activity was visible, so the app just
            // came to the foreground. Every start is counted; transitions are reported only while
            // a user is logged in.
            if (startedCount == 0 && UserSession.isLoggedIn()) {
                bufferLog("app-DidEnterForeground", "已从后台进入前台", false)
            }
            startedCount++
            foreground = true
            firstLaunch = false
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) {
                // The background event is sent immediately, carrying any buffered foreground
                // events with it.
                if (UserSession.isLoggedIn()) bufferLog("app-DidEnterBackground", "已经从前台进入后台", true)
                foreground = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

    }
}
