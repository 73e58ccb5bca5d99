/*
 * Checks the daily report screen end to end. Two pickups go through the real pickup form, and a
 * machine check, two operational costs and a fuel entry are posted straight to the stub.
 * LaporanTodayActivity is then opened, and its totals, item counts, per-machine rows and shared
 * text are compared with sums of those entries. Every entry has to exist before openFeature runs,
 * so that the report has something to load.
 */
package com.dortevo.funtastic

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaporanTodayTest : StubTestBase() {
    /** The pickup form as JalurTol opens it for task pickup_[sesi] on M-001. */
    private fun pickupDiForm(sesi: Int, nominal: String) {
        // The extras match what JalurTol passes. waktu_check is the session number, so sessions 1
        // and 2 end up as P1 and P2 on the M-001 report row.
        val i = Intent(app, NativePickupActivity::class.java).putExtra("mesin_id", 1).putExtra("kode_mesin", "M-001")
            .putExtra("lokasi_mesin", "Mall Ciputra Lt.2").putExtra("waktu_check", sesi)
        val f = Robolectric.buildActivity(NativePickupActivity::class.java, i).setup().get()
        typeText(f, R.id.etNominalPickup, nominal)
        typeText(f, R.id.etKeteranganPickup, "Aman")
        click(f, R.id.btnSimpanPickup)
        // Waiting for the success dialog makes sure the save finished before the next pickup or
        // the report runs.
        waitForDialog("✅ Transaksi Berhasil!")
    }

    @Test
    fun laporanMenjumlahkanEntriHariIniDanTeksnyaDibagikan() {
        loginAs("budi")
        // Two sessions on the same machine: 250000 + 100000 = 350000, which is the pickup total
        // expected below.
        pickupDiForm(1, "250000")
        pickupDiForm(2, "100000")
        // A check of M-002, posted as its form does: 3 small dolls and 5 test coins.
        stub("/api_transaksi_check.php", JSONObject().put("user_id", 1).put("mesin_id", 2).put("waktu_check", 1)
            .put("b_kecil", 3).put("tes_coin", 5).put("keterangan", "Aman"))
        // Rent on M-001 and a percentage on M-002 as NativeOperasional posts them, and fuel as TambahBensin does.
        fun operasional(jenis: String, mesin: Int, f: JSONObject) = stub("/api_transaksi_operasional.php",
            f.put("jenis", jenis).put("user_id", 1).put("mesin_id", mesin).put("keterangan", "Aman").put("gps_lat", "").put("gps_lng", ""))
        // Costs are 150000 sewa + 50000 persen + 25000 fuel = 225000, the value expected in
        // tvLaporanTotalPengeluaran. Then 350000 − 225000 = 125000, the value expected in
        // tvLaporanSetoranBersih.
        operasional("sewa", 1, JSONObject().put("total_sewa", "150000"))
        operasional("persen", 2, JSONObject().put("total_persen", "50000").put("foto_base64", "AAAA"))
        stub("/api_bensin.php?action=simpan", JSONObject().put("user_id", 1).put("nominal", 25000).put("keterangan", "Isi").put("foto_base64", ""))

        val a = openFeature(LaporanTodayActivity::class.java)
        // The user's name appears only once the report data has arrived, so the reads below wait
        // on it.
        waitForText(a, "Budi Santoso")
        fun teks(vararg ids: Int) = ids.map { a.findViewById<TextView>(it).text.toString() }
        // Budi's pickups of past days and Andi's of today stay out.
        assertEquals(
            listOf("Rp 350.000", "Rp 150.000", "Rp 50.000", "Rp 25.000", "Rp 225.000", "Rp 125.000"),
            teks(R.id.tvLaporanTotalPickup, R.id.tvLaporanTotalSewa, R.id.tvLaporanTotalPersen, R.id.tvLaporanTotalBensin,
                R.id.tvLaporanTotalPengeluaran, R.id.tvLaporanSetoranBersih)
        )
        // Only the M-002 check carries items, so every other item count reads 0. The header counts
        // 2 machines: M-001 from the pickups and sewa, M-002 from the check and persen.
        assertEquals(
            listOf("🧸 Kecil: 3 pcs", "🧸 Besar: 0 pcs", "🎁 Box: 0 pcs", "🚗 Mainan: 0 pcs", "🪙 Tes Coin: 5 koin", "RINCIAN PER MESIN (2)"),
            teks(R.id.tvLaporanBonekaKecil, R.id.tvLaporanBonekaBesar, R.id.tvLaporanMisteriBox, R.id.tvLaporanMainan,
                R.id.tvLaporanTesCoin, R.id.tvLaporanHeaderMesin)
        )
        // Only the prefix is checked, because the part after the bullet is the current date.
        assertTrue(teks(R.id.tvLaporanCabangTanggal).single().startsWith("Semarang • "))
        // Machine rows show undotted amounts, unlike the totals. M-002 has no pickup, so its row
        // reads Rp 0 and lists the check's items.
        assertEquals(listOf("1. M-001", "Mall Ciputra Lt.2", "💵 Pickup: P1: Rp 250000, P2: Rp 100000 (Total: Rp 350000)",
            "🏷️ Biaya/KM: Sewa: Rp 150000", "2. M-002", "Java Mall", "💵 Pickup: Rp 0", "📦 Barang: BKecil: 3 • Koin: 5",
            "🏷️ Biaya/KM: Persen: Rp 50000"), texts(a.findViewById(R.id.containerMesinLaporan)))

        // A device without WhatsApp, with the system chooser: the direct send fails and the chooser opens.
        shadowOf(app as android.app.Application).checkActivities(true)
        // checkActivities(true) makes startActivity fail for intents with no matching activity, so
        // the direct WhatsApp send fails. Registering a chooser with an ACTION_CHOOSER filter lets
        // the fallback resolve.
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        click(a, R.id.btnShareWhatsApp)
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the shared text is
        // read from that inner intent.
        val send = sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val wa = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // In the shared text, per-machine pickups use dotted amounts, unlike the undotted amounts
        // on the screen rows.
        for (s in listOf("Budi Santoso • Semarang", "Pickup: Rp 350.000", "*Setoran Bersih: Rp 125.000*", "Boneka Kecil: 3 pcs",
            "Tes Coin: 5 koin", "1. M-001 (Mall Ciputra Lt.2): pickup Rp 350.000", "2. M-002 (Java Mall): pickup Rp 0"))
            assertTrue(s, wa.contains(s))
    }
}
