// Stand-in backend (see StubServer.kt): today's KM history with its OTP-guarded edit (api_km.php)
// and today's stabilisation history (api_stabilisasi.php), both of the entries the Jalur Tol forms
// store through api_transaksi_operasional.php.
package stubs

import org.json.JSONArray
import org.json.JSONObject

object KmStabilisasiApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_km.php"] = ::km
        routes["api_stabilisasi.php"] = ::stabilisasi
    }

    private val state get() = StubServer.state

    private fun km(r: Req): JSONObject = when (r.action) {
        "list" -> listKm(r)
        "verify_otp" -> verifyOtp(r)
        "ajukan_izin" -> ajukanIzin(r)
        "simpan_edit" -> simpanEdit(r)
        else -> fail("Aksi tidak dikenal: ${r.action}")
    }

    /** The list answer's header and today's entries of [jenis] by the user, each with its machine's code and location. */
    private fun daftar(r: Req, jenis: String): Pair<JSONObject, List<JSONObject>>? {
        val u = state.user(r.int("user_id")) ?: return null
        val head = ok().put("cabang", state.cabangOf(u.optInt("cabang_id"))?.optString("nama_cabang") ?: "Cabang").put("tanggal", today())
        return head to state.trxOf(jenis, u.getInt("user_id"), today()).map { t ->
            val m = state.mesinById(t.optInt("mesin_id"))
            JSONObject(t.toString()).put("kode_mesin", m?.optString("kode_mesin") ?: "-").put("lokasi_mesin", m?.optString("lokasi_mesin") ?: "-")
        }
    }

    private fun listKm(r: Req): JSONObject {
        val (head, rows) = daftar(r, "km") ?: return fail("User tidak ditemukan")
        val mesin = rows.map { it.optInt("mesin_id") }.distinct().size
        // Units the odometers moved: current minus previous reading of each entry.
        val unit = rows.sumOf { it.optInt("km_sekarang") - it.optInt("km_sebelumnya") }
        val summary = JSONObject().put("total_mesin", mesin).put("total_unit", unit).put("rerata", if (mesin == 0) 0 else unit / mesin)
        return head.put("summary", summary).put("items", JSONArray(rows.map { state.putOtpFields(it.getString("no_transaksi"), it) }))
    }

    private fun stabilisasi(r: Req): JSONObject {
        if (r.action != "list") return fail("Aksi tidak dikenal: ${r.action}")
        val (head, rows) = daftar(r, "stabilisasi") ?: return fail("User tidak ditemukan")
        val kecil = rows.sumOf { it.optInt("b_kecil") }
        val besar = rows.sumOf { it.optInt("b_besar") }
        val summary = JSONObject().put("total_mesin", rows.map { it.optInt("mesin_id") }.distinct().size)
            .put("total_kecil", kecil).put("total_besar", besar).put("total", kecil + besar)
        return head.put("summary", summary).put("items", JSONArray(rows))
    }

    /** The user's own KM entry named by no_transaksi, or null. */
    private fun target(r: Req): JSONObject? = state.trxByNo(r.str("no_transaksi"))
        ?.takeIf { it.optString("jenis") == "km" && it.optInt("user_id") == r.int("user_id") }

    private fun verifyOtp(r: Req): JSONObject {
        val t = target(r) ?: return fail("Transaksi tidak ditemukan")
        return state.checkOtp(t.getString("no_transaksi"), r.str("aksi"), r.str("otp_code"))?.let { fail(it) }
            ?: ok().put("message", "OTP valid")
    }

    private fun ajukanIzin(r: Req): JSONObject {
        val t = target(r) ?: return fail("Transaksi tidak ditemukan")
        if (r.str("aksi").lowercase() != "edit") return fail("Jenis pengajuan tidak valid")
        if (r.str("alasan").isBlank()) return fail("Alasan pengajuan wajib diisi")
        state.ajukanOtp(t.getString("no_transaksi"), "edit", r.str("alasan").trim())
        return ok().put("message", "Pengajuan terkirim")
    }

    private fun simpanEdit(r: Req): JSONObject {
        val t = target(r)?.takeIf { it.getInt("id") == r.int("id") } ?: return fail("Transaksi tidak ditemukan")
        if (r.str("keterangan").isBlank()) return fail("Keterangan wajib diisi")
        if (r.int("km_sekarang") < 0) return fail("KM tidak valid")
        state.useOtp(t.getString("no_transaksi"), "edit", r.str("otp_code"))?.let { return fail(it) }
        t.put("km_sekarang", r.int("km_sekarang")).put("keterangan", r.str("keterangan").trim())
            .put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "")
        if (r.str("foto_base64").isNotBlank()) t.put("foto_km_url", state.savePhoto(r.str("foto_base64"), "km"))
        return ok().put("message", "Perubahan KM berhasil disimpan")
    }
}
