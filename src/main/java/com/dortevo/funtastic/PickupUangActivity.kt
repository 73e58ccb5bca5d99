/*
 * Shows one user's money-pickup records as cards, with filter tabs per pickup slot, summary totals
 * and an OTP-gated edit and delete flow. Every server exchange is a JSON POST to one endpoint
 * under baseApiUrl. The "action" field (list, verify_otp, ajukan_izin, hapus) tells the requests
 * apart. Each runs on a worker thread and applies its result on the UI thread through
 * runOnUiThread. muatDataPickupUang fetches the data, and renderSummary and renderItemList fill
 * the screen, using createCardPickup for each card. Card buttons go through bukaDialogOtp to
 * prosesValidasiOtp, which either opens NativePickupActivity for editing (reloaded through
 * onActivityResult) or deletes through bukaDialogHapusDenganOtp, while bukaDialogPengajuanIzin and
 * kirimPengajuanIzin ask for a new OTP.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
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
import android.widget.Button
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
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cards are rebuilt from scratch on every load rather than updated in place, so anything on a
 * card, such as its OTP section, always reflects the latest server response and nothing carries
 * over between loads.
 */
class PickupUangActivity : AppCompatActivity() {

    /**
     * Read from shared preferences in onCreate, with 0 when no user_id is stored, and sent
     * unchanged as user_id in every request payload built below.
     */
    private var userId: Int = 0
    /**
     * Passed to startActivityForResult when the edit screen opens; onActivityResult reloads the
     * list only when this same code comes back with RESULT_OK.
     */
    private val REQ_EDIT_PICKUP = 101
    /**
     * Overwritten in onCreate before any request is built; every request URL is this value
     * followed by "/api_pickup_uang.php", so it must not end with a slash.
     */
    private var baseApiUrl: String = "https://server.example"

    /**
     * Sent as "jenis" in the list request only when non-empty. updateTabStyles compares it with
     * each tab's value to choose the highlighted tab, so these strings must match the tab values
     * exactly.
     */
    private var selectedJenisFilter: String = "" // "" = All, "Pickup 1", "Pickup 2", "Pickup 3"
    // Only the newest list load may fill the screen; an older reply arriving later is dropped.
    private var loadSeq = 0

    // Views
    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: ImageButton
    private lateinit var tvSubHeader: TextView
    private lateinit var btnFilterAll: Button
    private lateinit var btnFilterPickup1: Button
    private lateinit var btnFilterPickup2: Button
    private lateinit var btnFilterPickup3: Button
    private lateinit var tvPickupCabangTanggal: TextView
    private lateinit var badgePickupMesinCount: TextView
    private lateinit var tvPickupTotalNominal: TextView
    private lateinit var tvPickup1Total: TextView
    private lateinit var tvPickup2Total: TextView
    private lateinit var tvPickup3Total: TextView
    private lateinit var tvPickupDataCount: TextView
    /**
     * progressLoading and layoutEmpty are toggled by every load, and containerCards holds the
     * generated cards and is emptied at the start of each load.
     */
    private lateinit var progressLoading: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var containerCards: LinearLayout

    /**
     * Order matters here: the theme call comes before super.onCreate and setContentView, initViews
     * must bind every lateinit view before setupFilterTabs and muatDataPickupUang touch them, and
     * baseApiUrl is settled before the first request is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup_uang)

        val sharedPrefs = getSharedPreferences("FuntasticPrefs", MODE_PRIVATE)
        userId = sharedPrefs.getInt("user_id", 0)
        
        // Grab base URL from intent or prefs
        baseApiUrl = intent.getStringExtra("base_url") ?: sharedPrefs.getString("base_url", "https://server.example") ?: "https://server.example"
        
        if (baseApiUrl.startsWith("http://")) {
            baseApiUrl = baseApiUrl.replaceFirst("http://", "https://")
        }
        if (baseApiUrl.endsWith("/")) {
            baseApiUrl = baseApiUrl.dropLast(1)
        }

        initViews()
        setupFilterTabs()
        muatDataPickupUang()
    }

    /**
     * Binds every view field; reading any lateinit view before this runs throws
     * UninitializedPropertyAccessException. The refresh button reloads with the current filter
     * kept, and back finishes without setting a result.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBackPickupUang)
        btnRefresh = findViewById(R.id.btnRefreshPickupUang)
        tvSubHeader = findViewById(R.id.tvSubHeaderPickupUang)
        btnFilterAll = findViewById(R.id.btnFilterAllPickup)
        btnFilterPickup1 = findViewById(R.id.btnFilterPickup1)
        btnFilterPickup2 = findViewById(R.id.btnFilterPickup2)
        btnFilterPickup3 = findViewById(R.id.btnFilterPickup3)
        tvPickupCabangTanggal = findViewById(R.id.tvPickupCabangTanggal)
        badgePickupMesinCount = findViewById(R.id.badgePickupMesinCount)
        tvPickupTotalNominal = findViewById(R.id.tvPickupTotalNominal)
        tvPickup1Total = findViewById(R.id.tvPickup1Total)
        tvPickup2Total = findViewById(R.id.tvPickup2Total)
        tvPickup3Total = findViewById(R.id.tvPickup3Total)
        tvPickupDataCount = findViewById(R.id.tvPickupDataCount)
        progressLoading = findViewById(R.id.progressLoadingPickup)
        layoutEmpty = findViewById(R.id.layoutEmptyPickup)
        containerCards = findViewById(R.id.containerPickupCards)

        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { muatDataPickupUang() }
    }

    /**
     * Styles the tabs once for the initial empty filter, so All starts highlighted. Each tab then
     * sets the filter, restyles and fetches again from the server: filtering happens on the server
     * side, not on cards already loaded.
     */
    private fun setupFilterTabs() {
        updateTabStyles()

        btnFilterAll.setOnClickListener {
            selectedJenisFilter = ""
            updateTabStyles()
            muatDataPickupUang()
        }

        btnFilterPickup1.setOnClickListener {
            selectedJenisFilter = "Pickup 1"
            updateTabStyles()
            muatDataPickupUang()
        }

        btnFilterPickup2.setOnClickListener {
            selectedJenisFilter = "Pickup 2"
            updateTabStyles()
            muatDataPickupUang()
        }

        btnFilterPickup3.setOnClickListener {
            selectedJenisFilter = "Pickup 3"
            updateTabStyles()
            muatDataPickupUang()
        }
    }

