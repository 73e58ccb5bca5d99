/*
 * Robolectric tests of the machine check form and the check history list for budi. The form takes
 * the stocked items out of the SR's stock, caps each quantity at what the SR holds, and stores
 * zeros when the check is marked failed. The list totals the checks and filters them by check
 * number. Editing or deleting a check requires an OTP that HQ approves; stokSr reads the SR stock
 * from the stub state to confirm the stock is rebooked.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class CheckMesinTest : StubTestBase() {
    /** The form as JalurTol opens it for task check_<waktu> of machine M-001. */
    private fun bukaForm(waktu: Int = 1): NativeCheckActivity {
        val i = Intent(app, NativeCheckActivity::class.java).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001")
            .putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", waktu)
        return Robolectric.buildActivity(NativeCheckActivity::class.java, i).setup().get()
    }

    private fun bukaList() = openFeature(CheckMesinActivity::class.java)

    /** A check of M-001 by budi stored through the endpoint the form posts to; returns its number. */
    private fun catatCheck(waktu: Int, bk: Int): String =
        stub("/api_transaksi_check.php", JSONObject().put("user_id", 1).put("mesin_id", 1).put("waktu_check", waktu)
            .put("b_kecil", bk).put("b_besar", 0).put("misteri_box", 0).put("mainan", 0).put("tes_coin", 0)
            .put("status_gagal", 0).put("keterangan", "Aman").put("gps_lat", "").put("gps_lng", "")).getString("no_transaksi")

    /** Asks for an OTP as the app does and returns the code once HQ approved it (delay 0). */
    private fun otpDisetujui(no: String, aksi: String): String {
        stub("/stub/config?otp_delay_ms=0")
        stub("/api_monitor_mesin.php", JSONObject().put("action", "ajukan_izin").put("user_id", 1).put("no_transaksi", no)
            .put("waktu_check", 1).put("jenis_koreksi", aksi).put("alasan", "Salah input"))
        return stub("/api_monitor_mesin.php?action=list&user_id=1").getJSONArray("items").getJSONObject(0).getString("otp_code")
    }

    /**
     * The SR stock of user 1 is an array of four counts: small, big, mystery box and toys.
     */
    private fun stokSr(): List<Int> = stubState().getJSONObject("stok_sr").getJSONArray("1").let { a -> List(4) { a.getInt(it) } }

    @Test
    fun checkTercatatMunculDiRiwayatDenganTotalDanStokSrBerkurang() {
        loginAs("budi")
        val f = bukaForm()
        // The small-doll row shows its limits: 20 held by the SR and 200 held by the branch.
        waitForText(f, "Maksimal SR: 20 • Cabang: 200")
        typeText(f, R.id.etQtyKecil, "3")
        // Each tap on plus adds one big doll, so two taps give 2.
        click(f, R.id.btnPlusBesar)
        click(f, R.id.btnPlusBesar)
        typeText(f, R.id.etTesCoin, "5")
        typeText(f, R.id.etKeteranganCheck, "Normal")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Transaksi Berhasil")
        clickText(dialogRoot(), "SELESAI")
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
        assertTrue(f.isFinishing)
        // The SR stock goes from [20,10,5,8] to [17,8,5,8] because 3 small and 2 big dolls went
        // in. The 5 test coins are not stock.
        assertEquals(listOf(17, 8, 5, 8), stokSr())
        val c = storedTrx("check").single()
        assertEquals(listOf(1, 1, 3, 2, 5, 0), listOf("mesin_id", "waktu_check", "b_kecil", "b_besar", "tes_coin", "status_gagal").map { c.getInt(it) })

        val l = bukaList()
        waitForText(l, "🕹️ Mesin: M-001 (Mall Ciputra Lt.2)")
        assertTrue(screenText(l).contains("📄 ${c.getString("no_transaksi")}"))
        // The history totals mirror the single check: one machine, 3 small, 2 big, 5 coins, one
        // record.
        assertEquals(listOf("1 Mesin", "3", "2", "0", "0", "5", "1 Data"), listOf(
            R.id.tvTotalTrxCheckHariIni, R.id.tvTotBkCheck, R.id.tvTotBbCheck, R.id.tvTotMbCheck,
            R.id.tvTotMaCheck, R.id.tvTotCoinCheck, R.id.tvCountTrxCheckMesin
        ).map { text(l, it) })
    }

    @Test
    fun checkGagalMenyimpanNolDanTidakMenggeserStok() {
        loginAs("budi")
        val f = bukaForm(3)
        waitForText(f, "Maksimal SR: 20")
        typeText(f, R.id.etQtyKecil, "4")
        // Marking the check failed resets the quantity to 0 and disables plus, so the stock stays
        // at [20,10,5,8].
        click(f, R.id.cbStatusGagalCheck)
        assertEquals("0", text(f, R.id.etQtyKecil))
        assertFalse(f.findViewById<View>(R.id.btnPlusKecil).isEnabled)
        typeText(f, R.id.etKeteranganCheck, "Mesin mati")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Transaksi Berhasil")
        assertEquals(listOf(20, 10, 5, 8), stokSr())
        waitForText(bukaList(), "Gagal")
    }

    @Test
    fun jumlahMelebihiStokSrDipotongKeSisaStok() {
        loginAs("budi")
        val f = bukaForm()
        // The toy row's limits are the SR's 8 and the branch's 80.
        waitForText(f, "Maksimal SR: 8 • Cabang: 80")
        val mainan = f.findViewById<EditText>(R.id.etQtyMainan)
        mainan.requestFocus()
        // Typing 25 into the focused field cuts it to the SR's 8 with a toast. Plus at 8 does not
        // go higher.
        mainan.setText("25")
        assertEquals("8", mainan.text.toString())
        assertEquals("Maksimal sesuai sisa stok SR: 8", toast())
        click(f, R.id.btnPlusMainan)
        assertEquals("8", mainan.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    fun filterPerNomorCheck() {
        loginAs("budi")
        catatCheck(1, 2)
        catatCheck(2, 4)
        val l = bukaList()
        waitForText(l, "2 Data")
        // Every filter button label must fit on a single line.
        for (id in listOf(R.id.btnFilterAll, R.id.btnFilterCheck1, R.id.btnFilterCheck2, R.id.btnFilterCheck3))
            assertEquals(text(l, id), 1, l.findViewById<android.widget.Button>(id).lineCount)
        // The two checks hold 2 and 4 small dolls, which makes 6. Filtering to Check 2 leaves only
        // its 4.
        assertEquals("6", text(l, R.id.tvTotBkCheck))
        click(l, R.id.btnFilterCheck2)
        waitForText(l, "1 Data")
        assertTrue(screenText(l).contains("⚙️ Check 2"))
        assertFalse(screenText(l).contains("⚙️ Check 1"))
        assertEquals("4", text(l, R.id.tvTotBkCheck))
        click(l, R.id.btnFilterCheck3)
        // Check 3 has no entries, so the empty message and 0 Data are shown.
        waitForText(l, "Belum ada transaksi Check 3 dalam 7 hari terakhir.")
        assertEquals("0 Data", text(l, R.id.tvCountTrxCheckMesin))
    }

    @Test
    fun koreksiDenganKodeDisetujui() {
        loginAs("budi")
        // With no approval delay, the request is approved as soon as it is sent, so the card shows
        // the code once the status dialog closes.
        stub("/stub/config?otp_delay_ms=0")
        val no = catatCheck(1, 3)
        val l = bukaList()
        waitForText(l, "✏️ Edit (OTP)")
        clickText(l, "✏️ Edit (OTP)")
        clickText(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        typeInDialog("Salah hitung boneka")
        clickText(dialogRoot(), "Kirim Pengajuan")
        waitForDialog("Status Pengajuan")
        clickText(dialogRoot(), "OK")
        waitForText(l, "KODE OTP:")
        clickText(l, "⚡ Pakai OTP")
        waitForToast("OTP Valid!")
        // A valid OTP makes the list start the check form in correction mode. That intent is
        // reused to build the form.
        val req = shadowOf(l).nextStartedActivityForResult.intent

        val f = Robolectric.buildActivity(NativeCheckActivity::class.java, req).setup().get()
        // The correction limit adds the original 3 back to the SR's 17, which gives 20.
        waitForText(f, "Maksimal: 20 (SR: 17 + Awal: 3)")
        assertEquals("Koreksi Check Mesin", text(f, R.id.tvTitleCheck))
        typeText(f, R.id.etQtyKecil, "5")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Koreksi Berhasil")
        clickText(dialogRoot(), "SELESAI")
        // Raising 3 to 5 takes 2 more dolls, so 17 − 2 = 15. The one stored check is updated in
        // place; no second check is added.
        assertEquals(listOf(15, 10, 5, 8), stokSr())
        assertEquals(5, storedTrx("check").single().getInt("b_kecil"))

        shadowOf(l).receiveResult(req, Activity.RESULT_OK, null)
        waitForText(l, "✏️ Diedit: Budi Santoso")
        assertEquals("5", text(l, R.id.tvTotBkCheck))
        // A used code no longer appears on the card.
        assertFalse(screenText(l).contains("KODE OTP"))
        assertTrue(screenText(l).contains("📄 $no"))
    }

    @Test
    fun hapusDenganKodeDisetujuiMengembalikanStok() {
        loginAs("budi")
        val no = catatCheck(2, 4)
        val kode = otpDisetujui(no, "hapus")
        val l = bukaList()
        waitForText(l, "🗑️ Hapus (OTP)")
        clickText(l, "🗑️ Hapus (OTP)")
        typeInDialog(kode)
        clickText(dialogRoot(), "Validasi OTP")
        waitForDialog("Konfirmasi Hapus Transaksi")
        clickText(dialogRoot(), "Ya, Hapus")
        waitForToast("dihapus")
        waitForText(l, "Belum ada transaksi Check Mesin")
        // Deleting returns the 4 small dolls: 16 + 4 = 20, which is back at the starting stock.
        assertEquals(listOf(20, 10, 5, 8), stokSr())
        assertTrue(storedTrx("check").isEmpty())
    }

    @Test
    fun kodeSalahDitolak() {
        loginAs("budi")
        val no = catatCheck(1, 3)
        otpDisetujui(no, "edit")
        val l = bukaList()
        waitForText(l, "✏️ Edit (OTP)")
        clickText(l, "✏️ Edit (OTP)")
        // A code that was never issued is refused. No form is started and the check keeps its 3.
        typeInDialog("000000")
        clickText(dialogRoot(), "Validasi OTP")
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))
        assertNull(shadowOf(l).nextStartedActivity)
        assertEquals(3, storedTrx("check").single().getInt("b_kecil"))
    }
}
