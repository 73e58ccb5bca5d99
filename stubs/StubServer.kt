// Stand-in for the app's backend (the api_*.php server it calls), for tests and local runs; not the
// real server. HTTPS on 127.0.0.1:443 (certificate: target/stub-keystore.p12, made by the build);
// the host names the app uses reach it through stubs/hosts. State lives in memory, seeded from
// stubs/seed.json; every answer is computed from that state. Endpoints are grouped by screen in the
// other files of this folder, each registering its routes in `routes`.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** One request: the endpoint file name, the query string, and the raw JSON body (if any). */
class Req(val api: String, val query: Map<String, String>, val body: JSONObject) {
    /** `action` comes in the query string or in the body. */
    val action: String get() = query["action"] ?: body.optString("action", "")

    fun str(key: String, def: String = ""): String = query[key] ?: if (body.has(key)) body.optString(key, def) else def

    fun int(key: String, def: Int = 0): Int = query[key]?.toIntOrNull() ?: body.optInt(key, def)

    fun dbl(key: String, def: Double = 0.0): Double = query[key]?.toDoubleOrNull() ?: body.optDouble(key, def)

    fun has(key: String): Boolean = query.containsKey(key) || body.has(key)
}

object StubServer {
    /** Absolute base of the URLs the stub hands out (photos). */
    const val BASE = "https://app-server.example"
    const val PORT = 443

    val routes = HashMap<String, (Req) -> JSONObject>()

    @Volatile
    var state = State.load()

    /** Delay after which an OTP request (ajukan_izin) is approved by "HQ"; set by /stub/config (tests). */
    @Volatile
    var otpDelayMs = 3000L

    private var server: HttpsServer? = null

    init {
        MainApi.register(routes)
        MesinApi.register(routes)
        JalurTolApi.register(routes)
        PickupApi.register(routes)
        SewaPersenApi.register(routes)
        CheckApi.register(routes)
        KmStabilisasiApi.register(routes)
        TutupBukuApi.register(routes)
        BensinApi.register(routes)
        ValidasiDistribusiApi.register(routes)
        StokLaporanApi.register(routes)
    }

    /**
     * Starts the server unless one already runs in this JVM (a second Robolectric sandbox loads
     * these classes again, so the guard is a system property, not a field).
     */
    @Synchronized
    fun start(keystore: File = File("target/stub-keystore.p12")) {
        if (System.getProperty("funtastic.stub.running") != null) return
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        System.setProperty("funtastic.stub.running", "true")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (path.startsWith("/uploads/")) {
                val bytes = state.photos[path.removePrefix("/uploads/")]
                if (bytes == null) send(ex, 404, ByteArray(0), "text/plain") else send(ex, 200, bytes, "image/jpeg")
                return
            }
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            val out = when (path) {
                "/stub/reset" -> {
                    state = State.load(); otpDelayMs = 3000L; JSONObject().put("success", true)
                }
                "/stub/config" -> {
                    // otp_delay_ms, or a key of the data file's "app" block (latest_version, min_version).
                    query.forEach { (k, v) -> if (k == "otp_delay_ms") otpDelayMs = v.toLong() else state.app.put(k, v) }
                    JSONObject().put("success", true)
                }
                "/stub/state" -> state.toJson()
                else -> {
                    val api = path.substringAfterLast('/')
                    val route = routes[api]
                    if (route == null) {
                        send(ex, 404, "{\"success\":false,\"message\":\"Endpoint tidak dikenal: $api\"}".toByteArray(), "application/json")
                        return
                    }
                    synchronized(state) { route(Req(api, query, body)) }
                }
            }
            send(ex, 200, out.toString().toByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            val msg = JSONObject().put("success", false).put("message", "Kesalahan server: ${e.message ?: e.javaClass.simpleName}")
            send(ex, 200, msg.toString().toByteArray(), "application/json; charset=utf-8")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if (it.contains('=')) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    /** Runs the stub alone (README): `mvn -q test-compile exec:java`. */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stub server on https://127.0.0.1:$PORT (hosts: stubs/hosts)")
        Thread.currentThread().join()
    }
}
