// Stand-in backend (see StubServer.kt): the in-memory state the endpoints read and change, seeded
// from stubs/seed.json, with the helpers the endpoint files share (transactions, stock moves, the
// HQ approval of OTP requests, photos, money text).
package stubs

import java.io.File
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stock items in the order the app uses them: index 0 bk (Boneka Kecil, IT0001), 1 bb (Boneka Besar,
 * IT0002), 2 mb (Misteri Box, IT0135), 3 mn (Mainan, IT0136).
 */
val ITEM_CODES = listOf("bk", "bb", "mb", "mn")
val ITEM_KODE_BARANG = listOf("IT0001", "IT0002", "IT0135", "IT0136")
val ITEM_NAMES = listOf("Boneka Kecil", "Boneka Besar", "Misteri Box", "Mainan")

val ZONE: ZoneId = ZoneId.of("Asia/Jakarta")

fun today(): String = LocalDate.now(ZONE).toString()

fun nowTime(): String = LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/** "Rp 1.500.000" */
fun rp(v: Number): String = "Rp " + NumberFormat.getIntegerInstance(Locale("id", "ID")).format(v.toLong())

fun ok(): JSONObject = JSONObject().put("success", true)

fun fail(message: String): JSONObject = JSONObject().put("success", false).put("message", message)

/** An OTP request for one transaction: HQ approves it [StubServer.otpDelayMs] after it is made. */
class Otp(val aksi: String, val alasan: String, val requestedAt: Long) {
    val code = Random.nextInt(100000, 1000000).toString()
    var used = false

    val activeAt: Long get() = requestedAt + StubServer.otpDelayMs
    val expiresAt: Long get() = activeAt + 30 * 60 * 1000L

    fun stateNow(now: Long = System.currentTimeMillis()): String = when {
        used -> "none"
        now < activeAt -> "pending"
        now > expiresAt -> "expired"
        else -> "active"
    }
}

class State(seed: JSONObject) {
    val app: JSONObject = seed.getJSONObject("app")
    val users: List<JSONObject> = seed.getJSONArray("users").objects()
    val cabang: List<JSONObject> = seed.getJSONArray("cabang").objects()
    val mesin: List<JSONObject> = seed.getJSONArray("mesin").objects()

    /** Feature codes per role, as api_get_menu and login hand them out. */
    val seedMenu: JSONObject = seed.getJSONObject("akses_menu")

    /** Branch stock by cabang id, SR stock by user id; each an IntArray in [ITEM_CODES] order. */
    val stokCabang = HashMap<Int, IntArray>()
    val stokSr = HashMap<Int, IntArray>()

    /** Stock movements: pihak ("sr"/"cabang"), owner_id, item, tipe (IN/OUT), qty, saldo, transaksi, ref, tanggal, waktu. */
    val mutasi = mutableListOf<JSONObject>()

    /**
     * Every stored transaction, each with jenis (pickup, check, sewa, persen, km, stabilisasi, bensin,
     * distribusi, validasi, tutup_buku), id, no_transaksi, user_id, cabang_id, tanggal (yyyy-MM-dd),
     * waktu (HH:mm:ss), riwayat_user, and the fields the app sends, under the names it sends them.
     */
    val trx = mutableListOf<JSONObject>()

    /** OTP requests by no_transaksi. */
    val otp = HashMap<String, Otp>()

    /** Uploaded photos by file name, served at [StubServer.BASE]/uploads/<name>. */
    val photos = HashMap<String, ByteArray>()

    /** Location points received from the tracking service. */
    val tracking = mutableListOf<JSONObject>()

    private var nextId = 1

