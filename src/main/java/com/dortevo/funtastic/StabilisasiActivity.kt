/*
 * Loads stabilisation records for the stored user id from the server and shows them as cards that
 * can be filtered by machine code or location. onCreate resolves the user id and base URL, wires
 * the back, refresh and search controls, then starts muatDataStabilisasi. That method fetches on a
 * worker thread and then, on the UI thread, fills the header totals and replaces
 * allStabilisasiList. filterAndRenderCards rebuilds every card from that cached list and the
 * current query, so typing never touches the network.
 */
package com.dortevo.funtastic

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

// Riwayat stabilisasi boneka tester hari ini (dibuat lewat Jalur Tol), dengan total kecil/besar.
class StabilisasiActivity : AppCompatActivity() {

    private lateinit var tvStabilisasiCabangTanggal: TextView
    private lateinit var badgeStabilisasiMesinCount: TextView
    private lateinit var tvStabilisasiTotalKecil: TextView
    private lateinit var tvStabilisasiTotalBesar: TextView
    private lateinit var tvStabilisasiTotalSemua: TextView
    private lateinit var tvStabilisasiDataCount: TextView
    private lateinit var progressLoading: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var containerCards: LinearLayout

    /**
     * Stays 0 when no user_id is stored, and is sent as-is in the list request.
     */
    private var userId: Int = 0
    private var baseApiUrl: String = "https://app-server.example"
    /**
     * Holds the items from the last successful response; a failed reload leaves it unchanged even
     * though the cards are cleared.
     */
    private val allStabilisasiList: MutableList<JSONObject> = mutableListOf()
    /**
     * An empty query matches every item, since contains on an empty string is always true.
     */
    private var currentSearchQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // the layout is inflated.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stabilisasi)

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        userId = prefs.getInt("user_id", 0)

        // The intent extra wins over the stored base_url preference.
        val intentUrl = intent.getStringExtra("base_url") ?: prefs.getString("base_url", "https://app-server.example")
        baseApiUrl = intentUrl ?: "https://app-server.example"
        // An http scheme is switched to https, and one trailing slash is dropped so that joining
        // "/api_stabilisasi.php" does not double the slash.
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        if (baseApiUrl.endsWith("/")) {
            baseApiUrl = baseApiUrl.dropLast(1)
        }

        tvStabilisasiCabangTanggal = findViewById(R.id.tvStabilisasiCabangTanggal)
        badgeStabilisasiMesinCount = findViewById(R.id.badgeStabilisasiMesinCount)
        tvStabilisasiTotalKecil = findViewById(R.id.tvStabilisasiTotalKecil)
        tvStabilisasiTotalBesar = findViewById(R.id.tvStabilisasiTotalBesar)
        tvStabilisasiTotalSemua = findViewById(R.id.tvStabilisasiTotalSemua)
        tvStabilisasiDataCount = findViewById(R.id.tvStabilisasiDataCount)
        progressLoading = findViewById(R.id.progressLoadingStabilisasi)
        layoutEmpty = findViewById(R.id.layoutEmptyStabilisasi)
        containerCards = findViewById(R.id.containerCardsStabilisasi)

