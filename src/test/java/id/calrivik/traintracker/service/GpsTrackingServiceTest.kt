package id.calrivik.traintracker.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import id.calrivik.traintracker.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

// The app's package is instrumented so that the service reads Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["id.calrivik.traintracker"])
class GpsTrackingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    private lateinit var receiver: DatagramSocket
    private var controller: ServiceController<GpsTrackingService>? = null
    /**
     * States reported through stateListener, in order.
     */
    private val states = mutableListOf<Boolean>()
    /**
     * For each update: speed in km/h, packet count, bytes in the last packet and total bytes sent.
     */
    private val sent = mutableListOf<List<Number>>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Bound before any service starts so that the first packet is not lost; the 3 s timeout
        // makes a missing packet fail the test instead of blocking it.
        receiver = DatagramSocket(9999, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 3000 }
        GpsTrackingService.stateListener = { states.add(it) }
        GpsTrackingService.listener = { _, speed, packets, lastBytes, total -> sent.add(listOf(speed, packets, lastBytes, total)) }
        // Every test begins with the looper clock moved forward 5 s.
        advance(5000)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        GpsTrackingService.stateListener = null
        GpsTrackingService.listener = null
        receiver.close()
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun startIntent(train: String = "KA 7 Argo", origin: String = "MR") =
        Intent(app, GpsTrackingService::class.java).setAction(GpsTrackingService.ACTION_START)
            .putExtra(GpsTrackingService.EXTRA_DEVICE_ID, "HP-TEST-01")
            .putExtra(GpsTrackingService.EXTRA_TRAIN_NUMBER, train)
            .putExtra(GpsTrackingService.EXTRA_ORIGIN, origin)
            .putExtra(GpsTrackingService.EXTRA_DESTINATION, "GMR")

    /**
     * The first call builds and creates the service with startId 1; later calls send the new
     * intent to the same instance with startId 2.
     */
    private fun start(intent: Intent = startIntent()): GpsTrackingService {
        val c = controller
        controller = c?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(GpsTrackingService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Speed is set only when given, so without it the service has to work speed out from
     * consecutive fixes.
     */
    private fun location(lat: Double, lng: Double, speedMs: Float? = null) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            if (speedMs != null) speed = speedMs
        }

    /**
     * Advances the clock, delivers the fix, then idles the looper so the location callback runs
     * before the test goes on.
     */
    private fun fix(afterMs: Long, lat: Double, lng: Double, speedMs: Float? = null): Location {
        advance(afterMs)
        val location = location(lat, lng, speedMs)
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }

    private fun receive(): JSONObject {
        val packet = DatagramPacket(ByteArray(4096), 4096)
        receiver.receive(packet)
        // The payload is decoded as UTF-8 and parsed as one JSON object per datagram.
        return JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
    }

    private fun notificationText(): String =
        shadowOf(notificationManager).getNotification(GpsTrackingService.NOTIFICATION_ID)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun startTracksInForegroundAndSendsLastKnownFix() {
        // A last known fix lets the first packet go out right after start, before any new fix
        // arrives.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-7.80, 110.36))
        val service = start()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("KA 7 Argo • Aktif", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // One listener is expected on each of the GPS and network providers.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        assertTrue(GpsTrackingService.isServiceRunning)
        assertEquals(listOf(true), states)
        assertEquals("HP-TEST-01", receive().getString("deviceId"))
    }

    @Test
    fun fixIsSentAsTelemetryAndShownInNotification() {
        start()
        fix(0, -7.80, 110.36, speedMs = 20f)

        val json = receive()
        assertEquals("KA 7 Argo", json.getString("trainNumber"))
        assertEquals("MR", json.getString("originStationId"))
        assertEquals("GMR", json.getString("destinationStationId"))
        assertEquals("luar-kota", json.getString("routeType"))
        assertEquals("intercity", json.getString("lineId"))
        // 20 m/s × 3.6 = 72 km/h.
        assertEquals(72, json.getInt("speedKmh"))
        assertEquals(-7.80, json.getDouble("latitude"), 1e-9)
        val bytes = json.toString().toByteArray().size
        // The entries are boxed values, and Int and Long never compare equal, so the count and
        // total are written as Long and the other two as Int.
        assertEquals(listOf<List<Number>>(listOf(72, 1L, bytes, bytes.toLong())), sent)
        assertTrue(notificationText(), notificationText().startsWith("Paket #1 ("))
        assertTrue(notificationText().endsWith("Lat: -7.8000, Lng: 110.3600"))
    }

    @Test
    fun routeIsCommuterInsideJakartaOrForOtherOrigins() {
        start()
        // A fix inside Jakarta is expected to be classed as commuter even with origin MR.
        fix(0, -6.20, 106.80, speedMs = 10f)
        assertEquals("commuter", receive().getString("routeType"))

        // Restarting with origin BOO is expected to give commuter and the bogor line, even at a
        // position outside Jakarta.
        start(startIntent(origin = "BOO"))
        fix(1500, -7.80, 110.36, speedMs = 10f)
        val json = receive()
        assertEquals("commuter", json.getString("routeType"))
        assertEquals("bogor", json.getString("lineId"))
    }

    @Test
    fun speedIsDerivedFromConsecutiveFixes() {
        start()
        val first = fix(0, -6.20, 106.80)
        // 15 / 111320 degrees of latitude is about 15 m; over 1.5 s that is about 10 m/s, or about
        // 36 km/h, and the expected value is computed with the same distanceTo formula.
        val second = fix(1500, -6.20 + 15 / 111_320.0, 106.80)

        val expected = Math.round(first.distanceTo(second) / 1.5f * 3.6f)
        assertEquals(expected, sent.last()[0])
        assertEquals(2L, sent.last()[1])
    }

    @Test
    fun stationaryFixWaitsForAdaptiveInterval() {
        start()
        fix(0, -6.20, 106.80)
        // An unchanged position 1.1 s later is not sent; after another 2 s, the same position is.
        fix(1100, -6.20, 106.80)
        assertEquals(1, sent.size)
        fix(2000, -6.20, 106.80)
        assertEquals(2, sent.size)
    }

    @Test
    fun repeatedStartResetsCountersAndReportsState() {
        start()
        fix(0, -7.80, 110.36, speedMs = 20f)
        fix(1500, -7.81, 110.36, speedMs = 20f)
        assertEquals(2L, sent.last()[1])

        // A second start is expected to report true again and restart the packet count at 1.
        start()
        assertEquals(listOf(true, true), states)
        fix(1500, -7.82, 110.36, speedMs = 20f)
        assertEquals(1L, sent.last()[1])
        assertTrue(notificationText().startsWith("Paket #1 ("))
    }

    @Test
    fun notificationStopActionStopsTracking() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        // Tapping the notification is expected to open MainActivity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val action = notification.actions.single()
        assertEquals("Hentikan", action.title.toString())
        val stop = shadowOf(action.actionIntent).savedIntent
        assertEquals(GpsTrackingService.ACTION_STOP, stop.action)

        // The stop intent taken from the notification action is delivered through start, the same
        // way the system would deliver it.
        start(stop)
        assertFalse(GpsTrackingService.isServiceRunning)
        assertEquals(listOf(true, false), states)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // After stopping, no location listener may remain on any provider, and the notification
        // must be gone.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(notificationManager).getNotification(GpsTrackingService.NOTIFICATION_ID))
    }
}
