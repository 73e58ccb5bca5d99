/*
 * Robolectric tests of budi's stock screen. The first test compares the branch and SR figures
 * before and after a machine check. The second opens the stock card dialog, which lists only
 * budi's own movements with a running balance. checkDiForm records that check through the real
 * form and waits for its success dialog, so the stock has moved before the screen is read.
 */
package com.dortevo.funtastic

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class BarangStokTest : StubTestBase() {
    /** A check of M-001 made in the form as JalurTol opens it, putting [bk] small dolls into the machine. */
    private fun checkDiForm(bk: Int) {
        val i = Intent(app, NativeCheckActivity::class.java).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001")
            .putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", 1)
        val f = Robolectric.buildActivity(NativeCheckActivity::class.java, i).setup().get()
        // Waiting for the SR limit means the form has loaded its stock before a quantity is typed.
        waitForText(f, "Maksimal SR: 20")
        typeText(f, R.id.etQtyKecil, "$bk")
        typeText(f, R.id.etKeteranganCheck, "Normal")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Transaksi Berhasil")
    }

    /**
     * Returns the shown text of each id in the order given, so one assertion can compare several
     * figures at once.
     */
    private fun teks(a: BarangStokActivity, vararg ids: Int) = ids.map { a.findViewById<TextView>(it).text.toString() }

    private fun dialogView(id: Int): View = dialog()!!.findViewById(id)

    @Test
    fun stokAwalLaluBerkurangSetelahCheck() {
        loginAs("budi")
        val a = openFeature(BarangStokActivity::class.java)
        waitForText(a, "Budi Santoso")
        assertEquals("Semarang • ${stubs.today()}", teks(a, R.id.tvStockCabangTanggal).single())
        // The branch holds 200 small, 100 big, 50 mystery boxes and 80 toys, 430 in all. The SR
        // holds 20, 10, 5 and 8, 43 in all.
        assertEquals(
            listOf("430 pcs", "43 pcs", "200 pcs", "20 pcs", "100 pcs", "10 pcs", "50 pcs", "5 pcs", "80 pcs", "8 pcs"),
            teks(a, R.id.tvTotalStokCabang, R.id.tvTotalStokSR, R.id.tvStokCabangBK, R.id.tvStokSrBK, R.id.tvStokCabangBB,
                R.id.tvStokSrBB, R.id.tvStokCabangMB, R.id.tvStokSrMB, R.id.tvStokCabangMA, R.id.tvStokSrMA)
        )
        checkDiForm(3)
        click(a, R.id.btnRefreshBarangStok)
        // Putting 3 small dolls into M-001 takes them from the SR: 20 − 3 = 17. The SR total drops
        // from 43 to 40, and the branch's 200 is unchanged.
        waitFor("SR stock after the check") { teks(a, R.id.tvStokSrBK) == listOf("17 pcs") }
        assertEquals(listOf("40 pcs", "200 pcs"), teks(a, R.id.tvTotalStokSR, R.id.tvStokCabangBK))
    }

    @Test
    fun kartuStokMemuatMutasiSrSendiriDenganSaldo() {
        loginAs("budi")
        checkDiForm(3)
        // Another SR's check moves only that SR's card.
        stub("/api_transaksi_check.php", JSONObject().put("user_id", 3).put("mesin_id", 2).put("waktu_check", 1)
            .put("b_kecil", 2).put("keterangan", "Aman"))
        val a = openFeature(BarangStokActivity::class.java)
        waitForText(a, "Budi Santoso")
        click(a, R.id.btnKartuStokBK)
        waitForDialog("Sisa Saldo")
        val no = storedTrx("check", 1).single().getString("no_transaksi")
        // Each child of the movement container is one row, turned into the list of texts it shows.
        val rows = (dialogView(R.id.layoutMutasiContainer) as android.view.ViewGroup).let { c -> List(c.childCount) { texts(c.getChildAt(it)) } }
        assertEquals(1, rows.size)
        // Texts ending in WIB are the movement's time, so they are dropped. The row shows budi's
        // −3 and a balance of 20 − 3 = 17.
        assertEquals(listOf("Check Mesin", "$no • M-001 (Check 1)", "-3 pcs", "Sisa Saldo: 17 pcs"), rows[0].filterNot { it.endsWith("WIB") })
        assertEquals(listOf("Kartu Stok: Boneka Kecil", "Budi Santoso • ${stubs.today()}", "+0 pcs", "-3 pcs", "17 pcs"),
            listOf(R.id.tvDialogTitleKartu, R.id.tvDialogSubtitleKartu, R.id.tvDialogTotalIn, R.id.tvDialogTotalOut, R.id.tvDialogSisaFisik)
                .map { (dialogView(it) as TextView).text.toString() })

        // An item the SR did not move today has an empty card.
        dialogView(R.id.btnTutupDialogBawah).performClick()
        click(a, R.id.btnKartuStokMB)
        // Mystery boxes had no movement today, so the empty layout shows, and the remaining stock
        // is the SR's starting 5.
        waitFor("empty card") { dialog()!!.isShowing && dialogView(R.id.layoutDialogEmptyKartu).visibility == View.VISIBLE }
        assertEquals("5 pcs", (dialogView(R.id.tvDialogSisaFisik) as TextView).text.toString())
        assertEquals(View.GONE, dialogView(R.id.layoutMutasiContainer).visibility)
    }
}
