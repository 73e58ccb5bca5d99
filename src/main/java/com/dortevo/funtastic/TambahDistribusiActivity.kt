/*
 * Form for recording, or correcting, a distribution of four item counts from the user's branch
 * stock to a chosen recipient, talking to a PHP JSON endpoint on worker threads. On start it
 * fetches branch stock and the recipient list, shows the stock figures and fills the spinner. When
 * an edit id came in the Intent, it then fetches that transaction and writes its values into the
 * form. The plus/minus buttons, preset chips, typing and a recheck after loading cap each count at
 * the matching stokCabang field, which the network thread fills before typed capping is enabled.
 * Saving checks the recipient and counts, asks for confirmation, POSTs the values and closes with
 * RESULT_OK on success.
 */
package com.dortevo.funtastic

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class TambahDistribusiActivity : AppCompatActivity() {

    // Komponen Toolbar & Judul Dinamis
    private lateinit var btnBackTambahDistribusi: TextView
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSubtitle: TextView

    // Selector Penerima
    private lateinit var spPenerimaDistribusi: Spinner

    // LED Live Stock Indicators
    private lateinit var tvLiveIndicatorStok: TextView
    private lateinit var tvStokLiveBK: TextView
    private lateinit var tvStokLiveBB: TextView
    private lateinit var tvStokLiveMB: TextView
    private lateinit var tvStokLiveMA: TextView

    // Row inputs & Buttons
    private lateinit var btnMinusBK: Button
    private lateinit var etJumlahBK: EditText
    private lateinit var btnPlusBK: Button

    private lateinit var btnMinusBB: Button
    private lateinit var etJumlahBB: EditText
    private lateinit var btnPlusBB: Button

    private lateinit var btnMinusMB: Button
    private lateinit var etJumlahMB: EditText
    private lateinit var btnPlusMB: Button

    private lateinit var btnMinusMA: Button
    private lateinit var etJumlahMA: EditText
    private lateinit var btnPlusMA: Button

    private lateinit var etKeteranganDistribusi: EditText
    private lateinit var btnSimpanDistribusi: Button

    // Variabel Stok Cabang
    private var stokCabangBK = 0
    private var stokCabangBB = 0
    private var stokCabangMB = 0
    private var stokCabangMA = 0

    /**
     * Set once in onCreate; all three requests are built by appending a path that starts with "/"
     * to it, which is why a trailing slash is dropped below.
     */
    private var baseApiUrl = ""
    /**
     * Read from preferences, with 0 when absent, and sent with every request: in the query string
     * for the loads and in the body for the save.
     */
    private var userId = 0

    // Skenario Tambah vs Edit
    private var editId = 0
    /**
     * Only shown in the header subtitle; editId alone decides between add and edit mode.
     */
    private var editNoTrx = ""
    private var isDataLoaded = false // Penjaga agar TextWatcher tidak auto-correct saat load data awal

    /**
     * Recipients as (id, name) in server order; the spinner adapter is built from the names in the
     * same order, so a spinner position indexes this list directly.
     */
    private val karyawanList = mutableListOf<Pair<Int, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_tambah_distribusi)

        // Paksa "https" dan buang garis miring di akhir URL
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        baseApiUrl = prefs.getString("base_url", "https://app-server.example") ?: "https://app-server.example"
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        if (baseApiUrl.endsWith("/")) {
            baseApiUrl = baseApiUrl.dropLast(1)
        }
        userId = prefs.getInt("user_id", 0)

        // Ambil parameter lewat Intent saat Edit
        editId = intent.getIntExtra("edit_id", 0)
        // editId stays 0 when the extra is absent, and every later check reads 0 as add mode.
        editNoTrx = intent.getStringExtra("no_transaksi") ?: ""

        // Views must be bound before the listener and chip setup below, since both dereference the
        // lateinit fields.
        initViews()
        setupListeners()
        setupChips()

        // Atur Judul jika Mode Edit Dinyalakan
        if (editId > 0) {
            tvHeaderTitle.text = "Edit Distribusi"
            tvHeaderSubtitle.text = "Koreksi Transaksi: $editNoTrx"
            btnSimpanDistribusi.text = "💾 PERBARUI DISTRIBUSI"
        }

        // Called last so the header and button texts are already set; the network load then drives
        // the rest of the setup, including the edit fetch.
        muatDataFormInit()
    }

    private fun initViews() {
        btnBackTambahDistribusi = findViewById(R.id.btnBackTambahDistribusi)
        tvHeaderTitle = findViewById(R.id.tvHeaderTitleTambahDistribusi)
        tvHeaderSubtitle = findViewById(R.id.tvHeaderSubtitleTambahDistribusi)
        spPenerimaDistribusi = findViewById(R.id.spPenerimaDistribusi)

        tvLiveIndicatorStok = findViewById(R.id.tvLiveIndicatorStok)
        tvStokLiveBK = findViewById(R.id.tvStokLiveBK)
        tvStokLiveBB = findViewById(R.id.tvStokLiveBB)
        tvStokLiveMB = findViewById(R.id.tvStokLiveMB)
        tvStokLiveMA = findViewById(R.id.tvStokLiveMA)

        btnMinusBK = findViewById(R.id.btnMinusBK)
        etJumlahBK = findViewById(R.id.etJumlahBK)
        btnPlusBK = findViewById(R.id.btnPlusBK)

        btnMinusBB = findViewById(R.id.btnMinusBB)
        etJumlahBB = findViewById(R.id.etJumlahBB)
        btnPlusBB = findViewById(R.id.btnPlusBB)

        btnMinusMB = findViewById(R.id.btnMinusMB)
        etJumlahMB = findViewById(R.id.etJumlahMB)
        btnPlusMB = findViewById(R.id.btnPlusMB)

        btnMinusMA = findViewById(R.id.btnMinusMA)
        etJumlahMA = findViewById(R.id.etJumlahMA)
        btnPlusMA = findViewById(R.id.btnPlusMA)

        etKeteranganDistribusi = findViewById(R.id.etKeteranganDistribusi)
        btnSimpanDistribusi = findViewById(R.id.btnSimpanDistribusi)
    }

    private fun setupListeners() {
        btnBackTambahDistribusi.setOnClickListener { finish() }

        // Tombol Plus & Minus Pintar (Mencegah nilai negatif dan melebihi stok)
        btnMinusBK.setOnClickListener { adjustValue(etJumlahBK, -10) { stokCabangBK } }
        // Each button passes a lambda instead of the stock value, because the listeners are
        // installed before the stock is loaded and must read the value current at click time.
        // Boneka Kecil steps by 10, the other three items by 5.
        btnPlusBK.setOnClickListener { adjustValue(etJumlahBK, 10) { stokCabangBK } }

        btnMinusBB.setOnClickListener { adjustValue(etJumlahBB, -5) { stokCabangBB } }
        btnPlusBB.setOnClickListener { adjustValue(etJumlahBB, 5) { stokCabangBB } }

        btnMinusMB.setOnClickListener { adjustValue(etJumlahMB, -5) { stokCabangMB } }
        btnPlusMB.setOnClickListener { adjustValue(etJumlahMB, 5) { stokCabangMB } }

        btnMinusMA.setOnClickListener { adjustValue(etJumlahMA, -5) { stokCabangMA } }
        btnPlusMA.setOnClickListener { adjustValue(etJumlahMA, 5) { stokCabangMA } }

        // Pasang Live TextWatchers Anti-Overstock
        pasangAutoCorrectMaxStok(etJumlahBK, { stokCabangBK }, "Boneka Kecil")
        pasangAutoCorrectMaxStok(etJumlahBB, { stokCabangBB }, "Boneka Besar")
        pasangAutoCorrectMaxStok(etJumlahMB, { stokCabangMB }, "Misteri Box")
        pasangAutoCorrectMaxStok(etJumlahMA, { stokCabangMA }, "Mainan")

        // Only starts validation; nothing is sent until the confirmation dialog is accepted.
        btnSimpanDistribusi.setOnClickListener { prosesSimpanDistribusi() }
    }

