/*
 * Searches one branch's machines by keyword through a JSON endpoint and opens the map picker for
 * the first match. The network read and parsing run inside invoke on the calling thread. The
 * outcome is then posted with runOnUiThread, which always dismisses the progress dialog before
 * showing a toast or opening the picker.
 */
package com.dortevo.funtastic

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

internal class CariMesinDanBukaMapTask(
    private val kataKunci: String,
    private val owner: MainActivity,
    private val cabangId: Int,
    private val progress: AlertDialog
) : () -> Unit {
    override fun invoke() {
        var conn: HttpURLConnection? = null
        try {
            // Encoding keeps spaces and symbols from breaking the query string, e.g. "AB 12"
            // becomes "AB+12".
            val encodedKey = URLEncoder.encode(kataKunci, "UTF-8")
            val urlStr = "${owner.baseApiUrl}/api_mesin_list.php?cabang_id=$cabangId&q=$encodedKey"
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val response = reader.readText()
            reader.close()
            conn.disconnect()
            val root = JSONObject(response)
            // A missing "data" key counts as no match rather than as an error.
            val data = root.optJSONArray("data") ?: JSONArray()

            owner.runOnUiThread {
                progress.dismiss()
                if (data.length() == 0) {
                    Toast.makeText(
                        owner,
                        "Mesin '${kataKunci}' tidak ditemukan!",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Only the first match is used, and any later entries are ignored.
                    val mesin = data.getJSONObject(0)
                    owner.bukaMapPickerActivity(mesin)
                }
            }
        } catch (e: Exception) {
            // Timeouts, HTTP errors raised by getInputStream and malformed JSON all end here.
            owner.runOnUiThread {
                progress.dismiss()
                Toast.makeText(
                    owner,
                    "Gagal mencari mesin: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } finally { conn?.disconnect() }
    }
}
