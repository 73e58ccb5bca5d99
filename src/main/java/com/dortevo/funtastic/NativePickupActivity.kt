/*
 * Records a cash pickup from one machine, either as a new transaction or as a correction of an
 * existing one, and sends it to a server endpoint as JSON. The launching intent supplies the
 * machine, session and edit data, and onCreate reads them before building the views. The views
 * keep the amount field formatted with Indonesian thousands grouping. The failed-status checkbox
 * locks the amount at zero, and a GPS fix, if one is already cached, is added to the payload.
 * Saving validates input, posts on a background thread, and returns to the UI thread to show the
 * result dialog or an error.
 */
package com.dortevo.funtastic

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class NativePickupActivity : AppCompatActivity() {

    private lateinit var btnBackPickup: TextView
    private lateinit var btnThemeTogglePickup: TextView
    private lateinit var tvTitlePickup: TextView
    private lateinit var tvSubTitlePickup: TextView
    private lateinit var tvMesinKodePickup: TextView
    private lateinit var tvMesinLokasiPickup: TextView
    private lateinit var etNominalPickup: EditText
    private lateinit var chip50k: Button
    private lateinit var chip100k: Button
    private lateinit var chip200k: Button
    private lateinit var chipReset: Button
    private lateinit var cbStatusGagalPickup: CheckBox
    private lateinit var etKeteranganPickup: EditText
    private lateinit var tvGpsStatusPickup: TextView
    private lateinit var btnSimpanPickup: Button

    /**
     * Intent values are read once in onCreate and then used by initViews, the title text and the
     * payload, so they must be set before initViews runs.
     */
    private var mesinId: Int = 0
    private var kodeMesin: String = ""
    private var lokasiMesin: String = ""
    /**
     * The session number selects the header label in initViews: 1 is morning, 2 is midday, and any
     * other value falls to the evening label.
     */
    private var waktuCheck: Int = 1
    private var baseApiUrl: String = "https://pickup-api.example"
    /**
     * These stay at 0.0 until a cached location arrives, and the payload sends an empty string for
     * either coordinate while it is still 0.0.
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    // Params if edit
    private var isEditMode: Boolean = false
    /**
     * These are only sent when isEditMode is true, and they identify the record being corrected.
     */
    private var editId: Int = 0
    private var noTransaksiEdit: String = ""
    private var otpCodeEdit: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            ThemeHelper.applyTheme(this)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_native_pickup)

            // Ambil base URL dari preferensi
            val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            baseApiUrl = prefs.getString("base_url", "https://pickup-api.example") ?: "https://pickup-api.example"
            if (baseApiUrl.startsWith("http://")) {
                baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
            }
            if (baseApiUrl.endsWith("/")) {
                baseApiUrl = baseApiUrl.dropLast(1)
            }

            mesinId = intent.getIntExtra("mesin_id", 0)
            kodeMesin = intent.getStringExtra("kode_mesin") ?: ""
            lokasiMesin = intent.getStringExtra("lokasi_mesin") ?: ""
            waktuCheck = intent.getIntExtra("waktu_check", 1)

            // Mode Edit (Koreksi Pickup)
            isEditMode = intent.getBooleanExtra("is_edit_mode", false)
            editId = intent.getIntExtra("edit_id", 0)
            noTransaksiEdit = intent.getStringExtra("no_transaksi") ?: ""
            otpCodeEdit = intent.getStringExtra("otp_code") ?: ""

            // initViews must run before the edit block below, because that block overwrites the
            // title, subtitle and button text that initViews sets.
            initViews()
            detectCurrentGps()

            if (isEditMode) {
                tvTitlePickup.text = "Koreksi Pickup Uang"
                tvSubTitlePickup.text = "No: $noTransaksiEdit (Pickup $waktuCheck)"
                btnSimpanPickup.text = "💾 Simpan Perubahan"

                val existingJumlah = intent.getDoubleExtra("jumlah_pickup", 0.0)
                val existingStatusGagal = intent.getIntExtra("status_gagal", 0)
                val existingKeterangan = intent.getStringExtra("keterangan") ?: ""

                // setText passes through the amount watcher, so 150000.0 is shown as "150.000".
                if (existingJumlah > 0) {
                    etNominalPickup.setText(formatRibuan(existingJumlah.toLong()))
                }
                // The checkbox is set after the amount. Checking it fires the listener, which
                // replaces the amount with "0" and disables input, so a record with status_gagal 1
                // always opens showing zero.
                cbStatusGagalPickup.isChecked = (existingStatusGagal == 1)
                etKeteranganPickup.setText(existingKeterangan)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error inisialisasi: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This method binds every view to its lateinit field and wires all listeners, so no listener
     * can reach an unassigned field.
     */
    private fun initViews() {
        btnBackPickup = findViewById(R.id.btnBackPickup)
        tvTitlePickup = findViewById(R.id.tvTitlePickup)
        tvSubTitlePickup = findViewById(R.id.tvSubTitlePickup)
        tvMesinKodePickup = findViewById(R.id.tvMesinKodePickup)
        tvMesinLokasiPickup = findViewById(R.id.tvMesinLokasiPickup)
        etNominalPickup = findViewById(R.id.etNominalPickup)
        chip50k = findViewById(R.id.chip50k)
        chip100k = findViewById(R.id.chip100k)
        chip200k = findViewById(R.id.chip200k)
        chipReset = findViewById(R.id.chipReset)
        cbStatusGagalPickup = findViewById(R.id.cbStatusGagalPickup)
        etKeteranganPickup = findViewById(R.id.etKeteranganPickup)
        tvGpsStatusPickup = findViewById(R.id.tvGpsStatusPickup)
        btnThemeTogglePickup = findViewById(R.id.btnThemeTogglePickup)
        btnSimpanPickup = findViewById(R.id.btnSimpanPickup)

        // Bind Kembali
        btnBackPickup.setOnClickListener { finish() }

        // Bind Theme Toggle
        btnThemeTogglePickup.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
        btnThemeTogglePickup.setOnClickListener {
            ThemeHelper.toggleTheme(this)
        }

        // Set Teks Header
        val sessionName = when (waktuCheck) {
            1 -> "Sesi Pagi (Pickup 1)"
            2 -> "Sesi Siang (Pickup 2)"
            else -> "Sesi Malam (Pickup 3)"
        }
        tvTitlePickup.text = "Setoran Pickup Uang"
        // The subtitle here is the default, and edit mode replaces it in onCreate with the
        // transaction number.
        tvSubTitlePickup.text = "$sessionName • $kodeMesin"
        tvMesinKodePickup.text = "KODE: $kodeMesin"
        tvMesinLokasiPickup.text = "Lokasi: $lokasiMesin"

        // Pasang Text Watcher untuk format ribuan otomatis
        etNominalPickup.addTextChangedListener(object : TextWatcher {
            // This flag stops recursion, because setText inside afterTextChanged fires the watcher
            // again.
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return
                isFormatting = true

                // Dots and commas are stripped before parsing, so typing "15.0000" becomes 150000
                // and is shown as "150.000". Because commas are also removed, any decimal part is
                // folded into the whole number.
                val str = s.toString().replace(".", "").replace(",", "").trim()
                if (str.isNotEmpty()) {
                    val num = str.toLongOrNull()
                    if (num != null) {
                        val formatted = formatRibuan(num)
                        etNominalPickup.setText(formatted)
                        // The cursor is moved to the end because setText replaces the whole text
                        // and the grouping dots shift its position.
                        etNominalPickup.setSelection(formatted.length)
                    }
                }
                isFormatting = false
            }
        })

        // Atur tombol nominal cepat otomatis
        chip50k.setOnClickListener { tambahNominal(50000L) }
        chip100k.setOnClickListener { tambahNominal(100000L) }
        chip200k.setOnClickListener { tambahNominal(200000L) }
        // An empty string is left as is by the watcher, since it skips empty input.
        chipReset.setOnClickListener { etNominalPickup.setText("") }

        // Bind Checkbox Gagal
        cbStatusGagalPickup.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // "0" is reformatted by the watcher as "0". Unchecking the box later re-enables
                // input but does not restore the earlier amount.
                etNominalPickup.setText("0")
                etNominalPickup.isEnabled = false
                chip50k.isEnabled = false
                chip100k.isEnabled = false
                chip200k.isEnabled = false
                chipReset.isEnabled = false
            } else {
                etNominalPickup.isEnabled = true
                chip50k.isEnabled = true
                chip100k.isEnabled = true
                chip200k.isEnabled = true
                chipReset.isEnabled = true
            }
        }

        // Bind Submit
        btnSimpanPickup.setOnClickListener {
            prosesSimpanPickup()
        }
    }

    /**
     * The id-ID locale groups with dots, so 2500000 becomes "2.500.000". Every parser in this
     * class relies on this by removing dots before it converts.
     */
    private fun formatRibuan(num: Long): String {
        val formatter = NumberFormat.getNumberInstance(Locale("id", "ID"))
        return formatter.format(num)
    }

    private fun tambahNominal(tambah: Long) {
        val str = etNominalPickup.text.toString().replace(".", "").replace(",", "").trim()
        // An empty or unparsable field counts as zero, so pressing the 50k button on an empty
        // field gives "50.000", and pressing 100k next gives "150.000".
        val current = str.toLongOrNull() ?: 0L
        val next = current + tambah
        val formatted = formatRibuan(next)
        etNominalPickup.setText(formatted)
        etNominalPickup.setSelection(formatted.length)
    }

    /**
     * The method never asks for permission. Without a granted fine-location permission, or when no
     * cached location exists, the coordinates stay 0.0.
     */
    private fun detectCurrentGps() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            val task = fusedLocationClient.lastLocation
            // The listener runs asynchronously. Saving before it fires sends empty coordinates.
            task.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    currentLat = location.latitude
                    currentLng = location.longitude
                    tvGpsStatusPickup.text = "📍 GPS: Terkunci (${String.format("%.5f", currentLat)}, ${String.format("%.5f", currentLng)})"
                } else {
                    tvGpsStatusPickup.text = "📍 GPS: Siap merekam koordinat"
                }
            }
        }
    }

    private fun prosesSimpanPickup() {
        val nominalStr = etNominalPickup.text.toString().replace(".", "").replace(",", "").trim()
        // The amount is parsed as a Double after removing the grouping separators, and an empty
        // field becomes 0.0.
        val nominal = nominalStr.toDoubleOrNull() ?: 0.0
        val isGagal = cbStatusGagalPickup.isChecked
        val keterangan = etKeteranganPickup.text.toString().trim()

        // Validasi nominal
        if (nominal <= 0.0 && !isGagal) {
            // A zero amount is accepted only when the failed status is checked. A note is required
            // in every case.
            Toast.makeText(this, "Masukkan nominal setoran atau centang status gagal jika mesin kosong/macet.", Toast.LENGTH_LONG).show()
            return
        }

        // Validasi keterangan wajib!
        if (keterangan.isEmpty()) {
            Toast.makeText(this, "Kolom keterangan wajib diisi!", Toast.LENGTH_SHORT).show()
            etKeteranganPickup.requestFocus()
            return
        }

        // Ambil user_id dari SharedPreferences
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // When no user is stored, 0 is sent.
        val userId = prefs.getInt("user_id", 0)

        // Tampilkan dialog loading progress
        val dialog = AlertDialog.Builder(this)
            .setMessage(if (isEditMode) "Menyimpan koreksi Pickup Uang..." else "Menyimpan transaksi Pickup Uang...")
            .setCancelable(false)
            .show()

        // The network call runs off the main thread. The dialog cannot be cancelled, so the user
        // cannot act until one of the runOnUiThread blocks dismisses it.
        thread {
            var conn: HttpURLConnection? = null
            try {
                // New records and corrections go to different endpoints. Only corrections carry
                // the action, id, transaction number and OTP fields added below.
                val targetApi = if (isEditMode) {
                    "$baseApiUrl/api_pickup_uang.php"
                } else {
                    "$baseApiUrl/api_transaksi_pickup.php"
                }

                val url = URL(targetApi)
                conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true

                val json = JSONObject()
                if (isEditMode) {
                    json.put("action", "simpan_edit")
                    json.put("id", editId)
                    json.put("no_transaksi", noTransaksiEdit)
                    json.put("otp_code", otpCodeEdit)
                }

                json.put("user_id", userId)
                json.put("mesin_id", mesinId)
                json.put("waktu_check", waktuCheck)
                json.put("jumlah_pickup", nominal)
                json.put("status_gagal", if (isGagal) 1 else 0)
                json.put("keterangan", keterangan)
                // Coordinates are sent as strings, with an empty string standing for the 0.0 that
                // means no fix.
                json.put("gps_lat", if (currentLat == 0.0) "" else currentLat.toString())
                json.put("gps_lng", if (currentLng == 0.0) "" else currentLng.toString())

                // The body is written and closed before the input stream is read, because reading
                // the response is what completes the request.
                val os = OutputStreamWriter(conn.outputStream)
                os.write(json.toString())
                os.flush()
                os.close()

                // Baca output balasan dari server
                val br = BufferedReader(InputStreamReader(conn.inputStream))
                // Reading inputStream throws for HTTP error statuses, and the catch block below
                // handles that as a connection failure.
                val responseText = br.readText()
                br.close()
                conn.disconnect()

                // A response that is not JSON throws here, which also leads to the toast in the
                // catch block.
                val resJson = JSONObject(responseText)

                runOnUiThread {
                    dialog.dismiss()
                    // A missing success key counts as false, which leads to the failure dialog
                    // with the server's message or a default.
                    if (resJson.optBoolean("success")) {
                        // In edit mode the known transaction number is shown. For a new record the
                        // server's number is used, with "-" if it is missing.
                        val noTrans = if (isEditMode) noTransaksiEdit else resJson.optString("no_transaksi", "-")
                        val successMsg = if (isEditMode) {
                            "Perubahan data Pickup $waktuCheck ($noTrans) berhasil disimpan!\n\nPembukuan kas cabang telah disesuaikan secara otomatis."
                        } else {
                            "Pickup Uang berhasil disimpan ke sistem.\n\nNo. Transaksi:\n$noTrans\n\nData dan pembukuan kas telah tercatat secara otomatis."
                        }

                        // Tampilkan dialog sukses dengan tombol SELESAI
                        AlertDialog.Builder(this)
                            .setTitle(if (isEditMode) "✅ Koreksi Berhasil!" else "✅ Transaksi Berhasil!")
                            .setMessage(successMsg)
                            .setCancelable(false)
                            .setPositiveButton("SELESAI") { _, _ ->
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            .show()
                    } else {
                        // The failure dialog leaves the activity open, so the user can correct the
                        // input and save again.
                        val msg = resJson.optString("message", "Gagal menyimpan transaksi")
                        AlertDialog.Builder(this)
                            .setTitle("Gagal Menyimpan")
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Any exception, from opening the connection through parsing, dismisses the
                // loading dialog here so the screen is not left blocked.
                runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }
}
