/*
 * Downloads and decodes the image at fotoSebelumUrl, caches it in the owner's imageCache and shows
 * it while hiding the text view. If the data cannot be decoded or any step throws, it sets one of
 * two messages on the text view instead. All UI updates go through runOnUiThread.
 */
package com.dortevo.funtastic

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.net.URL

internal class TampilkanFotoSebelumTask(
    private val fotoSebelumUrl: String,
    private val owner: KmActivity,
    private val ivFotoKmSebelumnya: ImageView,
    private val tvNoFotoKmSebelumnya: TextView
) : () -> Unit {
    override fun invoke() {
        try {
            // use closes the stream even when decoding throws.
            val bmp = URL(fotoSebelumUrl).openStream().use { BitmapFactory.decodeStream(it) }
            if (bmp != null) {
                owner.imageCache[fotoSebelumUrl] = bmp
                owner.runOnUiThread {
                    ivFotoKmSebelumnya.setImageBitmap(bmp)
                    ivFotoKmSebelumnya.visibility = View.VISIBLE
                    tvNoFotoKmSebelumnya.visibility = View.GONE
                }
            } else {
                owner.runOnUiThread { tvNoFotoKmSebelumnya.text = "(Belum ada foto KM sebelumnya)" }
            }
        } catch (_: Exception) {
            owner.runOnUiThread { tvNoFotoKmSebelumnya.text = "(Foto KM sebelumnya tidak dapat dimuat)" }
        }
    }
}
