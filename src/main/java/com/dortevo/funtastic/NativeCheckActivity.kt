/*
 * Records a machine check (the four quantities b_kecil, b_besar, misteri_box and mainan, plus
 * tes_coin, status_gagal and keterangan) and posts it to the server. It saves either a new
 * transaction or, when the intent sets is_edit_mode, a correction of an existing one. onCreate
 * reads the base URL and intent extras, binds views, wires the steppers and watchers, takes the
 * last known GPS fix and starts a background stock fetch. Once that fetch succeeds, quantities are
 * capped at SR stock plus, in edit mode, the record's original value. prosesSimpanCheck validates
 * the form, posts JSON on a thread and returns results through runOnUiThread.
 */
package com.dortevo.funtastic

import android.Manifest
import android.app.AlertDialog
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
import org.json.JSONObject

/**
 * All form state lives in fields, and every lateinit view is usable only after initViews has run
 * inside onCreate.
 */
class NativeCheckActivity : AppCompatActivity() {

    private lateinit var tvMesinKodeCheck: TextView
    private lateinit var tvMesinLokasiCheck: TextView
    private lateinit var tvSisaStokInfo: TextView
    private lateinit var tvStokCabangInfo: TextView
    private lateinit var tvSubItemKecil: TextView
    private lateinit var tvSubItemBesar: TextView
    private lateinit var tvSubItemBox: TextView
    private lateinit var tvSubItemMainan: TextView

    private lateinit var etQtyKecil: EditText
    private lateinit var btnMinusKecil: Button
    private lateinit var btnPlusKecil: Button

    private lateinit var etQtyBesar: EditText
    private lateinit var btnMinusBesar: Button
    private lateinit var btnPlusBesar: Button

    private lateinit var etQtyBox: EditText
    private lateinit var btnMinusBox: Button
    private lateinit var btnPlusBox: Button

    private lateinit var etQtyMainan: EditText
    private lateinit var btnMinusMainan: Button
    private lateinit var btnPlusMainan: Button

    private lateinit var etTesCoin: EditText
    private lateinit var cbStatusGagalCheck: CheckBox
    private lateinit var etKeteranganCheck: EditText
    private lateinit var tvGpsStatusCheck: TextView
    private lateinit var btnSimpanCheck: Button

    private lateinit var tvTitleCheck: TextView
    private lateinit var tvSubTitleCheck: TextView
    private lateinit var btnBackCheck: TextView
    private lateinit var btnThemeToggleCheck: TextView

    private var baseApiUrl: String = ""
    private var mesinId: Int = 0
    private var kodeMesin: String = ""
    private var lokasiMesin: String = ""
    /**
     * A value of 1 or 2 picks one of the first two session labels in initViews, and any other
     * value picks the third; it is also sent unchanged as waktu_check.
     */
    private var waktuCheck: Int = 1
    /**
     * Both coordinates stay 0.0 until a last known location arrives; at save time a coordinate
     * that is exactly 0.0 is sent as an empty string.
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    // Variabel untuk fitur Edit / Koreksi
    internal var isEditMode = false
    /**
     * editId, noTransaksiEdit and otpCodeEdit only go into the POST body when isEditMode is true.
     */
    private var editId: Int = 0
    private var noTransaksiEdit: String = ""
    private var otpCodeEdit: String = ""
    /**
     * Filled from the intent only in edit mode, otherwise 0. They are added to the SR caps and
     * restored when the status_gagal box is cleared.
     */
    internal var initBk: Int = 0
    internal var initBb: Int = 0
    internal var initMb: Int = 0
    internal var initMa: Int = 0

    // Variabel Maksimal Stok SR & Cabang
    internal var maxSrKecil = 0
    internal var maxSrBesar = 0
    internal var maxSrBox = 0
    internal var maxSrMainan = 0

    /**
     * Read from stok_cabang and only shown in the labels; none of these values is ever used as a
     * cap.
     */
    private var cabKecil = 0
    private var cabBesar = 0
    private var cabBox = 0
    private var cabMainan = 0
    /**
     * Stays false until a stock response with success true is parsed. While it is false, the
     * steppers have no upper bound, the save-time cap checks are skipped, and the watchers get no
     * value from it to cap with.
     */
    internal var isStockLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever ThemeHelper sets is in place
        // before the layout is inflated.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_check)

