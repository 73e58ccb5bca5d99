/*
 * Lets the user pick a map point in a Leaflet page hosted in a WebView and posts it to a server as
 * the GPS position of the machine whose id comes in the launch intent. onCreate reads the extras,
 * fixes the start coordinates, wires the buttons and builds the page around those coordinates,
 * then asks for a live device fix only when no start point was given. The page reports every map
 * move through the bridge registered as "Android", and Kotlin pans the page by evaluating
 * window.panToCoordinates. selectedLat and selectedLng are the shared state: map moves and GPS
 * fixes write them, and saving reads them. isMapLoaded and lokasiHpTertunda handle a first fix
 * that can arrive before or after the page finishes loading.
 */
package com.dortevo.funtastic

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class MapPickerActivity : AppCompatActivity() {

    private lateinit var btnBack: TextView
    private lateinit var tvInfoMesinHeader: TextView
    private lateinit var webViewMap: WebView
    private lateinit var btnPaskanLokasi: Button
    private lateinit var tvNamaMesinDetail: TextView
    private lateinit var tvKoordinatDetail: TextView
    private lateinit var btnSimpanGpsMesin: Button

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var mesinId: Int = 0
    private var kodeMesin: String = ""
    private var lokasiMesin: String = ""
    /**
     * Fallback coordinates, used when the intent carries no usable start point; map moves or a GPS
     * fix overwrite them later.
     */
    private var selectedLat: Double = -6.982145
    private var selectedLng: Double = 110.412891
    /**
     * Set only in onPageFinished; before that, window.panToCoordinates may not exist in the page
     * yet.
     */
    private var isMapLoaded: Boolean = false
    // A GPS fix that arrived before the page finished loading; the map pans to it once loaded.
    private var lokasiHpTertunda: Location? = null
    /**
     * Base for the update endpoint used in simpanTitikGps.
     */
    private var baseApiUrl = "https://backend.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_picker)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // 0 means the extra was absent, and simpanTitikGps rejects any id <= 0.
        mesinId = intent.getIntExtra("mesin_id", 0)
        kodeMesin = intent.getStringExtra("kode_mesin") ?: ""
        lokasiMesin = intent.getStringExtra("lokasi_mesin") ?: ""

        val startLat = intent.getDoubleExtra("current_lat", 0.0)
        val startLng = intent.getDoubleExtra("current_lng", 0.0)

        // A 0.0 value counts as "not provided", so both values must be non-zero. For example, lat
        // 0.0 with lng 110.4 keeps the defaults and also triggers the live lookup below.
        if (startLat != 0.0 && startLng != 0.0) {
            selectedLat = startLat
            selectedLng = startLng
        }

        // Inisialisasi UI
        btnBack = findViewById(R.id.btnBack)
        tvInfoMesinHeader = findViewById(R.id.tvInfoMesinHeader)
        webViewMap = findViewById(R.id.webViewMap)
        btnPaskanLokasi = findViewById(R.id.btnPaskanLokasi)
        tvNamaMesinDetail = findViewById(R.id.tvNamaMesinDetail)
        tvKoordinatDetail = findViewById(R.id.tvKoordinatDetail)
        btnSimpanGpsMesin = findViewById(R.id.btnSimpanGpsMesin)

        tvInfoMesinHeader.text = "$kodeMesin • $lokasiMesin"
        tvNamaMesinDetail.text = "🎮 $kodeMesin • $lokasiMesin"
        // Shows the start coordinates before the page reports its first center.
        updateKoordinatLabel(selectedLat, selectedLng)

        btnBack.setOnClickListener {
            finish()
        }

        btnPaskanLokasi.setOnClickListener {
            paskanKeLokasiHp()
        }

        btnSimpanGpsMesin.setOnClickListener {
            simpanTitikGps()
        }

        // Inisialisasi WebView Peta Leaflet
        setupWebView()

        // Otomatis coba ambil lokasi live saat pertama open jika start lat/lng kosong
        if (startLat == 0.0 || startLng == 0.0) {
            // This condition is the exact negation of the one above, so a launch either uses the
            // intent coordinates or requests a live fix, never both.
            ambilLokasiHpAwal()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript is required both for Leaflet and for the page to call the bridge.
        webViewMap.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = false
            displayZoomControls = false
        }
        webViewMap.webChromeClient = WebChromeClient()
        webViewMap.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Delivers a fix that ambilLokasiHpAwal could not apply because the page was still
                // loading.
                super.onPageFinished(view, url)
                isMapLoaded = true
                lokasiHpTertunda?.let { webViewMap.evaluateJavascript("window.panToCoordinates(${it.latitude}, ${it.longitude});", null) }
            }
        }
        // The name "Android" must match the window.Android checks in the generated HTML, and only
        // @JavascriptInterface methods are reachable from the page.
        webViewMap.addJavascriptInterface(AndroidMapBridge(), "Android")

        // The page is built once from the current selectedLat/selectedLng, so it centers on either
        // the intent coordinates or the defaults.
        val htmlMap = buildLeafletHtml(selectedLat, selectedLng)
        webViewMap.loadDataWithBaseURL("https://backend.example", htmlMap, "text/html", "UTF-8", null)
    }

    /**
     * Doubles are interpolated through Kotlin's toString, which always uses a dot, so they stay
     * valid JS numbers in any device locale. The page opens at zoom 18 and reports its start point
     * to the bridge right away. A 'move' listener then reports each new center, and
     * panToCoordinates flies to zoom 18 again.
     */
    private fun buildLeafletHtml(lat: Double, lng: Double): String {
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
            <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css" />
            <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
            <style>
                html, body, #map { height: 100%; width: 100%; margin: 0; padding: 0; background-color: #0F172A; }
                .leaflet-control-attribution { display: none !important; }
            </style>
        </head>
        <body>
            <div id="map"></div>
            <script>
                var map = L.map('map', {
                    zoomControl: false,
                    attributionControl: false
                }).setView([$lat, $lng], 18);

                var googleSat = L.tileLayer('https://mt1.google.com/vt/lyrs=y&x={x}&y={y}&z={z}', {
                    maxZoom: 20
                }).addTo(map);

                var osm = L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
                    maxZoom: 19
                });

                L.control.layers({
                    "🛰️ Google Satelit": googleSat,
                    "🗺️ Peta Jalan": osm
                }, null, { position: 'topright' }).addTo(map);

                // Kirim koordinat awal
                if (window.Android && window.Android.onMapMoved) {
                    window.Android.onMapMoved($lat, $lng);
                }

                // Saat peta selesai digeser (drag), kirim koordinat tengah ke Android
                map.on('move', function() {
                    var center = map.getCenter();
                    if (window.Android && window.Android.onMapMoved) {
                        window.Android.onMapMoved(center.lat, center.lng);
                    }
                });

                // Fungsi untuk dipanggil dari Kotlin saat user tekan "Paskan Posisi Saya"
                window.panToCoordinates = function(lat, lng) {
                    map.flyTo([lat, lng], 18, {
                        animate: true,
                        duration: 1.0
                    });
                };
            </script>
        </body>
        </html>
        """.trimIndent()
    }

    /**
     * WebView calls these methods on its own background thread, so all field and view updates are
     * posted to the UI thread.
     */
    inner class AndroidMapBridge {
        @JavascriptInterface
        fun onMapMoved(lat: Double, lng: Double) {
            runOnUiThread {
                selectedLat = lat
                selectedLng = lng
                updateKoordinatLabel(lat, lng)
            }
        }
    }

    private fun updateKoordinatLabel(lat: Double, lng: Double) {
        // Locale.US keeps the dot as the decimal separator, and %.6f rounds the value. For
        // example, 110.4128914 is shown as 110.412891.
        val latStr = String.format(Locale.US, "%.6f", lat)
        val lngStr = String.format(Locale.US, "%.6f", lng)
        tvKoordinatDetail.text = "📍 Lat: $latStr  |  Lng: $lngStr"
    }

    /**
     * Silent version of the fix lookup. A null location leaves the coordinates unchanged, and an
     * exception thrown synchronously is only logged.
     */
    private fun ambilLokasiHpAwal() {
        try {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        selectedLat = location.latitude
                        selectedLng = location.longitude
                        // Before the page loads, the fix is stored so onPageFinished can pan to
                        // it.
                        if (isMapLoaded) {
                            webViewMap.evaluateJavascript("window.panToCoordinates(${location.latitude}, ${location.longitude});", null)
                        } else {
                            lokasiHpTertunda = location
                        }
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * User-triggered lookup with toast feedback. It pans at once without checking isMapLoaded.
     */
    private fun paskanKeLokasiHp() {
        Toast.makeText(this, "Mengambil koordinat akurat GPS...", Toast.LENGTH_SHORT).show()
        try {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        selectedLat = location.latitude
                        selectedLng = location.longitude
                        // flyTo fires 'move' events along the way, so onMapMoved keeps overwriting
                        // selectedLat/selectedLng with intermediate centers until the animation
                        // settles on this fix.
                        webViewMap.evaluateJavascript(
                            "window.panToCoordinates(${location.latitude}, ${location.longitude});",
                            null
                        )
                        Toast.makeText(this, "🎯 Titik dipaskan ke lokasi HP Anda!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Gagal mendapatkan sinyal GPS. Pastikan GPS HP aktif.", Toast.LENGTH_LONG).show()
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(this, "Error GPS: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        } catch (e: Exception) {
            // A synchronous exception from the request, such as a missing location permission, is
            // reported here instead of through the failure listener.
            Toast.makeText(this, "Izin lokasi diperlukan: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Validates the id, reads the ids stored in preferences (0 if missing), and disables the
     * button until a reply or an error. It then POSTs the selected point from a background thread.
     */
    private fun simpanTitikGps() {
        if (mesinId <= 0) {
            Toast.makeText(this, "ID mesin tidak valid", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val karyawanId = prefs.getInt("karyawan_id", 0)

        // Keeping the button disabled during the request stops repeat taps from sending duplicate
        // posts.
        btnSimpanGpsMesin.isEnabled = false
        btnSimpanGpsMesin.text = "Menyimpan ke Server..."

        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_mesin_update_gps.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true

                // Sends the point currently held in selectedLat/selectedLng, a constant accuracy
                // of 3.0, and both stored ids.
                val jsonReq = JSONObject().apply {
                    put("mesin_id", mesinId)
                    put("latitude", selectedLat)
                    put("longitude", selectedLng)
                    put("accuracy", 3.0)
                    put("user_id", userId)
                    put("karyawan_id", karyawanId)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonReq.toString())
                writer.flush()
                writer.close()

                // HttpURLConnection throws on reading the input stream when the server answers
                // with an error status, so those replies end in the catch block.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                conn.disconnect()

                // A body that is not a JSON object throws JSONException, which the catch below
                // also handles.
                val jsonRes = JSONObject(responseText)
                // The button is reset on the UI thread because views cannot be touched from the
                // worker thread.
                runOnUiThread {
                    btnSimpanGpsMesin.isEnabled = true
                    btnSimpanGpsMesin.text = "💾 KUNCI & SIMPAN TITIK MESIN"

                    // A missing "success" key counts as false, and a missing "message" falls back
                    // to the default text.
                    if (jsonRes.optBoolean("success")) {
                        // The dialog cannot be cancelled, so its button is the only way out. That
                        // path returns RESULT_OK to the caller and closes the screen.
                        AlertDialog.Builder(this)
                            .setTitle("✅ Berhasil Diperbarui")
                            .setMessage("Titik GPS mesin $kodeMesin ($lokasiMesin) berhasil disimpan!")
                            .setPositiveButton("SELESAI") { _, _ ->
                                setResult(RESULT_OK)
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        Toast.makeText(this, jsonRes.optString("message", "Gagal menyimpan titik mesin"), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Every failure, whether network, stream or parsing, restores the button so the
                // user can retry.
                runOnUiThread {
                    btnSimpanGpsMesin.isEnabled = true
                    btnSimpanGpsMesin.text = "💾 KUNCI & SIMPAN TITIK MESIN"
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }
}
