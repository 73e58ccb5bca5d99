/*
 * Robolectric tests of the validation list and its add/edit form, run against routes answered
 * through stub(...). Each test logs in as siti, sets the branch time with a /stub/config call and
 * opens the list. It then builds the form from the intent the list started and checks both the
 * screen and the stored data read back with stubState and storedTrx. The cases are a first save
 * with its stock moves and one-per-day rule, the 00:00–05:00 lock, and an OTP-gated edit whose
 * code is spent on saving.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ValidasiTest : StubTestBase() {
    private fun bukaDaftar() = openFeature(ValidasiActivity::class.java)

    /** Picks the SR in the form and waits for its figures. */
    private fun pilihSr(form: TambahValidasiActivity, posisi: Int, sisaBk: Int) {
        // Waits for the prompt before selecting, then for the chosen SR's system figure, so
        // callers read loaded values; sisaBk is the BK figure expected for that SR.
        waitForText(form, "Silakan pilih Sales Ranger")
        form.findViewById<Spinner>(R.id.spKaryawanValidasi).setSelection(posisi)
        waitForText(form, "Sisa Sistem: $sisaBk")
    }

    /**
     * Sends a save for SR karyawan_id 1 as user 2 straight to the backend route, with no edit id
     * and no OTP, and returns the answer. Only the BK return varies, and callers check the
     * answer's success flag.
     */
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
        // Robolectric only records the started intent, so the form is built by hand from it below.
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(TambahValidasiActivity::class.java.name, started.intent.component?.className)
        val form = Robolectric.buildActivity(TambahValidasiActivity::class.java, started.intent).setup().get()
        pilihSr(form, 1, 20) // Budi: stock 20/10/5/8, nothing used yet
        assertEquals("Bawa: 20", text(form, R.id.tvBawaBk))
        typeText(form, R.id.etKembaliBk, "18")
        click(form, R.id.btnSimpanValidasi)
        dialogOk()
        waitFor("form closes") { form.isFinishing }

        // The result is also delivered by hand; the 1 Data wait below confirms the list has taken
        // it in.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "1 Data")
        // 18 returned against 20 held is a difference of 2, so the single record counts under
        // selisih, not cocok.
        assertEquals(listOf("1", "0", "1"), listOf(R.id.tvStatTotalValidasi, R.id.tvStatCocokValidasi, R.id.tvStatSelisihValidasi).map { text(list, it) })
        assertTrue(screenText(list).contains("SR: Budi Santoso"))
        assertTrue(screenText(list).contains("• BK: Bawa 20 | Sisa Sistem 20 | Kembali 18"))
        // The SR hands back all it held; the branch takes what came back.
        val s = stubState()
        assertEquals("[0,0,0,0]", s.getJSONObject("stok_sr").getJSONArray("1").toString())
        // Returning 18 here gives the branch BK 218, while returning 20 in the edit test gives the
        // same branch 220.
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
        dialogOk()
        assertTrue(form.isFinishing)
        // A save sent straight to the server in the window is refused too; at 05:00 it opens.
        assertFalse(simpanLewatStub(20).getBoolean("success"))
        stub("/stub/config?jam_cabang=05:00")
        // This save is accepted because the refused one above stored nothing for SR 1 that day.
        assertTrue(simpanLewatStub(20).getBoolean("success"))
    }

    @Test
    fun editAsksHqForAnOtpThenRebooksTheReturn() {
        loginAs("siti")
        // otp_delay_ms=0 lets the code wait below finish without depending on a delay.
        stub("/stub/config?jam_cabang=10:00&otp_delay_ms=0")
        // Seeds one record with 17 of Budi's 20 BK returned, so the list opens with an entry to
        // edit.
        simpanLewatStub(17)
        val list = bukaDaftar()
        waitForText(list, "1 Data")
        clickText(list, "✏️ Edit (OTP)")
        typeInDialog("Salah hitung")
        dialogOk()
        waitForText(list, "KODE OTP:")
        clickText(list, "⚡ Pakai OTP Edit")
        val started = waitForStarted(list)
        val no = storedTrx("validasi").single().getString("no_transaksi")
        assertEquals(no, started.getStringExtra("no_transaksi"))
        assertEquals(6, started.getStringExtra("otp_code")!!.length)

        val form = Robolectric.buildActivity(TambahValidasiActivity::class.java, started).setup().get()
        assertEquals("Edit Validasi Sisa SR", text(form, R.id.tvTitleTambahValidasi))
        pilihSr(form, 1, 20) // the record being edited is left out of the figures
        click(form, R.id.btnSimpanValidasi)
        dialogOk()
        waitFor("form closes") { form.isFinishing }

        val rec = storedTrx("validasi").single()
        // The seeded record differed by 3 BK (20 held, 17 returned); after the edit it differs by
        // 0.
        assertEquals(0, rec.getJSONObject("selisih").getInt("bk"))
        assertEquals("Siti Rahmawati", rec.getString("riwayat_updater"))
        // 220 rather than 237 shows that the first booking of 17 was taken back before the 20 were
        // added.
        assertEquals(220, stubState().getJSONObject("stok_cabang").getJSONArray("1").getInt(0))
        // The code is used up by the save.
        val again = stub("/api_validasi.php?action=simpan", JSONObject().put("user_id", 2).put("karyawan_id", 1)
            .put("edit_id", rec.getInt("id")).put("otp_code", started.getStringExtra("otp_code")))
        assertEquals("Kode OTP sudah digunakan", again.getString("message"))
    }

    /**
     * Polls until the list has started an activity; nextStartedActivity takes the intent off
     * Robolectric's queue, so each call returns a new one.
     */
    private fun waitForStarted(a: Activity): Intent {
        var i: Intent? = null
        waitFor("started form") { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }
}
