package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class SewaPersenTest : StubTestBase() {

    // --- helpers: the screens as their callers open them, the cards and the dialogs ---

    /** The form as JalurTolActivity opens it for task [jenis] on machine M-003. */
    private fun bukaForm(jenis: String): NativeOperasionalActivity {
        val i = Intent(app, NativeOperasionalActivity::class.java).putExtra("jenis", jenis).putExtra("mesin_id", 3)
            .putExtra("kode_mesin", "M-003").putExtra("lokasi_mesin", "Paragon Mall")
        return Robolectric.buildActivity(NativeOperasionalActivity::class.java, i).setup().get()
    }

    /** A list as MainActivity's bukaFitur opens it. */
    private fun <T : Activity> bukaDaftar(cls: Class<T>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("base_url", "https://app-server.example")).setup().get()

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Budi's entry saved as the form saves it; returns its no_transaksi. */
    private fun catatLewatStub(jenis: String, nominal: Int, mesin: Int = 3): String {
        val body = JSONObject().put("jenis", jenis).put("user_id", 1).put("mesin_id", mesin).put("keterangan", "Awal")
            .put("gps_lat", "").put("gps_lng", "").put("total_$jenis", nominal.toString())
        if (jenis == "persen") body.put("foto_base64", java.util.Base64.getEncoder().encodeToString(jpeg()))
        return stub("/api_transaksi_operasional.php", body).getString("no_transaksi")
    }

    /** An OTP request HQ approves at once. */
    private fun izinDisetujui(api: String, no: String, aksi: String) {
        stub("/stub/config?otp_delay_ms=0")
        stub("/$api", JSONObject().put("action", "ajukan_izin").put("user_id", 1).put("no_transaksi", no)
            .put("aksi", aksi).put("alasan", "Salah input"))
    }

    private fun find(root: View, cond: (View) -> Boolean): View? {
        if (root.visibility != View.VISIBLE) return null
        if (cond(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), cond)?.let { return it }
        return null
    }

    private fun tap(root: View, label: String) {
        find(root) { it is TextView && it.text.toString() == label }!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialogRoot() = dialog()!!.window!!.decorView

    /** Types into the dialog's first field. */
    private fun dialogInput(value: String) = (find(dialogRoot()) { it is EditText } as EditText).setText(value)

    private fun dialogOk() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun kodeOtp(a: Activity) = Regex("KODE OTP: (\\d{6})").find(screenText(a))!!.groupValues[1]

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun isi(a: Activity, id: Int, teks: String) = a.findViewById<EditText>(id).setText(teks)

    /** Picks a JPEG as GetContent would return it, after [buka] opened the picker. */
    private fun pilihFoto(a: Activity, buka: () -> Unit) {
        val f = File(a.cacheDir, "galeri.jpg")
        FileOutputStream(f).use { it.write(jpeg()) }
        buka()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun trx(jenis: String) = stubState().getJSONArray("transaksi").let { t ->
        (0 until t.length()).map { t.getJSONObject(it) }.filter { it.getString("jenis") == jenis }
    }

    private fun today() = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Jakarta")).toString()

    // --- jobs ---

    @Test
    fun sewaDanPersenDicatatLaluTampilDiDaftarDenganTotalnya() {
        loginAs("budi")
        val sewa = bukaForm("sewa")
        isi(sewa, R.id.etNominalSewa, "1500000")
        click(sewa, R.id.btnSimpanOperasional)
        assertEquals("Kolom keterangan wajib diisi!", toast())
        isi(sewa, R.id.etKeteranganOperasional, "Sewa bulan ini")
        isi(sewa, R.id.etNominalSewa, "0")
        click(sewa, R.id.btnSimpanOperasional)
        assertEquals("Masukkan nominal sewa yang valid", toast())
        assertTrue(trx("sewa").isEmpty())
        isi(sewa, R.id.etNominalSewa, "1500000")
        click(sewa, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
        val noSewa = trx("sewa").single().getString("no_transaksi")
        assertTrue(dialogText().contains(noSewa))
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(sewa).resultCode)

        val persen = bukaForm("persen")
        isi(persen, R.id.etNominalPersen, "250000")
        isi(persen, R.id.etKeteranganOperasional, "Bagi hasil")
        pilihFoto(persen) { click(persen, R.id.btnGaleriPersen) }
        click(persen, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
        val noPersen = trx("persen").single().getString("no_transaksi")

        catatLewatStub("sewa", 500000, mesin = 1)
        val ls = bukaDaftar(SewaActivity::class.java)
        waitForText(ls, noSewa)
        assertEquals("Cabang: Semarang • Tanggal: ${today()}", text(ls, R.id.tvSewaCabangTanggal))
        assertEquals("2 Data", text(ls, R.id.tvSewaDataCount))
        assertEquals("2 Mesin", text(ls, R.id.badgeSewaMesinCount))
        assertEquals("Rp 2.000.000", text(ls, R.id.tvSewaTotalNominal))
        val s = screenText(ls)
        for (t in listOf("M-003 • Paragon Mall", "Ket: Sewa bulan ini", "Rp 1.500.000", "👤 Dibuat: Budi Santoso"))
            assertTrue(t, s.contains(t))

        val lp = bukaDaftar(PersenActivity::class.java)
        waitForText(lp, "🏷️ $noPersen")
        assertEquals("Rp 250.000", text(lp, R.id.tvPersenTotalNominal))
        assertEquals("1 Mesin", text(lp, R.id.badgePersenMesinCount))
        assertTrue(screenText(lp).contains("Catatan: Bagi hasil"))
        tap(lp.window.decorView, "📷 Lihat Foto")
        waitForDialog("Bukti Persen - $noPersen")
        waitFor("foto bukti") { dialog()!!.findViewById<ImageView>(R.id.ivFotoPreviewDialog).drawable != null }
    }

    @Test
    fun editSewaDenganKodeDisetujuiMengubahNominalDiDaftar() {
        loginAs("budi")
        val no = catatLewatStub("sewa", 1500000)
        val list = bukaDaftar(SewaActivity::class.java)
        waitForText(list, no)
        tap(list.window.decorView, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        tap(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        dialogInput("Nominal salah ketik")
        dialogOk()
        waitForDialog("✅ Pengajuan Dikirim")
        dialogOk()
        waitForText(list, "⏳ Menunggu Persetujuan EDIT dari Pusat...")

        // HQ approves.
        stub("/stub/config?otp_delay_ms=0")
        click(list, R.id.btnRefreshSewa)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = kodeOtp(list)
        tap(list.window.decorView, "✏️ Edit (OTP)")
        dialogInput(kode)
        dialogOk()
        waitFor("form edit") { shadowOf(list).peekNextStartedActivityForResult() != null }
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(trx("sewa").single().getInt("id"), started.intent.getIntExtra("edit_id", 0))

        val form = Robolectric.buildActivity(NativeOperasionalActivity::class.java, started.intent).setup().get()
        assertEquals("Edit Sewa", text(form, R.id.tvTitleOperasional))
        assertEquals("1.500.000", text(form, R.id.etNominalSewa))
        isi(form, R.id.etNominalSewa, "1750000")
        click(form, R.id.btnSimpanOperasional)
        waitForDialog("✅ Berhasil Diperbarui!")
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "Rp 1.750.000")
        assertEquals("Rp 1.750.000", text(list, R.id.tvSewaTotalNominal))
        val s = screenText(list)
        assertTrue(s.contains("👤 Dibuat: Budi Santoso • ✏️ Diedit: Budi Santoso"))
        // The save used the code up.
        assertFalse(s.contains("KODE OTP"))
    }

    @Test
    fun editPersenDenganFotoBaru() {
        loginAs("budi")
        val no = catatLewatStub("persen", 200000)
        val fotoLama = trx("persen").single().getString("foto")
        val list = bukaDaftar(PersenActivity::class.java)
        waitForText(list, "🏷️ $no")
        tap(list.window.decorView, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        tap(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        dialogInput("Foto buram")
        dialogOk()
        waitForText(list, "⏳ Menunggu Persetujuan EDIT dari Pusat...")

        stub("/stub/config?otp_delay_ms=0")
        click(list, R.id.btnRefreshPersen)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        tap(list.window.decorView, "⚡ Pakai OTP")
        waitForDialog("✏️ Edit Transaksi Persen")
        assertTrue(dialogText().contains("$no • M-003"))
        dialogInput("300000")
        assertEquals("300.000", (find(dialogRoot()) { it is EditText } as EditText).text.toString())
        val edit = dialog()!!
        pilihFoto(list) { tap(dialogRoot(), "🖼️ Galeri") }
        tap(edit.window!!.decorView, "💾 Simpan Perubahan")
        waitForToast("berhasil disimpan")
        waitForText(list, "Rp 300.000")
        assertTrue(screenText(list).contains("👤 Dibuat: Budi Santoso • Edit: Budi Santoso"))

        val p = trx("persen").single()
        assertEquals(300000.0, p.getDouble("total_persen"), 0.0)
        assertTrue(p.getString("foto").startsWith("https://app-server.example/uploads/"))
        assertNotEquals(fotoLama, p.getString("foto"))
    }

    @Test
    fun hapusSewaDanPersenDenganKodeDisetujui() {
        loginAs("budi")
        val noSewa = catatLewatStub("sewa", 1500000)
        izinDisetujui("api_sewa.php", noSewa, "hapus")
        val ls = bukaDaftar(SewaActivity::class.java)
        waitForText(ls, "✅ Disetujui: OTP HAPUS AKTIF")
        val kode = kodeOtp(ls)
        tap(ls.window.decorView, "🗑️ Hapus (OTP)")
        dialogInput(kode)
        dialogOk()
        waitForDialog("Konfirmasi Hapus Transaksi")
        dialogOk()
        waitForDialog("✅ Transaksi Dihapus")
        dialogOk()
        waitForText(ls, "0 Data")
        assertEquals("Rp 0", text(ls, R.id.tvSewaTotalNominal))
        assertTrue(trx("sewa").isEmpty())

        val noPersen = catatLewatStub("persen", 200000)
        izinDisetujui("api_persen.php", noPersen, "Hapus")
        val lp = bukaDaftar(PersenActivity::class.java)
        waitForText(lp, "✅ Disetujui: OTP HAPUS AKTIF")
        tap(lp.window.decorView, "⚡ Pakai OTP")
        waitForDialog("Konfirmasi Hapus")
        dialogOk()
        waitForToast("Transaksi $noPersen berhasil dihapus")
        waitForText(lp, "0 Data")
        assertTrue(trx("persen").isEmpty())
    }

    @Test
    fun kodeSalahAtauUntukAksiLainDitolak() {
        loginAs("budi")
        val noSewa = catatLewatStub("sewa", 1500000)
        izinDisetujui("api_sewa.php", noSewa, "edit")
        val ls = bukaDaftar(SewaActivity::class.java)
        waitForText(ls, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = kodeOtp(ls)
        val salah = if (kode == "000000") "111111" else "000000"
        tap(ls.window.decorView, "✏️ Edit (OTP)")
        dialogInput("12345")
        dialogOk()
        assertEquals("Kode OTP harus 6 digit", toast())
        dialogInput(salah)
        dialogOk()
        waitForDialog("OTP Tidak Valid")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))
        assertNull(shadowOf(ls).nextStartedActivityForResult)
        // The code approved for edit does not delete.
        tap(ls.window.decorView, "🗑️ Hapus (OTP)")
        dialogInput(kode)
        dialogOk()
        waitForDialog("Konfirmasi Hapus Transaksi")
        dialogOk()
        waitForDialog("Gagal Hapus")
        assertTrue(dialogText().contains("Kode OTP bukan untuk hapus"))
        assertEquals(1, trx("sewa").size)

        val noPersen = catatLewatStub("persen", 200000)
        izinDisetujui("api_persen.php", noPersen, "Hapus")
        val lp = bukaDaftar(PersenActivity::class.java)
        waitForText(lp, "✅ Disetujui: OTP HAPUS AKTIF")
        val kodeP = kodeOtp(lp)
        tap(lp.window.decorView, "🗑️ Hapus (OTP)")
        dialogInput(if (kodeP == "000000") "111111" else "000000")
        dialogOk()
        waitForToast("Kode OTP tidak valid")
        tap(lp.window.decorView, "✏️ Edit (OTP)")
        dialogInput(kodeP)
        dialogOk()
        waitForToast("Kode OTP bukan untuk edit")
        assertFalse(dialogText().contains("Edit Transaksi Persen"))
        assertEquals(1, trx("persen").size)
    }
}
