// Stand-in backend (see StubServer.kt): machine checks (NativeCheckActivity) and their history with
// the OTP-guarded correction and delete (CheckMesinActivity).
package stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object CheckApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_transaksi_check.php"] = ::transaksiCheck
        routes["api_monitor_mesin.php"] = ::monitorMesin
    }

    private val state get() = StubServer.state

    /** The check's item fields in [ITEM_CODES] order. */
    private val QTY = listOf("b_kecil", "b_besar", "misteri_box", "mainan")
    private val FIELDS = QTY + listOf("mesin_id", "waktu_check", "tes_coin", "status_gagal", "keterangan", "gps_lat", "gps_lng")

    private fun stokJson(s: IntArray) = JSONObject().apply { QTY.forEachIndexed { i, k -> put(k, s[i]) } }

    private fun transaksiCheck(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        if (r.action == "get_stok") {
            return ok().put("stok_sr", stokJson(state.srStock(userId)))
                .put("stok_cabang", stokJson(state.cabangStock(u.getInt("cabang_id"))))
        }
        if (r.str("keterangan").isBlank()) return fail("Keterangan wajib diisi")
        val qty = QTY.map { maxOf(0, r.int(it)) }
        kurangStok(userId, qty)?.let { return fail(it) }
        val fields = JSONObject()
        for (k in FIELDS) fields.put(k, if (k in QTY) qty[QTY.indexOf(k)] else r.body.opt(k) ?: "")
        val rec = state.addTrx("check", userId, fields)
        geserStok(rec, qty, "Check Mesin")
        return ok().put("message", "Check ${rec.optInt("waktu_check")} tersimpan").put("no_transaksi", rec.getString("no_transaksi"))
    }

    /** The refusal when [userId]'s SR stock cannot give the [delta] of an item; null when it can. */
    private fun kurangStok(userId: Int, delta: List<Int>): String? {
        val s = state.srStock(userId)
        val i = delta.indices.firstOrNull { delta[it] > s[it] } ?: return null
        return "Stok SR ${ITEM_NAMES[i]} tidak mencukupi (sisa ${s[i]})"
    }

    /** Moves [delta] of each item from the owner's SR stock to the machine (negative: back to the SR). */
    private fun geserStok(rec: JSONObject, delta: List<Int>, transaksi: String) {
        val kode = state.mesinById(rec.optInt("mesin_id"))?.getString("kode_mesin") ?: "-"
        val ref = "${rec.getString("no_transaksi")} • $kode (Check ${rec.optInt("waktu_check")})"
        delta.forEachIndexed { i, d -> state.moveSr(rec.getInt("user_id"), i, -d, transaksi, ref) }
    }

    private fun monitorMesin(r: Req): JSONObject {
        if (r.action == "list") return list(r)
        val rec = state.trxByNo(r.str("no_transaksi"))?.takeIf { it.optString("jenis") == "check" }
            ?: return fail("Transaksi check tidak ditemukan")
        val no = rec.getString("no_transaksi")
        return when (r.action) {
            "verify_otp" -> state.checkOtp(no, r.str("aksi"), r.str("otp_code"))?.let { fail(it) } ?: ok().put("message", "OTP valid")
            "ajukan_izin" -> {
                if (r.str("alasan").isBlank()) return fail("Alasan pengajuan wajib diisi")
                state.ajukanOtp(no, r.str("jenis_koreksi"), r.str("alasan"))
                ok().put("message", "Pengajuan izin ${r.str("jenis_koreksi").lowercase()} untuk $no terkirim. Tunggu persetujuan Pusat.")
            }
            "hapus" -> {
                state.useOtp(no, "hapus", r.str("otp_code"))?.let { return fail(it) }
                geserStok(rec, QTY.map { -rec.optInt(it) }, "Hapus Check Mesin")
                state.trx.remove(rec)
                ok().put("message", "Transaksi $no dihapus, stok dikembalikan")
            }
            "simpan_edit" -> {
                state.checkOtp(no, "edit", r.str("otp_code"))?.let { return fail(it) }
                if (r.str("keterangan").isBlank()) return fail("Keterangan wajib diisi")
                val qty = QTY.map { maxOf(0, r.int(it)) }
                val delta = qty.indices.map { qty[it] - rec.optInt(QTY[it]) }
                kurangStok(rec.getInt("user_id"), delta)?.let { return fail(it) }
                state.useOtp(no, "edit", r.str("otp_code"))
                geserStok(rec, delta, "Koreksi Check Mesin")
                for (k in FIELDS) rec.put(k, if (k in QTY) qty[QTY.indexOf(k)] else r.body.opt(k) ?: rec.opt(k))
                rec.put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "System")
                ok().put("message", "Koreksi $no tersimpan").put("no_transaksi", no)
            }
            else -> fail("Aksi tidak dikenal")
        }
    }

    /** The user's checks of the last 7 days (newest first), optionally of one check number, with today's totals. */
    private fun list(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        val jenis = r.str("jenis")
        val from = LocalDate.parse(today()).minusDays(6).toString()
        val checks = state.trxOf("check", userId)
            .filter { it.optString("tanggal") >= from && (jenis.isEmpty() || it.optInt("waktu_check").toString() == jenis) }
            .sortedWith(compareByDescending<JSONObject> { it.optString("tanggal") + it.optString("waktu") }.thenByDescending { it.optInt("id") })
        val items = JSONArray()
        for (c in checks) {
            val m = state.mesinById(c.optInt("mesin_id"))
            val gagal = c.optInt("status_gagal") == 1
            val item = JSONObject(c.toString()).put("jenis_label", "Check ${c.optInt("waktu_check")}")
                .put("kode_mesin", m?.getString("kode_mesin") ?: "-").put("lokasi_mesin", m?.getString("lokasi_mesin") ?: "-")
                .put("status_label", if (gagal) "Gagal" else "Selesai")
                .put("is_locked", c.optBoolean("is_locked")).put("lock_reason", c.optString("lock_reason", ""))
            items.put(state.putOtpFields(c.getString("no_transaksi"), item))
        }
        val hariIni = checks.filter { it.optString("tanggal") == today() }
        fun tot(k: String) = hariIni.sumOf { it.optInt(k) }
        val summary = JSONObject().put("nama_cabang", state.cabangOf(u.getInt("cabang_id"))?.optString("nama_cabang") ?: "-")
            .put("tanggal", today()).put("count_today", hariIni.map { it.optInt("mesin_id") }.distinct().size)
            .put("tot_bk", tot("b_kecil")).put("tot_bb", tot("b_besar")).put("tot_mb", tot("misteri_box"))
            .put("tot_ma", tot("mainan")).put("tot_coin", tot("tes_coin"))
        return ok().put("summary", summary).put("items", items)
    }
}
