// Stand-in backend (see StubServer.kt): the stock of the four items with the SR's stock card
// (BarangStokActivity) and the user's report of the day (LaporanTodayActivity).
package stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers two endpoints from StubServer.state. api_barang_stok.php gives the user's SR stock
 * beside their branch stock for the four items, or, with action kartu_stok, today's SR movements
 * for one item code with their in and out totals and the current balance. api_laporan_today.php
 * builds the day's report by summing today's pickup, sewa, persen and bensin and truncating each
 * sum to whole rupiah. The net deposit is pickup minus the three costs: a pickup of 500000 with
 * 120000 in costs gives 380000. The report also groups machine transactions by ascending mesin_id,
 * totals checks per session 1 to 3 plus stabilisation for both boneka fields, and repeats these
 * figures in share text.
 */
object StokLaporanApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_barang_stok.php"] = ::barangStok
        routes["api_laporan_today.php"] = ::laporanToday
    }

    private val state get() = StubServer.state

    private fun namaCabang(u: JSONObject) = state.cabangOf(u.getInt("cabang_id"))?.optString("nama_cabang") ?: "-"

    private fun barangStok(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        if (r.action == "kartu_stok") return kartuStok(u, r.str("item"))
        val sr = state.srStock(userId)
        val cab = state.cabangStock(u.getInt("cabang_id"))
        val items = JSONArray()
        ITEM_KODE_BARANG.forEachIndexed { i, kode ->
            items.put(JSONObject().put("kode", kode).put("stok_cabang", cab[i]).put("stok_sr", sr[i]))
        }
        return ok().put("nama_karyawan", u.getString("nama")).put("cabang", namaCabang(u)).put("tanggal", today())
            .put("total_cabang", cab.sum()).put("total_sr", sr.sum()).put("items", items)
    }

    /** The SR's movements of one item today, oldest first, each with the balance after it. */
    private fun kartuStok(u: JSONObject, item: String): JSONObject {
        val i = ITEM_CODES.indexOf(item)
        if (i < 0) return fail("Barang tidak dikenal: $item")
        val moves = state.mutasi.filter {
            it.optString("pihak") == "sr" && it.optInt("owner_id") == u.getInt("user_id") &&
                it.optString("item") == item && it.optString("tanggal") == today()
        }
        val mutasi = JSONArray()
        for (m in moves) {
            mutasi.put(JSONObject().put("waktu", m.getString("waktu").take(5)).put("transaksi", m.getString("transaksi"))
                .put("ref", m.getString("ref")).put("tipe", m.getString("tipe")).put("qty", m.getInt("qty")).put("saldo", m.getInt("saldo")))
        }
        fun total(tipe: String) = moves.filter { it.optString("tipe") == tipe }.sumOf { it.optInt("qty") }
        return ok().put("nama_karyawan", u.getString("nama")).put("tanggal", today())
            .put("total_in", total("IN")).put("total_out", total("OUT"))
            .put("sisa_stok", state.srStock(u.getInt("user_id"))[i]).put("mutasi", mutasi)
    }

    /** The check fields per session ("1".."3") in the report's names; b_kecil and b_besar also get "stab". */
    private val CHECK = listOf("b_kecil" to "b_kecil", "b_besar" to "b_besar", "mbox" to "misteri_box", "mainan" to "mainan", "tes_coin" to "tes_coin")

    /**
     * The user's day: money (pengeluaran = sewa + persen + bensin, which the app calls costs;
     * setoran bersih = pickup - pengeluaran), goods put into the machines (checks plus
     * stabilisation), one entry per machine touched today, and the text to share.
     */
    private fun laporanToday(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        fun hariIni(jenis: String) = state.trxOf(jenis, userId, today())
        fun sum(jenis: String, k: String) = hariIni(jenis).sumOf { it.optDouble(k, 0.0) }.toLong()
        val pickup = sum("pickup", "jumlah_pickup")
        val sewa = sum("sewa", "total_sewa")
        val persen = sum("persen", "total_persen")
        val bensin = sum("bensin", "nominal")
        val pengeluaran = sewa + persen + bensin
        val keuangan = JSONObject().put("total_pickup_format", rp(pickup)).put("total_sewa_format", rp(sewa))
            .put("total_persen_format", rp(persen)).put("total_bensin_format", rp(bensin))
            .put("total_pengeluaran_format", rp(pengeluaran)).put("setoran_bersih_format", rp(pickup - pengeluaran))

        val perMesin = listOf("pickup", "check", "sewa", "persen", "km", "stabilisasi").flatMap { hariIni(it) }
            .groupBy { it.optInt("mesin_id") }.toSortedMap()
        val mesinList = JSONArray()
        val barang = LongArray(CHECK.size)
        val waMesin = StringBuilder()
        for ((mesinId, list) in perMesin) {
            val m = state.mesinById(mesinId)
            fun of(jenis: String) = list.filter { it.optString("jenis") == jenis }
            val pickupSesi = JSONObject()
            for (s in 1..3) pickupSesi.put("$s", of("pickup").filter { it.optInt("waktu_check") == s }.sumOf { it.optDouble("jumlah_pickup", 0.0) }.toLong())
            val check = JSONObject()
            CHECK.forEachIndexed { i, (key, field) ->
                val o = JSONObject()
                for (s in 1..3) o.put("$s", of("check").filter { it.optInt("waktu_check") == s }.sumOf { it.optInt(field) })
                if (i < 2) o.put("stab", of("stabilisasi").sumOf { it.optInt(field) })
                barang[i] += o.keys().asSequence().sumOf { o.getInt(it) }.toLong()
                check.put(key, o)
            }
            val e = JSONObject().put("kode", m?.getString("kode_mesin") ?: "-").put("lokasi", m?.getString("lokasi_mesin") ?: "-")
                .put("total_pickup", of("pickup").sumOf { it.optDouble("jumlah_pickup", 0.0) }.toLong())
                .put("sewa", of("sewa").sumOf { it.optDouble("total_sewa", 0.0) }.toLong())
                .put("persen", of("persen").sumOf { it.optDouble("total_persen", 0.0) }.toLong())
                .put("km_sekarang", of("km").lastOrNull()?.optInt("km_sekarang") ?: 0)
                .put("pickup", pickupSesi).put("check", check)
            mesinList.put(e)
            waMesin.append("${mesinList.length()}. ${e.getString("kode")} (${e.getString("lokasi")}): pickup ${rp(e.getLong("total_pickup"))}")
            if (e.getLong("sewa") > 0) waMesin.append(", sewa ${rp(e.getLong("sewa"))}")
            if (e.getLong("persen") > 0) waMesin.append(", persen ${rp(e.getLong("persen"))}")
            if (e.getInt("km_sekarang") > 0) waMesin.append(", KM ${e.getInt("km_sekarang")}")
            waMesin.append("\n")
        }
        val b = JSONObject().put("boneka_kecil", barang[0]).put("boneka_besar", barang[1]).put("misteri_box", barang[2])
            .put("mainan", barang[3]).put("tes_coin", barang[4])
        val waText = "*LAPORAN HARI INI*\n${u.getString("nama")} • ${namaCabang(u)}\n${tanggalFormat()}\n\n" +
            "*KEUANGAN*\nPickup: ${rp(pickup)}\nSewa: ${rp(sewa)}\nPersen: ${rp(persen)}\nBensin: ${rp(bensin)}\n" +
            "Total Pengeluaran: ${rp(pengeluaran)}\n*Setoran Bersih: ${rp(pickup - pengeluaran)}*\n\n" +
            "*BARANG*\nBoneka Kecil: ${barang[0]} pcs\nBoneka Besar: ${barang[1]} pcs\nMisteri Box: ${barang[2]} pcs\n" +
            "Mainan: ${barang[3]} pcs\nTes Coin: ${barang[4]} koin\n\n*RINCIAN PER MESIN (${mesinList.length()})*\n$waMesin"
        return ok().put("tanggal", today()).put("tanggal_format", tanggalFormat())
            .put("karyawan", JSONObject().put("nama", u.getString("nama")).put("cabang", namaCabang(u)))
            .put("keuangan", keuangan).put("barang", b).put("mesin_list", mesinList).put("wa_text", waText.trimEnd())
    }

    /** "Senin, 5 Januari 2026" */
    private fun tanggalFormat(): String =
        LocalDate.parse(today()).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale("id", "ID")))
}
