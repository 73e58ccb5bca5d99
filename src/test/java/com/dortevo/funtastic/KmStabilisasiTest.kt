/*
 * Robolectric tests of the KM and doll-stabilisation history screens. Entries come from the
 * operational form or from catat, which posts as that form does for budi and asserts the post
 * succeeded. The KM tests cover the reading difference, the thumbnail shared through imageCache,
 * search by code or location, and edits that require an approved OTP. The stabilisation test
 * covers its totals and search. The form helper builds the intent Jalur Tol sends, and an optional
 * block adds edit-mode extras to it.
 */
package com.dortevo.funtastic

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class KmStabilisasiTest : StubTestBase() {
    /** Saves an entry as the Jalur Tol form posts it. */
    private fun catat(jenis: String, mesinId: Int, fields: JSONObject) {
        val res = stub("/api_transaksi_operasional.php", fields.put("jenis", jenis).put("user_id", 1).put("mesin_id", mesinId).put("keterangan", "Rutin"))
        assertTrue(res.toString(), res.getBoolean("success"))
    }

    private fun catatKm(mesinId: Int, km: Int) =
        catat("km", mesinId, JSONObject().put("km_sekarang", km).put("foto_base64", Base64.getEncoder().encodeToString(jpegBytes())))

    /** Opens the operational form as Jalur Tol does for machine M-001. */
    private fun form(jenis: String, extra: Intent.() -> Unit = {}): NativeOperasionalActivity {
        // The extra block runs last, so its edit-mode values are added to the base intent.
        val i = Intent().putExtra("jenis", jenis).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001").putExtra("lokasi_mesin", "Mall Ciputra Lt.2").apply(extra)
        return Robolectric.buildActivity(NativeOperasionalActivity::class.java, i).setup().get()
    }

    private fun simpanForm(f: Activity) {
        typeText(f, R.id.etKeteranganOperasional, "Rutin")
        click(f, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
    }

    /**
     * Returns null when the view holds no bitmap drawable, such as before an image has loaded.
     */
    private fun bitmap(iv: ImageView) = (iv.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun kmDariFormTampilDenganFotonya() {
        loginAs("budi")
        val f = form("km")
        waitForText(f, "0 KM")
        typeText(f, R.id.etKmSekarang, "12345")
        pickPhoto(f) { click(f, R.id.btnGaleriKm) }
        simpanForm(f)
        val url = storedTrx("km").single().getString("foto_km_url")

        val a = openFeature(KmActivity::class.java)
        // The first reading for M-001 runs from 0, so the difference equals the new reading,
        // 12.345.
        waitForText(a, "KM: 0 → 12.345 (+12.345)")
        val teks = screenText(a)
        assertTrue(teks, teks.contains("M-001 • Mall Ciputra Lt.2") && teks.contains("Tidak ada foto") && teks.contains("1 Data"))
        assertEquals("12.345 KM", text(a, R.id.tvKmTotalUnit))
        val thumb = allViews(a.findViewById(R.id.containerCardsKm)).filterIsInstance<ImageView>().single()
        // Loading counts as done once the bitmap is cached under the stored URL and the
        // thumbnail's top padding is 0.
        waitFor("thumbnail") { a.imageCache[url] != null && thumb.paddingTop == 0 }
        assertSame(a.imageCache[url], bitmap(thumb))

        // Not cached: the preview downloads it again, then hands the new bitmap to the thumbnail.
        a.imageCache.clear()
        // With the cache cleared, opening the preview has to fetch the image again.
        thumb.performClick()
        val prog = allViews(dialogRoot()).filterIsInstance<ProgressBar>().single()
        // In the preview dialog, the full image is the sibling at index 1, right after the
        // progress bar.
        val full = (prog.parent as ViewGroup).getChildAt(1) as ImageView
        waitFor("preview") { full.visibility == View.VISIBLE && prog.visibility == View.GONE }
        assertNotNull(a.imageCache[url])
        assertSame(a.imageCache[url], bitmap(full))
        // The same bitmap object ends up in the cache, the preview and the thumbnail.
        assertSame(a.imageCache[url], bitmap(thumb))
    }

    @Test
    fun cariMenyaringKartuMenurutKodeAtauLokasi() {
        loginAs("budi")
        catatKm(1, 100)
        catatKm(2, 200)
        val a = openFeature(KmActivity::class.java)
        waitForText(a, "2 Data")
        assertEquals("2 Mesin", text(a, R.id.badgeKmMesinCount))
        // The average of 100 and 200 is 150.
        assertEquals("150 KM", text(a, R.id.tvKmTotalRerata))
        val cari = a.findViewById<EditText>(R.id.etSearchKm)
        val kartu = a.findViewById<ViewGroup>(R.id.containerCardsKm)
        // Search ignores case and also matches the location, so JAVA finds M-002 at Java Mall.
        cari.setText("JAVA")
        assertEquals(1, kartu.childCount)
        assertTrue(screenText(a).contains("1 Data") && screenText(a).contains("M-002"))
        cari.setText("m-001")
        assertFalse(screenText(a).contains("M-002"))
        cari.setText("zzz")
        assertEquals(0, kartu.childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutEmptyKm).visibility)
    }

    @Test
    fun editKmHanyaDenganOtpYangDisetujui() {
        loginAs("budi")
        stub("/stub/config?otp_delay_ms=0")
        catatKm(1, 1000)
        catatKm(1, 1250)
        val a = openFeature(KmActivity::class.java)
        waitForText(a, "2 Data")
        // The second card is the 1.250 entry, whose previous reading is 1.000, as the edit dialog
        // later shows.
        val kartu = a.findViewById<ViewGroup>(R.id.containerCardsKm).getChildAt(1)

        clickText(kartu, "✏️ Edit (OTP)")
        // 123456 was never issued, so it is refused.
        typeInDialog("123456")
        dialogOk()
        waitForDialog("OTP Tidak Valid")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))

        clickText(kartu, "✏️ Edit (OTP)")
        clickText(dialogRoot(), "Belum punya OTP? Ajukan Izin ke Pusat")
        typeInDialog("Salah ketik KM")
        dialogOk()
        waitForDialog("✅ Pengajuan Dikirim")
        dialogOk()
        waitForText(a, "KODE OTP: ")

        clickText(a.findViewById(R.id.containerCardsKm), "⚡ Pakai OTP")
        waitFor("dialog edit") { dialog()?.findViewById<View>(R.id.tvTitleEditKm) != null }
        val edit = dialog()!!
        // The edit dialog shows the previous reading of 1.000 KM.
        assertTrue(dialogText(edit).contains("1.000 KM"))
        waitFor("foto sebelum dan sekarang") {
            edit.findViewById<View>(R.id.ivFotoKmSebelumnya).visibility == View.VISIBLE &&
                bitmap(edit.findViewById(R.id.ivPreviewFotoKm)) != null
        }
        assertEquals(View.GONE, edit.findViewById<View>(R.id.tvNoFotoKmSebelumnya).visibility)
        edit.findViewById<EditText>(R.id.etKmSekarang).setText("1300")
        edit.findViewById<EditText>(R.id.etKeteranganKm).setText("Koreksi")
        edit.findViewById<View>(R.id.btnSimpanEditKm).performClick()
        waitForDialog("✅ Berhasil Diperbarui!")
        // Index 1 is the second stored reading, the one being edited.
        val km = storedTrx("km")[1]
        assertEquals(1300, km.getInt("km_sekarang"))
        assertEquals("Koreksi", km.getString("keterangan"))
        dialogOk()
        // 1300 − 1000 gives +300.
        waitForText(a, "KM: 1.000 → 1.300 (+300)")
        assertTrue(screenText(a).contains("✏️ Diedit: Budi Santoso"))
    }

    @Test
    fun formKmModeEditMemperbaruiTransaksinyaTanpaFotoBaru() {
        loginAs("budi")
        catatKm(1, 1000)
        val t = storedTrx("km").single()
        approvedOtpRequest("api_km.php", t.getString("no_transaksi"), "edit")
        val kode = stub("/api_km.php?action=list&user_id=1").getJSONArray("items").getJSONObject(0).getString("otp_code")
        val f = form("km") {
            putExtra("is_edit_mode", true).putExtra("edit_id", t.getInt("id")).putExtra("no_transaksi", t.getString("no_transaksi"))
                .putExtra("otp_code", kode).putExtra("km_sekarang", 1000).putExtra("keterangan", "Rutin")
        }
        // The edit extras fill the field with the stored reading.
        assertEquals("1000", text(f, R.id.etKmSekarang))
        typeText(f, R.id.etKmSekarang, "1100")
        // In edit mode the save goes through without picking a new photo.
        click(f, R.id.btnSimpanOperasional)
        waitForDialog("✅ Berhasil Diperbarui!")
        assertEquals(1100, storedTrx("km").single().getInt("km_sekarang"))
    }

    @Test
    fun stabilisasiDariFormTampilDenganTotalnya() {
        loginAs("budi")
        val f = form("stabilisasi")
        waitForText(f, "🧸 Kecil: 20 | 🧸 Besar: 10")
        typeText(f, R.id.etStabKecil, "4")
        typeText(f, R.id.etStabBesar, "2")
        simpanForm(f)
        catat("stabilisasi", 2, JSONObject().put("b_kecil", 1).put("b_besar", 3))

        val a = openFeature(StabilisasiActivity::class.java)
        waitForText(a, "2 Data")
        val total = listOf(R.id.tvStabilisasiTotalKecil, R.id.tvStabilisasiTotalBesar, R.id.tvStabilisasiTotalSemua, R.id.badgeStabilisasiMesinCount)
            .map { text(a, it) }
        // Small is 4 + 1, big is 2 + 3, 10 in all, across two machines.
        assertEquals(listOf("5", "5", "10", "2 Mesin"), total)
        assertTrue(screenText(a).contains("M-001 • Mall Ciputra Lt.2\nKecil: 4 • Besar: 2"))
        // "java" matches only M-002's location, so one card remains.
        typeText(a, R.id.etSearchStabilisasi, "java")
        assertEquals(1, a.findViewById<ViewGroup>(R.id.containerCardsStabilisasi).childCount)
        assertTrue(screenText(a).contains("1 Data"))
    }
}
