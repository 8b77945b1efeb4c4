/*
 * Downloads an update package on a background thread into app-private storage and later opens the
 * system installer for it. startDownload writes shared volatile state that the page can poll
 * through isDownloadInProgress and getProgress. The update counts as ready only once the finished
 * download has been renamed to update.apk, so isUpdateReady and installCurrentUpdate both depend
 * on that file existing.
 */
package id.calrivik.traintracker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pembaruan di dalam aplikasi: mengunduh APK ke penyimpanan aplikasi, progres, lalu membuka installer.
 */
object UpdateManager {

    private const val APK_FILE_NAME = "update.apk"

    /**
     * Set before the thread starts, so a poll right after startDownload already sees true; cleared
     * in finally whether the download succeeds or fails.
     */
    @Volatile
    private var downloading = false

    /**
     * A percentage from 0 to 100; it stays 0 until the end when the server sends no length.
     */
    @Volatile
    private var progress = 0

    private fun apkFile(context: Context) = File(context.filesDir, APK_FILE_NAME)

    fun startDownload(activity: Activity, url: String) {
        // A call made while a download is running is ignored, even when it names a different URL.
        if (downloading) return
        downloading = true
        progress = 0
        val target = apkFile(activity)
        // Unduhan ditulis ke berkas sementara, baru menjadi pembaruan setelah lengkap
        val partial = File(target.path + ".part")
        // Removing the old package first keeps isUpdateReady false during the download and after a
        // failure.
        target.delete()
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.setRequestProperty("User-Agent", "KAITelemetriGPS-Android")
                // Any status other than 200 goes to the catch, which removes the partial file.
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                // This is -1 when the length is unknown; the check below then skips progress
                // updates.
                val total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Integer division truncates: for example, 8192 of 20000 bytes gives
                            // 819200 / 20000 = 40.
                            if (total > 0) progress = (done * 100 / total).toInt()
                        }
                    }
                }
                // renameTo reports failure by returning false rather than throwing, so the result
                // is turned into an exception here.
                if (!partial.renameTo(target)) throw IOException("Gagal menyimpan pembaruan")
                progress = 100
            } catch (e: Exception) {
                // Every failure ends here: the partial file is removed and progress goes back to
                // 0, so a poller sees no download and 0.
                Log.w("UpdateManager", "Unduhan pembaruan gagal: ${e.message}")
                partial.delete()
                progress = 0
            } finally {
                downloading = false
            }
        }.start()
    }

    fun isDownloadInProgress(): Boolean = downloading

    fun getProgress(): Int = progress

    fun isUpdateReady(context: Context): Boolean = apkFile(context).exists()

    fun installCurrentUpdate(activity: Activity) {
        if (!isUpdateReady(activity)) {
            Toast.makeText(activity, "Pembaruan belum siap dipasang", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile(activity))
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK lets it start as
            // its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
