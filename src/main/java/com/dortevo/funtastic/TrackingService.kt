/*
 * Runs as a foreground service that records GPS fixes while a login session exists, writing each
 * fix to the local queue before any upload. onStartCommand checks the session, registers for GPS
 * updates once, and flushes the queue, and each onLocationChanged inserts a row and flushes again.
 * kirimAntrean posts up to 100 pending rows on a worker thread and deletes those exact rows only
 * when the reply has success true, so failed sends stay queued for the next trigger. The
 * notification text shows the queue count and is rebuilt after each send attempt.
 */
package com.dortevo.funtastic

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Layanan latar depan pelacakan lokasi karyawan: setiap titik GPS disimpan dulu di antrean offline
// (OfflineLocationDbHelper), lalu dikirim ke server dan dihapus dari antrean setelah server menerima.
class TrackingService : Service(), LocationListener {

    private val baseApiUrl = "https://app-server.example"
    /**
     * Opened in onCreate and closed in onDestroy, so it must not be used before onCreate.
     */
    private lateinit var db: OfflineLocationDbHelper
    private var locationManager: LocationManager? = null
    /**
     * Prevents overlapping uploads: set on the calling thread before the worker starts and cleared
     * in the worker's finally block. Volatile so later calls see the worker's reset.
     */
    @Volatile private var sedangKirim = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        db = OfflineLocationDbHelper(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before any early return, so every start path posts the notification, including
        // the one that stops at once.
        startForeground(NOTIF_ID, buatNotifikasi())
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // Tanpa sesi login tidak ada yang dilacak
        if (!prefs.getBoolean("is_logged_in", false) || prefs.getInt("user_id", 0) == 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The null check means repeated start commands register only one listener. Without the
        // fine location permission no updates are requested, but the queue is still flushed below.
        if (locationManager == null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            try {
                // Requests a fix about every INTERVAL_MS (60 s) with no minimum distance. Fixes
                // arrive on the main looper, so onLocationChanged and the sedangKirim check both
                // run on the main thread.
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        kirimAntrean()
        // The system may restart the service after killing it, and onStartCommand then checks the
        // session again. The intent is not read, so a null restart intent does no harm.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // Stops the service on the next fix after logout. Unlike onStartCommand, this does not
        // check user_id.
        if (!prefs.getBoolean("is_logged_in", false)) {
            stopSelf()
            return
        }
        // API 31 and later use isMock, and older versions fall back to isFromMockProvider.
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
        val baterai = (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        // Uses the fix's own time, not the insert time, in the device time zone. Locale.US keeps
        // the digits ASCII.
        val waktu = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(location.time))
        db.insertLocation(location.latitude, location.longitude, location.speed, location.bearing, baterai, isMock, waktu)
        kirimAntrean()
    }

    // Kirim titik tertunda (terlama dulu); hapus dari antrean hanya setelah server menjawab success
    private fun kirimAntrean() {
        if (sedangKirim) return
        sedangKirim = true
        thread {
            try {
                val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
                // A larger backlog drains 100 rows per trigger, meaning the next fix or start
                // command.
                val pending = db.getPendingLocations(100)
                if (pending.isNotEmpty()) {
                    val body = JSONObject().apply {
                        put("user_id", prefs.getInt("user_id", 0))
                        put("karyawan_id", prefs.getInt("karyawan_id", 0))
                        put("token", prefs.getString("token", "") ?: "")
                        put("locations", JSONArray(pending.map { it.json }))
                    }
                    val conn = URL("$baseApiUrl/api_tracking_lokasi.php").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    val res = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    conn.disconnect()
                    // Deletes only the ids that were sent, so rows inserted during the request
                    // stay queued. An error status makes inputStream throw into the catch, which
                    // keeps the rows.
                    if (res.optBoolean("success")) {
                        db.deleteLocations(pending.map { it.id })
                    }
                }
            } catch (e: Exception) {
                // Offline: titik tetap di antrean dan dikirim pada titik berikutnya
                e.printStackTrace()
            } finally {
                // Cleared in finally so any exception still releases the guard for the next call.
                sedangKirim = false
                try {
                    // Refreshes the pending count shown in the ongoing notification.
                    getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buatNotifikasi())
                } catch (e: Exception) {}
            }
        }
    }

    private fun buatNotifikasi(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again leaves it as it is, so this can run on every
            // build.
            nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Pelacakan Lokasi", NotificationManager.IMPORTANCE_LOW))
        }
        // Falls back to 0 if the count query fails, so building the notification does not throw.
        val tertunda = try { db.getCount() } catch (e: Exception) { 0 }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder.setContentTitle("Funtastic aktif")
            .setContentText("Lokasi operasional dicatat • $tertunda titik menunggu dikirim")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Stops updates before closing the database, so no new fix tries to insert afterwards.
        locationManager?.removeUpdates(this)
        db.close()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "funtastic_tracking"
        private const val NOTIF_ID = 7001
        private const val INTERVAL_MS = 60_000L
    }
}