    /**
     * Highlights exactly one tab when selectedJenisFilter equals one of the four listed values;
     * any other string would leave all four in the unselected style. Only the unselected text gray
     * depends on ThemeHelper.isDarkMode.
     */
    private fun updateTabStyles() {
        val primaryGreen = Color.parseColor("#059669")
        val textGray = Color.parseColor(if (ThemeHelper.isDarkMode(this)) "#94A3B8" else "#64748B")
        val textWhite = Color.WHITE

        // Pairs each tab with the filter value it stands for; keep these in step with the values
        // set by the click handlers in setupFilterTabs.
        val buttons = listOf(
            Pair(btnFilterAll, ""),
            Pair(btnFilterPickup1, "Pickup 1"),
            Pair(btnFilterPickup2, "Pickup 2"),
            Pair(btnFilterPickup3, "Pickup 3")
        )

        for ((button, filterValue) in buttons) {
            if (selectedJenisFilter == filterValue) {
                button.backgroundTintList = ColorStateList.valueOf(primaryGreen)
                button.setTextColor(textWhite)
            } else {
                // Unselected tabs get a transparent tint, so only their text color sets them apart
                // from the background.
                button.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                button.setTextColor(textGray)
            }
        }
    }

    /**
     * Clears the old cards and shows the spinner on the UI thread before the network call, so a
     * reload never mixes stale cards with new ones. On success both the summary and the list are
     * rendered. On a server-reported failure, or on any exception (network error, timeout, or a
     * body JSONObject cannot parse), the spinner hides and the empty state shows.
     */
    private fun muatDataPickupUang() {
        progressLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        containerCards.removeAllViews()
        val seq = ++loadSeq

        // Network I/O must stay off the main thread, where Android throws
        // NetworkOnMainThreadException; views are touched only inside runOnUiThread.
        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_pickup_uang.php")
                conn = url.openConnection() as HttpURLConnection
                // Connecting and reading each give up after 8 seconds; a timeout surfaces as an
                // exception that reaches the catch block below.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                // doOutput must be set before the body is written through conn.outputStream below.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val payload = JSONObject().apply {
                    put("action", "list")
                    put("user_id", userId)
                    // With the All tab selected, jenis is left out of the payload entirely rather
                    // than sent as an empty string.
                    if (selectedJenisFilter.isNotEmpty()) {
                        put("jenis", selectedJenisFilter)
                    }
                }

                // OutputStreamWriter without a charset uses the platform default, which is UTF-8
                // on Android, matching the declared Content-Type.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                // For HTTP error statuses (400 and above), reading conn.inputStream throws an
                // IOException, so such responses land in the catch block and not in the success or
                // failure branch.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                conn.disconnect()

