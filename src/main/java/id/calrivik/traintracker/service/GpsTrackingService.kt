/*
 * Runs a foreground Android service that listens for GPS and network location fixes, estimates
 * speed, and sends chosen fixes as JSON datagrams over UDP to two ports of a configured host, at a
 * rate that depends on speed. Start and stop arrive as intent actions in onStartCommand. Start
 * shows an ongoing notification, takes a partial wake lock and registers for updates; stop undoes
 * all of that and ends the service. onLocationChanged applies the throttle and builds the payload,
 * then hands the bytes to a single-lane IO dispatcher that reuses one synchronized socket.
 * Companion fields give UI code in the same process the running state, the last fix and callbacks.
 */
package id.calrivik.traintracker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import id.calrivik.traintracker.MainActivity
import id.calrivik.traintracker.R

import java.net.SocketException

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

class GpsTrackingService : Service(), LocationListener {

    companion object {
        const val ACTION_START = "ACTION_START_TRACKING"
        const val ACTION_STOP = "ACTION_STOP_TRACKING"
        const val CHANNEL_ID = "kai_telemetry_gps_channel"
        const val EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID"
        const val EXTRA_TRAIN_NUMBER = "EXTRA_TRAIN_NUMBER"
        const val EXTRA_ORIGIN = "EXTRA_ORIGIN"
        const val EXTRA_DESTINATION = "EXTRA_DESTINATION"

        const val NOTIFICATION_ID = 1001

        /**
         * Set to true when tracking starts and false when it stops; the private setter means only
         * the service changes it.
         */
        var isServiceRunning = false
            private set

        /**
         * Updated on every fix, including fixes the throttle does not send, and read back to
         * refresh the notification when start is requested again.
         */
        var lastLocation: Location? = null
            private set

        /**
         * Called only after a packet is queued for sending, with cumulative counters; the packet
         * and byte totals go back to zero on each ACTION_START.
         */
        var listener: ((location: Location?, speedKmh: Int, packetsCount: Long, lastPacketBytes: Int, totalBytesSent: Long) -> Unit)? = null
        /**
         * Called with true on every start request, including repeats while already tracking, and
         * with false on stop.
         */
        var stateListener: ((running: Boolean) -> Unit)? = null

        /** Telemetry server host, set by the system property `telemetry.host`. */
        val serverHost: String
            get() = System.getProperty("telemetry.host", "203.0.113.10")
    }

    // Persistent UDP socket reused across packets.
    @Volatile
    private var persistentUdpSocket: java.net.DatagramSocket? = null

    // Cached server address to avoid repeated lookups for every packet.
    @Volatile
    private var cachedServerAddress: java.net.InetAddress? = null

    /**
     * Sends run one at a time on the IO pool. Synchronizing here and in the close keeps a stop on
     * the main thread from racing a send over the socket field.
     */
    @Synchronized
    @Throws(SocketException::class)
    private fun getOrCreateUdpSocket(): java.net.DatagramSocket {
        var s = persistentUdpSocket
        // A socket that is missing or was closed by a failed send or a stop is replaced by a new
        // one bound to any free local port.
        if (s == null || s.isClosed) {
            s = java.net.DatagramSocket().apply {
                // Short receive timeout (1.5 seconds) to avoid service hangs
                soTimeout = 1500
                // Setting the traffic class can throw on some platforms; the error is ignored so
                // the socket is still used.
                try {
                    // Traffic Class 0x10 means "Minimize Delay (Low Latency)"
                    trafficClass = 0x10
                } catch (_: Exception) {}
            }
            persistentUdpSocket = s
        }
        return s
    }

    @Synchronized
    private fun closePersistentUdpSocket() {
        try {
            persistentUdpSocket?.close()
        } catch (_: Exception) {}
        // Clearing the field is what makes the next getOrCreateUdpSocket call build a new socket.
        persistentUdpSocket = null
    }

    private var locationManager: LocationManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var isCurrentlyTracking = false
    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later sends; the scope is
     * cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // One send at a time, so a failed send never closes the socket another send is using
    private val udpDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * These defaults apply only when a start intent omits an extra; otherwise each extra replaces
     * the value kept from the previous start.
     */
    private var deviceId = "HP-DEV-001"
    private var trainNumber = "KA Bima (Live GPS)"
    private var originStationId = "MR"
    private var destinationStationId = "GMR"

