/*
 * Loads one machine's task list from the server by its machine code and shows each task as a card,
 * marked done or pending and sorted into one of three containers. A code can come from the scanner
 * result, the text field, a pick from the branch machine list, or the intent extra or saved state,
 * and every one of these goes through muatDataJalurTol. That method fetches JSON on a background
 * thread and passes the parsed parts to tampilkanDataMesin on the UI thread. tampilkanDataMesin
 * sets currentMesinId and currentKodeMesin. bukaTransaksiNative later passes them to the task
 * screens, onSaveInstanceState keeps the code, and onActivityResult reloads it when a task screen
 * returns OK.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class JalurTolActivity : AppCompatActivity() {

    /**
     * Both endpoint paths are added to this with a leading slash, so this value has no trailing
     * slash.
     */
    val baseApiUrl = "https://app-server.example"

    // Views
    private lateinit var btnBackJalurTol: TextView
    private lateinit var btnThemeToggleJalurTol: TextView
    private lateinit var layoutPilihMesin: LinearLayout
    private lateinit var btnScanBarcode: Button
    private lateinit var etInputKodeMesin: EditText
    private lateinit var btnCariMesin: Button
    private lateinit var btnPilihDariList: Button

    private lateinit var layoutDetailMesin: LinearLayout
    private lateinit var tvKodeMesin: TextView
    private lateinit var btnGantiMesin: Button
    private lateinit var tvLokasiMesin: TextView
    private lateinit var tvCabangMesin: TextView
    private lateinit var progressBarTugas: ProgressBar
    private lateinit var tvProgressTugas: TextView

    private lateinit var containerMonitorMesin: LinearLayout
    private lateinit var containerPickupUang: LinearLayout
    private lateinit var containerOperasionalLain: LinearLayout

    /**
     * Shown only while a muatDataJalurTol request runs; the success, server-failure and exception
     * paths each hide it again.
     */
    lateinit var progressBarLoading: ProgressBar
    private lateinit var btnScanBaru: TextView

    /**
     * Holds 0 and "" until a machine has loaded, and only tampilkanDataMesin sets them. An empty
     * code makes onActivityResult skip its reload, and onSaveInstanceState then stores "".
     */
    private var currentMesinId: Int = 0
    private var currentKodeMesin: String = ""

    /**
     * Kept apart so onActivityResult can tell scanner results from task-screen results. All three
     * task screens share the second code, so an OK result from any of them triggers the same
     * reload.
     */
    private val REQ_SCAN = 101
    private val REQ_TRANSAKSI_NATIVE = 102

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the chosen theme is in place before the
        // layout is inflated.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jalur_tol)

        // Hubungkan Views
        btnBackJalurTol = findViewById(R.id.btnBackJalurTol)
        btnScanBaru = findViewById(R.id.btnScanBaru)
        btnThemeToggleJalurTol = findViewById(R.id.btnThemeToggleJalurTol)
        
        // Setup Theme Toggle Button text
        btnThemeToggleJalurTol.text = if (ThemeHelper.isDarkMode(this)) "☀️" else "🌙"
        btnThemeToggleJalurTol.setOnClickListener {
            ThemeHelper.toggleTheme(this)
        }

        layoutPilihMesin = findViewById(R.id.layoutPilihMesin)
        btnScanBarcode = findViewById(R.id.btnScanBarcode)
        etInputKodeMesin = findViewById(R.id.etInputKodeMesin)
        btnCariMesin = findViewById(R.id.btnCariMesin)
        btnPilihDariList = findViewById(R.id.btnPilihDariList)

        layoutDetailMesin = findViewById(R.id.layoutDetailMesin)
        tvKodeMesin = findViewById(R.id.tvKodeMesin)
        btnGantiMesin = findViewById(R.id.btnGantiMesin)
        tvLokasiMesin = findViewById(R.id.tvLokasiMesin)
        tvCabangMesin = findViewById(R.id.tvCabangMesin)
        progressBarTugas = findViewById(R.id.progressBarTugas)
        tvProgressTugas = findViewById(R.id.tvProgressTugas)

        containerMonitorMesin = findViewById(R.id.containerMonitorMesin)
        containerPickupUang = findViewById(R.id.containerPickupUang)
        containerOperasionalLain = findViewById(R.id.containerOperasionalLain)

        progressBarLoading = findViewById(R.id.progressBarLoading)

        btnBackJalurTol.setOnClickListener { finish() }

        btnScanBaru.setOnClickListener {
            bukaCameraScanner()
        }

        btnScanBarcode.setOnClickListener {
            bukaCameraScanner()
        }

        btnCariMesin.setOnClickListener {
            // Input is trimmed first, so a field holding only spaces shows the toast and sends no
            // request.
            val q = etInputKodeMesin.text.toString().trim()
            if (q.isNotEmpty()) {
                muatDataJalurTol(q)
            } else {
                Toast.makeText(this, "Masukkan kode mesin", Toast.LENGTH_SHORT).show()
            }
        }

        btnPilihDariList.setOnClickListener {
            bukaDaftarMesinCabang()
        }

        btnGantiMesin.setOnClickListener {
            // Only the panels are swapped here. currentMesinId and currentKodeMesin keep the
            // previous machine until another one loads, so a recreation in this state still
            // reloads it.
            layoutDetailMesin.visibility = View.GONE
            layoutPilihMesin.visibility = View.VISIBLE
        }

        // Cek Intent Extra: apakah ada kode mesin awal yang dikirim?
        // A recreated screen (theme toggle, rotation) reloads the machine it showed.
        val initialKode = savedInstanceState?.getString("init_mesin") ?: intent.getStringExtra("init_mesin")
        // With no initial code, the scanner opens right away, but not again on recreation. A
        // cancelled scan leaves the screen unchanged.
        if (!initialKode.isNullOrEmpty()) {
            muatDataJalurTol(initialKode)
        } else if (savedInstanceState == null) {
            // Tanpa kode awal, langsung buka camera scanner
            bukaCameraScanner()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When nothing has loaded, this stores "". On recreation getString then returns "" rather
        // than null, so the elvis in onCreate never falls back to the intent extra, and the screen
        // neither loads nor opens the scanner.
        outState.putString("init_mesin", currentKodeMesin)
    }

    private fun bukaCameraScanner() {
        val intent = Intent(this, BarcodeScannerActivity::class.java)
        // The result comes back to onActivityResult under REQ_SCAN, which reads the "scanned_code"
        // extra.
        startActivityForResult(intent, REQ_SCAN)
    }

    /**
     * The query is sent as the mesin_id parameter even though it is a machine code string. User,
     * branch and role come from shared preferences, defaulting to 0, 0 and "sales_cabang". Each
     * call starts its own thread, so overlapping calls each render their own response when it
     * arrives.
     */
    private fun muatDataJalurTol(query: String) {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val cabangId = prefs.getInt("cabang_id", 0)
        val role = prefs.getString("role", "sales_cabang") ?: "sales_cabang"

        progressBarLoading.visibility = View.VISIBLE

        thread {
            var conn: HttpURLConnection? = null
            try {
                // Query and role are free strings placed in a URL, so they are encoded: "A 01"
                // becomes "A+01". The two ids are Ints and go in as they are.
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                val encodedRole = URLEncoder.encode(role, "UTF-8")
                val urlString = "$baseApiUrl/api_jalur_tol.php?mesin_id=$encodedQuery&user_id=$userId&cabang_id=$cabangId&role=$encodedRole"
                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"

                val responseCode = conn.responseCode
                // On a non-200 status the body is read from the error stream, so a JSON message
                // the server sends with an error status can still reach the dialog below.
                val responseStream = if (responseCode == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream
                val reader = BufferedReader(InputStreamReader(responseStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                // Parsing happens on the worker thread, so a body that is not a JSON object throws
                // here and ends in the catch's toast.
                val res = JSONObject(responseStr)
                runOnUiThread {
                    progressBarLoading.visibility = View.GONE
                    // A success response must hold data.mesin, data.progress and data.tugas,
                    // because these getters are strict where the opt* reads are not.
                    if (res.optBoolean("success")) {
                        val data = res.getJSONObject("data")
                        val mesinObj = data.getJSONObject("mesin")
                        val progressObj = data.getJSONObject("progress")
                        val tugasArr = data.getJSONArray("tugas")

                        tampilkanDataMesin(mesinObj, progressObj, tugasArr)
                    } else if (!isFinishing && !isDestroyed) {
                        val msg = res.optString("message", "Gagal memuat data mesin")
                        AlertDialog.Builder(this@JalurTolActivity)
                            .setTitle("Pemberitahuan")
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Catches connection, read and parse failures and shows the exception message in a
                // toast.
                runOnUiThread {
                    progressBarLoading.visibility = View.GONE
                    Toast.makeText(this@JalurTolActivity, "Koneksi Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    // Data satu tugas Jalur Tol
    data class TugasItem(
        val kode: String,
        val label: String,
        val sub: String,
        val kategori: String,
        val icon: String,
        val selesai: Boolean,
        val targetUrl: String
    )

    /**
     * Must run on the UI thread since it changes views. It rebuilds the whole detail panel from
     * the response every time, which is why it can be called again after each task returns.
     */
    fun tampilkanDataMesin(mesin: JSONObject, progress: JSONObject, tugasArr: JSONArray) {
        currentMesinId = mesin.optInt("id")
        currentKodeMesin = mesin.optString("kode_mesin")

        // Toggle visibility
        layoutPilihMesin.visibility = View.GONE
        layoutDetailMesin.visibility = View.VISIBLE

        // Set Header Detail
        tvKodeMesin.text = currentKodeMesin
        tvLokasiMesin.text = "Lokasi: ${mesin.optString("lokasi_mesin")}"
        tvCabangMesin.text = "Cabang: ${mesin.optString("nama_cabang")}"

        val sudahSelesai = progress.optInt("selesai", 0)
        /**
         * The counts and the percentage come straight from the server and are not recomputed here.
         * A missing total reads as 10. For example selesai 3, total 10, persentase 30 shows "3/10
         * Selesai (30%)" and sets the bar to 30.
         */
        val totalTugas = progress.optInt("total", 10)
        val persentase = progress.optInt("persentase", 0)

        progressBarTugas.progress = persentase
        tvProgressTugas.text = "$sudahSelesai/$totalTugas Selesai ($persentase%)"

        // Bersihkan Container lama
        containerMonitorMesin.removeAllViews()
        containerPickupUang.removeAllViews()
        containerOperasionalLain.removeAllViews()

        // Render Tugas Cards dinamis menggunakan item_jalur_tol_task.xml dengan indikator selesai
        val inflater = LayoutInflater.from(this)
        for (i in 0 until tugasArr.length()) {
            val obj = tugasArr.getJSONObject(i)
            // The opt* reads turn missing fields into "" or false, so a card is still built. An
            // empty or unknown kategori sends the card to the third container, since only "MONITOR
            // MESIN" and "PICKUP UANG" have their own containers.
            val item = TugasItem(
                kode = obj.optString("kode"),
                label = obj.optString("label"),
                sub = obj.optString("sub"),
                kategori = obj.optString("kategori"),
                icon = obj.optString("icon"),
                selesai = obj.optBoolean("selesai"),
                targetUrl = obj.optString("target_url")
            )

            // It is inflated without a parent, so the item root's layout_* attributes are not
            // applied until the later addView gives it one.
            val cardView = inflater.inflate(R.layout.item_jalur_tol_task, null, false)
            val cardTaskRoot = cardView.findViewById<LinearLayout>(R.id.cardTaskRoot)
            val tvIcon = cardView.findViewById<TextView>(R.id.tvTaskIcon)
            val tvTitle = cardView.findViewById<TextView>(R.id.tvTaskTitle)
            val tvSub = cardView.findViewById<TextView>(R.id.tvTaskSub)
            val tvBadge = cardView.findViewById<TextView>(R.id.tvTaskBadge)
            val btnAction = cardView.findViewById<Button>(R.id.btnTaskAction)

            tvTitle.text = item.label
            tvSub.text = item.sub

            // Emoji icon berdasarkan kode tugas
            tvIcon.text = when {
                item.kode == "pickup_1" -> "💵"
                item.kode == "pickup_2" -> "💵"
                item.kode == "pickup_3" -> "💵"
                item.kode == "check_1" -> "📋"
                item.kode == "check_2" -> "📋"
                item.kode == "check_3" -> "📋"
                item.kode == "persen" -> "🏷️"
                item.kode == "stabilisasi" -> "🧸"
                item.kode == "km" -> "🚗"
                item.kode == "sewa" -> "🏢"
                else -> "⚡"
            }

            // Styling tombol & badge indikator selesai
            if (item.selesai) {
                cardTaskRoot.setBackgroundResource(R.drawable.bg_card_task_done)
                tvBadge.setBackgroundResource(R.drawable.bg_badge_done)
                tvBadge.setTextColor(Color.parseColor("#10B981"))
                tvBadge.text = "✅ SELESAI"

                tvTitle.setTextColor(ContextCompat.getColor(this, R.color.theme_text_done_title))
                tvSub.setTextColor(ContextCompat.getColor(this, R.color.theme_text_done_sub))

                btnAction.isEnabled = false
                btnAction.text = "Selesai"
                btnAction.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_btn_done_bg))
                btnAction.setTextColor(ContextCompat.getColor(this, R.color.theme_btn_done_text))
            } else {
                cardTaskRoot.setBackgroundResource(R.drawable.bg_card_task)
                tvBadge.setBackgroundResource(R.drawable.bg_badge_pending)
                tvBadge.setTextColor(Color.parseColor("#F59E0B"))
                tvBadge.text = "⏳ BELUM"

                tvTitle.setTextColor(ContextCompat.getColor(this, R.color.theme_text_primary))
                tvSub.setTextColor(ContextCompat.getColor(this, R.color.theme_text_secondary))

                btnAction.isEnabled = true
                btnAction.text = "KERJAKAN ➔"
                btnAction.setBackgroundColor(Color.parseColor("#F59E0B"))
                btnAction.setTextColor(Color.parseColor("#0F172A"))

                // Each iteration captures its own item, so every card opens its own task.
                btnAction.setOnClickListener {
                    bukaTransaksiNative(item)
                }
            }

            // Masukkan ke container kategori masing-masing
            when (item.kategori) {
                "MONITOR MESIN" -> containerMonitorMesin.addView(cardView)
                "PICKUP UANG" -> containerPickupUang.addView(cardView)
                else -> containerOperasionalLain.addView(cardView)
            }
        }
    }

    private fun bukaTransaksiNative(item: TugasItem) {
        // The location is read back from the header text by stripping the prefix
        // tampilkanDataMesin added, so "Lokasi: Mall A" gives "Mall A". Changing that header
        // format means changing this prefix too.
        val lokasiMesin = tvLokasiMesin.text.toString().removePrefix("Lokasi: ").trim()

        // A kode outside these three groups matches no branch, so pressing its button does
        // nothing.
        when (item.kode) {
            "persen", "stabilisasi", "km", "sewa" -> {
                val intent = Intent(this, NativeOperasionalActivity::class.java)
                intent.putExtra("jenis", item.kode)
                intent.putExtra("mesin_id", currentMesinId)
                intent.putExtra("kode_mesin", currentKodeMesin)
                intent.putExtra("lokasi_mesin", lokasiMesin)
                // Uses the shared task request code so an OK result leads to a reload that updates
                // the SELESAI badges.
                startActivityForResult(intent, REQ_TRANSAKSI_NATIVE)
            }
            "pickup_1", "pickup_2", "pickup_3" -> {
                // Turns the suffix into a number from 1 to 3. In this branch the else case can
                // only be pickup_3.
                val waktuCheck = when (item.kode) {
                    "pickup_1" -> 1
                    "pickup_2" -> 2
                    else -> 3
                }
                val intent = Intent(this, NativePickupActivity::class.java)
                intent.putExtra("mesin_id", currentMesinId)
                intent.putExtra("kode_mesin", currentKodeMesin)
                intent.putExtra("lokasi_mesin", lokasiMesin)
                intent.putExtra("waktu_check", waktuCheck)
                startActivityForResult(intent, REQ_TRANSAKSI_NATIVE)
            }
            "check_1", "check_2", "check_3" -> {
                // Same mapping as the pickup branch: check_1 to 1, check_2 to 2, and check_3 to 3
                // through the else case.
                val waktuCheck = when (item.kode) {
                    "check_1" -> 1
                    "check_2" -> 2
                    else -> 3
                }
                val intent = Intent(this, NativeCheckActivity::class.java)
                intent.putExtra("mesin_id", currentMesinId)
                intent.putExtra("kode_mesin", currentKodeMesin)
                intent.putExtra("lokasi_mesin", lokasiMesin)
                intent.putExtra("waktu_check", waktuCheck)
                startActivityForResult(intent, REQ_TRANSAKSI_NATIVE)
            }
        }
    }

    /**
     * Lists the machines of the branch stored in preferences and lets the user pick one. The
     * non-cancelable dialog acts as a blocking progress indicator and is dismissed on both
     * outcomes.
     */
    private fun bukaDaftarMesinCabang() {
        val prefs = getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)
        val cabangId = prefs.getInt("cabang_id", 0)

        val pd = AlertDialog.Builder(this)
            .setMessage("Memuat daftar mesin cabang...")
            .setCancelable(false)
            .show()

        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$baseApiUrl/api_mesin_list.php?cabang_id=$cabangId")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // The input stream is read directly, so a 4xx or 5xx status throws an IOException
                // here and ends in the failure toast.
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val jsonStr = reader.readText()
                reader.close()
                conn.disconnect()

                val json = JSONObject(jsonStr)
                // A missing "data" field, or one that is not an array, is treated as an empty list
                // and gives the "no machines" toast.
                val dataArr = json.optJSONArray("data") ?: JSONArray()

                runOnUiThread {
                    pd.dismiss()
                    if (dataArr.length() == 0) {
                        Toast.makeText(this@JalurTolActivity, "Tidak ada mesin di cabang ini", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }

                    val namaMesinList = mutableListOf<String>()
                    val mesinObjects = mutableListOf<JSONObject>()
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        // Each label is "kode (lokasi)", for example "M01 (Mall A)". mesinObjects
                        // is filled at the same index, so the dialog's `which` maps straight back
                        // to its machine.
                        namaMesinList.add("${obj.optString("kode_mesin")} (${obj.optString("lokasi_mesin")})")
                        mesinObjects.add(obj)
                    }

                    AlertDialog.Builder(this@JalurTolActivity)
                        .setTitle("Pilih Mesin Cabang")
                        .setItems(namaMesinList.toTypedArray()) { _, which ->
                            val selectedKode = mesinObjects[which].optString("kode_mesin")
                            // A picked machine loads through the same path as a scan or a typed
                            // code.
                            muatDataJalurTol(selectedKode)
                        }
                        .setNegativeButton("Batal", null)
                        .show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(this@JalurTolActivity, "Gagal memuat mesin: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally { conn?.disconnect() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed scan returns a result other than OK and is ignored, so the screen
        // stays as it was.
        if (requestCode == REQ_SCAN && resultCode == Activity.RESULT_OK) {
            val hasil = data?.getStringExtra("scanned_code")
            if (!hasil.isNullOrEmpty()) {
                muatDataJalurTol(hasil)
            }
        } else if (requestCode == REQ_TRANSAKSI_NATIVE && resultCode == Activity.RESULT_OK) {
            // Muat ulang layar Jalur Tol setelah form transaksi dikirim untuk update indikator "SELESAI"
            if (currentKodeMesin.isNotEmpty()) {
                // Reloads by code rather than by id, matching every other call of
                // muatDataJalurTol.
                muatDataJalurTol(currentKodeMesin)
            }
        }
    }
}
