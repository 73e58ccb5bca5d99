/*
 * Covers sewa and persen entries made in NativeOperasionalActivity and their lists, SewaActivity
 * and PersenActivity: input checks, saving, totals, proof photos, and OTP-guarded edit and delete.
 * Both lists go through the same request and approval steps, but they differ after that. A sewa
 * edit reopens the form for a result, and a sewa delete confirms first and then reports in a
 * dialog. Persen edits happen in a dialog on the list, and its outcomes mostly come back as
 * toasts. Entries are posted by catatLewatStub or typed into the form, and read back with
 * storedTrx.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.today

class SewaPersenTest : StubTestBase() {

    // --- helpers: the form as its caller opens it, the entries and the requests behind the lists ---

    /** The form as JalurTolActivity opens it for task [jenis] on machine M-003. */
    private fun bukaForm(jenis: String): NativeOperasionalActivity {
        // jenis selects the amount field and the list the entry appears in. The machine extras
        // fill the subtitle and the card's "M-003 • Paragon Mall".
        val i = Intent(app, NativeOperasionalActivity::class.java).putExtra("jenis", jenis).putExtra("mesin_id", 3)
            .putExtra("kode_mesin", "M-003").putExtra("lokasi_mesin", "Paragon Mall")
        return Robolectric.buildActivity(NativeOperasionalActivity::class.java, i).setup().get()
    }

    /** Budi's entry saved as the form saves it; returns its no_transaksi. */
    private fun catatLewatStub(jenis: String, nominal: Int, mesin: Int = 3): String {
        // The amount key is total_ followed by jenis and is sent as a string. A persen body also
        // carries a base64 JPEG, which the list later shows as its proof photo.
        val body = JSONObject().put("jenis", jenis).put("user_id", 1).put("mesin_id", mesin).put("keterangan", "Awal")
            .put("gps_lat", "").put("gps_lng", "").put("total_$jenis", nominal.toString())
        if (jenis == "persen") body.put("foto_base64", java.util.Base64.getEncoder().encodeToString(jpegBytes()))
        return stub("/api_transaksi_operasional.php", body).getString("no_transaksi")
    }

    /** Picks a JPEG as GetContent would return it, after [buka] opened the picker. */
    private fun pilihFoto(a: Activity, buka: () -> Unit) = assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto(a, buka).action)

    // --- jobs ---

    @Test
    fun sewaDanPersenDicatatLaluTampilDiDaftarDenganTotalnya() {
        loginAs("budi")
        val sewa = bukaForm("sewa")
        typeText(sewa, R.id.etNominalSewa, "1500000")
        // The note is checked before the amount, so 1500000 with an empty note fails on the note.
        click(sewa, R.id.btnSimpanOperasional)
        assertEquals("Kolom keterangan wajib diisi!", toast())
        typeText(sewa, R.id.etKeteranganOperasional, "Sewa bulan ini")
        // 0 is refused as invalid. After both refusals nothing is stored.
        typeText(sewa, R.id.etNominalSewa, "0")
        click(sewa, R.id.btnSimpanOperasional)
        assertEquals("Masukkan nominal sewa yang valid", toast())
        assertTrue(storedTrx("sewa").isEmpty())
        typeText(sewa, R.id.etNominalSewa, "1500000")
        click(sewa, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
        val noSewa = storedTrx("sewa").single().getString("no_transaksi")
        assertTrue(dialogText().contains(noSewa))
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(sewa).resultCode)

        val persen = bukaForm("persen")
        typeText(persen, R.id.etNominalPersen, "250000")
        typeText(persen, R.id.etKeteranganOperasional, "Bagi hasil")
        // The persen save needs a photo, which pickPhoto supplies by answering the GET_CONTENT
        // picker.
        pilihFoto(persen) { click(persen, R.id.btnGaleriPersen) }
        click(persen, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
        val noPersen = storedTrx("persen").single().getString("no_transaksi")

        // A second sewa on machine 1 makes 1500000 + 500000 = 2000000 across 2 machines.
        catatLewatStub("sewa", 500000, mesin = 1)
        val ls = openFeature(SewaActivity::class.java)
        waitForText(ls, noSewa)
        assertEquals("Cabang: Semarang • Tanggal: ${today()}", text(ls, R.id.tvSewaCabangTanggal))
        assertEquals("2 Data", text(ls, R.id.tvSewaDataCount))
        assertEquals("2 Mesin", text(ls, R.id.badgeSewaMesinCount))
        assertEquals("Rp 2.000.000", text(ls, R.id.tvSewaTotalNominal))
        val s = screenText(ls)
        for (t in listOf("M-003 • Paragon Mall", "Ket: Sewa bulan ini", "Rp 1.500.000", "👤 Dibuat: Budi Santoso"))
            assertTrue(t, s.contains(t))

        val lp = openFeature(PersenActivity::class.java)
        waitForText(lp, "🏷️ $noPersen")
        assertEquals("Rp 250.000", text(lp, R.id.tvPersenTotalNominal))
        assertEquals("1 Mesin", text(lp, R.id.badgePersenMesinCount))
        assertTrue(screenText(lp).contains("Catatan: Bagi hasil"))
        clickText(lp, "📷 Lihat Foto")
        waitForDialog("Bukti Persen - $noPersen")
        // The photo dialog loads the stored image, so the test waits until the ImageView has a
        // drawable.
        waitFor("foto bukti") { dialog()!!.findViewById<ImageView>(R.id.ivFotoPreviewDialog).drawable != null }
    }

    @Test
    fun editSewaDenganKodeDisetujuiMengubahNominalDiDaftar() {
        loginAs("budi")
        val no = catatLewatStub("sewa", 1500000)
        val list = openFeature(SewaActivity::class.java)
        waitForText(list, no)
        clickText(list, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        clickText(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        typeInDialog("Nominal salah ketik")
        dialogOk()
        // Sewa's confirmation title differs from pickup's "Pengajuan Terkirim ✅".
        waitForDialog("✅ Pengajuan Dikirim")
        dialogOk()
        waitForText(list, "⏳ Menunggu Persetujuan EDIT dari Pusat...")

        // HQ approves.
        stub("/stub/config?otp_delay_ms=0")
        click(list, R.id.btnRefreshSewa)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = otpCode(list)
        // Here the approved code is typed into the edit dialog rather than taken with Pakai OTP.
        // The form opens only after verification, hence the wait below.
        clickText(list, "✏️ Edit (OTP)")
        typeInDialog(kode)
        dialogOk()
        waitFor("form edit") { shadowOf(list).peekNextStartedActivityForResult() != null }
        val started = shadowOf(list).nextStartedActivityForResult
        // The form receives the stored row's id as edit_id.
        assertEquals(storedTrx("sewa").single().getInt("id"), started.intent.getIntExtra("edit_id", 0))

        val form = Robolectric.buildActivity(NativeOperasionalActivity::class.java, started.intent).setup().get()
        assertEquals("Edit Sewa", text(form, R.id.tvTitleOperasional))
        assertEquals("1.500.000", text(form, R.id.etNominalSewa))
        typeText(form, R.id.etNominalSewa, "1750000")
        click(form, R.id.btnSimpanOperasional)
        waitForDialog("✅ Berhasil Diperbarui!")
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // The result is handed back by hand so the list reloads with the new amount.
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
        // The old photo URL is kept to prove the edit replaced it.
        val fotoLama = storedTrx("persen").single().getString("foto")
        val list = openFeature(PersenActivity::class.java)
        waitForText(list, "🏷️ $no")
        clickText(list, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        clickText(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        typeInDialog("Foto buram")
        dialogOk()
        waitForText(list, "⏳ Menunggu Persetujuan EDIT dari Pusat...")

        stub("/stub/config?otp_delay_ms=0")
        click(list, R.id.btnRefreshPersen)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        clickText(list, "⚡ Pakai OTP")
        // A persen edit opens a dialog on the list, not the form, showing the entry number and
        // machine.
        waitForDialog("✏️ Edit Transaksi Persen")
        assertTrue(dialogText().contains("$no • M-003"))
        typeInDialog("300000")
        // The typed 300000 is reformatted in place with dots.
        assertEquals("300.000", (findView(dialogRoot()) { it is EditText } as EditText).text.toString())
        // The dialog is kept so its save button can still be clicked after the photo pick,
        // whatever dialog() returns then.
        val edit = dialog()!!
        pilihFoto(list) { clickText(dialogRoot(), "🖼️ Galeri") }
        clickText(edit.window!!.decorView, "💾 Simpan Perubahan")
        waitForToast("berhasil disimpan")
        waitForText(list, "Rp 300.000")
        assertTrue(screenText(list).contains("👤 Dibuat: Budi Santoso • Edit: Budi Santoso"))

        val p = storedTrx("persen").single()
        assertEquals(300000.0, p.getDouble("total_persen"), 0.0)
        // The new photo is stored as an uploads URL on the server and differs from the old one.
        assertTrue(p.getString("foto").startsWith("https://app-server.example/uploads/"))
        assertNotEquals(fotoLama, p.getString("foto"))
    }

    @Test
    fun hapusSewaDanPersenDenganKodeDisetujui() {
        loginAs("budi")
        val noSewa = catatLewatStub("sewa", 1500000)
        approvedOtpRequest("api_sewa.php", noSewa, "hapus")
        val ls = openFeature(SewaActivity::class.java)
        waitForText(ls, "✅ Disetujui: OTP HAPUS AKTIF")
        val kode = otpCode(ls)
        clickText(ls, "🗑️ Hapus (OTP)")
        typeInDialog(kode)
        dialogOk()
        // A sewa delete asks for confirmation after the code, then reports in a dialog.
        waitForDialog("Konfirmasi Hapus Transaksi")
        dialogOk()
        waitForDialog("✅ Transaksi Dihapus")
        dialogOk()
        waitForText(ls, "0 Data")
        assertEquals("Rp 0", text(ls, R.id.tvSewaTotalNominal))
        assertTrue(storedTrx("sewa").isEmpty())

        val noPersen = catatLewatStub("persen", 200000)
        // The action is given capitalised, and the persen list still shows it as an active delete
        // approval.
        approvedOtpRequest("api_persen.php", noPersen, "Hapus")
        val lp = openFeature(PersenActivity::class.java)
        waitForText(lp, "✅ Disetujui: OTP HAPUS AKTIF")
        // Using a delete approval goes straight to confirmation; the toast and the reload then
        // show the row gone.
        clickText(lp, "⚡ Pakai OTP")
        waitForDialog("Konfirmasi Hapus")
        dialogOk()
        waitForToast("Transaksi $noPersen berhasil dihapus")
        waitForText(lp, "0 Data")
        assertTrue(storedTrx("persen").isEmpty())
    }

    @Test
    fun kodeSalahAtauUntukAksiLainDitolak() {
        loginAs("budi")
        val noSewa = catatLewatStub("sewa", 1500000)
        approvedOtpRequest("api_sewa.php", noSewa, "edit")
        val ls = openFeature(SewaActivity::class.java)
        waitForText(ls, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = otpCode(ls)
        val salah = if (kode == "000000") "111111" else "000000"
        clickText(ls, "✏️ Edit (OTP)")
        typeInDialog("12345")
        dialogOk()
        // Sewa's message for a short code differs from pickup's.
        assertEquals("Kode OTP harus 6 digit", toast())
        typeInDialog(salah)
        dialogOk()
        waitForDialog("OTP Tidak Valid")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))
        // No form opened after the wrong code.
        assertNull(shadowOf(ls).nextStartedActivityForResult)
        // The code approved for edit does not delete.
        clickText(ls, "🗑️ Hapus (OTP)")
        typeInDialog(kode)
        dialogOk()
        // Sewa confirms before the server checks what the code is for, so the refusal comes after
        // confirmation and the row stays.
        waitForDialog("Konfirmasi Hapus Transaksi")
        dialogOk()
        waitForDialog("Gagal Hapus")
        assertTrue(dialogText().contains("Kode OTP bukan untuk hapus"))
        assertEquals(1, storedTrx("sewa").size)

        val noPersen = catatLewatStub("persen", 200000)
        approvedOtpRequest("api_persen.php", noPersen, "Hapus")
        val lp = openFeature(PersenActivity::class.java)
        waitForText(lp, "✅ Disetujui: OTP HAPUS AKTIF")
        val kodeP = otpCode(lp)
        clickText(lp, "🗑️ Hapus (OTP)")
        // On the persen list, a wrong code and a code for the other action are both reported by
        // toast.
        typeInDialog(if (kodeP == "000000") "111111" else "000000")
        dialogOk()
        waitForToast("Kode OTP tidak valid")
        clickText(lp, "✏️ Edit (OTP)")
        typeInDialog(kodeP)
        dialogOk()
        waitForToast("Kode OTP bukan untuk edit")
        // The persen edit dialog did not open for a delete code.
        assertFalse(dialogText().contains("Edit Transaksi Persen"))
        assertEquals(1, storedTrx("persen").size)
    }
}
