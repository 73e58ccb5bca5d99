package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BensinTest : StubTestBase() {
    /** The fuel list as MainActivity opens it, and the form its add button starts. */
    private fun openForm(): Pair<BensinActivity, Intent> {
        loginAs("budi")
        val intent = Intent(app, BensinActivity::class.java).putExtra("base_url", "https://app-server.example")
        val list = Robolectric.buildActivity(BensinActivity::class.java, intent).setup().get()
        waitForText(list, "0 Transaksi")
        click(list, R.id.btnBukaTambahBensin)
        return list to shadowOf(list).nextStartedActivityForResult.intent
    }

    private fun bensinTrx() = stubState().getJSONArray("transaksi").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("jenis") == "bensin" }
    }

    @Test
    fun addingAFuelEntryWithAPhotoListsItWithTheTotals() {
        val (list, started) = openForm()
        val form = Robolectric.buildActivity(TambahBensinActivity::class.java, started).setup().get()
        val nominal = form.findViewById<EditText>(R.id.etNominalBensin)
        nominal.setText("75000")
        assertEquals("75.000", nominal.text.toString())
        form.findViewById<EditText>(R.id.etKeteranganBensin).setText("Isi bensin motor operasional")

        click(form, R.id.btnAmbilFotoBensinGaleri)
        val pick = shadowOf(form).nextStartedActivityForResult
        val file = File(form.cacheDir, "nota_bensin.jpg").apply { writeBytes(jpegBytes()) }
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPreviewFotoBensin).visibility)

        click(form, R.id.btnSimpanBensin)
        waitForToast("berhasil disimpan")
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = bensinTrx().single()
        assertEquals(75000, saved.getInt("nominal"))
        assertTrue(saved.getString("foto_url").startsWith("https://app-server.example/uploads/"))

        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null)
        waitForText(list, "1 Transaksi")
        assertEquals("Rp 75.000", list.findViewById<TextView>(R.id.tvTotalBensinHariIni).text.toString())
        assertEquals("Rp 75.000", list.findViewById<TextView>(R.id.tvTotalBensinBulanIni).text.toString())
        assertTrue(screenText(list).contains("📝 Isi bensin motor operasional"))
    }

    @Test
    fun aZeroNominalIsRefused() {
        val (_, started) = openForm()
        val form = Robolectric.buildActivity(TambahBensinActivity::class.java, started).setup().get()
        form.findViewById<EditText>(R.id.etNominalBensin).setText("0")
        click(form, R.id.btnSimpanBensin)
        assertEquals("Nominal bensin wajib diisi", toast())
        assertTrue(!form.isFinishing && bensinTrx().isEmpty())
    }
}