        // Load Base API URL
        val sharedPrefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        var url = sharedPrefs.getString("base_url", "https://api.example") ?: "https://api.example"
        val httpsRegex = "^http://".toRegex()
        if (url.startsWith("http://")) url = url.replaceFirst(httpsRegex, "https://")
        if (url.endsWith("/")) url = url.dropLast(1)
        baseApiUrl = url

        // Ambil Parameter dari Intent
        mesinId = intent.getIntExtra("mesin_id", 0)
        // These extras must be read before initViews, because initViews builds the header and
        // machine labels from kodeMesin, lokasiMesin and waktuCheck.
        kodeMesin = intent.getStringExtra("kode_mesin") ?: ""
        lokasiMesin = intent.getStringExtra("lokasi_mesin") ?: ""
        waktuCheck = intent.getIntExtra("waktu_check", 1)

        // Periksa Mode: Baru vs Edit Koreksi
        isEditMode = intent.getBooleanExtra("is_edit_mode", false)
        editId = intent.getIntExtra("edit_id", 0)
        noTransaksiEdit = intent.getStringExtra("no_transaksi") ?: ""
        otpCodeEdit = intent.getStringExtra("otp_code") ?: ""
        // Outside edit mode the init values stay 0, so every cap below reduces to the plain SR
        // stock.
        if (isEditMode) {
            initBk = intent.getIntExtra("b_kecil", 0)
            initBb = intent.getIntExtra("b_besar", 0)
            initMb = intent.getIntExtra("misteri_box", 0)
            initMa = intent.getIntExtra("mainan", 0)
        }

        // initViews also attaches the status_gagal listener, which is why it has to run before the
        // edit binding sets the checkbox.
        initViews()

        // Binding Data Mode Edit
        if (isEditMode) {
            // Overwrites the title and subtitle that initViews just set for a new check.
            tvTitleCheck.text = "Koreksi Check Mesin"
            tvSubTitleCheck.text = "No: $noTransaksiEdit (Check $waktuCheck)"
            btnSimpanCheck.text = "💾 Simpan Perubahan"

            val tc = intent.getIntExtra("tes_coin", 0)
            val sg = intent.getIntExtra("status_gagal", 0)
            val kt = intent.getStringExtra("keterangan") ?: ""

            etQtyKecil.setText(initBk.toString())
            etQtyBesar.setText(initBb.toString())
            etQtyBox.setText(initMb.toString())
            etQtyMainan.setText(initMa.toString())
            etTesCoin.setText(tc.toString())
            // Setting isChecked fires the listener attached in initViews. With status_gagal 1,
            // that listener zeroes and disables the quantity and tes_coin fields, replacing the
            // values set just above.
            cbStatusGagalCheck.isChecked = sg == 1
            etKeteranganCheck.setText(kt)
        }

        // The watchers are attached after the edit values are written, so those values are not
        // passed through them. The stock fetch starts last and is asynchronous, so caps only take
        // effect once it finishes.
        setupSteppers()
        setupAutoCorrectWatchers()
        detectCurrentGps()

