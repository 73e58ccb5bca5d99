package com.dortevo.funtastic

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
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
}
