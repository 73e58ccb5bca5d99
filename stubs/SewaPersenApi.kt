// Stand-in backend (see StubServer.kt).
package stubs

import org.json.JSONObject

object SewaPersenApi {
    fun register(routes: MutableMap<String, (Req) -> JSONObject>) {}
}
