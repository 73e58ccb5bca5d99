/*
 * Shows one operational entry form for a machine and posts the filled form as JSON to a server.
 * The form is chosen by the "jenis" extra among km, sewa, persen and stabilisasi, and the server's
 * base URL comes from preferences or the launching intent. onCreate reads the extras, binds views,
 * wires listeners and shows the matching form; it then starts a GPS lookup and, for km or
 * stabilisasi, a background GET that fills the previous odometer reading or the stock caps. Camera
 * or gallery photos go through handleImageUri, which scales and rotates them and keeps them in
 * per-form bitmap fields until a save turns them into Base64. A save either sends an edit of an
 * existing sewa or km record to its own endpoint, or a new transaction to
 * api_transaksi_operasional.php, on a plain thread whose UI updates are posted back with
 * runOnUiThread.
 */
package com.dortevo.funtastic

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.location.LocationServices
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class NativeOperasionalActivity : AppCompatActivity() {

    /**
     * Set from preferences in onCreate; the fetch and save methods read user_id from preferences
     * again into their own local values instead of using this field.
     */
    private var userId = 0
    /**
     * Every endpoint path is appended to this value; onCreate turns an http prefix into https and
     * strips one trailing slash, so the paths appended later begin with a slash.
     */
    private var baseApiUrl = "https://operasional.example"
    private var noTransaksi = "" // Nomor transaksi jika dalam mode edit
    private var otpCode = ""    // Kode OTP yang dikirim saat menyimpan perubahan
    
    // Tipe mode/form operasional yang dipicu (km, sewa, stabilisasi, persen)
    private var jenis = "km"
    /**
     * Machine id from the intent, sent as mesin_id in both GET queries and in new-transaction
     * payloads; it is 0 when the extra is missing.
     */
    private var mesinId = 0
    private var kodeMesin = ""
    private var lokasiMesin = ""
    /**
     * When true and jenis is sewa or km, the save goes to the edit endpoints instead of creating a
     * new transaction; other jenis values ignore it and save as new.
     */
    private var isEditMode = false
    /**
     * Record id sent as "id" in an edit payload; new transactions do not use it.
     */
    private var editId = 0

    // UI Views
    private lateinit var btnBackOperasional: TextView
    private lateinit var btnThemeToggleOperasional: TextView
    private lateinit var tvTitleOperasional: TextView
    private lateinit var tvSubTitleOperasional: TextView
    
    // Mesin info card
    private lateinit var tvMesinKodeOperasional: TextView
    private lateinit var tvMesinLokasiOperasional: TextView

    // --- FORM KM (Pencatatan Odometer) ---
    private lateinit var layoutFormKm: LinearLayout
    private lateinit var layoutKmSebelumnyaBox: LinearLayout
    private lateinit var tvKmSebelumnya: TextView
    private lateinit var ivFotoKmSebelumnya: ImageView
    private lateinit var tvNoFotoKmSebelumnya: TextView
    private lateinit var etKmSekarang: EditText
    private lateinit var btnKameraKm: Button
    private lateinit var btnGaleriKm: Button
    private lateinit var layoutPreviewFotoKm: LinearLayout
    private lateinit var ivPreviewFotoKm: ImageView
    private lateinit var btnHapusFotoKm: Button

    // --- FORM SEWA ---
    private lateinit var layoutFormSewa: LinearLayout
    private lateinit var etNominalSewa: EditText

    // --- FORM PERSEN ---
    private lateinit var layoutFormPersen: LinearLayout
    private lateinit var etNominalPersen: EditText
    private lateinit var btnKameraPersen: Button
    private lateinit var btnGaleriPersen: Button
    private lateinit var layoutPreviewFotoPersen: LinearLayout
    private lateinit var ivPreviewFotoPersen: ImageView
    private lateinit var btnHapusFotoPersen: Button

    // --- FORM STABILISASI ---
    private lateinit var layoutFormStabilisasi: LinearLayout
    private lateinit var tvStabStokSrInfo: TextView
    private lateinit var tvStabStokCabangInfo: TextView
    private lateinit var tvSubStabKecil: TextView
    private lateinit var tvSubStabBesar: TextView
    private lateinit var etStabKecil: EditText
    private lateinit var etStabBesar: EditText

    // --- Shared Footer elements ---
    private lateinit var etKeteranganOperasional: EditText
    private lateinit var tvGpsStatusOperasional: TextView
    private lateinit var btnSimpanOperasional: Button

    // Photo data holders
    private var selectedFotoKmBitmap: Bitmap? = null
    /**
     * Holds the scaled, rotated persen photo until save; null means no photo, which blocks a new
     * persen save, as the km bitmap above does for a new km save.
     */
    private var selectedFotoPersenBitmap: Bitmap? = null
    /**
     * Set to "km" or "persen" just before a picker is launched, because the launcher callbacks
     * receive only the image and read this field to know which form the result belongs to.
     */
    private var currentPhotoTarget: String = ""

    // Koordinat GPS
    private var currentLat: Double = 0.0
    /**
     * Latitude and longitude stay 0.0 until a location arrives; 0.0 is later treated as no fix and
     * sent as an empty string.
     */
    private var currentLng: Double = 0.0

    // Enforce limit data stok stabilisasi tester untuk koreksi cap
    private var maxStabSrKecil = 0
    /**
     * Caps filled from the stok_sr object of the stabilisasi stock response; they stay 0 until
     * that response succeeds.
     */
    private var maxStabSrBesar = 0
    /**
     * Branch stock counts from stok_cabang; they are only shown in labels and are never used as a
     * limit.
     */
    private var cabStabKecil = 0
    private var cabStabBesar = 0

    // ================== CAMERA / GALLERY LAUNCHERS ==================
    private var cameraTempUri: Uri? = null

    /**
     * Registered in a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. The camera writes into cameraTempUri, so the callback
     * reads that Uri and ignores a cancelled or failed capture.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            cameraTempUri?.let { uri ->
                handleImageUri(uri, currentPhotoTarget)
            }
        }
    }

    /**
     * A null Uri from GetContent means the user backed out of the picker, and nothing changes.
     */
    private val pickGalleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { handleImageUri(it, currentPhotoTarget) }
    }

    /**
     * Setup order matters: extras are read before initViews because it writes kodeMesin and
     * lokasiMesin into labels, and the edit-mode texts are set after setupJenisForm so they
     * replace its titles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so it runs before the layout is
        // inflated.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_operasional)

        // Get userId and baseApiUrl from SharedPreferences/intent
        val sharedPrefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        userId = sharedPrefs.getInt("user_id", 0)
        // The built-in default is used when the key is missing or stored as null.
        baseApiUrl = sharedPrefs.getString("base_url", "https://operasional.example") ?: "https://operasional.example"
        
        // Use passed base url if available
        intent.getStringExtra("base_url")?.let {
            // An intent extra overrides the stored base URL.
            baseApiUrl = it
        }
        
        // Force HTTPS
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        
        // Clean trailing slash appended
        if (baseApiUrl.endsWith("/")) {
            // dropLast removes a single character, so a URL ending in "//" keeps one slash.
            baseApiUrl = baseApiUrl.dropLast(1)
        }

        // Unpack extras from Intent
        jenis = intent.getStringExtra("jenis") ?: "km"
        // Missing extras fall back to 0, empty strings, false or "km", so an intent with no extras
        // opens a new km form for machine 0.
        mesinId = intent.getIntExtra("mesin_id", 0)
        kodeMesin = intent.getStringExtra("kode_mesin") ?: ""
        lokasiMesin = intent.getStringExtra("lokasi_mesin") ?: ""
        isEditMode = intent.getBooleanExtra("is_edit_mode", false)
        editId = intent.getIntExtra("edit_id", 0)
        noTransaksi = intent.getStringExtra("no_transaksi") ?: ""
        otpCode = intent.getStringExtra("otp_code") ?: ""

        // initViews must come before setupJenisForm, because the latter changes the visibility and
        // text of views that initViews binds.
        initViews()
        setupJenisForm()

        if (isEditMode) {
            // Only sewa and km have edit texts here; other jenis values in edit mode keep the
            // titles from setupJenisForm and only get the keterangan prefilled.
            if (jenis == "sewa") {
                tvTitleOperasional.text = "Edit Sewa"
                tvSubTitleOperasional.text = "Koreksi Sewa • $kodeMesin"
                btnSimpanOperasional.text = "💾 SIMPAN PERUBAHAN SEWA"
                
                // total_sewa arrives as a double and is cut to a whole number before grouping, so
                // 2500000.0 shows as "2.500.000" with the German dot separator; 0 or a missing
                // extra leaves the field empty.
                val totalSewa = intent.getDoubleExtra("total_sewa", 0.0)
                if (totalSewa > 0) {
                    val format = NumberFormat.getNumberInstance(Locale.GERMANY)
                    etNominalSewa.setText(format.format(totalSewa.toLong()))
                }
            } else if (jenis == "km") {
                tvTitleOperasional.text = "Pencatatan KM Mesin"
                tvSubTitleOperasional.text = "Koreksi KM • $kodeMesin"
                btnSimpanOperasional.text = "🚗 SIMPAN PERUBAHAN KM"
                
                // Zero or a missing km_sekarang leaves the field blank instead of showing 0.
                val kmSekarang = intent.getIntExtra("km_sekarang", 0)
                if (kmSekarang > 0) {
                    etKmSekarang.setText(kmSekarang.toString())
                }
            }
            
            val keterangan = intent.getStringExtra("keterangan") ?: ""
            etKeteranganOperasional.setText(keterangan)
        }

        // Automatic GPS detection
        detectCurrentGps()

        // Load km info or stock based on mode
        if (jenis == "km") {
            // Only km and stabilisasi need server data before entry; the sewa and persen forms
            // start without a fetch.
            muatInfoKmSebelumnya()
        } else if (jenis == "stabilisasi") {
            muatStokStabilisasi()
        }
    }

    /**
     * Binds every view once and attaches the listeners; it also sets texts that depend on
     * kodeMesin, lokasiMesin and the current theme, so those must be known before it runs.
     */
    private fun initViews() {
        btnBackOperasional = findViewById(R.id.btnBackOperasional)
        tvTitleOperasional = findViewById(R.id.tvTitleOperasional)
        tvSubTitleOperasional = findViewById(R.id.tvSubTitleOperasional)
        btnThemeToggleOperasional = findViewById(R.id.btnThemeToggleOperasional)

        tvMesinKodeOperasional = findViewById(R.id.tvMesinKodeOperasional)
        tvMesinLokasiOperasional = findViewById(R.id.tvMesinLokasiOperasional)

        // KM
        layoutFormKm = findViewById(R.id.layoutFormKm)
        layoutKmSebelumnyaBox = findViewById(R.id.layoutKmSebelumnyaBox)
        tvKmSebelumnya = findViewById(R.id.tvKmSebelumnya)
        ivFotoKmSebelumnya = findViewById(R.id.ivFotoKmSebelumnya)
        tvNoFotoKmSebelumnya = findViewById(R.id.tvNoFotoKmSebelumnya)
        etKmSekarang = findViewById(R.id.etKmSekarang)
        btnKameraKm = findViewById(R.id.btnKameraKm)
        btnGaleriKm = findViewById(R.id.btnGaleriKm)
        layoutPreviewFotoKm = findViewById(R.id.layoutPreviewFotoKm)
        ivPreviewFotoKm = findViewById(R.id.ivPreviewFotoKm)
        btnHapusFotoKm = findViewById(R.id.btnHapusFotoKm)

        // Sewa
        layoutFormSewa = findViewById(R.id.layoutFormSewa)
        etNominalSewa = findViewById(R.id.etNominalSewa)

        // Persen
        layoutFormPersen = findViewById(R.id.layoutFormPersen)
        etNominalPersen = findViewById(R.id.etNominalPersen)
        btnKameraPersen = findViewById(R.id.btnKameraPersen)
        btnGaleriPersen = findViewById(R.id.btnGaleriPersen)
        layoutPreviewFotoPersen = findViewById(R.id.layoutPreviewFotoPersen)
        ivPreviewFotoPersen = findViewById(R.id.ivPreviewFotoPersen)
        btnHapusFotoPersen = findViewById(R.id.btnHapusFotoPersen)

        // Stabilisasi
        layoutFormStabilisasi = findViewById(R.id.layoutFormStabilisasi)
        tvStabStokSrInfo = findViewById(R.id.tvStabStokSrInfo)
        tvStabStokCabangInfo = findViewById(R.id.tvStabStokCabangInfo)
        tvSubStabKecil = findViewById(R.id.tvSubStabKecil)
        tvSubStabBesar = findViewById(R.id.tvSubStabBesar)
        etStabKecil = findViewById(R.id.etStabKecil)
        etStabBesar = findViewById(R.id.etStabBesar)

        // Footer
        etKeteranganOperasional = findViewById(R.id.etKeteranganOperasional)
        tvGpsStatusOperasional = findViewById(R.id.tvGpsStatusOperasional)
        btnSimpanOperasional = findViewById(R.id.btnSimpanOperasional)

        // Back button
        btnBackOperasional.setOnClickListener { finish() }

        // Theme toggle update
        btnThemeToggleOperasional.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
        // The toggle icon is chosen once here from the current mode; the click only hands off to
        // ThemeHelper.
        btnThemeToggleOperasional.setOnClickListener {
            ThemeHelper.toggleTheme(this)
        }

        // Display mesin info details
        tvMesinKodeOperasional.text = "KODE: $kodeMesin"
        // Both labels are written once, and kodeMesin and lokasiMesin do not change afterwards.
        tvMesinLokasiOperasional.text = "Lokasi: $lokasiMesin"

        // Setup thousands separator watchers
        etNominalSewa.addTextChangedListener(NativeOperasionalRibuanWatcher(etNominalSewa, this))
        // Both money fields get a grouping watcher, which is why the save code strips dots and
        // commas before parsing.
        etNominalPersen.addTextChangedListener(NativeOperasionalRibuanWatcher(etNominalPersen, this))

        // Setup auto-cap limit watchers for inputs (max SR stock)
        setupAutoCorrectStabilisasi()

        // Setup Camera/Gallery listeners
        btnKameraKm.setOnClickListener { bukaKamera("km") }
        btnGaleriKm.setOnClickListener { bukaGaleri("km") }
        btnHapusFotoKm.setOnClickListener { hapusFoto("km") }

        btnKameraPersen.setOnClickListener { bukaKamera("persen") }
        btnGaleriPersen.setOnClickListener { bukaGaleri("persen") }
        btnHapusFotoPersen.setOnClickListener { hapusFoto("persen") }

        // Setup Save Operasional
        btnSimpanOperasional.setOnClickListener { prosesSimpanOperasional() }
    }

    /**
     * Hides all four form layouts, then shows only the one matching jenis and sets its title,
     * subtitle and button text; an unknown jenis matches no branch and leaves every form hidden
     * with the layout's own texts.
     */
    private fun setupJenisForm() {
        // Hide all forms first
        layoutFormKm.visibility = View.GONE
        layoutFormSewa.visibility = View.GONE
        layoutFormPersen.visibility = View.GONE
        layoutFormStabilisasi.visibility = View.GONE

        when (jenis) {
            "km" -> {
                tvTitleOperasional.text = "Pencatatan KM Mesin"
                tvSubTitleOperasional.text = "Odometer • $kodeMesin"
                layoutFormKm.visibility = View.VISIBLE
                btnSimpanOperasional.text = "🚗 SIMPAN PENCATATAN KM"
            }
            "sewa" -> {
                tvTitleOperasional.text = "Sewa"
                tvSubTitleOperasional.text = "Sewa Lokasi • $kodeMesin"
                layoutFormSewa.visibility = View.VISIBLE
                btnSimpanOperasional.text = "🏢 SIMPAN SEWA"
            }
            "persen" -> {
                tvTitleOperasional.text = "Persen"
                tvSubTitleOperasional.text = "Persen Lokasi • $kodeMesin"
                layoutFormPersen.visibility = View.VISIBLE
                btnSimpanOperasional.text = "🏷️ SIMPAN PERSEN"
            }
            "stabilisasi" -> {
                tvTitleOperasional.text = "Stabilisasi Boneka"
                tvSubTitleOperasional.text = "Stok Tester • $kodeMesin"
                layoutFormStabilisasi.visibility = View.VISIBLE
                btnSimpanOperasional.text = "🧸 SIMPAN STABILISASI"
            }
        }
    }

    // ==========================================
    // STABILISASI AUTO-CAP LOGIC
    // ==========================================
    private fun setupAutoCorrectStabilisasi() {
        // Caps the typed amount at the current SR stock limit
        fun attachCap(et: EditText, getMax: () -> Int) {
            et.addTextChangedListener(object : TextWatcher {
                private var isEditing = false

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (isEditing) return
                    val value = s?.toString()?.toIntOrNull() ?: return
                    val max = getMax()
                    if (value > max) {
                        isEditing = true
                        et.setText(max.toString())
                        et.setSelection(et.text.length)
                        isEditing = false
                    }
                }
            })
        }

        // The lambdas return the current values of maxStabSrKecil and maxStabSrBesar each time
        // they are called, so caps loaded later by muatStokStabilisasi are seen without attaching
        // the watchers again.
        etStabKecil.addTextChangedListener(NativeOperasionalCapWatcher({ maxStabSrKecil }, etStabKecil, this))
        etStabBesar.addTextChangedListener(NativeOperasionalCapWatcher({ maxStabSrBesar }, etStabBesar, this))
    }

    /**
     * Fetches the SR and branch stock for this machine on a background thread, stores the four
     * counts in fields, then posts label updates to the UI thread.
     */
    private fun muatStokStabilisasi() {
        val sharedPrefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPrefs.getInt("user_id", 0)

        thread {
            try {
                // Both query values are integers, so they go into the URL as plain digits.
                val urlStr = "${baseApiUrl}/api_transaksi_operasional.php?action=get_stok_stabilisasi&mesin_id=$mesinId&user_id=$userId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                // Connect and read limits are 8 seconds each; a timeout throws and lands in the
                // catch below.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // The whole body is read before parsing; an error status makes inputStream throw,
                // which also ends in the catch.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                val jsonRes = JSONObject(responseStr)
                // optBoolean returns false for a missing key, so a response without success=true
                // is ignored and the labels keep their layout text.
                if (jsonRes.optBoolean("success")) {
                    val srObj = jsonRes.optJSONObject("stok_sr")
                    val cbObj = jsonRes.optJSONObject("stok_cabang")

                    // A missing stok_sr object or key yields 0 for that cap.
                    maxStabSrKecil = srObj?.optInt("b_kecil", 0) ?: 0
                    maxStabSrBesar = srObj?.optInt("b_besar", 0) ?: 0
                    cabStabKecil = cbObj?.optInt("b_kecil", 0) ?: 0
                    cabStabBesar = cbObj?.optInt("b_besar", 0) ?: 0

                    // With stok_sr {b_kecil: 5, b_besar: 2}, the SR label reads "🧸 Kecil: 5 | 🧸
                    // Besar: 2" and the small-doll hint starts with "Maksimal SR: 5", followed by
                    // the branch count.
                    runOnUiThread {
                        tvStabStokSrInfo.text = "🧸 Kecil: $maxStabSrKecil | 🧸 Besar: $maxStabSrBesar"
                        tvStabStokCabangInfo.text = "🧸 Kecil: $cabStabKecil | 🧸 Besar: $cabStabBesar"
                        
                        tvSubStabKecil.text = "Maksimal SR: $maxStabSrKecil • Cabang: $cabStabKecil"
                        tvSubStabBesar.text = "Maksimal SR: $maxStabSrBesar • Cabang: $cabStabBesar"
                    }
                }
            } catch (e: Exception) {
                // On failure the labels say the stock could not be loaded; the caps stay 0, which
                // blocks any positive entry.
                runOnUiThread {
                    tvStabStokSrInfo.text = "Gagal memuat stok SR"
                    tvStabStokCabangInfo.text = "Gagal memuat stok cabang"
                }
            }
        }
    }

    // ==========================================
    // KM PRE-FILL / FETCH LOGIC
    // ==========================================
    private fun muatInfoKmSebelumnya() {
        // Loads the last odometer value and its photo for this machine; the text is posted first
        // and the photo is downloaded afterwards on the same background thread, so a slow image
        // does not delay the number.
        val sharedPrefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPrefs.getInt("user_id", 0)

        thread {
            try {
                val urlStr = "${baseApiUrl}/api_transaksi_operasional.php?action=get_km_info&mesin_id=$mesinId&user_id=$userId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                val jsonRes = JSONObject(responseStr)
                if (jsonRes.optBoolean("success")) {
                    // A missing km_sebelumnya shows as "0 KM"; 12345 shows as "12.345 KM" through
                    // formatRibuan.
                    val kmSebelumnya = jsonRes.optInt("km_sebelumnya", 0)
                    // An empty foto_km_url skips the download and shows the no-photo label.
                    val fotoUrl = jsonRes.optString("foto_km_url", "")

                    runOnUiThread {
                        tvKmSebelumnya.text = "${formatRibuan(kmSebelumnya.toLong())} KM"
                    }

                    // Download image on background thread
                    if (fotoUrl.isNotEmpty()) {
                        // A failed image download is caught here, so it does not reach the outer
                        // catch and reset the KM text to "0 KM".
                        try {
                            val urlImg = URL(fotoUrl)
                            // decodeStream returns null for data it cannot decode, and that case
                            // also shows the no-photo label; use closes the stream in both cases.
                            val bmp = urlImg.openStream().use { BitmapFactory.decodeStream(it) }
                            runOnUiThread {
                                if (bmp != null) {
                                    ivFotoKmSebelumnya.setImageBitmap(bmp)
                                    ivFotoKmSebelumnya.visibility = View.VISIBLE
                                    tvNoFotoKmSebelumnya.visibility = View.GONE
                                } else {
                                    ivFotoKmSebelumnya.visibility = View.GONE
                                    tvNoFotoKmSebelumnya.visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                ivFotoKmSebelumnya.visibility = View.GONE
                                tvNoFotoKmSebelumnya.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        runOnUiThread {
                            ivFotoKmSebelumnya.visibility = View.GONE
                            tvNoFotoKmSebelumnya.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed request or an unparsable response shows "0 KM" and the no-photo label;
                // a well-formed response with success false changes nothing.
                runOnUiThread {
                    tvKmSebelumnya.text = "0 KM"
                    ivFotoKmSebelumnya.visibility = View.GONE
                    tvNoFotoKmSebelumnya.visibility = View.VISIBLE
                }
            }
        }
    }

    // ==========================================
    // CAMERA / GALLERY HELPERS
    // ==========================================
    private fun bukaKamera(target: String) {
        // Stored before launching so the capture callback knows which preview to fill.
        currentPhotoTarget = target
        try {
            // One fixed cache file per target, so a new capture for the same form overwrites the
            // last one; handleImageUri rebuilds the same name to delete it.
            val tempFile = File(cacheDir, "temp_camera_$target.jpg")
            // The authority must match a FileProvider configured for this cache path, otherwise
            // getUriForFile throws and the toast below is shown.
            val uri = FileProvider.getUriForFile(
                this,
                "com.dortevo.funtastic.fileprovider",
                tempFile
            )
            // Kept in a field because TakePicture reports only success, not the Uri.
            cameraTempUri = uri
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka kamera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the system content picker filtered to images; the chosen Uri comes back through
     * pickGalleryLauncher.
     */
    private fun bukaGaleri(target: String) {
        currentPhotoTarget = target
        try {
            pickGalleryLauncher.launch("image/*")
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka galeri: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the stored bitmap as well as the preview, so a save after removal is treated as
     * having no photo.
     */
    private fun hapusFoto(target: String) {
        if (target == "km") {
            selectedFotoKmBitmap = null
            ivPreviewFotoKm.setImageBitmap(null)
            layoutPreviewFotoKm.visibility = View.GONE
        } else if (target == "persen") {
            selectedFotoPersenBitmap = null
            ivPreviewFotoPersen.setImageBitmap(null)
            layoutPreviewFotoPersen.visibility = View.GONE
        }
    }

    /**
     * Decodes the picked or captured image, shrinks it to at most 1280 pixels on the longer side,
     * and rotates it by its EXIF orientation. It then deletes the camera temp file for the target
     * and stores the result in that target's bitmap and preview.
     */
    private fun handleImageUri(uri: Uri, target: String) {
        try {
            // A null stream from the resolver ends the method with nothing changed.
            val inputStream = contentResolver.openInputStream(uri) ?: return
            // An undecodable image gives a null bitmap, which passes through the let chain as null
            // and stops at the check below, after cleanup.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            // Scale and correct image orientation while the source is still readable
            val scaled = bitmap?.let { scaleBitmap(it, 1280) }
            // Scaling before rotation means the rotated copy is built from at most 1280 by 1280
            // pixels.
            val corrected = scaled?.let { fixOrientation(uri, it) }
            
            // Hapus file temporari kamera
            try {
                // The name is built from the target, so a gallery pick also removes any leftover
                // camera file for the same form.
                val tempFile = File(cacheDir, "temp_camera_$target.jpg")
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
            
            // Reached with null only when decoding failed; the previous photo for the target stays
            // in place.
            if (corrected == null) return

            // A target other than "km" or "persen" is decoded but stored nowhere.
            if (target == "km") {
                selectedFotoKmBitmap = corrected
                ivPreviewFotoKm.setImageBitmap(corrected)
                layoutPreviewFotoKm.visibility = View.VISIBLE
            } else if (target == "persen") {
                selectedFotoPersenBitmap = corrected
                ivPreviewFotoPersen.setImageBitmap(corrected)
                layoutPreviewFotoPersen.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal memproses gambar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps the aspect ratio by scaling both sides by maxDim over the longer side; an image
     * already within maxDim is returned as the same object.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxDim: Int): Bitmap {
        var w = bitmap.width
        var h = bitmap.height
        if (w <= maxDim && h <= maxDim) return bitmap
        
        // For 4000 by 3000 and maxDim 1280 the ratio is 0.32, giving 1280 by 960; toInt truncates,
        // so a side can lose a fraction of a pixel.
        val ratio = maxDim.toFloat() / (if (w > h) w.toFloat() else h.toFloat())
        val newW = (w * ratio).toInt()
        val newH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

/**
 * Reads the EXIF orientation from the Uri and returns a rotated copy for 90, 180 or 270 degrees; a
 * mirrored or normal orientation, a null stream and any error all return the bitmap unchanged.
 */
private fun fixOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        return try {
            val exifStream = contentResolver.openInputStream(uri) ?: return bitmap
            val exif = ExifInterface(exifStream)
            // A missing tag defaults to ORIENTATION_NORMAL, which falls to the else branch.
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            exifStream.close()

            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                else -> return bitmap
            }

            // Rotating a 1280 by 960 bitmap by 90 degrees gives 960 by 1280; the filter flag
            // smooths the resampling.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Throwable) {
            // Catching Throwable also covers an OutOfMemoryError from creating the rotated copy,
            // in which case the unrotated image is kept.
            bitmap
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 and returns it as Base64 for the foto_base64 JSON
     * field.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val bytes = baos.toByteArray()
        // NO_WRAP keeps the output free of line breaks inside the JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // ==========================================
    // FORMATTING HELPER & MONEY FORMATTER
    // ==========================================
    private fun setupRibuanWatcher(et: EditText) {
        // Re-formats the typed digits with thousands separators
        et.addTextChangedListener(object : TextWatcher {
            private var current = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: return
                if (text == current) return
                et.removeTextChangedListener(this)
                val digits = text.replace(".", "").replace(",", "")
                val value = digits.toLongOrNull()
                current = if (value != null) formatRibuan(value) else ""
                et.setText(current)
                et.setSelection(current.length)
                et.addTextChangedListener(this)
            }
        })
    }

    /**
     * Groups digits with the German locale's separator, so 1234567 becomes "1.234.567"; the save
     * code strips these dots before parsing.
     */
    fun formatRibuan(value: Long): String {
        return String.format(Locale.GERMANY, "%,d", value)
    }

    // ==========================================
    // GPS TRACKING COORDINATES
    // ==========================================
    private fun detectCurrentGps() {
        // Without fine-location permission nothing happens: no request is made, and the
        // coordinates stay 0.0 and are sent empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // lastLocation can return a cached fix or null, and no fresh update is requested; with
            // no failure listener, a failure leaves the status text at its layout value.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        // The status text shows five decimals, formatted with the default locale.
                        currentLat = location.latitude
                        currentLng = location.longitude
                        tvGpsStatusOperasional.text = "📍 GPS: Terkunci (${String.format("%.5f", currentLat)}, ${String.format("%.5f", currentLng)})"
                    } else {
                        tvGpsStatusOperasional.text = "📍 GPS: Siap merekam koordinat"
                    }
                }
        }
    }

    // ==========================================
    // SUBMIT / SAVE REQUEST HANDLER
    // ==========================================
    private fun prosesSimpanOperasional() {
        // Validates the form for the current jenis, builds a JSON payload and posts it on a
        // background thread; keterangan is required in every mode, edits included.
        val sharedPrefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPrefs.getInt("user_id", 0)

        // The text is trimmed, so a note of only spaces counts as empty.
        val keteranganText = etKeteranganOperasional.text.toString().trim()
        if (keteranganText.isEmpty()) {
            Toast.makeText(this, "Kolom keterangan wajib diisi!", Toast.LENGTH_SHORT).show()
            etKeteranganOperasional.requestFocus()
            return
        }

        // ================== KHUSUS EDIT MODE ==================
        if (isEditMode && (jenis == "sewa" || jenis == "km")) {
            // For sewa, "2.500.000" becomes "2500000", which is sent as a string in total_sewa.
            val nominalRaw = etNominalSewa.text.toString().replace(".", "").replace(",", "").trim()
            val nominalDouble = nominalRaw.toDoubleOrNull() ?: 0.0
            // For sewa, zero, empty or non-numeric input stops the save before any dialog is shown.
            if (jenis == "sewa" && nominalDouble <= 0) {
                Toast.makeText(this, "Masukkan nominal sewa yang valid", Toast.LENGTH_SHORT).show()
                etNominalSewa.requestFocus()
                return
            }
            
            // Not cancelable, so the user cannot leave or resubmit while the request runs; both
            // the success and the failure path below dismiss it.
            val progressDialog = AlertDialog.Builder(this)
                .setMessage("Menyimpan perubahan...")
                .setCancelable(false)
                .show()

            thread {
                try {
                    // Sewa edits post to api_sewa.php with the action only in the body, while km
                    // edits also carry action=simpan_edit in the query string.
                    val targetUrl = if (jenis == "sewa") "${baseApiUrl}/api_sewa.php" else "${baseApiUrl}/api_km.php?action=simpan_edit"
                    val url = URL(targetUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.connectTimeout = 20000
                    conn.readTimeout = 20000
                    conn.doOutput = true

                    // Edit payloads carry the record id, no_transaksi and the OTP from the intent
                    // but no mesin_id or GPS, and the km photo is optional here, unlike for a new
                    // km entry.
                    val payload = JSONObject().apply {
                        put("action", "simpan_edit")
                        put("id", editId)
                        put("no_transaksi", noTransaksi)
                        put("keterangan", keteranganText)
                        put("otp_code", otpCode)
                        put("user_id", userId)
                        
                        if (jenis == "sewa") {
                            put("total_sewa", nominalRaw)
                        } else if (jenis == "km") {
                            // A blank or non-numeric KM field is sent as 0.
                            put("km_sekarang", etKmSekarang.text.toString().trim().toIntOrNull() ?: 0)
                            if (selectedFotoKmBitmap != null) {
                                put("foto_base64", bitmapToBase64(selectedFotoKmBitmap!!))
                            }
                        }
                    }

                    val os = OutputStreamWriter(conn.outputStream)
                    os.write(payload.toString())
                    os.flush()
                    os.close()

                    // An error status makes inputStream throw, so a server error shows the
                    // connection-failed toast instead of the message dialog.
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val responseStr = reader.readText()
                    reader.close()
                    conn.disconnect()

                    // A body that is not JSON throws here and also ends in the toast.
                    val jsonRes = JSONObject(responseStr)
                    runOnUiThread {
                        progressDialog.dismiss()
                        // The dialog message comes from the server when present, otherwise from
                        // the fixed text.
                        if (jsonRes.optBoolean("success")) {
                            AlertDialog.Builder(this)
                                .setTitle("✅ Berhasil Diperbarui!")
                                .setMessage(jsonRes.optString("message", "Perubahan transaksi berhasil disimpan!"))
                                .setCancelable(false)
                                .setPositiveButton("SELESAI") { _, _ ->
                                    setResult(RESULT_OK)
                                    // setResult runs before finish so the caller receives
                                    // RESULT_OK; only the success dialog's button closes the
                                    // activity.
                                    finish()
                                }
                                .show()
                        } else {
                            val errorMsg = jsonRes.optString("message", "Gagal memperbarui transaksi")
                            AlertDialog.Builder(this)
                                .setTitle("Gagal Menyimpan")
                                .setMessage(errorMsg)
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Edit mode ends here, so the new-transaction code below never runs for sewa or km
            // edits.
            return
        }
        // ================== END EDIT MODE ==================

        val payload = JSONObject().apply {
            // These fields are common to every new transaction; the when below adds the fields for
            // each mode.
            put("jenis", jenis)
            put("user_id", userId)
            put("mesin_id", mesinId)
            put("keterangan", keteranganText)
            // A zero coordinate means no fix was obtained, so it is sent as an empty string
            // instead of "0.0".
            put("gps_lat", if (currentLat != 0.0) currentLat.toString() else "")
            put("gps_lng", if (currentLng != 0.0) currentLng.toString() else "")
        }

        // Each branch checks its own input and returns early with a toast before any dialog or
        // request; an unknown jenis adds nothing and is posted with the common fields only.
        when (jenis) {
            "sewa" -> {
                // "1.500.000" becomes "1500000" and parses to 1500000.0; an empty or zero amount
                // fails the check below.
                val nominalRaw = etNominalSewa.text.toString().replace(".", "").replace(",", "").trim()
                val nominalDouble = nominalRaw.toDoubleOrNull() ?: 0.0
                if (nominalDouble <= 0) {
                    Toast.makeText(this, "Masukkan nominal sewa yang valid", Toast.LENGTH_SHORT).show()
                    etNominalSewa.requestFocus()
                    return
                }
                payload.put("total_sewa", nominalRaw)
            }
            "km" -> {
                val kmStr = etKmSekarang.text.toString().replace(".", "").replace(",", "")
                // The KM value is not range-checked and blank becomes 0; only a missing photo
                // blocks the save.
                val kmSekarang = kmStr.toIntOrNull() ?: 0
                if (selectedFotoKmBitmap == null) {
                    Toast.makeText(this, "Foto bukti KM sekarang wajib diambil / diupload!", Toast.LENGTH_LONG).show()
                    return
                }
                payload.put("km_sekarang", kmSekarang)
                payload.put("foto_base64", bitmapToBase64(selectedFotoKmBitmap!!))
            }
            "stabilisasi" -> {
                // Parsed without stripping separators, and blank fields count as 0.
                val bKecil = etStabKecil.text.toString().toIntOrNull() ?: 0
                val bBesar = etStabBesar.text.toString().toIntOrNull() ?: 0
                
                // A value above the loaded cap is reset to the cap and the save stops, so the user
                // must press save again; while stock is not loaded the cap is 0, so any positive
                // count is rejected.
                if (bKecil > maxStabSrKecil) {
                    Toast.makeText(this, "Boneka Kecil melebihi stok SR (${maxStabSrKecil})", Toast.LENGTH_SHORT).show()
                    etStabKecil.setText(maxStabSrKecil.toString())
                    return
                }
                if (bBesar > maxStabSrBesar) {
                    Toast.makeText(this, "Boneka Besar melebihi stok SR (${maxStabSrBesar})", Toast.LENGTH_SHORT).show()
                    etStabBesar.setText(maxStabSrBesar.toString())
                    return
                }
                payload.put("b_kecil", bKecil)
                payload.put("b_besar", bBesar)
            }
            "persen" -> {
                // The persen amount is not checked for being positive; only the photo is required.
                val nominalRaw = etNominalPersen.text.toString().replace(".", "").replace(",", "").trim()
                if (selectedFotoPersenBitmap == null) {
                    Toast.makeText(this, "Foto bukti persen wajib diambil / diupload!", Toast.LENGTH_LONG).show()
                    return
                }
                // An empty field is sent as "0".
                payload.put("total_persen", nominalRaw.ifEmpty { "0" })
                payload.put("foto_base64", bitmapToBase64(selectedFotoPersenBitmap!!))
            }
        }

        // Perform API POST
        val progressDialog = AlertDialog.Builder(this)
            .setMessage("Menyimpan transaksi...")
            .setCancelable(false)
            .show()

        // Every new transaction goes to this one endpoint, with a 15-second timeout, compared with
        // 8 seconds for the fetches and 20 seconds for edits.
        thread {
            try {
                val url = URL("${baseApiUrl}/api_transaksi_operasional.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.doOutput = true

                val os = OutputStreamWriter(conn.outputStream)
                os.write(payload.toString())
                os.flush()
                os.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                // A body that is not JSON, or an error status, throws and shows the
                // connection-failed toast.
                val jsonRes = JSONObject(responseStr)
                runOnUiThread {
                    progressDialog.dismiss()
                    if (jsonRes.optBoolean("success")) {
                        // "-" is shown when the server leaves out no_transaksi.
                        val successTransNo = jsonRes.optString("no_transaksi", "-")
                        AlertDialog.Builder(this)
                            .setTitle("✅ Transaksi Berhasil!")
                            .setMessage("Transaksi ${tvTitleOperasional.text} berhasil disimpan!\n\nNo. Transaksi:\n$successTransNo")
                            .setCancelable(false)
                            .setPositiveButton("SELESAI") { _, _ ->
                                setResult(RESULT_OK)
                                finish()
                            }
                            .show()
                    } else {
                        val errorMsg = jsonRes.optString("message", "Gagal menyimpan")
                        AlertDialog.Builder(this)
                            .setTitle("Gagal Menyimpan")
                            .setMessage(errorMsg)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
