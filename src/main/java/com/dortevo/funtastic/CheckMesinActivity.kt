/*
 * Shows the machine-check transactions of one user, fetched from a JSON endpoint, as a summary
 * card plus a list of cards that can be filtered by check number. onCreate reads the server base
 * URL and user id from shared preferences, binds the views and starts the first load.
 * muatDataCheckMesin fetches the list on a worker thread and rebuilds the cards on the UI thread,
 * where createCardView turns each JSON item into a card. Edit and delete go through a centrally
 * issued OTP: bukaDialogOtp, then prosesValidasiOtp, then either the edit activity or
 * bukaDialogHapusDenganOtp and eksekusiHapus, with bukaDialogPengajuanIzin and kirimPengajuanIzin
 * used to request a new code. A deletion, a sent request and an edit that returns RESULT_OK each
 * trigger a reload, and the shared counter loadSeq lets only the newest reload redraw the list.
 */
package com.dortevo.funtastic

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class CheckMesinActivity : AppCompatActivity() {

    /**
     * Every view field is lateinit and is assigned only in initViews. Listeners,
     * updateFilterButtonStyles and the load callbacks therefore must not run before initViews has
     * been called in onCreate, or reading a field throws UninitializedPropertyAccessException.
     */
    private lateinit var btnBackCheckMesin: TextView
    private lateinit var btnRefreshCheckMesin: ImageButton
    private lateinit var tvSubHeaderCheckMesin: TextView

    /**
     * The four filter buttons act as one single-choice group. The selection lives only in
     * currentFilterJenis, and updateFilterButtonStyles repaints all four buttons from that value.
     */
    private lateinit var btnFilterAll: Button
    private lateinit var btnFilterCheck1: Button
    private lateinit var btnFilterCheck2: Button
    private lateinit var btnFilterCheck3: Button

    /**
     * The summary fields are written only when a list response contains a "summary" object. If a
     * later response lacks it, they keep the values from the previous successful load.
     */
    private lateinit var tvCheckCabangTanggal: TextView
    private lateinit var tvTotalTrxCheckHariIni: TextView
    private lateinit var tvTotBkCheck: TextView
    private lateinit var tvTotBbCheck: TextView
    private lateinit var tvTotMbCheck: TextView
    private lateinit var tvTotMaCheck: TextView
    private lateinit var tvTotCoinCheck: TextView

    /**
     * The count label, card container and empty-state text are updated together on every accepted
     * load. The empty text is visible only when the item array is missing or has no elements.
     */
    private lateinit var tvCountTrxCheckMesin: TextView
    private lateinit var containerListCheckMesin: LinearLayout
    private lateinit var tvEmptyCheckMesin: TextView

    /**
     * onCreate normalises baseApiUrl to an https scheme with no trailing slash, because every
     * request appends a path that starts with "/". userId is sent unchanged in every request and
     * stays 0 when no "user_id" is stored.
     */
    private lateinit var baseApiUrl: String
    private var userId: Int = 0
    private var currentFilterJenis: String = "" // "" = Semua, "1" = Check 1, "2" = Check 2, "3" = Check 3
    // Only the newest list load may fill the screen; an older reply arriving later is dropped.
    private var loadSeq = 0

    companion object {
        /**
         * Request code passed to startActivityForResult when the edit form opens. onActivityResult
         * compares against it before reloading.
         */
        private const val REQ_EDIT_CHECK = 201
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, because theme changes only affect views that are inflated
        // after them.
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_check_mesin)

        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // The elvis covers the nullable platform return of getString. The default also applies
        // when the key is absent.
        baseApiUrl = prefs.getString("base_url", "https://funpark-api.example") ?: "https://funpark-api.example"
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        // Removes exactly one trailing slash. A value ending in "//" keeps one slash, so request
        // URLs would contain a double slash.
        if (baseApiUrl.endsWith("/")) {
            baseApiUrl = baseApiUrl.dropLast(1)
        }
        userId = prefs.getInt("user_id", 0)

        // The order is required: views first, then listeners and the initial style pass that marks
        // "All" as selected, and only then the network load that writes into those views.
        initViews()
        setupListeners()
        updateFilterButtonStyles()

        // Load initial data (opsi "Semua")
        muatDataCheckMesin()
    }

    /**
     * Binds each field to its id in activity_check_mesin. It must run after setContentView,
     * because findViewById looks only in the inflated content.
     */
    private fun initViews() {
        btnBackCheckMesin = findViewById(R.id.btnBackCheckMesin)
        btnRefreshCheckMesin = findViewById(R.id.btnRefreshCheckMesin)
        tvSubHeaderCheckMesin = findViewById(R.id.tvSubHeaderCheckMesin)

        btnFilterAll = findViewById(R.id.btnFilterAll)
        btnFilterCheck1 = findViewById(R.id.btnFilterCheck1)
        btnFilterCheck2 = findViewById(R.id.btnFilterCheck2)
        btnFilterCheck3 = findViewById(R.id.btnFilterCheck3)

        tvCheckCabangTanggal = findViewById(R.id.tvCheckCabangTanggal)
        tvTotalTrxCheckHariIni = findViewById(R.id.tvTotalTrxCheckHariIni)
        tvTotBkCheck = findViewById(R.id.tvTotBkCheck)
        tvTotBbCheck = findViewById(R.id.tvTotBbCheck)
        tvTotMbCheck = findViewById(R.id.tvTotMbCheck)
        tvTotMaCheck = findViewById(R.id.tvTotMaCheck)
        tvTotCoinCheck = findViewById(R.id.tvTotCoinCheck)

        tvCountTrxCheckMesin = findViewById(R.id.tvCountTrxCheckMesin)
        containerListCheckMesin = findViewById(R.id.containerListCheckMesin)
        tvEmptyCheckMesin = findViewById(R.id.tvEmptyCheckMesin)
    }

    /**
     * Back closes the activity. Refresh always reloads with the current filter. Each filter button
     * acts only when it changes the selection, so tapping the active filter again starts no
     * request. Each one sets currentFilterJenis before calling muatDataCheckMesin, so the worker
     * builds its URL from the new filter.
     */
    private fun setupListeners() {
        btnBackCheckMesin.setOnClickListener {
            finish()
        }

        btnRefreshCheckMesin.setOnClickListener {
            // The toast shows before the request starts. Overlapping loads from repeated taps are
            // sorted out by loadSeq in muatDataCheckMesin.
            Toast.makeText(this, "Memperbarui data check mesin...", Toast.LENGTH_SHORT).show()
            muatDataCheckMesin()
        }

        btnFilterAll.setOnClickListener {
            // Skips the reload when "All" is already selected. The other three handlers use the
            // same guard with "1", "2" and "3".
            if (currentFilterJenis != "") {
                currentFilterJenis = ""
                updateFilterButtonStyles()
                muatDataCheckMesin()
            }
        }

        btnFilterCheck1.setOnClickListener {
            if (currentFilterJenis != "1") {
                currentFilterJenis = "1"
                updateFilterButtonStyles()
                muatDataCheckMesin()
            }
        }

        btnFilterCheck2.setOnClickListener {
            if (currentFilterJenis != "2") {
                currentFilterJenis = "2"
                updateFilterButtonStyles()
                muatDataCheckMesin()
            }
        }

        btnFilterCheck3.setOnClickListener {
            if (currentFilterJenis != "3") {
                currentFilterJenis = "3"
                updateFilterButtonStyles()
                muatDataCheckMesin()
            }
        }
    }

    /**
     * Exactly one button is highlighted while currentFilterJenis is "", "1", "2" or "3". Any other
     * value would leave all four unhighlighted. The selected button gets a filled tint and white
     * text, and the others get a transparent tint and grey text.
     */
    private fun updateFilterButtonStyles() {
        val colorActiveBg = Color.parseColor("#0284C7") // sky-600
        val colorActiveTxt = Color.WHITE
        val colorInactiveTxt = Color.parseColor("#64748B") // slate-500

        // Local helper that closes over the three colours above. Applying both states explicitly
        // to every button also clears the highlight from the button that was selected before.
        fun applyStyle(btn: Button, isSelected: Boolean) {
            if (isSelected) {
                btn.setBackgroundTintList(ColorStateList.valueOf(colorActiveBg))
                btn.setTextColor(colorActiveTxt)
            } else {
                btn.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT))
                btn.setTextColor(colorInactiveTxt)
            }
        }

        applyStyle(btnFilterAll, currentFilterJenis == "")
        applyStyle(btnFilterCheck1, currentFilterJenis == "1")
        applyStyle(btnFilterCheck2, currentFilterJenis == "2")
        applyStyle(btnFilterCheck3, currentFilterJenis == "3")
    }

    /**
     * Increments loadSeq on the calling UI thread before the worker starts, so each call holds a
     * distinct, increasing seq. For example, two quick refresh taps take seq 1 and 2. If reply 1
     * arrives after reply 2, its UI block sees loadSeq == 2 and returns without touching views.
     * Only the success path checks seq; error toasts from older calls still appear.
     */
    private fun muatDataCheckMesin() {
        val seq = ++loadSeq
        thread {
            var conn: HttpURLConnection? = null
            try {
                // An empty filter leaves the jenis parameter out entirely. With user 5 and filter
                // "2", the query ends in "action=list&user_id=5&jenis=2".
                val jenisParam = if (currentFilterJenis.isNotEmpty()) "&jenis=$currentFilterJenis" else ""
                val url = URL("$baseApiUrl/api_monitor_mesin.php?action=list&user_id=$userId$jenisParam")
                // No request method is set, so HttpURLConnection sends a GET.
                conn = url.openConnection() as HttpURLConnection
                // Connect and read each time out after 8000 ms. A timeout throws and ends in the
                // catch below as a connection-error toast.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // For HTTP status 400 and above, inputStream throws, so such replies reach the
                // catch block instead of the success == false branch.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                // A body that is not a JSON object throws JSONException, which the catch handles.
                // optBoolean returns false when "success" is missing or not boolean-like, so that
                // goes to the message branch.
                val jsonObj = JSONObject(responseStr)
                if (jsonObj.optBoolean("success")) {
                    val summary = jsonObj.optJSONObject("summary")
                    // Either value can be null when its key is absent or has the wrong type. The
                    // UI block checks both before use.
                    val items = jsonObj.optJSONArray("items")

                    // Views may only be changed on the main thread, so all redrawing happens
                    // inside this block.
                    runOnUiThread {
                        if (seq != loadSeq) return@runOnUiThread
                        // 1. Update Summary Card
                        if (summary != null) {
                            val namaCabang = summary.optString("nama_cabang", "Cabang")
                            val tanggal = summary.optString("tanggal", "")
                            // A missing "nama_cabang" shows "Cabang". A missing "tanggal" leaves
                            // the text ending in the bullet and a space.
                            tvCheckCabangTanggal.text = "$namaCabang • $tanggal"

                            val countToday = summary.optInt("count_today", 0)
                            tvTotalTrxCheckHariIni.text = "$countToday Mesin"

                            // Each missing total shows "0". optInt also turns a numeric string
                            // such as "12" into 12.
                            tvTotBkCheck.text = summary.optInt("tot_bk", 0).toString()
                            tvTotBbCheck.text = summary.optInt("tot_bb", 0).toString()
                            tvTotMbCheck.text = summary.optInt("tot_mb", 0).toString()
                            tvTotMaCheck.text = summary.optInt("tot_ma", 0).toString()
                            tvTotCoinCheck.text = summary.optInt("tot_coin", 0).toString()
                        }

                        // 2. Clear & Populate List
                        containerListCheckMesin.removeAllViews()
                        // The container was cleared just above, even for an empty result, so no
                        // cards from an earlier filter remain. A null array and an empty array
                        // both take the else branch.
                        if (items != null && items.length() > 0) {
                            tvEmptyCheckMesin.visibility = View.GONE
                            tvCountTrxCheckMesin.text = "${items.length()} Data"

                            for (i in 0 until items.length()) {
                                // An element that is not a JSON object throws here. This runs on
                                // the UI thread, outside the worker's try/catch.
                                val item = items.getJSONObject(i)
                                val card = createCardView(item)
                                containerListCheckMesin.addView(card)
                            }
                        } else {
                            tvEmptyCheckMesin.visibility = View.VISIBLE
                            // Names the active filter in the empty message. With "All" selected
                            // ("") the generic label is used.
                            val filterLabel = when (currentFilterJenis) {
                                "1" -> "Check 1"
                                "2" -> "Check 2"
                                "3" -> "Check 3"
                                else -> "Check Mesin"
                            }
                            // The seven-day wording is display text only. The request sends no
                            // date range.
                            tvEmptyCheckMesin.text = "Belum ada transaksi $filterLabel dalam 7 hari terakhir.\nUntuk menambah transaksi baru, gunakan menu Jalur Tol."
                            tvCountTrxCheckMesin.text = "0 Data"
                        }
                    }

                } else {
                    // A server-reported failure shows its "message" or the default, and leaves the
                    // current list and summary on screen.
                    val errorMsg = jsonObj.optString("message", "Gagal memuat data check mesin")
                    runOnUiThread {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Covers connection failures, timeouts, HTTP error statuses and JSON parse errors
                // alike. The message is the exception's localized text, which may be null and then
                // prints as "null".
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Kesalahan koneksi: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Builds one card in code from a single list item. All fields are read with opt* defaults, so
     * missing keys never throw: counts default to 0, text to "-" or "". waktuCheck defaults to 1,
     * and jenisLabel falls back to "Check " plus that number, so an item lacking both shows "Check
     * 1". The click handlers capture noTrx, trxId, waktuCheck and the item object for the later
     * OTP, edit and delete steps.
     */
    private fun createCardView(item: JSONObject): View {
        val trxId = item.optInt("id", 0)
        val noTrx = item.optString("no_transaksi", "-")
        val waktuCheck = item.optInt("waktu_check", 1)
        val jenisLabel = item.optString("jenis_label", "Check $waktuCheck")
        val tanggal = item.optString("tanggal", "")
        val waktu = item.optString("waktu", "")

        val kodeMesin = item.optString("kode_mesin", "-")
        val lokasiMesin = item.optString("lokasi_mesin", "-")
        val mesinId = item.optInt("mesin_id", 0)

        val bKecil = item.optInt("b_kecil", 0)
        val bBesar = item.optInt("b_besar", 0)
        val misteriBox = item.optInt("misteri_box", 0)
        val mainan = item.optInt("mainan", 0)
        val tesCoin = item.optInt("tes_coin", 0)

        // Only the exact value 1 counts as failed, both for the default label and for the red
        // badge styling below. Any other number is treated as finished.
        val statusGagal = item.optInt("status_gagal", 0) // 1 = Gagal, 0 = Selesai
        val statusLabel = item.optString("status_label", if (statusGagal == 1) "Gagal" else "Selesai")
        val keterangan = item.optString("keterangan", "-")
        val riwayatUser = item.optString("riwayat_user", "System")
        val riwayatUpdater = item.optString("riwayat_updater", "")
        // Chooses the footer behaviour. When true, both buttons only explain the lock. Otherwise
        // they open the OTP entry dialog for edit or delete.
        val isLocked = item.optBoolean("is_locked", false)
        val lockReason = item.optString("lock_reason", "")
        
        // Decides which OTP block is added. Only "pending", "expired" and "active" produce one,
        // and any other value, including the default "none", adds nothing.
        val otpState = item.optString("otp_state", "none")
        val otpAksi = item.optString("otp_aksi", "")
        val otpCode = item.optString("otp_code", "")
        val otpExpiredTime = item.optString("otp_expired_time", "")

        val context = this

        // Uses LinearLayout.LayoutParams because cards are added to the vertical LinearLayout
        // container. The 14dp bottom margin spaces consecutive cards.
        val card = CardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(14)
            }
            radius = dpToPx(16).toFloat()
            cardElevation = dpToPx(2).toFloat()
            setCardBackgroundColor(Color.WHITE)
        }

        val innerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
        }

        val rowHeader = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(6)
            }
        }

        val tvTrxNum = TextView(context).apply {
            // Zero width with weight 1 lets the transaction number take all remaining space, which
            // pushes the date to the right end of the row.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            text = "📄 $noTrx"
            setTextColor(Color.parseColor("#0F172A"))
            textSize = 13.5f
            setTypeface(null, Typeface.BOLD)
        }
        val tvDate = TextView(context).apply {
            // When both tanggal and waktu are missing, this shows a single space.
            text = "$tanggal $waktu"
            setTextColor(Color.parseColor("#64748B"))
            textSize = 10.5f
        }
        rowHeader.addView(tvTrxNum)
        rowHeader.addView(tvDate)
        innerLayout.addView(rowHeader)

        val rowSub = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(8)
            }
        }

        val tvCheckBadge = TextView(context).apply {
            text = "⚙️ $jenisLabel"
            textSize = 11f
            setTypeface(null, Typeface.BOLD)
            setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
            setBackground(createRoundedDrawable("#e0f2fe", "#bae6fd", dpToPx(6)))
            setTextColor(Color.parseColor("#0284c7"))
        }
        // A fixed 6dp gap between the check badge and the status badge.
        val spacer = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(6), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val tvStatus = TextView(context).apply {
            text = statusLabel
            textSize = 10.5f
            setTypeface(null, Typeface.BOLD)
            setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
            // Red for failed, green for everything else, matching the statusGagal rule above.
            if (statusGagal == 1) {
                setBackground(createRoundedDrawable("#fee2e2", "#fca5a5", dpToPx(6)))
                setTextColor(Color.parseColor("#dc2626"))
            } else {
                setBackground(createRoundedDrawable("#dcfce7", "#86efac", dpToPx(6)))
                setTextColor(Color.parseColor("#16a34a"))
            }
        }
        rowSub.addView(tvCheckBadge)
        rowSub.addView(spacer)
        rowSub.addView(tvStatus)
        innerLayout.addView(rowSub)

        val tvMesinInfo = TextView(context).apply {
            text = "🕹️ Mesin: $kodeMesin ($lokasiMesin)"
            setTextColor(Color.parseColor("#1E293B"))
            textSize = 12.5f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, dpToPx(8))
        }
        innerLayout.addView(tvMesinInfo)

        val rowStats = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(8)
            }
        }

        // Each chip has weight 1 and zero width, so the five chips split the row equally. In order
        // they show b_kecil, b_besar, misteri_box, mainan and tes_coin.
        rowStats.addView(createChipItem("📦 BK", bKecil, "#eff6ff", "#2563eb"))
        rowStats.addView(createChipItem("🧸 BB", bBesar, "#f0fdf4", "#16a34a"))
        rowStats.addView(createChipItem("🎁 MB", misteriBox, "#faf5ff", "#7c3aed"))
        rowStats.addView(createChipItem("🎮 MA", mainan, "#fffbeb", "#d97706"))
        rowStats.addView(createChipItem("🪙 Coin", tesCoin, "#fff1f2", "#e11d48"))
        innerLayout.addView(rowStats)

        val tvKet = TextView(context).apply {
            text = "Catatan: $keterangan"
            setTextColor(Color.parseColor("#475569"))
            textSize = 11.5f
            setPadding(0, 0, 0, dpToPx(6))
        }
        innerLayout.addView(tvKet)

        // The editor part appears only when "riwayat_updater" is non-empty. Otherwise only the
        // creator is shown.
        val riwayatText = if (riwayatUpdater.isNotEmpty()) {
            "👤 Dibuat: $riwayatUser | ✏️ Diedit: $riwayatUpdater"
        } else {
            "👤 Dibuat: $riwayatUser"
        }
        val tvRiwayat = TextView(context).apply {
            text = riwayatText
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 10.5f
            setPadding(0, 0, 0, dpToPx(10))
        }
        innerLayout.addView(tvRiwayat)

        // Tampilkan area kode OTP sesuai status perizinan (pending, expired, aktif)
        if (otpState == "pending") {
            // The pending block is text only and offers no action. otpAksi is uppercased for
            // display, so "edit" shows "EDIT", and an empty value leaves two adjacent spaces.
            val pendingView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(10)
                }
                setBackground(createRoundedDrawable("#fefce8", "#fef08a", dpToPx(8))) // yellow-50 bg
            }
            val tvPending = TextView(context).apply {
                text = "⏳ Menunggu Persetujuan ${otpAksi.uppercase()} dari Pusat..."
                setTextColor(Color.parseColor("#a16207")) // yellow-700
                textSize = 11.5f
                setTypeface(null, Typeface.BOLD)
            }
            pendingView.addView(tvPending)
            innerLayout.addView(pendingView)
        } else if (otpState == "expired") {
            // An expired code gets a button to request permission again for the same action the
            // expired code was issued for.
            val expiredView = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(10)
                }
                setBackground(createRoundedDrawable("#fef2f2", "#fecaca", dpToPx(8))) // red-50 bg
            }
            val tvExpired = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                text = "⚠️ OTP ${otpAksi.uppercase()} Kadaluarsa"
                setTextColor(Color.parseColor("#b91c1c")) // red-700
                textSize = 11.5f
                setTypeface(null, Typeface.BOLD)
            }
            val btnRepAjukan = Button(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34))
                text = "🔄 Ajukan Ulang"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#dc2626")))
                setOnClickListener {
                    // Passes otpAksi rather than a fixed action, so the new request keeps the kind
                    // of the expired one.
                    bukaDialogPengajuanIzin(noTrx, waktuCheck, otpAksi)
                }
            }
            expiredView.addView(tvExpired)
            expiredView.addView(btnRepAjukan)
            innerLayout.addView(expiredView)
        } else if (otpState == "active") {
            // The active block shows the code, its expiry, and buttons to copy it or use it right
            // away without typing.
            val activeView = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(10)
                }
                setBackground(createRoundedDrawable("#f0fdf4", "#bbf7d0", dpToPx(8))) // green-50 bg
            }
            
            val headerRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val tvActive = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                text = "✅ Disetujui: OTP ${otpAksi.uppercase()} AKTIF"
                setTextColor(Color.parseColor("#15803d")) // green-700
                textSize = 11.5f
                setTypeface(null, Typeface.BOLD)
            }
            val tvExpires = TextView(context).apply {
                // With no expiry time the TextView stays empty but is still added to the row.
                text = if (otpExpiredTime.isNotEmpty()) "Berlaku s/d $otpExpiredTime WIB" else ""
                setTextColor(Color.parseColor("#16a34a")) // green-600
                textSize = 10f
            }
            headerRow.addView(tvActive)
            headerRow.addView(tvExpires)
            activeView.addView(headerRow)
            
            val tvOtpCode = TextView(context).apply {
                text = "KODE OTP: $otpCode"
                setTextColor(Color.parseColor("#047857")) // emerald-700
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, dpToPx(4), 0, dpToPx(6))
            }
            activeView.addView(tvOtpCode)
            
            val actionRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(4)
                }
            }
            val btnCopy = Button(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34)).apply {
                    marginEnd = dpToPx(6)
                }
                text = "📋 Salin OTP"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#059669"))) // emerald-600
                setOnClickListener {
                    // Copies the raw code only. The toast text repeats the code to the user.
                    copyToClipboard(otpCode, "Kode OTP $otpCode berhasil disalin")
                }
            }
            val btnUse = Button(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34))
                text = "⚡ Pakai OTP"
                textSize = 11f
                setTextColor(Color.WHITE)
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2563eb"))) // blue-600
                setOnClickListener {
                    // Dispatches on otpAksi. "edit" goes straight to server validation, and
                    // "hapus" first asks for confirmation. Any other value makes the button do
                    // nothing.
                    if (otpAksi == "edit") {
                        prosesValidasiOtp(noTrx, trxId, waktuCheck, "edit", otpCode, item)
                    } else if (otpAksi == "hapus") {
                        // Ask for confirmation before using the OTP to delete
                        AlertDialog.Builder(this@CheckMesinActivity)
                            .setTitle("Konfirmasi Hapus")
                            .setMessage("Gunakan kode OTP $otpCode untuk menghapus transaksi $noTrx?")
                            .setPositiveButton("Ya, Hapus") { _, _ ->
                                prosesValidasiOtp(noTrx, trxId, waktuCheck, "hapus", otpCode, item)
                            }
                            .setNegativeButton("Batal", null)
                            .show()
                    }
                }
            }
            actionRow.addView(btnCopy)
            actionRow.addView(btnUse)
            activeView.addView(actionRow)
            innerLayout.addView(activeView)
        }

        val footerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val btnEdit = Button(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(40), 1.0f).apply {
                marginEnd = dpToPx(6)
            }
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            if (isLocked) {
                // The button stays enabled while locked so that a tap can explain the lock. An
                // empty "lock_reason" falls back to a generic message.
                isEnabled = true
                text = "✏️ Edit (Terkunci)"
                setTextColor(Color.parseColor("#94A3B8"))
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E2E8F0")))
                setOnClickListener {
                    AlertDialog.Builder(this@CheckMesinActivity)
                        .setTitle("Transaksi Terkunci \uD83D\uDD12")
                        .setMessage(if (lockReason.isEmpty()) "Data tidak dapat diedit." else lockReason)
                        .setPositiveButton("Mengerti", null)
                        .show()
                }
            } else {
                isEnabled = true
                text = "✏️ Edit (OTP)"
                setTextColor(Color.WHITE)
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3B82F6"))) // blue-500
                setOnClickListener {
                    // Opens the OTP entry with no prefilled code. The item is passed along so that
                    // a successful validation can prefill the edit form.
                    bukaDialogOtp(noTrx, trxId, waktuCheck, "edit", itemJson = item)
                }
            }
        }

        val btnHapus = Button(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(40), 1.0f).apply {
                marginStart = dpToPx(6)
            }
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            if (isLocked) {
                isEnabled = true
                text = "🗑️ Hapus (Terkunci)"
                setTextColor(Color.parseColor("#94A3B8"))
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E2E8F0")))
                setOnClickListener {
                    AlertDialog.Builder(this@CheckMesinActivity)
                        .setTitle("Transaksi Terkunci \uD83D\uDD12")
                        .setMessage(if (lockReason.isEmpty()) "Data tidak dapat dihapus." else lockReason)
                        .setPositiveButton("Mengerti", null)
                        .show()
                }
            } else {
                isEnabled = true
                text = "🗑️ Hapus (OTP)"
                setTextColor(Color.WHITE)
                setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EF4444"))) // red-500
                setOnClickListener {
                    // Same entry dialog in delete mode. After validation this path leads to the
                    // final delete confirmation.
                    bukaDialogOtp(noTrx, trxId, waktuCheck, "hapus", itemJson = item)
                }
            }
        }

        footerRow.addView(btnEdit)
        footerRow.addView(btnHapus)
        innerLayout.addView(footerRow)

        card.addView(innerLayout)
        return card
    }

    /**
     * Renders the label and count on two lines, e.g. "📦 BK\n3". The background colour is also used
     * as the stroke colour, so the border blends into the fill. Every chip, including the last,
     * keeps a 3dp end margin.
     */
    private fun createChipItem(label: String, count: Int, bgColor: String, textColor: String): View {
        val context = this
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
            ).apply {
                marginEnd = dpToPx(3)
            }
            gravity = Gravity.CENTER
            setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
            text = "$label\n$count"
            textSize = 10.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(textColor))
            setBackground(createRoundedDrawable(bgColor, bgColor, dpToPx(6)))
        }
    }

    /**
     * cornerRadius is expected in pixels, and callers convert it with dpToPx, while the stroke
     * width is converted here from 1dp. Color.parseColor throws IllegalArgumentException for a
     * malformed colour string.
     */
    private fun createRoundedDrawable(bgColor: String, strokeColor: String, cornerRadius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(bgColor))
            setStroke(dpToPx(1), Color.parseColor(strokeColor))
            setCornerRadius(cornerRadius.toFloat())
        }
    }

    /**
     * Any aksi other than "edit" is labelled "Hapus". The input accepts digits only and at most
     * six characters, and initialOtp prefills it when non-empty. itemJson is passed through
     * untouched to prosesValidasiOtp for the edit form.
     */
    private fun bukaDialogOtp(noTrx: String, idTrx: Int, waktuCheck: Int, aksi: String, initialOtp: String = "", itemJson: JSONObject? = null) {
        val aksiStr = if (aksi == "edit") "Edit" else "Hapus"
        val context = this

        val dialogLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(16))
        }

        val tvMsg = TextView(context).apply {
            text = "Masukkan kode 6 digit OTP dari Pusat untuk $aksiStr transaksi:\n$noTrx"
            setTextColor(Color.parseColor("#475569"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpToPx(16))
        }

        val etOtp = EditText(context).apply {
            hint = "6 Digit OTP"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1e293b"))
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
            if (initialOtp.isNotEmpty()) {
                setText(initialOtp)
            }
        }

        // Fallback: ajukan izin baru ke Pusat
        val tvAjukanFallback = TextView(context).apply {
            text = "Belum punya OTP? Ajukan Izin ke Pusat"
            setTextColor(Color.parseColor("#3b82f6"))
            textSize = 12f
            gravity = Gravity.CENTER
            paint.isUnderlineText = true
            setPadding(0, dpToPx(16), 0, dpToPx(8))
        }

        dialogLayout.addView(tvMsg)
        dialogLayout.addView(etOtp)
        dialogLayout.addView(tvAjukanFallback)

        // The positive button gets a null listener here and a real one in the show listener. This
        // lets a failed length check keep the dialog open, whereas the builder's own listener
        // would always dismiss it.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Masukkan Kode OTP ($aksiStr)")
            .setView(dialogLayout)
            .setPositiveButton("Validasi OTP", null)
            .setNegativeButton("Batal", null)
            .create()

        // Closes the OTP dialog before opening the permission request dialog, so the two are never
        // stacked.
        tvAjukanFallback.setOnClickListener {
            dialog.dismiss()
            bukaDialogPengajuanIzin(noTrx, waktuCheck, aksi)
        }

        dialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why this runs
            // in the show listener.
            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPos.setOnClickListener {
                val otpInput = etOtp.text.toString().trim()
                // The check is on the trimmed text length. "12345" shows a toast and leaves the
                // dialog open, while six digits dismiss it and start validation.
                if (otpInput.length != 6) {
                    Toast.makeText(this, "Harap masukkan 6 digit angka OTP", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                prosesValidasiOtp(noTrx, idTrx, waktuCheck, aksi, otpInput, itemJson)
            }
        }
        dialog.show()
    }

    /**
     * Shows a non-cancelable progress dialog, then posts a "verify_otp" request with user,
     * transaction number, action and code. idTrx and waktuCheck are not sent; they are used only
     * after success. On success, "edit" opens the edit form for a result and "hapus" shows the
     * final delete confirmation. On failure, the server message appears in a dialog.
     */
    private fun prosesValidasiOtp(noTrx: String, idTrx: Int, waktuCheck: Int, aksi: String, otpCode: String, itemJson: JSONObject? = null) {
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Memvalidasi OTP...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_monitor_mesin.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                // The body is sent as JSON. Together with doOutput, this makes the request a POST
                // with a body.
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val reqJson = JSONObject().apply {
                    put("action", "verify_otp")
                    put("user_id", userId)
                    put("no_transaksi", noTrx)
                    put("aksi", aksi)
                    put("otp_code", otpCode)
                }

                // The body must be written and the writer closed before inputStream is read,
                // because reading the response sends the request.
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(reqJson.toString())
                wr.flush()
                wr.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val resStr = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(resStr)
                runOnUiThread {
                    progressDialog.dismiss()
                    if (resJson.optBoolean("success")) {
                        // Any aksi other than "edit" or "hapus" does nothing after success apart
                        // from closing the progress dialog.
                        if (aksi == "edit") {
                            Toast.makeText(this, "OTP Valid! Membuka form edit...", Toast.LENGTH_SHORT).show()
                            // Buka form edit native NativeCheckActivity
                            val intent = Intent(this@CheckMesinActivity, NativeCheckActivity::class.java).apply {
                                // These extras are always sent. When itemJson is null, the form
                                // gets only the transaction id, number, OTP and check number.
                                putExtra("is_edit_mode", true)
                                putExtra("edit_id", idTrx)
                                putExtra("no_transaksi", noTrx)
                                putExtra("otp_code", otpCode)
                                putExtra("waktu_check", waktuCheck)
                                
                                // Kirim payload dari item jika ada agar form langsung ter-populate
                                if (itemJson != null) {
                                    putExtra("mesin_id", itemJson.optInt("mesin_id", 0))
                                    putExtra("kode_mesin", itemJson.optString("kode_mesin", "-"))
                                    putExtra("lokasi_mesin", itemJson.optString("lokasi_mesin", "-"))
                                    putExtra("b_kecil", itemJson.optInt("b_kecil", 0))
                                    putExtra("b_besar", itemJson.optInt("b_besar", 0))
                                    putExtra("misteri_box", itemJson.optInt("misteri_box", 0))
                                    putExtra("mainan", itemJson.optInt("mainan", 0))
                                    putExtra("tes_coin", itemJson.optInt("tes_coin", 0))
                                    putExtra("status_gagal", itemJson.optInt("status_gagal", 0))
                                    putExtra("keterangan", itemJson.optString("keterangan", ""))
                                }
                            }
                            // Its result comes back to onActivityResult under REQ_EDIT_CHECK, and
                            // only RESULT_OK triggers a reload.
                            startActivityForResult(intent, REQ_EDIT_CHECK)
                        } else if (aksi == "hapus") {
                            bukaDialogHapusDenganOtp(noTrx, idTrx, waktuCheck, otpCode)
                        }
                    } else {
                        // A rejected code shows the server's message, or a default, and does not
                        // reopen the OTP entry.
                        val msg = resJson.optString("message", "Kode OTP tidak valid")
                        AlertDialog.Builder(this@CheckMesinActivity)
                            .setTitle("Gagal Validasi")
                            .setMessage(msg)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    // The progress dialog is dismissed on every outcome, so the non-cancelable
                    // dialog is never left on screen.
                    progressDialog.dismiss()
                    Toast.makeText(this, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Collects a free-text reason for asking permission to edit or delete. Any aksi other than
     * "edit" is labelled "Hapus", but the original aksi string is what gets sent. A blank or
     * whitespace-only reason shows a toast and sends nothing.
     */
    private fun bukaDialogPengajuanIzin(noTrx: String, waktuCheck: Int, aksi: String) {
        val aksiStr = if (aksi == "edit") "Edit" else "Hapus"
        val context = this
        val etAlasan = EditText(context).apply {
            hint = "Tuliskan alasan lengkap pengajuan..."
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        val dialogLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(8))
            addView(etAlasan)
        }

        AlertDialog.Builder(context)
            .setTitle("Ajukan Izin $aksiStr ke Pusat")
            .setMessage("Transaksi: $noTrx (Check $waktuCheck)")
            .setView(dialogLayout)
            .setPositiveButton("Kirim Pengajuan") { _, _ ->
                val alasan = etAlasan.text.toString().trim()
                if (alasan.isEmpty()) {
                    Toast.makeText(context, "Alasan pengajuan wajib diisi!", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Only a non-empty trimmed reason reaches the network call.
                kirimPengajuanIzin(noTrx, waktuCheck, aksi, alasan)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Posts an "ajukan_izin" request with the action as "jenis_koreksi" along with the check
     * number and reason. The reply's "success" flag is not read. The server message, or the
     * default text, is always shown, and pressing OK reloads the list so the card can show any new
     * otp_state.
     */
    private fun kirimPengajuanIzin(noTrx: String, waktuCheck: Int, aksi: String, alasan: String) {
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Mengirim pengajuan izin...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_monitor_mesin.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val reqJson = JSONObject().apply {
                    put("action", "ajukan_izin")
                    put("user_id", userId)
                    put("no_transaksi", noTrx)
                    put("waktu_check", waktuCheck)
                    put("jenis_koreksi", aksi)
                    put("alasan", alasan)
                }

                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(reqJson.toString())
                wr.flush()
                wr.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val resStr = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(resStr)
                runOnUiThread {
                    progressDialog.dismiss()
                    // The default text is used only when the reply has no "message" key, including
                    // replies that report failure without one.
                    val msg = resJson.optString("message", "Pengajuan berhasil dikirim")
                    AlertDialog.Builder(this@CheckMesinActivity)
                        .setTitle("Status Pengajuan")
                        .setMessage(msg)
                        .setPositiveButton("OK") { _, _ ->
                            muatDataCheckMesin()
                        }
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Final confirmation before deletion. It repeats the transaction number, check number and code
     * so the user sees exactly what will be sent.
     */
    private fun bukaDialogHapusDenganOtp(noTrx: String, idTrx: Int, waktuCheck: Int, otpCode: String) {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Hapus Transaksi 🗑️")
            .setMessage("Apakah Anda yakin ingin menghapus data check mesin:\n• No: $noTrx\n• Sesi: Check $waktuCheck\n• OTP: $otpCode\n\nStok boneka di cabang akan dikembalikan. Tindakan ini tidak dapat dibatalkan.")
            .setPositiveButton("Ya, Hapus") { _, _ ->
                eksekusiHapus(noTrx, idTrx, waktuCheck, otpCode)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Posts a "hapus" request that, unlike validation, also carries the transaction id and check
     * number next to the number and OTP. On success it shows the server message and reloads the
     * list. A server refusal is shown in a dialog, and a network error in a toast.
     */
    private fun eksekusiHapus(noTrx: String, idTrx: Int, waktuCheck: Int, otpCode: String) {
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Menghapus transaksi check mesin...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_monitor_mesin.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val reqJson = JSONObject().apply {
                    put("action", "hapus")
                    put("user_id", userId)
                    put("id", idTrx)
                    put("no_transaksi", noTrx)
                    put("waktu_check", waktuCheck)
                    put("otp_code", otpCode)
                }

                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(reqJson.toString())
                wr.flush()
                wr.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val resStr = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(resStr)
                runOnUiThread {
                    progressDialog.dismiss()
                    if (resJson.optBoolean("success")) {
                        val successMsg = resJson.optString("message", "Berhasil dihapus")
                        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
                        // Reloads so the deleted card disappears. loadSeq protects this reload
                        // from any older list reply still in flight.
                        muatDataCheckMesin()
                    } else {
                        val errorMsg = resJson.optString("message", "Gagal menghapus")
                        AlertDialog.Builder(this@CheckMesinActivity)
                            .setTitle("Peringatan")
                            .setMessage(errorMsg)
                            .setPositiveButton("Mengerti", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Only a RESULT_OK reply to the edit request reloads the list. A cancelled edit or any other
     * request code leaves the cards unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_EDIT_CHECK && resultCode == RESULT_OK) {
            muatDataCheckMesin()
        }
    }

    /**
     * Puts the text on the clipboard as a plain-text clip, replacing the current primary clip, and
     * then confirms with a toast.
     */
    private fun copyToClipboard(text: String, toastMsg: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is always "OTP Code". The toastMsg parameter is only used as the toast
        // message.
        val clip = ClipData.newPlainText("OTP Code", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 14dp at density
     * 2.75 gives 38.5, which becomes 38px, and 1dp at density 0.75 becomes 0px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
