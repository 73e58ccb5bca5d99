/*
 * Runs a form that compares counts typed for four item keys ("bk", "bb", "mb", "mn") against
 * server-supplied sisa_sistem values for one selected KaryawanItem, then posts the result as JSON.
 * onCreate resolves the base URL and edit arguments, binds the views and wires listeners, then
 * muatFormInit fills the spinner. Choosing an entry calls muatDataSr, which fills the three maps
 * that the badge logic, the confirmation summary and the save payload all read.
 * prosesSimpanValidasi builds a confirmation dialog, and only its positive button reaches
 * eksekusiSimpan. Every request runs on a plain Thread and hands its results back through
 * runOnUiThread.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class TambahValidasiActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate before any request is made. Every request URL is built as baseApiUrl +
     * "/api_validasi.php…", so this value must not end in "/".
     */
    private var baseApiUrl = "https://api.example"
    /**
     * 0 means a new entry and any value above 0 switches the screen to edit mode. It is sent as
     * edit_id in the get_data_sr query and in the save payload.
     */
    private var editId = 0
    /**
     * Shown only in the edit-mode subheader. It is never sent to the server.
     */
    private var noTransaksiEdit = ""
    /**
     * Only prefills etOtpCodeEdit. The code actually sent is read back from that field at save
     * time, so the user can change it.
     */
    private var otpCodeEdit = ""
    /**
     * Taken from the "tanggal" extra, or empty when that extra is absent, and inserted as is into
     * the get_data_sr query.
     */
    private var tanggalSelected = ""
    /**
     * 0 means nothing is chosen, and prosesSimpanValidasi refuses to save while it is 0.
     * muatDataSr compares it with its own karId to drop replies for an SR that is no longer
     * selected.
     */
    private var selectedKaryawanId = 0

    // UI Elements
    private lateinit var btnBackTambahValidasi: TextView
    private lateinit var tvTitleTambahValidasi: TextView
    private lateinit var tvSubHeaderTambahValidasi: TextView
    private lateinit var tvInfoCabangTz: TextView

    private lateinit var spKaryawanValidasi: Spinner
    private lateinit var tvLoadingSrData: TextView

    // BK Row
    private lateinit var tvBadgeSelisihBk: TextView
    private lateinit var tvBawaBk: TextView
    private lateinit var tvPsistemBk: TextView
    private lateinit var tvSisaSistemBk: TextView
    private lateinit var btnMinusBk: Button
    private lateinit var etKembaliBk: EditText
    private lateinit var btnPlusBk: Button

    // BB Row
    private lateinit var tvBadgeSelisihBb: TextView
    private lateinit var tvBawaBb: TextView
    private lateinit var tvPsistemBb: TextView
    private lateinit var tvSisaSistemBb: TextView
    private lateinit var btnMinusBb: Button
    private lateinit var etKembaliBb: EditText
    private lateinit var btnPlusBb: Button

    // MB Row
    private lateinit var tvBadgeSelisihMb: TextView
    private lateinit var tvBawaMb: TextView
    private lateinit var tvPsistemMb: TextView
    private lateinit var tvSisaSistemMb: TextView
    private lateinit var btnMinusMb: Button
    private lateinit var etKembaliMb: EditText
    private lateinit var btnPlusMb: Button

    // MN Row
    private lateinit var tvBadgeSelisihMn: TextView
    private lateinit var tvBawaMn: TextView
    private lateinit var tvPsistemMn: TextView
    private lateinit var tvSisaSistemMn: TextView
    private lateinit var btnMinusMn: Button
    private lateinit var etKembaliMn: EditText
    private lateinit var btnPlusMn: Button

    private lateinit var cardWarningDiscrepancy: CardView
    private lateinit var tvWarningTitle: TextView
    private lateinit var tvWarningMessage: TextView
    private lateinit var etKeteranganValidasi: EditText

    private lateinit var cardOtpEditBox: CardView
    private lateinit var etOtpCodeEdit: EditText
    private lateinit var btnSimpanValidasi: Button

    // Data holders
    private val karyawanList = mutableListOf<KaryawanItem>()
    /**
     * The key set is fixed at these four, and muatDataSr only overwrites values. Shown as "Bawa:"
     * and echoed unchanged into the "bawa" object of the save payload.
     */
    private val bawaMap = mutableMapOf<String, Int>("bk" to 0, "bb" to 0, "mb" to 0, "mn" to 0)
    /**
     * Filled the same way as bawaMap from "p_sistem". Shown as "P.Sistem:" and sent as "psistem".
     */
    private val psistemMap = mutableMapOf<String, Int>("bk" to 0, "bb" to 0, "mb" to 0, "mn" to 0)
    /**
     * The expected value for each key. Every selisih in this class is the typed count minus this
     * value. It stays 0 until an SR is loaded, so any positive count typed before then shows as
     * "Lebih".
     */
    private val sisaSistemMap = mutableMapOf<String, Int>("bk" to 0, "bb" to 0, "mb" to 0, "mn" to 0)

    /**
     * toString returns nama because ArrayAdapter displays each item's toString in the spinner. Id
     * 0 is reserved for the placeholder entry and is treated as "no selection".
     */
    data class KaryawanItem(val id: Int, val nama: String) {
        override fun toString(): String = nama
    }

    /**
     * The order matters. initViews must run before setupListeners and setupTextWatchers, because
     * those touch lateinit views. Edit-mode labels are set before muatFormInit starts its request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_tambah_validasi)

        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // Precedence is the "base_url" intent extra first, then the saved preference, then the
        // built-in default.
        baseApiUrl = intent.getStringExtra("base_url") ?: sharedPref.getString("base_url", "https://api.example") ?: "https://api.example"
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        // Only one trailing slash is removed, so "host//" becomes "host/".
        if (baseApiUrl.endsWith("/")) {
            baseApiUrl = baseApiUrl.dropLast(1)
        }

        // Membaca argumen Edit mode
        editId = intent.getIntExtra("edit_id", 0)
        noTransaksiEdit = intent.getStringExtra("no_transaksi") ?: ""
        otpCodeEdit = intent.getStringExtra("otp_code") ?: ""
        tanggalSelected = intent.getStringExtra("tanggal") ?: ""

        initViews()
        setupListeners()
        setupTextWatchers()

        // Edit mode relabels the header and button and shows the OTP box. prosesSimpanValidasi
        // then requires a 6-character code.
        if (editId > 0) {
            tvTitleTambahValidasi.text = "Edit Validasi Sisa SR"
            tvSubHeaderTambahValidasi.text = "Koreksi Transaksi: $noTransaksiEdit"
            cardOtpEditBox.visibility = View.VISIBLE
            etOtpCodeEdit.setText(otpCodeEdit)
            btnSimpanValidasi.text = "💾 SIMPAN PERUBAHAN VALIDASI"
        }

        muatFormInit()
    }

    /**
     * Binds every lateinit view. Any view accessed before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBackTambahValidasi = findViewById(R.id.btnBackTambahValidasi)
        tvTitleTambahValidasi = findViewById(R.id.tvTitleTambahValidasi)
        tvSubHeaderTambahValidasi = findViewById(R.id.tvSubHeaderTambahValidasi)
        tvInfoCabangTz = findViewById(R.id.tvInfoCabangTz)

        spKaryawanValidasi = findViewById(R.id.spKaryawanValidasi)
        tvLoadingSrData = findViewById(R.id.tvLoadingSrData)

        // BK
        tvBadgeSelisihBk = findViewById(R.id.tvBadgeSelisihBk)
        tvBawaBk = findViewById(R.id.tvBawaBk)
        tvPsistemBk = findViewById(R.id.tvPsistemBk)
        tvSisaSistemBk = findViewById(R.id.tvSisaSistemBk)
        btnMinusBk = findViewById(R.id.btnMinusBk)
        etKembaliBk = findViewById(R.id.etKembaliBk)
        btnPlusBk = findViewById(R.id.btnPlusBk)

        // BB
        tvBadgeSelisihBb = findViewById(R.id.tvBadgeSelisihBb)
        tvBawaBb = findViewById(R.id.tvBawaBb)
        tvPsistemBb = findViewById(R.id.tvPsistemBb)
        tvSisaSistemBb = findViewById(R.id.tvSisaSistemBb)
        btnMinusBb = findViewById(R.id.btnMinusBb)
        etKembaliBb = findViewById(R.id.etKembaliBb)
        btnPlusBb = findViewById(R.id.btnPlusBb)

        // MB
        tvBadgeSelisihMb = findViewById(R.id.tvBadgeSelisihMb)
        tvBawaMb = findViewById(R.id.tvBawaMb)
        tvPsistemMb = findViewById(R.id.tvPsistemMb)
        tvSisaSistemMb = findViewById(R.id.tvSisaSistemMb)
        btnMinusMb = findViewById(R.id.btnMinusMb)
        etKembaliMb = findViewById(R.id.etKembaliMb)
        btnPlusMb = findViewById(R.id.btnPlusMb)

        // MN
        tvBadgeSelisihMn = findViewById(R.id.tvBadgeSelisihMn)
        tvBawaMn = findViewById(R.id.tvBawaMn)
        tvPsistemMn = findViewById(R.id.tvPsistemMn)
        tvSisaSistemMn = findViewById(R.id.tvSisaSistemMn)
        btnMinusMn = findViewById(R.id.btnMinusMn)
        etKembaliMn = findViewById(R.id.etKembaliMn)
        btnPlusMn = findViewById(R.id.btnPlusMn)

        cardWarningDiscrepancy = findViewById(R.id.cardWarningDiscrepancy)
        tvWarningTitle = findViewById(R.id.tvWarningTitle)
        tvWarningMessage = findViewById(R.id.tvWarningMessage)
        etKeteranganValidasi = findViewById(R.id.etKeteranganValidasi)

        cardOtpEditBox = findViewById(R.id.cardOtpEditBox)
        etOtpCodeEdit = findViewById(R.id.etOtpCodeEdit)
        btnSimpanValidasi = findViewById(R.id.btnSimpanValidasi)
    }

    private fun setupListeners() {
        btnBackTambahValidasi.setOnClickListener { finish() }

        // Tombol increment/decrement
        btnMinusBk.setOnClickListener { adjustKembali(etKembaliBk, -1) }
        btnPlusBk.setOnClickListener { adjustKembali(etKembaliBk, 1) }

        btnMinusBb.setOnClickListener { adjustKembali(etKembaliBb, -1) }
        btnPlusBb.setOnClickListener { adjustKembali(etKembaliBb, 1) }

        btnMinusMb.setOnClickListener { adjustKembali(etKembaliMb, -1) }
        btnPlusMb.setOnClickListener { adjustKembali(etKembaliMb, 1) }

        btnMinusMn.setOnClickListener { adjustKembali(etKembaliMn, -1) }
        btnPlusMn.setOnClickListener { adjustKembali(etKembaliMn, 1) }

        // Saat memilih SR di dropdown, muat data bawa/sisa SR tsb
        spKaryawanValidasi.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position >= 0 && position < karyawanList.size) {
                    val selected = karyawanList[position]
                    // Picking the placeholder clears the selection, so saving is refused. The maps
                    // and the typed fields keep the values from the previous SR.
                    if (selected.id <= 0) selectedKaryawanId = 0
                    // Reselecting the same id does nothing, so typed counts survive. A different
                    // id clears all four fields first; that clearing also lets muatDataSr's "empty
                    // or 0" check prefill them.
                    if (selected.id > 0 && selected.id != selectedKaryawanId) {
                        selectedKaryawanId = selected.id
                        // The returned counts belong to one SR; the loader refills them for this one.
                        listOf(etKembaliBk, etKembaliBb, etKembaliMb, etKembaliMn).forEach { it.setText("") }
                        muatDataSr(selected.id)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSimpanValidasi.setOnClickListener {
            prosesSimpanValidasi()
        }
    }

    /**
     * Empty or non-numeric text counts as 0, and the result never goes below 0. For example, ""
     * with -1 gives maxOf(0, -1) = 0, and "3" with +1 gives "4".
     */
    private fun adjustKembali(et: EditText, delta: Int) {
        val valNow = et.text.toString().trim().toIntOrNull() ?: 0
        val newVal = maxOf(0, valNow + delta)
        et.setText(newVal.toString())
    }

    /**
     * Each watcher passes its own key and badge. onTextChanged fires on every change, including
     * setText from code, so prefills and button taps also refresh the badges.
     */
    private fun setupTextWatchers() {
        etKembaliBk.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateItemDiscrepancy("bk", etKembaliBk, tvBadgeSelisihBk)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etKembaliBb.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateItemDiscrepancy("bb", etKembaliBb, tvBadgeSelisihBb)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etKembaliMb.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateItemDiscrepancy("mb", etKembaliMb, tvBadgeSelisihMb)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etKembaliMn.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateItemDiscrepancy("mn", etKembaliMn, tvBadgeSelisihMn)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Empty or non-numeric input counts as 0. For example, with sisa_sistem 5, typing 3 gives
     * selisih -2 and the red "Kurang (-2)" badge, typing 7 gives +2 and the blue badge, and typing
     * 5 gives the green badge.
     */
    private fun updateItemDiscrepancy(key: String, et: EditText, badge: TextView) {
        val kembaliStr = et.text.toString().trim()
        val kembaliVal = kembaliStr.toIntOrNull() ?: 0
        val expectedVal = sisaSistemMap[key] ?: 0
        val selisih = kembaliVal - expectedVal

        if (selisih == 0) {
            badge.text = "🟢 Cocok"
            badge.setTextColor(Color.parseColor("#065F46"))
            badge.setBackgroundResource(R.drawable.badge_rounded_green)
        } else if (selisih > 0) {
            badge.text = "🔵 Lebih (+$selisih)"
            badge.setTextColor(Color.parseColor("#1D4ED8"))
            badge.setBackgroundResource(R.drawable.badge_rounded_blue)
        } else {
            badge.text = "🔴 Kurang ($selisih) Hutang"
            badge.setTextColor(Color.parseColor("#B91C1C"))
            badge.setBackgroundResource(R.drawable.badge_rounded_red)
        }

        // Each single-field change rechecks all four rows, because the warning card depends on
        // every row together.
        checkOverallDiscrepancies()
    }

    /**
     * Reads all four fields directly rather than the badges, so it always reflects the current
     * text.
     */
    private fun checkOverallDiscrepancies() {
        val kBk = etKembaliBk.text.toString().trim().toIntOrNull() ?: 0
        val kBb = etKembaliBb.text.toString().trim().toIntOrNull() ?: 0
        val kMb = etKembaliMb.text.toString().trim().toIntOrNull() ?: 0
        val kMn = etKembaliMn.text.toString().trim().toIntOrNull() ?: 0

        val selBk = kBk - (sisaSistemMap["bk"] ?: 0)
        val selBb = kBb - (sisaSistemMap["bb"] ?: 0)
        val selMb = kMb - (sisaSistemMap["mb"] ?: 0)
        val selMn = kMn - (sisaSistemMap["mn"] ?: 0)

        val hasKurang = selBk < 0 || selBb < 0 || selMb < 0 || selMn < 0
        val hasLebih = selBk > 0 || selBb > 0 || selMb > 0 || selMn > 0

        // A shortage takes precedence. For example, bk -1 with bb +2 shows the red warning and
        // hides the blue one. The card is hidden only when all four selisih values are 0.
        if (hasKurang) {
            cardWarningDiscrepancy.visibility = View.VISIBLE
            cardWarningDiscrepancy.setCardBackgroundColor(Color.parseColor("#FEF2F2"))
            tvWarningTitle.text = "⚠️ Perhatian: Barang Kurang / Hutang Terdeteksi!"
            tvWarningTitle.setTextColor(Color.parseColor("#B91C1C"))
            tvWarningMessage.text = "Terdapat barang sisa fisik lebih sedikit dari sistem. Kekurangan barang otomatis akan dicatat sebagai Piutang Barang (Hutang Karyawan)."
            tvWarningMessage.setTextColor(Color.parseColor("#991B1B"))
        } else if (hasLebih) {
            cardWarningDiscrepancy.visibility = View.VISIBLE
            cardWarningDiscrepancy.setCardBackgroundColor(Color.parseColor("#EFF6FF"))
            tvWarningTitle.text = "ℹ️ Info: Barang Lebih Terdeteksi"
            tvWarningTitle.setTextColor(Color.parseColor("#1D4ED8"))
            tvWarningMessage.text = "Terdapat barang sisa fisik melebihi sistem. Kelebihan barang otomatis akan dicatat sebagai penambahan stok gudang cabang."
            tvWarningMessage.setTextColor(Color.parseColor("#1E40AF"))
        } else {
            cardWarningDiscrepancy.visibility = View.GONE
        }
    }

    /**
     * Sends a GET form_init request with the stored user_id, or 0 if none is stored. It runs off
     * the main thread because Android forbids network calls on it.
     */
    private fun muatFormInit() {
        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPref.getInt("user_id", 0)

        tvLoadingSrData.text = "Memuat daftar Sales Ranger & konfigurasi cabang..."

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_validasi.php?action=form_init&user_id=$userId")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // HttpURLConnection throws from inputStream for error status codes. That
                // exception, like a JSON parse failure, lands in the catch below and is shown in
                // tvLoadingSrData.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()

                val json = JSONObject(responseText)
                // If the server reports failure, its message, or a fallback, replaces the loading
                // text, and the spinner stays without an adapter.
                if (json.optBoolean("success", false)) {
                    val namaCabang = json.optString("nama_cabang", "Cabang")
                    val tzLabel = json.optString("timezone_label", "WIB")
                    val isLocked = json.optBoolean("is_locked", false)
                    val lockMsg = json.optString("lock_msg", "")
                    val arr = json.optJSONArray("karyawan_list")

                    // The list is cleared and rebuilt with the placeholder first, so spinner
                    // position 0 always means "no selection".
                    karyawanList.clear()
                    // Tambahkan opsi default
                    karyawanList.add(KaryawanItem(0, "-- Pilih Sales Ranger (SR) --"))

                    if (arr != null) {
                        // An entry without an "id" gets 0 and then behaves exactly like the
                        // placeholder when selected.
                        for (i in 0 until arr.length()) {
                            val item = arr.getJSONObject(i)
                            karyawanList.add(
                                KaryawanItem(
                                    item.optInt("id", 0),
                                    item.optString("nama", "")
                                )
                            )
                        }
                    }

                    runOnUiThread {
                        // Skips UI work if the activity closed while the request was running.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        tvInfoCabangTz.text = "$namaCabang ($tzLabel)"

                        // The adapter wraps karyawanList itself rather than a copy.
                        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, karyawanList)
                        spKaryawanValidasi.adapter = adapter

                        // A locked form shows a dialog that cannot be cancelled. Its only button
                        // finishes the activity, so no input is possible. The server's lock_msg is
                        // used when it is non-empty.
                        if (isLocked) {
                            AlertDialog.Builder(this)
                                .setTitle("Operasional Ditutup")
                                .setMessage(if (lockMsg.isNotEmpty()) lockMsg else "Form validasi dikunci pukul 00:00 s/d 05:00 waktu cabang.")
                                .setPositiveButton("Kembali") { _, _ -> finish() }
                                .setCancelable(false)
                                .show()
                        } else {
                            tvLoadingSrData.text = "Silakan pilih Sales Ranger untuk memulai perhitungan sisa barang."
                        }
                    }
                } else {
                    val msg = json.optString("message", "Gagal memuat konfigurasi form")
                    runOnUiThread {
                        tvLoadingSrData.text = msg
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    tvLoadingSrData.text = "Kesalahan koneksi: ${e.localizedMessage}"
                }
            } finally { conn?.disconnect() }
        }.start()
    }

    /**
     * Sends a GET get_data_sr request for one SR with the same user_id, plus tanggal and edit_id.
     * It fills the three maps, updates the labels and prefills the count fields.
     */
    private fun muatDataSr(karId: Int) {
        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPref.getInt("user_id", 0)

        tvLoadingSrData.text = "Mengambil data bawaan & pengisian sistem SR..."

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_validasi.php?action=get_data_sr&user_id=$userId&karyawan_id=$karId&tanggal=$tanggalSelected&edit_id=$editId")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                // A reply for an SR that is no longer selected is dropped.
                if (karId != selectedKaryawanId) return@Thread

                // This point is reached only for the SR that is still selected.
                val json = JSONObject(responseText)
                if (json.optBoolean("success", false)) {
                    val bawaObj = json.optJSONObject("bawa")
                    val psistemObj = json.optJSONObject("p_sistem")
                    val sisaObj = json.optJSONObject("sisa_sistem")

                    // A missing object or key becomes 0 in each of the three maps.
                    bawaMap["bk"] = bawaObj?.optInt("bk", 0) ?: 0
                    bawaMap["bb"] = bawaObj?.optInt("bb", 0) ?: 0
                    bawaMap["mb"] = bawaObj?.optInt("mb", 0) ?: 0
                    bawaMap["mn"] = bawaObj?.optInt("mn", 0) ?: 0

                    psistemMap["bk"] = psistemObj?.optInt("bk", 0) ?: 0
                    psistemMap["bb"] = psistemObj?.optInt("bb", 0) ?: 0
                    psistemMap["mb"] = psistemObj?.optInt("mb", 0) ?: 0
                    psistemMap["mn"] = psistemObj?.optInt("mn", 0) ?: 0

                    sisaSistemMap["bk"] = sisaObj?.optInt("bk", 0) ?: 0
                    sisaSistemMap["bb"] = sisaObj?.optInt("bb", 0) ?: 0
                    sisaSistemMap["mb"] = sisaObj?.optInt("mb", 0) ?: 0
                    sisaSistemMap["mn"] = sisaObj?.optInt("mn", 0) ?: 0

                    runOnUiThread {
                        tvLoadingSrData.text = "Data bawaan berhasil dimuat. Silakan masukkan sisa fisik di bawah."

                        // Update Display Text
                        tvBawaBk.text = "Bawa: ${bawaMap["bk"]}"
                        tvPsistemBk.text = "P.Sistem: ${psistemMap["bk"]}"
                        tvSisaSistemBk.text = "Sisa Sistem: ${sisaSistemMap["bk"]}"
                        // A field is prefilled only if it is empty or exactly "0", so a non-zero
                        // count already typed is kept. A negative sisa_sistem is floored to 0 in
                        // the field, so -2 prefills "0" and shows selisih +2.
                        if (etKembaliBk.text.toString().trim().isEmpty() || etKembaliBk.text.toString().trim() == "0") {
                            etKembaliBk.setText(maxOf(0, sisaSistemMap["bk"] ?: 0).toString())
                        }

                        tvBawaBb.text = "Bawa: ${bawaMap["bb"]}"
                        tvPsistemBb.text = "P.Sistem: ${psistemMap["bb"]}"
                        tvSisaSistemBb.text = "Sisa Sistem: ${sisaSistemMap["bb"]}"
                        if (etKembaliBb.text.toString().trim().isEmpty() || etKembaliBb.text.toString().trim() == "0") {
                            etKembaliBb.setText(maxOf(0, sisaSistemMap["bb"] ?: 0).toString())
                        }

                        tvBawaMb.text = "Bawa: ${bawaMap["mb"]}"
                        tvPsistemMb.text = "P.Sistem: ${psistemMap["mb"]}"
                        tvSisaSistemMb.text = "Sisa Sistem: ${sisaSistemMap["mb"]}"
                        if (etKembaliMb.text.toString().trim().isEmpty() || etKembaliMb.text.toString().trim() == "0") {
                            etKembaliMb.setText(maxOf(0, sisaSistemMap["mb"] ?: 0).toString())
                        }

                        tvBawaMn.text = "Bawa: ${bawaMap["mn"]}"
                        tvPsistemMn.text = "P.Sistem: ${psistemMap["mn"]}"
                        tvSisaSistemMn.text = "Sisa Sistem: ${sisaSistemMap["mn"]}"
                        if (etKembaliMn.text.toString().trim().isEmpty() || etKembaliMn.text.toString().trim() == "0") {
                            etKembaliMn.setText(maxOf(0, sisaSistemMap["mn"] ?: 0).toString())
                        }

                        // Trigger label updates
                        updateItemDiscrepancy("bk", etKembaliBk, tvBadgeSelisihBk)
                        updateItemDiscrepancy("bb", etKembaliBb, tvBadgeSelisihBb)
                        updateItemDiscrepancy("mb", etKembaliMb, tvBadgeSelisihMb)
                        updateItemDiscrepancy("mn", etKembaliMn, tvBadgeSelisihMn)
                    }
                } else {
                    // On failure the maps keep their previous values. The message goes both to the
                    // status text and to a dialog.
                    val msg = json.optString("message", "Gagal memuat data SR")
                    runOnUiThread {
                        tvLoadingSrData.text = msg
                        // The status text is set before this guard, while the dialog is shown only
                        // if the activity is still open.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        AlertDialog.Builder(this)
                            .setTitle("Peringatan Validasi")
                            .setMessage(msg)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    tvLoadingSrData.text = "Kesalahan koneksi: ${e.localizedMessage}"
                }
            } finally { conn?.disconnect() }
        }.start()
    }

    /**
     * Validates the selection and, in edit mode only, the OTP length. It then shows a summary to
     * confirm. Only the length is checked, so any 6 characters pass.
     */
    private fun prosesSimpanValidasi() {
        if (selectedKaryawanId <= 0) {
            Toast.makeText(this, "Harap pilih Sales Ranger (SR) terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }

        val otpCode = etOtpCodeEdit.text.toString().trim()
        if (editId > 0 && otpCode.length != 6) {
            Toast.makeText(this, "Harap masukkan 6 digit kode OTP persetujuan edit", Toast.LENGTH_SHORT).show()
            return
        }

        // Reads the fields exactly as the badges do, with empty or invalid text as 0. These values
        // are the ones passed on to eksekusiSimpan.
        val kbBk = etKembaliBk.text.toString().trim().toIntOrNull() ?: 0
        val kbBb = etKembaliBb.text.toString().trim().toIntOrNull() ?: 0
        val kbMb = etKembaliMb.text.toString().trim().toIntOrNull() ?: 0
        val kbMn = etKembaliMn.text.toString().trim().toIntOrNull() ?: 0

        // Uses the same formula as the badges. For example, a count of 4 against sisa_sistem 6
        // gives -2 in the summary.
        val selisihBk = kbBk - (sisaSistemMap["bk"] ?: 0)
        val selisihBb = kbBb - (sisaSistemMap["bb"] ?: 0)
        val selisihMb = kbMb - (sisaSistemMap["mb"] ?: 0)
        val selisihMn = kbMn - (sisaSistemMap["mn"] ?: 0)

        val summaryMsg = StringBuilder("Rincian Sisa Fisik yang akan disimpan:\n")
        summaryMsg.append("• BK: Kembali $kbBk (Sistem: ${sisaSistemMap["bk"]}, Selisih: $selisihBk)\n")
        summaryMsg.append("• BB: Kembali $kbBb (Sistem: ${sisaSistemMap["bb"]}, Selisih: $selisihBb)\n")
        summaryMsg.append("• MB: Kembali $kbMb (Sistem: ${sisaSistemMap["mb"]}, Selisih: $selisihMb)\n")
        summaryMsg.append("• MN: Kembali $kbMn (Sistem: ${sisaSistemMap["mn"]}, Selisih: $selisihMn)\n\n")

        // The extra notice is added only for negative selisih. Positive differences appear only in
        // the per-item lines.
        if (selisihBk < 0 || selisihBb < 0 || selisihMb < 0 || selisihMn < 0) {
            summaryMsg.append("⚠️ PERHATIAN: Terdapat selisih KURANG/HUTANG yang otomatis dicatat sebagai tagihan piutang barang karyawan.\n\n")
        }

        summaryMsg.append("Lanjutkan simpan validasi?")

        // "Cek Kembali" only closes the dialog. The counts and OTP captured above are what "Ya,
        // Simpan" sends.
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Validasi")
            .setMessage(summaryMsg.toString())
            .setPositiveButton("Ya, Simpan") { _, _ ->
                eksekusiSimpan(kbBk, kbBb, kbMb, kbMn, otpCode)
            }
            .setNegativeButton("Cek Kembali", null)
            .show()
    }

    /**
     * Posts the counts as JSON to action=simpan and shows a non-cancellable progress dialog. That
     * dialog is dismissed on both the success and the error path.
     */
    private fun eksekusiSimpan(kBk: Int, kBb: Int, kMb: Int, kMn: Int, otpCode: String) {
        val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = sharedPref.getInt("user_id", 0)
        // Read on the UI thread before the worker starts.
        val ket = etKeteranganValidasi.text.toString().trim()

        val progress = ProgressDialog(this)
        progress.setMessage("Menyimpan validasi sisa barang...")
        progress.setCancelable(false)
        progress.show()

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_validasi.php?action=simpan")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // selectedKaryawanId and the bawa and psistem maps are read when the thread builds
                // the body. sisa_sistem and the selisih values are not sent, only bawa, psistem
                // and the confirmed kembali counts.
                val payload = JSONObject()
                payload.put("user_id", userId)
                payload.put("karyawan_id", selectedKaryawanId)
                payload.put("keterangan", ket)
                payload.put("edit_id", editId)
                payload.put("otp_code", otpCode)

                val bawa = JSONObject()
                bawa.put("bk", bawaMap["bk"] ?: 0)
                bawa.put("bb", bawaMap["bb"] ?: 0)
                bawa.put("mb", bawaMap["mb"] ?: 0)
                bawa.put("mn", bawaMap["mn"] ?: 0)
                payload.put("bawa", bawa)

                val psistem = JSONObject()
                psistem.put("bk", psistemMap["bk"] ?: 0)
                psistem.put("bb", psistemMap["bb"] ?: 0)
                psistem.put("mb", psistemMap["mb"] ?: 0)
                psistem.put("mn", psistemMap["mn"] ?: 0)
                payload.put("psistem", psistem)

                val kembali = JSONObject()
                kembali.put("bk", kBk)
                kembali.put("bb", kBb)
                kembali.put("mb", kMb)
                kembali.put("mn", kMn)
                payload.put("kembali", kembali)

                // The body must be written before inputStream is read, because reading the
                // response completes the request.
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()

                // A body that is not valid JSON throws and is shown in the connection-error
                // dialog.
                val respJson = JSONObject(responseText)
                val success = respJson.optBoolean("success", false)
                val message = respJson.optString("message", "Gagal menyimpan validasi")

                runOnUiThread {
                    progress.dismiss()
                    // On success the server message is shown as a toast, RESULT_OK is set for the
                    // launching activity, and the activity finishes. On failure the form stays
                    // open with all values kept, so the user can retry.
                    if (success) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Gagal Simpan")
                            .setMessage(message)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Covers connection, timeout, HTTP error and JSON failures, and falls back to a
                // fixed text when the exception has no message.
                e.printStackTrace()
                runOnUiThread {
                    progress.dismiss()
                    AlertDialog.Builder(this)
                        .setTitle("Kesalahan Koneksi")
                        .setMessage(e.localizedMessage ?: "Gagal terhubung ke server")
                        .setPositiveButton("Tutup", null)
                        .show()
                }
            } finally { conn?.disconnect() }
        }.start()
    }
}
