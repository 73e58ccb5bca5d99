/*
 * Collects a fuel expense, made up of an amount, a note and an optional receipt photo, and posts
 * it as JSON to the server. The amount field reformats itself with dot thousands separators while
 * typing, and simpanBensin strips them back to a number. A camera or gallery image goes through
 * handleImageUri, which scales and rotates it into selectedFotoBitmap, the only photo read at save
 * time. The upload runs on a worker thread behind a dialog that cannot be dismissed. A success
 * reply sets RESULT_OK and closes the screen, while a failure reply or exception shows a dialog
 * and keeps the form.
 */
package com.dortevo.funtastic

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Form pengeluaran bensin: nominal (format ribuan), keterangan dan foto nota dari kamera atau
 * galeri. Foto dikirim sebagai foto_base64 seperti form tutup buku; RESULT_OK setelah tersimpan.
 */
class TambahBensinActivity : AppCompatActivity() {

    private var baseApiUrl = ""

    private lateinit var etNominalBensin: EditText
    private lateinit var etKeteranganBensin: EditText
    private lateinit var layoutPreviewFotoBensin: LinearLayout
    private lateinit var ivPreviewFotoBensin: ImageView

    // Null berarti tidak ada foto yang dilampirkan
    private var selectedFotoBitmap: Bitmap? = null
    /**
     * Points at one fixed cache file, so each new camera shot overwrites the previous one.
     */
    private var cameraTempUri: Uri? = null

    /**
     * Both launchers are created as fields, because the activity result API requires registration
     * before the activity is started.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) cameraTempUri?.let { handleImageUri(it) }
    }

    private val pickGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { handleImageUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_bensin)

        // The intent extra is used first, otherwise the stored base_api_url preference; trimEnd
        // then removes every trailing slash.
        baseApiUrl = intent.getStringExtra("base_url") ?: ""
        if (baseApiUrl.isEmpty()) {
            val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            baseApiUrl = prefs.getString("base_api_url", "https://app-server.example") ?: "https://app-server.example"
        }
        baseApiUrl = baseApiUrl.trimEnd('/')

        etNominalBensin = findViewById(R.id.etNominalBensin)
        etKeteranganBensin = findViewById(R.id.etKeteranganBensin)
        layoutPreviewFotoBensin = findViewById(R.id.layoutPreviewFotoBensin)
        ivPreviewFotoBensin = findViewById(R.id.ivPreviewFotoBensin)

        findViewById<TextView>(R.id.btnBackTambahBensin).setOnClickListener { finish() }
        etNominalBensin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Angka diformat ulang dengan pemisah ribuan titik: 50000 menjadi "50.000"
                val value = s.toString().replace(".", "").replace(",", "").toLongOrNull()
                val formatted = if (value != null) String.format(Locale.GERMANY, "%,d", value) else ""
                // Text that is already formatted returns here, and the listener is detached while
                // setText runs, so the rewrite does not loop.
                if (formatted == s.toString()) return
                etNominalBensin.removeTextChangedListener(this)
                etNominalBensin.setText(formatted)
                // Editing in the middle therefore always leaves the cursor at the end.
                etNominalBensin.setSelection(formatted.length)
                etNominalBensin.addTextChangedListener(this)
            }
        })
        findViewById<Button>(R.id.btnAmbilFotoBensinKamera).setOnClickListener {
            try {
                val uri = FileProvider.getUriForFile(this, "com.dortevo.funtastic.fileprovider", File(cacheDir, "temp_camera_bensin.jpg"))
                cameraTempUri = uri
                takePictureLauncher.launch(uri)
            } catch (e: Exception) {
                Toast.makeText(this, "Tidak dapat membuka kamera: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btnAmbilFotoBensinGaleri).setOnClickListener {
            try {
                pickGalleryLauncher.launch("image/*")
            } catch (e: Exception) {
                Toast.makeText(this, "Tidak dapat membuka galeri: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<Button>(R.id.btnHapusFotoBensin).setOnClickListener {
            selectedFotoBitmap = null
            layoutPreviewFotoBensin.visibility = View.GONE
            ivPreviewFotoBensin.setImageDrawable(null)
        }
        findViewById<Button>(R.id.btnSimpanBensin).setOnClickListener { simpanBensin() }
    }

    /** Sisi terpanjang dibatasi 1280 px dan orientasi EXIF diluruskan, seperti foto tutup buku. */
    private fun handleImageUri(uri: Uri) {
        try {
            // The stream is opened twice because decoding consumes it and EXIF needs a fresh one.
            // An unreadable URI or an undecodable image returns without a message.
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
            val orientation = contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            val matrix = Matrix()
            // The longest side is capped but never enlarged: a 4000 by 3000 photo gets 0.32 and
            // becomes 1280 by 960, while an 800 px image keeps scale 1.
            val skala = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
            matrix.postScale(skala, skala)
            // Other orientations, including flipped ones or missing EXIF data, leave the image
            // unrotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            // Scaling and rotation happen in one filtered copy; for a 90 or 270 degree rotation,
            // width and height swap.
            selectedFotoBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            ivPreviewFotoBensin.setImageBitmap(selectedFotoBitmap)
            layoutPreviewFotoBensin.visibility = View.VISIBLE
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal memproses gambar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun simpanBensin() {
        // Only dots are removed here because the watcher already formats with dots; an empty or
        // unparsable field becomes 0 and is rejected.
        val nominal = etNominalBensin.text.toString().replace(".", "").toLongOrNull() ?: 0L
        if (nominal <= 0) {
            Toast.makeText(this, "Nominal bensin wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }
        // The user id defaults to 0 when none is stored.
        val userId = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        val keterangan = etKeteranganBensin.text.toString().trim()
        // Not cancelable, so the form cannot be used again until the reply or error dismisses it.
        val progress = AlertDialog.Builder(this).setMessage("Menyimpan data bensin...").setCancelable(false).create()
        progress.show()

        // Foto dikirim sebagai JPEG kualitas 80 dalam Base64 tanpa pemisah baris; "" bila tanpa foto
        val fotoBase64 = selectedFotoBitmap?.let {
            // Compression runs on the UI thread before the worker starts, so the worker only reads
            // the finished string.
            val baos = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } ?: ""

        thread {
            try {
                val conn = URL("$baseApiUrl/api_bensin.php?action=simpan").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val payload = JSONObject().put("user_id", userId).put("nominal", nominal)
                    .put("keterangan", keterangan).put("foto_base64", fotoBase64)
                // Closing the writer through use finishes the body. Reading inputStream then
                // throws on an HTTP error status, which goes to the catch below.
                conn.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                runOnUiThread {
                    progress.dismiss()
                    // A reply without success counts as a failure.
                    if (json.optBoolean("success", false)) {
                        Toast.makeText(this, json.optString("message", "Data bensin tersimpan"), Toast.LENGTH_SHORT).show()
                        // RESULT_OK is set only here, so the caller sees it only after a confirmed
                        // save.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        AlertDialog.Builder(this).setTitle("Gagal").setMessage(json.optString("message", "Gagal menyimpan"))
                            .setPositiveButton("Tutup", null).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.dismiss()
                    // A non-JSON reply also lands here, because JSONObject throws while parsing
                    // it.
                    AlertDialog.Builder(this).setTitle("Koneksi Error").setMessage("Gagal menyimpan data: ${e.localizedMessage}")
                        .setPositiveButton("Tutup", null).show()
                }
            }
        }
    }
}
