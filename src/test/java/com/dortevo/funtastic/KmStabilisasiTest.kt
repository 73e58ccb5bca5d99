package com.dortevo.funtastic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class KmStabilisasiTest : StubTestBase() {
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Saves an entry as the Jalur Tol form posts it. */
    private fun catat(jenis: String, mesinId: Int, fields: JSONObject) {
        val res = stub("/api_transaksi_operasional.php", fields.put("jenis", jenis).put("user_id", 1).put("mesin_id", mesinId).put("keterangan", "Rutin"))
        assertTrue(res.toString(), res.getBoolean("success"))
    }

    private fun catatKm(mesinId: Int, km: Int) =
        catat("km", mesinId, JSONObject().put("km_sekarang", km).put("foto_base64", Base64.getEncoder().encodeToString(jpeg())))

    /** Opens the operational form as Jalur Tol does for machine M-001. */
    private fun form(jenis: String): NativeOperasionalActivity {
        val i = Intent().putExtra("jenis", jenis).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001").putExtra("lokasi_mesin", "Mall Ciputra Lt.2")
        return Robolectric.buildActivity(NativeOperasionalActivity::class.java, i).setup().get()
    }

    private fun simpanForm(f: Activity) {
        f.findViewById<EditText>(R.id.etKeteranganOperasional).setText("Rutin")
        click(f, R.id.btnSimpanOperasional)
        waitForDialog("✅ Transaksi Berhasil!")
    }

    private fun <T : Activity> buka(c: Class<T>): T =
        Robolectric.buildActivity(c, Intent().putExtra("base_url", "https://app-server.example")).setup().get()

    private fun semua(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { semua(g.getChildAt(it)) } } ?: emptyList())

    private fun dialogView(): View = dialog()!!.window!!.decorView

    private fun klikTeks(root: View, teks: String) {
        semua(root).first { it is TextView && it.text.toString() == teks }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun isiDialog(teks: String) = (semua(dialogView()).first { it is EditText } as EditText).setText(teks)

    private fun kmTersimpan(): List<JSONObject> = stubState().getJSONArray("transaksi").let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
        .filter { it.getString("jenis") == "km" }

    private fun bitmap(iv: ImageView) = (iv.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun kmDariFormTampilDenganFotonya() {
        loginAs("budi")
        val f = form("km")
        waitForText(f, "0 KM")
        f.findViewById<EditText>(R.id.etKmSekarang).setText("12345")
        val foto = File(f.cacheDir, "galeri.jpg").apply { writeBytes(jpeg()) }
        click(f, R.id.btnGaleriKm)
        shadowOf(f).receiveResult(shadowOf(f).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        simpanForm(f)
        val url = kmTersimpan().single().getString("foto_km_url")

        val a = buka(KmActivity::class.java)
        waitForText(a, "KM: 0 → 12.345 (+12.345)")
        val teks = screenText(a)
        assertTrue(teks, teks.contains("M-001 • Mall Ciputra Lt.2") && teks.contains("Tidak ada foto") && teks.contains("1 Data"))
        assertEquals("12.345 KM", a.findViewById<TextView>(R.id.tvKmTotalUnit).text.toString())
        val thumb = semua(a.findViewById(R.id.containerCardsKm)).filterIsInstance<ImageView>().single()
        waitFor("thumbnail") { a.imageCache[url] != null && thumb.paddingTop == 0 }
        assertSame(a.imageCache[url], bitmap(thumb))

        // Not cached: the preview downloads it again, then hands the new bitmap to the thumbnail.
        a.imageCache.clear()
        thumb.performClick()
        val prog = semua(dialogView()).filterIsInstance<ProgressBar>().single()
        val full = (prog.parent as ViewGroup).getChildAt(1) as ImageView
        waitFor("preview") { full.visibility == View.VISIBLE && prog.visibility == View.GONE }
        assertNotNull(a.imageCache[url])
        assertSame(a.imageCache[url], bitmap(full))
        assertSame(a.imageCache[url], bitmap(thumb))
    }

    @Test
    fun cariMenyaringKartuMenurutKodeAtauLokasi() {
        loginAs("budi")
        catatKm(1, 100)
        catatKm(2, 200)
        val a = buka(KmActivity::class.java)
        waitForText(a, "2 Data")
        assertEquals("2 Mesin", a.findViewById<TextView>(R.id.badgeKmMesinCount).text.toString())
        assertEquals("150 KM", a.findViewById<TextView>(R.id.tvKmTotalRerata).text.toString())
        val cari = a.findViewById<EditText>(R.id.etSearchKm)
        val kartu = a.findViewById<ViewGroup>(R.id.containerCardsKm)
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
        val a = buka(KmActivity::class.java)
        waitForText(a, "2 Data")
        val kartu = a.findViewById<ViewGroup>(R.id.containerCardsKm).getChildAt(1)

        klikTeks(kartu, "✏️ Edit (OTP)")
        isiDialog("123456")
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDialog("OTP Tidak Valid")
        assertTrue(dialogText().contains("Kode OTP tidak valid"))

        klikTeks(kartu, "✏️ Edit (OTP)")
        klikTeks(dialogView(), "Belum punya OTP? Ajukan Izin ke Pusat")
        isiDialog("Salah ketik KM")
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDialog("✅ Pengajuan Dikirim")
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(a, "KODE OTP: ")

        klikTeks(a.findViewById(R.id.containerCardsKm), "⚡ Pakai OTP")
        waitFor("dialog edit") { dialog()?.findViewById<View>(R.id.tvTitleEditKm) != null }
        val edit = dialog()!!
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
        val km = kmTersimpan()[1]
        assertEquals(1300, km.getInt("km_sekarang"))
        assertEquals("Koreksi", km.getString("keterangan"))
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(a, "KM: 1.000 → 1.300 (+300)")
        assertTrue(screenText(a).contains("✏️ Diedit: Budi Santoso"))
    }

    @Test
    fun stabilisasiDariFormTampilDenganTotalnya() {
        loginAs("budi")
        val f = form("stabilisasi")
        waitForText(f, "🧸 Kecil: 20 | 🧸 Besar: 10")
        f.findViewById<EditText>(R.id.etStabKecil).setText("4")
        f.findViewById<EditText>(R.id.etStabBesar).setText("2")
        simpanForm(f)
        catat("stabilisasi", 2, JSONObject().put("b_kecil", 1).put("b_besar", 3))

        val a = buka(StabilisasiActivity::class.java)
        waitForText(a, "2 Data")
        val total = listOf(R.id.tvStabilisasiTotalKecil, R.id.tvStabilisasiTotalBesar, R.id.tvStabilisasiTotalSemua, R.id.badgeStabilisasiMesinCount)
            .map { a.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("5", "5", "10", "2 Mesin"), total)
        assertTrue(screenText(a).contains("M-001 • Mall Ciputra Lt.2\nKecil: 4 • Besar: 2"))
        a.findViewById<EditText>(R.id.etSearchStabilisasi).setText("java")
        assertEquals(1, a.findViewById<ViewGroup>(R.id.containerCardsStabilisasi).childCount)
        assertTrue(screenText(a).contains("1 Data"))
    }
}
