/*
 * Checks a remote JSON config for a newer app build and decides whether to prompt the user.
 * fetchUpdateConfig downloads and parses the config off the main thread. hasUpdate and
 * shouldShowDialog then compare its versionCode with the installed one. shouldShowDialog also
 * reads the dismissal time that setDismissedTime stores in the same preferences file.
 */
package com.caldano.app.utils

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.caldano.app.data.models.UpdateConfig
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateManager {
    // The system property caldano.update.url points a run at another server.
    private val UPDATE_URL = System.getProperty("caldano.update.url") ?: "https://updates.example/raw/update-config"

    /**
     * Runs on the IO dispatcher, with 5 s limits on connect and read. Any failure yields null,
     * whether from a bad URL, a timeout or unparsable JSON, and both checks below treat null as no
     * update.
     */
    suspend fun fetchUpdateConfig(): UpdateConfig? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(UPDATE_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            
            val body = connection.inputStream.bufferedReader().readText()
            Gson().fromJson(body, UpdateConfig::class.java)
        } catch (e: Exception) {
            null
        } finally {
            try { connection?.disconnect() } catch(e: Exception) {}
        }
    }

    fun getCurrentVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The long version code is cut to Int, and if the lookup throws, 1 is returned
            // instead.
            PackageInfoCompat.getLongVersionCode(pInfo).toInt()
        } catch (e: Exception) {
            1
        }
    }

    fun hasUpdate(context: Context, config: UpdateConfig?): Boolean {
        if (config == null || !config.enabled) return false
        val current = getCurrentVersionCode(context)
        return config.versionCode > current
    }

    fun shouldShowDialog(context: Context, config: UpdateConfig?): Boolean {
        if (config == null || !config.enabled) return false
        val current = getCurrentVersionCode(context)
        // Same gate as hasUpdate: only a strictly higher remote versionCode goes on to the
        // cooldown check.
        if (config.versionCode <= current) return false
        
        if (config.forceUpdate) {
            return true
        }

        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        val lastDismissedTime = prefs.getLong("last_dismissed_time", 0L)
        // Hours become milliseconds, e.g. 24 gives 86,400,000. With no stored dismissal the saved
        // time is 0, so the elapsed time is the whole epoch time and any shorter cooldown passes.
        val cooldownMillis = config.laterCooldownHours * 60 * 60 * 1000L
        
        return (System.currentTimeMillis() - lastDismissedTime) > cooldownMillis
    }

    fun setDismissedTime(context: Context) {
        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously, and shouldShowDialog reads this key to start the
        // cooldown.
        prefs.edit().putLong("last_dismissed_time", System.currentTimeMillis()).apply()
    }
}
