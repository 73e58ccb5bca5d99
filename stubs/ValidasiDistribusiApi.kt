// Stand-in backend (see StubServer.kt): ValidasiActivity / TambahValidasiActivity (api_validasi.php)
// and DistribusiActivity / TambahDistribusiActivity (api_distribusi.php).
package stubs

import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object ValidasiDistribusiApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_validasi.php"] = ::validasi
        routes["api_distribusi.php"] = ::distribusi
    }

    private val state get() = StubServer.state

    /** Keys of the distribusi records (as the app sends them), in [ITEM_CODES] order. */
    private val DIST_KEYS = listOf("b_kecil", "b_besar", "misteri_box", "mainan")

    private fun cabangOfUser(r: Req): JSONObject? = state.user(r.int("user_id"))?.let { state.cabangOf(it.optInt("cabang_id")) }

    /** The Sales Rangers of a branch: the validation subjects and the distribution recipients. */
    private fun srList(cabangId: Int) =
        state.users.filter { it.optInt("cabang_id") == cabangId && it.optString("role") == "sales_ranger" }

    private fun srOf(cabangId: Int, id: Int) = srList(cabangId).firstOrNull { it.getInt("user_id") == id }

    private fun karyawanList(cabangId: Int) =
        JSONArray(srList(cabangId).map { JSONObject().put("id", it.getInt("user_id")).put("nama", it.getString("nama")) })

    private fun items(o: JSONObject?) = IntArray(4) { o?.optInt(ITEM_CODES[it]) ?: 0 }

    private fun itemsJson(v: IntArray) = JSONObject().also { o -> ITEM_CODES.forEachIndexed { i, k -> o.put(k, v[i]) } }

    // ---------------------------------------------------------------- validasi

    /**
     * The branch clock: its zona_waktu, unless a test sets the data's app.jam_cabang ("HH:mm",
     * via /stub/config?jam_cabang=03:00). The form is locked from 00:00 to 05:00.
     */
    private fun jamCabang(c: JSONObject): LocalTime =
        state.app.optString("jam_cabang").takeIf { it.isNotEmpty() }?.let { LocalTime.parse(it) }
            ?: LocalTime.now(ZoneId.of(c.optString("zona_waktu", "Asia/Jakarta")))

    private fun tzLabel(c: JSONObject) = when (c.optString("zona_waktu")) {
        "Asia/Makassar" -> "WITA"; "Asia/Jayapura" -> "WIT"; else -> "WIB"
    }

    /** The lock message, or null outside the 00:00-05:00 window. */
    private fun lockMsg(c: JSONObject): String? {
        val jam = jamCabang(c)
        return if (jam.hour < 5) "Form validasi dikunci pukul 00:00 s/d 05:00 waktu cabang (sekarang ${jam.toString().take(5)} ${tzLabel(c)})." else null
    }

    private fun validasiOf(cabangId: Int, tanggal: String) =
        state.trxOf("validasi", tanggal = tanggal).filter { it.optInt("cabang_id") == cabangId }

    /**
     * What the SR carried (bawa), put into machines per the system (p_sistem: the SR's outgoing
     * movements of the day other than distributions and validations) and should still hold
     * (sisa_sistem: the SR's stock, plus what the validation being edited took back).
     */
    private fun dataSr(karId: Int, tanggal: String, edit: JSONObject?): Array<IntArray> {
        val sisa = state.srStock(karId).copyOf()
        if (edit != null && edit.optInt("karyawan_id") == karId) {
            val old = items(edit.optJSONObject("sisa_sistem"))
            for (i in 0..3) sisa[i] += old[i]
        }
        val pakai = IntArray(4)
        state.mutasi.filter {
            it.optString("pihak") == "sr" && it.optInt("owner_id") == karId && it.optString("tanggal") == tanggal &&
                it.optString("tipe") == "OUT" && it.optString("transaksi") !in listOf("validasi", "distribusi")
        }.forEach { pakai[ITEM_CODES.indexOf(it.optString("item"))] += it.optInt("qty") }
        return arrayOf(IntArray(4) { sisa[it] + pakai[it] }, pakai, sisa)
    }

    private fun sudahDivalidasi(cabangId: Int, karId: Int, tanggal: String, editId: Int) =
        validasiOf(cabangId, tanggal).firstOrNull { it.optInt("karyawan_id") == karId && it.optInt("id") != editId }

    private fun validasi(r: Req): JSONObject {
        val c = cabangOfUser(r) ?: return fail("User tidak ditemukan")
        val cabangId = c.getInt("id")
        val tanggal = r.str("tanggal").ifEmpty { today() }
        when (r.action) {
            "list" -> {
                val rows = validasiOf(cabangId, tanggal)
                val cocok = rows.count { v -> items(v.optJSONObject("selisih")).all { it == 0 } }
                val arr = JSONArray(rows.map { v ->
                    val item = JSONObject()
                    for (k in listOf("id", "no_transaksi", "tanggal", "waktu", "karyawan_id", "bawa", "psistem", "sisa_sistem", "kembali", "selisih", "keterangan", "riwayat_user", "riwayat_updater"))
                        item.put(k, v.opt(k))
                    item.put("nama_sr", state.user(v.optInt("karyawan_id"))?.optString("nama") ?: "-")
                    state.putOtpFields(v.getString("no_transaksi"), item)
                })
                val lock = lockMsg(c)
                return ok().put("nama_cabang", c.getString("nama_cabang")).put("tanggal", tanggal)
                    .put("is_locked", lock != null).put("lock_msg", lock ?: "")
                    .put("summary", JSONObject().put("total", rows.size).put("cocok", cocok).put("selisih", rows.size - cocok))
                    .put("items", arr)
            }
            "form_init" -> {
                val lock = lockMsg(c)
                return ok().put("nama_cabang", c.getString("nama_cabang")).put("timezone_label", tzLabel(c))
                    .put("is_locked", lock != null).put("lock_msg", lock ?: "").put("karyawan_list", karyawanList(cabangId))
            }
            "get_data_sr" -> {
                val karId = r.int("karyawan_id")
                srOf(cabangId, karId) ?: return fail("Sales Ranger tidak ditemukan di cabang ini")
                val editId = r.int("edit_id")
                sudahDivalidasi(cabangId, karId, tanggal, editId)?.let { return fail("SR ini sudah divalidasi pada $tanggal (${it.getString("no_transaksi")}).") }
                val d = dataSr(karId, tanggal, state.trxById(editId))
                return ok().put("bawa", itemsJson(d[0])).put("p_sistem", itemsJson(d[1])).put("sisa_sistem", itemsJson(d[2]))
            }
            "simpan" -> return simpanValidasi(r, c)
            "ajukan_izin" -> {
                val v = state.trxByNo(r.str("no_transaksi"))?.takeIf { it.optString("jenis") == "validasi" && it.optInt("cabang_id") == cabangId }
                    ?: return fail("Transaksi tidak ditemukan")
                if (r.str("alasan").isBlank()) return fail("Alasan wajib diisi")
                state.ajukanOtp(v.getString("no_transaksi"), r.str("aksi", "edit"), r.str("alasan"))
                return ok().put("message", "Pengajuan izin ${r.str("aksi", "edit").lowercase()} dikirim ke pusat")
            }
            "verify_otp" -> {
                val v = state.trxByNo(r.str("no_transaksi")) ?: return fail("Transaksi tidak ditemukan")
                state.checkOtp(v.getString("no_transaksi"), r.str("aksi"), r.str("otp_code"))?.let { return fail(it) }
                return ok().put("message", "OTP valid").put("data", JSONObject().put("id", v.getInt("id")))
            }
        }
        return fail("Aksi tidak dikenal")
    }

    private fun simpanValidasi(r: Req, c: JSONObject): JSONObject {
        lockMsg(c)?.let { return fail(it) }
        val cabangId = c.getInt("id")
        val karId = r.int("karyawan_id")
        srOf(cabangId, karId) ?: return fail("Sales Ranger tidak ditemukan di cabang ini")
        val editId = r.int("edit_id")
        val old = if (editId > 0) state.trxById(editId)?.takeIf { it.optString("jenis") == "validasi" && it.optInt("cabang_id") == cabangId }
            ?: return fail("Data validasi tidak ditemukan") else null
        val tanggal = old?.optString("tanggal") ?: today()
        sudahDivalidasi(cabangId, karId, tanggal, editId)?.let { return fail("SR ini sudah divalidasi pada $tanggal (${it.getString("no_transaksi")}).") }
        val kembali = items(r.body.optJSONObject("kembali"))
        if (kembali.any { it < 0 }) return fail("Jumlah kembali tidak boleh negatif")
        if (old != null) state.useOtp(old.getString("no_transaksi"), "edit", r.str("otp_code"))?.let { return fail(it) }
        val sisa = dataSr(karId, tanggal, old)[2]
        val selisih = IntArray(4) { kembali[it] - sisa[it] }
        val fields = JSONObject().put("karyawan_id", karId).put("keterangan", r.str("keterangan"))
            .put("bawa", r.body.optJSONObject("bawa") ?: itemsJson(IntArray(4)))
            .put("psistem", r.body.optJSONObject("psistem") ?: itemsJson(IntArray(4)))
            .put("kembali", itemsJson(kembali)).put("sisa_sistem", itemsJson(sisa)).put("selisih", itemsJson(selisih))
        val rec = if (old == null) state.addTrx("validasi", r.int("user_id"), fields) else {
            // The old return is undone before the new one is booked.
            val no = old.getString("no_transaksi")
            val oldSisa = items(old.optJSONObject("sisa_sistem"))
            val oldKembali = items(old.optJSONObject("kembali"))
            for (i in 0..3) {
                state.moveSr(old.optInt("karyawan_id"), i, oldSisa[i], "validasi", no)
                state.moveCabang(cabangId, i, -oldKembali[i], "validasi", no)
            }
            fields.keys().forEach { old.put(it, fields.get(it)) }
            old.put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "")
        }
        // The SR hands back everything the system says it holds; the branch takes what came back.
        val no = rec.getString("no_transaksi")
        for (i in 0..3) {
            state.moveSr(karId, i, -sisa[i], "validasi", no)
            state.moveCabang(cabangId, i, kembali[i], "validasi", no)
        }
        return ok().put("message", "Validasi $no berhasil disimpan").put("no_transaksi", no)
    }

    // ---------------------------------------------------------------- distribusi

    private fun distribusi(r: Req): JSONObject {
        val c = cabangOfUser(r) ?: return fail("User tidak ditemukan")
        val cabangId = c.getInt("id")
        when (r.action) {
            "list" -> {
                val rows = state.trxOf("distribusi", tanggal = today()).filter { it.optInt("cabang_id") == cabangId }
                val summary = JSONObject().put("total_trx", rows.size)
                listOf("tot_bk", "tot_bb", "tot_mb", "tot_ma").forEachIndexed { i, k -> summary.put(k, rows.sumOf { it.optInt(DIST_KEYS[i]) }) }
                val arr = JSONArray(rows.map { d ->
                    val item = JSONObject()
                    for (k in listOf("id", "no_transaksi", "tanggal", "waktu", "karyawan_id", "keterangan", "riwayat_user", "riwayat_updater") + DIST_KEYS)
                        item.put(k, d.opt(k))
                    item.put("nama_penerima", state.user(d.optInt("karyawan_id"))?.optString("nama") ?: "-")
                })
                return ok().put("cabang", c.getString("nama_cabang")).put("tanggal", today()).put("summary", summary).put("items", arr)
            }
            "form_init" -> {
                val s = state.cabangStock(cabangId)
                val stok = JSONObject().also { o -> DIST_KEYS.forEachIndexed { i, k -> o.put(k, s[i]) } }
                return ok().put("stok_cabang", stok).put("karyawan_list", karyawanList(cabangId))
            }
            "detail" -> {
                val d = distribusiById(r.int("id"), cabangId) ?: return fail("Data distribusi tidak ditemukan")
                return ok().put(
                    "data", JSONObject().put("id", d.getInt("id")).put("karyawan_id", d.optInt("karyawan_id"))
                        .put("boneka_kecil", d.optInt("b_kecil")).put("boneka_besar", d.optInt("b_besar"))
                        .put("mainan_box", d.optInt("misteri_box")).put("mainan", d.optInt("mainan"))
                        .put("keterangan", d.optString("keterangan"))
                )
            }
            "simpan" -> return simpanDistribusi(r, cabangId)
        }
        return fail("Aksi tidak dikenal")
    }

    private fun distribusiById(id: Int, cabangId: Int) =
        state.trxById(id)?.takeIf { it.optString("jenis") == "distribusi" && it.optInt("cabang_id") == cabangId }

    private fun simpanDistribusi(r: Req, cabangId: Int): JSONObject {
        val karId = r.int("karyawan_id")
        srOf(cabangId, karId) ?: return fail("Penerima tidak ditemukan di cabang ini")
        val qty = IntArray(4) { r.int(DIST_KEYS[it]) }
        if (qty.any { it < 0 }) return fail("Jumlah barang tidak boleh negatif")
        if (qty.all { it == 0 }) return fail("Minimal satu jenis barang harus diisi")
        val editId = r.int("edit_id")
        val old = if (editId > 0) distribusiById(editId, cabangId) ?: return fail("Data distribusi tidak ditemukan") else null
        val stok = state.cabangStock(cabangId)
        for (i in 0..3) {
            val tersedia = stok[i] + (old?.optInt(DIST_KEYS[i]) ?: 0)
            if (qty[i] > tersedia) return fail("Stok ${ITEM_NAMES[i]} cabang tidak cukup (tersedia $tersedia)")
        }
        val fields = JSONObject().put("karyawan_id", karId).put("keterangan", r.str("keterangan"))
        DIST_KEYS.forEachIndexed { i, k -> fields.put(k, qty[i]) }
        val rec = if (old == null) state.addTrx("distribusi", r.int("user_id"), fields) else {
            // The old hand-over is undone before the new one is booked.
            val no = old.getString("no_transaksi")
            for (i in 0..3) {
                val q = old.optInt(DIST_KEYS[i])
                state.moveSr(old.optInt("karyawan_id"), i, -q, "distribusi", no)
                state.moveCabang(cabangId, i, q, "distribusi", no)
            }
            fields.keys().forEach { old.put(it, fields.get(it)) }
            old.put("riwayat_updater", state.user(r.int("user_id"))?.optString("nama") ?: "")
        }
        val no = rec.getString("no_transaksi")
        for (i in 0..3) {
            state.moveCabang(cabangId, i, -qty[i], "distribusi", no)
            state.moveSr(karId, i, qty[i], "distribusi", no)
        }
        return ok().put("message", if (old == null) "Distribusi $no berhasil disimpan" else "Distribusi $no berhasil diperbarui").put("no_transaksi", no)
    }
}
