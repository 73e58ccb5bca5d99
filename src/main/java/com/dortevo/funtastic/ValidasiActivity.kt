/*
 * Shows the validation list for one selected date, loaded from api_validasi.php with action=list,
 * and lets the user pick another date, add a validation, or request and use an edit OTP.
 * muatDataValidasi fetches on a worker thread and rebuilds the cards on the UI thread, and loadSeq
 * makes sure only the latest request's reply is drawn. buatCardValidasi builds each card from its
 * item JSON, and otp_state decides whether the card offers a request dialog, a pending notice, or
 * a button that verifies the code. kirimPost carries both the request and the verification, and a
 * RESULT_OK from the add/edit screen reloads the list.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Daftar validasi sisa barang SR untuk satu tanggal: statistik cocok/selisih, banner kunci
 * operasional, tambah validasi, dan edit dengan OTP dari Pusat.
 */
class ValidasiActivity : AppCompatActivity() {

    private lateinit var tvLabelTanggalValidasi: TextView
    private lateinit var tvCabangTanggalValidasi: TextView
    /**
     * Visible only when the latest successful list reply has is_locked true.
     */
    private lateinit var cardLockBannerValidasi: View
    private lateinit var tvLockMessageValidasi: TextView
    private lateinit var tvStatTotalValidasi: TextView
    private lateinit var tvStatCocokValidasi: TextView
    private lateinit var tvStatSelisihValidasi: TextView
    private lateinit var tvCountTrxValidasi: TextView
    private lateinit var containerListValidasi: LinearLayout
    private lateinit var tvEmptyValidasi: TextView

    /**
     * Replaced in onCreate by the intent extra, then by the stored base_url, then kept as the
     * default.
     */
    private var baseApiUrl = "https://app-server.example"
    private var userId = 0
    /**
     * Always a yyyy-MM-dd string. It is sent in the list query, passed to TambahValidasiActivity,
     * and parsed back by the picker and the header label.
     */
    private var selectedDate = ""
    // Only the newest list load may fill the list; an older reply arriving later is dropped.
    private var loadSeq = 0

    companion object {
        private const val REQ_TAMBAH_VALIDASI = 301
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_validasi)

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        userId = prefs.getInt("user_id", 0)
        baseApiUrl = intent.getStringExtra("base_url") ?: prefs.getString("base_url", baseApiUrl) ?: baseApiUrl
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        // Trailing slashes are removed because every request URL appends "/api_...".
        baseApiUrl = baseApiUrl.trimEnd('/')
        // Starts on today. Later values come only from the picker using the same pattern, so the
        // parse calls below get back the chosen day.
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        tvLabelTanggalValidasi = findViewById(R.id.tvLabelTanggalValidasi)
        tvCabangTanggalValidasi = findViewById(R.id.tvCabangTanggalValidasi)
        cardLockBannerValidasi = findViewById(R.id.cardLockBannerValidasi)
        tvLockMessageValidasi = findViewById(R.id.tvLockMessageValidasi)
        tvStatTotalValidasi = findViewById(R.id.tvStatTotalValidasi)
        tvStatCocokValidasi = findViewById(R.id.tvStatCocokValidasi)
        tvStatSelisihValidasi = findViewById(R.id.tvStatSelisihValidasi)
        tvCountTrxValidasi = findViewById(R.id.tvCountTrxValidasi)
        containerListValidasi = findViewById(R.id.containerListValidasi)
        tvEmptyValidasi = findViewById(R.id.tvEmptyValidasi)

