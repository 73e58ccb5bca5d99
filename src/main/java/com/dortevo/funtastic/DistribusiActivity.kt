package com.dortevo.funtastic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Daftar distribusi barang cabang ke Sales Ranger hari ini, dengan total per barang; tambah dan
 * edit lewat TambahDistribusiActivity.
 */
class DistribusiActivity : AppCompatActivity() {

    private lateinit var tvDistCabangTanggal: TextView
    private lateinit var tvTotalTrxHariIni: TextView
    private lateinit var tvTotBkToday: TextView
    private lateinit var tvTotBbToday: TextView
    private lateinit var tvTotMbToday: TextView
    private lateinit var tvTotMaToday: TextView
    private lateinit var tvCountTrxDistribusi: TextView
    private lateinit var containerListDistribusi: LinearLayout
    private lateinit var tvEmptyDistribusi: TextView

    private var baseApiUrl = "https://app-server.example"
    private var userId = 0
    // Only the newest list load may fill the list; an older reply arriving later is dropped.
    private var loadSeq = 0

    companion object {
        private const val REQ_FORM_DISTRIBUSI = 401
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_distribusi)

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        userId = prefs.getInt("user_id", 0)
        baseApiUrl = intent.getStringExtra("base_url") ?: prefs.getString("base_url", baseApiUrl) ?: baseApiUrl
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        baseApiUrl = baseApiUrl.trimEnd('/')

        tvDistCabangTanggal = findViewById(R.id.tvDistCabangTanggal)
        tvTotalTrxHariIni = findViewById(R.id.tvTotalTrxHariIni)
        tvTotBkToday = findViewById(R.id.tvTotBkToday)
        tvTotBbToday = findViewById(R.id.tvTotBbToday)
        tvTotMbToday = findViewById(R.id.tvTotMbToday)
        tvTotMaToday = findViewById(R.id.tvTotMaToday)
        tvCountTrxDistribusi = findViewById(R.id.tvCountTrxDistribusi)
        containerListDistribusi = findViewById(R.id.containerListDistribusi)
        tvEmptyDistribusi = findViewById(R.id.tvEmptyDistribusi)

        findViewById<View>(R.id.btnBackDistribusi).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRefreshDistribusi).setOnClickListener { muatDataDistribusi() }
        // TambahDistribusiActivity mengambil base URL dari SharedPreferences sendiri
        findViewById<View>(R.id.fabTambahDistribusi).setOnClickListener {
            startActivityForResult(Intent(this, TambahDistribusiActivity::class.java), REQ_FORM_DISTRIBUSI)
        }

        muatDataDistribusi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_FORM_DISTRIBUSI && resultCode == Activity.RESULT_OK) {
            muatDataDistribusi()
        }
    }

    private fun muatDataDistribusi() {
        containerListDistribusi.removeAllViews()
        tvEmptyDistribusi.visibility = View.GONE
        tvCountTrxDistribusi.text = "Memuat..."

        val seq = ++loadSeq
        thread {
            try {
                val conn = URL("$baseApiUrl/api_distribusi.php?action=list&user_id=$userId").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val json = JSONObject(reader.readText())
                reader.close()
                conn.disconnect()

                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    if (json.optBoolean("success", false)) {
                        tvDistCabangTanggal.text = "${json.optString("cabang", "Cabang")} • ${json.optString("tanggal", "")}"
                        val summary = json.optJSONObject("summary")
                        tvTotalTrxHariIni.text = "${summary?.optInt("total_trx", 0) ?: 0} Transaksi"
                        tvTotBkToday.text = (summary?.optInt("tot_bk", 0) ?: 0).toString()
                        tvTotBbToday.text = (summary?.optInt("tot_bb", 0) ?: 0).toString()
                        tvTotMbToday.text = (summary?.optInt("tot_mb", 0) ?: 0).toString()
                        tvTotMaToday.text = (summary?.optInt("tot_ma", 0) ?: 0).toString()

                        val items = json.optJSONArray("items")
                        val count = items?.length() ?: 0
                        tvCountTrxDistribusi.text = "$count Data"
                        tvEmptyDistribusi.text = "Belum ada distribusi hari ini."
                        tvEmptyDistribusi.visibility = if (count == 0) View.VISIBLE else View.GONE
                        for (i in 0 until count) {
                            containerListDistribusi.addView(buatCardDistribusi(items!!.getJSONObject(i)))
                        }
                    } else {
                        tvEmptyDistribusi.text = json.optString("message", "Gagal memuat data distribusi")
                        tvEmptyDistribusi.visibility = View.VISIBLE
                        tvCountTrxDistribusi.text = "0 Data"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    tvEmptyDistribusi.text = "Kesalahan koneksi: ${e.localizedMessage}"
                    tvEmptyDistribusi.visibility = View.VISIBLE
                    tvCountTrxDistribusi.text = "Gagal"
                }
            }
        }
    }

    private fun buatCardDistribusi(item: JSONObject): View {
        val isDark = ThemeHelper.isDarkMode(this)
        val colorTitle = Color.parseColor(if (isDark) "#F8FAFC" else "#0F172A")
        val colorSub = Color.parseColor(if (isDark) "#94A3B8" else "#64748B")
        val idTrx = item.optInt("id", 0)
        val noTrx = item.optString("no_transaksi", "-")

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
            text = "🚚 $noTrx"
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

        val ket = item.optString("keterangan", "")
        val updater = item.optString("riwayat_updater", "")
        layout.addView(TextView(this).apply {
            text = "👤 Penerima: ${item.optString("nama_penerima", "-")}\n" +
                "BK ${item.optInt("b_kecil", 0)} • BB ${item.optInt("b_besar", 0)} • MB ${item.optInt("misteri_box", 0)} • MA ${item.optInt("mainan", 0)}" +
                (if (ket.isNotEmpty()) "\nKet: $ket" else "") +
                "\nDibuat: ${item.optString("riwayat_user", "-")}" + (if (updater.isNotEmpty()) " • ✏️ Diedit: $updater" else "")
            setTextColor(colorTitle)
            textSize = 12f
            setPadding(0, dpToPx(6), 0, dpToPx(6))
        })

        layout.addView(Button(this).apply {
            text = "✏️ Edit"
            setOnClickListener {
                val intent = Intent(this@DistribusiActivity, TambahDistribusiActivity::class.java)
                intent.putExtra("edit_id", idTrx)
                intent.putExtra("no_transaksi", noTrx)
                this@DistribusiActivity.startActivityForResult(intent, REQ_FORM_DISTRIBUSI)
            }
        })

        card.addView(layout)
        return card
    }

    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