    init {
        seed.getJSONObject("stok_cabang").let { o -> o.keys().forEach { stokCabang[it.toInt()] = o.getJSONArray(it).ints() } }
        seed.getJSONObject("stok_sr").let { o -> o.keys().forEach { stokSr[it.toInt()] = o.getJSONArray(it).ints() } }
        // Profile photos the seed's users point at.
        File("stubs/uploads").listFiles()?.forEach { photos[it.name] = it.readBytes() }
        for (t in seed.optJSONArray("transaksi")?.objects() ?: emptyList()) {
            val daysAgo = t.optLong("days_ago", 0)
            t.remove("days_ago")
            val rec = addTrx(t.getString("jenis"), t.getInt("user_id"), t)
            rec.put("tanggal", LocalDate.now(ZONE).minusDays(daysAgo).toString())
        }
    }

    fun user(id: Int): JSONObject? = users.firstOrNull { it.getInt("user_id") == id }

    fun cabangOf(id: Int): JSONObject? = cabang.firstOrNull { it.getInt("id") == id }

    /** A machine by its code (trimmed, any case) or its numeric id. */
    fun mesin(key: String): JSONObject? {
        val k = key.trim()
        return mesin.firstOrNull { it.getString("kode_mesin").equals(k, ignoreCase = true) || it.getInt("id").toString() == k }
    }

    fun mesinById(id: Int): JSONObject? = mesin.firstOrNull { it.getInt("id") == id }

    /** Stores a new transaction made by [userId] now, with [fields] as sent; returns the record. */
    fun addTrx(jenis: String, userId: Int, fields: JSONObject = JSONObject()): JSONObject {
        val u = user(userId)
        val id = nextId++
        val rec = JSONObject(fields.toString())
        val prefix = jenis.split('_').joinToString("") { it.take(2) }.uppercase()
        rec.put("jenis", jenis).put("id", id).put("user_id", userId)
            .put("cabang_id", u?.optInt("cabang_id") ?: 0)
            .put("tanggal", today()).put("waktu", nowTime())
            .put("no_transaksi", "$prefix-${today().replace("-", "")}-${id.toString().padStart(4, '0')}")
            .put("riwayat_user", u?.optString("nama") ?: "System")
        if (!rec.has("riwayat_updater")) rec.put("riwayat_updater", "")
        trx.add(rec)
        return rec
    }

    fun trxByNo(no: String): JSONObject? = trx.firstOrNull { it.optString("no_transaksi") == no }

    fun trxById(id: Int): JSONObject? = trx.firstOrNull { it.optInt("id") == id }

    /** The user's own [jenis] transaction [no] and null, or null and why it may not be changed. */
    fun ownTrx(jenis: String, no: String, userId: Int): Pair<JSONObject?, String?> {
        val t = trxByNo(no)
        return when {
            t == null || t.optString("jenis") != jenis || t.optInt("user_id") != userId -> null to "Transaksi tidak ditemukan"
            t.optBoolean("is_locked", false) -> null to t.optString("lock_reason", "Transaksi terkunci")
            else -> t to null
        }
    }

    /** Deletes [t] when [code] is its approved delete OTP. */
    fun hapusDenganOtp(t: JSONObject, code: String): JSONObject {
        val no = t.getString("no_transaksi")
        useOtp(no, "hapus", code)?.let { return fail(it) }
        trx.remove(t)
        return ok().put("message", "Transaksi $no berhasil dihapus")
    }

    /** Transactions of one jenis, optionally for one user and one date. */
    fun trxOf(jenis: String, userId: Int? = null, tanggal: String? = null): List<JSONObject> =
        trx.filter {
            it.optString("jenis") == jenis && (userId == null || it.optInt("user_id") == userId) &&
                (tanggal == null || it.optString("tanggal") == tanggal)
        }

    fun srStock(userId: Int): IntArray = stokSr.getOrPut(userId) { IntArray(4) }

    fun cabangStock(cabangId: Int): IntArray = stokCabang.getOrPut(cabangId) { IntArray(4) }

    /** Changes one item of an SR's stock by [delta] and records the movement with its balance. */
    fun moveSr(userId: Int, item: Int, delta: Int, transaksi: String, ref: String) =
        move("sr", userId, srStock(userId), item, delta, transaksi, ref)

