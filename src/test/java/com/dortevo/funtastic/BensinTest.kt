/*
 * Robolectric tests of adding a fuel expense. The list's add button starts the form for a result.
 * The form stores the entry, finishes with RESULT_OK and returns that result. Handing the result
 * back to the list makes it reload its count and totals. openForm returns both the list and the
 * started intent, so the form is built from that intent and the result later goes back to the same
 * list.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BensinTest : StubTestBase() {
    /** The fuel list as MainActivity opens it, and the form its add button starts. */
    private fun openForm(): Pair<BensinActivity, Intent> {
        loginAs("budi")
        val list = openFeature(BensinActivity::class.java)
        waitForText(list, "0 Transaksi")
        click(list, R.id.btnBukaTambahBensin)
        return list to shadowOf(list).nextStartedActivityForResult.intent
    }

    @Test
    fun addingAFuelEntryWithAPhotoListsItWithTheTotals() {
        val (list, started) = openForm()
        val form = Robolectric.buildActivity(TambahBensinActivity::class.java, started).setup().get()
        val nominal = form.findViewById<EditText>(R.id.etNominalBensin)
        nominal.setText("75000")
        // The field groups thousands with dots as the text changes, so 75000 reads as 75.000.
        assertEquals("75.000", nominal.text.toString())
        typeText(form, R.id.etKeteranganBensin, "Isi bensin motor operasional")

        pickPhoto(form) { click(form, R.id.btnAmbilFotoBensinGaleri) }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPreviewFotoBensin).visibility)

        click(form, R.id.btnSimpanBensin)
        waitForToast("berhasil disimpan")
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = storedTrx("bensin").single()
        assertEquals(75000, saved.getInt("nominal"))
        assertTrue(saved.getString("foto_url").startsWith("https://app-server.example/uploads/"))

        // Robolectric does not deliver the result on its own, and without this the list would
        // still show 0 Transaksi.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null)
        waitForText(list, "1 Transaksi")
        assertEquals("Rp 75.000", text(list, R.id.tvTotalBensinHariIni))
        // The single entry counts toward both today's total and this month's total.
        assertEquals("Rp 75.000", text(list, R.id.tvTotalBensinBulanIni))
        assertTrue(screenText(list).contains("📝 Isi bensin motor operasional"))
    }

    @Test
    fun aZeroNominalIsRefused() {
        val (_, started) = openForm()
        val form = Robolectric.buildActivity(TambahBensinActivity::class.java, started).setup().get()
        typeText(form, R.id.etNominalBensin, "0")
        click(form, R.id.btnSimpanBensin)
        assertEquals("Nominal bensin wajib diisi", toast())
        // A nominal of 0 counts as empty: the form stays open and nothing is stored.
        assertTrue(!form.isFinishing && storedTrx("bensin").isEmpty())
    }
}
