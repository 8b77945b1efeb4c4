package id.calrivik.traintracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import id.calrivik.traintracker.bridge.AndroidGpsBridge
import id.calrivik.traintracker.service.GpsTrackingService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

// Bridge calls are made as the page makes them, on the object MainActivity registers.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidGpsBridge
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById<WebView>(R.id.web_view)!!
        // Taken from the WebView's shadow under the registered name, so the tests drive the same
        // instance the activity created.
        bridge = shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME) as AndroidGpsBridge
    }

    @After
    fun tearDown() {
        controller.destroy()
        server?.stop(0)
    }

    /**
     * Runs the tasks queued on the main looper, such as those posted through runOnUiThread, before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call removes the oldest recorded activity intent, so the order of calls must match the
     * order of starts.
     */
    private fun nextActivity(): Intent = shadowOf(activity.application).nextStartedActivity

    // Local HTTP server: /app.apk answers with the given bytes, anything else with 404.
    private fun serve(body: ByteArray): String {
        // Port 0 lets the system pick a free port; the returned base URL includes it.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/app.apk"
            // For a 404, a length of -1 means no response body is sent.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    /**
     * Polls every 20 ms and gives up after 10 s; a timeout shows up as a failure in the assertions
     * that follow.
     */
    private fun awaitDownload() {
        val deadline = System.currentTimeMillis() + 10_000
        while (bridge.isDownloadInProgress() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun openLoadsPageAsksPermissionsAndForwardsServiceState() {
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))

        GpsTrackingService.stateListener!!.invoke(true)
        idle()
        // The call arrives wrapped in the typeof guard, so the test checks for the call inside the
        // script rather than the whole string.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.onNativeTrackingStateChanged(true)"))
        GpsTrackingService.listener!!.invoke(null, 36, 2L, 300, 600L)
        idle()
        // With a null location, both coordinates are written as the literal null.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.onNativeGpsUpdate(null, null, 36, 2, 300, 600)"))
    }

    @Test
    fun trackingCallsReachTheService() {
        // syncConfig is expected to store the values in the activity's preferences.
        bridge.syncConfig("HP-9", "KA 10", "GMR", "YK")
        val prefs = activity.getSharedPreferences("traintracker_prefs", Context.MODE_PRIVATE)
        assertEquals("KA 10", prefs.getString(GpsTrackingService.EXTRA_TRAIN_NUMBER, null))

        // Starting is expected both to send ACTION_START with the extras and to save the device ID
        // in the preferences.
        assertTrue(bridge.startBackgroundTracking("HP-1", "KA 7", "MR", "SLO"))
        idle()
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(GpsTrackingService.ACTION_START, start.action)
        assertEquals("KA 7", start.getStringExtra(GpsTrackingService.EXTRA_TRAIN_NUMBER))
        assertEquals("SLO", start.getStringExtra(GpsTrackingService.EXTRA_DESTINATION))
        assertEquals("HP-1", prefs.getString(GpsTrackingService.EXTRA_DEVICE_ID, null))

        // Robolectric only records the intent, so the service is built from it and given startId 1
        // by hand; stop later uses startId 2.
        val service = Robolectric.buildService(GpsTrackingService::class.java, start).create().startCommand(0, 1)
        assertTrue(bridge.isTrackingActive())
        bridge.stopBackgroundTracking()
        idle()
        val stop = shadowOf(activity.application).nextStartedService
        assertEquals(GpsTrackingService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(bridge.isTrackingActive())
        service.destroy()
    }

    @Test
    fun deviceIdVersionAndSpeech() {
        // Both ID getters are expected to return the ANDROID_ID set here.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", bridge.getUniqueDeviceId())
        assertEquals("a1b2c3", bridge.getDeviceId())
        assertEquals("1.0.0", bridge.getVersionName())
        assertEquals(5L, bridge.getVersionCode())

        bridge.speakText("Kereta tiba")
        assertEquals("Kereta tiba", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun coachmarkShowsOnceUntilReset() {
        val coachmark = activity.findViewById<View>(R.id.telemetry_coachmark)!!
        assertEquals(View.GONE, coachmark.visibility)
        bridge.notifyWebReady()
        assertEquals(View.VISIBLE, coachmark.visibility)
        coachmark.performClick()
        bridge.notifyWebReady()
        assertEquals(View.GONE, coachmark.visibility)
        bridge.resetTelemetryCoachmark()
        assertEquals(View.VISIBLE, coachmark.visibility)
    }

    @Test
    fun headerFollowsViewModeAndPanel() {
        val header = activity.findViewById<TextView>(R.id.header)!!
        bridge.onViewModeChanged("Peta")
        assertEquals("Peta", header.text.toString())
        bridge.onPanelStateChanged(true)
        assertEquals(View.GONE, header.visibility)
        bridge.onPanelStateChanged(false)
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun shareAndLinksStartTheRightIntents() {
        // Sharing is expected to wrap the text in a chooser, with the text carried in the inner
        // intent.
        bridge.shareText("Posisi KA 7", "")
        val chooser = nextActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Posisi KA 7", sent.getStringExtra(Intent.EXTRA_TEXT))

        bridge.shareToWhatsApp("Halo kereta")
        val web = nextActivity()
        assertEquals(Intent.ACTION_VIEW, web.action)
        // While WhatsApp is not installed, the fallback is a web link, with the space in the text
        // encoded as +.
        assertEquals("https://api.whatsapp.com/send?text=Halo+kereta", web.dataString)

        // Once the package is installed, the same call is expected to target it directly with
        // ACTION_SEND.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        bridge.shareToWhatsApp("Halo kereta")
        val wa = nextActivity()
        assertEquals(Intent.ACTION_SEND, wa.action)
        assertEquals("com.whatsapp", wa.`package`)

        bridge.openExternalUrl("https://example.com/jadwal")
        assertEquals("https://example.com/jadwal", nextActivity().dataString)
        bridge.openDownloadUrl("https://example.com/panduan.pdf")
        assertEquals("https://example.com/panduan.pdf", nextActivity().dataString)
    }

    @Test
    fun transmitUdpDatagramReachesServer() {
        // The receiver is bound before sending so the datagram is not lost; the 3 s timeout makes
        // receive throw instead of hanging.
        DatagramSocket(9999, InetAddress.getByName("127.0.0.1")).use { receiver ->
            receiver.soTimeout = 3000
            assertTrue(bridge.transmitUdpDatagram("{\"ping\":1}"))
            val packet = DatagramPacket(ByteArray(256), 256)
            receiver.receive(packet)
            assertEquals("{\"ping\":1}", String(packet.data, 0, packet.length))
        }
    }

    @Test
    fun fetchUrlReturnsBodyOrEmpty() {
        val base = serve("versi=2".toByteArray())
        assertEquals("versi=2", bridge.fetchUrl("$base/app.apk"))
        // A 404 response is expected to come back as an empty string.
        assertEquals("", bridge.fetchUrl("$base/hilang"))
    }

    @Test
    fun batteryOptimizationExemption() {
        assertFalse(bridge.isIgnoringBatteryOptimizations())
        bridge.requestBatteryOptimizationExemption()
        val request = nextActivity()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app through a package: URI.
        assertEquals("package:id.calrivik.traintracker", request.dataString)

        val pm = activity.getSystemService(PowerManager::class.java)
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertTrue(bridge.isIgnoringBatteryOptimizations())
        bridge.requestBatteryOptimizationExemption()
        // When the app is already exempt, a toast is shown instead of opening the settings screen.
        assertEquals("Aplikasi sudah bebas dari penghemat baterai", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inAppUpdateDownloadsAndInstalls() {
        // 20,000 bytes take more than one 8192-byte buffer, and the index pattern lets the byte
        // comparison catch truncation or reordering.
        val apk = ByteArray(20_000) { it.toByte() }
        bridge.startInAppUpdate(serve(apk) + "/app.apk")
        awaitDownload()
        assertEquals(100, bridge.getUpdateProgress())
        assertTrue(bridge.isUpdateReady())
        assertArrayEquals(apk, File(activity.filesDir, "update.apk").readBytes())

        bridge.installDownloadedUpdate()
        val install = nextActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the FileProvider, not a file path.
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedUpdateIsNotReady() {
        // The server answers 404 for this path, so the download must fail without leaving an
        // update behind.
        bridge.openDownloadUrl(serve(ByteArray(0)) + "/lain.apk")
        awaitDownload()
        assertFalse(bridge.isDownloadInProgress())
        assertFalse(bridge.isUpdateReady())
        bridge.installDownloadedUpdate()
        assertEquals("Pembaruan belum siap dipasang", ShadowToast.getTextOfLatestToast())
    }
}