/**
 * Chips add a fixed amount capped at the stock. The reset chips write "0" directly, which the
 * watcher leaves alone because 0 never exceeds a limit that is clamped to at least 0.
 */
private fun setupChips() {
        // Chips Boneka Kecil
        findViewById<View>(R.id.chipBk25).setOnClickListener { addValue(etJumlahBK, 25) { stokCabangBK } }
        findViewById<View>(R.id.chipBk50).setOnClickListener { addValue(etJumlahBK, 50) { stokCabangBK } }
        findViewById<View>(R.id.chipBk100).setOnClickListener { addValue(etJumlahBK, 100) { stokCabangBK } }
        findViewById<View>(R.id.chipBkReset).setOnClickListener { etJumlahBK.setText("0") }

        // Chips Boneka Besar
        findViewById<View>(R.id.chipBb5).setOnClickListener { addValue(etJumlahBB, 5) { stokCabangBB } }
        findViewById<View>(R.id.chipBb10).setOnClickListener { addValue(etJumlahBB, 10) { stokCabangBB } }
        findViewById<View>(R.id.chipBb25).setOnClickListener { addValue(etJumlahBB, 25) { stokCabangBB } }
        findViewById<View>(R.id.chipBbReset).setOnClickListener { etJumlahBB.setText("0") }

        // Chips Misteri Box
        findViewById<View>(R.id.chipMb5).setOnClickListener { addValue(etJumlahMB, 5) { stokCabangMB } }
        findViewById<View>(R.id.chipMb10).setOnClickListener { addValue(etJumlahMB, 10) { stokCabangMB } }
        findViewById<View>(R.id.chipMbReset).setOnClickListener { etJumlahMB.setText("0") }

        // Chips Mainan
        findViewById<View>(R.id.chipMa5).setOnClickListener { addValue(etJumlahMA, 5) { stokCabangMA } }
        findViewById<View>(R.id.chipMa10).setOnClickListener { addValue(etJumlahMA, 10) { stokCabangMA } }
        findViewById<View>(R.id.chipMaReset).setOnClickListener { etJumlahMA.setText("0") }
    }

    // Fungsi Matematis Anti-Negatif & Anti-Overstock dengan Lambda Getter
