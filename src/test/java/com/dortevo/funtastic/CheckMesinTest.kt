package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class CheckMesinTest : StubTestBase() {
    /** The form as JalurTol opens it for task check_<waktu> of machine M-001. */
    private fun bukaForm(waktu: Int = 1): NativeCheckActivity {
        val i = Intent(app, NativeCheckActivity::class.java).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001")
            .putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", waktu)
        return Robolectric.buildActivity(NativeCheckActivity::class.java, i).setup().get()
    }

    /** The history as MainActivity's bukaFitur opens it. */
    private fun bukaList(): CheckMesinActivity {
        val i = Intent(app, CheckMesinActivity::class.java).putExtra("base_url", "https://app-server.example")
        return Robolectric.buildActivity(CheckMesinActivity::class.java, i).setup().get()
    }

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

    private fun stokSr(): List<Int> = stubState().getJSONObject("stok_sr").getJSONArray("1").let { a -> List(4) { a.getInt(it) } }

    private fun checks() = stubState().getJSONArray("transaksi").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("jenis") == "check" }
    }

    private fun <T : View> cari(root: View, cond: (View) -> Boolean): T? {
        @Suppress("UNCHECKED_CAST")
        if (root.visibility == View.VISIBLE && cond(root)) return root as T
        if (root is ViewGroup) for (i in 0 until root.childCount) cari<T>(root.getChildAt(i), cond)?.let { return it }
        return null
    }

    /** Clicks the visible view showing exactly [text], in the latest dialog when [diDialog], else on [a]. */
    private fun klik(text: String, a: Activity? = null, diDialog: Boolean = a == null) {
        val root = if (diDialog) dialog()!!.window!!.decorView else a!!.window.decorView
        cari<View>(root) { it is TextView && it.text.toString() == text }!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun isiDialog(text: String) = cari<EditText>(dialog()!!.window!!.decorView) { it is EditText }!!.setText(text)

    private fun teks(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun checkTercatatMunculDiRiwayatDenganTotalDanStokSrBerkurang() {
        loginAs("budi")
        val f = bukaForm()
        waitForText(f, "Maksimal SR: 20 • Cabang: 200")
        f.findViewById<EditText>(R.id.etQtyKecil).setText("3")
        click(f, R.id.btnPlusBesar)
        click(f, R.id.btnPlusBesar)
        f.findViewById<EditText>(R.id.etTesCoin).setText("5")
        f.findViewById<EditText>(R.id.etKeteranganCheck).setText("Normal")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Transaksi Berhasil")
        klik("SELESAI")
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
        assertTrue(f.isFinishing)
        assertEquals(listOf(17, 8, 5, 8), stokSr())
        val c = checks().single()
        assertEquals(listOf(1, 1, 3, 2, 5, 0), listOf("mesin_id", "waktu_check", "b_kecil", "b_besar", "tes_coin", "status_gagal").map { c.getInt(it) })

        val l = bukaList()
        waitForText(l, "🕹️ Mesin: M-001 (Mall Ciputra Lt.2)")
        assertTrue(screenText(l).contains("📄 ${c.getString("no_transaksi")}"))
        assertEquals(listOf("1 Mesin", "3", "2", "0", "0", "5", "1 Data"), listOf(
            R.id.tvTotalTrxCheckHariIni, R.id.tvTotBkCheck, R.id.tvTotBbCheck, R.id.tvTotMbCheck,
            R.id.tvTotMaCheck, R.id.tvTotCoinCheck, R.id.tvCountTrxCheckMesin
        ).map { teks(l, it) })
    }

    @Test
    fun checkGagalMenyimpanNolDanTidakMenggeserStok() {
        loginAs("budi")
        val f = bukaForm(3)
        waitForText(f, "Maksimal SR: 20")
        f.findViewById<EditText>(R.id.etQtyKecil).setText("4")
        click(f, R.id.cbStatusGagalCheck)
        assertEquals("0", teks(f, R.id.etQtyKecil))
        assertFalse(f.findViewById<View>(R.id.btnPlusKecil).isEnabled)
        f.findViewById<EditText>(R.id.etKeteranganCheck).setText("Mesin mati")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Transaksi Berhasil")
        assertEquals(listOf(20, 10, 5, 8), stokSr())
        waitForText(bukaList(), "Gagal")
    }

    @Test
    fun jumlahMelebihiStokSrDipotongKeSisaStok() {
        loginAs("budi")
        val f = bukaForm()
        waitForText(f, "Maksimal SR: 8 • Cabang: 80")
        val mainan = f.findViewById<EditText>(R.id.etQtyMainan)
        mainan.requestFocus()
        mainan.setText("25")
        assertEquals("8", mainan.text.toString())
        assertEquals("Maksimal sesuai sisa stok SR: 8", toast())
        click(f, R.id.btnPlusMainan)
        assertEquals("8", mainan.text.toString())
    }

    @Test
    fun filterPerNomorCheck() {
        loginAs("budi")
        catatCheck(1, 2)
        catatCheck(2, 4)
        val l = bukaList()
        waitForText(l, "2 Data")
        assertEquals("6", teks(l, R.id.tvTotBkCheck))
        click(l, R.id.btnFilterCheck2)
        waitForText(l, "1 Data")
        assertTrue(screenText(l).contains("⚙️ Check 2"))
        assertFalse(screenText(l).contains("⚙️ Check 1"))
        assertEquals("4", teks(l, R.id.tvTotBkCheck))
        click(l, R.id.btnFilterCheck3)
        waitForText(l, "Belum ada transaksi Check 3 dalam 7 hari terakhir.")
        assertEquals("0 Data", teks(l, R.id.tvCountTrxCheckMesin))
    }

    @Test
    fun koreksiDenganKodeDisetujui() {
        loginAs("budi")
        stub("/stub/config?otp_delay_ms=0")
        val no = catatCheck(1, 3)
        val l = bukaList()
        waitForText(l, "✏️ Edit (OTP)")
        klik("✏️ Edit (OTP)", l)
        klik("Belum punya OTP? Ajukan Izin ke Pusat")
        isiDialog("Salah hitung boneka")
        klik("Kirim Pengajuan")
        waitForDialog("Status Pengajuan")
        klik("OK")
        waitForText(l, "KODE OTP:")
        klik("⚡ Pakai OTP", l)
        waitForToast("OTP Valid!")
        val req = shadowOf(l).nextStartedActivityForResult.intent

        val f = Robolectric.buildActivity(NativeCheckActivity::class.java, req).setup().get()
        waitForText(f, "Maksimal: 20 (SR: 17 + Awal: 3)")
        assertEquals("Koreksi Check Mesin", teks(f, R.id.tvTitleCheck))
        f.findViewById<EditText>(R.id.etQtyKecil).setText("5")
        click(f, R.id.btnSimpanCheck)
        waitForDialog("Koreksi Berhasil")
        klik("SELESAI")
        assertEquals(listOf(15, 10, 5, 8), stokSr())
        assertEquals(5, checks().single().getInt("b_kecil"))

        shadowOf(l).receiveResult(req, Activity.RESULT_OK, null)
        waitForText(l, "✏️ Diedit: Budi Santoso")
        assertEquals("5", teks(l, R.id.tvTotBkCheck))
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
        klik("🗑️ Hapus (OTP)", l)
        isiDialog(kode)
        klik("Validasi OTP")
        waitForDialog("Konfirmasi Hapus Transaksi")
        klik("Ya, Hapus")
        waitForToast("dihapus")
        waitForText(l, "Belum ada transaksi Check Mesin")
        assertEquals(listOf(20, 10, 5, 8), stokSr())
        assertTrue(checks().isEmpty())
    }

    @Test
    fun kodeSalahDitolak() {
        loginAs("budi")
        val no = catatCheck(1, 3)
        otpDisetujui(no, "edit")
        val l = bukaList()
        waitForText(l, "✏️ Edit (OTP)")
        klik("✏️ Edit (OTP)", l)
        isiDialog("000000")
        klik("Validasi OTP")
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))
        assertNull(shadowOf(l).nextStartedActivity)
        assertEquals(3, checks().single().getInt("b_kecil"))
    }
}
