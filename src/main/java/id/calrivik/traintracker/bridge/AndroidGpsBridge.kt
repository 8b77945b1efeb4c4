/*
 * Exposes native Android features to a web page running in the app's WebView, with each
 * JavascriptInterface method called from JavaScript on the bridge's own thread. Calls that touch
 * the UI or the GPS service are posted to the activity's UI thread, and some return true before
 * that work has run. Telemetry datagrams are queued on a single background executor and share one
 * lazily created UDP socket and one cached server address. Any send error closes that socket so
 * the next send builds a new one. destroy() closes the socket and stops the executor.
 */
package id.calrivik.traintracker.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast
import id.calrivik.traintracker.MainActivity
import id.calrivik.traintracker.UpdateManager
import id.calrivik.traintracker.service.GpsTrackingService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * Jembatan antarmuka JavaScript ke aplikasi Android.
 * Memakai satu socket UDP persisten untuk mencegah Socket Exhaustion.
 */
class AndroidGpsBridge(private val activity: MainActivity) {

    // Executor khusus untuk operasi UDP agar thread JavaScript bridge tidak tertahan saat transmisi
    private val udpExecutor = Executors.newSingleThreadExecutor()
    
    // Socket UDP persisten (Single Socket) agar tidak membuat banjir Socket baru
    @Volatile
    private var bridgeSocket: DatagramSocket? = null
    
    // Cache alamat server agar tidak dibuat ulang di setiap pengiriman
    @Volatile
    private var cachedServerAddr: InetAddress? = null

    // Helper internal untuk memastikan socket selalu terinisialisasi dengan aman
    @Synchronized
    private fun getOrCreateBridgeSocket(): DatagramSocket {
        // The volatile field is read once into a local. A socket that is null or already closed is
        // rebuilt, which covers both the first send and a send after closeBridgeSocket().
        val current = bridgeSocket
        if (current == null || current.isClosed) {
            val sock = DatagramSocket()
            // Timeout socket
            sock.soTimeout = 1500
            try {
                // ToS IPTOS_LOWDELAY untuk prioritas latensi rendah
                sock.trafficClass = 0x10
            } catch (e: Exception) { /* ignore */ }
            // Storing the new socket before returning it lets every later send reuse it instead of
            // opening another socket.
            bridgeSocket = sock
            return sock
        }
        return current
    }

    /**
     * Shares the instance lock with getOrCreateBridgeSocket, so a close cannot interleave with a
     * half-finished creation.
     */
    @Synchronized
    private fun closeBridgeSocket() {
        try {
            bridgeSocket?.close()
        } catch (e: Exception) { /* ignore */ }
        // Clearing the field is what makes the next getOrCreateBridgeSocket() call build a fresh
        // socket.
        bridgeSocket = null
    }

    // Menutup socket dan menghentikan executor UDP
    fun destroy() {
        // The socket is closed before the executor is stopped.
        closeBridgeSocket()
        try {
            // Kiriman yang masih antre dibuang agar tidak membuat socket baru setelah ditutup
            udpExecutor.shutdownNow()
        } catch (e: Exception) { /* ignore */ }
    }

    @JavascriptInterface
    fun syncConfig(deviceId: String, trainNumber: String, originStation: String, destinationStation: String) {
        // Only saves the configuration. Unlike startBackgroundTracking, it does not start the GPS
        // service.
        activity.saveGpsConfig(deviceId, trainNumber, originStation, destinationStation)
    }

    @JavascriptInterface
    fun startBackgroundTracking(deviceId: String, trainNumber: String, originStation: String, destinationStation: String): Boolean {
        // The config is saved synchronously on the JavaScript thread, while the service start is
        // only posted to the UI thread. The true returned below means "requested", not "running".
        activity.saveGpsConfig(deviceId, trainNumber, originStation, destinationStation)
        activity.runOnUiThread {
            activity.startNativeGpsService(deviceId, trainNumber, originStation, destinationStation)
        }
        return true
    }

    @JavascriptInterface
    fun stopBackgroundTracking(): Boolean {
        activity.runOnUiThread {
            activity.stopNativeGpsService()
        }
        return true
    }

    @JavascriptInterface
    fun isTrackingActive(): Boolean {
        // Reads a static flag kept by GpsTrackingService, so the answer comes from the service's
        // state rather than from anything this bridge tracks.
        return GpsTrackingService.isServiceRunning
    }

    @JavascriptInterface
    fun getUniqueDeviceId(): String {
        // Returns the same value as getDeviceId().
        return activity.getHardwareDeviceId()
    }