        findViewById<View>(R.id.btnBackValidasi).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRefreshValidasi).setOnClickListener { muatDataValidasi() }
        findViewById<View>(R.id.btnPilihTanggalValidasi).setOnClickListener { tampilkanDatePicker() }
        findViewById<View>(R.id.fabTambahValidasi).setOnClickListener {
            val intent = Intent(this, TambahValidasiActivity::class.java)
            intent.putExtra("base_url", baseApiUrl)
            intent.putExtra("tanggal", selectedDate)
            // Only a RESULT_OK reply from this screen reloads the list, in onActivityResult.
            startActivityForResult(intent, REQ_TAMBAH_VALIDASI)
        }

        muatDataValidasi()
    }

    private fun tampilkanDatePicker() {
        val cal = Calendar.getInstance()
        // Opens the picker at the currently selected day instead of today.
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedDate)?.let { cal.time = it }
        DatePickerDialog(this, { _, year, month, day ->
            cal.set(year, month, day)
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            muatDataValidasi()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_TAMBAH_VALIDASI && resultCode == Activity.RESULT_OK) {
            muatDataValidasi()
        }
    }

    private fun muatDataValidasi() {
        // Clears the previous date's cards at once, so a slow or failed reply never leaves stale
        // rows on screen.
        containerListValidasi.removeAllViews()
        tvEmptyValidasi.visibility = View.GONE
        tvCountTrxValidasi.text = "Memuat..."
        // Shown as day, full Indonesian month name and year. If parsing fails, the raw yyyy-MM-dd
        // text stays.
        var displayDate = selectedDate
        try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedDate)
            displayDate = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID")).format(parsed ?: Date())
        } catch (e: Exception) {
            // tanggal mentah tetap ditampilkan
        }
        tvLabelTanggalValidasi.text = "📅 $displayDate"

        // Each call takes a new number, and both callbacks compare it with loadSeq. So if load 3
        // replies after load 4 was started, load 3's reply is dropped.
        val seq = ++loadSeq
        thread {
            try {
                val url = URL("$baseApiUrl/api_validasi.php?action=list&user_id=$userId&tanggal=$selectedDate")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // An error status makes inputStream throw, which sends control to the catch branch
                // and its "Gagal" text.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val json = JSONObject(reader.readText())
                reader.close()
                conn.disconnect()

                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    if (json.optBoolean("success", false)) {
                        tvCabangTanggalValidasi.text = "${json.optString("nama_cabang", "Cabang")} • $displayDate"
                        val isLocked = json.optBoolean("is_locked", false)
                        cardLockBannerValidasi.visibility = if (isLocked) View.VISIBLE else View.GONE
                        // The banner follows is_locked alone. An empty or missing lock_msg falls
                        // back to the fixed text.
                        tvLockMessageValidasi.text = json.optString("lock_msg", "").ifEmpty { "Form validasi dikunci pukul 00:00 s/d 05:00 waktu cabang." }

                        val summary = json.optJSONObject("summary")
                        // A missing summary object or key shows 0.
                        tvStatTotalValidasi.text = (summary?.optInt("total", 0) ?: 0).toString()
                        tvStatCocokValidasi.text = (summary?.optInt("cocok", 0) ?: 0).toString()
                        tvStatSelisihValidasi.text = (summary?.optInt("selisih", 0) ?: 0).toString()

                        val items = json.optJSONArray("items")
                        // A missing items array counts as 0 and shows the empty text. The !! below
                        // runs only when count > 0, so items is non-null there.
                        val count = items?.length() ?: 0
                        tvCountTrxValidasi.text = "$count Data"
                        tvEmptyValidasi.text = "Belum ada validasi pada tanggal ini."
                        tvEmptyValidasi.visibility = if (count == 0) View.VISIBLE else View.GONE
                        for (i in 0 until count) {
                            containerListValidasi.addView(buatCardValidasi(items!!.getJSONObject(i)))
                        }
                    } else {
                        // On success false, only the message and count change. The header, banner
                        // and statistics keep their previous values.
                        tvEmptyValidasi.text = json.optString("message", "Gagal memuat data validasi")
                        tvEmptyValidasi.visibility = View.VISIBLE
                        tvCountTrxValidasi.text = "0 Data"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    // The same sequence check applies, so an older failed request cannot overwrite
                    // a newer result.
                    if (seq != loadSeq) return@runOnUiThread
                    tvEmptyValidasi.text = "Kesalahan koneksi: ${e.localizedMessage}"
                    tvEmptyValidasi.visibility = View.VISIBLE
                    tvCountTrxValidasi.text = "Gagal"
                }
            }
        }
    }

    private fun buatCardValidasi(item: JSONObject): View {
        // Colours follow the mode currently rendered, so cards rebuilt after a theme toggle match
        // the new theme.
        val isDark = ThemeHelper.isDarkMode(this)
        val colorTitle = Color.parseColor(if (isDark) "#F8FAFC" else "#0F172A")
        val colorSub = Color.parseColor(if (isDark) "#94A3B8" else "#64748B")
        val noTrx = item.optString("no_transaksi", "-")

        // Full-width card with a 14 dp gap below it, so stacked cards in the container stay apart.
        val card = CardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, dpToPx(14)) }
            radius = dpToPx(14).toFloat()
            cardElevation = dpToPx(2).toFloat()
            setCardBackgroundColor(Color.parseColor(if (isDark) "#1E293B" else "#FFFFFF"))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
        }

        val topRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        topRow.addView(TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            text = "📑 $noTrx"
            setTextColor(colorTitle)
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
        })
        topRow.addView(TextView(this).apply {
            text = item.optString("waktu", "-")
            setTextColor(colorSub)
            textSize = 11f
        })
        layout.addView(topRow)
        layout.addView(TextView(this).apply {
            text = "👤 SR: ${item.optString("nama_sr", "-")}"
            setTextColor(colorTitle)
            textSize = 12f
            setPadding(0, dpToPx(4), 0, dpToPx(8))
        })

        // Selisih per kode barang: 0 hijau, kurang merah, lebih biru
        val selisih = item.optJSONObject("selisih")
        val rowItems = LinearLayout(this)
        // Always four boxes in this order, each defaulting to 0. For example, selisih {"bk": -2,
        // "mb": 3} shows BK "-2", BB "0", MB "+3" and MN "0".
        for ((kode, key) in listOf("BK" to "bk", "BB" to "bb", "MB" to "mb", "MN" to "mn")) {
            val nilai = selisih?.optInt(key, 0) ?: 0
            val box = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dpToPx(4) }
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(4), dpToPx(6), dpToPx(4), dpToPx(6))
                setBackgroundColor(Color.parseColor(if (nilai == 0) "#ECFDF5" else if (nilai < 0) "#FEF2F2" else "#EFF6FF"))
            }
            box.addView(TextView(this).apply {
                text = kode
                textSize = 10f
                setTextColor(Color.parseColor("#475569"))
                typeface = Typeface.DEFAULT_BOLD
            })
            box.addView(TextView(this).apply {
                text = if (nilai > 0) "+$nilai" else "$nilai"
                textSize = 12f
                setTextColor(Color.parseColor(if (nilai == 0) "#059669" else if (nilai < 0) "#DC2626" else "#1D4ED8"))
                typeface = Typeface.DEFAULT_BOLD
            })
            rowItems.addView(box)
        }
        layout.addView(rowItems)

        val bawa = item.optJSONObject("bawa")
        val sisa = item.optJSONObject("sisa_sistem")
        val kembali = item.optJSONObject("kembali")
        val detail = StringBuilder()
        // One line per code from bawa, sisa_sistem and kembali. A missing object or key shows 0.
        for ((kode, key) in listOf("BK" to "bk", "BB" to "bb", "MB" to "mb", "MN" to "mn")) {
            detail.append("• $kode: Bawa ${bawa?.optInt(key, 0) ?: 0} | Sisa Sistem ${sisa?.optInt(key, 0) ?: 0} | Kembali ${kembali?.optInt(key, 0) ?: 0}\n")
        }
        val ket = item.optString("keterangan", "")
        if (ket.isNotEmpty()) detail.append("Ket: $ket\n")
        val updater = item.optString("riwayat_updater", "")
        // The creator is always shown, as "-" when missing. The editor part is added only when
        // riwayat_updater is non-empty.
        detail.append("👤 Dibuat: ${item.optString("riwayat_user", "-")}" + if (updater.isNotEmpty()) " • ✏️ Diedit: $updater" else "")
        layout.addView(TextView(this).apply {
            text = detail.toString()
            setTextColor(colorSub)
            textSize = 11.5f
            setPadding(0, dpToPx(8), 0, dpToPx(8))
        })

        // Edit hanya dengan OTP dari Pusat
        val otpState = item.optString("otp_state", "none")
        val otpAksi = item.optString("otp_aksi", "")
        val otpCode = item.optString("otp_code", "")
        // A pending state shows only the notice, with no button. An active state whose aksi is
        // "edit" (case-insensitive) shows the code and a verify button. Any other state, including
        // active for another aksi, falls to the request button.
        if (otpState == "pending") {
            layout.addView(TextView(this).apply {
                text = "⏳ Menunggu Persetujuan ${otpAksi.uppercase()} dari Pusat..."
                setTextColor(Color.parseColor("#A16207"))
                setBackgroundColor(Color.parseColor("#FEFCE8"))
                setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
            })
        } else if (otpState == "active" && otpAksi.equals("edit", true)) {
            layout.addView(TextView(this).apply {
                text = "✅ OTP EDIT AKTIF (s/d ${item.optString("otp_expired_time", "")} WIB)\nKODE OTP: $otpCode"
                setTextColor(Color.parseColor("#166534"))
                setBackgroundColor(Color.parseColor("#F0FDF4"))
                setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            })
            layout.addView(Button(this).apply {
                text = "⚡ Pakai OTP Edit"
                // Verifies the item and code captured when the card was built, not values fetched
                // again.
                setOnClickListener { verifikasiOtpEdit(item, otpCode) }
            })
        } else {
            // An expired OTP adds a warning above the same request button.
            if (otpState == "expired") {
                layout.addView(TextView(this).apply {
                    text = "⚠️ OTP ${otpAksi.uppercase()} Kadaluarsa"
                    setTextColor(Color.parseColor("#B91C1C"))
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                })
            }
            layout.addView(Button(this).apply {
                text = "✏️ Edit (OTP)"
                setOnClickListener { bukaDialogPengajuanIzin(noTrx) }
            })
        }

        card.addView(layout)
        return card
    }

    private fun bukaDialogPengajuanIzin(noTrx: String) {
        val etAlasan = EditText(this).apply {
            hint = "Tuliskan alasan pengajuan edit..."
            minLines = 2
        }
        AlertDialog.Builder(this)
            .setTitle("Ajukan Izin Edit ke Pusat")
            .setMessage("Transaksi: $noTrx\nKode OTP akan muncul di kartu setelah disetujui Pusat.")
            .setView(etAlasan)
            .setPositiveButton("Kirim Pengajuan") { _, _ ->
                val alasan = etAlasan.text.toString().trim()
                // An empty reason only shows a toast. The dialog still closes, because the
                // positive button dismisses it.
                if (alasan.isEmpty()) {
                    Toast.makeText(this, "Alasan pengajuan wajib diisi!", Toast.LENGTH_SHORT).show()
                } else {
                    // kirimPost adds user_id. The list reloads only on success, so the card then
                    // shows the server's new otp_state.
                    kirimPost(JSONObject().put("action", "ajukan_izin").put("no_transaksi", noTrx).put("aksi", "edit").put("alasan", alasan), "Mengirim pengajuan izin...") { json ->
                        Toast.makeText(this, json.optString("message", "Pengajuan gagal"), Toast.LENGTH_SHORT).show()
                        if (json.optBoolean("success")) muatDataValidasi()
                    }
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Sends verify_otp for this transaction and code through kirimPost. On success it opens
     * TambahValidasiActivity in edit mode with the same request code, so a RESULT_OK there reloads
     * the list. On failure it shows the server message in a dialog.
     */
    private fun verifikasiOtpEdit(item: JSONObject, otpCode: String) {
        val noTrx = item.optString("no_transaksi", "")
        kirimPost(JSONObject().put("action", "verify_otp").put("no_transaksi", noTrx).put("aksi", "edit").put("otp_code", otpCode), "Memverifikasi OTP Edit...") { json ->
            if (json.optBoolean("success")) {
                val intent = Intent(this, TambahValidasiActivity::class.java)
                intent.putExtra("base_url", baseApiUrl)
                // The item's own tanggal takes precedence over the date selected on this screen.
                intent.putExtra("tanggal", item.optString("tanggal", selectedDate))
                // Uses data.id from the reply if present, otherwise the item's id, or 0 when
                // neither exists.
                intent.putExtra("edit_id", json.optJSONObject("data")?.optInt("id", item.optInt("id")) ?: item.optInt("id"))
                intent.putExtra("no_transaksi", noTrx)
                intent.putExtra("otp_code", otpCode)
                startActivityForResult(intent, REQ_TAMBAH_VALIDASI)
            } else {
                AlertDialog.Builder(this).setTitle("OTP Tidak Valid").setMessage(json.optString("message", "Verifikasi OTP Gagal")).setPositiveButton("OK", null).show()
            }
        }
    }

    /** POST JSON ke api_validasi.php (user_id ditambahkan), lalu [onResult] di UI thread. */
    private fun kirimPost(payload: JSONObject, pesan: String, onResult: (JSONObject) -> Unit) {
        // Not cancelable, so further taps are blocked until a reply or failure. Both paths dismiss
        // it.
        val pd = ProgressDialog(this).apply { setMessage(pesan); setCancelable(false); show() }
        // Adds user_id to the caller's payload object itself before it is sent.
        payload.put("user_id", userId)
        thread {
            try {
                val conn = URL("$baseApiUrl/api_validasi.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // Writes the body as UTF-8 to match the charset in the Content-Type header.
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(payload.toString())
                writer.close()
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val json = JSONObject(reader.readText())
                reader.close()
                conn.disconnect()
                runOnUiThread {
                    pd.dismiss()
                    onResult(json)
                }
            } catch (e: Exception) {
                // Any failure, including an error status or a non-JSON body, only shows a toast,
                // and onResult is not called.
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(this, "Koneksi Gagal: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
