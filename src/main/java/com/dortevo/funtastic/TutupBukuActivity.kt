/*
 * Loads the records a server lists for one date, shows each as a card built in code, and lets the
 * user pick another date, open a form to add a record, view a record's photo and delete a record.
 * onCreate resolves the base API URL and today's date. A date pick, a refresh, a successful add
 * and a successful delete all lead to muatDataTutupBuku, which clears the list, fetches on a
 * worker thread and, back on the UI thread, calls renderCardTutupBuku once per item. The state
 * shared across these calls is baseApiUrl, selectedDate and loadSeq. initViews must run before
 * setupListeners or any load, because both use the lateinit view fields.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Each network call runs on a plain Thread and returns to the UI thread through runOnUiThread,
 * because Android rejects network access on the main thread.
 */
class TutupBukuActivity : AppCompatActivity() {

    private lateinit var btnBackTutupBuku: TextView
    private lateinit var btnPilihTanggalTutupBuku: ImageButton
    private lateinit var btnRefreshTutupBuku: ImageButton
    private lateinit var tvCabangTanggalTutupBuku: TextView
    private lateinit var tvCountTrxTutupBuku: TextView
    private lateinit var containerListTutupBuku: LinearLayout
    private lateinit var tvEmptyTutupBuku: TextView
    private lateinit var fabTambahTutupBuku: ExtendedFloatingActionButton

    /**
     * After onCreate this holds the server root with no trailing slash, so the request paths built
     * elsewhere add exactly one.
     */
    private var baseApiUrl: String = ""
    /**
     * Always kept in yyyy-MM-dd form. It is sent to the server as the tanggal parameter and parsed
     * back for the date picker and the header.
     */
    private var selectedDate: String = ""
    // Only the newest load may fill the list; an older reply arriving later is dropped.
    private var loadSeq = 0

    companion object {
        /**
         * The same code is passed to startActivityForResult in setupListeners and checked again in
         * onActivityResult, so the two must match.
         */
        private const val REQ_TAMBAH_TB = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutup_buku)

        // Ambil base url dari intent + fallback ke SharedPreferences
        baseApiUrl = intent.getStringExtra("base_url") ?: ""
        // A missing or empty "base_url" extra falls back to the stored preference, and then to the
        // built-in default when no preference exists.
        if (baseApiUrl.isEmpty()) {
            val sharedPref: SharedPreferences = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            baseApiUrl = sharedPref.getString("base_api_url", "https://app-server.example") ?: "https://app-server.example"
        }
        // trimEnd removes every trailing slash. For example, "host//" becomes "host", so
        // "$baseApiUrl/api_tutup_buku.php" never contains a double slash.
        baseApiUrl = baseApiUrl.trimEnd('/')

        // Inisialisasi tanggal default hari ini
        val today = Date()
        val sdfDb = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Today's date in the same pattern that the list request and the date picker expect, so
        // the first load shows today's records.
        selectedDate = sdfDb.format(today)

