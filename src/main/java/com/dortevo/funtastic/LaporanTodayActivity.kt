/*
 * Loads today's report for the stored user and shows it on one screen. onCreate normalises the
 * base URL from SharedPreferences, binds the views, wires the buttons and starts the first fetch.
 * muatDataLaporan reads JSON on a background thread, then fills the profile, finance and goods
 * summaries on the UI thread and hands the machine array to renderRincianMesin, which builds one
 * card per machine. waReportText is the state shared between the fetch and the share button: it
 * stays empty until a successful response supplies wa_text, and sharing is refused while it is
 * empty.
 */
package com.dortevo.funtastic

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class LaporanTodayActivity : AppCompatActivity() {

    /**
     * Set in onCreate before muatDataLaporan reads it. It is kept on https with no trailing slash,
     * so the path added in muatDataLaporan joins with exactly one slash.
     */
    private var baseApiUrl = ""
    /**
     * Written from the background thread in muatDataLaporan and read on the UI thread by the share
     * listener. Every refresh that returns success overwrites it.
     */
    private var waReportText = ""

    // UI Elements Ringkasan & Karyawan
    private lateinit var btnBackLaporan: TextView
    private lateinit var btnRefreshLaporan: ImageButton
    private lateinit var tvLaporanNamaKaryawan: TextView
    private lateinit var tvLaporanCabangTanggal: TextView

    // UI Elements Finansial
    private lateinit var tvLaporanTotalPickup: TextView
    private lateinit var tvLaporanTotalSewa: TextView
    private lateinit var tvLaporanTotalPersen: TextView
    private lateinit var tvLaporanTotalBensin: TextView
    private lateinit var tvLaporanTotalPengeluaran: TextView
    private lateinit var tvLaporanSetoranBersih: TextView

    // UI Elements Barang
    private lateinit var tvLaporanBonekaKecil: TextView
    private lateinit var tvLaporanBonekaBesar: TextView
    private lateinit var tvLaporanMisteriBox: TextView
    private lateinit var tvLaporanMainan: TextView
    private lateinit var tvLaporanTesCoin: TextView

    // UI Elements Mesin
    private lateinit var tvLaporanHeaderMesin: TextView
    /**
     * Cleared and refilled by renderRincianMesin on each successful load, so a refresh replaces
     * the cards instead of adding to them.
     */
    private lateinit var containerMesinLaporan: LinearLayout
    private lateinit var tvEmptyLaporanMesin: TextView

    // Action Button
    private lateinit var btnShareWhatsApp: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the layout is inflated with the chosen theme.
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_laporan_today)

        // Load base API URL from SharedPreferences
        val prefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        // The default is used when the key is missing; the elvis fallback only matters when a null
        // string is stored.
        baseApiUrl = prefs.getString("base_url", "https://api-server.example") ?: "https://api-server.example"
        if (baseApiUrl.startsWith("http://")) baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        if (baseApiUrl.endsWith("/")) baseApiUrl = baseApiUrl.dropLast(1)

        // initViews must run first, because both the listeners and the UI callback of the fetch
        // use lateinit view fields that it assigns.
        initViews()
        setupListeners()
        muatDataLaporan()
    }

    /**
     * Any access to a view field before this runs throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBackLaporan = findViewById(R.id.btnBackLaporan)
        btnRefreshLaporan = findViewById(R.id.btnRefreshLaporan)
        tvLaporanNamaKaryawan = findViewById(R.id.tvLaporanNamaKaryawan)
        tvLaporanCabangTanggal = findViewById(R.id.tvLaporanCabangTanggal)

        tvLaporanTotalPickup = findViewById(R.id.tvLaporanTotalPickup)
        tvLaporanTotalSewa = findViewById(R.id.tvLaporanTotalSewa)
        tvLaporanTotalPersen = findViewById(R.id.tvLaporanTotalPersen)
        tvLaporanTotalBensin = findViewById(R.id.tvLaporanTotalBensin)
        tvLaporanTotalPengeluaran = findViewById(R.id.tvLaporanTotalPengeluaran)
        tvLaporanSetoranBersih = findViewById(R.id.tvLaporanSetoranBersih)

        tvLaporanBonekaKecil = findViewById(R.id.tvLaporanBonekaKecil)
        tvLaporanBonekaBesar = findViewById(R.id.tvLaporanBonekaBesar)
        tvLaporanMisteriBox = findViewById(R.id.tvLaporanMisteriBox)
        tvLaporanMainan = findViewById(R.id.tvLaporanMainan)
        tvLaporanTesCoin = findViewById(R.id.tvLaporanTesCoin)

        tvLaporanHeaderMesin = findViewById(R.id.tvLaporanHeaderMesin)
        containerMesinLaporan = findViewById(R.id.containerMesinLaporan)
        tvEmptyLaporanMesin = findViewById(R.id.tvEmptyLaporanMesin)

        btnShareWhatsApp = findViewById(R.id.btnShareWhatsApp)
    }

    private fun setupListeners() {
        btnBackLaporan.setOnClickListener { finish() }
        btnRefreshLaporan.setOnClickListener { muatDataLaporan() }

        // Shares only text the server has already prepared. Nothing is rebuilt here from the
        // displayed views.
        btnShareWhatsApp.setOnClickListener {
            if (waReportText.isEmpty()) {
                Toast.makeText(this, "Data laporan belum siap dibagikan", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Share via Intent WhatsApp
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, waReportText)
                type = "text/plain"
                setPackage("com.whatsapp")
            }
            try {
                startActivity(sendIntent)
            } catch (e: Exception) {
                // Jika WA tidak terinstall, buka pilihan share biasa
                val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, waReportText)
                }
                startActivity(Intent.createChooser(fallbackIntent, "Bagikan Laporan Hari Ini"))
            }
        }
    }

    /**
     * A missing user_id is sent as 0. Each call starts a new thread, so repeated refresh taps can
     * run overlapping requests, and the views show whichever finishes last.
     */
    private fun muatDataLaporan() {
        val prefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)

        thread {
            var connection: HttpURLConnection? = null
            try {
                val urlString = "$baseApiUrl/api_laporan_today.php?user_id=$userId"
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                // Ten seconds each for connect and read. A timeout throws and ends in the catch
                // toast below.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // HttpURLConnection throws an IOException here for error status codes, so an HTTP
                // error is reported through the catch block and never reaches the JSON parsing.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseStr = reader.readText()
                reader.close()
                // The finally block disconnects again, so the connection is also closed when an
                // exception occurs before this point.
                connection.disconnect()

                // A body that is not a JSON object throws JSONException, which is shown by the
                // catch toast.
                val rootObj = JSONObject(responseStr)
                // A missing success flag counts as failure, and the message branch runs.
                if (rootObj.optBoolean("success", false)) {
                    // Assigned before the UI update is posted, so the share button can use it as
                    // soon as the views change.
                    waReportText = rootObj.optString("wa_text", "")

                    val karyawan = rootObj.optJSONObject("karyawan")
                    val keuangan = rootObj.optJSONObject("keuangan")
                    val barang = rootObj.optJSONObject("barang")
                    val mesinArr = rootObj.optJSONArray("mesin_list")
                    val tanggalTampil = rootObj.optString("tanggal_format", "")

                    // The parsed objects are captured, and all view changes happen on the main
                    // thread, as Android requires.
                    runOnUiThread {
                        // Profil
                        tvLaporanNamaKaryawan.text = karyawan?.optString("nama", "Karyawan")
                        tvLaporanCabangTanggal.text = "${karyawan?.optString("cabang", "-")} • $tanggalTampil"

                        // Keuangan
                        tvLaporanTotalPickup.text = keuangan?.optString("total_pickup_format", "Rp 0")
                        tvLaporanTotalSewa.text = keuangan?.optString("total_sewa_format", "Rp 0")
                        tvLaporanTotalPersen.text = keuangan?.optString("total_persen_format", "Rp 0")
                        tvLaporanTotalBensin.text = keuangan?.optString("total_bensin_format", "Rp 0")
                        tvLaporanTotalPengeluaran.text = keuangan?.optString("total_pengeluaran_format", "Rp 0")
                        tvLaporanSetoranBersih.text = keuangan?.optString("setoran_bersih_format", "Rp 0")

                        // Barang
                        tvLaporanBonekaKecil.text = "🧸 Kecil: ${barang?.optInt("boneka_kecil", 0)} pcs"
                        tvLaporanBonekaBesar.text = "🧸 Besar: ${barang?.optInt("boneka_besar", 0)} pcs"
                        tvLaporanMisteriBox.text = "🎁 Box: ${barang?.optInt("misteri_box", 0)} pcs"
                        tvLaporanMainan.text = "🚗 Mainan: ${barang?.optInt("mainan", 0)} pcs"
                        tvLaporanTesCoin.text = "🪙 Tes Coin: ${barang?.optInt("tes_coin", 0)} koin"

                        // Mesin
                        tvLaporanHeaderMesin.text = "RINCIAN PER MESIN (${mesinArr?.length() ?: 0})"
                        renderRincianMesin(mesinArr)
                    }
                } else {
                    val msg = rootObj.optString("message", "Gagal memuat laporan")
                    runOnUiThread {
                        Toast.makeText(this@LaporanTodayActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@LaporanTodayActivity, "Koneksi bermasalah: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { connection?.disconnect() }
        }
    }

    /**
     * Runs on the UI thread. It clears the old cards first, then either shows the empty
     * placeholder or hides it and adds one card per array element, in array order.
     */
    private fun renderRincianMesin(mesinArr: JSONArray?) {
        containerMesinLaporan.removeAllViews()

        if (mesinArr == null || mesinArr.length() == 0) {
            tvEmptyLaporanMesin.visibility = View.VISIBLE
            return
        }
        tvEmptyLaporanMesin.visibility = View.GONE

        for (i in 0 until mesinArr.length()) {
            // Unlike the opt reads that follow, getJSONObject needs each element to be a JSON
            // object and throws otherwise.
            val m = mesinArr.getJSONObject(i)
            val kode = m.optString("kode", "")
            val lokasi = m.optString("lokasi", "")
            val totalPickup = m.optInt("total_pickup", 0)
            val sewa = m.optInt("sewa", 0)
            val persen = m.optInt("persen", 0)
            val kmSekarang = m.optInt("km_sekarang", 0)

            // Kontainer kartu mesin
            val mesinCard = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card_task)
                // Padding and margins here are raw pixel values, not dp.
                setPadding(32, 24, 32, 24)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 20)
                }
            }

            // Judul Kode Mesin & Lokasi
            val headerRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val tvKode = TextView(this).apply {
                // Numbering is 1-based. For example, index 0 with kode "A1" shows "1. A1".
                text = "${i + 1}. $kode"
                setTextColor(Color.parseColor("#D97706")) // oranye
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                // Width 0 with weight 1 lets the code take the remaining row width, which pushes
                // the location text to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvLokasi = TextView(this).apply {
                text = lokasi
                setTextColor(Color.parseColor("#64748B"))
                textSize = 12f
            }
            headerRow.addView(tvKode)
            headerRow.addView(tvLokasi)
            mesinCard.addView(headerRow)

            // Pemisah tipis
            val divider = View(this).apply {
                // A 1-pixel-high, full-width line between the header and the details.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                    setMargins(0, 12, 0, 12)
                }
                setBackgroundColor(Color.parseColor("#E2E8F0"))
            }
            mesinCard.addView(divider)

            // Rincian Pickup
            val pickupObj = m.optJSONObject("pickup")
            // Pickup slots are read by the keys "1" to "3". A missing pickup object or a missing
            // key gives 0.
            val p1 = pickupObj?.optInt("1", 0) ?: 0
            val p2 = pickupObj?.optInt("2", 0) ?: 0
            val p3 = pickupObj?.optInt("3", 0) ?: 0
            
            // Only positive slots are listed. For example, p1=5000, p2=0 and p3=2000 give "P1: Rp
            // 5000, P3: Rp 2000". The shown Total is the server's total_pickup, not a sum computed
            // here.
            val pickupStrs = mutableListOf<String>()
            if (p1 > 0) pickupStrs.add("P1: Rp $p1")
            if (p2 > 0) pickupStrs.add("P2: Rp $p2")
            if (p3 > 0) pickupStrs.add("P3: Rp $p3")

            val tvPickup = TextView(this).apply {
                val pickupText = if (pickupStrs.isNotEmpty()) {
                    "💵 Pickup: ${pickupStrs.joinToString(", ")} (Total: Rp $totalPickup)"
                } else {
                    "💵 Pickup: Rp 0"
                }
                text = pickupText
                // Colour and weight depend on totalPickup alone, not on the individual slots.
                setTextColor(if (totalPickup > 0) Color.parseColor("#10B981") else Color.parseColor("#64748B"))
                textSize = 12f
                setTypeface(null, if (totalPickup > 0) Typeface.BOLD else Typeface.NORMAL)
            }
            mesinCard.addView(tvPickup)

            // Rincian Barang
            val checkObj = m.optJSONObject("check")
            val bKecilObj = checkObj?.optJSONObject("b_kecil")
            val bBesarObj = checkObj?.optJSONObject("b_besar")
            val mboxObj = checkObj?.optJSONObject("mbox")
            val mainanObj = checkObj?.optJSONObject("mainan")
            val tesCoinObj = checkObj?.optJSONObject("tes_coin")

            // The doll totals add slots 1 to 3 plus "stab", while mbox, mainan and tes_coin add
            // only slots 1 to 3. For example, b_kecil {"1":2,"stab":1} gives 3.
            val totalBKecil = (bKecilObj?.optInt("1", 0) ?: 0) + (bKecilObj?.optInt("2", 0) ?: 0) + (bKecilObj?.optInt("3", 0) ?: 0) + (bKecilObj?.optInt("stab", 0) ?: 0)
            val totalBBesar = (bBesarObj?.optInt("1", 0) ?: 0) + (bBesarObj?.optInt("2", 0) ?: 0) + (bBesarObj?.optInt("3", 0) ?: 0) + (bBesarObj?.optInt("stab", 0) ?: 0)
            val totalMBox = (mboxObj?.optInt("1", 0) ?: 0) + (mboxObj?.optInt("2", 0) ?: 0) + (mboxObj?.optInt("3", 0) ?: 0)
            val totalMainan = (mainanObj?.optInt("1", 0) ?: 0) + (mainanObj?.optInt("2", 0) ?: 0) + (mainanObj?.optInt("3", 0) ?: 0)
            val totalKoin = (tesCoinObj?.optInt("1", 0) ?: 0) + (tesCoinObj?.optInt("2", 0) ?: 0) + (tesCoinObj?.optInt("3", 0) ?: 0)

            val barangStrs = mutableListOf<String>()
            if (totalBKecil > 0) barangStrs.add("BKecil: $totalBKecil")
            if (totalBBesar > 0) barangStrs.add("BBesar: $totalBBesar")
            if (totalMBox > 0) barangStrs.add("MBox: $totalMBox")
            if (totalMainan > 0) barangStrs.add("Mainan: $totalMainan")
            if (totalKoin > 0) barangStrs.add("Koin: $totalKoin")

            // The goods line is added only when at least one total is positive, so a machine with
            // no goods has no empty row.
            if (barangStrs.isNotEmpty()) {
                val tvBarang = TextView(this).apply {
                    text = "📦 Barang: ${barangStrs.joinToString(" • ")}"
                    setTextColor(Color.parseColor("#334155"))
                    textSize = 12f
                    setPadding(0, 6, 0, 0)
                }
                mesinCard.addView(tvBarang)
            }

            // Biaya/Km (Sewa, Persen, KM)
            val costStrs = mutableListOf<String>()
            if (sewa > 0) costStrs.add("Sewa: Rp $sewa")
            if (persen > 0) costStrs.add("Persen: Rp $persen")
            if (kmSekarang > 0) costStrs.add("KM: $kmSekarang")

            if (costStrs.isNotEmpty()) {
                val tvCosts = TextView(this).apply {
                    text = "🏷️ Biaya/KM: ${costStrs.joinToString(" • ")}"
                    setTextColor(Color.parseColor("#475569"))
                    textSize = 12f
                    setPadding(0, 6, 0, 0)
                }
                mesinCard.addView(tvCosts)
            }

            // The card is attached only after all its rows are built, so each machine appears
            // complete, in the order of mesin_list.
            containerMesinLaporan.addView(mesinCard)
        }
    }
}
