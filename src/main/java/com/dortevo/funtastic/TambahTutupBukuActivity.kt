/*
 * Runs a stock closing form for one branch. On start it resolves the API base address, binds the
 * views, wires listeners and fetches opening, in, out and system closing counts for the item codes
 * BK, BB, MB and MN. The user enters physical counts, and a text watcher per field recolors a
 * badge with the physical minus system difference. An optional photo from the camera or gallery is
 * scaled, rotated by its EXIF tag and held as a bitmap. Saving shows a confirmation summary, then
 * posts counts, branch id and a Base64 JPEG as JSON on a background thread.
 */
package com.dortevo.funtastic

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network calls run on plain threads, and their results are posted back with runOnUiThread before
 * any view or state field is written. Fields are otherwise written from click and launcher
 * callbacks on the main thread.
 */
class TambahTutupBukuActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any request. It never ends with a slash, so request URLs join it to
     * the path with a single "/".
     */
    private var baseApiUrl = ""

    // Views
    private lateinit var btnBackTambahTutupBuku: TextView
    /**
     * Shown only when the form-init response carries a non-empty warning_sr.
     */
    private lateinit var cardWarningSRTutupBuku: CardView
    private lateinit var tvWarningSRTutupBuku: TextView
    private lateinit var tvInfoCabangTutupBuku: TextView
    private lateinit var tvInfoWaktuTutupBuku: TextView
    /**
     * Made visible with closed_info when the server reports already_closed. The inputs stay
     * editable and saving is not blocked by it.
     */
    private lateinit var tvInfoAlreadyClosed: TextView

    // BK
    private lateinit var tvBadgeSelisihBK: TextView
    /**
     * Each item code has the same six views: four labels filled from its form-init item, a
     * physical-count input, and a badge that the watcher repaints.
     */
    private lateinit var tvSysAwalBK: TextView
    private lateinit var tvInBK: TextView
    private lateinit var tvOutBK: TextView
    private lateinit var tvSysAkhirBK: TextView
    /**
     * Prefilled with the system count, so the badge reads Selisih: 0 until the user edits it.
     */
    private lateinit var etFisikBK: EditText

    // BB
    private lateinit var tvBadgeSelisihBB: TextView
    private lateinit var tvSysAwalBB: TextView
    private lateinit var tvInBB: TextView
    private lateinit var tvOutBB: TextView
    private lateinit var tvSysAkhirBB: TextView
    private lateinit var etFisikBB: EditText

    // MB
    private lateinit var tvBadgeSelisihMB: TextView
    private lateinit var tvSysAwalMB: TextView
    private lateinit var tvInMB: TextView
    private lateinit var tvOutMB: TextView
    private lateinit var tvSysAkhirMB: TextView
    private lateinit var etFisikMB: EditText

    // MN
    private lateinit var tvBadgeSelisihMN: TextView
    private lateinit var tvSysAwalMN: TextView
    private lateinit var tvInMN: TextView
    private lateinit var tvOutMN: TextView
    private lateinit var tvSysAkhirMN: TextView
    private lateinit var etFisikMN: EditText

    // Foto
    private lateinit var btnKameraTutupBuku: Button
    private lateinit var btnGaleriTutupBuku: Button
    private lateinit var layoutPreviewFotoTutupBuku: LinearLayout
    private lateinit var ivPreviewFotoTutupBuku: ImageView
    private lateinit var btnHapusFotoTutupBuku: Button

    // Simpan
    private lateinit var btnSimpanTutupBuku: Button

    // Data State
    private var cabangId: Int = 0
    /**
     * Empty means no warning. When set, it is also appended to the save confirmation text.
     */
    private var warningSRMessage: String = ""
    /**
     * System closing counts from form init. They stay 0 if the item is missing or loading failed.
     * They are the baseline for both the live badges and the differences in the confirmation.
     */
    private var sysAkhirBK: Int = 0
    private var sysAkhirBB: Int = 0
    private var sysAkhirMB: Int = 0
    private var sysAkhirMN: Int = 0
    /**
     * Set by handleImageUri and cleared by the remove button. Null at save time means an empty
     * foto_base64 is sent.
     */
    private var selectedFotoBitmap: Bitmap? = null

    // Camera Temp File URI
    private var cameraTempUri: Uri? = null

    /**
     * Both launchers are property initializers because the Activity Result API requires
     * registration before the activity is started. TakePicture writes into the URI given to
     * launch, so the callback reads cameraTempUri instead of a returned value. A cancelled capture
     * reports false and changes nothing.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            cameraTempUri?.let { uri -> handleImageUri(uri) }
        }
    }

    /**
     * GetContent returns null when the user backs out, which leaves any earlier photo in place.
     */
    private val pickGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { handleImageUri(it) }
    }

    /**
     * The base URL must be set before loadFormInit builds its request. The views must be bound
     * before the listeners or the network callback touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_tutup_buku)

        // An absent or empty extra falls back to the saved preference, then to a built-in default.
        baseApiUrl = intent.getStringExtra("base_url") ?: ""
        if (baseApiUrl.isEmpty()) {
            val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            baseApiUrl = prefs.getString("base_api_url", "https://backend.example") ?: "https://backend.example"
        }
        // trimEnd removes every trailing slash, so a value ending in "//" keeps neither.
        baseApiUrl = baseApiUrl.trimEnd('/')

        initViews()
        setupListeners()
        loadFormInit()
    }

    /**
     * Assigns every lateinit view field. Reading one of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBackTambahTutupBuku = findViewById(R.id.btnBackTambahTutupBuku)
        cardWarningSRTutupBuku = findViewById(R.id.cardWarningSRTutupBuku)
        tvWarningSRTutupBuku = findViewById(R.id.tvWarningSRTutupBuku)
        tvInfoCabangTutupBuku = findViewById(R.id.tvInfoCabangTutupBuku)
        tvInfoWaktuTutupBuku = findViewById(R.id.tvInfoWaktuTutupBuku)
        tvInfoAlreadyClosed = findViewById(R.id.tvInfoAlreadyClosed)

        tvBadgeSelisihBK = findViewById(R.id.tvBadgeSelisihBK)
        tvSysAwalBK = findViewById(R.id.tvSysAwalBK)
        tvInBK = findViewById(R.id.tvInBK)
        tvOutBK = findViewById(R.id.tvOutBK)
        tvSysAkhirBK = findViewById(R.id.tvSysAkhirBK)
        etFisikBK = findViewById(R.id.etFisikBK)

        tvBadgeSelisihBB = findViewById(R.id.tvBadgeSelisihBB)
        tvSysAwalBB = findViewById(R.id.tvSysAwalBB)
        tvInBB = findViewById(R.id.tvInBB)
        tvOutBB = findViewById(R.id.tvOutBB)
        tvSysAkhirBB = findViewById(R.id.tvSysAkhirBB)
        etFisikBB = findViewById(R.id.etFisikBB)

        tvBadgeSelisihMB = findViewById(R.id.tvBadgeSelisihMB)
        tvSysAwalMB = findViewById(R.id.tvSysAwalMB)
        tvInMB = findViewById(R.id.tvInMB)
        tvOutMB = findViewById(R.id.tvOutMB)
        tvSysAkhirMB = findViewById(R.id.tvSysAkhirMB)
        etFisikMB = findViewById(R.id.etFisikMB)

        tvBadgeSelisihMN = findViewById(R.id.tvBadgeSelisihMN)
        tvSysAwalMN = findViewById(R.id.tvSysAwalMN)
        tvInMN = findViewById(R.id.tvInMN)
        tvOutMN = findViewById(R.id.tvOutMN)
        tvSysAkhirMN = findViewById(R.id.tvSysAkhirMN)
        etFisikMN = findViewById(R.id.etFisikMN)

        btnKameraTutupBuku = findViewById(R.id.btnKameraTutupBuku)
        btnGaleriTutupBuku = findViewById(R.id.btnGaleriTutupBuku)
        layoutPreviewFotoTutupBuku = findViewById(R.id.layoutPreviewFotoTutupBuku)
        ivPreviewFotoTutupBuku = findViewById(R.id.ivPreviewFotoTutupBuku)
        btnHapusFotoTutupBuku = findViewById(R.id.btnHapusFotoTutupBuku)

        btnSimpanTutupBuku = findViewById(R.id.btnSimpanTutupBuku)
    }

    private fun setupListeners() {
        btnBackTambahTutupBuku.setOnClickListener {
            finish()
        }

        // TextWatchers for Dynamic Difference Calculation
        etFisikBK.addTextChangedListener(createWatcher(etFisikBK, tvBadgeSelisihBK) { sysAkhirBK })
        // Each lambda reads its sysAkhir field at the moment the text changes. Counts loaded later
        // by loadFormInit are therefore picked up without registering the watcher again.
        etFisikBB.addTextChangedListener(createWatcher(etFisikBB, tvBadgeSelisihBB) { sysAkhirBB })
        etFisikMB.addTextChangedListener(createWatcher(etFisikMB, tvBadgeSelisihMB) { sysAkhirMB })
        etFisikMN.addTextChangedListener(createWatcher(etFisikMN, tvBadgeSelisihMN) { sysAkhirMN })

        btnKameraTutupBuku.setOnClickListener {
            bukaKamera()
        }

        btnGaleriTutupBuku.setOnClickListener {
            bukaGaleri()
        }

        // Removing only drops the bitmap and hides the preview. The temp camera file was already
        // deleted when the image was handled.
        btnHapusFotoTutupBuku.setOnClickListener {
            selectedFotoBitmap = null
            layoutPreviewFotoTutupBuku.visibility = View.GONE
            ivPreviewFotoTutupBuku.setImageDrawable(null)
        }

        btnSimpanTutupBuku.setOnClickListener {
            prosesSimpanTutupBuku()
        }
    }

    /**
     * Builds a watcher that recomputes the difference on every edit, with blank or non-numeric
     * input counted as 0. With a system count of 12, typing 10 gives -2 in red, 15 gives +3 in
     * blue, and 12 gives Selisih: 0 in green. Only afterTextChanged does work, because the whole
     * text is read again each time.
     */
    private fun createWatcher(editText: EditText, badge: TextView, getSysAkhir: () -> Int): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val valFisikStr = s?.toString()?.trim() ?: ""
                // toIntOrNull also returns null for numbers outside Int range, so an overlong
                // entry is treated as 0.
                val valFisik = valFisikStr.toIntOrNull() ?: 0
                val sysAkhir = getSysAkhir()
                val selisih = valFisik - sysAkhir

                if (selisih == 0) {
                    badge.text = "Selisih: 0"
                    badge.setTextColor(Color.parseColor("#059669")) // Green
                    badge.setBackgroundResource(R.drawable.badge_rounded_green)
                } else if (selisih > 0) {
                    badge.text = "Selisih: +$selisih"
                    badge.setTextColor(Color.parseColor("#2563EB")) // Blue
                    badge.setBackgroundResource(R.drawable.badge_rounded_blue)
                } else {
                    badge.text = "Selisih: $selisih"
                    badge.setTextColor(Color.parseColor("#DC2626")) // Red
                    badge.setBackgroundResource(R.drawable.badge_rounded_red)
                }
            }
        }
    }

    /**
     * Fetches the branch header, the warning, the closed status and per-item counts for the saved
     * user_id, which is 0 when absent. A non-cancelable progress dialog covers the request, and
     * both the success and error paths dismiss it. The top-level JSON is parsed on the worker
     * thread, while fields and views are set inside runOnUiThread.
     */
    private fun loadFormInit() {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)

        val progress = AlertDialog.Builder(this)
            .setMessage("Memuat data stok cabang...")
            .setCancelable(false)
            .create()
        progress.show()

        thread {
            var connection: HttpURLConnection? = null
            try {
                val urlStr = "${baseApiUrl}/api_tutup_buku.php?action=form_init&user_id=$userId"
                connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // An HTTP error status of 400 or above makes inputStream throw an IOException.
                // Such responses therefore reach the catch block and its connection-error dialog
                // instead of the success check.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = reader.readText()
                reader.close()

                // A body that is not a JSON object throws JSONException here, which also lands in
                // the catch.
                val json = JSONObject(response)
                val success = json.optBoolean("success", false)

                runOnUiThread {
                    progress.dismiss()
                    if (success) {
                        val cabang = json.optJSONObject("cabang")
                        // cabangId stays 0 when cabang is missing, and that 0 is what a later save
                        // posts.
                        cabangId = cabang?.optInt("id", 0) ?: 0
                        val namaCabang = cabang?.optString("nama_cabang", "-") ?: "-"
                        val today = cabang?.optString("today", "-") ?: "-"
                        val now = cabang?.optString("now", "-") ?: "-"
                        val zonaWaktu = cabang?.optString("zona_waktu", "Asia/Jakarta") ?: "WIB"

                        tvInfoCabangTutupBuku.text = "🏢 Cabang: $namaCabang"
                        tvInfoWaktuTutupBuku.text = "🕒 Tanggal: $today ($now $zonaWaktu)"

                        warningSRMessage = json.optString("warning_sr", "")
                        if (warningSRMessage.isNotEmpty()) {
                            cardWarningSRTutupBuku.visibility = View.VISIBLE
                            tvWarningSRTutupBuku.text = warningSRMessage
                        } else {
                            cardWarningSRTutupBuku.visibility = View.GONE
                        }

                        val alreadyClosed = json.optBoolean("already_closed", false)
                        val closedInfo = json.optString("closed_info", "")
                        if (alreadyClosed) {
                            tvInfoAlreadyClosed.text = "ℹ️ $closedInfo"
                            tvInfoAlreadyClosed.visibility = View.VISIBLE
                        } else {
                            tvInfoAlreadyClosed.visibility = View.GONE
                        }

                        // Parse Items
                        val itemsArray: JSONArray? = json.optJSONArray("items")
                        // Items are matched by kode. Unknown codes are ignored. A code absent from
                        // the array keeps its layout defaults and a system count of 0.
                        if (itemsArray != null) {
                            for (i in 0 until itemsArray.length()) {
                                val obj = itemsArray.getJSONObject(i)
                                val kode = obj.optString("kode", "")
                                val sysAwal = obj.optInt("sys_awal", 0)
                                val inVal = obj.optInt("in", 0)
                                val outVal = obj.optInt("out", 0)
                                val sysAkhir = obj.optInt("sys_akhir", 0)

                                when (kode) {
                                    "BK" -> {
                                        // The field is assigned before setText because setText
                                        // fires the watcher, which reads this field. In this order
                                        // the badge shows Selisih: 0 right after loading.
                                        sysAkhirBK = sysAkhir
                                        tvSysAwalBK.text = "Awal: $sysAwal"
                                        tvInBK.text = "In: +$inVal"
                                        tvOutBK.text = "Out: -$outVal"
                                        tvSysAkhirBK.text = "Sistem: $sysAkhir"
                                        etFisikBK.setText(sysAkhir.toString())
                                    }
                                    "BB" -> {
                                        sysAkhirBB = sysAkhir
                                        tvSysAwalBB.text = "Awal: $sysAwal"
                                        tvInBB.text = "In: +$inVal"
                                        tvOutBB.text = "Out: -$outVal"
                                        tvSysAkhirBB.text = "Sistem: $sysAkhir"
                                        etFisikBB.setText(sysAkhir.toString())
                                    }
                                    "MB" -> {
                                        sysAkhirMB = sysAkhir
                                        tvSysAwalMB.text = "Awal: $sysAwal"
                                        tvInMB.text = "In: +$inVal"
                                        tvOutMB.text = "Out: -$outVal"
                                        tvSysAkhirMB.text = "Sistem: $sysAkhir"
                                        etFisikMB.setText(sysAkhir.toString())
                                    }
                                    "MN" -> {
                                        sysAkhirMN = sysAkhir
                                        tvSysAwalMN.text = "Awal: $sysAwal"
                                        tvInMN.text = "In: +$inVal"
                                        tvOutMN.text = "Out: -$outVal"
                                        tvSysAkhirMN.text = "Sistem: $sysAkhir"
                                        etFisikMN.setText(sysAkhir.toString())
                                    }
                                }
                            }
                        }
                    } else {
                        // On success=false the only button finishes the activity, so in this path
                        // the form is not used without init data.
                        val msg = json.optString("message", "Gagal memuat form")
                        AlertDialog.Builder(this)
                            .setTitle("Peringatan")
                            .setMessage(msg)
                            .setPositiveButton("Kembali") { _, _ -> finish() }
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Unlike the success=false path, this dialog leaves the activity open with
                // whatever state it already had, with the system counts still at 0 on a first
                // load.
                runOnUiThread {
                    progress.dismiss()
                    AlertDialog.Builder(this)
                        .setTitle("Koneksi Error")
                        .setMessage("Gagal memuat: ${e.localizedMessage}")
                        .setPositiveButton("Tutup", null)
                        .show()
                }
            } finally { connection?.disconnect() }
        }
    }

    // ==========================================
    // 📸 OPERASI KAMERA & GALERI
    // ==========================================
    private fun bukaKamera() {
        try {
            // The fixed name in cacheDir means each capture overwrites the previous temp file.
            // getUriForFile throws IllegalArgumentException when the authority has no matching
            // provider path, and the catch turns that into a toast.
            val file = File(cacheDir, "temp_camera_tutup_buku.jpg")
            val uri = FileProvider.getUriForFile(this, "com.dortevo.funtastic.fileprovider", file)
            // Stored before launch because the result callback receives only a success flag.
            cameraTempUri = uri
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka kamera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun bukaGaleri() {
        try {
            pickGalleryLauncher.launch("image/*")
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka galeri: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Decodes the full image and scales it to at most 1280 px on its longer side. It then applies
     * the EXIF rotation, read through a second stream on the same URI. Scaling first keeps the
     * rotated copy small. If decoding yields null, the current photo and preview stay unchanged. A
     * null stream from the resolver skips everything without a message, and exceptions end in a
     * toast.
     */
    private fun handleImageUri(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                val bitmap = BitmapFactory.decodeStream(input)

                if (bitmap != null) {
                    val scaledBitmap = scaleBitmap(bitmap, 1280)
                    val rotatedBitmap = fixOrientation(uri, scaledBitmap)
                    selectedFotoBitmap = rotatedBitmap
                    // Launcher callbacks already run on the main thread, so this block runs at
                    // once.
                    runOnUiThread {
                        ivPreviewFotoTutupBuku.setImageBitmap(rotatedBitmap)
                        layoutPreviewFotoTutupBuku.visibility = View.VISIBLE
                    }
                }
                // Clean up cache camera temp if exists
                try {
                    // The fixed-name camera file is deleted after every decode and orientation
                    // read, gallery picks included. The next capture recreates it under the same
                    // name.
                    val tempFile = File(cacheDir, "temp_camera_tutup_buku.jpg")
                    if (tempFile.exists()) tempFile.delete()
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal memproses gambar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps the aspect ratio, and returns the same instance when both sides already fit. For 4000
     * x 3000 with maxDim 1280 the ratio is 0.32, giving 1280 x 960. Truncation by toInt can shave
     * a pixel off a side.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxDim: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= maxDim && h <= maxDim) return bitmap

        val ratio = maxDim.toFloat() / if (w > h) w else h
        val nw = (w * ratio).toInt()
        val nh = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }

    /**
     * Handles only the three pure rotation tags. Any other value, mirrored ones included, returns
     * the input through the non-local return out of use. Rotating by 90 or 270 swaps the sides, so
     * 1280 x 960 becomes 960 x 1280. A null stream or any Throwable, including OutOfMemoryError,
     * falls back to the unrotated bitmap.
     */
    private fun fixOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        return try {
            contentResolver.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    else -> return bitmap
                }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } ?: bitmap
        } catch (t: Throwable) {
            bitmap
        }
    }

    // ==========================================
    // 💾 SIMPAN TUTUP BUKU KE SERVER
    // ==========================================
    private fun prosesSimpanTutupBuku() {
        // Parsing mirrors the watcher, so blank or invalid input counts as 0 and the differences
        // here match the badges.
        val valFisikBK = etFisikBK.text.toString().trim().toIntOrNull() ?: 0
        val valFisikBB = etFisikBB.text.toString().trim().toIntOrNull() ?: 0
        val valFisikMB = etFisikMB.text.toString().trim().toIntOrNull() ?: 0
        val valFisikMN = etFisikMN.text.toString().trim().toIntOrNull() ?: 0

        val selisihBK = valFisikBK - sysAkhirBK
        val selisihBB = valFisikBB - sysAkhirBB
        val selisihMB = valFisikMB - sysAkhirMB
        val selisihMN = valFisikMN - sysAkhirMN

        // Render Confirm Dialog summary
        val summary = StringBuilder()
        // The summary uses the same values that are passed to eksekusiSimpan, so the counts the
        // user confirms are the ones posted. The differences are only displayed, not sent.
        summary.append("Rincian Fisik & Selisih Tutup Buku:\n")
        summary.append("• 🧸 BK (Boneka Kecil): Fisik $valFisikBK (Selisih: $selisihBK)\n")
        summary.append("• 🧸 BB (Boneka Besar): Fisik $valFisikBB (Selisih: $selisihBB)\n")
        summary.append("• 🎁 MB (Misteri Box): Fisik $valFisikMB (Selisih: $selisihMB)\n")
        summary.append("• 🎮 MN (Mainan): Fisik $valFisikMN (Selisih: $selisihMN)\n\n")

        if (warningSRMessage.isNotEmpty()) {
            summary.append("⚠️ PERHATIAN:\n$warningSRMessage\n\n")
        }
        summary.append("Lanjutkan eksekusi tutup buku cabang?")

        // Nothing is sent unless the positive button is pressed. Batal just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Tutup Buku")
            .setMessage(summary.toString())
            .setPositiveButton("Ya, Simpan") { _, _ ->
                eksekusiSimpan(valFisikBK, valFisikBB, valFisikMB, valFisikMN)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Posts one JSON body with user_id, cabang_id, the four physical counts and foto_base64, then
     * reports the server's success flag. The counts arrive as parameters, but user_id is read
     * again from preferences and cabangId comes from the field set at load time.
     */
    private fun eksekusiSimpan(fisikBK: Int, fisikBB: Int, fisikMB: Int, fisikMN: Int) {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)

        val progress = AlertDialog.Builder(this)
            .setMessage("Menyimpan data tutup buku...")
            .setCancelable(false)
            .create()
        progress.show()

        // Convert selectedFotoBitmap ke Base64 JPEG String
        var fotoBase64 = ""
        // Compression and Base64 encoding run on the main thread before the worker starts. NO_WRAP
        // keeps the string free of line breaks inside the JSON. If compression throws, the empty
        // string is sent as if no photo had been chosen.
        selectedFotoBitmap?.let { bitmap ->
            try {
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                val bytes = baos.toByteArray()
                fotoBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        thread {
            var connection: HttpURLConnection? = null
            try {
                val urlStr = "${baseApiUrl}/api_tutup_buku.php?action=simpan"
                connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // doOutput must be set before outputStream is requested. The body is written and
                // closed before inputStream is read, because reading the response waits for the
                // server's reply to this body.
                connection.doOutput = true
                // These timeouts are 15000 ms, against 10000 ms for form init.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val payload = JSONObject()
                payload.put("user_id", userId)
                payload.put("cabang_id", cabangId)
                payload.put("fisik_akhir_bk", fisikBK)
                payload.put("fisik_akhir_bb", fisikBB)
                payload.put("fisik_akhir_mb", fisikMB)
                payload.put("fisik_akhir_mn", fisikMN)
                payload.put("foto_base64", fotoBase64)

                val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                // As in form init, a status of 400 or above throws here and is reported by the
                // connection-error dialog.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseStr = reader.readText()
                reader.close()

                val resJson = JSONObject(responseStr)
                val success = resJson.optBoolean("success", false)
                // message falls back to Gagal menyimpan and is shown only when success is false.
                val msg = resJson.optString("message", "Gagal menyimpan")

                runOnUiThread {
                    progress.dismiss()
                    if (success) {
                        val noTransaksi = resJson.optString("no_transaksi", "")
                        // The success dialog cannot be cancelled, so the user must press OK.
                        // RESULT_OK is set before finish so the caller receives it.
                        AlertDialog.Builder(this)
                            .setTitle("Berhasil")
                            .setMessage("Tutup Buku Cabang berhasil disimpan!\nNo Transaksi: $noTransaksi")
                            .setCancelable(false)
                            .setPositiveButton("OK") { _, _ ->
                                setResult(RESULT_OK)
                                finish()
                            }
                            .show()
                    } else {
                        // On failure the activity stays open with its inputs and photo intact, so
                        // the user can correct them and save again.
                        AlertDialog.Builder(this)
                            .setTitle("Gagal")
                            .setMessage(msg)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Network and parse errors also leave the form intact, and the progress dialog is
                // dismissed here as in the other paths.
                runOnUiThread {
                    progress.dismiss()
                    AlertDialog.Builder(this)
                        .setTitle("Koneksi Error")
                        .setMessage("Gagal menyimpan data: ${e.localizedMessage}")
                        .setPositiveButton("Tutup", null)
                        .show()
                }
            } finally { connection?.disconnect() }
        }
    }
}