    private var packetsSentCount = 0L
    private var lastPacketBytes = 0
    private var totalBytesSent = 0L
    /**
     * Reference point for the throttle; lastSentTime starts at 0, so the first fix of the
     * service's life always passes the interval check.
     */
    private var lastSentLocation: Location? = null
    private var lastSentTime = 0L
    /**
     * Previous raw fix of any kind, used for speed from consecutive fixes whether or not the fix
     * was sent.
     */
    private var lastRawLocation: Location? = null
    private var lastRawTime = 0L
    private var prevSentSpeedKmh = 0
    /**
     * Starting as true makes the first fix that shows movement count as a departure.
     */
    private var wasStationary = true // Tracks whether the train was stationary at last transmission

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: deviceId
                trainNumber = intent.getStringExtra(EXTRA_TRAIN_NUMBER) ?: trainNumber
                originStationId = intent.getStringExtra(EXTRA_ORIGIN) ?: originStationId
                destinationStationId = intent.getStringExtra(EXTRA_DESTINATION) ?: destinationStationId

                // Only the reported counters are reset here; the throttle state from an earlier
                // run is kept.
                packetsSentCount = 0L
                lastPacketBytes = 0
                totalBytesSent = 0L

                startForegroundTracking()
            }
            ACTION_STOP -> {
                stopForegroundTracking()
            }
        }
        // With START_STICKY the system may recreate the service with a null intent, which matches
        // neither action, so nothing starts.
        return START_STICKY
    }

    private fun startForegroundTracking() {
        // A repeated start does not register listeners or take the wake lock again, but the new
        // extras have already been stored above.
        if (isCurrentlyTracking) {
            // When rejoining/restarting the Service because UI is open again, return the state back as running so the button does not reset.
            stateListener?.invoke(true)
            
            // Refresh the notification with the last known location
            val lastLoc = lastLocation
            if (lastLoc != null) {
                // Converts metres per second to km/h; for example, 10 m/s × 3.6 = 36 km/h.
                val sKmh = if (lastLoc.hasSpeed()) (lastLoc.speed * 3.6f).roundToInt() else 0
                updateNotification(lastLoc, sKmh)
            }
            return
        }
        isCurrentlyTracking = true
        isServiceRunning = true
        stateListener?.invoke(true)

        val notification = buildNotification("$trainNumber • Aktif", "Menghubungkan satelit GPS...")
        // The notification is shown before any location work, so the service is in the foreground
        // from the start.
        startForeground(NOTIFICATION_ID, notification)

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Because the lock is not reference counted, one release in stopForegroundTracking frees
        // it however often start ran; with no timeout it is held until stop.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KAITracker::GpsWakeLock").apply {
            setReferenceCounted(false)
            acquire()
        }

        try {
            // GPS updates every second; transmissions are throttled by getAdaptiveIntervalMs() in onLocationChanged().
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,  
                0f,   // No distance filter so small movements still update the speed.
                this
            )
            // Both providers report to this same listener, so consecutive raw fixes used for speed
            // can come from different providers.
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                3000L,  // Network provider: 3 detik
                2f,     // Network provider: 2 meter
                this
            )

            // Retrieve last known location immediately so map UI does not show blank signal
            // while waiting for the initial GPS update callback.
            val initialLoc = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER) 
                ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // The initial fix goes through the same throttle as live fixes, so it may or may not
            // be sent.
            if (initialLoc != null) {
                // Process it right away
                onLocationChanged(initialLoc)
            }
        } catch (e: SecurityException) {
            // Without permission no fix can arrive, so tracking stops and is reported as stopped.
            Log.e("GpsTrackingService", "Izin lokasi belum diberikan: ${e.message}")
            // Stop also clears the running state and notifies stateListener, so the UI sees the
            // failed start as stopped.
            stopForegroundTracking()
        }
    }

    private fun stopForegroundTracking() {
        // State is cleared and listeners are told first, so the UI updates even if a cleanup step
        // below throws.
        isCurrentlyTracking = false
        isServiceRunning = false
        stateListener?.invoke(false)

        try {
            locationManager?.removeUpdates(this)
        } catch (_: Exception) {}

        // Checking isHeld avoids releasing a lock that is not held, which can throw.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null

        closePersistentUdpSocket()

        // STOP_FOREGROUND_REMOVE also removes the ongoing notification before the service asks to
        // end itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Bands are checked from the top down. At 30 km/h the result is 1200 ms. At 0 km/h it is 1500
     * ms if the device is 5 m from the last sent fix, or 3000 ms if only 1 m. Speeds of 2 to 7
     * km/h fall to the else branch and get 1500 ms.
     */
    private fun getAdaptiveIntervalMs(speedKmh: Int, distFromSentMeters: Float): Long {
        return when {
            speedKmh >= 50  -> 1000L
            speedKmh >= 25  -> 1200L
            speedKmh >= 8   -> 1500L
            speedKmh < 2 && distFromSentMeters >= 2f -> 1500L
            speedKmh < 2    -> 3000L
            else            -> 1500L
        }
    }

    override fun onLocationChanged(location: Location) {
        val now = System.currentTimeMillis()

        // ── [1] Kecepatan dari raw GPS delta — tidak berkontribusi ke timer ──────
        val rawDtMs = now - lastRawTime
        // Uses the provider's speed when it is positive. Otherwise the speed comes from the
        // distance to the previous raw fix, but only if that fix arrived 250 ms to 15 s ago.
        val speedKmh = when {
            location.hasSpeed() && location.speed > 0f ->
                (location.speed * 3.6f).roundToInt()      // speed reported by the provider
            lastRawLocation != null && rawDtMs in 250L..15000L -> {
                val rawDist = lastRawLocation!!.distanceTo(location)
                // Moves under 1 m between fixes count as no movement.
                if (rawDist >= 1f) {
                    // For example, 20 m in 2000 ms gives 20 / 2 × 3.6 = 36 km/h; results outside
                    // 2..140 km/h are treated as 0.
                    val kmh = (rawDist / (rawDtMs / 1000f) * 3.6f).roundToInt()
                    if (kmh in 2..140) kmh else 0
                } else 0
            }
            else -> 0
        }
        lastRawLocation = location
        lastRawTime = now
        lastLocation = location  // update UI posisi setiap saat

        // ── [2] Kecepatan rata-rata dari jarak sejak paket terakhir yang dikirim ─
        val sinceLastSentMs = now - lastSentTime
        // The value 999 when nothing has been sent yet passes every distance check below and
        // selects the shortest stationary interval.
        val distFromSentAvg = lastSentLocation?.distanceTo(location) ?: 999f
        var speedToUse = speedKmh

        // Used only when no speed came from step 1. It averages over the distance since the last
        // sent fix: for example, 6 m over 3000 ms gives 7.2, which rounds to 7 km/h.
        if (speedKmh == 0 && lastSentLocation != null && distFromSentAvg >= 1.5f && sinceLastSentMs in 300L..15000L) {
            val avgKmh = (distFromSentAvg / (sinceLastSentMs / 1000f) * 3.6f).roundToInt()
            if (avgKmh in 2..140) speedToUse = avgKmh
        }

        // ── [3] Adaptive interval ────────────────────────────────────────────────
        val isDeparting = wasStationary && (speedToUse >= 1 || distFromSentAvg >= 1.5f)
        
        val minInterval = getAdaptiveIntervalMs(speedToUse, distFromSentAvg)
        // A departure can send early. Suppose the device was stationary at the last send, speed is
        // 0 and it has moved 1.6 m in 600 ms. The interval is 3000 ms, but the departure rule
        // passes because 600 ≥ 500.
        val shouldSend = sinceLastSentMs >= minInterval ||
                (isDeparting && sinceLastSentMs >= 500L)

        if (!shouldSend) return

        // wasStationary changes only on sends. Stationary means a speed of at most 1 km/h and less
        // than 2 m from the previous sent fix.
        wasStationary = (speedToUse <= 1 && distFromSentAvg < 2f)
        prevSentSpeedKmh = speedToUse
        lastSentTime = now
        lastSentLocation = location

        // Counts packets handed to the sender, not confirmed deliveries; each packet is counted
        // once although it goes to two ports.
        packetsSentCount++
        
        // Tentukan rute & line berdasarkan ID stasiun asal dan posisi (default commuter)
        val isIntercity = (originStationId == "MR" || originStationId == "GMR" || originStationId == "YK" || originStationId == "SLO") && (
            !(location.longitude <= 107.25 && location.latitude in -6.95..-6.05)
        )
        // A trip counts as intercity only if the origin ID is in the fixed set and the position
        // lies outside the latitude/longitude box. Any other trip is reported as commuter on the
        // bogor line.
        val routeType = if (isIntercity) "luar-kota" else "commuter"
        val lineId = if (isIntercity) "intercity" else "bogor"

        // Telemetry JSON payload
        val payload = JSONObject().apply {
            put("deviceId", deviceId)
            put("trainNumber", trainNumber)
            put("routeType", routeType)
            put("lineId", lineId)
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("speedKmh", speedToUse)
            // Without a bearing, the heading is reported as 0.0.
            put("heading", if (location.hasBearing()) location.bearing.toDouble() else 0.0)
            put("accuracy", location.accuracy.toDouble())
            put("originStationId", originStationId)
            put("destinationStationId", destinationStationId)
            // The clock is read again here, so this can differ slightly from now used by the
            // throttle.
            put("timestamp", System.currentTimeMillis())
            put("transport", "QUIC/UDP-Datagram")
        }
        val payloadStr = payload.toString()
        val dataBytes = payloadStr.toByteArray(Charsets.UTF_8)
        // Sizes are those of the UTF-8 payload alone, counted once although the packet goes to two
        // ports.
        lastPacketBytes = dataBytes.size
        totalBytesSent += lastPacketBytes

        // Send via UDP datagram in the background
        transmitTelemetryInBackground(payloadStr, dataBytes)

        // These updates run on the thread that delivers location callbacks; they do not wait for
        // the background send.
        updateNotification(location, speedToUse)
        listener?.invoke(location, speedToUse, packetsSentCount, lastPacketBytes, totalBytesSent)
    }

    private fun transmitTelemetryInBackground(payloadStr: String, dataBytes: ByteArray) {
        // The single-lane dispatcher runs one send at a time.
        serviceScope.launch(udpDispatcher) {
            try {
                // Resolve the IP address once and cache it
                if (cachedServerAddress == null) {
                    cachedServerAddress = java.net.InetAddress.getByName(serverHost)
                }
                val targetAddress = cachedServerAddress ?: java.net.InetAddress.getByName(serverHost)

                val persistentSocket = getOrCreateUdpSocket()

                // 1. Send to port 443
                val packet443 = java.net.DatagramPacket(dataBytes, dataBytes.size, targetAddress, 443)
                // If the first send throws, the send to the second port is skipped for this
                // packet.
                persistentSocket.send(packet443)

                // 2. Send the same packet to port 9999
                val packet9999 = java.net.DatagramPacket(dataBytes, dataBytes.size, targetAddress, 9999)
                persistentSocket.send(packet9999)

                Log.d("GpsTrackingService", "QUIC/UDP terkirim via Persistent Socket ke $serverHost:443/9999 (${dataBytes.size} B, Total: $totalBytesSent B, Paket #$packetsSentCount)")
            } catch (udpEx: Exception) {
                // Any failure, including a failed lookup, closes the shared socket.
                Log.w("GpsTrackingService", "QUIC/UDP send warning: ${udpEx.message}")
                // On failure, drop the socket so the next packet re-creates it
                closePersistentUdpSocket()
            }
        }
    }

    private fun buildNotification(title: String, text: String): Notification {

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request codes 0 and 1 keep the open and stop PendingIntents separate, and
        // FLAG_UPDATE_CURRENT refreshes their extras each time the notification is rebuilt.
        val openAppPendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, pendingFlags)

        val stopIntent = Intent(this, GpsTrackingService::class.java).apply {
            action = ACTION_STOP
        }
        // The stop button delivers ACTION_STOP to onStartCommand, which runs
        // stopForegroundTracking.
        val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, pendingFlags)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(resources.getColor(R.color.kai_red, theme))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openAppPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hentikan", stopPendingIntent)
            .build()
    }

    private fun updateNotification(location: Location, speedKmh: Int) {
        val title = "$trainNumber • $speedKmh km/h"
        // Totals below 1 MiB are shown in KB and larger ones in MB; for example, 1536 B gives "1.5
        // KB" and 1572864 B gives "1.50 MB". String.format uses the default locale, so the decimal
        // separator can vary.
        val sizeStr = if (totalBytesSent < 1024 * 1024) {
            "${String.format("%.1f", totalBytesSent / 1024.0)} KB"
        } else {
            "${String.format("%.2f", totalBytesSent / (1024.0 * 1024.0))} MB"
        }
        val text = "Paket #$packetsSentCount ($sizeStr) • Lat: ${String.format("%.4f", location.latitude)}, Lng: ${String.format("%.4f", location.longitude)}"
        val notification = buildNotification(title, text)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        nm.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Low importance keeps updates that arrive every second quiet; creating a channel that
        // already exists does not duplicate it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_desc)
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Cleanup runs even if stop was already handled; the socket close tolerates repeats
        // because the field is already null.
        stopForegroundTracking()
        closePersistentUdpSocket()
        // Cancelling the scope cancels any sends that are still pending.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
