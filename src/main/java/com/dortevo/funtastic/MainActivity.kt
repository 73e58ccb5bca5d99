/*
 * Runs the main screen of a field-staff app: a login form that posts credentials to the server,
 * and a dashboard with a navigation drawer that it shows once a session is stored in the
 * "FuntasticPrefs" SharedPreferences. The session keys written at login, chiefly user_id,
 * cabang_id, role and is_logged_in, are what the later screens and network calls read back, and
 * logout removes part of them. Each server call runs on its own worker thread from
 * kotlin.concurrent.thread and only touches views inside runOnUiThread. Most feature entry points
 * pass through bukaFitur, which first checks that GPS is on and that FakeGpsDetector reports
 * nothing, then starts the matching activity. The machine-location flow goes from a chooser dialog
 * to a barcode scan, a manual code search or a branch list, and ends in MapPickerActivity through
 * startActivityForResult.
 */
package com.dortevo.funtastic

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every lateinit view below is bound inside the try block of onCreate, so if one lookup throws,
 * the views after it stay unbound and any later access throws
 * UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // Komponen UI Login
    private lateinit var layoutLogin: View
    /**
     * Also searched by the Home button for the NestedScrollView to scroll, so it must wrap or
     * contain that scroll view.
     */
    private lateinit var layoutDashboard: View
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    // Komponen UI Dashboard
    private lateinit var tvNamaKaryawan: TextView
    private lateinit var tvNamaCabang: TextView
    /**
     * The photo view and the initials view are toggled as a pair, so only one of them is visible
     * at a time; the drawer's pair below follows the same rule.
     */
    lateinit var ivFotoKaryawan: ImageView
    lateinit var tvInisialAvatar: TextView

    // NAVIGATION DRAWER (SIDEBAR MENU) reference variables
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var btnOpenDrawer: View
    private lateinit var tvDrawerNama: TextView
    private lateinit var tvDrawerCabang: TextView
    private lateinit var tvDrawerRole: TextView
    lateinit var tvDrawerInisial: TextView
    lateinit var ivDrawerFoto: ImageView
    private lateinit var layoutDrawerStaffGroup: View
    private lateinit var tvDrawerVersion: TextView

    // Variabel API
    var baseApiUrl = "https://app-server.example"

    // List mesin untuk pilihan dari daftar mesin cabang
    private val mesinList = mutableListOf<JSONObject>()

    // Request Codes
    private val REQ_SCAN_BARCODE = 201
    /**
     * Both request codes are matched in onActivityResult; the permission codes 101 and 102 and the
     * GPS resolution code 1003 are literals elsewhere in the class.
     */
    private val REQ_MAP_PICKER = 202

    override fun onCreate(savedInstanceState: Bundle?) {
        // Terapkan tema aktif yang tersimpan sebelum inisialisasi UI
        ThemeHelper.applyTheme(this)
        
        // The saved theme is applied before super.onCreate and setContentView, so whatever it sets
        // on the activity is already in place when the layout is inflated.
        super.onCreate(savedInstanceState)

        // Any exception in setup, such as an id that resolves to no view being assigned to a
        // non-null field, ends up as a toast and skips every later step, including the session
        // check and the login button listener.
        try {
            setContentView(R.layout.activity_main)

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            // Mapping View Login
            layoutLogin = findViewById(R.id.layoutLogin)
            layoutDashboard = findViewById(R.id.layoutDashboard)
            etUsername = findViewById(R.id.etUsername)
            etPassword = findViewById(R.id.etPassword)
            btnLogin = findViewById(R.id.btnLogin)

            // Mapping View Dashboard
            tvNamaKaryawan = findViewById(R.id.tvNamaKaryawan)
            tvNamaCabang = findViewById(R.id.tvNamaCabang)
            ivFotoKaryawan = findViewById(R.id.ivFotoKaryawan)
            tvInisialAvatar = findViewById(R.id.tvInisialAvatar)

            // Mapping Drawer Menu
            drawerLayout = findViewById(R.id.drawerLayout)
            btnOpenDrawer = findViewById(R.id.btnOpenDrawer)
            // START opens the drawer from the leading edge, which is the left side in
            // left-to-right locales.
            btnOpenDrawer.setOnClickListener {
                drawerLayout.openDrawer(GravityCompat.START)
            }

            tvDrawerNama = findViewById(R.id.tvDrawerNama)
            tvDrawerCabang = findViewById(R.id.tvDrawerCabang)
            tvDrawerRole = findViewById(R.id.tvDrawerRole)
            tvDrawerInisial = findViewById(R.id.tvDrawerInisial)
            ivDrawerFoto = findViewById(R.id.ivDrawerFoto)
            layoutDrawerStaffGroup = findViewById(R.id.layoutDrawerStaffGroup)
            tvDrawerVersion = findViewById(R.id.tvDrawerVersion)

            // Klik Switcher Tema di Header Drawer
            val btnDrawerThemeToggle = findViewById<TextView>(R.id.btnDrawerThemeToggle)
            // The label shows the mode a tap will switch to: a sun while dark mode is active, a
            // moon otherwise.
            btnDrawerThemeToggle?.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
            btnDrawerThemeToggle?.setOnClickListener {
                ThemeHelper.toggleTheme(this)
            }

            // Klik Logout di Sidebar
            findViewById<View>(R.id.btnDrawerLogout)?.setOnClickListener {
                // The drawer closes before the confirmation dialog appears; if the user cancels
                // logout, the drawer does not reopen.
                drawerLayout.closeDrawer(GravityCompat.START)
                prosesLogout()
            }

            // Mapping Kartu Statistik Hari Ini
            cardPickupToday = findViewById(R.id.cardPickupToday)
            cardSewaToday = findViewById(R.id.cardSewaToday)
            cardPersenToday = findViewById(R.id.cardPersenToday)
            tvCardTotalPickup = findViewById(R.id.tvCardTotalPickup)
            tvCardTotalSewa = findViewById(R.id.tvCardTotalSewa)
            tvCardTotalPersen = findViewById(R.id.tvCardTotalPersen)
            // The three statistic cards open their modules through bukaFitur, so they face the
            // same GPS and fake-GPS gates as the drawer and the bottom bar.
            cardPickupToday.setOnClickListener {
                bukaFitur("akses_sc_pickup_uang")
            }
            cardSewaToday.setOnClickListener {
                bukaFitur("akses_sc_sewa")
            }
            cardPersenToday.setOnClickListener {
                bukaFitur("akses_sc_persen")
            }

            // Mapping Chart Pickup Bulanan
            chartPickupMonthly = findViewById(R.id.chartPickupMonthly)
            tvChartRefresh = findViewById(R.id.tvChartRefresh)
            tvChartGrandTotal = findViewById(R.id.tvChartGrandTotal)
            tvChartAvgDay = findViewById(R.id.tvChartAvgDay)
            tvChartRefresh.setOnClickListener {
                // user_id is read again on every tap instead of being cached, so after logout
                // removes the key the default 0 stops the request.
                val userId = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).getInt("user_id", 0)
                if (userId > 0) {
                    muatDashboardStats(userId)
                }
            }

            // Mapping Bottom Navigation
            btnNavHome = findViewById(R.id.btnNavHome)
            btnNavBarangStok = findViewById(R.id.btnNavBarangStok)
            fabJalurTol = findViewById(R.id.fabJalurTol)
            btnNavLaporanToday = findViewById(R.id.btnNavLaporanToday)
            btnNavUpdateGps = findViewById(R.id.btnNavUpdateGps)

            // Tombol Home: gulir dashboard kembali ke paling atas
            btnNavHome.setOnClickListener {
                // Looks first for a view with appcompat's scrollView id, then tries the
                // dashboard's first child if that child is a NestedScrollView; if neither matches,
                // the null-safe call makes the tap do nothing.
                val scrollView = layoutDashboard.findViewById<NestedScrollView>(androidx.appcompat.R.id.scrollView)
                    ?: ((layoutDashboard as? ViewGroup)?.getChildAt(0) as? NestedScrollView)
                scrollView?.smoothScrollTo(0, 0)
            }
            btnNavBarangStok.setOnClickListener {
                bukaFitur("akses_sc_barang_stok")
            }
            fabJalurTol.setOnClickListener {
                bukaFitur("akses_sc_jalur_tol")
            }
            btnNavLaporanToday.setOnClickListener {
                bukaFitur("akses_sc_laporan_today")
            }
            // This route does not open an activity directly: bukaFitur maps it to the three-way
            // machine chooser in bukaMenuPemilihanMesin.
            btnNavUpdateGps.setOnClickListener {
                bukaFitur("menu_update_gps_mesin")
            }

            // Klik Item Menu Drawer
            bindDrawerItem(R.id.drawerMenuCheckMesin, "akses_sc_check_mesin")
            // Every drawer item bound here closes the drawer and then runs its code through
            // bukaFitur; an id missing from the layout just leaves that item without a listener.
            bindDrawerItem(R.id.drawerMenuPickupUang, "akses_sc_pickup_uang")
            bindDrawerItem(R.id.drawerMenuSewa, "akses_sc_sewa")
            bindDrawerItem(R.id.drawerMenuPersen, "akses_sc_persen")
            bindDrawerItem(R.id.drawerMenuStabilisasi, "akses_sc_stabilisasi")
            bindDrawerItem(R.id.drawerMenuBensin, "akses_sc_bensin")
            bindDrawerItem(R.id.drawerMenuKm, "akses_sc_km_foto")
            bindDrawerItem(R.id.drawerMenuTutupBuku, "akses_sc_tutup_buku")
            bindDrawerItem(R.id.drawerMenuDistribusi, "akses_sc_distribusi")
            bindDrawerItem(R.id.drawerMenuValidasi, "akses_sc_validasi")

            // Klik Item Dokumen Sparepart Mesin
            findViewById<View>(R.id.drawerMenuSparepart)?.setOnClickListener {
                // The two PDF items call bukaPdfViewer directly and skip the GPS and fake-GPS
                // gates, whereas the menu_komponen_sparepart and menu_tata_tertib_mess codes
                // inside bukaFitur would pass through them.
                drawerLayout.closeDrawer(GravityCompat.START)
                bukaPdfViewer("komponen_sparepart.pdf", "Komponen / Sparepart Mesin")
            }

            // Klik Item Tata Tertib Mess Karyawan
            findViewById<View>(R.id.drawerMenuMess)?.setOnClickListener {
                drawerLayout.closeDrawer(GravityCompat.START)
                bukaPdfViewer("tata_tertib_mess.pdf", "Tata Tertib Mess Karyawan")
            }

            // Mapping KPI
            cardKpi = findViewById(R.id.cardKpi)
            tvKpiRank = findViewById(R.id.tvKpiRank)
            tvKpiScore = findViewById(R.id.tvKpiScore)
            tvKpiGrade = findViewById(R.id.tvKpiGrade)
            tvKpiPickup = findViewById(R.id.tvKpiPickup)
            tvKpiValidasi = findViewById(R.id.tvKpiValidasi)
            tvKpiDisiplin = findViewById(R.id.tvKpiDisiplin)
            tvKpiKetelitian = findViewById(R.id.tvKpiKetelitian)

            // Klik Tema Switcher di Header Dashboard
            val btnThemeToggle = findViewById<TextView>(R.id.btnThemeToggleMain)
            btnThemeToggle?.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
            btnThemeToggle?.setOnClickListener {
                ThemeHelper.toggleTheme(this)
            }

            // 1. Cek status sesi login
            val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            // The session check rests only on this flag; user_id and the other session keys are
            // read separately later.
            val isLoggedIn = prefs.getBoolean("is_logged_in", false)

            // Bersihkan file cache foto/sementara lama sisa operasional
            purgeOldCacheFiles()

            // The cache purge above runs on every start whatever the session state; a stored
            // session goes straight to the dashboard and the tracking service without asking for
            // credentials again.
            if (isLoggedIn) {
                tampilkanDashboard()
                startTrackingService()
                // Tampilkan notifikasi diklaimer integritas jika belum pernah tampil
                if (!prefs.getBoolean("has_shown_gps_integrity_notice", false)) {
                    tampilkanDialogIntegritasOperasional(true)
                    // The flag is written right after show() returns, not when the user taps the
                    // button, so the notice counts as shown even if the app is closed while the
                    // dialog is still open.
                    prefs.edit().putBoolean("has_shown_gps_integrity_notice", true).apply()
                }
            } else {
                tampilkanLogin()
            }

            // Tombol Login
            btnLogin.setOnClickListener {
                // The listener is attached in both branches, because after logout the same
                // activity instance shows the login form again.
                prosesLogin()
            }

            // Both checks run on every onCreate, whether or not a session exists; the battery
            // check can open a system screen on top of this activity.
            checkPermissions()
            checkBatteryOptimization() // Cek izin mode hemat baterai

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error inisialisasi: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Pembantu pemasangan klik menu drawer secara tunggal & modular
    private fun bindDrawerItem(viewId: Int, kodeFitur: String) {
        // findViewById may return null here; the null-safe call then skips binding, so a missing
        // menu item is not an error.
        val menuItem = findViewById<View>(viewId)
        menuItem?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            bukaFitur(kodeFitur)
        }
    }

    /**
     * Only permissions not yet granted are requested, under code 101. For example, on API 33 with
     * location already granted but camera not, the request holds CAMERA plus POST_NOTIFICATIONS if
     * that is also missing. When all are granted, the flow moves straight to the
     * background-location step.
     */
    private fun checkPermissions() {
        try {
            val permissionsToRequest = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
            )
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions leave
            // it out of the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            val neededPermissions = permissionsToRequest.filter { perm ->
                ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
            }

            // Background location is never bundled with the foreground permissions: it is asked
            // for in a second step, after the foreground request returns or when foreground access
            // is already granted.
            if (neededPermissions.isNotEmpty()) {
                // Minta izin lokasi dasar dan notifikasi
                ActivityCompat.requestPermissions(this, neededPermissions.toTypedArray(), 101)
            } else {
                // Jika izin dasar sudah aktif, minta izin operasional latar belakang (Background Location)
                checkBackgroundLocationPermission()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing below API 29, or when background location is already granted; otherwise it
     * requests it alone under code 102.
     */
    private fun checkBackgroundLocationPermission() {
        // Izin background location hanya wajib dan diminta pada OS Android 10 (Q / API 29) ke atas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Checked on every call, so repeated onCreate or permission callbacks ask again only
            // while the grant is still missing.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 102)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only the foreground batch (101) is handled; the result of the background request (102) is
     * passed on to super and nothing else.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Moves on to the background request whatever grantResults holds, so a user who denied
        // foreground location still reaches checkBackgroundLocationPermission.
        if (requestCode == 101) {
            // Setelah izin dasar diberikan, lanjutkan minta izin latar belakang (Background Location)
            checkBackgroundLocationPermission()
        }
    }

    /**
     * Runs after onCreate on first launch as well, and again on every return from a feature
     * activity, the scanner, the map picker or a settings screen, so the gates and the update
     * check are re-evaluated each time.
     */
    override fun onResume() {
        super.onResume()

        // Setiap kali karyawan kembali ke dashboard / resume, cek GPS + fake gps detector secara otomatis
        checkGpsGatekeeper()
        // The Boolean results are not used here; what matters is that each check shows or
        // dismisses its own dialog.
        checkFakeGpsGatekeeper()
        checkAppUpdate()

        // Sinkronisasi ulang statistik dashboard jika sesi login aktif
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        // Both conditions are needed: logout sets is_logged_in to false and also removes user_id,
        // while a stale flag with no user_id would give 0.
        if (userId > 0 && prefs.getBoolean("is_logged_in", false)) {
            muatDashboardStats(userId)
        }
    }

    /**
     * Holds the blocking GPS dialog so that checkGpsGatekeeper can dismiss it once GPS is back on,
     * and so that showHardGpsDialog does not stack a second copy.
     */
    private var gpsGatekeeperDialog: AlertDialog? = null

    // Guard untuk cek apakah GPS/Lokasi perangkat sudah dinyalakan oleh karyawan
    private fun checkGpsGatekeeper(): Boolean {
        // A missing LocationManager counts as GPS off, and only the GPS provider is checked, so a
        // device with network location alone still triggers the blocking dialog.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val isGpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false

        if (!isGpsEnabled) {
            // Tampilkan dialog gembok yang tidak bisa ditutup (Modal Paksa)
            showHardGpsDialog()
            return false
        } else {
            // GPS aktif kembali, tutup dialog gembok jika sedang tampil
            gpsGatekeeperDialog?.dismiss()
            gpsGatekeeperDialog = null
            return true
        }
    }

    // Aktifkan GPS system layer secara aktif via request survei dialog bawaan Android
    private fun promptEnableGps() {
        // Any exception while building or sending the settings check falls back to the blocking
        // dialog.
        try {
            // Asks for high-accuracy updates every 10000 ms; setAlwaysShow asks Play Services to
            // show its enable-location prompt even when it would otherwise skip it.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build()
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true)
            val client = LocationServices.getSettingsClient(this)
            val task = client.checkLocationSettings(builder.build())

            // There is no success listener: if the location settings already satisfy the request,
            // nothing more happens here, and the next checkGpsGatekeeper call closes the dialog.
            task.addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    try {
                        // Tampilkan dialog aktivasi lokasi bawaan OS Android
                        exception.startResolutionForResult(this, 1003)
                    } catch (sendEx: Exception) {
                        // Fallback ke panel dialog gembok
                        showHardGpsDialog()
                    }
                } else {
                    // Tidak dapat diselesaikan otomatis, tampilkan dialog gembok
                    showHardGpsDialog()
                }
            }
        } catch (e: Exception) {
            showHardGpsDialog()
        }
    }

    /**
     * Brings up a non-cancelable GPS dialog once, and does nothing if the activity is going away
     * or the dialog is already up.
     */
    private fun showHardGpsDialog() {
        // Showing a dialog on a finishing or destroyed activity fails with a window token error,
        // so both states return early.
        if (isFinishing || isDestroyed) return
        if (gpsGatekeeperDialog?.isShowing == true) return

        val builder = AlertDialog.Builder(this)
        builder.setTitle("⚠️ GPS / Lokasi Wajib Aktif")
            .setMessage("Operasional Funtastic mewajibkan GPS selalu aktif untuk mencatat titik koordinat nyata mesin dan transaksi. Silakan aktifkan GPS sekarang untuk melanjutkan.")
            .setCancelable(false)
            .setPositiveButton("Aktifkan GPS Sekarang") { _, _ ->
                try {
                    // Starts the asynchronous Play Services check and then opens the system
                    // location settings at once, so the resolution prompt and the settings screen
                    // can both appear; the button also dismisses the dialog, and onResume shows it
                    // again if GPS is still off.
                    promptEnableGps()
                    // Buka halaman pengaturan lokasi sistem
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {}
            }

        // Stored so that later calls can test isShowing; once the dialog has been dismissed,
        // isShowing is false and a new one can be built.
        gpsGatekeeperDialog = builder.create()
        gpsGatekeeperDialog?.show()
    }

    /**
     * Scans only the top level of cacheDir without going into subfolders; listFiles returns null
     * when the directory cannot be read, and the whole method silently does nothing on any
     * exception.
     */
    private fun purgeOldCacheFiles() {
        try {
            val files = cacheDir.listFiles()
            if (files != null) {
                for (file in files) {
                    val fileName = file.name
                    // Bersihkan foto sisa sesi tracking seperti camera_*.jpg atau temp files
                    if (fileName.startsWith("camera_") || 
                        fileName.startsWith("temp_camera") || 
                        fileName.endsWith(".jpg") || 
                        fileName.endsWith(".tmp")) {
                        // The .jpg and .tmp rules match any such name at the top level of
                        // cacheDir, not only the camera_ prefixes; for example, report.jpg placed
                        // there by another screen is deleted on the next onCreate. A failed delete
                        // is ignored.
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // Menampilkan disclaimer sistem integritas/peringatan anti-manipulasi lokasi palsu (Fake GPS) pada pengguna langsung
    private fun tampilkanDialogIntegritasOperasional(isFirstTime: Boolean = false) {
        // Unlike the other dialogs, this one is not kept in a field, so nothing stops two copies
        // from opening if it is called twice; the only call shown passes true, which makes it
        // non-cancelable.
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("📢 Pemberitahuan Sistem Integritas Operasional")
            .setMessage("Aplikasi Funtastic dilengkapi sensor pendeteksi titik lokasi nyata. Dilarang menggunakan aplikasi Fake GPS / Mock Location, karena sistem akan otomatis mengunci modul transaksi dan melaporkannya ke server pusat.")
            .setCancelable(!isFirstTime)
            .setPositiveButton("Saya Mengerti & Patuh") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Keeps the fake-GPS warning so that a later clean check can dismiss it and repeated
     * detections do not open a second copy.
     */
    private var fakeGpsDialog: AlertDialog? = null

    // Wrapper untuk memicu pop-up peringatan anti-manipulasi lokasi palsu (Fake GPS) pada perangkat karyawan
    private fun checkFakeGpsGatekeeper(): Boolean {
        // A non-null result means an app was detected, and the return value of this method is true
        // in that case. Callers read true as "blocked", which is the opposite sense from
        // checkGpsGatekeeper.
        val detectedApp = FakeGpsDetector.detectFakeGps(this)
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)

        // The is_fake_gps_detected flag is rewritten on every call in both branches, so it always
        // matches the result of the latest check.
        if (detectedApp != null) {
            // Tandai status perangkat terdeteksi fake GPS
            prefs.edit().putBoolean("is_fake_gps_detected", true).apply()
            
            // Tampilkan dialog gembok tidak bisa ditutup secara modular
            tampilkanDialogPeringatanFakeGps(detectedApp)
            return true
        } else {
            // Bersihkan flag pelanggaran jika tidak ada aplikasi fake GPS terdeteksi
            prefs.edit().putBoolean("is_fake_gps_detected", false).apply()
            
            // Tutup dialog pencegah jika sedang tampil sebelumnya dan karyawan sudah benar
            if (fakeGpsDialog?.isShowing == true) {
                fakeGpsDialog?.dismiss()
            }
            fakeGpsDialog = null
            return false
        }
    }
    
    // Memunculkan pop-up notifikasi peringatan pencegahan pelanggaran Fake GPS
    private fun tampilkanDialogPeringatanFakeGps(detected: FakeGpsAppInfo? = null) {
        // The parameter defaults to null, which gives a generic app name and a null package to the
        // uninstall helper.
        if (isFinishing || isDestroyed) return

        // Mencegah penumpukan/spamming pop-up dialog yang sama
        if (fakeGpsDialog?.isShowing == true) return

        // appName is shown inside the message; packageName is passed as is, and may be null, to
        // FakeGpsDetector.openAppDetailsOrUninstall.
        val namaAplikasi = detected?.appName ?: "Aplikasi Pengubah Koordinat"
        val paketAplikasi = detected?.packageName

        // Either button dismisses the dialog, as AlertDialog buttons do by default; "Periksa
        // Ulang" then runs the check again, which opens a fresh dialog if the app is still
        // installed.
        fakeGpsDialog = AlertDialog.Builder(this)
            .setTitle("📢 Pemberitahuan Sistem Integritas Operasional")
            .setMessage("Aplikasi Funtastic dilengkapi sensor pendeteksi titik lokasi nyata. Dilarang menggunakan aplikasi Fake GPS / Mock Location, karena sistem akan otomatis mengunci modul transaksi dan melaporkannya ke server pusat.\n\nTerdeteksi aplikasi pengubah/pemalsu koordinat pada perangkat ini: $namaAplikasi.\n\nDemi menjaga keakuratan titik mesin dan ketepatan data operasional Funtastic, Anda WAJIB mencopot/menghapus (uninstall) aplikasi tersebut untuk dapat melanjutkan aktivitas operasional.")
            .setCancelable(false) // Memaksa agar dialog gembok ini tidak bisa ditutup / di-skip
            .setPositiveButton("HAPUS APLIKASI SEKARANG") { _, _ ->
                FakeGpsDetector.openAppDetailsOrUninstall(this, paketAplikasi)
            }
            .setNegativeButton("Periksa Ulang") { _, _ ->
                checkFakeGpsGatekeeper() // Cek ulang ketersediaan Fake GPS
            }
            .create()

        fakeGpsDialog?.show()
    }

    // --- Pengecekan Pembaruan Aplikasi ---
    private var updateDialog: AlertDialog? = null

    /**
     * Runs on every onResume. It sends the installed versionName to the update endpoint and posts
     * a dialog to the UI thread only when the server marks an update as required. Network errors,
     * bad JSON and non-200 replies are ignored.
     */
    private fun checkAppUpdate() {
        // Cegah pengecekan update ganda jika dialog sedang tampil
        if (updateDialog?.isShowing == true) return

        // The isShowing guard above only stops a new request while a dialog is up; two quick
        // resumes can start two requests, but showMandatoryUpdateDialog's own guard on the UI
        // thread lets only one dialog open.
        thread {
            try {
                // Ambil versi aplikasi saat ini di perangkat ini secara dinamis dari manajer paket Android
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // The name comes from the package manager at run time, so the server sees the
                // version actually installed.
                val currentVersionName = packageInfo.versionName

                // Panggil endpoint check update (dengan GET param versi)
                val url = URL("https://app-server.example/api_check_update.php?v=$currentVersionName")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000

                // Only HTTP 200 is parsed; any other status just closes the connection.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val input = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(input))
                    val response = reader.readText()
                    reader.close()
                    conn.disconnect()

                    val json = JSONObject(response)
                    val updateRequired = json.optBoolean("update_required", false)
                    // A reply with update_required but without force_update is treated as forced.
                    // For example, {"update_required":true,"latest_version":"X"} gives a dialog
                    // that cannot be closed and that quits the app after the download tap.
                    val forceUpdate = json.optBoolean("force_update", true) // Default forced
                    val latestVersion = json.optString("latest_version", "")
                    val downloadUrl = json.optString("download_url", "https://app-server.example/Funtastic.apk")
                    val releaseNotes = json.optString("release_notes", "")

                    // An empty latest_version blocks the dialog even when update_required is true.
                    if (updateRequired && latestVersion.isNotEmpty()) {
                        runOnUiThread {
                            showMandatoryUpdateDialog(latestVersion, currentVersionName, downloadUrl, releaseNotes, forceUpdate)
                        }
                    }
                } else {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Abaikan kegagalan (mis. perangkat sedang offline)
                e.printStackTrace()
            }
        }
    }

    private fun showMandatoryUpdateDialog(latestVer: String, currentVer: String, downloadUrl: String, releaseNotes: String, isForce: Boolean) {
        // Guards against showing a dialog on a dead activity and against a second update dialog.
        if (isFinishing || isDestroyed) return
        if (updateDialog?.isShowing == true) return

        val notesBuilder = StringBuilder()
        notesBuilder.append("Aplikasi Funtastic versi terbaru (v$latestVer) telah dirilis.\n")
        notesBuilder.append("Versi Anda saat ini: v$currentVer\n\n")

        if (releaseNotes.isNotEmpty()) {
            notesBuilder.append("Apa yang baru:\n$releaseNotes\n\n")
        }

        // A forced update drops the "Nanti" button, turns off back-cancel and outside-touch
        // cancel, and closes the app after the download tap.
        if (isForce) {
            notesBuilder.append("⚠️ PEMBARUAN WAJIB:\nAnda harus memperbarui aplikasi ke versi terbaru untuk dapat melanjutkan operasional.")
        } else {
            notesBuilder.append("Silakan perbarui aplikasi untuk mendapatkan fitur dan perbaikan terbaru.")
        }

        val builder = AlertDialog.Builder(this)
            .setTitle("🚀 Pembaruan Aplikasi ${if (isForce) "Wajib" else "Tersedia"}")
            .setMessage(notesBuilder.toString())
            .setCancelable(!isForce)
            .setPositiveButton("Unduh & Perbarui Sekarang") { _, _ ->
                // Buka tautan unduhan APK
                val finalUrl = if (downloadUrl.startsWith("http")) downloadUrl else "https://app-server.example/$downloadUrl"
                // A download_url without an http prefix is treated as a path on the fixed host, so
                // "files/app.apk" becomes that host plus "/files/app.apk"; https links already
                // start with "http" and stay unchanged.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal membuka link unduh: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                
                // Jika wajib, tutup aplikasi
                if (isForce) {
                    // Runs whether or not the browser intent started, so a forced update closes
                    // every activity in this task even after the "Gagal membuka" toast.
                    finishAffinity()
                }
            }

        // Passing null as the listener gives a button that only dismisses the dialog.
        if (!isForce) {
            builder.setNegativeButton("Nanti", null)
        }

        updateDialog = builder.create()
        // setCancelable covers the back button; this extra call covers taps outside the dialog.
        updateDialog?.setCanceledOnTouchOutside(!isForce)
        updateDialog?.show()
    }

    /**
     * The dashboard and the sidebar are hidden together through drawerLayout, so the drawer cannot
     * be opened while the login form is shown.
     */
    private fun tampilkanLogin() {
        layoutLogin.visibility = View.VISIBLE
        drawerLayout.visibility = View.GONE
    }

    /**
     * PdfViewerActivity receives the asset file name in "pdf_asset" and the screen title in
     * "pdf_title"; a failure to start it only shows a toast.
     */
    private fun bukaPdfViewer(assetFileName: String, judul: String) {
        try {
            val intent = Intent(this, PdfViewerActivity::class.java).apply {
                putExtra("pdf_asset", assetFileName)
                putExtra("pdf_title", judul)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal membuka dokumen: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the dashboard from stored session data alone, with no network call needed, then starts
     * the KPI, menu-access and statistics requests in parallel when a user_id is stored.
     */
    private fun tampilkanDashboard() {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)

        layoutLogin.visibility = View.GONE
        drawerLayout.visibility = View.VISIBLE // Aktifkan dashboard bersama sidebar

        // The first default is used when the key is absent; the elvis fallbacks only cover the
        // nullable return type of getString.
        val nama = prefs.getString("nama", "Karyawan Lapangan") ?: "Karyawan"
        val cabang = prefs.getString("nama_cabang", "-") ?: "-"
        val userId = prefs.getInt("user_id", 0)
        val role = prefs.getString("role", "sales_cabang") ?: "sales_cabang"
        val fotoUrl = prefs.getString("foto_url", "") ?: ""

        // split always returns at least one element, so namaParts[0] always exists. Splitting on a
        // single space means "Budi  Santoso" with two spaces gives ["Budi", "", "Santoso"].
        val namaParts = nama.trim().split(" ")
        val namaDepan = if (namaParts.isNotEmpty()) namaParts[0] else nama

        // 1. Update Teks Area Main Dashboard
        tvNamaKaryawan.text = "Hi, $namaDepan!"
        tvNamaCabang.text = "$cabang • ${role.replace("_", " ").uppercase()}"

        // "Siti Aminah" gives "SA", and a single word "Andi" gives "AN". The double-space case
        // above gives "B" plus an empty part, so just "B". An empty name gives "", which the lines
        // below turn into "GF".
        val initials = when {
            namaParts.size >= 2 -> "${namaParts[0].take(1)}${namaParts[1].take(1)}".uppercase()
            else -> nama.take(2).uppercase()
        }
        tvInisialAvatar.text = if (initials.isNotEmpty()) initials else "GF"

        // 2. Update Teks Area Sidebar Drawer
        tvDrawerNama.text = nama
        tvDrawerCabang.text = "Cabang: $cabang"
        tvDrawerRole.text = "ROLE: ${role.replace("_", " ").uppercase()}"
        tvDrawerInisial.text = if (initials.isNotEmpty()) initials else "GF"

        // Sembunyikan grup menu staff di drawer jika role bukan staff/admin/pusat
        val isStaff = role.contains("staff", ignoreCase = true) || 
                      role.contains("admin", ignoreCase = true) || 
                      role.contains("pusat", ignoreCase = true)
        // The role matches by substring and ignores case, so "admin_cabang" or "Staff_Pusat" shows
        // the staff group; sinkronkanHakAksesMenu repeats this same rule when the role changes.
        layoutDrawerStaffGroup.visibility = if (isStaff) View.VISIBLE else View.GONE

        // Tampilkan versi aplikasi terpasang
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            tvDrawerVersion.text = "Funtastic Mobile v$versionName"
        } catch (e: Exception) {}

        // Load Foto Profil Avatar Lingkaran
        if (fotoUrl.isNotEmpty()) {
            // Gives the URL and this activity to MuatFotoProfilTask on a new thread; the other
            // branch handles the empty-URL case on the UI thread.
            thread(block = MuatFotoProfilTask(fotoUrl, this))
        } else {
            // No photo: a previous user's photo gives way to this user's initials.
            ivFotoKaryawan.visibility = View.GONE
            tvInisialAvatar.visibility = View.VISIBLE
            ivDrawerFoto.visibility = View.GONE
            tvDrawerInisial.visibility = View.VISIBLE
        }

        // Tarik parameter KPI, Akses Menu, dan Statistik Dashboard dari server
        if (userId > 0) {
            // The three requests run on separate threads with no set order; muatDataKpi may also
            // store a new foto_url and start a second photo load.
            muatDataKpi(userId)
            sinkronkanHakAksesMenu(userId)
            muatDashboardStats(userId)
        }
    }

    // Komponen KPI
    private lateinit var cardKpi: View
    /**
     * The KPI views are assigned in onCreate after the drawer bindings, so an exception earlier in
     * onCreate leaves them unbound.
     */
    private lateinit var tvKpiRank: TextView
    private lateinit var tvKpiScore: TextView
    private lateinit var tvKpiGrade: TextView
    private lateinit var tvKpiPickup: TextView
    private lateinit var tvKpiValidasi: TextView
    private lateinit var tvKpiDisiplin: TextView
    private lateinit var tvKpiKetelitian: TextView

    // Komponen statistik dashboard
    private lateinit var cardPickupToday: View
    /**
     * The card and chart views are bound in onCreate before the bottom bar and the drawer items.
     */
    private lateinit var cardSewaToday: View
    private lateinit var cardPersenToday: View
    private lateinit var tvCardTotalPickup: TextView
    private lateinit var tvCardTotalSewa: TextView
    private lateinit var tvCardTotalPersen: TextView
    private lateinit var chartPickupMonthly: MonthlyPickupChartView
    private lateinit var tvChartRefresh: TextView
    private lateinit var tvChartGrandTotal: TextView
    private lateinit var tvChartAvgDay: TextView

    // Komponen bottom navigation
    private lateinit var btnNavHome: View
    private lateinit var btnNavBarangStok: View
    private lateinit var fabJalurTol: View
    private lateinit var btnNavLaporanToday: View
    private lateinit var btnNavUpdateGps: View

    // Muat foto profil di background, decode bitmap, potong lingkaran, dan pasang ke kedua ImageView
    private fun muatFotoProfil(urlStr: String) {
        thread {
            try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                val bitmap = BitmapFactory.decodeStream(conn.inputStream)
                conn.disconnect()
                if (bitmap != null) {
                    val circular = getCircularBitmap(bitmap)
                    runOnUiThread {
                        ivFotoKaryawan.setImageBitmap(circular)
                        ivFotoKaryawan.visibility = View.VISIBLE
                        tvInisialAvatar.visibility = View.GONE
                        ivDrawerFoto.setImageBitmap(circular)
                        ivDrawerFoto.visibility = View.VISIBLE
                        tvDrawerInisial.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns a square bitmap with side equal to the shorter edge: transparent outside an
     * inscribed circle, the centred photo inside it.
     */
    fun getCircularBitmap(bitmap: Bitmap): Bitmap {
        // For a 400x300 photo the side is 300, so the output is 300x300.
        val size = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, size, size)
        val rectF = RectF(rect)

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawOval(rectF, paint)

        // SRC_IN keeps the photo's pixels only where the oval already has alpha, so the corners
        // outside the circle stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        // Potong tengah (center crop) jika aspect ratio foto asli tidak 1:1
        val left = ((size - bitmap.width) / 2).toFloat()
        // The offsets are negative on the longer axis. For 400x300, left is (300-400)/2 = -50, so
        // 50 px are cut from each side. For 401x300, integer division gives -50, so 50 px are cut
        // on the left and 51 on the right.
        val top = ((size - bitmap.height) / 2).toFloat()
        canvas.drawBitmap(bitmap, left, top, paint)

        return output
    }

    // Panggil API statistik dashboard harian & bulanan
    private fun muatDashboardStats(userId: Int) {
        // GET with 6-second timeouts; the reply is used only on HTTP 200 with success true.
        // Missing cards or summary objects become zeros, and the chart keeps the server's point
        // order.
        thread {
            try {
                val urlStr = "$baseApiUrl/api_dashboard_stats.php?user_id=$userId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "GET"

                // A non-200 reply only closes the connection, so the cards keep their previous
                // values.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val input = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(input))
                    val response = reader.readText()
                    reader.close()
                    conn.disconnect()

                    val json = JSONObject(response)
                    // A missing or false success flag also leaves the views unchanged.
                    if (json.optBoolean("success", false)) {
                        val cards = json.optJSONObject("cards")
                        val chartDataArray = json.optJSONArray("chart_data")
                        val chartSummary = json.optJSONObject("chart_summary")

                        // If the cards object is absent, each total falls back to 0.0 and shows as
                        // zero rupiah instead of keeping the old figure.
                        val pickupToday = cards?.optDouble("pickup_today", 0.0) ?: 0.0
                        val sewaToday = cards?.optDouble("sewa_today", 0.0) ?: 0.0
                        val persenToday = cards?.optDouble("persen_today", 0.0) ?: 0.0

                        // Transformasi Array JSON chart ke List ChartPoint
                        val chartList = mutableListOf<MonthlyPickupChartView.ChartPoint>()
                        if (chartDataArray != null) {
                            // Each point is read as tanggal, label, p1, p2, p3 and total, in the
                            // order of the ChartPoint constructor; a missing field becomes "" or 0
                            // instead of failing.
                            for (i in 0 until chartDataArray.length()) {
                                val pt = chartDataArray.getJSONObject(i)
                                chartList.add(
                                    MonthlyPickupChartView.ChartPoint(
                                        pt.optString("tanggal", ""),
                                        pt.optString("label", ""),
                                        pt.optDouble("p1", 0.0).toFloat(),
                                        pt.optDouble("p2", 0.0).toFloat(),
                                        pt.optDouble("p3", 0.0).toFloat(),
                                        pt.optDouble("total", 0.0).toFloat()
                                    )
                                )
                            }
                        }

                        val grandTotal30d = chartSummary?.optDouble("grand_total_30d", 0.0) ?: 0.0
                        val avgDay = chartSummary?.optDouble("avg_day_total", 0.0) ?: 0.0

                        runOnUiThread {
                            // The id-ID currency format uses dots for thousands, so 1500000.0
                            // comes out with the digits 1.500.000 after the Rp symbol; with zero
                            // fraction digits set, removing ",00" only cleans up a decimal part
                            // the formatter might still add.
                            val fmt = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
                            fmt.maximumFractionDigits = 0

                            // Populate Stat Cards (format Rupiah)
                            tvCardTotalPickup.text = fmt.format(pickupToday).replace(",00", "")
                            // The same formatter is reused for all five amounts in this callback.
                            tvCardTotalSewa.text = fmt.format(sewaToday).replace(",00", "")
                            tvCardTotalPersen.text = fmt.format(persenToday).replace(",00", "")

                            // Perbarui data chart pickup bulanan
                            chartPickupMonthly.setData(chartList)

                            // Pasang rangkuman metrik bawah Chart
                            tvChartGrandTotal.text = fmt.format(grandTotal30d).replace(",00", "")
                            tvChartAvgDay.text = "${fmt.format(avgDay).replace(",00", "")} / hari"
                        }
                    }
                } else {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Router fitur berdasarkan kode akses fitur
    fun bukaFitur(kode: String) {
        // 1. Pastikan GPS sistem aktif sebelum membuka modul
        if (!checkGpsGatekeeper()) return

        // 2. Pastikan Aplikasi Fake GPS / Suspicious Apps tidak terpasang
        if (checkFakeGpsGatekeeper()) {
            // GPS is checked first and returns without a toast, since its dialog already shows;
            // the fake-GPS check adds this toast on top of its own blocking dialog.
            Toast.makeText(this, "⚠️ Harap selesaikan kalibrasi titik mesin pada perangkat terlebih dahulu!", Toast.LENGTH_LONG).show()
            // The route depends only on kode; the stored akses_menu list is not read here.
            return
        }

        // Most codes start an activity with the "base_url" extra; "akses_sc_laporan" and
        // "akses_sc_laporan_today" share one screen, and any unknown code gets a "coming in a
        // later release" dialog instead of an error.
        when (kode) {
            "akses_sc_pickup_uang" -> {
                val intent = Intent(this, PickupUangActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_validasi" -> {
                val intent = Intent(this, ValidasiActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_laporan", "akses_sc_laporan_today" -> {
                val intent = Intent(this, LaporanTodayActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_tutup_buku" -> {
                val intent = Intent(this, TutupBukuActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_bensin" -> {
                val intent = Intent(this, BensinActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_km_foto" -> {
                val intent = Intent(this, KmActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_sewa" -> {
                val intent = Intent(this, SewaActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_check_mesin" -> {
                val intent = Intent(this, CheckMesinActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_persen" -> {
                val intent = Intent(this, PersenActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_stabilisasi" -> {
                val intent = Intent(this, StabilisasiActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_barang_stok" -> {
                val intent = Intent(this, BarangStokActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "akses_sc_distribusi" -> {
                val intent = Intent(this, DistribusiActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                startActivity(intent)
            }
            "menu_update_gps_mesin" -> {
                bukaMenuPemilihanMesin()
            }
            "akses_sc_jalur_tol" -> {
                // The toll-route screen is started without the base_url extra, unlike the other
                // modules.
                val intent = Intent(this, JalurTolActivity::class.java)
                startActivity(intent)
            }
            "menu_komponen_sparepart" -> {
                bukaPdfViewer("komponen_sparepart.pdf", "Komponen / Sparepart Mesin")
            }
            "menu_tata_tertib_mess" -> {
                bukaPdfViewer("tata_tertib_mess.pdf", "Tata Tertib Mess Karyawan")
            }
            else -> {
                AlertDialog.Builder(this)
                    .setTitle("Operasional")
                    .setMessage("Fitur ini sedang disiapkan untuk rilis pada tahap berikutnya.")
                    .setPositiveButton("Mengerti", null)
                    .show()
            }
        }
    }

    // Teruskan klik item menu ke router fitur
    private fun eksekusiKlikMenu(menu: MenuModel) {
        bukaFitur(menu.kode)
    }

    // Sinkronkan hak akses menu dan role terbaru dari server
    private fun sinkronkanHakAksesMenu(userId: Int) {
        // GET with 5-second timeouts. On success it stores akses_menu, or "[]" when the array is
        // missing, and stores role only when it is non-empty. Any exception is dropped without a
        // trace.
        thread {
            try {
                val url = URL("$baseApiUrl/api_get_menu.php?user_id=$userId")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val input = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(input))
                    val resStr = reader.readText()
                    reader.close()

                    // The body is parsed only on HTTP 200; other statuses go straight to
                    // disconnect.
                    val json = JSONObject(resStr)
                    if (json.optBoolean("success")) {
                        val accessMenuArray = json.optJSONArray("akses_menu")
                        val roleStr = json.optString("role", "")

                        val editor = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).edit()
                        // apply() writes in the background but updates the in-memory preferences
                        // at once, so later reads in this process already see the new values.
                        editor.putString("akses_menu", accessMenuArray?.toString() ?: "[]")
                        if (roleStr.isNotEmpty()) {
                            editor.putString("role", roleStr)
                        }
                        editor.apply()

                        runOnUiThread {
                            // Perbarui teks role dan grup staff di sidebar
                            if (roleStr.isNotEmpty()) {
                                tvDrawerRole.text = "ROLE: ${roleStr.replace("_", " ").uppercase()}"
                                
                                val isStaff = roleStr.contains("staff", ignoreCase = true) || 
                                              roleStr.contains("admin", ignoreCase = true) || 
                                              roleStr.contains("pusat", ignoreCase = true)
                                layoutDrawerStaffGroup.visibility = if (isStaff) View.VISIBLE else View.GONE
                            }
                        }
                    }
                }
                // Runs after both the 200 and the non-200 paths, but is skipped when an exception
                // is thrown first.
                conn.disconnect()
            } catch (e: Exception) {}
        }
    }

    // Tarik skor KPI Karyawan
    private fun muatDataKpi(userId: Int) {
        // No status check is done: with HttpURLConnection a non-success status makes inputStream
        // throw, which the catch below only logs.
        thread {
            try {
                val url = URL("$baseApiUrl/api_kpi_karyawan.php?user_id=$userId")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // Timeouts here are 8 seconds, longer than the 5 or 6 used by the menu and stats
                // calls.
                val input = conn.inputStream
                val reader = BufferedReader(InputStreamReader(input))
                val resStr = reader.readText()
                reader.close()
                conn.disconnect()

                val json = JSONObject(resStr)
                if (json.optBoolean("success")) {
                    // Missing rank or total_karyawan gives 0, and a missing total_skor gives NaN
                    // from optDouble, so the card would read "Skor: NaN / 100".
                    val rank = json.optInt("rank")
                    val totalKaryawan = json.optInt("total_karyawan")
                    val total = json.optDouble("total_skor")
                    val grade = json.optString("grade")

                    // Ekstrak data tambahan (Cache URL Foto Profil & Rincian Parameter)
                    val karyawanObj = json.optJSONObject("karyawan")
                    val remoteFotoUrl = karyawanObj?.optString("foto_url", "") ?: ""
                    // A non-empty server photo URL replaces the stored one and starts another
                    // photo load, even if it is the same URL tampilkanDashboard just used.
                    if (remoteFotoUrl.isNotEmpty()) {
                        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("foto_url", remoteFotoUrl).apply()
                        // Muat ulang foto profil
                        thread(block = MuatFotoProfilTask(remoteFotoUrl, this@MainActivity))
                    }

                    val rincian = json.optJSONObject("rincian")
                    val pickupObj = rincian?.optJSONObject("pickup")
                    val validasiObj = rincian?.optJSONObject("validasi")
                    val disiplinObj = rincian?.optJSONObject("disiplin")
                    val ketelitianObj = rincian?.optJSONObject("ketelitian")

                    // Each detail line changes only when its object is present; otherwise it keeps
                    // whatever text it had before.
                    runOnUiThread {
                        tvKpiRank.text = "🏆 Rank #$rank / $totalKaryawan Nasional"
                        tvKpiScore.text = "Skor: $total / 100"
                        tvKpiGrade.text = "Grade: $grade"

                        if (pickupObj != null) {
                            val nominal = pickupObj.optString("nominal_format")
                            val skor = pickupObj.optDouble("skor")
                            tvKpiPickup.text = "$nominal • Skor $skor"
                        }
                        if (validasiObj != null) {
                            val selisih = validasiObj.optString("selisih_format")
                            val skor = validasiObj.optDouble("skor")
                            tvKpiValidasi.text = "$selisih • Skor $skor"
                        }
                        if (disiplinObj != null) {
                            val hari = disiplinObj.optString("hari_format")
                            val skor = disiplinObj.optDouble("skor")
                            tvKpiDisiplin.text = "$hari • Skor $skor"
                        }
                        if (ketelitianObj != null) {
                            val koreksi = ketelitianObj.optString("koreksi_format")
                            val skor = ketelitianObj.optDouble("skor")
                            tvKpiKetelitian.text = "$koreksi • Skor $skor"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called on a logged-in start and right after a successful login; a failure to start is only
     * logged.
     */
    private fun startTrackingService() {
        try {
            val serviceIntent = Intent(this, TrackingService::class.java)
            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While the app is not exempt, asks the system to let it ignore battery optimizations. It runs
     * on every onCreate and after each login, so the prompt comes back until it is granted.
     */
    private fun checkBatteryOptimization() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A null PowerManager skips the request quietly instead of falling into the settings
            // fallback.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        } catch (e: Exception) {
            // If the direct request cannot start, the general battery-optimization list opens
            // instead, and the user has to find the app there.
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * Checks the inputs on the UI thread, posts them as JSON on a worker thread, and on success
     * writes the session keys and switches to the dashboard.
     */
    private fun prosesLogin() {
        val user = etUsername.text.toString().trim()
        val pass = etPassword.text.toString().trim()

        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Masukkan username dan password", Toast.LENGTH_SHORT).show()
            return
        }

        // The disabled button stops repeated submissions; both the success and the failure paths
        // enable it again and restore its label.
        btnLogin.isEnabled = false
        btnLogin.text = "Memverifikasi..."

        thread {
            try {
                val url = URL("$baseApiUrl/api_tracking_login.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true

                // Ambil versi APK aplikasi untuk dikirim ke server
                var currentApk = "v2.0.7"
                // The literal assigned above is kept only when getPackageInfo throws; normally the
                // sent value is "v" followed by the installed versionName.
                try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    currentApk = "v" + pInfo.versionName
                } catch (e: Exception) {}

                // The body has exactly three keys: username, password and apk_version.
                val jsonBody = JSONObject().apply {
                    put("username", user)
                    put("password", pass)
                    put("apk_version", currentApk)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonBody.toString())
                writer.flush()
                writer.close()

                val inputStream = conn.inputStream
                val buffReader = BufferedReader(InputStreamReader(inputStream))
                val response = buffReader.readText()
                buffReader.close()
                conn.disconnect()

                // An HTTP error status makes inputStream throw before this point, so the user sees
                // "Koneksi Gagal" instead of the server's message.
                val resObj = JSONObject(response)

                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = "Masuk & Aktifkan"

                    // A missing success flag counts as false and shows the server's message, or
                    // "Gagal login" when it has none.
                    if (resObj.optBoolean("success")) {
                        val userObj = resObj.getJSONObject("user")
                        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
                        val edit = prefs.edit()

                        // All session keys go into one editor and apply() updates memory at once,
                        // so tampilkanDashboard below already reads the new values.
                        edit.putBoolean("is_logged_in", true)
                        edit.putInt("karyawan_id", userObj.optInt("karyawan_id"))
                        edit.putInt("user_id", userObj.optInt("user_id"))
                        edit.putInt("cabang_id", userObj.optInt("cabang_id"))
                        edit.putString("nama", userObj.optString("nama"))
                        edit.putString("nama_cabang", userObj.optString("nama_cabang"))
                        edit.putString("role", userObj.optString("role"))
                        edit.putString("foto_url", userObj.optString("foto_url", ""))
                        edit.putString("token", resObj.optString("token"))

                        // Simpan peta hak akses menu dinamis operasional
                        val akses = userObj.optJSONArray("akses_menu")
                        // A missing akses_menu array is stored as "[]", the same fallback used by
                        // sinkronkanHakAksesMenu.
                        edit.putString("akses_menu", akses?.toString() ?: "[]")
                        edit.apply()

                        // The dashboard shows first and then the tracking service starts;
                        // tampilkanDashboard also starts the KPI, menu and stats requests when
                        // user_id > 0.
                        tampilkanDashboard()
                        startTrackingService()
                        checkBatteryOptimization() // Minta izin bebas hemat baterai setelah login

                        Toast.makeText(this, "Login Berhasil!", Toast.LENGTH_SHORT).show()
                    } else {
                        val msg = resObj.optString("message", "Gagal login")
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnLogin.isEnabled = true
                    btnLogin.text = "Masuk & Aktifkan"
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The array order matters: which 0, 1 and 2 in the click handler map to these three labels in
     * the same order.
     */
    private fun bukaMenuPemilihanMesin() {
        val items = arrayOf(
            "📷 Scan Barcode / QR Mesin",
            "🔍 Cari Kode Mesin Manual",
            "📋 Pilih Dari Daftar Mesin Cabang"
        )

        AlertDialog.Builder(this)
            .setTitle("Pilih Cara Panggil Mesin:")
            .setItems(items) { _, which ->
                when (which) {
                    // Each option ends at bukaMapPickerActivity: the scan goes through
                    // onActivityResult and then cariMesinDanBukaMap, while the other two reach it
                    // directly.
                    0 -> bukaBarcodeScanner()
                    1 -> bukaDialogInputManual()
                    2 -> bukaDaftarMesinCabang()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * The scanner result comes back through onActivityResult under REQ_SCAN_BARCODE as the
     * "scanned_code" extra.
     */
    private fun bukaBarcodeScanner() {
        val scannerIntent = Intent(this, BarcodeScannerActivity::class.java)
        startActivityForResult(scannerIntent, REQ_SCAN_BARCODE)
    }

    /**
     * The padding values are raw pixels, so they look different on screens of different density.
     */
    private fun bukaDialogInputManual() {
        val input = EditText(this)
        input.hint = "Contoh: M-001"
        input.setPadding(40, 30, 40, 30)

        AlertDialog.Builder(this)
            .setTitle("Cari Kode Mesin")
            .setMessage("Masukkan kode mesin atau ID mesin:")
            .setView(input)
            .setPositiveButton("CARI") { _, _ ->
                val query = input.text.toString().trim()
                // The code is trimmed before the empty check, so input of only spaces gets the
                // toast.
                if (query.isNotEmpty()) {
                    cariMesinDanBukaMap(query)
                } else {
                    Toast.makeText(this, "Kode mesin tidak boleh kosong", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Fetches the whole machine list for the stored cabang_id and matches locally; the
     * non-cancelable loading dialog is closed on both the result and the error paths.
     */
    private fun cariMesinDanBukaMap(query: String) {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val cabangId = prefs.getInt("cabang_id", 0)

        // Tampilkan dialog loading
        val dialog = AlertDialog.Builder(this)
            .setMessage("Mencari mesin: $query...")
            .setCancelable(false)
            .show()

        // Cari mesin dengan kode/ID yang cocok di daftar mesin cabang, lalu buka peta
        thread {
            try {
                // cabang_id falls back to 0 when it is not stored, and the request is still sent
                // with that value.
                val url = URL("$baseApiUrl/api_mesin_list.php?cabang_id=$cabangId")
                val conn = url.openConnection() as HttpURLConnection

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                // A reply without a data array is treated as an empty list, which ends in "Mesin
                // tidak ditemukan".
                val dataArr = JSONObject(response).optJSONArray("data") ?: JSONArray()
                var found: JSONObject? = null
                for (i in 0 until dataArr.length()) {
                    val obj = dataArr.getJSONObject(i)
                    // kode_mesin matches regardless of case, so "m-001" finds "M-001"; id must
                    // match exactly as a string, so a numeric id 15 matches the query "15". The
                    // first match wins.
                    if (obj.optString("kode_mesin").equals(query, ignoreCase = true) || obj.optString("id") == query) {
                        found = obj
                        break
                    }
                }

                // Copying the var into a val lets the compiler smart-cast it to non-null inside
                // the runOnUiThread lambda.
                val mesin = found
                runOnUiThread {
                    dialog.dismiss()
                    if (mesin != null) {
                        bukaMapPickerActivity(mesin)
                    } else {
                        Toast.makeText(this, "Mesin tidak ditemukan: $query", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(this, "Gagal mencari mesin: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Same endpoint as cariMesinDanBukaMap, but with 8-second timeouts; it fills mesinList and
     * opens a list dialog of all the branch's machines.
     */
    private fun bukaDaftarMesinCabang() {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val cabangId = prefs.getInt("cabang_id", 0)

        // Tampilkan dialog loading
        val dialog = AlertDialog.Builder(this)
            .setMessage("Mengambil data mesin cabang...")
            .setCancelable(false)
            .show()

        thread {
            try {
                val url = URL("$baseApiUrl/api_mesin_list.php?cabang_id=$cabangId")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                val input = conn.inputStream
                val reader = BufferedReader(InputStreamReader(input))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                val resObj = JSONObject(response)
                val dataArr = resObj.optJSONArray("data") ?: JSONArray()

                // Clearing here means a reply without data, or a failed parse before this point,
                // leaves the list from the previous call.
                mesinList.clear()
                val displayArr = mutableListOf<String>()

                for (i in 0 until dataArr.length()) {
                    val obj = dataArr.getJSONObject(i)
                    mesinList.add(obj)
                    // The pin marks machines the server reports with has_gps true; all others get
                    // a hollow circle.
                    val gpsMarker = if (obj.optBoolean("has_gps")) "📍" else "⚪"
                    val label = "$gpsMarker ${obj.optString("kode_mesin")} - ${obj.optString("lokasi_mesin")}"
                    displayArr.add(label)
                }

                runOnUiThread {
                    dialog.dismiss()
                    // An empty branch list only shows a toast, so no empty chooser is opened.
                    if (mesinList.isEmpty()) {
                        Toast.makeText(this, "Tidak ada mesin di cabang ini", Toast.LENGTH_SHORT).show()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Pilih Mesin Yang Ingin Di-update:")
                            .setItems(displayArr.toTypedArray()) { _, idx ->
                                bukaMapPickerActivity(mesinList[idx])
                            }
                            .setNegativeButton("Batal", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(this, "Gagal memuat mesin: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the machine's id, code, location text and stored coordinates to MapPickerActivity; the
     * result returns under REQ_MAP_PICKER.
     */
    fun bukaMapPickerActivity(mesin: JSONObject) {
        val mapIntent = Intent(this, MapPickerActivity::class.java)
        mapIntent.putExtra("mesin_id", mesin.optInt("id"))
        mapIntent.putExtra("kode_mesin", mesin.optString("kode_mesin"))
        mapIntent.putExtra("lokasi_mesin", mesin.optString("lokasi_mesin"))
        // Missing coordinates are sent as 0.0, 0.0, so the picker cannot tell them apart from a
        // real point at those values.
        mapIntent.putExtra("current_lat", mesin.optDouble("latitude", 0.0))
        mapIntent.putExtra("current_lng", mesin.optDouble("longitude", 0.0))
        startActivityForResult(mapIntent, REQ_MAP_PICKER)
    }

    /**
     * Cancelled results and any other request code, including the GPS resolution code 1003, only
     * reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An empty or missing scanned_code is ignored, so nothing happens and no search starts.
        if (requestCode == REQ_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            val code = data?.getStringExtra("scanned_code") ?: ""
            if (code.isNotEmpty()) {
                // Barcode berhasil di-scan, cari mesinnya
                cariMesinDanBukaMap(code)
            }
        } else if (requestCode == REQ_MAP_PICKER && resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, "✅ Titik lokasi mesin berhasil diperbarui di peta!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * After confirmation, clears the logged-in flag and the id and role keys, records the last
     * user and logout time, and shows the login form; nama, cabang_id, token, foto_url and
     * akses_menu stay in the preferences.
     */
    private fun prosesLogout() {
        AlertDialog.Builder(this)
            .setTitle("Keluar Sesi Operasional")
            .setMessage("Apakah Anda yakin ingin keluar dari sesi operasional?")
            .setPositiveButton("Keluar") { _, _ ->
                val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
                val karyawanId = prefs.getInt("karyawan_id", 0)
                val nama = prefs.getString("nama", "") ?: ""
                val edit = prefs.edit()
                
                // Simpan informasi ingatan riwayat sesi lama sebelum membersihkan yang aktif
                edit.putBoolean("is_logged_in", false)
                // A zero means the key is absent, so an earlier last_karyawan_id is kept instead
                // of being overwritten with 0.
                if (karyawanId > 0) {
                    edit.putInt("last_karyawan_id", karyawanId)
                }
                if (nama.isNotEmpty()) {
                    edit.putString("last_user_name", nama)
                }
                edit.putLong("logout_timestamp", System.currentTimeMillis())
                
                // Hapus data sesi operasional yang sedang login
                edit.remove("karyawan_id")
                // With user_id gone, onResume and the chart refresh button stop sending stats
                // requests until the next login.
                edit.remove("user_id")
                edit.remove("role")
                
                // Written before tampilkanLogin so that any code reading the preferences
                // afterwards already sees the logged-out state.
                edit.apply()
                tampilkanLogin()
                Toast.makeText(this, "Sesi operasional ditutup.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