private fun adjustValue(et: EditText, delta: Int, getMaxStok: () -> Int) {
        val current = et.text.toString().toIntOrNull() ?: 0
        // Saat di-minus: dikunci agar tidak pernah di bawah angka 0 atau angka negatif
        val newValue = (current + delta).coerceAtLeast(0).coerceAtMost(getMaxStok().coerceAtLeast(0))
        et.setText(newValue.toString())
        // Moves the cursor to the end of the new text so further typing appends.
        et.setSelection(et.text.length)
    }

    // Fungsi Chip auto tambah, dibatasi stok cabang
private fun addValue(et: EditText, addSteps: Int, getMaxStok: () -> Int) {
        val current = et.text.toString().toIntOrNull() ?: 0

        // Tambahkan chips, namun batasi (coerce) agar maksimal di angka stok real-time
        val newValue = (current + addSteps).coerceAtMost(getMaxStok().coerceAtLeast(0))

        et.setText(newValue.toString())
        et.setSelection(et.text.length) // Kursor ke akhir teks
    }

    // TextWatcher Real-Time yang Memblokir Mengetik Angka Besar Berlebihan
    private fun pasangAutoCorrectMaxStok(et: EditText, getMaxStok: () -> Int, namaItem: String) {
        et.addTextChangedListener(object : TextWatcher {
            // Set around the watcher's own setText so that the nested afterTextChanged call it
            // triggers returns at once instead of recursing.
            private var isFormatting = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Until the first load completes, every stock is still 0, so without the
                // isDataLoaded check any typed digit would be cut to 0.
                if (isFormatting || !isDataLoaded) return
                val txt = s?.toString()?.trim() ?: ""
                if (txt.isEmpty()) return

                val maxLimit = getMaxStok().coerceAtLeast(0)
                val currentVal = txt.toIntOrNull() ?: 0

                if (currentVal > maxLimit) {
                    isFormatting = true
                    val cappedText = maxLimit.toString()
                    et.setText(cappedText)
                    et.setSelection(cappedText.length)
                    isFormatting = false
                    Toast.makeText(this@TambahDistribusiActivity, "Maksimal $namaItem: $maxLimit pcs (Auto-correct)", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // Pemicu validasi ulang jika stok cabang ditarik ulang dari API pusat
    private fun validasiUlangInput() {
        // Catches values typed while the watchers were still disabled. It reads the fields
        // directly, so it does not depend on isDataLoaded.
        checkAndCap(etJumlahBK, stokCabangBK, "Boneka Kecil")
        checkAndCap(etJumlahBB, stokCabangBB, "Boneka Besar")
        checkAndCap(etJumlahMB, stokCabangMB, "Misteri Box")
        checkAndCap(etJumlahMA, stokCabangMA, "Mainan")
    }

    /**
     * Same rule as the watcher, applied once: with 40 typed and a loaded stock of 25, the field
     * becomes 25 and a toast appears. The setText here also passes through the watcher, which then
     * sees 25 is not above 25 and does nothing.
     */
    private fun checkAndCap(et: EditText, maxStok: Int, namaItem: String) {
        val current = et.text.toString().toIntOrNull() ?: 0
        val limit = maxStok.coerceAtLeast(0)
        if (current > limit) {
            et.setText(limit.toString())
            et.setSelection(et.text.length)
            Toast.makeText(this, "Maksimal $namaItem: $limit pcs (Auto-correct)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a non-cancelable progress dialog and runs the GET on a new thread. The success,
     * refusal and exception paths each dismiss the dialog on the UI thread.
     */
    private fun muatDataFormInit() {
        val pd = ProgressDialog(this).apply {
            setMessage("Memuat data cabang...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                val urlStr = baseApiUrl + "/api_distribusi.php?action=form_init&user_id=" + userId
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // A status of 400 or above makes inputStream throw, and a body that is not a JSON
                // object makes the JSONObject constructor throw. Both end in the catch below with
                // a connection toast and an empty form.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val res = reader.readText()
                reader.close()
                conn.disconnect()

                val json = JSONObject(res)
                if (json.optBoolean("success")) {
                    // Ekstrak Stok Cabang
                    val stokObj = json.optJSONObject("stok_cabang")
                    stokCabangBK = stokObj?.optInt("b_kecil", 0) ?: 0
                    stokCabangBB = stokObj?.optInt("b_besar", 0) ?: 0
                    stokCabangMB = stokObj?.optInt("misteri_box", 0) ?: 0
                    stokCabangMA = stokObj?.optInt("mainan", 0) ?: 0

                    // Ekstrak Karyawan Ranger
                    karyawanList.clear()
                    val listArr = json.optJSONArray("karyawan_list")
                    if (listArr != null) {
                        for (i in 0 until listArr.length()) {
                            val obj = listArr.getJSONObject(i)
                            karyawanList.add(Pair(obj.optInt("id"), obj.optString("nama")))
                        }
                    }

                    // Set on the worker thread before the UI update is posted, so the watchers are
                    // live by the time validasiUlangInput and any edit values write to the fields.
                    isDataLoaded = true

                    runOnUiThread {
                        pd.dismiss()
                        // Perbarui teks LED
                        tvStokLiveBK.text = stokCabangBK.toString()
                        tvStokLiveBB.text = stokCabangBB.toString()
                        tvStokLiveMB.text = stokCabangMB.toString()
                        tvStokLiveMA.text = stokCabangMA.toString()

                        validasiUlangInput() // Kunci awal limit

                        // Atur Spinner Adapter
                        val namaSpinnerList = karyawanList.map { it.second }
                        // Built from the names in karyawanList order, which keeps spinner
                        // positions equal to list indexes.
                        val adapterSp = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, namaSpinnerList)
                        spPenerimaDistribusi.adapter = adapterSp

                        // Jika Mode Edit, tarik data detailnya
                        if (editId > 0) {
                            // Started only here, after the spinner has its adapter, so the stored
                            // recipient can be selected. If this load fails, the edit fetch never
                            // starts.
                            muatDetailEdit()
                        }
                    }
                } else {
                    runOnUiThread {
                        pd.dismiss()
                        // A refusal from the server shows its message, or a default, and leaves
                        // the form usable but with zero stock and no recipients.
                        Toast.makeText(this, json.optString("message", "Gagal memuat data"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(this, "Gangguan koneksi: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Fetches one transaction by editId and writes its counts, note and recipient into the form.
     * Because the watchers are already active, a count above the current branch stock is cut down
     * to that stock, with a toast, as it is written.
     */
    private fun muatDetailEdit() {
        thread {
            var conn: HttpURLConnection? = null
            try {
                val urlStr = baseApiUrl + "/api_distribusi.php?action=detail&id=" + editId + "&user_id=" + userId
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                // Only the connect timeout is set here. Any failure in this thread closes the form
                // after a notice, so an edit never saves over a transaction it could not load.
                conn.connectTimeout = 8000

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val res = reader.readText()
                reader.close()
                conn.disconnect()

                val json = JSONObject(res)
                // Both a missing data object and success false throw inside the try, so they reach
                // the same blocking dialog as network errors, showing the server message or a
                // default.
                if (json.optBoolean("success")) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        // Missing keys read as 0 or an empty note. A recipient id of 0, or one not
                        // found in karyawanList, gives index -1, and the spinner then stays on its
                        // current item.
                        val eKaryawanId = data.optInt("karyawan_id", 0)
                        val eBK = data.optInt("boneka_kecil", 0)
                        val eBB = data.optInt("boneka_besar", 0)
                        val eMB = data.optInt("mainan_box", 0)
                        val eMA = data.optInt("mainan", 0)
                        val eKet = data.optString("keterangan", "")

                        runOnUiThread {
                            // Timpa nilai di layar
                            etJumlahBK.setText(eBK.toString())
                            etJumlahBB.setText(eBB.toString())
                            etJumlahMB.setText(eMB.toString())
                            etJumlahMA.setText(eMA.toString())
                            etKeteranganDistribusi.setText(eKet)

                            // Centang otomatis Spinner karyawan berdasarkan ID database
                            val posisi = karyawanList.indexOfFirst { it.first == eKaryawanId }
                            if (posisi >= 0) {
                                spPenerimaDistribusi.setSelection(posisi)
                            }
                        }
                    } else throw Exception("Data transaksi tidak ditemukan")
                } else throw Exception(json.optString("message", "Data transaksi tidak ditemukan"))
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    // The thread can finish after the user has left, and a dialog cannot be shown
                    // on a finishing or destroyed activity, so the error is dropped in that case.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle("Gagal Memuat Data")
                        .setMessage(e.localizedMessage ?: "Gagal memuat data transaksi")
                        .setPositiveButton("Kembali") { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Validates on the UI thread and only opens a confirmation; saving starts from the dialog's
     * positive button.
     */
    private fun prosesSimpanDistribusi() {
        // An empty list means the load failed or returned no recipients, leaving the spinner with
        // nothing to select.
        if (karyawanList.isEmpty()) {
            Toast.makeText(this, "Daftar Sales Ranger kosong", Toast.LENGTH_SHORT).show()
            return
        }

        // selectedItemPosition is -1 when the spinner has no selection, which the range check
        // rejects.
        val selectedIndex = spPenerimaDistribusi.selectedItemPosition
        if (selectedIndex < 0 || selectedIndex >= karyawanList.size) {
            Toast.makeText(this, "Pilih penerima distribusi", Toast.LENGTH_SHORT).show()
            return
        }

        val karyawanId = karyawanList[selectedIndex].first
        val namaPenerima = karyawanList[selectedIndex].second

        // Empty or non-numeric fields count as 0. The values are read as displayed, after any
        // capping.
        val bk = etJumlahBK.text.toString().toIntOrNull() ?: 0
        val bb = etJumlahBB.text.toString().toIntOrNull() ?: 0
        val mb = etJumlahMB.text.toString().toIntOrNull() ?: 0
        val ma = etJumlahMA.text.toString().toIntOrNull() ?: 0
        val ket = etKeteranganDistribusi.text.toString().trim()

        // At least one count must be positive: 0, 3, 0, 0 passes, while all zeros is refused.
        if (bk <= 0 && bb <= 0 && mb <= 0 && ma <= 0) {
            Toast.makeText(this, "Minimal satu jenis barang harus diisi", Toast.LENGTH_SHORT).show()
            return
        }

        // Dialog Konfirmasi sebelum menyimpan
        val titleDlg = if (editId > 0) "Konfirmasi Perubahan" else "Konfirmasi Simpan"
        // Built from the same values later passed to eksekusiSimpan, so the confirmed figures are
        // exactly those sent.
        val msgDlg = "Distribusikan barang kepada:\n" +
                "• Penerima: $namaPenerima\n" +
                "• Boneka Kecil: $bk pcs\n" +
                "• Boneka Besar: $bb pcs\n" +
                "• Misteri Box: $mb pcs\n" +
                "• Mainan: $ma pcs\n\n" +
                "Lanjutkan?"

        AlertDialog.Builder(this)
            .setTitle(titleDlg)
            .setMessage(msgDlg)
            .setPositiveButton("Ya, Simpan") { _, _ ->
                eksekusiSimpan(karyawanId, bk, bb, mb, ma, ket)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Sends the confirmed values as a JSON POST body on a worker thread. The body is the same for
     * add and edit, except that edit_id is included when editId is positive.
     */
    private fun eksekusiSimpan(karyawanId: Int, bk: Int, bb: Int, mb: Int, ma: Int, ket: String) {
        val pdSave = ProgressDialog(this).apply {
            setMessage("Menyimpan data distribusi...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                val urlStr = baseApiUrl + "/api_distribusi.php"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val payload = JSONObject().apply {
                    put("action", "simpan")
                    put("user_id", userId)
                    put("karyawan_id", karyawanId)
                    put("b_kecil", bk)
                    put("b_besar", bb)
                    put("misteri_box", mb)
                    put("mainan", ma)
                    put("keterangan", ket)
                    if (editId > 0) {
                        put("edit_id", editId)
                    }
                }

                // The body must be written before inputStream is read, because reading the
                // response completes the request.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                // As in the load, a status of 400 or above, or a reply that is not JSON, throws
                // and ends in the network-error toast, leaving the form open.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(response)

                runOnUiThread {
                    pdSave.dismiss()
                    // On success, RESULT_OK tells the calling screen that a record changed, and
                    // the form closes. A refused save keeps the form and its values so the user
                    // can adjust them and retry.
                    if (resJson.optBoolean("success")) {
                        Toast.makeText(this, resJson.optString("message", "Berhasil disimpan!"), Toast.LENGTH_LONG).show()
                        setResult(RESULT_OK)
                        finish() // Keluar dari layar form
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Peringatan")
                            .setMessage(resJson.optString("message", "Gagal menyimpan"))
                            .setPositiveButton("Mengerti", null)
                            .show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    pdSave.dismiss()
                    Toast.makeText(this, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }
}
