// Stand-in backend (see StubServer.kt): the branch book closing (TutupBuku, TambahTutupBuku).
// A closing records the physical count of the four items against the branch's system stock at that
// moment; it can be cancelled (deleted) only on the day it was made.
package stubs

import org.json.JSONArray
import org.json.JSONObject

object TutupBukuApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_tutup_buku.php"] = ::handle
    }

    private val state get() = StubServer.state

    private fun handle(r: Req): JSONObject {
        val user = state.user(r.int("user_id")) ?: return fail("User tidak ditemukan")
        val cabangId = user.getInt("cabang_id")
        return when (r.action) {
            "list" -> list(cabangId, r.str("tanggal", today()).ifEmpty { today() })
            "form_init" -> formInit(cabangId)
            "simpan" -> simpan(r, user.getInt("user_id"), r.int("cabang_id").takeIf { it > 0 } ?: cabangId)
            "hapus" -> hapus(r.int("id"), cabangId)
            else -> fail("Aksi tidak dikenal")
        }
    }

    private fun closings(cabangId: Int, tanggal: String) =
        state.trxOf("tutup_buku", tanggal = tanggal).filter { it.optInt("cabang_id") == cabangId }

    private fun namaCabang(cabangId: Int) = state.cabangOf(cabangId)?.optString("nama_cabang") ?: "-"

    private fun list(cabangId: Int, tanggal: String): JSONObject {
        val items = JSONArray()
        for (t in closings(cabangId, tanggal).reversed()) {
            val item = JSONObject().put("id", t.getInt("id")).put("no_transaksi", t.getString("no_transaksi"))
                .put("waktu_formatted", t.getString("waktu").take(5)).put("pelapor", t.getString("riwayat_user"))
                .put("cabang_nama", namaCabang(cabangId)).put("foto_bukti_url", t.optString("foto_bukti_url", ""))
                .put("can_delete", t.getString("tanggal") == today())
            for (k in ITEM_CODES) for (f in listOf("sys_akhir_", "fisik_akhir_", "selisih_")) item.put(f + k, t.optInt(f + k))
            items.put(item)
        }
        return ok().put("cabang_nama", namaCabang(cabangId)).put("items", items)
    }

    private fun formInit(cabangId: Int): JSONObject {
        val c = state.cabangOf(cabangId) ?: return fail("Cabang tidak ditemukan")
        val stock = state.cabangStock(cabangId)
        val items = JSONArray()
        ITEM_CODES.forEachIndexed { i, k ->
            val moves = state.mutasi.filter {
                it.optString("pihak") == "cabang" && it.optInt("owner_id") == cabangId && it.optString("item") == k &&
                    it.optString("tanggal") == today()
            }
            val masuk = moves.filter { it.optString("tipe") == "IN" }.sumOf { it.optInt("qty") }
            val keluar = moves.filter { it.optString("tipe") == "OUT" }.sumOf { it.optInt("qty") }
            items.put(
                JSONObject().put("kode", k.uppercase()).put("sys_awal", stock[i] - masuk + keluar)
                    .put("in", masuk).put("out", keluar).put("sys_akhir", stock[i])
            )
        }
        // SRs of the branch who still carry goods: their leftovers are not yet back in the branch stock.
        val srBawa = state.users.filter {
            it.optInt("cabang_id") == cabangId && it.optString("role") == "sales_ranger" && state.srStock(it.getInt("user_id")).any { q -> q > 0 }
        }.map { it.getString("nama") }
        val warning = if (srBawa.isEmpty()) "" else "SR masih membawa barang (belum validasi): ${srBawa.joinToString(", ")}"
        val last = closings(cabangId, today()).lastOrNull()
        val cabang = JSONObject().put("id", cabangId).put("nama_cabang", c.getString("nama_cabang"))
            .put("today", today()).put("now", nowTime().take(5)).put("zona_waktu", c.optString("zona_waktu", "Asia/Jakarta"))
        return ok().put("cabang", cabang).put("warning_sr", warning).put("items", items)
            .put("already_closed", last != null)
            .put("closed_info", if (last == null) "" else "Hari ini sudah tutup buku (${last.getString("no_transaksi")}, ${last.getString("waktu").take(5)} oleh ${last.getString("riwayat_user")})")
    }

    private fun simpan(r: Req, userId: Int, cabangId: Int): JSONObject {
        val stock = state.cabangStock(cabangId)
        val rec = JSONObject().put("foto_bukti_url", state.savePhoto(r.str("foto_base64"), "tutup_buku"))
        ITEM_CODES.forEachIndexed { i, k ->
            val fisik = r.int("fisik_akhir_$k")
            rec.put("fisik_akhir_$k", fisik).put("sys_akhir_$k", stock[i]).put("selisih_$k", fisik - stock[i])
        }
        val t = state.addTrx("tutup_buku", userId, rec).put("cabang_id", cabangId)
        return ok().put("message", "Tutup buku berhasil disimpan").put("no_transaksi", t.getString("no_transaksi"))
    }

    private fun hapus(id: Int, cabangId: Int): JSONObject {
        val t = state.trxById(id)?.takeIf { it.optString("jenis") == "tutup_buku" && it.optInt("cabang_id") == cabangId }
            ?: return fail("Data tutup buku tidak ditemukan")
        if (t.getString("tanggal") != today()) return fail("Tutup buku hari sebelumnya tidak dapat dihapus")
        state.trx.remove(t)
        return ok().put("message", "Tutup buku ${t.getString("no_transaksi")} berhasil dihapus")
    }
}
