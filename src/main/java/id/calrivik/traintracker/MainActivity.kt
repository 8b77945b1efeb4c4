/*
 * Hosts the web front end in a WebView and carries out the calls that front end makes through the
 * bridge object registered under JS_INTERFACE_NAME. In the other direction, tracking state and GPS
 * data from GpsTrackingService's static listeners are turned into JavaScript calls on the page.
 * All state the activity keeps lives in one private SharedPreferences file: the coachmark-seen
 * flag and the tracking configuration. Both service listeners are set in onCreate and cleared in
 * onDestroy.
 */
package id.calrivik.traintracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import id.calrivik.traintracker.bridge.AndroidGpsBridge
import id.calrivik.traintracker.service.GpsTrackingService
import java.util.Locale

/**
 * Layar utama: memuat web front end di WebView dan menjalankan panggilan dari jembatan JavaScript.
 */
class MainActivity : Activity() {

    /**
     * JS_INTERFACE_NAME is the global name the page calls the bridge by, and the tests look the
     * bridge up by it too; REQUEST_PERMISSIONS is the request code passed with the permission
     * dialog.
     */
    companion object {
        const val JS_INTERFACE_NAME = "Android"
        private const val PREFS_NAME = "traintracker_prefs"
        private const val KEY_COACHMARK_SEEN = "telemetry_coachmark_seen"
        private const val REQUEST_PERMISSIONS = 100
    }

    private lateinit var webView: WebView
    private lateinit var header: TextView
    private lateinit var coachmark: TextView
    private lateinit var bridge: AndroidGpsBridge
    private var tts: TextToSpeech? = null

    /**
     * Lazy, so the preferences file is opened on first use; the coachmark flag and the saved
     * tracking configuration share it.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        header = findViewById<TextView>(R.id.header)!!
        coachmark = findViewById<TextView>(R.id.telemetry_coachmark)!!
        webView = findViewById<WebView>(R.id.web_view)!!

        // Coachmark ditutup dengan ketukan dan diingat sudah dilihat
        coachmark.setOnClickListener {
            coachmark.visibility = View.GONE
            prefs.edit().putBoolean(KEY_COACHMARK_SEEN, true).apply()
        }

        // The bridge is registered before loadUrl so that the first page load already sees it;
        // WebView injects interfaces only on the next load.
        bridge = AndroidGpsBridge(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME)
        webView.loadUrl(getString(R.string.web_app_url))

        // The language is set to Indonesian only when the engine reports SUCCESS; until the
        // constructor returns, tts is null and speakText does nothing.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale("id", "ID")
        }

        // Status dan data GPS dari service diteruskan ke halaman
        GpsTrackingService.stateListener = { running ->
            callPage("onNativeTrackingStateChanged", "$running")
        }
        // A null location turns into "null, null" through the string templates, e.g. (null, 36, 2,
        // 300, 600) becomes onNativeGpsUpdate(null, null, 36, 2, 300, 600).
        GpsTrackingService.listener = { location, speedKmh, packetsCount, lastPacketBytes, totalBytesSent ->
            callPage(
                "onNativeGpsUpdate",
                "${location?.latitude}, ${location?.longitude}, $speedKmh, $packetsCount, $lastPacketBytes, $totalBytesSent"
            )
        }

        requestMissingPermissions()
    }

    private fun requestMissingPermissions() {
        // Android 12+ meminta lokasi presisi bersama lokasi perkiraan
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // POST_NOTIFICATIONS exists only from API 33, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only permissions not yet granted are requested; if none are missing, no dialog appears.
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    // Memanggil fungsi halaman hanya bila halaman mendefinisikannya
    private fun callPage(function: String, args: String) {
        // WebView must be called on the UI thread, so every evaluation is posted there whichever
        // thread the service callback arrives on.
        runOnUiThread {
            webView.evaluateJavascript(
                "if (typeof window.$function === 'function') window.$function($args);",
                null
            )
        }
    }

    /**
     * The extra names of the service are reused as preference keys, so the saved values line up
     * with the ones sent in the start intent.
     */
    fun saveGpsConfig(deviceId: String, trainNumber: String, originStation: String, destinationStation: String) {
        prefs.edit()
            .putString(GpsTrackingService.EXTRA_DEVICE_ID, deviceId)
            .putString(GpsTrackingService.EXTRA_TRAIN_NUMBER, trainNumber)
            .putString(GpsTrackingService.EXTRA_ORIGIN, originStation)
            .putString(GpsTrackingService.EXTRA_DESTINATION, destinationStation)
            .apply()
    }

    fun startNativeGpsService(deviceId: String, trainNumber: String, originStation: String, destinationStation: String) {
        val intent = Intent(this, GpsTrackingService::class.java).apply {
            action = GpsTrackingService.ACTION_START
            putExtra(GpsTrackingService.EXTRA_DEVICE_ID, deviceId)
            putExtra(GpsTrackingService.EXTRA_TRAIN_NUMBER, trainNumber)
            putExtra(GpsTrackingService.EXTRA_ORIGIN, originStation)
            putExtra(GpsTrackingService.EXTRA_DESTINATION, destinationStation)
        }
        // With startForegroundService the service has to call startForeground shortly after
        // starting, or the system stops it.
        startForegroundService(intent)
    }

    fun stopNativeGpsService() {
        // Stopping goes through startService with ACTION_STOP instead of stopService, so the
        // service handles the stop in its own command path.
        startService(Intent(this, GpsTrackingService::class.java).setAction(GpsTrackingService.ACTION_STOP))
    }

    fun getHardwareDeviceId(): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun speakText(text: String) {
        // QUEUE_FLUSH drops any utterance that is still playing, so only the newest text is heard.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "traintracker_tts")
    }

    fun onWebAppMountedAndReady() {
        // The coachmark is shown only while the seen flag is absent; tapping it sets the flag, so
        // later ready calls leave it hidden.
        if (!prefs.getBoolean(KEY_COACHMARK_SEEN, false)) coachmark.visibility = View.VISIBLE
    }

    fun resetAndShowTelemetryCoachmark() {
        // Removing the key makes getBoolean fall back to false again, so the coachmark also shows
        // on the next ready call.
        prefs.edit().remove(KEY_COACHMARK_SEEN).apply()
        coachmark.visibility = View.VISIBLE
    }

    fun updateHeaderViewMode(mode: String) {
        header.text = mode
    }

    fun updateHeaderPanelState(isOpen: Boolean) {
        // The header is hidden while the panel is open and shown again when it closes.
        header.visibility = if (isOpen) View.GONE else View.VISIBLE
    }

    /**
     * The static listeners are cleared first so that later service callbacks no longer reach this
     * activity's WebView.
     */
    override fun onDestroy() {
        GpsTrackingService.stateListener = null
        GpsTrackingService.listener = null
        bridge.destroy()
        tts?.shutdown()
        super.onDestroy()
    }
}