    @JavascriptInterface
    fun getDeviceId(): String {
        return activity.getHardwareDeviceId()
    }

    @JavascriptInterface
    fun speakText(text: String) {
        activity.speakText(text)
    }

    @JavascriptInterface
    fun getVersionName(): String {
        return try {
            // versionName can be null, and both null and a lookup failure produce the same fixed
            // fallback string.
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "0.0.1"
        } catch (e: Exception) {
            "0.0.1"
        }
    }

    @JavascriptInterface
    fun resetTelemetryCoachmark(): Boolean {
        activity.runOnUiThread {
            activity.resetAndShowTelemetryCoachmark()
        }
        return true
    }

    @JavascriptInterface
    fun getVersionCode(): Long {
        return try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // From Android P, longVersionCode is used; on older releases the deprecated int
            // versionCode is widened to Long.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            // Any failure to read package info yields this fixed fallback instead of an error in
            // JavaScript.
            5L
        }
    }

    @JavascriptInterface
    fun startInAppUpdate(url: String) {
        activity.runOnUiThread {
            UpdateManager.startDownload(activity, url)
        }
    }

    @JavascriptInterface
    fun installDownloadedUpdate() {
        activity.runOnUiThread {
            UpdateManager.installCurrentUpdate(activity)
        }
    }

    @JavascriptInterface
    fun transmitUdpDatagram(payloadStr: String): Boolean {
        // Jalankan transmisi UDP di thread latar belakang
        udpExecutor.execute {
            try {
                // 1. Cache alamat IPv4 server
                var serverAddr = cachedServerAddr
                // The host is resolved only on the first send. After that, every send by this
                // bridge reuses the cached address.
                if (serverAddr == null) {
                    serverAddr = InetAddress.getByName(GpsTrackingService.serverHost)
                    cachedServerAddr = serverAddr
                }

                // 2. Ambil / Buat socket persisten tunggal
                val socket = getOrCreateBridgeSocket()

                // 3. Encode payload ke dalam format byte array
                val bytes = payloadStr.toByteArray(Charsets.UTF_8)

                // 4. Siapkan dan kirimkan paket ke port 443 dan port 9999
                val packet443 = DatagramPacket(bytes, bytes.size, serverAddr, 443)
                // Both packets carry the same UTF-8 bytes. If this first send throws, the send to
                // port 9999 is skipped and control goes to the catch block.
                socket.send(packet443)

                val packet9999 = DatagramPacket(bytes, bytes.size, serverAddr, 9999)
                socket.send(packet9999)

            } catch (e: Exception) {
                // 5. Jika gagal, tutup socket lama agar dibuat ulang pada pengiriman berikutnya
                android.util.Log.w("AndroidGpsBridge", "transmitUdpDatagram error: ${e.message}")
                // Only the socket is reset here. The cached server address is kept for the next
                // attempt.
                closeBridgeSocket()
            }
        }
        return true
    }

    @JavascriptInterface
    fun isUpdateReady(): Boolean {
        return UpdateManager.isUpdateReady(activity)
    }

    @JavascriptInterface
    fun isDownloadInProgress(): Boolean {
        return UpdateManager.isDownloadInProgress()
    }

    @JavascriptInterface
    fun getUpdateProgress(): Int {
        return UpdateManager.getProgress()
    }

    @JavascriptInterface
    fun openDownloadUrl(url: String) {
        activity.runOnUiThread {
            // A URL is routed to the in-app download either by its suffix or by containing the APK
            // file name. For example, ".../app.apk" matches, but ".../app.apk?v=2" matches only if
            // it contains that file name; otherwise it opens in an external app.
            if (url.endsWith(".apk", ignoreCase = true) || url.contains("KAITelemetriGPS.apk", ignoreCase = true)) {
                UpdateManager.startDownload(activity, url)
            } else {
                // openExternalUrl posts its own runnable, so the external view starts after this
                // UI-thread task finishes.
                openExternalUrl(url)
            }
        }
    }

    @JavascriptInterface
    fun fetchUrl(urlString: String): String {
        return try {
            // A new single-thread executor is made on every call, and the JavaScript caller blocks
            // until a result or the 8-second limit. Connect and read timeouts of 6 seconds each
            // can add up to more than 8 seconds, so future.get can time out first.
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(java.util.concurrent.Callable {
                val url = java.net.URL(urlString)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "KAITelemetriGPS-Android")
                // A non-200 response returns an empty string. Bad URLs, I/O errors and timeouts
                // also end in the outer catch as an empty string, so JavaScript cannot tell these
                // cases apart.
                if (conn.responseCode == 200) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    ""
                }
            })
            // Executor dihentikan setelah tiap panggilan; bila waktu habis, tugasnya ikut dihentikan
            try { future.get(8, java.util.concurrent.TimeUnit.SECONDS) ?: "" } finally { executor.shutdownNow() }
        } catch (e: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun requestBatteryOptimizationExemption() {
        activity.runOnUiThread {
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // The system exemption dialog is only launched when the app is not already exempt;
            // otherwise a toast reports that it already is.
            if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
            } else {
                Toast.makeText(activity, "Aplikasi sudah bebas dari penghemat baterai", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun isIgnoringBatteryOptimizations(): Boolean {
        // Runs synchronously on the JavaScript bridge thread and returns the live PowerManager
        // answer.
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        return powerManager.isIgnoringBatteryOptimizations(activity.packageName)
    }

    @JavascriptInterface
    fun shareText(text: String, title: String) {
        activity.runOnUiThread {
            try {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, text)
                    type = "text/plain"
                }
                // A blank or whitespace-only title falls back to the default chooser title.
                val shareIntent = Intent.createChooser(sendIntent, if (title.isNotBlank()) title else "Bagikan Lokasi Kereta")
                // FLAG_ACTIVITY_NEW_TASK is added to the chooser intent, not to the inner
                // ACTION_SEND intent.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(activity, "Gagal membagikan: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun shareToWhatsApp(text: String) {
        activity.runOnUiThread {
            try {
                // 1. Build the plain-text share intent
                val waIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, text)
                    type = "text/plain"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // Check if standard WhatsApp or WhatsApp Business is installed
                val pm = activity.packageManager
                // getPackageInfo throws when the package is absent, and that exception is turned
                // into false.
                val isWaInstalled = try {
                    pm.getPackageInfo("com.whatsapp", 0)
                    true
                } catch (e: Exception) {
                    false
                }
                // WhatsApp Business is checked only when standard WhatsApp is missing, so at most
                // one of these two flags is true.
                val isWaBusinessInstalled = if (!isWaInstalled) {
                    try {
                        pm.getPackageInfo("com.whatsapp.w4b", 0)
                        true
                    } catch (e: Exception) {
                        false
                    }
                } else false

                if (isWaInstalled) {
                    try {
                        waIntent.setPackage("com.whatsapp")
                        activity.startActivity(waIntent)
                        // Returning from the runOnUiThread lambda skips the generic share fallback
                        // at the end. If startActivity throws, the empty catch lets control fall
                        // through to that fallback.
                        return@runOnUiThread
                    } catch (e: Exception) {}
                } else if (isWaBusinessInstalled) {
                    try {
                        waIntent.setPackage("com.whatsapp.w4b")
                        activity.startActivity(waIntent)
                        return@runOnUiThread
                    } catch (e: Exception) {}
                } else {
                    // 2. If no app is installed, open via web intent api.whatsapp.com
                    try {
                        // URLEncoder uses form encoding, so spaces become '+'; for example,
                        // "Kereta 12" becomes "Kereta+12".
                        val encodedText = java.net.URLEncoder.encode(text, "UTF-8")
                        val waUrl = "https://api.whatsapp.com/send?text=$encodedText"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(waUrl))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        return@runOnUiThread
                    } catch (e: Exception) {}
                }
                // Fallback to general share dialog if specific approaches fail
                shareText(text, "Bagikan ke WhatsApp")
            } catch (e: Exception) {
                shareText(text, "Bagikan ke WhatsApp")
            }
        }
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(activity, "Gagal membuka tautan: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun notifyWebReady() {
        activity.runOnUiThread {
            // Forwards the web app's ready signal to the activity on the UI thread; the method
            // returns before the activity has handled it.
            activity.onWebAppMountedAndReady()
        }
    }

    @JavascriptInterface
    fun onViewModeChanged(mode: String) {
        activity.runOnUiThread {
            // The mode string is passed to the activity unchanged, with no check here.
            activity.updateHeaderViewMode(mode)
        }
    }

    @JavascriptInterface
    fun onPanelStateChanged(isOpen: Boolean) {
        activity.runOnUiThread {
            // Forwards the panel's open or closed state to the activity's header on the UI thread.
            activity.updateHeaderPanelState(isOpen)
        }
    }
}
