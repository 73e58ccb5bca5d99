package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class ValidasiTest : StubTestBase() {
    private fun bukaDaftar(): ValidasiActivity {
        val i = Intent(app, ValidasiActivity::class.java).putExtra("base_url", "https://app-server.example")
        return Robolectric.buildActivity(ValidasiActivity::class.java, i).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun cari(v: View, cocok: (View) -> Boolean): View? = if (cocok(v)) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cari(g.getChildAt(it), cocok) } }

    private fun klikTeks(a: Activity, teks: String) {
        cari(a.window.decorView) { it is TextView && it.text.toString() == teks }!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun klikYa() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Picks the SR in the form and waits for its figures. */
    private fun pilihSr(form: TambahValidasiActivity, posisi: Int, sisaBk: Int) {
        waitForText(form, "Silakan pilih Sales Ranger")
        form.findViewById<Spinner>(R.id.spKaryawanValidasi).setSelection(posisi)
        waitForText(form, "Sisa Sistem: $sisaBk")
    }

    private fun simpanLewatStub(kembaliBk: Int) = stub(
        "/api_validasi.php?action=simpan",
        JSONObject().put("user_id", 2).put("karyawan_id", 1).put("edit_id", 0).put("otp_code", "")
            .put("kembali", JSONObject().put("bk", kembaliBk).put("bb", 10).put("mb", 5).put("mn", 8))
    )

    @Test
    fun addValidationIsListedWithItsStats() {
        loginAs("siti")
        stub("/stub/config?jam_cabang=10:00")
        val list = bukaDaftar()
        waitForText(list, "0 Data")
        assertEquals(View.GONE, list.findViewById<View>(R.id.cardLockBannerValidasi).visibility)

        click(list, R.id.fabTambahValidasi)
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(TambahValidasiActivity::class.java.name, started.intent.component?.className)
        val form = Robolectric.buildActivity(TambahValidasiActivity::class.java, started.intent).setup().get()
        pilihSr(form, 1, 20) // Budi: stock 20/10/5/8, nothing used yet
        assertEquals("Bawa: 20", text(form, R.id.tvBawaBk))
        form.findViewById<EditText>(R.id.etKembaliBk).setText("18")
        click(form, R.id.btnSimpanValidasi)
        klikYa()
        waitFor("form closes") { form.isFinishing }

        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "1 Data")
        assertEquals(listOf("1", "0", "1"), listOf(R.id.tvStatTotalValidasi, R.id.tvStatCocokValidasi, R.id.tvStatSelisihValidasi).map { text(list, it) })
        assertTrue(screenText(list).contains("SR: Budi Santoso"))
        assertTrue(screenText(list).contains("• BK: Bawa 20 | Sisa Sistem 20 | Kembali 18"))
        // The SR hands back all it held; the branch takes what came back.
        val s = stubState()
        assertEquals("[0,0,0,0]", s.getJSONObject("stok_sr").getJSONArray("1").toString())
        assertEquals("[218,110,55,88]", s.getJSONObject("stok_cabang").getJSONArray("1").toString())
        // The same SR cannot be validated twice on one day.
        assertFalse(simpanLewatStub(20).getBoolean("success"))
    }

    @Test
    fun lockedWindowShowsTheBannerAndTheFormRefuses() {
        loginAs("siti")
        stub("/stub/config?jam_cabang=02:30")
        val list = bukaDaftar()
        waitFor("lock banner") { list.findViewById<View>(R.id.cardLockBannerValidasi).visibility == View.VISIBLE }
        assertTrue(text(list, R.id.tvLockMessageValidasi).contains("00:00 s/d 05:00"))

        click(list, R.id.fabTambahValidasi)
        val form = Robolectric.buildActivity(TambahValidasiActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        waitForDialog("sekarang 02:30 WIB")
        klikYa()
        assertTrue(form.isFinishing)
        // A save sent straight to the server in the window is refused too; at 05:00 it opens.
        assertFalse(simpanLewatStub(20).getBoolean("success"))
        stub("/stub/config?jam_cabang=05:00")
        assertTrue(simpanLewatStub(20).getBoolean("success"))
    }

    @Test
    fun editAsksHqForAnOtpThenRebooksTheReturn() {
        loginAs("siti")
        stub("/stub/config?jam_cabang=10:00&otp_delay_ms=0")
        simpanLewatStub(17)
        val list = bukaDaftar()
        waitForText(list, "1 Data")
        klikTeks(list, "✏️ Edit (OTP)")
        (cari(dialog()!!.window!!.decorView) { it is EditText } as EditText).setText("Salah hitung")
        klikYa()
        waitForText(list, "KODE OTP:")
        klikTeks(list, "⚡ Pakai OTP Edit")
        val started = waitForStarted(list)
        val no = validasi().getString("no_transaksi")
        assertEquals(no, started.getStringExtra("no_transaksi"))
        assertEquals(6, started.getStringExtra("otp_code")!!.length)

        val form = Robolectric.buildActivity(TambahValidasiActivity::class.java, started).setup().get()
        assertEquals("Edit Validasi Sisa SR", text(form, R.id.tvTitleTambahValidasi))
        pilihSr(form, 1, 20) // the record being edited is left out of the figures
        click(form, R.id.btnSimpanValidasi)
        klikYa()
        waitFor("form closes") { form.isFinishing }

        val rec = validasi()
        assertEquals(0, rec.getJSONObject("selisih").getInt("bk"))
        assertEquals("Siti Rahmawati", rec.getString("riwayat_updater"))
        assertEquals(220, stubState().getJSONObject("stok_cabang").getJSONArray("1").getInt(0))
        // The code is used up by the save.
        val again = stub("/api_validasi.php?action=simpan", JSONObject().put("user_id", 2).put("karyawan_id", 1)
            .put("edit_id", rec.getInt("id")).put("otp_code", started.getStringExtra("otp_code")))
        assertEquals("Kode OTP sudah digunakan", again.getString("message"))
    }

    private fun validasi(): JSONObject {
        val t = stubState().getJSONArray("transaksi")
        return (0 until t.length()).map { t.getJSONObject(it) }.single { it.getString("jenis") == "validasi" }
    }

    private fun waitForStarted(a: Activity): Intent {
        var i: Intent? = null
        waitFor("started form") { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }
}
