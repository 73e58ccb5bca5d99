// Stand-in backend (see StubServer.kt): today's Sewa and Persen lists with their OTP-guarded edit and
// delete (api_sewa.php, api_persen.php). New entries come through api_transaksi_operasional.php.
package stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves api_sewa.php and api_persen.php through one handler keyed by jenis, which dispatches on
 * action to list today's entries, check an OTP, request one, delete, or save an edit. Every action
 * except list first looks up the caller's own unlocked transaction through State.ownTrx. Checking
 * leaves the code unused, while saving and deleting use it up. A persen simpan_edit without an id
 * only checks the code, always as an edit. All data is read from and written to StubServer.state
 * in memory.
 */
object SewaPersenApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_sewa.php"] = { r -> handle("sewa", r) }
        routes["api_persen.php"] = { r -> handle("persen", r) }
    }

    private val state get() = StubServer.state

    private fun handle(jenis: String, r: Req): JSONObject = when (r.action) {
        "list" -> list(jenis, r)
        "verify_otp" -> verifyOtp(jenis, r)
        "ajukan_izin" -> ajukanIzin(jenis, r)
        "hapus" -> hapus(jenis, r)
        // Persen checks its code with a simpan_edit that carries no id.
        "simpan_edit" -> if (jenis == "persen" && !r.has("id")) verifyOtp(jenis, r) else simpanEdit(jenis, r)
        else -> fail("Aksi tidak dikenal: ${r.action}")
    }

    /** The list shows the user's entries of today ("Tanggal: …" on the screens, the dashboard's today cards). */
    private fun list(jenis: String, r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        val rows = state.trxOf(jenis, userId, today())
        val items = JSONArray()
        var total = 0.0
        for (t in rows) {
            val nominal = t.optDouble("total_$jenis", 0.0)
            total += nominal
            val m = state.mesinById(t.optInt("mesin_id"))
            val item = JSONObject(t.toString())
                .put("kode_mesin", m?.optString("kode_mesin") ?: "-").put("lokasi_mesin", m?.optString("lokasi_mesin") ?: "-")
                .put("total_${jenis}_format", rp(nominal))
                .put("is_locked", t.optBoolean("is_locked", false)).put("lock_reason", t.optString("lock_reason", ""))
            items.put(state.putOtpFields(t.getString("no_transaksi"), item))
        }
        val summary = JSONObject().put("total_mesin", rows.map { it.optInt("mesin_id") }.distinct().size)
            .put("total_$jenis", total).put("total_${jenis}_format", rp(total))
        return ok().put("cabang", state.cabangOf(u.optInt("cabang_id"))?.optString("nama_cabang") ?: "Cabang")
            .put("tanggal", today()).put("summary", summary).put("items", items)
    }

    /** The user's own entry named by no_transaksi, or the refusal (not found, or locked). */
    private fun target(jenis: String, r: Req) = state.ownTrx(jenis, r.str("no_transaksi"), r.int("user_id"))

    /** Checks the code without using it up (the save or delete sends it again). */
    private fun verifyOtp(jenis: String, r: Req): JSONObject {
        val (t, err) = target(jenis, r)
        if (t == null) return fail(err!!)
        val aksi = if (jenis == "persen") "edit" else r.str("aksi")
        state.checkOtp(t.getString("no_transaksi"), aksi, r.str("otp_code"))?.let { return fail(it) }
        if (jenis == "persen") return ok().put("message", "OTP valid, silakan ubah data").put("id", t.getInt("id"))
        val m = state.mesinById(t.optInt("mesin_id"))
        val data = JSONObject().put("id", t.getInt("id")).put("mesin_id", t.optInt("mesin_id"))
            .put("kode_mesin", m?.optString("kode_mesin") ?: "-").put("lokasi_mesin", m?.optString("lokasi_mesin") ?: "-")
            .put("total_sewa", t.optDouble("total_sewa", 0.0)).put("keterangan", t.optString("keterangan", ""))
        return ok().put("message", "OTP valid").put("data", data)
    }

    /** Persen sends aksi capitalised ("Edit"/"Hapus"); it is stored in lower case. */
    private fun ajukanIzin(jenis: String, r: Req): JSONObject {
        val (t, err) = target(jenis, r)
        if (t == null) return fail(err!!)
        val aksi = r.str("aksi").lowercase()
        if (aksi != "edit" && aksi != "hapus") return fail("Jenis pengajuan tidak valid")
        if (r.str("alasan").isBlank()) return fail("Alasan pengajuan wajib diisi")
        state.ajukanOtp(t.getString("no_transaksi"), aksi, r.str("alasan").trim())
        return ok().put("message", "Pengajuan izin $aksi terkirim, menunggu persetujuan pusat")
    }

    private fun hapus(jenis: String, r: Req): JSONObject {
        val (t, err) = target(jenis, r)
        if (t == null) return fail(err!!)
        return state.hapusDenganOtp(t, r.str("otp_code"))
    }

    private fun simpanEdit(jenis: String, r: Req): JSONObject {
        val (t, err) = target(jenis, r)
        if (t == null) return fail(err!!)
        val nominal = r.dbl("total_$jenis", -1.0)
        val keterangan = r.str("keterangan").trim()
        val foto = r.str("foto_base64")
        when {
            jenis == "sewa" && !(nominal > 0) -> return fail("Nominal sewa tidak valid")
            nominal < 0 -> return fail("Nominal persen tidak valid")
            keterangan.isEmpty() -> return fail("Keterangan wajib diisi")
            jenis == "persen" && foto.isBlank() && t.optString("foto").isEmpty() -> return fail("Foto bukti persen wajib diupload")
        }
        state.useOtp(t.getString("no_transaksi"), "edit", r.str("otp_code"))?.let { return fail(it) }
        t.put("total_$jenis", nominal).put("keterangan", keterangan)
            .put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "")
        if (foto.isNotBlank()) t.put("foto", state.savePhoto(foto, "persen"))
        return ok().put("message", "Perubahan transaksi ${t.getString("no_transaksi")} berhasil disimpan")
    }
}