                // Parsing happens on the worker thread; a malformed body throws JSONException,
                // which is an Exception and is handled by the same catch block.
                val resJson = JSONObject(responseText)
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    progressLoading.visibility = View.GONE
                    // optBoolean gives false when "success" is missing or not boolean-like, so a
                    // response without it is handled as a failure.
                    if (resJson.optBoolean("success")) {
                        renderSummary(resJson)
                        // A missing items array becomes an empty one, which renderItemList turns
                        // into the empty state.
                        val items = resJson.optJSONArray("items") ?: JSONArray()
                        renderItemList(items)
                    } else {
                        val msg = resJson.optString("message", "Gagal memuat data")
                        Toast.makeText(this@PickupUangActivity, msg, Toast.LENGTH_SHORT).show()
                        layoutEmpty.visibility = View.VISIBLE
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    progressLoading.visibility = View.GONE
                    layoutEmpty.visibility = View.VISIBLE
                    Toast.makeText(this@PickupUangActivity, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * The header reads "<cabang> • <tanggal>", with "Cabang" when no branch is sent and nothing
     * after the bullet when no date is sent. The badge and totals are set only when a summary
     * object is present; otherwise they keep whatever they showed before.
     */
    private fun renderSummary(resJson: JSONObject) {
        val cabang = resJson.optString("cabang", "Cabang")
        val tanggal = resJson.optString("tanggal", "")
        tvPickupCabangTanggal.text = "$cabang • $tanggal"

        val summary = resJson.optJSONObject("summary")
        if (summary != null) {
            // Example: total_mesin 5 shows "5 Mesin", and a missing field shows "0 Mesin".
            val totalMesin = summary.optInt("total_mesin", 0)
            badgePickupMesinCount.text = "$totalMesin Mesin"

            // Totals are read as doubles and formatted by formatRupiah, which drops any fractional
            // part.
            val totalSemua = summary.optDouble("total_semua", 0.0)
            val t1 = summary.optDouble("total_pickup_1", 0.0)
            val t2 = summary.optDouble("total_pickup_2", 0.0)
            val t3 = summary.optDouble("total_pickup_3", 0.0)

            tvPickupTotalNominal.text = formatRupiah(totalSemua)
            tvPickup1Total.text = formatRupiah(t1)
            tvPickup2Total.text = formatRupiah(t2)
            tvPickup3Total.text = formatRupiah(t3)
        }
    }

    /**
     * Sets the count label even when there is nothing to show. Entries that are not JSON objects
     * are skipped but still counted: with three entries where one is a plain string, the label
     * says "3 Data" while two cards appear. The container is cleared again so it holds only this
     * response's cards.
     */
    private fun renderItemList(items: JSONArray) {
        val count = items.length()
        tvPickupDataCount.text = "$count Data"

        if (count == 0) {
            layoutEmpty.visibility = View.VISIBLE
            return
        }

        layoutEmpty.visibility = View.GONE
        containerCards.removeAllViews()

        for (i in 0 until count) {
            val item = items.optJSONObject(i) ?: continue
            val card = createCardPickup(item)
            containerCards.addView(card)
        }
    }

    /**
     * Builds one card in code from a list item. The card holds a header row, type and status
     * badges, a machine line, an amount box, notes and history, an OTP section chosen by
     * otp_state, and the edit and delete buttons. Every field has a default, so a sparse item
     * still renders. The button handlers capture the values read here and the item itself, which
     * later supplies the edit screen's extras.
     */
    private fun createCardPickup(item: JSONObject): View {
        val noTrx = item.optString("no_transaksi", "-")
        val idTrx = item.optInt("id", 0)
        // waktu_check is the pickup slot. It defaults to 1 and drives both the fallback jenis
        // label (for example "Pickup 1") and the badge text color below.
        val waktuCheck = item.optInt("waktu_check", 1)
        val jenisLabel = item.optString("jenis_label", "Pickup $waktuCheck")
        val tanggal = item.optString("tanggal", "")
        val waktu = item.optString("waktu", "")
        val kodeMesin = item.optString("kode_mesin", "-")
        val lokasiMesin = item.optString("lokasi_mesin", "-")
        val mesinId = item.optInt("mesin_id", 0)
        val jumlahPickup = item.optDouble("jumlah_pickup", 0.0)
        // Only the integer 1 counts as failed; any other value, including a missing field, renders
        // as success.
        val statusGagal = item.optInt("status_gagal", 0) == 1
        // Example: status_gagal 1 with no status_label shows "Gagal", and anything else without a
        // label shows "Selesai".
        val statusLabel = item.optString("status_label", if (statusGagal) "Gagal" else "Selesai")
        val keterangan = item.optString("keterangan", "-")
        val riwayatUser = item.optString("riwayat_user", "System")
        val riwayatUpdater = item.optString("riwayat_updater", "")
        // When true, both action buttons open an explanation dialog built from lock_reason instead
        // of starting the OTP flow.
        val isLocked = item.optBoolean("is_locked", false)
        val lockReason = item.optString("lock_reason", "")
        // Any state other than active, expired or pending, including the default none, adds no OTP
        // section to the card.
        val otpState = item.optString("otp_state", "none") // none | pending | active | expired
        val otpAksi = item.optString("otp_aksi", "") // edit | hapus
        val otpCode = item.optString("otp_code", "")
        val otpExpiredTime = item.optString("otp_expired_time", "")

        // 1. Parent CardView
        val card = CardView(this)
        val cardParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        cardParams.bottomMargin = dpToPx(14)
        card.layoutParams = cardParams
        // All sizes go through dpToPx, so corner radius, elevation and spacing scale with screen
        // density.
        card.radius = dpToPx(16).toFloat()
        card.cardElevation = dpToPx(2).toFloat()
        card.setCardBackgroundColor(Color.parseColor("#FFFFFF"))

        // 2. Vertical inner layout
        val verticalLayout = LinearLayout(this)
        verticalLayout.orientation = LinearLayout.VERTICAL
        verticalLayout.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))

        // 3. Top Row: No Transaksi & Tanggal
        val topRow = LinearLayout(this)
        topRow.orientation = LinearLayout.HORIZONTAL
        topRow.gravity = Gravity.CENTER_VERTICAL
        val topRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        topRowParams.bottomMargin = dpToPx(6)
        topRow.layoutParams = topRowParams

        val tvNoTrx = TextView(this)
        // Zero width with weight 1 makes the transaction number take all the space the date
        // leaves, which pushes the date to the right edge.
        val ntxParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        tvNoTrx.layoutParams = ntxParams
        tvNoTrx.text = "📄 $noTrx"
        tvNoTrx.setTextColor(Color.parseColor("#0F172A"))
        tvNoTrx.textSize = 13.5f
        tvNoTrx.typeface = Typeface.DEFAULT_BOLD

        val tvTanggal = TextView(this)
        // Date and time are joined with a space only when a time is present: tanggal "T" with
        // waktu "W" gives "T W", and an empty waktu gives just "T".
        tvTanggal.text = if (waktu.isNotEmpty()) "$tanggal $waktu" else tanggal
        tvTanggal.setTextColor(Color.parseColor("#64748B"))
        tvTanggal.textSize = 11f

        topRow.addView(tvNoTrx)
        topRow.addView(tvTanggal)
        verticalLayout.addView(topRow)

        // 4. Badge Row: Jenis Pickup & Status
        val badgeRow = LinearLayout(this)
        badgeRow.orientation = LinearLayout.HORIZONTAL
        badgeRow.gravity = Gravity.CENTER_VERTICAL
        val badgeRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        badgeRowParams.bottomMargin = dpToPx(10)
        badgeRow.layoutParams = badgeRowParams

        // Jenis Pickup Badge
        val tvJenis = TextView(this)
        val jenisParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        jenisParams.marginEnd = dpToPx(8)
        tvJenis.layoutParams = jenisParams
        tvJenis.text = "💵 $jenisLabel"

        // Slots 1 and 2 each get their own text color; every other value, including 3 or an
        // unexpected number, uses the third.
        val jenisColor = when (waktuCheck) {
            1 -> "#0284c7" // blue
            2 -> "#2563eb" // dark blue
            else -> "#7c3aed" // purple
        }
        tvJenis.setTextColor(Color.parseColor(jenisColor))
        tvJenis.textSize = 10.5f
        tvJenis.typeface = Typeface.DEFAULT_BOLD
        
        // The jenis badge always uses the same fill and border as the success status badge; only
        // its text color changes with the slot.
        val jenisBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#F0FDF4"))
            setStroke(dpToPx(1), Color.parseColor("#BBF7D0"))
            cornerRadius = dpToPx(6).toFloat()
        }
        tvJenis.background = jenisBg
        tvJenis.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))

        // Status Badge
        val tvStatus = TextView(this)
        tvStatus.text = statusLabel
        tvStatus.textSize = 10.5f
        tvStatus.typeface = Typeface.DEFAULT_BOLD

        // Badge colors follow the numeric statusGagal flag, not the text of statusLabel, so a
        // custom label still gets the color of its flag.
        if (statusGagal) {
            tvStatus.setTextColor(Color.parseColor("#DC2626"))
            val failBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FEF2F2"))
                setStroke(dpToPx(1), Color.parseColor("#FECACA"))
                cornerRadius = dpToPx(6).toFloat()
            }
            tvStatus.background = failBg
        } else {
            tvStatus.setTextColor(Color.parseColor("#16A34A"))
            val successBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#F0FDF4"))
                setStroke(dpToPx(1), Color.parseColor("#BBF7D0"))
                cornerRadius = dpToPx(6).toFloat()
            }
            tvStatus.background = successBg
        }
        tvStatus.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))

        badgeRow.addView(tvJenis)
        badgeRow.addView(tvStatus)
        verticalLayout.addView(badgeRow)

        // 5. Mesin Row
        val tvMesin = TextView(this)
        tvMesin.text = "🕹️ Mesin: $kodeMesin ($lokasiMesin)"
        tvMesin.setTextColor(Color.parseColor("#334155"))
        tvMesin.textSize = 12.5f
        tvMesin.typeface = Typeface.DEFAULT_BOLD
        tvMesin.setPadding(0, 0, 0, dpToPx(8))
        verticalLayout.addView(tvMesin)

        // 6. Separator or Nominal Section
        val nominalBox = LinearLayout(this)
        nominalBox.orientation = LinearLayout.VERTICAL
        nominalBox.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
        val nominalBoxParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        nominalBoxParams.bottomMargin = dpToPx(10)
        nominalBox.layoutParams = nominalBoxParams
        // Unlike the badges, this box gets its drawable from createRoundedDrawable, which takes
        // the corner radius already converted to pixels.
        nominalBox.background = createRoundedDrawable("#F8FAFC", "#E2E8F0", dpToPx(8))

        val tvNominalLabel = TextView(this)
        tvNominalLabel.text = "TOTAL SETORAN PICKUP"
        tvNominalLabel.setTextColor(Color.parseColor("#64748B"))
        tvNominalLabel.textSize = 10f
        tvNominalLabel.typeface = Typeface.DEFAULT_BOLD

        val tvNominalVal = TextView(this)
        tvNominalVal.text = formatRupiah(jumlahPickup)
        // The amount is drawn in the same failed or success color as the status badge.
        tvNominalVal.setTextColor(if (statusGagal) Color.parseColor("#DC2626") else Color.parseColor("#059669"))
        tvNominalVal.textSize = 18f
        tvNominalVal.typeface = Typeface.DEFAULT_BOLD
        tvNominalVal.setPadding(0, dpToPx(2), 0, 0)

        nominalBox.addView(tvNominalLabel)
        nominalBox.addView(tvNominalVal)
        verticalLayout.addView(nominalBox)

        // 7. Keterangan & Riwayat
        val tvKeterangan = TextView(this)
        tvKeterangan.text = "Catatan: $keterangan"
        tvKeterangan.setTextColor(Color.parseColor("#475569"))
        tvKeterangan.textSize = 11.5f
        tvKeterangan.setPadding(0, 0, 0, dpToPx(6))
        verticalLayout.addView(tvKeterangan)

        val tvRiwayat = TextView(this)
        // Example: riwayat_user "A" with riwayat_updater "B" gives "👤 Dibuat: A • Diedit: B"; with
        // an empty updater only the first part remains, and a missing user shows "System".
        val riwayatText = StringBuilder("👤 Dibuat: $riwayatUser")
        if (riwayatUpdater.isNotEmpty()) {
            riwayatText.append(" • Diedit: $riwayatUpdater")
        }
        tvRiwayat.text = riwayatText.toString()
        tvRiwayat.setTextColor(Color.parseColor("#94A3B8"))
        tvRiwayat.textSize = 10f
        tvRiwayat.setPadding(0, 0, 0, dpToPx(10))
        verticalLayout.addView(tvRiwayat)

        // 8. OTP State Info Section
        if (otpState == "active") {
            // Active state: the server has issued an OTP. The vertical box holds the approval line
            // with its expiry, then the code itself, then the copy and use buttons.
            val otpBox = LinearLayout(this)
            otpBox.orientation = LinearLayout.VERTICAL
            otpBox.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            val otpBoxParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            otpBoxParams.bottomMargin = dpToPx(10)
            otpBox.layoutParams = otpBoxParams
            otpBox.background = createRoundedDrawable("#f0fdf4", "#bbf7d0", dpToPx(8))

            // Approved Row
            val approvedRow = LinearLayout(this)
            approvedRow.orientation = LinearLayout.HORIZONTAL
            approvedRow.gravity = Gravity.CENTER_VERTICAL

            val tvApproved = TextView(this)
            val approvedParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            tvApproved.layoutParams = approvedParams
            // otpAksi is uppercased for display only; the use-button checks below still compare
            // against lowercase "edit" and "hapus".
            tvApproved.text = "✅ Disetujui: OTP ${otpAksi.uppercase()} AKTIF"
            tvApproved.setTextColor(Color.parseColor("#15803d"))
            tvApproved.textSize = 11.5f
            tvApproved.typeface = Typeface.DEFAULT_BOLD

            val tvExpiryTime = TextView(this)
            // The expiry text stays blank when the server sends no otp_expired_time.
            tvExpiryTime.text = if (otpExpiredTime.isNotEmpty()) "Berlaku s/d $otpExpiredTime WIB" else ""
            tvExpiryTime.setTextColor(Color.parseColor("#16a34a"))
            tvExpiryTime.textSize = 10f

            approvedRow.addView(tvApproved)
            approvedRow.addView(tvExpiryTime)
            otpBox.addView(approvedRow)

            val tvOtpCode = TextView(this)
            tvOtpCode.text = "KODE OTP: $otpCode"
            tvOtpCode.setTextColor(Color.parseColor("#047857"))
            tvOtpCode.textSize = 15f
            tvOtpCode.typeface = Typeface.DEFAULT_BOLD
            tvOtpCode.setPadding(0, dpToPx(4), 0, dpToPx(6))
            otpBox.addView(tvOtpCode)

            // Buttons copy & use
            val btnRow = LinearLayout(this)
            btnRow.orientation = LinearLayout.HORIZONTAL
            btnRow.gravity = Gravity.END
            val btnRowParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            btnRowParams.topMargin = dpToPx(4)
            btnRow.layoutParams = btnRowParams

            val btnSalin = Button(this)
            val salinParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(34))
            salinParams.marginEnd = dpToPx(6)
            btnSalin.layoutParams = salinParams
            btnSalin.text = "📋 Salin OTP"
            btnSalin.textSize = 11f
            btnSalin.setTextColor(Color.WHITE)
            btnSalin.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#059669"))
            // Copies the raw code under the clip label "OTP Code" and confirms with a toast that
            // includes the code.
            btnSalin.setOnClickListener { copyToClipboard(otpCode, "Kode OTP $otpCode berhasil disalin") }

            val btnPakai = Button(this)
            val pakaiParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(34))
            btnPakai.layoutParams = pakaiParams
            btnPakai.text = "⚡ Pakai OTP"
            btnPakai.textSize = 11f
            btnPakai.setTextColor(Color.WHITE)
            btnPakai.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563eb"))
            // Skips manual entry by passing the issued code on directly. Edit goes straight to
            // validation, and hapus first asks for confirmation. An otpAksi that is neither value
            // does nothing on tap.
            btnPakai.setOnClickListener {
                if (otpAksi == "edit") {
                    prosesValidasiOtp(noTrx, idTrx, waktuCheck, "edit", otpCode, item)
                } else if (otpAksi == "hapus") {
                    val confirmMsg = "Gunakan kode OTP $otpCode untuk menghapus transaksi $noTrx?"
                    // Validation starts only from the positive button; Batal just closes the
                    // dialog.
                    AlertDialog.Builder(this)
                        .setTitle("Konfirmasi Hapus")
                        .setMessage(confirmMsg)
                        .setPositiveButton("Ya, Hapus") { _, _ ->
                            prosesValidasiOtp(noTrx, idTrx, waktuCheck, "hapus", otpCode, item)
                        }
                        .setNegativeButton("Batal", null)
                        .show()
                }
            }

            btnRow.addView(btnSalin)
            btnRow.addView(btnPakai)
            otpBox.addView(btnRow)
            verticalLayout.addView(otpBox)

        } else if (otpState == "expired") {
            // Expired state: the retry button reuses the same aksi and opens the reason dialog
            // directly, skipping the code-entry dialog.
            val otpBox = LinearLayout(this)
            otpBox.orientation = LinearLayout.HORIZONTAL
            otpBox.gravity = Gravity.CENTER_VERTICAL
            otpBox.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
            val otpBoxParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            otpBoxParams.bottomMargin = dpToPx(10)
            otpBox.layoutParams = otpBoxParams
            otpBox.background = createRoundedDrawable("#fef2f2", "#fecaca", dpToPx(8))

            val tvExp = TextView(this)
            val expParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            tvExp.layoutParams = expParams
            tvExp.text = "⚠️ OTP ${otpAksi.uppercase()} Kadaluarsa"
            tvExp.setTextColor(Color.parseColor("#b91c1c"))
            tvExp.textSize = 11.5f
            tvExp.typeface = Typeface.DEFAULT_BOLD

            val btnAjukanUlang = Button(this)
            val ajukanParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(34))
            btnAjukanUlang.layoutParams = ajukanParams
            btnAjukanUlang.text = "🔄 Ajukan Ulang"
            btnAjukanUlang.textSize = 11f
            btnAjukanUlang.setTextColor(Color.WHITE)
            btnAjukanUlang.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#dc2626"))
            btnAjukanUlang.setOnClickListener { bukaDialogPengajuanIzin(noTrx, waktuCheck, otpAksi) }

            otpBox.addView(tvExp)
            otpBox.addView(btnAjukanUlang)
            verticalLayout.addView(otpBox)

        } else if (otpState == "pending") {
            // Pending state only shows information and adds no button; the card changes only after
            // a later reload brings a new otp_state.
            val otpBox = LinearLayout(this)
            otpBox.orientation = LinearLayout.HORIZONTAL
            otpBox.gravity = Gravity.CENTER_VERTICAL
            otpBox.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            val otpBoxParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            otpBoxParams.bottomMargin = dpToPx(10)
            otpBox.layoutParams = otpBoxParams
            otpBox.background = createRoundedDrawable("#fefce8", "#fef08a", dpToPx(8))

            val tvPend = TextView(this)
            tvPend.text = "⏳ Menunggu Persetujuan ${otpAksi.uppercase()} Pusat..."
            tvPend.setTextColor(Color.parseColor("#a16207"))
            tvPend.textSize = 11.5f
            tvPend.typeface = Typeface.DEFAULT_BOLD

            otpBox.addView(tvPend)
            verticalLayout.addView(otpBox)
        }

        // 9. Action Buttons (Edit / Hapus) - Row horizontal layout, size 40dp
        val actionRow = LinearLayout(this)
        // Both buttons have zero width and weight 1, so they split the row equally, with 6 dp of
        // margin on each side of the middle.
        actionRow.orientation = LinearLayout.HORIZONTAL
        actionRow.gravity = Gravity.END
        val actionRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        actionRow.layoutParams = actionRowParams

        // Btn Edit
        val btnEdit = Button(this)
        val btnEditParams = LinearLayout.LayoutParams(0, dpToPx(40), 1.0f)
        btnEditParams.marginEnd = dpToPx(6)
        btnEdit.layoutParams = btnEditParams
        btnEdit.textSize = 12f
        btnEdit.typeface = Typeface.DEFAULT_BOLD

        // Locked buttons stay enabled so a tap can explain the lock; they only look disabled
        // because of their gray colors.
        if (isLocked) {
            btnEdit.isEnabled = true
            btnEdit.text = "✏️ Edit (Terkunci)"
            btnEdit.setTextColor(Color.parseColor("#94A3B8"))
            btnEdit.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
            // An empty lock_reason falls back to a generic sentence in the dialog.
            btnEdit.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("Transaksi Terkunci 🔒")
                    .setMessage(lockReason.ifEmpty { "Data tidak dapat diedit." })
                    .setPositiveButton("Mengerti", null)
                    .show()
            }
        } else {
            btnEdit.isEnabled = true
            btnEdit.text = "✏️ Edit (OTP)"
            btnEdit.setTextColor(Color.WHITE)
            btnEdit.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6"))
            // This path always opens the entry dialog with an empty code, even when an active OTP
            // exists; only the active section's use button sends the issued code without typing.
            btnEdit.setOnClickListener {
                // Launch dialog OTP untuk Edit
                bukaDialogOtp(noTrx, idTrx, waktuCheck, "edit", otpCode = "", itemJson = item)
            }
        }

        // Btn Hapus
        val btnHapus = Button(this)
        val btnHapusParams = LinearLayout.LayoutParams(0, dpToPx(40), 1.0f)
        btnHapusParams.marginStart = dpToPx(6)
        btnHapus.layoutParams = btnHapusParams
        btnHapus.textSize = 12f
        btnHapus.typeface = Typeface.DEFAULT_BOLD

        if (isLocked) {
            btnHapus.isEnabled = true
            btnHapus.text = "🗑️ Hapus (Terkunci)"
            btnHapus.setTextColor(Color.parseColor("#94A3B8"))
            btnHapus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
            btnHapus.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("Transaksi Terkunci 🔒")
                    .setMessage(lockReason.ifEmpty { "Data tidak dapat dihapus." })
                    .setPositiveButton("Mengerti", null)
                    .show()
            }
        } else {
            btnHapus.isEnabled = true
            btnHapus.text = "🗑️ Hapus (OTP)"
            btnHapus.setTextColor(Color.WHITE)
            btnHapus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"))
            // Delete opens the same entry dialog. The confirmation dialog exists only on the
            // active-OTP shortcut; here a typed code goes from validation straight to deletion.
            btnHapus.setOnClickListener {
                // Launch dialog OTP untuk Hapus
                bukaDialogOtp(noTrx, idTrx, waktuCheck, "hapus", otpCode = "", itemJson = item)
            }
        }

        actionRow.addView(btnEdit)
        actionRow.addView(btnHapus)
        verticalLayout.addView(actionRow)

        // CardView is a FrameLayout, so every row has to live inside verticalLayout, the card's
        // single child.
        card.addView(verticalLayout)
        return card
    }

    /**
     * radius is taken as pixels, so callers pass dpToPx values, while the stroke width is
     * converted here and is always 1 dp.
     */
    private fun createRoundedDrawable(bgColor: String, strokeColor: String, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(bgColor))
            setStroke(dpToPx(1), Color.parseColor(strokeColor))
            cornerRadius = radius.toFloat()
        }
    }

    // 1. Dialog Input OTP
    private fun bukaDialogOtp(noTrx: String, idTrx: Int, waktuCheck: Int, aksi: String, otpCode: String = "", itemJson: JSONObject? = null) {
        // Builds the code-entry dialog, titled Edit only for "edit" and Hapus for any other aksi.
        // It leads either to validation with the typed code or to the OTP request dialog.
        val judulAksi = if (aksi == "edit") "Edit" else "Hapus"
        
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(16))
        }

        val tvInfo = TextView(this).apply {
            text = "Masukkan kode 6 digit OTP dari Pusat untuk $judulAksi transaksi:\n$noTrx"
            setTextColor(Color.parseColor("#475569"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpToPx(16))
        }

        // Numeric input with LengthFilter(6) caps entry at six characters, and the submit handler
        // demands exactly six. A non-empty otpCode pre-fills the field.
        val etOtp = EditText(this).apply {
            hint = "6 Digit OTP"
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#1e293b"))
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
            if (otpCode.isNotEmpty()) {
                setText(otpCode)
            }
        }

        val tvAjukanBaru = TextView(this).apply {
            text = "Belum punya OTP? Ajukan Izin ke Pusat"
            setTextColor(Color.parseColor("#3b82f6"))
            textSize = 12f
            gravity = Gravity.CENTER
            paint.isUnderlineText = true
            setPadding(0, dpToPx(16), 0, dpToPx(8))
        }

        layout.addView(tvInfo)
        layout.addView(etOtp)
        layout.addView(tvAjukanBaru)

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Masukkan Kode OTP ($judulAksi)")
            .setView(layout)
            .setPositiveButton("Validasi OTP", null)
            .setNegativeButton("Batal", null)
            .create()

        // Dismisses this dialog before opening the request dialog, so only one dialog shows at a
        // time.
        tvAjukanBaru.setOnClickListener {
            alertDialog.dismiss()
            bukaDialogPengajuanIzin(noTrx, waktuCheck, aksi)
        }

        // The positive button was created with a null listener and is rewired once the dialog is
        // shown, so an invalid entry can show a toast while the dialog stays open; a listener
        // passed to the builder would dismiss it first.
        alertDialog.setOnShowListener {
            val btnPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPos.setOnClickListener {
                val otpInput = etOtp.text.toString().trim()
                // Only the length is checked: "12345" is rejected with a toast and the dialog
                // stays open, while six digits close it and start validation.
                if (otpInput.length != 6) {
                    Toast.makeText(this, "Harap masukkan 6 digit angka OTP", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                alertDialog.dismiss()
                prosesValidasiOtp(noTrx, idTrx, waktuCheck, aksi, otpInput, itemJson)
            }
        }
        alertDialog.show()
    }

    // 2. Proses validasi OTP ke server atau buka Activity Edit
    private fun prosesValidasiOtp(noTrx: String, idTrx: Int, waktuCheck: Int, aksi: String, code: String, itemJson: JSONObject? = null) {
        // Sends verify_otp with the transaction number, aksi and code. The progress dialog cannot
        // be cancelled and blocks input until the worker reports back. On success, edit opens
        // NativePickupActivity and hapus moves to deletion with the same code. Failures show the
        // server's message, or a default, in a dialog.
        val progress = ProgressDialog(this).apply {
            setMessage("Memvalidasi OTP...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                // Same endpoint, timeouts and content type as the list request; only the payload's
                // action and fields differ.
                val url = URL("$baseApiUrl/api_pickup_uang.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val payload = JSONObject().apply {
                    put("action", "verify_otp")
                    put("user_id", userId)
                    put("no_transaksi", noTrx)
                    put("aksi", aksi)
                    put("otp_code", code)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(responseText)
                runOnUiThread {
                    progress.dismiss()
                    if (resJson.optBoolean("success")) {
                        if (aksi == "edit") {
                            Toast.makeText(this@PickupUangActivity, "OTP Valid! Membuka form edit...", Toast.LENGTH_SHORT).show()
                            // Bawa data ke NativePickupActivity dalam mode edit
                            val intent = Intent(this@PickupUangActivity, NativePickupActivity::class.java)
                            // idTrx goes as edit_id, and the transaction number, validated code
                            // and slot go under their own keys, so the edit screen receives the
                            // exact code that passed verification.
                            intent.putExtra("is_edit_mode", true)
                            intent.putExtra("edit_id", idTrx)
                            intent.putExtra("no_transaksi", noTrx)
                            intent.putExtra("otp_code", code)
                            intent.putExtra("waktu_check", waktuCheck)
                            
                            // Without itemJson only the identity extras are sent; when it is
                            // present, the machine, amount, status and notes come from the item
                            // captured when the card was built.
                            if (itemJson != null) {
                                intent.putExtra("mesin_id", itemJson.optInt("mesin_id", 0))
                                intent.putExtra("kode_mesin", itemJson.optString("kode_mesin", "-"))
                                intent.putExtra("lokasi_mesin", itemJson.optString("lokasi_mesin", "-"))
                                intent.putExtra("jumlah_pickup", itemJson.optDouble("jumlah_pickup", 0.0))
                                intent.putExtra("status_gagal", itemJson.optInt("status_gagal", 0))
                                intent.putExtra("keterangan", itemJson.optString("keterangan", ""))
                            }
                            // The result comes back through onActivityResult, matched by
                            // REQ_EDIT_PICKUP.
                            startActivityForResult(intent, REQ_EDIT_PICKUP)
                        } else if (aksi == "hapus") {
                            // Langsung jalankan penghapusan menggunakan kode OTP yang valid
                            bukaDialogHapusDenganOtp(noTrx, idTrx, waktuCheck, code)
                        }
                    } else {
                        // Shows the server's reason when one is given, otherwise a fixed
                        // invalid-code message; the user can start again from the card.
                        val msg = resJson.optString("message", "Kode OTP tidak valid")
                        AlertDialog.Builder(this@PickupUangActivity)
                            .setTitle("Gagal Validasi")
                            .setMessage(msg)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progress.dismiss()
                    Toast.makeText(this@PickupUangActivity, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    // 3. Dialog Pengajuan Izin OTP
    private fun bukaDialogPengajuanIzin(noTrx: String, waktuCheck: Int, aksi: String) {
        // Asks for a written reason before requesting an OTP for edit or hapus. The builder's
        // positive listener runs after the dialog has closed, so an empty reason only shows a
        // toast and nothing is sent.
        val judulAksi = if (aksi == "edit") "Edit" else "Hapus"
        val etAlasan = EditText(this).apply {
            hint = "Tuliskan alasan lengkap pengajuan..."
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(8))
            addView(etAlasan)
        }

        AlertDialog.Builder(this)
            .setTitle("Ajukan Izin $judulAksi ke Pusat")
            .setMessage("Transaksi:\n$noTrx")
            .setView(container)
            .setPositiveButton("Kirim Pengajuan") { _, _ ->
                val alasan = etAlasan.text.toString().trim()
                // Whitespace-only input is trimmed to empty and rejected the same way.
                if (alasan.isEmpty()) {
                    Toast.makeText(this, "Alasan pengajuan wajib diisi!", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                kirimPengajuanIzin(noTrx, waktuCheck, aksi, alasan)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    // 4. HTTP Pengajuan Izin
    private fun kirimPengajuanIzin(noTrx: String, waktuCheck: Int, aksi: String, alasan: String) {
        // Sends ajukan_izin with the transaction number, slot, aksi and reason. On success a
        // dialog confirms the request, and the list reloads only when its OK button is pressed,
        // which is how the card picks up its new pending state. Server refusals show the returned
        // message.
        val progress = ProgressDialog(this).apply {
            setMessage("Mengirim pengajuan izin...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                // Same request setup as every other call here; only the payload differs.
                val url = URL("$baseApiUrl/api_pickup_uang.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val payload = JSONObject().apply {
                    put("action", "ajukan_izin")
                    put("user_id", userId)
                    put("no_transaksi", noTrx)
                    put("waktu_check", waktuCheck)
                    put("aksi", aksi)
                    put("alasan", alasan)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(responseText)
                runOnUiThread {
                    progress.dismiss()
                    if (resJson.optBoolean("success")) {
                        AlertDialog.Builder(this@PickupUangActivity)
                            .setTitle("Pengajuan Terkirim ✅")
                            .setMessage("Pengajuan izin $aksi untuk transaksi $noTrx telah dikirim ke Pusat.\n\nSilakan tunggu persetujuan.")
                            .setPositiveButton("OK") { _, _ ->
                                muatDataPickupUang()
                            }
                            .show()
                    } else {
                        val msg = resJson.optString("message", "Gagal mengirim pengajuan")
                        AlertDialog.Builder(this@PickupUangActivity)
                            .setTitle("Pemberitahuan")
                            .setMessage(msg)
                            .setPositiveButton("Tutup", null)
                            .show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progress.dismiss()
                    Toast.makeText(this@PickupUangActivity, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    // 5. Hapus transaksi dengan OTP
    private fun bukaDialogHapusDenganOtp(noTrx: String, idTrx: Int, waktuCheck: Int, otpCode: String) {
        // Sends hapus with the transaction number, slot and the code already accepted by
        // verify_otp; the server checks again, so a refusal here still shows its message in a
        // dialog. Success shows the server's message, defaulting to "Berhasil dihapus", and
        // reloads the list so the deleted card disappears.
        val progress = ProgressDialog(this).apply {
            setMessage("Menghapus transaksi Pickup Uang...")
            setCancelable(false)
            show()
        }

        thread {
            var conn: HttpURLConnection? = null
            try {
                // Same endpoint and timeouts as the other calls.
                val url = URL("$baseApiUrl/api_pickup_uang.php")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val payload = JSONObject().apply {
                    put("action", "hapus")
                    put("user_id", userId)
                    put("no_transaksi", noTrx)
                    put("waktu_check", waktuCheck)
                    put("otp_code", otpCode)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val responseText = reader.readText()
                reader.close()
                conn.disconnect()

                val resJson = JSONObject(responseText)
                runOnUiThread {
                    progress.dismiss()
                    if (resJson.optBoolean("success")) {
                        Toast.makeText(this@PickupUangActivity, resJson.optString("message", "Berhasil dihapus"), Toast.LENGTH_SHORT).show()
                        muatDataPickupUang()
                    } else {
                        val msg = resJson.optString("message", "Gagal menghapus")
                        AlertDialog.Builder(this@PickupUangActivity)
                            .setTitle("Peringatan")
                            .setMessage(msg)
                            .setPositiveButton("Mengerti", null)
                            .show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progress.dismiss()
                    Toast.makeText(this@PickupUangActivity, "Kesalahan jaringan: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Only a RESULT_OK from the edit screen triggers a reload; a cancelled edit leaves the current
     * cards as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_EDIT_PICKUP && resultCode == Activity.RESULT_OK) {
            muatDataPickupUang()
        }
    }

    /**
     * Puts the text on the system clipboard as plain text under the label "OTP Code", replacing
     * any earlier clip, then shows the given toast.
     */
    private fun copyToClipboard(text: String, toastMsg: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("OTP Code", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates toward zero and groups digits the Indonesian way: 1500000.75 becomes 1500000 and
     * prints "Rp 1.500.000", and 0.0 prints "Rp 0".
     */
    private fun formatRupiah(number: Double): String {
        val localeID = Locale("id", "ID")
        val numberFormat = NumberFormat.getNumberInstance(localeID)
        return "Rp " + numberFormat.format(number.toLong())
    }

    /**
     * Truncates rather than rounds: at density 2.75, 14 dp gives 38.5 and returns 38, and 1 dp
     * gives 2.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
