// Stand-in backend (see StubServer.kt): a branch's machines and their GPS points.
package stubs

import org.json.JSONArray
import org.json.JSONObject

object MesinApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_mesin_list.php"] = ::list
        routes["api_mesin_update_gps.php"] = ::updateGps
    }

    private val state get() = StubServer.state

    private fun list(r: Req): JSONObject {
        val q = r.str("q").trim()
        val data = JSONArray()
        for (m in state.mesin.filter { it.getInt("cabang_id") == r.int("cabang_id") }) {
            if (q.isNotEmpty() && !m.getString("kode_mesin").contains(q, true) && m.getInt("id").toString() != q) continue
            val lat = m.getDouble("latitude")
            val lng = m.getDouble("longitude")
            data.put(
                JSONObject().put("id", m.getInt("id")).put("kode_mesin", m.getString("kode_mesin"))
                    .put("lokasi_mesin", m.getString("lokasi_mesin")).put("latitude", lat).put("longitude", lng)
                    .put("has_gps", lat != 0.0 || lng != 0.0)
            )
        }
        return ok().put("data", data)
    }

    private fun updateGps(r: Req): JSONObject {
        val m = state.mesinById(r.int("mesin_id")) ?: return fail("Mesin tidak ditemukan")
        if (state.user(r.int("user_id")) == null) return fail("User tidak ditemukan")
        m.put("latitude", r.dbl("latitude")).put("longitude", r.dbl("longitude"))
            .put("accuracy", r.dbl("accuracy")).put("gps_updated_by", r.int("user_id"))
        return ok().put("message", "Titik GPS mesin ${m.getString("kode_mesin")} disimpan")
    }
}
