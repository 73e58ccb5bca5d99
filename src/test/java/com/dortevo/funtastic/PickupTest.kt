/*
 * Covers pickup entries from form to list: saving through NativePickupActivity, failed-machine
 * entries, input checks, session filter tabs, and the OTP flow that guards edit and delete.
 * Entries are typed into the form or posted straight to the stub with pickupLewatStub, then read
 * back from the stub store with pickups(). The list is opened afterwards so it loads them. An edit
 * or delete needs an approved request first. It is either asked for from the list and approved by
 * setting the stub's otp_delay_ms to 0, or created already approved by izinDisetujui.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.today

class PickupTest : StubTestBase() {

    // --- helpers: the screens as their callers open them, and the data behind them ---

    /** The form as JalurTolActivity opens it for task pickup_[sesi] on machine M-001. */
    private fun bukaForm(sesi: Int): NativePickupActivity {
        // waktu_check picks the session: 1, 2 or 3 become Pickup 1, 2 or 3 in the title and the
        // list tabs.
        val i = Intent(app, NativePickupActivity::class.java).putExtra("mesin_id", 1)
            .putExtra("kode_mesin", "M-001").putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", sesi)
        return Robolectric.buildActivity(NativePickupActivity::class.java, i).setup().get()
    }

    private fun bukaDaftar() = openFeature(PickupUangActivity::class.java)

    /**
     * Returns the stub's no_transaksi so a test can find the card by "📄 no". The body posts
     * status_gagal 0 and empty GPS, as a normal save does.
     */
    private fun pickupLewatStub(sesi: Int, jumlah: Int, mesin: Int = 1): String =
        stub("/api_transaksi_pickup.php", JSONObject().put("user_id", 1).put("mesin_id", mesin).put("waktu_check", sesi)
            .put("jumlah_pickup", jumlah).put("status_gagal", 0).put("keterangan", "Aman").put("gps_lat", "").put("gps_lng", ""))
            .getString("no_transaksi")

    /** An OTP request HQ approves at once. */
    private fun izinDisetujui(no: String, aksi: String) =
        approvedOtpRequest("api_pickup_uang.php", no, aksi, JSONObject().put("waktu_check", 1))

    /** Today's stored pickups of one user (Budi unless told). */
    private fun pickups(userId: Int = 1) = storedTrx("pickup", userId, today())

    // --- jobs ---

    @Test
    fun pickupRecordedInFormShowsInListUnderItsSessionWithTotals() {
        loginAs("budi")
        val form = bukaForm(2)
        // Session 2 is titled Sesi Siang, with the machine code after the bullet.
        assertEquals("Sesi Siang (Pickup 2) • M-001", text(form, R.id.tvSubTitlePickup))
        // The chips add up: 100000 + 100000 + 50000 = 250000, shown dotted in the field.
        click(form, R.id.chip100k); click(form, R.id.chip100k); click(form, R.id.chip50k)
        assertEquals("250.000", text(form, R.id.etNominalPickup))
        typeText(form, R.id.etKeteranganPickup, "Setoran aman")
        click(form, R.id.btnSimpanPickup)
        waitForDialog("✅ Transaksi Berhasil!")
        val no = pickups().single().getString("no_transaksi")
        assertTrue(dialogText().contains(no))
        dialogOk()
        // After the dialog is confirmed, the form finishes with RESULT_OK so its caller can
        // reload.
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertTrue(form.isFinishing)

        val list = bukaDaftar()
        waitForText(list, "📄 $no")
        // Budi's pickups of past days stay out of today's list and totals.
        assertEquals("1 Data", text(list, R.id.tvPickupDataCount))
        assertEquals("1 Mesin", text(list, R.id.badgePickupMesinCount))
        assertEquals("Rp 250.000", text(list, R.id.tvPickupTotalNominal))
        assertEquals("Rp 0", text(list, R.id.tvPickup1Total))
        assertEquals("Rp 250.000", text(list, R.id.tvPickup2Total))
        assertEquals("Semarang • ${today()}", text(list, R.id.tvPickupCabangTanggal))
        val screen = screenText(list)
        for (s in listOf("💵 Pickup 2", "Selesai", "🕹️ Mesin: M-001 (Mall Ciputra Lt.2)", "Catatan: Setoran aman", "👤 Dibuat: Budi Santoso"))
            assertTrue(s, screen.contains(s))
    }

    @Test
    fun failedMachinePickupIsStoredWithZeroAndListedAsFailed() {
        loginAs("budi")
        val form = bukaForm(1)
        typeText(form, R.id.etNominalPickup, "75000")
        // Ticking the failed box overrides the typed 75000 with 0 and disables the chips, so the
        // entry is stored with 0 and status_gagal 1.
        click(form, R.id.cbStatusGagalPickup)
        assertEquals("0", text(form, R.id.etNominalPickup))
        assertFalse(form.findViewById<View>(R.id.chip50k).isEnabled)
        typeText(form, R.id.etKeteranganPickup, "Mesin macet")
        click(form, R.id.btnSimpanPickup)
        waitForDialog("✅ Transaksi Berhasil!")
        val p = pickups().single()
        assertEquals(1, p.getInt("status_gagal"))
        assertEquals(0.0, p.getDouble("jumlah_pickup"), 0.0)

        val list = bukaDaftar()
        waitForText(list, "Catatan: Mesin macet")
        assertTrue(screenText(list).contains("Gagal"))
        assertEquals("Rp 0", text(list, R.id.tvPickupTotalNominal))
    }

    @Test
    fun formRefusesEmptyNoteAndMissingNominalAndSendsNothing() {
        loginAs("budi")
        val form = bukaForm(1)
        typeText(form, R.id.etNominalPickup, "50000")
        // A note of only spaces counts as empty, and the note is checked before the nominal.
        typeText(form, R.id.etKeteranganPickup, "   ")
        click(form, R.id.btnSimpanPickup)
        assertEquals("Kolom keterangan wajib diisi!", toast())
        // chipReset clears the nominal, so the second save passes the note check and fails on the
        // missing amount.
        click(form, R.id.chipReset)
        typeText(form, R.id.etKeteranganPickup, "Aman")
        click(form, R.id.btnSimpanPickup)
        assertTrue(toast()!!.startsWith("Masukkan nominal setoran"))
        // The pause gives any stray post time to reach the stub before checking that nothing was
        // stored.
        Thread.sleep(300)
        assertTrue(pickups().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a device does
    fun sessionTabFiltersTheList() {
        loginAs("budi")
        pickupLewatStub(1, 100000)
        // Session 3 on machine 2: 100000 + 300000 = 400000 across 2 machines.
        val no3 = pickupLewatStub(3, 300000, mesin = 2)
        val list = bukaDaftar()
        waitForText(list, "2 Data")
        assertEquals("Rp 400.000", text(list, R.id.tvPickupTotalNominal))
        assertEquals("2 Mesin", text(list, R.id.badgePickupMesinCount))
        // NATIVE graphics measures text as a device does, so lineCount shows whether a tab label
        // wraps. Each label must fit on one line.
        for (id in listOf(R.id.btnFilterAllPickup, R.id.btnFilterPickup1, R.id.btnFilterPickup2, R.id.btnFilterPickup3))
            assertEquals(text(list, id), 1, list.findViewById<android.widget.Button>(id).lineCount)

        // Tab 3 keeps only no3, and the total falls to 300000.
        click(list, R.id.btnFilterPickup3)
        waitForText(list, "1 Data")
        val screen = screenText(list)
        assertTrue(screen.contains("📄 $no3"))
        assertTrue(screen.contains("💵 Pickup 3"))
        assertFalse(screen.contains("💵 Pickup 1"))
        assertEquals("Rp 300.000", text(list, R.id.tvPickupTotalNominal))

        click(list, R.id.btnFilterAllPickup)
        waitForText(list, "2 Data")
    }

    @Test
    fun editAskedFromHqGoesPendingThenActiveAndIsSavedWithTheCode() {
        loginAs("budi")
        val no = pickupLewatStub(1, 100000)
        val list = bukaDaftar()
        waitForText(list, "📄 $no")
        clickText(list, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        // With no approval yet, the code dialog offers a link to ask HQ for one.
        clickText(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        typeInDialog("Nominal salah ketik")
        dialogOk()
        waitForDialog("Pengajuan Terkirim ✅")
        dialogOk()
        // The card shows the request as pending until HQ answers.
        waitForText(list, "⏳ Menunggu Persetujuan EDIT Pusat...")

        // HQ approves.
        stub("/stub/config?otp_delay_ms=0")
        // With otp_delay_ms at 0 the stub approves at once, and the refresh loads the approved
        // state.
        click(list, R.id.btnRefreshPickupUang)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        // otpCode reads the approved code shown on the card.
        val kode = otpCode(list)
        // Pakai OTP uses the shown code without typing it. The form then opens for a result, with
        // the code as the otp_code extra.
        clickText(list, "⚡ Pakai OTP")
        waitForToast("OTP Valid! Membuka form edit...")
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(kode, started.intent.getStringExtra("otp_code"))

        // In edit mode the form is titled Koreksi and prefilled with the stored amount, dotted.
        val form = Robolectric.buildActivity(NativePickupActivity::class.java, started.intent).setup().get()
        assertEquals("Koreksi Pickup Uang", text(form, R.id.tvTitlePickup))
        assertEquals("100.000", text(form, R.id.etNominalPickup))
        typeText(form, R.id.etNominalPickup, "125000")
        click(form, R.id.btnSimpanPickup)
        waitForDialog("✅ Koreksi Berhasil!")
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // The result is handed back by hand because the form was built separately from the list.
        // This makes the list reload the edited entry.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForText(list, "Rp 125.000")
        val screen = screenText(list)
        assertTrue(screen.contains("👤 Dibuat: Budi Santoso • Diedit: Budi Santoso"))
        // The save used the code up: the card no longer offers it.
        assertFalse(screen.contains("KODE OTP"))
    }

    @Test
    fun deleteWithApprovedCodeRemovesThePickup() {
        loginAs("budi")
        val no = pickupLewatStub(2, 200000)
        // The approved delete request exists before the list opens, so the first load already
        // shows it active.
        izinDisetujui(no, "hapus")
        val list = bukaDaftar()
        waitForText(list, "✅ Disetujui: OTP HAPUS AKTIF")
        val kode = otpCode(list)
        // Typed code: verify_otp, then hapus with the same code.
        clickText(list, "🗑️ Hapus (OTP)")
        waitForDialog("Masukkan Kode OTP (Hapus)")
        typeInDialog(kode)
        dialogOk()
        // After the typed code verifies, the delete reports with a toast, and the list reloads to
        // 0 entries.
        waitForToast("Transaksi $no berhasil dihapus")
        waitForText(list, "0 Data")
        assertTrue(pickups().isEmpty())
    }

    @Test
    fun wrongOrMisdirectedCodeIsRefused() {
        loginAs("budi")
        val no = pickupLewatStub(1, 100000)
        izinDisetujui(no, "edit")
        val list = bukaDaftar()
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = otpCode(list)

        clickText(list, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        // Five digits are refused locally with a toast, and the same dialog takes the next code.
        typeInDialog("12345")
        dialogOk()
        assertEquals("Harap masukkan 6 digit angka OTP", toast())
        // Chooses a six-digit code that always differs from the real one.
        typeInDialog(if (kode == "000000") "111111" else "000000")
        dialogOk()
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))

        // The code approved for edit does not delete.
        clickText(list, "🗑️ Hapus (OTP)")
        waitForDialog("Masukkan Kode OTP (Hapus)")
        typeInDialog(kode)
        dialogOk()
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP bukan untuk hapus"))
        // No form opened after the refused codes, and the entry is still stored.
        assertNull(shadowOf(list).nextStartedActivityForResult)
        assertEquals(1, pickups().size)
    }

    @Test
    fun lockedRowShowsItsReasonAndSendsNothing() {
        // andi's list shows an entry HQ has validated, so both actions are locked and only explain
        // why.
        loginAs("andi")
        val list = bukaDaftar()
        waitForText(list, "✏️ Edit (Terkunci)")
        clickText(list, "✏️ Edit (Terkunci)")
        waitForDialog("Transaksi Terkunci 🔒")
        assertTrue(dialogText().contains("Sudah divalidasi pusat, tidak dapat diubah."))
        dialogOk()
        clickText(list, "🗑️ Hapus (Terkunci)")
        waitForDialog("Sudah divalidasi pusat, tidak dapat diubah.")
        // pickups(3) reads the stored rows for user 3. The locked entry is still there, and no
        // approval request was shown.
        assertEquals(1, pickups(3).size)
        assertFalse(screenText(list).contains("Menunggu Persetujuan"))
    }
}