    /** Changes one item of a branch's stock by [delta] and records the movement with its balance. */
    fun moveCabang(cabangId: Int, item: Int, delta: Int, transaksi: String, ref: String) =
        move("cabang", cabangId, cabangStock(cabangId), item, delta, transaksi, ref)

    private fun move(pihak: String, ownerId: Int, stock: IntArray, item: Int, delta: Int, transaksi: String, ref: String) {
        if (delta == 0) return
        stock[item] += delta
        mutasi.add(
            JSONObject().put("pihak", pihak).put("owner_id", ownerId).put("item", ITEM_CODES[item])
                .put("tipe", if (delta > 0) "IN" else "OUT").put("qty", Math.abs(delta)).put("saldo", stock[item])
                .put("transaksi", transaksi).put("ref", ref).put("tanggal", today()).put("waktu", nowTime())
        )
    }

    /** Records an OTP request ("ajukan_izin"); aksi is stored in lower case. */
    fun ajukanOtp(no: String, aksi: String, alasan: String) {
        otp[no] = Otp(aksi.lowercase(), alasan, System.currentTimeMillis())
    }

    /** Adds otp_state, otp_aksi, otp_code, otp_expired_time of a transaction to a list item. */
    fun putOtpFields(no: String, item: JSONObject): JSONObject {
        val o = otp[no]
        val st = o?.stateNow() ?: "none"
        item.put("otp_state", st).put("otp_aksi", if (st == "none") "" else o!!.aksi)
            .put("otp_code", if (st == "active") o!!.code else "")
            .put("otp_expired_time", if (o != null && st != "none") clock(o.expiresAt) else "")
        return item
    }

    /** Null when [code] is the approved, unexpired, unused OTP of [no] for [aksi]; else the refusal. */
    fun checkOtp(no: String, aksi: String, code: String): String? {
        val o = otp[no]
        return when {
            o == null || o.code != code.trim() -> "Kode OTP tidak valid"
            o.used -> "Kode OTP sudah digunakan"
            !o.aksi.equals(aksi, ignoreCase = true) -> "Kode OTP bukan untuk ${aksi.lowercase()}"
            o.stateNow() == "pending" -> "Pengajuan belum disetujui pusat"
            o.stateNow() == "expired" -> "Kode OTP sudah kadaluarsa"
            else -> null
        }
    }

    /** Like [checkOtp], and on success uses the code up. */
    fun useOtp(no: String, aksi: String, code: String): String? =
        checkOtp(no, aksi, code) ?: run { otp[no]!!.used = true; null }

    /** Stores a base64 JPEG and returns its absolute URL ("" when [b64] is empty). */
    fun savePhoto(b64: String, name: String): String {
        if (b64.isBlank()) return ""
        val file = "$name-${nextId++}.jpg"
        photos[file] = Base64.getDecoder().decode(b64.trim())
        return "${StubServer.BASE}/uploads/$file"
    }

    fun toJson(): JSONObject = JSONObject()
        .put("stok_cabang", JSONObject(stokCabang.mapKeys { it.key.toString() }.mapValues { JSONArray(it.value.toList()) }))
        .put("stok_sr", JSONObject(stokSr.mapKeys { it.key.toString() }.mapValues { JSONArray(it.value.toList()) }))
        .put("mesin", JSONArray(mesin)).put("mutasi", JSONArray(mutasi)).put("transaksi", JSONArray(trx))
        .put("tracking", JSONArray(tracking)).put("photos", JSONArray(photos.keys.toList()))

    companion object {
        fun load(file: File = File("stubs/seed.json")): State = State(JSONObject(file.readText()))

        private fun clock(ms: Long): String =
            java.time.Instant.ofEpochMilli(ms).atZone(ZONE).format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.ints(): IntArray = IntArray(length()) { getInt(it) }
