/*
 * Drives the branch book-closing list and its form under Robolectric against the stub server,
 * logged in as siti. closeToday stores a closing straight through the save endpoint the form posts
 * to, so tests that only need an existing row skip the form. The transaction number it returns is
 * then looked for on screen, in dialogs and in the stub's state. The list starts the form for a
 * result, and once that result is handed back it shows the new row with its per-item differences.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.app.DatePickerDialog
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class TutupBukuTest : StubTestBase() {
    private fun openList(): TutupBukuActivity {
        loginAs("siti")
        return openFeature(TutupBukuActivity::class.java)
    }

    /** A closing saved today through the endpoint the form uses (a stored photo with it). */
    private fun closeToday(): String {
        val body = JSONObject().put("user_id", 2).put("cabang_id", 1).put("fisik_akhir_bk", 200).put("fisik_akhir_bb", 100)
            .put("fisik_akhir_mb", 50).put("fisik_akhir_mn", 80).put("foto_base64", Base64.getEncoder().encodeToString(jpegBytes()))
        // The stub answers with the new closing's no_transaksi, which the delete and
        // already-closed tests look for.
        return stub("/api_tutup_buku.php?action=simpan", body).getString("no_transaksi")
    }

    @Test
    fun closeBooksWithCountsAndPhotoListsTheDifferences() {
        val list = openList()
        waitForText(list, "0 Data")
        list.findViewById<View>(R.id.fabTambahTutupBuku).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        // Building the form from the intent the list started keeps the extras the list passes, and
        // the same intent later hands the result back to the list.
        val form = Robolectric.buildActivity(TambahTutupBukuActivity::class.java, started.intent).setup().get()
        waitForText(form, "Sistem: 200")
        assertTrue(screenText(form).contains("Budi Santoso")) // SR still holding goods
        // A physical BK of 198 against the system's 200 gives the -2 that the save dialog reports;
        // MN at 81 shows as +1 in the list.
        typeText(form, R.id.etFisikBK, "198")
        typeText(form, R.id.etFisikMN, "81")

        // A camera shot held sideways (EXIF orientation 6) is shown upright: 40x30 turns to 30x40.
        click(form, R.id.btnKameraTutupBuku)
        val camera = shadowOf(form).nextStartedActivityForResult.intent
        val jpeg = jpegBytes()
        val exif = byteArrayOf(-1, -31, 0, 34, 69, 120, 105, 102, 0, 0, 77, 77, 0, 42, 0, 0, 0, 8, 0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        // The segment is spliced in right after the JPEG's two-byte start marker. The form reads
        // the shot from this cache file, since the result intent is null.
        File(form.cacheDir, "temp_camera_tutup_buku.jpg").writeBytes(jpeg.copyOfRange(0, 2) + exif + jpeg.copyOfRange(2, jpeg.size))
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null)
        val preview = (form.findViewById<ImageView>(R.id.ivPreviewFotoTutupBuku).drawable as BitmapDrawable).bitmap
        assertEquals(30 to 40, preview.width to preview.height)

        // The gallery path must also leave the preview shown.
        pickPhoto(form) { click(form, R.id.btnGaleriTutupBuku) }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPreviewFotoTutupBuku).visibility)

        click(form, R.id.btnSimpanTutupBuku)
        // Saving first asks for confirmation with the differences, then reports success; each
        // dialog needs its positive button pressed.
        waitForDialog("Selisih: -2")
        dialogOk()
        waitForDialog("Tutup Buku Cabang berhasil disimpan!")
        dialogOk()
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // Only after this result does the list reload and show the new closing.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "1 Data")
        val shown = screenText(list)
        assertTrue(shown, shown.contains("BK (Boneka Kecil): Fisik 198 | Sys 200"))
        assertTrue(shown, shown.contains("-2") && shown.contains("+1") && shown.contains("👤 Siti Rahmawati"))
        assertTrue(shown.contains("📸 Lihat Foto Bukti Tutup Buku") && shown.contains("🗑️ Hapus Data"))
        // The stub's photo store must hold the closing photo, checked by a "tutup" substring.
        assertTrue(stubState().getJSONArray("photos").toString().contains("tutup"))
    }

    @Test
    fun openingTheClosingPhotoShowsTheImage() {
        closeToday()
        val list = openList()
        waitForText(list, "1 Data")
        clickText(list, "📸 Lihat Foto Bukti Tutup Buku")
        val d = dialog()!!
        // The image arrives in the background, so the main looper runs until an ImageView in the
        // dialog is visible with a drawable.
        waitFor("photo shown") {
            allViews(d.window!!.decorView).any { it is ImageView && it.visibility == View.VISIBLE && it.drawable != null }
        }
    }

    @Test
    fun pickingAnotherDateListsThatDaysClosings() {
        closeToday()
        val list = openList()
        waitForText(list, "1 Data")
        // Two quick refreshes: only the newer reply fills the list.
        repeat(2) { list.findViewById<View>(R.id.btnRefreshTutupBuku).performClick() }
        waitForText(list, "1 Data")
        // After about a second for both replies to land, the list must still hold one card;
        // filling it twice would give two.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(1, list.findViewById<ViewGroup>(R.id.containerListTutupBuku).childCount)
        fun pick(date: LocalDate) {
            click(list, R.id.btnPilihTanggalTutupBuku)
            val dpd = dialog() as DatePickerDialog
            // DatePicker months are zero-based, so LocalDate's 1–12 month is lowered by one.
            dpd.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // Yesterday's closing (seeded) is shown but can no longer be deleted.
        pick(LocalDate.now().minusDays(1))
        waitForText(list, "Fisik 199 | Sys 200")
        assertTrue(screenText(list).contains("1 Data") && !screenText(list).contains("Hapus Data"))
        pick(LocalDate.now().minusDays(2))
        // Two days back has no closing, so the empty message and "0 Data" show.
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
        // The confirmed delete goes through the stub, then a toast and a reload follow; the stored
        // transactions must no longer contain the number.
        waitForToast("berhasil dihapus")
        waitForText(list, "0 Data")
        assertFalse(stubState().getJSONArray("transaksi").toString().contains(no))
    }

    @Test
    fun formTellsWhenTodayIsAlreadyClosed() {
        val no = closeToday()
        loginAs("siti")
        // The form is opened directly rather than from the list, and must still find today's
        // closing and show its number.
        val form = openFeature(TambahTutupBukuActivity::class.java)
        waitForText(form, "ℹ️ Hari ini sudah tutup buku ($no")
    }
}