        findViewById<TextView>(R.id.btnBackStabilisasi).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnRefreshStabilisasi).setOnClickListener { muatDataStabilisasi() }
        findViewById<EditText>(R.id.etSearchStabilisasi).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each keystroke re-filters the cached list without reloading.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentSearchQuery = s?.toString()?.trim() ?: ""
                filterAndRenderCards()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        muatDataStabilisasi()
    }

    private fun muatDataStabilisasi() {
        progressLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        // Old cards disappear while loading, and the empty state stays hidden until a result
        // arrives.
        containerCards.removeAllViews()

        thread {
            try {
                val url = URL("$baseApiUrl/api_stabilisasi.php?action=list&user_id=$userId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // An HTTP error status makes inputStream throw, so it ends in the catch below like
                // a network failure.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                // Parsed on the worker thread; a non-JSON body throws here and is reported as a
                // connection failure.
                val resJson = JSONObject(response)
                runOnUiThread {
                    progressLoading.visibility = View.GONE
                    // When success is false, the header and totals keep their earlier text and
                    // only the empty state and server message are shown.
                    if (resJson.optBoolean("success")) {
                        tvStabilisasiCabangTanggal.text = "Cabang: ${resJson.optString("cabang", "Cabang")} • Tanggal: ${resJson.optString("tanggal", "")}"
                        val sum = resJson.optJSONObject("summary")
                        // A missing summary object shows zero for every total.
                        badgeStabilisasiMesinCount.text = "${sum?.optInt("total_mesin", 0) ?: 0} Mesin"
                        tvStabilisasiTotalKecil.text = "${sum?.optInt("total_kecil", 0) ?: 0}"
                        tvStabilisasiTotalBesar.text = "${sum?.optInt("total_besar", 0) ?: 0}"
                        tvStabilisasiTotalSemua.text = "${sum?.optInt("total", 0) ?: 0}"

                        val itemsArray = resJson.optJSONArray("items") ?: JSONArray()
                        allStabilisasiList.clear()
                        for (i in 0 until itemsArray.length()) {
                            // Entries that are not JSON objects are skipped.
                            itemsArray.optJSONObject(i)?.let { allStabilisasiList.add(it) }
                        }
                        filterAndRenderCards()
                    } else {
                        Toast.makeText(this, resJson.optString("message", "Gagal memuat data stabilisasi"), Toast.LENGTH_SHORT).show()
                        layoutEmpty.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progressLoading.visibility = View.GONE
                    layoutEmpty.visibility = View.VISIBLE
                    Toast.makeText(this, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun filterAndRenderCards() {
        containerCards.removeAllViews()
        // Case-insensitive substring match on either field; the query "a1" matches kode_mesin
        // "MA-A12".
        val q = currentSearchQuery.lowercase()
        val filtered = allStabilisasiList.filter { item ->
            item.optString("kode_mesin", "").lowercase().contains(q) || item.optString("lokasi_mesin", "").lowercase().contains(q)
        }
        tvStabilisasiDataCount.text = "${filtered.size} Data"
        // The empty layout also serves as the no-match state after filtering.
        layoutEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        for (item in filtered) {
            containerCards.addView(buatCardStabilisasi(item))
        }
    }

    private fun buatCardStabilisasi(item: JSONObject): View {
        val isDarkMode = ThemeHelper.isDarkMode(this)
        // Colours are picked per card from the current theme, so cards rebuilt after a theme
        // change follow it.
        val colorTitle = Color.parseColor(if (isDarkMode) "#f8fafc" else "#0f172a")
        val colorSubText = Color.parseColor(if (isDarkMode) "#94a3b8" else "#64748b")

        val card = CardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, dpToPx(14)) }
            radius = dpToPx(14).toFloat()
            cardElevation = dpToPx(2).toFloat()
            setCardBackgroundColor(Color.parseColor(if (isDarkMode) "#1e293b" else "#ffffff"))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
        }
        // Local builder for each card line; every line gets 4 dp bottom padding and can be bold.
        fun teks(isi: String, warna: Int, ukuran: Float, tebal: Boolean = false) = TextView(this).apply {
            text = isi
            setTextColor(warna)
            textSize = ukuran
            if (tebal) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dpToPx(4))
        }

        val keterangan = item.optString("keterangan", "-")
        layout.addView(teks("🧸 ${item.optString("no_transaksi", "-")} • ${item.optString("tanggal", "-")} ${item.optString("waktu", "-")}", colorTitle, 12f, true))
        layout.addView(teks("${item.optString("kode_mesin", "-")} • ${item.optString("lokasi_mesin", "-")}", colorTitle, 13f, true))
        layout.addView(teks("Kecil: ${item.optInt("b_kecil", 0)} • Besar: ${item.optInt("b_besar", 0)}", Color.parseColor("#059669"), 12f, true))
        // The note line is left out when keterangan is missing (which defaults to "-"), is "-", or
        // is empty.
        if (keterangan.isNotEmpty() && keterangan != "-") layout.addView(teks("Ket: $keterangan", colorSubText, 11f))
        layout.addView(teks("👤 Dibuat: ${item.optString("riwayat_user", "-")}", colorSubText, 10f))

        card.addView(layout)
        return card
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 + 0.5, truncated to 39.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
