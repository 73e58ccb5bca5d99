package com.dortevo.funtastic

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Tests drive the real activities under Robolectric against the stub server (stubs/). */
@RunWith(RobolectricTestRunner::class)
abstract class StubTestBase {
    val app: Context get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences("FuntasticPrefs", Context.MODE_PRIVATE)

    @Before
    fun startStub() {
        StubServer.start()
        stub("/stub/reset")
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Calls the stub over HTTPS, as the app does; [body] is sent as a JSON POST. */
    fun stub(path: String, body: JSONObject? = null): JSONObject {
        val conn = URL("${StubServer.BASE}$path").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    fun stubState(): JSONObject = stub("/stub/state")

    /** Logs in through the stub and leaves the prefs as MainActivity's login does. */
    fun loginAs(username: String, password: String = "${username}123") {
        val res = stub("/api_tracking_login.php", JSONObject().put("username", username).put("password", password))
        val u = res.getJSONObject("user")
        prefs.edit().putBoolean("is_logged_in", true).putInt("karyawan_id", u.getInt("karyawan_id"))
            .putInt("user_id", u.getInt("user_id")).putInt("cabang_id", u.getInt("cabang_id"))
            .putString("nama", u.getString("nama")).putString("nama_cabang", u.getString("nama_cabang"))
            .putString("role", u.getString("role")).putString("foto_url", u.optString("foto_url"))
            .putString("token", res.getString("token")).putString("akses_menu", u.getJSONArray("akses_menu").toString())
            .putBoolean("has_shown_gps_integrity_notice", true).commit()
    }

    /** Runs the main looper until [cond] holds (background threads post their results to it). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

    fun waitForText(activity: Activity, text: String, timeoutMs: Long = 10_000) =
        waitFor("\"$text\" on screen", timeoutMs) { screenText(activity).contains(text) }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) = waitFor("toast \"$text\"") { toast()?.contains(text) == true }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun dialogText(d: Dialog? = dialog()): String = d?.window?.decorView?.let { texts(it).joinToString("\n") } ?: ""

    fun waitForDialog(text: String) = waitFor("dialog \"$text\"") { dialog()?.isShowing == true && dialogText().contains(text) }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Starts [cls] with the intent MainActivity's bukaFitur sends it. */
    fun <T : Activity> openFeature(cls: Class<T>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("base_url", "https://app-server.example")).setup().get()

    /** The text of the TextView (or EditText) [id] of [a]. */
    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Types [value] into the field [id] of [a]. */
    fun typeText(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /** Every view under [root], visible or not, parents before children. */
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /** The first view under [root] that matches [cond], looking only through visible views. */
    fun findView(root: View, cond: (View) -> Boolean): View? {
        if (root.visibility != View.VISIBLE) return null
        if (cond(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), cond)?.let { return it }
        return null
    }

    /** Clicks the visible view under [root] that shows exactly [label]. */
    fun clickText(root: View, label: String) {
        findView(root) { it is TextView && it.text.toString() == label }!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the visible view on [a]'s screen that shows exactly [label]. */
    fun clickText(a: Activity, label: String) = clickText(a.window.decorView, label)

    /** The latest dialog's root view. */
    fun dialogRoot(): View = dialog()!!.window!!.decorView

    /** Types [value] into the latest dialog's first field. */
    fun typeInDialog(value: String) = (findView(dialogRoot()) { it is EditText } as EditText).setText(value)

    /** Presses the positive button of the latest dialog (a framework or an AppCompat AlertDialog). */
    fun dialogOk() {
        when (val d = dialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (d as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The active OTP code a list screen shows on a card. */
    fun otpCode(a: Activity): String = Regex("KODE OTP: (\\d{6})").find(screenText(a))!!.groupValues[1]

    /** Budi's OTP request ([aksi] on [no], through [api], plus the fields in [more]) that HQ approves at once. */
    fun approvedOtpRequest(api: String, no: String, aksi: String, more: JSONObject = JSONObject()) {
        stub("/stub/config?otp_delay_ms=0")
        stub("/$api", more.put("action", "ajukan_izin").put("user_id", 1).put("no_transaksi", no).put("aksi", aksi).put("alasan", "Salah input"))
    }

    /** A small real JPEG, as a camera or gallery would hand it over. */
    fun jpegBytes(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** Answers the picker [open] starts on [a] with a cached JPEG, as the gallery's GetContent would; returns the picker's intent. */
    fun pickPhoto(a: Activity, open: () -> Unit): Intent {
        val file = File(a.cacheDir, "galeri.jpg").apply { writeBytes(jpegBytes()) }
        open()
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return picker
    }

    /** The stub's stored transactions of [jenis], of one user and one date when given. */
    fun storedTrx(jenis: String, userId: Int? = null, date: String? = null): List<JSONObject> =
        stubState().getJSONArray("transaksi").let { t -> (0 until t.length()).map { t.getJSONObject(it) } }.filter {
            it.getString("jenis") == jenis && (userId == null || it.getInt("user_id") == userId) && (date == null || it.getString("tanggal") == date)
        }
}
