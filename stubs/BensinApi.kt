// Stand-in backend (see StubServer.kt): fuel expenses (Bensin, TambahBensin). Each entry keeps a
// numeric `nominal`, which the daily report sums per branch.
package stubs

import org.json.JSONArray
import org.json.JSONObject

object BensinApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_bensin.php"] = ::handle
    }

    private val state get() = StubServer.state

    private fun handle(r: Req): JSONObject {
        val userId = r.int("user_id")
        if (state.user(userId) == null) return fail("User tidak ditemukan")
        return when (r.action) {
            "list" -> list(userId)
            "simpan" -> simpan(r, userId)
            else -> fail("Aksi tidak dikenal")
        }
    }

    /** This month's entries of the user, newest first, with today's and this month's totals. */
    private fun list(userId: Int): JSONObject {
        val bulan = today().take(7)
        val entries = state.trxOf("bensin", userId).filter { it.getString("tanggal").startsWith(bulan) }.reversed()
        val items = JSONArray()
        for (t in entries) {
            items.put(
                JSONObject().put("id", t.getInt("id")).put("no_transaksi", t.getString("no_transaksi"))
                    .put("waktu", "${t.getString("tanggal")} ${t.getString("waktu").take(5)}")
                    .put("nominal_format", rp(t.optLong("nominal"))).put("keterangan", t.optString("keterangan", ""))
            )
        }
        val summary = JSONObject()
            .put("total_hari_ini_format", rp(entries.filter { it.getString("tanggal") == today() }.sumOf { it.optLong("nominal") }))
            .put("total_bulan_ini_format", rp(entries.sumOf { it.optLong("nominal") }))
            .put("jumlah_trx", entries.size)
        return ok().put("summary", summary).put("items", items)
    }

    private fun simpan(r: Req, userId: Int): JSONObject {
        val nominal = r.body.optLong("nominal")
        if (nominal <= 0) return fail("Nominal bensin harus lebih dari 0")
        val fields = JSONObject().put("nominal", nominal).put("keterangan", r.str("keterangan"))
            .put("foto_url", state.savePhoto(r.str("foto_base64"), "bensin"))
        val t = state.addTrx("bensin", userId, fields)
        return ok().put("message", "Data bensin berhasil disimpan").put("no_transaksi", t.getString("no_transaksi"))
    }
}
