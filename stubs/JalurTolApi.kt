// Stand-in backend (see StubServer.kt): the Jalur Tol task checklist of one machine, and the
// operational transactions its forms save (km, stabilisasi, sewa, persen).
package stubs

import org.json.JSONArray
import org.json.JSONObject

object JalurTolApi {
    /** The ten daily tasks of a machine: kode, label, sub, kategori. */
    private val TUGAS = (1..3).map { listOf("check_$it", "Check Mesin $it", "Cek stok & kondisi mesin sesi $it", "MONITOR MESIN") } +
        (1..3).map { listOf("pickup_$it", "Pickup Uang $it", "Ambil uang mesin sesi $it", "PICKUP UANG") } +
        listOf(
            listOf("km", "Pencatatan KM", "KM odometer + foto", "OPERASIONAL"),
            listOf("stabilisasi", "Stabilisasi Boneka", "Isi boneka tester dari stok SR", "OPERASIONAL"),
            listOf("sewa", "Sewa Lokasi", "Bayar sewa lokasi", "OPERASIONAL"),
            listOf("persen", "Persen Lokasi", "Bagi hasil lokasi + foto", "OPERASIONAL")
        )

    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_jalur_tol.php"] = ::jalurTol
        routes["api_transaksi_operasional.php"] = ::operasional
    }

    private val state get() = StubServer.state

    private fun jalurTol(req: Req): JSONObject {
        val q = req.str("mesin_id")
        val m = state.mesin(q) ?: return fail("Mesin '${q.trim()}' tidak ditemukan")
        val hariIni = state.trx.filter { it.optString("tanggal") == today() && it.optInt("mesin_id") == m.getInt("id") }
        val tugas = JSONArray()
        var selesai = 0
        for ((kode, label, sub, kategori) in TUGAS) {
            val jenis = kode.substringBefore('_')
            val sesi = kode.substringAfter('_', "").toIntOrNull()
            val done = hariIni.any { it.optString("jenis") == jenis && (sesi == null || it.optInt("waktu_check") == sesi) }
            if (done) selesai++
            tugas.put(JSONObject().put("kode", kode).put("label", label).put("sub", sub).put("kategori", kategori).put("selesai", done))
        }
        val mesin = JSONObject().put("id", m.getInt("id")).put("kode_mesin", m.getString("kode_mesin"))
            .put("lokasi_mesin", m.getString("lokasi_mesin"))
            .put("nama_cabang", state.cabangOf(m.getInt("cabang_id"))?.optString("nama_cabang") ?: "")
        val progress = JSONObject().put("selesai", selesai).put("total", TUGAS.size).put("persentase", selesai * 100 / TUGAS.size)
        return ok().put("data", JSONObject().put("mesin", mesin).put("progress", progress).put("tugas", tugas))
    }

    /** The machine's latest KM entry, if any. */
    private fun kmTerakhir(mesinId: Int): JSONObject? = state.trxOf("km").lastOrNull { it.optInt("mesin_id") == mesinId }

    private fun operasional(req: Req): JSONObject {
        val userId = req.int("user_id")
        val mesinId = req.int("mesin_id")
        when (req.action) {
            "get_km_info" -> {
                val last = kmTerakhir(mesinId)
                return ok().put("km_sebelumnya", last?.optInt("km_sekarang") ?: 0).put("foto_km_url", last?.optString("foto_km_url") ?: "")
            }
            "get_stok_stabilisasi" -> {
                val sr = state.srStock(userId)
                val cab = state.cabangStock(state.user(userId)?.optInt("cabang_id") ?: 0)
                return ok().put("stok_sr", JSONObject().put("b_kecil", sr[0]).put("b_besar", sr[1]))
                    .put("stok_cabang", JSONObject().put("b_kecil", cab[0]).put("b_besar", cab[1]))
            }
            "" -> {}
            else -> return fail("Aksi tidak dikenal: ${req.action}")
        }

        val jenis = req.str("jenis")
        val m = state.mesinById(mesinId) ?: return fail("Mesin tidak ditemukan")
        val keterangan = req.str("keterangan").trim()
        if (keterangan.isEmpty()) return fail("Keterangan wajib diisi")
        val foto = req.str("foto_base64")
        val f = JSONObject().put("mesin_id", mesinId).put("keterangan", keterangan)
            .put("gps_lat", req.str("gps_lat")).put("gps_lng", req.str("gps_lng"))
        when (jenis) {
            "km" -> {
                if (foto.isBlank()) return fail("Foto KM wajib diupload")
                val last = kmTerakhir(mesinId)
                f.put("km_sekarang", req.int("km_sekarang")).put("km_sebelumnya", last?.optInt("km_sekarang") ?: 0)
                    .put("foto_km_url", state.savePhoto(foto, "km")).put("foto_sebelum_url", last?.optString("foto_km_url") ?: "")
            }
            "stabilisasi" -> {
                val bk = req.int("b_kecil")
                val bb = req.int("b_besar")
                val sr = state.srStock(userId)
                if (bk < 0 || bb < 0) return fail("Jumlah boneka tidak valid")
                if (bk > sr[0]) return fail("Boneka Kecil melebihi stok SR (${sr[0]})")
                if (bb > sr[1]) return fail("Boneka Besar melebihi stok SR (${sr[1]})")
                f.put("b_kecil", bk).put("b_besar", bb)
            }
            "sewa" -> {
                val total = req.dbl("total_sewa")
                if (!(total > 0)) return fail("Nominal sewa tidak valid")
                f.put("total_sewa", total)
            }
            "persen" -> {
                if (foto.isBlank()) return fail("Foto bukti persen wajib diupload")
                f.put("total_persen", req.dbl("total_persen")).put("foto", state.savePhoto(foto, "persen"))
            }
            else -> return fail("Jenis transaksi tidak dikenal: $jenis")
        }
        val rec = state.addTrx(jenis, userId, f)
        val no = rec.getString("no_transaksi")
        if (jenis == "stabilisasi") {
            // The tester dolls go from the SR's stock into the machine.
            state.moveSr(userId, 0, -f.getInt("b_kecil"), "Stabilisasi ${m.getString("kode_mesin")}", no)
            state.moveSr(userId, 1, -f.getInt("b_besar"), "Stabilisasi ${m.getString("kode_mesin")}", no)
        }
        return ok().put("no_transaksi", no).put("message", "Transaksi berhasil disimpan")
    }
}
