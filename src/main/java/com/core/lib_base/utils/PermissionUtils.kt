/*
 * Checks runtime permissions, shows a two-button confirmation dialog, and exposes fixed arrays of
 * permission names.
 */
package com.core.lib_base.utils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.Size
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun hasPermissions(
        context: Context,
        @Size(min = 1) vararg perms: String
    ): Boolean {
        // Stops at the first permission not granted; with no arguments the loop is skipped and the
        // result is true, since @Size is only a lint check.
        for (permission in perms) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    fun showConfirmDialog(
        context: Context,
        msg: String,
        launch:()->Unit
    ) {
        // Only the positive button runs launch; the negative button just lets the dialog dismiss.
        AlertDialog.Builder(context).setMessage(msg)
            .setNegativeButton("取消") { dialog, id ->
                // 取消时不做任何处理
            }
            .setPositiveButton("确定") { dialog, id ->
                launch()
            }
            .show()
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes it for every later
     * caller.
     */
    fun getBasicPermissions()= basicPermissions
    private val basicPermissions= arrayOf(
        WRITE_EXTERNAL_STORAGE, //写入外部存储:读写文件
        READ_EXTERNAL_STORAGE, //读取外部存储:读写文件
        CAMERA, //拍照权限
    )

    private val audioPermissions= arrayOf(
        WRITE_EXTERNAL_STORAGE, //写入外部存储:读写文件
        READ_EXTERNAL_STORAGE, //读取外部存储:读写文件
        RECORD_AUDIO,
        CAMERA, //拍照权限
    )
}
