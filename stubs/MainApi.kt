// Stand-in backend (see StubServer.kt): what MainActivity and the tracking service call.
package stubs

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MainApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {
        routes["api_tracking_login.php"] = ::login
        routes["api_check_update.php"] = ::checkUpdate
        routes["api_dashboard_stats.php"] = ::dashboardStats
        routes["api_get_menu.php"] = ::getMenu
        routes["api_kpi_karyawan.php"] = ::kpi
        routes["api_tracking_lokasi.php"] = ::trackingUpload
    }

    private val state get() = StubServer.state

    private fun login(r: Req): JSONObject {
        val u = state.users.firstOrNull { it.getString("username") == r.str("username") }
        if (u == null || u.getString("password") != r.str("password")) return fail("Username atau password salah")
        val token = UUID.randomUUID().toString()
        u.put("token", token)
        val user = JSONObject()
        for (k in listOf("karyawan_id", "user_id", "cabang_id", "nama", "role")) user.put(k, u.get(k))
        user.put("nama_cabang", state.cabangOf(u.getInt("cabang_id"))?.optString("nama_cabang") ?: "-")
            .put("foto_url", u.optString("foto_url", ""))
            .put("akses_menu", aksesMenu(u))
        return ok().put("message", "Login berhasil").put("token", token).put("user", user)
    }

    private fun aksesMenu(u: JSONObject): JSONArray =
        state.seedMenu.optJSONArray(u.getString("role")) ?: JSONArray()

    /** Numeric compare of dotted versions: negative when [a] is older than [b]. */
    private fun compareVersion(a: String, b: String): Int {
        val x = a.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun checkUpdate(r: Req): JSONObject {
        val v = r.str("v")
        val latest = state.app.getString("latest_version")
        return ok().put("update_required", compareVersion(v, latest) < 0)
            .put("force_update", compareVersion(v, state.app.getString("min_version")) < 0)
            .put("latest_version", latest)
            .put("download_url", state.app.getString("download_url"))
            .put("release_notes", state.app.optString("release_notes", ""))
    }

    private fun dashboardStats(r: Req): JSONObject {
        val userId = r.int("user_id")
        if (state.user(userId) == null) return fail("User tidak ditemukan")
        val t = today()
        fun sum(jenis: String, field: String) = state.trxOf(jenis, userId, t).sumOf { it.optDouble(field, 0.0) }
        val cards = JSONObject().put("pickup_today", sum("pickup", "jumlah_pickup"))
            .put("sewa_today", sum("sewa", "total_sewa")).put("persen_today", sum("persen", "total_persen"))
        val chart = JSONArray()
        var grand = 0.0
        val end = LocalDate.parse(t)
        for (d in 29 downTo 0) {
            val date = end.minusDays(d.toLong())
            val p = DoubleArray(3)
            for (x in state.trxOf("pickup", userId, date.toString())) {
                val slot = x.optInt("waktu_check", 1).coerceIn(1, 3) - 1
                p[slot] += x.optDouble("jumlah_pickup", 0.0)
            }
            grand += p.sum()
            chart.put(
                JSONObject().put("tanggal", date.toString()).put("label", date.dayOfMonth.toString())
                    .put("p1", p[0]).put("p2", p[1]).put("p3", p[2]).put("total", p.sum())
            )
        }
        return ok().put("cards", cards).put("chart_data", chart)
            .put("chart_summary", JSONObject().put("grand_total_30d", grand).put("avg_day_total", grand / 30))
    }

    private fun getMenu(r: Req): JSONObject {
        val u = state.user(r.int("user_id")) ?: return fail("User tidak ditemukan")
        return ok().put("akses_menu", aksesMenu(u)).put("role", u.getString("role"))
    }

    /** Score parts over the last 30 days: pickup total, validation difference, active days, corrections. */
    private fun skor(userId: Int): DoubleArray {
        val from = LocalDate.parse(today()).minusDays(29).toString()
        val mine = state.trx.filter { it.optInt("user_id") == userId && it.optString("tanggal") >= from }
        val pickup = mine.filter { it.optString("jenis") == "pickup" }.sumOf { it.optDouble("jumlah_pickup", 0.0) }
        val selisih = state.trxOf("validasi").filter { it.optInt("karyawan_id") == userId && it.optString("tanggal") >= from }
            .sumOf { v -> ITEM_CODES.sumOf { Math.abs(v.optJSONObject("selisih")?.optInt(it) ?: 0) } }
        val hari = mine.map { it.optString("tanggal") }.distinct().size
        val koreksi = mine.count { it.optString("riwayat_updater").isNotEmpty() }
        return doubleArrayOf(
            pickup, selisih.toDouble(), hari.toDouble(), koreksi.toDouble(),
            minOf(100.0, pickup / 50_000.0), maxOf(0.0, 100.0 - 5 * selisih), minOf(100.0, hari * 100.0 / 26), maxOf(0.0, 100.0 - 10 * koreksi)
        )
    }

    private fun total(s: DoubleArray) = Math.round((s[4] + s[5] + s[6] + s[7]) / 4 * 10) / 10.0

    private fun kpi(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        val s = skor(userId)
        val totalSkor = total(s)
        val rank = 1 + state.users.count { total(skor(it.getInt("user_id"))) > totalSkor }
        val grade = when { totalSkor >= 85 -> "A"; totalSkor >= 70 -> "B"; totalSkor >= 55 -> "C"; else -> "D" }
        fun part(key: String, text: String, skor: Double) = JSONObject().put(key, text).put("skor", Math.round(skor * 10) / 10.0)
        val rincian = JSONObject()
            .put("pickup", part("nominal_format", rp(s[0]), s[4]))
            .put("validasi", part("selisih_format", "${s[1].toInt()} pcs", s[5]))
            .put("disiplin", part("hari_format", "${s[2].toInt()} hari", s[6]))
            .put("ketelitian", part("koreksi_format", "${s[3].toInt()} koreksi", s[7]))
        return ok().put("rank", rank).put("total_karyawan", state.users.size).put("total_skor", totalSkor)
            .put("grade", grade).put("karyawan", JSONObject().put("nama", u.getString("nama")).put("foto_url", u.optString("foto_url", "")))
            .put("rincian", rincian)
    }

    private fun trackingUpload(r: Req): JSONObject {
        val userId = r.int("user_id")
        val u = state.user(userId) ?: return fail("User tidak ditemukan")
        if (u.optString("token") != r.str("token")) return fail("Sesi tidak valid, silakan login ulang")
        val points = r.body.optJSONArray("locations") ?: return fail("Tidak ada data lokasi")
        for (p in points.objects()) state.tracking.add(JSONObject(p.toString()).put("user_id", userId))
        return ok().put("message", "${points.length()} titik diterima").put("diterima", points.length())
    }
}
