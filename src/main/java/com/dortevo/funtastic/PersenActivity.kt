/*
 * Shows a branch's persen transactions from api_persen.php as cards built in code, with a local
 * text search, and lets the user edit or delete a record through an OTP code or request one.
 * muatDataPersen fetches the list on a worker thread and stores it in allPersenItems on the UI
 * thread. filterDanRenderCards narrows that list into filteredPersenItems for renderCards. Editing
 * runs eksekusiPakaiOtpEdit, then bukaDialogEditPersen, then eksekusiSimpanEditPersen; deletion
 * and permission requests post JSON and reload on success. Camera and gallery results arrive in
 * handleImageUri, which writes the photo fields the open edit dialog registered.
 */
package com.dortevo.funtastic

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Holds session values read in onCreate, the full and filtered item lists, and photo state shared
 * between the edit dialog and the activity result callbacks. Every network call runs on a thread
 * started with kotlin.concurrent.thread, and UI updates from those threads go through
 * runOnUiThread.
 */
class PersenActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and only read here, for the base URL and the session values; nothing in
     * this class writes to it.
     */
    private lateinit var pref: SharedPreferences
    /**
     * Ends with a slash after onCreate, so endpoint names and relative photo paths can be appended
     * directly, as in base plus api_persen.php.
     */
    private var baseApiUrl: String = ""
    /**
     * Session values from the preferences; missing keys give 0 or empty strings, which are sent as
     * they are. userId goes with the list, edit, delete and request calls, while cabangId is sent
     * only with the list GET.
     */
    private var userId: Int = 0
    private var username: String = ""
    private var cabangId: Int = 0
    /**
     * Shown in the sub header and used as the fallback when the list response has no cabang field.
     */
    private var cabangNama: String = ""

    private lateinit var btnBack: TextView
    private lateinit var tvSubHeader: TextView
    private lateinit var btnRefresh: ImageButton
    private lateinit var etSearch: EditText

    /**
     * Summary views filled from the list response, except tvDataCount, which counts the filtered
     * items instead of using the server summary.
     */
    private lateinit var tvCabangTanggal: TextView
    private lateinit var badgeMesinCount: TextView
    private lateinit var tvTotalNominal: TextView
    private lateinit var tvDataCount: TextView
    private lateinit var progressLoading: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var containerCards: LinearLayout

    /**
     * Items from the last successful load; both written and read on the UI thread, so the search
     * watcher and the loader never touch it at the same time.
     */
    private val allPersenItems = mutableListOf<JSONObject>()
    /**
     * Result of the current search, cleared and refilled on every filter and handed to renderCards
     * as the list to draw.
     */
    private val filteredPersenItems = mutableListOf<JSONObject>()

    // Foto Persen state
    private var currentFotoDialogImageView: ImageView? = null
    /**
     * Views of the open edit dialog, set by bukaDialogEditPersen and nulled by its dismiss
     * listener; handleImageUri updates them when a picked image arrives, and while they are null
     * that update does nothing.
     */
    private var currentFotoDialogContainer: LinearLayout? = null
    /**
     * New photo chosen in the edit dialog, already scaled and rotated; reset to null each time the
     * dialog opens and turned into Base64 only when saving.
     */
    private var selectedFotoPersenBitmap: Bitmap? = null
    /**
     * True after the user removes the existing photo in the edit dialog; a later pick sets it back
     * to false. It feeds both the save check and the hapus_foto field.
     */
    private var isFotoDihapus = false
    /**
     * Content URI of the camera temp file, set in bukaKamera just before launching so the result
     * callback knows which file to read.
     */
    private var cameraTempUri: Uri? = null

    /**
     * TakePicture writes into the URI given to launch and reports only a success flag, so the
     * image is read back from cameraTempUri. The launchers are property initializers because
     * registration has to happen before the activity is started.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) cameraTempUri?.let { handleImageUri(it) }
    }

    /**
     * GetContent delivers a null URI when the user backs out of the picker, and that case is
     * ignored.
     */
    private val pickGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) handleImageUri(uri)
    }

    /**
     * Order matters: the base URL and session must be read before initViews uses cabangNama, views
     * must be bound before listeners attach, and muatDataPersen touches the progress and container
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_persen)

        pref = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        // An intent extra takes precedence over the stored preference value.
        baseApiUrl = intent.getStringExtra("base_url") ?: pref.getString("base_url", "http://192.168.1.1/kelola/") ?: ""
        // A base URL without a trailing slash gets one, so appending api_persen.php yields a
        // separate path segment instead of gluing the names together.
        if (!baseApiUrl.endsWith("/")) baseApiUrl += "/"
        
        userId = pref.getInt("user_id", 0)
        username = pref.getString("username", "") ?: ""
        cabangId = pref.getInt("cabang_id", 0)
        cabangNama = pref.getString("nama_cabang", "Cabang") ?: "Cabang"

        initViews()
        setupListeners()
        muatDataPersen()
    }

    /**
     * Binds the layout views into the lateinit fields; reading any of those fields before this
     * runs throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBackPersen)
        tvSubHeader = findViewById(R.id.tvSubHeaderPersen)
        btnRefresh = findViewById(R.id.btnRefreshPersen)
        etSearch = findViewById(R.id.etSearchPersen)

        tvCabangTanggal = findViewById(R.id.tvPersenCabangTanggal)
        badgeMesinCount = findViewById(R.id.badgePersenMesinCount)
        tvTotalNominal = findViewById(R.id.tvPersenTotalNominal)
        tvDataCount = findViewById(R.id.tvPersenDataCount)
        progressLoading = findViewById(R.id.progressLoadingPersen)
        layoutEmpty = findViewById(R.id.layoutEmptyPersen)
        containerCards = findViewById(R.id.containerCardsPersen)

        // Set once from the stored branch name; the list response updates tvCabangTanggal rather
        // than this header.
        tvSubHeader.text = "Cabang: $cabangNama • Standar Emas OTP"
    }

    /**
     * Back closes the activity and refresh reloads from the server; the search box refilters the
     * already loaded items without a network call.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { muatDataPersen() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs in onTextChanged, so each keystroke rebuilds the whole card list
                // from allPersenItems.
                filterDanRenderCards(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Loads the list for the current user and branch. The UI is cleared and a spinner shown first;
     * the GET runs on a worker thread with 10 second connect and read timeouts. On success the
     * items replace allPersenItems and are refiltered with the current search text. On a false
     * success flag, a non-200 status or an exception, a toast is shown and the empty state drawn.
     */
    private fun muatDataPersen() {
        progressLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        // Clearing up front keeps stale cards from showing during the load; renderCards clears
        // again before drawing.
        containerCards.removeAllViews()

        // Network I/O runs off the main thread, where Android would throw
        // NetworkOnMainThreadException; every view change from here is posted with runOnUiThread.
        thread {
            try {
                // Both ids are Ints, so the query needs no encoding, e.g.
                // action=list&user_id=7&cabang_id=3.
                val params = "action=list&user_id=$userId&cabang_id=$cabangId"
                val url = URL("${baseApiUrl}api_persen.php?$params")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Only HTTP 200 is parsed; any other status leads to the Server error toast. The
                // body is read whole before parsing.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    // A body that is not a JSON object makes this throw, which lands in the catch
                    // below and shows as a connection failure toast.
                    val jsonRes = JSONObject(response)
                    if (jsonRes.optBoolean("success", false)) {
                        val cabangNamaRes = jsonRes.optString("cabang", cabangNama)
                        val tanggalRes = jsonRes.optString("tanggal", "-")
                        val summaryObj = jsonRes.optJSONObject("summary")
                        // A missing summary object gives 0 machines and the Rp 0 text instead of
                        // failing.
                        val totalMesin = summaryObj?.optInt("total_mesin", 0) ?: 0
                        val totalPersenFormat = summaryObj?.optString("total_persen_format", "Rp 0") ?: "Rp 0"
                        // Taken here on the worker thread but copied into allPersenItems only
                        // inside runOnUiThread.
                        val itemsArr = jsonRes.optJSONArray("items")

                        runOnUiThread {
                            // Filled on the UI thread, which the search filter reads it from.
                            allPersenItems.clear()
                            if (itemsArr != null) {
                                for (i in 0 until itemsArr.length()) {
                                    allPersenItems.add(itemsArr.getJSONObject(i))
                                }
                            }
                            tvCabangTanggal.text = "Cabang: $cabangNamaRes • Tanggal: $tanggalRes"
                            badgeMesinCount.text = "$totalMesin Mesin"
                            tvTotalNominal.text = totalPersenFormat

                            // Reapplies whatever is already in the search box, so a refresh keeps
                            // the user's filter; this call also updates tvDataCount.
                            filterDanRenderCards(etSearch.text.toString())
                            progressLoading.visibility = View.GONE
                        }
                    } else {
                        // The server's own message is shown when present, otherwise the fixed
                        // fallback text.
                        val msg = jsonRes.optString("message", "Gagal memuat data persen")
                        runOnUiThread {
                            progressLoading.visibility = View.GONE
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            // Draws only the empty state; allPersenItems and tvDataCount keep
                            // their previous values, so typing in the search box afterwards shows
                            // the earlier items again.
                            renderCards(emptyList())
                        }
                    }
                } else {
                    runOnUiThread {
                        progressLoading.visibility = View.GONE
                        Toast.makeText(this, "Server error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                        renderCards(emptyList())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    progressLoading.visibility = View.GONE
                    // Covers network errors, timeouts and JSON parse errors alike; a null
                    // e.message appears as the text null in the toast.
                    Toast.makeText(this, "Gagal koneksi: ${e.message}", Toast.LENGTH_SHORT).show()
                    renderCards(emptyList())
                }
            }
        }
    }

    /**
     * Trims and lowercases the query, then keeps items whose kode_mesin, lokasi_mesin,
     * no_transaksi or keterangan contains it. Example: the query " A12 " becomes "a12" and matches
     * an item whose kode_mesin is "MSN-A12". A blank query copies every item unchanged.
     */
    private fun filterDanRenderCards(query: String) {
        // Kotlin lowercase() uses the invariant locale, as do the field conversions below, so
        // matches do not depend on the device language.
        val q = query.trim().lowercase()
        filteredPersenItems.clear()

        if (q.isEmpty()) {
            filteredPersenItems.addAll(allPersenItems)
        } else {
            for (item in allPersenItems) {
                val kodeMesin = item.optString("kode_mesin", "").lowercase()
                val lokasiMesin = item.optString("lokasi_mesin", "").lowercase()
                val noTrx = item.optString("no_transaksi", "").lowercase()
                val keterangan = item.optString("keterangan", "").lowercase()

                // Plain substring match, so "a1" also matches "xa12"; missing fields read as empty
                // strings and cannot match a non-empty query.
                if (kodeMesin.contains(q) || lokasiMesin.contains(q) || noTrx.contains(q) || keterangan.contains(q)) {
                    filteredPersenItems.add(item)
                }
            }
        }

        // Counts the filtered list, so it can differ from the machine count in the summary badge.
        tvDataCount.text = "${filteredPersenItems.size} Data"
        renderCards(filteredPersenItems)
    }

    /**
     * Rebuilds the card list from scratch for the given items: it clears the container, shows the
     * empty layout for an empty list, and otherwise builds one CardView per item with rows for
     * transaction, machine, amount, note, history, OTP status and the edit and delete buttons.
     * Each click handler captures the values of its own item.
     */
    private fun renderCards(items: List<JSONObject>) {
        containerCards.removeAllViews()

        // An empty list leaves the container cleared and only the empty layout visible.
        if (items.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            return
        }

        layoutEmpty.visibility = View.GONE

        // Theme colours are resolved once per render, so a theme change shows only after the next
        // render.
        val isDark = ThemeHelper.isDarkMode(this)
        val colorCardBg = if (isDark) Color.parseColor("#1e293b") else Color.WHITE
        val colorCardBorder = if (isDark) Color.parseColor("#334155") else Color.parseColor("#e2e8f0")
        val colorTextPrimary = if (isDark) Color.parseColor("#f8fafc") else Color.parseColor("#0f172a")
        val colorTextSecondary = if (isDark) Color.parseColor("#94a3b8") else Color.parseColor("#64748b")

        // Missing fields fall back to defaults: "-" for text shown on the card, "none" for
        // otp_state, and empty strings where the code later tests emptiness.
        for (item in items) {
            val noTrx = item.optString("no_transaksi", "-")
            val waktu = item.optString("waktu", "-")
            val kodeMesin = item.optString("kode_mesin", "-")
            val lokasiMesin = item.optString("lokasi_mesin", "-")
            // Kept as a Double only for the OTP edit flow; the card itself shows the server's
            // formatted string.
            val totalPersen = item.optDouble("total_persen", 0.0)
            val totalPersenFormat = item.optString("total_persen_format", "Rp 0")
            // Android's optString returns the text "null" for a JSON null, which is why the photo
            // check below compares against "null" as well as empty.
            val fotoPersen = item.optString("foto", "")
            val keterangan = item.optString("keterangan", "-")
            val riwayatUser = item.optString("riwayat_user", "System")
            val riwayatUpdater = item.optString("riwayat_updater", "")
            // Locked items keep clickable buttons, but a tap shows lock_reason instead of opening
            // the OTP dialog.
            val isLocked = item.optBoolean("is_locked", false)
            val lockReason = item.optString("lock_reason", "")
            // Only "pending", "expired" and "active" add a status block; any other value,
            // including the default "none", adds nothing.
            val otpState = item.optString("otp_state", "none")
            val otpAksi = item.optString("otp_aksi", "")
            val otpCode = item.optString("otp_code", "")
            val otpExpiredTime = item.optString("otp_expired_time", "")

            // Margins, radius and elevation go through dpToPx so the card scales with screen
            // density.
            val card = CardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(12)
                }
                radius = dpToPx(14).toFloat()
                cardElevation = dpToPx(2).toFloat()
                setCardBackgroundColor(colorCardBg)
            }

            // The rounded border comes from this inner layout's GradientDrawable; the CardView
            // supplies only background colour, radius and elevation.
            val innerLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
                background = GradientDrawable().apply {
                    setColor(colorCardBg)
                    cornerRadius = dpToPx(14).toFloat()
                    setStroke(dpToPx(1), colorCardBorder)
                }
            }

            // Row 1: Trx ID & Waktu
            val rowTop = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val tvNoTrx = TextView(this).apply {
                // Zero width with weight 1 lets the number take the free space and pushes the time
                // to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = "🏷️ $noTrx"
                setTextColor(Color.parseColor("#d97706")) // Amber-600
                // Single-argument setTextSize reads the value as sp; sp() passes it through
                // unchanged.
                setTextSize(sp(13f))
                typeface = Typeface.DEFAULT_BOLD
            }
            val tvWaktu = TextView(this).apply {
                text = "🕒 $waktu"
                setTextColor(colorTextSecondary)
                setTextSize(sp(11f))
            }
            rowTop.addView(tvNoTrx)
            rowTop.addView(tvWaktu)
            innerLayout.addView(rowTop)

            // Row 2: Mesin & Lokasi
            val tvMesinLokasi = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(6)
                }
                text = "$kodeMesin • $lokasiMesin"
                setTextColor(colorTextPrimary)
                setTextSize(sp(13.5f))
                typeface = Typeface.DEFAULT_BOLD
            }
            innerLayout.addView(tvMesinLokasi)

            // Row 3: Jumlah Persen & Buka Foto Button
            val rowPersen = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(6)
                }
            }

            val tvPersen = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = totalPersenFormat
                setTextColor(Color.parseColor("#d97706"))
                setTextSize(sp(16f))
                typeface = Typeface.DEFAULT_BOLD
            }
            rowPersen.addView(tvPersen)

            // The photo button is added only when the item has a photo path; otherwise the amount
            // takes the full row.
            if (fotoPersen.isNotEmpty() && fotoPersen != "null") {
                val btnFoto = TextView(this).apply {
                    text = "📷 Lihat Foto"
                    setTextColor(Color.WHITE)
                    setTextSize(sp(10.5f))
                    typeface = Typeface.DEFAULT_BOLD
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#0284c7")) // Light Blue
                        cornerRadius = dpToPx(6).toFloat()
                    }
                    setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
                    setOnClickListener {
                        // Values starting with http, which includes https, are used as given;
                        // anything else is treated as relative to the base URL, so
                        // "uploads/p1.jpg" becomes the base URL followed by that path.
                        val fullUrl = if (fotoPersen.startsWith("http")) fotoPersen else "${baseApiUrl}$fotoPersen"
                        bukaDialogPreviewFoto(noTrx, fullUrl)
                    }
                }
                rowPersen.addView(btnFoto)
            }
            innerLayout.addView(rowPersen)

            // Row 4: Keterangan
            if (keterangan.isNotEmpty() && keterangan != "-") {
                // Added only when the note is neither empty nor the "-" default, so cards without
                // a note are shorter.
                val tvKet = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(4)
                    }
                    text = "Catatan: $keterangan"
                    setTextColor(colorTextSecondary)
                    setTextSize(sp(11f))
                }
                innerLayout.addView(tvKet)
            }

            // Row 5: Riwayat / Identitas Kasir
            val tvRiwayat = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(6)
                }
                // The edit part appears only when riwayat_updater is non-empty, e.g. "Dibuat:
                // user1 • Edit: user2"; otherwise just the creator is shown.
                val editorText = if (riwayatUpdater.isNotEmpty()) " • Edit: $riwayatUpdater" else ""
                text = "👤 Dibuat: $riwayatUser$editorText"
                setTextColor(colorTextSecondary)
                setTextSize(sp(10f))
            }
            innerLayout.addView(tvRiwayat)

            // Row 6: Status Izin OTP (Pending, Approve, atau Expired)
            if (otpState == "pending") {
                // Pending has no action of its own; the edit and delete buttons further down stay
                // the way to act on the item.
                val pendingLayout = LinearLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(10)
                    }
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#fefce8")) // Yellow-50
                        cornerRadius = dpToPx(8).toFloat()
                        setStroke(dpToPx(1), Color.parseColor("#fef08a")) // Yellow-200
                    }
                    setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                }

                val tvPending = TextView(this).apply {
                    text = "⏳ Menunggu Persetujuan ${otpAksi.uppercase()} dari Pusat..."
                    setTextColor(Color.parseColor("#a16207")) // Yellow-700
                    setTextSize(sp(11f))
                    typeface = Typeface.DEFAULT_BOLD
                }
                pendingLayout.addView(tvPending)
                innerLayout.addView(pendingLayout)
            } else if (otpState == "expired") {
                val expLayout = LinearLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(10)
                    }
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#fef2f2")) // Red-50
                        cornerRadius = dpToPx(8).toFloat()
                        setStroke(dpToPx(1), Color.parseColor("#fecaca")) // Red-200
                    }
                }
                
                val tvExpMsg = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = "⚠️ OTP ${otpAksi.uppercase()} Kadaluarsa"
                    setTextColor(Color.parseColor("#b91c1c")) // Red-700
                    setTextSize(sp(11f))
                    typeface = Typeface.DEFAULT_BOLD
                }
                expLayout.addView(tvExpMsg)

                // Opens the reason dialog for the same action; bukaDialogPengajuanIzin labels
                // anything that is not "edit" as Hapus, so an empty otp_aksi sends a delete
                // request.
                val btnPengajuanUlang = Button(this).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(110), dpToPx(32))
                    text = "🔄 Ajukan Ulang"
                    setTextSize(sp(9.5f))
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#dc2626")) // Red-600
                    setOnClickListener {
                        bukaDialogPengajuanIzin(noTrx, otpAksi)
                    }
                }
                expLayout.addView(btnPengajuanUlang)
                innerLayout.addView(expLayout)
            } else if (otpState == "active") {
                // Active state shows the code with the server's expiry time and two actions, copy
                // and use.
                val actLayout = LinearLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(10)
                    }
                    orientation = LinearLayout.VERTICAL
                    setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#f0fdf4")) // Green-50
                        cornerRadius = dpToPx(8).toFloat()
                        setStroke(dpToPx(1), Color.parseColor("#bbf7d0")) // Green-200
                    }
                }

                val actHeader = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val tvHeaderTxt = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = "✅ Disetujui: OTP ${otpAksi.uppercase()} AKTIF (s/d $otpExpiredTime WIB)"
                    setTextColor(Color.parseColor("#15803d")) // Green-700
                    setTextSize(sp(10.5f))
                    typeface = Typeface.DEFAULT_BOLD
                }
                actHeader.addView(tvHeaderTxt)
                actLayout.addView(actHeader)

                val tvCodeDisplay = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(4)
                        bottomMargin = dpToPx(6)
                    }
                    text = "KODE OTP: $otpCode"
                    setTextColor(Color.parseColor("#166534"))
                    setTextSize(sp(14f))
                    typeface = Typeface.DEFAULT_BOLD
                }
                actLayout.addView(tvCodeDisplay)

                // Row Button Salin & Gunakan OTP
                val actBtnRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                val btnSalin = Button(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, dpToPx(34), 1f).apply {
                        marginEnd = dpToPx(6)
                    }
                    text = "📋 Salin OTP"
                    setTextSize(sp(10.5f))
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#059669")) // Emerald-600
                    setOnClickListener {
                        // The clipboard label names the action, while the copied text is the bare
                        // code.
                        val clip = ClipData.newPlainText("OTP $otpAksi", otpCode)
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this@PersenActivity, "Kode OTP $otpCode disalin!", Toast.LENGTH_SHORT).show()
                    }
                }
                actBtnRow.addView(btnSalin)

                val btnPakai = Button(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, dpToPx(34), 1f)
                    text = "⚡ Pakai OTP"
                    setTextSize(sp(10.5f))
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563eb")) // Blue-600
                    setOnClickListener {
                        // Edit goes to the server at once with this card's values; delete asks for
                        // confirmation first. Any other otp_aksi value makes the button do
                        // nothing.
                        if (otpAksi.equals("edit", ignoreCase = true)) {
                            val fotoTrx = item.optString("foto", "")
                            eksekusiPakaiOtpEdit(noTrx, otpCode, kodeMesin, lokasiMesin, totalPersen, keterangan, fotoTrx)
                        } else if (otpAksi.equals("hapus", ignoreCase = true)) {
                            AlertDialog.Builder(this@PersenActivity)
                                .setTitle("Konfirmasi Hapus")
                                .setMessage("Gunakan kode OTP $otpCode untuk menghapus transaksi Persen $noTrx?")
                                .setPositiveButton("Ya, Hapus") { _, _ ->
                                    eksekusiHapusDenganOtp(noTrx, otpCode)
                                }
                                .setNegativeButton("Batal", null)
                                .show()
                        }
                    }
                }
                actBtnRow.addView(btnPakai)
                actLayout.addView(actBtnRow)
                innerLayout.addView(actLayout)
            }

            // Row 7: Action Buttons (Edit & Hapus) in bottom
            val actionRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(12)
                }
            }

            val btnEdit = Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    dpToPx(40),
                    1f
                ).apply {
                    marginEnd = dpToPx(6)
                }
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                // Locked and unlocked states differ only in look and click handler; isEnabled
                // stays true so the tap can explain the lock.
                if (isLocked) {
                    isEnabled = true
                    text = "✏️ Edit (Terkunci)"
                    setTextColor(Color.parseColor("#94A3B8"))
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
                    setOnClickListener {
                        AlertDialog.Builder(this@PersenActivity)
                            .setTitle("Transaksi Terkunci 🔒")
                            .setMessage(if (lockReason.isNotEmpty()) lockReason else "Data tidak dapat diedit.")
                            .setPositiveButton("Mengerti", null)
                            .show()
                    }
                } else {
                    isEnabled = true
                    text = "✏️ Edit (OTP)"
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6")) // Blue-500
                    setOnClickListener {
                        // The whole item is passed so the OTP dialog can read its current values
                        // when the code is confirmed.
                        bukaDialogOtp(noTrx, "edit", item)
                    }
                }
            }

            val btnHapus = Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    dpToPx(40),
                    1f
                ).apply {
                    marginStart = dpToPx(6)
                }
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                if (isLocked) {
                    isEnabled = true
                    text = "🗑️ Hapus (Terkunci)"
                    setTextColor(Color.parseColor("#94A3B8"))
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
                    setOnClickListener {
                        AlertDialog.Builder(this@PersenActivity)
                            .setTitle("Transaksi Terkunci 🔒")
                            .setMessage(if (lockReason.isNotEmpty()) lockReason else "Data tidak dapat dihapus.")
                            .setPositiveButton("Mengerti", null)
                            .show()
                    }
                } else {
                    isEnabled = true
                    text = "🗑️ Hapus (OTP)"
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444")) // Red-500
                    setOnClickListener {
                        bukaDialogOtp(noTrx, "hapus", item)
                    }
                }
            }

            actionRow.addView(btnEdit)
            actionRow.addView(btnHapus)
            innerLayout.addView(actionRow)

            // innerLayout fills the card, and cards are appended in the order of the items list.
            card.addView(innerLayout)
            containerCards.addView(card)
        }
    }

    /**
     * Opens the shared photo preview layout at once and downloads the image on a worker thread,
     * setting it when ready. A failed download leaves the image empty and shows a toast; data that
     * does not decode yields a null bitmap, which just clears the ImageView.
     */
    private fun bukaDialogPreviewFoto(noTrx: String, fotoUrl: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_preview_foto_bensin) // Reusing dialog layout
        // The transparent window background lets the layout's own shape show; the width matches
        // the screen.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val ivFotoPreviewDialog = dialog.findViewById<ImageView>(R.id.ivFotoPreviewDialog)
        val tvFotoTitleDialog = dialog.findViewById<TextView>(R.id.tvFotoTitleDialog)
        val btnTutupFotoDialog = dialog.findViewById<Button>(R.id.btnTutupFotoDialog)

        tvFotoTitleDialog.text = "Bukti Persen - $noTrx"

        btnTutupFotoDialog.setOnClickListener {
            dialog.dismiss()
        }

        // Load image
        thread {
            try {
                val urlObj = URL(fotoUrl)
                val conn = urlObj.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val inputStream = conn.inputStream
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                conn.disconnect()
                runOnUiThread {
                    ivFotoPreviewDialog.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@PersenActivity, "Gagal memuat foto bukti: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Shown before the download finishes; the image appears when the worker thread posts it.
        dialog.show()
    }

    // Eksekusi Pakai OTP untuk Edit
    private fun eksekusiPakaiOtpEdit(noTrx: String, otpCode: String, kodeMesin: String, lokasiMesin: String, totalPersen: Double, keterangan: String, fotoTrx: String = "") {
        // Sends the OTP with this card's location, photo path, amount and note under action
        // simpan_edit. If the server reports success, the edit dialog opens with the id from the
        // response, 0 when absent, and the same OTP, which is sent again on save. The amount goes
        // as a Long, so 12500.75 is sent as 12500. The non-cancelable progress dialog is dismissed
        // on every outcome.
        val loading = AlertDialog.Builder(this)
            .setMessage("Memverifikasi OTP...")
            .setCancelable(false)
            .show()

        thread {
            try {
                // All four POST calls in this class share this endpoint and are told apart by the
                // action field.
                val url = URL("${baseApiUrl}api_persen.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true

                val jsonPayload = JSONObject().apply {
                    put("action", "simpan_edit")
                    put("no_transaksi", noTrx)
                    put("otp_code", otpCode)
                    put("user_id", userId)
                    put("lokasi_mesin", lokasiMesin)
                    put("foto", fotoTrx)
                    put("total_persen", totalPersen.toLong())
                    put("keterangan", keterangan)
                }

                // Without an explicit charset the writer uses the platform default, which on
                // Android is UTF-8, matching the Content-Type header.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonPayload.toString())
                writer.flush()
                writer.close()

                // Reading responseCode completes the request; only a 200 body is parsed.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val jsonRes = JSONObject(response)
                    val success = jsonRes.optBoolean("success", false)
                    val msg = jsonRes.optString("message", "Izin masuk mode edit dibuat")

                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        // The edit dialog opens only on success; otherwise the toast with the
                        // server message is the whole result.
                        if (success) {
                            // Buka dialog edit
                            bukaDialogEditPersen(
                                idTrx = jsonRes.optInt("id", 0),
                                noTrx = noTrx,
                                kodeMesin = kodeMesin,
                                lokasiMesin = lokasiMesin,
                                nominalAwal = totalPersen,
                                ketAwal = keterangan,
                                fotoAwal = fotoTrx,
                                otpCode = otpCode
                            )
                        }
                    }
                } else {
                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, "Server error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Posts action hapus with the transaction number, OTP and user id; on success it reloads the
     * list so the card reflects the server state. Failures only show a toast and leave the list as
     * it is.
     */
    private fun eksekusiHapusDenganOtp(noTrx: String, otpCode: String) {
        val loading = AlertDialog.Builder(this)
            .setMessage("Menghapus transaksi...")
            .setCancelable(false)
            .show()

        thread {
            try {
                val url = URL("${baseApiUrl}api_persen.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true

                val jsonPayload = JSONObject().apply {
                    put("action", "hapus")
                    put("no_transaksi", noTrx)
                    put("otp_code", otpCode)
                    put("user_id", userId)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonPayload.toString())
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val jsonRes = JSONObject(response)
                    val success = jsonRes.optBoolean("success", false)
                    val msg = jsonRes.optString("message", "Transaksi berhasil dihapus")

                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        if (success) {
                            muatDataPersen()
                        }
                    }
                } else {
                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, "Server error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ✅ DIALOG OTP Input Kustom Standar Emas
    private fun bukaDialogOtp(noTrx: String, aksi: String, item: JSONObject) {
        // Builds an OTP entry dialog. The positive button gets a null listener and is rewired in
        // setOnShowListener, so a rejected code keeps the dialog open instead of AlertDialog
        // closing it. Any aksi other than "edit" is labelled and executed as delete.
        val labelAksi = if (aksi.equals("edit", ignoreCase = true)) "Edit" else "Hapus"
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(16))
        }

        val tvDesc = TextView(this).apply {
            text = "Masukkan kode 6 digit OTP dari Pusat untuk $labelAksi transaksi:\n$noTrx"
            setTextColor(Color.parseColor("#475569"))
            textSize = sp(13f)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpToPx(16))
        }
        layout.addView(tvDesc)

        // Numeric keyboard only; no maximum length is set on the field.
        val etOtp = EditText(this).apply {
            hint = "6 Digit OTP"
            inputType = InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER
            textSize = sp(22f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#1e293b"))
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#f8fafc"))
                cornerRadius = dpToPx(10).toFloat()
                setStroke(dpToPx(1.5f), Color.parseColor("#cbd5e1"))
            }
        }
        layout.addView(etOtp)

        val tvLink = TextView(this).apply {
            text = "Belum punya OTP? Ajukan Izin ke Pusat"
            setTextColor(Color.parseColor("#3b82f6"))
            textSize = sp(12f)
            gravity = Gravity.CENTER
            paint.isUnderlineText = true
            setPadding(0, dpToPx(12), 0, dpToPx(8))
        }
        layout.addView(tvLink)

        // Created but not shown yet, so the link below can dismiss it and the show listener can be
        // attached first.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Masukkan Kode OTP ($labelAksi)")
            .setView(layout)
            .setPositiveButton("Validasi OTP", null)
            .setNegativeButton("Batal", null)
            .create()

        // Switches from entering a code to requesting one; the OTP dialog closes before the
        // request dialog opens.
        tvLink.setOnClickListener {
            dialog.dismiss()
            bukaDialogPengajuanIzin(noTrx, aksi)
        }

        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why the
            // listener is attached here.
            val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnOk.setOnClickListener {
                val code = etOtp.text.toString().trim()
                // Codes shorter than 4 characters are refused: "123" shows the toast and keeps the
                // dialog, while "1234" or longer proceeds.
                if (code.length < 4) {
                    Toast.makeText(this@PersenActivity, "Masukkan kode OTP yang valid", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()

                if (aksi.equals("edit", ignoreCase = true)) {
                    // Values are read from item at confirm time, with empty and 0.0 defaults
                    // instead of the "-" defaults the card uses.
                    val lokasiItem = item.optString("lokasi_mesin", "")
                    val kodeItem = item.optString("kode_mesin", "")
                    val prsnItem = item.optDouble("total_persen", 0.0)
                    val ketItem = item.optString("keterangan", "")
                    val fotoItem = item.optString("foto", "")
                    eksekusiPakaiOtpEdit(noTrx, code, kodeItem, lokasiItem, prsnItem, ketItem, fotoItem)
                } else {
                    eksekusiHapusDenganOtp(noTrx, code)
                }
            }
        }
        dialog.show()
    }

    // ✅ DIALOG REQUEST IZIN OTP
    private fun bukaDialogPengajuanIzin(noTrx: String, aksi: String) {
        // Collects a reason and sends a permission request. The label, "Edit" or "Hapus", is what
        // gets sent as aksi, not the raw aksi argument.
        val labelAksi = if (aksi.equals("edit", ignoreCase = true)) "Edit" else "Hapus"
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))
        }

        val tvInfo = TextView(this).apply {
            text = "Transaksi: $noTrx\nPermohonan akan ditinjau oleh Admin/BM."
            setTextColor(Color.parseColor("#475569"))
            textSize = sp(12.5f)
            setPadding(0, 0, 0, dpToPx(12))
        }
        layout.addView(tvInfo)

        val etAlasan = EditText(this).apply {
            hint = "Tuliskan alasan lengkap pengajuan..."
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
            textSize = sp(13.5f)
            setTextColor(Color.parseColor("#1e293b"))
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#f8fafc"))
                cornerRadius = dpToPx(8).toFloat()
                setStroke(dpToPx(1), Color.parseColor("#cbd5e1"))
            }
        }
        layout.addView(etAlasan)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Ajukan Izin $labelAksi ke Pusat")
            .setView(layout)
            .setPositiveButton("Kirim Pengajuan") { _, _ ->
                val alasan = etAlasan.text.toString().trim()
                // The standard AlertDialog button closes the dialog after this handler returns, so
                // on empty input only the toast appears and nothing is sent.
                if (alasan.isEmpty()) {
                    Toast.makeText(this, "Alasan pengajuan wajib diisi!", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                eksekusiKirimPengajuan(noTrx, labelAksi, alasan)
            }
            .setNegativeButton("Batal", null)
            .create()
        dialog.show()
    }

    /**
     * Posts action ajukan_izin with the reason and user id; on success it reloads the list so the
     * item's new otp_state is drawn. Failures show a toast only.
     */
    private fun eksekusiKirimPengajuan(noTrx: String, aksi: String, alasan: String) {
        val loading = AlertDialog.Builder(this)
            .setMessage("Mengirim pengajuan izin...")
            .setCancelable(false)
            .show()

        thread {
            try {
                val url = URL("${baseApiUrl}api_persen.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true

                val jsonPayload = JSONObject().apply {
                    put("action", "ajukan_izin")
                    put("no_transaksi", noTrx)
                    put("aksi", aksi)
                    put("alasan", alasan)
                    put("user_id", userId)
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonPayload.toString())
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val jsonRes = JSONObject(response)
                    val success = jsonRes.optBoolean("success", false)
                    val msg = jsonRes.optString("message", "Pengajuan berhasil dikirim")

                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        if (success) {
                            muatDataPersen()
                        }
                    }
                } else {
                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, "Server error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ✅ DIALOG EDIT KUSTOM BERBASIS LAYOUT PROGRAMMATIC 100% (dengan Foto & Transaksi No)
    private fun bukaDialogEditPersen(idTrx: Int, noTrx: String, kodeMesin: String, lokasiMesin: String, nominalAwal: Double, ketAwal: String, fotoAwal: String, otpCode: String) {
        // Builds the edit form in code inside a ScrollView: read-only header and location, a
        // formatted amount field, a required note, and a required photo with camera, gallery and
        // remove controls. It registers its image views in the shared photo fields so pick results
        // can reach it, and clears them on dismiss. Save validates the input, encodes any new
        // photo and hands everything to eksekusiSimpanEditPersen with the OTP from the earlier
        // step.
        val dialog = Dialog(this)
        // No title bar, and a transparent window so the rounded container is the visible shape.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Reset so a pick or removal from an earlier edit dialog does not carry into this one.
        selectedFotoPersenBitmap = null
        isFotoDihapus = false

        val scrollView = ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        
        val isDark = ThemeHelper.isDarkMode(this)
        val colorCardBg = if (isDark) Color.parseColor("#1e293b") else Color.WHITE
        val colorTextPrimary = if (isDark) Color.parseColor("#f8fafc") else Color.parseColor("#0f172a")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
            background = GradientDrawable().apply {
                setColor(colorCardBg)
                cornerRadius = dpToPx(16).toFloat()
            }
        }

        // Judul
        val tvJudul = TextView(this).apply {
            text = "✏️ Edit Transaksi Persen"
            setTextColor(colorTextPrimary)
            textSize = sp(17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
        }
        container.addView(tvJudul)

        // Sub-judul No Transaksi & Kode Mesin
        val tvSub = TextView(this).apply {
            text = "$noTrx • $kodeMesin"
            setTextColor(Color.parseColor("#d97706"))
            textSize = sp(12f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(4), 0, dpToPx(16))
        }
        container.addView(tvSub)

        // Lokasi Mesin (Read-only Statis Pengecekan)
        val tvLokasi = TextView(this).apply {
            text = "📍 Lokasi: $lokasiMesin"
            setTextColor(if (isDark) Color.parseColor("#94a3b8") else Color.parseColor("#475569"))
            textSize = sp(12.5f)
            setPadding(0, 0, 0, dpToPx(14))
        }
        container.addView(tvLokasi)

        // Nominal Persen
        val tvLabelNominal = TextView(this).apply {
            text = "Total Nominal Persen (Rp):"
            setTextColor(colorTextPrimary)
            textSize = sp(12.5f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dpToPx(4))
        }
        container.addView(tvLabelNominal)

        val etNominal = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            textSize = sp(16f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(colorTextPrimary)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
            background = GradientDrawable().apply {
                setColor(if (isDark) Color.parseColor("#0f172a") else Color.parseColor("#f8fafc"))
                cornerRadius = dpToPx(8).toFloat()
                setStroke(dpToPx(1), if (isDark) Color.parseColor("#334155") else Color.parseColor("#cbd5e1"))
            }
            // Starting amount: 250000.0 shows as "250.000"; zero or negative leaves the field
            // empty.
            val nominalLong = nominalAwal.toLong()
            setText(if (nominalLong > 0L) formatRupiahInput(nominalLong) else "")
        }
        container.addView(etNominal)

        // Reformats the amount with thousands separators after every edit.
        etNominal.addTextChangedListener(object : TextWatcher {
            // Last text this watcher produced; matching text is skipped, which stops its own
            // setText from triggering another round of formatting.
            private var current = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != current) {
                    // Removed during setText and added back afterwards so the change it makes does
                    // not call it again.
                    etNominal.removeTextChangedListener(this)
                    // Keeps digits only: typing a digit after "1.234" gives "1.2345", which cleans
                    // to "12345" and is shown as "12.345".
                    val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
                    if (cleanString.isNotEmpty()) {
                        // toLongOrNull gives null beyond Long range, more than 19 digits, and the
                        // typed text is then left as it is.
                        val parsedObj = cleanString.toLongOrNull()
                        if (parsedObj != null) {
                            val formatted = formatRupiahInput(parsedObj)
                            current = formatted
                            etNominal.setText(formatted)
                            // The cursor moves to the end because the length changed when
                            // separators were added or removed.
                            etNominal.setSelection(formatted.length)
                        }
                    } else {
                        // Input with no digits at all, such as a lone dot, clears the field.
                        current = ""
                        etNominal.setText("")
                    }
                    etNominal.addTextChangedListener(this)
                }
            }
        })

        // Keterangan
        val tvLabelKet = TextView(this).apply {
            text = "Keterangan: *"
            setTextColor(colorTextPrimary)
            textSize = sp(12.5f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dpToPx(12), 0, dpToPx(4))
        }
        container.addView(tvLabelKet)

        val etKet = EditText(this).apply {
            minLines = 2
            gravity = Gravity.TOP or Gravity.START
            textSize = sp(13.5f)
            setTextColor(colorTextPrimary)
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            background = GradientDrawable().apply {
                setColor(if (isDark) Color.parseColor("#0f172a") else Color.parseColor("#f8fafc"))
                cornerRadius = dpToPx(8).toFloat()
                setStroke(dpToPx(1), if (isDark) Color.parseColor("#334155") else Color.parseColor("#cbd5e1"))
            }
            // "-" is the card's default for a missing note and is shown here as an empty field.
            setText(if (ketAwal == "-") "" else ketAwal)
        }
        container.addView(etKet)

        // Foto Bukti Persen - Wajib
        val tvLabelFoto = TextView(this).apply {
            text = "Foto Bukti Persen: *"
            setTextColor(colorTextPrimary)
            textSize = sp(12.5f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dpToPx(14), 0, dpToPx(6))
        }
        container.addView(tvLabelFoto)

        val fotoLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Camera and gallery results come back through the activity launchers and reach this
        // dialog only via the shared view fields.
        val btnKamera = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                dpToPx(40),
                1f
            ).apply {
                marginEnd = dpToPx(6)
            }
            text = "📷 Kamera"
            textSize = sp(11.5f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#059669")) // Emerald
            setOnClickListener { bukaKamera() }
        }
        fotoLayout.addView(btnKamera)

        val btnGaleri = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                dpToPx(40),
                1f
            ).apply {
                marginStart = dpToPx(6)
            }
            text = "🖼️ Galeri"
            textSize = sp(11.5f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4f46e5")) // Indigo
            setOnClickListener { bukaGaleri() }
        }
        fotoLayout.addView(btnGaleri)
        container.addView(fotoLayout)

        // Thumbnail Photo Preview Container
        val photoContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(10)
            }
            setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            background = GradientDrawable().apply {
                setColor(if (isDark) Color.parseColor("#0f172a") else Color.parseColor("#f1f5f9"))
                cornerRadius = dpToPx(10).toFloat()
                setStroke(dpToPx(1), if (isDark) Color.parseColor("#334155") else Color.parseColor("#cbd5e1"))
            }
            // Hidden until an old photo is being loaded or a new one is picked.
            visibility = View.GONE
        }

        val ivPhoto = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(180)
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
        photoContainer.addView(ivPhoto)

        val btnHapusFoto = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(34)
            ).apply {
                topMargin = dpToPx(8)
            }
            text = "✕ Hapus / Ganti Foto"
            textSize = sp(11f)
            setTextColor(Color.parseColor("#dc2626")) // Red
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#fee2e2"))
            setOnClickListener {
                // Marks the existing photo as removed and drops any new pick; the container stays
                // hidden until another image arrives.
                selectedFotoPersenBitmap = null
                isFotoDihapus = true
                ivPhoto.setImageBitmap(null)
                photoContainer.visibility = View.GONE
            }
        }
        photoContainer.addView(btnHapusFoto)
        container.addView(photoContainer)

        // Simpan reference global buat update foto ImageViewnya lewat callback galeri/kamera!
        currentFotoDialogImageView = ivPhoto
        // A later bukaDialogEditPersen call overwrites these, and the dismiss listener below sets
        // them back to null.
        currentFotoDialogContainer = photoContainer

        // Load foto lama pake background thread
        if (fotoAwal.isNotEmpty() && fotoAwal != "null") {
            // Shown before the download finishes so the remove button is available at once.
            photoContainer.visibility = View.VISIBLE
            thread {
                var conn: HttpURLConnection? = null
                try {
                    val fullUrl = if (fotoAwal.startsWith("http")) fotoAwal else "${baseApiUrl}$fotoAwal"
                    val urlObj = URL(fullUrl)
                    conn = urlObj.openConnection() as HttpURLConnection
                    conn.doInput = true
                    conn.connect()
                    val input = conn.inputStream
                    // Data that does not decode gives null and leaves the thumbnail empty; errors
                    // here are only logged.
                    val bmp = BitmapFactory.decodeStream(input)
                    runOnUiThread {
                        ivPhoto.setImageBitmap(bmp)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally { conn?.disconnect() }
            }
        }

        // After dismiss, a late pick result still sets selectedFotoPersenBitmap but has no view to
        // update.
        dialog.setOnDismissListener {
            currentFotoDialogImageView = null
            currentFotoDialogContainer = null
        }

        // Button Action Bawah (Batal & Simpan)
        val btnLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(20), 0, 0)
        }

        val btnBatal = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(44), 1f).apply {
                marginEnd = dpToPx(6)
            }
            text = "Batal"
            setTextColor(Color.parseColor("#64748b"))
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#e2e8f0"))
            setOnClickListener { dialog.dismiss() }
        }
        btnLayout.addView(btnBatal)

        val btnSimpan = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, dpToPx(44), 1f).apply {
                marginStart = dpToPx(6)
            }
            text = "💾 Simpan Perubahan"
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563eb"))
            setOnClickListener {
                // Digits only: "12.345" becomes 12345.0, and an empty field becomes 0.0, which is
                // sent as 0.
                val nominalVal = etNominal.text.toString().replace("[^\\d]".toRegex(), "").toDoubleOrNull() ?: 0.0
                val ketVal = etKet.text.toString().trim()

                // The note is required; the dialog stays open and focus moves to the note field.
                if (ketVal.isEmpty()) {
                    Toast.makeText(this@PersenActivity, "Kolom keterangan wajib diisi!", Toast.LENGTH_SHORT).show()
                    etKet.requestFocus()
                    return@setOnClickListener
                }

                // Validasi Wajib Foto Persen
                val hasFotoAwal = fotoAwal.isNotEmpty() && fotoAwal != "null"
                // With the old photo kept, no new pick is needed; if there was none or it was
                // removed, a new pick is required. Example: old photo removed and nothing picked
                // shows the toast and keeps the dialog.
                if ((!hasFotoAwal || isFotoDihapus) && selectedFotoPersenBitmap == null) {
                    Toast.makeText(this@PersenActivity, "Foto bukti persen wajib diambil / diupload!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Encoded only when a new photo was picked; an empty string tells the save call to
                // leave out foto_base64.
                val fotoB64 = selectedFotoPersenBitmap?.let { bitmapToBase64(it) } ?: ""
                val hapusFoto = isFotoDihapus

                // Dismissing also nulls the shared view fields through the dismiss listener; the
                // values needed for saving were already copied into locals.
                dialog.dismiss()
                eksekusiSimpanEditPersen(idTrx, noTrx, nominalVal, ketVal, otpCode, fotoB64, hapusFoto)
            }
        }
        btnLayout.addView(btnSimpan)
        container.addView(btnLayout)

        scrollView.addView(container)
        dialog.setContentView(scrollView)
        // 92 percent of the screen width, truncated: a 1080 px wide screen gives 993 px.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    // Eksekusi Simpan Update Recap Persen ke Server
    private fun eksekusiSimpanEditPersen(idTrx: Int, noTrx: String, totalPersen: Double, keterangan: String, otpCode: String, fotoBase64: String, hapusFoto: Boolean) {
        // Posts the edited values under action simpan_edit with the id from the earlier step, the
        // same OTP and the photo fields only where they apply. On success the list reloads to show
        // the saved values; otherwise a toast is the only effect.
        val loading = AlertDialog.Builder(this)
            .setMessage("Menyimpan perubahan...")
            .setCancelable(false)
            .show()

        thread {
            try {
                val url = URL("${baseApiUrl}api_persen.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true

                // total_persen goes as a whole number, so 12345.0 is sent as 12345.
                val jsonPayload = JSONObject().apply {
                    put("action", "simpan_edit")
                    put("id", idTrx)
                    put("no_transaksi", noTrx)
                    put("total_persen", totalPersen.toLong())
                    put("keterangan", keterangan)
                    put("otp_code", otpCode)
                    put("user_id", userId)
                    // Removing clears the pick and picking clears the removal flag, so foto_base64
                    // and hapus_foto do not appear in the same request.
                    if (fotoBase64.isNotEmpty()) {
                        put("foto_base64", fotoBase64)
                    }
                    if (hapusFoto) {
                        put("hapus_foto", 1)
                    }
                }

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(jsonPayload.toString())
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = reader.readText()
                    reader.close()

                    val jsonRes = JSONObject(response)
                    val success = jsonRes.optBoolean("success", false)
                    val msg = jsonRes.optString("message", "Perubahan berhasil disimpan")

                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        if (success) {
                            muatDataPersen()
                        }
                    }
                } else {
                    runOnUiThread {
                        loading.dismiss()
                        Toast.makeText(this, "Server error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // --- IMAGE PICKER & HELPER METHODS ---

    private fun bukaKamera() {
        // Points the camera at a fixed cache file, overwriting any earlier capture. FileProvider
        // throws when the file's folder is not covered by the provider configuration; that and
        // launch errors become a toast.
        try {
            val file = File(cacheDir, "temp_camera_persen.jpg")
            val uri = FileProvider.getUriForFile(this, "com.dortevo.funtastic.fileprovider", file)
            cameraTempUri = uri
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka kamera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun bukaGaleri() {
        try {
            pickGalleryLauncher.launch("image/*")
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak dapat membuka galeri: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads a picked or captured image: decodes it, shrinks it to at most 1280 px on the longer
     * side, rotates it from EXIF, deletes the camera temp file, then stores it as the new photo
     * and shows it in the edit dialog if one is open. Any exception on the way ends in a toast and
     * leaves the earlier state.
     */
    private fun handleImageUri(uri: Uri) {
        try {
            // A provider that cannot supply the content gives null here, and the pick is dropped
            // without a message.
            val inputStream = contentResolver.openInputStream(uri) ?: return
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            // EXIF must be read before the temporary camera file is removed
            val finalBitmap = if (bitmap != null) fixOrientation(uri, scaleBitmap(bitmap, 1280)) else null

            // Cleanup temporary
            try {
                // Deleted after gallery picks too, if an earlier capture left the file behind.
                val tempFile = File(cacheDir, "temp_camera_persen.jpg")
                if (tempFile.exists()) tempFile.delete()
            } catch (e: Exception) {}

            // Undecodable data returns here after cleanup, leaving the earlier photo state
            // unchanged.
            if (finalBitmap == null) return
            selectedFotoPersenBitmap = finalBitmap
            // A new image cancels an earlier removal, so save sends the new photo instead of
            // hapus_foto.
            isFotoDihapus = false

            runOnUiThread {
                currentFotoDialogImageView?.setImageBitmap(finalBitmap)
                currentFotoDialogContainer?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal memproses gambar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Downscales so the longer side equals maxDim, keeping the aspect ratio. Example: 4000×3000
     * with 1280 gives ratio 0.32 and 1280×960. Images already within the limit are returned as the
     * same object.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxDim: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= maxDim && h <= maxDim) return bitmap
        // The ratio comes from the longer side; new sizes are truncated toward zero, so a side can
        // end a pixel short of the exact value.
        val ratio = maxDim.toFloat() / if (w > h) w.toFloat() else h.toFloat()
        val newW = (w * ratio).toInt()
        val newH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    /**
     * Rotates by the EXIF orientation tag read from a second stream of the same URI. Only the 90,
     * 180 and 270 degree tags rotate; normal, mirrored or missing tags and any error return the
     * input unchanged.
     */
    private fun fixOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        return try {
            val inputStream = contentResolver.openInputStream(uri) ?: return bitmap
            val exif = ExifInterface(inputStream)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            inputStream.close()
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                else -> return bitmap
            }
            // For 90 and 270 degrees width and height swap, so 1280×960 becomes 960×1280.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Throwable) {
            bitmap
        }
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 80 keeps the upload smaller than the raw bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        // NO_WRAP keeps the Base64 on one line, so it goes into the JSON as a plain string without
        // line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Truncates toward zero: at density 2.75, 14 dp is 38.5 and gives 38 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
    
    /**
     * Float variant for fractional sizes: 1.5 dp at density 2.0 gives 3 px.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    // ✅ MASKING / TEXT FORMATTER (rapi type 1.000.000)
    fun formatRupiahInput(value: Long): String {
        // The id-ID symbols use a dot as the grouping separator, so 1500000 is formatted as
        // "1.500.000". Unlike the other helpers this one is public.
        val symbols = DecimalFormatSymbols(Locale("id", "ID"))
        val formatter = DecimalFormat("#,###", symbols)
        return formatter.format(value)
    }

    /**
     * Returns the value unchanged; callers pass it to setTextSize or textSize, which read a plain
     * float as sp.
     */
    private fun sp(v: Float): Float {
        return v
    }
}
