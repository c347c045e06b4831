/*
 * Decides whether the server offers a newer version than the installed one. It returns that
 * version name, or null when there is none or it isn't newer.
 */
package com.privolor.lilyclub.widget.appUpdate

import com.core.lib_base.base.BaseApp
import com.core.lib_base.data.bean.ApiResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privolor.lilyclub.widget.appUpdate.updateV2.VersionData
import e2.UpdateParser
import utils.AppUtils

/**
 * Reads the version reply (ApiResponse<VersionData>) for the update check. Versions compare part by part as
 * numbers, so "1.10.0" is newer than "1.9.2".
 */
class AppUpdateHandler : UpdateParser {

    override fun parse(json: String): String? {
        // The TypeToken keeps the generic type so that data is read as VersionData.
        val reply: ApiResponse<VersionData> = Gson().fromJson(json, object : TypeToken<ApiResponse<VersionData>>() {}.type)
        val version = reply.data?.version ?: return null
        return version.takeIf { isNewer(it, AppUtils.getVersionName(BaseApp.getContext())) }
    }

    private fun isNewer(server: String, installed: String): Boolean {
        val serverParts = server.split('.')
        val installedParts = installed.split('.')
        for (i in 0 until maxOf(serverParts.size, installedParts.size)) {
            // Missing or non-numeric parts count as 0. So "2.0" equals "2.0.0" and gives false,
            // and "1.2-beta" compares as 1.0.
            val s = serverParts.getOrNull(i)?.toIntOrNull() ?: 0
            val n = installedParts.getOrNull(i)?.toIntOrNull() ?: 0
            if (s != n) return s > n
        }
        return false
    }
}
