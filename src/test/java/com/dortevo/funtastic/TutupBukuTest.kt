package com.dortevo.funtastic

import android.app.Activity
import android.app.DatePickerDialog
import android.view.View
import android.widget.ImageView
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TutupBukuTest : StubTestBase() {
    private fun openList(): TutupBukuActivity {
        loginAs("siti")
        return openFeature(TutupBukuActivity::class.java)
    }

    /** A closing saved today through the endpoint the form uses (a stored photo with it). */
    private fun closeToday(): String {
        val body = JSONObject().put("user_id", 2).put("cabang_id", 1).put("fisik_akhir_bk", 200).put("fisik_akhir_bb", 100)
            .put("fisik_akhir_mb", 50).put("fisik_akhir_mn", 80).put("foto_base64", Base64.getEncoder().encodeToString(jpegBytes()))
        return stub("/api_tutup_buku.php?action=simpan", body).getString("no_transaksi")
    }

    @Test
    fun closeBooksWithCountsAndPhotoListsTheDifferences() {
        val list = openList()
        waitForText(list, "0 Data")
        list.findViewById<View>(R.id.fabTambahTutupBuku).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val form = Robolectric.buildActivity(TambahTutupBukuActivity::class.java, started.intent).setup().get()
        waitForText(form, "Sistem: 200")
        assertTrue(screenText(form).contains("Budi Santoso")) // SR still holding goods
        typeText(form, R.id.etFisikBK, "198")
        typeText(form, R.id.etFisikMN, "81")

        pickPhoto(form) { click(form, R.id.btnGaleriTutupBuku) }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPreviewFotoTutupBuku).visibility)

        click(form, R.id.btnSimpanTutupBuku)
        waitForDialog("Selisih: -2")
        dialogOk()
        waitForDialog("Tutup Buku Cabang berhasil disimpan!")
        dialogOk()
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "1 Data")
        val shown = screenText(list)
        assertTrue(shown, shown.contains("BK (Boneka Kecil): Fisik 198 | Sys 200"))
        assertTrue(shown, shown.contains("-2") && shown.contains("+1") && shown.contains("👤 Siti Rahmawati"))
        assertTrue(shown.contains("📸 Lihat Foto Bukti Tutup Buku") && shown.contains("🗑️ Hapus Data"))
        assertTrue(stubState().getJSONArray("photos").toString().contains("tutup"))
    }

    @Test
    fun openingTheClosingPhotoShowsTheImage() {
        closeToday()
        val list = openList()
        waitForText(list, "1 Data")
        clickText(list, "📸 Lihat Foto Bukti Tutup Buku")
        val d = dialog()!!
        waitFor("photo shown") {
            allViews(d.window!!.decorView).any { it is ImageView && it.visibility == View.VISIBLE && it.drawable != null }
        }
    }

    @Test
    fun pickingAnotherDateListsThatDaysClosings() {
        closeToday()
        val list = openList()
        waitForText(list, "1 Data")
        fun pick(date: LocalDate) {
            click(list, R.id.btnPilihTanggalTutupBuku)
            val dpd = dialog() as DatePickerDialog
            dpd.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // Yesterday's closing (seeded) is shown but can no longer be deleted.
        pick(LocalDate.now().minusDays(1))
        waitForText(list, "Fisik 199 | Sys 200")
        assertTrue(screenText(list).contains("1 Data") && !screenText(list).contains("Hapus Data"))
        pick(LocalDate.now().minusDays(2))
        waitForText(list, "Belum ada tutup buku pada tanggal ini")
        assertTrue(screenText(list).contains("0 Data"))
    }

    @Test
    fun deletingAClosingRemovesItFromTheList() {
        val no = closeToday()
        val list = openList()
        waitForText(list, no)
        clickText(list, "🗑️ Hapus Data")
        waitForDialog(no)
        dialogOk()
        waitForToast("berhasil dihapus")
        waitForText(list, "0 Data")
        assertFalse(stubState().getJSONArray("transaksi").toString().contains(no))
    }

    @Test
    fun formTellsWhenTodayIsAlreadyClosed() {
        val no = closeToday()
        loginAs("siti")
        val form = openFeature(TambahTutupBukuActivity::class.java)
        waitForText(form, "ℹ️ Hari ini sudah tutup buku ($no")
    }
}
