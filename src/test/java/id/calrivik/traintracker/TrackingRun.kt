/*
 * Runs the whole tracking flow once under Robolectric for manual observation. Each fix from the
 * `fixes` property is fed in, and the notification's title and text are printed after it. The
 * activity and bridge start tracking, the recorded start intent runs the service, and the stop
 * intent is delivered to the same service at the end.
 */
package id.calrivik.traintracker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import id.calrivik.traintracker.bridge.AndroidGpsBridge
import id.calrivik.traintracker.service.GpsTrackingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Start aplikasi di bawah Robolectric (bukan bagian dari `mvn -B test`): MainActivity dibuka, halaman
 * diperankan oleh panggilan ke jembatan, dan fix GPS dari properti `fixes` ("lat,lng;lat,lng;...").
 */
@RunWith(RobolectricTestRunner::class)
class TrackingRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Fine location is granted before the activity opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME) as AndroidGpsBridge

        // The call that starts tracking is expected to record a start intent for the service
        // rather than run it.
        bridge.startBackgroundTracking("HP-DEMO-01", "KA 7 Argo", "GMR", "YK")
        looper.idle()
        // Robolectric hanya mencatat service yang dimulai; di sini service dijalankan dari intent itu
        val service = Robolectric.buildService(GpsTrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        val locationManager = app.getSystemService(LocationManager::class.java)
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        // An empty or unset property leaves the list empty and skips the loop; a pair that lacks a
        // comma or holds a non-number throws.
        for (pair in System.getProperty("fixes", "").split(';').filter { it.isNotBlank() }) {
            val (lat, lng) = pair.split(',').map { it.trim().toDouble() }
            // Advancing the looper clock 3 s spaces the fixes out in simulated time, just as the
            // service tests space theirs.
            looper.idleFor(Duration.ofSeconds(3))
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            looper.idle()
            // The notification is read back by the service's ID after each fix has been handled.
            val extras = shadowOf(notificationManager).getNotification(GpsTrackingService.NOTIFICATION_ID).extras
            println("${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            Thread.sleep(3000) // jarak waktu antar-fix; pengiriman UDP berjalan di thread latar
        }

        bridge.stopBackgroundTracking()
        looper.idle()
        // The recorded stop intent is delivered to the same service as startId 2, and the service
        // is then destroyed.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        service.destroy()
    }
}
