/*
 * Shows the signed-in user's branch stock and personal stock for four fixed item codes, fetched
 * from a PHP endpoint, and opens a stock-card dialog that lists an item's movements. onCreate
 * resolves the API base URL from the intent extra first, then the stored preference, and binds the
 * views. onResume then calls muatDataStok, so the summary reloads on every return to the screen as
 * well as on the refresh button. Both network calls run on a background thread, read the whole
 * body as JSON and pass every view change back through runOnUiThread. Both read the user id from
 * the same shared preferences file, defaulting to 0, and share formatRibuan for number text.
 */
package com.dortevo.funtastic

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class BarangStokActivity : AppCompatActivity() {

    // Referensi UI
    private lateinit var btnBackBarangStok: TextView
    private lateinit var btnRefreshBarangStok: ImageButton
    private lateinit var tvStockNamaUser: TextView
    private lateinit var tvStockCabangTanggal: TextView
    private lateinit var tvTotalStokCabang: TextView
    private lateinit var tvTotalStokSR: TextView

    /**
     * Per-item pairs: one TextView for branch stock and one for the user's own stock, each filled
     * from its matching item code in muatDataStok.
     */
    private lateinit var tvStokCabangBK: TextView
    private lateinit var tvStokSrBK: TextView
    private lateinit var tvStokCabangBB: TextView
    private lateinit var tvStokSrBB: TextView
    private lateinit var tvStokCabangMB: TextView
    private lateinit var tvStokSrMB: TextView
    private lateinit var tvStokCabangMA: TextView
    private lateinit var tvStokSrMA: TextView

    /**
     * Tappable cards; each opens bukaDialogKartuStok with its own item key, label, emoji and
     * accent color.
     */
    private lateinit var btnKartuStokBK: LinearLayout
    private lateinit var btnKartuStokBB: LinearLayout
    private lateinit var btnKartuStokMB: LinearLayout
    private lateinit var btnKartuStokMA: LinearLayout

    /**
     * Empty until onCreate fills it; from then on it always ends with a slash, so request paths
     * can be appended directly.
     */
    private var baseApiUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_barang_stok)

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // The intent extra takes precedence over the saved preference; the last elvis applies only
        // if the stored value is itself null, and it gives the same fallback as the preference
        // default.
        baseApiUrl = intent.getStringExtra("base_url") ?: prefs.getString("base_url", "https://stok-app.example") ?: "https://stok-app.example"
        // Adding the slash here lets both request builders concatenate "api_barang_stok.php"
        // without checking; a base ending in "/api" becomes ".../api/api_barang_stok.php" rather
        // than ".../apiapi_barang_stok.php".
        if (!baseApiUrl.endsWith("/")) {
            baseApiUrl = "$baseApiUrl/"
        }

        // Binding UI
        btnBackBarangStok = findViewById(R.id.btnBackBarangStok)
        btnRefreshBarangStok = findViewById(R.id.btnRefreshBarangStok)
        tvStockNamaUser = findViewById(R.id.tvStockNamaUser)
        tvStockCabangTanggal = findViewById(R.id.tvStockCabangTanggal)
        tvTotalStokCabang = findViewById(R.id.tvTotalStokCabang)
        tvTotalStokSR = findViewById(R.id.tvTotalStokSR)

        tvStokCabangBK = findViewById(R.id.tvStokCabangBK)
        tvStokSrBK = findViewById(R.id.tvStokSrBK)
        tvStokCabangBB = findViewById(R.id.tvStokCabangBB)
        tvStokSrBB = findViewById(R.id.tvStokSrBB)
        tvStokCabangMB = findViewById(R.id.tvStokCabangMB)
        tvStokSrMB = findViewById(R.id.tvStokSrMB)
        tvStokCabangMA = findViewById(R.id.tvStokCabangMA)
        tvStokSrMA = findViewById(R.id.tvStokSrMA)

        btnKartuStokBK = findViewById(R.id.btnKartuStokBK)
        btnKartuStokBB = findViewById(R.id.btnKartuStokBB)
        btnKartuStokMB = findViewById(R.id.btnKartuStokMB)
        btnKartuStokMA = findViewById(R.id.btnKartuStokMA)

        // Listeners are attached only after every view reference above is bound, because
        // setupListeners dereferences those lateinit fields.
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate covers the first display, since onResume follows
        // onCreate, and also refreshes data whenever the user comes back from another screen.
        muatDataStok()
    }

    private fun setupListeners() {
        btnBackBarangStok.setOnClickListener {
            finish()
        }

        // Manual refresh reuses the same loader; repeated taps each start a separate request
        // thread, and whichever response arrives last writes the views.
        btnRefreshBarangStok.setOnClickListener {
            Toast.makeText(this, "Memperbarui data stok...", Toast.LENGTH_SHORT).show()
            muatDataStok()
        }

        // ClickListeners interaktif untuk membuka dialog Kartu Stok
        btnKartuStokBK.setOnClickListener {
            // The first argument becomes the item query parameter of the stock-card request; the
            // color string tints the remaining-stock figure in the dialog.
            bukaDialogKartuStok("bk", "Boneka Kecil", "📦", "#2563EB")
        }
        btnKartuStokBB.setOnClickListener {
            bukaDialogKartuStok("bb", "Boneka Besar", "🧸", "#10B981")
        }
        btnKartuStokMB.setOnClickListener {
            bukaDialogKartuStok("mb", "Misteri Box", "🎁", "#8B5CF6")
        }
        btnKartuStokMA.setOnClickListener {
            bukaDialogKartuStok("mn", "Mainan", "🎮", "#F59E0B")
        }
    }

    /**
     * Fetches the summary for the stored user id on a worker thread, then writes every summary
     * view in one main-thread block. A response with success false shows the server message, or a
     * default, as a toast and leaves the current numbers untouched. Any exception ends in a
     * connection-error toast: a network failure, an HTTP error status (HttpURLConnection throws
     * from inputStream for 4xx and 5xx) or a body that is not JSON.
     */
    private fun muatDataStok() {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // When no login state is stored, this yields 0, and 0 is still sent as user_id rather than
        // skipping the request.
        val userId = prefs.getInt("user_id", 0)

        thread {
            var connection: HttpURLConnection? = null
            try {
                val urlString = "${baseApiUrl}api_barang_stok.php?user_id=$userId"
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                // Connecting and reading each wait at most 8 seconds, so a stalled server surfaces
                // as an exception in the catch below.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"

                // readText pulls the entire body into memory before parsing; the body must be a
                // single JSON object, or the JSONObject constructor throws.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = reader.readText()
                reader.close()
                connection.disconnect()

                val resJson = JSONObject(response)
                // optBoolean returns false when the key is missing or not a boolean, so such
                // responses take the error branch.
                if (resJson.optBoolean("success")) {
                    val namaKaryawan = resJson.optString("nama_karyawan", "Sales Ranger")
                    val cabang = resJson.optString("cabang", "-")
                    val tanggal = resJson.optString("tanggal", "-")
                    // Totals are taken as reported by the server, not summed from the items array,
                    // so they need not equal the sum of the four cards.
                    val totalCabang = resJson.optInt("total_cabang", 0)
                    val totalSr = resJson.optInt("total_sr", 0)
                    val items = resJson.optJSONArray("items")

                    // Koleksi angka stok
                    var bkCabang = 0; var bkSr = 0
                    var bbCabang = 0; var bbSr = 0
                    var mbCabang = 0; var mbSr = 0
                    var maCabang = 0; var maSr = 0

                    // Counters stay 0 for any code absent from items, and a missing items array
                    // leaves all eight at 0 while the header and totals are still shown.
                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            val kode = item.optString("kode")
                            val stC = item.optInt("stok_cabang", 0)
                            val stS = item.optInt("stok_sr", 0)

                            // Only these four codes are read and other codes are ignored; if a
                            // code repeats, the later entry overwrites the earlier one. For
                            // example, a single item {kode IT0002, stok_cabang 40, stok_sr 5} sets
                            // bbCabang to 40 and bbSr to 5 and leaves the other six at 0.
                            when (kode) {
                                "IT0001" -> { bkCabang = stC; bkSr = stS } // BK
                                "IT0002" -> { bbCabang = stC; bbSr = stS } // BB
                                "IT0135" -> { mbCabang = stC; mbSr = stS } // MB
                                "IT0136" -> { maCabang = stC; maSr = stS } // MN
                            }
                        }
                    }

                    // All values were pulled into locals on the worker thread, so this main-thread
                    // block only assigns text.
                    runOnUiThread {
                        tvStockNamaUser.text = namaKaryawan
                        tvStockCabangTanggal.text = "$cabang • $tanggal"

                        // Numbers use Indonesian digit grouping; a total of 12500 is shown as
                        // "12.500 pcs".
                        tvTotalStokCabang.text = "${formatRibuan(totalCabang)} pcs"
                        tvTotalStokSR.text = "${formatRibuan(totalSr)} pcs"

                        tvStokCabangBK.text = "${formatRibuan(bkCabang)} pcs"
                        tvStokSrBK.text = "${formatRibuan(bkSr)} pcs"

                        tvStokCabangBB.text = "${formatRibuan(bbCabang)} pcs"
                        tvStokSrBB.text = "${formatRibuan(bbSr)} pcs"

                        tvStokCabangMB.text = "${formatRibuan(mbCabang)} pcs"
                        tvStokSrMB.text = "${formatRibuan(mbSr)} pcs"

                        tvStokCabangMA.text = "${formatRibuan(maCabang)} pcs"
                        tvStokSrMA.text = "${formatRibuan(maSr)} pcs"
                    }
                } else {
                    // The server's message is preferred; when it is absent, the fixed fallback
                    // text is shown.
                    val errMsg = resJson.optString("message", "Gagal memuat data stok")
                    runOnUiThread {
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // When the exception carries no message, a generic retry hint is appended instead.
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Gangguan koneksi: ${e.localizedMessage ?: "Coba lagi"}", Toast.LENGTH_SHORT).show()
                }
            } finally { connection?.disconnect() }
        }
    }

    /**
     * Shows the stock-card dialog right away in its loading state, then fetches movements for item
     * and the stored user id on a worker thread. On success it fills the in, out and remaining
     * totals and builds one card per movement inside layoutMutasiContainer. On a server failure or
     * an exception it hides the spinner and shows the empty-state layout with a toast. Each tap
     * creates a new dialog and a new request, and a response touches only the views of the dialog
     * that started it.
     */
    private fun bukaDialogKartuStok(item: String, nama: String, emoji: String, colorHex: String) {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)

        // Inflate custom view dialog
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_kartu_stok_sr, null)
        // The view is inflated without a parent because setView places it in the dialog's own
        // content area.
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val dialog = builder.create()
        // The window background is made transparent so that only the inflated layout's own
        // background shows around the content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Bind UI Dalam Dialog
        val tvDialogEmoji = dialogView.findViewById<TextView>(R.id.tvDialogEmoji)
        val tvDialogTitleKartu = dialogView.findViewById<TextView>(R.id.tvDialogTitleKartu)
        val tvDialogSubtitleKartu = dialogView.findViewById<TextView>(R.id.tvDialogSubtitleKartu)
        val btnDialogTutupKartu = dialogView.findViewById<TextView>(R.id.btnDialogTutupKartu)
        val btnTutupDialogBawah = dialogView.findViewById<Button>(R.id.btnTutupDialogBawah)

        val tvDialogTotalIn = dialogView.findViewById<TextView>(R.id.tvDialogTotalIn)
        val tvDialogTotalOut = dialogView.findViewById<TextView>(R.id.tvDialogTotalOut)
        val tvDialogSisaFisik = dialogView.findViewById<TextView>(R.id.tvDialogSisaFisik)

        val pbDialogLoadingKartu = dialogView.findViewById<ProgressBar>(R.id.pbDialogLoadingKartu)
        val layoutDialogEmptyKartu = dialogView.findViewById<LinearLayout>(R.id.layoutDialogEmptyKartu)
        val layoutMutasiContainer = dialogView.findViewById<LinearLayout>(R.id.layoutMutasiContainer)

        // Isi header dialog dan warna teks sisa fisik
        tvDialogEmoji.text = emoji
        tvDialogTitleKartu.text = "Kartu Stok: $nama"
        tvDialogSubtitleKartu.text = "Memuat riwayat mutasi..."
        try {
            // Color.parseColor throws IllegalArgumentException on a malformed string; the empty
            // catch keeps the layout's default text color in that case.
            tvDialogSisaFisik.setTextColor(Color.parseColor(colorHex))
        } catch (e: Exception) {}

        // Listener tombol tutup
        btnDialogTutupKartu.setOnClickListener { dialog.dismiss() }
        // Both close controls only dismiss the dialog; a request already in flight still completes
        // and writes into the hidden views.
        btnTutupDialogBawah.setOnClickListener { dialog.dismiss() }

        // Tampil loading
        pbDialogLoadingKartu.visibility = View.VISIBLE
        // Starting state: spinner visible, empty message and list hidden, until the response
        // decides which of the two to reveal.
        layoutDialogEmptyKartu.visibility = View.GONE
        layoutMutasiContainer.visibility = View.GONE
        dialog.show()

        thread {
            var connection: HttpURLConnection? = null
            try {
                // action=kartu_stok selects the stock-card mode of the same endpoint the summary
                // uses; item carries the short key passed in by the card listener.
                val urlString = "${baseApiUrl}api_barang_stok.php?action=kartu_stok&user_id=$userId&item=$item"
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"

                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = reader.readText()
                reader.close()
                connection.disconnect()

                // Parsing happens on the worker thread, so a malformed body throws here and
                // reaches the catch; the fields are read inside the main-thread block below.
                val resJson = JSONObject(response)
                runOnUiThread {
                    pbDialogLoadingKartu.visibility = View.GONE
                    // The spinner is hidden before either branch runs, so it never stays visible
                    // after a parsed response.
                    if (resJson.optBoolean("success")) {
                        val namaKaryawan = resJson.optString("nama_karyawan", "Sales Ranger")
                        val tanggal = resJson.optString("tanggal", "-")
                        val totalIn = resJson.optInt("total_in", 0)
                        val totalOut = resJson.optInt("total_out", 0)
                        val sisaStok = resJson.optInt("sisa_stok", 0)
                        val mutasiArray = resJson.optJSONArray("mutasi")

                        // Populate ringkasan
                        tvDialogSubtitleKartu.text = "$namaKaryawan • $tanggal"
                        // In and out totals get explicit + and - prefixes; the remaining figure
                        // has no sign and uses the accent color set earlier.
                        tvDialogTotalIn.text = "+${formatRibuan(totalIn)} pcs"
                        tvDialogTotalOut.text = "-${formatRibuan(totalOut)} pcs"
                        tvDialogSisaFisik.text = "${formatRibuan(sisaStok)} pcs"

                        // A missing or empty mutasi array shows the empty-state layout instead of
                        // an empty list.
                        if (mutasiArray == null || mutasiArray.length() == 0) {
                            layoutDialogEmptyKartu.visibility = View.VISIBLE
                            layoutMutasiContainer.visibility = View.GONE
                        } else {
                            layoutDialogEmptyKartu.visibility = View.GONE
                            layoutMutasiContainer.visibility = View.VISIBLE
                            // Clearing first leaves the container holding only this response's
                            // rows.
                            layoutMutasiContainer.removeAllViews()

                            // Rows are appended in array order, so the list shows movements in the
                            // order the server sends them.
                            for (i in 0 until mutasiArray.length()) {
                                val mut = mutasiArray.getJSONObject(i)
                                val waktu = mut.optString("waktu", "-")
                                val transaksi = mut.optString("transaksi", "-")
                                val ref = mut.optString("ref", "-")
                                // A missing tipe defaults to OUT, and below only the exact string
                                // "IN" counts as incoming, so any other value is drawn as
                                // outgoing.
                                val tipe = mut.optString("tipe", "OUT")
                                val qty = mut.optInt("qty", 0)
                                val saldo = mut.optInt("saldo", 0)

                                // Buat baris rekap kartu stok via programming
                                val rowLayout = LinearLayout(this).apply {
                                    // Each row is a vertical card: a header line, a reference
                                    // line, then a footer with the quantity and balance badges.
                                    orientation = LinearLayout.VERTICAL
                                    background = GradientDrawable().apply {
                                        shape = GradientDrawable.RECTANGLE
                                        // dp values are converted to pixels at runtime so that
                                        // radius, stroke, padding and margins keep the same
                                        // physical size across screen densities.
                                        cornerRadius = dpToPx(12).toFloat()
                                        setColor(Color.parseColor("#FFFFFF"))
                                        setStroke(dpToPx(1), Color.parseColor("#E2E8F0"))
                                    }
                                    setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                                    val rowParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        bottomMargin = dpToPx(8)
                                    }
                                    layoutParams = rowParams
                                }

                                // Header Row
                                val headerRow = LinearLayout(this).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                }
                                val tvTrx = TextView(this).apply {
                                    text = transaksi
                                    textSize = 13.5f
                                    setTypeface(null, Typeface.BOLD)
                                    setTextColor(Color.parseColor("#1E293B"))
                                    // Zero width with weight 1 lets the transaction name take all
                                    // the space left after the time label, which pushes the time
                                    // to the right edge.
                                    layoutParams = LinearLayout.LayoutParams(
                                        0,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        1.0f
                                    )
                                }
                                val tvWkt = TextView(this).apply {
                                    // The WIB suffix is appended to whatever time string the
                                    // server sent, including the "-" fallback.
                                    text = "$waktu WIB"
                                    textSize = 11f
                                    setTextColor(Color.parseColor("#94A3B8"))
                                }
                                headerRow.addView(tvTrx)
                                headerRow.addView(tvWkt)

                                // Referensi transaksi
                                val tvRef = TextView(this).apply {
                                    text = ref
                                    textSize = 11.5f
                                    setTextColor(Color.parseColor("#64748B"))
                                    layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        topMargin = dpToPx(2)
                                        bottomMargin = dpToPx(8)
                                    }
                                }

                                // Baris bawah Tipe, Qty, Saldo
                                val footerRow = LinearLayout(this).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                }

                                val isIn = tipe == "IN"
                                val tvQty = TextView(this).apply {
                                    // A tipe of "IN" with qty 1500 yields "+1.500 pcs" in green; a
                                    // tipe of "OUT" with qty 20 yields "-20 pcs" in red.
                                    text = "${if (isIn) "+" else "-"}${formatRibuan(qty)} pcs"
                                    textSize = 11.5f
                                    setTypeface(null, Typeface.BOLD)
                                    background = GradientDrawable().apply {
                                        cornerRadius = dpToPx(6).toFloat()
                                        setColor(Color.parseColor(if (isIn) "#DCFCE7" else "#FEE2E2"))
                                    }
                                    setTextColor(Color.parseColor(if (isIn) "#15803D" else "#B91C1C"))
                                    setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                                }

                                val tvSaldo = TextView(this).apply {
                                    // saldo is displayed exactly as sent; the client does not
                                    // recompute it from qty or from earlier rows.
                                    text = "Sisa Saldo: ${formatRibuan(saldo)} pcs"
                                    textSize = 11f
                                    setTypeface(null, Typeface.BOLD)
                                    background = GradientDrawable().apply {
                                        cornerRadius = dpToPx(6).toFloat()
                                        setColor(Color.parseColor("#F1F5F9"))
                                    }
                                    setTextColor(Color.parseColor("#334155"))
                                    setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                                    val parms = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        // setMarginStart follows the layout direction, so the gap
                                        // sits on the side facing the quantity badge in both
                                        // left-to-right and right-to-left layouts.
                                        setMarginStart(dpToPx(8))
                                    }
                                    layoutParams = parms
                                }

                                footerRow.addView(tvQty)
                                footerRow.addView(tvSaldo)

                                // Children are added in display order: header, reference, footer.
                                rowLayout.addView(headerRow)
                                rowLayout.addView(tvRef)
                                rowLayout.addView(footerRow)

                                layoutMutasiContainer.addView(rowLayout)
                            }
                        }
                    } else {
                        // On success false, the list container keeps its starting GONE state and
                        // only the empty layout appears next to the toast; the totals keep the
                        // layout's default text.
                        val errMsg = resJson.optString("message", "Gagal memuat kartu stok")
                        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                        layoutDialogEmptyKartu.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    // Same visible outcome as a server-side failure: spinner hidden and empty
                    // state shown, with the exception text or a generic hint in the toast.
                    pbDialogLoadingKartu.visibility = View.GONE
                    layoutDialogEmptyKartu.visibility = View.VISIBLE
                    Toast.makeText(this, "Gangguan koneksi kartu stok: ${e.localizedMessage ?: "Coba lagi"}", Toast.LENGTH_SHORT).show()
                }
            } finally { connection?.disconnect() }
        }
    }

    /**
     * Multiplies by the display density and truncates toward zero: at density 2.75, 12 dp becomes
     * 33 px, and at density 1.5, 1 dp becomes 1 px rather than 2.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Formats with the Indonesian integer format, which groups thousands with dots, so 1234567
     * becomes "1.234.567" and negative values keep their minus sign; if building the formatter
     * throws, the plain digits from toString are returned instead.
     */
    private fun formatRibuan(angka: Int): String {
        return try {
            NumberFormat.getIntegerInstance(Locale("id", "ID")).format(angka)
        } catch (e: Exception) {
            angka.toString()
        }
    }
}
