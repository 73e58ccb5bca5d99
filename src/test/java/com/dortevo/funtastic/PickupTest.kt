package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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

class PickupTest : StubTestBase() {

    // --- helpers: the screens as their callers open them, and the card and dialog views ---

    /** The form as JalurTolActivity opens it for task pickup_[sesi] on machine M-001. */
    private fun bukaForm(sesi: Int): NativePickupActivity {
        val i = Intent(app, NativePickupActivity::class.java).putExtra("mesin_id", 1)
            .putExtra("kode_mesin", "M-001").putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", sesi)
        return Robolectric.buildActivity(NativePickupActivity::class.java, i).setup().get()
    }

    /** The list as MainActivity's bukaFitur opens it. */
    private fun bukaDaftar(): PickupUangActivity {
        val i = Intent(app, PickupUangActivity::class.java).putExtra("base_url", "https://app-server.example")
        return Robolectric.buildActivity(PickupUangActivity::class.java, i).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun pickupLewatStub(sesi: Int, jumlah: Int, mesin: Int = 1): String =
        stub("/api_transaksi_pickup.php", JSONObject().put("user_id", 1).put("mesin_id", mesin).put("waktu_check", sesi)
            .put("jumlah_pickup", jumlah).put("status_gagal", 0).put("keterangan", "Aman").put("gps_lat", "").put("gps_lng", ""))
            .getString("no_transaksi")

    /** An OTP request HQ approves at once. */
    private fun izinDisetujui(no: String, aksi: String) {
        stub("/stub/config?otp_delay_ms=0")
        stub("/api_pickup_uang.php", JSONObject().put("action", "ajukan_izin").put("user_id", 1).put("no_transaksi", no)
            .put("waktu_check", 1).put("aksi", aksi).put("alasan", "Salah input"))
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

    private fun dialogInput(value: String) = (find(dialogRoot()) { it is EditText } as EditText).setText(value)

    private fun dialogOk() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun kodeOtp(a: Activity) = Regex("KODE OTP: (\\d{6})").find(screenText(a))!!.groupValues[1]

    /** Today's stored pickups of one user (Budi unless told). */
    private fun pickups(userId: Int = 1) = stubState().getJSONArray("transaksi").let { t ->
        (0 until t.length()).map { t.getJSONObject(it) }
            .filter { it.getString("jenis") == "pickup" && it.getInt("user_id") == userId && it.getString("tanggal") == today() }
    }

    private fun today() = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Jakarta")).toString()

    // --- jobs ---

    @Test
    fun pickupRecordedInFormShowsInListUnderItsSessionWithTotals() {
        loginAs("budi")
        val form = bukaForm(2)
        assertEquals("Sesi Siang (Pickup 2) • M-001", text(form, R.id.tvSubTitlePickup))
        click(form, R.id.chip100k); click(form, R.id.chip100k); click(form, R.id.chip50k)
        assertEquals("250.000", text(form, R.id.etNominalPickup))
        form.findViewById<EditText>(R.id.etKeteranganPickup).setText("Setoran aman")
        click(form, R.id.btnSimpanPickup)
        waitForDialog("✅ Transaksi Berhasil!")
        val no = pickups().single().getString("no_transaksi")
        assertTrue(dialogText().contains(no))
        dialogOk()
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
        form.findViewById<EditText>(R.id.etNominalPickup).setText("75000")
        click(form, R.id.cbStatusGagalPickup)
        assertEquals("0", text(form, R.id.etNominalPickup))
        assertFalse(form.findViewById<View>(R.id.chip50k).isEnabled)
        form.findViewById<EditText>(R.id.etKeteranganPickup).setText("Mesin macet")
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
        form.findViewById<EditText>(R.id.etNominalPickup).setText("50000")
        form.findViewById<EditText>(R.id.etKeteranganPickup).setText("   ")
        click(form, R.id.btnSimpanPickup)
        assertEquals("Kolom keterangan wajib diisi!", toast())
        click(form, R.id.chipReset)
        form.findViewById<EditText>(R.id.etKeteranganPickup).setText("Aman")
        click(form, R.id.btnSimpanPickup)
        assertTrue(toast()!!.startsWith("Masukkan nominal setoran"))
        Thread.sleep(300)
        assertTrue(pickups().isEmpty())
    }

    @Test
    fun sessionTabFiltersTheList() {
        loginAs("budi")
        pickupLewatStub(1, 100000)
        val no3 = pickupLewatStub(3, 300000, mesin = 2)
        val list = bukaDaftar()
        waitForText(list, "2 Data")
        assertEquals("Rp 400.000", text(list, R.id.tvPickupTotalNominal))
        assertEquals("2 Mesin", text(list, R.id.badgePickupMesinCount))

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
        tap(list.window.decorView, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        tap(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        waitForDialog("Ajukan Izin Edit ke Pusat")
        dialogInput("Nominal salah ketik")
        dialogOk()
        waitForDialog("Pengajuan Terkirim ✅")
        dialogOk()
        waitForText(list, "⏳ Menunggu Persetujuan EDIT Pusat...")

        // HQ approves.
        stub("/stub/config?otp_delay_ms=0")
        click(list, R.id.btnRefreshPickupUang)
        waitForText(list, "✅ Disetujui: OTP EDIT AKTIF")
        val kode = kodeOtp(list)
        tap(list.window.decorView, "⚡ Pakai OTP")
        waitForToast("OTP Valid! Membuka form edit...")
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(kode, started.intent.getStringExtra("otp_code"))

        val form = Robolectric.buildActivity(NativePickupActivity::class.java, started.intent).setup().get()
        assertEquals("Koreksi Pickup Uang", text(form, R.id.tvTitlePickup))
        assertEquals("100.000", text(form, R.id.etNominalPickup))
        form.findViewById<EditText>(R.id.etNominalPickup).setText("125000")
        click(form, R.id.btnSimpanPickup)
        waitForDialog("✅ Koreksi Berhasil!")
        dialogOk()
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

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
        izinDisetujui(no, "hapus")
        val list = bukaDaftar()
        waitForText(list, "✅ Disetujui: OTP HAPUS AKTIF")
        val kode = kodeOtp(list)
        // Typed code: verify_otp, then hapus with the same code.
        tap(list.window.decorView, "🗑️ Hapus (OTP)")
        waitForDialog("Masukkan Kode OTP (Hapus)")
        dialogInput(kode)
        dialogOk()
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
        val kode = kodeOtp(list)

        tap(list.window.decorView, "✏️ Edit (OTP)")
        waitForDialog("Masukkan Kode OTP (Edit)")
        dialogInput("12345")
        dialogOk()
        assertEquals("Harap masukkan 6 digit angka OTP", toast())
        dialogInput(if (kode == "000000") "111111" else "000000")
        dialogOk()
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))

        // The code approved for edit does not delete.
        tap(list.window.decorView, "🗑️ Hapus (OTP)")
        waitForDialog("Masukkan Kode OTP (Hapus)")
        dialogInput(kode)
        dialogOk()
        waitForDialog("Gagal Validasi")
        assertTrue(dialogText().contains("Kode OTP bukan untuk hapus"))
        assertNull(shadowOf(list).nextStartedActivityForResult)
        assertEquals(1, pickups().size)
    }

    @Test
    fun lockedRowShowsItsReasonAndSendsNothing() {
        loginAs("andi")
        val list = bukaDaftar()
        waitForText(list, "✏️ Edit (Terkunci)")
        tap(list.window.decorView, "✏️ Edit (Terkunci)")
        waitForDialog("Transaksi Terkunci 🔒")
        assertTrue(dialogText().contains("Sudah divalidasi pusat, tidak dapat diubah."))
        dialogOk()
        tap(list.window.decorView, "🗑️ Hapus (Terkunci)")
        waitForDialog("Sudah divalidasi pusat, tidak dapat diubah.")
        assertEquals(1, pickups(3).size)
        assertFalse(screenText(list).contains("Menunggu Persetujuan"))
    }
}
