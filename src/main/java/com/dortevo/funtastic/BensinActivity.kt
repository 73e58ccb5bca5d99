package com.dortevo.funtastic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Daftar pengeluaran bensin milik user (bulan ini) dengan total hari ini, total bulan ini dan
 * jumlah transaksi; tombol tambah membuka form bensin dan daftar dimuat ulang setelah tersimpan.
 */
class BensinActivity : AppCompatActivity() {

    private lateinit var containerListBensin: LinearLayout
    private lateinit var tvEmptyBensin: TextView
    private lateinit var tvJumlahTrxBensin: TextView
    private lateinit var tvTotalBensinHariIni: TextView
    private lateinit var tvTotalBensinBulanIni: TextView

    private var baseApiUrl: String = ""
    // Only the newest list load may fill the list; an older reply arriving later is dropped.
    private var loadSeq = 0

    companion object {
        private const val REQ_TAMBAH_BENSIN = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bensin)

        // Ambil base url dari intent + fallback ke SharedPreferences
        baseApiUrl = intent.getStringExtra("base_url") ?: ""
        if (baseApiUrl.isEmpty()) {
            val sharedPref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
            baseApiUrl = sharedPref.getString("base_api_url", "https://app-server.example") ?: "https://app-server.example"
        }
        baseApiUrl = baseApiUrl.trimEnd('/')

        containerListBensin = findViewById(R.id.containerListBensin)
        tvEmptyBensin = findViewById(R.id.tvEmptyBensin)
        tvJumlahTrxBensin = findViewById(R.id.tvJumlahTrxBensin)
        tvTotalBensinHariIni = findViewById(R.id.tvTotalBensinHariIni)
        tvTotalBensinBulanIni = findViewById(R.id.tvTotalBensinBulanIni)

        findViewById<TextView>(R.id.btnBackBensin).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnRefreshBensin).setOnClickListener { muatDataBensin() }
        findViewById<View>(R.id.btnBukaTambahBensin).setOnClickListener {
            val intent = Intent(this, TambahBensinActivity::class.java)
            intent.putExtra("base_url", baseApiUrl)
            startActivityForResult(intent, REQ_TAMBAH_BENSIN)
        }
        muatDataBensin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_TAMBAH_BENSIN && resultCode == Activity.RESULT_OK) {
            muatDataBensin() // Muat ulang daftar setelah data berhasil ditambahkan
        }
    }

    private fun muatDataBensin() {
        val idUser = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        containerListBensin.removeAllViews()
        tvEmptyBensin.visibility = View.GONE
        tvJumlahTrxBensin.text = "Memuat..."

        val seq = ++loadSeq
        thread {
            try {
                val conn = URL("$baseApiUrl/api_bensin.php?action=list&user_id=$idUser").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    if (json.optBoolean("success", false)) {
                        val summary = json.optJSONObject("summary") ?: JSONObject()
                        tvTotalBensinHariIni.text = summary.optString("total_hari_ini_format", "Rp 0")
                        tvTotalBensinBulanIni.text = summary.optString("total_bulan_ini_format", "Rp 0")
                        tvJumlahTrxBensin.text = "${summary.optInt("jumlah_trx", 0)} Transaksi"
                        val items = json.optJSONArray("items")
                        tvEmptyBensin.text = "Belum ada data bensin bulan ini"
                        tvEmptyBensin.visibility = if (items == null || items.length() == 0) View.VISIBLE else View.GONE
                        for (i in 0 until (items?.length() ?: 0)) renderCardBensin(items!!.getJSONObject(i))
                    } else {
                        tvEmptyBensin.text = json.optString("message", "Gagal memuat data")
                        tvEmptyBensin.visibility = View.VISIBLE
                        tvJumlahTrxBensin.text = "0 Transaksi"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    tvEmptyBensin.text = "Kesalahan koneksi: ${e.localizedMessage}"
                    tvEmptyBensin.visibility = View.VISIBLE
                    tvJumlahTrxBensin.text = "Gagal"
                }
            }
        }
    }

    /** Satu kartu per transaksi: nomor, waktu, nominal dan keterangan. */
    private fun renderCardBensin(item: JSONObject) {
        val tvCard = TextView(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = (10 * resources.displayMetrics.density).toInt()
        tvCard.layoutParams = params
        tvCard.setBackgroundResource(R.drawable.bg_card_task)
        tvCard.setPadding(params.bottomMargin, params.bottomMargin, params.bottomMargin, params.bottomMargin)
        tvCard.setTextColor(getColor(R.color.theme_text_primary))
        val keterangan = item.optString("keterangan", "")
        tvCard.text = "⛽ ${item.optString("no_transaksi", "-")}  •  ${item.optString("waktu", "-")}\n" +
            "💰 ${item.optString("nominal_format", "Rp 0")}" + if (keterangan.isNotEmpty()) "\n📝 $keterangan" else ""
        containerListBensin.addView(tvCard)
    }
}