        // Muat sisa stok SR asli secara real-time dari database Server
        muatSisaStokSr()
    }

    /**
     * Binds every view field. It also sets the default title, subtitle and machine labels, and
     * attaches the back, theme, status_gagal and save listeners.
     */
    private fun initViews() {
        btnBackCheck = findViewById(R.id.btnBackCheck)
        tvTitleCheck = findViewById(R.id.tvTitleCheck)
        tvSubTitleCheck = findViewById(R.id.tvSubTitleCheck)
        btnThemeToggleCheck = findViewById(R.id.btnThemeToggleCheck)

        tvMesinKodeCheck = findViewById(R.id.tvMesinKodeCheck)
        tvMesinLokasiCheck = findViewById(R.id.tvMesinLokasiCheck)
        tvSisaStokInfo = findViewById(R.id.tvSisaStokInfo)
        tvStokCabangInfo = findViewById(R.id.tvStokCabangInfo)
        tvSubItemKecil = findViewById(R.id.tvSubItemKecil)
        tvSubItemBesar = findViewById(R.id.tvSubItemBesar)
        tvSubItemBox = findViewById(R.id.tvSubItemBox)
        tvSubItemMainan = findViewById(R.id.tvSubItemMainan)

        etQtyKecil = findViewById(R.id.etQtyKecil)
        btnMinusKecil = findViewById(R.id.btnMinusKecil)
        btnPlusKecil = findViewById(R.id.btnPlusKecil)

        etQtyBesar = findViewById(R.id.etQtyBesar)
        btnMinusBesar = findViewById(R.id.btnMinusBesar)
        btnPlusBesar = findViewById(R.id.btnPlusBesar)

        etQtyBox = findViewById(R.id.etQtyBox)
        btnMinusBox = findViewById(R.id.btnMinusBox)
        btnPlusBox = findViewById(R.id.btnPlusBox)

        etQtyMainan = findViewById(R.id.etQtyMainan)
        btnMinusMainan = findViewById(R.id.btnMinusMainan)
        btnPlusMainan = findViewById(R.id.btnPlusMainan)

        etTesCoin = findViewById(R.id.etTesCoin)
        cbStatusGagalCheck = findViewById(R.id.cbStatusGagalCheck)
        etKeteranganCheck = findViewById(R.id.etKeteranganCheck)
        tvGpsStatusCheck = findViewById(R.id.tvGpsStatusCheck)
        btnSimpanCheck = findViewById(R.id.btnSimpanCheck)

        btnBackCheck.setOnClickListener { finish() }

        // Setup Theme Toggle
        btnThemeToggleCheck.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
        btnThemeToggleCheck.setOnClickListener {
            ThemeHelper.toggleTheme(this)
        }

        // Example: waktuCheck 1 gives the first label, 2 gives the second, and 0 or 4 both fall
        // through to the third.
        val sesi = if (waktuCheck == 1) "Sesi Pagi (Check 1)" else if (waktuCheck == 2) "Sesi Siang (Check 2)" else "Sesi Malam (Check 3)"
        tvTitleCheck.text = "Monitor Check Mesin"
        tvSubTitleCheck.text = "$sesi • $kodeMesin"

        tvMesinKodeCheck.text = "KODE: $kodeMesin"
        tvMesinLokasiCheck.text = "Lokasi: $lokasiMesin"

        // Checkbox Status Gagal Override
        cbStatusGagalCheck.setOnCheckedChangeListener { _, isChecked ->
            handleStatusGagalChanged(isChecked)
        }

        // Tombol Simpan
        btnSimpanCheck.setOnClickListener { prosesSimpanCheck() }
    }

    /**
     * Checking the box forces all four quantities and tes_coin to "0" and disables their inputs
     * and steppers. Clearing it re-enables them all.
     */
    private fun handleStatusGagalChanged(isChecked: Boolean) {
        if (isChecked) {
            etQtyKecil.setText("0")
            etQtyBesar.setText("0")
            etQtyBox.setText("0")
            etQtyMainan.setText("0")
            etTesCoin.setText("0")

            etQtyKecil.isEnabled = false; btnMinusKecil.isEnabled = false; btnPlusKecil.isEnabled = false
            etQtyBesar.isEnabled = false; btnMinusBesar.isEnabled = false; btnPlusBesar.isEnabled = false
            etQtyBox.isEnabled = false; btnMinusBox.isEnabled = false; btnPlusBox.isEnabled = false
            etQtyMainan.isEnabled = false; btnMinusMainan.isEnabled = false; btnPlusMainan.isEnabled = false
            etTesCoin.isEnabled = false
        } else {
            etQtyKecil.isEnabled = true; btnMinusKecil.isEnabled = true; btnPlusKecil.isEnabled = true
            etQtyBesar.isEnabled = true; btnMinusBesar.isEnabled = true; btnPlusBesar.isEnabled = true
            etQtyBox.isEnabled = true; btnMinusBox.isEnabled = true; btnPlusBox.isEnabled = true
            etQtyMainan.isEnabled = true; btnMinusMainan.isEnabled = true; btnPlusMainan.isEnabled = true
            etTesCoin.isEnabled = true

            // Only the four quantities are restored, and only in edit mode. tes_coin stays "0",
            // and in a new check the quantities also stay "0" after the box is cleared.
            if (isEditMode) {
                etQtyKecil.setText(initBk.toString())
                etQtyBesar.setText(initBb.toString())
                etQtyBox.setText(initMb.toString())
                etQtyMainan.setText(initMa.toString())
            }
        }
    }

    private fun setupAutoCorrectWatchers() {
        fun attachCap(et: EditText, maxSr: () -> Int, initVal: () -> Int) {
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (!isStockLoaded) return
                    val curr = s?.toString()?.toIntOrNull() ?: return
                    // Batasi input ke stok SR (ditambah nilai awal saat koreksi)
                    val cap = maxSr() + (if (isEditMode) initVal() else 0)
                    if (curr > cap) {
                        et.setText(cap.toString())
                        et.setSelection(et.text.length)
                    }
                }
            })
        }

        // Each quantity field gets a NativeCheckCapWatcher built from that field, this activity
        // and two lambdas. The lambdas read maxSr* and init* at call time, so values the stock
        // fetch writes later are seen.
        etQtyKecil.addTextChangedListener(NativeCheckCapWatcher(etQtyKecil, this, { maxSrKecil }, { initBk }))
        etQtyBesar.addTextChangedListener(NativeCheckCapWatcher(etQtyBesar, this, { maxSrBesar }, { initBb }))
        etQtyBox.addTextChangedListener(NativeCheckCapWatcher(etQtyBox, this, { maxSrBox }, { initMb }))
        etQtyMainan.addTextChangedListener(NativeCheckCapWatcher(etQtyMainan, this, { maxSrMainan }, { initMa }))
    }

    /**
     * A nested step function does the work for all eight stepper buttons. It parses the field (an
     * empty or non-numeric value counts as 0), adds the step and clamps the result.
     */
    private fun setupSteppers() {
        fun step(et: EditText, delta: Int, maxSr: () -> Int, initVal: () -> Int) {
            val curr = et.text.toString().toIntOrNull() ?: 0
            // Before stock is loaded the cap is Int.MAX_VALUE. After loading it is maxSr() plus
            // initVal() in edit mode; for example SR stock 3 with an original value of 5 allows up
            // to 8.
            val cap = if (isStockLoaded) maxSr() + (if (isEditMode) initVal() else 0) else Int.MAX_VALUE
            // Example: with cap 8, a value of 8 plus 1 stays 8, and a value of 0 minus 1 stays 0,
            // so the result is always within 0..cap.
            val newVal = maxOf(0, minOf(cap, curr + delta))
            et.setText(newVal.toString())
        }

        // Each button passes its own field, a step of -1 or +1, and two NativeCheckStepper*
        // objects built with this activity, used as the maxSr and initVal functions.
        btnMinusKecil.setOnClickListener { step(etQtyKecil, -1, NativeCheckStepperMinusKecilMax(this), NativeCheckStepperMinusKecilInit(this)) }
        btnPlusKecil.setOnClickListener  { step(etQtyKecil,  1, NativeCheckStepperPlusKecilMax(this), NativeCheckStepperPlusKecilInit(this)) }

        btnMinusBesar.setOnClickListener { step(etQtyBesar, -1, NativeCheckStepperMinusBesarMax(this), NativeCheckStepperMinusBesarInit(this)) }
        btnPlusBesar .setOnClickListener { step(etQtyBesar,  1, NativeCheckStepperPlusBesarMax(this), NativeCheckStepperPlusBesarInit(this)) }

        btnMinusBox.setOnClickListener   { step(etQtyBox,   -1, NativeCheckStepperMinusBoxMax(this), NativeCheckStepperMinusBoxInit(this)) }
        btnPlusBox  .setOnClickListener  { step(etQtyBox,    1, NativeCheckStepperPlusBoxMax(this), NativeCheckStepperPlusBoxInit(this)) }

        btnMinusMainan.setOnClickListener { step(etQtyMainan, -1, NativeCheckStepperMinusMainanMax(this), NativeCheckStepperMinusMainanInit(this)) }
        btnPlusMainan .setOnClickListener { step(etQtyMainan,  1, NativeCheckStepperPlusMainanMax(this), NativeCheckStepperPlusMainanInit(this)) }
    }

    /**
     * Runs only when ACCESS_FINE_LOCATION is already granted. With no permission, the coordinates
     * stay 0.0 and the status label keeps its layout text.
     */
    private fun detectCurrentGps() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // lastLocation can deliver null when no fix is cached. In that case the coordinates
            // keep 0.0 and only the label changes.
            fusedLocationClient.lastLocation.addOnSuccessListener { loc: Location? ->
                if (loc != null) {
                    currentLat = loc.latitude
                    currentLng = loc.longitude
                    tvGpsStatusCheck.text = "📍 GPS: Terkunci (${String.format("%.5f", currentLat)}, ${String.format("%.5f", currentLng)})"
                } else {
                    tvGpsStatusCheck.text = "📍 GPS: Siap merekam koordinat"
                }
            }
        }
    }

    /**
     * Fetches SR and cabang stock for the user on a plain thread with 8-second timeouts. It fills
     * the max and cab fields, then updates the labels on the UI thread.
     */
    private fun muatSisaStokSr() {
        val prefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        // A missing user_id preference falls back to 0, which is still sent in the query string.
        val userId = prefs.getInt("user_id", 0)

        Thread {
            var connection: HttpURLConnection? = null
            try {
                val urlStr = "$baseApiUrl/api_transaksi_check.php?action=get_stok&user_id=$userId"
                val url = URL(urlStr)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                // readText consumes the whole body. An HTTP error status makes inputStream throw,
                // and the catch below handles that.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseText = reader.readText()
                reader.close()
                connection.disconnect()

                val jsonResponse = JSONObject(responseText)
                // A response without success true leaves isStockLoaded false and the labels
                // unchanged, so no caps apply.
                if (jsonResponse.optBoolean("success")) {
                    val stokSr = jsonResponse.optJSONObject("stok_sr")
                    val stokCabang = jsonResponse.optJSONObject("stok_cabang")

                    // A missing stok_sr object or key yields 0 here, which means a cap of 0 in the
                    // steppers.
                    maxSrKecil = stokSr?.optInt("b_kecil", 0) ?: 0
                    maxSrBesar = stokSr?.optInt("b_besar", 0) ?: 0
                    maxSrBox = stokSr?.optInt("misteri_box", 0) ?: 0
                    maxSrMainan = stokSr?.optInt("mainan", 0) ?: 0

                    cabKecil = stokCabang?.optInt("b_kecil", 0) ?: 0
                    cabBesar = stokCabang?.optInt("b_besar", 0) ?: 0
                    cabBox = stokCabang?.optInt("misteri_box", 0) ?: 0
                    cabMainan = stokCabang?.optInt("mainan", 0) ?: 0

                    // The flag is set on the worker thread before the label update is posted, so
                    // caps can apply slightly before the labels change.
                    isStockLoaded = true

                    runOnUiThread {
                        tvSisaStokInfo.text = "🧸 Kecil: $maxSrKecil | 🧸 Besar: $maxSrBesar | 🎁 Box: $maxSrBox | 🎮 Mainan: $maxSrMainan"
                        tvStokCabangInfo.text = "🧸 Kecil: $cabKecil | 🧸 Besar: $cabBesar | 🎁 Box: $cabBox | 🎮 Mainan: $cabMainan"

                        // Example in edit mode: maxSrKecil 3 and initBk 5 give effKecil 8, shown
                        // as the maximum with its two parts.
                        val effKecil = maxSrKecil + (if (isEditMode) initBk else 0)
                        val effBesar = maxSrBesar + (if (isEditMode) initBb else 0)
                        val effBox = maxSrBox + (if (isEditMode) initMb else 0)
                        val effMainan = maxSrMainan + (if (isEditMode) initMa else 0)

                        // Edit mode shows the effective maximum and how it is made up. A new check
                        // shows SR stock and cabang stock side by side.
                        tvSubItemKecil.text = if (isEditMode) "Maksimal: $effKecil (SR: $maxSrKecil + Awal: $initBk)" else "Maksimal SR: $maxSrKecil • Cabang: $cabKecil"
                        tvSubItemBesar.text = if (isEditMode) "Maksimal: $effBesar (SR: $maxSrBesar + Awal: $initBb)" else "Maksimal SR: $maxSrBesar • Cabang: $cabBesar"
                        tvSubItemBox.text = if (isEditMode) "Maksimal: $effBox (SR: $maxSrBox + Awal: $initMb)" else "Maksimal SR: $maxSrBox • Cabang: $cabBox"
                        tvSubItemMainan.text = if (isEditMode) "Maksimal: $effMainan (SR: $maxSrMainan + Awal: $initMa)" else "Maksimal SR: $maxSrMainan • Cabang: $cabMainan"
                    }
                }
            } catch (e: Exception) {
                // On any exception, including timeouts and malformed JSON, only generic labels are
                // shown and isStockLoaded stays false.
                runOnUiThread {
                    tvSisaStokInfo.text = "Sisa stok SR siap digunakan"
                    tvStokCabangInfo.text = "Stok cabang tersedia"
                }
            } finally { connection?.disconnect() }
        }.start()
    }

    /**
     * Validates the form, then posts it in a background thread behind a blocking dialog. Each
     * empty or non-numeric number field is read as 0.
     */
    private fun prosesSimpanCheck() {
        val bk = etQtyKecil.text.toString().toIntOrNull() ?: 0
        val bb = etQtyBesar.text.toString().toIntOrNull() ?: 0
        val mb = etQtyBox.text.toString().toIntOrNull() ?: 0
        val ma = etQtyMainan.text.toString().toIntOrNull() ?: 0
        val tc = etTesCoin.text.toString().toIntOrNull() ?: 0
        val isGagal = cbStatusGagalCheck.isChecked
        val ket = etKeteranganCheck.text.toString().trim()

        // keterangan is required even when status_gagal is checked. The check returns before any
        // cap check or network call.
        if (ket.isEmpty()) {
            Toast.makeText(this, "Kolom keterangan wajib diisi!", Toast.LENGTH_SHORT).show()
            etKeteranganCheck.requestFocus()
            return
        }

        // Caps are skipped for a failed check, because the quantity fields are zeroed in that
        // state.
        if (!isGagal) {
            val effKecil = maxSrKecil + (if (isEditMode) initBk else 0)
            val effBesar = maxSrBesar + (if (isEditMode) initBb else 0)
            val effBox = maxSrBox + (if (isEditMode) initMb else 0)
            val effMainan = maxSrMainan + (if (isEditMode) initMa else 0)

            // A cap of 0 is not enforced here, so with no SR stock any count passes. The first
            // field over its cap is reset to the cap, and the save stops.
            if (isStockLoaded && effKecil > 0 && bk > effKecil) {
                Toast.makeText(this, "Boneka Kecil melebihi batas maksimal ($effKecil)", Toast.LENGTH_SHORT).show()
                etQtyKecil.setText(effKecil.toString())
                return
            }
            if (isStockLoaded && effBesar > 0 && bb > effBesar) {
                Toast.makeText(this, "Boneka Besar melebihi batas maksimal ($effBesar)", Toast.LENGTH_SHORT).show()
                etQtyBesar.setText(effBesar.toString())
                return
            }
            if (isStockLoaded && effBox > 0 && mb > effBox) {
                Toast.makeText(this, "Misteri Box melebihi batas maksimal ($effBox)", Toast.LENGTH_SHORT).show()
                etQtyBox.setText(effBox.toString())
                return
            }
            if (isStockLoaded && effMainan > 0 && ma > effMainan) {
                Toast.makeText(this, "Mainan melebihi batas maksimal ($effMainan)", Toast.LENGTH_SHORT).show()
                etQtyMainan.setText(effMainan.toString())
                return
            }
        }

        val prefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)

        // The progress dialog cannot be cancelled by the user. It is dismissed on both the
        // response path and the exception path.
        val pd = AlertDialog.Builder(this)
            .setMessage(if (isEditMode) "Menyimpan koreksi Check Mesin..." else "Menyimpan transaksi Check Mesin...")
            .setCancelable(false)
            .show()

        Thread {
            var connection: HttpURLConnection? = null
            try {
                // A correction goes to api_monitor_mesin.php with action simpan_edit. A new check
                // goes to api_transaksi_check.php.
                val endpoint = if (isEditMode) "$baseApiUrl/api_monitor_mesin.php" else "$baseApiUrl/api_transaksi_check.php"
                val url = URL(endpoint)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true

                val postData = JSONObject()
                // The edit identifiers are put first, and the shared fields below are added in
                // both modes.
                if (isEditMode) {
                    postData.put("action", "simpan_edit")
                    postData.put("id", editId)
                    postData.put("no_transaksi", noTransaksiEdit)
                    postData.put("otp_code", otpCodeEdit)
                }

                postData.put("user_id", userId)
                postData.put("mesin_id", mesinId)
                postData.put("waktu_check", waktuCheck)
                postData.put("b_kecil", bk)
                postData.put("b_besar", bb)
                postData.put("misteri_box", mb)
                postData.put("mainan", ma)
                postData.put("tes_coin", tc)
                postData.put("status_gagal", if (isGagal) 1 else 0)
                postData.put("keterangan", ket)
                // Example: a fix at latitude 0.0 exactly would also be sent as an empty string.
                postData.put("gps_lat", if (currentLat == 0.0) "" else currentLat.toString())
                postData.put("gps_lng", if (currentLng == 0.0) "" else currentLng.toString())

                // The body is the JSON text of postData, written through a writer that uses the
                // platform default charset.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData.toString())
                writer.flush()
                writer.close()

                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseText = reader.readText()
                reader.close()
                connection.disconnect()

                // A body that is not valid JSON throws here, and the catch below shows it as a
                // connection failure toast.
                val jsonResponse = JSONObject(responseText)

                runOnUiThread {
                    pd.dismiss()
                    if (jsonResponse.optBoolean("success")) {
                        // In edit mode the number passed in through the intent is shown. Otherwise
                        // the server's no_transaksi is used, or "-" when it is absent.
                        val finalNoTransaksi = if (isEditMode) noTransaksiEdit else jsonResponse.optString("no_transaksi", "-")
                        val msgText = if (isEditMode)
                            "Perubahan data Check $waktuCheck ($finalNoTransaksi) berhasil disimpan!\n\n" +
                            "Stok barang cabang telah disesuaikan secara otomatis."
                        else
                            "Transaksi Check $waktuCheck berhasil disimpan!\n\n" +
                            "No. Transaksi:\n$finalNoTransaksi\n\n" +
                            "Stok SR & mesin telah terupdate secara otomatis."

                        // The dialog can only be closed through SELESAI, which sets RESULT_OK and
                        // finishes the activity.
                        AlertDialog.Builder(this)
                            .setTitle(if (isEditMode) "✅ Koreksi Berhasil!" else "✅ Transaksi Berhasil!")
                            .setMessage(msgText)
                            .setCancelable(false)
                            .setPositiveButton("SELESAI") { _, _ ->
                                setResult(RESULT_OK)
                                finish()
                            }
                            .show()
                    } else {
                        // The server's message is shown when present; the user stays on the form
                        // and can retry.
                        val errMsg = jsonResponse.optString("message", "Gagal menyimpan transaksi")
                        AlertDialog.Builder(this)
                            .setTitle("Gagal Menyimpan")
                            .setMessage(errMsg)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Network or parse failures dismiss the dialog and show the exception message. The
                // form keeps its input.
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { connection?.disconnect() }
        }.start()
    }
}
