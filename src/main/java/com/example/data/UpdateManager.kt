/*
 * Checks a URL from the settings for a JSON update description, notifies the user of a newer
 * version, downloads the package file and hands it to the system installer. The expected order is
 * checkForUpdates, then showUpdateNotification, then downloadApk, then triggerInstall with the
 * file downloadApk returned. Only the shared OkHttpClient and the "dz_ephemeride_prefs" settings
 * link these steps. checkForUpdates and downloadApk make blocking calls through execute(), so they
 * must run off the main thread.
 */
package com.example.data

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.example.notification.EphemerisNotificationWorker
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateManager {
    private const val TAG = "UpdateManager"
    private const val UPDATE_NOTIFICATION_ID = 1002

    private val client = OkHttpClient()

    /**
     * Reads the update description from the "update_url" setting. Returns it only when its
     * versionCode is above the installed one; an empty setting means nothing is checked. Network
     * and parsing errors are thrown to the caller.
     */
    fun checkForUpdates(context: Context): AppUpdateInfo? {
        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        val url = prefs.getString("update_url", "") ?: ""
        if (url.isEmpty()) return null

        // use closes the response on every path, including the early null returns for a non-2xx
        // status or a missing body.
        val body = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.string() ?: return null
        }
        // JSONObject and the getInt and getString calls throw JSONException when the body is not
        // an object or a key is missing or has the wrong type; nothing here catches it.
        val json = JSONObject(body)
        val info = AppUpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            changeLog = json.getString("changeLog")
        )
        // getLongVersionCode yields a Long, and the Int versionCode is widened to compare with it.
        // A remote code of 42 against an installed 41 returns the info; 42 against 42 returns
        // null.
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        return if (info.versionCode > installed) info else null
    }

    fun showUpdateNotification(context: Context, info: AppUpdateInfo) {
        // On Android 8 and above a notification posted to a channel that does not exist is not
        // shown, so the channel is created first.
        EphemerisNotificationWorker.createNotificationChannel(context)

        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        // A missing or unknown language falls back to the French title, matching the default "fr".
        val title = when (prefs.getString("app_lang", "fr") ?: "fr") {
            "ar" -> "تحديث جديد متوفر: ${info.versionName}"
            "en" -> "New version available: ${info.versionName}"
            "ber" -> "Lqem amaynut yella: ${info.versionName}"
            else -> "Nouvelle version disponible : ${info.versionName}"
        }
        val builder = NotificationCompat.Builder(context, EphemerisNotificationWorker.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(info.changeLog)
            .setStyle(NotificationCompat.BigTextStyle().bigText(info.changeLog))
            .setAutoCancel(true)

        // Android 13+ requires the runtime notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the permission the method returns silently: nothing is posted and the caller
            // is not told.
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID makes a later update notification replace the earlier one rather than
        // stack.
        notificationManager.notify(UPDATE_NOTIFICATION_ID, builder.build())
    }

    /**
     * Downloads into filesDir/updates (shared through the FileProvider's file_paths.xml),
     * reporting progress from 0 to 1. Returns null on any failure.
     */
    fun downloadApk(context: Context, url: String, onProgress: (Float) -> Unit): File? {
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return null
                // -1 when the server sends no length; progress then jumps from 0 to 1.
                val total = body.contentLength()
                // Every download writes to the same update.apk, so only one downloaded package is
                // kept. mkdirs creates the updates directory on first use and does nothing when it
                // already exists.
                val file = File(File(context.filesDir, "updates").apply { mkdirs() }, "update.apk")
                onProgress(0f)
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            done += read
                            // Progress is the fraction of bytes written. For example, with a total
                            // of 4,000,000 bytes and 1,000,000 done, the callback receives 0.25.
                            // It is called on the calling thread after each read.
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                onProgress(1f)
                file
            }
        } catch (e: Exception) {
            // Any exception, including an I/O error midway through the stream, is logged and
            // turned into a null result.
            Log.e(TAG, "Failed to download update", e)
            null
        }
    }

    fun triggerInstall(context: Context, file: File) {
        // The authority, the package name plus ".fileprovider", must match the FileProvider
        // authority the app declares, and the file must lie under a path that provider exposes;
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; FLAG_ACTIVITY_NEW_TASK is
            // needed when context is not an Activity.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}
