/*
 * Fetches a profile photo, rounds it with the owner's getCircularBitmap, then on the UI thread
 * shows it in both ivFotoKaryawan and ivDrawerFoto while hiding their paired text views.
 * Exceptions are only printed, which leaves the UI as it was.
 */
package com.dortevo.funtastic

import android.graphics.BitmapFactory
import android.view.View

import java.net.HttpURLConnection
import java.net.URL

internal class MuatFotoProfilTask(
    private val urlStr: String,
    private val owner: MainActivity
) : () -> Unit {
    override fun invoke() {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.doInput = true
            conn.connect()
            val stream = conn.inputStream
            // decodeStream yields null for data it cannot decode, which skips the UI update and
            // keeps the text views showing.
            val bmp = BitmapFactory.decodeStream(stream)
            stream.close()
            conn.disconnect()

            if (bmp != null) {
                val rounded = owner.getCircularBitmap(bmp)
                owner.runOnUiThread {
                    owner.ivFotoKaryawan.setImageBitmap(rounded)
                    owner.ivFotoKaryawan.visibility = View.VISIBLE
                    owner.tvInisialAvatar.visibility = View.GONE

                    owner.ivDrawerFoto.setImageBitmap(rounded)
                    owner.ivDrawerFoto.visibility = View.VISIBLE
                    owner.tvDrawerInisial.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally { conn?.disconnect() }
    }
}
