// Stand-in backend (see StubServer.kt): Pickup Uang list with its OTP-guarded edit and delete
// (api_pickup_uang.php) and the pickup form's create (api_transaksi_pickup.php).
package stubs

import org.json.JSONArray
import org.json.JSONObject

object PickupApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_pickup_uang.php"] = ::pickupUang
        routes["api_transaksi_pickup.php"] = ::create
    }

    private val state get() = StubServer.state

    private fun pickupUang(r: Req): JSONObject = when (r.action) {
        "list" -> list(r)
        "verify_otp" -> verifyOtp(r)
        "ajukan_izin" -> ajukanIzin(r)
        "hapus" -> hapus(r)
        "simpan_edit" -> simpanEdit(r)
        else -> fail("Aksi tidak dikenal: ${r.action}")
    }

    /** The form's rules, shared by create and edit; null when the data may be stored. */
    private fun invalid(r: Req): String? = when {
        state.mesinById(r.int("mesin_id")) == null -> "Mesin tidak ditemukan"
        r.int("waktu_check") !in 1..3 -> "Waktu pickup tidak valid"
        r.int("status_gagal") != 1 && r.dbl("jumlah_pickup") <= 0 -> "Nominal setoran wajib diisi"
        r.str("keterangan").isBlank() -> "Keterangan wajib diisi"
        else -> null
    }

    /** The fields of a pickup as the app sends them; a failed pickup carries amount 0. */
    private fun fields(r: Req, into: JSONObject = JSONObject()): JSONObject {
        val gagal = if (r.int("status_gagal") == 1) 1 else 0
        return into.put("mesin_id", r.int("mesin_id")).put("waktu_check", r.int("waktu_check"))
            .put("jumlah_pickup", if (gagal == 1) 0.0 else r.dbl("jumlah_pickup")).put("status_gagal", gagal)
            .put("keterangan", r.str("keterangan").trim())
            .put("gps_lat", r.str("gps_lat")).put("gps_lng", r.str("gps_lng"))
    }

    private fun create(r: Req): JSONObject {
        val userId = r.int("user_id")
        if (state.user(userId) == null) return fail("User tidak ditemukan")
        invalid(r)?.let { return fail(it) }
        val rec = state.addTrx("pickup", userId, fields(r))
        return ok().put("message", "Pickup berhasil disimpan").put("no_transaksi", rec.getString("no_transaksi"))
    }

    private fun list(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        // The tab sends its label, "Pickup N"; the session is its number.
        val sesi = r.str("jenis").removePrefix("Pickup").trim().toIntOrNull()
        val rows = state.trxOf("pickup", userId, today()).filter { sesi == null || it.optInt("waktu_check") == sesi }
        val items = JSONArray()
        val perSesi = DoubleArray(3)
        for (t in rows) {
            val slot = t.optInt("waktu_check", 1)
            perSesi[slot.coerceIn(1, 3) - 1] += t.optDouble("jumlah_pickup", 0.0)
            val m = state.mesinById(t.optInt("mesin_id"))
            val item = JSONObject(t.toString()).put("jenis_label", "Pickup $slot")
                .put("kode_mesin", m?.optString("kode_mesin") ?: "-").put("lokasi_mesin", m?.optString("lokasi_mesin") ?: "-")
                .put("status_label", if (t.optInt("status_gagal") == 1) "Gagal" else "Selesai")
                .put("is_locked", t.optBoolean("is_locked", false)).put("lock_reason", t.optString("lock_reason", ""))
            items.put(state.putOtpFields(t.getString("no_transaksi"), item))
        }
        val summary = JSONObject().put("total_mesin", rows.map { it.optInt("mesin_id") }.distinct().size)
            .put("total_semua", perSesi.sum())
            .put("total_pickup_1", perSesi[0]).put("total_pickup_2", perSesi[1]).put("total_pickup_3", perSesi[2])
        return ok().put("cabang", state.cabangOf(u.optInt("cabang_id"))?.optString("nama_cabang") ?: "Cabang")
            .put("tanggal", today()).put("summary", summary).put("items", items)
    }

    /** The user's own pickup named by no_transaksi, or the refusal (not found, or locked). */
    private fun target(r: Req) = state.ownTrx("pickup", r.str("no_transaksi"), r.int("user_id"))

    private fun verifyOtp(r: Req): JSONObject {
        val (t, err) = target(r)
        if (t == null) return fail(err!!)
        return state.checkOtp(t.getString("no_transaksi"), r.str("aksi"), r.str("otp_code"))?.let { fail(it) }
            ?: ok().put("message", "OTP valid")
    }

    private fun ajukanIzin(r: Req): JSONObject {
        val (t, err) = target(r)
        if (t == null) return fail(err!!)
        val aksi = r.str("aksi").lowercase()
        if (aksi != "edit" && aksi != "hapus") return fail("Jenis pengajuan tidak valid")
        if (r.str("alasan").isBlank()) return fail("Alasan pengajuan wajib diisi")
        state.ajukanOtp(t.getString("no_transaksi"), aksi, r.str("alasan").trim())
        return ok().put("message", "Pengajuan terkirim")
    }

    private fun hapus(r: Req): JSONObject {
        val (t, err) = target(r)
        if (t == null) return fail(err!!)
        return state.hapusDenganOtp(t, r.str("otp_code"))
    }

    private fun simpanEdit(r: Req): JSONObject {
        val (t, err) = target(r)
        if (t == null) return fail(err!!)
        invalid(r)?.let { return fail(it) }
        state.useOtp(t.getString("no_transaksi"), "edit", r.str("otp_code"))?.let { return fail(it) }
        fields(r, t).put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "")
        return ok().put("message", "Perubahan berhasil disimpan")
    }
}
