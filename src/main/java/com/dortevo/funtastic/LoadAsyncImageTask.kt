/*
 * Downloads an image, saves the raw bytes to localFile and decodes them at reduced size. It then
 * caches the bitmap in the owner's imageCache under the URL, and on the UI thread shows it and
 * runs onLoaded. Any failure returns silently and leaves the view unchanged.
 */
package com.dortevo.funtastic

import android.graphics.BitmapFactory
import android.widget.ImageView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

internal class LoadAsyncImageTask(
    private val urlStr: String,
    private val localFile: File,
    private val owner: KmActivity,
    private val iv: ImageView,
    private val onLoaded: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            val input = conn.inputStream
            val bytes = input.readBytes()
            input.close()
            conn.disconnect()
            if (bytes.isEmpty()) return

            // Simpan salinan lokal; kegagalan menulis diabaikan
            try { localFile.writeBytes(bytes) } catch (_: Exception) {}

            // An inSampleSize of 2 halves each side, so a 2000x1500 image decodes to 1000x750, a
            // quarter of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            val bmp  = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return
            owner.imageCache[urlStr] = bmp
            owner.runOnUiThread { iv.setImageBitmap(bmp); onLoaded?.invoke() }
        } catch (_: Exception) {} finally { conn?.disconnect() }
    }
}
