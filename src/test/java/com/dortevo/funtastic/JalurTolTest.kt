/*
 * Robolectric tests of Jalur Tol, which finds a machine by its code and lists its tasks in three
 * containers. Each task has a button that starts the operational form for a result. bukaJalurTol
 * answers the scanner with a code, kartu finds a task card by its title, kerjakan starts that
 * card's form, and simpan saves the form and returns its result. Tests then read the task badges,
 * the progress line and the stored transactions. They also check the stock caps and the reading
 * carried over from the previous entry.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

class JalurTolTest : StubTestBase() {
    /** Opens Jalur Tol as MainActivity does (no extras) and answers the scanner it opens with [kode]. */
    private fun bukaJalurTol(kode: String): JalurTolActivity {
        loginAs("budi")
        // With an empty intent no machine is preset, so the activity opens the barcode scanner
        // first.
        val a = Robolectric.buildActivity(JalurTolActivity::class.java, Intent()).setup().get()
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scan.intent.component?.className)
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("scanned_code", kode))
        waitForText(a, "Selesai (")
        return a
    }

    private fun kartu(a: Activity, judul: String): View {
        val kontainer = listOf(R.id.containerMonitorMesin, R.id.containerPickupUang, R.id.containerOperasionalLain)
            .map { a.findViewById<ViewGroup>(it) }
        // All three containers are searched. first throws when no card has the title, which fails
        // the test.
        return kontainer.flatMap { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.tvTaskTitle).text == judul }
    }

    private fun badge(a: Activity, judul: String) = kartu(a, judul).findViewById<TextView>(R.id.tvTaskBadge).text.toString()

    /** Taps the task's button and opens the form it starts, with the intent Jalur Tol sent. */
    private fun kerjakan(a: Activity, judul: String): Pair<IntentForResult, NativeOperasionalActivity> {
        kartu(a, judul).findViewById<View>(R.id.btnTaskAction).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        return started to Robolectric.buildActivity(NativeOperasionalActivity::class.java, started.intent).setup().get()
    }

    /** Picks a JPEG from the gallery as GetContent would return it. */
    private fun pilihFoto(form: Activity, tombol: Int) =
        assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto(form) { click(form, tombol) }.action)

    /** Saves the form, closes the success dialog, and hands RESULT_OK back to Jalur Tol. */
    private fun simpan(jalur: Activity, started: IntentForResult, form: Activity) {
        click(form, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
        dialogOk()
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        shadowOf(jalur).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun kodeMesinMenampilkanTugasnya() {
        // Case does not matter; andi's first pickup of M-002 today is already done.
        val a = bukaJalurTol("m-002")
        // Andi's first pickup is done, so 1 of 10 tasks is complete, which is 10%.
        waitForText(a, "1/10 Selesai (10%)")
        val teks = screenText(a)
        assertTrue(teks, teks.contains("M-002") && teks.contains("Lokasi: Java Mall") && teks.contains("Cabang: Semarang"))
        assertEquals("✅ SELESAI", badge(a, "Pickup Uang 1"))
        assertEquals("⏳ BELUM", badge(a, "Pickup Uang 2"))
        // 3 monitoring, 3 pickup and 4 other tasks make the 10 in the progress line.
        assertEquals(3, a.findViewById<ViewGroup>(R.id.containerMonitorMesin).childCount)
        assertEquals(3, a.findViewById<ViewGroup>(R.id.containerPickupUang).childCount)
        assertEquals(4, a.findViewById<ViewGroup>(R.id.containerOperasionalLain).childCount)
    }

    @Test
    fun kodeTidakDikenalMenampilkanPesanServer() {
        loginAs("budi")
        val a = Robolectric.buildActivity(JalurTolActivity::class.java, Intent()).setup().get()
        // The spaces around the code are trimmed before lookup, and the server's message names
        // X-999.
        typeText(a, R.id.etInputKodeMesin, " X-999 ")
        click(a, R.id.btnCariMesin)
        waitForDialog("Mesin 'X-999' tidak ditemukan")
        assertTrue(dialogText().contains("Pemberitahuan"))
        // The machine picker stays visible so another code can be entered.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPilihMesin).visibility)
    }

    @Test
    fun catatKmLaluFormBerikutnyaMenampilkanKmDanFotoSebelumnya() {
        val a = bukaJalurTol("M-001")
        val (started, form) = kerjakan(a, "Pencatatan KM")
        assertEquals("km", started.intent.getStringExtra("jenis"))
        waitForText(form, "0 KM")
        typeText(form, R.id.etKmSekarang, "12345")
        typeText(form, R.id.etKeteranganOperasional, "Odometer normal")
        click(form, R.id.btnSimpanOperasional)
        // Saving without a photo only shows a toast. No success dialog appears and nothing is
        // stored.
        assertEquals("Foto bukti KM sekarang wajib diambil / diupload!", toast())
        assertTrue(dialog()?.isShowing != true)

        pilihFoto(form, R.id.btnGaleriKm)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPreviewFotoKm).visibility)
        simpan(a, started, form)
        waitFor("KM selesai") { badge(a, "Pencatatan KM") == "✅ SELESAI" }
        waitForText(a, "1/10 Selesai (10%)")

        val km = storedTrx("km").single()
        assertEquals(12345, km.getInt("km_sekarang"))
        // The first reading for a machine has no predecessor, so the previous KM is 0 and the
        // previous photo URL is empty. gps_lat is stored as an empty string.
        assertEquals(0, km.getInt("km_sebelumnya"))
        assertEquals("", km.getString("foto_sebelum_url"))
        assertEquals("", km.getString("gps_lat"))

        // Building the form again from the same intent shows the saved reading as the previous
        // one, grouped as 12.345, together with its photo.
        val lagi = Robolectric.buildActivity(NativeOperasionalActivity::class.java, started.intent).setup().get()
        waitForText(lagi, "12.345 KM")
        waitFor("foto KM sebelumnya") { lagi.findViewById<View>(R.id.ivFotoKmSebelumnya).visibility == View.VISIBLE }
        assertEquals(View.GONE, lagi.findViewById<View>(R.id.tvNoFotoKmSebelumnya).visibility)
    }

    @Test
    fun stabilisasiDibatasiStokSrDanMengurangiStok() {
        val a = bukaJalurTol("M-001")
        val (started, form) = kerjakan(a, "Stabilisasi Boneka")
        // The SR holds 20 small and 10 big dolls.
        waitForText(form, "🧸 Kecil: 20 | 🧸 Besar: 10")
        assertTrue(screenText(form).contains("Maksimal SR: 20 • Cabang: 200"))
        typeText(form, R.id.etStabKecil, "25")
        // 25 is more than the SR's 20, so it is cut to 20.
        assertEquals("20", text(form, R.id.etStabKecil))
        typeText(form, R.id.etStabBesar, "3")
        typeText(form, R.id.etKeteranganOperasional, "Isi tester")
        simpan(a, started, form)
        waitFor("stabilisasi selesai") { badge(a, "Stabilisasi Boneka") == "✅ SELESAI" }

        val sr = stubState().getJSONObject("stok_sr").getJSONArray("1")
        // [20,10,5,8] minus 20 small and 3 big leaves [0,7,5,8].
        assertEquals(listOf(0, 7, 5, 8), (0 until 4).map { sr.getInt(it) })
        val lagi = Robolectric.buildActivity(NativeOperasionalActivity::class.java, started.intent).setup().get()
        waitForText(lagi, "🧸 Kecil: 0 | 🧸 Besar: 7")
    }

    @Test
    fun sewaDanPersenTersimpanDenganNominalnya() {
        val a = bukaJalurTol("M-003")
        val (s, sewa) = kerjakan(a, "Sewa Lokasi")
        typeText(sewa, R.id.etNominalSewa, "1500000")
        // The rent field groups thousands with dots as it is typed.
        assertEquals("1.500.000", text(sewa, R.id.etNominalSewa))
        typeText(sewa, R.id.etKeteranganOperasional, "Sewa bulan ini")
        simpan(a, s, sewa)
        waitForText(a, "1/10 Selesai (10%)")

        val (p, persen) = kerjakan(a, "Persen Lokasi")
        typeText(persen, R.id.etNominalPersen, "250000")
        typeText(persen, R.id.etKeteranganOperasional, "Bagi hasil")
        pilihFoto(persen, R.id.btnGaleriPersen)
        simpan(a, p, persen)
        // Each saved task adds one to the count, and 2 of 10 is 20%.
        waitForText(a, "2/10 Selesai (20%)")
        assertEquals("✅ SELESAI", badge(a, "Persen Lokasi"))

        // Amounts are stored as decimals, and a delta of 0 requires the exact value.
        assertEquals(1500000.0, storedTrx("sewa").single().getDouble("total_sewa"), 0.0)
        val ps = storedTrx("persen").single()
        assertEquals(250000.0, ps.getDouble("total_persen"), 0.0)
        assertTrue(ps.getString("foto").startsWith("https://app-server.example/uploads/"))
    }
}