        initViews()
        setupListeners()
        // The first load has to come after initViews, because it clears and fills views that
        // initViews binds.
        muatDataTutupBuku()
    }

    private fun initViews() {
        btnBackTutupBuku = findViewById(R.id.btnBackTutupBuku)
        btnPilihTanggalTutupBuku = findViewById(R.id.btnPilihTanggalTutupBuku)
        btnRefreshTutupBuku = findViewById(R.id.btnRefreshTutupBuku)
        tvCabangTanggalTutupBuku = findViewById(R.id.tvCabangTanggalTutupBuku)
        tvCountTrxTutupBuku = findViewById(R.id.tvCountTrxTutupBuku)
        containerListTutupBuku = findViewById(R.id.containerListTutupBuku)
        tvEmptyTutupBuku = findViewById(R.id.tvEmptyTutupBuku)
        fabTambahTutupBuku = findViewById(R.id.fabTambahTutupBuku)
    }

    private fun setupListeners() {
        btnBackTutupBuku.setOnClickListener { finish() }

        btnRefreshTutupBuku.setOnClickListener { muatDataTutupBuku() }

        btnPilihTanggalTutupBuku.setOnClickListener { tampilkanDatePicker() }

        fabTambahTutupBuku.setOnClickListener {
            val intent = Intent(this, TambahTutupBukuActivity::class.java)
            intent.putExtra("base_url", baseApiUrl)
            // The form receives the same resolved base URL. The list reloads only if the form ends
            // with RESULT_OK.
            startActivityForResult(intent, REQ_TAMBAH_TB)
        }
    }

    private fun tampilkanDatePicker() {
        val calendar = Calendar.getInstance()
        // If selectedDate cannot be parsed, the exception is swallowed and the picker opens on the
        // current date instead.
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val parsedDate = sdf.parse(selectedDate)
            calendar.time = parsedDate ?: Date()
        } catch (e: Exception) {
            // error parsing do nothing
        }

        val dpd = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val chosenCal = Calendar.getInstance()
                // The picker's month is zero-based, as Calendar.set expects, so it passes straight
                // through; picking March gives month 2. The time of day stays at now, but the
                // yyyy-MM-dd format below drops it.
                chosenCal.set(year, month, dayOfMonth)
                val isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(chosenCal.time)
                selectedDate = isoDate
                // A new date always triggers a fresh load, which also bumps loadSeq so that
                // replies for the old date are ignored.
                muatDataTutupBuku()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        dpd.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled form, or a result for any other request code, leaves the current list as it
        // is.
        if (requestCode == REQ_TAMBAH_TB && resultCode == Activity.RESULT_OK) {
            muatDataTutupBuku() // Muat ulang daftar setelah data berhasil ditambahkan
        }
    }

    private fun muatDataTutupBuku() {
        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // Falls back to 0 when no user is stored, and that value is still sent as user_id.
        val idUser = sharedPref.getInt("user_id", 0)

        // The old cards and messages are cleared right away, so the list stays empty with
        // "Memuat..." until this request's reply arrives.
        containerListTutupBuku.removeAllViews()
        tvEmptyTutupBuku.visibility = View.GONE
        tvCountTrxTutupBuku.text = "Memuat..."
        // Each load takes the next number, for example 1 for the first load and 2 after a date
        // pick. If load 1's reply then arrives, 1 != 2 and it is discarded. Because every change
        // to selectedDate is followed by a load, a reply that passes this check also finds
        // selectedDate unchanged when it formats the header.
        val seq = ++loadSeq

        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Queries the list action for this user and date. Both values are plain digits and
                // dashes, so they go into the query string as they are.
                val url = URL("$baseApiUrl/api_tutup_buku.php?action=list&user_id=$idUser&tanggal=$selectedDate")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // For HTTP error statuses, reading inputStream throws, so those end up in the
                // catch block as a connection error rather than in the failure branch.
                val br = BufferedReader(InputStreamReader(conn.inputStream))
                val response = br.readText()
                br.close()

                val jsonResponse = JSONObject(response)
                // A missing or false "success" flag takes the failure branch, which shows the
                // server's "message" or a default text.
                if (jsonResponse.optBoolean("success", false)) {
                    val cabangNama = jsonResponse.optString("cabang_nama", "Cabang")
                    // optJSONArray returns null when "items" is absent or not an array. Below,
                    // null is treated the same as an empty list.
                    val items = jsonResponse.optJSONArray("items")

                    // The views may only be touched on the UI thread, so parsing happens here on
                    // the worker and the view updates are posted.
                    runOnUiThread {
                        if (seq != loadSeq) return@runOnUiThread
                        // Format tanggal ramah pengguna
                        var displayDate = selectedDate
                        try {
                            val sdfDb = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            val parsedDate = sdfDb.parse(selectedDate)
                            // Turns the stored yyyy-MM-dd into day, full month name in Indonesian
                            // and year. If parsing fails, the raw selectedDate is shown instead.
                            val sdfUi = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
                            displayDate = sdfUi.format(parsedDate ?: Date())
                        } catch (e: Exception) {
                            // do nothing
                        }
                        tvCabangTanggalTutupBuku.text = "$cabangNama • $displayDate"

                        // Null or zero items shows the empty message and "0 Data". Otherwise the
                        // count label matches the number of cards appended.
                        if (items == null || items.length() == 0) {
                            tvEmptyTutupBuku.text = "Belum ada tutup buku pada tanggal ini"
                            tvEmptyTutupBuku.visibility = View.VISIBLE
                            tvCountTrxTutupBuku.text = "0 Data"
                        } else {
                            tvEmptyTutupBuku.visibility = View.GONE
                            tvCountTrxTutupBuku.text = "${items.length()} Data"
                            for (i in 0 until items.length()) {
                                val item = items.getJSONObject(i)
                                renderCardTutupBuku(item)
                            }
                        }
                    }
                } else {
                    val msg = jsonResponse.optString("message", "Gagal memuat data")
                    runOnUiThread {
                        if (seq != loadSeq) return@runOnUiThread
                        tvEmptyTutupBuku.text = msg
                        tvEmptyTutupBuku.visibility = View.VISIBLE
                        tvCountTrxTutupBuku.text = "0 Data"
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    tvEmptyTutupBuku.text = "Kesalahan koneksi: ${e.localizedMessage}"
                    tvEmptyTutupBuku.visibility = View.VISIBLE
                    tvCountTrxTutupBuku.text = "Gagal"
                }
            } finally { conn?.disconnect() }
        }.start()
    }

    private fun renderCardTutupBuku(item: JSONObject) {
        // Every field has a default, so a partial item still renders. The id defaults to 0, and
        // the text fields default to "-".
        val idTrx = item.optInt("id", 0)
        val noTrx = item.optString("no_transaksi", "-")
        val waktuInput = item.optString("waktu_formatted", "-")
        val pelapor = item.optString("pelapor", "-")
        val cabangNama = item.optString("cabang_nama", "-")

        // System values
        val sysBK = item.optInt("sys_akhir_bk", 0)
        val sysBB = item.optInt("sys_akhir_bb", 0)
        val sysMB = item.optInt("sys_akhir_mb", 0)
        val sysMN = item.optInt("sys_akhir_mn", 0)

        // Physical values
        val fisikBK = item.optInt("fisik_akhir_bk", 0)
        val fisikBB = item.optInt("fisik_akhir_bb", 0)
        val fisikMB = item.optInt("fisik_akhir_mb", 0)
        val fisikMN = item.optInt("fisik_akhir_mn", 0)

        // Selisih
        val selisihBK = item.optInt("selisih_bk", 0)
        val selisihBB = item.optInt("selisih_bb", 0)
        val selisihMB = item.optInt("selisih_mb", 0)
        val selisihMN = item.optInt("selisih_mn", 0)

        // An empty photo path means no photo button is added. An absent "can_delete" hides the
        // delete link.
        val fotoBukti = item.optString("foto_bukti_url", "")
        val canDelete = item.optBoolean("can_delete", false)

        // Init Card
        val cardView = CardView(this)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The 14dp bottom margin spaces consecutive cards in the vertical container.
        params.setMargins(0, 0, 0, dpToPx(14))
        cardView.layoutParams = params
        cardView.radius = dpToPx(16).toFloat()
        cardView.cardElevation = dpToPx(3).toFloat()
        cardView.setCardBackgroundColor(Color.WHITE)

        val cardContent = LinearLayout(this)
        cardContent.orientation = LinearLayout.VERTICAL
        cardContent.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))

        // Top row: TrxID & Waktu
        val topRow = LinearLayout(this)
        topRow.orientation = LinearLayout.HORIZONTAL
        topRow.gravity = Gravity.CENTER_VERTICAL
        topRow.setPadding(0, 0, 0, dpToPx(8))

        val tvTrx = TextView(this)
        // Zero width with weight 1 lets the transaction number take all the width left over, which
        // pushes the time to the right edge.
        tvTrx.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        tvTrx.text = "📑 $noTrx"
        tvTrx.setTextColor(Color.parseColor("#0F172A"))
        tvTrx.textSize = 13.5f
        tvTrx.typeface = Typeface.DEFAULT_BOLD

        val tvWaktu = TextView(this)
        tvWaktu.text = waktuInput
        tvWaktu.setTextColor(Color.parseColor("#64748B"))
        tvWaktu.textSize = 11f

        topRow.addView(tvTrx)
        topRow.addView(tvWaktu)
        cardContent.addView(topRow)

        // Pelapor
        val tvPelapor = TextView(this)
        tvPelapor.text = "🏢 $cabangNama  •  👤 $pelapor"
        tvPelapor.setTextColor(Color.parseColor("#334155"))
        tvPelapor.textSize = 12f
        tvPelapor.setPadding(0, 0, 0, dpToPx(10))
        cardContent.addView(tvPelapor)

        // Grid selisih per kode barang
        val rowItems = LinearLayout(this)
        rowItems.orientation = LinearLayout.HORIZONTAL
        rowItems.setPadding(0, 0, 0, dpToPx(10))

        // Each Triple pairs a code with the server's selisih value. The box colour and the sign
        // shown both read the second element.
        val codesData = listOf(
            Triple("BK", selisihBK, fisikBK - sysBK),
            Triple("BB", selisihBB, fisikBB - sysBB),
            Triple("MB", selisihMB, fisikMB - sysMB),
            Triple("MN", selisihMN, fisikMN - sysMN)
        )

        for (codeRow in codesData) {
            val box = LinearLayout(this)
            // Four boxes, each with weight 1 and zero width, split the row into equal columns,
            // with 4dp between neighbours.
            val boxParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            boxParams.setMarginEnd(dpToPx(4))
            box.layoutParams = boxParams
            box.orientation = LinearLayout.VERTICAL
            box.gravity = Gravity.CENTER

            // Zero and non-zero differences get separate background and text colour pairs, so a
            // mismatched code stands out.
            val isZeroSelisih = codeRow.second == 0
            val bgColorHex = if (isZeroSelisih) "#ECFDF5" else "#FEF2F2"
            val textColorHex = if (isZeroSelisih) "#059669" else "#DC2626"
            box.setBackgroundColor(Color.parseColor(bgColorHex))
            box.setPadding(dpToPx(4), dpToPx(6), dpToPx(4), dpToPx(6))

            val tvKode = TextView(box.context)
            tvKode.text = codeRow.first
            tvKode.textSize = 10f
            tvKode.setTextColor(Color.parseColor("#475569"))
            tvKode.typeface = Typeface.DEFAULT_BOLD

            val tvVal = TextView(box.context)
            // Positive values get an explicit plus, while zero and negative ones print as they
            // are. For example, 3 shows "+3", 0 shows "0" and -2 shows "-2".
            tvVal.text = if (codeRow.second > 0) "+${codeRow.second}" else "${codeRow.second}"
            tvVal.textSize = 12f
            tvVal.setTextColor(Color.parseColor(textColorHex))
            tvVal.typeface = Typeface.DEFAULT_BOLD

            box.addView(tvKode)
            box.addView(tvVal)
            rowItems.addView(box)
        }
        cardContent.addView(rowItems)

        // Deskripsi fisik lengkap
        val tvDetail = TextView(this)
        val stringDetail = StringBuilder()
        // Lists the physical and system counts for all four codes, one per line. The last line has
        // no trailing newline, so no empty line is left at the bottom.
        stringDetail.append("• BK (Boneka Kecil): Fisik $fisikBK | Sys $sysBK\n")
        stringDetail.append("• BB (Boneka Besar): Fisik $fisikBB | Sys $sysBB\n")
        stringDetail.append("• MB (Misteri Box): Fisik $fisikMB | Sys $sysMB\n")
        stringDetail.append("• MN (Mainan): Fisik $fisikMN | Sys $sysMN")
        tvDetail.text = stringDetail.toString()
        tvDetail.setTextColor(Color.parseColor("#64748B"))
        tvDetail.textSize = 11.5f
        tvDetail.setLineSpacing(3f, 1f)
        tvDetail.setPadding(0, 0, 0, dpToPx(8))
        cardContent.addView(tvDetail)

        // Button View Bukti Foto
        if (fotoBukti.isNotEmpty()) {
            val btnFoto = Button(this)
            val fotoParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(38)
            )
            fotoParams.bottomMargin = dpToPx(6)
            btnFoto.layoutParams = fotoParams
            btnFoto.text = "📸 Lihat Foto Bukti Tutup Buku"
            btnFoto.textSize = 11.5f
            btnFoto.setTextColor(Color.parseColor("#1C3D70"))
            btnFoto.setBackgroundColor(Color.parseColor("#E0E7FF"))

            // Any value starting with "http", which includes https, is used as a full URL.
            // Anything else is treated as relative to the server root; for example,
            // "uploads/a.jpg" becomes "$baseApiUrl/uploads/a.jpg".
            val url = if (fotoBukti.startsWith("http")) fotoBukti else "$baseApiUrl/$fotoBukti"
            btnFoto.setOnClickListener { tampilkanDialogFoto(url) }
            cardContent.addView(btnFoto)
        }

        // Hapus footer
        if (canDelete) {
            val tvHapus = TextView(this)
            val hapusParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            hapusParams.gravity = Gravity.END
            hapusParams.topMargin = dpToPx(4)
            tvHapus.layoutParams = hapusParams
            tvHapus.text = "🗑️ Hapus Data"
            tvHapus.setTextColor(Color.parseColor("#EF4444"))
            tvHapus.textSize = 12f
            tvHapus.typeface = Typeface.DEFAULT_BOLD

            // The id and number are captured per card, so each delete link acts on its own record.
            tvHapus.setOnClickListener { konfirmasiHapusTutupBuku(idTrx, noTrx) }
            cardContent.addView(tvHapus)
        }

        cardView.addView(cardContent)
        containerListTutupBuku.addView(cardView)
    }

    /**
     * The dialog opens at once with a spinner, and the image view stays hidden until a bitmap has
     * been decoded on a worker thread.
     */
    private fun tampilkanDialogFoto(photoUrl: String) {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER
        container.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))

        val progress = ProgressBar(this)
        container.addView(progress)

        val imageView = ImageView(this)
        imageView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(350)
        )
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.visibility = View.GONE
        container.addView(imageView)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Foto Bukti Tutup Buku")
        builder.setView(container)
        // A null listener still closes the dialog when the button is tapped.
        builder.setPositiveButton("Tutup", null)
        val dialog = builder.create()
        dialog.show()

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(photoUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // decodeStream returns null for data it cannot decode, which is handled below with
                // a toast instead of an exception.
                val bitmap = BitmapFactory.decodeStream(conn.inputStream)
                runOnUiThread {
                    // The spinner is hidden in every outcome, so the dialog never keeps spinning
                    // after the download ends.
                    progress.visibility = View.GONE
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                        imageView.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this, "Gagal memuat gambar", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    Toast.makeText(this, "Gagal mengunduh foto: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }.start()
    }

    /**
     * Nothing is sent until the positive button is tapped; "Batal" only closes the dialog.
     */
    private fun konfirmasiHapusTutupBuku(idTrx: Int, noTrx: String) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Tutup Buku Cabang")
            .setMessage("Apakah Anda yakin ingin membatalkan/menghapus data tutup buku no $noTrx?")
            .setPositiveButton("Ya, Hapus") { _, _ ->
                eksekusiHapus(idTrx)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Posts the record id and the stored user id as JSON to the hapus action. A non-cancellable
     * dialog blocks input until the reply or an error comes back.
     */
    private fun eksekusiHapus(idTrx: Int) {
        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val idUser = sharedPref.getInt("user_id", 0)

        val loadingDialog = AlertDialog.Builder(this)
            .setMessage("Menghapus data...")
            .setCancelable(false)
            .create()
        loadingDialog.show()

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_tutup_buku.php?action=hapus")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // doOutput must be set before outputStream is requested, or the POST body cannot
                // be written.
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val payload = JSONObject()
                payload.put("id", idTrx)
                payload.put("user_id", idUser)

                // The payload is written as UTF-8 to match the charset declared in the
                // Content-Type header.
                val wr = OutputStreamWriter(conn.outputStream, "UTF-8")
                wr.write(payload.toString())
                wr.flush()
                wr.close()

                val br = BufferedReader(InputStreamReader(conn.inputStream))
                val response = br.readText()
                br.close()

                val jsonResp = JSONObject(response)
                val success = jsonResp.optBoolean("success", false)
                // The server's message is shown whether or not the delete succeeded, with a
                // default text when the reply has none.
                val message = jsonResp.optString("message", "Gagal menghapus data")

                runOnUiThread {
                    // Every path dismisses the loading dialog, including the error path below;
                    // otherwise the screen would stay blocked.
                    loadingDialog.dismiss()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    if (success) {
                        // Only a confirmed delete reloads the list. After a failure, the card
                        // stays on screen.
                        muatDataTutupBuku()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    Toast.makeText(this, "Koneksi gagal: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }.start()
    }

    /**
     * Multiplies by the screen density and truncates toward zero. At a density of 2.75, 14dp gives
     * 38.5, which becomes 38px.
     */
    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale).toInt()
    }
}
