/*
 * Robolectric tests of siti handing branch stock to SRs. The list starts the form for a result.
 * bukaForm builds the form from that exact intent and waits for the branch stock to load. simpan
 * saves, closes the confirmation and returns RESULT_OK so the list reloads. stok reads a party's
 * four-item stock array from the stub state, which lets each test check how the branch and each SR
 * were booked.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DistribusiTest : StubTestBase() {
    private fun bukaDaftar(): DistribusiActivity {
        loginAs("siti")
        // The count label ends in " Data" once the list has loaded.
        return openFeature(DistribusiActivity::class.java).also { waitForText(it, " Data") }
    }

    /** Opens the form the list started (FAB or a card's edit), as the list started it. */
    private fun bukaForm(list: DistribusiActivity): Pair<Intent, TambahDistribusiActivity> {
        val started = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(TambahDistribusiActivity::class.java.name, started.component?.className)
        val form = Robolectric.buildActivity(TambahDistribusiActivity::class.java, started).setup().get()
        // The BK stock label reads "0" until the branch stock arrives. Waiting past it makes sure
        // the caps are known before anything is typed.
        waitFor("branch stock") { text(form, R.id.tvStokLiveBK) != "0" }
        return started to form
    }

    private fun simpan(list: DistribusiActivity, started: Intent, form: TambahDistribusiActivity) {
        click(form, R.id.btnSimpanDistribusi)
        dialogOk()
        waitFor("form closes") { form.isFinishing }
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null)
    }

    private fun stok(pihak: String, id: Int) = stubState().getJSONObject(pihak).getJSONArray(id.toString()).toString()

    @Test
    fun addDistributionChangesTotalsAndBranchStock() {
        val list = bukaDaftar()
        assertEquals("0 Data", text(list, R.id.tvCountTrxDistribusi))
        click(list, R.id.fabTambahDistribusi)
        val (started, form) = bukaForm(list)
        assertEquals("200", text(form, R.id.tvStokLiveBK))
        form.findViewById<Spinner>(R.id.spPenerimaDistribusi).setSelection(1) // Andi
        typeText(form, R.id.etJumlahBK, "30")
        // One tap on plus for big dolls adds 5, as today's total of 5 shows.
        click(form, R.id.btnPlusBB)
        simpan(list, started, form)

        waitForText(list, "1 Data")
        assertEquals("1 Transaksi", text(list, R.id.tvTotalTrxHariIni))
        assertEquals(listOf("30", "5", "0", "0"), listOf(R.id.tvTotBkToday, R.id.tvTotBbToday, R.id.tvTotMbToday, R.id.tvTotMaToday).map { text(list, it) })
        assertTrue(screenText(list).contains("Penerima: Andi Wijaya"))
        // The branch [200,100,50,80] loses 30 small and 5 big, giving [170,95,50,80]. Andi (SR 3)
        // gains the same amounts and ends at [45,13,4,6].
        assertEquals("[170,95,50,80]", stok("stok_cabang", 1))
        assertEquals("[45,13,4,6]", stok("stok_sr", 3))
    }

    @Test
    fun editDistributionRebooksTheStock() {
        // Seeds 40 small dolls and 10 toys for Budi (employee 1). Before the edit, the branch is
        // at [160,100,50,70] and Budi at [60,10,5,18].
        stub("/api_distribusi.php", JSONObject().put("action", "simpan").put("user_id", 2).put("karyawan_id", 1).put("b_kecil", 40).put("mainan", 10))
        val list = bukaDaftar()
        assertEquals("1 Data", text(list, R.id.tvCountTrxDistribusi))
        clickText(list, "✏️ Edit")
        val (started, form) = bukaForm(list)
        assertTrue(started.getIntExtra("edit_id", 0) > 0)
        waitFor("detail") { text(form, R.id.etJumlahBK) == "40" }
        assertEquals("10", text(form, R.id.etJumlahMA))
        typeText(form, R.id.etJumlahBK, "25")
        form.findViewById<Spinner>(R.id.spPenerimaDistribusi).setSelection(1) // to Andi instead of Budi
        simpan(list, started, form)

        waitForText(list, "Penerima: Andi Wijaya")
        assertEquals("25", text(list, R.id.tvTotBkToday))
        assertEquals("10", text(list, R.id.tvTotMaToday))
        assertTrue(screenText(list).contains("Diedit: Siti Rahmawati"))
        // An edit undoes the old booking and books the new one. The branch becomes 200 − 25 and 80
        // − 10. Budi returns to [20,10,5,8]. Andi gains 25 small and 10 toys, reaching
        // [40,8,4,16].
        assertEquals("[175,100,50,70]", stok("stok_cabang", 1))
        assertEquals("[20,10,5,8]", stok("stok_sr", 1))
        assertEquals("[40,8,4,16]", stok("stok_sr", 3))

        // An entry the server no longer has is not edited blind: the form tells and closes.
        clickText(list, "✏️ Edit")
        // The reset happens after the list started the form but before the form loads, so the
        // detail lookup finds nothing.
        stub("/stub/reset")
        val (_, gone) = bukaForm(list)
        waitForDialog("Data distribusi tidak ditemukan")
        dialogOk()
        assertTrue(gone.isFinishing)
    }

    @Test
    fun quantityOverBranchStockIsCapped() {
        val list = bukaDaftar()
        click(list, R.id.fabTambahDistribusi)
        val (_, form) = bukaForm(list)
        typeText(form, R.id.etJumlahMB, "75")
        // The branch holds 50 mystery boxes, so 75 is corrected down to 50.
        assertEquals("50", text(form, R.id.etJumlahMB))
        assertEquals("Maksimal Misteri Box: 50 pcs (Auto-correct)", toast())
        // Each chip adds 100. A third tap would reach 300, but the amount stops at the branch's
        // 200.
        click(form, R.id.chipBk100); click(form, R.id.chipBk100); click(form, R.id.chipBk100)
        assertEquals("200", text(form, R.id.etJumlahBK))
        // The server refuses more than the branch holds as well.
        val res = stub("/api_distribusi.php", JSONObject().put("action", "simpan").put("user_id", 2).put("karyawan_id", 3).put("b_kecil", 201))
        assertFalse(res.getBoolean("success"))
        assertEquals("[200,100,50,80]", stok("stok_cabang", 1))
    }
}
